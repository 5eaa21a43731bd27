package com.brisato.lib.vr;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class NVRUtils {
    public static boolean DEBUG = false;
    private static final int GAZE_BMP_SIZE = 64;
    /**
     * A difference of exactly 0.001 does not count as a change.
     */
    private static final float CHANGE_THRESHOLD = 0.001f;

    /**
     * The vendor's VR OS marks itself with the system property ro.brisato.vr.os = 1.
     */
    public static boolean isBrisatoOS() {
        // A missing property reads "0" and gives false. TextUtils.equals also accepts null.
        return TextUtils.equals(BrisatoVR.getSystemProperty("ro.brisato.vr.os", "0"), "1");
    }

    public static int getAndroidVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static void checkGLError(String label) {
        int error;
        // glGetError returns one flag per call. Draining them all keeps old errors out of the next
        // check.
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e(Logger.logTag, label + ": glError " + error);
        }
    }

    /**
     * @return the compiled shader, or 0 when it does not compile
     */
    public static int loadGLShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            Log.e(Logger.logTag, "shader " + type + " does not compile: " + GLES20.glGetShaderInfoLog(shader));
            // Deleted on failure so the shader name is not kept. 0 is never a valid shader name,
            // so callers can test for it.
            GLES20.glDeleteShader(shader);
            shader = 0;
        }
        return shader;
    }

    /**
     * A texture for an external (camera or video) image stream.
     */
    public static int createOESTextureID() {
        return newTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
    }

    /**
     * Uploads the bitmap to a new 2D texture; with recycle the bitmap is freed afterwards.
     */
    public static int initTexture(Bitmap bitmap, boolean recycle) {
        int texture = newTexture(GLES20.GL_TEXTURE_2D);
        // Uploads into the texture that newTexture left bound.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        // Unbound so later calls on the 2D target do not touch this texture.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        if (recycle) {
            // Freed only after the upload, because GL holds its own copy of the pixels by then.
            bitmap.recycle();
        }
        return texture;
    }

    /**
     * A new texture bound to the target, filtered linearly and clamped at its edges.
     */
    private static int newTexture(int target) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(target, textures[0]);
        // Linear filtering without mipmaps makes level 0 alone a complete texture; external OES
        // textures allow only this and clamp-to-edge.
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return textures[0];
    }

    /**
     * A solid dot in the given colour (components 0 to 1) on a transparent square.
     */
    public static Bitmap getGazeBmp(float r, float g, float b) {
        // ARGB_8888, so the area outside the circle stays transparent.
        Bitmap bitmap = Bitmap.createBitmap(GAZE_BMP_SIZE, GAZE_BMP_SIZE, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Components map from 0..1 to 0..255 by truncation, so 0.5 gives 127.
        paint.setColor(Color.rgb((int) (r * 255), (int) (g * 255), (int) (b * 255)));
        // The radius is half the side, so the circle touches all four edges.
        new Canvas(bitmap).drawCircle(GAZE_BMP_SIZE / 2f, GAZE_BMP_SIZE / 2f, GAZE_BMP_SIZE / 2f, paint);
        return bitmap;
    }

    /**
     * Reads major, minor and release from a GL_VERSION string such as "OpenGL ES 3.2 V@415.0";
     * missing parts, or no string, read 0.
     */
    public static int[] parseGLVersion(String version) {
        int[] result = new int[3];
        if (version != null) {
            Matcher matcher = Pattern.compile("(\\d+)\\.(\\d+)(?:\\.(\\d+))?").matcher(version);
            if (matcher.find()) {
                // Group 3 is null when the release is absent, and it reads as 0.
                for (int i = 0; i < 3; i++) {
                    String part = matcher.group(i + 1);
                    result[i] = part == null ? 0 : Integer.parseInt(part);
                }
            }
        }
        return result;
    }

    /**
     * True when any value differs from its earlier one by more than a thousandth.
     */
    public static boolean checkDataChanged(float[] before, float[] after) {
        // Iterates over before's length, so after must be at least as long. A NaN difference never
        // counts as a change.
        for (int i = 0; i < before.length; i++) {
            if (Math.abs(before[i] - after[i]) > CHANGE_THRESHOLD) {
                return true;
            }
        }
        return false;
    }

    /**
     * Centimetres in metres.
     */
    public static float Centimeter(float centimeters) {
        // For example, 6.4 cm gives 0.064 m.
        return centimeters / 100f;
    }
}
