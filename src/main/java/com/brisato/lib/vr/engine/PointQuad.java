package com.brisato.lib.vr.engine;

/**
 * One mesh vertex: its screen position and a texture coordinate per colour channel, all null
 * until assigned.
 */
public final class PointQuad {
	Point2f position;
	Point2f uvRed;
	Point2f uvGreen;
	Point2f uvBlue;
}
