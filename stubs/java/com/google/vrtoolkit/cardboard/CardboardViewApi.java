// Stand-in for the Cardboard SDK, which this repository cannot have: only what the SDK calls.
package com.google.vrtoolkit.cardboard;

import android.opengl.GLSurfaceView;

public interface CardboardViewApi {
    /**
     * @return the renderer that the GL thread calls, driving the given stereo renderer
     */
    GLSurfaceView.Renderer setRenderer(CardboardView.StereoRenderer renderer);

    CardboardDeviceParams getCardboardDeviceParams();

    void updateCardboardDeviceParams(CardboardDeviceParams params);

    void resetHeadTracker();

    void setVRModeEnabled(boolean enabled);

    boolean getVRMode();

    void setDistortionCorrectionEnabled(boolean enabled);

    boolean getDistortionCorrectionEnabled();

    void setAlignmentMarkerEnabled(boolean enabled);

    boolean getAlignmentMarkerEnabled();

    void setSettingsButtonEnabled(boolean enabled);

    void setRestoreGLStateEnabled(boolean enabled);

    void setLowLatencyModeEnabled(boolean enabled);

    void setElectronicDisplayStabilizationEnabled(boolean enabled);

    void setGyroBiasEstimationEnabled(boolean enabled);

    void setNeckModelEnabled(boolean enabled);

    void setChromaticAberrationCorrectionEnabled(boolean enabled);

    void onResume();

    void onPause();

    void onDetachedFromWindow();
}
