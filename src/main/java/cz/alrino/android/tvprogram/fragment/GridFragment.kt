/*
 * Shows a TV program grid with channels as rows and programs as cells placed along a horizontal
 * time axis, for one day chosen in an action-bar spinner. onCreate settles dayOffset and
 * mStartTimeFromMidnight from saved state, arguments or a URI. loadData asks
 * DataProviderForProgramFragment for the day's favorites; onDataAvailable groups the programs by
 * channel in a background task and gives them to EpgGridAdapter, then scrolls to the pending
 * target. mDayStartTime converts relative times to absolute ones, mIsProgramLoaded blocks
 * scrolling until data exists, and mLoadingData stops overlapping loads. Pinch zoom scales only
 * the raster width, and the adapter converts between times and pixels.
 */
package cz.alrino.android.tvprogram.fragment

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.text.format.DateUtils
import android.text.format.Time
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import androidx.appcompat.app.ActionBar
import androidx.core.view.children

import butterknife.ButterKnife

import com.google.firebase.analytics.FirebaseAnalytics

import cz.alrino.android.fw.DebugLog
import cz.alrino.android.tvprogram.AppPreferenceActivity
import cz.alrino.android.tvprogram.R
import cz.alrino.android.tvprogram.activity.ChannelsActivity
import cz.alrino.android.tvprogram.activity.CurrentProgramActivity
import cz.alrino.android.tvprogram.activity.HostActivity
import cz.alrino.android.tvprogram.activity.ProgramListActivity
import cz.alrino.android.tvprogram.activity.ProgramTypesListActvity
import cz.alrino.android.tvprogram.core.Config
import cz.alrino.android.tvprogram.core.Core
import cz.alrino.android.tvprogram.core.DateTimeUtil
import cz.alrino.android.tvprogram.dao.DataProviderForProgramFragment
import cz.alrino.android.tvprogram.model.Channel
import cz.alrino.android.tvprogram.model.Program
import cz.alrino.android.tvprogram.view.GridChannelHeader
import cz.alrino.android.tvprogram.view.ProgramGridView

import eu.inmite.android.fw.SL
import eu.inmite.android.fw.helper.AHelper
import eu.inmite.android.fw.helper.BaseAsyncTask
import eu.inmite.android.fw.interfaces.IRefreshable
import eu.inmite.android.fw.utils.UIUtils
import eu.inmite.android.fw.view.scrollgrid.ScrollGrid
import eu.inmite.android.fw.view.scrollgrid.ScrollGridAdapter

import java.util.LinkedList
import java.util.concurrent.TimeUnit

import kotlin.math.roundToInt
import kotlin.math.roundToLong

