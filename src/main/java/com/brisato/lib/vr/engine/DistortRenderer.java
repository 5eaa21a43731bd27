/*
 * Draws the lens pre-distortion pass, which uses one grid mesh per eye. Each vertex carries a
 * screen position and three per-channel texture coordinates, warped radially around that eye's
 * lens centre. rebuildParams derives each eye's scale, mesh centre, lens centre and coefficients
 * from the NVRConfig and uploads both meshes into GL buffers; setConfig repeats this for a new
 * config. Each frame the caller runs prepareDraw, then bindEye and drawDistorted per eye. These
 * select the default framebuffer, one half of the viewport, the eye's mesh and the source texture.
 * Construction and the draw and rebuild methods issue GL calls, so they belong on the thread
 * holding the GL context.
 */
package com.brisato.lib.vr.engine;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.brisato.lib.vr.NVREye;
import com.brisato.lib.vr.NVRUtils;
import com.brisato.lib.vr.Logger;
import com.brisato.vrconfig.NVRConfig;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Arrays;

class DistortRenderer {

    /**
     * GL buffer names indexed by eye type: index 0 holds the left mesh and index 1 the right,
     * which bindEye relies on.
     */
    int[] vertexBuffers = new int[2];
    int program;
    int positionLoc;
    int uvRedLoc;
    int uvGreenLoc;
    int uvBlueLoc;
    int framebufferLoc;
    int posOffsetLoc;
    int isEnableLoc;
    int pointEnableLoc;
    int textureMatrixLoc;
    int precentLoc;
    float[] offsets = new float[3];
    /**
     * Split between the eyes in bindEye: the left eye gets 1 - pointZ and the right eye gets
     * pointZ.
     */
    float pointZ = 0;
    String vertexShaderSource = "";
    String fragmentShaderSource = "";
    NVRConfig mConfig;
    RenderHost host;

    /**
     * Replaced as a whole by rebuildParams; buildMesh reads one side of it at a time.
     */
    EyePair distortParams;

    /**
     * Needs a non-null host config and a current GL context, because rebuildParams reads the
     * config and uploads meshes straight away.
     */
    public DistortRenderer(RenderHost renderHost) {
        host = renderHost;
        mConfig = host.getConfig();
        createProgram();
        Logger.verbose("distort load completed");
        rebuildParams();
        Arrays.fill(offsets, 0);
    }

