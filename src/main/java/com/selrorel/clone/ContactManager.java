/*
 * Moves contacts between the contacts provider and ContactBean objects. readContacts walks the
 * Data table once and groups rows by contact id into one bean each, holding a display name, every
 * phone number and the first email. addContact does the reverse: it creates one raw contact per
 * bean and inserts a data row for each value that survives clean.
 */
package com.selrorel.clone;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the phone's contacts (name, numbers, first email) and adds contacts, through the contacts
 * provider.
 */
public class ContactManager {

    public List<ContactBean> readContacts(Context context) {
        // A LinkedHashMap keeps contacts in the order their first row arrives, which is CONTACT_ID
        // order from the sort clause. It also lets later rows of the same contact find that
        // contact's bean.
        Map<Long, ContactBean> contacts = new LinkedHashMap<Long, ContactBean>();
        String[] projection = new String[] { Data.CONTACT_ID, Data.DISPLAY_NAME, Data.MIMETYPE, Data.DATA1 };
        Cursor cursor = context.getContentResolver().query(Data.CONTENT_URI, projection,
                Data.MIMETYPE + " IN (?,?,?)", new String[] { StructuredName.CONTENT_ITEM_TYPE,
                        Phone.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE }, Data.CONTACT_ID);
        // A null cursor, which query can return when the provider is unavailable, gives an empty
        // list.
        if (cursor == null) return new ArrayList<ContactBean>();
        try {
            while (cursor.moveToNext()) {
                long contactId = cursor.getLong(0);
                ContactBean cb = contacts.get(contactId);
                if (cb == null) {
                    cb = new ContactBean();
                    // The name comes from DISPLAY_NAME of the contact's first row. That column
                    // holds the contact's display name on every one of its rows, so any row will
                    // do.
                    cb.name = cursor.getString(1);
                    contacts.put(contactId, cb);
                }
                String mimeType = cursor.getString(2);
                String value = cursor.getString(3);
                // A row without a value still creates the bean, so a contact with only empty data
                // appears with just its name.
                if (value == null) continue;
                if (Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    cb.numbers.add(value);
                } else if (Email.CONTENT_ITEM_TYPE.equals(mimeType) && cb.email == null) {
                    cb.email = value;
                }
            }
        } finally {
            cursor.close();
        }
        return new ArrayList<ContactBean>(contacts.values());
    }

    /**
     * Adds each bean as a new local contact. The beans may come from parsed contact.txt lines,
     * where values carry spaces and a missing value is the text "null".
     */
    public void addContact(Context context, List<ContactBean> contactBeans) {
        ContentResolver resolver = context.getContentResolver();
        for (ContactBean cb : contactBeans) {
            // An empty ContentValues makes a raw contact with no account, and its id ties the data
            // rows below to it.
            Uri rawContactUri = resolver.insert(RawContacts.CONTENT_URI, new ContentValues());
            if (rawContactUri == null) continue;
            long rawContactId = ContentUris.parseId(rawContactUri);

            String name = clean(cb.name);
            if (name != null) {
                ContentValues values = data(rawContactId, StructuredName.CONTENT_ITEM_TYPE);
                values.put(StructuredName.DISPLAY_NAME, name);
                resolver.insert(Data.CONTENT_URI, values);
            }
            for (String number : cb.numbers) {
                number = clean(number);
                if (number == null) continue;
                ContentValues values = data(rawContactId, Phone.CONTENT_ITEM_TYPE);
                values.put(Phone.NUMBER, number);
                // Beans carry no number type, so every number is stored as mobile.
                values.put(Phone.TYPE, Phone.TYPE_MOBILE);
                resolver.insert(Data.CONTENT_URI, values);
            }
            String email = clean(cb.email);
            if (email != null) {
                ContentValues values = data(rawContactId, Email.CONTENT_ITEM_TYPE);
                values.put(Email.ADDRESS, email);
                values.put(Email.TYPE, Email.TYPE_HOME);
                resolver.insert(Data.CONTENT_URI, values);
            }
        }
    }

    private static ContentValues data(long rawContactId, String mimeType) {
        ContentValues values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, rawContactId);
        values.put(Data.MIMETYPE, mimeType);
        return values;
    }

    /** The trimmed value, or null when it is empty or the text "null". */
    private static String clean(String value) {
        if (value == null) return null;
        value = value.trim();
        // For example, "  null " trims to "null" and gives null, while " 123 " gives "123".
        return (value.length() == 0 || value.equals("null")) ? null : value;
    }
}
