package com.brisato.vrconfig;

import com.brisato.vrconfig.INVRListener;
import com.brisato.vrconfig.NVRConfig;

/**
 * The VR config service bound through the action com.brisato.vr.sdk.service.
 */
interface INVRService {
    NVRConfig getNVRConfig();
    String getChannel();
    void registerListener(INVRListener listener);
    void unregisterListener(INVRListener listener);
    void setCPUPerformanceLevel(int level);
    void setGPUPerformanceLevel(int level);
    void setDTRLevel(int level);
    void setPlatform(int platform);
    void setEnableHelper(String packageName, boolean enable);
}
