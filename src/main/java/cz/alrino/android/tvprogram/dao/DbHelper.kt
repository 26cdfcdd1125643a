/*
 * Keeps the TV listing app's SQLite store of channels, programs, favorites and per-day download
 * status, and turns its rows into Channel and Program objects. The main constructor opens the
 * database with up to four attempts, sets the locale only when it is known to work, and may move a
 * broken file aside so that a fresh one can be created. Queries are built from the column enums
 * and read through cursors, which convertCursor2ProgramArray and the channel getters close after
 * use. Favorites are held in two ways: channel.favorite is a 1-based rank, and program.favorite
 * holds a favorite-row id that is positive for a single show and negative for a repeating
 * favorite. The two caches and the recordable flag are in-memory state, and the methods that
 * change the matching rows reset or update them; batch writes go through beginTransaction, commit
 * and endTransaction in that order.
 */
package cz.alrino.android.tvprogram.dao

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteConstraintException
import android.database.sqlite.SQLiteDatabase
import android.os.AsyncTask
import android.os.Build
import android.os.Environment
import android.text.TextUtils
import android.text.format.Time

import androidx.collection.LruCache

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.perf.metrics.Trace

import cz.alrino.android.fw.DebugLog
import cz.alrino.android.tvprogram.activity.ProgramListActivity
import cz.alrino.android.tvprogram.core.AnswersLog
import cz.alrino.android.tvprogram.core.Config
import cz.alrino.android.tvprogram.core.Core
import cz.alrino.android.tvprogram.core.DateTimeUtil
import cz.alrino.android.tvprogram.core.UpdateWorker
import cz.alrino.android.tvprogram.exception.DbException
import cz.alrino.android.tvprogram.model.Channel
import cz.alrino.android.tvprogram.model.ChannelColumns
import cz.alrino.android.tvprogram.model.FavoriteColumns
import cz.alrino.android.tvprogram.model.Program
import cz.alrino.android.tvprogram.model.ProgramColumns
import cz.alrino.android.tvprogram.model.ProgramUpdatesColumns
import cz.alrino.android.tvprogram.service.FileLoggerService
import cz.alrino.android.util.DateTimeUtils
import cz.alrino.android.util.DbUtil
import cz.alrino.android.util.IO
import cz.alrino.android.util.StringUtil

import eu.inmite.android.fw.SL
import eu.inmite.android.fw.helper.AHelper
import eu.inmite.android.fw.utils.ExceptionUtil
import eu.inmite.android.fw.utils.LevenshteinDistance

import java.io.Closeable
import java.text.Collator
import java.util.Locale

/**
 * Pomocna data access object pro praci s databazi
 */
class DbHelper : Closeable {

    /**
     * Used for analytics events, database file paths, scheduling the update worker and time
     * formatting.
     */
    private var mContext: Context
    /**
     * Set by either constructor; every query and update in the class goes through this single
     * connection.
     */
    private lateinit var mDB: SQLiteDatabase
    /**
     * Keys have the form day formatted as %Y-%m-%d, a colon, then the channel id. Entries are
     * removed whenever that day's program or update time changes, and truncateProgram() empties
     * the whole set.
     */
    private val mIsProgramForDayCache = HashSet<String>()
    /**
     * Holds at most 50 Channel objects by id. getChannel() fills it, setChannelCustomNumber()
     * edits the cached object in place, and clearAllChannelCustomNumbers() and swapFavChannels()
     * drop every entry.
     */
    private val mChannelsCache = LruCache<Int, Channel>(50)
    /**
     * One instance is shared by all addNewProgramItem() calls and cleared before each row, so that
     * no new object is built for every inserted program.
     */
    private var mContentValues: ContentValues? = null
    /**
     * Null means not yet known. hasAnyRecordableChannel() computes the value and keeps it, and
     * channel updates and adding a favorite channel reset it to null so it is queried again.
     */
    private var mHasAnyRecordableChannel: Boolean? = null

    /**
     * Runs SQLite's integrity check on the open database.
     */
    val isOK: Boolean
        get() = mDB.isDatabaseIntegrityOk

    /**
     * Retry loop: openCounter counts failed attempts, and a failure is rethrown once openCounter
     * is already 3, which allows four attempts in all with a 300 ms pause between them.
     */
    constructor(context: Context) {
        mContext = context
        var openCounter = 0
        var helper: DbOpenHelper? = null
        do {
            try {
                helper = DbOpenHelper(context)
                DebugLog.d("DbOpenHelper -> DbHelper constructor")
                // Opening through DbOpenHelper creates or upgrades the schema when needed. Any
                // exception from here to the break sends control to the recovery branch below.
                mDB = helper.writableDatabase
                try {
                    // A failure to turn on write-ahead logging is only logged; the database stays
                    // usable without it.
                    mDB.enableWriteAheadLogging()
                } catch (ex: Exception) {
                    DebugLog.wtf("DBHelper enableWriteAheadLogging() failed", ex)
                }

                try {
                    // The Czech locale is set only when the device model is not in the fixed list
                    // and no earlier open has recorded a locale error in Config.
                    if (!isModelAffectedBySqlLocaleError() && !SL.get<Config>(Config::class.java).isSqlLocaleErrorFound) {
                        mDB.setLocale(Locale("cs", "CZ"))
                    }
                } catch (ex: Exception) {
                    DebugLog.wtf("DBHelper setLocale() failed", ex)
                }

                // The value of each getter is thrown away. Reading them runs a query on the
                // channel table and one on the favorite table, so a damaged database fails inside
                // this try and leads to a retry.
                isChannelsLoaded
                favsProgramCount
                break
            } catch (e: Exception) {
                try {
                    // Both handles are closed before the next attempt so that a fresh DbOpenHelper
                    // does not run alongside a half-open connection.
                    IO.close(helper)
                    IO.close(mDB)
                } catch (ine: Exception) {
                    DebugLog.wtf("DBHelper constructor - close DB after exception failed", e)
                }

                AnswersLog.errorSqlDb(e, openCounter)
                try {
                    // Locale error path: the flag stored in Config makes the check above skip
                    // setLocale() on the next attempt, so the retry can succeed without the
                    // locale.
                    if (isKnowSqlLocaleError(e)) {
                        DebugLog.wtf("DBHelper constructor - init DB core failed - SQLiteConstraintException", e)
                        FirebaseAnalytics.getInstance(mContext).logEvent("error_db_open_constraintEx", null)
                        mDB.close()
                        SL.get<Config>(Config::class.java).setSqlLocaleErrorFound()
                    } else {
                        FirebaseAnalytics.getInstance(mContext).logEvent("error_db_" + e.javaClass.simpleName, null)
                        DebugLog.wtf("DBHelper constructor failed", e)

                        // Only from the third failure onward, and only with more than 50 MB free,
                        // the database file is renamed to tvprogram.db.bck, replacing any older
                        // backup. The next attempt then starts with an empty database.
                        if (openCounter > 1 && isEnoughStorageFreeSpace) {
                            DebugLog.e("DBHelper constructor - deleting DB")
                            val dbFile = mContext.getDatabasePath("tvprogram.db")

                            val dbFileBck = mContext.getDatabasePath("tvprogram.db.bck")
                            dbFileBck.delete()
                            dbFile.renameTo(dbFileBck)
                        }
                    }
                } catch (ex: Exception) {
                    DebugLog.wtf("DBHelper constructor - handle error failed", ex)
                }

                // openCounter is 0, 1, 2 or 3 here. On the fourth failure it is 3, so the last
                // exception leaves the constructor.
                if (openCounter > 2) {
                    throw e
                }
                openCounter++
                try {
                    // An interrupt during the pause is ignored and the loop simply continues.
                    Thread.sleep(300)
                } catch (e1: InterruptedException) {
                }

            }

        } while (true)
    }

    /**
     * The threshold is 50 * 1024 * 1024 = 52,428,800 usable bytes on the data partition, checked
     * before the constructor renames the database file.
     */
    val isEnoughStorageFreeSpace: Boolean get() {
            val dataDir = Environment.getDataDirectory()
            return dataDir.usableSpace > 50 * 1024 * 1024 // minimalne 50 MB
        }

