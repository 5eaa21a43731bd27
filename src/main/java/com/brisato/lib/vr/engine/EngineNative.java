/*
 * Renderer that hands frame work to native methods, run on a draw thread plus a high-priority ATW
 * thread. start calls super.start, initialises the native environment with the surface and config,
 * then starts DrawThread. DrawThread sets up two eyes, starts the ATW thread and loops: each frame
 * takes head data from requestDrawLock, draws eye 0 then eye 1 between startDraw and endDraw, and
 * releases the lock. Pausing stops and joins the ATW thread while the draw thread waits on
 * drawLock; destoryRender wakes and joins both, and quit destroys the native environment last.
 */
package com.brisato.lib.vr.engine;

import android.view.Surface;

import com.brisato.lib.vr.Logger;
import com.brisato.lib.vr.NVREye;
import com.brisato.lib.vr.NVRUtils;
import com.brisato.lib.vr.tracker.HeadInfo;

public class EngineNative extends BaseRenderer
{
  private AtwThread atwThread;
  private DrawThread drawThread;
  /**
   * Latest tracker state, created lazily and updated in place by the draw thread each frame from
   * the native head data.
   */
  HeadInfo mHeadInfo;
  private SimpleDrawThread simpleDrawThread;

  public EngineNative(SurfaceRenderer surfaceRenderer)
  {
    super(surfaceRenderer);
  }

  /**
   * A draw thread is started only when a surface is set and none is alive, so repeated calls never
   * run two at once.
   */
  public void createRender(boolean isAsync)
  {
    if (this.surface != null){
      this.isRun = true;
      if (this.drawThread == null || (!this.drawThread.isAlive())){
        this.drawThread = new DrawThread(isAsync);
        this.drawThread.start();
      }
    }
  }

  native void destoryEnv();

  public void destoryRender()
  {
    if (this.isRun){
      // paused is cleared along with isRun because the draw loop continues while either is true;
      // notifyAll below wakes a draw thread blocked in drawLock.wait so it can see both flags and
      // exit.
      this.isRun = false;
      this.paused = false;
      // The ATW thread is asked to stop through native code here, but joined only after the draw
      // thread.
      stopATW();
      onVSync(0L);
      onHalfVSync(0L);
      onVideoFrameReady();
      if (this.drawThread != null && this.drawThread.isAlive()){
        synchronized (this.drawLock){
          this.drawLock.notifyAll();
        }
        try
        {
          this.drawThread.join();
        }
        catch (InterruptedException e)
        {
          e.printStackTrace();
        }
      }
      this.drawThread = null;
      if (this.atwThread != null && this.atwThread.isAlive()){
        try{
          this.atwThread.join();
        }
        catch (InterruptedException e){
          e.printStackTrace();
        }
      }
      this.atwThread = null;
      this.simpleDrawThread = null;
    }
  }

  native void endDraw(int eye);

  @Override
  public int[] getColorBufList()
  {
    return null;
  }

  native int handleATW();

  native void initEnv(Surface surface, float[] config);

  native void onDrawThreadEnd();

  native void onDrawThreadStart();

  @Override
  public void onHalfVSync(long time)
  {
    super.onHalfVSync(time);
  }

