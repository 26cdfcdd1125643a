/*
 * Downloads the channel list XML from the server when no channels are stored yet or the server's
 * channel version is newer than the stored one. The XML is parsed with Android SAX listeners into
 * Channel objects, which are written through DbHelper inside one transaction. Channels not stamped
 * with the new version are then removed and the transaction is committed. run() wraps doUpdate()
 * with start, completion and failure notifications to registered observers, while doUpdateHidden()
 * only logs failures. The parse callbacks share their state with doUpdate through fields (current
 * channel, seen ids, declared count), and mNewChannelsList is never cleared between calls.
 */
package cz.alrino.android.tvprogram.dao.updater;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.sax.Element;
import android.sax.ElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.text.TextUtils;
import android.util.Xml;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import cz.alrino.android.fw.DebugLog;
import cz.alrino.android.smartexecutor.ApiService;
import cz.alrino.android.tvprogram.R;
import cz.alrino.android.tvprogram.api.ServerConnector;
import cz.alrino.android.tvprogram.core.AnswersLog;
import cz.alrino.android.tvprogram.core.Config;
import cz.alrino.android.tvprogram.core.Core;
import cz.alrino.android.tvprogram.dao.Backup;
import cz.alrino.android.tvprogram.dao.DbHelper;
import cz.alrino.android.tvprogram.exception.MissingChannelException;
import cz.alrino.android.tvprogram.exception.ServerApiError;
import cz.alrino.android.tvprogram.exception.UpdateException;
import cz.alrino.android.tvprogram.helpers.UpdateObservable;
import cz.alrino.android.tvprogram.helpers.UpdateObserver;
import cz.alrino.android.tvprogram.model.Channel;
import cz.alrino.android.util.IO;
import cz.alrino.android.util.StringUtil;

