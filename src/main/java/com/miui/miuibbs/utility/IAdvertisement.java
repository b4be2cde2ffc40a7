/*
 * Declares setting up an advertisement pop-up window, then showing it for a given view.
 */
package com.miui.miuibbs.utility;

import android.view.View;

public interface IAdvertisement {
	public void initAdvPopWindow();
	public void showAdvPopWindow(final View view);
}
