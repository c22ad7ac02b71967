package com.selrorel.fragment;

import com.selrorel.obj.FileInfo;

/**
 * Told by FileViewHub when the user checks or unchecks a listed item.
 */
public interface IFileOperationListener {

    void selecteItem(FileInfo info);

    void unSelecteItem(FileInfo info);
}
