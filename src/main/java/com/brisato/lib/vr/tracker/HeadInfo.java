/*
 * Holds one head pose as a 16-float matrix in the android.opengl.Matrix column-major layout, plus
 * a 3-float position. It derives Euler angles, a quaternion and the right, up and forward vectors
 * from that matrix. Trackers write the pose with updateHeadView, which copies into the existing
 * array, or with updateTrackerInfo and updateTrackerInfoM, which replace the array with a fresh
 * 16-entry copy. Readers get a copy from getHeadView, or use getHeadViewByTag, which can return
 * one of two fixed static matrices when the static TEST flag is on. TEST and testMode are static,
 * so changing them affects every instance at once.
 */
package com.brisato.lib.vr.tracker;

import android.opengl.Matrix;
import android.util.Log;

import java.util.Arrays;

/**
 * 提供对外headView,eulerAngles,translation对象。
 */
public class HeadInfo {
    /**
     * Tags for getHeadViewByTag. Only TEST_MODE_TW tells them apart: TAG_DRAW gets matrix A and
     * any other tag gets matrix B.
     */
    public static final int TAG_DRAW = 0;
    public static final int TAG_DTR = 1;
    // 头部3dof信息
    private float[] headView;
    //是否开启测试模式
    public static boolean TEST = false;

    /**
     * TEST_MODE_COLLECT only makes updateHeadView log the copied matrix. While TEST is on in this
     * mode, getHeadViewByTag returns null.
     */
    public static final int TEST_MODE_COLLECT = -1;//数据采集模式
    public static final int TEST_MODE_B = 0;
    public static final int TEST_MODE_A = 1;
    public static final int TEST_MODE_TW = 2;
    private static int testMode = TEST_MODE_TW;//是开启否那种模式测试


    /**
     * Fixed rotation matrices returned in place of the live pose while TEST is on. They are handed
     * out as the shared static arrays themselves, not as copies.
     */
    private static float[] testMatrixA = new float[]{
            0.60039914f, 0.7207122f, 0.3465472f, 0.0f,
            -0.79519606f, 0.5839783f, 0.16319516f, 0.0f,
            -0.08475928f, -0.37355518f, 0.92372745f, 0.0f,
            0.0f, 0.0f, 0.0f, 1.0f};
    private static float[] testMatrixB = new float[]{
            0.7307779f, -0.5251509f, 0.4360966f, 0.0f,
            0.47723007f, 0.84983635f, 0.22367318f, 0.0f,
            -0.4880729f, 0.044662997f, 0.8716594f, 0.0f,
            0.0f, 0.0f, 0.0f, 1.0f};


    /**
     * Zero-filled until setPosition replaces it with the caller's array.
     */
    private float[] position;

    public HeadInfo() {
        this.position = new float[3];
        this.headView = new float[16];
        Matrix.setIdentityM(this.headView, 0);
        // Copies the identity onto itself; the only effect is the debug log in collect mode.
        updateHeadView(headView);
    }

    /**
     * 拷贝，不存在外部引用问题
     *
     * @param other
     */
    public HeadInfo(HeadInfo other) {
        // Both arrays are copied, so later updates to either object do not show in the other.
        this.headView = Arrays.copyOf(other.headView, other.headView.length);
        this.position = Arrays.copyOf(other.position, other.position.length);
    }

    /**
     * 设置是否开启测试数据
     *
     * @param enabled
     */
    public static void setEnableTest(boolean enabled) {
        TEST = enabled;
    }

    /**
     * 设置测试模式
     *
     * @param mode
     */
    public static void setEnableTestMode(int mode) {
        testMode = mode;
    }


