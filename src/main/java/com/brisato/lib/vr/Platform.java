/*
 * Decodes a platform description array of longs into typed settings and logs them as one
 * multi-line report. Each setting sits at a fixed index and is read only when the array is long
 * enough, while the last two elements are always read as tracking source and VSync support. optMod
 * is derived, not read: it is true only when both platform code and version are positive. The
 * getters return the decoded values, apart from a few derived checks, and osServiceCode is set
 * separately through setOSServiceVersion.
 */
package com.brisato.lib.vr;

import android.content.Context;
import android.util.Log;

public class Platform {
    /**
     * Values compared with dtrImpl when the report labels the DTR implementation.
     */
    public static final int DTR_IMPL_DEFAULT = 0;
    public static final int DTR_IMPL_FEN = 1;
    /**
     * Values compared with screenMode in the report; any other value prints UNKNOWN.
     */
    public static final int SCREEN_DUAL = 1;
    public static final int SCREEN_SINGLE = 0;
    /**
     * Values compared with trackingMod in the report. TRACKING_RAW_DATA_CVR is 0, which is also
     * trackingMod's default.
     */
    public static final int TRACKING_OS = 106;
    public static final int TRACKING_QUAT = 101;
    public static final int TRACKING_RAW = 102;
    public static final int TRACKING_RAW_ALL = 104;
    public static final int TRACKING_RAW_DATA_CVR = 0;
    public static final int TRACKING_RAW_NATIVE = 105;
    public static final int TRACKING_RAW_UNCALIBRATED = 103;
    int platform = 0;
    private boolean disortion = true;
    /**
     * Default frame time, also used when the array gives a value below 1000000.
     */
    private long frameTime = 16666666;
    private int multiViewMode = 0;
    private int trackingSource = 0;
    private boolean vsyncSupported = false;
    private int version = 0;
    private boolean optMod = false;
    private int trackingMod = 0;
    /**
     * -1 is reported as AUTO.
     */
    private int dtrRenderMode = -1;
    private long vsyncDrift = 0;
    private int dtrImpl = 0;
    private int lrRefresh = 1;
    private boolean dtrOptMod = false;
    private boolean supportUnityDtr = false;
    private boolean supportSdkDtr = false;
    /**
     * Stays -1 when the array has fewer than 23 elements.
     */
    int performanceLevel = -1;
    private boolean supportUnrealDtr = false;
    private int screenMode = SCREEN_SINGLE;
    /**
     * Stays -1 until setOSServiceVersion is called.
     */
    private int osServiceCode = -1;

    public Platform() {
    }

    public Platform(long[] values) {
        Log.v("test", "platform length: " + values.length);
        // Each index i is read only when the length is at least i + 3, which keeps the final two
        // slots for tracking source and VSync. Indices 2, 11 to 15 and 18 are never read.
        if (values != null && values.length >= 3) {
            this.platform = (int) values[0];
        }
        if (values != null && values.length >= 4) {
            this.version = (int) values[1];
        }
        if (values != null && values.length >= 6) {
            this.frameTime = values[3];
            // For example, 0 becomes 16666666, while 11111111 is kept.
            if (this.frameTime < 1000000) {
                this.frameTime = 16666666;
            }
        }
        if (values != null && values.length >= 7) {
            // This and the other flags decoded below are true only when the element is exactly 1.
            this.disortion = values[4] == 1;
        }
        if (values != null && values.length >= 8) {
            this.trackingMod = (int) values[5];
        }
        if (values != null && values.length >= 9) {
            this.dtrOptMod = values[6] == 1;
        }
        if (values != null && values.length >= 10) {
            this.dtrRenderMode = (int) values[7];
        }
        if (values != null && values.length >= 11) {
            this.dtrImpl = (int) values[8];
        }
        if (values != null && values.length >= 12) {
            this.lrRefresh = (int) values[9];
        }
        if (values != null && values.length >= 13) {
            this.vsyncDrift = values[10];
        }
        if (values != null && values.length >= 19) {
            this.supportUnityDtr = 1 == ((int) values[16]);
        }
        if (values != null && values.length >= 20) {
            this.supportSdkDtr = 1 == ((int) values[17]);
        }
        if (values != null && values.length >= 22) {
            this.multiViewMode = (int) values[19];
        }
        if (values != null && values.length >= 23) {
            this.performanceLevel = (int) values[20];
        }
        if (values != null && values.length >= 24) {
            this.screenMode = (int) values[21];
        }
        if (values != null && values.length >= 25) {
            this.supportUnrealDtr = 1 == ((int) values[22]);
        }
        // With 25 elements, values[23] is the tracking source and values[24] the VSync flag. With
        // only 2 elements, only these two are read, platform and version stay 0 and optMod is
        // false.
        this.trackingSource = (int) values[values.length - 2];
        this.vsyncSupported = values[values.length - 1] == 1;
        if (this.platform <= 0 || this.version <= 0) {
            this.optMod = false;
        } else {
            this.optMod = true;
        }
    }

