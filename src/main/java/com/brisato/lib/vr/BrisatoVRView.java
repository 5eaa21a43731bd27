/*
 * A GLSurfaceView that drives stereo rendering either through a Renderer supplied by a
 * BrisatoVRService or through its own inner RendererDispatcher, and forwards most VR settings to
 * that service. Construction picks one of two paths from the static NvrSupport.nvrEnabled flag,
 * and setNVRRenderer consults the same flag to decide which Renderer GLSurfaceView receives. The
 * dispatcher runs on the GL thread and reads the renderer, paused, multiViewEnabled, nvrTest and
 * gaze fields that UI-thread calls write. A renderer must be set before onResume and queueEvent
 * reach GLSurfaceView, since both check rendererSet, and detaching clears that flag again.
 */
package com.brisato.lib.vr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.SensorEventListener;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;

import com.brisato.lib.vr.b.CameraSurface;
import com.brisato.lib.vr.b.MatrixStack;
import com.brisato.lib.vr.b.TextureQuad;
import com.brisato.lib.vr.listener.NVRTrackerListener;
import com.brisato.lib.vr.sensor.SensorBase;
import com.brisato.lib.vr.tracker.HeadInfo;
import com.brisato.vrconfig.NVRConfig;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class BrisatoVRView extends GLSurfaceView {
	protected BrisatoVRService mBrisatoVRService;
	public static final String TAG = "ccc";
	public static final int FADE_IN = 0;
	public static final int FADE_OUT = 1;
	/**
	 * Incremented once per onDrawFrame call, paused frames included; stamped onto both eyes and
	 * used by setTrackingMode to refuse changes once more than ten frames have been counted.
	 */
	private long frameId;
	/**
	 * Re-read from the service at each surface creation, where 1 means on; when true the app
	 * renderer is not called for eyes, but the service's pre- and post-draw steps still run.
	 */
	private boolean nvrTest = false;
	private CameraSurface uiLayer;
	/**
	 * Set only through setDirectRenderToScreen; together with the service reporting no DTR
	 * support, it makes the dispatcher hand the whole frame to an NVRStereoRenderer4.
	 */
	private boolean directRenderToScreen = false;
	private Gaze gaze;
	/**
	 * True once a Renderer has been given to GLSurfaceView; gates onResume and queueEvent, and is
	 * cleared on detach.
	 */
	private boolean rendererSet = false;
	/**
	 * Read by the dispatcher each frame to choose one multi-view call over a loop across the eyes;
	 * changed only when a service exists.
	 */
	boolean multiViewEnabled = false;
	/**
	 * While true the dispatcher clears each frame to opaque black instead of drawing.
	 */
	boolean paused = false;
	private boolean nvrState = false;
	private Context mContext;
	/**
	 * The application renderer; in the non-NVR path the dispatcher reads it on every frame, so
	 * replacing it through setNVRRenderer takes effect on the next frame.
	 */
	NVRRenderer renderer;
	private RendererDispatcher rendererDispatcher;
	private boolean detached = false;
	/**
	 * paused and resumed make onPause and onResume idempotent: a second call of the same kind logs
	 * a warning and returns.
	 */
	private boolean resumed = false;
	/**
	 * When true, startFadeEffects refuses to run and only logs an error.
	 */
	private boolean selfControlFadeEffects = false;
	private int gazeTexureId;
	/**
	 * Horizontal separation between the two eyes' gaze quads; replaced by config entry 16 when
	 * that entry lies strictly between 0.055 and 0.07.
	 */
	private float gazeTextureOffset = 0.064f;
	
	/**
	 * showTexturePoint switches drawing of the view's own gaze quad; useTexturePoint selects that
	 * quad over the service's gaze.
	 */
	private boolean showTexturePoint = false;
	private boolean useTexturePoint = false;
	/**
	 * Created lazily on the GL thread the first time a gaze point is drawn.
	 */
	private TextureQuad gazeTextureRect;
	/**
	 * Five quad scales indexed by Gaze.size; sizes above 4 fall back to index 0, scale 0.025.
	 */
	private float gazeTextureRectSize[] = new float[] { 0.025f, 0.066f, 0.042f, 0.01f, 0.006f }; 
	
	public BrisatoVRView(Context context) {
		super(context);
		init(context);
	}
	
	public BrisatoVRView(Context context, Activity activity) {
		super(context);
		init(context);
	}
	
	public BrisatoVRView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	/**
	 * Both paths request an OpenGL ES 2.0 context and register this view, and the Activity when
	 * the context is one, with the service; only the NVR path checks the manifest and preserves
	 * the EGL context across pauses.
	 */
	private void init(Context context) {
		BrisatoVR.initCardboardInfo(context);
		
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		    Log.d(TAG, "App Ver [" + packageInfo.versionName + " Base " + packageInfo.versionCode + "]" + packageInfo.packageName);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, e.getLocalizedMessage());
		}  
		
		if(NvrSupport.nvrEnabled) {
			mContext = context;
			// Fails at construction when the NVR category is not declared, so misconfiguration
			// shows up before any GL work starts.
			if(!NvrSupport.hasNvrComponent(context)) {
				throw new IllegalArgumentException("Context is Activity -> " + (context instanceof Activity) 
						+ "\nTHE CATEGORY CHECK FAILED:  com.brisato.intent.category.NVR is not declared as category in activity tag. Do you forget to register it in AndroidManifest.xml?\n");
			}
			
			nvrState = NvrSupport.getNVRState(context);
			mBrisatoVRService = BrisatoVR.getBrisatoVRServiceForCardboard(context, this);
			
			// When the stored NVR state is off, the newly obtained service is switched out of VR
			// state right away.
			if(!nvrState) {
				mBrisatoVRService.setVRState(false);
			}
			mBrisatoVRService.setSurfaceView(this);
			if ((context instanceof Activity)) {
				mBrisatoVRService.setActivity((Activity)context);
			}
			gaze = new Gaze();
			
			setEGLContextClientVersion(2);
			// setPreserveEGLContextOnPause exists from API level 11 (Honeycomb) on, hence the
			// version check.
			if (NVRUtils.getAndroidVersion() >= Build.VERSION_CODES.HONEYCOMB) {
				setPreserveEGLContextOnPause(true);
			} 
		} else {
			setEGLContextClientVersion(2);
			mBrisatoVRService = BrisatoVR.getBrisatoVRService(context);
			mBrisatoVRService.setSurfaceView(this);
			if ((context instanceof Activity)) {
				mBrisatoVRService.setActivity((Activity)context);
			}
			
			gaze = new Gaze();
			// Only the non-NVR path links the gaze to the service.
			gaze.setService(mBrisatoVRService);
		}
	}
	
	/**
	 * Renderer installed into GLSurfaceView in the non-NVR path; each callback runs on the GL
	 * thread and notifies the service before the application renderer.
	 */
	final class RendererDispatcher implements Renderer {
		
		private BrisatoVRView owner = BrisatoVRView.this;
		
		@Override
		public final void onDrawFrame(GL10 gl) {
			// Counted before the pause check, so paused frames advance frameId too.
			owner.frameId += 1L;
			// when pasued do not onDrawFrame
			if(owner.paused) {
				Log.i(TAG, "when paused not need to do onDrawFrame");
				GLES20.glClearColor(0, 0, 0, 1);
				GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT); 
				return;
			}
			
			// Direct rendering without DTR support bypasses preDraw and postDraw entirely; only an
			// NVRStereoRenderer4 draws, and any other renderer leaves the frame untouched.
			if((owner.mBrisatoVRService != null && owner.directRenderToScreen) && !owner.mBrisatoVRService.isSupportDTR()) {
				if(owner.renderer instanceof NVRStereoRenderer4) {
					((NVRStereoRenderer4)owner.renderer).onDrawFrame(gl);
				}
				return;
			}
			// A null HeadInfo skips the whole frame, including postDraw and onFinFrame.
			HeadInfo headInfo = owner.mBrisatoVRService.preDraw();
			if (headInfo != null) {
				if (owner.renderer != null) {
					owner.renderer.onPreFrame(new HeadInfo(headInfo));
				}
				
				if (owner.renderer != null) {
					
					// Indices 0 and 1 are stamped with the frame counter, so the service has to
					// return at least two eyes.
					NVREye[] eyes = owner.mBrisatoVRService.getRenderEyes();
					
					eyes[0].frameId = owner.frameId;
					eyes[1].frameId = owner.frameId;
					
					// Multi-view makes one call with every eye; the cast expects an
					// NVRStereoRenderer2, which setNVRRenderer checks when multi-view is already
					// enabled at that time.
					if(owner.multiViewEnabled) {
						if(!owner.nvrTest) {
							if (owner.renderer != null) {
								((NVRStereoRenderer2)owner.renderer).onDrawMultiView(eyes);
							} else {
								Log.w(Logger.logTag, "render is not setted");
							}
						}
					} else {
						for (NVREye eye : eyes) {
							int eyeType = eye.getType();
							
							// A negative id from preDrawEye skips the app draw for that eye, but
							// postDrawEye still runs, keeping each preDrawEye paired with a
							// postDrawEye.
							int eyeFrameId = owner.mBrisatoVRService.preDrawEye(eyeType);
							
							if (!owner.nvrTest) {
								if (owner.renderer != null && eyeFrameId >= 0) {
									((NVRStereoRenderer)owner.renderer).onDrawEye(eye);
								} else {
									Log.w(Logger.logTag, "render is not setted");
								}
								
								// The gaze quad is drawn after the app content, so it sits on top
								// of that eye's image.
								if(owner.useTexturePoint) {
									drawGazePoint(eye);
								}
							}
							
							owner.mBrisatoVRService.postDrawEye(eyeType);
						}
					}
				}
				
				owner.mBrisatoVRService.postDraw();
				if (owner.renderer != null) {
					owner.renderer.onFinFrame();
				}
			}
		}
		
		/**
		 * Builds the gaze quad and texture on first use, rebuilds the texture when the gaze color
		 * changes, then draws the quad at the gaze distance shifted sideways per eye; does nothing
		 * unless showTexturePoint is set.
		 */
		private void drawGazePoint(NVREye eye) {
			
			if(owner.showTexturePoint) {
				
				if(owner.useTexturePoint && owner.gazeTextureRect == null) {
					if(owner.useTexturePoint) {
						
						// The view matrix is set here only at creation: eye at the origin looking
						// toward -Z with +Y up.
						MatrixStack.resetMatrix();
						MatrixStack.setLookAt(0, 0, 0, 0, 0, -1, 0, 1, 0);
						// Frees any earlier gaze texture before a new one is allocated.
						if(owner.gazeTexureId > 0) {
							GLES20.glDeleteTextures(1, new int[] { owner.gazeTexureId }, 0);
						}
						
						owner.gazeTextureRect = new TextureQuad(owner.mContext, 1, 1);
						owner.gazeTexureId = NVRUtils.initTexture(NVRUtils.getGazeBmp(1f, 1f, 1f), true);
						
						// Without a service the config array is empty and fails the length check,
						// leaving the default offset of 0.064.
						float[] configs = owner.getNVRConfigArray();
						if(configs != null && configs.length > 16
								&& configs[16] > 0.055
								&& configs[16] < 0.07
								) {
							owner.gazeTextureOffset = configs[16];
						}
						
					}
					
					
				}
				
				Gaze gaze = owner.getGaze();
				
				// Regenerates the texture from the gaze's current red, green and blue values and
				// clears the flag, so each color change costs one rebuild.
				if(gaze.colorChanged) {
					if(owner.useTexturePoint) {
						GLES20.glDeleteTextures(1, new int[] { owner.gazeTexureId }, 0);
						owner.gazeTexureId = NVRUtils.initTexture(NVRUtils.getGazeBmp(gaze.red, gaze.green, gaze.blue), true);
					}
					gaze.colorChanged = false;
				}
				
				MatrixStack.setProjectionMatrix(eye.getPerspectiveMatrix());
				
				MatrixStack.pushMatrix();
				int size = gaze.size;
				// Example: size 2 gives scale 0.042, while size 7 falls back to 0 and gives scale
				// 0.025.
				if(size > 4) {
					size = 0;
				}
				float scale = gazeTextureRectSize[size];
				MatrixStack.scale(scale, scale, 1f);
				// shift the gaze texture by half the offset towards each eye (type 1 = right)
				MatrixStack.translate((eye.getType() == 1) ? (owner.gazeTextureOffset / 2) : (-owner.gazeTextureOffset / 2), 0, gaze.getDistance());
				
				// Blending is switched on only around the quad draw, so it is off again when the
				// next eye's app draw starts.
				if(owner.useTexturePoint && owner.gazeTextureRect != null) {
					GLES20.glEnable(GLES20.GL_BLEND);
					GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
					owner.gazeTextureRect.draw(owner.gazeTexureId, false, true);
					GLES20.glDisable(GLES20.GL_BLEND);
				}
				
				MatrixStack.popMatrix();
			}
		}

		@Override
		public final void onSurfaceChanged(GL10 gl, int width, int height) {
			Log.v(Logger.logTag, "=================== surface changed: " + width + ", " + height);
			
			// The service sees the new surface size before the application renderer does.
			if (owner.mBrisatoVRService != null) {
				owner.mBrisatoVRService.onSurfaceChanged(width, height);
			}
			
			if (owner.renderer != null) {
				owner.renderer.onSurfaceChanged(width, height);
			}
		}
		
		@Override
		public final void onSurfaceCreated(GL10 gl, EGLConfig config) {
			// The parsed version only feeds the log line; arr holds major, minor and release.
			int[] arr = NVRUtils.parseGLVersion(gl.glGetString(GLES20.GL_VERSION));
			Log.v(Logger.logTag, "======== surface created , gl ver : major=" + arr[0] + ",minor=" + arr[1] + ",rel=" + arr[2]);
			
			if (owner.mBrisatoVRService != null) {
				owner.mBrisatoVRService.onSurfaceCreated();
			}
			
			if (owner.renderer != null) {
				// An NVRStereoRenderer4 is given the GL10 handle before its onSurfaceCreated call.
				if(owner.renderer instanceof NVRStereoRenderer4) {
					((NVRStereoRenderer4)owner.renderer).onGL10(gl); 
				}
				
				owner.renderer.onSurfaceCreated(config);
			}
			
			if(owner.mBrisatoVRService != null) { 
				// Re-read on every surface creation, so nvrTest follows the service again after
				// the context is recreated.
				owner.nvrTest = owner.mBrisatoVRService.getNVRTest() == 1;
			} else {
				owner.nvrTest = false;
			}
			
			// The VR UI layer is built only when the native parameter NVR_ENABLE_VRUI equals 1;
			// otherwise uiLayer keeps its previous value, which may be null.
			if((owner.mBrisatoVRService != null) && 
					(owner.mBrisatoVRService.getParameterIFromJni(BrisatoVRService.NVR_ENABLE_VRUI) == 1)) {
				owner.uiLayer = new CameraSurface();
				owner.uiLayer.init(owner.getContext());
			} 
			
		}
	}
	
	public void clearFadeEffects() {
		// Writes -1 to the same key that startFadeEffects packs its value into.
		if(mBrisatoVRService != null) {
			mBrisatoVRService.setIntKeyValue(BrisatoVRService.NVR_FADE_ANIM_ENABLE, -1);
		}
	}

	public int getAPILevel() {
		// Falls back to level 1 when there is no service.
		if(mBrisatoVRService == null) {
			return 1;
		}
		
		return mBrisatoVRService.getAPILevel();
	}

	/**
	 * get channelName 
	 * @return the channel name, or "" without a service
	 */
	public String getChannel() {
		if(mBrisatoVRService != null) {
			return mBrisatoVRService.getChannel();
		}
		return "";
	 }
	
	public int getFadeEffectsFactor() {
		if(mBrisatoVRService != null) {
			return mBrisatoVRService.getIntValue(BrisatoVRService.NVR_FADE_ANIM_FADE_FACTOR);
		}
		return -1;
	}

	public Gaze getGaze() {
		return gaze;
	}

	public int getInputKey(int key) {
		if(mBrisatoVRService != null) {
			return mBrisatoVRService.getInputKey(key);
		}
		return -1;
	}

	public float[] getNVRConfigArray() {
		if(mBrisatoVRService != null) {
			return mBrisatoVRService.getNVRConfigArray();
		}
		// Returns an empty array rather than null without a service.
		return new float[0];
	}

	public BrisatoVRService getBrisatoVRService() {
		return mBrisatoVRService;
	}

	public CameraSurface getBrisatoVRUILayer() {
		return uiLayer;
	}

	/**
	 * Returns the service's render mode, or RENDERMODE_CONTINUOUSLY when there is no service.
	 */
	public int getRenderMode(int mode) {
		if(mBrisatoVRService != null) {
			return mBrisatoVRService.getRenderMode();
		}
		return RENDERMODE_CONTINUOUSLY;
	}

	public void hideGaze() {
		// In non-NVR texture-point mode the gaze is the view's own quad, so hiding only stops
		// drawGazePoint; otherwise the service hides its own gaze.
		if(!NvrSupport.nvrEnabled && useTexturePoint) {
			showTexturePoint = false;
		} else {
			if(mBrisatoVRService != null) {
				mBrisatoVRService.hideGaze();
			}
		}
		
	}

	public void interceptTrackerReset(boolean intercept) {
		if(mBrisatoVRService != null) {
			if (intercept) {
				mBrisatoVRService.interceptTrackerResetRev();
			} else {
				mBrisatoVRService.resumeTrackerResetRev();
			}
		}
		
	}

	public boolean isAlignLine() {
		if(mBrisatoVRService == null) {
			return false;
		}
		return mBrisatoVRService.isAlignLine();
	}

	public boolean isDetached() {
		return detached;
	}
	
	public boolean isDistortionEnabled() {
		// Defaults to true without a service, unlike the capability queries here that default to
		// false.
		if(mBrisatoVRService == null) {
			return true;
		}
		return mBrisatoVRService.isDistortionEnabled();
	}
	
	public boolean isEnableDTRPolicy() {
		if(mBrisatoVRService != null) {
			return mBrisatoVRService.isEnableDTRPolicy();
		}
		return false;
	}
	
	public boolean isEnableDirectRender() {
		if(mBrisatoVRService != null) {
			return mBrisatoVRService.isEnableDirectRender();
		}
		return false;
	}
	
	public boolean isEnableMultiView() {
		if(mBrisatoVRService != null) {
			return mBrisatoVRService.isEnableMultiView();
		}
		return false;
	}
	
	public boolean isFadeEffectsRunning() {
		return 1 == mBrisatoVRService.getIntValue(BrisatoVRService.NVR_FADE_ANIM_STATUS);
	}
	
	public boolean isShowTexturePoint() {
		return showTexturePoint;
	}
	
	public boolean isSupport6Dof() {
		if(mBrisatoVRService != null) {
			return mBrisatoVRService.isSupport6Dof();
		}
		return false;
	}

	public boolean isSupportDTR() {
		if(mBrisatoVRService != null) {
			return mBrisatoVRService.isSupportDTR();
		}
		return false;
	}

	public boolean isSupportDirectRender() {
		if(mBrisatoVRService != null) {
			return mBrisatoVRService.isSupportDirectRender();
		}
		return false;
	}
	
	public boolean isSupportFadeEffects() {
		if(mBrisatoVRService != null) {
			// Fade effects count as supported only when NVR_FADE_ANIM_ENABLE reads exactly 1.
			return (1 == mBrisatoVRService.getIntValue(BrisatoVRService.NVR_FADE_ANIM_ENABLE));
		}
		return false;
	}
	
	public boolean isSupportMultiView() {
		if(mBrisatoVRService != null) {
			return mBrisatoVRService.isSupportMultiView();
		}
		return false;
	}

	public boolean isSupportMultiView2() {
		if(mBrisatoVRService != null) {
			return mBrisatoVRService.isSupportMultiView2();
		}
		return false;
	}

	public boolean isUseTexturePoint() {
		return useTexturePoint;
	}
	
	public boolean isVideoMode() {
		if(mBrisatoVRService != null) {
			return mBrisatoVRService.isVideoMode();
		}
		return false;
	}

	public void lockTracker() {
		if(mBrisatoVRService != null) {
			mBrisatoVRService.lockTracker();
		}
	}
	
	public void lockTrackerToFront() {
		if(mBrisatoVRService != null) {
			mBrisatoVRService.lockTrackerToFront();
		}
	}
	
	public void notifyVideoFrameUpdate() {
		if(mBrisatoVRService != null) {
			mBrisatoVRService.notifyVideoFrameUpdate();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if(mBrisatoVRService != null) {
			mBrisatoVRService.onAttachWindow();
		}
		detached = false;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if(mBrisatoVRService != null) {
			mBrisatoVRService.onDetachWindow();
		}
		// Clearing rendererSet makes later queueEvent calls run inline and later onResume calls
		// skip GLSurfaceView's resume.
		rendererSet = false;
		if(uiLayer != null) {
			uiLayer.release();
		}
		detached = true;
		
		// The sensors obtained through BrisatoVR are destroyed along with the view.
		SensorBase mSensor = BrisatoVR.getBrisatoSensor(getContext());
		if(mSensor != null) {
			mSensor.destroy();
		}
		BrisatoVR.destroyNVRSensor();
	}

	@Override
	public void onPause() {
		// With direct render enabled the service pauses before the GL thread; otherwise
		// GLSurfaceView pauses first. FPS reporting is switched off on either path and switched
		// back on in onResume.
		boolean result = false;
		
		if(mBrisatoVRService != null) {
			result = mBrisatoVRService.isEnableDirectRender();
		}
		
		Log.d(TAG, "onPause_" + result);
		if(paused) {
			Log.w(TAG, "onPause has executed!!!");
			return;
		}
		
		paused = true;
		resumed = false;
		
		// In NVR mode the tracker is stopped before anything else is paused.
		if(NvrSupport.nvrEnabled) {
			mBrisatoVRService.stopTracker();
		}
		
		if(result) {
			if(mBrisatoVRService != null) {
				mBrisatoVRService.onPause();
				if(mBrisatoVRService.isEnableFPS()) {
					mBrisatoVRService.enableFPS(false);
				}
			}
			
			super.onPause();
			
		} else {
			super.onPause();
			if(mBrisatoVRService != null) {
				mBrisatoVRService.onPause();
				if(mBrisatoVRService.isEnableFPS()) {
					mBrisatoVRService.enableFPS(false);
				}
			} 
		}
		
	}

	@Override
	public void onResume() {
		Log.d(TAG, "onResume");
		if(resumed) {
			Log.w(TAG, "onResume has executed!!!");
			return;
		}
		
		resumed = true;
		paused = false;
		
		// GLSurfaceView's own resume needs the GL thread that setRenderer creates, so it is
		// skipped until a renderer has been set.
		if(rendererSet) {
			super.onResume();
		}
		
		if(mBrisatoVRService != null) {
			mBrisatoVRService.onResume();
			if(mBrisatoVRService.isEnableFPS()) {
				mBrisatoVRService.enableFPS(true);
			}
		}
	}
	
	@Override
	public void queueEvent(Runnable runnable) {
		// Without a renderer there is no GL thread to post to, so the runnable runs immediately on
		// the calling thread.
		if (!rendererSet) {
			runnable.run();
		} else {
			super.queueEvent(runnable);
		}

	}

	public void regHandleNKey(int key) {
		
		if(mBrisatoVRService != null) {
			mBrisatoVRService.regHandleNKey(key);
		} else {
			Log.e(TAG, "regHandleNKey failed, mBrisatoVRService is null ," + key);
		}
	}

	public void registerSensorEventListener(SensorEventListener listener) {
		if(mBrisatoVRService != null) {
			mBrisatoVRService.registerSensorEventListener(listener);
		}
	}
	
	
	@Override
	public void requestRender() {
		// Render requests go to the service rather than to GLSurfaceView.
		if(mBrisatoVRService != null) {
			mBrisatoVRService.requestRender();
		}
	}

	public void selfControllFadeEffects(boolean enable) {
		selfControlFadeEffects = enable;
		
		if(mBrisatoVRService != null) {
			mBrisatoVRService.setIntKeyValue(BrisatoVRService.NVR_FADE_ANIM_SELF_CONTROLL, enable ? 1 : 0);
		}
	}

	public void setAlignLine(boolean enable) {
		if(mBrisatoVRService != null) {
			mBrisatoVRService.setAlignLine(enable);
		}
	}
	
	public void setDirectRenderToScreen(boolean enable) {
		directRenderToScreen = enable;
	}

	public void setDisplayQuality(int quality) {
		if(mBrisatoVRService != null) {
			mBrisatoVRService.setDisplayQuality(quality);
		}
	}

	public void setDistortionEnable(boolean enable) {
		if(mBrisatoVRService != null) {
			mBrisatoVRService.setDistortionEnable(enable);
		}
	}

	public void setEnableDTRPolicy(boolean enable) {
		if(mBrisatoVRService != null) {
			mBrisatoVRService.setEnableDTRPolicy(enable);
		}
	}

	public void setEnableDirectRender(boolean enable) {
		if(mBrisatoVRService != null) {
			mBrisatoVRService.setEnableDirectRender(enable);
		}
	}

	public void setEnableFPS(boolean enable) {
		if(mBrisatoVRService != null) {
			mBrisatoVRService.setEnableFPS(enable);
		}
	}

	public void setEnableMultiView(boolean enable) {
		if(mBrisatoVRService != null) {
			mBrisatoVRService.setEnableMultiView(enable);
			// Updated only when a service exists, so the dispatcher's multi-view choice stays in
			// step with what the service was told.
			multiViewEnabled = enable;
		}
	}

	public void setGameMode(boolean enable) {
		if(mBrisatoVRService != null) {
			mBrisatoVRService.setGameMode(enable);
		}
	}
	
	public void setGazeDistance(float distance) {
		gaze.setDistance(distance);
	}
	
	public void setLowPowerMode(boolean enable) {
		if(mBrisatoVRService != null) {
			mBrisatoVRService.setLowPowerMode(enable);
		}
	}

	public void setNVRConfig(NVRConfig config) {
		if(mBrisatoVRService != null) {
			mBrisatoVRService.setNVRConfig(config);
		}
	}

	public void setNVRGLStateListener(NVRGLStateListener listener) {
		if(mBrisatoVRService != null) {
			mBrisatoVRService.setNVRGLStateListener(listener);
		}
	}

	public void setNVRRenderer(NVRRenderer nvrRenderer) {
		// NVR path: the service wraps the app renderer into a GLSurfaceView Renderer that is
		// installed once, and later calls are ignored. Other path: the multi-view settings are
		// checked, then the app renderer is stored for the dispatcher; a null renderer changes
		// nothing.
		if(NvrSupport.nvrEnabled) {
			if(rendererSet) {
				Log.d(TAG,"useCardboardSDK && hasRender seted");
				return;
			}
			
			if(mBrisatoVRService != null) {
				mBrisatoVRService.setVRView(this);
				Renderer renderer = mBrisatoVRService.setRenderer(nvrRenderer);
				if(renderer != null) {
					super.setRenderer(renderer);
					rendererSet = true;
				}
				
			}
			
		} else {
			if(nvrRenderer != null) {

				// Rejects a multi-view renderer when multi-view is enabled but neither multi-view
				// variant is supported, and rejects any renderer other than NVRStereoRenderer2
				// while multi-view is enabled.
				if(!isSupportMultiView() && !isSupportMultiView2() 
						&& (nvrRenderer instanceof NVRStereoRenderer2) 
						&& (isEnableMultiView())) {
					throw new IllegalArgumentException("\nNVR RENDERER CHECK FAILED: MultiView is NOT SUPPORT but SET A MultiView Renderer!!\n");
				}
				
				if(isEnableMultiView() && !(nvrRenderer instanceof NVRStereoRenderer2)) {
					throw new IllegalArgumentException("\nNVR RENDERER CHECK FAILED: MultiView is ONLY supported by NVRStereoRenderer2 !!\n");
				}
				
				
				renderer = nvrRenderer;
				// GLSurfaceView accepts setRenderer only once, so the dispatcher is installed on
				// the first call and later calls only swap the renderer field it reads.
				if (rendererDispatcher == null) {
					rendererDispatcher = new RendererDispatcher();
					setRenderer(rendererDispatcher);
				}
				rendererSet = true;
			}
		}
	}

	public void setNVRTrackerListener(NVRTrackerListener listener) {
		if(mBrisatoVRService != null) {
			mBrisatoVRService.setNVRTrackerListener(listener);
		}
	}

	public void setOptMode(boolean enable) {
		if(mBrisatoVRService != null) {
			mBrisatoVRService.setOptMode(enable);
		}
	}
	
	@Override
	public void setRenderMode(int mode) {
		// The mode goes to the service; GLSurfaceView's own render mode is left as it was.
		if(mBrisatoVRService != null) {
			mBrisatoVRService.setRenderMode(mode);
		}
	}

	public void setSystemVRMode(int mode) {
		if(mBrisatoVRService != null) {
			mBrisatoVRService.setSystemVRMode(mode);
		}
	}
	
	public void setTrackingMode(TrackerMode mode) {
		// Effective only until more than ten frames have been counted; POSITION is refused when
		// the service reports no 6DoF support.
		if(frameId > 10) {
			Log.e(TAG, "setTrackingMode failed: tracking mode can only be changed when Frame is not Draw !!! ");
			return;
		}
		
		if(mBrisatoVRService != null) {
			if(!mBrisatoVRService.isSupport6Dof() 
					&& mode == TrackerMode.POSITION) {
				Log.e(TAG, "Not support 6dof ,but TrackerMode is POSITION!!! ");
				return;
			}
			
			mBrisatoVRService.setTrackingMode(mode);
		}
	}

	public void setUseTexturePoint(boolean useTexturePoint) {
		this.useTexturePoint = useTexturePoint;
	}

	public void setUseVREngine(boolean use) {
		if(mBrisatoVRService != null) {
			mBrisatoVRService.setUseVREngine(use);
		} else {
			// Without a service, and only in NVR mode, the choice is written to the static
			// NvrSupport.nvrAvailable.
			if(NvrSupport.nvrEnabled) {
				NvrSupport.nvrAvailable = use;
			}
		}
	}

	public boolean showGaze() {
		// In non-NVR texture-point mode the view draws its own gaze, so the service's gaze is
		// hidden to avoid showing two; returns true there, the service's result otherwise, and
		// false without a service.
		boolean flag = true;
		if(mBrisatoVRService != null) {
			if(!NvrSupport.nvrEnabled && useTexturePoint) {
				showTexturePoint = true;
				if(mBrisatoVRService != null) {
					mBrisatoVRService.hideGaze();
				}
			} else {
				flag = mBrisatoVRService.showGaze();
			}
		} else {
			flag = false;
		}
		return flag;
	}

	public void startFadeEffects(int effect, int background) {
		startFadeEffects(effect, background, false);
	}

	public void startFadeEffects(int effect, int background, boolean in) {
		// Ignored with an error log once selfControllFadeEffects(true) has been called.
		if(selfControlFadeEffects) {
			Log.e(TAG, "*******************************\n\n\n Operation failed, Has use selfControllFadeEffects , Please Check it !!!! \n\n\n*******************************");
			return;
		}
		if(mBrisatoVRService != null) {
			// effect, direction flag and background packed into a single value
			int result = effect * 10000;
			// Example: FADE_OUT (1) with in set and background 5 gives 10000 + 10000 + 5 = 20005;
			// FADE_IN (0) with background 3 gives 3, and in has no effect for FADE_IN.
			if(in && effect == FADE_OUT) {
				result += 10000;
			}
			result += background;
			
			mBrisatoVRService.setIntKeyValue(BrisatoVRService.NVR_FADE_ANIM_ENABLE, result);
		}
		
	}

	public boolean startIntent(Intent intent) {
		if(mBrisatoVRService != null) {
			return mBrisatoVRService.startIntent(intent);
		}
		return false;
	}

	public boolean startIntent(String packageName) {
		if(mBrisatoVRService != null) {
			return mBrisatoVRService.startIntent(packageName);
		}
		return false;
	}

	public void startVideoMode() {
		if(mBrisatoVRService != null) {
			mBrisatoVRService.startVideoMode();
		}
	}

	public void stopVideoMode() {
		if(mBrisatoVRService != null) {
			mBrisatoVRService.stopVideoMode();
		}
	}
	
	public void switchSystemVRMode() {
		if(mBrisatoVRService != null) {
			mBrisatoVRService.switchSystemVRMode();
		}
	}
	
	public void unRegisterSensorEventListener(SensorEventListener listener) {
		if(mBrisatoVRService != null) {
			mBrisatoVRService.unRegisterSensorEventListener(listener);
		}
	}

	public void unlockTracker() {
		if(mBrisatoVRService != null) {
			mBrisatoVRService.unlockTracker();
		}
	}
	
	public void updateFadeEffectsFactor(int factor) {
		if(mBrisatoVRService != null) {
			// Clamps the factor to 0..100 before writing it, so 150 becomes 100 and -5 becomes 0.
			if (factor > 100) {
				factor = 100;
			}
			
			if(factor < 0) {
				factor = 0;
			}
			mBrisatoVRService.setIntKeyValue(BrisatoVRService.NVR_FADE_ANIM_FADE_FACTOR, factor);
		}
	}
}
