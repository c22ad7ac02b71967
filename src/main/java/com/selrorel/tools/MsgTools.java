package com.selrorel.tools;

import com.alibaba.fastjson.JSON;
import com.selrorel.obj.FileInfo;

import java.nio.charset.Charset;

/**
 * The file request a receiver writes on a file socket: the FileInfo as UTF-8 JSON.
 */
public class MsgTools {
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public static byte[] write(FileInfo info) {
        return JSON.toJSONString(info).getBytes(UTF_8);
    }

    public static FileInfo readFileObj(byte[] data) {
        return JSON.parseObject(new String(data, UTF_8), FileInfo.class);
    }
}
