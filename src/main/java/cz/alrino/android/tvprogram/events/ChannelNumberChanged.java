/*
 * Event carrying the id of a channel whose number changed.
 */
package cz.alrino.android.tvprogram.events;

public class ChannelNumberChanged implements IEvent {
    private final int mChannelId;

    public ChannelNumberChanged(int channelId) {
        mChannelId = channelId;
    }
}
