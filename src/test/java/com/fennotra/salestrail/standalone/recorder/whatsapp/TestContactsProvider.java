package com.fennotra.salestrail.standalone.recorder.whatsapp;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

/**
 * Plays the contacts provider for the tests: every data row in one SQLite table, with the
 * emails and phones URIs narrowed to their MIME type.
 */
public class TestContactsProvider extends ContentProvider {

    private SQLiteDatabase db;

    static TestContactsProvider install() {
        return Robolectric.setupContentProvider(TestContactsProvider.class, ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT, display_name TEXT,"
                + " account_type_and_data_set TEXT, data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data7 TEXT,"
                + " data9 TEXT, data10 TEXT)");
        return true;
    }

    /**
     * Adds one data row; columnsAndValues alternate a data column's name and its value.
     */
    void add(long contactId, String mimeType, String displayName, String account, String... columnsAndValues) {
        final ContentValues values = new ContentValues();
        values.put("contact_id", contactId);
        values.put("mimetype", mimeType);
        values.put("display_name", displayName);
        values.put("account_type_and_data_set", account);
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put(columnsAndValues[i], columnsAndValues[i + 1]);
        }
        db.insert("data", null, values);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (uri.getPathSegments().get(0).equals("contacts")) {
            return db.query("data", new String[]{"contact_id AS _id"}, "contact_id = ?",
                    new String[]{uri.getLastPathSegment()}, null, null, null, "1");
        }
        final String mimeType = uri.equals(ContactsContract.CommonDataKinds.Email.CONTENT_URI)
                ? ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
                : uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)
                ? ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE : null;
        if (mimeType == null) {
            return db.query("data", projection, selection, selectionArgs, null, null, sortOrder);
        }
        final String[] args = new String[1 + (selectionArgs == null ? 0 : selectionArgs.length)];
        args[0] = mimeType;
        if (selectionArgs != null) {
            System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
        }
        return db.query("data", projection, "mimetype = ? AND (" + selection + ")", args, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
