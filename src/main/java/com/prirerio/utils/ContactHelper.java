/*
 * Works on the phone's contacts through ContactsContract. It finds a name for a number and adds or
 * removes a phone row on the contact with a given display name. It also turns dialed numbers into
 * international form using a Korean default.
 */
package com.prirerio.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneNumberUtils;

/**
 * Looks up and edits phone numbers of the phone's contacts.
 */
public class ContactHelper {
    private static final String THIS_FILE = "ContactHelper";

    private static final String KOREA_CODE = "+82";

    /**
     * Uses the phone lookup filter, which matches numbers the way the contacts provider does.
     * Returns the first match's display name, or null when there is no match or the query gives no
     * cursor.
     */
    public static String getContactsNameByPhoneNumber(Context context, String number) {
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor c = context.getContentResolver().query(uri,
                new String[] { PhoneLookup.DISPLAY_NAME }, null, null, null);
        if (c == null)
            return null;
        try {
            if (c.moveToFirst())
                return c.getString(0);
        } finally {
            c.close();
        }
        return null;
    }

    /**
     * Raw contact id of the first data row with exactly this display name, or -1 when none is
     * found or the query gives no cursor.
     */
    private static long getRawContactId(ContentResolver resolver, String name) {
        Cursor c = resolver.query(Data.CONTENT_URI, new String[] { Data.RAW_CONTACT_ID },
                Data.DISPLAY_NAME + "=?", new String[] { name }, null);
        if (c == null)
            return -1;
        try {
            if (c.moveToFirst())
                return c.getLong(0);
        } finally {
            c.close();
        }
        return -1;
    }

    /**
     * Adds the number as a phone row of type OTHER to that raw contact. When no contact has the
     * name, it only logs and adds nothing.
     */
    public static void addDirectNumber(Context context, String name, String number) {
        ContentResolver resolver = context.getContentResolver();
        long rawContactId = getRawContactId(resolver, name);
        if (rawContactId < 0) {
            Log.d(THIS_FILE, "NO CONTACT : " + name);
            return;
        }
        ContentValues values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, rawContactId);
        values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        values.put(Phone.NUMBER, number);
        values.put(Phone.TYPE, Phone.TYPE_OTHER);
        resolver.insert(Data.CONTENT_URI, values);
    }

    /**
     * Deletes each phone row of every contact with this display name whose number
     * PhoneNumberUtils.compare judges equal to the given one, so differently formatted copies of a
     * number are also removed.
     */
    public static void removeDirectNumber(Context context, String name, String number) {
        ContentResolver resolver = context.getContentResolver();
        Cursor c = resolver.query(Data.CONTENT_URI, new String[] { Data._ID, Phone.NUMBER },
                Data.DISPLAY_NAME + "=? AND " + Data.MIMETYPE + "=?",
                new String[] { name, Phone.CONTENT_ITEM_TYPE }, null);
        if (c == null)
            return;
        try {
            while (c.moveToNext()) {
                if (PhoneNumberUtils.compare(number, c.getString(1))) {
                    resolver.delete(ContentUris.withAppendedId(Data.CONTENT_URI, c.getLong(0)), null, null);
                }
            }
        } finally {
            c.close();
        }
    }

    /**
     * The number without separators and in international form ("+" and country code).
     * With keepDomestic a Korean domestic number (leading single 0) is left in its domestic form.
     */
    public static String fullNumber(String number, boolean keepDomestic) {
        if (number == null)
            return null;
        String n = PhoneNumberUtils.stripSeparators(number);
        if (n.startsWith("+"))
            return n;
        // Checked before the general "00" rule because "007" also starts with "00".
        // "00700821012345678" drops five digits and becomes "+821012345678". "00712" is too short
        // and falls to the next rule, giving "+12".
        if (n.startsWith("007") && n.length() > 5)
            return "+" + n.substring(5);
        // "001821012345678" drops its first three digits and becomes "+821012345678".
        if (n.startsWith("00") && n.length() > 3)
            return "+" + n.substring(3);
        // "01012345678" becomes "+821012345678", or stays as is when keepDomestic is true; any
        // other number just gets "+" prepended.
        if (n.startsWith("0"))
            return keepDomestic ? n : KOREA_CODE + n.substring(1);
        return "+" + n;
    }
}
