/*
 * Downloads the last-modification timestamps of program days for the configured channels and
 * stores each one through updateProgramLastUpdate in one transaction. setChannelsIds must be
 * called before doUpdate. The parser relies on SAX nesting: a <zmeny> start stores its datum in
 * mCurrentDate, each nested <zmena> start stores its id_tv in mCurrentChannelId, and the zmena
 * text, parsed as a date-time, is written for that pair.
 */
package cz.alrino.android.tvprogram.dao.updater;

import android.content.Context;
import android.sax.Element;
import android.sax.ElementListener;
import android.sax.RootElement;
import android.sax.TextElementListener;
import android.util.Xml;

import cz.alrino.android.fw.DebugLog;
import cz.alrino.android.tvprogram.api.ServerConnector;
import cz.alrino.android.tvprogram.core.DateTimeUtil;
import cz.alrino.android.tvprogram.dao.DbHelper;
import cz.alrino.android.tvprogram.exception.ServerApiError;
import cz.alrino.android.tvprogram.exception.UpdateException;
import cz.alrino.android.util.IO;
import cz.alrino.android.util.StringUtil;

import eu.inmite.android.fw.SL;

import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;

import org.xml.sax.Attributes;

public class ProgramUpdatesUpdater {
	private final DbHelper mDbHelper;
	
	private final Context mContext;

	/**
	 * Carried between SAX callbacks; each holds its value until the next <zmeny> or <zmena> start.
	 */
	private String mCurrentDate;
	private int mCurrentChannelId;
	private int[] channelIds;
	
	public ProgramUpdatesUpdater(Context context, DbHelper dbHelper) {
		mContext = context;
		mDbHelper = dbHelper;
	}

	public void setChannelsIds(int[] channelIds) {
		this.channelIds = channelIds;
	}

	public void doUpdate() throws IOException, UpdateException, ServerApiError {
		final String LOG_TAG = "ProgramUpdatesUpdater.run(" + StringUtil.join(channelIds, ",") + ") - ";
		// server.close runs in the outer finally even if opening the stream throws.
		ServerConnector server = SL.get(ServerConnector.class);
		try {
			DebugLog.v(LOG_TAG + "open stream");
			InputStreamReader streamIn = server.getProgramUpdates(channelIds);

			DebugLog.v(LOG_TAG + "started...");
			try {
				// commit is reached only when parse returns normally; otherwise the transaction is
				// ended without it.
				mDbHelper.beginTransaction();
				parse(streamIn);
				mDbHelper.commit();
			} finally {
				mDbHelper.endTransaction();
				IO.close(streamIn);
			}
			DebugLog.d(LOG_TAG + "ended.");
		} finally {
			server.close();
		}
	}

	private void parse(InputStreamReader inputStream) throws UpdateException,
			IOException {

		try {

			RootElement rootElement = new RootElement("tv-zmeny");
			Element zmeny = rootElement.getChild("zmeny");
			Element zmena = zmeny.getChild("zmena");

			zmeny.setElementListener(new ElementListener() {

				@Override
				public void start(Attributes attributes) {
					mCurrentDate = attributes.getValue("datum");
				}

				@Override
				public void end() {
				}
			});
			zmena.setTextElementListener(new TextElementListener() {

				@Override
				public void start(Attributes attributes) {
					// A missing or non-numeric id_tv throws NumberFormatException, which the catch
					// below wraps as an UpdateException.
					mCurrentChannelId = Integer.parseInt(attributes
							.getValue("id_tv"));
				}

				@Override
				public void end(String body) {
					try {
						long timestamp = DateTimeUtil.parseXmlDateTime(body);
						mDbHelper.updateProgramLastUpdate(
								mCurrentChannelId, mCurrentDate, timestamp);
					} catch (ParseException e) {
						// An unparsable timestamp skips only this entry.
						DebugLog.wtf("ProgramUpdatesUpdater.parse() failed during parsing last modification timestamp: '" + body + "'", e);
					}
				}
			});

			Xml.parse(inputStream, rootElement.getContentHandler());
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new UpdateException("XML parse error: " + e.getMessage(), e);
		}
	}
}
