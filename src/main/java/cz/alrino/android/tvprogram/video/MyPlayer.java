package cz.alrino.android.tvprogram.video;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * Class MyPlayer
 *
 */
public class MyPlayer extends VideoView
{
    /**
     * Called after each of the four playback calls below. Null means no callbacks are made.
     */
    private PlayPauseListener mListener;

    /**
     * Set play/pause listener
     *
     *
     * @param mListener
     */
    public void setPlayPauseListener(final PlayPauseListener mListener)
    {
        // Replaces any earlier listener. Passing null stops all notifications.
        this.mListener = mListener;
    }

    /**
     * Interface PlayPauseListener
     *
     */
    public interface PlayPauseListener
    {

        /** On play */
        void onPlay();

        /** On pause */
        void onPause();

        /** On stop */
        void onStop();

        /** On seek */
        void onSeek();
    }

    /**
     * Create MyPlayer instance
     *
     *
     * @param context
     * @param attrs
     */
    public MyPlayer(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Pause video
     */
    @Override
    public void pause()
    {
        // The superclass call runs first, so the listener sees the state after the change. Each
        // callback fires on every call, whether or not playback actually changed.
        super.pause();
        if (this.mListener != null)
        {
            this.mListener.onPause();
        }
    }

    /**
     * Start video
     */
    @Override
    public void start()
    {
        super.start();
        if (this.mListener != null)
        {
            this.mListener.onPlay();
        }
    }

    /**
     * Stop playback
     */
    @Override
    public void stopPlayback()
    {
        super.stopPlayback();
        if (this.mListener != null)
        {
            this.mListener.onStop();
        }
    }

    /**
     * @param msec
     * @see android.widget.VideoView#seekTo(int)
     */
    @Override
    public void seekTo(final int msec)
    {
        super.seekTo(msec);
        if (this.mListener != null)
        {
            this.mListener.onSeek();
        }
    }

}
