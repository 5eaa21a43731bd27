package com.brisato.lib.vr;

import android.opengl.Matrix;

import com.brisato.vrconfig.NVRConfig;

import java.util.Arrays;

/**
 * One eye to draw, type 0 (left) or 1 (right). Its view is the head rotation with the eye's
 * half-IPD offset, left and right in opposite directions; its projection comes from the field of
 * view, given for the left eye and mirrored for the right, and from the near and far planes.
 */
public class NVREye {
    public long frameId;
    public NVRConfig mConfig;
    private final int type;
    private ViewParams params;
    private float near = 0.1f;
    private float far = 1000f;
    private final float[] view = new float[16];
    private final float[] projection = new float[16];
    private float[] nativeProjection;
    private boolean locked = false;
    /**
     * Used for the FOV and the IPD while no config is set.
     */
    private static final NVRConfig DEFAULTS = new NVRConfig();

    public NVREye(int type) {
        // With null params the projection takes the config's left-eye FOV.
        this(type, (ViewParams) null);
    }

    /**
     * An eye of the native engine, which may also push its view and projection through
     * updateNativeView and updateNativeProjection.
     */
    public NVREye(int type, boolean nativeEye) {
        // nativeEye is ignored; this builds the same eye as NVREye(type).
        this(type);
    }

    public NVREye(int type, ViewParams params) {
        this.type = type;
        this.params = params;
        Matrix.setIdentityM(view, 0);
        updateRotation(view);
    }

    public int getType() {
        return type;
    }

    public void setConfig(NVRConfig config) {
        mConfig = config;
    }

    /**
     * The left eye's angles in degrees; the right eye mirrors them.
     */
    public void setFov(float left, float right, float top, float bottom) {
        ViewParams fov = new ViewParams();
        fov.setFovLeft(left);
        fov.setFovRight(right);
        fov.setFovTop(top);
        fov.setFovBottom(bottom);
        updateViewParam(fov);
    }

    public void updateViewParam(ViewParams viewParams) {
        // Clearing nativeProjection makes the next getPerspectiveMatrix build from these angles
        // rather than return the engine's matrix.
        params = viewParams;
        nativeProjection = null;
    }

    public void setPerspectiveZ(float near, float far) {
        this.near = near;
        this.far = far;
        // Cleared for the same reason: the new planes must reach the next projection.
        nativeProjection = null;
    }

    /**
     * @return near, then far
     */
    public float[] getPerspectiveZ() {
        // A new array on each call, so writing to it does not change the eye.
        return new float[]{near, far};
    }

    public void setHeadTransform(float[] headView) {
        updateRotation(headView);
    }

    /**
     * The view from a head rotation, with this eye's half-IPD offset.
     */
    public void updateRotation(float[] headView) {
        // While locked, head updates are dropped and the view stays as lock left it.
        if (!locked) {
            Matrix.multiplyMM(view, 0, headView, 0, eyeOffset(), 0);
        }
    }

    /**
     * A view that already holds the eye's offset.
     */
    public void updateView(float[] eyeView) {
        if (!locked) {
            // All 16 values are copied, so the caller may reuse its array.
            System.arraycopy(eyeView, 0, view, 0, 16);
        }
    }

    public void updateNativeView(float[] eyeView) {
        updateView(eyeView);
    }

    public void updateNativeProjection(float[] projection) {
        // Copied, so later writes to the caller's array do not reach the eye. It is kept until the
        // FOV or the planes change.
        nativeProjection = Arrays.copyOf(projection, 16);
    }

    /**
     * Holds the view still: mode 0 keeps the current one, mode 1 looks to the front.
     */
    public void lock(int mode) {
        if (mode == 1) {
            // Mode 1 makes the view only the eye offset, as if the head looked straight ahead. Any
            // other mode keeps the current view.
            System.arraycopy(eyeOffset(), 0, view, 0, 16);
        }
        locked = true;
    }

    public void unlock() {
        locked = false;
    }

    public float[] getView() {
        // Returns the live array, not a copy: a caller that keeps it sees later frames.
        return view;
    }

    public float[] getPerspectiveMatrix() {
        if (nativeProjection != null) {
            // The engine's matrix wins over the FOV until updateViewParam or setPerspectiveZ
            // clears it.
            return nativeProjection;
        }
        float left;
        float right;
        float top;
        float bottom;
        if (params != null) {
            left = params.fovLeft;
            right = params.fovRight;
            top = params.fovTop;
            bottom = params.fovBottom;
        } else {
            NVRConfig config = mConfig != null ? mConfig : DEFAULTS;
            left = config.getLeft_eye_fov_left();
            right = config.getLeft_eye_fov_right();
            top = config.getLeft_eye_fov_top();
            bottom = config.getLeft_eye_fov_bottom();
        }
        // The right eye swaps its outer and inner angles, mirroring the left eye's field about the
        // view axis.
        if (type == 1) {
            float outer = left;
            left = right;
            right = outer;
        }
        // Each edge on the near plane is near times the tangent of its angle. With near 0.1 and 45
        // degrees every way, both axes run from -0.1 to 0.1. The result goes into one shared array
        // that the next call overwrites.
        Matrix.frustumM(projection, 0, -near * tan(left), near * tan(right), -near * tan(bottom),
                near * tan(top), near, far);
        return projection;
    }

    private static float tan(float degrees) {
        return (float) Math.tan(Math.toRadians(degrees));
    }

    private float[] eyeOffset() {
        float halfIpd = (mConfig != null ? mConfig : DEFAULTS).eye_ipd / 2;
        float[] offset = new float[16];
        Matrix.setIdentityM(offset, 0);
        // Type 0 gets +halfIpd along x; every other type gets -halfIpd.
        Matrix.translateM(offset, 0, type == 0 ? halfIpd : -halfIpd, 0, 0);
        return offset;
    }
}
