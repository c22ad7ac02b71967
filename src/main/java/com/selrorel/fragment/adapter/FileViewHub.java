/*
 * Forwards item selection and deselection to the IFileOperationListener given at construction, so
 * adapters can report checks without holding the listener.
 */
package com.selrorel.fragment.adapter;

import com.selrorel.fragment.IFileOperationListener;
import com.selrorel.obj.FileInfo;

public class FileViewHub {

    private IFileOperationListener mFileOperationListener;

    public FileViewHub(IFileOperationListener listener) {
        mFileOperationListener = listener;
    }

    public void addSelected(FileInfo info) {
        mFileOperationListener.selecteItem(info);
    }

    public void removeSelected(FileInfo info) {
        mFileOperationListener.unSelecteItem(info);
    }
}
