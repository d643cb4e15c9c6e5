/*
 * Holds the table and column names shared by the database helper, which creates the table, and the
 * adapter, which reads rows by these names; the private constructor keeps it from being
 * instantiated.
 */
package com.drarevia.musicdetector.dbhelper;

import android.provider.BaseColumns;

public class RecentContract {
    private RecentContract() {
    }

    public static final class RecentEntry implements BaseColumns {
        public static final String TABLE_NAME = "musicFinderList";
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_ARTIST = "artist";
        public static final String COLUMN_IMG = "coverImg";
        public static final String COLUMN_TIMESTAMP = "timestamp";
    }
}
