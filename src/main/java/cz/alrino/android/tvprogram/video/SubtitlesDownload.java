/*
 * Fetches subtitles for the video player activity on a background thread and then starts playback.
 * The constructor takes the activity's progress bar and player up front. doInBackground downloads
 * and parses the subtitle XML only when the subtitles are not marked as stored, and hands the
 * result to the activity. onPostExecute then runs on the UI thread, hides the progress bar and
 * starts the player in every case.
 */
package cz.alrino.android.tvprogram.video;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import cz.alrino.android.fw.DebugLog;
import cz.alrino.android.tvprogram.activity.VideoPlayerActivity;
import cz.alrino.android.tvprogram.video.xml.Parser;

/**
 * Class SubtitlesDownload
 *
 */
public class SubtitlesDownload extends AsyncTask<Void, Void, Void>
{

    private VideoPlayerActivity parent;
    private ProgressBar progress;
    private MyPlayer video;
    private boolean stored;

    /**
     * Create SubtitlesDownload instance
     *
     *
     * @param context
     * @param stored
     */
    public SubtitlesDownload(final Context context, final boolean stored)
    {
        // The context must be a VideoPlayerActivity; any other context fails here with a
        // ClassCastException.
        this.parent = (VideoPlayerActivity) context;
        this.progress = this.parent.getProgress();
        this.video = this.parent.getVideoView();
        this.stored = stored;
    }

    /**
     * @param params
     * @see android.os.AsyncTask#doInBackground(Params[])
     */
    @Override
    protected Void doInBackground(final Void... params)
    {
        // try get subtitles from server
        if (!this.stored)
        {
            DebugLog.d("SubtitlesDownload.doInBackground() - download: " + this.parent.getSubsUrl());
            // Parser.getSubtitles returns null when the download or the parse fails, so the
            // activity may be given null subtitles.
            this.parent.setSubtitles(Parser.getSubtitles(this.parent.getSubsUrl()));
        }

        return null;
    }

    /**
     * @param result
     * @see android.os.AsyncTask#onPostExecute(Object)
     */
    @Override
    protected void onPostExecute(final Void result)
    {
        this.progress.setVisibility(View.GONE);
        DebugLog.d("SubtitlesDownload.doInBackground() - DONE");
        // Going through MyPlayer.start also fires the onPlay callback when a play/pause listener
        // is set.
        this.video.start();
        super.onPostExecute(result);
    }

}
