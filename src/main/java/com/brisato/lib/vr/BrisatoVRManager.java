/*
 * Binds to the service that resolves from the com.brisato.vr.sdk.service action and relays calls
 * in both directions. onStart binds through the application context. Once the service connects,
 * ServiceConnectionImpl loads the config for the client, replays the cached platform and helper
 * flag, and registers a ServiceListener so the service can push FPS, debug, low-power and
 * tracker-reset events back to the client. The platform and helper setters cache their value; the
 * other setters do nothing while unbound. onStop unregisters the listener and unbinds, and a
 * disconnect clears service and listener so the next connection registers again.
 */
package com.brisato.lib.vr;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.brisato.vrconfig.INVRListener;
import com.brisato.vrconfig.INVRService;
import com.brisato.vrconfig.NVRConfig;

import java.util.List;

public class BrisatoVRManager {
    private BrisatoVRClient  client  = null;
    /**
     * Null while unbound; every method that calls the service checks it first.
     */
    private INVRService     service = null;
    /**
     * Non-null from a successful bind until onStop; onStart uses it to avoid binding twice.
     */
    private ServiceConnectionImpl connection  = null;
    private ServiceListener listener = null;

    /**
     * Platform and helper flag are kept here so that values set before the service connects are
     * sent once it does.
     */
    private int platform = -1;
    private boolean enableHelper = false;
    /**
     * Last config fetched from the service, which may be null.
     */
    private NVRConfig mConfig = null;

