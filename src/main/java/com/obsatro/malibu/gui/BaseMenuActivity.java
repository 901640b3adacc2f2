/*
 * Base activity for screens with a DrawerLayout holding two drawers: a start-side menu list and an
 * end-side filter list. onCreate looks up all three views right after super.onCreate, so the
 * content view must already be in place, and every later method uses those fields. The start
 * drawer is opened by the action bar's menu button and locked or unlocked together with that
 * button. The end drawer starts locked closed until setFilterMenuEnabled(true). Subclasses supply
 * each list's adapter, header and click listener.
 */
package com.obsatro.malibu.gui;

import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obsatro.logger.Logger;
import com.obsatro.malibu.R;
import com.obsatro.malibu.viewkit.drawer.DrawerMenuHeaderView;
import com.obsatro.malibu.viewkit.drawer.menu.DrawerFilterListAdapter;
import com.obsatro.malibu.viewkit.drawer.menu.DrawerMenuListAdapter;

public abstract class BaseMenuActivity extends BaseActivity{
    private static final String TAG = "BaseMenuAct";

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ListView mFilterList;

    @Override
    protected void onCreate( Bundle savedInstanceState ){
        super.onCreate( savedInstanceState );
        mDrawerLayout = (DrawerLayout)findViewById( R.id.drawer_layout );
        // Locked closed at start so the filter drawer cannot be swiped open until a subclass
        // enables it.
        mDrawerLayout.setDrawerLockMode( DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.END );

        mDrawerList = (ListView)findViewById( R.id.left_drawer );
        mFilterList = (ListView)findViewById( R.id.right_drawer );

        // Without an action bar the start drawer can still be opened by swiping or by calling
        // openMenu directly.
        if( null != mActionBar ){
            mActionBar.setOnMenuButtonClickListener( new View.OnClickListener(){
                public void onClick( View v ){
                    BaseMenuActivity.this.openMenu();
                }
            } );
        }
        else{
            Logger.info( TAG, "ActionBar not on layout" );
        }
    }

    public boolean isMenuOpened(){
        return mDrawerLayout.isDrawerOpen( Gravity.START );
    }

    public void closeMenu(){
        mDrawerLayout.closeDrawer( Gravity.START );
    }

    public void openMenu(){
        mDrawerLayout.openDrawer( Gravity.START );
    }

    public boolean isFilterMenuOpened(){
        return mDrawerLayout.isDrawerOpen( Gravity.END );
    }

    public void closeFilterMenu(){
        mDrawerLayout.closeDrawer( Gravity.END );
    }

    public void openFilterMenu(){
        mDrawerLayout.openDrawer( Gravity.END );
    }

    /**
     * Keeps the menu button state and the start drawer's swipe lock in step; this needs mActionBar
     * to be non-null.
     */
    public void setMenuEnabled( boolean enabled ){
        mActionBar.setMenuEnabled( enabled );
        enableSlidingMenu( enabled );
    }

    public boolean isMenuEnabled(){
        return mActionBar.isMenuButtonEnabled();
    }

    public void setFilterMenuEnabled( boolean isEnabled ){
        if( isEnabled ){
            mDrawerLayout.setDrawerLockMode( DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.END );
        }
        else{
            mDrawerLayout.setDrawerLockMode( DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.END );
        }
    }

    /**
     * Only the currently laid-out children are searched, so an item scrolled off screen is not
     * found and nothing happens. The child index becomes an adapter position by adding the first
     * visible position: with first visible 3 and a match at child 2, position is 5, and
     * performItemClick gets child 5 - 3 = 2 back.
     */
    public void selectMenuItem( int id ){
        // Find view by id
        int position = -1;
        for( int i = 0; i < mDrawerList.getChildCount(); i++ ){
            if( mDrawerList.getChildAt( i ).getId() == id ){
                position = mDrawerList.getFirstVisiblePosition() + i;
                break;
            }
        }

        if( position >= 0 ){
            mDrawerList.performItemClick( mDrawerList.getChildAt( position - mDrawerList.getFirstVisiblePosition() ), position, mDrawerList.getAdapter().getItemId( position ) );
        }
    }

    public void setFilterMenuHeaderText( String headerText ){
        // The header is added only once, so a later call with different text changes nothing.
        if( 0 == mFilterList.getHeaderViewsCount() ){
            DrawerMenuHeaderView drawerMenuHeader = new DrawerMenuHeaderView( this );
            drawerMenuHeader.setId( R.id.filter_menu_header );
            drawerMenuHeader.setText( headerText );
            mFilterList.addHeaderView( drawerMenuHeader );
        }
    }

    public void setFilterMenuAdapter( DrawerFilterListAdapter drawerMenuListAdapter ){
        mFilterList.setAdapter( drawerMenuListAdapter );
    }

    public void setFilterMenuItemClickListener( AdapterView.OnItemClickListener menuItemClickListener ){
        mFilterList.setOnItemClickListener( menuItemClickListener );
    }

    /**
     * Once a header view is added, ListView.getAdapter returns the header-wrapping adapter, so
     * this count includes the header.
     */
    public int getFilterMenuListCount(){
        return mFilterList.getAdapter().getCount();
    }

    /**
     * Positions are list positions, which count the header view when one exists.
     */
    public void setFilterItemSelected( int position, boolean isChecked ){
        mFilterList.setItemChecked( position, isChecked );
    }

    public void deselectFilterItems(){
        mFilterList.clearChoices();
    }

    protected void setDrawerListener( DrawerLayout.DrawerListener drawerListener ){
        mDrawerLayout.setDrawerListener( drawerListener );
    }

    /**
     * Unlike the filter header, each call adds another header. On older Android versions, headers
     * must be added before setAdapter.
     */
    protected void setMenuHeaderText( String headerText ){
        DrawerMenuHeaderView drawerMenuHeader = new DrawerMenuHeaderView( this );
        drawerMenuHeader.setText( headerText );
        mDrawerList.addHeaderView( drawerMenuHeader );
    }

    protected void setMenuAdapter( DrawerMenuListAdapter drawerMenuListAdapter ){
        mDrawerList.setAdapter( drawerMenuListAdapter );
    }

    protected void setMenuItemClickListener( AdapterView.OnItemClickListener menuItemClickListener ){
        mDrawerList.setOnItemClickListener( menuItemClickListener );
    }

    /**
     * Locking closed both stops swipe-opening and closes the start drawer if it is open.
     */
    private void enableSlidingMenu( boolean isEnabled ){
        if( isEnabled ){
            mDrawerLayout.setDrawerLockMode( DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.START );
        }
        else{
            mDrawerLayout.setDrawerLockMode( DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.START );
        }
    }
}
