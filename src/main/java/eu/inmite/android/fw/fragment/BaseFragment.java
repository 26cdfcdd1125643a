/*
 * Fragment base that stores the Context given to onAttach in mContext for subclasses and returns
 * false from onBackPressed whatever the argument.
 */
package eu.inmite.android.fw.fragment;

import android.content.Context;

import androidx.fragment.app.Fragment;

import eu.inmite.android.fw.interfaces.IBackReceiver;

public class BaseFragment extends Fragment implements IBackReceiver {
    /**
     * Null until onAttach has run.
     */
    protected Context mContext;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public boolean onBackPressed(boolean byRealBackButton) {
        return false;
    }
}
