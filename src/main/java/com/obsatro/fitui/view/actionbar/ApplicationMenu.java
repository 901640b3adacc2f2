/*
 * Vertical drop-down menu made of an optional inflated header and a ListView whose rows come from
 * an ApplicationMenuAdapter built from a menu XML resource. Visibility follows a four-value
 * MenuState, and toggleMenu acts only in the settled HIDDEN or SHOWN states, so a toggle during an
 * animation is ignored. Showing slides the view's y to 0. Hiding first moves it to y 100, then
 * slides it above its own height and makes it invisible. Each animation uses a hardware layer
 * while it runs and switches to a software layer when it ends or is cancelled. List clicks go to
 * an optional external listener and then mark the clicked row selected.
 */
package com.obsatro.fitui.view.actionbar;

import android.animation.Animator;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.animation.FastOutLinearInInterpolator;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.obsatro.malibu.viewkit.R;

public class ApplicationMenu extends LinearLayout implements AdapterView.OnItemClickListener
{
    private static final String TAG = "ApplicationMenu";

    /**
     * SHOWING and HIDING mark a running animation; toggleMenu ignores both, and isShown counts
     * SHOWING as shown.
     */
    private enum MenuState
    {
        HIDING,
        HIDDEN,
        SHOWING,
        SHOWN
    }

    /** The resource id of header layout. */
    private int mHeaderResId;

    /** Inflated header layout view. */
    private View mHeader;

    /** List view for application menu items. */
    private ListView mMenu;

    /** Listener that is fired when an item is clicked. */
    private AdapterView.OnItemClickListener mMenuItemClickListener;

    /** Current state of application menu. */
    private MenuState mState = MenuState.HIDDEN;

    /** Adapter object for the mMenu list. */
    private ApplicationMenuAdapter mAdapter;

    /**
     * Unlike the three-argument constructor, this one reads no attributes and creates no header; it
     * creates only the list view.
     */
    public ApplicationMenu(Context context)
    {
        super(context);
        setOrientation(VERTICAL);
        // Starts INVISIBLE in state HIDDEN; the view becomes VISIBLE only when a show animation
        // starts.
        setVisibility(INVISIBLE);
        setLayerType(LAYER_TYPE_HARDWARE, null);
        // With no header step here, mHeaderResId stays 0, so hasHeader reports false.
        initListView();
    }

    public ApplicationMenu(final Context context, final AttributeSet attrs)
    {
        this(context, attrs, R.attr.applicationMenuStyle);
    }

    public ApplicationMenu(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);
        setOrientation(VERTICAL);
        setVisibility(INVISIBLE);
        setLayerType(LAYER_TYPE_HARDWARE, null);