    /**
     * True only when Build.MODEL equals one of the listed strings and the API level is at most 23
     * (M). On those devices the constructor never calls setLocale().
     */
    private fun isModelAffectedBySqlLocaleError(): Boolean =
        mutableSetOf("SM-G800F", "SM-A310F", "M-A300FU", "SM-T800", "SM-G900F", "SM-G903F", "SM-J500FN", "SM-G925F", "SM-T550", "SM-P900").contains(Build.MODEL) && Build.VERSION.SDK_INT <= Build.VERSION_CODES.M

    /**
     * Wraps a database that is already open. It runs no retries, WAL setup, locale setup or probe
     * queries.
     */
    constructor(context: Context, db: SQLiteDatabase) {
        mContext = context
        mDB = db
    }

    /**
     * Removes every program and every download-status row, so isProgramForDay() then returns false
     * for any day.
     */
    fun truncateProgram() {
        mIsProgramForDayCache.clear()
        mDB.execSQL("DELETE FROM program")
        mDB.execSQL("DELETE FROM program_updates")
    }

    /**
     * Deletes one day of one channel from both tables. includeEnded is true, so shows of today
     * that have already ended are deleted as well.
     */
    fun truncateProgram(date: Time, channelId: Int) {
        // @formatter:off
        mIsProgramForDayCache.remove(date.format("%Y-%m-%d") + ":" + channelId)
        mDB.execSQL("DELETE FROM program WHERE" + getWhereForDesiredDayShow(date, true) + " AND " + ProgramColumns.channel_id + "=? ", arrayOf<String>("" + channelId))
        mDB.execSQL("DELETE FROM program_updates WHERE" + getWhereForDesiredDayShow(date, true) + " AND " + ProgramColumns.channel_id + "=? ", arrayOf<String>("" + channelId))
        // @formatter:on
    }

    @JvmOverloads
    fun isProgramForDay(date: Time, channelId: Int, defaultResult: Boolean = true): Boolean {
        val key = date.format("%Y-%m-%d") + ":" + channelId
        val inCache = mIsProgramForDayCache.contains(key)
        val downloaded = ProgramUpdatesColumns.downloaded
        val empty = ProgramUpdatesColumns.empty
        val updated = ProgramUpdatesColumns.updated
        val query = "SELECT " + downloaded + "," + empty + "," + updated + " FROM program_updates WHERE" + getWhereForDesiredDayShow(date, true) + " AND " + ProgramColumns.channel_id + "=? LIMIT 1"
        val cursor = mDB.rawQuery(query, arrayOf<String>("" + channelId))
        try {
            if (cursor.count > 0) {
                cursor.moveToFirst()
                // The table stores epoch seconds, so values are multiplied by 1000 to compare them
                // with milliseconds.
                val lastLoadedTimeMillis = cursor.getLong(cursor.getColumnIndexOrThrow(downloaded.toString())) * 1000
                val channelLastUpdateTimeMillis = cursor.getLong(cursor.getColumnIndexOrThrow(updated.toString())) * 1000
                val isOutdated = channelLastUpdateTimeMillis > lastLoadedTimeMillis
                val isEmpty = cursor.getInt(cursor.getColumnIndexOrThrow(empty.toString())) == 1

                if (lastLoadedTimeMillis == 0L) {
                    return false
                } else if (isEmpty) {
                    // 1000 * 60 * 30 = 1,800,000 ms. For example, an empty day downloaded 40
                    // minutes ago returns false, so it is fetched again.
                    return System.currentTimeMillis() - lastLoadedTimeMillis < 1000 * 60 * 30
                } else if (!isOutdated) {
                    return true
                } else {
                    SL.get<FileLoggerService>(FileLoggerService::class.java)
                        .logToExternalFile("outdated channel $channelId found for: $key")
                    return defaultResult
                }
            }
        } catch (e: Exception) {
            DebugLog.w("DbHelper.isProgramForDay() failed", e)
        } finally {
            cursor.close()
        }
        return false
    }

    /**
     * stillAlive is passed as includeEnded. When it is false and the date is today, only shows
     * whose end lies in the future are returned, ordered by start.
     */
    fun getProgramsForDay(date: Time, channelId: Int, stillAlive: Boolean, onlyFavorites: Boolean): Array<Program> {
        var whereClause = "SELECT p.*, substr(desc,0,200) as desc FROM program p WHERE" + getWhereForDesiredDayShow(date, stillAlive) + " AND " + ProgramColumns.channel_id + "=? "

        // The two filters exclude each other: either only programs with a non-zero favorite mark,
        // positive or negative, or all programs except the types excluded in Config.
        whereClause = if (onlyFavorites)
            whereClause + " AND " + ProgramColumns.favorite + " <> 0 "
        else
            applyProgramTypeFilter(whereClause)

        whereClause += "ORDER BY " + ProgramColumns.start + " ASC"

        val cursor = mDB.rawQuery(whereClause, arrayOf<String>("" + channelId))
        return convertCursor2ProgramArray(cursor)
    }

    /**
     * The join keeps programs of channels with a favorite rank above 0. Shows that start at the
     * same time are ordered by that rank, so they follow the user's channel order. The Firebase
     * trace measures the whole query and the cursor conversion.
     */
    fun getProgramsForDayForAllFavoritesChannels(date: Time, stillAlive: Boolean, onlyFavorites: Boolean): Array<Program> {
        val trace: Trace = FirebasePerformance.startTrace("DbHelper_getProgAllFavChannels")

        val channelFC = ProgramColumns.channel_id
        val id = ChannelColumns.id
        val whereClause = getWhereForDesiredDayShow(date, stillAlive)
        val favorite = ChannelColumns.favorite

        var query = "SELECT p.*, substr(desc,0,200) as desc FROM program p LEFT JOIN channel c ON " + channelFC +
            " = c." + id + " WHERE" + whereClause + " AND c." + favorite + " >0 "

        query = if (onlyFavorites)
            query + " AND p." + ProgramColumns.favorite + " <> 0 "
        else
            applyProgramTypeFilter(query)

        query += "ORDER BY " + ProgramColumns.start + " ASC, c." + favorite + " ASC"

        DebugLog.d("DBHelper.getProgramsForDayForAllFavoritesChannels($date, $stillAlive, $onlyFavorites) - query: $query")

        val cursor = mDB.rawQuery(query, null)
        val result = convertCursor2ProgramArray(cursor)
        trace.stop()

        return result
    }

    /**
     * Puts the configured types into a NOT IN list, quoting each one. For example, types A and B
     * give " AND type NOT IN ('A','B')".
     */
    private fun applyProgramTypeFilter(query: String): String {
        val programTypes = SL.get<Config>(Config::class.java).programTypeFilterSet
        return query +
            " AND " + ProgramColumns.type + " NOT IN ('" + TextUtils.join("','", programTypes) + "')"
    }

    /**
     * Shows whose end is still in the future, ordered by start with LIMIT 2: the show running now
     * and the next one, or fewer near the end of the stored data.
     */
    fun getCurrentProgramsForChannel(channel: Channel): Array<Program> {
        val trace: Trace = FirebasePerformance.startTrace("DbHelper_getCurrentProgramsForChannel")

        // @formatter:off
        val query = "SELECT p.*, substr(desc,0,200) as desc FROM program p WHERE end > strftime('%s', 'now') AND channel_id = ? ORDER BY start ASC LIMIT 2"
        DebugLog.d("DBHelper.getCurrentProgramsForChannel(" + channel.name + ") - query" + query)
        val programCursor = mDB.rawQuery(query, arrayOf<String>("" + channel.id))
        val result = convertCursor2ProgramArray(programCursor)
        trace.stop()
        return result
    }

    /**
     * date is in milliseconds and the start column is in seconds, hence the division. The limit
     * "0,limit" returns the first limit favorite programs from that time on, by start.
     */
    fun getFavoriteProgramsFrom(date: Long, limit: Int): Array<Program> {
        val cf = ProgramColumns.favorite
        val cs = ProgramColumns.start
        val programs = mDB.query("program", null, cf.toString() + " <> 0 AND " + cs + " >= ?",
            arrayOf("" + date / 1000), null, null, cs.toString(), "0," + limit)
        return convertCursor2ProgramArray(programs)
    }

