/*
 * List adapter for ApplicationMenu that parses a menu XML resource once, in its constructor, into
 * item models holding an id, a resolved title string and an icon resource id. Only item start tags
 * are read, using the id, title and icon attributes in the android namespace. Each attribute must
 * be present and resolve, or parsing stops with a RuntimeException. getView inflates or reuses an
 * application_menu_item row and fills it from the model at that position. removeMenuItem deletes
 * the first model with a given id.
 */
package com.obsatro.fitui.view.actionbar;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obsatro.malibu.viewkit.R;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

public class ApplicationMenuAdapter extends BaseAdapter
{
    private static final String TAG = "ApplicationMenuAdapter";

    private static final String TITLE = "title";

    private static final String ID = "id";

    private static final String ICON = "icon";

    private static final String NAMESPACE = "http://schemas.android.com/apk/res/android";

    private static final String MENU_ITEM = "item";

    /**
     * Holds the models in XML order; a model's index here is also the id that getItemId reports.
     */
    ArrayList<ApplicationMenuItemModel> mItemList;

    Context mContext;

    // ***********************************************************************
    // * Constructor
    // **********************************************************************
    public ApplicationMenuAdapter(Context context, int menuResId)
    {
        super();
        mContext = context;
        mItemList = getMenuItemList(context, menuResId);
    }

    protected ArrayList<ApplicationMenuItemModel> getMenuItemList(Context context, int menuResId)
    {
        ArrayList<ApplicationMenuItemModel> mItemList = new ArrayList<>();

        XmlResourceParser xrp = null;
        try
        {
            xrp = context.getResources().getXml(menuResId);

            // Moves past the start-document event before the loop reads event types.
            xrp.next();
            int eventType = xrp.getEventType();

            while (eventType != XmlResourceParser.END_DOCUMENT)
            {
                if (eventType == XmlResourceParser.START_TAG)
                {
                    String tag = xrp.getName();

                    // Other tags are skipped, but item tags nested inside them are still
                    // collected, because the loop walks every event in the document.
                    if (tag.equals(MENU_ITEM))
                    {
                        ApplicationMenuItemModel menuItem = getStartMenuItem(context, xrp);
                        mItemList.add(menuItem);
                    }
                }

                eventType = xrp.next();
            }

            return mItemList;

        }
        catch (Resources.NotFoundException nfe)
        {
            // A missing menu resource becomes an unchecked exception, as do the parse errors
            // below, so the caller must pass a valid XML menu resource id.
            throw new RuntimeException("Menu xml not found in resources!");
        }
        catch (XmlPullParserException e)
        {
            throw new RuntimeException(e);
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
        finally
        {
            // Runs whether parsing succeeds or throws; xrp is null only when getXml itself failed.
            if (xrp != null)
            {
                xrp.close();
            }
        }
    }

    private ApplicationMenuItemModel getStartMenuItem(Context context, XmlResourceParser xrp)
    {
        // Create new application menu item - we need to parse its attribute values
        ApplicationMenuItemModel menuItem = new ApplicationMenuItemModel();

        // parse id
        int id = xrp.getAttributeResourceValue(NAMESPACE, ID, -1);
        // -1 is the fallback returned when the item has no id attribute.
        if (-1 == id)
        {
            throw new RuntimeException("Check your application menu xml file. One of the items doesn't have id");
        }
        menuItem.id = id;

        // parse title, this is a string resource id, that we need to resolve
        int stringId = xrp.getAttributeResourceValue(NAMESPACE, TITLE, -1);
        if (-1 == stringId)
        {
            throw new RuntimeException("Check your application menu xml file. One of the items doesn't have title");
        }
        // An id that matches no string throws Resources.NotFoundException, and the catch in
        // getMenuItemList turns it into the same RuntimeException used for a missing menu XML.
        String title = context.getResources().getString(stringId);
        if (null == title)
        {
            throw new RuntimeException(
                    "Check your application menu xml file. Some item has invalid title string id");
        }
        menuItem.title = title;

        // parse icon
        int iconResId = xrp.getAttributeResourceValue(NAMESPACE, ICON, -1);
        if (-1 == iconResId)
        {
            throw new RuntimeException(
                    "Check your application menu xml file. Some item has invalid icon resource id");
        }
        // check once more if the icon resource ID is valid
        try
        {
            // Called only to check that iconResId exists; the returned name is discarded.
            context.getResources().getResourceName(iconResId);
        }
        catch (Resources.NotFoundException nfe)
        {
            throw new RuntimeException(
                    "Check your application menu xml file. Icon resource id is not valid");
        }
        menuItem.iconResId = iconResId;

        return menuItem;
    }

    public void removeMenuItem(int menuItemId)
    {
        // Removes only the first model whose id matches, and an unknown id leaves the list
        // unchanged. Breaking right after remove stops the for-each before it touches the modified
        // list, which would otherwise throw ConcurrentModificationException.
        for (ApplicationMenuItemModel menuItemModel : mItemList)
        {
            if (menuItemModel.id == menuItemId)
            {
                mItemList.remove(menuItemModel);
                break;
            }
        }
    }

    // *******************************************************************//
    // Getters / Setters //
    // *******************************************************************//

    @Override
    public int getCount()
    {
        return mItemList.size();
    }

    @Override
    public Object getItem(int position)
    {
        return mItemList.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The position doubles as the row id, so ids shift after removeMenuItem; the menu item's
        // own id is set on the row view instead.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ApplicationMenuItem itemView;
        ApplicationMenuItemModel item = mItemList.get(position);
        // A recycled convertView is cast straight to ApplicationMenuItem, which holds because
        // every row this adapter creates is inflated from application_menu_item.
        if (convertView == null)
        {
            itemView = (ApplicationMenuItem)LayoutInflater.from(mContext).inflate(R.layout.application_menu_item,
                    parent, false);
        }
        else
        {
            itemView = (ApplicationMenuItem) convertView;
        }

        itemView.setTitle(item.title);
        itemView.setIcon(item.iconResId);
        // The item's XML id becomes the row's view id, so a click listener can read it through
        // view.getId().
        itemView.setId(item.id);

        return itemView;
    }
}
