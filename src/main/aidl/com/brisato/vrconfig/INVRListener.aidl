package com.brisato.vrconfig;

/**
 * Callbacks through which the VR config service drives a client app.
 */
interface INVRListener {
    void setFPS(boolean enable);
    int getSdkVersion();
    void setDistortionStat(int stat);
    void setLogLev(int level);
    void setDebug(boolean isDebug);
    void setLowPowerMode(boolean enable);
    String getPackageName();
    void resetTracker();
}
