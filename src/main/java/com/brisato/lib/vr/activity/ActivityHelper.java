/*
 * Eagerly created singleton whose one method looks up the activity system service from the given
 * activity and does not keep the returned object.
 */
package com.brisato.lib.vr.activity;

import android.app.Activity;
import android.content.Context;

public final class ActivityHelper {
	private static ActivityHelper instance = new ActivityHelper();
	
	public static ActivityHelper getInstance(){
		return instance;
	}

	private ActivityHelper() {

	}
	
	public final void requestActivityService(Activity context){
        context.getSystemService(Context.ACTIVITY_SERVICE);
	}
}
