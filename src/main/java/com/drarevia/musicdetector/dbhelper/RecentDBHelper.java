/*
 * Opens recentHistory.db through SQLiteOpenHelper, which calls onCreate when the file has no
 * tables yet and onUpgrade when DATABASE_VERSION rises above the stored version.
 */
package com.drarevia.musicdetector.dbhelper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class RecentDBHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "recentHistory.db";
    public static final int DATABASE_VERSION = 1;

    public RecentDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // _id autoincrements, name and artist are required, the cover may be null, and timestamp
        // takes the insert time (SQLite's UTC CURRENT_TIMESTAMP) when omitted.
        String SQL_CREATE_TABLE = "CREATE TABLE " + RecentContract.RecentEntry.TABLE_NAME + " (" +
                RecentContract.RecentEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                RecentContract.RecentEntry.COLUMN_NAME +" TEXT NOT NULL, " +
                RecentContract.RecentEntry.COLUMN_ARTIST +" TEXT NOT NULL, " +
                RecentContract.RecentEntry.COLUMN_IMG + " TEXT , " +
                RecentContract.RecentEntry.COLUMN_TIMESTAMP + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP" +
                ");";

        db.execSQL(SQL_CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade drops the table with all its rows and recreates it empty, so raising the
        // version erases the history.
        db.execSQL("DROP TABLE IF EXISTS " + RecentContract.RecentEntry.TABLE_NAME);
        onCreate(db);
    }
}
