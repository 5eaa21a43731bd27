/*
 * Checks how NVREye builds its view from a head rotation and its projection from a field of view
 * and near/far planes. Each eye's view is the head matrix translated along x by half the lens
 * distance, positive for eye 0 and negative for eye 1. A lock fixes the view or points it straight
 * ahead until unlock.
 */
package com.brisato.lib.vr;

import static org.junit.Assert.assertArrayEquals;

import android.opengl.Matrix;

import com.brisato.vrconfig.NVRConfig;

import org.junit.Test;

public class NVREyeTest extends VRTestBase {
    private static final float EPS = 1e-6f;

    @Test
    public void eyeViewsAreTheHeadRotationOffsetByHalfTheIpdInOppositeDirections() {
        NVRConfig config = new NVRConfig();
        config.setInter_lens_distance(0.064f);
        NVREye left = new NVREye(0, true);
        NVREye right = new NVREye(1, true);
        left.mConfig = config;
        right.mConfig = config;
        float[] head = headTurned(0.5);

        left.updateRotation(head);
        right.updateRotation(head);

        // With 0.064 set as the inter-lens distance, half of it is 0.032: eye 0 is offset by
        // +0.032 and eye 1 by -0.032.
        assertArrayEquals(eyeView(head, 0.032f), left.getView(), EPS);
        assertArrayEquals(eyeView(head, -0.032f), right.getView(), EPS);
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
        // setFov(30, 45, 40, 50) at near 0.1 gives left -0.1·tan30, right 0.1·tan45, top 0.1·tan40
        // and bottom -0.1·tan50; the right eye swaps the left and right values.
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
        float[] turned = headTurned(0.7);
        current.updateRotation(turned);
        front.updateRotation(turned);

        current.lock(0);
        front.lock(1);
        current.updateRotation(headTurned(1.4));
        front.updateRotation(headTurned(1.4));

        float halfIpd = new NVRConfig().eye_ipd / 2;
        // Lock mode 0 keeps the view of the 0.7 rad turn despite the later 1.4 rad update, while
        // mode 1 uses an unturned head.
        assertArrayEquals(eyeView(turned, halfIpd), current.getView(), EPS);
        assertArrayEquals(eyeView(headTurned(0), halfIpd), front.getView(), EPS);

        current.unlock();
        current.updateRotation(headTurned(1.4));
        assertArrayEquals(eyeView(headTurned(1.4), halfIpd), current.getView(), EPS);
    }

    private static float tan(float degrees) {
        return (float) Math.tan(Math.toRadians(degrees));
    }
}
