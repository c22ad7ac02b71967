package com.selrorel.tools;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.selrorel.MShareApplication;
import com.selrorel.db.ShareFileHistroyObj;
import com.selrorel.interfaces.LoadImageCallback;

/**
 * Loads the pictures of the picture viewer: each is decoded off the main thread, scaled to the
 * width asked for, then set on its view on the main thread, where the loading view is hidden.
 */
public class FileManagerImageLoader {
    private static FileManagerImageLoader sInstance;
    private Handler mHandler;

    private FileManagerImageLoader(Application application) {
        mHandler = new Handler(application.getMainLooper());
    }

    public static void prepare(Application application) {
        if (sInstance == null) {
            sInstance = new FileManagerImageLoader(application);
        }
    }

    /**
     * Null until prepare is called.
     */
    public static FileManagerImageLoader getInstance() {
        return sInstance;
    }

    /**
     * A height of 0 keeps the picture's aspect ratio. With showLoading the loading view shows
     * until the picture is set; otherwise it is hidden at once.
     */
    public void addTask(final ShareFileHistroyObj info, final ImageView imageView, final View loadingView,
                        final LoadImageCallback callback, final int width, final int height, boolean showLoading) {
        if (loadingView != null) {
            loadingView.setVisibility(showLoading ? View.VISIBLE : View.GONE);
        }
        if (callback != null) {
            callback.onStart(info, true);
        }
        MShareApplication.MAIN_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = decode(info.getPath(), width, height);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap != null) {
                            imageView.setImageBitmap(bitmap);
                        }
                        if (loadingView != null) {
                            loadingView.setVisibility(View.GONE);
                        }
                        if (callback != null) {
                            callback.onFinish(info, bitmap);
                        }
                    }
                });
            }
        });
    }

    private static Bitmap decode(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        // Decodes at the smallest power-of-two step still at least as wide as asked, then scales.
        int sampleSize = 1;
        while (width > 0 && options.outWidth / (sampleSize * 2) >= width) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null || width <= 0 || bitmap.getWidth() == width) {
            return bitmap;
        }
        int scaledHeight = height > 0 ? height : (int) ((long) bitmap.getHeight() * width / bitmap.getWidth());
        return Bitmap.createScaledBitmap(bitmap, width, Math.max(scaledHeight, 1), true);
    }
}
