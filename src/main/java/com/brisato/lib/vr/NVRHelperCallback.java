package com.brisato.lib.vr;

/**
 * Told when the system asks the app to show or hide its helper.
 */
public interface NVRHelperCallback {
    /**
     * ACTION_HELPER with act 0 leads to onHelperShow and act 1 to onHelperHide.
     */
    public void onHelperShow();

    public void onHelperHide();
}
