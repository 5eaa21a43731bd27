package com.brisato.lib.vr.listener;

/**
 * Receives NVRTracker button press and release events.
 */
public interface NVRTrackerListener {

	/**
	 * NVRTracker按键事件: true: 表示按下, false: 表示抬起
	 * */
	public void onResetTrigger(boolean isPress);
}
