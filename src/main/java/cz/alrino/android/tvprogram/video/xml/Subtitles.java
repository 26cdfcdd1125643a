package cz.alrino.android.tvprogram.video.xml;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Class Subtitles
 *
 */
public class Subtitles implements Serializable
{

    /**
     * The three lists are parallel: entry i of each describes the same subtitle, so they must keep
     * the same length.
     */
    private ArrayList<Long> startMilis;
    private ArrayList<Long> lengthMilis;
    private ArrayList<String> text;

    /**
     * Create Subtitles instance
     */
    public Subtitles()
    {
        // Starts with empty lists, so the getters never return null unless a setter is given null.
        this.startMilis = new ArrayList<>();
        this.lengthMilis = new ArrayList<>();
        this.text = new ArrayList<>();
    }

    /**
     * Get start time (in milis) of all subs
     *
     *
     * @return start map
     */
    public ArrayList<Long> getStartMilis()
    {
        // Returns the live list, not a copy.
        return this.startMilis;
    }

    /**
     * Set start times in milis
     *
     *
     * @param startMilis
     */
    public void setStartMilis(final ArrayList<Long> startMilis)
    {
        // Stores the given list itself, so later changes by the caller show through here.
        this.startMilis = startMilis;
    }

    /**
     * Get length times in milis
     *
     *
     * @return length map
     */
    public ArrayList<Long> getLengthMilis()
    {
        return this.lengthMilis;
    }

    /**
     * Set length times in milis
     *
     *
     * @param lengthMilis
     */
    public void setLengthMilis(final ArrayList<Long> lengthMilis)
    {
        this.lengthMilis = lengthMilis;
    }

    /**
     * Get subs text
     *
     *
     * @return text list
     */
    public ArrayList<String> getText()
    {
        return this.text;
    }

    /**
     * Set subs text
     *
     *
     * @param text
     */
    public void setText(final ArrayList<String> text)
    {
        this.text = text;
    }

    /**
     * Convert instance to string
     *
     *
     * @return converted string
     */
    @Override
    public String toString()
    {
        // Reports list sizes only, not contents.
        return "Subtitles{" +
                "startMilis=" + this.startMilis.size() +
                ", lengthMilis=" + this.lengthMilis.size() +
                ", text=" + this.text.size() +
                '}';
    }
}
