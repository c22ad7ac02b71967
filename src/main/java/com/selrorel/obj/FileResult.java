/*
 * Records the outcome of each file of a transfer, keyed by file path. addInfos enters every file
 * as not done with length 0, and setResult replaces a file's entry when it ends.
 */
package com.selrorel.obj;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What became of each file of a transfer, by file path.
 */
public class FileResult {
    public Map<String, FileState> results = new ConcurrentHashMap<String, FileState>();

    public void addInfos(List<FileInfo> infos) {
        for (FileInfo info : infos) {
            // Files with the same path collapse into one entry, and calling this again resets that
            // entry.
            results.put(info.filePath, new FileState(info, false, 0));
        }
    }

    public void setResult(FileInfo info, boolean done, long length) {
        // Replaces the whole state rather than updating it, so the stored FileState reflects the
        // last call.
        results.put(info.filePath, new FileState(info, done, length));
    }

    public static class FileState {
        public FileInfo info;
        public boolean done;
        public long length;

        public FileState(FileInfo info, boolean done, long length) {
            this.info = info;
            this.done = done;
            this.length = length;
        }
    }
}
