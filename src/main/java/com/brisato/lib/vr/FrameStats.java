/*
 * Collects per-eye and per-frame rendering counters and reports a frames-per-second figure to the
 * service once a second. Render code calls markRenderStart/markRenderEnd with an eye index of 0 or
 * 1, plus countSubmit, onFrame, countFpsFrame and the lock counters. startStats launches an
 * FpsThread that wakes every second, takes and zeroes fpsCounter under the shared lock, divides by
 * the elapsed wall time, sends the result to the service, logs it and zeroes the other counters.
 * Only some counters are updated under the lock. The two static helpers build GLES shaders and
 * programs and return 0 on any failure.
 */
package com.brisato.lib.vr;

import android.opengl.GLES20;
import android.util.Log;

public class FrameStats
{
  private BrisatoVRService service;
  private FpsThread statThread;
  /**
   * One flag per eye. onFrame reads slot 1 and countSubmit reads slot 0.
   */
  private boolean[] renderPending = new boolean[2];
  int[] slowCounts = new int[2];
  int[] frameCounts = new int[2];
  long startTime = 0L;
  int fpsCounter = 0;
  long dtrTimeStamp = 0L;
  int dtrCounter = 0;
  int frameTotal = 0;
  int submitCount = 0;
  int renderCount = 0;
  int pendingCount = 0;
  int lockCount = 0;
  int unlockCount = 0;
  /**
   * Guards fpsCounter, frameTotal, pendingCount and the lock/unlock counts between render threads
   * and the stats thread.
   */
  private Object lock = new Object();

  public FrameStats(BrisatoVRService service)
  {
    this.service = service;
  }

  /**
   * Returns the new shader handle, or 0 if creation or compilation fails. On a compile error it
   * logs the info log and deletes the shader before returning 0.
   */
  public static int compileShader(int type, String source)
  {
    int shader = GLES20.glCreateShader(type);
    if (shader != 0)
    {
      GLES20.glShaderSource(shader, source);
      GLES20.glCompileShader(shader);
      int[] status = new int[1];
      GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
      if (status[0] == 0)
      {
        Log.e("ES20_ERROR", "Could not compile shader " + type + ":");
        Log.e("ES20_ERROR", GLES20.glGetShaderInfoLog(shader));
        GLES20.glDeleteShader(shader);
        shader = 0;
      }
      return shader;
    }
    return 0;
  }

  /**
   * Compiles the vertex shader, then the fragment shader, then links both into a new program. It
   * returns 0 if either shader fails, if program creation fails or if linking fails; a failed link
   * deletes the program after logging.
   */
  public static int createProgram(String vertexSource, String fragmentSource)
  {
    int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexSource);
    if (vertexShader != 0)
    {
      int fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
      if (fragmentShader != 0)
      {
        int program = GLES20.glCreateProgram();
        if (program != 0)
        {
          GLES20.glAttachShader(program, vertexShader);
          GLES20.glAttachShader(program, fragmentShader);
          GLES20.glLinkProgram(program);
          int[] status = new int[1];
          GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
          if (status[0] != GLES20.GL_TRUE)
          {
            Log.e("ES20_ERROR", "Could not link program: ");
            Log.e("ES20_ERROR", GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            program = 0;
          }
          return program;
        }
      }
    }
    return 0;
  }

  public final void markRenderStart(int eye)
  {
    this.renderPending[eye] = true;
  }

  /**
   * A duration above 8 counts as slow: 9 increments slowCounts, while 8 does not.
   */
  public final void markRenderEnd(int eye, int duration)
  {
    this.renderPending[eye] = false;
    this.frameCounts[eye] += 1;
    if (duration > 8)
      this.slowCounts[eye] += 1;
  }

  public final void onFrame(long timestamp)
  {
    synchronized (this.lock)
    {
      this.frameTotal += 1;
      // Counts frames that arrive while eye 1's render is still marked pending.
      if (this.renderPending[1])
        this.pendingCount += 1;
    }
  }

  public final void countFpsFrame()
  {
    synchronized (this.lock)
    {
      this.fpsCounter += 1;
    }
  }

  public final void startStats()
  {
    // Starts a thread only if none exists or the previous one has stopped, so a second call while
    // one is running does nothing. Resetting startTime and fpsCounter makes the first interval
    // measure from now.
    if ((this.statThread == null) || (!this.statThread.running))
    {
      this.startTime = System.currentTimeMillis();
      this.fpsCounter = 0;
      this.statThread = new FpsThread();
      this.statThread.start();
      Logger.debug("FPS: VR SDK start collection");
    }
  }

  public final void stopStats()
  {
    if (this.statThread != null)
    {
      // The thread is neither interrupted nor joined. It sees the flag after its current sleep and
      // exits without a final report.
      this.statThread.running = false;
      this.statThread = null;
      Logger.debug("FPS: VR SDK stop collection");
    }
  }

  public final boolean isStatsRunning()
  {
    return (this.statThread != null) && (this.statThread.running);
  }

  public final void countSubmit()
  {
    this.submitCount += 1;
    if (this.renderPending[0])
      this.renderCount += 1;
  }

  public final void countLock()
  {
    synchronized (this.lock)
    {
      this.lockCount += 1;
    }
  }

  public final void countUnlock()
  {
    synchronized (this.lock)
    {
      this.unlockCount += 1;
    }
  }

  final class FpsThread extends Thread
  {
    public volatile boolean running = true;

    public FpsThread()
    {
      super("StatThread");
    }

    @Override
    public final void run()
    {
      while (this.running)
      {
        try
        {
          Thread.sleep(1000L);
        }
        catch (InterruptedException e)
        {
          e.printStackTrace();
        }
        // Checking again after the sleep means a stop during the sleep skips the report.
        if (!this.running)
          break;
        long lastStart = FrameStats.this.startTime;
        int frames;
        // fpsCounter is read and zeroed in one locked step, so frames counted concurrently fall
        // into either this interval or the next and are never lost.
        synchronized (FrameStats.this.lock)
        {
          frames = FrameStats.this.fpsCounter;
          FrameStats.this.fpsCounter = 0;
        }
        FrameStats.this.startTime = System.currentTimeMillis();
        // The division runs in long arithmetic before the conversion to float. For example, 59
        // frames over 1003 ms gives 59000 / 1003 = 58, reported as 58.0.
        float fboFps = 1000 * frames / (FrameStats.this.startTime - lastStart);
        long lastDtr = FrameStats.this.dtrTimeStamp;
        FrameStats.this.dtrCounter = 0;
        FrameStats.this.dtrTimeStamp = System.currentTimeMillis();
        // no DTR frames are counted, so this rate is always zero
        float dtrFps = 0L / (FrameStats.this.dtrTimeStamp - lastDtr);
        if (FrameStats.this.service != null)
          FrameStats.this.service.submitFPS(-1.0F, fboFps);
        Logger.warn("NVR FBO FPS: " + fboFps + " >> DTR FPS: " + dtrFps);
        // These counters are zeroed once per interval without the lock, while render threads may
        // still be incrementing them.
        FrameStats.this.frameTotal = 0;
        FrameStats.this.submitCount = 0;
        FrameStats.this.renderCount = 0;
        FrameStats.this.pendingCount = 0;
        FrameStats.this.lockCount = 0;
        FrameStats.this.unlockCount = 0;
        FrameStats.this.slowCounts[0] = 0;
        FrameStats.this.slowCounts[1] = 0;
        FrameStats.this.frameCounts[0] = 0;
        FrameStats.this.frameCounts[1] = 0;
      }
    }
  }
}
