/*
 * Thin wrappers over ThumbnailUtils: one crops and scales a bitmap to the given size, and the
 * other makes a MINI_KIND thumbnail from a video file.
 */
package com.selrorel.tools;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

public class ScreenshotUtils {

    public static Bitmap extractThumbnail(Bitmap source, int width, int height) {
        return ThumbnailUtils.extractThumbnail(source, width, height);
    }

    public static Bitmap createVideoThumbnail(String filePath) {
        return ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Images.Thumbnails.MINI_KIND);
    }
}