  @Override
  public void onPause()
  {
    super.onPause();
    Logger.error("start pause thread");
    // Only the ATW thread is stopped and joined; the draw thread stays alive and parks on drawLock
    // while paused is set.
    stopATW();
    if ((this.atwThread != null) && (this.atwThread.isAlive())){
      try{
        this.atwThread.join();
      }
      catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
    Logger.error("render thread stopped");
    this.atwThread = null;
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  native void onScreenRenderStart();

  native void onSimpleThreadEnd();

  native void onSimpleThreadStart();

  @Override
  public void onVSync(long time)
  {
    super.onVSync(time);
    onVSyncNative(time);
  }

  native void onVSyncNative(long time);

  /**
   * Builds eyes 0 and 1 on mConfig, each with a framebuffer set sized from the config resolution
   * truncated to int, so 1024.9 becomes 1024.
   */
  final void initEyes(){
    this.eyes = new NVREye[2];
    this.eyeFramebuffers = new FrameBufferSet[2];
    for (int i = 0;i<2;i++)
    {
      this.eyes[i] = new NVREye(i);
      this.eyes[i].setConfig(this.mConfig);
      this.eyeFramebuffers[i] = new FrameBufferSet((int)this.mConfig.eye_fb_res_x, (int)this.mConfig.eye_fb_res_y);
    }
  }

  /**
   * Called by the draw thread at its start and after a pause wakes it; the guards stop a second
   * ATW thread while one is alive or after rendering has stopped.
   */
  final void startAtwThread(){
    if ((this.surface != null) && (this.isRun) && ((this.atwThread == null) || (!this.atwThread.isAlive()))){
      Logger.verbose("start render thread");
      this.atwThread = new AtwThread();
      this.atwThread.start();
    }
  }

  @Override
  public void quit()
  {
    // Threads are joined before super.quit, and the native environment is destroyed only after
    // they have ended.
    destoryRender();
    super.quit();
    destoryEnv();
  }

  native void releaseDrawLock();

  native float[] requestDrawLock();

  native void requestScreenRender(int paramInt);

  @Override
  public void setDTRMode(int flag)
  {
  }

  @Override
  public void setEnableDistortion(boolean enable)
  {
    super.setEnableDistortion(enable);
    setEnableDistortionNative(enable);
  }

  native void setEnableDistortionNative(boolean enable);

  @Override
  public void setEnablePoint(boolean enable)
  {
    super.setEnablePoint(enable);
    setEnablePointNative(enable);
  }

  native void setEnablePointNative(boolean enable);

  @Override
  public void setEnableTimewarp(boolean enable)
  {
    super.setEnableTimewarp(enable);
  }

  native void setEnableTimewarpNative(boolean enable);

  public native void setPointOffset(float offset);

  @Override
  public void start(Surface surface)
  {
    super.start(surface);
    // initEnv runs on the calling thread before the draw thread starts, so the environment exists
    // when onDrawThreadStart is called.
    initEnv(this.surface, this.mConfig.getNativeData());
    createRender(true);
  }

  native void startDistortion();

  native void startDraw(int eye);

  native void stopATW();

  final class AtwThread extends Thread{
    private EngineNative owner;

    public AtwThread(){
      super("thread-screen");
      owner = EngineNative.this;
      // run only blocks in native handleATW until it returns and ignores its result.
      setPriority(Thread.MAX_PRIORITY);
    }

    @Override
    public final void run(){
      Logger.verbose("thread atw start");
      owner.handleATW();
      Logger.verbose("thread atw end");
    }
  }

  final class DrawThread extends Thread{
    private EngineNative owner;
    private boolean isAsync = false;

    public DrawThread(boolean isAsync){
      super("thread-draw");
      this.owner = EngineNative.this;
      this.isAsync = isAsync;
    }

    @Override
    public final void run(){
      int i;
      float[] headView;
      // If the surface is gone when the thread starts, it ends without setting up eyes or calling
      // the native start and end hooks.
      if (owner.surface != null)
      {
        owner.initEyes();
        owner.onDrawThreadStart();
        owner.context.tracker.reset();
        owner.startAtwThread();
        // The loop keeps going while paused even when isRun is false, so the thread exits only
        // once both flags are clear.
        while ((owner.isRun) || (owner.paused)){
          // paused is checked again after each wake, so a stray wake keeps waiting; a wake while
          // running restarts the ATW thread and sleeps 16 ms, still holding drawLock.
          while(owner.paused){
            Logger.verbose("draw thread pause");
            synchronized (owner.drawLock)
            {
              try
              {
                owner.drawLock.wait();
              }
              catch (InterruptedException e)
              {
                e.printStackTrace();
              }
              if(owner.isRun){
                owner.startAtwThread();
                try
                {
                  sleep(16L);
                }
                catch (InterruptedException e) {
                  e.printStackTrace();
                }
              }
            }
          }
          owner.onFrameState(0);
          headView = owner.requestDrawLock();
          // A null head view skips drawing for this pass; the loop does not exit and asks again.
          if (headView == null){
            Logger.debug("request return null, break draw thread");
          }else{
            if (owner.mHeadInfo == null)
              owner.mHeadInfo = new HeadInfo();
            owner.mHeadInfo.updateTrackerInfoM(headView);
            // Both eyes take their transform from this one per-frame copy.
            HeadInfo headInfo = new HeadInfo(owner.mHeadInfo);
            i = 0;
            while(true){
              // After both eyes the frame is finished and the lock released before the state goes
              // to 1, pairing the onFrameState(0) at the top.
              if (i>=2){
                owner.onFinishFrame(owner.viewPort);
                owner.releaseDrawLock();
                owner.onFrameState(1);
                break;
              }
              owner.eyes[i].setHeadTransform(headInfo.getHeadView());
              owner.startDraw(i);
              owner.context.getStereoRenderer().onDrawEye(owner.eyes[i]);
              owner.endDraw(i);
              NVRUtils.checkGLError("draw "+i);
              i++;
            }
          }
        }
        owner.onDrawThreadEnd();
        Logger.verbose("draw thread endded");
      }
    }
  }

  final class SimpleDrawThread extends Thread{
    private EngineNative owner;

    @Override
    public final void run(){
      owner.initEyes();
      owner.onSimpleThreadStart();
      // Unlike DrawThread, this loop draws eye 1 then eye 0 without the stereo renderer, checks
      // isRun before, during and after each frame, and ends each frame with startDistortion.
      while (owner.isRun){
        while (owner.paused){
          synchronized (owner.drawLock){
            try{
              owner.drawLock.wait();
            }
            catch (InterruptedException e)
            {
              e.printStackTrace();
            }
          }
        }
        float[] headView;
        if (!owner.isRun){
          Logger.verbose("draw pause run false");
          break;
        }
        owner.onFrameState(0);
        headView = owner.requestDrawLock();
        NVRUtils.checkGLError("request lock");
        if (owner.mHeadInfo == null){
          owner.mHeadInfo = new HeadInfo();
        }
        owner.mHeadInfo.updateTrackerInfoM(headView);
        HeadInfo headInfo = new HeadInfo(owner.mHeadInfo);
        NVRUtils.checkGLError("on pre frame");
        for (int id = 1; id >= 0; id--){
          if (!owner.isRun){
            Logger.error("is run false, stop thread");
            break;
          }
          owner.eyes[id].setHeadTransform(headInfo.getHeadView());
          owner.startDraw(id);
          NVRUtils.checkGLError("start draw");
          owner.endDraw(id);
          NVRUtils.checkGLError("draw " + id);
        }
        owner.onFinishFrame(owner.viewPort);
        owner.releaseDrawLock();
        owner.onFrameState(1);
        if (!owner.isRun){
          Logger.error("is run false, stop thread");
          break;
        }
        owner.startDistortion();
      }
      owner.onSimpleThreadEnd();
      Logger.info("draw thread endded");
    }
  }
}
