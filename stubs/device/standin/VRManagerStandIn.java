package standin;

import android.app.INibiruVRManager;

import com.brisato.vrconfig.NVRConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the VR OS's system VR manager service: keeps the parameters it is given, answers
 * the lens configuration from an NVRConfig and records what apps report to it.
 */
public class VRManagerStandIn implements INibiruVRManager {
    private final Map<String, String> parameters = new HashMap<>();
    private final Map<String, float[]> floatParameters = new HashMap<>();
    private final NVRConfig config;
    private final String channel;

    public int logLevel = 0;
    public boolean debug = false;
    public boolean distortion = true;
    public boolean fps = false;
    public boolean dtr = false;

    public final Map<String, Boolean> appsInVR = new HashMap<>();
    public int systemVRMode = -1;
    public boolean appHandlesNKey = false;
    public int platformId = -1;
    public int cpuLevel = -1;
    public int gpuLevel = -1;
    public int dtrLevel = -1;

    public VRManagerStandIn(NVRConfig config, String channel) {
        this.config = config;
        this.channel = channel;
    }

    @Override
    public String getParameters(String key) {
        return parameters.get(key);
    }

    @Override
    public void setParameters(String key, String value) {
        parameters.put(key, value);
    }

    @Override
    public float[] getParametersFloatArray(String key) {
        float[] values = floatParameters.get(key);
        return values == null ? null : values.clone();
    }

    @Override
    public void setParametersFloatArray(String key, float[] values) {
        floatParameters.put(key, values.clone());
    }

    @Override
    public String getChannelCode() {
        return channel;
    }

    @Override
    public String getServiceVersion() {
        return "2";
    }

    @Override
    public int getNVROSVersionCode() {
        return Integer.parseInt(getServiceVersion());
    }

    @Override
    public int getLogLevel() {
        return logLevel;
    }

    @Override
    public boolean isDebug() {
        return debug;
    }

    @Override
    public boolean isEnableDistortion() {
        return distortion;
    }

    @Override
    public boolean isEnableFPS() {
        return fps;
    }

    @Override
    public boolean isEnableDTR(String packageName) {
        return dtr;
    }

    @Override
    public float[] getNVRConfig() {
        return config.getNativeData();
    }

    @Override
    public float[] getNVRConfigFull() {
        return new float[]{config.getInter_lens_distance(), config.getVertical_distance_to_lens_center(),
                config.getScreen_to_lens_distance(), config.getLeft_eye_fov_left(), config.getLeft_eye_fov_right(),
                config.getLeft_eye_fov_bottom(), config.getLeft_eye_fov_top(), config.getDistortion_coef_k1(),
                config.getDistortion_coef_k2(), config.getScreen_width(), config.getScreen_height(),
                config.getBorder_size_meters()};
    }

    @Override
    public void reportApplicationInVR(String packageName, boolean inVR) {
        appsInVR.put(packageName, inVR);
    }

    @Override
    public void setSystemVRMode(int mode) {
        systemVRMode = mode;
    }

    @Override
    public void setNKeyHandler(boolean appHandles) {
        appHandlesNKey = appHandles;
    }

    @Override
    public void setPlatformId(int platformId) {
        this.platformId = platformId;
    }

    @Override
    public void setCPULevel(int level) {
        cpuLevel = level;
    }

    @Override
    public void setGPULevel(int level) {
        gpuLevel = level;
    }

    @Override
    public void setDTRLevel(int level) {
        dtrLevel = level;
    }

    /**
     * No real-time scheduling here, so every request is refused.
     */
    @Override
    public boolean setThreadSchedFifo(String packageName, int pid, int tid, int priority) {
        return false;
    }
}
