package com.renvatro.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.renvatro.data.AuthContract.AuthEntry;

/**
 * The local database of sign-ins; its last row holds the signed-in user.
 */
public class AuthDbHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "auth.db";
    private static final int DATABASE_VERSION = 1;

    public AuthDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + AuthEntry.TABLE_NAME + " ("
                + AuthEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + AuthEntry.EMAIL + " TEXT NOT NULL, "
                + AuthEntry.PASSWORD + " TEXT NOT NULL, "
                + AuthEntry.TIME + " TEXT)");
    }

    /** The name in the last stored row, or null when nobody has signed in. */
    public String signedIn() {
        Cursor cursor = getReadableDatabase().query(AuthEntry.TABLE_NAME,
                new String[]{AuthEntry.EMAIL}, null, null, null, null, null);
        try {
            return cursor.moveToLast() ? cursor.getString(cursor.getColumnIndex(AuthEntry.EMAIL)) : null;
        } finally {
            cursor.close();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
