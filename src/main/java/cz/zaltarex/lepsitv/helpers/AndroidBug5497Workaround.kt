package cz.zaltarex.lepsitv.helpers

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

/**
 * Workaround for android bug 5497.
 *
 * It re-layouts app content when the keyboard is opened. It brings focused edit text and
 * editable spinner into view.
 */
class AndroidBug5497Workaround private constructor(activity: Activity) {
    private lateinit var mChildOfContent: View
    private var usableHeightPrevious = 0
    private lateinit var frameLayoutParams: FrameLayout.LayoutParams

    private fun possiblyResizeChildOfContent() {
        val usableHeightNow = this.computeUsableHeight()
        if (usableHeightNow != usableHeightPrevious) {
            val usableHeightSansKeyboard =
                mChildOfContent.rootView.height; val heightDifference =
                usableHeightSansKeyboard - usableHeightNow
            // A drop of more than a quarter of the root height counts as a keyboard. For example,
            // root 2000 and visible bottom 1200 give a difference of 800, which is over 500, so
            // the height becomes 1200.
            if (heightDifference > usableHeightSansKeyboard / 4) {
                // keyboard probably just became visible; shrink height by height of keyboard
                frameLayoutParams.height = usableHeightSansKeyboard - heightDifference
            } else {
                // keyboard probably just became hidden; restore full height
                frameLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            }

            mChildOfContent.requestLayout()
            // Remembered so the height is recalculated only when the visible bottom moves, not on
            // every layout pass.
            usableHeightPrevious = usableHeightNow
        }
    }

    private fun computeUsableHeight(): Int {
        val r = Rect()
        // Determine the visible area of the window, excluding the keyboard
        mChildOfContent.getWindowVisibleDisplayFrame(r)
        // Return the bottom of the visible area
        return r.bottom
    }

    companion object {
        /**
         * Applies the workaround, if necessary.
         * @param activity Activity whose layout used content view will be resized when keyboard is
         * opened with focus on any edit text or editable spinner
         */
        fun assistActivity(activity: Activity) {
            // The listener registered in init holds the instance, so no reference needs to be
            // kept.
            AndroidBug5497Workaround(activity)
        }
    }

    init {
        val content = activity.findViewById<View>(android.R.id.content) as FrameLayout
        // Posted so the content's first child exists when it is read; the lateinit fields stay
        // unset until this runs.
        content.post {
            mChildOfContent = content.getChildAt(0)
            mChildOfContent.viewTreeObserver.addOnGlobalLayoutListener {
                possiblyResizeChildOfContent()
            }
            frameLayoutParams = mChildOfContent.layoutParams as FrameLayout.LayoutParams
        }
    }
}
