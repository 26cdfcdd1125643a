/*
 * Plain holder for status values, set one field at a time; the two day limits start at 15, and
 * their setters return the instance so calls can be chained.
 */
package cz.alrino.android.tvprogram.model;

public class StatusInfo {

    private String downloadUrl;
    private int version;
    private String versionName;
    /**
     * Day counts are stored as byte, so the largest value they can hold is 127.
     */
    private byte maxDaysOffset = 15;
    private byte maxDaysDownload = 15;
    private int channelsVersion;

    public void setDownloadUrl(final String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public void setVersion(final int version) {
        this.version = version;
    }

    public void setVersionName(final String versionName) {
        this.versionName = versionName;
    }

    public StatusInfo setMaxDaysOffset(final byte maxDaysOffset) {
        this.maxDaysOffset = maxDaysOffset;
        return this;
    }

    public byte getMaxDaysDownload() {
        return maxDaysDownload;
    }

    public StatusInfo setMaxDaysDownload(final byte maxDaysDownload) {
        this.maxDaysDownload = maxDaysDownload;
        return this;
    }

    public int getChannelsVersion() {
        return channelsVersion;
    }

    public void setChannelsVersion(final int channelsVersion) {
        this.channelsVersion = channelsVersion;
    }
}
