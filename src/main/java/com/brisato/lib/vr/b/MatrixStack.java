/*
 * Keeps one global set of projection, view, model, rotation and base matrices in static fields and
 * combines them for the renderers. getMvpMatrix returns projection × view × model, while getMatrix
 * uses base × model in place of view × model and can apply rotation too. Both return the same
 * shared array, which the next call overwrites. pushMatrix and popMatrix save and restore only the
 * model matrix.
 */
package com.brisato.lib.vr.b;

import android.opengl.Matrix;

import java.nio.ByteBuffer;

@SuppressWarnings("unused")
public final class MatrixStack
{
	private static float[] projectionMatrix = new float[16];
	private static float[] viewMatrix = new float[16]; 
	private static float[] modelMatrix = new float[16]; 
	private static float[] rotationMatrix = new float[16]; 
	/**
	 * Ten save slots; because stackDepth starts at -1, an eleventh nested push, or a pop without a
	 * push, indexes out of bounds.
	 */
	private static float[][] matrixStack = new float[10][16];
	private static int stackDepth = -1;
	static
	{
		// direct buffer allocated once and never used
		ByteBuffer.allocateDirect(12);
	}
	private static float[] baseMatrix  = new float[16];
	private static float[] resultMatrix = new float[16]; 
	/**
	 * Holds the partial product, since multiplyMM leaves a result that overlaps an input undefined.
	 */
	private static float[] productMatrix = new float[16];

	public static float[] getMvpMatrix()
	{
		Matrix.multiplyMM(productMatrix, 0, viewMatrix, 0, modelMatrix, 0);
		Matrix.multiplyMM(resultMatrix, 0, projectionMatrix, 0, productMatrix, 0);
		return resultMatrix;
	}

	public static void setLookAt(float x1,float y1,float z1,
			                     float eyeX, float eyeY, float eyeZ, float upX, float upY, float upZ)
	{
		// The view is always an eye at the origin looking toward -Z with +Y up; none of the
		// parameters affect it.
		Matrix.setLookAtM(viewMatrix, 0, 0, 0, 0, 0, 0, -1, 0, 1, 0);
	}

	public static void setProjectionMatrix(float[] mat)
	{
		// Stores the caller's array itself, so later edits to it show through in the combined
		// matrices.
		projectionMatrix = mat;
	}

	public static float[] getMatrix(boolean applyRotation)
	{
		Matrix.multiplyMM(productMatrix, 0, baseMatrix, 0, modelMatrix, 0);
		if (applyRotation)
		{
			Matrix.multiplyMM(resultMatrix, 0, rotationMatrix, 0, productMatrix, 0);
			System.arraycopy(resultMatrix, 0, productMatrix, 0, 16);
		}
		Matrix.multiplyMM(resultMatrix, 0, projectionMatrix, 0, productMatrix, 0);
		return resultMatrix;
	}

	public static void setBaseMatrix(float[] matrix)
	{
		baseMatrix = matrix;
	}

	public static void scale(float mx, float my, float mz)
	{
		// The Z factor is fixed at 1.0, so mz has no effect.
		Matrix.scaleM(modelMatrix, 0, mx, my, 1.0f);
	}
	
	public static void translate(float x, float y, float z)
	{
		Matrix.translateM(modelMatrix, 0, x, y, z);
	}
	
	public static void resetMatrix()
	{
		Matrix.setIdentityM(rotationMatrix, 0);
		// A rotation of 0 degrees yields the identity, so both model and rotation start as
		// identity while view and projection are left untouched.
		Matrix.setRotateM(modelMatrix, 0, 0, 1, 0, 0);
	}

	public static void pushMatrix()
	{
		stackDepth++;
		for (int i =0; i < 16; i++)
			matrixStack[stackDepth][i] = modelMatrix[i];
	}

	public static void popMatrix()
	{
		for (int i =0; i < 16; i++)
			modelMatrix[i] = matrixStack[stackDepth][i];
		stackDepth--;
	}

	public static float[] getViewMatrix()
	{
		return viewMatrix;
	}


}
