package cz.alrino.android.tvprogram.model;

/**
 * Constant names double as column names, so renaming one changes the column it maps to.
 */
public enum FavoriteColumns {
	id,
	/** Program name. */
	pname,
	/** Old way to store channel name (deprecated). */
	@Deprecated channel,
	/** New way to store channel name (foreign key). */
	channel_id,
	/** How many days have to be notification send before program start. */
	start,
	/** Repeat, value 1 - repeat, 0 - not. */
	repeat,
	/** User comment (could be used as notification text). */
	comment,
	/** Favorite priority (for combination with another favorites). */
	priority
}
