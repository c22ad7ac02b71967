package com.selrorel.obj;

import android.content.pm.ApplicationInfo;

import com.selrorel.fragment.adapter.FileCategory;

import java.io.Serializable;

/**
 * One file or folder to share, as listed, sent in a MsgFileHead and received. Two FileInfos are
 * equal when they name the same path, so a freshly built one is found in ShareList's sets.
 */
public class FileInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public String filePath;
    public String fileName;
    public long fileSize;
    public FileCategory fileType;
    public boolean IsDir;
    /** The path under the receiver's folder for a file of a shared folder, the folder's name first. */
    public String relativePath;
    public String mime;
    public long fileProgressLength;
    public long lastProgressLength;
    public boolean canceled;
    /** An app's package name. */
    public String applicationName;
    public String versionName;
    public long batchTime;
    public long ModifiedDate;
    public long duration;
    public long dbId;
    public boolean canRead;
    public boolean canWrite;
    public boolean isHidden;
    /** Kept on the sending phone only. */
    public transient ApplicationInfo appInfo;

    public long getFileProgressLength() {
        return fileProgressLength;
    }

    public void setFileProgressLength(long fileProgressLength) {
        this.fileProgressLength = fileProgressLength;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FileInfo && String.valueOf(filePath).equals(String.valueOf(((FileInfo) o).filePath));
    }

    @Override
    public int hashCode() {
        return String.valueOf(filePath).hashCode();
    }
}
