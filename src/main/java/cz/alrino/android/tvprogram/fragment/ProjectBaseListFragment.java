/*
 * A list fragment built on ProjectBaseFragment. createView supplies the plain list layout under
 * the progress overlay, and the ListView is looked up by id once the view exists. setAdapter,
 * getAdapter and getListView all go through that ListView, so they work only after onViewCreated
 * has run.
 */
package cz.alrino.android.tvprogram.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import cz.alrino.android.tvprogram.R;

public class ProjectBaseListFragment extends ProjectBaseFragment {


    ListView vList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(R.layout.fragment_list);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // vList stays null until this lookup, and it depends on the list layout containing
        // R.id.list.
        vList = (ListView) view.findViewById(R.id.list);
    }

    public void setAdapter(ListAdapter adapter) {
        vList.setAdapter(adapter);
    }

    public ListAdapter getAdapter() {
        return vList.getAdapter();
    }

    public ListView getListView() {
        return vList;
    }
}
