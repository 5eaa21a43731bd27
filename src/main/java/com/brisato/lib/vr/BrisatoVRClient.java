/*
 * Callbacks through which BrisatoVRManager hands the loaded config and service-pushed events to
 * its host.
 */
package com.brisato.lib.vr;

import com.brisato.vrconfig.NVRConfig;

public interface BrisatoVRClient {
    public String getClientPackageName();
    public void onVRConfigLoaded(NVRConfig config);
    public void onFPSEnable(boolean enable);
    public void onResetHeadTracker();
    public void onLowPowerMode(boolean enable);
}
