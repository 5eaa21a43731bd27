/*
 * Holds the activity, platform, stereo renderer and tracker behind getters and reacts to surface
 * holder events; its GL renderer and vsync callbacks do nothing beyond logging. surfaceCreated
 * clears the destroyed flag. surfaceChanged stores the Surface and, for a landscape size, starts a
 * ConfigThread that waits on mConfigLock. surfaceDestroyed stops the tracker, sets destroyed and
 * drops the Surface.
 */
package com.brisato.lib.vr.engine;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.brisato.lib.vr.Logger;
import com.brisato.lib.vr.NVRStereoRenderer;
import com.brisato.lib.vr.NVRUtils;
import com.brisato.lib.vr.Platform;
import com.brisato.lib.vr.tracker.TrackerBase;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public final class SurfaceRenderer  implements GLSurfaceView.Renderer,SurfaceHolder.Callback, VsyncListener{
		
	/**
	 * Set by surfaceDestroyed and cleared by surfaceCreated; while it is set, surfaceChanged
	 * returns at once.
	 */
	boolean destroyed;
	/**
	 * Lock each ConfigThread waits to acquire.
	 */
	Object mConfigLock = new Object();
		
	private Surface surface;
	private final Activity activity;
	private final Platform platform;
	private final NVRStereoRenderer stereoRenderer;
	/**
	 * The head tracker that the engines draw with.
	 */
	final TrackerBase tracker;

	public SurfaceRenderer(Activity activity, Platform platform, NVRStereoRenderer stereoRenderer, TrackerBase tracker){
		this.activity = activity;
		this.platform = platform;
		this.stereoRenderer = stereoRenderer;
		this.tracker = tracker;
	}

	/**
	 * 1 on the vendor's VR OS, else 0.
	 */
	static int initEnv(){
		return NVRUtils.isBrisatoOS() ? 1 : 0;
	}

	public final Activity getActivity(){
		return activity;
	}

	public final Platform getPlatform(){
		return platform;
	}

	public final NVRStereoRenderer getStereoRenderer(){
		return stereoRenderer;
	}
	
	public static int getDefaultFlags(){
		return 0;
	}
	
	public final void onPause(){		
	}
	
	public final void onDrawFrame(GL10 glContext){
	}
	
	public final void onSurfaceChanged(GL10 glContext, int width, int height){
		Log.e("test", "######################## on surface changed: " + width + ", " + height);
	}
	
	public final void onSurfaceCreated(GL10 glContext, EGLConfig config){

	}
	
	public final void onVSync(long lastVsyncTime){	
	}
	
	@Override
	public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if(destroyed) return;
		Log.e("test", "===================== on surface changed: " + width + ", " + height);
		destroyed = false;
		surface = holder.getSurface();

		// Only a landscape size starts a thread: 1920x1080 starts one, while 1080x1920 or a square
		// size does not. Each qualifying change starts another thread.
		if(width > height){
			ConfigThread thread = new ConfigThread(this);
			thread.start();
		}
	}
	
	@Override
	public final void surfaceCreated(SurfaceHolder holder) {
		destroyed = false;
	}
	
	@Override
	public final void surfaceDestroyed(SurfaceHolder holder) {
		TrackerBase trackerCopy = tracker;
		Logger.info("quit surface: "+trackerCopy);
				
		// The tracker is stopped before the flag is set and the Surface reference dropped.
		if(trackerCopy!= null){
			trackerCopy.onStop();
		}
		
		destroyed = true;
		Logger.verbose("start quit");
		Log.v("test", "start quit");
		surface = null;
	}
}
