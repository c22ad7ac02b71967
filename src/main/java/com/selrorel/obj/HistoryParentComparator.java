/*
 * Compares two time lines by their time field alone, larger first.
 */
package com.selrorel.obj;

import java.util.Comparator;

/**
 * Newest time line first.
 */
public class HistoryParentComparator implements Comparator<HistoryParent> {
    @Override
    public int compare(HistoryParent lhs, HistoryParent rhs) {
        // For example, times 200 and 100 give -1, so 200 sorts first.
        return lhs.time == rhs.time ? 0 : (lhs.time > rhs.time ? -1 : 1);
    }
}
