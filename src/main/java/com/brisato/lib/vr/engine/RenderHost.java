/*
 * The switches and config that a renderer exposes to DistortRenderer.
 */
package com.brisato.lib.vr.engine;

import com.brisato.vrconfig.NVRConfig;

public interface RenderHost {
    boolean isEnableDistort();
    boolean isUseTimewarp();
    boolean isEnablePoint();

    NVRConfig getConfig();
}