    /**
     * Matches the start second exactly. Every favorite program on any channel that starts then is
     * returned.
     */
    fun getFavoriteProgramsByStartTime(startTime: Long): Array<Program> {
        val cf = ProgramColumns.favorite
        val cs = ProgramColumns.start
        val programs = mDB.query("program", null, cf.toString() + " <> 0 AND " + cs + " = ?",
            arrayOf("" + startTime / 1000), null, null, cs.toString())
        return convertCursor2ProgramArray(programs)
    }

    /**
     * Count of rows in the favorite table. The constructor also reads it as a probe that the table
     * can be queried.
     */
    val favsProgramCount: Long get() {
        return mDB.compileStatement("SELECT COUNT(*) FROM favorite").simpleQueryForLong()
    }

    /**
     * The search text is escaped with StringUtil.escapeForSearch, the same function used to fill
     * search_name and search_desc in addNewProgramItem(), so both sides of LIKE are in the same
     * form. The text is wrapped in % for a substring match. Only favorite channels are searched,
     * and at most 200 rows are returned.
     */
    fun getFavoriteChannelsProgramsSearchResult(search: String): Array<Program> {
        val escapedSearch = StringUtil.escapeForSearch(search)
        val channelIdC = ProgramColumns.channel_id
        val id = ChannelColumns.id
        val favorite = ChannelColumns.favorite
        val searchNameC = ProgramColumns.search_name
        val searchDescC = ProgramColumns.search_desc
        val startC = ProgramColumns.start
        val endC = ProgramColumns.end
        // @formatter:off
        val query = ("SELECT * FROM program WHERE " + channelIdC + " IN "
            + "(SELECT " + id + " FROM channel WHERE " + favorite + ">0) "
            + "AND (" + searchNameC + " LIKE ? OR " + searchDescC + " LIKE ?) "
            + "ORDER BY " + startC + " ASC," + endC + " ASC LIMIT 200")
        DebugLog.d("Search ($escapedSearch): $query")
        val programs = mDB.rawQuery(query, arrayOf("%$escapedSearch%", "%$escapedSearch%"))
        // @formatter:on

        return convertCursor2ProgramArray(programs)
    }

    /**
     * The date column takes the date argument formatted as %Y-%m-%d, not the program's own start
     * day. A program is filed under the day being loaded even if it starts after midnight.
     */
    fun addNewProgramItem(date: Time, programItem: Program) {
        if (null == mContentValues) {
            mContentValues = ContentValues()
        } else {
            mContentValues!!.clear()
        }

        mContentValues!!.put(ProgramColumns.date.toString(), date.format("%Y-%m-%d"))
        mContentValues!!.put(ProgramColumns.name.toString(), programItem.name)
        mContentValues!!.put(ProgramColumns.serie.toString(), programItem.serie)
        mContentValues!!.put(ProgramColumns.channel_id.toString(), programItem.channelId)
        mContentValues!!.put(ProgramColumns.desc.toString(), programItem.desc)
        mContentValues!!.put(ProgramColumns.start.toString(), programItem.startSql)
        mContentValues!!.put(ProgramColumns.end.toString(), programItem.endSql)
        mContentValues!!.put(ProgramColumns.type.toString(), programItem.type.name)
        mContentValues!!.put(ProgramColumns.search_name.toString(), StringUtil.escapeForSearch(programItem.name))
        mContentValues!!.put(ProgramColumns.search_desc.toString(), StringUtil.escapeForSearch(programItem.desc))
        mContentValues!!.put(ProgramColumns.recordable.toString(), programItem.isRecordable)

        // Adds the favorite column before the insert, so a new program that matches a stored
        // favorite is marked at once.
        checkIfNewProgramItemIsFavorite(programItem, mContentValues!!)

        try {
            // insertOrThrow raises SQLException instead of returning -1. The failure is then only
            // logged, and only when start and end fall on the same day of the year; the batch goes
            // on either way.
            mDB.insertOrThrow("program", "_id", mContentValues)
        } catch (e: SQLException) {
            val startDay = programItem.start.yearDay
            val endDay = programItem.end.yearDay
            if (startDay == endDay) {
                DebugLog.w("DbHelper: Insert new program failed: " + e.message + ", date: " + DateTimeUtil.toDateWithoutYear(programItem.start) + " "
                    + DateTimeUtil.formatTime(programItem.startInMillis) + ", ch:" + programItem.channelId + " - " + programItem.name)
            }
        }

    }

    /**
     * Candidates are favorites on the same channel with the same start second or the same name, or
     * a name equal to the program's series. A repeating candidate matches by exact name or series
     * and gives its id negated. A single candidate needs name similarity above 0.7 within 3600 s,
     * or above 0.5 within 300 s. For example, a start 1800 s away needs similarity above 0.7. The
     * loop stops at the first match.
     */
    private fun checkIfNewProgramItemIsFavorite(program: Program, mContentValues: ContentValues) {
        val channelIdC = FavoriteColumns.channel_id
        val startC = FavoriteColumns.start
        val pnameC = FavoriteColumns.pname
        var selection = "SELECT * FROM favorite WHERE " + channelIdC + "=? AND (" + startC + "=? OR " + pnameC + "=?"
        val selectionArgs: Array<String?>
        // Without a series the query has three parameters. With one, a fourth OR on pname is
        // added, so the number of ? marks always matches selectionArgs.
        if (TextUtils.isEmpty(program.serie)) {
            selectionArgs = arrayOf(program.channelId.toString(), program.startSql.toString(), program.name)
        } else {
            selection += " OR " + pnameC + "=?"

            selectionArgs = arrayOf(program.channelId.toString(), program.startSql.toString(), program.name, program.serie)
        }
        selection += ")"
        var foundFavorite = 0
        var favCursor = mDB.rawQuery(selection, selectionArgs)
        try {
            val favorites = favCursor.count
            if (favorites > 0) {
                DebugLog.v("DBHelper: checkIfNewProgramItemIsFavorite() - for:" + program.name + " found " + favCursor.columnCount + " potential favorite item")
                val favItemIdColIndex = favCursor.getColumnIndex(FavoriteColumns.id.toString())
                val programNameColIndex = favCursor.getColumnIndex(pnameC.toString())
                val repeatItemColIndex = favCursor.getColumnIndex(FavoriteColumns.repeat.toString())
                val programStartColIndex = favCursor.getColumnIndex(startC.toString())
                val programChannelIdColIndex = favCursor.getColumnIndex(channelIdC.toString())
                while (favCursor.moveToNext() && foundFavorite == 0) {
                    val isRepeatable = favCursor.getInt(repeatItemColIndex) == 1
                    if (isRepeatable) {
                        val favName = favCursor.getString(programNameColIndex)
                        if (program.name == favName || program.serie != null && program.serie == favName) {
                            // The negative id marks a match through a repeating favorite.
                            // addProgramToFavorites() and removeProgramFromFavorite() use the same
                            // sign rule.
                            foundFavorite = -favCursor.getInt(favItemIdColIndex)
                            DebugLog.d("DBHelper: checkIfNewProgramItemIsFavorite() - found item:" + foundFavorite)
                        }
                    } else {
                        val favoriteTime = favCursor.getLong(programStartColIndex)
                        val timeDiff = Math.abs(program.startSql - favoriteTime)

                        val similarity = LevenshteinDistance.getSimilarity(program.name,
                            favCursor.getString(programNameColIndex))
                        if (similarity > 0.7 && timeDiff < 3600 || similarity > 0.5 && timeDiff < 300) {
                            val programChannelId = favCursor.getInt(programChannelIdColIndex)
                            if (program.channelId == programChannelId) {
                                foundFavorite = favCursor.getInt(favItemIdColIndex)
                                DebugLog.d("DBHelper: checkIfNewProgramItemIsFavorite() - found item:" + foundFavorite)
                            }
                        }
                    }
                }
                // Written only when the query returned rows. Then 0 means the candidates did not
                // match. With no candidates the column is left out of the insert.
                mContentValues.put(ProgramColumns.favorite.toString(), foundFavorite)
            }
        } catch (e: Exception) {
            DebugLog.wtf("DBHelper.checkIfNewProgramItemIsFavorite() failed", e)
        } finally {
            favCursor.close()
        }
    }

