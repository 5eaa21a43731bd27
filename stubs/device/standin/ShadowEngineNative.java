package standin;

import com.brisato.lib.vr.engine.EngineNative;
import com.brisato.lib.vr.tracker.TrackerBase;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the native side of EngineNative, which this repository cannot have: a Robolectric
 * shadow whose draw lock waits one frame and answers the renderer's tracker head matrix, so that
 * the draw loop runs, and whose screen loop (handleATW) runs a frame at a time until the engine
 * stops or pauses. The GL-side natives do nothing.
 */
@Implements(EngineNative.class)
public class ShadowEngineNative {
    private static final long FRAME_MILLIS = 16;

    @RealObject
    private EngineNative engine;

    @Implementation
    protected int handleATW() {
        while (engine.isRun() && !ReflectionHelpers.<Boolean>getField(engine, "paused")) {
            try {
                Thread.sleep(FRAME_MILLIS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return 0;
    }

    @Implementation
    protected float[] requestDrawLock() {
        try {
            Thread.sleep(FRAME_MILLIS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        Object renderer = ReflectionHelpers.getField(engine, "context");
        TrackerBase tracker = ReflectionHelpers.getField(renderer, "tracker");
        return tracker.getHeadInfo().getHeadView();
    }
}
