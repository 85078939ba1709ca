/*
 * Update listener that AdInfoStore hands to AdDb; its drop hook removes the table whose name
 * TableUtils derives from AdInfoEntity.
 */
package com.dalsaria.ad;

import android.database.sqlite.SQLiteDatabase;

import com.dalsaria.ad.bitmap.core.TableUtils;
import com.dalsaria.ad.core.DbUpdateListener;
import com.dalsaria.ad.entity.AdInfoEntity;

final class AdDbCallback implements DbUpdateListener {

	private AdInfoStore owner;

	AdDbCallback(AdInfoStore owner) {
	}


    @Override
    public final void dropAdTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE " + TableUtils.getTableName(AdInfoEntity.class));
    }
}
