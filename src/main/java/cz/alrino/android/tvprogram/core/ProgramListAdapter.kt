package cz.alrino.android.tvprogram.core

import android.app.Activity
import android.content.Context
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.SectionIndexer

import cz.alrino.android.fw.DebugLog
import cz.alrino.android.tvprogram.R
import cz.alrino.android.tvprogram.activity.ProgramDetailActivity
import cz.alrino.android.tvprogram.activity.ProgramListActivity
import cz.alrino.android.tvprogram.model.Program
import cz.alrino.android.tvprogram.view.ProgramItemView
import cz.alrino.android.util.TimeIndexer

import java.util.Date

class ProgramListAdapter
/**
 * @param mContext defined context to operate
 * @param mPrograms data of [cz.alrino.android.tvprogram.model.Program]
 */
(private val mContext: Context, private var mPrograms: Array<Program>) : BaseAdapter(), SectionIndexer {
    val timeIndexer: TimeIndexer = TimeIndexer(mPrograms)
    private var showChannelImage = false
    private var showDate = false

    /**
     * Inflation counter of this adapter instance
     */
    private var counterI = 0

    override fun getSections(): Array<Any> {
        return timeIndexer.sections
    }

    override fun getPositionForSection(sectionIndex: Int): Int {
        return timeIndexer.getPositionForSection(sectionIndex)
    }

    override fun getSectionForPosition(position: Int): Int {
        return timeIndexer.getSectionForPosition(position)
    }

    /**
     *
     * @param show `true` if channel image will be
     * showed
     */
    fun showChannelImage(show: Boolean) {
        showChannelImage = show
    }

    /**
     *
     * @param show `true` if date of
     * [cz.alrino.android.tvprogram.model.Program] will be showed
     */
    fun showDate(show: Boolean) {
        showDate = show
    }

    /**
     * Swap program list. It runs [notifyDataSetChanged]
     */
    fun swapPrograms(programs: Array<Program>) {
        mPrograms = programs
        // The indexer is refreshed before notifyDataSetChanged so that section lookups made during
        // the redraw already match the new array.
        timeIndexer.setNewData(programs)
        notifyDataSetChanged()
    }

    /**
     * Creates new program item view
     */
    private fun newView(context: Context, parent: ViewGroup): View {
        val view = LayoutInflater.from(context).inflate(R.layout.program_list_item, parent, false) as ProgramItemView

        // show details for program (via activity)
        view.programBox.setOnClickListener(programClickListener)
        // show context menu for program
        view.programBox.setOnCreateContextMenuListener(mContext as Activity)

        // more programs from channel
        view.vProgramChannel.setOnClickListener(channelClickListener)

        counter++
        counterI++
        DebugLog.d("INFLATE " + counter + "/ " + counterI)

        return view
    }

    /**
     * Binds data to views in item
     */
    fun bindView(view: View, value: Program?, position: Int) {
        val programItemView = view as ProgramItemView
        // Any binding failure is logged, which can leave the row partly bound instead of crashing
        // the list.
        try {
            // Click listeners read this tag back as the row position, so it must be reset on every
            // bind because recycled views carry the tag of their previous row.
            programItemView.setTag(position)
            programItemView.showDate(showDate)
            programItemView.setProgram(value)
            programItemView.showChannelImage(showChannelImage)
        } catch (e: Exception) {
            DebugLog.wtf("ProgramListAdapter.bindView() - failed: $value", e)
        }

    }

    /**
     * Get program at position
     *
     * @param position
     *
     * @return program item or NULL if not found
     */
    fun getProgramAtPosition(position: Int): Program? {
        try {
            return mPrograms[position]
        } catch (e: Exception) {
            DebugLog.wtf("ProgramListAdapter.getProgramAtPosition failed", e)
        }
        return null
    }


    override fun getCount(): Int {
        return mPrograms.size
    }

    override fun getItem(position: Int): Any {
        // Unlike getProgramAtPosition, this throws for an out-of-range position.
        return mPrograms[position]
    }

    override fun getItemId(position: Int): Long {
        return mPrograms[position].id.toLong()
    }

    override fun areAllItemsEnabled(): Boolean {
        return true
    }

    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        var view = view

        // A view is inflated only when there is no recycled view to reuse.
        if (view == null) {
            view = newView(mContext, parent)
        }

        // Out-of-range positions yield null here instead of throwing, and bindView receives that
        // null.
        bindView(view, getProgramAtPosition(position), position)

        return view
    }

    /**
     * Listener for "program box" in adapter item.
     */
    private val programClickListener = View.OnClickListener { v ->
        // show details of program - go to described activity
        val programItemView = v.parent as ProgramItemView
        // The listener sits on a child view, so the row and its position tag come from the parent.
        ProgramDetailActivity.callProgramDetailActivity(mContext, getProgramAtPosition(programItemView.tag as Int))
    }

    /**
     * Listener for "channel box" in adapter item.
     */
    private val channelClickListener = View.OnClickListener { v ->
        // go to all programs from single channel
        val programItemView = v.parent as ProgramItemView
        // A row whose date failed to parse takes its programme day from the start (the day starts at 5 a.m.)
        ProgramListActivity.callProgramListActivity(mContext, programItemView.channelId,
                programItemView.date ?: Date(programItemView.time.toMillis(false) - 5 * DateUtils.HOUR_IN_MILLIS), programItemView.time.toMillis(false))
    }

    companion object {
        /**
         * This count is shared by all adapter instances, while counterI counts only this one.
         */
        private var counter = 0
    }
}
