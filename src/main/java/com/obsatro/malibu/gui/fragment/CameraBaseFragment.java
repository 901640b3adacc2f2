package com.obsatro.malibu.gui.fragment;

/**
 * Base class for all camera related fragments, extends BaseFragment
 *
 * Subclasses override onConnect() and onDisconnect() to handle camera
 * connection changes.
 */
public class CameraBaseFragment extends BaseFragment {
    /**
     * No-op by default, so a subclass overrides only the hook it needs.
     */
    public void onConnect() {

    }
    public void onDisconnect() {

    }
}
