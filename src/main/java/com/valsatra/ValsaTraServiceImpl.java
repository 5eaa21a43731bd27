/*
 * Binds to a remote service found through the action ValsaTra.SERVICE_NAME, registers one binder
 * listener stub with it, and relays the remote callbacks to the client's OnValsaTraListener on the
 * UI thread. onStart binds. onServiceConnected stores mService, registers the stub, sets
 * isServiceEnable and reports the result. onPause and onResume toggle the enable flag, which gates
 * both queries and event delivery. onStop unregisters and unbinds. Every query returns a default
 * such as null, false or -1 unless mService is set and isEnable holds.
 */
package com.valsatra;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import ruiyue.valsatra.sdk.IValsaTraListener;
import ruiyue.valsatra.sdk.IValsaTraService;

public class ValsaTraServiceImpl implements ValsaTraService {
    private Context mContext;
    private IValsaTraService mService;
    private ServiceConnectionImpl mServiceConnection;
    private OnValsaTraListener mOnValsaTraListener;
    /**
     * A single stub lives as long as this object, so the binder registered in onServiceConnected
     * is the same one unregistered in onStop.
     */
    private IValsaTraListenerStub mListener = new IValsaTraListenerStub();
    private Handler mMainHandler;
    /**
     * Client-side gate. It is cleared by onPause, set by onResume and overwritten with the bind
     * result in onStart, and the remote side can read it through isSdkEnable.
     */
    private boolean enable = true;
    /**
     * True only after registerListener succeeded in onServiceConnected; it is cleared on
     * disconnect.
     */
    private boolean isServiceEnable = false;
    /**
     * Records whether bindService returned true, so that onStop unbinds only a connection that was
     * actually bound.
     */
    private boolean bindRes = false;
    private int feature = ValsaTra.Feature.FEATURE_ORIGIN;
    /**
     * Returns -1 when there is no service, when the SDK is paused or unregistered, or when the
     * remote call throws. Here it is called only for the version log line.
     */
    private int getVersion() {
        if (mService != null && isEnable())
            try {
                return mService.getVersion();
            } catch (RemoteException e) {
                Log.e("ValsaTra-SDK", String.valueOf(e.getLocalizedMessage()));
            }
        return -1;
    }

    public ValsaTraServiceImpl(Context context) {
        this.mContext = context;
    }

    /**
     * An Activity context takes precedence over the handler. With neither, the runnable is never
     * run and the callback is lost, so a caller with a non-Activity context needs setMainHandler
     * before callbacks arrive.
     */
    private void runOnUiThread(Runnable run) {
        if(mContext != null &&mContext instanceof Activity) {
            ((Activity) mContext).runOnUiThread(run);
        } else if(mMainHandler != null) {
            mMainHandler.post(run);
        }
    }

    /**
     * Resolves the services that handle the action serviceName and returns an explicit intent for
     * the first usable match. Entries without a service name are skipped, and a null packageName
     * accepts any package. Example: two resolved services in different packages with packageName
     * null give an intent for the first one. Returns null for a null context or when nothing
     * matches.
     */
    Intent getServiceIntent(Context context, String packageName, String serviceName) {
        if(context == null) {
            return null;
        }else {
            PackageManager packageManager = context.getPackageManager();
            List<ResolveInfo> info = packageManager
                    .queryIntentServices(new Intent(serviceName), 0);
            List<Intent> list = new ArrayList<Intent>();
            if (info != null && info.size() > 0) {
                for (ResolveInfo ri : info) {
                    if (ri == null || ri.serviceInfo == null
                            || TextUtils.isEmpty(ri.serviceInfo.name))
                        continue;
                    if (packageName != null) {
                        if (TextUtils.equals(packageName,
                                ri.serviceInfo.packageName)) {
                            Intent intent = new Intent(serviceName);
                            intent.setComponent(new ComponentName(
                                    ri.serviceInfo.packageName,
                                    ri.serviceInfo.name));
                            intent.putExtra("packageName",
                                    ri.serviceInfo.packageName);
                            list.add(intent);
                        }
                    } else {
                        Intent intent = new Intent(serviceName);
                        intent.setComponent(new ComponentName(
                                ri.serviceInfo.packageName,
                                ri.serviceInfo.name));
                        intent.putExtra("packageName",
                                ri.serviceInfo.packageName);
                        list.add(intent);
                    }
                }
            }
            return list.size() > 0 ? list.get(0) : null;
        }
    }

    @Override
    public ValsaTraEvent getValsaTraEvent() {
        if (mService != null && isEnable()) {
            try {
                // A null Bundle from the remote side, or a RemoteException, yields null, just as a
                // missing service or a paused SDK does.
                Bundle bundle = mService.getValsaTraEvent();
                if (bundle != null) {
                    return new ValsaTraEvent(bundle);
                }
            } catch (RemoteException e) {
                Log.e("ValsaTra-SDK", String.valueOf(e.getLocalizedMessage()));
            }
        }
        return null;
    }

    @Override
    public boolean isEnable() {
        return isServiceEnable && enable;
    }

