/*
 * Common base for head trackers. It owns one HeadInfo and a Handler on the constructing thread,
 * and leaves pose sampling, starting and stopping the underlying service, and reset to subclasses.
 * lockTracker arms a two-stage timer on that Handler that ends in stopTracker. unlockTracker
 * cancels the timer, restarts a stopped tracker and calls reset. Subclasses also read the locked
 * flag, as TrackerNative does to freeze the pose while locked.
 */
package com.brisato.lib.vr.tracker;

import android.content.Context;
import android.opengl.Matrix;
import android.os.Handler;

import com.brisato.lib.vr.Logger;
import com.brisato.lib.vr.a.Marker;

/**
 * Tracker抽象基类
 */

public abstract class TrackerBase {
    /**
     * Only checked for null by the lock timer.
     */
    Marker motionListener;
    protected Handler mMainHandler;
    /**
     * Identity after construction; getDefaultHeadInfo copies it into headInfo.
     */
    private float[] defaultHeadView = new float[16];
    private float[] defaultPosition = new float[3]; //vec
    /**
     * Package-visible so that subclasses in this package can skip pose updates while locked.
     */
    boolean locked = false;//是否锁住tracker
    private boolean dtrEnabled = true;
    // 头部信息
    protected HeadInfo headInfo;
    /**
     * Set by startTracker and stopTracker; unlockTracker restarts the tracker only when it is
     * true.
     */
    private boolean stopped = false;

    // 构造函数
    protected TrackerBase(Context context) {
        // new Handler() binds to the calling thread's Looper, so the constructor must run on a
        // thread that has one.
        mMainHandler = new Handler();
        headInfo = new HeadInfo();

        Matrix.setIdentityM(defaultHeadView, 0);
    }

    /**
     * 启动Tracker
     */
    public abstract void onStart();

    /**
     * 停止Tracker
     */
    public abstract void onStop();

    /**
     * 获取headinfo
     *
     * @return
     */
    public abstract HeadInfo getHeadInfo();

    public abstract HeadInfo getHeadInfo(long sTimeMs);

    /**
     * 获取欧拉角矩阵
     *
     * @param result
     * @param offset
     */
    public void getEulerAngles(float[] headView, float[] result, int offset) {
        // Same angle extraction as HeadInfo.getEulerAngles, but on a matrix the caller supplies,
        // such as one from getCurrentRotationMatrix. headView needs at least eleven entries.
        if (offset + 3 > result.length) {
            throw new IllegalArgumentException("Not enough space to write the result");
        }

        double c;
        float x = (float) Math.asin(headView[6]);
        float y;
        float z;

        c = Math.sqrt(1.0f - headView[6] * headView[6]);
        if (c >= 0.01f) { // Standard case
            y = (float) Math.atan2(-headView[2], headView[10]);
            z = (float) Math.atan2(-headView[4], headView[5]);
        } else { // Gimbal lock
            y = 0.0f;
            z = (float) Math.atan2(headView[1], headView[0]);
        }

        // Pack the three numbers into the supplied 3-entry array.
        // The array must have room for three elements.
        result[offset] = -x;
        result[offset + 1] = -y;
        result[offset + 2] = -z;
    }

    /**
     * 重置
     */
    public abstract void reset();

    /**
     * 启动tracker
     */
    public void startTracker() {
        // Only sets the flag and logs here. TrackerNative overrides this to start sensors and
        // calls this version first.
        stopped = false;

        Logger.info("Tracker on Resume");
    }

    /**
     * 暂停tracker
     */
    public void stopTracker() {
        stopped = true;

        Logger.info("Tracker on Pause");
    }

    /**
     * 锁住tracker
     */
    public void lockTracker() {
        synchronized (this) {
            // Locking again while already locked does nothing, so each lock arms one timer chain.
            // After 2000 ms the chain continues only if the tracker is still locked and a motion
            // listener is set. After another 3000 ms, if still locked, it posts stopTracker, about
            // 5 s after locking in total.
            if (!locked) {
                locked = true;

                // 数据
                if (mMainHandler != null) {
                    mMainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (locked && motionListener != null) {
                                if (mMainHandler != null) {
                                    // 3秒延迟
                                    mMainHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (locked) {
                                                if (mMainHandler != null) {
                                                    // 发送
                                                    mMainHandler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // Runs on mMainHandler's thread and dispatches to
                                                            // any subclass override of stopTracker.
                                                            stopTracker();
                                                        }
                                                    });
                                                }
                                            }
                                        }
                                    }, 3000);
                                }
                            }
                        }
                    }, 2000);
                }
            }
        }
    }

    /**
     * set DTR模式，一般用于aar;
     *
     * @param isEnable
     */
    public void setDTRMode(boolean isEnable) {
        // Only handleMotionChanged reads this flag.
        this.dtrEnabled = isEnable;
    }

    /**
     * 获取当前头部旋转矩阵
     *
     * @param sTimeMs 纳秒
     * @return 旋转矩阵
     */
    public abstract float[] getCurrentRotationMatrix(long sTimeMs);

    /**
     * 获取默认headinfo
     *
     * @return
     */
    public HeadInfo getDefaultHeadInfo() {
        // Only the identity rotation is written; defaultPosition is not applied.
        headInfo.updateHeadView(defaultHeadView);
        // Returns the tracker's own headInfo, not a copy, so the identity stays until the next
        // pose update writes over it.
        return headInfo;
    }

    /**
     * 处理MotionChanged
     */
    public void handleMotionChanged() {
        // When DTR mode is on, samples the subclass rotation with a time argument of 0 and
        // converts it to Euler angles in a new array.
        if (dtrEnabled) {
            long curTime = 0;
            float[] rotation = getCurrentRotationMatrix(curTime);

            if (headInfo != null) {
                float[] eulerAngles = new float[3];
                getEulerAngles(rotation, eulerAngles, 0);

                // 更新
                curTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * 解锁tracker
     */
    public void unlockTracker() {
        synchronized (this) {
            // Unlocking when not locked does nothing.
            if (locked) {
                locked = false;
                // the lock's timers must not stop the tracker after a later lock
                if (mMainHandler != null) {
                    // This removes every callback and message queued on mMainHandler, not only the
                    // lock timers.
                    mMainHandler.removeCallbacksAndMessages(null);
                }

                // Restarts only if the tracker had been stopped, for example by the lock timer.
                // reset is called on every unlock.
                if (stopped) {
                    startTracker();
                }
                reset();
            }
        }
    }

    /**
     * The lock timer reaches stopTracker only if a listener is set when its 2000 ms check runs.
     */
    public void setMotionChangedListener(Marker callback) {
        motionListener = callback;
    }

    /**
     * No-op hooks; TrackerNative overrides onPause and onResume to pause and resume its sensors.
     */
    public void onPause() {
    }

    public void onResume() {
    }

    public void setEnable(boolean enabled) {
    }
}
