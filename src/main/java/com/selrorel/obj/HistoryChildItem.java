package com.selrorel.obj;

import com.selrorel.db.ShareFileHistroyObj;

/**
 * One history row under its time line.
 */
public class HistoryChildItem {
    public ShareFileHistroyObj item;
    public HistoryParent parent;

    public HistoryChildItem(ShareFileHistroyObj item, HistoryParent parent) {
        this.item = item;
        this.parent = parent;
    }
}
