/*
 * Forwards each Choreographer frame time to the listener and, while isRun is set, reposts itself
 * so it fires every frame. start sets the flag and posts; quit clears it, removes the pending
 * callback and wakes threads waiting on lock.
 */
package com.brisato.lib.vr.engine;

import android.view.Choreographer;

public final class VsyncCallback implements Choreographer.FrameCallback{
	boolean isRun;
	private final Object lock = new Object();
	private Choreographer choreographer;
	
	private VsyncListener listener;
	
	public VsyncCallback(VsyncListener listener){
		isRun = false;
		choreographer = Choreographer.getInstance();
		this.listener = listener;
	}
	
	public final void doFrame(long frameTimeNanos) {
		if(listener != null){
			listener.onVSync(frameTimeNanos);
		}
		
		System.currentTimeMillis();
		if(isRun){
			choreographer.removeFrameCallback(this);
			choreographer.postFrameCallback(this);
		}
	}	
	
	public final void quit(){
		isRun = false;
		choreographer.removeFrameCallback(this);
		
		synchronized(lock){
			lock.notifyAll();
		}
	}
	
	public final void start(){
		isRun = true;
		// Removing first keeps a repeated start from queueing the callback twice.
		choreographer.removeFrameCallback(this);
		choreographer.postFrameCallback(this);
	}
	
}
