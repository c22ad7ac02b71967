package com.selrorel.obj;

import java.util.ArrayList;
import java.util.List;

/**
 * A time line of the history list: its text (e.g. "2 days ago") and the rows under it. time is
 * the newest batch time of those rows, by which the time lines are sorted.
 */
public class HistoryParent {
    public String timeLine;
    public long time;
    public List<HistoryChildItem> items = new ArrayList<HistoryChildItem>();
}
