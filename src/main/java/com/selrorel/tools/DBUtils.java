/*
 * Stores file-transfer history. buildShareFileHistroyObj turns a FileInfo into a history record.
 * saveFileHistoryInfo inserts that record into the app database only if no row with the same batch
 * time and path already exists.
 */
package com.selrorel.tools;

import com.selrorel.MShareApplication;
import com.selrorel.db.ShareFileHistroyObj;
import com.selrorel.obj.FileInfo;
import com.selrorel.server.FileTransferThread;

import java.util.List;

public class DBUtils {

    private DBUtils() {
    }

    public static void saveFileHistoryInfo(final ShareFileHistroyObj obj) {
        // Locking FileTransferThread.class makes the lookup and the insert one step for all code
        // holding the same lock. Two threads then can't both find no row and both save.
        synchronized (FileTransferThread.class) {
            // quotes in the path are doubled so they stay inside the SQL string literal
            List<ShareFileHistroyObj> fileInfos = MShareApplication.db.findAllByWhere(ShareFileHistroyObj.class, " batchTime=" + obj.getBatchTime() + " and path='" + String.valueOf(obj.getPath()).replace("'", "''") + "'");
            // A null result from findAllByWhere also skips the save.
            if (fileInfos != null && fileInfos.size() == 0) {
                MShareApplication.db.save(obj);
            }
        }
    }

    /**
     * fileInfo and its fileType must not be null. Fields are copied one by one, and time is
     * stamped with the moment this runs.
     */
    public static ShareFileHistroyObj buildShareFileHistroyObj(FileInfo fileInfo, int type) {
        ShareFileHistroyObj obj = new ShareFileHistroyObj();
        obj.setName(fileInfo.fileName);
        obj.setSize(fileInfo.fileSize);
        obj.setPath(fileInfo.filePath);
        obj.setTime(System.currentTimeMillis());
        obj.setFileType(fileInfo.fileType.toString());
        obj.setPackageName(fileInfo.applicationName);
        obj.setVersion(fileInfo.versionName);
        obj.setRelativePath(fileInfo.relativePath);
        obj.setType(type);
        // A batchTime of 0 means unset. The record then takes the current time, so it forms its
        // own batch.
        obj.setBatchTime(fileInfo.batchTime == 0 ? System.currentTimeMillis() : fileInfo.batchTime);
        return obj;
    }
}
