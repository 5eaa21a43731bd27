package standin;

import android.app.Application;
import android.app.INibiruVRManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.Signature;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.util.Base64;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part of a run: puts the stand-ins where the device would have them. The OS VR
 * manager is registered as the framework registers system services; a remote service is
 * installed in its package with an intent filter for its action, bound as the system would bind
 * it.
 */
public final class Device {
    /**
     * The system service name under which the OS VR manager is looked up.
     */
    public static final String VR_MANAGER_SERVICE = "nibiruvr";

    /**
     * The certificate that the app under test is signed with on this device: self-signed, made
     * for these runs.
     */
    private static final String APP_CERTIFICATE =
            "MIIC0TCCAbmgAwIBAgIIdxeJsdusgc0wDQYJKoZIhvcNAQELBQAwFjEUMBIGA1UE"
            + "AxMLRXhhbXBsZSBBcHAwIBcNMjYxMjEzMDMyNjU2WhgPMjEyNjExMTkwMzI2NTZa"
            + "MBYxFDASBgNVBAMTC0V4YW1wbGUgQXBwMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8A"
            + "MIIBCgKCAQEAmVq0xHgsY9l0ogoVw8+94V566xZoxw2pY3qn0ZBGInFUstGM5Kbd"
            + "wI3VCZwsPqIh2siXXgFMp9iKQaL8Nb5cYn/Z8dqSwidO7BUnLP2Vpgcizdl1zwGD"
            + "Wng3imNshUrI5cTfX4x7vFn1tDfeSuE/BXMEyj3w7aSGo/fdZ9CK/9LztY+mTIdx"
            + "bl7ePPD5oluzwrHlrMZx0SNLUKNqFsQ9LTybMl4WWh8PRl9exo2OMRS7Pf5SRQvE"
            + "aAxtI1QUmzWTs0oQFdge7+goM4GXIRwQV2oQ/oftzoOoUD6TDmsTwpTcB7vXi6Fo"
            + "lkyKTw2stAl2+m9I/CqQvtNcxieeiI8BXQIDAQABoyEwHzAdBgNVHQ4EFgQUMsW6"
            + "wLCPDkotQpNGbzMm3iQ63oEwDQYJKoZIhvcNAQELBQADggEBAIAczQ73dglsdUKh"
            + "Zu7eQ2ZSxccSfZa00+NrSDavNbPknzUq2wSDom0/khx/fr2XrMJavfYNS1REhV/C"
            + "AnELXHPar7M9aNIGkZNde08HSSbWyi7APQ62x9DGwgkSqf/OeB+hXAO5rW801anT"
            + "ebmn7czPbT4gnPZ+PXmS1eBeok7JKSPdp0v/mBjNZWhhtRRn1mPi1rYr7PcSLemL"
            + "sIxeN+y+ElgQmQ4GuNGZAmEly2sQWIncVGYeecdjCfNvYBaNu8pVHgoeOiukZoBF"
            + "i3P2XGXKnYOJ7ygE6++Bs9S5h+gRb25VB7lwLqOEKrVsvnQ43PRpPPgEDJ1lDF1R"
            + "LERX98U=";

    private Device() {
    }

    /**
     * Signs the app, as every installed app is signed on a device.
     */
    public static void signApp() {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName())
                .signatures = new Signature[]{new Signature(Base64.decode(APP_CERTIFICATE, Base64.DEFAULT))};
    }

    /**
     * The device's motion sensors: gyroscope, accelerometer, magnetometer and rotation vector.
     */
    public static void addSensors() {
        for (int type : new int[]{Sensor.TYPE_GYROSCOPE, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD,
                Sensor.TYPE_ROTATION_VECTOR}) {
            sensorManager().addSensor(ShadowSensor.newInstance(type));
        }
    }

    /**
     * The gyroscope measures the given rates, in rad/s, at the given time in nanoseconds.
     */
    public static void sendGyroscope(long timestamp, float x, float y, float z) {
        sendSensorEvent(Sensor.TYPE_GYROSCOPE, timestamp, new float[]{x, y, z});
    }

    public static void sendSensorEvent(int type, long timestamp, float[] values) {
        ShadowSensorManager sensors = sensorManager();
        Sensor sensor = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class).getDefaultSensor(type);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values)
                .setTimestamp(timestamp).build(), sensor);
    }

    private static ShadowSensorManager sensorManager() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class));
    }

    public static void installVRManager(final INibiruVRManager manager) {
        Class<?> fetcherType = ReflectionHelpers.loadClass(Device.class.getClassLoader(),
                "android.app.SystemServiceRegistry$ServiceFetcher");
        Object fetcher = Proxy.newProxyInstance(fetcherType.getClassLoader(), new Class<?>[]{fetcherType},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getService":
                            return manager;
                        case "equals":
                            return proxy == args[0];
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        default:
                            return "fetcher of " + manager;
                    }
                });
        fetchers().put(VR_MANAGER_SERVICE, fetcher);
    }

    public static void removeVRManager() {
        fetchers().remove(VR_MANAGER_SERVICE);
    }

    private static Map<String, Object> fetchers() {
        return ReflectionHelpers.getStaticField(ReflectionHelpers.loadClass(
                Device.class.getClassLoader(), "android.app.SystemServiceRegistry"), "SYSTEM_SERVICE_FETCHERS");
    }

    /**
     * Creates the service and installs it in the given package, answering the given action.
     */
    public static <T extends Service> T installService(Class<T> serviceClass, String action, String packageName) {
        T service = Robolectric.buildService(serviceClass).create().get();
        Application application = RuntimeEnvironment.getApplication();
        ComponentName component = new ComponentName(packageName, serviceClass.getName());
        shadowOf(application.getPackageManager()).addServiceIfNotPresent(component);
        shadowOf(application.getPackageManager()).addIntentFilterForService(component, new IntentFilter(action));
        for (Intent intent : new Intent[]{new Intent(action).setComponent(component), new Intent(action).setPackage(packageName)}) {
            shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent, component, service.onBind(intent));
        }
        return service;
    }
}
