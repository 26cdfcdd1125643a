package cz.alrino.android.tvprogram.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.Toast;

import cz.alrino.android.smartexecutor.AbstractApiService;
import cz.alrino.android.smartexecutor.ApiService;
import cz.alrino.android.smartexecutor.CallApiListener;
import cz.alrino.android.smartexecutor.exception.ApiException;
import cz.alrino.android.tvprogram.api.ProgramDetailRequest;
import cz.alrino.android.tvprogram.common.SignProjectBaseActivity;
import cz.alrino.android.tvprogram.core.Core;
import cz.alrino.android.tvprogram.helpers.LepsiTVPlayerSupport;
import cz.alrino.android.tvprogram.model.Program;
import cz.alrino.android.tvprogram.model.ProgramDetail;
import cz.alrino.android.tvprogram.view.ProgramDetailView;

import eu.inmite.android.fw.SL;

import java.util.Date;

/**
 * Detail of one programme, given by its channel and start ("channel", "start" in ms) or by its
 * server id ("id", a search result). The stored programme shows at once, the server's detail
 * when it arrives.
 */
public class ProgramDetailActivity extends SignProjectBaseActivity implements AbstractApiService.CallApiErrorListener {

	private ProgramDetailView vDetail;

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
		ScrollView scrollView = new ScrollView(this);
		vDetail = new ProgramDetailView(this, null);
		scrollView.addView(vDetail);
		setContentView(scrollView);

		String programId = getIntent().getStringExtra("id");
		ProgramDetailRequest request;
		if (programId != null) {
			request = new ProgramDetailRequest(programId);
		} else {
			int channelId = getIntent().getIntExtra("channel", 0);
			long start = getIntent().getLongExtra("start", 0);
			Program program = Core.getInstance().getDbHelper().getProgram(channelId, start);
			if (program != null) {
				vDetail.updateBasicUI(program, false);
			}
			request = new ProgramDetailRequest(channelId, new Date(start));
		}
		SL.get(ApiService.class).callApi(request, new CallApiListener<ProgramDetail, Void>(this) {
			@Override
			public void onApiCallResponse(ProgramDetail detail) {
				vDetail.setVideoPlayCallback(() -> LepsiTVPlayerSupport.INSTANCE.openActivityForPlay(ProgramDetailActivity.this, detail.getRecordingInfo().getPlayId()));
				vDetail.updateUIFinal(detail);
			}
		});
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
