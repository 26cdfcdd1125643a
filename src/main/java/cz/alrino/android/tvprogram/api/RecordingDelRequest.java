/*
 * Deletes a recording on the server for a signed-in user, by recording id when one is positive and
 * otherwise by channel and start time. It then clears both the recorded and the repeat flags of
 * that program locally, and returns an empty ErrorResponse on success.
 */
package cz.alrino.android.tvprogram.api;

import cz.alrino.android.tvprogram.core.Core;
import cz.alrino.android.tvprogram.model.ErrorResponse;
import cz.alrino.android.tvprogram.model.IProgramBase;
import cz.alrino.android.tvprogram.model.Recording;

public class RecordingDelRequest extends SignInBaseRequest<ErrorResponse, Void>
{
	
	private int mChannelId;
	private long mStartTimestamp;
	private int mRecordingId;

	public RecordingDelRequest(Recording recording) {
		mChannelId = recording.getChannelId();
		mStartTimestamp = recording.getStart().getTime();
		mRecordingId = recording.getId();
	}

	public RecordingDelRequest(IProgramBase programBase)
	{
		mChannelId = programBase.getChannelId();
		mStartTimestamp = programBase.getStartInMillis();
	}

	@Override
	protected ErrorResponse onExecute() throws Exception
	{
		super.onExecute();

		// The IProgramBase constructor leaves the id at 0, so those requests always delete by
		// channel and start time.
		if (mRecordingId > 0)
		{
			mServerConnector.recordingDel(this.mRecordingId);
		}
		else
		{
			mServerConnector.recordingDel(mChannelId, mStartTimestamp);
		}


		Core.getInstance().getDbHelper()
			.changeProgramRecordedFlag(mChannelId, mStartTimestamp, false, false);

		return new ErrorResponse();
	}
}
