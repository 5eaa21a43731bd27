/*
 * Streams head rotation from a remote data-provider service. start binds to the service; on
 * connection the callback is registered and permission is requested with an MD5 string derived
 * from the context. A granted permission sets rotation-only mode and starts pollTask on the main
 * looper. Each poll reads a quaternion, converts it to Euler angles, subtracts a yaw origin,
 * rebuilds a quaternion and passes a 4x4 rotation matrix to the listener, then reposts itself
 * until stop sets stopped. reset marks the next sample as the new yaw origin.
 */
package com.brisato.lib.vr.sensor;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.dlodlo.dataprovider.IService;
import com.dlodlo.dataprovider.IServiceCallback;
import com.dlodlo.dataprovider.Quaternion;
import com.dlodlo.utils.Md5Util;
import com.brisato.lib.vr.BrisatoVR;

public final class DlodloSensor extends SensorBase {

	private IService service = null;

	private Runnable pollTask;

	/**
	 * -1 means no origin yet: the first sample's yaw is stored here, so the starting heading reads
	 * as zero yaw.
	 */
	private float yawOffset = -1;
	private NVRSensorListener sensorListener;

	private Handler mHandler;

	private boolean resetRequested = false;
	private boolean stopped;
	private Context mContext;

	public DlodloSensor(BrisatoVR.SensorType engineType) {
		super(engineType);
		pollTask = new Runnable() {

			@Override
			public void run() {

				// The provider died: polling waits until it connects and grants permission again.
				if (service == null) {
					return;
				}
				try {
					Quaternion quat = service.getQuaternion();

					if (quat != null) {
						float[] q = quat.getValue();
						// Components are reordered and negated for the formulas below: a provider
						// value (a, b, c, d) becomes (-c, d, -b, a).
						float[] quaternion = { -q[2], q[3], -q[1], q[0] };

						float[] eulerAngles = new float[3];

						float q1 = quaternion[0];
						float q2 = quaternion[1];
						float q3 = quaternion[2];
						float q4 = quaternion[3];

						float roll = (float) Math
								.atan2(2 * q1 * q4 - 2 * q2 * q3, 1 - 2 * q1
										* q1 - 2 * q3 * q3);

						float yaw = (float) Math.atan2(2 * q2 * q4 - 2 * q1
								* q3, 1 - 2 * q2 * q2 - 2 * q3 * q3);

						float pitch = (float) Math.asin(2 * q1 * q2 + 2 * q3
								* q4);

						eulerAngles[0] = roll;
						eulerAngles[1] = yaw;
						eulerAngles[2] = pitch;

						if (yawOffset == -1) {
							yawOffset = eulerAngles[1];
							Log.d("ccc",
									"machineInitYaw = "
											+ Math.toDegrees(yawOffset)
											+ "," + eulerAngles[1]);
						}

						// A pending reset moves the origin to this sample's yaw and is consumed
						// here, so it applies to exactly one sample.
						if (resetRequested) {
							yawOffset = eulerAngles[1];
							resetRequested = false;
							Log.d("ccc", "reset=" + yawOffset
									+ ",euler=" + eulerAngles[1]);
						}

						// Shifts yaw by 2π when its difference from the origin crosses ±π, keeping
						// the relative yaw near (-π, π]: origin 3.0 and yaw -3.0 give -3.0 + 2π -
						// 3.0 ≈ 0.28; origin -3.0 and yaw 3.0 give ≈ -0.28.
						if ((yawOffset >= 0)
								&& (eulerAngles[1] - yawOffset <= -Math.PI)) {
							eulerAngles[1] += 2 * Math.PI;
						} else if ((yawOffset < 0)
								&& (eulerAngles[1] - yawOffset >= Math.PI)) {
							eulerAngles[1] -= 2 * Math.PI;
						}
						eulerAngles[1] -= yawOffset;

						float[] quat2 = new float[4];

						// Rebuilds a quaternion from the half-angles of yaw, pitch and roll;
						// quat2[3] holds the all-cosine term, which SensorManager reads as the
						// scalar part (1 when all angles are 0).
						double c1 = Math.cos(eulerAngles[1] / 2);
						double c2 = Math.cos(eulerAngles[2] / 2);
						double c3 = Math.cos(eulerAngles[0] / 2);
						double s1 = Math.sin(eulerAngles[1] / 2);
						double s2 = Math.sin(eulerAngles[2] / 2);
						double s3 = Math.sin(eulerAngles[0] / 2);

						quat2[0] = (float) (s1 * s2 * c3 + c1 * c2 * s3);
						quat2[1] = (float) (s1 * c2 * c3 + c1 * s2 * s3);
						quat2[2] = (float) (s2 * c1 * c3 - s1 * c2 * s3);
						quat2[3] = (float) (c1 * c2 * c3 - s1 * s2 * s3);

						float[] rot = new float[16];
						// A 16-element array makes SensorManager fill a 4x4 matrix.
						SensorManager.getRotationMatrixFromVector(rot, quat2);

						if (sensorListener != null) {
							sensorListener.onHeadRotation(rot);
						}
					}
				} catch (RemoteException e) {
					e.printStackTrace();
					Log.e("ccc", "getQuaternion failed : "
							+ e.getLocalizedMessage());
				}

				// Reposting without delay runs the poll again as soon as the main looper is free.
				// A RemoteException still reposts, while a null service ends the loop.
				if (!stopped) {
					mHandler.post(pollTask);
				}
			}
		};

		Log.d("ccc", "Dlodlo Sensor Init");
	}

