package cz.alrino.android.tvprogram.video;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.widget.MediaController;

/**
 * Class MyMediaController
 *
 * The stock controller swallows the back key while it shows; here back goes to the player
 * activity, which reports the position and closes.
 */
public class MyMediaController extends MediaController
{

    public MyMediaController(final Context context)
    {
        super(context);
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event)
    {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
        {
            return ((Activity) getContext()).dispatchKeyEvent(event);
        }
        return super.dispatchKeyEvent(event);
    }
}
