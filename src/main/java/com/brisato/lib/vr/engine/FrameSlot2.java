/*
 * Per-slot state: GL texture id, frame number, in-use and ready flags.
 */
package com.brisato.lib.vr.engine;

public final class FrameSlot2 {
	
	int textureId;
	long frameId;
	boolean inUse;
	boolean ready;
}
