package com.ixlerio;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/************************************************************************
 * Switches mobile data by marking the phone's APN entries: an entry whose
 * apn value carries the mark cannot open a data connection.
 ************************************************************************/
public class ApnDao {

	private static final Uri APN_TABLE_URI = Uri.parse("content://telephony/carriers");

	private static final String APN_OFF_MARK = "_apnoff";

	private ContentResolver mResolver;

	public ApnDao(ContentResolver resolver) {
		mResolver = resolver;
	}

	/**
	 * 1 takes the mark off every entry, 0 puts it on; an entry already in that
	 * state is left alone.
	 */
	public void switchApnState(int state) {
		Cursor cursor = mResolver.query(APN_TABLE_URI, new String[] { "_id", "apn" },
				null, null, null);
		try {
			while (cursor.moveToNext()) {
				String apn = cursor.getString(1);
				boolean isOff = apn.endsWith(APN_OFF_MARK);
				if (state == 1 && isOff) {
					apn = apn.substring(0, apn.length() - APN_OFF_MARK.length());
				} else if (state == 0 && !isOff) {
					apn = apn + APN_OFF_MARK;
				} else {
					continue;
				}
				ContentValues values = new ContentValues();
				values.put("apn", apn);
				mResolver.update(APN_TABLE_URI, values, "_id=?",
						new String[] { cursor.getString(0) });
			}
		} finally {
			cursor.close();
		}
	}
}
