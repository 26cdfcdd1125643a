package cz.alrino.android.tvprogram.common;

import android.content.Intent;

/**
 * Reads the player's result (VideoPlayerActivity.setResultData).
 */
public class PlayVideoHelper {

	/**
	 * The played position in seconds, or -1 when the result carries none.
	 */
	public static int getPositionFromIntentInS(Intent data) {
		return data == null ? -1 : data.getIntExtra("position", -1);
	}
}