    /**
     * Reads m6, m2, m10, m4 and m5, or m1 and m0 near gimbal lock, and writes the negated angles
     * x, y, z starting at offset. It throws if fewer than three slots remain. For the identity
     * matrix, m6 is 0 and c is 1, both atan2 calls give 0, and the result is all zeros.
     */
    public void getEulerAngles(float[] result, int offset) {
        if (offset + 3 > result.length) {
            throw new IllegalArgumentException("Not enough space to write the result");
        }

        double c;
        float x = (float) Math.asin(this.headView[6]);
        float y;
        float z;

        c = Math.sqrt(1.0f - this.headView[6] * this.headView[6]);
        // c is the cosine of x. It drops below 0.01 once |m6| exceeds about 0.99995; there y and z
        // can no longer be separated, so y is pinned to 0 and the remaining turn goes into z.
        if (c >= 0.01f) { // Standard case
            y = (float) Math.atan2(-this.headView[2], this.headView[10]);
            z = (float) Math.atan2(-this.headView[4], this.headView[5]);
        } else { // Gimbal lock
            y = 0.0f;
            z = (float) Math.atan2(this.headView[1], this.headView[0]);
        }

        // Pack the three numbers into the supplied 3-entry array.
        // The array must have room for three elements.
        result[offset] = -x;
        result[offset + 1] = -y;
        result[offset + 2] = -z;
    }

    /**
     * Same conversion as getEulerAngles, but on the given matrix and always written at index 0.
     * There is no length check, so result needs three entries and matrix at least eleven, or an
     * ArrayIndexOutOfBoundsException follows.
     */
    public void getEulerAnglesFromMatrix(float[] result, float[] matrix) { //用传入的矩阵算出欧拉角
        double c;
        float x = (float) Math.asin(matrix[6]);
        float y;
        float z;

        c = Math.sqrt(1.0f - matrix[6] * matrix[6]);
        if (c >= 0.01f) { // Standard case
            y = (float) Math.atan2(-matrix[2], matrix[10]);
            z = (float) Math.atan2(-matrix[4], matrix[5]);
        } else { // Gimbal lock
            y = 0.0f;
            z = (float) Math.atan2(matrix[1], matrix[0]);
        }

        // Pack the three numbers into the supplied 3-entry array.
        result[0] = -x;
        result[1] = -y;
        result[2] = -z;
    }


    /**
     * Writes the negated third column (m8, m9, m10). The identity gives (0, 0, -1).
     */
    public void getForwardVector(float[] result, int offset) {
        if (offset + 3 > result.length) {
            throw new IllegalArgumentException("Not enough space to write the result");
        }
        for (int i = 0; i < 3; i++) {
            result[i + offset] = -this.headView[i + 8];
        }
    }

    /**
     * Returns a fresh copy, so callers cannot change the stored pose through it.
     */
    public float[] getHeadView() {
        return headView == null ? null : Arrays.copyOf(headView, headView.length);
    }

    /**
     * With TEST off this is getHeadView's copy. With TEST on it returns a shared fixed matrix
     * chosen by testMode and tag, or null for TEST_MODE_COLLECT or any unknown mode.
     */
    public float[] getHeadViewByTag(int tag) {
        if (!TEST) {
            return getHeadView();
        } else {
            if (testMode == TEST_MODE_B) {
                return testMatrixB;
            } else if (testMode == TEST_MODE_A) {
                return testMatrixA;
            } else if (testMode == TEST_MODE_TW) {
                if (tag == TAG_DRAW) {
                    return testMatrixA;
                }
                return testMatrixB;
            }

            return null;
        }
    }

    /**
     * Returns the stored array itself, the same one setPosition was given.
     */
    public float[] getPosition() {
        return position;
    }

