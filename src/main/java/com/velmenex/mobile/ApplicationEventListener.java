/*
 * Callbacks for application creation, base context attachment and termination.
 */
package com.velmenex.mobile;

import android.content.Context;

public interface ApplicationEventListener {
	public void onCreate(Context context);
	public void onAttachedToBaseContext(Context base, Context newBase);
	public void onTerminate(Context context);
}