    /**
     * Returns the first matching row as a Program, or null when the id does not exist. The cursor
     * is closed in every case.
     */
    fun getProgramById(programId: Int): Program? {
        val programC = ProgramColumns._id
        val cursor = mDB.query("program", null, programC.toString() + "=?", arrayOf(programId.toString()), null, null,
            ProgramColumns.start.toString())
        var program: Program? = null
        try {
            if (cursor.moveToNext()) {
                program = Program()
                program.setAll(cursor)
            }
        } finally {
            cursor.close()
        }
        return program
    }

    /**
     * start is in milliseconds and is divided by 1000 to match the stored seconds. Returns null
     * when that channel has no show starting in that second.
     */
    fun getProgram(channelId: Int, start: Long): Program? {
        val channelIdC = ProgramColumns.channel_id
        val startC = ProgramColumns.start
        // @formatter:off
        val cursor = mDB.query("program", null,
            channelIdC.toString() + "=? AND " + startC + "=?",
            arrayOf(channelId.toString(), (start / 1000).toString()), null, null,
            startC.toString())
        var program: Program? = null
        try {
            if (cursor.moveToNext()) {
                program = Program()
                program.setAll(cursor)
            }
        } finally {
            cursor.close()
        }
        // @formatter:on
        return program
    }

    /**
     * Only changes existing rows and never inserts.
     */
    fun updateChannelItem(channel: Channel?, version: Int) {
        updateOrAddChannelItem(channel, version, true)
    }

    /**
     * Updates the row, or inserts it when no row matches by id or by name.
     */
    fun updateOrAddChannelItem(channel: Channel?, version: Int) {
        updateOrAddChannelItem(channel, version, false)
    }

    /**
     * Update nebo vlozeni kanalu v DB.
     */
    private fun updateOrAddChannelItem(channel: Channel?, version: Int, updateOnly: Boolean) {
        // Channels with id 0 are skipped without a write.
        if (channel!!.id == 0) {
            return
        }
        // Only fields that are set are written: non-null text fields, version when it is 0 or
        // more, favorite when it is above 0. An update therefore keeps the stored values of the
        // rest. recordable is always written, as 1 or 0.
        val cv = ContentValues()
        val id = ChannelColumns.id
        // @formatter:off
        cv.put(id.toString(), channel.id)
        if (channel.name != null) {
            cv.put(ChannelColumns.name.toString(), channel.name)
        }
        if (channel.image != null) {
            cv.put(ChannelColumns.image.toString(), channel.image)
        }
        if (channel.country != null) {
            cv.put(ChannelColumns.country.toString(), channel.country)
        }
        if (channel.category != null) {
            cv.put(ChannelColumns.category.toString(), channel.category)
        }
        if (version >= 0) {
            cv.put(ChannelColumns.version.toString(), version)
        }
        if (channel.numbers != null) {
            // Channel numbers are stored as one string joined by "|", for example 1 and 5 become
            // "1|5".
            cv.put(ChannelColumns.numbers.toString(), StringUtil.join(channel.numbers, "|"))
        }
        if (channel.favorite > 0) {
            cv.put(ChannelColumns.favorite.toString(), channel.favorite)
        }

        cv.put(ChannelColumns.recordable.toString(), if (channel.isRecordable) 1 else 0)
        // @formatter:on
        try {
            // The row is looked up by id first, then by name for a row stored under another id. An
            // insert happens only when both found nothing and updateOnly is false, and it gets the
            // creation time in milliseconds.
            var rows = mDB.update("channel", cv, id.toString() + " = ?", arrayOf<String>(channel.id.toString()))
            if (rows == 0) {
                if (!TextUtils.isEmpty(channel.name)) {
                    val whereArgs = arrayOf<String>(channel.name!!)
                    rows = mDB.update("channel", cv, "name = ?", whereArgs)
                    DebugLog.d("DBHelper.updateOrAddChannelItem($channel) - legacy update: $rows")
                }

                if (!updateOnly && rows == 0) {
                    cv.put(ChannelColumns.created.toString(), System.currentTimeMillis())
                    mDB.insertOrThrow("channel", "id", cv)

                }
            }
            // The cached Channel is replaced only when an image was given and the channel was
            // cached. In that case getChannel() reloads it from the row just written.
            if (channel.image != null && mChannelsCache.remove(channel.id) != null) {
                getChannel(channel.id)
            }
            mHasAnyRecordableChannel = null

        } catch (e: SQLException) {
            DebugLog.wtf("DbHelper: Update/Insert channel failed: " + e.message + ", data: " + cv)
        }

    }

    /**
     * Channels of the highest version only, ordered by name. id is also selected as _id, the
     * column name that cursor adapters need. The caller must close the cursor.
     */
    val channels: Cursor
        get() {
            val version = ChannelColumns.version
            val name = ChannelColumns.name
            // @formatter:off
            val query = "SELECT id as _id,* FROM channel " + "WHERE " + version + " = " + getChannelsVersion() + " " + "ORDER BY " + name + " ASC"
            return mDB.rawQuery(query, null)
        }

    // @formatter:on
    val favoriteChannels: Cursor
        get() = getChannels("fav")

    /**
     * Favorite channel ids in rank order; the cursor is closed even when reading fails.
     */
    val favoriteChannelsIds: IntArray
        get() {
            var favCursor: Cursor? = null
            try {
                favCursor = favoriteChannels
                return DbUtil.cursor2IntegerArray(favCursor, ChannelColumns.id.toString())
            } finally {
                IO.close(favCursor)
            }
        }

    /**
     * Vraci pole oblibenych kanalu.
     */
    val favoriteChannelsAsObjects: Array<Channel>
        get() {
            val channels = getChannels("fav")
            val result = Array(channels.count) { Channel() }
            var counter = 0

            try {
                while (channels.moveToNext()) {
                    result[counter].setAll(channels)
                    counter++
                }
            } finally {
                IO.close(channels)
            }
            return result
        }

    /**
     * Channels whose custom number is above 0, ordered by id. Each slot is filled from one cursor
     * row.
     */
    val channelsWithCustomNumber: Array<Channel?>
        get() {
            val channelsCur = getChannels("channelNumbers")
            val list = arrayOfNulls<Channel>(channelsCur.count)
            var counter = 0

            try {
                while (channelsCur.moveToNext()) {
                    val ch = Channel()
                    ch.setAll(channelsCur)
                    list[counter] = ch
                    counter++
                }
            } finally {
                IO.close(channelsCur)
            }
            return list
        }

    /**
     * Vraci seznam kanalu z DB.
     *
     * @param byGroupShow skupina kanalu, "all" pro vse
     * @return Cursor
     */
    fun getChannels(byGroupShow: String?): Cursor {
        if ("all" == byGroupShow) {
            return this.channels
        }
        val isFav = "fav" == byGroupShow
        // @formatter:off
        val sqlArgs: Array<String>?
        val query: String

        val id = ChannelColumns.id
        if (isFav || Channel.FAVORITE_CHANNELS_GROUP_ID.toString() == byGroupShow) {
            query = ("SELECT id as _id,* FROM channel " + "WHERE " + ChannelColumns.favorite + " > 0 " + "AND " + ChannelColumns.version + " = " + getChannelsVersion() + " "
                + "ORDER BY " + ChannelColumns.favorite + " ASC")
            sqlArgs = null
        } else if ("rec" == byGroupShow) {
            query = ("SELECT id as _id,* FROM channel " + "WHERE " + ChannelColumns.recordable + " > 0 "
                + "ORDER BY " + ChannelColumns.name + " ASC, " + ChannelColumns.favorite + " ASC")
            sqlArgs = null
        } else if ("channelNumbers" == byGroupShow) {
            query = ("SELECT id as _id,* FROM channel " + "WHERE " + ChannelColumns.number + " > 0 "
                + "ORDER BY " + id + " ASC")
            sqlArgs = null
        } else {
            val sqlWhere: String
            if (byGroupShow != null) {
                sqlWhere = "SELECT id as _id,* FROM channel WHERE " + ChannelColumns.country + " = ?"
                sqlArgs = arrayOf(byGroupShow)
            } else {
                sqlWhere = "SELECT id as _id,* FROM channel WHERE " + ChannelColumns.country + " IS NULL"
                sqlArgs = null
            }
            query = (sqlWhere + " AND " + ChannelColumns.version + " = " + getChannelsVersion() + " "
                + "ORDER BY " + ChannelColumns.name + " ASC, " + ChannelColumns.favorite + " ASC")
        }
        // @formatter:on
        return mDB.rawQuery(query, sqlArgs)
    }

