/*
 * Holds one TV channel read from a database row and works out which channel number to show for it.
 * setAll copies each column by its ChannelColumns name, and it splits the pipe-separated numbers
 * column into one entry per provider. getRealChannelNumber reads the number mode from Config
 * through SL, then picks the stored number, the favorite value, a provider's number or -1.
 * Equality and hashing use only the id.
 */
package cz.alrino.android.tvprogram.model;

import android.database.Cursor;
import android.text.TextUtils;

import cz.alrino.android.tvprogram.core.Config;
import cz.alrino.android.util.StringUtil;

import eu.inmite.android.fw.SL;

public class Channel {

	public static final Integer FAVORITE_CHANNELS_GROUP_ID = -1;

	private int id;
	private String name;
	private String image;
	private String category;
	private String country;
	/**
	 * One entry per provider index, taken from the pipe-separated numbers column. An entry may be
	 * empty or not numeric.
	 */
	private String[] numbers;
	private int number;
	private int favorite = 0;
	private int recordable = 0;
	private int version = 0;

	private long created;

	/**
	 * The cursor must be on a row that holds every column read here. country is not read, so it
	 * keeps its previous value.
	 */
	public void setAll(Cursor cursor) {
		setId(cursor.getInt(cursor.getColumnIndex(ChannelColumns.id.name())));
		setName(cursor.getString(cursor.getColumnIndex(ChannelColumns.name.name())));
		setCategory(cursor.getString(cursor.getColumnIndex(ChannelColumns.category.name())));
		setImage(cursor.getString(cursor.getColumnIndex(ChannelColumns.image.name())));
		setNumber(cursor.getInt(cursor.getColumnIndex(ChannelColumns.number.name())));
		setNumbers(StringUtil.splitToArray(cursor.getString(cursor.getColumnIndex(ChannelColumns.numbers.name())), "|"));
		setFavorite(cursor.getInt(cursor.getColumnIndex(ChannelColumns.favorite.name())));
		// Any positive stored value counts as recordable, and setRecordable stores it back as 1.
		setRecordable(cursor.getInt(cursor.getColumnIndex(ChannelColumns.recordable.name())) > 0);
		setVersion(cursor.getInt(cursor.getColumnIndex(ChannelColumns.version.name())));
		setCreated(cursor.getLong(cursor.getColumnIndex(ChannelColumns.created.name())));
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String[] getNumbers() {
		return numbers;
	}

	public void setNumbers(String[] numbers) {
		this.numbers = numbers;
	}

	public int getNumber() {
		return number;
	}

	/**
	 * Return program number (bookmark, channel number or -1).
	 *
	 * @return Program number.
	 */
	public int getRealChannelNumber() {
		return getRealChannelNumber(getNumber());
	}

	/**
	 * Return program number for first bookmark, channel number (based on settings) or -1.
	 *
	 * @param number Bookmark or channel number.
	 * @return Program number (bookmark, channel number or -1).
	 */
	public int getRealChannelNumber(int number) {
		Config config = SL.get(Config.class);
		String mode = config.getChannelNumberMode();

		if ("off".equals(mode)) {
			return -1;
		} else if (number > 0) {
			return number;
		} else if ("own".equals(mode)) {
			return -1;
		} else if ("favs".equals(mode)) {
			return getFavorite();
		}

		Integer providerNumber = null;
		if (TextUtils.isDigitsOnly(mode)) {
			providerNumber = getChannelNumberByProvider(Integer.parseInt(mode));
		}

		if (providerNumber != null) {
			return providerNumber;
		}

		return -1;
	}

	/**
	 * Returns null when the index is past the array or the entry is empty or not all digits.
	 * numbers must already be set, through setAll or setNumbers.
	 */
	public Integer getChannelNumberByProvider(int provider) {
		String[] numbers = getNumbers();
		if (numbers.length > provider && !TextUtils.isEmpty(numbers[provider])) {
			String number = numbers[provider];
			if (TextUtils.isDigitsOnly(number)) {
				return Integer.parseInt(number);
			}
		}

		return null;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	public int getFavorite() {
		return favorite;
	}

	public void setFavorite(int favorite) {
		this.favorite = favorite;
	}

	public boolean isRecordable() {
		return recordable > 0;
	}

	public Channel setRecordable(boolean recordable) {
		this.recordable = recordable ? 1 : 0;
		return this;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public void setCreated(long created) {
		this.created = created;
	}

	@Override
	public String toString() {
		return "Channel{" +
				"id=" + id +
				", name='" + name + '\'' +
				", favorite=" + favorite +
				", version=" + version +
				'}';
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Channel channel = (Channel) o;
		// Only the id is compared, so two instances loaded separately with the same id are equal.
		// hashCode returns that same id.
		return id == channel.id;

	}

	@Override
	public int hashCode() {
		return id;
	}
}
