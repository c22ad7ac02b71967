/*
 * Callback that reports a tagged job's start with a success flag, its integer progress and its
 * finished Bitmap.
 */
package com.selrorel.interfaces;

import android.graphics.Bitmap;

public interface LoadImageCallback {
	public void onStart(Object mTag,boolean success);
	public void onProgress(Object mTag, int progress);
	public void onFinish(Object mTag, Bitmap bitmap);
}
