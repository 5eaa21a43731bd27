/*
 * Mutable float x, y pair for positions and texture coordinates.
 */
package com.brisato.lib.vr.engine;

public final class Point2f {
	float x;
	float y;
	
	public Point2f(float x,float y){
		this.x = x;
		this.y = y;
	}
}
