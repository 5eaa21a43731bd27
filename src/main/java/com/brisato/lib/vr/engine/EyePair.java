/*
 * Holds one TrackingState per eye, both created on construction.
 */
package com.brisato.lib.vr.engine;

public final class EyePair {
	TrackingState left;
	TrackingState right;
	
	public EyePair(){
		left = new TrackingState();
		right = new TrackingState();		
	}	
}
