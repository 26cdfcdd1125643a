/*
 * Maps a recording entry from an XML "p" element through Simple XML, on top of RecordingBase. The
 * name, channel id, start, end and series id are required. The type, image and length are optional
 * and keep their defaults when absent. Equality and hashing use only the inherited id.
 */
package cz.alrino.android.tvprogram.model;

import java.util.Date;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Recording model.
 */
@Root(name = "p")
public class Recording extends RecordingBase {

    @Element(name = "n")
    protected String name = "";
    /**
     * A missing "t" element leaves X.
     */
    @Element(name = "t", required = false)
    protected ProgramTypeEnum type = ProgramTypeEnum.X;
    @Element(name = "id_tv")
    protected int channelId;
    @Attribute(name = "o")
    protected Date start;
    @Attribute(name = "d")
    protected Date end;
    @Element(name = "o", required = false)
    protected String imageUrl;
    /**
     * Stays 0 when the "d" element is absent.
     */
    @Element(name = "d", required = false)
    protected int lengthInS;
    @Element(name = "nn")
    protected String seriesId = "";

    public Recording() {
    }

    /**
     * Sets only the inherited id. Since equals and hashCode use only id, such an instance equals
     * any parsed Recording with the same id.
     */
    public Recording(int recordingId) {
        super.id = recordingId;
    }

    public String getName() {
        return name;
    }

    public int getChannelId() {
        return channelId;
    }

    public Date getStart() {
        return start;
    }

    public ProgramTypeEnum getType() {
        return type;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getLengthInS() {
        return lengthInS;
    }

    public String getSeriesId() {
        return seriesId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Recording recording = (Recording) o;
        return id == recording.id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