    /**
     * Highest version stored in the channel table. The query returns one row, which is read with
     * getInt(0); if no row comes back the result is 0.
     */
    fun getChannelsVersion(): Int {
        val vc = ChannelColumns.version
        // @formatter:off
        val query = "SELECT MAX(" + vc + ") FROM channel LIMIT 1"
        val cursor = mDB.rawQuery(query, null)
        try {
            if (cursor.count > 0) {
                cursor.moveToFirst()
                return cursor.getInt(0)
            }
        } finally {
            IO.close(cursor)
        }

        return 0
    }

    /**
     * Zaradi kanal jako oblibeny.
     *
     * @param channelId id kanalu
     */
    fun addChannelToFavorites(channelId: Int) {
        val onStart = !hasAnyFavoriteChannel()
        // Reading the maximum and writing the new rank run in one transaction, so the rank is
        // computed from the same data it is written to.
        mDB.beginTransaction()
        try {
            val cv = ContentValues()
            // najde maximalni oblibene cislo, co by to taci melo byt nejvyssi
            // a oblibenost tohoto kanalu nastavi o jednicku vyssi
            val favoriteColumn = ChannelColumns.favorite
            // @formatter:off
            val query = "SELECT MAX(" + favoriteColumn + ") FROM channel"
            val cursor = mDB.rawQuery(query, null)
            try {
                cursor.moveToFirst()
                cv.put(favoriteColumn.toString(), cursor.getInt(0) + 1)
            } finally {
                IO.close(cursor)
            }
            mDB.update("channel", cv, ChannelColumns.id.toString() + " = ?", arrayOf<String>("" + channelId))
            mDB.setTransactionSuccessful()
        } catch (e: SQLException) {
            DebugLog.wtf("DbHelper: addChannelToFavorites($channelId) channel failed: " + e.message)
        } finally {
            mDB.endTransaction()
        }
        // @formatter:on

        try {
            val channel = getChannel(channelId)
            AHelper.sendEvent("click", "ChannelList/favoriteAdd", channel!!.name, favChannelsCount)
        } catch (ex: Exception) {
        }

        // After the change the program list is told to reload and Core makes a backup, whether or
        // not the update succeeded.
        ProgramListActivity.forceReloadProgram()
        Core.getInstance().backup()

        if (onStart) {
            UpdateWorker.scheduleUpdate(mContext)
        }
        mHasAnyRecordableChannel = null
    }

    /**
     * Odstrani kanal ze seznamu oblibenych a prepocita ostatni oblibenou radu.
     *
     * @param channelId id kanalu
     */
    fun removeChannelFromFavorites(channelId: Int) {
        val cv = ContentValues()
        val favoriteColumn = ChannelColumns.favorite
        cv.put(favoriteColumn.toString(), 0)
        mDB.beginTransaction()
        try {
            // nejprve najde cislo aktualni oblibenosti
            val idColumn = ChannelColumns.id
            // @formatter:off
            val oldFavoriteRankStatement = mDB.compileStatement("SELECT favorite FROM channel WHERE " + idColumn + "=" + channelId)
            val oldFavoriteRank = oldFavoriteRankStatement.simpleQueryForLong()
            oldFavoriteRankStatement.close()
            // pak odstrani oblibenost
            mDB.update("channel", cv, idColumn.toString() + " = ?", arrayOf<String>("" + channelId))

            // kanalum s vyssim cislem oblibenosti ho snizi o jednicku
            mDB.execSQL("UPDATE channel SET " + favoriteColumn + " = " + favoriteColumn + "-1 WHERE " + favoriteColumn + " > " + oldFavoriteRank)
            // @formatter:on

            mDB.setTransactionSuccessful()
        } catch (e: SQLException) {
            DebugLog.wtf("DbHelper: removeChannelFromFavorites($channelId) channel failed: " + e.message)
        } finally {
            mDB.endTransaction()
        }

        // The analytics event reads the channel and the new favorite count. Any failure there,
        // including a missing channel, is ignored.
        try {
            val channel = getChannel(channelId)
            AHelper.sendEvent("click", "ChannelList/favoriteRemove", channel!!.name, favChannelsCount)
        } catch (ex: Exception) {
        }

        ProgramListActivity.forceReloadProgram()
        Core.getInstance().backup()
    }

    /**
     * One row per category with the number of channels in it. Categories are ordered by their
     * lowest channel id. The caller must close the cursor.
     */
    fun getChannelCategories(): Cursor {
        // @formatter:off
        val idColumn = ChannelColumns.id
        val categoryColumn = ChannelColumns.category
        val countryColumn = ChannelColumns.country
        val query = "SELECT " + idColumn + " AS _id, " + categoryColumn + "," + countryColumn + ",COUNT(*) AS count FROM channel GROUP BY " + categoryColumn + " ORDER BY MIN(" + idColumn + ") ASC"
        return mDB.rawQuery(query, null)
    }// @formatter:on

    /**
     * Counts only channels of the highest version, the same set that the channels getter returns.
     */
    val channelsCount: Int
        get() {
            val version = ChannelColumns.version
            // @formatter:off
            val query = "SELECT COUNT(*) FROM channel WHERE " + version + " = " + getChannelsVersion()
            val cursor = mDB.rawQuery(query, null)
            try {
                cursor.moveToFirst()
                return cursor.getInt(0)
            } finally {
                IO.close(cursor)
            }
        }

    /**
     * use{} closes the compiled statement after the single value is read.
     */
    val favChannelsCount: Long
        get() = mDB.compileStatement("SELECT COUNT(*) FROM channel WHERE " + ChannelColumns.favorite + " > 0").use { it.simpleQueryForLong() }

    val recordableChannelsCount: Long
        get() = mDB.compileStatement("SELECT COUNT(*) FROM channel WHERE " + ChannelColumns.recordable + " > 0").use { it.simpleQueryForLong() }
    // @formatter:on

    fun markChannelAsDownloaded(channelId: Int, date: Time, downloadedTime: Long, isEmpty: Boolean): Boolean {
        // @formatter:off
        val day = date.format("%Y-%m-%d")
        val cv = ContentValues()
        cv.put(ProgramUpdatesColumns.downloaded.toString(), downloadedTime / 1000)
        cv.put(ProgramUpdatesColumns.empty.toString(), isEmpty)

        try {
            val channel_id = ProgramUpdatesColumns.channel_id
            val date = ProgramUpdatesColumns.date
            val rows = mDB.update("program_updates", cv, channel_id.toString() + " = ? AND " + date + " = ?", arrayOf<String>("" + channelId, day))
            if (rows == 0) {
                cv.put(channel_id.toString(), channelId)
                cv.put(date.toString(), day)
                mDB.insertOrThrow("program_updates", "id", cv)
            }

            return true
            // @formatter:on
        } catch (e: SQLException) {
            DebugLog.wtf("DbHelper.markChannelAsDownloaded() failed", e)
        }

        return true
    }

    /**
     * Stores the server's change time in seconds. When it is later than the download time,
     * isProgramForDay() treats the day as outdated. The cache key for that day is dropped first.
     * Returns false only when the SQL fails.
     */
    fun updateProgramLastUpdate(channelId: Int, day: String, modifiedTime: Long): Boolean {
        DebugLog.v("DbHelper.updateProgramLastUpdate($channelId, $day, ${DateTimeUtils.formatDate(modifiedTime)} ${DateTimeUtils.formatTime(mContext, modifiedTime)})")
        mIsProgramForDayCache.remove(day + ":" + channelId)

        val cv = ContentValues()
        cv.put(ProgramUpdatesColumns.updated.toString(), modifiedTime / 1000)
        // @formatter:off
        try {
            val channel_id = ProgramUpdatesColumns.channel_id
            val date = ProgramUpdatesColumns.date
            val rows = mDB.update("program_updates", cv, channel_id.toString() + " = ? AND " + date + " = ?", arrayOf("" + channelId, day))
            if (rows == 0) {
                cv.put(channel_id.toString(), channelId)
                cv.put(date.toString(), day)
                mDB.insertOrThrow("program_updates", "id", cv)
            }

            return true
        } catch (e: SQLException) {
            DebugLog.wtf("DbHelper.updateProgramLastUpdate() failed", e)
        }

        return false
        // @formatter:on
    }

