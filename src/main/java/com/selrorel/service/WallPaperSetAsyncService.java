/*
 * Runs WallpaperManager.setBitmap on the AsyncTask background thread, and calls the callback on
 * the main thread before the work and with its result after. The result is false for a null bitmap
 * or an IOException from the wallpaper manager, and true otherwise.
 */
package com.selrorel.service;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Sets a picture as the wallpaper off the main thread. The callback hears of the start and of
 * the result on the main thread.
 */
public class WallPaperSetAsyncService extends AsyncTask<Void, Void, Boolean> {

    public interface SetWallpaperCallback {
        void onWallpaperSetstart();

        void onWallpaperSetComplete(Boolean result);
    }

    private Context mContext;
    private SetWallpaperCallback mCallback;
    private Bitmap mBitmap;

    public WallPaperSetAsyncService(Context context, SetWallpaperCallback callback, Bitmap bitmap) {
        // Keeps the application context, so a running task holds no activity.
        mContext = context.getApplicationContext();
        mCallback = callback;
        mBitmap = bitmap;
    }

    @Override
    protected void onPreExecute() {
        mCallback.onWallpaperSetstart();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // A null bitmap fails without touching the wallpaper.
        if (mBitmap == null) {
            return false;
        }
        try {
            WallpaperManager.getInstance(mContext).setBitmap(mBitmap);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        mCallback.onWallpaperSetComplete(result);
    }
}
