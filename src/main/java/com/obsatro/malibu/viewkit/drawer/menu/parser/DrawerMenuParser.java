/*
 * Turns a menu XML resource into the ordered row list the drawer adapters show. A pull parser
 * walks the document and counts how deeply <menu> elements are nested. An <item> at depth 1
 * becomes a HEADER and an <item> at depth 2 becomes an ITEM; deeper items are skipped. Rows keep
 * document order. A missing id, title or icon, or an XML or IO error, throws a RuntimeException,
 * and the parser is closed whatever happens.
 */
package com.obsatro.malibu.viewkit.drawer.menu.parser;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.support.annotation.XmlRes;

import com.obsatro.malibu.viewkit.drawer.menu.DrawerListModel;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

public class DrawerMenuParser {

    /**
     * Nesting depth of the menu counter: 1 inside the root <menu>, 2 inside a <menu> placed within
     * it.
     */
    private static final int MENU_LEVEL_HEADER = 0x1;
    private static final int MENU_LEVEL_ITEM = 0x2;

    private static final String MENU_ROOT = "menu";
    private static final String MENU_ITEM = "item";

    /**
     * Attributes are read in the android namespace, that is android:id, android:title and
     * android:icon.
     */
    private static final String NAMESPACE = "http://schemas.android.com/apk/res/android";
    private static final String ID = "id";
    private static final String TITLE = "title";
    private static final String ICON = "icon";

    /**
     * Inflate, parse the XML and create mItemList of all menu items should be displayed in application drawer
     *
     * @param context    of application
     * @param menuResxId xml which contains all menu items
     * @return return collection with all menu items should be shown in the drawer
     */
    public static ArrayList<DrawerListModel> getMenuItemList(Context context, @XmlRes int menuResxId) {
        ArrayList<DrawerListModel> mItemList = new ArrayList<>();
        XmlResourceParser xrp = null;
        try {
            xrp = context.getResources().getXml(menuResxId);
            // Moves off the start-of-document event so that the loop begins at the first real
            // parser event.
            xrp.next();
            int eventType = xrp.getEventType();
            // For <menu><item A><menu><item B/></menu></item></menu>: the root menu sets this to 1
            // and A becomes a header, the inner menu sets it to 2 and B becomes an item, and
            // </menu> brings it back to 1.
            int menuTreeLevel = 0;
            while (eventType != XmlResourceParser.END_DOCUMENT) {
                if (eventType == XmlResourceParser.START_TAG) {
                    if (xrp.getName().equals(MENU_ROOT)) {
                        menuTreeLevel++;
                    } else if (xrp.getName().equals(MENU_ITEM)) {
                        //header
                        if (menuTreeLevel == MENU_LEVEL_HEADER) {
                            mItemList.add(getMenuItemHeader(context, xrp));
                        }
                        //menu
                        else if (menuTreeLevel == MENU_LEVEL_ITEM) {
                            mItemList.add(getMenuItem(context, xrp));
                        }
                    }
                } else if (eventType == XmlResourceParser.END_TAG) {
                    // Only a closing </menu> lowers the depth; closing </item> tags leave it
                    // unchanged.
                    if (xrp.getName().equals(MENU_ROOT))
                        menuTreeLevel--;
                }
                eventType = xrp.next();
            }

            return mItemList;
        } catch (Resources.NotFoundException e) {
            throw new RuntimeException("Menu xml not found in resources!");
        } catch (XmlPullParserException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            // Runs after a normal return and after any throw; xrp is still null only when getXml
            // itself failed.
            if (xrp != null) {
                xrp.close();
            }
        }
    }

    /**
     * Builds an ITEM row from the current tag; -1 is the "attribute absent" default passed to
     * getAttributeResourceValue, and each required attribute that is missing throws at once.
     */
    private static DrawerListModel getMenuItem(Context context, XmlResourceParser xrp) {
        DrawerListModel item = new DrawerListModel();

        int id = xrp.getAttributeResourceValue(NAMESPACE, ID, -1);
        if (id != -1) {
            item.setId(id);
        } else {
            throw new RuntimeException("Check your application menu xml file. One of the items doesn't have id");
        }

        int titleId = xrp.getAttributeResourceValue(NAMESPACE, TITLE, -1);
        if (titleId != -1) {
            String title = context.getResources().getString(titleId);
            if (title != null) {
                item.setTitle(title);
            } else {
                throw new RuntimeException("Check your application menu xml file. Some item has invalid title string id");
            }
        } else {
            throw new RuntimeException("Check your application menu xml file. One of the items doesn't have title");
        }

        int iconResId = xrp.getAttributeResourceValue(NAMESPACE, ICON, -1);
        if (iconResId != -1) {
            item.setIconResId(iconResId);
        } else {
            throw new RuntimeException("Check your application menu xml file. Some item has invalid icon resource id");
        }

        // getResourceName throws for an id that is not in the resources, so a bad icon fails here
        // while parsing rather than later when a row is drawn.
        try {
            context.getResources().getResourceName(item.getIconResId());
        } catch (Resources.NotFoundException e) {
            throw new RuntimeException("Check your application menu xml file. Icon resource id is not valid");
        }

        item.setItemType(DrawerListModel.Type.ITEM);

        return item;
    }

    /**
     * Same id and title checks as getMenuItem, but no icon is read, and the row is typed HEADER.
     */
    private static DrawerListModel getMenuItemHeader(Context context, XmlResourceParser xrp) {
        DrawerListModel item = new DrawerListModel();

        int id = xrp.getAttributeResourceValue(NAMESPACE, ID, -1);
        if (id != -1) {
            item.setId(id);
        } else {
            throw new RuntimeException("Check your application menu xml file. One of the items doesn't have id");
        }

        int titleId = xrp.getAttributeResourceValue(NAMESPACE, TITLE, -1);
        if (titleId != -1) {
            String title = context.getResources().getString(titleId);
            if (title != null) {
                item.setTitle(title);
            } else {
                throw new RuntimeException("Check your application menu xml file. Some item has invalid title string id");
            }
        } else {
            throw new RuntimeException("Check your application menu xml file. One of the items doesn't have title");
        }

        item.setItemType(DrawerListModel.Type.HEADER);

        return item;
    }
}
