/*
 * Sends a search query to the server and parses the XML result, where each <p> is one hit stored
 * as a String map. At the end of each <p>, the original name, country and year are merged into one
 * "oName" value, and the map is sent to observers through notifyProgress(0, item). After parsing,
 * notifyCompleted gets the last map built. Failures are mapped to localised failure notifications.
 */
package cz.alrino.android.tvprogram.dao.updater;

import android.app.Activity;
import android.content.Context;
import android.sax.Element;
import android.sax.ElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.text.TextUtils;
import android.util.Xml;

import cz.alrino.android.fw.DebugLog;
import cz.alrino.android.smartexecutor.ApiService;
import cz.alrino.android.tvprogram.R;
import cz.alrino.android.tvprogram.api.ServerConnector;
import cz.alrino.android.tvprogram.exception.ServerApiError;
import cz.alrino.android.tvprogram.exception.UpdateException;
import cz.alrino.android.tvprogram.helpers.UpdateObservable;
import cz.alrino.android.tvprogram.helpers.UpdateObservableUI;
import cz.alrino.android.tvprogram.helpers.UpdateObserver;

import eu.inmite.android.fw.SL;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SearchUpdater implements Runnable {

	private String mQuery;
	private Activity mActivity;
	private final UpdateObservable mUpdateObservable;
	/**
	 * Replaced with a new map at each <p> start, so each progress notification carries its own
	 * map.
	 */
	private Map<String, String> mItem;

	public SearchUpdater(Activity activity, String query) {
		this.mActivity = activity;
		this.mQuery = query;
		mUpdateObservable = new UpdateObservableUI(activity);
	}

	@Override
	public void run() {
		ServerConnector server = SL.get(ServerConnector.class);
		try {
			InputStreamReader streamIn = server.getSearch(mQuery);

			DebugLog.d("Search import started...");
			try {
				mUpdateObservable.notifyStarted();
				parse(streamIn);
			} catch (UpdateException e) {
				if (mActivity != null) {
					mUpdateObservable.notifyFailure(
							mActivity.getString(R.string.error_network_unreachable),
									e);
				}
				DebugLog.e("Search import failed: " + e.getMessage() + ", "
						+ e.getCause().getMessage());
				e.printStackTrace();
			} finally {
				if (streamIn != null) {
					streamIn.close();
				}
			}
			// Also reached after a caught UpdateException, so observers then get a failure and a
			// completion.
			mUpdateObservable.notifyCompleted(mItem);
			DebugLog.d("Seach import ended.");
		} catch (IOException e) {
			if (mActivity != null) {
				mUpdateObservable.notifyFailure(mActivity.getString(R.string.error_network_unreachable), e);
			}
			DebugLog.e("IOException: " + e.getMessage());
		} catch (ServerApiError e) {
			DebugLog.e("Server error: " + e.toString());

			if (mActivity != null) {
				mUpdateObservable.notifyFailure((String) SL.get(ApiService.class).getLocalisedErrorMessage(
						e), e);
			}
		} finally {
			server.close();
		}
	}

	private void parse(InputStreamReader inputStream) throws IOException,
			UpdateException {

		try {

			RootElement rootElement = new RootElement("a");
			// android.sax fails the parse when the root lacks <p> or a <p> lacks <n>; the catch
			// below turns this into an UpdateException.
			rootElement.requireChild("p");
			Element p = rootElement.getChild("p");
			p.requireChild("n");
			Element n = p.getChild("n");
			Element r = p.getChild("r");
			Element b = p.getChild("b");
			Element z = p.getChild("z");

			p.setElementListener(new ElementListener() {
				@Override
				public void start(Attributes attributes) {
					mItem = new HashMap<String, String>();
				}

				@Override
				public void end() {
					// Merges into "b, z (r)". E.g. oName "X", country "US", year "1999" gives "X,
					// US (1999)"; with no oName it gives "US (1999)", and with only a year it
					// gives "(1999)". With none of the three, oName stays null.
					String n = mItem.get("oName");
					if (!TextUtils.isEmpty(mItem.get("country")))
						n = (TextUtils.isEmpty(n) ? "" : n + ", ") + mItem.get("country");
					if (!TextUtils.isEmpty(mItem.get("year")))
						n = (TextUtils.isEmpty(n) ? "" : n + " ") + "(" + mItem.get("year") + ")";
					mItem.put("oName", n);

					mUpdateObservable.notifyProgress(0, mItem);
				}
			});
			n.setEndTextElementListener(new EndTextElementListener() {

				@Override
				public void end(String body) {
					mItem.put("name", body);
				}
			});
			// The hit id comes from attribute id on <n>, and the name from its text.
			n.setStartElementListener(new StartElementListener() {

				@Override
				public void start(Attributes attributes) {
					mItem.put("id", attributes.getValue("id"));
				}
			});
			r.setEndTextElementListener(new EndTextElementListener() {

				@Override
				public void end(String body) {
					mItem.put("year", body);
				}
			});
			b.setEndTextElementListener(new EndTextElementListener() {

				@Override
				public void end(String body) {
					mItem.put("oName", body);
				}
			});
			z.setEndTextElementListener(new EndTextElementListener() {

				@Override
				public void end(String body) {
					mItem.put("country", body);
				}
			});

			Xml.parse(inputStream, rootElement.getContentHandler());
		} catch (SAXException e1) {
			throw new UpdateException("XML parse error: " + e1.getMessage(), e1);
		}
	}

	public void registerObserver(UpdateObserver observer) {
		mUpdateObservable.registerObserver(observer);
	}

}
