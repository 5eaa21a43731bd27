/*
 * Builds a full-screen VR view with a stereo renderer and records one text line per frame into
 * frames. The renderer's callbacks share one StringBuilder: onPreFrame empties it and writes the
 * head's forward vector, each onDrawEye appends that eye's type, view offset and projection scale,
 * and onFinFrame copies the line into the list. The line is only whole when the SDK calls
 * pre-frame, then the eyes, then fin-frame, in that order.
 */
package com.brisato.example;

import android.opengl.GLES20;
import android.os.Bundle;

import com.brisato.lib.vr.BrisatoVRActivity;
import com.brisato.lib.vr.BrisatoVRView;
import com.brisato.lib.vr.NVREye;
import com.brisato.lib.vr.NVRStereoRenderer;
import com.brisato.lib.vr.tracker.HeadInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.microedition.khronos.egl.EGLConfig;

/**
 * A VR app on the SDK: a full-screen VR view whose renderer clears each eye to its own colour and
 * notes what the SDK handed it, frame by frame.
 */
public class VRExampleActivity extends BrisatoVRActivity {
    /**
     * One line per frame: the head pose and the eyes drawn.
     */
    public final List<String> frames = new ArrayList<>();
    /**
     * The line being built for the current frame, written only from the renderer's callbacks.
     */
    private final StringBuilder frame = new StringBuilder();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BrisatoVRView view = new BrisatoVRView(this);
        // The renderer is attached to the view before the view is handed to the activity.
        view.setNVRRenderer(new EyeRenderer());
        setNVRView(view);
    }

    private final class EyeRenderer implements NVRStereoRenderer {
        @Override
        public void onSurfaceCreated(EGLConfig config) {
        }

        @Override
        public void onSurfaceChanged(int width, int height) {
            GLES20.glViewport(0, 0, width, height);
        }

        @Override
        public void onPreFrame(HeadInfo headInfo) {
            float[] forward = new float[3];
            headInfo.getForwardVector(forward, 0);
            // Drops the previous frame's text; without it each line would carry every earlier
            // frame.
            frame.setLength(0);
            // Locale.ROOT keeps the decimal separator a dot whatever the device's locale is.
            frame.append(String.format(Locale.ROOT, "head forward (%.3f, %.3f, %.3f)", forward[0], forward[1], forward[2]));
        }

        @Override
        public void onDrawEye(NVREye eye) {
            // Type 0 clears to red (1, 0, 0) and any other type to blue (0, 0, 1), both opaque.
            GLES20.glClearColor(eye.getType() == 0 ? 1f : 0f, 0f, eye.getType() == 0 ? 0f : 1f, 1f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            // With android.opengl's column-major matrices, view[12] is the x translation of the
            // eye's view and projection[0] is frustumM's horizontal scale, 2 * near / (right -
            // left).
            frame.append(String.format(Locale.ROOT, " | eye %d drawn, view offset %.4f, projection x scale %.3f",
                    eye.getType(), eye.getView()[12], eye.getPerspectiveMatrix()[0]));
        }

        @Override
        public void onFinFrame() {
            // Adds a line on every fin-frame, even one with no eye drawn.
            frames.add(frame.toString());
        }

        @Override
        public void onRendererShutdown() {
        }
    }
}
