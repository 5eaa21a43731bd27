package android.app;

/**
 * Stand-in: the VR OS's system VR manager interface, which the device's framework provides under
 * this name (service name "nibiruvr"). Only the methods the SDK calls.
 */
public interface INibiruVRManager {
    String getParameters(String key);

    void setParameters(String key, String value);

    float[] getParametersFloatArray(String key);

    void setParametersFloatArray(String key, float[] values);

    String getChannelCode();

    String getServiceVersion();

    int getNVROSVersionCode();

    int getLogLevel();

    boolean isDebug();

    boolean isEnableDistortion();

    boolean isEnableFPS();

    boolean isEnableDTR(String packageName);

    /**
     * The engine configuration in the layout of NVRConfig.getNativeData.
     */
    float[] getNVRConfig();

    /**
     * The lens configuration: inter-lens distance, vertical distance to lens centre, screen to
     * lens distance, FOV left, right, bottom, top, distortion k1, k2, screen width, height, border.
     */
    float[] getNVRConfigFull();

    void reportApplicationInVR(String packageName, boolean inVR);

    void setSystemVRMode(int mode);

    void setNKeyHandler(boolean appHandles);

    void setPlatformId(int platformId);

    void setCPULevel(int level);

    void setGPULevel(int level);

    void setDTRLevel(int level);

    boolean setThreadSchedFifo(String packageName, int pid, int tid, int priority);
}
