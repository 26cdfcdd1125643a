/*
 * Callbacks through which a data provider reports progress, programmes and errors to a fragment
 * and checks that it is attached.
 */
package cz.alrino.android.tvprogram.fragment;

import cz.alrino.android.tvprogram.model.Program;

public interface IProgramFragment {


	public void showProgress(CharSequence message, boolean isSmall);

	public void onDataAvailable(Program[] programs);

	public boolean isAdded();

	public Object getActivity();

	public void showError(CharSequence message);


}
