/*
 * TabLayout that uses TabItem views as custom tab views, building them from a label and an image
 * id when needed. The label and image overloads also store the TabItem as the tab's tag, but
 * addTab(TabItem) does not.
 */
package com.obsatro.malibu.viewkit;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;

import com.obsatro.malibu.viewkit.model.TabBarItemModel;
import com.obsatro.malibu.viewkit.timeline.TabItem;

/**
 * Class for reuse of existing TabItem in native TabLayout
 */
public class TTTabLayout extends TabLayout {

  public TTTabLayout(final Context context) {
    super(context);
  }

  public TTTabLayout(final Context context, final AttributeSet attrs) {
    super(context, attrs);
  }

  public TTTabLayout(final Context context, final AttributeSet attrs, final int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public void addTab(final TabItem item) {
    final TabLayout.Tab tab = newTab();
    tab.setCustomView(item);
    addTab(tab);
  }

  public void addTab(final String label, final int imageResourceId) {
    TabItem ttTabItem = new TabItem(getContext(), new TabBarItemModel(label, imageResourceId, false));
    final Tab tab = newTab();
    tab.setCustomView(ttTabItem);
    tab.setTag(ttTabItem);
    addTab(tab);
  }

  public void addTab(final String label) {
    // Passes -1 as the image id.
    addTab(label, -1);
  }

  public void addTab(final int imageResourceId) {
    // The cast selects this class's String overload; a bare null would also match TabLayout's
    // addTab(Tab, int) and be ambiguous.
    addTab((String) null, imageResourceId);
  }

}
