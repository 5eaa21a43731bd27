package com.brisato.lib.vr.engine;

/**
 * One eye's distortion: a filter of coefficients per colour channel, the lens centre, the mesh
 * centre and the mesh scale. lensCenter and meshCenter stay null until assigned; only the three
 * filters are allocated here.
 */
final class TrackingState {
	public FloatParams filterRed;
	public FloatParams filterGreen;
	public FloatParams filterBlue;
	public Point2f lensCenter;
	public Point2f meshCenter;
	public float ratio;
	
	public TrackingState(){
		filterRed = new FloatParams();
		filterGreen = new FloatParams();
		filterBlue = new FloatParams();
	}
}