class GridFragment : ProgramContextMenuFragment(), IProgramFragment, IRefreshable {
    /**
     * Days relative to today. Only changeDayOffset writes it, so mDayStartTime and
     * mIsProgramLoaded always change with it.
     */
    var dayOffset: Int = 0
        private set
    /**
     * Wall-clock ms of the last pause or saved state. 0 means never used, which
     * isUnusedForEnoughtTime treats as not stale.
     */
    private var lastUseTime: Long = 0
    /**
     * Created in onViewCreated. loadData, showProgress, updateVerticalLine and the reload menu
     * item dereference it with !!, so they need the view to exist first.
     */
    internal var mAdapter: EpgGridAdapter? = null
    /**
     * The ms value returned by timeForMidnight for dayOffset. Adding it to a from-midnight value
     * gives an absolute time.
     */
    private var mDayStartTime: Long = 0
    /**
     * Set only by onPostExecute and only for a non-empty result; changeDayOffset clears it.
     * scrollToTime returns early and refresh reloads while it is false.
     */
    internal var mIsProgramLoaded: Boolean = false
    /**
     * Set by loadData and cleared in onPostExecute, so a second loadData during a running load is
     * ignored.
     */
    internal var mLoadingData: Boolean = false
    private lateinit var mScaleDetector: ScaleGestureDetector
    /**
     * Scale at creation; onPause saves mScaleFactorCurrent only when it differs from this.
     */
    private var mScaleFactorStart: Float = 0f
    /**
     * Pending scroll target in ms after mDayStartTime, used after data loads. -1 means do not
     * scroll.
     */
    internal var mStartTimeFromMidnight: Long = 0
    /**
     * Runs the once-a-minute updateVerticalLine loop. onPause removes all its callbacks.
     */
    private val mUpdateHandler = Handler()
    /**
     * Multiplier on the base raster width, kept between 0.25 and 5.0 by
     * checkAndFixScaleFactorBoundaries.
     */
    private var mScaleFactorCurrent = 1.0f


    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // Saved state takes priority over arguments.
        if (bundle != null) {
            changeDayOffset(bundle.getInt("dayOffset"))
            // changeDayOffset has already set mDayStartTime, so the default is the current time
            // relative to the restored day.
            mStartTimeFromMidnight = bundle.getLong("startTime", currentTimeFromMidnight)
            lastUseTime = bundle.getLong("lastUseTime")
            // The restore is older than ProgramListActivity.RESET_TIME, so it jumps to today and
            // now. Refreshing lastUseTime keeps onResume from resetting a second time.
            if (isUnusedForEnoughtTime) {
                displayNowBeforeLoad()
                lastUseTime = System.currentTimeMillis()
            }
        } else {
            val arguments = arguments
            if (arguments != null && arguments.containsKey("dayOffset")) {
                changeDayOffset(arguments.getInt("dayOffset", 0))
                // The absolute startTime argument becomes relative only after changeDayOffset has
                // set mDayStartTime, so this order matters.
                mStartTimeFromMidnight = arguments.getLong("startTime", System.currentTimeMillis()) - mDayStartTime
            } else if (arguments != null) {
                if (arguments.containsKey("_uri")) {
                    val uri = arguments.getParcelable<Uri?>("_uri")
                    if (uri != null) {
                        val queryParameter = uri.getQueryParameter("dayOffset")
                        // A value with a minus sign is not digits-only, so a negative day offset
                        // in the URI is ignored and the default day is kept.
                        if (queryParameter != null && TextUtils.isDigitsOnly(queryParameter)) {
                            changeDayOffset(Integer.parseInt(queryParameter))
                        }
                    }
                } else {
                    displayNowBeforeLoad()
                }
            } else {
                displayNowBeforeLoad()
            }
        }
        // Values below -1 become -1, and targets more than 2 days (172,800,000 ms) past midnight
        // are dropped too. For example, 3 days gives -1, so no scroll happens after loading.
        mStartTimeFromMidnight = Math.max(-1L, mStartTimeFromMidnight)
        if (mStartTimeFromMidnight > TimeUnit.DAYS.toMillis(2L)) {
            mStartTimeFromMidnight = -1L
        }
        DebugLog.d("GridFragment.onCreate() - mStartTimeFromMidnight: " + mStartTimeFromMidnight)
        val config = Core.getInstance(activity).config
        config.setGridLastUsed(true)
        // The saved grid scale is clamped again in case the preference holds a value out of range.
        val scaleFactor = checkAndFixScaleFactorBoundaries(config.getGridScale())
        mScaleFactorStart = scaleFactor
        mScaleFactorCurrent = scaleFactor
    }

    /**
     * Also marks the program as not loaded, so any scroll before the new day's data arrives is
     * refused.
     */
    fun changeDayOffset(dayOffset:Int):Unit {
        this.dayOffset = dayOffset
        mDayStartTime = timeForMidnight
        mIsProgramLoaded = false
    }

    private val timeForMidnight:Long
        get() {
            // Converts the Time from DateTimeUtil.getDate for dayOffset with toMillis(true), which
            // ignores the DST flag.
            val dayOfCal = getDate(dayOffset)
            val millis = dayOfCal.toMillis(true)
            DebugLog.d("GridFragment.getTimeForMidnight() - " + millis + ", mDayOffset: " + dayOffset)
            return millis
        }

    /**
     * Can be negative or exceed a day when dayOffset is not 0. For example, with dayOffset 1 and a
     * day start at midnight, the current time is about -86,400,000 ms plus the time of day.
     */
    private val currentTimeFromMidnight:Long
        get() = System.currentTimeMillis() - timeForMidnight

    override fun onCreateView(layoutInflater: LayoutInflater, viewGroup: ViewGroup?, bundle: Bundle?): View? {
        setHasOptionsMenu(true)
        return createView(R.layout.fragment_grid)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        ButterKnife.bind(this, view)
        // Used for the left header and again in the scroll listener, to find how far a cell slides
        // under that header.
        val headerLeftWidth = mContext.resources.getDimensionPixelSize(R.dimen.grid_header_left_width)
        mAdapter = EpgGridAdapter(activity)
        setupSpinner()
        // Only the width is multiplied by the zoom factor, so pinch zoom stretches the time axis
        // while row height stays fixed.
        requireView().findViewById<ScrollGrid>(R.id.grid)!!.setRasterSize((mContext.resources.getDimensionPixelSize(R.dimen.grid_rastr_width).toFloat() * mScaleFactorCurrent).toInt(), mContext.resources.getDimensionPixelSize(R.dimen.grid_rastr_height))
        requireView().findViewById<ScrollGrid>(R.id.grid)!!.setHeaderSize(headerLeftWidth, mContext.resources.getDimensionPixelSize(R.dimen.grid_header_top_height))
        requireView().findViewById<ScrollGrid>(R.id.grid)!!.setHeaderFixedPosition(true)
        requireView().findViewById<ScrollGrid>(R.id.grid)!!.setForceRenderCellsUnderHeaders(true)
        val leftTopHeader = LayoutInflater.from(mContext).inflate(R.layout.grid_header_lefttop, requireView().findViewById<ScrollGrid>(R.id.grid)!!, false)
        requireView().findViewById<ScrollGrid>(R.id.grid)!!.setLeftTopHeaderView(leftTopHeader)
        val verticalLine = LayoutInflater.from(mContext).inflate(R.layout.view_grid_line, requireView().findViewById<ScrollGrid>(R.id.grid)!!, false)
        requireView().findViewById<ScrollGrid>(R.id.grid)!!.setVerticalLineView(verticalLine)
        // Gets the raw touch events from the listener below. ScaleListener turns span changes into
        // a new raster width.
        mScaleDetector = ScaleGestureDetector(mContext, ScaleListener())
        // Sends multi-touch gestures to the scale detector. After a scale starts, it keeps
        // consuming the leftover single-finger events until ACTION_UP, so lifting one finger does
        // not scroll the grid.
        requireView().findViewById<ScrollGrid>(R.id.grid)!!.setOnTouchListener(object : View.OnTouchListener {
            private var mScaleStarted = false

            override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
                DebugLog.v("GridFragment.onTouchEvent() - event: " + motionEvent.action + ", pointers: " + motionEvent.pointerCount)
                if (motionEvent.pointerCount > 1) {
                    if (!mScaleStarted) {
                        // Cancel and restart the grid's own gesture before the scale detector takes over
                        motionEvent.action = MotionEvent.ACTION_CANCEL
                        this@GridFragment.requireView().findViewById<ScrollGrid>(R.id.grid)!!.onTouchEvent(motionEvent)
                        motionEvent.action = MotionEvent.ACTION_DOWN
                        this@GridFragment.requireView().findViewById<ScrollGrid>(R.id.grid)!!.onTouchEvent(motionEvent)
                    }
                    // Marks that a scale gesture is running until the last finger goes up.
                    mScaleStarted = true
                    mScaleDetector.onTouchEvent(motionEvent)
                    return true
                } else if (!mScaleStarted) {
                    return false
                } else {
                    if (motionEvent.action != MotionEvent.ACTION_UP) {
                        return true
                    }
                    // Lets ScrollGrid see the final ACTION_UP and ends the scale state.
                    mScaleStarted = false
                    return false
                }
            }
        })
        requireView().findViewById<ScrollGrid>(R.id.grid)!!.setAdapter(mAdapter)
        // Shifts the content of each program cell whose left edge has scrolled under the left
        // header, so its text stays visible. For example, with programView.x 150, scrollX 200 and
        // a header width of 100, x is -150 and the content moves 150 px. The userSimpleEPGScroll
        // preference turns this off.
        requireView().findViewById<ScrollGrid>(R.id.grid)!!.setOnScrollChangeListener { scrollX, _ ->
            val grid = this@GridFragment.requireView().findViewById<ScrollGrid>(R.id.grid)
            for (programView in grid!!.children.filterIsInstance<ProgramGridView>()) {
                val x = programView.x - scrollX - headerLeftWidth
                if (x < 0.0f && !Core.getInstance().config.userSimpleEPGScroll()) {
                    programView.setContentOffset(Math.abs(x).toInt())
                } else {
                    programView.setContentOffset(0)
                }
            }
        }
        // Tapping the top-left corner header jumps to the current time.
        leftTopHeader.setOnClickListener {
            this@GridFragment.displayNow()
            AHelper.sendEvent("click", "ProgramGrid/Now",  null, 0)
        }
    }

    private val isUnusedForEnoughtTime:Boolean
        get() = lastUseTime > 0 && lastUseTime + ProgramListActivity.RESET_TIME < System.currentTimeMillis()

    override fun onStart() {
        super.onStart()
        AHelper.sendView("/ProgramGrid")
    }

    override fun onResume() {
        super.onResume()
        // A stale fragment jumps to now. Otherwise a pending global reload flag is cleared before
        // loading, so only one screen handles it.
        if (isUnusedForEnoughtTime) {
            DebugLog.d("GridFragment.onResume() - RESET TO CURRENT TIME")
            displayNow()
        } else if (ProgramListActivity.sForceReload) {
            ProgramListActivity.sForceReload = false
            loadData()
        }
        // Moves the current-time line and restarts the minute timer that onPause stopped.
        if (mIsProgramLoaded) {
            updateVerticalLine()
        }
    }

    override fun onPause() {
        super.onPause()
        mUpdateHandler.removeCallbacksAndMessages(null)
        lastUseTime = System.currentTimeMillis()
        if (mScaleFactorCurrent != mScaleFactorStart) {
            // The scale is saved only if pinch zoom changed it since creation.
            Core.getInstance().config.setGridScale(checkAndFixScaleFactorBoundaries(mScaleFactorCurrent))
            FirebaseAnalytics.getInstance(mContext).logEvent("grid_pinchzoom_used", null)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun displayNow() {
        // True when midnight has moved since mDayStartTime was computed, meaning the date
        // changed. The spinner labels are relative to today, so they are rebuilt.
        val dateChanged = mDayStartTime != timeForMidnight
        // Same day and the date has not changed: an animated scroll to now is enough.
        if (dayOffset == 0 && !dateChanged) {
            scrollToTime(currentTimeFromMidnight, true, true)
            return
        }
        // This scroll uses the old day's mDayStartTime and is ignored if that day is not loaded.
        // Then the fragment switches to today with no pending target. The spinner callback, when
        // it runs, replaces -1 with the current time.
        scrollToTime(currentTimeFromMidnight, false, true)
        changeDayOffset(0)
        mStartTimeFromMidnight = -1L
        if (dateChanged) {
            setupSpinner()
        } else {
            // Spinner position is dayOffset minus minDayProgramOffset, here 0 - min. With a
            // minimum of -7 that is position 7.
            projectActivity.supportActionBar!!.setSelectedNavigationItem(dayOffset - SL.get(Config::class.java).minDayProgramOffset)
        }
    }

    /**
     * Used before any view exists, so it only sets state. onPostExecute performs the scroll after
     * loading.
     */
    private fun displayNowBeforeLoad() {
        changeDayOffset(0)
        mStartTimeFromMidnight = currentTimeFromMidnight
    }

    /**
     * The time at the left edge of the visible grid, relative to mDayStartTime, taken from scrollX
     * through the adapter. It falls back to the current time when there is no view or the raster
     * width is 0.
     */
    private val startTimeFromMidnight:Long
        get() {
            val adapter = mAdapter
            if (adapter != null) {
                val grid = view?.findViewById<ScrollGrid>(R.id.grid)
                if (grid != null && grid.rasterWidth > 0) {
                    val timeForScroll = adapter.getTimeForScroll(grid.rasterWidth.toDouble(), grid.scrollX) - mDayStartTime
                    DebugLog.d("GridFragment.getStartTimeFromMidnight() - $timeForScroll, scrollX: ${grid.scrollX}")
                    return timeForScroll
                }
            }
            return currentTimeFromMidnight
        }

    /**
     * A fixed -1,200,000 ms divided by the zoom factor, so at scale 2 it is -600,000 ms. In pixels
     * it is always about 10 base raster widths: rasterWidth * 30 / 3600 px per second, times 1,200
     * / scale seconds, with rasterWidth = base * scale.
     */
    private fun getDisplayTimeOffset(context: Context): Int {
        UIUtils.isTablet(context)
        return Math.rint((-1200000 / mScaleFactorCurrent).toDouble()).toFloat().toInt()
    }

    /**
     * Absolute ms at the left edge of the grid. List views and channel headers receive it so they
     * can open at the same time.
     */
    private val startTime:Long get() = startTimeFromMidnight + mDayStartTime

    private fun getDate(dayOffset:Int):Time = DateTimeUtil.getDate(dayOffset)

    private fun loadData() {
        // This log line already needs mAdapter, so loadData must not run before onViewCreated.
        DebugLog.d("GridFragment.loadData(), mIsProgramLoaded: $mIsProgramLoaded/${mAdapter!!.getRowsCount(0) > 0}")
        if (mLoadingData) {
            DebugLog.d("GridFragment.loadData() - already loading")
            return
        }
        mLoadingData = true
        val dataProviderForProgramFragment = DataProviderForProgramFragment(Core.getInstance())
        dataProviderForProgramFragment.setTargetProgramFragment(this)
        // Loads the favorites channel group for the selected day. The result arrives in
        // onDataAvailable.
        dataProviderForProgramFragment.showProgramsForDay(getDate(dayOffset), Channel.FAVORITE_CHANNELS_GROUP_ID!!.toInt(), true, false)
    }

    /**
     * When rows are already shown, a small top progress keeps them visible. An empty grid is
     * hidden behind a full overlay until hideProgress makes it visible again.
     */
    private fun showGridFragmentProgress(message:String):Unit {
        val adapter = mAdapter!!
        if (adapter.getRowsCount(0) > 0) {
            showProgressTop()
            return
        }
        requireView().findViewById<ScrollGrid>(R.id.grid)!!.visibility = View.INVISIBLE
        showProgressTransparent(message)
    }

    override fun hideProgress() {
        super.hideProgress()
        requireView().findViewById<ScrollGrid>(R.id.grid)!!.visibility = View.VISIBLE
    }

    override fun showProgress(message:CharSequence, isSmall:Boolean) {
        val count = mAdapter!!.getRowsCount(0)
        DebugLog.i("GridFragment.showProgress($message,$isSmall), rowsCount:$count")
        // Without isSmall, progress shows only while the grid is empty.
        if (!isSmall) {
            if (mAdapter!!.getRowsCount(0) != 0) {
                return
            }
        }
        showGridFragmentProgress(message.toString())
    }

    @SuppressLint("StaticFieldLeak")
    override fun onDataAvailable(programArr:Array<Program>) {
        DebugLog.d("GridFragment.onDataAvailable() - count: ${programArr.size}")
        object : BaseAsyncTask() {
            private lateinit var mFavoritesChannels: Array<Channel>
            // Keyed by Program.channel, and insertion order is kept. Each list gets at least one
            // program when its key is created, which setProgram relies on when it reads get(0).
            private val mProgramsByChannel: MutableMap<String, MutableList<Program>> = LinkedHashMap()

            override fun doInBackground() {
                try {
                    // The favorite channels set the row order. getCellInfo and bindView find a
                    // row's programs by channel name, so the name must equal the key used here.
                    mFavoritesChannels = Core.getInstance().dbHelper.favoriteChannelsAsObjects
                    programArr.forEach {
                        // Invalid programs are skipped, not stored, so one bad entry does not drop
                        // the whole load.
                        if (!checkProgram(it)) {
                            DebugLog.e("GridFragment.onDataAvailable() - bad program detected: $it")
                            return@forEach
                        }
                        val channel = it.channel
                        if (!mProgramsByChannel.containsKey(channel)) {
                            mProgramsByChannel[channel] = LinkedList<Program>()
                        }
                        mProgramsByChannel[channel]?.add(it)
                    }
                    if (mProgramsByChannel.isEmpty()) {
                        mIsProgramLoaded = false
                    }
                } catch (th: Throwable) {
                    DebugLog.wtf("GridFragment.onDataAvailable() - background task failed", th)
                }
            }

            private fun checkProgram(program:Program):Boolean {
                // Rejects a start or end below 1 and spans over 24 hours. For example, a 25-hour
                // entry fails, while an end 2 hours before the start passes because the absolute
                // difference is used.
                return if (program.getStartInMillis() < 1 || program.getEndInMillis() < 1 || Math.abs(program.getEndInMillis() - program.getStartInMillis()) > TimeUnit.HOURS.toMillis(24L)) {
                    false
                } else {
                    true
                }
            }

            override fun onPostExecute() {
                DebugLog.d("GridFragment.onDataAvailable - onPostExecute() - mStartTimeFromMidnight: $mStartTimeFromMidnight, isAdded:${this@GridFragment.isAdded}")
                // Cleared even when the fragment is detached, so a later loadData is not blocked
                // forever.
                mLoadingData = false
                // An empty load stays not loaded, so refresh() loads again.
                mIsProgramLoaded = !mProgramsByChannel.isEmpty()
                if (isAdded) {
                    // setProgram must run before scrollToTime, because it sets mDayStartTimeInMin,
                    // which the time-to-pixel conversion uses.
                    mAdapter!!.setProgram(mFavoritesChannels, mProgramsByChannel)
                    this@GridFragment.updateVerticalLine()
                    // Scrolls to the pending target only for a non-empty result with a target set,
                    // since -1 means keep the position.
                    if (!mProgramsByChannel.isEmpty() && mStartTimeFromMidnight > -1) {
                        scrollToTime(mStartTimeFromMidnight, false, true)
                    }
                    // With an empty result the progress stays visible and the grid stays hidden.
                    if (!mProgramsByChannel.isEmpty()) {
                        hideProgress()
                    }
                }
            }
        }.start()
    }

    internal fun updateVerticalLine() {
        val adapter = mAdapter!!
        val grid = requireView().findViewById<ScrollGrid>(R.id.grid)
        // Pixel of the current time, snapped to whole raster columns. For example, 1234 px with
        // rasterWidth 10 gives 123.4, which rounds to 123, so the line is at 1230.
        val scrollForTime = ((adapter.getScrollForTime(grid!!.rasterWidth.toDouble(), System.currentTimeMillis()) / grid.rasterWidth).roundToInt() * grid.rasterWidth).toInt()
        requireView().findViewById<ScrollGrid>(R.id.grid)!!.setVerticalLinePosition(scrollForTime)
        DebugLog.d("GridFragment.updateVerticalLine() - $scrollForTime")
        // Removes the previously posted update, so only one minute callback is ever pending.
        mUpdateHandler.removeCallbacksAndMessages(null)
        mUpdateHandler.postDelayed({
            if (isAdded) {
                this@GridFragment.updateVerticalLine()
            }
        }, DateUtils.MINUTE_IN_MILLIS)
    }

    private fun setupSpinner() {
        val supportActionBar = projectActivity.supportActionBar
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        // List navigation: the day spinner in the action bar.
        supportActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST)
        val arrayAdapter = ArrayAdapter<CharSequence?>(activity!!, R.layout.item_nav_spinner, android.R.id.text1)
        // Count minus one of days from minDayProgramOffset up to offset 14 inclusive, the days
        // the list has. With a minimum of -7 the spinner has 22 entries, and position i means
        // offset i + minDayProgramOffset.
        val lastPosition = (14 - SL.get(Config::class.java).minDayProgramOffset)
        if (0 <= lastPosition) {
            var position = 0
            while (true) {
                arrayAdapter.add(DateTimeUtil.getHumanReadableDate(position + SL.get(Config::class.java).minDayProgramOffset))
                if (position == lastPosition) {
                    break
                }
                position++
            }
        }
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        // On a day change, keeps the visible time across the reload. The left-edge time minus the
        // negative display offset is stored, and scrollToTime adds the offset back. For example,
        // 10:00 at scale 1 is stored as 10:20 and lands at 10:00 again.
        supportActionBar.setListNavigationCallbacks(arrayAdapter) { position, _ ->
            if (this@GridFragment.requireView().findViewById<ScrollGrid>(R.id.grid)!!.scrollX > 0
                    && mStartTimeFromMidnight > 0) {
                this@GridFragment.mStartTimeFromMidnight = Math.max(this@GridFragment.startTimeFromMidnight - this@GridFragment.getDisplayTimeOffset(this@GridFragment.mContext), 0L)
            }
            // No usable target yet, such as -1 after displayNow, becomes the current time on the
            // new day.
            if (this@GridFragment.mStartTimeFromMidnight < 0) {
                this@GridFragment.mStartTimeFromMidnight = this@GridFragment.currentTimeFromMidnight
            }
            this@GridFragment.changeDayOffset(position + SL.get(Config::class.java).minDayProgramOffset)
            // Empties the grid first, so the old day's cells do not appear under the new day's
            // label while loading.
            this@GridFragment.mAdapter!!.clearProgram()
            this@GridFragment.loadData()
            true
        }
        supportActionBar.setSelectedNavigationItem(dayOffset - SL.get(Config::class.java).minDayProgramOffset)
    }

    /**
     * Scrolls horizontally to a time relative to mDayStartTime. withDisplayTimeOffset adds the
     * negative getDisplayTimeOffset shift.
     */
    internal fun scrollToTime(timeFromMidnight:Long, animate:Boolean, withDisplayTimeOffset:Boolean) {
        if (!mIsProgramLoaded) {
            DebugLog.d("GridFragment.scrollToTime() - don't allow scroll to time before program is loaded")
            return
        }
        DebugLog.d("GridFragment.scrollToTime($timeFromMidnight, $animate,$withDisplayTimeOffset)")
        if (isAdded) {
            val displayTimeOffset = if (withDisplayTimeOffset) getDisplayTimeOffset(activity!!) else 0
            val adapter = mAdapter!!
            val grid = this@GridFragment.requireView().findViewById<ScrollGrid>(R.id.grid)!!
            // Both the absolute time and the pixel result are clamped at 0, so targets before the
            // grid's first hour scroll to the left edge.
            grid.scrollTo(Math.max(0, adapter.getScrollForTime(grid.rasterWidth.toDouble(), Math.max(timeFromMidnight + mDayStartTime + displayTimeOffset, 0L))), grid.scrollY, animate)
        }
    }

    override fun onCreateOptionsMenu(menu:Menu, menuInflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater)
        menuInflater.inflate(R.menu.program_grid_menu, menu)
    }

    private fun shouldBe20hoursDisplayed():Boolean {
        // Always true, so the 20-hour branches below always take their first path.
        return true
    }

    override fun onPrepareOptionsMenu(menu:Menu) {
        val menuItem = menu.findItem(R.id.gridOptionsMenu20hour)
        // The icon changes only when the left-edge time is after mDayStartTime.
        if (startTimeFromMidnight > 0) {
            if (shouldBe20hoursDisplayed()) {
                menuItem.setIcon(R.drawable.actionbar_ic_20h)
            } else {
                menuItem.setIcon(R.drawable.actionbar_ic_top)
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    override fun onOptionsItemSelected(mi:MenuItem):Boolean {
        return when (mi.itemId) {
            android.R.id.home -> {
                projectActivity.goToBack()
                true
            }
            R.id.gridOptionsMenuFavorites -> {
                AHelper.sendEvent("click", "ProgramList/OptionsMenu", "channels", 0)
                val intent = Intent()
                intent.setClass(activity!!, ChannelsActivity::class.java)
                startActivity(intent)
                true
            }
            R.id.gridOptionsMenuList -> {
                AHelper.sendEvent("click", "ProgramGrid/OptionsMenu", "list", null)
                // Finishes the grid before starting the list with the same day and left-edge time,
                // so the list replaces the grid.
                activity!!.finish()
                activity!!.startActivity(ProgramListActivity.getCallIntent(activity, Channel.FAVORITE_CHANNELS_GROUP_ID!!.toInt(), dayOffset, startTime))
                true
            }
            R.id.gridOptionsMenuCurrent -> {
                AHelper.sendEvent("click", "ProgramGrid/OptionsMenu", "justInTv", null)
                CurrentProgramActivity.call(activity)
                true
            }
            R.id.gridOptionsMenuProgramTypes -> {
                AHelper.sendEvent("click", "ProgramGrid/OptionsMenu", "programTypeList", null)
                ProgramTypesListActvity.call(activity)
                true
            }
            R.id.gridOptionsMenuSearch -> {
                AHelper.sendEvent("click", "ProgramGrid/OptionsMenu", "search", null)
                projectActivity.onSearchRequested()
                true
            }
            R.id.gridOptionsMenuRecordings -> {
                AHelper.sendEvent("click", "ProgramGrid/OptionsMenu", "recording", null)
                HostActivity.call(activity, RecordingsFragment::class.java)
                true
            }
            R.id.gridOptionsMenu20hour -> {
                AHelper.sendEvent("click", "ProgramGrid/OptionsMenu", "20h", null)
                // Builds a Time from the left-edge time and aims at 20:00.
                val time = Time()
                time.set(startTime)
                if (shouldBe20hoursDisplayed()) {
                    // Before 05:00 it goes back one day. For example, a left edge at 02:30 on day
                    // D+1 gives 20:00 on day D. normalize fixes month wraps such as monthDay 0.
                    time.monthDay -= if (time.hour < 5) 1 else 0
                    time.hour = 20
                    time.minute = 0
                    time.normalize(true)
                    scrollToTime(time.toMillis(true) - mDayStartTime, true, true)
                } else {
                    scrollToTime(currentTimeFromMidnight, false, true)
                }
                projectActivity.supportInvalidateOptionsMenu()
                true
            }
            R.id.gridOptionsFavorites -> {
                AHelper.sendEvent("click", "ProgramGrid/OptionsMenu", "favoritePrograms", 0)
                val callIntent = ProgramListActivity.getCallIntent(activity, Channel.FAVORITE_CHANNELS_GROUP_ID!!.toInt(), dayOffset, startTime)
                callIntent.putExtra("favorited", true)
                callIntent.putExtra("nogrid", true)
                startActivity(callIntent)
                true
            }
            R.id.gridOptionsMenuSettings -> {
                AHelper.sendEvent("click", "ProgramGrid/OptionsMenu", "preference", null)
                AppPreferenceActivity.callActivity(activity)
                true
            }
            R.id.gridOptionsMenuReload -> {
                // Clearing the adapter leaves 0 rows, so the next call shows the full overlay
                // instead of the small top progress.
                mAdapter!!.setProgram(null, null)
                showGridFragmentProgress(getString(R.string.program_empty_downloading))
                // Runs the global reload off the main thread, then reloads this day's data.
                object : AsyncTask<Void?, Void?, Void?>() {
                    override fun doInBackground(vararg params: Void?):Void? {
                        AHelper.sendEvent("click", "ProgramGrid/OptionsMenu", "reload", null)
                        Core.forceReloadEverything()
                        return null
                    }

                    override fun onPostExecute(result:Void?) {
                        loadData()
                    }
                }.execute(*arrayOfNulls<Void?>(0))
                true
            }
            else -> super.onOptionsItemSelected(mi)
        }
    }

    override fun onSaveInstanceState(bundle:Bundle) {
        // Saves the left-edge time with the same offset math as the spinner callback, and only
        // once data is loaded, since the scroll means nothing before that. It is stored in the
        // field too, for when the fragment stays alive.
        if (mAdapter != null && mIsProgramLoaded) {
            val startTimeFromMidnight = startTimeFromMidnight
            val aimedTime = Math.max(startTimeFromMidnight - getDisplayTimeOffset(mContext), 0L)
            DebugLog.d("GridFragment.onSaveInstanceState() - START_TIME: $aimedTime")
            bundle.putLong("startTime", aimedTime)
            mStartTimeFromMidnight = aimedTime
        }
        bundle.putInt("dayOffset", dayOffset)
        // The save time is stored as lastUseTime, so onCreate can tell how old the restored state
        // is.
        bundle.putLong("lastUseTime", System.currentTimeMillis())
        super.onSaveInstanceState(bundle)
    }

    override fun refresh() {
        // Reloads only while nothing is loaded, such as after an empty result.
        if (!mIsProgramLoaded) {
            loadData()
        }
    }

    override fun refreshProgram(onlyVisibleItems:Boolean) {
        // -1 stops onPostExecute from scrolling, so the user's position stays as it is after the
        // reload.
        mStartTimeFromMidnight = -1L
        loadData()
    }

    override fun handleMessage(message:Message):Boolean {
        DebugLog.v("GridFragment.handleMessage($message)")
        // Reloads only while attached. The message is always passed on to the superclass.
        if (isAdded && message.what == R.id.msgRefreshView) {
            loadData()
        }
        return super.handleMessage(message)
    }

    /**
     * Clamps to 0.25 to 5.0. For example, 7 gives 5 and 0.1 gives 0.25. A NaN scale, which
     * Math.min and Math.max pass through, becomes 1.0.
     */
    private fun checkAndFixScaleFactorBoundaries(scaleFactor:Float):Float {
        val max = Math.max(0.25f, Math.min(scaleFactor, 5.0f))
        return if (max.isNaN()) 1.0f else max
    }

    override fun onCreateContextMenu(contextMenu:ContextMenu, view:View, contextMenuInfo:ContextMenu.ContextMenuInfo?) {
        DebugLog.d("GridFragment: onCreateContextMenu()")
        // Works only for cell views, which newView registers for context menus. Their menu info
        // carries the program.
        onCreateContextMenuHandle(contextMenu, (contextMenuInfo as ProgramGridView.ProgramAdapterContextMenuInfo).getProgram(), 0)
    }

    override fun onContextItemSelected(menuItem:MenuItem):Boolean {
        DebugLog.d("GridFragment: onContextItemSelected()")
        return onContextItemSelectedHandle(menuItem, (menuItem.menuInfo as ProgramGridView.ProgramAdapterContextMenuInfo).getProgram())
    }

    /**
     * Multiplies the scale by the horizontal span ratio. For example, a span going from 300 to 330
     * gives x1.1. The left-edge time is read before the raster is resized, then restored without
     * the display offset, so zoom stays anchored to the left edge.
     */
    private inner class ScaleListener : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(scaleGestureDetector:ScaleGestureDetector):Boolean {
            mScaleFactorCurrent *= (scaleGestureDetector.getCurrentSpanX() / scaleGestureDetector.previousSpanX)
            mScaleFactorCurrent = checkAndFixScaleFactorBoundaries(mScaleFactorCurrent)
            val startTimeFromMidnight = startTimeFromMidnight
            requireView().findViewById<ScrollGrid>(R.id.grid)!!.setRasterSize((mContext.resources.getDimensionPixelSize(R.dimen.grid_rastr_width).toFloat() * mScaleFactorCurrent).toInt(), mContext.resources.getDimensionPixelSize(R.dimen.grid_rastr_height))
            scrollToTime(startTimeFromMidnight, false, false)
            mAdapter!!.notifyDataSetChanged()
            updateVerticalLine()
            return true
        }
    }

    /**
     * Maps the channel-to-programs data onto ScrollGrid cells. Rows are favorite channels, columns
     * are indexes into a channel's program list, and x positions use 30 raster units per hour, one
     * unit per 2 minutes.
     */
    internal inner class EpgGridAdapter(context:Context?) : ScrollGridAdapter(context) {
        /**
         * Fixed at 720 by setProgram. getCellInfo returns null for indexes past a channel's list.
         */
        private var mColumsCount = 0
        /**
         * Minutes since the epoch at the grid's first hour. Cell x positions, header labels and
         * the time-to-scroll conversions all count from it.
         */
        private var mDayStartTimeInMin = 0
        private var mFavoritesChannels: Array<Channel>? = null
        private var mProgram: Map<String, List<Program>?>? = null
        private val titleRowTime = Time()

        /**
         * Finds the earliest first-program start over all channels and takes it down to a whole
         * hour through division by 60. For example, 05:37 as the earliest gives 05:00. When null
         * is passed, the previous first hour is kept.
         */
        fun setProgram(favoritesChannels:Array<Channel>?, programsByChannel:Map<String, List<Program>?>?) {
            mColumsCount = 720
            mFavoritesChannels = favoritesChannels
            mProgram = programsByChannel
            if (favoritesChannels != null && mProgram != null) {
                mDayStartTimeInMin = Integer.MAX_VALUE
                mProgram!!.values.forEach { programs -> (programs!!.get(0).startInMillis / 60000).toInt().also { if (mDayStartTimeInMin > it) mDayStartTimeInMin = it} }
                mDayStartTimeInMin = (mDayStartTimeInMin.toFloat() / 60.0f).toInt() * 60
            }
            notifyDataSetChanged()
        }

        fun clearProgram() {
            mColumsCount = 0
            // An empty array rather than null, so getRowsCount returns 0 and no row is bound while
            // the new day loads.
            mFavoritesChannels = emptyArray()
            mProgram = null
            notifyDataSetChanged()
        }

        public override fun newView(cellInfo:ScrollGridAdapter.CellInfo, context:Context, viewGroup:ViewGroup):View {
            val cellView = LayoutInflater.from(context).inflate(R.layout.grid_item, viewGroup, false)
            // Every cell gets a context menu, which onCreateContextMenu handles.
            this@GridFragment.registerForContextMenu(cellView)
            return cellView
        }

        /**
         * Looks up the row's channel by name, then the column's program. A missing entry is logged
         * instead of crashing the layout.
         */
        public override fun bindView(cellInfo:ScrollGridAdapter.CellInfo, view:View, context:Context) {
            try {
                (view as ProgramGridView).setProgram(mProgram!![mFavoritesChannels!![cellInfo.yPos].getName()]!![cellInfo.xPos])
            } catch (e: Exception) {
                DebugLog.wtf("GridFragment.EpgGridAdapter.bindView() failed", e)
            }
        }

        /**
         * Example: with the first hour at 18:00, a program from 20:00 to 21:30 starts 120 minutes
         * later, so x = 60. It ends at 210 minutes (105 units), so width = 45. Width is never
         * below 1.
         */
        public override fun getCellInfo(x:Int, y:Int):ScrollGridAdapter.CellInfo? {
            return try {
                val cellInfo = ScrollGridAdapter.CellInfo(x, y)
                val list = mProgram!!.get(mFavoritesChannels!![y].getName())
                if (list == null || list.size <= x) return null
                val program = list.get(x)
                cellInfo.x = ((((program.getStartInMillis() / 60000).toInt() - mDayStartTimeInMin) * 30).toFloat() / 60.0f).toInt()
                cellInfo.width = Math.max(1, ((((program.getEndInMillis() / 60000).toInt() - mDayStartTimeInMin) * 30).toFloat() / 60.0f).toInt() - cellInfo.x)
                cellInfo.y = y
                cellInfo.id = program.getId()
                cellInfo
            } catch (e: Exception) {
                DebugLog.e("GridFragment.getCellInfo()", e)
                null
            }
        }

        public override fun newHeaderView(headerCellInfo:ScrollGridAdapter.HeaderCellInfo, context:Context, viewGroup:ViewGroup):View {
            return if (headerCellInfo.isHeaderRow()) {
                LayoutInflater.from(context).inflate(R.layout.grid_header_timeline, viewGroup, false)
            } else (LayoutInflater.from(context).inflate(R.layout.grid_header_channel, viewGroup, false) as GridChannelHeader)
                    .apply {
                        // Opens the channel's program list at the grid's current day and left-edge
                        // time.
                        setOnClickListener {
                            ProgramListActivity.callProgramListActivity(this@EpgGridAdapter.context,  (it as GridChannelHeader).getChannel().getId(), dayOffset, startTime, true)
                        }
                    }
        }

        public override fun bindHeaderView(headerCellInfo:ScrollGridAdapter.HeaderCellInfo, view:View, context:Context) {
            if (headerCellInfo.isHeaderRow()) {
                // Header index n labels the hour n after the first hour. For example, a first hour
                // of 05:00 and index 3 shows 08:00.
                titleRowTime.set(mDayStartTimeInMin * 60000.toLong())
                titleRowTime.hour += headerCellInfo.getHeaderIndex()
                titleRowTime.normalize(false)
                (view.findViewById<View>(R.id.title) as TextView).text = DateTimeUtil.formatTime(titleRowTime)
                return
            }
            (view as GridChannelHeader).setChannel(mFavoritesChannels!![headerCellInfo.getHeaderIndex()])
        }

        public override fun getHeaderCellInfo(x:Int, y:Int):ScrollGridAdapter.HeaderCellInfo {
            val headerCellInfo = super.getHeaderCellInfo(x, y)
            if (headerCellInfo.isHeaderRow()) {
                headerCellInfo.type = ScrollGridAdapter.HEADER_ROW_TYPE
                // 30 units is one hour in the same scale getCellInfo uses, so each time label
                // spans one hour of cells.
                headerCellInfo.width = 30
            } else {
                headerCellInfo.type = ScrollGridAdapter.HEADER_COLUMN_TYPE
            }
            return headerCellInfo
        }

        override fun getRowsCount(row:Int):Int {
            // 0 until setProgram receives channels, and again after clearProgram or a reload.
            return if (mFavoritesChannels != null) mFavoritesChannels!!.size else 0
        }

        public override fun getColumnsCount(row:Int):Int {
            return mColumsCount
        }

        /**
         * Pixel offset of absolute time timeInMs for raster width rasterWidth: rasterWidth / 120
         * pixels per second after mDayStartTimeInMin. With rasterWidth = 10, one hour later gives
         * 10 * 30 / 3600 * 3600 = 300 px, which is 30 columns.
         */
        fun getScrollForTime(rasterWidth:Double, timeInMs:Long):Int {
            val scroll = (((rasterWidth * 30.0 / 3600.0) * ((timeInMs.toDouble() / 1000.0) - (mDayStartTimeInMin * 60.0)))).toInt()
            DebugLog.d("GridFragment.getScrollForTime() - mDayStartTimeInMin: ${mDayStartTimeInMin}, timeInMs: $timeInMs, result: $scroll")
            return scroll
        }

        /**
         * Inverse of getScrollForTime: returns the first-hour start in ms plus
         * scrollX * 120000 / rasterWidth. With rasterWidth = 10 and scrollX = 300, that adds
         * 3,600,000 ms, so one hour.
         */
        fun getTimeForScroll(rasterWidth:Double, scrollX:Int):Long {
            val time = (60000.0 * (((rasterWidth * mDayStartTimeInMin) * 30.0) + (scrollX * 60.0)) / (30.0 * rasterWidth)).roundToLong()
            DebugLog.d("GridFragment.getTimeForScroll() - mDayStartTimeInMin: $mDayStartTimeInMin, scrollX: ${scrollX}, result: $time")
            return time
        }
    }
}
