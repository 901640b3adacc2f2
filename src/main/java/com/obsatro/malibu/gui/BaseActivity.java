package com.obsatro.malibu.gui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.obsatro.malibu.R;
import com.obsatro.malibu.viewkit.MalibuFitActionBar;

/**
 * Base of the app's screens: sets the layout that the subclass names in getLayoutId and finds its
 * action bar (R.id.actionbar; null on a layout without one). It registers nothing on the EventBus:
 * each screen registers itself as it needs.
 */
public abstract class BaseActivity extends FragmentActivity {

    /** The layout's action bar, or null when the layout has none. */
    protected MalibuFitActionBar mActionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        mActionBar = (MalibuFitActionBar) findViewById(R.id.actionbar);
    }

    /**
     * @return the id of the layout this screen shows
     */
    protected abstract int getLayoutId();

    public MalibuFitActionBar getMalibuActionBar() {
        return mActionBar;
    }
}
