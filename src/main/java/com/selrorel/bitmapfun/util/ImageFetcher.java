package com.selrorel.bitmapfun.util;

import android.content.Context;

import java.io.File;

public class ImageFetcher {

    /** Makes the image cache folder under the app's cache dir. */
    public static void prepare(Context context, String cacheDir) {
        new File(context.getCacheDir(), cacheDir).mkdirs();
    }
}
