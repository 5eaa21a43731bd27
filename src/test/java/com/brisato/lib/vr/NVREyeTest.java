package com.brisato.lib.vr;

import static org.junit.Assert.assertArrayEquals;

import android.opengl.Matrix;

import com.brisato.vrconfig.NVRConfig;

import org.junit.Test;

public class NVREyeTest extends VRTestBase {
    private static final float EPS = 1e-6f;

    private static float[] headTurned(float degrees) {
        float[] head = new float[16];
        Matrix.setRotateM(head, 0, degrees, 0, 1, 0);
        return head;
    }

    private static float[] expectedView(float[] head, float offsetX) {
        float[] offset = new float[16];
        Matrix.setIdentityM(offset, 0);
        Matrix.translateM(offset, 0, offsetX, 0, 0);
        float[] view = new float[16];
        Matrix.multiplyMM(view, 0, head, 0, offset, 0);
        return view;
    }

    @Test
    public void eyeViewsAreTheHeadRotationOffsetByHalfTheIpdInOppositeDirections() {
        NVRConfig config = new NVRConfig();
        config.setInter_lens_distance(0.064f);
        NVREye left = new NVREye(0, true);
        NVREye right = new NVREye(1, true);
        left.mConfig = config;
        right.mConfig = config;
        float[] head = headTurned(30);

        left.updateRotation(head);
        right.updateRotation(head);

        assertArrayEquals(expectedView(head, 0.032f), left.getView(), EPS);
        assertArrayEquals(expectedView(head, -0.032f), right.getView(), EPS);
    }

    @Test
    public void projectionComesFromTheFovMirroredForTheRightEyeAndFromNearFar() {
        NVREye left = new NVREye(0);
        NVREye right = new NVREye(1);
        for (NVREye eye : new NVREye[]{left, right}) {
            eye.setFov(30, 45, 40, 50);
            eye.setPerspectiveZ(0.1f, 100f);
        }
        float[] expectedLeft = new float[16];
        Matrix.frustumM(expectedLeft, 0, -0.1f * tan(30), 0.1f * tan(45), -0.1f * tan(50), 0.1f * tan(40), 0.1f, 100f);
        float[] expectedRight = new float[16];
        Matrix.frustumM(expectedRight, 0, -0.1f * tan(45), 0.1f * tan(30), -0.1f * tan(50), 0.1f * tan(40), 0.1f, 100f);

        assertArrayEquals(expectedLeft, left.getPerspectiveMatrix(), EPS);
        assertArrayEquals(expectedRight, right.getPerspectiveMatrix(), EPS);
        assertArrayEquals(new float[]{0.1f, 100f}, left.getPerspectiveZ(), 0f);
    }

    @Test
    public void lockCurrentHoldsTheViewLockFrontLooksAheadAndUnlockFollowsTheHeadAgain() {
        NVREye current = new NVREye(0, new ViewParams());
        NVREye front = new NVREye(0, new ViewParams());
        float[] turned = headTurned(40);
        current.updateRotation(turned);
        front.updateRotation(turned);

        current.lock(0);
        front.lock(1);
        current.updateRotation(headTurned(80));
        front.updateRotation(headTurned(80));

        float halfIpd = new NVRConfig().eye_ipd / 2;
        assertArrayEquals(expectedView(turned, halfIpd), current.getView(), EPS);
        assertArrayEquals(expectedView(headTurned(0), halfIpd), front.getView(), EPS);

        current.unlock();
        current.updateRotation(headTurned(80));
        assertArrayEquals(expectedView(headTurned(80), halfIpd), current.getView(), EPS);
    }

    private static float tan(float degrees) {
        return (float) Math.tan(Math.toRadians(degrees));
    }
}
