package cz.alrino.android.tvprogram.activity;

import android.app.SearchManager;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cz.alrino.android.tvprogram.R;
import cz.alrino.android.tvprogram.common.ProjectBaseActivity;
import cz.alrino.android.tvprogram.core.Core;
import cz.alrino.android.tvprogram.core.ProgramListAdapter;
import cz.alrino.android.tvprogram.dao.updater.SearchUpdater;
import cz.alrino.android.tvprogram.helpers.UpdateObserver;

import java.util.Map;

/**
 * The searchable screen: the stored programmes of the favourite channels that match the query,
 * with their dates, then the titles the server finds (each opens its detail by id).
 */
public class SearchActivity extends ProjectBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String query = getIntent().getStringExtra(SearchManager.QUERY);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(query);

		final ListView list = new ListView(this);
		setContentView(list);
		ProgramListAdapter adapter = new ProgramListAdapter(this, Core.getInstance().getDbHelper().getFavoriteChannelsProgramsSearchResult(query));
		adapter.showDate(true);
		list.setAdapter(adapter);

		SearchUpdater updater = new SearchUpdater(this, query);
		updater.registerObserver(new UpdateObserver() {
			@Override
			public void onProgress(int percentage, Object currentModel) {
				final Map<String, String> item = (Map<String, String>) currentModel;
				TextView row = (TextView) getLayoutInflater().inflate(android.R.layout.simple_list_item_1, list, false);
				row.setText(item.get("name") + (item.get("oName") != null ? "\n" + item.get("oName") : ""));
				row.setOnClickListener(v -> ProgramDetailActivity.callProgramDetailActivity(SearchActivity.this, item.get("id")));
				list.addFooterView(row);
			}

			@Override
			public void onFailure(String message, Throwable ex) {
				Toast.makeText(SearchActivity.this, message, Toast.LENGTH_LONG).show();
			}
		});
		new Thread(updater).start();
	}
}