    @Override
    public boolean isRotationEnable() {
        if (mService != null && isEnable()) {
            try {
                return mService.isRotationEnable();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public boolean isValsaTraConn() {
        if (mService != null && isEnable()) {
            try {
                return mService.isValsaTraConn();
            } catch (RemoteException e) {
                Log.e("ValsaTra-SDK", String.valueOf(e.getLocalizedMessage()));
            }
        }
        return false;
    }

    @Override
    public void onPause() {
        // Pausing only stops queries and event delivery; the binding and the remote registration
        // stay in place.
        enable = false;
    }

    @Override
    public void onResume() {
        enable = true;
    }

    @Override
    public void onStart() {
        // Does nothing while a service is connected. A connection left over from a bind that has
        // not connected yet is released through onStop before a new one is made.
        if (mService == null) {
            if (mServiceConnection != null) {
                onStop();
            }
            mServiceConnection = new ServiceConnectionImpl();
            Intent intent = getServiceIntent(mContext, null, ValsaTra.SERVICE_NAME);
            if (intent == null) {
               Log.e("ValsaTra-SDK", ValsaTra.SERVICE_NAME + "  intent == null");
            } else {
                // A failed bind sets enable to false as well, so isEnable stays false until
                // onResume.
                bindRes = enable = mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Unbinds but keeps the context, listener stub, client listener and handler, so that onStart
     * can bind again and the client is still told how that went.
     */
    @Override
    public void onStop() {
        if (mService != null) {
            try {
                // Unregistering needs mService, so it must happen before the reference is cleared.
                mService.unregisterListener(mListener);
            } catch (RemoteException e) {
                Log.e("ValsaTra-SDK", String.valueOf(e.getLocalizedMessage()));
            }
        }
        mService = null;
        if(mContext != null) {
            if (bindRes) {
                mContext.unbindService(mServiceConnection);
                bindRes = false;
            }
            mServiceConnection = null;
        }
    }

    @Override
    public void reset() {
        if (mService != null && isEnable())
            try {
                mService.reset();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
    }

    @Override
    public void setFeature(int feature) {
        this.feature = feature;
    }

    @Override
    public void setMainHandler(Handler handler) {
        this.mMainHandler = handler;
    }

    @Override
    public void setValsaTraListener(OnValsaTraListener listener) {
        this.mOnValsaTraListener = listener;
    }
    class ServiceConnectionImpl implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            boolean isSucc = false;
            // ServiceConnection callbacks arrive on the main thread, which is the thread that also
            // runs the client-facing methods.
            mService = IValsaTraService.Stub.asInterface(service);
            try {
                mService.registerListener(mListener);
                isSucc = true;
            } catch (RemoteException e) {
                isSucc = false;
                // On failure, onStop unbinds and clears mService, so getVersion below logs -1 and
                // the client is told false.
                onStop();
            }
            isServiceEnable = isSucc;
            Log.i("ValsaTra-SDK", "SDK_VERSION_INT:" + ValsaTra.SDK_VERSION_INT + "\nSERVICE_VERSION_INT:" + getVersion());
            runOnUiThread(new ValsaTraServiceRunnable(isServiceEnable));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The client listener is not notified here. Queries return their defaults until
            // onServiceConnected runs again.
            mService = null;
            isServiceEnable = false;
        }
    }

    class IValsaTraListenerStub extends IValsaTraListener.Stub {
        @Override
        public void onValsaTraEvent(Bundle event) throws RemoteException {
            ValsaTraEvent valsaTraEvent = new ValsaTraEvent(event);
            if (isEnable()) {
                runOnUiThread(new ValsaTraEventRunnable(valsaTraEvent));
            }
        }

        @Override
        public void onValsaTraDevice(int state, int device) throws RemoteException {
            // Device state changes are forwarded even while paused, unlike pose events.
            runOnUiThread(new ValsaTraDeviceRunnable(state, device));
        }

        @Override
        public boolean isSdkEnable() throws RemoteException {
            return enable;
        }

        @Override
        public int getVersion() throws RemoteException {
            return ValsaTra.SDK_VERSION_INT;
        }

        @Override
        public int getFeature() throws RemoteException {
            // Reports the value from setFeature, which is FEATURE_ORIGIN by default.
            return feature;
        }
    }

    class ValsaTraEventRunnable implements Runnable {
        private ValsaTraEvent event;

        public ValsaTraEventRunnable(ValsaTraEvent event) {
            this.event = event;
        }

        @Override
        public void run() {
            // The listener is read when the runnable runs rather than when it is posted, so a
            // listener replaced or cleared in between is the one that decides.
            if (mOnValsaTraListener != null) {
                mOnValsaTraListener.onValsaTraEvent(event.getType(), event);
            }
        }
    }

    class ValsaTraDeviceRunnable implements Runnable {
        private int state;
        private int type;

        public ValsaTraDeviceRunnable(int state, int type) {
            this.state = state;
            this.type = type;
        }

        @Override
        public void run() {
            // Passes the state and device codes through unchanged, as the values from
            // ValsaTra.Connect and ValsaTra.Device.
            if (mOnValsaTraListener != null) {
                mOnValsaTraListener.onValsaTraDevice(state, type);
            }
        }
    }

    class ValsaTraServiceRunnable implements Runnable {
        private boolean isSucc;

        public ValsaTraServiceRunnable(boolean isSucc) {
            this.isSucc = isSucc;
        }

        @Override
        public void run() {
            // isSucc is captured at posting time, so a later disconnect does not change the value
            // reported here.
            if (mOnValsaTraListener != null) {
                mOnValsaTraListener.onValsaTraService(isSucc);
            }
        }
    }
}
