/*
 * Row view for one channel. After inflation it looks up its child views by id and keeps them in
 * fields, and the setters then write channel data into them. onFinishInflate must run before any
 * setter, because most setters dereference those fields with !! and would throw while they are
 * still null. The name's paint flags from inflation are saved, so setDeleted can add and remove
 * strike-through without losing the other flags.
 */
package cz.alrino.android.tvprogram.view

import android.content.Context
import android.graphics.Paint
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.ToggleButton
import cz.alrino.android.tvprogram.R
import cz.alrino.android.util.floatValueFromAttribute

class ChannelItem(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    /**
     * Exposed to Java as plain fields; all four stay null until onFinishInflate assigns them.
     */
    @JvmField
    var channelItemBox: ViewGroup? = null
    @JvmField
    var channelFavBox: LinearLayout? = null
    @JvmField
    var imageLogoView: ChannelLogoView? = null
    @JvmField
    var channelFavoriteButton: ToggleButton? = null

    override fun onFinishInflate() {
        super.onFinishInflate()
        nameView = findViewById<TextView>(R.id.channelName).apply {
            // Keeps the flags from before any strike-through is applied, or 0 when the view is not
            // found.
            mOriginalPaintFlags = this?.paintFlags ?: 0
        }
        categoryView = findViewById<TextView>(R.id.channelCategory)

        channelItemBox = findViewById<ViewGroup>(R.id.channelItemBox)
        channelFavBox = findViewById<LinearLayout>(R.id.channelFavBox)
        imageLogoView = findViewById<ChannelLogoView>(R.id.channelLogo)
        channelFavoriteButton = findViewById<ToggleButton>(R.id.channelFavoriteButton)
        vDragButton = findViewById<View>(R.id.channelDragButton)

        // Clear background of the favorite box
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            channelFavBox?.setBackground(null)
        }

    }

    private var categoryView: TextView? = null
    private var nameView: TextView? = null
    private var mOriginalPaintFlags: Int = 0
    private var vDragButton: View? = null

    fun setName(value: String?) {
        nameView!!.text = value
    }

    fun getName(): String {
        return nameView!!.text.toString()
    }

    fun setCategory(value: String) {
        // A trailing space is appended, so getCategory returns it too, e.g. "News" reads back as
        // "News ".
        categoryView!!.text = "$value "
    }

    fun getCategory(): String {
        return categoryView!!.text.toString()
    }

    /**
     * Null or empty hides the logo with INVISIBLE, so it keeps its space in the layout.
     */
    fun setImage(image: String?) {
        if (image.isNullOrEmpty()) {
            imageLogoView!!.visibility = View.INVISIBLE
        } else {
            imageLogoView!!.visibility = View.VISIBLE
        }
    }

    fun setFavorited(value: Boolean) {
        channelFavoriteButton!!.isChecked = value
    }

    /**
     * Puts ic_recorded at the end of the category text, or clears all four compound drawables.
     */
    fun setRecordable(value: Boolean) {
        if (value) {
            categoryView!!.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_recorded, 0)
        } else {
            categoryView!!.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        }
    }

    fun setDeleted(value: Boolean) {
        nameView?.let {
            if (value) {
                // Strike through the name of deleted channel and dim it
                it.paintFlags = mOriginalPaintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                it.alpha = it.context.floatValueFromAttribute(R.attr.alphaEmphasisDisabled)
            } else {
                // Restoring the saved flags, rather than only clearing the strike bit, returns the
                // name to its state at inflation.
                it.paintFlags =  mOriginalPaintFlags
                it.alpha = 1.0f
            }
        }
    }

    fun enableDragAndDropMode(enable: Boolean) {
        // GONE takes the drag handle out of the layout, so the row reflows when drag mode is off.
        vDragButton!!.visibility = if (enable) View.VISIBLE else View.GONE
    }

}
