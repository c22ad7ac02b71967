/*
 * Enum singleton that asks the system media scanner to index one path, using the context captured
 * when INSTANCE is created.
 */
package com.selrorel.tools;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.selrorel.MShareApplication;

public enum MediaScanner {
    INSTANCE;

    private Context mContext;

    MediaScanner() {
        // Read once, when INSTANCE is first initialized, so a later change to
        // MShareApplication.mContext is not seen.
        mContext = MShareApplication.mContext;
    }

    /***
     * 多媒体
     * 
     * @param url
     */
    public void scannFile(String url) {
        // 多媒体 对media数据库操作
        MediaScannerConnection.scanFile(mContext, new String[] { url }, null,
                new MediaScannerConnection.OnScanCompletedListener() {

                    // The callback is empty and scanFile returns before the scan ends, so callers
                    // get no result.
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                    }
                });
    }
}
