/*
 * Plain data holder for one menu entry: its title, icon resource and id.
 */
package com.obsatro.fitui.view.actionbar;

public class ApplicationMenuItemModel {

    public String title;
    public int iconResId;
    public int id;
}
