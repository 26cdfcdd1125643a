/*
 * Downloads the TV program for a set of channels on one day, parses the XML stream with
 * android.sax listeners and writes the items into the database inside one transaction.
 * setRequestedChannelsAndDay must be called before run or doUpdate, since both read mChannelIds
 * and mDate. Each <p> element fills one shared Program, which is validated, then truncates that
 * channel's old rows for the day once, and is then inserted and cleared. mClearedChannels records
 * the channels that reached the insert step. It drives the downloaded marking at the end of the
 * root element, the missing-channel report and doUpdate's return value. run wraps doUpdate and
 * turns each exception type into a failure notification for observers.
 */
package cz.alrino.android.tvprogram.dao.updater;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.sax.Element;
import android.sax.ElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Xml;

import cz.alrino.android.fw.DebugLog;
import cz.alrino.android.smartexecutor.ApiService;
import cz.alrino.android.tvprogram.R;
import cz.alrino.android.tvprogram.api.ServerConnector;
import cz.alrino.android.tvprogram.core.AnswersLog;
import cz.alrino.android.tvprogram.core.DateTimeUtil;
import cz.alrino.android.tvprogram.dao.DbHelper;
import cz.alrino.android.tvprogram.exception.GoneException;
import cz.alrino.android.tvprogram.exception.ServerApiError;
import cz.alrino.android.tvprogram.exception.UpdateException;
import cz.alrino.android.tvprogram.helpers.UpdateObservable;
import cz.alrino.android.tvprogram.helpers.UpdateObservableUI;
import cz.alrino.android.tvprogram.helpers.UpdateObserver;
import cz.alrino.android.tvprogram.model.Program;
import cz.alrino.android.tvprogram.service.FileLoggerService;
import cz.alrino.android.util.IO;
import cz.alrino.android.util.StringUtil;

import eu.inmite.android.fw.SL;

