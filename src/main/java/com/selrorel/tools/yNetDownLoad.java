package com.selrorel.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.selrorel.MShareApplication;
import com.selrorel.fragment.adapter.FileCategory;
import com.selrorel.obj.FileInfo;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads the thumbnail of a file (a picture, an APK's icon, a video frame) off the main thread and
 * shows it in the task's image view. The default drawable stays until then, and for good when
 * the file gives no thumbnail. Call addTask on the main thread.
 */
public enum yNetDownLoad {
    INSTANCE;

    private static final int THUMBNAIL_SIZE = 160;

    /** Thumbnails by path, so a redrawn cell shows its thumbnail at once. */
    private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(64);
    /**
     * The newest task of each image view: a recycled view only shows the file it shows now. The
     * task is held weakly, as it holds its view, the map's key.
     */
    private final Map<ImageView, WeakReference<yTask>> mTasks = new WeakHashMap<ImageView, WeakReference<yTask>>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public void addTask(final yTask task, int defaultRes) {
        final ImageView view = task.imgIcon;
        final String path = task.info.filePath;
        mTasks.put(view, new WeakReference<yTask>(task));
        Bitmap cached = path != null ? mCache.get(path) : null;
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        view.setImageResource(defaultRes);
        if (path == null) {
            return;
        }
        final Context context = view.getContext().getApplicationContext();
        MShareApplication.MAIN_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = loadThumbnail(context, task);
                if (bitmap == null) {
                    return;
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCache.put(path, bitmap);
                        WeakReference<yTask> newest = mTasks.get(view);
                        if (newest != null && newest.get() == task) {
                            view.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    private Bitmap loadThumbnail(Context context, yTask task) {
        FileInfo info = task.info;
        FileCategory type = info.fileType;
        if (type != FileCategory.Apk && type != FileCategory.Video && type != FileCategory.Picture
                && type != FileCategory.Albums) {
            type = Utils.getFileTypeFromExt(Utils.getExtension(info.filePath));
        }
        Bitmap bitmap = null;
        try {
            if (type == FileCategory.Apk) {
                Drawable icon = info.appInfo != null ? info.appInfo.loadIcon(context.getPackageManager())
                        : FileUtil.getApkThumbnail(context, info.filePath);
                bitmap = FileUtil.drawableToBitmap(icon);
            } else if (type == FileCategory.Video) {
                bitmap = ScreenshotUtils.createVideoThumbnail(info.filePath);
            } else if (type == FileCategory.Picture || type == FileCategory.Albums) {
                bitmap = decodePicture(info.filePath);
            }
            if (bitmap != null && task.needLayout) {
                bitmap = ScreenshotUtils.extractThumbnail(bitmap, THUMBNAIL_SIZE, THUMBNAIL_SIZE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            bitmap = null;
        } catch (OutOfMemoryError e) {
            bitmap = null;
        }
        return bitmap;
    }

    /** The picture, sampled down to about the thumbnail's size. */
    private Bitmap decodePicture(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (options.outWidth / (sample * 2) >= THUMBNAIL_SIZE
                && options.outHeight / (sample * 2) >= THUMBNAIL_SIZE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }
}
