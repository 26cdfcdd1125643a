/*
 * Holds one TV programme entry, filled either by Simple XML from a "p" element or from a database
 * cursor through setAll. Start and end are android Time values. The Sql methods convert them to
 * and from seconds since the epoch, and the Xml setters parse text with a shared formatter under
 * its lock. favorite packs a favorite id and a repeat flag into one signed int, and recording
 * holds a recording mode. The progress and playing checks compare start and end against one static
 * Time that is reset to now on each call.
 */
package cz.alrino.android.tvprogram.model;

import android.database.Cursor;
import android.text.TextUtils;
import android.text.format.Time;

import cz.alrino.android.fw.DebugLog;
import cz.alrino.android.tvprogram.core.Constants;
import cz.alrino.android.tvprogram.core.Core;
import cz.alrino.android.tvprogram.core.DateTimeUtil;

import eu.inmite.android.fw.helper.AHelper;

import java.text.ParseException;
import java.util.Date;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "p")
public class Program implements IProgramBase {

	@Attribute
	protected int id;

	protected Date date;
	@Element(name = "n")
	protected String name;

	@Element(name = "t", required = false)
	protected ProgramTypeEnum type = ProgramTypeEnum.X;

	protected String serie = null;
	protected String desc = "";

	@Attribute(name = "o")
	protected Time start;

	@Attribute(name = "d")
	protected Time end;

	@Element(name = "id_tv")
	protected Integer channelId;

	protected String channel;

	protected int favorite;

	protected boolean recordable;

	protected int recording;

	/**
	 * One instance shared by every Program; getProgress, isPlaying and isEnded overwrite it with
	 * the current time.
	 */
	private static Time time = new Time();

	/**
	 * Any failure while reading is caught and logged, so the fields set before it keep their new
	 * values.
	 */
	public void setAll(Cursor cursor) {
		// closed or empty cursor
		if (cursor != null && (cursor.isClosed() || cursor.getColumnCount() == 0)) {
			return;
		}

		try {
			setId(cursor.getInt(cursor.getColumnIndex(ProgramColumns._id.name())));
			setName(cursor.getString(cursor.getColumnIndex(ProgramColumns.name.name())));
			setSerie(cursor.getString(cursor.getColumnIndex(ProgramColumns.serie.name())));
			setStartSql(cursor.getLong(cursor.getColumnIndex(ProgramColumns.start.name())));
			setEndSql(cursor.getLong(cursor.getColumnIndex(ProgramColumns.end.name())));
			setFavorite(cursor.getInt(cursor.getColumnIndex(ProgramColumns.favorite.name())));
			setType(cursor.getString(cursor.getColumnIndex(ProgramColumns.type.name())));
			// When the column is absent, desc keeps its previous value, for example "" from the
			// initializer or from clear().
			if (cursor.getColumnIndex(ProgramColumns.desc.name()) > -1) { // desc column is not in search query
				setDesc(cursor.getString(cursor.getColumnIndex(ProgramColumns.desc.name())));
			}
			setChannelId(cursor.getInt(cursor.getColumnIndex(ProgramColumns.channel_id.name())));
			// export database - no channel related
			if (cursor.getColumnIndex("channel") > -1) {
				setChannel(cursor.getString(cursor.getColumnIndex("channel")));
			} else {
				setChannel(Core.getInstance().getDbHelper().getChannel(getChannelId()).getName());
			}
			// Only exactly 1 counts as recordable here.
			setRecordable(cursor.getInt(cursor.getColumnIndex(ProgramColumns.recordable.name())) == 1);
			setRecordingMode(cursor.getShort(cursor.getColumnIndex(ProgramColumns.recorded.name())));

			String unformattedDate = null;
			try {
				unformattedDate = cursor.getString(cursor.getColumnIndex(ProgramColumns.date.name()));
				// The formatter is shared and static, so parsing takes its lock to keep concurrent
				// callers from interleaving.
				synchronized (Constants.formatterDateOnlyXML) {
					date = Constants.formatterDateOnlyXML.parse(unformattedDate);
				}
			} catch (Exception e) {
				DebugLog.wtf("Program.setAll() failed during 'date' parsing: '" + unformattedDate + "' (" + this + ")", e);
			}
		} catch (Throwable e) {
			DebugLog.wtf("Program.setAll() failed", e);
		}
	}