    /**
     * True when any channel has a favorite value above -1, that is 0 or more. The query reads at
     * most one row.
     */
    val isChannelsLoaded: Boolean
        get() {
            // @formatter:off
            val query = "SELECT id FROM channel WHERE " + ChannelColumns.favorite + " > -1 LIMIT 1"
            mDB.rawQuery(query, null).use { channels -> return channels.count > 0 } // Zalezi jestli jsou kanaly nactene
        }

    /**
     * True as soon as one channel has a rank above 0; LIMIT 1 keeps the query short.
     */
    fun hasAnyFavoriteChannel(): Boolean {
        // @formatter:off
        val query = "SELECT id FROM channel WHERE " + ChannelColumns.favorite + " > 0 " + "LIMIT 1"
        mDB.rawQuery(query, null).use { channels -> return channels.count > 0 }
    }

    /**
     * Needs a channel that is both a favorite and recordable. The answer is kept in
     * mHasAnyRecordableChannel until a channel change resets it.
     */
    fun hasAnyRecordableChannel(): Boolean {
        if (null == mHasAnyRecordableChannel) {
            // @formatter:off
            val query = "SELECT id FROM channel WHERE " + ChannelColumns.favorite + " > 0 " + "AND " + ChannelColumns.recordable + " > 0 " + "LIMIT 1"
            mDB.rawQuery(query, null).use { channels -> mHasAnyRecordableChannel = channels.count > 0 }
        }
        return mHasAnyRecordableChannel!!
    }

    /**
     * Returns false both for a channel that is not a favorite and for an id with no row.
     */
    fun isChannelFavorite(channelId: Int): Boolean {
        // @formatter:off
        val favorite = ChannelColumns.favorite
        val id = ChannelColumns.id
        val query = "SELECT " + favorite + " FROM channel WHERE " + id + " = ? " + "LIMIT 1"
        var cursor: Cursor? = null
        try {
            cursor = mDB.rawQuery(query, arrayOf<String>("" + channelId))
            if (cursor.count > 0) {
                cursor.moveToFirst()
                return cursor.getInt(0) > 0
            }
        } finally {
            cursor?.close()
            // @formatter:on

        }
        return false
    }

    /**
     * On a cache hit the callback runs at once on the caller's thread. On a miss a new thread
     * reads the row and the callback runs on that thread. Callers must switch threads themselves
     * before touching views. Ids of 0 or below, and channels that are not found, never call back.
     */
    @SuppressLint("StaticFieldLeak")
    fun loadChannelInfo(channelId: Int, callback: OnChannelInfoCallback) {
        if (channelId <= 0) {
            return
        }
        var ch = mChannelsCache.get(channelId)
        if (ch != null) {
            callback.onChannelInfoLoaded(ch)
            return
        }
        // kanal neni v cache, nacte se z DB na pozadi
        object : Thread() {
            override fun run() {
                ch = getChannel(channelId)
                ch?.let { callback.onChannelInfoLoaded(it) }
            }
        }.start()
    }

    /**
     * Returns null for ids of 0 or below. A channel that is not found is not cached, so every
     * later call queries again.
     */
    fun getChannel(channelId: Int): Channel? {
        if (channelId <= 0) {
            return null
        }

        val ch = mChannelsCache.get(channelId)
        if (ch != null) {
            return ch
        }

        // @formatter:off
        val idColumn = ChannelColumns.id
        val query = "SELECT * FROM channel WHERE " + idColumn + " = ?"
        var channel: Channel? = null
        val channelCursor = mDB.rawQuery(query, arrayOf<String>("" + channelId))
        try {
            // @formatter:on
            if (channelCursor.count != 0) {
                channelCursor.moveToFirst()
                channel = Channel()
                channel.setAll(channelCursor)
            }
        } finally {
            channelCursor.close()
        }
        if (channel != null) {
            mChannelsCache.put(channelId, channel)
        } else {
            DebugLog.w("DBHelper.getChannel($channelId) not found")
        }
        return channel
    }

    /**
     * Reads by exact name and bypasses mChannelsCache. Empty or missing names return null without
     * a query.
     */
    fun getChannelByName(channelName: String): Channel? {
        if (TextUtils.isEmpty(channelName)) {
            return null
        }
        val name = ChannelColumns.name
        // @formatter:off
        val query = "SELECT * FROM channel WHERE " + name + " = ?"
        val channelCursor = mDB.rawQuery(query, arrayOf(channelName))
        try {
            if (channelCursor.count > 0) {
                channelCursor.moveToFirst()
                val channel = Channel()
                channel.setAll(channelCursor)
                return channel
            }
        } finally {
            channelCursor.close()
        }
        return null
        // @formatter:on
    }

    /**
     * Nastavi custom cislo daneho kanalu
     *
     * @param channelId int channel id
     * @param number    cislo
     */
    fun setChannelCustomNumber(channelId: Int, number: Int) {
        val cv = ContentValues()
        cv.put(ChannelColumns.number.toString(), number)
        // @formatter:off
        try {
            val rows = mDB.update("channel", cv, ChannelColumns.id.toString() + " = ? ", arrayOf<String>("" + channelId))
            val ch = mChannelsCache.get(channelId)
            if (ch != null) {
                ch.number = number
            }
            DebugLog.d("DbHelper.setChannelCustomNumber() records updated:" + rows)
        } catch (e: SQLException) {
            DebugLog.wtf("DbHelper.setChannelCustomNumber() failed", e)
        }
        // @formatter:on

    }

    /**
     * Zrusi vsem kanalum custom cislo.
     */
    fun clearAllChannelCustomNumbers() {
        val cv = ContentValues()
        val numberC = ChannelColumns.number
        cv.put(numberC.toString(), 0)
        val count = mDB.update("channel", cv, numberC.toString() + " > 0", null)
        DebugLog.d("DBHelper.clearAllChannelCustomNumbers() changed $count records")
        mChannelsCache.evictAll()
    }

    /**
     * With inTransaction true the caller owns the transaction, and this method neither begins,
     * marks success nor ends it. A repeating favorite stores the series, or the name when there is
     * none, and is marked with its id negated. For example, favorite id 7 marks programs as -7,
     * and with repeat every program on that channel whose name or series equals that text is
     * marked too.
     */
    fun addProgramToFavorites(program: Program, repeat: Boolean, inTransaction: Boolean) {
        // @formatter:off
        if (!inTransaction) {
            mDB.beginTransaction()
        }
        try {
            val cv = ContentValues()
            val nameSimilar = if (TextUtils.isEmpty(program.serie))
                program.name
            else
                program.serie!!
            if (repeat) {
                cv.put(FavoriteColumns.pname.toString(), nameSimilar)
                cv.put(FavoriteColumns.repeat.toString(), 1)
            } else {
                cv.put(FavoriteColumns.pname.toString(), program.name)
                cv.put(FavoriteColumns.repeat.toString(), 0)
            }
            cv.put(FavoriteColumns.channel_id.toString(), program.channelId)
            cv.put(FavoriteColumns.start.toString(), program.startSql)

            var updateId = mDB.insertOrThrow("favorite", "id", cv)
            if (repeat) {
                updateId *= -1
            }

            val cvUpdate = ContentValues()
            cvUpdate.put(ProgramColumns.favorite.toString(), updateId)
            mDB.update("program", cvUpdate, ProgramColumns._id.toString() + "=?", arrayOf(program.id.toString()))
            if (repeat) {
                val channelIdC = ProgramColumns.channel_id
                val nameC = ProgramColumns.name
                val serieC = ProgramColumns.serie
                mDB.update("program", cvUpdate, channelIdC.toString() + "=? AND (" + nameC + "=? OR " + serieC + "=?)", arrayOf(program.channelId
                    .toString(), nameSimilar, nameSimilar))
            }
            if (!inTransaction) {
                mDB.setTransactionSuccessful()
            }
            // The in-memory Program gets the same signed id that was written to the program table.
            program.setFavorite(updateId.toInt())
            if (inTransaction) {
                return
            }
        } catch (e: SQLException) {
            DebugLog.wtf("DbHelper: addProgramToFavorites(" + program + "," + repeat + ") channel failed: " + e.message)
        } finally {
            if (!inTransaction) {
                mDB.endTransaction()
            }
        }
        // @formatter:on
    }