    public int getDTRImpl() {
        return this.dtrImpl;
    }

    public int getDTRRenderMode() {
        return this.dtrRenderMode;
    }

    public long getFrameTime() {
        return this.frameTime;
    }

    public int getOSServiceCode() {
        return this.osServiceCode;
    }

    public int getPerformanceLevel() {
        return this.performanceLevel;
    }

    public int getPlatform() {
        return this.platform;
    }

    public String getPlatformStr() {
        switch (this.platform) {
            case 0:
                return "General";
            case 1:
                // Code 1 gets the "-CG" variant name when SDK or engine DTR support is flagged.
                return (this.supportSdkDtr || this.supportUnityDtr) ? "RK3288-CG" : "RK3288";
            case 2:
                return "ACT S900";
            case 3:
                return "Samsung";
            case 4:
                return "Intel T3";
            case 5:
                return "Intel T4";
            case 6:
                return "MTK X20";
            case 7:
                return "Qualcomm";
            case 8:
                return "RK3399";
            case 9:
                return "Samsung 8890VR";
            case 10:
                return "Samsung 8895";
            default:
                // Codes outside 0 to 10 report as "Unsupported".
                return "Unsupported";
        }
    }

    public int getTrackingMode() {
        return this.trackingMod;
    }

    public long getVSyncDrift() {
        return this.vsyncDrift;
    }

    public int getVersion() {
        return this.version;
    }

    public boolean isDTROpt() {
        return this.dtrOptMod;
    }

    public boolean isLRRefresh() {
        // Only 1, the default, means left-then-right; any other value is reported as
        // right-then-left.
        return this.lrRefresh == 1;
    }

    public boolean isOptMode() {
        return this.optMod;
    }

    public boolean isPlatformACT() {
        return this.platform == 2;
    }

    public boolean isPlatformINTEL() {
        return this.platform == 4 || this.platform == 5;
    }

    public boolean isSupportSDKDTR() {
        return this.supportSdkDtr;
    }

    public boolean isSupportUnityDTR() {
        return this.supportUnityDtr;
    }

    public boolean isSupportUnrealDTR() {
        return this.supportUnrealDtr;
    }