import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ProgramUpdater implements Runnable {

	private final DbHelper mDbHelper;
	private final UpdateObservable mUpdateObservable;
	
	private int[] mChannelIds;
	private Time mDate;	

	/**
	 * Stays null when no Activity is given; run then sends no failure notifications and does not
	 * refresh the channel list.
	 */
	private Context mContext = null;
	/**
	 * Filled by clearCurrentProgramData, so it holds only channels with at least one item that
	 * passed checkProgramTimeValidity.
	 */
	private Set<Integer> mClearedChannels = new HashSet<Integer>();

	/** Program data download creation time */
	private long dataTimestamp;
	
	/** Timestamp of last program download update */
	private long updateTimer = 0L;

	/**
	 * In this mode performs download update after each loaded program -
	 * usable for single channel download.
	 */
	private boolean updatePlaying;

	/**
	 * A non-null Activity gives an UpdateObservableUI built from it; a null one gives a plain
	 * UpdateObservable and leaves mContext null.
	 */
	public ProgramUpdater(Activity context, DbHelper dbHelper) {
		mDbHelper = dbHelper;
		
		if (context != null) {
			mContext = context.getApplicationContext();
			mUpdateObservable = new UpdateObservableUI(context);
		} else {
			mUpdateObservable = new UpdateObservable();
		}
	}

	/**
	 * Stores a copy of date moved to midnight, e.g. 18:30:15 becomes 00:00:00 of the same day;
	 * normalize(true) recomputes the fields and ignores the isDst flag.
	 */
	public void setRequestedChannelsAndDay(int[] channelsIds, Time date) {
		this.mChannelIds = channelsIds;
		mDate = new Time(date);
		mDate.hour = mDate.minute = mDate.second = 0;
		mDate.normalize(true);
	}

	@Override
	public void run() {
		// Reads mChannelIds and mDate, so it needs setRequestedChannelsAndDay to have run first.
		final String LOG_TAG = "ProgramUpdater.run() - program import "
				+ StringUtil.join(mChannelIds, ",") + " : "
				+ mDate.format("%Y-%m-%d") + " ";
		try {
			mUpdateObservable.notifyStarted();
			doUpdate();
			mUpdateObservable.notifyCompleted(null);
			DebugLog.d(LOG_TAG + "ended.");
		} catch (GoneException e) {
			// Only a single-channel request identifies which channel is gone; with several
			// channels none is marked old.
			if (mChannelIds.length == 1) {
				// mark old channel
				mDbHelper.markChannelAsOld(mChannelIds[0]);
			}
			// one of channels is no longer available, refresh channel list
			if (mContext != null) {
				mUpdateObservable.notifyFailure(
						mContext.getString(R.string.channel_noexist), e);

				new ChannelUpdater(mDbHelper, mContext).doUpdateHidden();
			}
		} catch (UpdateException e) {
			if (mContext != null) {
				mUpdateObservable.notifyFailure(
						mContext.getString(R.string.error_program_update_failed),
					e);
			}
			// Logged whether or not a context exists, unlike the notification above it.
			DebugLog.wtf(LOG_TAG + " failed: " + e.getMessage(), e);
		} catch (IOException e) {
			DebugLog.e(LOG_TAG + " connection failed: " + e.getMessage(), e);

			if (mContext != null) {
				// The localised text comes from ApiService and is cast to String before it is
				// passed to observers.
				mUpdateObservable.notifyFailure((String) SL.get(ApiService.class).getLocalisedErrorMessage(
						e), e);
			}
		} catch (ServerApiError e) {
			DebugLog.e(LOG_TAG + " server API error: " + e.getMessage(), e);

			if (mContext != null) {
				mUpdateObservable.notifyFailure((String) SL.get(ApiService.class).getLocalisedErrorMessage(
						e), e);
			}
		} catch (Exception e) {
			DebugLog.wtf(LOG_TAG + " failed: " + e.getMessage(), e);
			
			if (mContext != null) {
				mUpdateObservable.notifyFailure(
						mContext.getString(R.string.error_unknown), e);
			}
		}
	}

	/**
	 * @return true if data was loaded
	 */
	public boolean doUpdate() throws IOException, UpdateException, ServerApiError {
		ServerConnector server = SL.get(ServerConnector.class);
		// The request is made before the transaction begins, so a failed request leaves the
		// database untouched.
		InputStreamReader streamIn = server.getProgram(mChannelIds, mDate);		
		boolean updated = false;
		try {
			// commit is reached only when parse returns normally; on any exception the finally
			// block ends the transaction without it.
			mDbHelper.beginTransaction();
			parse(streamIn);
			mDbHelper.commit();

			// Runs after commit and reads mClearedChannels and dataTimestamp, both set during
			// parse.
			verifyMissingChannels();
			
			// True when at least one requested channel received program rows.
			updated = !mClearedChannels.isEmpty();
		} finally {
			mDbHelper.endTransaction();

			IO.close(streamIn);
			server.close();
		}

		return updated;
	}

	/**
	 * Missing channels are the requested ids absent from mClearedChannels, e.g. requested {1,2,3}
	 * with cleared {1,3} gives {2}. If the data was created at 10:00 on day D, a request for D+2
	 * gives 38 h, which is under 72 h, so it is reported; a request for D+4 gives 86 h, so it is
	 * not.
	 */
	private void verifyMissingChannels() {
		Set<Integer> missingChannels = new HashSet<Integer>();
		for (int id : mChannelIds) {
			if (!mClearedChannels.contains(id)) {
				missingChannels.add(id);
			}
		}
		if (mDate.toMillis(false) - dataTimestamp < 3 * DateUtils.DAY_IN_MILLIS) {
			// missing channels are reported unless the requested date lies
			// 3 or more days after the data creation time
			if (!missingChannels.isEmpty()) {
				AnswersLog.errorMissingProgramForChannels(missingChannels);
			}
		}

		DebugLog.d("ProgramUpdater.parse() - Requested channels " + StringUtil.join(mChannelIds, ",") + ", found: "
				+ TextUtils.join(",", mClearedChannels) + ", missing: " + TextUtils.join(",", missingChannels) + ", date:"
				+ mDate.format("%Y-%m-%d"));
	}

	private void parse(InputStreamReader inputStream) throws IOException,
			UpdateException {

		final Program program = new Program();
		// Anonymous listeners need final references, so the mutable counters live in atomic
		// holders. MAX_VALUE is only a placeholder until the root start reads attribute p.
		final AtomicInteger programsCount = new AtomicInteger(Integer.MAX_VALUE);
		final AtomicInteger counter = new AtomicInteger(0);
		final AtomicBoolean missingIdTvAttribute = new AtomicBoolean(false); 

		try {
			// Root "a" holds repeated "p" items. requireChild("n") makes android.sax fail the
			// parse when a <p> has no <n>, and that failure becomes an UpdateException below.
			final RootElement rootElement = new RootElement("a");

			Element rp = rootElement.getChild("p");
			rp.requireChild("n");
			
			rootElement.setElementListener(new ElementListener() {
				
				@Override
				public void start(Attributes attributes) {
					SL.get(FileLoggerService.class).logToExternalFile("Updater for programs "
							+ StringUtil.join(mChannelIds, ",") + " started, date: "
							+ mDate.format("%Y-%m-%d"));
					// Attribute p is the total item count used for progress; a missing or
					// non-numeric value makes parseInt throw NumberFormatException.
					programsCount.set(Integer.parseInt(attributes.getValue("p")));
					
					// optional data creation timestamp, current time otherwise
					if (attributes.getIndex("t") > -1) {
						try {
							dataTimestamp = DateTimeUtil.parseXmlDateTime(attributes
									.getValue("t"));
						} catch (ParseException e) {
							DebugLog
									.wtf(
											"ProgramUpdater.parse() - failed to convert "
													+ attributes.getValue("t")
													+ " to timestamp", e);
							dataTimestamp = System.currentTimeMillis();
						}
					} else {
						dataTimestamp = System.currentTimeMillis();
					}
					// Starts in playing mode so that the first items notify progress one by one
					// rather than every 200 ms.
					updateTimer = SystemClock.elapsedRealtime();
					updatePlaying = true;
				}

				@Override
				public void end() {
					// Marks every requested channel as downloaded for the day with the data
					// timestamp; the last argument is true for channels that got no rows.
					for (int id : mChannelIds) {
						mDbHelper.markChannelAsDownloaded(id, mDate,
								dataTimestamp, !mClearedChannels.contains(id));
					}
				}
			});

			rp.setElementListener(new ElementListener() {

				@Override
				public void end() {
					counter.incrementAndGet();
					// Percentage of items seen so far, e.g. item 3 of 12 gives round(3/12*100) =
					// 25.
					final int progress = Math.round((float)counter.get() / programsCount.get() * 100f);
					
					// Validation runs before the truncation, so an invalid item never deletes
					// stored data. Any exception here only skips that item, and parsing goes on.
					try {
						checkProgramTimeValidity(program);
						clearCurrentProgramData(program.getChannelId());
						mDbHelper.addNewProgramItem(mDate,
								program);
					} catch (Exception e) {
						DebugLog.wtf("SMSTVP",
								"ProgramUpdater.parse(): XML program error: "
										+ program.toString()
										+ " for " + mDate.format("%Y-%m-%d"), e);
					}
					Thread.yield();
					long timer = SystemClock.elapsedRealtime();
					// Notifies on every item while in playing mode, otherwise at most once every
					// 200 ms of elapsed realtime.
					if (updatePlaying || timer - updateTimer > 200) {
						// in playing mode or after each 200 ms notify UI about
						// progress
						mUpdateObservable.notifyProgress(progress, program);
						updateTimer = timer;
					}
					// The first non-playing item ends playing mode; that item was still notified
					// above.
					if (updatePlaying && !program.isPlaying()) {
						// no longer playing program, here by final call will not occur update
						updatePlaying = false;
					}
					// The same Program is reused for the next <p>, so its fields are reset here.
					program.clear();
				}

				// Checks run in order and the first failing one logs and throws; the method
				// returns true only when every check passes.
				private boolean checkProgramTimeValidity(Program p) throws UpdateException {
					if (p.getStart() == null || p.getEnd() == null
							|| p.getChannelId() == 0) {
						AnswersLog.errorProgramData("missing id or date", p.getChannelId(), mDate);
						throw new UpdateException("program without start date or channnel_id");
					} else if (p.getStart().after(p.getEnd())) {
						AnswersLog.errorProgramData("start after end", p.getChannelId(), mDate);
						throw new UpdateException("start after end");
					} else if (!isTodayOrTomorrow(p.getStart())) {
						AnswersLog.errorProgramData("invalid start time", p.getChannelId(), mDate);
						throw new UpdateException("start time " + p.getStart().format("%Y-%m-%d %H:%M:%S")
								+ " is not today or tomorrow (" + mDate.format("%Y-%m-%d") + ")");
					} else if (!isTodayOrTomorrow(p.getEnd())) {
						AnswersLog.errorProgramData("invalid end time", p.getChannelId(), mDate);
						throw new UpdateException("end time " + p.getEnd().format("%Y-%m-%d %H:%M:%S")
								+ " is not today or tomorrow (" + mDate.format("%Y-%m-%d") + ")");
					}
					return true;
				}

				private boolean isTodayOrTomorrow(Time t) {
					// Normally date attribute is beginning of 24 hours for
					// request data, but program can still start by previous
					// day and end 0:00 on next day - 24 hours from requested
					// start time gives same validation result.
					long delta = t.toMillis(false) - mDate.toMillis(false);
					// mDate is midnight, so t must lie strictly between 24 h before and 48 h after
					// it. A start at 23:00 the previous day gives -1 h and passes; exactly -24 h
					// or +48 h fails.
					return delta > -DateUtils.DAY_IN_MILLIS && delta < 2*DateUtils.DAY_IN_MILLIS;
				}

				@Override
				public void start(Attributes attributes) {
					String start = attributes.getValue("o");
					String stop = attributes.getValue("d");
					// If o or d fails to parse, it is only logged, and the time check in end()
					// decides whether the item is kept.
					try {
						program.setStartXml(start);
						program.setEndXml(stop);
					} catch (Exception e) {
						DebugLog
								.wtf("ProgramUpdater parse start <o> - Program XML contain error: Start or end time parse failed");
					}

					// id_tv wins; without it, a single requested channel is assumed. With several
					// channels the flag is set and the channel id is left as it is, which the
					// check in end() rejects when it is 0.
					if (attributes.getIndex("id_tv") > -1) {
						Integer channelId = Integer.parseInt(attributes.getValue("id_tv"));
						program.setChannelId(channelId);
					} else if (mChannelIds.length == 1) {
						program.setChannelId(mChannelIds[0]);
					} else {
						missingIdTvAttribute.set(true);
					}
					if (attributes.getIndex("x") > -1) {
						// Recordable only when x is exactly "1"; an absent x leaves the Program's
						// value unchanged.
						program.setRecordable("1".equals(attributes.getValue("x")));
					}
				}
			});
			rp.getChild("n").setEndTextElementListener(
					new EndTextElementListener() {

						@Override
						public void end(String body) {
							program.setName(body);
						}
					});
			// Besides the text listener above, <n> also gives the series through attribute u.
			rp.getChild("n").setElementListener(new ElementListener() {

				@Override
				public void start(Attributes attributes) {
					program.setSerie(attributes.getValue("u"));
				}

				@Override
				public void end() {
				}
			});
			rp.getChild("t").setEndTextElementListener(
					new EndTextElementListener() {

						@Override
						public void end(String body) {
							program.setType(body);
						}
					});
			rp.getChild("k").setEndTextElementListener(
					new EndTextElementListener() {

						@Override
						public void end(String body) {
							program.setDesc(body);
						}
					});

			// All listeners above run synchronously on this thread during this call.
			Xml.parse(inputStream, rootElement.getContentHandler());
		} catch (SAXException e1) {
			throw new UpdateException("XML parse error: " + e1.getMessage(), e1);
		} catch (IOException e) {
			throw e;
		}
		// A missing id_tv is only logged after the whole document is parsed; it does not fail the
		// update.
		if (missingIdTvAttribute.get()) {
			try {
				throw new UpdateException(
						"Attribute id_tv is missing in the program list XML, channels:"
								+ StringUtil.join(mChannelIds, ",") + " : " + mDate.format("%Y-%m-%d"));
			} catch (Exception e) {
				DebugLog.wtf("Missing id_tv attribute", e);
			}
		}
	}

	/**
	 * Deletes stored program data of the channel for the requested date,
	 * once per channel.
	 */
	private void clearCurrentProgramData(int channel_id) {
		// Truncates at most once per channel for the life of this updater, so later items of the
		// same channel are added next to earlier ones.
		if (mClearedChannels.contains(channel_id)) {
			return;
		}

		DebugLog.v("ProgramUpdater.clearCurrentProgramData() - date: "
				+ mDate.format("%Y-%m-%d") + ", channelId: " + channel_id);

		// truncate program table according to this.channelID & this.date.
		mDbHelper.truncateProgram(mDate, channel_id);
		mClearedChannels.add(channel_id);
	}

	public void registerObserver(UpdateObserver observer) {
		mUpdateObservable.registerObserver(observer);
	}
}
