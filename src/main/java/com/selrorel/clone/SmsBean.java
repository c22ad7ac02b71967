/*
 * Holds one SMS message and renders it as a single ~-separated line: address, body, time and type.
 */
package com.selrorel.clone;

import android.text.TextUtils;

public class SmsBean {
    public static final String SMS_SEG = "~";
    public String persion;
    public String address;
    public String data;
    public long dateTime;
    public int type;

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(TextUtils.isEmpty(address) ? ""
                : address);
        builder.append(SMS_SEG)
                .append(data.replace(SMS_SEG, "").replace("\n", " ")).append(SMS_SEG)
                .append(dateTime).append(SMS_SEG).append(type);
        return builder.toString();
    }

}
