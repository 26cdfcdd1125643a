/*
 * Copies the fragment's single @State field, the id of the last played recording, into a Bundle
 * under its field name and reads it back. RecordingsFragment calls StateSaver.restoreInstanceState
 * in onCreate and saveInstanceState in onSaveInstanceState, so the id survives the fragment being
 * recreated.
 */
package cz.alrino.android.tvprogram.fragment;

import android.os.Bundle;

import com.evernote.android.state.Bundler;
import com.evernote.android.state.InjectionHelper;
import com.evernote.android.state.Injector;

import java.util.HashMap;

public class RecordingsFragment$$StateSaver<T extends RecordingsFragment> extends Injector.Object<T> {
    private static final HashMap<String, Bundler<?>> BUNDLERS = new HashMap<>();
    private static final InjectionHelper HELPER = new InjectionHelper("cz.alrino.android.tvprogram.fragment.RecordingsFragment$$StateSaver", BUNDLERS);

    @Override
    public void save(T inst, Bundle state) {
        HELPER.putInt(state, "mLastPlayRecordingId", inst.mLastPlayRecordingId);
    }

    @Override
    public void restore(T inst, Bundle state) {
        inst.mLastPlayRecordingId = HELPER.getInt(state, "mLastPlayRecordingId");
    }
}
