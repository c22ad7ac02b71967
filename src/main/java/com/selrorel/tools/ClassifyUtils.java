/*
 * Picks out, from a map of file records, those whose path passes the extension check tied to a
 * category. Map keys are ignored and only the values are examined.
 */
package com.selrorel.tools;

import com.selrorel.fragment.adapter.FileCategory;
import com.selrorel.obj.FileInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ClassifyUtils {
    /**
     * Apk, Picture, Music and Video each use one FileUtil path check, with Picture using
     * isJpgFile. Any other category, such as Doc, or a null type matches no branch and yields an
     * empty list. The result follows the map's iteration order.
     */
    public static List<FileInfo> filter(Map<String, FileInfo> hashMap, FileCategory type) {
        List<FileInfo> fileInfos = new ArrayList<>();
        for (Map.Entry<String, FileInfo> entry : hashMap.entrySet()) {
            FileInfo fileInfo = entry.getValue();
            if (type == FileCategory.Apk) {
                if (FileUtil.isApkFile(fileInfo.filePath)) {
                    fileInfos.add(fileInfo);
                }
            } else if (type == FileCategory.Picture) {
                if (FileUtil.isJpgFile(fileInfo.filePath)) {
                    fileInfos.add(fileInfo);
                }
            } else if (type == FileCategory.Music) {
                if (FileUtil.isMp3File(fileInfo.filePath)) {
                    fileInfos.add(fileInfo);
                }
            } else if (type == FileCategory.Video) {
                if (FileUtil.isMp4File(fileInfo.filePath)) {
                    fileInfos.add(fileInfo);
                }
            }
        }
        return fileInfos;
    }
}
