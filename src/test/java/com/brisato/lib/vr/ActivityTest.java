package com.brisato.lib.vr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;

import com.brisato.vrconfig.NVRConfig;

import org.junit.Test;
import org.robolectric.Robolectric;

import standin.Device;
import standin.VRManagerStandIn;

/**
 * The activity base, with and without a view, on a phone and on an OS with a VR manager.
 */
public class ActivityTest extends VRTestBase {
    /**
     * An app started by the vendor's store in a mobile environment, which the SDK does not check.
     */
    public static class StoreLaunchedActivity extends BrisatoVRActivity {
        @Override
        public boolean isMobileEnv() {
            return true;
        }
    }

    private static StoreLaunchedActivity launch() {
        // The brisato_pkg extra names the store package that started the activity.
        Intent intent = new Intent().putExtra("brisato_pkg", "com.brisato.store");
        return Robolectric.buildActivity(StoreLaunchedActivity.class, intent).setup().get();
    }

    @Test
    public void withoutAViewTheFallbackServiceTakesKeysAndCalls() {
        StoreLaunchedActivity activity = launch();
        // No view is set, so this is the activity's own fallback service.
        BrisatoVRService fallback = activity.getBrisatoVRService();

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        activity.setEnableFPS(true);
        activity.interceptTrackerReset(true);

        assertTrue(fallback instanceof BrisatoVRServiceGL);
        // The key is stored as keycode plus action times 1000: DPAD_CENTER (23) plus ACTION_UP (1)
        // times 1000 gives 1023.
        assertEquals(KeyEvent.KEYCODE_DPAD_CENTER + KeyEvent.ACTION_UP * 1000, fallback.getIntValue(42));
        assertTrue(fallback.isEnableFPS());
        assertTrue(fallback.isInterceptTrackerReset());
    }

    @Test
    public void aSetViewTakesTheCallsAndFollowsTheActivityLifecycle() {
        StoreLaunchedActivity activity = launch();
        BrisatoVRView view = new BrisatoVRView(activity);
        activity.setNVRView(view);

        activity.onPause();
        // Int key 13 reads 1 while paused and 0 again after onResume.
        int pausedState = view.getBrisatoVRService().getIntValue(13);
        activity.onResume();

        assertSame(view.getBrisatoVRService(), activity.getBrisatoVRService());
        assertEquals(1, pausedState);
        assertEquals(0, view.getBrisatoVRService().getIntValue(13));
        // An activity with a view reports API level 2.
        assertEquals(2, activity.getAPILevel());
    }

    @Test
    public void osQueriesAnswerFromTheVRManagerAndAreEmptyWithoutIt() {
        StoreLaunchedActivity phone = launch();
        assertNull(phone.getChannelCode());
        assertFalse(phone.isStoreOversea());
        assertFalse(phone.setHwcComposePolicy(1));
        // Drops the service from the phone launch before the VR manager is installed for the
        // second launch.
        BrisatoVR.destroyBrisatoVRService();

        VRManagerStandIn os = new VRManagerStandIn(new NVRConfig(), "vendor-channel");
        os.setParameters("current_nvr_store_channel", "store-7");
        os.setParameters("current_nvr_store_oversea", "true");
        os.distortion = false;
        Device.installVRManager(os);
        StoreLaunchedActivity activity = launch();

        assertEquals("vendor-channel", activity.getChannelCode());
        assertEquals("store-7", activity.getStoreChannel());
        assertTrue(activity.isStoreOversea());
        assertFalse(activity.isDistortionEnable());
        assertTrue(activity.setHwcComposePolicy(2));
        // The policy that was set is written into the manager's parameters as the string "2".
        assertEquals("2", os.getParameters("current_nvr_hwccompose_policy"));
    }
}
