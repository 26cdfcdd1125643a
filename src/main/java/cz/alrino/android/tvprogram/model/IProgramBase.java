package cz.alrino.android.tvprogram.model;

/**
 * Program or program detail.
 */
public interface IProgramBase {

	/**
	 * Common view of Program and ProgramDetail: channel id plus start as epoch milliseconds.
	 */
	int getChannelId();

	long getStartInMillis();
}
