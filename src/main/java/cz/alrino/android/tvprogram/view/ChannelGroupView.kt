/*
 * Fills one channel group row from the cursor's current row. The category column becomes the group
 * label and the "count" column becomes the badge text and its spoken description. Column 0 decides
 * the label colour.
 */
package cz.alrino.android.tvprogram.view

import android.annotation.SuppressLint
import android.content.Context
import android.database.Cursor
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import cz.alrino.android.tvprogram.R
import cz.alrino.android.tvprogram.model.ChannelColumns
import cz.alrino.android.util.getResourceFromAttr

/**
 *  View container to display channel group (country, category)
 */
class ChannelGroupView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    /**
     * Fill group name and channel count from cursor
     */
    @SuppressLint("SetTextI18n")
    fun setCursor(c: Cursor) {
        // Column 0 is read by position rather than by name, so the query must put the id first; an
        // id of -1 selects the secondary colour below.
        val channelId = c.getInt(0)
        c.getString(c.getColumnIndex(ChannelColumns.country.name))
        val category = c.getString(c.getColumnIndex(ChannelColumns.category.name))
        val count = c.getInt(c.getColumnIndex("count"))

        findViewById<TextView>(R.id.channelGroupName).apply {
            text = category
        }
        findViewById<TextView>(R.id.channelGroupCount).apply {
            text = count.toString()
            contentDescription = context.getString(R.string.channel_count, count)
        }

        // Group with id -1 is highlighted with secondary color
        if (channelId == -1) {
            findViewById<TextView>(R.id.channelGroupName).setTextColor(context.getResourceFromAttr(R.attr.colorSecondary))
        } else {
            // Both branches set a colour, so a -1 highlight from an earlier setCursor call does
            // not stay on the view.
            findViewById<TextView>(R.id.channelGroupName).setTextColor(context.getResourceFromAttr(R.attr.colorOnBackground))
        }

    }

}
