/*
 * Holds the optical and screen geometry of a phone-based VR viewer and converts it between three
 * forms: a Cardboard device description, a flat float array for native code, and an Android Parcel
 * of decimal strings. It keeps two parallel sets of values. The plain fields feed
 * getCardboardParam and the first twelve parcel entries. The _v2 fields, lens_ipd, the mesh
 * resolution and the v3 viewport values feed getNativeData and the float-array constructor. Screen
 * width and height drive the per-eye view and framebuffer sizes and their aspect ratios, which the
 * two screen setters and the Parcel constructor recompute.
 */
package com.brisato.vrconfig;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.vrtoolkit.cardboard.CardboardDeviceParams;

public class NVRConfig implements Parcelable {
    private float vertical_distance_to_lens_center = 0.035f;
    private float screen_to_lens_distance = 0.042f;
    private float screen_to_lens_distance_v2 = 0.042f;
    private float left_eye_fov_left = 45f;
    private float left_eye_fov_right = 45f;

    private float left_eye_fov_bottom = 45f;
    private float left_eye_fov_top = 45f;
    private float distortion_coef_k1 = 0.182f;

    private float distortion_coef_k2 = 0.146f;
    private float distortion_coef_v2_k1 = 0.182f;

    private float distortion_coef_v2_k2 = 0.146f;
    private float screen_width = 1920f;
    private float screen_height = 1080f;
    private float border_size_meters = 0.003f;
    public  float screen_size_x = 0.125f;

    public  float screen_size_y = 0.072f;
    /**
     * Field initializers run in textual order, so this field and the derived ones after it are
     * computed from the defaults above: 1920 / 2 = 960 by 1080, an aspect ratio of about 0.889.
     * Only the screen setters and the Parcel constructor recompute them later.
     */
    public  float view_res_x = screen_width / 2;
    public  float view_res_y = screen_height;
    public  float eye_fb_res_x = screen_width / 2;
    public  float eye_fb_res_y = screen_height;
    public  int multi_samples = 4;
    public  float eye_ipd = 0.061f;

    public  float eye_ipd_v2 = 0.061f;
    /**
     * Takes the value eye_ipd_v2 has at construction (0.061); later changes to eye_ipd_v2 do not
     * carry over to this field.
     */
    public  float lens_ipd = eye_ipd_v2;

    /**
     * Computed once from the defaults, 0.061 / 0.125 = 0.488; no method here updates it, and only
     * toString reads it.
     */
    public  float default_point_ratio = eye_ipd / screen_size_x;
    public  float view_aspect_ratio = view_res_x / view_res_y;
    public  float eye_fb_aspect_ratio = eye_fb_res_x / eye_fb_res_y;
    public  int wrap_mesh_res_x = 16;
    public  int wrap_mesh_res_y = 16;
    /**
     * Meters per pixel on each axis, set only by setDpi and zero until it runs.
     */
    public float xMetersPerPixel;
    public float yMetersPerPixel;
    public String channel;
    /**
     * Carried through the Parcel only; neither the native array nor toFullString includes it.
     */
    public long timestamp;
    /**
     * Stays 0 unless the Parcel constructor reads a positive physical screen size, which sets it
     * to 1.
     */
    public int version = 0;
    public float point_z = 1.5f;
    public float viewport_x_v3;
    public float viewport_y_v3;
    public float fillscale_v3;

    public static int DISTORTION = 0;


    public NVRConfig() {
    }