        initCustomAttributes(context, attrs, defStyle);
        initViews();
    }

    private void initCustomAttributes(final Context context, final AttributeSet attrs, int defStyle)
    {
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ApplicationMenu, defStyle,
                R.style.ApplicationMenu);

        loadCustomAttributesValues(a);

        a.recycle();
    }

    private void loadCustomAttributesValues(final TypedArray a)
    {
        // -1 means no header layout was given; hasHeader treats only values above 0 as present.
        mHeaderResId = a.getResourceId(R.styleable.ApplicationMenu_menu_header_layout, -1);
    }

    private void initViews()
    {
        if (hasHeader())
        {
            initHeader();
        }

        // The list is added after the header, so it sits below it in the vertical layout.
        initListView();
    }

    private void initHeader()
    {
        // Inflated without a parent, so the header's own layout_ parameters are not applied;
        // addView then gives it default LinearLayout parameters.
        mHeader = LayoutInflater.from(getContext()).inflate(mHeaderResId, null);
        if (mHeader != null)
        {
            addView(mHeader);
        }
    }

    private void initListView()
    {
        mMenu = new ListView(getContext());
        // Passing null draws no divider between rows.
        mMenu.setDivider(null);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        addView(mMenu, lp);
    }

    public void setMenu(int menuResId)
    {
        // The whole menu XML is parsed here; a bad item throws RuntimeException from the adapter
        // constructor, in which case mAdapter keeps its previous value.
        mAdapter = new ApplicationMenuAdapter(getContext(), menuResId);
        mMenu.setAdapter(mAdapter);

        invalidate();
        // hide runs the bounce and slide-out animation even when the menu is already hidden, so a
        // newly set menu ends up closed.
        hide();

        mMenu.setOnItemClickListener(this);
    }

    public void removeMenuItem(int menuItemId)
    {
        // Requires setMenu to have run first, since mAdapter is null until then.
        mAdapter.removeMenuItem(menuItemId);
        // Makes the list rebuild its rows without the removed item.
        mAdapter.notifyDataSetChanged();
    }

    public void setOnMenuItemClickListener(final AdapterView.OnItemClickListener listener)
    {
        mMenuItemClickListener = listener;
    }

    public final void toggleMenu()
    {
        // In SHOWING or HIDING neither branch matches, so taps during an animation are dropped.
        if (mState == MenuState.HIDDEN)
        {
            show();
        }
        else if (mState == MenuState.SHOWN)
        {
            hide();
        }
    }

    /**
     * Shows the drop down by sliding it to its top position.
     */
    private void show()
    {
        // The state is set before the animation is scheduled, so a toggleMenu call right after
        // this sees SHOWING.
        mState = MenuState.SHOWING;
        setLayerType(LAYER_TYPE_HARDWARE, null);
        // Slides the top edge to y 0 over 250 ms; setListener replaces any listener left on the
        // view's shared animator by a hide.
        animate().setDuration(250).setInterpolator(new FastOutSlowInInterpolator()).y(0)
                .setListener(new Animator.AnimatorListener()
                {
                    @Override
                    public void onAnimationStart(Animator animation)
                    {
                        // Made visible on the first frame, because a completed hide leaves the
                        // view INVISIBLE.
                        if (getVisibility() != VISIBLE)
                        {
                            setVisibility(View.VISIBLE);
                        }
                        mState = MenuState.SHOWING;
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation)
                    {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        mState = MenuState.SHOWN;
                        setLayerType(LAYER_TYPE_SOFTWARE, null);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation)
                    {
                        // A cancelled show still counts as SHOWN, so the next toggleMenu hides it.
                        mState = MenuState.SHOWN;
                        setLayerType(LAYER_TYPE_SOFTWARE, null);
                    }
                });
    }

    /**
     * Hides drop down with a short bounce followed by sliding it out above its top edge.
     */
    private void hide()
    {
        mState = MenuState.HIDING;
        bounceAndHideAnimation();
    }

    private void bounceAndHideAnimation()
    {
        setLayerType(LAYER_TYPE_HARDWARE, null);
        // Moves y to 100 in 50 ms; for a menu resting at y 0, that is a 100 pixel push downward
        // before the upward slide.
        animate().setDuration(50).setInterpolator(new FastOutLinearInInterpolator()).y(100)
                .setListener(new Animator.AnimatorListener()
                {
                    @Override
                    public void onAnimationStart(Animator animation)
                    {
                        mState = MenuState.HIDING;
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation)
                    {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        setLayerType(LAYER_TYPE_SOFTWARE, null);
                        // Only a completed bounce chains into the slide-out, and onAnimationCancel
                        // below does not start it.
                        hideAnimation(150);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation)
                    {
                        setLayerType(LAYER_TYPE_SOFTWARE, null);
                    }
                });
    }

    private void hideAnimation(int initialReversedHeight)
    {
        setLayerType(LAYER_TYPE_HARDWARE, null);
        // From the bounce the target is -(height + 150); for example, a 400 pixel tall menu ends
        // at y -550, its bottom edge 150 pixels above y 0.
        animate().setDuration(250).setInterpolator(new LinearInterpolator()).y(-getHeight() - initialReversedHeight).setListener(
                new Animator.AnimatorListener()
                {
                    @Override
                    public void onAnimationStart(Animator animation)
                    {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation)
                    {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        // INVISIBLE keeps the view in layout with its measured size, so getHeight
                        // still returns that size for the next hide.
                        setVisibility(View.INVISIBLE);
                        mState = MenuState.HIDDEN;
                        // Clears the list's checked items so a reopened menu does not keep the
                        // last choice.
                        mMenu.clearChoices();
                        mMenu.requestLayout();

                        setLayerType(LAYER_TYPE_SOFTWARE, null);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation)
                    {
                        mState = MenuState.HIDDEN;
                        setLayerType(LAYER_TYPE_SOFTWARE, null);
                    }
                });
    }

    public final boolean hasHeader()
    {
        // The -1 attribute fallback and the 0 left by the one-argument constructor both fail this
        // test and count as no header.
        return mHeaderResId > 0;
    }

    /**
     * Indicates whether the drop down is shown or being shown.
     */
    @Override
    public boolean isShown()
    {
        // Overrides View.isShown, so it reports the menu state instead of view visibility; a menu
        // partway through showing counts as shown, and one partway through hiding does not.
        return mState == MenuState.SHOWN || mState == MenuState.SHOWING;
    }

    /**
     * super.setEnabled is never called, so isEnabled on the layout itself keeps its previous
     * value.
     */
    @Override
    public void setEnabled(boolean enabled)
    {
        /* Only the menu list is disabled */
        mMenu.setEnabled(enabled);
    }

    // -------------------------------------------------------------
    // In case of list view, the onItemClickListener has to be set to
    // the listview level and then pass the clicked events to our
    // external listener.
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        if (mMenuItemClickListener != null)
        {
            mMenuItemClickListener.onItemClick(parent, view, position, id);
        }
        // Runs after the external listener and marks the clicked row view selected.
        view.setSelected(true);
    }
}
