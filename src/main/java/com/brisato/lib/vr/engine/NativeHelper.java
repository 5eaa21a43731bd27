/*
 * Declares JNI entry points, with initEnv as the one Java method. initNativeService takes the
 * surface with a float and an int array and returns a long, and every other native method takes a
 * long as its first argument.
 */
package com.brisato.lib.vr.engine;

import android.view.Surface;

/**
 * 提供JNI所需数据
 */
final class NativeHelper {

    private native void checkEyeState(long j2, int i);

    private native int doDTR(long j2);

    private native void enableFPSNative(long j2, int i);

    private native void finishDraw(long j2);

    private native int[] getColorBufferList(long j2);

    private native String getDAT(long j2);

    private native void initChecker(long j2);

    private native void initDTRRendering(long j2, byte[] bArr);

    /**
     * Forwards to SurfaceRenderer.initEnv and returns its int result unchanged; private, like
     * every member here, so no other Java class can call it directly.
     */
    private int initEnv() {
        return SurfaceRenderer.initEnv();
    }

    private native void initFBORendering(long j2);

    private native long initNativeService(Surface surface, float[] fArr, int[] iArr);

    private native void onPauseNative(long j2);

    private native void onResumeNative(long j2);

    private native int preDraw(long j2, float[] fArr);

    private native void setCPUPerformanceLevelNative(long j2, int i);

    private native void setDTRLevel(long j2, int i);

    private native void setDTRRenderMode(long j2, int i);

    private native void setEnableDistortion(long j2, int i);

    private native void setEnablePointNative(long j2, int i);

    private native void setGPUPerformanceLevelNative(long j2, int i);

    private native void setPointZNative(long j2, float f, float f2);

    private native void setProjection(long j2, float[] fArr, float[] fArr2);

    private native void shutdownNativeService(long j2);

    private native float[] startDTR(long j2);

    private native int startDrawEye(long j2, int i);

    private native void stopDTR(long j2);

    private native void stopDrawEye(long j2, int i);

    private native void swapBuffer(long j2);

    private native void updateConfig(long j2, float[] fArr);

    private native void updateDTRRotation(long j2, float[] fArr);

    private native int waitDTR(long j2);

    private native void waitDTRHSignal(long j2, long j3);

    private native void waitDTRSignal(long j2);

    private native void waitDrawSignal(long j2);
}
