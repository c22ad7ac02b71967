package com.selrorel.obj;

import java.util.List;

/**
 * The list of files a sender announces to a receiver on port 12301 (type 2).
 */
public class MsgFileHead {
    public int type = 2;
    public List<FileInfo> fileInfo;
}