    /**
     * Gets a quaternion (in {x,y,z,w} representation) representing the rotational component of the head view matrix.
     */
    public void getQuaternion(float[] q) {
        if (q.length < 4) {
            throw new IllegalArgumentException("Not enough space to write the result");
        }
        // Uses the trace t when it is non-negative; otherwise it builds from the largest diagonal
        // term, which keeps the square-root argument away from zero. For the identity, t is 3, s
        // is 2, w is 1 and s then becomes 0.25. Every off-diagonal difference is 0, giving (0, 0,
        // 0, 1), always written from index 0.
        float t = this.headView[0] + this.headView[5] + this.headView[10];
        float s, w, x, y, z;
        if (t >= 0) {
            s = (float) Math.sqrt(t + 1);
            w = 0.5f * s;
            s = 0.5f / s;
            x = (this.headView[9] - this.headView[6]) * s;
            y = (this.headView[2] - this.headView[8]) * s;
            z = (this.headView[4] - this.headView[1]) * s;
        } else if ((this.headView[0] > this.headView[5]) && (this.headView[0] > this.headView[10])) {
            s = (float) Math.sqrt(1.0f + this.headView[0] - this.headView[5] - this.headView[10]);
            x = s * 0.5f;
            s = 0.5f / s;
            y = (this.headView[4] + this.headView[1]) * s;
            z = (this.headView[2] + this.headView[8]) * s;
            w = (this.headView[9] - this.headView[6]) * s;
        } else if (this.headView[5] > this.headView[10]) {
            s = (float) Math.sqrt(1.0f + this.headView[5] - this.headView[0] - this.headView[10]);
            y = s * 0.5f;
            s = 0.5f / s;
            x = (this.headView[4] + this.headView[1]) * s;
            z = (this.headView[9] + this.headView[6]) * s;
            w = (this.headView[2] - this.headView[8]) * s;
        } else {
            s = (float) Math.sqrt(1.0f + this.headView[10] - this.headView[0] - this.headView[5]);
            z = s * 0.5f;
            s = 0.5f / s;
            x = (this.headView[2] + this.headView[8]) * s;
            y = (this.headView[9] + this.headView[6]) * s;
            w = (this.headView[4] - this.headView[1]) * s;
        }
        q[0] = x;
        q[1] = y;
        q[2] = z;
        q[3] = w;
    }

    /**
     * First column, m0 to m2. The identity gives (1, 0, 0).
     */
    public void getRightVector(float[] result, int offset) {
        if (offset + 3 > result.length) {
            throw new IllegalArgumentException("Not enough space to write the result");
        }
        for (int i = 0; i < 3; i++) {
            result[i + offset] = this.headView[i];
        }
    }

    /**
     * Fourth column, m12 to m14. It is zero for the identity set in the constructor.
     */
    public void getTranslation(float[] result, int offset) {
        if (offset + 3 > result.length) {
            throw new IllegalArgumentException("Not enough space to write the result");
        }
        for (int i = 0; i < 3; i++) {
            result[i + offset] = this.headView[i + 12];
        }
    }

    /**
     * Second column, m4 to m6. The identity gives (0, 1, 0).
     */
    public void getUpVector(float[] result, int offset) {
        if (offset + 3 > result.length) {
            throw new IllegalArgumentException("Not enough space to write the result");
        }
        for (int i = 0; i < 3; i++) {
            result[i + offset] = this.headView[i + 4];
        }
    }

    /**
     * Keeps the caller's array without copying, so later writes by the caller show through
     * getPosition.
     */
    public void setPosition(float[] position) {
        this.position = position;
    }

    /**
     * 更新头部位姿
     *
     * @param headView
     */
    public void updateHeadView(float[] headView) {
        // Copies headView.length entries into the existing array. Null input is ignored, and more
        // than 16 entries makes System.arraycopy throw.
        if (headView != null) {
            System.arraycopy(headView, 0, this.headView, 0, headView.length);
        }

        if (TEST && testMode == TEST_MODE_COLLECT) {
            Log.v("test", "rotation: " + Arrays.toString(this.headView));
        }
    }

    /**
     * 更新新的Tracker信息
     *
     * @param rotation
     */
    public void updateTrackerInfo(float[] rotation) {
        // Replaces the array with a new copy of the first 16 entries, but only when at least 19
        // are supplied. Shorter or null input leaves the pose unchanged.
        if (rotation != null && rotation.length >= 19) {
            this.headView = Arrays.copyOfRange(rotation, 0, 16);
        }
    }

    /**
     * @param rotation
     */
    public void updateTrackerInfoM(float[] rotation) {
        // Same as updateTrackerInfo, but accepts any array with 16 or more entries.
        if (rotation != null && rotation.length >= 16) {
            this.headView = Arrays.copyOfRange(rotation, 0, 16);
        }
    }

}
