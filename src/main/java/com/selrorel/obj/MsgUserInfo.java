package com.selrorel.obj;

/**
 * The hello a receiver sends on port 12301 (type 1): its user name and head image.
 */
public class MsgUserInfo {
    public int type = 1;
    public String userName;
    public String headImage;
}
