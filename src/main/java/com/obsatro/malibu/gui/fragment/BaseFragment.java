/*
 * Turns the platform's lifecycle and user-visible-hint callbacks into one pair of hooks,
 * onFragmentPresented and onFragmentDismissed, that subclasses override. onResume and a hint
 * turning visible both lead to the presented hook. onPause and a hint turning hidden both lead to
 * the dismissed hook. The mIgnoreSetUserVisibleHint flag stops a rotation from presenting the
 * fragment twice. It also fetches the custom action bar from the host activity and tracks whether
 * a layout currently exists.
 */
package com.obsatro.malibu.gui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obsatro.malibu.R;
import com.obsatro.malibu.gui.BaseMenuActivity;
import com.obsatro.malibu.viewkit.MalibuFitActionBar;
import com.obsatro.util.DeviceUtil;

public class BaseFragment extends Fragment {

    protected MalibuFitActionBar mActionBar;
    private boolean mIsLayoutInitialised;
    private boolean mIgnoreSetUserVisibleHint;
    private boolean mIsFragmentPresented;
    private int mCurrentDeviceOrientation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes, so the orientation stored below
        // survives a rotation and can be compared in onResume.
        setRetainInstance(true);

        mCurrentDeviceOrientation = DeviceUtil.getCurrentDeviceOrientation(getActivity());

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Before the view exists a hint has no effect; onResume presents the fragment later if the
        // hint is then visible.
        if (getView() != null) {
            // Fragment view is already initialised
            if (isVisibleToUser) {
                if (!mIgnoreSetUserVisibleHint) {
                    onFragmentPresented();
                } else {
                    // Consumes the skip set by onResume after a rotation, because onResume has
                    // already called onFragmentPresented.
                    mIgnoreSetUserVisibleHint = false;
                }
            } else {
                // If Fragment changed it's state back from visible to not visible
                if (!mIgnoreSetUserVisibleHint && mIsFragmentPresented) {
                    // false tells subclasses the fragment was hidden while the activity stays in
                    // the foreground, unlike the true passed from onPause.
                    onFragmentDismissed(false);
                }
            }
        } // else not relevant for non-initialized fragment view
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Precondition: the host activity must be a BaseMenuActivity, otherwise this cast throws a
        // ClassCastException.
        mActionBar = ((BaseMenuActivity) getActivity()).getMalibuActionBar();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mIsLayoutInitialised = true;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mCurrentDeviceOrientation != DeviceUtil.getCurrentDeviceOrientation(getActivity())) {
            // Device orientation changed
            mCurrentDeviceOrientation = DeviceUtil.getCurrentDeviceOrientation(getActivity());
            // Example: created in portrait and resumed in landscape while visible, the flag is set
            // so a later visible hint does not present the fragment a second time after the call
            // below.
            if (getUserVisibleHint()) {
                // Skip the next visible hint, the fragment is presented below
                mIgnoreSetUserVisibleHint = true;
            }
        }

        if (getUserVisibleHint()) {
            onFragmentPresented();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getUserVisibleHint()) {
            // true signals that the whole activity is pausing, not just that another page was
            // selected.
            onFragmentDismissed(true);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mIsLayoutInitialised = false;
    }

    protected void onFragmentPresented() {
        mIsFragmentPresented = true;
    }

    protected void onFragmentDismissed(boolean willActivityGoBackground) {
        mIsFragmentPresented = false;
    }

    protected BaseMenuActivity getBaseActivity () {
        return (BaseMenuActivity) getActivity(); // convenience cast
    }

    public boolean isLayoutInitialised() {
        return mIsLayoutInitialised;
    }

    public boolean onBackPressed() {
        // Back always leads to the viewfinder menu item, and the press is always reported as
        // handled.
        getBaseActivity().selectMenuItem(R.id.application_menu_viewfinder);
        return true;
    }
}