	/**
	 * Resets to defaults, but date and the channel name are left as they were.
	 */
	public void clear() {
		id = 0;
		name = "";
		serie = null;
		desc = "";
		start = null;
		end = null;
		channelId = null;
		favorite = 0;
		type = ProgramTypeEnum.X;
		recordable = false;
		recording = 0;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Date getDate() {
		return date;
	}

	public String getName() {
		return name;
	}

	/**
	 * intern makes equal names across many instances share one String object. Null or empty
	 * becomes "".
	 */
	public void setName(String value) {
		if (!TextUtils.isEmpty(value)) {
			this.name = value.intern();
		} else {
			this.name = "";
		}
	}

	public String getSerie() {
		return serie;
	}

	/**
	 * Unlike name and desc, an empty series becomes null rather than "".
	 */
	public void setSerie(String value) {
		if (!TextUtils.isEmpty(value)) {
			this.serie = value.intern();
		} else {
			serie = null;
		}
	}

	@Override
	public int getChannelId() {
		// 0 stands for no channel: setChannelId stores 0 as null, and this getter maps null back
		// to 0.
		if (channelId == null) {
			return 0;
		}
		return channelId;
	}

	public void setChannelId(Integer value) {
		channelId = value == 0 ? null : value;
	}

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String value) {
		if (!TextUtils.isEmpty(value)) {
			this.desc = value.intern();
		} else {
			this.desc = "";
		}
	}

	public ProgramTypeEnum getType() {
		return type;
	}

	/**
	 * A null or unknown code falls back to X; for example "F" gives F and "abc" gives X.
	 */
	public void setType(String value) {
		try {
			type = ProgramTypeEnum.valueOf(value);
		} catch (Exception e) {
			type = ProgramTypeEnum.X;
		}
	}

	public void setType(ProgramTypeEnum value) {
		type = value;
	}

	public Time getStart() {
		return start;
	}

	/**
	 * Returns whole seconds. When start is null it reports an event, ignores any failure of that
	 * report and returns 0.
	 */
	public long getStartSql() {
		if (start != null) {
			return start.toMillis(false) / 1000;
		}

		try {
			AHelper.sendEvent("error", "Program.start time is NULL.", "", null);
		} catch (Exception e) {
		}

		return 0;
	}

	@Override
	public long getStartInMillis() {
		// start must be set before this is called.
		return start.toMillis(false);
	}

	/**
	 * The text is parsed as a Europe/Prague time, then DateTimeUtil converts it to local time. A
	 * ParseException reaches the caller.
	 */
	public void setStartXml(String value) throws ParseException {
		Time t = new Time("Europe/Prague");
		synchronized (Constants.formatterXML) {
			t.set(Constants.formatterXML.parse(value).getTime());
		}
		DateTimeUtil.convertXmlTimeToLocalTime(t);
		start = t;
	}

	/**
	 * Converts seconds to milliseconds, so 3600 becomes 3,600,000.
	 */
	public void setStartSql(long value) {
		Time t = new Time();
		t.set(value * 1000);
		start = t;
	}

	public Time getEnd() {
		return end;
	}

	public long getEndInMillis() {
		return end.toMillis(false);
	}

	public long getEndSql() {
		Time tmp = new Time(end);
		return tmp.toMillis(false) / 1000;
	}

	public void setEndXml(String value) throws ParseException {
		Time t = new Time("Europe/Prague");
		synchronized (Constants.formatterXML) {
			t.set(Constants.formatterXML.parse(value).getTime());
		}
		DateTimeUtil.convertXmlTimeToLocalTime(t);
		end = t;
	}

	public void setEndSql(long value) {
		Time t = new Time();
		t.set(value * 1000);
		end = t;
	}

	public boolean isFavorite() {
		return favorite != 0;
	}

	/**
	 * A negative favorite marks a repeatable favorite, and getFavoriteId takes the absolute value.
	 * Example: -7 gives isFavorite true, repeatable true and id 7.
	 */
	public boolean isFavoriteRepeatable() {
		return favorite < 0;
	}

	public int getFavoriteId() {
		return Math.abs(favorite);
	}

	public void setFavorite(int value) {
		favorite = value;
	}

	/**
	 * Percent of the interval that has passed. Example: start 20:00, end 21:00 and now 20:15 give
	 * 25.0. Before start or after end it returns 0.
	 */
	public float getProgress() {
		float progress = 0;
		time.setToNow();
		if (time.after(start) && time.before(end)) {
			progress = (float) (100 * ((double) (time.toMillis(false) - start
					.toMillis(false)) / (end.toMillis(false) - start
					.toMillis(false))));
		}
		return progress;
	}

	public boolean isPlaying() {
		time.setToNow();
		return time.after(start) && time.before(end);
	}


	public boolean isEnded() {
		time.setToNow();
		return time.after(end);
	}

	public boolean isEmpty() {
		return getStart() == null || getEnd() == null;
	}

	public boolean isRecordable() {
		return recordable;
	}

	public Program setRecordable(boolean recordable) {
		this.recordable = recordable;
		return this;
	}

	public boolean isRecording() {
		return this.recording > 0;
	}

	public boolean isRecordingAsRepeatable() {
		// Mode 1 counts as recording and mode 2 as recording as a series; both pass isRecording.
		return this.recording == 2;
	}

	public Program setRecordingMode(int mode) {
		this.recording = mode;
		return this;
	}

	@Override
	public String toString() {
		return "Program [id=" + id + ", name=" + name + ", channel_id="
				+ channelId + ", start=" + start + ", end=" + end
				+ ", favorite=" + favorite + "]";
	}

}
