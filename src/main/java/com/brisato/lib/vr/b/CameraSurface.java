/*
 * Prepares a target for external image frames: init resets the shared MatrixStack to an identity
 * model and a fixed view, builds a 1×1 quad for external OES textures, and wraps a new OES texture
 * id in a SurfaceTexture and a Surface. release clears the three state flags and releases both
 * wrappers, skipping any that init never created.
 */
package com.brisato.lib.vr.b;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.brisato.lib.vr.NVRUtils;

public final class CameraSurface
{
	private float[] cameraView = new float[16];

	private SurfaceTexture surfaceTexture;
	private int textureId;
	private Surface surface;

	private TextureQuad textureQuad;

	private boolean initialized = false;
	private boolean frameReady = false;

	private float scaleX = 100.0f;
	private float scaleY = 100.0f;

	private boolean cameraReady = false;

	private float cameraZ = -2.0f;
	public final void init(Context context)
	{
		MatrixStack.resetMatrix();
		MatrixStack.setLookAt(0, 0, 0, 0, 0, -1, 0, 1, 0);

		textureQuad = new TextureQuad(context, 1.0f, 1.0f, true);

		textureId = NVRUtils.createOESTextureID();
		surfaceTexture = new SurfaceTexture(textureId);
		surface = new Surface(surfaceTexture);
	}
	public final void release()
	{
		initialized = false;
		cameraReady = false;
		frameReady = false;
		if (surfaceTexture != null)
			surfaceTexture.release();
		if (surface != null)
			surface.release();
	}
}