    /**
     * Resets recorded to 0 in every program row. A SQL failure is logged and rethrown as
     * DbException.
     */
    @Throws(DbException::class)
    fun clearProgramRecordedFlagForAllPrograms() {
        try {
            // @formatter:off
            val cv = ContentValues()
            cv.put(ProgramColumns.recorded.toString(), 0.toByte())
            mDB.update("program", cv, null, null)
            // @formatter:on
        } catch (e: SQLException) {
            DebugLog.wtf("DBHelper.clearProgramRecordedFlagForAllPrograms() failed: " + e.message, e)
            throw DbException(e)
        }

    }

    /**
     * Zmeni priznak zda-li byl porgram nahran.
     *
     * @param channelId  id kanalu programu
     * @param start      cas zacatku programu
     * @param isRecorded zda-li byl program zaznamenan
     */
    @Throws(DbException::class)
    fun changeProgramRecordedFlag(channelId: Int, start: Long, isRecorded: Boolean, fullyRecorded: Boolean) {
        // @formatter:off
        val cv = ContentValues()
        // recorded holds 0 for not recorded, 1 for recorded in part and 2 for fully recorded.
        // start is matched in seconds after dividing the milliseconds by 1000.
        cv.put(ProgramColumns.recorded.toString(), (if (isRecorded) if (fullyRecorded) 2 else 1 else 0).toByte())
        try {
            val channelIdC = ProgramColumns.channel_id
            val startC = ProgramColumns.start
            mDB.update("program", cv, channelIdC.toString() + " = ? AND " + startC + " =  ?", arrayOf("" + channelId, "" + start / 1000))
        } catch (e: SQLException) {
            DebugLog.wtf("DBHelper.changeProgramRecordedFlag() faled", e)
            throw DbException(e)
        }

        // @formatter:on
    }

    /**
     * Odstraneni z oblibenych. Vraci pocet odstranenych polozek
     *
     * @param program kterou odstranit
     * @return int
     */
    fun removeProgramFromFavorite(program: Program): Int {
        val rows = removeProgramFromFavorite(program.favoriteId)
        // aktualizuje info v centralni strukture
        program.setFavorite(0)
        val origStatus = ContentValues()
        val field = ProgramColumns.favorite
        origStatus.put(field.toString(), 0)
        mDB.update("program", origStatus, ProgramColumns._id.toString() + "=?", arrayOf(program.id.toString()))
        return rows
    }

    /**
     * Odstraneni z oblibenych.
     *
     * @param favoriteItem id polozky
     * @return int
     */
    fun removeProgramFromFavorite(favoriteItem: Int): Int {
        var result = 0
        try {
            mDB.beginTransaction()
            result = removeProgramFromFavorite(FavoriteColumns.id.toString() + "=?", arrayOf<String>("" + favoriteItem))
            mDB.setTransactionSuccessful()
        } catch (e: SQLException) {
            DebugLog.wtf("DBHelper.removeProgramFromFavorite() failed", e)
            DebugLog.e("DbHelper: removeProgramFromFavorite($favoriteItem) channel failed: " + e.message)
        } finally {
            mDB.endTransaction()
        }
        return result
    }

    /**
     * Vnitrni pro odstraneni z oblibenych
     *
     * @param selector  String
     * @param selectors String[]
     * @return int
     */
    private fun removeProgramFromFavorite(selector: String, selectors: Array<String>): Int {
        // @formatter:off
        val favorites = mDB.query("favorite", arrayOf<String>(FavoriteColumns.id.toString(), FavoriteColumns.repeat.toString()), selector, selectors, null, null, null)
        val origStatus = ContentValues()
        val field = ProgramColumns.favorite
        origStatus.put(field.toString(), 0)
        try {
            while (favorites.moveToNext()) {
                val favorite = favorites.getInt(favorites.getColumnIndexOrThrow(FavoriteColumns.id.toString()))
                // pokud je typu repeat, musi se zaporit
                val repeat = favorites.getInt(favorites.getColumnIndexOrThrow(FavoriteColumns.repeat.toString()))
                val sign = if (repeat == 1) -1 else 1
                mDB.update("program", origStatus, ProgramColumns.favorite.toString() + "=?", arrayOf((favorite * sign).toString()))
            }
        } finally {
            favorites.close()
        }
        return mDB.delete("favorite", selector, selectors)
        // @formatter:on
    }

    /**
     * All favorite rows ordered by id; the caller closes the cursor.
     */
    fun getFavoriteItems(): Cursor {
        // @formatter:off
        return mDB.query("favorite", null, null, null, null, null, FavoriteColumns.id.toString(), null)
        // @formatter:on
    }

    /**
     * Vymaze stare oblibene polozky a stare programy
     */
    fun clearOldData() {
        DebugLog.v("DbHelper.clearOldData()")
        this.clearOldFavoriteItems()
        this.clearOldProgramsItems()
        mDB.execSQL("VACUUM")
    }

    private fun clearOldProgramsItems() {
        // @formatter:off
        try {
            val config = SL.get<Config>(Config::class.java)
            // The day offset is built into the date() modifier. For example, if the config value
            // is -2, minDayOffset is -3 and rows dated before date('now','-3 days') are deleted
            // from both tables. Any error is only logged.
            val minDayOffset = config.minDayProgramOffset - 1 // vymazat jen starsi programy nez je ten minimalni
            val itemsCount = mDB.delete("program", ProgramColumns.date.toString() + " < date('now','" + minDayOffset + " days')", null)
            val itemsCount2 = mDB.delete("program_updates", ProgramUpdatesColumns.date.toString() + " < date('now','" + minDayOffset + " days')", null)
            DebugLog.d("DbHelper.clearOldProgramsItems() - deleted: $itemsCount from program and $itemsCount2 from program_updates")
        } catch (e: Throwable) {
            DebugLog.wtf("DbHelper.clearOldProgramsItems() - failed", e)
        }

        // @formatter:on
    }

    private fun clearOldFavoriteItems() {
        // @formatter:off
        val itemsCount = mDB.delete("favorite", "date(" + FavoriteColumns.start + ",'unixepoch') < date('now','-31 days') AND repeat = 0", null)
        DebugLog.d("DbHelper.clearOldFavoriteItems() - deleted: $itemsCount items")
        // @formatter:on
    }

    /**
     * Vymaze vsechny polozky z oblibenych
     */
    fun clearFavoriteProgramsItems() {
        // @formatter:off
        mDB.delete("favorite", null, null)
        // @formatter:on
    }

    /**
     * Odebere kanalum oblibenost
     */
    fun removeAllFavoritesChannels() {
        val cv = ContentValues()
        // @formatter:off
        val favorite = ChannelColumns.favorite
        cv.put(favorite.toString(), 0)
        mDB.update("channel", cv, favorite.toString() + " > 0", null)
        // @formatter:on
    }

    /**
     * Names of channels whose version is below currentVersion, ordered by id. The array is sized
     * from the cursor count.
     */
    fun getOldChannelsNames(currentVersion: Int): Array<String?> {
        val selection = ChannelColumns.version.toString() + " < " + currentVersion
        val name = ChannelColumns.name
        val selector = arrayOf<String>(name.toString())

        val id = ChannelColumns.id.toString()
        val cursor = mDB.query("channel", selector, selection, null, null, null, id, null)
        val names = arrayOfNulls<String>(cursor.count)
        var counter = 0
        while (cursor.moveToNext()) {
            names[counter] = cursor.getString(cursor.getColumnIndexOrThrow(ChannelColumns.name.toString()))
            counter++
        }
        cursor.close()

        return names
    }

