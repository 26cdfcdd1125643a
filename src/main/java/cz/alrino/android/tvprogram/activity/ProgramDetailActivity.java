package cz.alrino.android.tvprogram.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import cz.alrino.android.smartexecutor.AbstractApiService;
import cz.alrino.android.smartexecutor.ApiService;
import cz.alrino.android.smartexecutor.CallApiListener;
import cz.alrino.android.smartexecutor.exception.ApiException;
import cz.alrino.android.tvprogram.api.ProgramDetailRequest;
import cz.alrino.android.tvprogram.common.SignProjectBaseActivity;
import cz.alrino.android.tvprogram.core.Core;
import cz.alrino.android.tvprogram.fragment.ProgramContextMenuFragment;
import cz.alrino.android.tvprogram.helpers.LepsiTVPlayerSupport;
import cz.alrino.android.tvprogram.model.Program;
import cz.alrino.android.tvprogram.model.ProgramDetail;
import cz.alrino.android.tvprogram.view.ProgramDetailView;

import eu.inmite.android.fw.SL;

import java.util.Date;

/**
 * Detail of one programme, given by its channel and start ("channel", "start" in ms) or by its
 * server id ("id", a search result). The stored programme shows at once, the server's detail
 * when it arrives; the stored programme's context menu actions open with a long press.
 */
public class ProgramDetailActivity extends SignProjectBaseActivity implements AbstractApiService.CallApiErrorListener {

	public static Intent getProgramDetailActivityIntent(Context context, Program program) {
		return getCallIntent(context, program.getChannelId(), program.getStartInMillis());
	}

	public static void callProgramDetailActivity(Context context, Program program) {
		if (program != null) {
			context.startActivity(getProgramDetailActivityIntent(context, program));
		}
	}

	public static void callProgramDetailActivity(Context context, int channelId, long startMillis) {
		context.startActivity(getCallIntent(context, channelId, startMillis));
	}

	public static void callProgramDetailActivity(Context context, String programId) {
		context.startActivity(new Intent(context, ProgramDetailActivity.class).putExtra("id", programId));
	}

	private static Intent getCallIntent(Context context, int channelId, long startMillis) {
		Intent intent = new Intent(context, ProgramDetailActivity.class);
		intent.putExtra("channel", channelId);
		intent.putExtra("start", startMillis);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected Fragment onCreatePane() {
		return new DetailFragment();
	}

	/**
	 * The detail itself; a long press on it opens the programme's context menu, as in the lists.
	 */
	public static class DetailFragment extends ProgramContextMenuFragment {
		private ProgramDetailView vDetail;
		private Program mProgram;
		private int mChannelId;
		private long mStart;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			ScrollView scrollView = new ScrollView(getActivity());
			vDetail = new ProgramDetailView(getActivity(), null);
			scrollView.addView(vDetail);
			registerForContextMenu(vDetail);
			return scrollView;
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			String programId = getArguments().getString("id");
			ProgramDetailRequest request;
			if (programId != null) {
				request = new ProgramDetailRequest(programId);
			} else {
				mChannelId = getArguments().getInt("channel");
				mStart = getArguments().getLong("start");
				refreshProgram(false);
				request = new ProgramDetailRequest(mChannelId, new Date(mStart));
			}
			// errors go to the activity's toasts
			SL.get(ApiService.class).callApi(request, new CallApiListener<ProgramDetail, Void>(requireActivity()) {
				@Override
				public void onApiCallResponse(ProgramDetail detail) {
					vDetail.setVideoPlayCallback(() -> LepsiTVPlayerSupport.INSTANCE.openActivityForPlay(requireActivity(), detail.getRecordingInfo().getPlayId()));
					vDetail.updateUIFinal(detail);
					if (programId != null && detail.getStart() != null) {
						// a search result: its stored programme, if any, gets the menu
						mChannelId = detail.getChannelId();
						mStart = detail.getStartInMillis();
						refreshProgram(false);
					}
				}
			});
		}

		/** Re-reads the stored programme, which the menu acts on. */
		@Override
		public void refreshProgram(boolean onlyVisibleItems) {
			mProgram = Core.getInstance().getDbHelper().getProgram(mChannelId, mStart);
			if (mProgram != null) {
				vDetail.updateBasicUI(mProgram, false);
			}
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			if (mProgram != null) {
				onCreateContextMenuHandle(menu, mProgram, 0);
			}
		}

		@Override
		public boolean onContextItemSelected(MenuItem item) {
			return onContextItemSelectedHandle(item, mProgram);
		}
	}

	@Override
	public void onApiCallRequestError(ApiException e) {
		Toast.makeText(this, e.getUserMessage(), Toast.LENGTH_LONG).show();
	}

	@Override
	public void onApiCallConnectionError(AbstractApiService.Error error) {
		Toast.makeText(this, error.getUserMessage(), Toast.LENGTH_LONG).show();
	}
}
