/*
 * Tracker that hands reset, lock and unlock to a TrackerController installed through the static
 * setNVRNativeApi and shared by every instance. It keeps no pose of its own. getHeadInfo returns
 * the HeadInfo made by the base constructor without updating it, and getCurrentRotationMatrix
 * always returns a zero matrix. Until setNVRNativeApi is called, reset, lockTracker and
 * unlockTracker do nothing.
 */
package com.brisato.lib.vr.tracker;

import android.content.Context;

import com.brisato.lib.vr.Platform;
import com.brisato.lib.vr.engine.TrackerController;

/**
 * Tracker API
 */

public class TrackerNativeApi extends TrackerBase {
    /**
     * Static, so the most recently set controller applies to all instances.
     */
    private static TrackerController nvrApi;

    public TrackerNativeApi(Context context, int game, Platform pf) {
        super(context);
        context.getApplicationContext();
    }

    @Override
    public float[] getCurrentRotationMatrix(long sTimeMs) {
        return new float[16];
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public HeadInfo getHeadInfo() {
        return getHeadInfo(0);
    }

    @Override
    public HeadInfo getHeadInfo(long sTimeMs) {
        if (headInfo == null) {
            headInfo = new HeadInfo();
        }
        return headInfo;
    }

    @Override
    public void reset() {
        if (nvrApi != null) {
            nvrApi.resetTracker();
        }
    }

    @Override
    public void startTracker() {
        super.startTracker();
    }

    @Override
    public void stopTracker() {
        super.stopTracker();
    }

    /**
     * 锁住tracker
     */
    @Override
    public void lockTracker() {
        // Replaces the base timer logic entirely; the base locked flag is never set here.
        if (nvrApi != null) {
            nvrApi.lockTracker();
        }
    }

    /**
     * 解锁tracker
     */
    @Override
    public void unlockTracker() {
        // Likewise bypasses the base unlock, so no restart or handler clearing happens here.
        if (nvrApi != null) {
            nvrApi.unlockTracker();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * 设置nvr api
     *
     * @param orApi
     */
    public static void setNVRNativeApi(TrackerController orApi) {
        nvrApi = orApi;
    }
}
