/*
 * Draws a flat rectangle textured from either a regular 2D texture or an external OES texture; the
 * choice is fixed at construction by which fragment shader gets compiled. The constructor lays out
 * four corner vertices, six indices and matching texture coordinates in direct buffers, then
 * compiles the program and looks up its locations. draw takes its transform from MatrixStack,
 * binds the given texture to unit 0 and draws two triangles. It turns blending on only for the
 * external case.
 */
package com.brisato.lib.vr.b;

import android.content.Context;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.brisato.lib.vr.FrameStats;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public final class TextureQuad
{
	private boolean useExternalTexture = false;
	private float width = 1.0f;
	private float height = 1.0f;

	public TextureQuad(Context context, float width, float height)
	{
		// The width and height arguments are not passed on; this always builds a 1×1 quad for a
		// regular 2D texture.
		this(context, 1.0f, 1.0f, false);
	}

	public TextureQuad(Context context, float width, float height, boolean useExternalTexture)
	{
		this.useExternalTexture = useExternalTexture;
		this.width = width;
		this.height = height;
		// Must be set before create runs, because the texture coordinate array is sized from it.
		vertexCount = 4;
		
		// A width of 2 and a height of 1 give corners at x = ±1 and y = ±0.5, counter-clockwise
		// from top-left.
		final float[] VERTEX_DATA = {
				-this.width / 2.0f, this.height / 2.0f, 0.0f,
				-this.width / 2.0f, -this.height / 2.0f, 0.0f,
				this.width / 2, -this.height / 2.0f, 0.0f,
				this.width / 2, this.height / 2.0f, 0.0f,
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

		create(true);

		program = FrameStats.createProgram(vertexShaderCode, this.useExternalTexture ? fragmentShaderCode
				: fragmentShaderCodeFlat);

		positionLocation = GLES20.glGetAttribLocation(program, "aPosition");
		texCoordLocation = GLES20.glGetAttribLocation(program, "aTexCoor");
		mvpLocation = GLES20.glGetUniformLocation(program, "uMVPMatrix");
		alphaLocation = GLES20.glGetUniformLocation(program, "uAlpha");
	}

	private void create(boolean show)
	{
		createTexCoordBuffer(show);
	}

	final String vertexShaderCode =
	// This matrix member variable provides a hook to manipulate
	// the coordinates of the objects that use this vertex shader
	"uniform mat4 uMVPMatrix;" +
	"attribute vec3 aPosition;" + "attribute vec2 aTexCoor;" + "varying vec2 vTextureCoord;" + "void main() " +
	"    {                  " +
	// the matrix must be included as a modifier of gl_Position
	"gl_Position = uMVPMatrix * vec4(aPosition,1);" +
	"    vTextureCoord = aTexCoor;}           ";

	// For regular 2D textures
	final String fragmentShaderCodeFlat = "precision mediump float; " + "varying vec2 vTextureCoord; " +
	"uniform sampler2D sTexture; " + "uniform float uAlpha; " +
	"void main() " +
	"            {" +
	"            vec4 bcolor = texture2D(sTexture, vTextureCoord); " +
	"float temp = bcolor.a; bcolor.a = temp * uAlpha; " +
	"gl_FragColor = bcolor; }";

	// For external OES textures
	final String fragmentShaderCode = "#extension GL_OES_EGL_image_external : require\n precision mediump float; " +
	"varying vec2 vTextureCoord; " + "uniform samplerExternalOES sTexture; " +
	"uniform float uAlpha; " +
	"void main() " +
	"            {" +
	"            vec4 bcolor = texture2D(sTexture, vTextureCoord); " +
	"float temp = bcolor.a; bcolor.a = temp * uAlpha; " +
	"gl_FragColor = bcolor; }";

	private int program;
	private int positionLocation;
	private int texCoordLocation;
	private int mvpLocation;
	private int alphaLocation;

	private FloatBuffer positionBuffer;
	private FloatBuffer texCoordBuffer;

	private ShortBuffer indexBuffer;

	private int vertexCount = 0;
	private short indices[] = {0, 1, 2, 2, 3, 0 };

	// Initializes the texture coordinates.
	private void createTexCoordBuffer(boolean show)
	{
		// Maps top-left to (0,0), bottom-left to (0,1), bottom-right to (1,1) and top-right to
		// (1,0), so t grows downward; with vertexCount 4 the array holds exactly these 8 floats.
		final float[] TEXCOORD_DATA = new float[2 * vertexCount];
		TEXCOORD_DATA[0] = 0.0f;
		TEXCOORD_DATA[1] = 0.0f;
		TEXCOORD_DATA[2] = 0.0f;
		TEXCOORD_DATA[3] = 1.0f;
		TEXCOORD_DATA[4] = 1.0f;
		TEXCOORD_DATA[5] = 1.0f;
		TEXCOORD_DATA[6] = 1.0f;
		TEXCOORD_DATA[7] = 0.0f;
		ByteBuffer bb3 = ByteBuffer.allocateDirect(TEXCOORD_DATA.length * 4);
		bb3.order(ByteOrder.nativeOrder());
		texCoordBuffer = bb3.asFloatBuffer();
		texCoordBuffer.put(TEXCOORD_DATA);
		texCoordBuffer.position(0);
	}

	public final void draw(int glTexture, boolean invert, boolean marker)
	{
		GLES20.glUseProgram(program);
		// The alpha multiplier is fixed at 1.0, so texel alpha passes through unchanged.
		GLES20.glUniform1f(alphaLocation, 1.0f);
		// When marker is true this uses projection × view × model; otherwise invert decides
		// whether the rotation matrix is applied on top of base × model.
		GLES20.glUniformMatrix4fv(mvpLocation, 1, false, marker ? MatrixStack.getMvpMatrix() : MatrixStack.getMatrix(invert), 0);
		GLES20.glVertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT, false, 12, positionBuffer);
		GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 8, texCoordBuffer);
		GLES20.glEnableVertexAttribArray(positionLocation);
		GLES20.glEnableVertexAttribArray(texCoordLocation);
		// sTexture is never set, so it keeps the GLSL default of 0 and samples unit 0.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		if (useExternalTexture)
		{
			GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, glTexture);
			GLES20.glEnable(GLES20.GL_BLEND);
			GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		}
		else
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, glTexture);

		// indexBuffer holds 6 indices, which draw the quad as two triangles.
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexBuffer.capacity(), GLES20.GL_UNSIGNED_SHORT, indexBuffer);

		// Only the external path unbinds its texture and disables blending; the 2D path leaves its
		// texture bound.
		if (useExternalTexture)
		{
			GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
			GLES20.glDisable(GLES20.GL_BLEND);

		}
		
	}
}
