/*
 * Fetches one program's detail, either by program id or by channel and start time, and parses it
 * into ProgramDetail. The base sign-in check runs first, but a NotLoggedInException is swallowed,
 * so the detail also loads for anonymous users. The reader is closed even if parsing fails.
 */
package cz.alrino.android.tvprogram.api;

import cz.alrino.android.smartexecutor.exception.NotLoggedInException;
import cz.alrino.android.tvprogram.model.ProgramDetail;
import cz.alrino.android.util.IO;

import java.io.InputStreamReader;
import java.util.Date;

public class ProgramDetailRequest extends SignInBaseRequest<ProgramDetail, Void>
{
	
	private String mProgramId;
	private Date mDateTime;
	private int mChannelId;

	public ProgramDetailRequest(String programId) {
		mProgramId = programId;
	}

	public ProgramDetailRequest(int channelId, Date dateTime){
		mChannelId = channelId;
		mDateTime = dateTime;
	}
	
	@Override
	protected ProgramDetail onExecute() throws Exception
	{
		try
		{
			super.onExecute();
		}
		catch (NotLoggedInException e)
		{
			//request without logged in user
		}

		InputStreamReader inputStreamReader = null;

		try
		{
			// Each constructor sets only one lookup key; the program id path is taken whenever an
			// id was given.
			if (mProgramId != null)
			{
				inputStreamReader = mServerConnector.getProgramDetailById(mProgramId);
			}
			else
			{
				inputStreamReader = mServerConnector.getProgramDetail(mChannelId, mDateTime);
			}

			return read(ProgramDetail.class, inputStreamReader);
		}
		finally
		{
			IO.close(inputStreamReader);
		}
	}
}
