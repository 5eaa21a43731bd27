/*
 * Renderer that does all drawing on one Java render thread with GLES20. Each frame it reads a head
 * pose, acquires a frame from each eye's FrameBufferSet, renders both eyes into their framebuffers
 * through the stereo renderer, marks those frames ready, and then runs a distortion pass over the
 * ready frames. start and onResume create the thread; onPause and quit end it by clearing isRun
 * and joining, so the thread does not survive a pause.
 */
package com.brisato.lib.vr.engine;

import android.opengl.GLES20;
import android.view.Surface;

import com.brisato.lib.vr.Logger;
import com.brisato.lib.vr.NVRUtils;
import com.brisato.lib.vr.tracker.HeadInfo;

public class EngineSimple
extends BaseRenderer {
    /**
     * Rotated at the start of every frame: the old currentFrame moves to previousFrame and a new
     * slot is created.
     */
    FrameSlot currentFrame;
    FrameSlot previousFrame;
    private RenderThread renderThread;
    
    public EngineSimple(SurfaceRenderer surfaceRenderer) {
        super(surfaceRenderer);
    }
    
    /**
     * Starts a thread only when a surface is set and none is alive; context.onPause is called
     * first in either case.
     */
    public void createRender() {
        if (this.surface != null) {
            this.isRun = true;
            this.context.onPause();
            if (this.renderThread == null || !this.renderThread.isAlive()) {
                this.renderThread = new RenderThread();
                this.renderThread.start();
            }
        }
    }
    
    public void destoryRender() {
        if (this.isRun) {
            // Clearing isRun first lets the thread leave at its next isRun check, at the latest
            // once the current frame ends.
            this.isRun = false;
            this.onVSync(0);
            this.onHalfVSync(0);
            this.onVideoFrameReady();
            if (this.renderThread != null && this.renderThread.isAlive()) {
                try {
                    this.renderThread.join();
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                    // the render thread may still run: keep it, so that no second one starts
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            this.renderThread = null;
        }
    }
    
    @Override
    public int[] getColorBufList() {
        return null;
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // The render thread is fully stopped on pause and recreated in onResume.
        this.destoryRender();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        this.createRender();
    }
    
    @Override
    public void quit() {
        this.destoryRender();
        super.quit();
    }
    
    @Override
    public void setDTRMode(int flag) {
    }
    
    @Override
    public void start(Surface surface) {
        super.start(surface);
        this.createRender();
    }
    
    final class RenderThread extends Thread {
        private EngineSimple owner;
        
        public RenderThread() {
            super("thread-render-simple");
            this.owner = EngineSimple.this;
        }

        @Override
        public final void run() {
            this.owner.initEye();
            // A new distortion renderer is made at every thread start, on the thread that uses it.
            this.owner.distortRenderer = new DistortRenderer(this.owner);
            this.owner.context.tracker.reset();
            FrameSlot2[] eyeFrames = new FrameSlot2[2];
            Logger.info("draw thread started: " + this.owner.isRun);
            while (this.owner.isRun) {
                this.owner.previousFrame = this.owner.currentFrame;
                this.owner.currentFrame = FrameSlot.create();
                this.owner.onFrameState(0);
                HeadInfo trackerInfo = this.owner.context.tracker.getHeadInfo(48000000);
                this.owner.currentFrame.values = trackerInfo.getHeadView();
                System.nanoTime();
                int i = 0;
                while (i < 2) {
                    eyeFrames[i] = this.owner.eyeFramebuffers[i].acquireFrame(this.owner.currentFrame.frameId, trackerInfo);
                    ++i;
                }
                // Both eyes need an acquired frame; otherwise the whole frame is skipped with an
                // error log and the loop tries again.
                if (eyeFrames[0] != null && eyeFrames[1] != null) {
                    NVRUtils.checkGLError("pre frame");
                    i = 0;
                    while(i < 2){
                        // Depth and clear state are set again before each eye, so each eye starts
                        // from the same state whatever the previous eye's drawing left.
                        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
                        GLES20.glDepthFunc(GLES20.GL_LEQUAL);
                        GLES20.glDepthMask(true);
                        GLES20.glDepthRangef(0.0f, 1.0f);
                        GLES20.glClearDepthf(1.0f);
                        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                        this.owner.currentFrame.reset(i);
                        // Each eye renders into its own framebuffer, with a viewport covering that
                        // framebuffer's full size.
                        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.owner.eyeFramebuffers[i].frameBufferId);
                        GLES20.glViewport(0, 0, this.owner.eyeFramebuffers[i].mWidth, this.owner.eyeFramebuffers[i].mHeight);
                        this.owner.eyes[i].setHeadTransform(trackerInfo.getHeadView());
                        this.owner.context.getStereoRenderer().onDrawEye(this.owner.eyes[i]);
                        NVRUtils.checkGLError("draw " + i);
                        ++i;
                    }
                    this.owner.onFinishFrame(this.owner.viewPort);
                    i = 0;
                    while (i < 2) {
                        FrameBufferSet frameBufferSet = this.owner.eyeFramebuffers[i];
                        FrameSlot2 eyeFrame = eyeFrames[i];
                        if (eyeFrame != null) {
                            // inUse and ready change under the set's monitor, the same lock taken
                            // when a ready frame is released below.
                            synchronized (frameBufferSet) {
                                eyeFrame.inUse = false;
                                eyeFrame.ready = true;
                            }
                        }
                        this.owner.currentFrame.arm(i);
                        ++i;
                    }
                    HeadInfo trackerInfo2 = this.owner.context.tracker.getHeadInfo();
                    new HeadInfo(trackerInfo2);
                    FrameSlot2[] readyFrames = new FrameSlot2[2];
                    // A config change is applied here on the render thread, and the flag is
                    // cleared before applying it.
                    if (this.owner.distortConfigChanged) {
                        this.owner.distortConfigChanged = false;
                        this.owner.distortRenderer.setConfig(this.owner.mConfig);
                    }
                    this.owner.distortRenderer.prepareDraw();

                    for (i = 0; i < 2; ++i) {
                        // Only eyes with a ready frame for the current frame id are distorted; an
                        // eye without one is skipped, not waited for.
                        readyFrames[i] = this.owner.eyeFramebuffers[i].findReadyFrame(this.owner.currentFrame.frameId);
                        if (readyFrames[i] == null) continue;
                        this.owner.distortRenderer.bindEye(this.owner.eyes[i]);
                        this.owner.distortRenderer.drawDistorted(readyFrames[i]);
                        synchronized (this.owner.eyeFramebuffers[i]) {
                            readyFrames[i].inUse = false;
                        }
                    }
                    this.owner.onFrameState(1);
                }else{
                    Logger.error("======================= null draw wframe");
                }
                if (!this.owner.isRun) {
                    Logger.error("is run false, stop thread");
                    break;
                }
            }
            // Framebuffers are released on the render thread itself, after its last frame.
            this.owner.releaseFramebuffers();
            Logger.info("draw thread endded");
            return;
        }
    }

}
