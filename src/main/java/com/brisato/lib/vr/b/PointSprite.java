/*
 * Draws one filled circular dot at the origin of the current model space. The constructor compiles
 * the shader program, looks up its locations and fills a position buffer and a color buffer for a
 * single vertex. draw applies the MatrixStack MVP, sets a size in pixels and issues one GL_POINTS
 * draw with depth testing off. setColor changes the RGB channels while alpha stays 1.
 */
package com.brisato.lib.vr.b;

import android.opengl.GLES20;

import com.brisato.lib.vr.FrameStats;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public final class PointSprite
{
	final String vertexShaderCode =
	// This matrix member variable provides a hook to manipulate
	// the coordinates of the objects that use this vertex shader
	"uniform mat4 uMVPMatrix;" +
	"attribute vec3 aPosition;" +
	"uniform float aPointSize;" +
	"attribute vec4 aColor;" +
	"varying vec4 vColor;" +
	"void main() " +
	"    {                  " +
	"vColor = aColor; " +
	"gl_PointSize = aPointSize; " +
	// the matrix must be included as a modifier of gl_Position
	"gl_Position = uMVPMatrix * vec4(aPosition,1); " +
	"}    ";

	/**
	 * Starts as opaque white; only the first three entries are ever changed.
	 */
	private float[] color = new float[]
		{ 1.0f, 1.0f, 1.0f, 1.0f };

	// @formatter:off
	final String fragmentShaderCode = "precision mediump float; "+
	"varying vec4 vColor;" +
	"void main()             " +
	"{ if (length(gl_PointCoord-vec2(0.5,0.5)) > 0.5){ discard; " +
	"     } " +
	"  else { gl_FragColor = vColor; } " +
	"}";
	// @formatter:on

	private int program = -1; // program id
	// Location of vertex in vertex shader
	private int positionLocation = -1;
	
	// Point size in vertex shader
	private int sizeLocation = -1;

	// Location of matrix in vertex shader
	private int mvpLocation = -1;

	// Location of color in vertex shader
	private int colorLocation = -1;

	/**
	 * Allocates a new direct buffer on every call rather than rewriting the old one.
	 */
	private void updateColorBuffer()
	{
		ByteBuffer bb = ByteBuffer.allocateDirect(color.length * 4);
		bb.order(ByteOrder.nativeOrder());
		colorBuffer = bb.asFloatBuffer();
		colorBuffer.put(color);
		colorBuffer.position(0);
	}

	private FloatBuffer positionBuffer;
	private FloatBuffer colorBuffer;

	// Initializes  vertex, color.
	public PointSprite()
	{
		// The shader strings are field initializers, so they are already set when this constructor
		// body compiles them.
		program = FrameStats.createProgram(vertexShaderCode, fragmentShaderCode);
		positionLocation = GLES20.glGetAttribLocation(program, "aPosition");
		colorLocation = GLES20.glGetAttribLocation(program, "aColor");
		mvpLocation = GLES20.glGetUniformLocation(program, "uMVPMatrix");
		sizeLocation = GLES20.glGetUniformLocation(program, "aPointSize");

		final float[] sprite =
		{ 0.0f, 0.0f, 0.0f };

		ByteBuffer bb = ByteBuffer.allocateDirect(sprite.length * 4);
		bb.order(ByteOrder.nativeOrder());
		positionBuffer = bb.asFloatBuffer();
		positionBuffer.put(sprite);
		positionBuffer.position(0);
		updateColorBuffer();
	}

	/**
	 * The fragment shader discards fragments farther than 0.5 from the point's center in
	 * gl_PointCoord, so the square point renders as a disc.
	 */
	public final void draw(float size)
	{
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		GLES20.glDepthFunc(GLES20.GL_ALWAYS);
		GLES20.glDepthMask(false);
		GLES20.glUseProgram(program);
		// Size is scaled by 200 to get pixels: a size of 0.05 gives a 10-pixel point.
		GLES20.glUniform1f(sizeLocation, size * 200);
		GLES20.glUniformMatrix4fv(mvpLocation, 1, false, MatrixStack.getMvpMatrix(), 0);
		GLES20.glVertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT, false, 3, positionBuffer);
		GLES20.glVertexAttribPointer(colorLocation, 4, GLES20.GL_FLOAT, false, 4, colorBuffer);
		GLES20.glEnableVertexAttribArray(positionLocation);
		GLES20.glEnableVertexAttribArray(colorLocation);
		GLES20.glDrawArrays(GLES20.GL_POINTS, 0, 1);
		GLES20.glUseProgram(0);
		// Depth state is restored to fixed values (testing enabled, LEQUAL, writes on), not to
		// what it was before the call.
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		GLES20.glDepthFunc(GLES20.GL_LEQUAL);
		GLES20.glDepthMask(true);
	}

	public final void setColor(float r, float g, float b)
	{
		color[0] = r;
		color[1] = g;
		color[2] = b;
		updateColorBuffer();
	}

}
