/*
 * Declares six column identifiers, in the same way as the other column enums.
 */
package cz.alrino.android.tvprogram.model;

public enum ProgramUpdatesColumns {
	id,
	channel_id,
	date,
	empty,
	downloaded,
	updated
}
