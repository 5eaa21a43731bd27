/*
 * Forwards lock, unlock and reset to native methods with the stored nativeHandler; each public
 * call does nothing while that handle is 0.
 */
package com.brisato.lib.vr.engine;

public final class TrackerController {
	private long nativeHandler;
	
	private native void lockTracker(long handler);
	private native void unlockTracker(long handler);
	private native void resetTracker(long handler);
	
	public final void lockTracker(){
		if(nativeHandler != 0){
			lockTracker(nativeHandler);
		}
	}
	
	public final void unlockTracker(){
		if(nativeHandler != 0){
			unlockTracker(nativeHandler);
		}
	}
	
	public final void resetTracker(){
		if(nativeHandler != 0){
			resetTracker(nativeHandler);
		}
	}
}
