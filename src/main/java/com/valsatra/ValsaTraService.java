package com.valsatra;

import android.os.Handler;

/**
 * Client-side view of the remote six-degrees-of-freedom service; the lifecycle calls mirror an
 * Activity's.
 */
public interface ValsaTraService {

    interface OnValsaTraListener {
        /**
         * 六自由度Service连接监听
         * @param isSucc true  连接成功
         *               false 连接失败
         */
        void onValsaTraService(boolean isSucc);

        /**
         * 事件回调
         * @param type 事件类型
         * @param event 事件数据
         */
        void onValsaTraEvent(int type, ValsaTraEvent event);

        /**
         * 设备连接状态监听
         * @param state {@link ValsaTra.Connect}
         * @param device {@link ValsaTra.Device}
         */
        void onValsaTraDevice(int state, int device);
    }
    /**
     * True only while the service is bound and the SDK is not paused.
     */
    boolean isEnable();
    boolean isValsaTraConn();
    boolean isRotationEnable();
    ValsaTraEvent getValsaTraEvent();
    void setMainHandler(Handler mainHandler);
    void setValsaTraListener(OnValsaTraListener listener);
    void setFeature(int feature);
    void reset();
    void onStart();
    void onResume();
    void onPause();
    void onStop();
}
