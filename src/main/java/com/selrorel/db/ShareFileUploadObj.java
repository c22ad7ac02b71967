/*
 * Plain data for one sent file: a name, path, size and time, each with a getter and setter, and an
 * _id that can only be read.
 */
package com.selrorel.db;

/**
 * A record of a sent file, kept in the db until UploadIntentService has posted it.
 */
public class ShareFileUploadObj {
    /**
     * No code in this class assigns _id, so an instance created here reads 0.
     */
    private int _id;
    private String name;
    private String path;
    private long size;
    private long time;

    public int get_id() {
        return _id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
