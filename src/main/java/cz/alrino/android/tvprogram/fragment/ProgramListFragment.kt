/*
 * Shows one day's TV program list for a channel as one page of ProgramListActivity, with an
 * optional header row that reveals the earlier part of today's program. onViewCreated creates a
 * DataProviderForProgramFragment aimed at this fragment, and showProgram asks it for the day's
 * programs; the provider answers through onDataAvailable, which fills the adapter, shows or hides
 * the header and positions the list. The list is positioned by the activity's requested start
 * time, the currently playing program, or the saved list state. Scrolling and positioning report
 * the top program's start time back to the activity, which can push times in again through
 * moveToTime. Every list index here is shifted by one for the header row.
 */
package cz.alrino.android.tvprogram.fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Message
import android.os.Parcelable
import android.text.format.Time
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.AbsListView
import android.widget.AdapterView

import androidx.appcompat.app.AppCompatActivity

import cz.alrino.android.fw.DebugLog
import cz.alrino.android.tvprogram.R
import cz.alrino.android.tvprogram.activity.ProgramListActivity
import cz.alrino.android.tvprogram.core.Config
import cz.alrino.android.tvprogram.core.Core
import cz.alrino.android.tvprogram.core.DateTimeUtil
import cz.alrino.android.tvprogram.core.ProgramListAdapter
import cz.alrino.android.tvprogram.dao.DataProviderForProgramFragment
import cz.alrino.android.tvprogram.model.Channel
import cz.alrino.android.tvprogram.model.Program

import eu.inmite.android.fw.SL
import eu.inmite.android.fw.helper.BaseAsyncTask
import eu.inmite.android.fw.services.GlobalHandlerService

/**
 * Main program list fragment
 */
class ProgramListFragment : ProgramContextMenuFragment(), IProgramFragment {

    /**
     * Page index read from the arguments; it also serves as the context menu group id, so
     * onContextItemSelected handles only menus this page created.
     */
    var position: Int = 0
        private set
    private var mCore = Core.getInstance()

    private var mLoaded: Boolean = false
    private var headerButton: View? = null
    private var dataProvider: DataProviderForProgramFragment? = null
    private var listViewState: Parcelable? = null
    /**
     * Days from today shown by this page, 0 meaning today; for example, page 1 with a minimum
     * offset of -1 gives 0.
     */
    private var mDayOffset: Int = 0
    /**
     * Passed to the provider as the show-all flag; set by the header button click and by
     * showProgram when an intent start time on today has already passed.
     */
    private var mShowAllItemToday: Boolean = false
    /**
     * Search hint for findActuallyPlayingItem: one less than the last found index, so the next
     * search starts just before that hit; -1 means search from the start.
     */
    private var findActuallyPlayingItemLastResult = -1
    private var mAdapter: ProgramListAdapter? = null
    /**
     * True until onDataAvailable has positioned the list once; set again by onViewCreated,
     * resetPosition and the header button.
     */
    private var setInitProgramListPosition = true
    /**
     * Set when the activity carries a start time from its intent, cleared once the start time is
     * taken from the list; here it is only logged.
     */
    private var startTimeFromIntent: Boolean = false

    /**
     * Offset of the first visible row stored when switching to show all items,
     * used to keep the list on the same visual position; -1 when not set
     */
    private var switchingToShowAllItemsOffset = -1

    @Override
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        if (args != null) {
            position = args.getInt("position")
            // For example, position 2 with a minimum offset of -1 gives offset 1, tomorrow.
            mDayOffset = position + SL[Config::class.java].minDayProgramOffset
        }

        if (savedInstanceState != null) {
            // Applied later by onStart or, when no start time is requested, by onDataAvailable.
            listViewState = savedInstanceState.getParcelable("listViewState")
        }

