package com.dalsaria.ad.core;

import android.database.sqlite.SQLiteDatabase;

/** Told on a database version upgrade, before the tables are made again. */
public interface DbUpdateListener {
    /**
     * Called from onUpgrade; AdDb makes the tables again on their next use.
     */
    void dropAdTable(SQLiteDatabase db);
}
