/*
 * Starts a thread that blocks until the renderer's mConfigLock is free, then ends.
 */
package com.brisato.lib.vr.engine;

final class ConfigThread extends Thread{
	private SurfaceRenderer renderer;
	
	ConfigThread(SurfaceRenderer renderer){
		super();
		this.renderer = renderer;
	}
	
	public final void run() {
		synchronized(renderer.mConfigLock){
		}
	}
}
