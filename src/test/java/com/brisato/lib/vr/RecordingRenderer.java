/*
 * Records each NVRStereoRenderer callback as a string in call order. Alongside, it keeps the head
 * view from each pre-frame and each eye's view and projection, so a test can compare the sequence
 * and the matrices after rendering.
 */
package com.brisato.lib.vr;

import com.brisato.lib.vr.tracker.HeadInfo;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;

/**
 * An app renderer that writes down what the SDK calls, with the head pose and each eye's view and
 * projection as it received them.
 */
class RecordingRenderer implements NVRStereoRenderer {
    final List<String> calls = new ArrayList<>();
    final List<float[]> heads = new ArrayList<>();
    final List<float[]> views = new ArrayList<>();
    final List<float[]> projections = new ArrayList<>();

    @Override
    public void onSurfaceCreated(EGLConfig config) {
        calls.add("created");
    }

    @Override
    public void onSurfaceChanged(int width, int height) {
        calls.add("changed " + width + "x" + height);
    }

    @Override
    public void onPreFrame(HeadInfo headInfo) {
        calls.add("pre");
        heads.add(headInfo.getHeadView());
    }

    @Override
    public void onDrawEye(NVREye eye) {
        calls.add("eye " + eye.getType());
        // Copies are stored so that each entry keeps that call's values, even if the eye hands
        // back the same array object on a later frame.
        views.add(eye.getView().clone());
        projections.add(eye.getPerspectiveMatrix().clone());
    }

    @Override
    public void onFinFrame() {
        calls.add("fin");
    }

    @Override
    public void onRendererShutdown() {
        calls.add("shutdown");
    }
}