    /**
     * Rebuilds the native-side values from the layout that getNativeData produces. A null array or
     * one with fewer than 20 entries leaves every default in place. Twenty to 22 entries fill
     * indices 0 to 19 and leave the v3 viewport fields at zero; 23 or more also fill those. Index
     * 14 is not read, and the two aspect ratios are taken as given rather than recomputed from the
     * resolutions.
     */
    public NVRConfig(float[] data) {
        if (data != null && data.length >= 20) {
            screen_size_x = data[0];
            screen_size_y = data[1];
            screen_width = data[2];
            screen_height = data[3];
            view_res_x = data[4];
            view_res_y = data[5];
            eye_fb_res_x = data[6];
            eye_fb_res_y = data[7];
            // The cast truncates toward zero, so 4.9 becomes 4; the same holds for the mesh
            // resolutions below.
            multi_samples = (int) data[8];
            eye_ipd_v2 = data[9];
            screen_to_lens_distance_v2 = data[10];
            view_aspect_ratio = data[11];
            eye_fb_aspect_ratio = data[12];
            screen_to_lens_distance_v2 = data[13];
            wrap_mesh_res_x = (int) data[15];
            wrap_mesh_res_y = (int) data[16];
            distortion_coef_v2_k1 = data[17];
            distortion_coef_v2_k2 = data[18];
            lens_ipd = data[19];
            if (data.length >= 23) {
                viewport_x_v3 = data[20];
                viewport_y_v3 = data[21];
                fillscale_v3 = data[22];
            }
        }
    }


    @Override
    public int describeContents() {
        // No file descriptors are written to the Parcel, so there are no content flags to report.
        return 0;
    }

    public float getBorder_size_meters() {
        return border_size_meters;
    }

    /**
     * Builds a new Cardboard description from the plain (non-v2) fields only: eye_ipd as the lens
     * separation, the screen-to-lens and vertical lens-center distances, the k1/k2 distortion pair
     * and the left-eye field-of-view limits. The viewer is declared without a magnet and
     * bottom-aligned, and model is appended directly to a fixed prefix with no separator.
     */
    public CardboardDeviceParams getCardboardParam(String model) {
        CardboardDeviceParams brisatoDeviceParams = new CardboardDeviceParams();
        brisatoDeviceParams.setHasMagnet(false);
        brisatoDeviceParams.setInterLensDistance(eye_ipd);
        brisatoDeviceParams.setModel("Acme VR" + model);
        brisatoDeviceParams.setScreenToLensDistance(screen_to_lens_distance);
        brisatoDeviceParams.setVendor("Acme");
        brisatoDeviceParams.setVerticalAlignment(CardboardDeviceParams.VerticalAlignmentType.BOTTOM);
        brisatoDeviceParams.setVerticalDistanceToLensCenter(vertical_distance_to_lens_center);
        // Order matters here: the library receives k1 first, then k2.
        float[] k = {distortion_coef_k1, distortion_coef_k2};
        brisatoDeviceParams.getDistortion().setCoefficients(k);
        brisatoDeviceParams.getLeftEyeMaxFov().setLeft(left_eye_fov_left);
        brisatoDeviceParams.getLeftEyeMaxFov().setRight(left_eye_fov_right);
        brisatoDeviceParams.getLeftEyeMaxFov().setTop(left_eye_fov_top);
        brisatoDeviceParams.getLeftEyeMaxFov().setBottom(left_eye_fov_bottom);
        return brisatoDeviceParams;
    }

    public String getChannel() {
        return channel;
    }

    public float getDistortion_coef_k1() {
        return distortion_coef_k1;
    }

    public float getDistortion_coef_k2() {
        return distortion_coef_k2;
    }

    public float getDistortion_coef_v2_k1() {
        return distortion_coef_v2_k1;
    }

    public float getDistortion_coef_v2_k2() {
        return distortion_coef_v2_k2;
    }

    public float getInter_lens_distance() {
        return eye_ipd;
    }

    public float getLeft_eye_fov_bottom() {
        return left_eye_fov_bottom;
    }

    public float getLeft_eye_fov_left() {
        return left_eye_fov_left;
    }

    public float getLeft_eye_fov_right() {
        return left_eye_fov_right;
    }

    public float getLeft_eye_fov_top() {
        return left_eye_fov_top;
    }

    public float getLens_ipd() {
        return lens_ipd;
    }

