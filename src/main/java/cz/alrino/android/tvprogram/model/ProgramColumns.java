package cz.alrino.android.tvprogram.model;

/**
 * Constant names are used through name() as column names. recorded holds 0, 1 or 2 and is read
 * into Program.setRecordingMode.
 */
public enum ProgramColumns {
    _id,
    date,
    name,
    serie,
    channel_id,
    desc,
    type,
    start,
    end,
    favorite,
    /**
     * Searched program name (lowercase, without unimportant characters).
     */
    search_name,
    /**
     * Searched program description (lowercase, without unimportant characters).
     */
    search_desc,
    recordable,
    /**
     * Is program recorded ("1" - recorded program, "0" - not recorded program, "2" - recorded as series).
     */
    recorded
}
