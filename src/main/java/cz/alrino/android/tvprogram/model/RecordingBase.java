/*
 * Maps a recording element "p" from XML using Simple XML annotations, and works out its state from
 * the parsed fields and the current clock. A positive id marks a scheduled recording. Once
 * playableFrom is reached, a playId marks the recording as recorded and a missing one marks it as
 * failed, while playableTo bounds playback and expiry. Every state check reads
 * System.currentTimeMillis, so a result can change over time with no field changing.
 */
package cz.alrino.android.tvprogram.model;

import java.util.Date;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;

@Root(name = "p")
public class RecordingBase {

    /**
     * Seconds into the recording where playback paused; zero or absent means not started, which is
     * what isCurrentlyPlayed tests.
     */
    @Element(required = false, name = "pauza")
    protected int playPositionInS;

    @Attribute(required = false)
    protected int id;

    /**
     * playId and both dates are attributes of the nested platnost element. Both dates are
     * required, so parsing fails when one is missing; a failed recording has no playId.
     */
    @Attribute(name = "porad", required = false)
    @Path("platnost")
    protected String playId;

    @Element(required = false, name = "opakovani")
    protected byte repeated;

    /**
     * isRecordable unboxes recordable, so it relies on the false initializer unless parsing
     * supplies a value.
     */
    @Attribute(required = false, name = "a")
    protected Boolean authorized = false;

    @Attribute(required = false, name = "x")
    protected Boolean recordable = false;

    @Attribute(name = "od")
    @Path("platnost")
    protected Date playableFrom;

    @Attribute(name = "do")
    @Path("platnost")
    protected Date playableTo;

    public int getId() {
        return id;
    }

    public int getPlayPositionInS() {
        return playPositionInS;
    }

    public boolean isCurrentlyPlayed() {
        return playPositionInS > 0;
    }

    public RecordingBase setPlayPositionInS(final int playPositionInS) {
        this.playPositionInS = playPositionInS;
        return this;
    }

    public boolean isRecordable() {
        return recordable;
    }

    public boolean isRecording() {
        return id > 0;
    }

    public boolean isRecorded() {
        // Recorded and failed split on playId only once playableFrom has passed; before then both
        // are false. Example: with now after playableFrom and playId null, isFailed is true and
        // isRecorded is false.
        return getPlayId() != null && System.currentTimeMillis() >= getPlayableFrom().getTime();
    }

    public boolean isFailed() {
        return getPlayId() == null && System.currentTimeMillis() >= getPlayableFrom().getTime();
    }

    public boolean isPlayable() {
        return isRecorded() && System.currentTimeMillis() >= playableFrom.getTime() && System.currentTimeMillis() <= playableTo.getTime();
    }

    public boolean isExpired() {
        // A recording with no end date never expires.
        return playableTo == null ? false : System.currentTimeMillis() > playableTo.getTime();
    }

    public boolean isRepeated() {
        return repeated > 0;
    }

    public boolean isBeforePlayable() {
        return isRecording() && System.currentTimeMillis() < playableFrom.getTime();
    }

    public Date getPlayableFrom() {
        return playableFrom;
    }

    public Date getPlayableTo() {
        return playableTo;
    }

    // 0 = not recording, 1 = single recording, 2 = repeated recording
    public int getRecordingMode() {
        // Example: id 7 with repeated 1 gives 2; id 0 gives 0 whatever repeated holds.
        return id > 0 ? (isRepeated() ? 2 : 1) : 0;
    }

    public String getPlayId() {
        return playId;
    }

    public boolean isDownloadable() {
        return false;
    }

    public boolean isSharable() {
        return false;
    }

}
