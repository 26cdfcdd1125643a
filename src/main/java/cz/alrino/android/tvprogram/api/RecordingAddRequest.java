/*
 * Asks the server to record the program that starts at a given time on a channel, optionally as a
 * repeated recording. It then marks that program recorded in the local database. The base request
 * first requires a signed-in user. When the server answers with GoneException, the error body is
 * parsed as ErrorResponse and its text is attached as the user message before the exception is
 * rethrown.
 */
package cz.alrino.android.tvprogram.api;

import cz.alrino.android.tvprogram.core.Core;
import cz.alrino.android.tvprogram.exception.GoneException;
import cz.alrino.android.tvprogram.model.ErrorResponse;
import cz.alrino.android.tvprogram.model.IProgramBase;
import cz.alrino.android.util.IO;

import eu.inmite.android.fw.SL;

import java.io.InputStreamReader;

public class RecordingAddRequest extends SignInBaseRequest<Void, Void>
{
	
	private final int mChannelId;
	private final long mStartTimestamp;
	private final boolean mRepeatable;

	public RecordingAddRequest(IProgramBase programBase, boolean repeatable)
	{
		this.mChannelId = programBase.getChannelId();
		this.mStartTimestamp = programBase.getStartInMillis();
		this.mRepeatable = repeatable;
	}

	public RecordingAddRequest(int channelId, long startTimestamp, boolean repeatable)
	{
		this.mChannelId = channelId;
		this.mStartTimestamp = startTimestamp;
		this.mRepeatable = repeatable;
	}

	@Override
	protected Void onExecute() throws Exception
	{
		super.onExecute();

		try
		{
			mServerConnector.recordingAdd(mChannelId, mStartTimestamp, mRepeatable);
			// Runs only after recordingAdd returns without throwing, so the local flag is set only
			// for recordings the server accepted.
			Core.getInstance().getDbHelper()
				.changeProgramRecordedFlag(mChannelId, mStartTimestamp, true, mRepeatable);
		}
		catch (GoneException e)
		{
			 ServerConnector serverConnector = SL.get(ServerConnector.class);
			InputStreamReader inputStreamReader = serverConnector.openStream(e.getResponse());
			try
			{
				ErrorResponse errorResponse = read(ErrorResponse.class, inputStreamReader);
				e.setUserMessage(errorResponse.getError());
			}
			finally
			{
				IO.close(inputStreamReader);
			}
			throw e;
		}
		
		return null;
	}
}
