/*
 * Copies VideoPlayerActivity's mPlayVideoPositionInMs into the state Bundle on save and back onto
 * the activity on restore, under a key equal to the field name. This lets the playback position
 * outlive recreation of the activity; the field must stay non-private for this class to reach it.
 */
package cz.alrino.android.tvprogram.activity;

import android.os.Bundle;

import com.evernote.android.state.Bundler;
import com.evernote.android.state.InjectionHelper;
import com.evernote.android.state.Injector;

import java.util.HashMap;

public class VideoPlayerActivity$$StateSaver<T extends VideoPlayerActivity> extends Injector.Object<T> {
    private static final HashMap<String, Bundler<?>> BUNDLERS = new HashMap<>();
    private static final InjectionHelper HELPER = new InjectionHelper("cz.alrino.android.tvprogram.activity.VideoPlayerActivity$$StateSaver", BUNDLERS);

    @Override
    public void save(T target, Bundle state) {
        HELPER.putInt(state, "mPlayVideoPositionInMs", target.mPlayVideoPositionInMs);
    }

    @Override
    public void restore(T target, Bundle state) {
        target.mPlayVideoPositionInMs = HELPER.getInt(state, "mPlayVideoPositionInMs");
    }
}
