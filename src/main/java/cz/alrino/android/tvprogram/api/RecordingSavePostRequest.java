/*
 * Sends a recording's playback position to the server for a signed-in user; the request returns
 * nothing and changes no local data.
 */
package cz.alrino.android.tvprogram.api;

public class RecordingSavePostRequest extends SignInBaseRequest<Void, Void>
{

	private final int mRecordingId ;
	private final int mPosition;

	public RecordingSavePostRequest(int recordingId,  int position)
	{
		this.mRecordingId = recordingId ;
		this.mPosition = position ;
	}

	@Override
	protected Void onExecute() throws Exception
	{
		super.onExecute();
		mServerConnector.recordingSavePlayPos(mRecordingId, mPosition);

		return null ;
	}
}
