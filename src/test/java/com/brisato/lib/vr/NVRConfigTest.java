/*
 * Checks that an NVRConfig read from a Parcel of strings keeps its values through toFullString, a
 * writeToParcel round trip, the native float array and the derived device parameters. The read
 * helper builds the Parcel by hand in reading order, while roundTrip goes through the class's own
 * writer. The second test covers the fallbacks used when only the twelve legacy strings are given,
 * or when the screen size is not positive.
 */
package com.brisato.lib.vr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import com.brisato.vrconfig.NVRConfig;
import com.google.vrtoolkit.cardboard.CardboardDeviceParams;

import org.junit.Test;

public class NVRConfigTest extends VRTestBase {
    private static final String LEGACY = "0.07 0.04 0.05 40.0 41.0 42.0 43.0 0.2 0.3 2560.0 1440.0 0.004";

    /** Reads a config from a parcel holding the given strings in writeToParcel's order. */
    private static NVRConfig read(String... values) {
        Parcel parcel = Parcel.obtain();
        for (String value : values) {
            parcel.writeString(value);
        }
        parcel.setDataPosition(0);
        NVRConfig config = NVRConfig.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return config;
    }

    private static NVRConfig roundTrip(NVRConfig config) {
        Parcel parcel = Parcel.obtain();
        config.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        NVRConfig copy = NVRConfig.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    @Test
    public void parcelNativeDataAndStringFormsKeepTheValues() {
        NVRConfig config = read((LEGACY + " 0.12 0.068 0.25 0.35 0.063 0.045 0.064 20 24 123").split(" "));
        // toFullString does not keep the parcel order: the third and fourth angles swap (42, 43
        // become 43, 42), and 0.063 and 0.045 move ahead of 0.25 and 0.35.
        String full = "0.07_0.04_0.05_40.0_41.0_43.0_42.0_0.2_0.3_2560.0_1440.0_0.004_"
                + "0.12_0.068_0.063_0.045_0.25_0.35_0.064_20_24";
        assertEquals(full, config.toFullString());
        // Values past the legacy twelve raise the version to 1, and the last string, 123, becomes
        // the timestamp.
        assertEquals(1, config.version);
        assertEquals(123L, config.timestamp);
        // 1280 is half of the 2560 screen width, so the expected ratio is one eye's width over the
        // 1440 height.
        assertEquals(1280f / 1440f, config.view_aspect_ratio, 1e-6f);

        NVRConfig copy = roundTrip(config);
        assertEquals(full, copy.toFullString());
        assertEquals(1, copy.version);
        assertEquals(123L, copy.timestamp);

        config.multi_samples = 2;
        config.viewport_x_v3 = 0.1f;
        config.viewport_y_v3 = 0.2f;
        config.fillscale_v3 = 1.5f;
        assertArrayEquals(config.getNativeData(), new NVRConfig(config.getNativeData()).getNativeData(), 0f);

        CardboardDeviceParams params = config.getCardboardParam("X");
        assertEquals(0.07f, params.getInterLensDistance(), 0f);
        // Parcel angles 40 41 42 43 come out as left 40, right 41, top 43 and bottom 42, the same
        // swap that toFullString shows.
        assertArrayEquals(new float[]{40, 41, 43, 42}, new float[]{params.getLeftEyeMaxFov().getLeft(),
                params.getLeftEyeMaxFov().getRight(), params.getLeftEyeMaxFov().getTop(),
                params.getLeftEyeMaxFov().getBottom()}, 0f);
    }

    @Test
    public void missingV2ValuesFallBackToLegacyOnesAndABadScreenSizeToTheDefault() {
        NVRConfig legacyOnly = read(LEGACY.split(" "));
        assertEquals("0.07_0.04_0.05_40.0_41.0_43.0_42.0_0.2_0.3_2560.0_1440.0_0.004_"
                + "0.125_0.072_0.07_0.05_0.2_0.3_0.07_16_16", legacyOnly.toFullString());
        assertEquals(0, legacyOnly.version);

        // Only two v2 strings follow, a zero width and a negative height; both give way to the
        // 0.125 by 0.072 default, and the version stays 0.
        NVRConfig badSize = read((LEGACY + " 0 -1").split(" "));
        assertEquals(0.125f, badSize.screen_size_x, 0f);
        assertEquals(0.072f, badSize.screen_size_y, 0f);
        assertEquals(0, badSize.version);
    }
}
