/*
 * Header cell that shows one channel's logo and number, using the ChannelLogoView child found
 * after inflation. setChannel skips the work when the same channel is set again and the number
 * shown still matches. Otherwise it updates the number and asks the shared image loader to show
 * the logo. It also records whether the view is attached to a window.
 */
package cz.alrino.android.tvprogram.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import cz.alrino.android.tvprogram.R;
import cz.alrino.android.tvprogram.core.Core;
import cz.alrino.android.tvprogram.model.Channel;

public class GridChannelHeader extends LinearLayout
{

    private Channel mChannel;

    private ChannelLogoView vChannelLogo;

    private boolean mIsAttached;

    public GridChannelHeader(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        this.vChannelLogo = (ChannelLogoView) findViewById(R.id.vChannelLogo);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        this.mIsAttached = false;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow()
    {
        this.mIsAttached = true;
        super.onAttachedToWindow();
    }

    public void setChannel(final Channel channel)
    {
        // Both checks are needed: an equal channel whose real number changed, for example from 5
        // to 7, still refreshes. channel must not be null, because equals is called on it.
        if (channel.equals(this.mChannel) && this.vChannelLogo.getChannelNumber() == channel
                .getRealChannelNumber())
        {
            return;
        }

        this.mChannel = channel;

        this.vChannelLogo.setChannelNumber(channel.getRealChannelNumber());
        // Uses the no-argument Core.getInstance, unlike CurrentProgramView, which passes a
        // context.
        Core.getInstance().getChannelImageLoader()
                .displayImageByChannelId(channel.getId(), this.vChannelLogo);
    }

    public Channel getChannel()
    {
        return this.mChannel;
    }

}