    /**
     * Packs 23 floats in the order the float[] constructor reads them, so the two round-trip
     * except at index 14, which always holds 1000 here. Ints such as multi_samples and the mesh
     * resolution are widened to float. The plain fields, channel and timestamp are not included.
     */
    public float[] getNativeData() {
        float nativeData[] = {
                screen_size_x,
                screen_size_y,
                screen_width,
                screen_height,
                view_res_x,
                view_res_y,
                eye_fb_res_x,
                eye_fb_res_y,
                multi_samples,
                eye_ipd_v2,
                screen_to_lens_distance_v2,
                view_aspect_ratio,
                eye_fb_aspect_ratio,
                screen_to_lens_distance_v2,
                1000f,
                wrap_mesh_res_x,
                wrap_mesh_res_y,
                distortion_coef_v2_k1,
                distortion_coef_v2_k2,
                lens_ipd,
                viewport_x_v3,
                viewport_y_v3,
                fillscale_v3

        };
        return nativeData;
    }

    public float getScreen_height() {
        return screen_height;
    }

    public float getScreen_to_lens_distance() {
        return screen_to_lens_distance;
    }

    public float getScreen_to_lens_distance_v2() {
        return screen_to_lens_distance_v2;
    }

    public float getScreen_width() {
        return screen_width;
    }

    public float getVertical_distance_to_lens_center() {
        return vertical_distance_to_lens_center;
    }

    public int getWrap_mesh_res_x() {
        return wrap_mesh_res_x;
    }

    public int getWrap_mesh_res_y() {
        return wrap_mesh_res_y;
    }