    /**
     * Builds one eye's mesh and returns a new GL buffer name; rebuildParams deletes the previous
     * ones. Each vertex is 8 floats: screen position followed by three warped texture coordinates.
     * Example: with a 40x40 grid there are 41*41 grid points and 40*40*6 = 9600 vertices.
     */
    int buildMesh(TrackingState eye) {
        PointQuad tc[] = new PointQuad[(mConfig.wrap_mesh_res_x + 1)
                * (mConfig.wrap_mesh_res_y + 1)];
        for (int i = 0; i < tc.length; ++i) {
            tc[i] = new PointQuad();
        }
        int a = 0;
        for (int y = 0; y <= mConfig.wrap_mesh_res_y; y++) {
            for (int x = 0; x <= mConfig.wrap_mesh_res_x; x++) {
                // u and v run from -1 to 1 in equal steps; with wrap_mesh_res_x 4, x = 0..4 gives
                // -1, -0.5, 0, 0.5 and 1.
                float u = -1.0f + 2.0f * x / mConfig.wrap_mesh_res_x;
                float v = -1.0f + 2.0f * y / mConfig.wrap_mesh_res_y;
                // Screen position is the grid point scaled by ratio and shifted by meshCenter; the
                // other three slots are warped texture coordinates, one per colour channel.
                tc[a].position = new Point2f(u * eye.ratio + eye.meshCenter.x, v * eye.ratio + eye.meshCenter.y);
                tc[a].uvRed = warpPoint(u, v, eye.lensCenter, eye.filterRed);
                tc[a].uvGreen = warpPoint(u, v, eye.lensCenter, eye.filterGreen);
                tc[a].uvBlue = warpPoint(u, v, eye.lensCenter, eye.filterBlue);
                a++;
            }
        }

        // Each cell becomes two triangles, a0-a1-b1 and b1-b0-a0, which share the diagonal a0-b1;
        // points are copied by reference, so shared corners carry identical data.
        PointQuad[] newTc = new PointQuad[mConfig.wrap_mesh_res_x
                * mConfig.wrap_mesh_res_y * 2 * 3];
        a = 0;

        for (int y = 0; y < mConfig.wrap_mesh_res_y; y++) {
            for (int x = 0; x < mConfig.wrap_mesh_res_x; x++) {
                // The row stride is res_x + 1 points: with res_x 40, the cell at x 2, y 1 uses
                // points 43, 44, 85 and 84.
                PointQuad a0 = tc[(mConfig.wrap_mesh_res_x + 1) * y + x];
                PointQuad a1 = tc[(mConfig.wrap_mesh_res_x + 1) * y + x + 1];
                PointQuad b1 = tc[(mConfig.wrap_mesh_res_x + 1) * (y + 1) + x + 1];
                PointQuad b0 = tc[(mConfig.wrap_mesh_res_x + 1) * (y + 1) + x];
                newTc[a++] = a0;
                newTc[a++] = a1;
                newTc[a++] = b1;
                newTc[a++] = b1;
                newTc[a++] = b0;
                newTc[a++] = a0;
            }
        }
        // 8 floats of 4 bytes each make 32 bytes per vertex, which matches the stride that bindEye
        // sets.
        ByteBuffer bb = ByteBuffer.allocateDirect(newTc.length * 4 * 2 * 4);
        // GL reads the floats in native byte order, so the direct buffer must use it.
        bb.order(ByteOrder.nativeOrder());
        FloatBuffer posb = bb.asFloatBuffer();
        PointQuad q;
        float[] percalc;
        float[] pos = new float[newTc.length * 4 * 2];
        for (int i = 0; i < newTc.length; i++) {
            q = newTc[i];
            percalc = new float[]{q.position.x, q.position.y, q.uvRed.x,
                    q.uvRed.y, q.uvGreen.x, q.uvGreen.y,
                    q.uvBlue.x, q.uvBlue.y};
            // Vertex i starts at float i*8, with position at 0, red at 2, green at 4 and blue at
            // 6; these are the byte offsets 0, 8, 16 and 24 used in bindEye.
            pos[(i << 3) + 0] = percalc[0];
            pos[(i << 3) + 1] = percalc[1];
            pos[(i << 3) + 2] = percalc[2];
            pos[(i << 3) + 3] = percalc[3];
            pos[(i << 3) + 4] = percalc[4];
            pos[(i << 3) + 5] = percalc[5];
            pos[(i << 3) + 6] = percalc[6];
            pos[(i << 3) + 7] = percalc[7];
        }
        // put leaves the position at the end; the rewind that follows makes glBufferData read from
        // the first float.
        posb.put(pos);
        ((Buffer) posb).position(0);
        int v[] = new int[1];
        GLES20.glGenBuffers(1, v, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, v[0]);
        // The size is in bytes, pos.length * 4; the data stays in the buffer until rebuildParams
        // deletes it.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, pos.length * 4, posb,
                GLES20.GL_STATIC_DRAW);
        // Leaves no array buffer bound after the upload; bindEye binds the right one for each eye.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        return v[0];
    }

    /**
     * Radial warp around the lens centre, lensCenter: the scale is 1 + k1*r2 + k2*r4. Example: with k1
     * = 0.2, k2 = 0 and r2 = 0.25 the point is scaled by 1.05. The result is mapped from [-1, 1]
     * to texture space [0, 1].
     */
    Point2f warpPoint(float u, float v, Point2f lensCenter, FloatParams fp) {

        float k1 = fp.k1;
        float k2 = fp.k2;
        // only the radial k1/k2 terms are applied
        float p1 = 0.0f;
        float p2 = 0.0f;
        float k3 = 0.0f;
        // v is divided by view_aspect_ratio before the radius is taken and multiplied back
        // afterwards; with a ratio of 2, v = 1 enters as 0.5.
        v /= mConfig.view_aspect_ratio;
        //point position relative to the lens centre
        float u2 = u - lensCenter.x;
        float v2 = v - lensCenter.y;
        float r2 = u2 * u2 + v2 * v2;
        float r4 = r2 * r2;
        // Example: lensCenter (0.1, 0), u 0.6, v 0, k1 0.2, k2 0 and aspect 1 give u2 0.5, r2 0.25
        // and newU = 0.6 + 0.5 * 0.05 = 0.625, which maps to texture x 0.8125.
        float r6 = r4 * r2;

        // The offset from lensCenter is scaled, so the warp is centred on the lens.
        float newU = u2 * (k1 * r2 + k2 * r4 + k3 * r6) + u + (2 * p1 * u * v + p2 * (r2 + 2 * u * u));
        float newV = v2 * (k1 * r2 + k2 * r4 + k3 * r6) + v + (p1 * (r2 + 2 * v * v) + 2 * p2 * u * v);

        newV *= mConfig.view_aspect_ratio;

        return new Point2f(0.5f * (newU + 1), 0.5f * (newV + 1));
    }

    /**
     * Expects prepareDraw to have made the program current, because uniforms go to the current
     * program. The sampler is set to unit 0, matching the GL_TEXTURE0 that prepareDraw activates.
     */
    public void bindEye(NVREye eye) {
        GLES20.glUniform1i(framebufferLoc, 0);
        GLES20.glUniform1i(isEnableLoc, host.isEnableDistort() ? 1 : 0);
        GLES20.glUniform1i(pointEnableLoc, host.isEnablePoint() ? 1 : 0);

        // Type 0 draws into the left half at x 0 and type 1 into the right half starting at
        // view_res_x, so the two halves span 2 * view_res_x; with pointZ 0.3, precent is 0.7 on
        // the left and 0.3 on the right.
        if (eye.getType() == 0) {
            GLES20.glViewport(0, 0, (int) mConfig.view_res_x, (int) mConfig.view_res_y);
            GLES20.glUniform1f(precentLoc, (float) 1.0 - pointZ);
        } else if (eye.getType() == 1) {
            GLES20.glViewport((int) mConfig.view_res_x, 0, (int) mConfig.view_res_x, (int) mConfig.view_res_y);
            GLES20.glUniform1f(precentLoc, pointZ);
        }
        // The eye type also picks the mesh that rebuildParams uploaded for that side.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER,
                vertexBuffers[eye.getType()]);
        GLES20.glEnableVertexAttribArray(positionLoc);
        GLES20.glVertexAttribPointer(positionLoc, 2, GLES20.GL_FLOAT, false,
                32, 0);
        GLES20.glEnableVertexAttribArray(uvRedLoc);
        GLES20.glVertexAttribPointer(uvRedLoc, 2, GLES20.GL_FLOAT, false, 32,
                8);
        GLES20.glEnableVertexAttribArray(uvGreenLoc);
        GLES20.glVertexAttribPointer(uvGreenLoc, 2, GLES20.GL_FLOAT, false,
                32, 16);
        GLES20.glEnableVertexAttribArray(uvBlueLoc);
        GLES20.glVertexAttribPointer(uvBlueLoc, 2, GLES20.GL_FLOAT, false, 32,
                24);
    }

    /**
     * Call this after bindEye for the same eye: it draws with the mesh and viewport that call set,
     * sampling the slot's texture on unit 0.
     */
    public void drawDistorted(FrameSlot2 frameSlot) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameSlot.textureId);
        // Without timewarp the textureMatrix uniform is not touched, so it keeps whatever value
        // the program last held.
        if (host.isUseTimewarp()) {
            float[] timeWarpProjection = new float[16];

            Matrix.frustumM(timeWarpProjection, 0, -1, 1, -1, 1, 1, 100);

            // After these overrides, entries 0 and 5 stay at 1 and entries 8 and 9 at 0 for these
            // symmetric bounds, while entries 10 and 11 become -1, so the output w equals -z and
            // no depth translation remains.
            timeWarpProjection[1] = 0.0f;
            timeWarpProjection[2] = 0.0f;
            timeWarpProjection[3] = 0.0f;
            timeWarpProjection[4] = 0.0f;
            timeWarpProjection[6] = 0.0f;
            timeWarpProjection[7] = 0.0f;
            timeWarpProjection[10] = -1.0f;
            timeWarpProjection[11] = -1.0f;
            timeWarpProjection[12] = 0.0f;
            timeWarpProjection[13] = 0.0f;
            timeWarpProjection[14] = 0.0f;
            timeWarpProjection[15] = 0.0f;

            // The pitch rotation about x and the yaw rotation about y are combined as yaw times
            // pitch and then appended to the projection.
            float[] pitchMatrix = new float[16];
            Matrix.setIdentityM(pitchMatrix, 0);
            Matrix.rotateM(pitchMatrix, 0, 0, 1, 0, 0);// pitch
            float[] mViewMatrix = new float[16];
            Matrix.setIdentityM(mViewMatrix, 0);
            Matrix.rotateM(mViewMatrix, 0, 0, 0, 1, 0);// yaw
            Matrix.multiplyMM(mViewMatrix, 0, mViewMatrix, 0, pitchMatrix, 0);

            Matrix.multiplyMM(timeWarpProjection, 0, timeWarpProjection, 0, mViewMatrix, 0);

            GLES20.glUniformMatrix4fv(textureMatrixLoc, 1, false,
                    timeWarpProjection, 0);
        }

        // The vertex count matches buildMesh: res_x * res_y cells with 6 vertices each.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0,
                mConfig.wrap_mesh_res_x * mConfig.wrap_mesh_res_y
                        * 2 * 3);
        //clean up
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        NVRUtils.checkGLError("draw distort");
    }

    /**
     * Rebuilds both meshes immediately, so it needs a current GL context.
     */
    public void setConfig(NVRConfig config) {
        this.mConfig = config;
        Logger.error("distort set config: " + mConfig.view_res_x + ", " + mConfig.view_res_y);
        rebuildParams();
    }

    /**
     * Targets the default framebuffer and turns off depth testing and depth writes, so the meshes
     * are not rejected by depth. It also makes the program current and unit 0 active for bindEye
     * and drawDistorted.
     */
    public void prepareDraw() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthMask(false);
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    }

    /**
     * Every channel of both eyes gets the same k1 and k2, so the red, green and blue coordinates
     * come out equal; top, bottom and scale are set to zero, and warpPoint does not read them.
     */
    void rebuildParams() {
        distortParams = new EyePair();
        distortParams.left.filterRed.k1 = mConfig.getDistortion_coef_k1();
        distortParams.left.filterRed.k2 = mConfig.getDistortion_coef_k2();
        distortParams.left.filterRed.top = 0.0f;
        distortParams.left.filterRed.bottom = 0.0f;
        distortParams.left.filterRed.scale = 0.0f;

        distortParams.left.filterGreen.k1 = mConfig.getDistortion_coef_k1();
        distortParams.left.filterGreen.k2 = mConfig.getDistortion_coef_k2();
        distortParams.left.filterGreen.top = 0.0f;
        distortParams.left.filterGreen.bottom = 0.0f;
        distortParams.left.filterGreen.scale = 0.0f;

        distortParams.left.filterBlue.k1 = mConfig.getDistortion_coef_k1();
        distortParams.left.filterBlue.k2 = mConfig.getDistortion_coef_k2();
        distortParams.left.filterBlue.top = 0.0f;
        distortParams.left.filterBlue.bottom = 0.0f;
        distortParams.left.filterBlue.scale = 0.0f;

        distortParams.right.filterRed.k1 = mConfig.getDistortion_coef_k1();
        distortParams.right.filterRed.k2 = mConfig.getDistortion_coef_k2();
        distortParams.right.filterRed.top = 0.0f;
        distortParams.right.filterRed.bottom = 0.0f;
        distortParams.right.filterRed.scale = 0.0f;

        distortParams.right.filterGreen.k1 = mConfig.getDistortion_coef_k1();
        distortParams.right.filterGreen.k2 = mConfig.getDistortion_coef_k2();
        distortParams.right.filterGreen.top = 0.0f;
        distortParams.right.filterGreen.bottom = 0.0f;
        distortParams.right.filterGreen.scale = 0.0f;

        distortParams.right.filterBlue.k1 = mConfig.getDistortion_coef_k1();
        distortParams.right.filterBlue.k2 = mConfig.getDistortion_coef_k2();
        distortParams.right.filterBlue.top = 0.0f;
        distortParams.right.filterBlue.bottom = 0.0f;
        distortParams.right.filterBlue.scale = 0.0f;
        // ratio is the inverse of the height left after removing blurCm at the top and the bottom:
        // with blurCm 0.7 and screen_size_y 7, heightRatio is 0.8 and ratio is 1.25.
        float blurCm = NVRUtils.Centimeter(0.7f);
        float heightRatio = 1.0f - ((2.f * blurCm) / mConfig.screen_size_y);
        distortParams.left.ratio = 1.0f / heightRatio;
        distortParams.right.ratio = 1.0f / heightRatio;


        // Each mesh is shifted by the IPD in half-screen units, mirrored between the eyes: ipd 6
        // and screen_size_x 14 put the left centre at x = 1 - 6/7 ≈ 0.143 and the right at -0.143.
        distortParams.left.meshCenter = new Point2f(1.0f - (mConfig.eye_ipd / (mConfig.screen_size_x / 2)), 0.0f);
        distortParams.right.meshCenter = new Point2f(-1.0f + (mConfig.eye_ipd / (mConfig.screen_size_x / 2)), 0.0f);

        // Lens centres are the inter-lens distance minus the IPD in the same units: with 6.4 and
        // 6, the left is 0.4/7 ≈ 0.057 and the right -0.057.
        distortParams.left.lensCenter = new Point2f((float) (mConfig.getInter_lens_distance() - mConfig.eye_ipd) / (float) (mConfig.screen_size_x / 2.0f), (float) 0);
        distortParams.right.lensCenter = new Point2f((float) (mConfig.eye_ipd - mConfig.getInter_lens_distance()) / (float) (mConfig.screen_size_x / 2.0f), (float) 0);

        Logger.verbose("LEFT CONFIG POS: " + distortParams.left.ratio + "," + distortParams.left.meshCenter.x + ", " + distortParams.left.meshCenter.y);
        // Old buffers are freed before both meshes are rebuilt; on the first call both names are
        // still 0, which glDeleteBuffers ignores.
        GLES20.glDeleteBuffers(2, vertexBuffers, 0);
        vertexBuffers[0] = buildMesh(distortParams.left);
        Logger.verbose("Right CONFIG POS: " + distortParams.right.ratio + ", " + distortParams.right.meshCenter.x + ", " + distortParams.right.meshCenter.y);
        vertexBuffers[1] = buildMesh(distortParams.right);
    }

    /**
     * A missing attribute or uniform is only logged and leaves a location of -1, and GL ignores
     * uniform calls at -1; the linked program is left current.
     */
    void createProgram() {
        int vertexShader = NVRUtils.loadGLShader(GLES20.GL_VERTEX_SHADER,
                vertexShaderSource);
        int fragmentShader = NVRUtils.loadGLShader(
                GLES20.GL_FRAGMENT_SHADER, fragmentShaderSource);
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        GLES20.glUseProgram(program);

        positionLoc = GLES20.glGetAttribLocation(program, "position");

        if (positionLoc < 0) {
            Logger.verbose("invalid distort position\n");
        }

        uvRedLoc = GLES20.glGetAttribLocation(program, "uv_red");
        if (uvRedLoc < 0) {
            Logger.verbose("invalid distort uv_red\n");
        }

        uvGreenLoc = GLES20.glGetAttribLocation(program, "uv_green");

        if (uvGreenLoc < 0) {
            Logger.verbose("invalid distort uv_green\n");
        }

        uvBlueLoc = GLES20.glGetAttribLocation(program, "uv_blue");

        if (uvBlueLoc < 0) {
            Logger.verbose("invalid distort uv_blue\n");
        }
        framebufferLoc = GLES20.glGetUniformLocation(program, "framebuffer");
        if (framebufferLoc < 0) {
            Logger.verbose("Invalid or unused uniform distort framebuffer\n");
        }
        posOffsetLoc = GLES20.glGetUniformLocation(program, "posOffset");
        if (posOffsetLoc < 0) {
            Logger.verbose("Invalid or unused uniform distort pos offest\n");
        }
        isEnableLoc = GLES20.glGetUniformLocation(program, "isEnable");
        if (isEnableLoc < 0) {
            Logger.verbose("Invalid or unused uniform distort enable\n");
        }
        pointEnableLoc = GLES20.glGetUniformLocation(program, "pointEnable");
        if (pointEnableLoc < 0) {
            Logger.verbose("Invalid or unused uniform distort enable\n");
        }
        textureMatrixLoc = GLES20.glGetUniformLocation(program, "textureMatrix");
        if (textureMatrixLoc < 0) {
            Logger.verbose("Invalid or unused uniform distort texMatrix\n");
        }
        precentLoc = GLES20.glGetUniformLocation(program, "precent");
        if (precentLoc < 0) {
            Logger.verbose("Invalid or unused uniform distort point pos\n");
        }
        NVRUtils.checkGLError("distort shader");
    }

    /**
     * The value is only stored here and takes effect at the next bindEye.
     */
    public void setPointZ(float pointZ) {
        this.pointZ = pointZ;
    }
}
