package standin;

import com.brisato.lib.vr.tracker.TrackerNative;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the native tracker library (libnvr_tracker.so), which this repository cannot have:
 * a Robolectric shadow that fuses the sensor events it is given (the gyroscope's) into the head
 * matrix it answers, and keeps count of the services made and not destroyed. Other natives do
 * nothing.
 */
@Implements(TrackerNative.class)
public class ShadowTrackerNative {
    private static final AtomicLong handles = new AtomicLong();
    /**
     * The services made and not destroyed yet.
     */
    public static final Set<Long> live = ConcurrentHashMap.newKeySet();
    private final Gyro gyro = new Gyro();

    @Implementation
    protected long getNativeService(int[] param) {
        long handle = handles.incrementAndGet();
        live.add(handle);
        return handle;
    }

    @Implementation
    protected void destoryService(long service) {
        live.remove(service);
    }

    @Implementation
    protected int getVersion(long service) {
        return 1;
    }

    @Implementation
    protected void onRevEvent(long service, int type, long timestamp, int accuracy, float[] values) {
        gyro.onEvent(type, timestamp, values);
    }

    @Implementation
    protected float[] getHeadInfoNative(long service, long delayNanos) {
        return gyro.headView();
    }

    @Implementation
    protected void resetNative(long service) {
        gyro.reset();
    }
}
