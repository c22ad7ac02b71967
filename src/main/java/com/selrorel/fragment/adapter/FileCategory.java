/*
 * Kinds of listed item; the adapters pick icons and button actions by them.
 */
package com.selrorel.fragment.adapter;

public enum FileCategory
{
    Music,
    Video,
    Picture,
    Doc,
    Apk,
    Other,
    /**
     * 相册
     */
    Albums,
    /**
     * 相册里面的后退选项
     */
    PicBack,

    /** 文件目录 */
    FileDir,
}
