package com.brisato.lib.vr.engine;

/**
 * Four corner points, all null until assigned.
 */
public final class PointQuad {
	Point2f topLeft;
	Point2f topRight;
	Point2f bottomLeft;
	Point2f bottomRight;
}
