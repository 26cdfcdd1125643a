/*
 * Fluent holder for the channel number of an image load.
 */
package cz.alrino.android.tvprogram.imageloader;

public class LoadOptions {
    int mChannelNumber;

    public LoadOptions setChannelNumber(int channelNumber) {
        this.mChannelNumber = channelNumber;
        return this;
    }
}
