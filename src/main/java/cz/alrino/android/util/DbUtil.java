package cz.alrino.android.util;

import android.database.Cursor;

public class DbUtil {

	/**
	 * Reads the int column of every row. The cursor is left open for the caller to close.
	 */
	public static int[] cursor2IntegerArray(Cursor cursor, String column) {
		final int[] ret = new int[cursor.getCount()];
		final int index = cursor.getColumnIndexOrThrow(column);
		int i = 0;
		cursor.moveToPosition(-1);
		while (cursor.moveToNext()) {
			ret[i++] = cursor.getInt(index);
		}
		return ret;
	}
}
