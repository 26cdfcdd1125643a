/*
 * Keeps a small per-ImageView record in the view's tag under R.id.tag_imgLoadInforData, mainly the
 * URL last requested for that view, so a repeated request for the same image can be detected. Both
 * static methods lock on the ImageView, so one view's record is read and changed as a single step.
 */
package cz.alrino.android.tvprogram.imageloader;

import android.widget.ImageView;

import cz.alrino.android.tvprogram.R;

/**
 * Miniinfo
 */
class ImgLoadInfo {
    /**
     * Null means no URL has been recorded yet, which is what isEmpty reports.
     */
    private String mUrl;
    private String mChannelName = null;
    /**
     * -1 until a channel id is set.
     */
    private int mChannelId = -1;
    private int mChannelNumber;


    /**
     * Example: the first call with "x" records it and returns false, and a second call with "x"
     * returns true. A null uri never matches, so it returns false and stores null.
     */
    public static boolean checkAndBuild(ImageView imageView, String uri) {
        // Check if the image loading is not the same as imageView
        synchronized (imageView) {
            final ImgLoadInfo info = get(imageView);
            if (info.equalUrl(uri)) {
                return true;
            } else {
                info.setUrl(uri);
                return false;
            }
        }
    }

    /**
     * The tag is written back every time, so a newly created record is attached to the view before
     * it is returned.
     */
    public static ImgLoadInfo get(ImageView imageView) {
        // Returns the info stored in the view tag, creating it if missing
        synchronized (imageView) {
            ImgLoadInfo curInfo = (ImgLoadInfo)imageView.getTag(R.id.tag_imgLoadInforData);
            if (curInfo == null) {
                curInfo = new ImgLoadInfo();
            }
            imageView.setTag(R.id.tag_imgLoadInforData, curInfo);
            return curInfo;
        }
    }

    /**
     * Private, so records are created only through get and always end up in the view tag.
     */
    private ImgLoadInfo() {}

    public boolean isEmpty() {
        return mUrl == null;
    }

    public boolean equalUrl(String mUri) {
        // A record with no URL never matches, even when the argument is null too.
        return getUrl() != null && getUrl().equals(mUri);
    }

    public String getUrl() {
        return mUrl;
    }

    public ImgLoadInfo setUrl(String mUrl) {
        this.mUrl = mUrl;
        return this;
    }

    public String getChannelName() {
        return mChannelName;
    }

    public ImgLoadInfo setChannelName(String mChannelName) {
        this.mChannelName = mChannelName;
        return this;
    }

    public int getChannelId() {
        return mChannelId;
    }

    /**
     * Changing the channel resets the name to an empty string and the URL to null, so the next
     * checkAndBuild on that view returns false.
     */
    public ImgLoadInfo setChannelId(int mChannelId) {
        this.mChannelId = mChannelId;
        mChannelName = "";
        setUrl(null);
        return this;
    }

    public void setChannelNumber(int channelNumber) {
        mChannelNumber = channelNumber;
    }

    @Override
    public String toString() {
        return "ImgLoadInfo{" +
                "mUrl='" + mUrl + '\'' +
                ", channelName='" + mChannelName + '\'' +
                ", channelId=" + mChannelId +
                '}';
    }
}
