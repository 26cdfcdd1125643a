/*
 * Downloads the signed-in user's recordings and mirrors them into the local program table. A
 * ServerApiError is rethrown; before that, a 401 for a user signed in only through Google is
 * reported to the log and analytics as an outdated token. Inside one transaction, every program's
 * recorded flag is cleared and then set again, with its repeat flag, for each returned recording,
 * so the local flags follow the server list. A database error is only logged, endTransaction runs
 * whether or not commit was reached, and the recordings are returned either way.
 */
package cz.alrino.android.tvprogram.api;

import com.google.firebase.analytics.FirebaseAnalytics;

import cz.alrino.android.fw.DebugLog;
import cz.alrino.android.tvprogram.core.AnswersLog;
import cz.alrino.android.tvprogram.core.Config;
import cz.alrino.android.tvprogram.core.Core;
import cz.alrino.android.tvprogram.core.ProjectApp;
import cz.alrino.android.tvprogram.dao.DbHelper;
import cz.alrino.android.tvprogram.exception.DbException;
import cz.alrino.android.tvprogram.exception.ServerApiError;
import cz.alrino.android.tvprogram.model.Recording;
import cz.alrino.android.tvprogram.model.Recordings;

import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.helper.AHelper;

public class RecordingsRequest extends SignInBaseRequest<Recordings, Void>
{

	@Override
	protected Recordings onExecute() throws Exception
	{
		super.onExecute();
		Recordings recordings;
		try
		{
			recordings = read(Recordings.class, mServerConnector.getRecordings());
		}
		catch (ServerApiError e)
		{
			Config config = SL.get(Config.class);
			if (e.getErrorCode() == 401
				&& config.isUserSignedInJustByGoogle())
			{
				// report an outdated Google sign-in token
				DebugLog.e("RecordingsRequest.onExecute() - outdatec token error");
				AHelper.sendEvent("error", "gauth_outdated_token", null, null);

				FirebaseAnalytics.getInstance(ProjectApp.getInstance()).logEvent("error_gauth_outdated_token", null);
				AnswersLog.logOutdatetGoogleSignToken();
			}
			throw e;
		}
		DebugLog.d("RecordingsRequest.onExecute() - recordings count: " + recordings.getRecordings().size());

		DbHelper dbHelper = Core.getInstance().getDbHelper();

		try
		{
			dbHelper.beginTransaction();
			dbHelper.clearProgramRecordedFlagForAllPrograms();

			for (Recording recording : recordings.getRecordings())
			{
				dbHelper.changeProgramRecordedFlag(recording.getChannelId(), recording.getStart().getTime(),
						true, recording.isRepeated());
			}
			dbHelper.commit();

		}
		catch (DbException e)
		{
			DebugLog.e("RecordingsRequest.onExecute() - update DB with recordings info failed");
		}
		finally
		{
			dbHelper.endTransaction();
		}

		return recordings;
	}
}
