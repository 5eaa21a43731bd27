package com.brisato.lib.vr.engine;

/**
 * pointA and pointB stay null until assigned; only the three filters are allocated here.
 */
final class TrackingState {
	public FloatParams filterA;
	public FloatParams filterB;
	public FloatParams filterC;
	public Point2f pointA;
	public Point2f pointB;
	public float ratio;
	
	public TrackingState(){
		filterA = new FloatParams();
		filterB = new FloatParams();
		filterC = new FloatParams();
	}
}
