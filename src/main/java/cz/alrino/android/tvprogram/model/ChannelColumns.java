package cz.alrino.android.tvprogram.model;

/**
 * Constant names are used through name() as column names, so renaming one changes the queried
 * column.
 */
public enum ChannelColumns {
	id,
	name,
	image,
	country,
	category,
	numbers,
	number,
	favorite,
	/** Recordable flag. <br/>
	 *  0 - NOT recordable, <br/>
	 *  1 - recordable */
	recordable,
	version,
	created
}
