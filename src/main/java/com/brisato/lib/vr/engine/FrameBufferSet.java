/*
 * Manages three offscreen render slots, each a colour texture paired with a depth renderbuffer,
 * attached in turn to one shared framebuffer object. The five-argument constructor creates the GL
 * objects and needs a current GL context on its thread; the two-argument one records the size
 * only, leaving frames and renderBuffers null. acquireFrame claims the free slot with the lowest
 * frameId and binds it as the render target. findReadyFrame claims a ready slot nearest a target
 * frame. Both choose and mark a slot under the instance lock, so concurrent callers cannot claim
 * the same free slot.
 */
package com.brisato.lib.vr.engine;

import android.opengl.GLES20;
import android.os.Build;

import com.brisato.lib.vr.NVRUtils;
import com.brisato.lib.vr.Logger;
import com.brisato.lib.vr.tracker.HeadInfo;

final class FrameBufferSet{
	
	/**
	 * Slot i pairs frames[i] with renderBuffers[i]; acquireFrame attaches both together.
	 */
	FrameSlot2[] frames;
	public int frameBufferId = -1;
	int[] renderBuffers;
	int mWidth;
	int mHeight;
	private int renderMode;
	
	private native void s();
	
	private native void a(int width,int height,int renderMode);
	
	private native void b(int texture,int renderMode);
	
	public FrameBufferSet(int width,int height){
		mWidth = width;
		mHeight = height;
	}
	
	public FrameBufferSet(int width,int height,int renderMode,int nativeHandler,boolean videoEncodeMode){
		mWidth = width;
		mHeight = height;
		this.renderMode = renderMode;
		
		frames = new FrameSlot2[3];
		
		// Above KitKat the native s() runs before any buffer is made, and a() allocates each
		// renderbuffer's storage using renderMode; on KitKat and below each gets a plain 16-bit
		// depth store of width x height.
		if(NVRUtils.getAndroidVersion() > Build.VERSION_CODES.KITKAT){
			s();
		}
		
		renderBuffers = new int[3];
		
		GLES20.glGenRenderbuffers(3,renderBuffers,0);
		Logger.verbose("frame buffer init");
		
		for(int i=0;i<renderBuffers.length;i++){
			GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER,renderBuffers[i]);
			
			if(NVRUtils.getAndroidVersion() <= Build.VERSION_CODES.KITKAT){
				GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER,GLES20.GL_DEPTH_COMPONENT16,width,height);
			}else{
				a(width,height,renderMode);
			}
			
			GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER,0);
		}
				
		int[] textures = new int[3];
		GLES20.glGenTextures(textures.length,textures,0);
		for(int i=0;i<textures.length;i++){
			frames[i] = new FrameSlot2();
			frames[i].textureId = textures[i];
			// New slots are free, not ready and have frameId 0, so the first acquireFrame takes
			// index 2, the last of three equal ids under its <= test.
			frames[i].inUse = false;
			frames[i].ready = false;
			
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,textures[i]);
			// A null pixel pointer allocates width x height RGBA storage without uploading data;
			// linear filtering and edge clamping keep sampling inside the image.
			GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D,0,GLES20.GL_RGBA,width,height,0,GLES20.GL_RGBA,GLES20.GL_UNSIGNED_BYTE,null);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_S,GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_T,GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,0);
			
			NVRUtils.checkGLError("init buffer: false");
		}
		
		int[] buffers = new int[1];
		GLES20.glGenFramebuffers(1,buffers,0);
		frameBufferId = buffers[0];
		Logger.verbose("frame buffer init end");
	}
	
	public final FrameSlot2 acquireFrame(long frameId, HeadInfo head){
		
		synchronized (this) {
			// The <= test picks the free slot with the smallest frameId, taking the highest index
			// on ties; free ids {5, 3, 3} give idx 2.
			long oldestFrameId = Long.MAX_VALUE;
			int idx = -1;
			for(int i=0;i<frames.length;i++){
				if(frames[i].inUse == false && frames[i].frameId <= oldestFrameId){
					idx = i;
					oldestFrameId = frames[i].frameId;	
				}
			}
			
			// When all three slots are in use the caller gets null.
			if(idx < 0){
				return null;
			}
			// Claiming clears ready, so findReadyFrame skips this slot until its ready flag is set
			// again.
			frames[idx].frameId = frameId;
			frames[idx].inUse = true;
			frames[idx].ready = false;
			
			head.getHeadView();
			
			int targetId = frames[idx].textureId;
			
			int renderBufId = renderBuffers[idx];
			// The slot's texture (through b() above KitKat) and its own depth buffer go onto the
			// shared framebuffer, which is then unbound so later GL calls target the default
			// framebuffer.
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER,frameBufferId);
			
			if(NVRUtils.getAndroidVersion() <= Build.VERSION_CODES.KITKAT){
				GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER,GLES20.GL_COLOR_ATTACHMENT0,GLES20.GL_TEXTURE_2D,targetId,0);
			}else{
				b(targetId,renderMode);
			}
			
			GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER,GLES20.GL_DEPTH_ATTACHMENT,GLES20.GL_RENDERBUFFER,renderBufId);
			
			GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
			return frames[idx];
		}
	}
	
	public final FrameSlot2 findReadyFrame(long target){
		synchronized(this){
			// An exact frameId match wins at once; otherwise the smallest target - frameId wins,
			// and that is negative for slots newer than target. Example: target 10, ready ids {8,
			// 12} give diffs 2 and -2, so the slot holding 12 is returned. Slots 99999 or more
			// behind target are never chosen.
			long curDiff = 99999;
			int idx = -1;
			for(int i=0;i<frames.length;i++){
				if(frames[i].ready && !frames[i].inUse){
					long diff = target - frames[i].frameId;
					if(diff == 0){
						idx = i;
						break;
					}
					
					if(diff < curDiff){
						curDiff = diff;
						idx = i;
					}					
				}
			}
			
			if(idx < 0){
				return null;
			}
			
			// Marking the slot in use keeps both methods from handing it out again while it is
			// held.
			frames[idx].inUse = true;			
			return frames[idx];
		}
	}
}
