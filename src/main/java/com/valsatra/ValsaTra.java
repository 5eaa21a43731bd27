package com.valsatra;

import android.content.Context;

/**
 * Entry point for the six-degrees-of-freedom SDK; each call to getValsaTraService builds a new,
 * unbound ValsaTraServiceImpl, so callers keep one instance per screen.
 */
public class ValsaTra {
    /**
     * Intent action resolved through PackageManager to find the remote service.
     */
    public static final String SERVICE_NAME = "ruiyue.valsatra.service";
    public static final int SDK_VERSION_INT = 1;
    public class Connect {
        public static final int CONNECTED            = 0x01;//六自由度设备连接上
        public static final int DISCONNECTED         = 0x02;//六自由度设备断开连接
    }
    public class Feature {
        public static final int FEATURE_ORIGIN           = 0x01;//原数值
        public static final int FEATURE_BRISATO           = 0x02;//尼比鲁数值
    }
    public class Device {
        public static final int INTEL_REAL_SENSE     = 0x01;//Intel--相机
    }
    public enum Name {
        INTEL_REAL_SENSE,
    }
    public static ValsaTraService getValsaTraService(Context context) {
        return new ValsaTraServiceImpl(context);
    }
}
