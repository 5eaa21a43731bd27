/*
 * Receives the Choreographer frame time, in nanoseconds, from VsyncCallback.
 */
package com.brisato.lib.vr.engine;

public interface VsyncListener {
	public void onVSync(long vsyncCount);
}
