package com.selrorel.tools;

import android.widget.ImageView;

import com.selrorel.obj.FileInfo;

/**
 * One thumbnail for yNetDownLoad: the file and the image view that shows it.
 */
public class yTask {
    public ImageView imgIcon;
    public FileInfo info;
    /**
     * True: the thumbnail is cropped to a square that fills the cell. False (APK icons): the
     * image is shown as it is.
     */
    public boolean needLayout = true;
}
