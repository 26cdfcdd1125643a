package cz.alrino.android.tvprogram.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.widget.TextView
import cz.alrino.android.fw.DebugLog
import cz.alrino.android.tvprogram.R
import cz.alrino.android.util.getResourceFromAttr
import kotlin.math.roundToInt

/**
 * A [Drawable] that renders the given text centered within the given size.
 */
class ChannelAltTextDrawable(private val context: Context, private val text: String,
                             private val width: Int, private val height: Int) : Drawable() {

    private val paint = Paint()

    companion object {
        // Boundary data for text measure
        private val sBounds : Rect = Rect()

        // One TextView is shared by every instance. Each constructor overwrites its color, size
        // and layout, so the settings of the last constructed drawable apply to all of them.
        private lateinit var vTextView : TextView

        fun isTextViewInitialized() = ::vTextView.isInitialized
    }

    /**
     * Set up drawable, fill paint settings and create [TextView] for multiline text drawing
     */
    init {
        // Paint settings
        val textColor = context.getResourceFromAttr(R.attr.colorOnBackground)
        with (paint) {
            paint.color = textColor
            paint.textSize = context.resources.getDimension(R.dimen.font_smaller)
            paint.isAntiAlias = true
            paint.style = Paint.Style.FILL
            // With CENTER alignment the x passed to drawText is the text midpoint, hence width /
            // 2.
            paint.textAlign = Paint.Align.CENTER
        }

        // Create empty text renderer
        if (!isTextViewInitialized()) {
            // The application context is used so the shared static view never keeps an Activity
            // alive.
            vTextView = TextView(context.applicationContext)
        }

        // Text renderer settings
        vTextView.setTextColor(textColor)
        vTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(R.dimen.font_smaller))
        vTextView.gravity = Gravity.CENTER
        vTextView.maxLines = 3

        // Resize TextView if required
        if (width != vTextView.width || height != vTextView.height) {
            // Set updated drawable sizes to text renderer
            vTextView.layoutParams = ViewGroup.LayoutParams(width, height)
            // An unattached view only draws at its laid-out size. Without this measure and layout
            // pass it stays 0×0 and the text would not show.
            vTextView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
            vTextView.layout(0, 0, vTextView.measuredWidth, vTextView.measuredHeight)
        }
    }

    /**
     * Do actual drawing of drawable. Initially performs measure of text, when text does not exceed
     * drawable extents method draws the text directly from [Paint], otherwise the text is drawn using
     * [TextView] with maximum of three lines of drawing
     * @param canvas target for drawing
     */
    override fun draw(canvas: Canvas) {
        val length = text.length

        paint.getTextBounds(text, 0, length, sBounds)
        // Baseline sits half the text height below the center. For example, height 40 and bounds
        // height 12 give 20 + 6 = 26.
        val y = (height / 2.0f + sBounds.height() / 2.0f).roundToInt().toFloat()
        val textWidth = sBounds.width()

        if (textWidth > width) {
            // Text is too width, we need to render using TextView
            try {
                // The text must be set on every draw because the shared view still holds whatever
                // another instance drew last.
                vTextView.text = text
                vTextView.draw(canvas)
            } catch (e: NullPointerException) {
                // Drawing using TextView failed, display one line description
                DebugLog.wtf("ChannelAltTextDrawable.draw(), render using TextView failed", e)
                // The fallback is a single centered line, which may be clipped at both sides.
                canvas.drawText(text, (width / 2).toFloat(), y, paint)
            }
        } else {
            // Text fits in view, draw title directly
            canvas.drawText(text, (width / 2).toFloat(), y, paint)
        }
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Suppress("OverridingDeprecatedMember")
    override fun getOpacity(): Int {
        // Only the text pixels are painted, so the rest stays transparent.
        return PixelFormat.TRANSLUCENT
    }

}
