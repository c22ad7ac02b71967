/*
 * Copies text messages between the SMS provider and SmsBean lists. readSms returns every message
 * oldest first, with its address, sender, body, date and type. writeSms inserts each bean back as
 * a message marked read, keeping its original date and type.
 */
package com.selrorel.clone;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the phone's text messages through the SMS provider. Writing is allowed only
 * to the default SMS app, which is why the app declares the SMS components.
 */
public class SmsManager {
    private static final Uri SMS_URI = Uri.parse("content://sms");

    public List<SmsBean> readSms(Context context) {
        List<SmsBean> smsBeans = new ArrayList<SmsBean>();
        Cursor cursor = context.getContentResolver().query(SMS_URI,
                new String[] { "address", "person", "body", "date", "type" }, null, null, "date ASC");
        if (cursor == null) return smsBeans;
        try {
            while (cursor.moveToNext()) {
                SmsBean sb = new SmsBean();
                sb.address = cursor.getString(0);
                sb.persion = cursor.getString(1);
                // SmsBean.toString needs a body.
                sb.data = cursor.isNull(2) ? "" : cursor.getString(2);
                // date is milliseconds since the epoch and is copied unchanged, so a rewritten
                // message keeps its time.
                sb.dateTime = cursor.getLong(3);
                sb.type = cursor.getInt(4);
                smsBeans.add(sb);
            }
        } finally {
            cursor.close();
        }
        return smsBeans;
    }

    public void writeSms(Context context, List<SmsBean> smsBeans) {
        ContentResolver resolver = context.getContentResolver();
        for (SmsBean sb : smsBeans) {
            ContentValues values = new ContentValues();
            values.put("address", sb.address);
            values.put("body", sb.data);
            values.put("date", sb.dateTime);
            values.put("type", sb.type);
            // Every written message is marked read, whatever its state was before.
            values.put("read", 1);
            resolver.insert(SMS_URI, values);
        }
    }
}
