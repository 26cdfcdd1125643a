/*
 * Maps a programme detail "a" element through Simple XML, where @Path places fields inside the
 * nested "p", "s" and "i" children. Optional fields that are absent stay null, 0, an empty list or
 * their initial value. People arrive in groups keyed by a type code, and getPeoplesByType returns
 * the first group with that code. When no "x" element is present, the recording info is created on
 * first access.
 */
package cz.alrino.android.tvprogram.model;

import android.text.format.Time;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root(name = "a")
public class ProgramDetail implements IProgramBase {

	@Element(name = "n")
	String name;

	@Element(name = "b", required = false)
	String nameOriginal;

	@Element(name = "k", required = false)
	@Path("p")
	String descShort;

	@Element(name = "d", required = false)
	@Path("p")
	String descLong;

	@Element(name = "m", required = false)
	String motto;

	@Element(name = "o", required = false)
	String bookletUrl;

	@Attribute(name = "n", required = false)
	@Path("s")
	String channel;

	/**
	 * Becomes 0 when the "s" element has no id_tv attribute.
	 */
	@Attribute(name = "id_tv", required = false)
	@Path("s")
	int channelId;

	@Attribute(name = "o", required = false)
	@Path("s")
	Time start;

	@Attribute(name = "d", required = false)
	@Path("s")
	Time end;

	/**
	 * It shares the name "d" with descLong, and the two are told apart by their paths "i" and "p".
	 */
	@Element(name = "d", required = false)
	@Path("i")
	String length;

	@Element(name = "p", required = false)
	@Path("i")
	int minAge;

	@Element(name = "r", required = false)
	@Path("i")
	String year;

	@Element(name = "z", required = false)
	@Path("i")
	String country;

	@Element(name = "t", required = false)
	@Path("i")
	String type;

	@Element(name = "w", required = false)
	@Path("i")
	String url;

    /**
     * Stays -1 when there is no "h" element, so -1 means no rating.
     */
    @Element(name = "h", required = false)
    float rating = -1;

	@Element(name = "x", required = false)
	RecordingBase recording;

	@ElementList(entry = "q", name = "qq", required = false)
	@Path("i")
	List<Flag> flags = new LinkedList<Flag>();

	@ElementList(entry = "o", name = "g", required = false)
	List<String> images = new LinkedList<String>();

	@ElementList(name = "st", entry = "tt", required = false)
	@Path("i")
	List<String> mGenres = new LinkedList<String>();

	/**
	 * Inline "o" entries under i/l, each a PeopleGroup carrying a type attribute t.
	 */
	@ElementList(inline = true, entry = "o", required = false)
	@Path("i/l")
	List<PeopleGroup> mPeoplesGroups = new LinkedList<>();

	@ElementList(inline = true, entry = "v", required = false)
	List<TrailerVideo> mTrailerVideos = new ArrayList<>();

	public String getUrl() {
		return url;
	}

	public String getName() {
		return name;
	}

	public String getNameOriginal() {
		return nameOriginal;
	}

	public String getDescShort() {
		return descShort;
	}

	public String getDescLong() {
		return descLong;
	}

	public String getMotto() {
		return motto;
	}

	public String getBookletUrl() {
		return bookletUrl;
	}

	public String getLength() {
		return length;
	}

	public int getMinAge() {
		return minAge;
	}

	public String getType() {
		return type;
	}

	public List<Flag> getFlags() {
		return flags;
	}

	public String getCountry() {
		return country;
	}

	public String getYear() {
		return year;
	}

	public Time getStart() {
		return start;
	}

	@Override
	public long getStartInMillis() {
		return start.toMillis(false);
	}

	public float getRating() {
		return rating;
	}

	public Time getEnd() {
		return end;
	}

	public String getChannel() {
		return channel;
	}

	@Override
	public int getChannelId() {
		return channelId;
	}

	/**
	 * position must be between 0 and getTrailersCount() - 1, otherwise the list throws.
	 */
	public TrailerVideo getTrailer(int position) {
		return mTrailerVideos.get(position);
	}

	public int getTrailersCount() {
		return mTrailerVideos.size();
	}

	public List<String> getImages() {
		return images;
	}

    public List<String> getGenres() {
        return mGenres;
    }

    public List<People> getDirection() {
        return getPeoplesByType("r");
    }

    public List<People> getActors() {
        return getPeoplesByType("h");
    }

    /**
     * Scans the groups in document order and returns the first whose type equals the argument.
     * With no match it returns an empty, immutable list, so callers must not add to it.
     */
    public List<People> getPeoplesByType(String type) {
        for (PeopleGroup group : mPeoplesGroups) {
            if (type.equals(group.getType())) {
                return group.getPeoples();
            }
        }
        return Collections.emptyList();
    }

	/**
	 * Creates an empty RecordingBase the first time it is needed and keeps it, so later calls
	 * return the same object and never null.
	 */
	public RecordingBase getRecordingInfo() {
		if (recording == null) {
			recording = new RecordingBase();
		}
		return recording;
	}

	/**
	 * Without an "x" element this reads the authorized value of a freshly created RecordingBase.
	 */
	public boolean isUserAuthorized() {
		return getRecordingInfo().authorized;
	}

	@Element
	public static class Flag {
		@Attribute(name = "id")
		public String id;

		@Text
		public String title;

        @Keep
		@Override
		public String toString() {
			return title;
		}
	}

	@Root
	public static class People {
		@Text
		String name;

		@Attribute(name = "url", required = false)
		String url;

        @Attribute(name = "role", required = false)
		String role;

		public String getName() {
			return name;
		}

		public String getUrl() {
			return url;
		}

		public String getRole() {
			return role;
		}
	}

	@Element
	public static class TrailerVideo {

		@Attribute(name = "popis")
		String name;

        @Attribute(name = "sub", required = false)
        String subtitle;

        @Attribute(name = "delka", required = false, empty = "")
		String length;

		/**
		 * Inline "vv" entries; unlike most lists here this one is not marked optional.
		 */
		@ElementList(entry = "vv", inline = true)
		List<VideoStream> stream = new LinkedList<VideoStream>();

        public String getSubtitle() {
            return subtitle;
        }

        public String getName() {
			return name;
		}

		public String getLength() {
			return length;
		}

		public List<VideoStream> getStreams() {
			return stream;
		}

		@Element
		public static class VideoStream {
			@Attribute(name = "w")
			public int width;
			@Attribute(name = "popis")
			public String type;
			@Attribute(name = "url")
			public String url;
		}

	}

	@Root
	public static class PeopleGroup {

		@Attribute(name = "t")
		String mType;

		/**
		 * Inline "j" entries, one People for each person in the group.
		 */
		@ElementList(inline = true, entry = "j")
		List<People> peoples;

		public List<People> getPeoples() {
			return peoples;
		}

		public String getType() {
			return mType;
		}
	}

}
