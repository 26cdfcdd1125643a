/*
 * Resolves a recording id to a downloadable video URL. After the sign-in check it requests the
 * recording's download document, parses it as VideoUrl, and returns that URL string; the stream is
 * closed inside ParserService.read.
 */
package cz.alrino.android.tvprogram.api;

import cz.alrino.android.fw.DebugLog;
import cz.alrino.android.tvprogram.model.VideoUrl;

import java.io.InputStreamReader;

public class RecordingDownloadRequest extends SignInBaseRequest<String, Void>
{

	private final int mRecordingId;

	public RecordingDownloadRequest(int recordingId)
	{
		this.mRecordingId = recordingId;
	}

	@Override
	protected String onExecute() throws Exception
	{
		super.onExecute();

		InputStreamReader inputStreamReader = mServerConnector.getRecordingVideoDownload(mRecordingId);
		VideoUrl videoUrl = read(VideoUrl.class, inputStreamReader);

		DebugLog.d("RecordingDownloadRequest.onExecute() - downloading url: " + videoUrl.getUrl());

		return videoUrl.getUrl();
	}
}
