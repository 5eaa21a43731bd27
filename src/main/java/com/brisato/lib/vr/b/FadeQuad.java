/*
 * Draws a black quad that fills the view, with an alpha set on each call, to fade the scene. The
 * constructor builds vertex, index and color buffers and compiles a shader program, so it must run
 * where GL calls are valid. draw uses the model matrix shared through MatrixStack and pushes and
 * pops it around its own transform. It switches depth testing and blending only for the duration
 * of the draw.
 */
package com.brisato.lib.vr.b;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLES30;

import com.brisato.lib.vr.FrameStats;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public final class FadeQuad
{
	private float width = 1.0f;
	private float height = 1.0f;
	
	public FadeQuad(Context context)
	{
		// Must be set before createColorBuffer runs, because that method sizes its array from this
		// count; the field initializer further down has already run and set it to 0.
		vertexCount = 4;
		
		// With width and height of 1 the corners sit at ±0.5 in X and Y, listed counter-clockwise
		// from top-left.
		final float[] VERTEX_DATA = { // Order of coordinates: X, Y, Z
				-width / 2, height / 2, 0,
				-width / 2, -height / 2, 0,
				width / 2, -height / 2, 0,
				width / 2, height / 2, 0,
		};
		
		ByteBuffer bb = ByteBuffer.allocateDirect(VERTEX_DATA.length * 4);
		bb.order(ByteOrder.nativeOrder());
		positionBuffer = bb.asFloatBuffer();
		positionBuffer.put(VERTEX_DATA);
		positionBuffer.position(0);
		
		ByteBuffer dlb = ByteBuffer.allocateDirect(indices.length * 2);
		dlb.order(ByteOrder.nativeOrder());
		indexBuffer = dlb.asShortBuffer();
		indexBuffer.put(indices).position(0);
		
		createColorBuffer();

		program = FrameStats.createProgram(vertexShaderCode, fragmentShaderCode);
		
		positionLocation = GLES20.glGetAttribLocation(program, "aPosition");
		colorLocation = GLES20.glGetAttribLocation(program,  "a_Color");
		mvpLocation = GLES20.glGetUniformLocation(program, "uMVPMatrix");
		fadeLocation = GLES20.glGetUniformLocation(program, "pFadeFactor");
	}
	/*
	 * color buffer is used for all the vertices
	 */
	private void createColorBuffer()
	{
		// Four RGBA entries per vertex make 16 floats, all opaque black; only the alpha is ever
		// replaced, by the fragment shader.
		final float[] COLOR_DATA = new float[vertexCount * 4];
		for (int i = 0; i < vertexCount; i++)
		{
			COLOR_DATA[4 * i + 0] = 0.0f;
			COLOR_DATA[4 * i + 1] = 0.0f;
			COLOR_DATA[4 * i + 2] = 0.0f;
			COLOR_DATA[4 * i + 3] = 1.0f;
		}
		ByteBuffer bb = ByteBuffer.allocateDirect(COLOR_DATA.length * 4);
		bb.order(ByteOrder.nativeOrder());
		colorBuffer = bb.asFloatBuffer();
		colorBuffer.put(COLOR_DATA);
		colorBuffer.position(0);
	}

	final String vertexShaderCode =
	// This matrix member variable provides a hook to manipulate
	// the coordinates of the objects that use this vertex shader
	"uniform mat4 uMVPMatrix;" +
	"attribute vec3 aPosition;" + "attribute vec4 a_Color;" + "varying vec4 v_Color;"

	+ "void main() " +
	"    {               " +
	"v_Color = a_Color;   " +
	// the matrix must be included as a modifier of gl_Position
	"gl_Position = uMVPMatrix * vec4(aPosition,1); " +
	"}           ";

	/**
	 * A negative fade factor keeps the vertex alpha of 1.0, so the quad is drawn fully black; a
	 * value of 0 or more becomes the output alpha.
	 */
	final String fragmentShaderCode = "precision mediump float; " +
	"varying vec4 v_Color; " + "uniform float pFadeFactor;" +
	"void main()             " +
	"{  gl_FragColor = v_Color;" +
	"if(pFadeFactor>=0.0) { gl_FragColor.w = pFadeFactor; }" +
	"}";

	private int program;
	private int positionLocation;
	private int mvpLocation;
	private int colorLocation;
	private int fadeLocation;

	private FloatBuffer positionBuffer;
	private FloatBuffer colorBuffer;
	private ShortBuffer indexBuffer;

	private int vertexCount = 0;
	
	private short indices[] = {0, 1, 2, 2, 3, 0}; // two triangles

	public final void draw(float fadeFactor)
	{
		MatrixStack.pushMatrix();
		MatrixStack.translate(0, 0, -2);
		// The unit quad becomes 10×10 at z = -2, spanning ±5 in X and Y.
		MatrixStack.scale(10.0f, 10.0f, 1.0f); // make it fullscreen
		// Depth state is read first so it can be restored after the draw; the quad then covers
		// everything without leaving depth testing off.
		boolean isDepthTestOn = GLES30.glIsEnabled(GLES30.GL_DEPTH_TEST);
		if (isDepthTestOn)
			GLES30.glDisable(GLES30.GL_DEPTH_TEST);

		GLES30.glEnable(GLES30.GL_BLEND);
		// With a fade factor of 0.25, each pixel becomes 0.25 × black + 0.75 × the existing color,
		// which darkens the scene by a quarter.
		GLES30.glBlendFunc(GLES30.GL_SRC_ALPHA, GLES30.GL_ONE_MINUS_SRC_ALPHA);
		GLES30.glUseProgram(program);
		GLES30.glUniformMatrix4fv(mvpLocation, 1, false, MatrixStack.getMvpMatrix(), 0);
		GLES30.glVertexAttribPointer(positionLocation, 3, GLES30.GL_FLOAT, false, 12, positionBuffer);
		GLES30.glVertexAttribPointer(colorLocation, 4, GLES30.GL_FLOAT, false, 16, colorBuffer);
		GLES30.glEnableVertexAttribArray(positionLocation);
		GLES30.glEnableVertexAttribArray(colorLocation);
		GLES30.glUniform1f(fadeLocation, fadeFactor);

		GLES30.glDrawElements(GLES20.GL_TRIANGLES, indexBuffer.capacity(), GLES20.GL_UNSIGNED_SHORT, indexBuffer);
		GLES30.glDisable(GLES20.GL_BLEND);

		if (isDepthTestOn)
			GLES30.glEnable(GLES30.GL_DEPTH_TEST);

		MatrixStack.popMatrix();
	}
}