    /**
     * Builds one line per setting, maps each code to a label with a fallback for unknown values,
     * and logs the whole report in a single Log.i call under tag "NVR". The context must be
     * non-null, because its package name and the API's lib-version lookup both use it.
     */
    public void printPlatformInfo(Context context) {
        String str;
        StringBuilder builder = new StringBuilder().append(">>>>>>>>>>>>>>>>>>> Welcome to Brisato VR World \n").append(">>>>>>>>>>>>>>>>>>> Hardware Platform: ").append(getPlatformStr()).append(" \n").append(">>>>>>>>>>>>>>>>>>> Brisato Platform Version: ").append(this.version).append(" \n").append(">>>>>>>>>>>>>>>>>>> Frame Time: ").append(this.frameTime).append(" \n").append(">>>>>>>>>>>>>>>>>>> VSYNC Support: ").append(this.vsyncSupported).append(" \n").append(">>>>>>>>>>>>>>>>>>> VSync Drift: ").append(this.vsyncDrift).append(" \n").append(">>>>>>>>>>>>>>>>>>> Screen Mode: ");
        if (this.screenMode == SCREEN_SINGLE) {
            str = "SINGLE";
        } else {
            str = this.screenMode == SCREEN_DUAL ? "DUAL" : "UNKNOWN";
        }
        builder = builder.append(str).append(" \n").append(">>>>>>>>>>>>>>>>>>> DTR Opt Mode: ").append(this.dtrOptMod).append(" \n").append(">>>>>>>>>>>>>>>>>>> DTR Support: S->").append(this.supportSdkDtr).append(" U->").append(this.supportUnityDtr).append(" UE->").append(this.supportUnrealDtr).append(" \n").append(">>>>>>>>>>>>>>>>>>> DTR Impl: ");
        switch (this.dtrImpl) {
            case DTR_IMPL_DEFAULT:
                str = "Default";
                break;
            case DTR_IMPL_FEN:
                str = "FEN";
                break;
            default:
                str = "UNKNOWN";
                break;
        }
        builder = builder.append(str).append(" \n").append(">>>>>>>>>>>>>>>>>>> DTR Support Render: ");
        switch (this.dtrRenderMode) {
            case -1:
                str = "AUTO";
                break;
            case 0:
                str = "DIRECT MODE";
                break;
            case 1:
                str = "SYNC MODE";
                break;
            default:
                str = "UNKNOWN";
                break;
        }
        builder = builder.append(str).append(" \n").append(">>>>>>>>>>>>>>>>>>> MultiView Support: ");
        // Zero and negative values both mean no support; values above 2 print the raw number.
        if (this.multiViewMode <= 0) {
            str = "NO SUPPORT";
        } else if (this.multiViewMode == 1) {
            str = "MultiView";
        } else if (this.multiViewMode == 2) {
            str = "MultiView2";
        } else {
            str = "Unknown: " + this.multiViewMode;
        }
        builder = builder.append(str).append(" \n").append(">>>>>>>>>>>>>>>>>>> Refresh Order: ").append(isLRRefresh() ? "L -> R" : "R -> L").append(" \n").append(">>>>>>>>>>>>>>>>>>> Distortion: ").append(this.disortion).append(" \n").append(">>>>>>>>>>>>>>>>>>> Tracking Mode: ");
        switch (this.trackingMod) {
            case TRACKING_RAW_DATA_CVR:
                str = "Raw Data Fusion [C]";
                break;
            case TRACKING_QUAT:
                str = "Fusion Quat";
                break;
            case TRACKING_RAW:
                str = "Raw Data Fusion [N]";
                break;
            case TRACKING_RAW_UNCALIBRATED:
                str = "Raw Data Uncalibrated";
                break;
            case TRACKING_RAW_ALL:
                str = "Raw Data All";
                break;
            case TRACKING_RAW_NATIVE:
                str = "Native";
                break;
            case TRACKING_OS:
                str = "OS";
                break;
            default:
                str = "Unknown";
                break;
        }
        builder = builder.append(str).append(" \n").append(">>>>>>>>>>>>>>>>>>> Tracking Source: ");
        // These tracking-source codes 0 to 2 are separate from the TRACKING_* constants used for
        // trackingMod above.
        switch (this.trackingSource) {
            case 0:
                str = "APP";
                break;
            case 1:
                str = "Native";
                break;
            case 2:
                str = "OS";
                break;
            default:
                str = "Unkown";
                break;
        }
        // SDK and jar values come from static constants, while the lib version depends on the
        // context passed in.
        StringBuilder finalBuilder = builder.append(str).append(" \n").append(">>>>>>>>>>>>>>>>>>> Performance Level: ").append(this.performanceLevel).append("\n").append(">>>>>>>>>>>>>>>>>>> Version: SDK->").append(BrisatoVRApi.NVR_SDK_VERSION).append(" JAR->").append(BrisatoVRApi.NVR_JAR_VERSION).append(".DATE->").append(BrisatoVRApi.NVR_JAR_RELEASE_DATE).append(" Lib->").append(BrisatoVRApi.getNVRLibVersion(context)).append(" Ser->").append(this.osServiceCode).append(" \n");
        Log.i("NVR", finalBuilder.append(">>>>>>>>>>>>>>>>>>> APP Package: ").append(context.getPackageName()).toString());
    }

    /**
     * The value is shown in the report after "Ser->".
     */
    public void setOSServiceVersion(int version) {
        this.osServiceCode = version;
    }
}