        // Registered as a message listener; handleMessage consumes nothing.
        SL[mCore.applicationContext, GlobalHandlerService::class.java].addListener(this)
    }

    @Override
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val list = listView
        // The action bar subtitle becomes the list's content description; this throws if the
        // activity has no support action bar.
        list.contentDescription = (activity as AppCompatActivity).supportActionBar!!.subtitle
        list.setItemsCanFocus(true)
        list.setFastScrollEnabled(true)

        // The header is added here, before onDataAvailable sets any adapter; older ListView
        // versions accept header views only before setAdapter.
        setVisibleHeaderButton(true)

        registerForContextMenu(list)

        dataProvider = DataProviderForProgramFragment(mCore)
        dataProvider!!.setTargetProgramFragment(this)
        // The full progress view stays until onDataAvailable or the positioning code hides it.
        showProgress()

        list.setOnScrollListener(object : AbsListView.OnScrollListener {

            // Last first-visible index from onScroll, read once scrolling stops.
            private var firstItem: Int = 0

            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
                // Once scrolling settles, the start time of the top program is reported to the
                // activity, so the other pages can follow it.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    if (view.adapter != null) {
                        if (!isRemoving) {
                            if (dataProvider != null && mAdapter != null) {
                                // Minus the header row; the header itself stands for the first
                                // program.
                                val program = mAdapter!!
                                    .getProgramAtPosition(maxOf(firstItem - 1, 0))

                                if (program != null) {
                                    (activity as ProgramListActivity).updateStartTime(
                                        mDayOffset, program.start
                                    )
                                }
                            }
                        }
                    }
                }
                // A new touch scroll cancels any pending start time update in the activity.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    (activity as ProgramListActivity).updateStartTimeCancel()
                }
            }

            override fun onScroll(view: AbsListView, firstVisibleItem: Int,
                                  visibleItemCount: Int, totalItemCount: Int) {
                firstItem = firstVisibleItem
            }
        })

        setInitProgramListPosition = true
    }

    @Override
    override fun onStart() {
        super.onStart()
        (activity as ProgramListActivity).registerFragment(this)
        if (listViewState != null) {
            DebugLog.d("ProgramListFragment.onStart(), listViewState restore, dO:"
                    + mDayOffset + ", state:" + listViewState)
            // For today without all items, the list first selects row 1, the first program below
            // the header, 13 px from the top, and then applies the saved state.
            if (mDayOffset == 0 && !mShowAllItemToday) {
                listView.setSelectionFromTop(1, 13)
            }
            listView.onRestoreInstanceState(listViewState)
        }
    }

    @Override
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    @Override
    override fun onPause() {
        super.onPause()
        // Saved here so the position survives the stop and start cycle and can be restored in
        // onStart.
        listViewState = listView.onSaveInstanceState()
    }

    @Override
    override fun onStop() {
        super.onStop()
        (activity as ProgramListActivity).unregisterFragment(this)
    }

    @Override
    override fun onLowMemory() {
        super.onLowMemory()
        DebugLog.d("ProgramListFragment onLowMemory call")
    }

    /**
     * A start time from the intent that lies already in the past on today forces the show-all
     * mode, so that earlier program is loaded; otherwise the current mode is kept.
     */
    fun showProgram() {
        val startTime = (activity as ProgramListActivity).startTimeFromIntent
        if (startTime != null) {
            startTimeFromIntent = true
            if (mDayOffset == 0 && System.currentTimeMillis() > startTime.toMillis(false)) {
                showProgram(true)
                return
            }
        }

        showProgram(mShowAllItemToday)
    }

    /**
     * Stores the mode, applies the favourites-only filter from the arguments and requests the
     * day's programs; the result arrives in onDataAvailable.
     */
    private fun showProgram(showAllItemToday: Boolean) {
        mShowAllItemToday = showAllItemToday
        val channelID = channelId

        val args = arguments
        if (args != null) {
            DebugLog.d("ProgramListFragment extrass: $args")
            val onlyFavourites = args.getBoolean("favorited", false)
            dataProvider!!.displayOnlyFavoritedPrograms(onlyFavourites)
        }
        DebugLog.d("call showProgram(), mStartTime from intent: "
                + startTimeFromIntent + ", T:" + tag + ", dO:"
                + mDayOffset)
        dataProvider!!.showProgramsForDay(date, channelID, mShowAllItemToday, false)
    }

    /**
     * Empties the existing adapter but keeps it attached, so the next swap reuses it.
     */
    fun clearProgram() {
        if (mAdapter != null) {
            mAdapter!!.swapPrograms(emptyArray())
        }
    }

    override fun refreshProgram(onlyVisibleItems: Boolean) {
        // With onlyVisibleItems, the activity refreshes its registered pages; otherwise only this
        // fragment's provider reloads.
        if (onlyVisibleItems && requireActivity() is ProgramListActivity) {
            (requireActivity() as ProgramListActivity).refreshProgramList()
        } else {
            if (dataProvider != null) {
                dataProvider!!.refreshProgramList()
            }
        }
    }

    /**
     * Set list view position according to startTime shifted by the difference of day offsets
     *
     * @param dayOffset Int
     * @param startTime Time
     */
    fun moveToTime(dayOffset: Int, startTime: Time) {
        // The saved state is dropped so it cannot override the new position. The time is moved by
        // the offset difference to keep its time of day on this page's day; for example, 20:00 on
        // a page with offset 1 becomes 20:00 two days later here when mDayOffset is 3.
        // isFakeTodayDay true always takes the background search path.
        listViewState = null
        // move to selected date
        val fakeTodayDay = Time(startTime)
        fakeTodayDay.monthDay += mDayOffset - dayOffset
        fakeTodayDay.normalize(true)
        setListViewPosition(fakeTodayDay, true)
    }

    /**
     * Set list view position according to startTime shifted by this fragment's day offset
     *
     * @param startTime Time
     * @param saveState boolean
     */
    fun moveToTime(startTime: Time, saveState: Boolean) {
        // Like the other overload, but startTime is taken as relative to today, so the full day
        // offset is added.
        listViewState = null
        // move to selected date
        val fakeTodayDay = Time(startTime)
        fakeTodayDay.monthDay += mDayOffset
        fakeTodayDay.normalize(true)
        setListViewPosition(fakeTodayDay, saveState)
    }

    /**
     * Jumps to the first program below the header and makes the next data load position the list
     * from scratch.
     */
    fun resetPosition() {
        DebugLog.d("ProgramListFragment.resetPosition() - dO:$mDayOffset")
        setInitProgramListPosition = true
        listViewState = null
        listView.setSelectionFromTop(1, 13)
    }

    /**
     * The current time moved by the day offset; before 5 a.m. one day less, so at 02:30 with
     * offset 0 it is yesterday's date at 02:30. normalize handles month and year rollover.
     */
    private val date: Time
        get() {
            val daytime = Time()
            daytime.setToNow()
            // the program day starts at 5 a.m.
            daytime.monthDay += mDayOffset - if (daytime.hour < 5) 1 else 0
            daytime.normalize(false)
            return daytime
        }

    /**
     * A nonzero channel argument is used and saved as the last channel. A missing argument reads
     * as 0 and falls back, by startup mode, to the last channel or the favourites group.
     */
    private val channelId: Int
        get() {
            val args = arguments
            var channel: Int? = if (args != null) args.getInt("channel") else null
            val config = mCore.config

            if (channel != null && channel != 0) {
                config.setLastChannel(channel)
            } else {
                channel = if (config.startupMode == "last") {
                    config.lastChannelId
                } else {
                    Channel.FAVORITE_CHANNELS_GROUP_ID
                }
            }

            DebugLog.d("ProgramListFragment channel: $channel")
            return channel!!
        }

    /**
     * Show/hide more program button
     */
    private fun setVisibleHeaderButton(isDisplayed: Boolean) {
        try {
            if (headerButton == null) {
                // Inflated and added only once per view; onDestroyView clears the reference, so a
                // new view gets a new header.
                headerButton = LayoutInflater.from(activity).inflate(R.layout.program_list_more_item, null)

                val btn = headerButton!!.findViewById<View>(R.id.program_list_more_btn)
                btn.setOnClickListener {
                    setInitProgramListPosition = true
                    // How far the first row sits above the top, kept so setListViewPosition can
                    // preserve the visual position. For example, top -20 stores 20.
                    switchingToShowAllItemsOffset = 0 - listView.getChildAt(0).top
                    (activity as ProgramListActivity).resetStartTime()
                    // Reloads with all items; the positioning happens when onDataAvailable runs
                    // for the new data.
                    showProgram(true)
                    listViewState = null
                }
                listView.addHeaderView(headerButton, null, true)
            }
            // Only the inner content is hidden, not the header row itself, so list positions stay
            // shifted by one.
            if (isDisplayed) {
                headerButton!!.findViewById<View>(R.id.moreItemContent).visibility = View.VISIBLE
            } else {
                headerButton!!.findViewById<View>(R.id.moreItemContent).visibility = View.GONE
            }
        } catch (e: Exception) {
            // Header failures are only logged; the list then works without the button.
            DebugLog.wtf("ProgramListFragment.setVisibleHeaderButton() - addHeaderView failed", e)
        }

    }

    @Override
    override fun onDestroyView() {
        super.onDestroyView()
        DebugLog.d("ProgramListFragment.onDestroyView(), dO:$mDayOffset")
        // The list's adapter is detached, so the next onDataAvailable creates a new one. mLoaded
        // and the header reference are reset for the next view.
        setAdapter(null)
        listViewState = null
        mLoaded = false
        headerButton = null
    }

    @Override
    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo?) {
        if (menuInfo != null) {
            DebugLog.d("ProgramListFragment: onCreateContextMenu(), position: $position")
            val info = menuInfo as AdapterView.AdapterContextMenuInfo
            var program: Program? = null
            if (mAdapter != null)
                // Minus one for the header row.
                program = mAdapter!!.getProgramAtPosition(info.position - 1)
            if (program != null) {
                onCreateContextMenuHandle(menu, program, position)
            }
        }
    }

    @Override
    override fun onContextItemSelected(menuItem: MenuItem): Boolean {
        DebugLog.d("ProgramListFragment.onContextItemSelected(), xp:"
                + position + " - " + menuItem.groupId)
        // Menus from other pages in the same activity carry another group id and fall through to
        // the superclass.
        if (menuItem.groupId == position) {
            val info = menuItem.menuInfo as AdapterView.AdapterContextMenuInfo
            var program: Program? = null
            if (mAdapter != null) {
                program = mAdapter!!.getProgramAtPosition(info.position - 1)
            }
            if (program != null) {
                return onContextItemSelectedHandle(menuItem, program)
            }
        }
        return super.onContextItemSelected(menuItem)
    }

    /**
     * Set start time according to first visible item
     */
    private fun updateStartTimeAccordingProgramList() {
        // Uses the first visible row minus the header, at least 0, and tells the activity that
        // program's start time.
        if (mAdapter != null && mAdapter!!.count > 0) {
            // Minus the header row, as in onScrollStateChanged.
            val program = mAdapter!!.getProgramAtPosition(maxOf(listView.firstVisiblePosition - 1, 0))
            if (program != null) {
                (activity as ProgramListActivity).updateStartTime(mDayOffset, program.start)
                startTimeFromIntent = false
                DebugLog.d("ProgramListFragment.updateStartTimeAccordingProgramList() - ${program.start.format3339(false)}, dO:$mDayOffset")
            }
        }
    }

    /**
     * pageDistance is only logged. The list loads only when the fragment is added and holds no
     * programs; otherwise a page keeps its data.
     */
    fun loadIfEmpty(pageDistance: Int) {
        DebugLog.v("ProgramListFragment.loadIfEmpty($pageDistance), mDayOffset: $mDayOffset")
        // The pageDistance argument is only logged; loading happens only when the fragment is added
        // and the list holds nothing but the header.
        if (isAdded && isEmpty()) {
            mLoaded = true
            showProgram()
        }
    }

    /**
     * Is adapter empty (a list holding only the header button counts as empty)
     *
     * @return
     */
    private fun isEmpty(): Boolean {
        // With a header present, a count of 1 means only the header row.
        return adapter == null || adapter!!.count == 0 || (headerButton != null && adapter!!.count == 1)
    }

    override fun showProgress(message: CharSequence, isSmall: Boolean) {
        val dayOffset = mDayOffset
        val isEmpty = isEmpty()
        DebugLog.d("ProgramListFragment.showProgress($message,$isSmall) - dO:$dayOffset - isEmpty: $isEmpty")
        // The small progress always shows the downloading text; the full progress appears only on
        // an empty list, so existing programs stay visible.
        if (isSmall) {
            showProgress(getString(R.string.program_empty_downloading))
        } else if (isEmpty()) {
            showProgress()
        }
    }

    override fun hideProgress() {
        DebugLog.d("ProgramListFragment.hideProgress() - dO:$mDayOffset")
        super.hideProgress()
    }

    override fun showError(message: CharSequence) {
        DebugLog.d("ProgramListFragment.showError() - dO:$mDayOffset")
        super.showError(message)
    }

    override fun showEmpty(emptyMessage: CharSequence) {
        DebugLog.d("ProgramListFragment.showEmpty() - dO:$mDayOffset")
        super.showEmpty(emptyMessage)
    }

    /**
     * Runs with each new program array from the provider and is ignored once the fragment is
     * detached.
     */
    override fun onDataAvailable(programs: Array<Program>) {
        if (isAdded) {
            if (adapter == null) {
                // Created once with no programs and then filled by the swap below, so later loads
                // only swap data.
                mAdapter = ProgramListAdapter(requireActivity(), emptyArray())
                setAdapter(mAdapter)
            }
            if (mAdapter != null) {
                mAdapter!!.swapPrograms(programs)
            }

            // The header button appears only on today's page without all items, and only when
            // there are programs to show.
            if (mDayOffset == 0 && !mShowAllItemToday) {
                if (mAdapter!!.count > 0) {
                    setVisibleHeaderButton(true)
                } else {
                    setVisibleHeaderButton(false)
                }
            } else {
                setVisibleHeaderButton(false)
            }

            // With no programs the list is not positioned and the progress state is left as the
            // provider set it.
            if (mAdapter!!.count == 0) {
                return
            }

            // Only the first load after a reset positions the list; later loads only hide the
            // progress.
            if (setInitProgramListPosition) {
                val startTime = (activity as ProgramListActivity).startTime
                DebugLog.d("ProgramListFragment.onDataAvailable() - dO:" + this.mDayOffset + ", requested start time: " + startTime)
                var hideProgress = true
                // Today with no requested time jumps to the playing program. The progress is
                // hidden by setListViewPosition, in its direct branch or in the background task.
                if (mDayOffset == 0 && startTime == null) {
                    DebugLog.d("ProgramListFragment.onDataAvailable(), moveToPlaying time, dO:$mDayOffset")
                    setListViewPosition(date, false)
                    setInitProgramListPosition = false
                    // The start time is reported right away, so the other pages follow this one.
                    updateStartTimeAccordingProgramList()
                    hideProgress = false
                } else if (startTime == null) {
                    // For other days without a requested time the saved state is used; without one
                    // the flag stays set, and the next load tries again.
                    if (listViewState != null) {
                        DebugLog.d("ProgramListFragment.onDataAvailable(), listViewState restore, dO:$mDayOffset")
                        listView.onRestoreInstanceState(listViewState)
                        setInitProgramListPosition = false
                    }
                } else {
                    DebugLog.d("ProgramListFragment.onDataAvailable(), moveToTime(" + startTime.format3339(false) + " ) call, dO:" + this.mDayOffset)
                    // The requested time carries the day offset of the page it came from;
                    // moveToTime moves it onto this page's day.
                    moveToTime((activity as ProgramListActivity).startTimeDayOffset, startTime)
                    setInitProgramListPosition = false
                    hideProgress = false
                }
                if (hideProgress) {
                    hideProgress()
                }
            } else {
                hideProgress()
            }
            // Channel images are shown only when the list mixes the favourite channels.
            mAdapter!!.showChannelImage(Channel.FAVORITE_CHANNELS_GROUP_ID == channelId)
        }
    }

    /**
     * Scroll program list to given position
     *
     * @param date           position Time
     * @param isFakeTodayDay boolean
     */
    @SuppressLint("StaticFieldLeak")
    fun setListViewPosition(date: Time, isFakeTodayDay: Boolean) {
        DebugLog.d("ProgramListFragment.setListViewPosition($date,$isFakeTodayDay)")
        // Without a list view the call is only logged.
        if (listView == null) {
            val activity = mCore.getCurrentActivity()
            val listView = this.listView
            DebugLog.d("ProgramListFragment.setListViewPosition($date,$isFakeTodayDay) - FINISHED WITHOUT CHANGE - $activity / $listView")
            return
        }
        try {
            // Today's real date takes the playing item directly on the main thread; other dates
            // and moved times search by time in the background.
            if (DateTimeUtil.isToday(date) && !isFakeTodayDay) {
                // Plus one for the header; when nothing is playing, the result is 0, the header
                // row.
                val start = findActuallyPlayingItem() + 1
                if (start > -1) {
                    DebugLog.i("ProgramListFragment.setListViewPosition() - Set selection according to found playing item: $start")
                    val headerOffset: Int
                    // For example, a header 60 px high and a stored 20 gives 40, which keeps the
                    // rows where they were before the reload.
                    if (switchingToShowAllItemsOffset > -1) {
                        headerOffset = headerButton!!.height - switchingToShowAllItemsOffset
                    } else {
                        headerOffset = 13
                    }
                    // The stored offset is used only once.
                    switchingToShowAllItemsOffset = -1
                    listView.setSelectionFromTop(start, headerOffset)
                }
                hideProgress()
            } else {
                object : BaseAsyncTask() {

                    /**
                     * Filled by doInBackground and read in onPostExecute.
                     */
                    @Transient
                    private var mActiveItem: Int = 0

                    override fun doInBackground() {
                        mActiveItem = findTimeInProgramList(date)
                    }

                    override fun onPostExecute() {
                        // The fragment may be detached before the search ends.
                        if (isAdded) {
                            if (mAdapter != null && mAdapter!!.count > 0) {
                                hideProgress()
                            }
                            if (mActiveItem > -1) {
                                DebugLog.i("ProgramListFragment.setListViewPosition(): dO:" + mDayOffset + " - Set selection according to found playing item: " + mActiveItem + ", for date " + date)
                                listView.setSelectionFromTop(mActiveItem, 13)
                            }
                        }
                    }
                }.start()
            }
        } catch (e: Exception) {
            DebugLog.wtf("DataProviderForProgramList.setTargetListView(), channel:" + channelId, e)
        }

    }

    /**
     * Return index of the first program that is playing now, or -1.
     * The search starts from the last result and is repeated from the beginning once.
     *
     * @return Int
     */
    private fun findActuallyPlayingItem(): Int {
        // The first program whose progress is above 0 counts as playing. The first pass starts at
        // the cached hint; if nothing is found and the hint was above 0, a second pass starts from
        // the beginning. For example, a hint of 9 scans 9 onward, and a hit at 12 stores 11.
        if (mAdapter != null && mAdapter!!.count != 0) {
            val now = Time()
            now.setToNow()

            for (loop in 0..1) {
                var p: Int
                p = findActuallyPlayingItemLastResult
                while (p < mAdapter!!.count) {
                    if (p > -1) {
                        val programCurrent = mAdapter!!.getProgramAtPosition(p)
                        if (programCurrent != null && programCurrent.progress > 0) {
                            DebugLog.d("DataProvider: Found actual playing item $p, program:$programCurrent")
                            findActuallyPlayingItemLastResult = p - 1
                            return p
                        }
                    }
                    p++
                }
                // With a hint of 0 or less the first pass already covered the whole list.
                if (findActuallyPlayingItemLastResult <= 0) {
                    break
                }
                findActuallyPlayingItemLastResult = -1
            }
        }
        return -1
    }

    /**
     * Return list position of the first program starting at or after the given time, or -1.
     *
     * @param date Time
     * @return Int
     */
    private fun findTimeInProgramList(date: Time): Int {
        // The search compares minutes of the day, so 20:15 is 1215. Programs without a start time,
        // or marked empty, end the search.
        if (mAdapter != null && mAdapter!!.count != 0) {
            val timeInMinutes = date.hour * 60 + date.minute

            val indexer = mAdapter!!.timeIndexer
            val p = mAdapter!!.getProgramAtPosition(0)
            // startSql is compared with the target time in seconds; without a positive value no
            // search is made.
            val firstStartTime = if (p != null) p.startSql else 0L
            if (firstStartTime > 0) {
                // The indexer turns the target time and the first program's start into an hour,
                // and that hour's section gives the row where the linear scan begins.
                val startHour = indexer.getStartHourRelatedToAnotherOne(date.toMillis(false) / 1000, firstStartTime)
                val startPositionInList = mAdapter!!.getPositionForSection(indexer.getSectionNumberForHour(startHour))
                var positionInList = startPositionInList
                while (positionInList < mAdapter!!.count) {
                    val programCurrent = mAdapter!!.getProgramAtPosition(positionInList)
                    if (programCurrent == null || programCurrent.isEmpty || programCurrent.start == null) {
                        break
                    }
                    val programTimeInMinutes = programCurrent.start.hour * 60 + programCurrent.start
                        .minute
                    if (programTimeInMinutes >= timeInMinutes) {
                        // Plus one for the header row.
                        return positionInList + 1
                    }
                    positionInList++
                }
            }
        }
        return -1
    }

    /**
     * Messages from GlobalHandlerService are left for other listeners.
     */
    @Override
    override fun handleMessage(message: Message): Boolean {
        return false
    }

    companion object
}