	/**
	 * Only pushPermission acts; touch, key, problem, switch and string pushes are ignored.
	 */
	private IServiceCallback serviceCallback = new IServiceCallback.Stub() {
		@Override
		public void pushPermission(boolean hasPermission)
				throws RemoteException {

			if (hasPermission) {
				setMode(MODE_ROTATION_ONLY);
				// Polling starts only here, once the service grants permission.
				mHandler.post(pollTask);
			} else {
				Log.d("ccc", "pushPermission:hasPermission=" + hasPermission);
			}

		}

		@Override
		public void pushTouchEvent(int type, int x, int y, int pointid)
				throws RemoteException {

		}

		@Override
		public void pushKeyEvent(int type, int code) throws RemoteException {

		}

		@Override
		public void pushProblem(int problem) throws RemoteException {

		}

		@Override
		public void pushLogicSwitchEvent(int isOn) throws RemoteException {

		}
		
		@Override
		public void pushString(String str) throws RemoteException {
			
		}
	};

	private ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			DlodloSensor.this.service = IService.Stub.asInterface(service);
			Log.d("ccc", "mOtgService == null --> "
					+ (DlodloSensor.this.service == null));
			if (DlodloSensor.this.service != null) {
				try {
					// Unregistering before registering means a repeated connection goes through
					// the same remove-then-add step rather than only adding.
					DlodloSensor.this.service
							.unregisterCallback(serviceCallback);
					DlodloSensor.this.service.registerCallback(serviceCallback);
					String md5Key = Md5Util.getMd5String(mContext);
					// The answer comes back through serviceCallback.pushPermission.
					DlodloSensor.this.service.permissionObtain(md5Key);
				} catch (RemoteException e) {
					e.printStackTrace();
					Log.e("ccc", String.valueOf(e.getLocalizedMessage()));
				}
			}
		}

		// Clearing service makes the next pollTask run return without reposting.
		public void onServiceDisconnected(ComponentName name) {
			if (DlodloSensor.this.service != null) {
				DlodloSensor.this.service = null;
			}

		}
	};

	@Override
	public final void start(Context context, int samplingPeriod,
			NVRSensorListener listener) {
		resetRequested = false;
		stopped = false;
		sensorListener = listener;
		mContext = context;
		// A handler on the main looper makes pollTask run on the main thread, even when posted
		// from the binder callback.
		mHandler = new Handler(mContext.getMainLooper());

		Intent intent = new Intent("com.dlodlo.dataprovider.IService");
		intent.setPackage("com.dlodlo.dataprovider");
		// BIND_AUTO_CREATE creates the service if needed; onServiceConnected runs once it is
		// bound.
		context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

		Log.d("ccc", "Dlodlo Sensor start");
	}

	@Override
	public final void reset() {
		// Only flags the request; the next polled sample applies it.
		resetRequested = true;
	}

	@Override
	public final void stop() {
		// stopped turns repeated stop calls into no-ops until start clears it.
		if (!stopped) {
			Log.d("ccc",
					"Dlodlo Sensor stop "
							+ (serviceConnection == null));
			if (service != null) {
				try {
					service.unregisterCallback(serviceCallback);
					service = null;
				} catch (RemoteException e) {
					e.printStackTrace();
					Log.e("ccc", String.valueOf(e.getLocalizedMessage()));
				}
			}

			if (serviceConnection != null) {
				// 取消绑定remoteService
				mContext.unbindService(serviceConnection);
			}

			resetRequested = false;
			stopped = true;
			if (mHandler != null) {
				// Drops a queued poll; a poll already running sees stopped and does not repost.
				mHandler.removeCallbacks(pollTask);
			}
		}
	}

}