    public void setBorder_size_meters(float border_size_meters) {
        this.border_size_meters = border_size_meters;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setDistortion_coef_v2_k1(float distortion_coef_v2_k1) {
        this.distortion_coef_v2_k1 = distortion_coef_v2_k1;
    }

    public void setDistortion_coef_v2_k2(float distortion_coef_v2_k2) {
        this.distortion_coef_v2_k2 = distortion_coef_v2_k2;
    }

    public void setDistortion_coef_x(float distortion_coef_k1) {
        this.distortion_coef_k1 = distortion_coef_k1;
    }

    public void setDistortion_coef_y(float distortion_coef_k2) {
        this.distortion_coef_k2 = distortion_coef_k2;
    }

    /**
     * Converts dots per inch to meters per pixel (0.0254 m per inch) and multiplies by the current
     * pixel counts, so width and height must be set first. At 480 dpi on 1920 by 1080: 1920 / 480
     * = 4 in = 0.1016 m wide, and 1080 / 480 = 2.25 in = 0.05715 m high. A dpi of zero gives
     * infinite sizes under float division.
     */
    public void setDpi(float dpi_x, float dpi_y) {
        xMetersPerPixel = 0.0254f / dpi_x;
        yMetersPerPixel = 0.0254f / dpi_y;
        screen_size_x = xMetersPerPixel * screen_width;
        screen_size_y = yMetersPerPixel * screen_height;
    }

    public void setInter_lens_distance(float inter_lens_distance) {
        this.eye_ipd = inter_lens_distance;
    }

    public void setLeft_eye_fov_bottom(float left_eye_fov_bottom) {
        this.left_eye_fov_bottom = left_eye_fov_bottom;
    }

    public void setLeft_eye_fov_left(float left_eye_fov_left) {
        this.left_eye_fov_left = left_eye_fov_left;
    }

    public void setLeft_eye_fov_right(float left_eye_fov_right) {
        this.left_eye_fov_right = left_eye_fov_right;
    }

    public void setLeft_eye_fov_top(float left_eye_fov_top) {
        this.left_eye_fov_top = left_eye_fov_top;
    }

    public void setLens_ipd(float lens_ipd) {
        this.lens_ipd = lens_ipd;
    }

    /**
     * Each eye sees the full height, so both y resolutions equal the screen height. Both aspect
     * ratios are recomputed against the current x resolutions.
     */
    public void setScreen_height(int screen_height) {
        this.screen_height = screen_height;
        view_res_y = screen_height;
        eye_fb_res_y = screen_height;
        view_aspect_ratio = view_res_x / view_res_y;
        eye_fb_aspect_ratio = eye_fb_res_x / eye_fb_res_y;
    }

    public void setScreen_to_lens_distance(float screen_to_lens_distance) {
        this.screen_to_lens_distance = screen_to_lens_distance;
    }

    public void setScreen_to_lens_distance_v2(float screen_to_lens_distance_v2) {
        this.screen_to_lens_distance_v2 = screen_to_lens_distance_v2;
    }

    /**
     * Splits the width evenly between the eyes. The parameter is an int, so the division truncates
     * before widening (1921 gives 960). Both aspect ratios are recomputed against the current
     * height.
     */
    public void setScreen_width(int screen_width) {
        this.screen_width = screen_width;
        view_res_x = screen_width / 2;
        eye_fb_res_x = screen_width / 2;
        view_aspect_ratio = view_res_x / view_res_y;
        eye_fb_aspect_ratio = eye_fb_res_x / eye_fb_res_y;
    }


    public void setVertical_distance_to_lens_center(float vertical_distance_to_lens_center) {
        this.vertical_distance_to_lens_center = vertical_distance_to_lens_center;
    }

    public void setWrap_mesh_res_x(int wrap_mesh_res_x) {
        this.wrap_mesh_res_x = wrap_mesh_res_x;
    }

    public void setWrap_mesh_res_y(int wrap_mesh_res_y) {
        this.wrap_mesh_res_y = wrap_mesh_res_y;
    }

    /**
     * Joins 21 values with underscores: the twelve indexed fields, then the physical size, the v2
     * values, the lens IPD and the mesh resolution. Floats print in Java's default form, such as
     * 0.061 or 1920.0.
     */
    public String toFullString() {
        StringBuffer buf = new StringBuffer();
        buf.append(getInter_lens_distance()).append("_"); // 0
        buf.append(getVertical_distance_to_lens_center()).append("_"); // 1
        buf.append(getScreen_to_lens_distance()).append("_"); // 2
        buf.append(getLeft_eye_fov_left()).append("_"); // 3
        buf.append(getLeft_eye_fov_right()).append("_"); // 4
        buf.append(getLeft_eye_fov_top()).append("_"); // 5
        buf.append(getLeft_eye_fov_bottom()).append("_"); // 6
        buf.append(getDistortion_coef_k1()).append("_"); // 7
        buf.append(getDistortion_coef_k2()).append("_"); // 8
        buf.append(getScreen_width()).append("_"); // 9
        buf.append(getScreen_height()).append("_"); // 10
        buf.append(getBorder_size_meters()).append("_"); // 11

        buf.append(screen_size_x).append("_");
        buf.append(screen_size_y).append("_");
        buf.append(eye_ipd_v2).append("_");
        buf.append(screen_to_lens_distance_v2).append("_");
        buf.append(getDistortion_coef_v2_k1()).append("_");
        buf.append(getDistortion_coef_v2_k2()).append("_");
        buf.append(getLens_ipd()).append("_");
        buf.append(wrap_mesh_res_x).append("_");
        buf.append(wrap_mesh_res_y);
        return buf.toString();
    }

    @Override
    public String toString() {
        return "NVRConfig [vertical_distance_to_lens_center=" + vertical_distance_to_lens_center + ", screen_to_lens_distance=" + screen_to_lens_distance + ", screen_to_lens_distance_v2=" + screen_to_lens_distance_v2 + ", left_eye_fov_left="
                + left_eye_fov_left + ", left_eye_fov_right=" + left_eye_fov_right + ", left_eye_fov_bottom=" + left_eye_fov_bottom + ", left_eye_fov_top=" + left_eye_fov_top + ", distortion_coef_x=" + distortion_coef_k1
                + ", distortion_coef_y=" + distortion_coef_k2 + ", distortion_coef_v2_k1=" + distortion_coef_v2_k1 + ", distortion_coef_v2_k2=" + distortion_coef_v2_k2 + ", screen_width=" + screen_width + ", screen_height="
                + screen_height + ", border_size_meters=" + border_size_meters + ", screen_size_x=" + screen_size_x + ", screen_size_y=" + screen_size_y + ", view_res_x=" + view_res_x + ", view_res_y=" + view_res_y
                + ", eye_fb_res_x=" + eye_fb_res_x + ", eye_fb_res_y=" + eye_fb_res_y + ", multi_samples=" + multi_samples + ", eye_ipd=" + eye_ipd + ", eye_ipd_v2=" + eye_ipd_v2 + ", lens_ipd=" + lens_ipd
                + ", default_point_ratio=" + default_point_ratio + ", view_aspect_ratio=" + view_aspect_ratio + ", eye_fb_aspect_ratio=" + eye_fb_aspect_ratio + ", wrap_mesh_res_x=" + wrap_mesh_res_x + ", wrap_mesh_res_y="
                + wrap_mesh_res_y + ", xMetersPerPixel=" + xMetersPerPixel + ", yMetersPerPixel=" + yMetersPerPixel + ", channel=" + channel + ", timestamp=" + timestamp
                + ", version=" + version + ", point_z=" + point_z + "]";
    }

    /**
     * Writes 22 decimal strings, and the Parcel constructor must read them in exactly this order.
     * Reordering or inserting an entry here without the same change there shifts every later
     * value. The derived resolutions and ratios are not written because the reader recomputes them
     * from width and height.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(new StringBuilder().append(eye_ipd).toString());
        out.writeString(new StringBuilder().append(vertical_distance_to_lens_center).toString());
        out.writeString(new StringBuilder().append(screen_to_lens_distance).toString());
        out.writeString(new StringBuilder().append(left_eye_fov_left).toString());
        out.writeString(new StringBuilder().append(left_eye_fov_right).toString());
        out.writeString(new StringBuilder().append(left_eye_fov_bottom).toString());
        out.writeString(new StringBuilder().append(left_eye_fov_top).toString());
        out.writeString(new StringBuilder().append(distortion_coef_k1).toString());
        out.writeString(new StringBuilder().append(distortion_coef_k2).toString());
        out.writeString(new StringBuilder().append(screen_width).toString());
        out.writeString(new StringBuilder().append(screen_height).toString());
        out.writeString(new StringBuilder().append(border_size_meters).toString());
        out.writeString(new StringBuilder().append(screen_size_x).toString());
        out.writeString(new StringBuilder().append(screen_size_y).toString());
        out.writeString(new StringBuilder().append(distortion_coef_v2_k1).toString());
        out.writeString(new StringBuilder().append(distortion_coef_v2_k2).toString());
        out.writeString(new StringBuilder().append(eye_ipd_v2).toString());
        out.writeString(new StringBuilder().append(screen_to_lens_distance_v2).toString());
        out.writeString(new StringBuilder().append(lens_ipd).toString());
        out.writeString(new StringBuilder().append(wrap_mesh_res_x).toString());
        out.writeString(new StringBuilder().append(wrap_mesh_res_y).toString());
        out.writeString(new StringBuilder().append(timestamp).toString());
    }

    /**
     * Reads entries in the order they were written. The first twelve are parsed without checks, so
     * a missing or malformed one throws. From the physical size on, each entry is checked for
     * null, and from eye_ipd_v2 on also for empty. A missing entry falls back to a related value
     * or a default.
     */
    public NVRConfig(Parcel in) {
        eye_ipd = Float.parseFloat(in.readString());
        vertical_distance_to_lens_center = Float.parseFloat(in.readString());
        screen_to_lens_distance = Float.parseFloat(in.readString());
        left_eye_fov_left = Float.parseFloat(in.readString());
        left_eye_fov_right = Float.parseFloat(in.readString());
        left_eye_fov_bottom = Float.parseFloat(in.readString());
        left_eye_fov_top = Float.parseFloat(in.readString());
        distortion_coef_k1 = Float.parseFloat(in.readString());
        distortion_coef_k2 = Float.parseFloat(in.readString());
        screen_width = Float.parseFloat(in.readString());
        screen_height = Float.parseFloat(in.readString());
        border_size_meters = Float.parseFloat(in.readString());

        String sizex = in.readString();
        String sizey = in.readString();
        // If either size is absent, the default physical size is kept and version stays 0.
        if (sizex != null && sizey != null) {
            screen_size_x = Float.parseFloat(sizex);
            screen_size_y = Float.parseFloat(sizey);
            // A non-positive size restores the defaults and leaves version at 0; only a positive
            // pair marks version 1.
            if (screen_size_x <= 0 || screen_size_y <= 0) {
                screen_size_x = 0.125f;
                screen_size_y = 0.072f;
            } else {
                version = 1;
            }
        }

        String distortion_v2_k1 = in.readString();
        String distortion_v2_k2 = in.readString();
        // When the v2 coefficients are absent, the plain k1 and k2 just read are copied, so both
        // distortion sets match.
        if (distortion_v2_k1 != null) {
            distortion_coef_v2_k1 = Float.parseFloat(distortion_v2_k1);
        } else {
            distortion_coef_v2_k1 = distortion_coef_k1;
        }
        if (distortion_v2_k2 != null) {
            distortion_coef_v2_k2 = Float.parseFloat(distortion_v2_k2);
        } else {
            distortion_coef_v2_k2 = distortion_coef_k2;
        }
        String eye_ipd_v2_str = in.readString();
        String screen_to_lens_distance_v2_str = in.readString();

        if (eye_ipd_v2_str != null && eye_ipd_v2_str.length() > 0) {
            eye_ipd_v2 = Float.parseFloat(eye_ipd_v2_str);
        } else {
            eye_ipd_v2 = this.eye_ipd;
        }
        if (screen_to_lens_distance_v2_str != null && screen_to_lens_distance_v2_str.length() > 0) {
            screen_to_lens_distance_v2 = Float.parseFloat(screen_to_lens_distance_v2_str);
        } else {
            screen_to_lens_distance_v2 = this.screen_to_lens_distance;
        }
        String lens_ipd_str = in.readString();
        if (lens_ipd_str != null && lens_ipd_str.length() > 0) {
            lens_ipd = Float.parseFloat(lens_ipd_str);
        } else {
            // This falls back through eye_ipd_v2, which may itself have fallen back to eye_ipd. If
            // neither was written, lens_ipd equals eye_ipd.
            lens_ipd = this.eye_ipd_v2;
        }

        String wrap_mesh_res_x_str = in.readString();
        if (wrap_mesh_res_x_str != null && wrap_mesh_res_x_str.length() > 0) {
            wrap_mesh_res_x = Integer.parseInt(wrap_mesh_res_x_str);
        } else {
            // A missing mesh resolution uses the same 16 as the field default.
            wrap_mesh_res_x = 16;
        }

        String wrap_mesh_res_y_str = in.readString();
        if (wrap_mesh_res_y_str != null && wrap_mesh_res_y_str.length() > 0) {
            wrap_mesh_res_y = Integer.parseInt(wrap_mesh_res_y_str);
        } else {
            wrap_mesh_res_y = 16;
        }

        // These are recomputed here rather than read: 1920 by 1080 gives 960 by 1080 per eye and a
        // ratio of about 0.889.
        view_res_x = screen_width / 2;
        view_res_y = screen_height;
        eye_fb_res_x = screen_width / 2;
        eye_fb_res_y = screen_height;
        view_aspect_ratio = view_res_x / view_res_y;
        eye_fb_aspect_ratio = eye_fb_res_x / eye_fb_res_y;
        // A malformed timestamp is printed and skipped, which leaves timestamp at 0.
        String ts_str = in.readString();
        if (ts_str != null && ts_str.length() > 0) {
            try {
                timestamp = Long.parseLong(ts_str);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The Android framework uses this to rebuild instances from a Parcel through the Parcel
     * constructor.
     */
    public static final Creator<NVRConfig> CREATOR = new Creator<NVRConfig>() {

        @Override
        public NVRConfig createFromParcel(Parcel source) {
            return new NVRConfig(source);
        }

        @Override
        public NVRConfig[] newArray(int size) {
            return new NVRConfig[size];
        }
    };


}