    private final class ServiceConnectionImpl implements ServiceConnection {
        private BrisatoVRManager manager = BrisatoVRManager.this;
        
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            manager.service = INVRService.Stub.asInterface(service);
            if (manager.service != null) {
                try {
                    if (manager.client != null) {
                        // The config is loaded only when a client exists to receive it;
                        // getNVRConfig also stores it in mConfig.
                        manager.mConfig = manager.getNVRConfig();
                        manager.client.onVRConfigLoaded(manager.mConfig);
                    } else {
                        Log.e(Logger.logTag, "mClient is null !!!");
                    }

                    // Replays the cached values: setPlatform(3) called before connecting stored 3,
                    // and it is sent to the service now.
                    manager.setPlatform(manager.platform);
                    manager.setEnableHelper(manager.enableHelper);

                    // Registers at most one listener per connection; onServiceDisconnected clears
                    // the field so a reconnect registers afresh.
                    if (manager.listener == null) {
                        manager.listener = manager.new ServiceListener();
                        manager.service.registerListener(manager.listener);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                Logger.verbose("service is connected");
            } else {
                Log.e(Logger.logTag, "service is null !!!");
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clearing both fields makes the setters stop calling the service and lets the next
            // connection register a new listener.
            manager.service = null;
            manager.listener = null;
            Logger.verbose("service is not connected");
        }
    }

    /**
     * Receives calls from the service. Each client callback is skipped when no client is set, and
     * the debug, log-level and distortion calls change static state that all readers share.
     */
    final class ServiceListener extends INVRListener.Stub {
        private BrisatoVRManager manager = BrisatoVRManager.this;
        
        @Override
        public final void setFPS(boolean enable) throws RemoteException {
            Logger.verbose("REV SET FPS: " + enable);
            if (manager.client != null)
                manager.client.onFPSEnable(enable);
        }

        @Override
        public final int getSdkVersion() throws RemoteException {
            // Reports the static SDK version, which stays -1 unless something assigns it.
            return BrisatoVRApi.NVR_SDK_VERSION;
        }

        @Override
        public final void setDistortionStat(int stat) throws RemoteException {
            NVRConfig.DISTORTION = stat;
        }

        @Override
        public final void setLogLev(int level) throws RemoteException {
            Logger.setLogLev(level);
        }

        @Override
        public final void setDebug(boolean isDebug) throws RemoteException {
            // modify NVRUtils' variable
            NVRUtils.DEBUG = isDebug;
            // modify Logger's variable
            Logger.DEBUG = isDebug;
            Log.i(Logger.logTag, "debug: " + NVRUtils.DEBUG + ", " + Logger.DEBUG);
        }

        @Override
        public final void setLowPowerMode(boolean enable) throws RemoteException {
            if (manager.client != null)
                manager.client.onLowPowerMode(enable);
        }

        @Override
        public final String getPackageName() throws RemoteException {
            // Returns null when no client is attached.
            return manager.client != null ? manager.client.getClientPackageName() : null;
        }

        @Override
        public final void resetTracker() throws RemoteException {
            if (manager.client != null)
                manager.client.onResetHeadTracker();
        }

    }

    /**
     * Stores the client even when a connection already exists. Binding uses the application
     * context so it is not tied to the calling activity. If no service resolves or the bind fails,
     * connection is reset so a later onStart can try again; a null context does nothing.
     */
    public void onStart(Context context, BrisatoVRClient client) {
        if (context != null) {
            this.client = client;
            context = context.getApplicationContext();
            if (connection == null) {
                connection = new ServiceConnectionImpl();
                Intent intent = createExplicitFromImplicitIntent(context,
                        new Intent("com.brisato.vr.sdk.service"), false);
                boolean res = false;
                if (intent != null) {
                    res = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
                }
                Logger.verbose("bind service res: " + res);
                if (!res) {
                    connection = null;
                }
            }
        }
    }

    public void onStop(Context context, BrisatoVRClient client) {
        if (context != null) {
            context = context.getApplicationContext();
            if (connection != null) {
                // The listener is removed before unbinding, and the finally block clears it even
                // when the remote call throws.
                if (service != null && listener != null) {
                    try {
                        service.unregisterListener(listener);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    } finally {
                        listener = null;
                    }
                }
                context.unbindService(connection);
                connection = null;
            }
        }
    }


    /**
     * Forwarded only while connected; the level is not cached, so unlike the platform it is not
     * sent again after a reconnect.
     */
    public void setGPUPerformanceLevel(int level) {
        if (service != null) {
            try {
                Logger.verbose("performance GPU LEVEL: " + level);
                service.setGPUPerformanceLevel(level);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same behaviour as the GPU setter: dropped while unbound and not replayed later.
     */
    public void setCPUPerformanceLevel(int level) {
        if (service != null) {
            try {
                Logger.verbose("performance CPU LEVEL: " + level);
                service.setCPUPerformanceLevel(level);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same pattern: sent only to a connected service and not kept for later.
     */
    public void setDTRLevel(int level) {
        if (service != null) {
            try {
                Logger.verbose("set DTR level" + level);
                service.setDTRLevel(level);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void setPlatform(int platform) {
        // Cached before the service check so onServiceConnected can replay it.
        this.platform = platform;
        if (service != null) {
            try {
                Logger.verbose("set platform: " + platform);
                service.setPlatform(platform);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public NVRConfig getNVRConfig() {
        NVRConfig config = null;
        if (service != null) {
            try {
                // add channel
                config = mConfig = service.getNVRConfig();

                if(config != null ){
                   config.setChannel(service.getChannel());
                } else {
                    Log.e(Logger.logTag, "mService getNVRConfig failed");
                }
                return config;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        Log.e(Logger.logTag, "load nvr config failed");
        return null;
    }

    /**
     * Returns the cached config without a remote call; it is null until a load succeeds.
     */
    public NVRConfig getCurrentConfig() {
        return mConfig;
    }

    /**
     * Returns "" when unbound or when the remote call throws.
     */
    public String getChannel() {
        String channel = "";
        if (service != null) {
            try {
                channel = service.getChannel();
            } catch (RemoteException e) {
                e.printStackTrace();

            }
        }
        return channel;
    }

    /**
     * Stores the helper flag and forwards it to the service for this client's package; without a
     * client there is no package to forward it for.
     * @param enable
     */
    public void setEnableHelper(boolean enable) {
        enableHelper = enable;
        if (service != null && client != null) {
            try {
                service.setEnableHelper(client.getClientPackageName(), enable);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Turns an implicit intent into an explicit one by resolving it as an activity or as a
     * service. It returns null when nothing matches; when several match, the first result is used.
     * For example, one matching service gives a copy of the intent aimed at that service's package
     * and class.
     */
    public static Intent createExplicitFromImplicitIntent(Context context,
                                                          Intent implicitIntent,
                                                          boolean isActivity) {
        // Retrieve all activities or services that can match the given intent
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> list;
        ComponentName com;
        if (isActivity) {
            list = pm.queryIntentActivities(implicitIntent, 0);
            if (list == null || list.size() != 1) {
                if (list == null || list.size() == 0) {
                    return null;
                } else {
                    ResolveInfo resolveInfo = list.get(0);
                    String packageName = resolveInfo.activityInfo.packageName;
                    String className = resolveInfo.activityInfo.name;
                    // list.size() > 1
                    com = new ComponentName(packageName, className);
                }
            } else {
                ResolveInfo resolveInfo = list.get(0);
                String packageName = resolveInfo.activityInfo.packageName;
                String className = resolveInfo.activityInfo.name;
                com = new ComponentName(packageName, className);
            }
        } else {
            list = pm.queryIntentServices(implicitIntent, 0);
            if (list == null || list.size() != 1) {
                if (list == null || list.size() == 0) {
                    return null;
                } else {
                    ResolveInfo resolveInfo = list.get(0);
                    String packageName = resolveInfo.serviceInfo.packageName;
                    String className = resolveInfo.serviceInfo.name;
                    // list.size() > 1
                    com = new ComponentName(packageName, className);
                }
            } else {
                ResolveInfo resolveInfo = list.get(0);
                String packageName = resolveInfo.serviceInfo.packageName;
                String className = resolveInfo.serviceInfo.name;
                com = new ComponentName(packageName, className);
            }
        }
        Intent explicitIntent = null;
        if (list == null || list.size() == 0) {
        } else {
            // The copy keeps the action and extras of the implicit intent and only adds the
            // component.
            explicitIntent = new Intent(implicitIntent);
            explicitIntent.setComponent(com);
        }
        return explicitIntent;
    }

}