import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.services.GlobalHandlerService;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ChannelUpdater implements Runnable {
	/**
	 * Current channels version, default 1 means not known yet
	 */
	private int mChannelsVersion = 1;
	private final DbHelper mDbHelper;
	private final Context mContext;
	/**
	 * Read at the start of each doUpdate; it decides whether attribute "x" or "y" sets a channel's
	 * recordable flag.
	 */
	private boolean userSignedIn;
	/**
	 * Channel being built: created when an "a" element starts, filled by its n, o and p children,
	 * and written to the database when it ends.
	 */
	private Channel channel;
	/**
	 * True when no channels were loaded before this import; it makes the import restore the backup
	 * before commit.
	 */
	private boolean mInitialImport = false;
	/**
	 * Ids seen in the XML, in document order; used for the completeness check (must contain 2) and
	 * for the analytics reports.
	 */
	private Set<Integer> mNewChannelsList = new LinkedHashSet<>();
	/**
	 * Taken from the root attribute "p", not counted; it is the progress denominator and must be
	 * at least 500 for the import to commit.
	 */
	private int mChannelsCountInXML;
	private UpdateObservable mUpdateObservable;

	/**
	 * Standard constructor
	 *
	 * @param dbHelper Helper to write data
	 * @param context  Android context
	 */
	public ChannelUpdater(DbHelper dbHelper, Context context) {
		this.mContext = context;
		mDbHelper = dbHelper;
		mUpdateObservable = new UpdateObservable();
	}

	/**
	 * Channel update execution
	 */
	public void run() {
		// notifyCompleted is reached only when doUpdate returns normally; each exception path
		// sends notifyFailure instead.
		try {
			// notify update observer
			mUpdateObservable.notifyStarted();

			doUpdate();

			// notify update observer
			mUpdateObservable.notifyCompleted(null);

		} catch (IOException e) {
			DebugLog.w("ChannelUpdater.run() failed because of IO error", e);
			// Only IO errors get a localised message from ApiService; ServerApiError and all other
			// exceptions fall through to the generic string resource.
			mUpdateObservable.notifyFailure(SL.get(ApiService.class)
					.getLocalisedErrorMessage(e).toString(), e);
		} catch (UpdateException e) {
			DebugLog.wtf("ChannelUpdater - channel import failed: "
					+ e.getMessage(), e);
			mUpdateObservable.notifyFailure(mContext.getString(R.string.error_channels_update_failed), e);
		} catch (Exception e) {
			DebugLog.wtf("ChannelUpdater.run() failed", e);
			mUpdateObservable.notifyFailure(mContext.getString(R.string.error_channels_update_failed), e);
		}
	}

	/**
	 * Same update as run() but without any observer notification, so failures are visible only in
	 * the log.
	 */
	public void doUpdateHidden() {
		try {

			doUpdate();

		} catch (IOException e) {
			DebugLog.w("ChannelUpdater.run() failed because of IO error", e);
		} catch (UpdateException e) {
			DebugLog.wtf("ChannelUpdater - channel import failed: "
					+ e.getMessage(), e);
		} catch (Exception e) {
			DebugLog.wtf("ChannelUpdater.run() failed", e);
		}
	}

	public void doUpdate() throws IOException, UpdateException, ServerApiError {
		final ServerConnector server = SL.get(ServerConnector.class);
		final long startMilis = SystemClock.elapsedRealtime();
		InputStreamReader in = null;
        try {
            Core core = Core.getInstance();
            // Captured before parsing because the channel start callback reads it to pick the
            // recordable attribute.
            userSignedIn = core.getConfig().isUserSignedIn();
            int oldChannelVersion = mDbHelper.getChannelsVersion();
            // The default of 1 means no version was supplied through setCurrentChannelVersion, so
            // the server status is asked for it.
            if (mChannelsVersion == 1) {
                // version not set yet, ask server status for it
                setCurrentChannelVersion(new StatusInfoUpdater().get().getChannelsVersion());
            }
            // Example: stored version 5 and server version 6 import; both 6 take the else branch
            // unless no channels are loaded.
            if (!mDbHelper.isChannelsLoaded() || mChannelsVersion > oldChannelVersion) {
                try {
                    // Count before import, compared later with the count after commit.
                    int oldChannelCount = mDbHelper.getChannelsCount();
                    in = server.getChannels();
                    DebugLog.d("ChannelUpdater.doUpdate() - channel import started... v:" + mChannelsVersion);

                    // check if this is intial program import
                    mInitialImport = !mDbHelper.isChannelsLoaded();

                    String[] missingChannels;
                    int newChannelCount;
                    // Parsing, the completeness check, old-channel removal, backup restore and the
                    // config updates all run inside this one transaction.
                    mDbHelper.beginTransaction();
                    try {
                        // parse new channels
                        parse(in);
                        // check if list of channels is correct and compare versions against new imported
                        missingChannels = mDbHelper.getOldChannelsNames(mChannelsVersion);
                        newChannelCount = mDbHelper.getChannelsCount();
                        // Example: root p="480" aborts even when id 2 is present. Throwing skips
                        // mDbHelper.commit(), and the finally block ends the transaction without
                        // it.
                        if (mChannelsCountInXML < 500 || !mNewChannelsList.contains(2)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("missingChannels", TextUtils.join(", ", missingChannels));
                            bundle.putInt("channelsCount", mNewChannelsList.size());
                            FirebaseAnalytics.getInstance(mContext).logEvent("error_missing_channel_fatal", bundle);
                            throw new MissingChannelException("Uncomplete channels list - count: " + mChannelsCountInXML + ", missing: " + TextUtils.join(", ", missingChannels));
                        }

                        // remove old channels
                        mDbHelper.clearOldChannels(mChannelsVersion);

                        // Only on the first import, and before commit, so restored data joins the
                        // same transaction.
                        if (mInitialImport) {
                            new Backup(mContext).restoreBackup(false);
                        }

                        core.getConfig().setCurrentChannelsVersion(mChannelsVersion);

                        core.getChannelImageLoader().setCacheVersion(mChannelsVersion);

                        // commit data to db
                        mDbHelper.commit();
                    } finally {
                        // Runs on success and on every exception, so the transaction is never left
                        // open.
                        mDbHelper.endTransaction();
                    }

                    // Runs after the transaction has ended, so it is not part of the channel
                    // import commit.
                    if (Core.getInstance().getConfig().isFavoriteConversionRequired()) {
                        Core.getInstance().getDbHelper().convertFavoriteProgramsFormat();
                    }

                    SL.get(GlobalHandlerService.class)
                            .sendEmptyMessage(R.id.msgRefreshView);

                    DebugLog.d("ChannelUpdater.doUpdate() - import ended.");

                    long duration = SystemClock.elapsedRealtime() - startMilis;
                    AnswersLog.channelUpdate(null, oldChannelVersion, mChannelsVersion, duration, newChannelCount);

                    // Nothing is reported for a first import (old count 0). Example: 520 before
                    // and 515 after logs the change and calls reportMissingChannel; 515 to 520
                    // logs only the change.
                    if (oldChannelCount > 0 && newChannelCount != oldChannelCount) {
                        AnswersLog.channelsCountChange(oldChannelCount, newChannelCount);

                        if (newChannelCount < oldChannelCount) {
                            reportMissingChannel(oldChannelCount, newChannelCount, missingChannels);
                        }
                    }
                } catch (Exception e) {
                    // Every failure, including MissingChannelException, is logged with a channel
                    // count of -1 and then rethrown to the caller.
                    long duration = SystemClock.elapsedRealtime() - startMilis;
                    AnswersLog.channelUpdate(e, oldChannelVersion, mChannelsVersion, duration, -1);
                    throw e;
                }
            } else {
                // channels are up to date, only store the current version
                core.getConfig().setCurrentChannelsVersion(mDbHelper.getChannelsVersion());
                DebugLog.d("ChannelUpdater.doUpdate() - import is not needed channels are uptodate");
            }
        } finally {
            // Runs on every path; in is still null when no import was needed.
            server.close();
            IO.close(in);
        }
	}

    /**
     * Attaches counts and id lists as Crashlytics keys, logs a MissingChannelException without
     * throwing it, and sends the non-fatal analytics event, unlike the fatal one raised in
     * doUpdate.
     */
    private void reportMissingChannel(int oldChannelCount, int newChannelCount, String[] missingChannels) {
        String msg = "ChCounts beforeImport: " + oldChannelCount + ", after: " + newChannelCount + ", in XML:" + mChannelsCountInXML;
        FirebaseCrashlytics.getInstance().setCustomKey("chCountBeforeImport", oldChannelCount);
        FirebaseCrashlytics.getInstance().setCustomKey("chCountAfterImport", newChannelCount);
        FirebaseCrashlytics.getInstance().setCustomKey("chCountInXML", mChannelsCountInXML);
        FirebaseCrashlytics.getInstance().setCustomKey("missingChannels", TextUtils.join(", ", missingChannels));
        FirebaseCrashlytics.getInstance().setCustomKey("allNewChannels", TextUtils.join(", ", mNewChannelsList));
        DebugLog.wtf("MissingChannelException", new MissingChannelException(msg));
        Bundle bundle = new Bundle();
        bundle.putString("missingChannels", TextUtils.join(", ", missingChannels));
        bundle.putInt("channelsCount", mNewChannelsList.size());
        FirebaseAnalytics.getInstance(mContext).logEvent("error_missing_channel_normal", bundle);
    }

    /**
	 * Parse XML channel file
	 *
	 * @param in reader of the channels XML
	 * @throws UpdateException
	 * @throws IOException
	 */
	private void parse(InputStreamReader in) throws UpdateException, IOException {
		// Counts ended channel elements for the progress percentage.
		final AtomicInteger counter = new AtomicInteger(0);
		// tags as written in document:
		// s=root (p=channel count, loga=logo url, k=number providers),
		// a=channel (f=favorite, c=country, x=rec, y=unregRec, id=station_number, k=numbers),
		// n=name, o=image, p=category

		boolean alreadyHasFavoriteChannels = mDbHelper.hasAnyFavoriteChannel();
		try {
			// requireChild makes the SAX parse fail when a required child is absent, which ends as
			// an UpdateException below.
			final RootElement root = new RootElement("s");
			root.requireChild("a");
			Element channel = root.getChild("a");
			channel.requireChild("n");
			channel.requireChild("o");
			channel.requireChild("p");
			root.setElementListener(new ElementListener() {
				@Override
				public void start(Attributes attributes) {
					// Outside the try block, so a missing or non-numeric "p" stops the parse with
					// a NumberFormatException instead of being logged.
					mChannelsCountInXML = Integer.parseInt(attributes
							.getValue("p"));
					// Failures in the icon URL or number providers are only logged; parsing
					// continues.
					try {
						final Config config = Core.getInstance().getConfig();
						config.setChannelIconUrl(attributes.getValue("loga"));
						config.setChannelNumberProviders(StringUtil.splitToArray(
								attributes.getValue("k"), "|"));
					} catch (Exception ex) {
						DebugLog.wtf("ChannelUpdater.parse() - root attributes parse failed", ex);
					}

				}

				@Override
				public void end() {
				}
			});
			channel.setElementListener(new ElementListener() {
				public void start(Attributes attributes) {
					ChannelUpdater.this.channel = new Channel();
					// When favourites already exist, "f" is ignored and favorite is left unset, so
					// the stored user choice is not overwritten from the XML.
					if (!alreadyHasFavoriteChannels){
						final String favoriteAttributeValue = attributes.getValue("f");
						if (favoriteAttributeValue != null) {
							ChannelUpdater.this.channel.setFavorite(Integer.parseInt(favoriteAttributeValue));
						}
						else{
							ChannelUpdater.this.channel.setFavorite(0);
						}
					}
					ChannelUpdater.this.channel.setCountry(attributes
							.getValue("c"));
					// Recordable only when the chosen attribute equals exactly "1"; absent or any
					// other value gives false.
					String recordAttrName = userSignedIn ? "x" : "y";
					ChannelUpdater.this.channel.setRecordable(attributes
                            .getValue(recordAttrName) != null
							&& attributes.getValue(recordAttrName).equals("1"));
					ChannelUpdater.this.channel.setNumbers(StringUtil
							.splitToArray(attributes.getValue("k"), "|"));
					try {
						// If "id" is missing or not a number, setId is skipped and end() writes
						// only channels whose id is above zero.
						int id = Integer.parseInt(attributes.getValue("id"));
						// A duplicate id is only logged; the channel still gets the id and is
						// written again by end().
						if (!mNewChannelsList.contains(id)){
							mNewChannelsList.add(id);
						}
						else{
							DebugLog.wtf("ChannelUpdater.parse() - channel ID " + id + " is duplicated for another station");
						}
						ChannelUpdater.this.channel.setId(id);
					} catch (Exception ex) {
						DebugLog.wtf(
								"ChannelUpdater.parse() - channel has no id attribute",
								ex);
					}
				}

				public void end() {
					// write channel to database and notify progress observer
					counter.incrementAndGet();
					if (ChannelUpdater.this.channel.getId() > 0) {
						mDbHelper.updateOrAddChannelItem(ChannelUpdater.this.channel,
								mChannelsVersion);
					}
					// Example: 130 channels ended of a declared 520 gives round(25.0) = 25.
					int progress = Math.round((float) counter.get()
							/ mChannelsCountInXML * 100f);
					// Progress is sent together with the channel that just ended.
					if (mUpdateObservable != null) {
						mUpdateObservable.notifyProgress(progress,
								ChannelUpdater.this.channel);
					}
				}
			});
			// Child text arrives before the parent's end(), so name, image and category are set
			// before the channel is written.
			channel.getChild("n").setEndTextElementListener(
					new EndTextElementListener() {
						public void end(String body) {
							ChannelUpdater.this.channel.setName(body);
						}
					});
			channel.getChild("o").setEndTextElementListener(
					new EndTextElementListener() {
						public void end(String body) {
							ChannelUpdater.this.channel.setImage(body);
						}
					});

			channel.getChild("p").setEndTextElementListener(
					new EndTextElementListener() {
						public void end(String body) {
							ChannelUpdater.this.channel.setCategory(body);
						}
					});
			// Parsing is synchronous; all the listeners above run on this thread before the call
			// returns.
			Xml.parse(in, root.getContentHandler());
		} catch (SAXException ex) {
			// SAX errors, including missing required children, are rethrown as UpdateException
			// with the cause kept.
			throw new UpdateException("XML channel parse error: "
					+ ex.getMessage(), ex);
		}
	}

	/**
	 * Register update observer to monitor update progress.
	 *
	 * @param observer update observer
	 */
	public void registerObserver(UpdateObserver observer) {
		mUpdateObservable.registerObserver(observer);
	}

	/**
	 * Set current version of channel db
	 *
	 * @param channelsVersion version of channel list
	 */
	public ChannelUpdater setCurrentChannelVersion(int channelsVersion) {
		// Returns this for chaining; any value other than 1 stops doUpdate from asking the server
		// status.
		DebugLog.d("ChannelUpdater.setCurrentChannelsVersion("
				+ channelsVersion + ")");
		mChannelsVersion = channelsVersion;
		return this;
	}
}