    /**
     * Deletes channels of older versions only when their favorite value is 0, so favorite channels
     * survive a channel list update. The deleted count is returned and sent as an analytics event.
     */
    fun clearOldChannels(currentVersion: Int): Int {
        val selection = ChannelColumns.version.toString() + " < " + currentVersion
        val where = "$selection AND " + ChannelColumns.favorite + " = 0"
        val result = mDB.delete("channel", where, null)

        AHelper.sendEvent("operation", "DBHelper.clearOldChannels", "" + result, result.toLong())
        DebugLog.d("DBHelper.clearOldChannelsAsOld($currentVersion) - count: $result")
        return result
    }

    /**
     * Version 0 marks a channel as old. The condition version > 0 makes a second call change
     * nothing, so the result is 1 or 0.
     */
    fun markChannelAsOld(channelId: Int): Int {
        AHelper.sendEvent("operation", "DBHelper.markChannelAsOld", "" + channelId, 0)
        val cv = ContentValues()
        val vc = ChannelColumns.version
        cv.put(vc.toString(), 0)
        // @formatter:off
        val res = mDB.update("channel", cv, ChannelColumns.id.toString() + "=? AND " + vc + ">0", arrayOf<String>("" + channelId))
        DebugLog.d("DBHelper.markChannelAsOld($channelId) - changed: $res")
        return res
        // @formatter:on
    }

    /**
     * Sets version 0 on every channel that is not already 0.
     */
    fun markAllChannelsAsOld() {
        val cv = ContentValues()
        val vc = ChannelColumns.version
        cv.put(vc.toString(), 0)
        // @formatter:off
        val res = mDB.update("channel", cv, vc.toString() + ">0", null)
        DebugLog.d("DBHelper.markAllChannelsAsOldAsOld() - changed: $res")
        // @formatter:on
    }

    /**
     * Closing only an open database makes repeated close() calls harmless.
     */
    override fun close() {
        if (mDB.isOpen) {
            mDB.close()
        }
    }

    val isOpen: Boolean
        get() = mDB.isOpen

    /**
     * Starts a non-exclusive transaction only when none is active, so nested calls do not nest.
     * Expected order: beginTransaction(), the writes such as addNewProgramItem(), commit(), then
     * endTransaction().
     */
    fun beginTransaction() {
        if (!mDB.inTransaction()) {
            mDB.beginTransactionNonExclusive()
        }
    }

    /**
     * Ends the transaction only when one is active, so it is harmless after an earlier end. Errors
     * are logged and not thrown.
     */
    fun endTransaction() {
        try {
            if (mDB.inTransaction()) {
                mDB.endTransaction()
            }
        } catch (e: Exception) {
            DebugLog.wtf("DBHelper.endTransaction() failed", e)
        }

    }

    /**
     * Nastavi akci setTransactionSuccessful za metodu commit
     *
     */

    fun commit() {
        try {
            if (mDB.inTransaction()) {
                mDB.setTransactionSuccessful()
            }
        } catch (e: Exception) {
            DebugLog.wtf("DBHelper.commit() failed", e)
        }

    }

    /**
     * Vraci cast SQL dotazu, aby zobrazil jen aktivni programy
     * pokud prijde dnesni datum
     *
     * @param desiredDay pozadovany den
     * @return String
     */
    private fun getWhereForDesiredDayShow(desiredDay: Time, includeEnded: Boolean): String {
        val date = ProgramColumns.date
        var result = " " + date + "= '" + desiredDay.format("%Y-%m-%d") + "'"

        if (DateTimeUtil.isToday(desiredDay) && !includeEnded) {
            val endColumn = ProgramColumns.end
            result += " AND $endColumn > strftime('%s', 'now')"
        }
        return result
    }

    /**
     * Konvertuje Cursor programu z DB na pole programu
     * a uzavre kurzor.
     *
     * @param programsCursor Cursor
     * @return Program[]
     */
    private fun convertCursor2ProgramArray(programsCursor: Cursor): Array<Program> {
        val programs = Array(programsCursor.count) { Program() }
        var counter = 0
        try {
            while (programsCursor.moveToNext()) {
                programs[counter].setAll(programsCursor)
                counter++
            }
        } finally {
            IO.close(programsCursor)
        }
        return programs
    }

    /**
     *  Doplni oblibenym polozkam id kanalu podle nazvu kanalu.
     */
    fun convertFavoriteProgramsFormat() {
        try {
            mDB.execSQL("UPDATE favorite SET channel_id = (SELECT id FROM channel WHERE name = favorite.channel) WHERE channel IS NOT NULL")
        } catch (e: Exception) {
            DebugLog.wtf("DbHelper.convertFavoriteProgramsFormat() failed", e)
        }

        Core.getInstance().config.isFavoriteConversionRequired = false
    }

    /**
     * Posune favorite cislo channelu, tak aby cil byl pak vzdy jeste pred tim co tam byl,
     * zbytek se posune
     */
    fun swapFavChannels(fromPosition: Int, toPosition: Int) {
        // tohle jenom oblibene ne vsechny kanaly, proto, ne WHERE 1
        val query = String.format(Locale.US,
            "UPDATE channel "
                + " SET favorite = (CASE "
                + "  WHEN favorite = %1\$d THEN %2\$d"
                + "\tWHEN %2\$d > %1\$d THEN favorite - 1"
                + "\tELSE favorite + 1 END) "
                + "WHERE favorite > 0 AND (favorite BETWEEN %1\$d AND %2\$d OR favorite BETWEEN %2\$d AND %1\$d)",
            fromPosition + 1, toPosition + 1)
        DebugLog.i("Order: $query")
        mDB.execSQL(query)
        mChannelsCache.evictAll()
    }

    /**
     * Seradi oblibene kanaly podle zvoleneho typu a precisluje jejich oblibenost od jednicky.
     */
    fun sortFavoriteChannels(orderBy: SortChannelsType) {
        // seradi je
        val sortedChannels = when (orderBy) {
            SortChannelsType.BY_NAME -> {
                val collator = Collator.getInstance()
                favoriteChannelsAsObjects.sortedWith(compareBy(collator) { it.name })
            }
            SortChannelsType.BY_NUMBER -> favoriteChannelsAsObjects.sortedWith(ChannelNumberComparator())
        }

        // a nastavi jejich nove cisla oblibenosti podle poradi, zacinajici od jednicky
        sortedChannels.forEachIndexed { i, channel ->
            mDB.execSQL("UPDATE channel SET favorite = ? WHERE id = ?", arrayOf(i + 1, channel.id))
        }
    }

    /**
     * Runs on the AsyncTask thread pool and walks the favorites in rank order, so any gap or
     * duplicate is renumbered. For example, ranks 1, 2, 4 become 1, 2, 3. Each fix goes through
     * updateOrAddChannelItem() with updateOnly true, keeping the channel's version.
     */
    fun checkFavChannelsIntegrity() {
        AsyncTask.THREAD_POOL_EXECUTOR.execute {
            var i = 1
            for (channel in favoriteChannelsAsObjects) {
                if (channel.favorite != i) {
                    DebugLog.d("DBHelper.checkFavChannelsIntegrity() - channel ${channel.name} has bad favorite number ${channel.favorite} should be $i")
                    channel.favorite = i
                    updateOrAddChannelItem(channel, channel.version, true)
                }
                i++
            }
        }
    }

    /**
     * The order sortFavoriteChannels() applies to favorite channels before renumbering them.
     */
    enum class SortChannelsType {
        BY_NAME,
        BY_NUMBER
    }

    /**
     * Called by loadChannelInfo(), either on the caller's thread or on a background thread.
     */
    interface OnChannelInfoCallback {
        fun onChannelInfoLoaded(channel: Channel)
    }

    companion object {
        /**
         * Used by the constructor to decide whether a failed open came from setLocale().
         */
        @JvmStatic
        fun isKnowSqlLocaleError(ex: Exception): Boolean {
            // android.database.sqlite.SQLiteConstraintException: Failed to change locale for db '/data/data/cz.alrino.android.tvprogram/databases/tvprogram.db' to 'cs_CZ'.
            // android.database.sqlite.SQLiteConstraintException: error code 19: constraint failed
            val message = ex.message!!
            // True when the message names a locale change failure, or when ExceptionUtil.findCause
            // reports a SQLiteConstraintException in the cause chain.
            return message.contains("Failed to change locale") ||
                ExceptionUtil.findCause(ex, SQLiteConstraintException::class.java)
        }
    }
}
