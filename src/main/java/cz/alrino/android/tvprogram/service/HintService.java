/*
 * Records in the private "hints" preferences which hints have been shown, one boolean per Hint
 * constant keyed by its name. A missing key means the hint has not been shown, so it is showable.
 */
package cz.alrino.android.tvprogram.service;

import android.content.Context;
import android.content.SharedPreferences;

import cz.alrino.android.fw.DebugLog;
import cz.alrino.android.tvprogram.core.Hint;

import eu.inmite.android.fw.interfaces.IService;

public class HintService implements IService {

    private final SharedPreferences mPrefs;

    public HintService(Context context) {
        mPrefs = context.getSharedPreferences("hints", Context.MODE_PRIVATE);
    }

    public boolean isHintShowable(Hint hint) {
        boolean isVisited = mPrefs.getBoolean(hint.name(), false);
        DebugLog.v("HintService.isHintShowable(" + hint + ") - " + !isVisited);
        return !isVisited;
    }

    public void setHintShowed(Hint hint) {
        DebugLog.v("HintService.setHintShowed(" + hint + ")");
        // The key is the enum constant's name, so renaming a constant makes its hint showable
        // again.
        mPrefs.edit().putBoolean(hint.name(), true).apply();
    }

    public void resetAll() {
        // Removes every key, so every hint becomes showable again.
        mPrefs.edit().clear().apply();
    }
}
