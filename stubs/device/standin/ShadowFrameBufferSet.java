package standin;

import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native side of FrameBufferSet (its GL storage calls): a Robolectric shadow
 * under which those natives do nothing, as GL calls do under Robolectric.
 */
@Implements(className = "com.brisato.lib.vr.engine.FrameBufferSet")
public class ShadowFrameBufferSet {
}
