/*
 * Shows a scrollable two-dimensional grid of child views whose cells come from a ScrollGridAdapter
 * and are placed on a raster of fixed-size units, with an optional left header column, top header
 * row, top-left corner view and vertical line view. Layout works lazily: onLayout first extends
 * caches of CellInfo objects only for rows and columns near the current scroll offset. It then
 * creates or recycles views for cells in the visible raster range computed by onScrollChanged, and
 * returns views that leave the range to per-view-type recycle queues. Touch drags, flings, D-pad
 * focus moves and scrollTo move the content, and draw() advances the active scroller and paints
 * edge glows. A dataset change only sets a flag, and the caches are cleared in a later onLayout
 * once no drag or fling is running.
 */
package eu.inmite.android.fw.view.scrollgrid;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.EdgeEffect;
import android.widget.OverScroller;
import android.widget.Scroller;

import androidx.core.view.ViewConfigurationCompat;

import cz.alrino.android.fw.DebugLog;
import cz.alrino.android.tvprogram.R;
import eu.inmite.android.fw.view.scrollgrid.ScrollGridAdapter.CellInfo;
import eu.inmite.android.fw.view.scrollgrid.ScrollGridAdapter.HeaderCellInfo;

import java.util.LinkedList;
import java.util.Queue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@TargetApi(7)
public class ScrollGrid extends ViewGroup {

    /**
     * Callback that onDraw runs with the current scroll offsets, once per frame that follows a
     * scroll change recorded in onScrollChanged.
     */
    public interface OnScrollListener {

        void onScrollChanged(int scrollX, int scrollY);
    }

    /**
     * Decelerating interpolator handed to the non-bounce Scroller created in init.
     */
    private static final Interpolator sInterpolator = new DecelerateInterpolator();

    private ScrollGridAdapter mAdapter;
    /**
     * Observer registered on the current adapter; setAdapter unregisters it before switching
     * adapters.
     */
    private AdapterDataSetObserver mDataSetObserver;

    /**
     * Set by AdapterDataSetObserver and cleared by onLayout when it clears the caches, which waits
     * until no drag or fling is active.
     */
    private boolean mDatasetChanged;
    /**
     * True while a drag delivered to onTouchEvent is in progress; ACTION_UP flings only when it is
     * set, and onLayout postpones a dataset reset while it is set.
     */
    private boolean mIsMoving;
    /**
     * Raised in onScrollChanged and cleared in onDraw after the listener has been told, so the
     * listener runs at most once per drawn frame.
     */
    private boolean mOnScrollChangeShouldFire;
    private boolean mVerticalLineAdded;
    /**
     * Scroller used for animated scrolls and flings whenever mOverScroller is null.
     */
    private Scroller mScroller;
    /**
     * Set during draw() or a drag when an edge glow or scroll animation still needs frames; draw()
     * then calls invalidate() to schedule another one.
     */
    private boolean needsInvalidate;
    private OnScrollListener mScrollListener;

    /**
     * Last touch position, so each ACTION_MOVE scrolls only by the movement since the previous
     * event.
     */
    private float mXTouch;
    private float mYTouch;
    /**
     * Number of raster units that fit in the viewport, from recomputeDimensions; the visible range
     * is this count plus one unit of margin.
     */
    private int mVisibleRastrCols;
    private int mVisibleRastrRows;
    /**
     * Content extent in pixels including headers, grown as cells are cached; onTouchEvent derives
     * its scroll limits from it.
     */
    private int mGridWidth, mGridHeight;
    /**
     * Raster unit size in whole pixels, used for child positions and sizes; the float copies below
     * keep fractional values produced from dimension strings.
     */
    private int mRastrWidth;
    private int mRastrHeight;
    private float mRasterWidthF;
    private float mRasterHeightF;
    /**
     * Inclusive range of raster columns and rows to lay out, set by onScrollChanged; an end value
     * of zero tells onLayout that the range must be recomputed.
     */
    private int mStartRastrCol;
    private int mStartRastrRow;
    private int mEndRastrCol;
    private int mEndRastrRow;
    /**
     * Header sizes in pixels; cell and header positions are offset by them.
     */
    private int mTitleRowHeight = 0;
    private int mTitleColumnWidth = 0;
    /**
     * When non-null, a dimension string such as "12dp" or "50%" that onSizeChanged turns into the
     * raster width or height.
     */
    private String mRequiredGridWidthSpecial;
    private String mRequiredGridHeightSpecial;

    /**
     * Paging touch slop, used both to pick the drag axis and to decide when to intercept touches
     * from children.
     */
    private int mTouchSlop;
    /**
     * Axis locks for the current drag; while only one is set, movement along the other axis is
     * ignored.
     */
    private boolean mMoveHorizontal;
    private boolean mMoveVertical;
    /**
     * Touch-down position, from which slop distances are measured during the whole gesture.
     */
    private float mXTouchDown;
    private float mYTouchDown;
    /**
     * For each row, the adapter column index last copied into the cell cache; rows without an
     * entry read as -1, so caching restarts at column 0.
     */
    private final SparseIntArray mLastCachedCellInfoXPos = new SparseIntArray();
    /**
     * Highest row cached completely and contiguously from row 0; -1 after a reset, so the next
     * evaluation starts at row 0.
     */
    private int mLastCachedCellInfoYPos;
    /**
     * Cell cache keyed by raster row, then raster column; a cell spanning several units is stored
     * under every unit it covers.
     */
    private SparseArray<SparseArray<CellInfo>> mCellContentCache;
    /**
     * Top header row items keyed by every raster column they cover.
     */
    private SparseArray<HeaderCellInfo> mHeaderRowCellInfoCache;
    /**
     * Left header column items keyed by every raster row they cover.
     */
    private SparseArray<HeaderCellInfo> mHeaderColumnCellInfoCache;
    /**
     * Number of header items already read from the adapter, for the left column and the top row,
     * so header caching resumes where it stopped.
     */
    private int mCachedHeaderColumns;
    private int mCachedHeaderRows;
    /**
     * Largest raster column and row seen while caching; onLayout clamps the visible range to them
     * so it never walks past cached data.
     */
    private int mCacheMaxX;
    private int mCacheMaxY;
    /**
     * Views currently attached, keyed by CellInfo.id, so a spanning cell met under several raster
     * keys is added only once.
     */
    private final SparseArray<CellInfo> mRenderedCells = new SparseArray<CellInfo>();
    private final SparseArray<CellInfo> mRenderedRowTitles = new SparseArray<CellInfo>();
    private final SparseArray<CellInfo> mRenderedColumnTitles = new SparseArray<CellInfo>();

    /**
     * Detached views waiting for reuse, keyed by adapter view type and passed back to the adapter
     * as convertView.
     */
    private SparseArray<Queue<View>> mRecycleViewQueue = new SparseArray<Queue<View>>();
    private VelocityTracker mVelocityTracker;
    /**
     * Overscroll glows pulled in onTouchEvent and drawn in draw().
     */
    private EdgeEffect mTopEdge;
    private EdgeEffect mLeftEdge;
    private EdgeEffect mRightEdge;
    private EdgeEffect mBottomEdge;

    /**
     * Non-null when bounce is enabled; every scroll path then uses it in place of mScroller.
     */
    private OverScroller mOverScroller;
    /**
     * Highest mEndRastrRow seen by evaluateCellInfoCacheByRow; reset to 0 with the caches.
     */
    private int mEndRastrRowLastEvaluated = 0;
    private boolean mHeaderFixedPosition = true;
    private boolean mForceRenderCellsUnderHeaders = false;
    /**
     * Optional corner view drawn above both header strips.
     */
    private View vTopLeftHeaderView = null;
    private View vVerticalLineView;
    private boolean mTopLeftHeaderViewAdded;
    /**
     * Horizontal centre of the vertical line view in content pixels, already shifted by the header
     * column width when headers are fixed.
     */
    private int mVeticalLinePosition;
    /**
     * Scratch rectangle reused by arrowScroll.
     */
    private final Rect mTempRect = new Rect();

    /**
     * Runs init() after the framework constructor so touch, scrolling and edge-glow state exist
     * before any adapter is set.
     */
    public ScrollGrid(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Falls back to the theme attribute scrollGridStyle as the default style.
     */
    public ScrollGrid(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.scrollGridStyle);
    }

    /**
     * Passing null only unregisters the observer and keeps the previous adapter in place. For a
     * new adapter, mAdapter must be assigned before resetList, which reads the adapter's row count
     * when it first creates the cache. The recycle queues are cleared after resetList, so views
     * that resetList recycled from the old adapter are never handed to the new one as convertView.
     */
    public void setAdapter(ScrollGridAdapter adapter) {
        if (mAdapter != null && mDataSetObserver != null) {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
        }
        if (adapter != null) {
            if (this.mAdapter != null) {
                System.gc();
            }
            mAdapter = adapter;
            resetList();
            recomputeDimensions();
            mDataSetObserver = new AdapterDataSetObserver();
            mAdapter.registerDataSetObserver(mDataSetObserver);
            mRecycleViewQueue.clear();
            invalidate();
            requestLayout();
        }
    }

    public ScrollGridAdapter getAdatper() {
        return mAdapter;
    }

    /**
     * Stores the unit size in both integer and float form; recomputeDimensions zeroes the visible
     * range so the next onLayout recomputes it, but no layout pass is requested here.
     */
    public void setRasterSize(int rasterWidth, int rasterHeight) {
        mRastrWidth = rasterWidth;
        mRasterWidthF = rasterWidth;
        mRastrHeight = rasterHeight;
        mRasterHeightF = rasterHeight;
        recomputeDimensions();
    }

    public float getRasterWidth() {
        return mRasterWidthF;
    }

    public float getRasterHeight() {
        return mRasterHeightF;
    }

    /**
     * Header sizes also shift every cell and header position; as with the raster size, the caller
     * has to trigger the next layout.
     */
    public void setHeaderSize(int headerColumnWidth, int headerRowHeight) {
        mTitleRowHeight = headerRowHeight;
        mTitleColumnWidth = headerColumnWidth;
        recomputeDimensions();
    }

    /**
     * Nastavi zda se maji Header(y) pridavat jako view pres grid, nebo jako cell.
     */
    public void setHeaderFixedPosition(boolean value) {
        mHeaderFixedPosition = value;
    }

    private Paint mCellBorderPaint;

    public void setCellBorderPaint(Paint paint) {
        mCellBorderPaint = paint;
    }

    /**
     * The choice affects every scroll path, touch, fling, draw-time animation and scrollTo, and
     * disabling bounce drops any animation the OverScroller was running.
     */
    public void setEnableBounce(boolean enableBounce) {
        if (enableBounce) {
            this.mOverScroller = new OverScroller(getContext());
        } else {
            this.mOverScroller = null;
        }
    }

    /**
     * Nastavi zda ma kreslit radky i v pripade ze existuje pro ne header. Pokud je nastaveno na true tak by se toggle
     * headerFixedPosition nemusel pouzivat.
     */
    public void setForceRenderCellsUnderHeaders(boolean forceRender) {
        mForceRenderCellsUnderHeaders = forceRender;
    }

    /**
     * Detaches the previous corner view if it was added; the new one is added by the next
     * onLayout, and only once the cell cache holds data.
     */
    public void setLeftTopHeaderView(View view) {
        if (mTopLeftHeaderViewAdded) {
            removeView(vTopLeftHeaderView);
            mTopLeftHeaderViewAdded = false;
        }
        vTopLeftHeaderView = view;
    }

    /**
     * Detaches the previous line view if added; the next onLayout adds and measures the new one.
     */
    public void setVerticalLineView(View view) {
        if (mVerticalLineAdded) {
            removeView(vVerticalLineView);
            mVerticalLineAdded = false;
        }
        vVerticalLineView = view;
    }

    /**
     * Reads mTitleColumnWidth at call time, so it should follow setHeaderSize. Example: position
     * 100 with fixed headers and a header column of 80 gives a centre of 180.
     */
    public void setVerticalLinePosition(int position) {
        mVeticalLinePosition = position;
        if (mHeaderFixedPosition)
            mVeticalLinePosition += mTitleColumnWidth;
        updateVerticalLinePosition();
        postInvalidate();
    }

    /**
     * Centres the line on mVeticalLinePosition and stretches it over the rows reported for adapter
     * row index 0 plus the header row and one pixel. Example: measured width 4 and centre 180 give
     * left 178 and right 182. It does nothing until onLayout has added the view.
     */
    private void updateVerticalLinePosition() {
        if (mVerticalLineAdded) {
            int verticalLinelLeft = mVeticalLinePosition - vVerticalLineView.getMeasuredWidth() / 2;
            vVerticalLineView.layout(verticalLinelLeft, 0, verticalLinelLeft + vVerticalLineView.getMeasuredWidth(),
                    (int) (mAdapter.getRowsCount(0) * getRasterHeight() + mTitleRowHeight + 1));
        }
    }

    /**
     * Returns at once when already at the target. Animated scrolls start from the offset read
     * before the one-pixel nudge, so the first draw() after it moves the content back onto the
     * animation path.
     */
    public void scrollTo(int scrollX, int scrollY, boolean animate) {
        if (scrollX == getScrollX() && scrollY == getScrollY()) {
            return;
        }

        if (animate) {
            int sx = getScrollX();
            int sy = getScrollY();
            // this is a signal to android to start the animation (new frame is needed etc)
            super.scrollTo(getScrollX() + 1, getScrollY());
            if (mOverScroller != null) {
                mOverScroller.computeScrollOffset();
                mOverScroller.startScroll(sx, sy, scrollX - sx, scrollY - sy);
            } else {
                mScroller.computeScrollOffset();
                mScroller.isFinished();
                mScroller.startScroll(sx, sy, scrollX - sx, scrollY - sy);
            }
        } else {
            // Jumps directly; View.scrollTo fires onScrollChanged, which updates the visible
            // range.
            super.scrollTo(scrollX, scrollY);
        }
    }

    public void setOnScrollChangeListener(OnScrollListener listener) {
        mScrollListener = listener;
    }

    /**
     * A ViewGroup skips onDraw unless setWillNotDraw(false) is called, and onDraw paints the
     * borders, pins the fixed headers and notifies the listener. FOCUS_AFTER_DESCENDANTS lets
     * D-pad focus land on cell views before the grid itself.
     */
    private void init() {
        setWillNotDraw(false);
        setFocusable(true);
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);

        mTopEdge = new EdgeEffect(getContext());
        mLeftEdge = new EdgeEffect(getContext());
        mRightEdge = new EdgeEffect(getContext());
        mBottomEdge = new EdgeEffect(getContext());

        mVelocityTracker = VelocityTracker.obtain();

        mScroller = new Scroller(getContext(), sInterpolator);
        mTouchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(ViewConfiguration.get(getContext()));
    }

    /**
     * Clears every cache and counter so the next onLayout evaluates from row 0 and header item 0.
     * Rendered views are put in the recycle queues before removeAllViewsInLayout detaches every
     * child, the corner and line views included. That is why their added flags are cleared, so
     * onLayout adds them again.
     */
    private void resetList() {
        if (mCellContentCache == null) {
            mCellContentCache = new SparseArray<SparseArray<CellInfo>>(mAdapter.getRowsCount(0));
        } else {
            mCellContentCache.clear();
        }
        if (mHeaderColumnCellInfoCache == null) {
            mHeaderColumnCellInfoCache = new SparseArray<HeaderCellInfo>();
        } else {
            mHeaderColumnCellInfoCache.clear();
        }
        if (mHeaderRowCellInfoCache == null) {
            mHeaderRowCellInfoCache = new SparseArray<HeaderCellInfo>();
        } else {
            mHeaderRowCellInfoCache.clear();
        }
        mLastCachedCellInfoXPos.clear();
        mLastCachedCellInfoYPos = -1;
        mEndRastrRowLastEvaluated = 0;
        mCachedHeaderColumns = 0;
        mCachedHeaderRows = 0;
        mCacheMaxX = 0;
        mCacheMaxY = 0;
        mEndRastrRow = 0;
        mEndRastrCol = 0;
        mTopLeftHeaderViewAdded = false;
        mVerticalLineAdded = false;
        removeAndRecycleAllViews(mRenderedCells);
        removeAndRecycleAllViews(mRenderedRowTitles);
        removeAndRecycleAllViews(mRenderedColumnTitles);
        removeAllViewsInLayout();
        System.gc();
    }

    /**
     * The grid takes the size it is offered instead of measuring its content; see chooseDimension.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int width;
        int height;
        width = chooseDimension(widthMode, widthSize);
        height = chooseDimension(heightMode, heightSize);
        setMeasuredDimension(width, height);
    }

    /**
     * Dimension strings are resolved against the area left beside the headers. Example: "50%" with
     * w = 1080 and a header column of 80 gives a raster width of 500.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        if (mRequiredGridWidthSpecial != null) {
            mRasterWidthF = convertStringDimensionToPixels(mRequiredGridWidthSpecial, w - mTitleColumnWidth);
            mRastrWidth = Math.round(mRasterWidthF);
        }
        if (mRequiredGridHeightSpecial != null) {
            mRasterHeightF = convertStringDimensionToPixels(mRequiredGridHeightSpecial, h - mTitleRowHeight);
            mRastrHeight = Math.round(mRasterHeightF);
        }
        recomputeDimensions();
    }

    /**
     * Turns the scroll offset into the inclusive raster range to lay out, returning early while
     * the raster size is still zero. When headers neither stay fixed nor have cells drawn beneath
     * them, they scroll with the content, so their size is subtracted first. Example: raster width
     * 100, scroll x 350 and 8 visible columns give columns 3 to 12. onLayout also calls this with
     * equal old and new offsets only to compute the range.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mRastrWidth == 0 || mRastrHeight == 0) {
            return;
        }
        int headerOffsetX = mHeaderFixedPosition || mForceRenderCellsUnderHeaders ? 0 : mTitleColumnWidth;
        int headerOffsetY = mHeaderFixedPosition || mForceRenderCellsUnderHeaders ? 0 : mTitleRowHeight;

        int left = l - headerOffsetX;
        int top = t - headerOffsetY;
        int oldLeft = oldl - headerOffsetX;
        int oldTop = oldt - headerOffsetY;

        mStartRastrCol = left / mRastrWidth;
        mStartRastrRow = top / mRastrHeight;
        // Extends the range backwards by the units hidden under the headers. Example: header width
        // 80 and raster 100 start one column earlier, so the start can go negative.
        if (mForceRenderCellsUnderHeaders) {
            mStartRastrCol -= Math.ceil(mTitleColumnWidth / mRasterWidthF);
            mStartRastrRow -= Math.ceil(mTitleRowHeight / mRasterHeightF);
        }
        mEndRastrCol = mStartRastrCol + mVisibleRastrCols + 1;
        mEndRastrRow = mStartRastrRow + mVisibleRastrRows + 1;

        // Requests a layout only when the raster index at the edge that moves into view has
        // changed, so scrolling inside one unit costs no relayout.
        if (left > oldLeft) {
            int oldRightRaste = (oldLeft + getWidth()) / mRastrWidth;
            if (oldRightRaste != mEndRastrCol) {
                requestLayout();
            }
        } else {
            int oldLeftRaste = oldLeft / mRastrWidth;
            if (oldLeftRaste != mStartRastrCol) {
                requestLayout();
            }
        }

        if (top > oldTop) {
            int oldBottomRaste = (oldTop + getHeight()) / mRastrHeight;
            if (oldBottomRaste != mEndRastrRow) {
                requestLayout();
            }
        } else {
            int oldTopRaste = oldTop / mRastrHeight;
            if (oldTopRaste != mStartRastrRow) {
                requestLayout();
            }
        }

        mOnScrollChangeShouldFire = true;
    }

    /**
     * After normal drawing, paints the edge glows when there is cached content and the overscroll
     * mode allows it. Each glow is drawn on a rotated, translated canvas so it lies along its
     * edge, and the top and left ones are shifted past fixed headers. Then the active scroller is
     * advanced, and any unfinished glow or animation schedules another frame.
     */
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        needsInvalidate = false;
        int overScrollMode = getOverScrollMode();
        if (mCellContentCache != null && mCellContentCache.size() > 0
                && (overScrollMode == OVER_SCROLL_ALWAYS || overScrollMode == OVER_SCROLL_IF_CONTENT_SCROLLS)) {
            int width = getWidth();
            int height = getHeight();
            int fixedHeaderWidth = mHeaderFixedPosition ? mTitleColumnWidth : 0;
            int fixedHeaderHeight = mHeaderFixedPosition ? mTitleRowHeight : 0;
            if (!mTopEdge.isFinished()) {
                final int restoreCount = canvas.save();
                canvas.rotate(0);
                // Puts the glow at the top of the visible content, just below a fixed header row
                // and right of a fixed header column.
                canvas.translate(getScrollX() + fixedHeaderWidth, getScrollY() + fixedHeaderHeight);
                mTopEdge.setSize(width - fixedHeaderWidth, height);
                if (mTopEdge.draw(canvas)) {
                    needsInvalidate = true;
                }
                canvas.restoreToCount(restoreCount);
            }
            if (!mBottomEdge.isFinished()) {
                final int restoreCount = canvas.save();
                canvas.rotate(180);
                // After a 180-degree turn, this translation moves the glow's origin to the
                // bottom-right corner of the visible area.
                canvas.translate(-width - getScrollX(), -getScrollY() - height);
                mBottomEdge.setSize(width, height);
                if (mBottomEdge.draw(canvas)) {
                    needsInvalidate = true;
                }
                canvas.restoreToCount(restoreCount);
            }
            if (!mLeftEdge.isFinished()) {
                final int restoreCount = canvas.save();
                canvas.rotate(270);
                // After a 270-degree turn the glow's x axis runs up the left edge, so its length
                // is the view height minus a fixed header row.
                canvas.translate(-height - getScrollY() - fixedHeaderHeight, getScrollX() + fixedHeaderWidth);
                mLeftEdge.setSize(height - fixedHeaderHeight, width);
                if (mLeftEdge.draw(canvas)) {
                    needsInvalidate = true;
                }
                canvas.restoreToCount(restoreCount);
            }
            if (!mRightEdge.isFinished()) {
                final int restoreCount = canvas.save();
                canvas.rotate(90);
                // After a 90-degree turn the glow runs down the right edge of the visible area.
                canvas.translate(getScrollY(), -getScrollX() - width);
                mRightEdge.setSize(height, width);
                if (mRightEdge.draw(canvas)) {
                    needsInvalidate = true;
                }
                canvas.restoreToCount(restoreCount);
            }
        } else {
            // Finishing the glows here keeps stale glows from reappearing when overscroll is off
            // or the grid is empty.
            mLeftEdge.finish();
            mRightEdge.finish();
            mTopEdge.finish();
            mBottomEdge.finish();
        }
        // Each frame moves the content to the scroller's current position; this is how flings and
        // animated scrollTo calls progress.
        if (mOverScroller != null) {
            if (mOverScroller.computeScrollOffset()) {
                scrollTo(mOverScroller.getCurrX(), mOverScroller.getCurrY());
                needsInvalidate = true;
            }
        } else {
            if (mScroller.computeScrollOffset()) {
                scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
                needsInvalidate = true;
            }
        }
        if (needsInvalidate) {
            invalidate();
        }
    }

    /**
     * Borders are drawn before the children, which draw over them; fixed headers are moved to the
     * scroll offset on every frame so they stay pinned.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawCellsBorder(canvas);
        if (mHeaderFixedPosition)
            moveHeaders();
        if (mScrollListener != null) {
            if (mOnScrollChangeShouldFire) {
                mScrollListener.onScrollChanged(getScrollX(), getScrollY());
                mOnScrollChangeShouldFire = false;
            }
        }
    }

    /**
     * Draws each rendered cell's outline in content coordinates, which the canvas already maps
     * through the scroll offset. Example: a cell at x 2, y 1, width 3, height 1 with a 100x50
     * raster and 80x40 headers gives the rectangle from (280, 90) to (580, 140).
     */
    private void drawCellsBorder(Canvas canvas) {
        if (mCellBorderPaint != null) {
            for (int i = 0; i < mRenderedCells.size(); i++) {
                CellInfo cell = mRenderedCells.valueAt(i);
                float cX = cell.x * mRasterWidthF + mTitleColumnWidth;
                float cY = cell.y * mRasterHeightF + mTitleRowHeight;
                canvas.drawRect(cX, cY, cX + cell.width * mRasterWidthF, cY + cell.height * mRasterHeightF,
                        mCellBorderPaint);
            }
        }
    }

    /**
     * Row header views keep their horizontal position and get their top set to the scroll y;
     * column header views keep their vertical position and get their left set to the scroll x; the
     * corner view follows both.
     */
    private void moveHeaders() {
        for (int i = 0; i < mRenderedRowTitles.size(); i++) {
            CellInfo header = mRenderedRowTitles.valueAt(i);
            header.viewReference.layout(header.viewReference.getLeft(), getScrollY(), header.viewReference.getRight(),
                    getScrollY() + (header.viewReference).getMeasuredHeight());
        }
        for (int i = 0; i < mRenderedColumnTitles.size(); i++) {
            CellInfo header = mRenderedColumnTitles.valueAt(i);
            header.viewReference.layout(getScrollX(), header.viewReference.getTop(), getScrollX()
                    + (header.viewReference).getMeasuredWidth(), header.viewReference.getBottom());
        }
        if (vTopLeftHeaderView != null) {
            vTopLeftHeaderView.layout(getScrollX(), getScrollY(), getScrollX() + vTopLeftHeaderView.getMeasuredWidth(),
                    getScrollY() + vTopLeftHeaderView.getMeasuredHeight());
        }
    }

    /**
     * Steps, in order: a deferred dataset reset, range recomputation, cache extension, detaching
     * cells out of range, attaching new cells, then the line, headers and corner view. Layout of
     * the cells themselves does not use the l, t, r, b bounds.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (mAdapter == null) {
            return;
        }
        // The reset is postponed while a drag or fling is running, so views under the finger or in
        // motion are not torn down mid-gesture.
        if (mDatasetChanged && !mIsMoving
                && (mOverScroller != null ? mOverScroller.isFinished() : mScroller.isFinished())) {
            // its safe to do reset of list
            mDatasetChanged = false;
            DebugLog.v("ScrollGrid.onLayout - data changed, reset list");
            resetList();
            // Lets the adapter react after the grid has dropped all cached cells.
            mAdapter.gridResetCallback();
        }
        // A zero end value means the range was invalidated by recomputeDimensions or a reset, so
        // it is rebuilt from the current offset.
        if (mEndRastrRow == 0 || mEndRastrCol == 0) {
            onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY());
        }

        // Caches are extended first so that the lookups below can find the cells and headers of
        // the newly visible range.
        evaluateCellInfoCacheByRow();
        evaluateHeaderCellInfoCache();

        if (mCellContentCache.size() == 0) {
            // there is nothing to layout because there is no data yet
            return;
        }

        if (!mTopLeftHeaderViewAdded && vTopLeftHeaderView != null) {
            // The corner view is sized to the header intersection and added at the end of the
            // child list, so it draws over the cells.
            addAndMeasureChild(vTopLeftHeaderView, mTitleColumnWidth, mTitleRowHeight, true, true);
            vTopLeftHeaderView.layout(0, 0, vTopLeftHeaderView.getMeasuredWidth(),
                    vTopLeftHeaderView.getMeasuredHeight());
            mTopLeftHeaderViewAdded = true;
        }

        // in case we don't have number of columns and rows cached endRastr may be above than actual cache
        mEndRastrRow = Math.min(mEndRastrRow, mCacheMaxY);
        mEndRastrCol = Math.min(mEndRastrCol, mCacheMaxX);

        // Detaching first fills the recycle queues, so the loop below can reuse those views.
        removeNotVisibleCells();

        // Missing rows, including negative ones from forced rendering under headers, give a null
        // CellInfo and are skipped; the id check attaches a spanning cell only once.
        for (int rowNum = mStartRastrRow; rowNum <= mEndRastrRow; rowNum++) {
            for (int columnNum = mStartRastrCol; columnNum <= mEndRastrCol; columnNum++) {
                CellInfo info = getCellInfo(columnNum, rowNum);
                if (info != null && mRenderedCells.get(info.id) == null) {
                    info.viewReference = layoutNewOrRecycledView(info);
                    mRenderedCells.put(info.id, info);
                }
            }
        }

        // The line view is added once and positioned by updateVerticalLinePosition.
        if (!mVerticalLineAdded && vVerticalLineView != null) {
            addAndMeasureChild(vVerticalLineView, LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, true, true);
            mVerticalLineAdded = true;
            updateVerticalLinePosition();
        }
        // Moves the line again when its current centre no longer matches the requested position.
        if (mVerticalLineAdded && mVeticalLinePosition != vVerticalLineView.getLeft()
                + vVerticalLineView.getMeasuredWidth() / 2) {
            updateVerticalLinePosition();
        }

        // layout column headers
        if (mTitleColumnWidth > 0) {
            // Drops column header views whose rows fall fully outside the visible range.
            for (int i = 0; i < mRenderedColumnTitles.size(); i++) {
                CellInfo header = mRenderedColumnTitles.valueAt(i);
                if (header.y + header.height < mStartRastrRow || header.y > mEndRastrRow) {
                    removeNotVisibleHeader(mRenderedColumnTitles, header);
                }
            }
            for (int rowNum = mStartRastrRow; rowNum <= mEndRastrRow; rowNum++) {
                HeaderCellInfo header = mHeaderColumnCellInfoCache.get(rowNum);
                if (header == null) {
                    continue;
                }
                // Jumps to the last row the header covers, so a header spanning rows is handled
                // once. Example: y 4 and height 3 set rowNum to 6, and the loop continues at row
                // 7.
                rowNum = header.y + header.height - 1;
                if (mRenderedColumnTitles.get(header.id) == null) {
                    int viewType = mAdapter.getCellViewType(header);
                    // Header views share the recycle queues with cells, keyed by the adapter's
                    // view type.
                    Queue<View> viewsTypeQueue = mRecycleViewQueue.get(viewType);
                    View convertView = viewsTypeQueue != null ? viewsTypeQueue.poll() : null;
                    convertView = mAdapter.getHeaderView(header, convertView, this);
                    header.viewReference = convertView;
                    mRenderedColumnTitles.append(header.id, header);
                    addAndMeasureChild(convertView, mTitleColumnWidth, header.height * mRastrHeight, true, true);
                    // Placed at x 0 in content coordinates; with fixed headers moveHeaders shifts
                    // it to the scroll x on each draw.
                    header.viewReference.layout(0, header.y * mRastrHeight + mTitleRowHeight,
                            0 + header.viewReference.getMeasuredWidth(), header.y * mRastrHeight + mTitleRowHeight
                                    + header.viewReference.getMeasuredHeight());
                    header.viewReference.invalidate();
                }
            }
            // Brings header views in front of the cells in drawing order.
            for (int i = 0; i < mRenderedColumnTitles.size(); i++) {
                mRenderedColumnTitles.get(mRenderedColumnTitles.keyAt(i)).viewReference.bringToFront();
            }
        }
        // layout row headers
        if (mTitleRowHeight > 0) {
            for (int i = 0; i < mRenderedRowTitles.size(); i++) {
                CellInfo header = mRenderedRowTitles.valueAt(i);
                // Row headers are kept one column longer on the left than column headers are on
                // top.
                if (header.x + header.width < mStartRastrCol - 1 || header.x > mEndRastrCol) {
                    removeNotVisibleHeader(mRenderedRowTitles, header);
                }
            }
            for (int columnNum = mStartRastrCol; columnNum <= mEndRastrCol; columnNum++) {
                HeaderCellInfo header = mHeaderRowCellInfoCache.get(columnNum);
                if (header == null) {
                    continue;
                }
                // As for column headers, skips the remaining columns covered by a spanning header.
                columnNum = header.x + header.width - 1;
                if (mRenderedRowTitles.get(header.id) == null) {
                    int viewType = mAdapter.getCellViewType(header);
                    Queue<View> viewsTypeQueue = mRecycleViewQueue.get(viewType);
                    View convertView = viewsTypeQueue != null ? viewsTypeQueue.poll() : null;
                    convertView = mAdapter.getHeaderView(header, convertView, this);
                    header.viewReference = convertView;
                    mRenderedRowTitles.append(header.id, header);
                    addAndMeasureChild(convertView, header.width * mRastrWidth, mTitleRowHeight, true, true);
                    header.viewReference.layout(header.x * mRastrWidth + mTitleColumnWidth, 0,
                            header.x * mRastrWidth + mTitleColumnWidth + header.viewReference.getMeasuredWidth(), 0
                                    + header.viewReference.getMeasuredHeight());
                    header.viewReference.invalidate();
                }
            }
            for (int i = 0; i < mRenderedRowTitles.size(); i++) {
                mRenderedRowTitles.get(mRenderedRowTitles.keyAt(i)).viewReference.bringToFront();
            }
        }
        // move top left be front
        if (mTopLeftHeaderViewAdded) {
            vTopLeftHeaderView.bringToFront();
        }
    }

    /**
     * Asks the adapter for a view, offering a recycled view of the same type, and fails fast on
     * null. The view is measured exactly to its span and inserted at index 0, below headers and
     * overlays. Example: x 2, width 3, raster 100 and a header column of 80 give left 280 and
     * right 580.
     */
    private View layoutNewOrRecycledView(CellInfo info) {
        int viewType = mAdapter.getCellViewType(info);
        Queue<View> viewsTypeQueue = mRecycleViewQueue.get(viewType);
        View convertView = viewsTypeQueue != null ? viewsTypeQueue.poll() : null;
        convertView = mAdapter.getCellView(info, convertView, this);
        if (convertView == null) {
            throw new IllegalStateException("Adapter return null instead of cell View");
        }
        addAndMeasureChild(convertView, info.width * mRastrWidth, info.height * mRastrHeight, false, false);

        int left = info.x * mRastrWidth + mTitleColumnWidth;
        int top = info.y * mRastrHeight + mTitleRowHeight;

        convertView.layout(left, top, left + info.width * mRastrWidth, top + info.height * mRastrHeight);
        return convertView;
    }

    /**
     * Uses the child's own LayoutParams when present. addViewInLayout is called with layout
     * requests suppressed, so adding children here does not start another layout pass. With
     * measure set, the child's params decide: a fixed size is exact, MATCH_PARENT takes the given
     * size exactly, and anything else is unspecified with the given size as a hint. Without it,
     * the given size is forced exactly.
     */
    private void addAndMeasureChild(View child, int width, int height, boolean measure, boolean addAtEnd) {
        final LayoutParams params;
        if (child.getLayoutParams() == null) {
            params = new LayoutParams(width, height);
        } else {
            params = child.getLayoutParams();
        }
        addViewInLayout(child, addAtEnd ? -1 : 0, params, true);
        if (measure) {
            final int vwMeasureSpec;
            final int vhMeasureSpec;

            if (params.width >= 0) {
                vwMeasureSpec = MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY);
            } else if (params.width == LayoutParams.MATCH_PARENT) {
                vwMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            } else {
                // params.width == LayoutParams.WRAP_CONTENT
                vwMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED);
            }

            if (params.height >= 0) {
                vhMeasureSpec = MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY);
            } else if (params.height == LayoutParams.MATCH_PARENT) {
                vhMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            } else {
                // params.height == LayoutParams.WRAP_CONTENT
                vhMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED);
            }
            child.measure(vwMeasureSpec, vhMeasureSpec);
        } else {
            child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    /**
     * Detaches and recycles every rendered cell that does not touch the inclusive range. Example:
     * with columns 3 to 12, a cell at x 1 with width 2 ends at 3 and stays attached.
     */
    private void removeNotVisibleCells() {
        if ((mHeaderFixedPosition && !mForceRenderCellsUnderHeaders) || (!mHeaderFixedPosition && mTitleRowHeight > 0)) {
        }
        if ((mHeaderFixedPosition && !mForceRenderCellsUnderHeaders) || (!mHeaderFixedPosition && mTitleColumnWidth > 0)) {
        }
        for (int i = 0; i < mRenderedCells.size(); i++) {
            CellInfo cell = mRenderedCells.valueAt(i);
            View view = cell.viewReference;
            if ((cell.x + cell.width < mStartRastrCol || cell.x > mEndRastrCol)
                    || (cell.y + cell.height < mStartRastrRow || cell.y > mEndRastrRow)) {
                removeViewInLayout(view);
                addViewToRecyclerQueue(view, mAdapter.getCellViewType(cell));
                cell.viewReference = null;
                mRenderedCells.delete(mRenderedCells.keyAt(i));
                // Stepping i back keeps the loop from skipping the entry that moves into slot i
                // once the array compacts after a deletion.
                i--;
            }
        }
    }

    /**
     * Does nothing when the header is not rendered; otherwise detaches its view and recycles it
     * under the adapter's view type.
     */
    private void removeNotVisibleHeader(SparseArray<CellInfo> renderedHeaders, CellInfo headerToRemove) {
        if (renderedHeaders.get(headerToRemove.id) == null) {
            return;
        }
        View view = renderedHeaders.get(headerToRemove.id).viewReference;
        if (view != null) {
            removeViewInLayout(view);
            renderedHeaders.remove(headerToRemove.id);
            addViewToRecyclerQueue(view, mAdapter.getCellViewType(headerToRemove));
        }
    }

    /**
     * Recycles under each CellInfo's own type field, then empties the map.
     */
    private void removeAndRecycleAllViews(SparseArray<CellInfo> renderedHeaders) {
        for (int i = 0; i < renderedHeaders.size(); i++) {
            CellInfo cell = renderedHeaders.valueAt(i);
            View view = renderedHeaders.valueAt(i).viewReference;
            if (view != null) {
                removeViewInLayout(view);
                addViewToRecyclerQueue(view, cell.type);
            }
        }
        renderedHeaders.clear();
    }

    /**
     * Queues are created on first use per view type and hand out views in insertion order.
     */
    private void addViewToRecyclerQueue(View view, int viewType) {
        Queue<View> queue = mRecycleViewQueue.get(viewType);
        if (queue == null) {
            queue = new LinkedList<View>();
            mRecycleViewQueue.put(viewType, queue);
        }
        queue.add(view);
    }

    /**
     * Consumes every event of the gesture. Scroll limits are 0 and content size minus view size,
     * clamped at 0. Example: grid width 2000 and view width 1080 give maxX 920.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        mVelocityTracker.addMovement(ev);

        final int minX = 0;
        final int maxX = Math.max(mGridWidth, getWidth()) - getWidth();
        final int minY = 0;
        final int maxY = Math.max(mGridHeight, getHeight()) - getHeight();

        // Stops any running fling so the finger catches the content where it is.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (mOverScroller != null) {
                mOverScroller.forceFinished(true);
            } else {
                mScroller.forceFinished(true);
            }
            mIsMoving = false;
            mXTouch = ev.getX();
            mYTouch = ev.getY();
            mXTouchDown = (int) ev.getX();
            mYTouchDown = (int) ev.getY();
            mMoveHorizontal = false;
            mMoveVertical = false;
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            mIsMoving = true;
            int originX = getScrollX();
            int originY = getScrollY();
            float deltaX = mXTouch - ev.getX();
            float deltaY = mYTouch - ev.getY();

            // Once one axis has passed the slop, the other needs four times the slop to join.
            // Example: with slop 16 a horizontal lock comes at 16 px, and vertical motion then
            // needs over 64 px.
            if (Math.abs(mXTouchDown - ev.getX()) > mTouchSlop * (mMoveVertical ? 4 : 1)) {
                mMoveHorizontal = true;
            }
            if (Math.abs(mYTouchDown - ev.getY()) > mTouchSlop * (mMoveHorizontal ? 4 : 1)) {
                mMoveVertical = true;
            }
            // While exactly one axis is locked the other delta is dropped; before either passes
            // the slop both deltas apply.
            if ((mMoveHorizontal && mMoveVertical) == false) {
                if (mMoveHorizontal) {
                    deltaY = 0;
                } else if (mMoveVertical) {
                    deltaX = 0;
                }
            }

            int newX;
            int newY;

            // With bounce on, a zero-duration startScroll followed by computeScrollOffset yields
            // the target immediately, and the offset is not clamped, so the content can go past
            // its bounds.
            if (mOverScroller != null) {
                mOverScroller.startScroll(getScrollX(), getScrollY(), Math.round(deltaX), Math.round(deltaY), 0);
                mOverScroller.computeScrollOffset();
                newX = mOverScroller.getCurrX();
                newY = mOverScroller.getCurrY();
            } else {
                newX = (int) (originX + deltaX);
                newY = (int) (originY + deltaY);
            }

            boolean needToInvalidate = false;

            // Past a bound, the matching glow is pulled by the finger movement as a fraction of
            // the view size; without bounce the offset is also clamped to the bound.
            if (newX < minX) {
                needToInvalidate = true;
                float over = ev.getX() - mXTouch;
                mLeftEdge.onPull(over / getWidth());
                if (mOverScroller == null) {
                    newX = 0;
                }
            } else if (newX > maxX) {
                needToInvalidate = true;
                float over = mXTouch - ev.getX();
                mRightEdge.onPull(over / getWidth());
                if (mOverScroller == null) {
                    newX = maxX;
                }
            }
            if (newY < minY) {
                needToInvalidate = true;
                float over = ev.getY() - mYTouch;
                mTopEdge.onPull(over / getHeight());
                if (mOverScroller == null) {
                    newY = 0;
                }
            } else if (newY > maxY) {
                needToInvalidate = true;
                float over = mYTouch - ev.getY();
                mBottomEdge.onPull(over / getHeight());
                if (mOverScroller == null) {
                    newY = maxY;
                }
            }

            if (needToInvalidate) {
                needsInvalidate = true;
            }

            scrollTo(newX, newY);
            mXTouch = (int) ev.getX();
            mYTouch = (int) ev.getY();
        } else if (ev.getAction() == MotionEvent.ACTION_UP) {
            if (mIsMoving) {
                mIsMoving = false;
                mVelocityTracker.computeCurrentVelocity(1000);
                if (mOverScroller != null) {
                    boolean springbackperformed = mOverScroller.springBack(getScrollX(), getScrollY(), minX, maxX,
                            minY, maxY);
                    if (!springbackperformed) {
                        mOverScroller.fling(getScrollX(), getScrollY(), -(int) mVelocityTracker.getXVelocity(),
                                -(int) mVelocityTracker.getYVelocity(), 0, maxX, 0, maxY, 200, 200);
                    }
                } else {
                    int velX = -(int) mVelocityTracker.getXVelocity();
                    int velY = -(int) mVelocityTracker.getYVelocity();
                    // Without bounce, the fling keeps the axis lock of the drag.
                    if ((mMoveHorizontal && mMoveVertical) == false) {
                        if (mMoveHorizontal) {
                            velY = 0;
                        } else if (mMoveVertical) {
                            velX = 0;
                        }
                    }
                    mScroller.fling(getScrollX(), getScrollY(), velX, velY, 0, maxX, 0, maxY);
                }

                mLeftEdge.onRelease();
                mRightEdge.onRelease();
                mTopEdge.onRelease();
                mBottomEdge.onRelease();

                // this is a signal to redraw the screen
                needsInvalidate = true;
                invalidate();
            }
        }

        return true;
    }

    /**
     * DOWN and MOVE events are also fed to onTouchEvent so drag state stays current while children
     * receive them. mIsMoving is then cleared, so only moves delivered to onTouchEvent directly
     * count as a drag that ACTION_UP flings. The gesture is taken from the children once the
     * finger is beyond the slop from the down point.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_MOVE:
                onTouchEvent(ev);
                mIsMoving = false;
                final double distance = Math.hypot(ev.getX() - mXTouchDown, ev.getY() - mYTouchDown);
                if (distance > mTouchSlop) {
                    return true;
                }
                return false;

            case MotionEvent.ACTION_DOWN: {
                onTouchEvent(ev);
                return false;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Focused children get the key first; the grid handles it only when they do not.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event) || executeKeyEvent(event);
    }

    /**
     * Consumes keys while mScroller is still animating. The up key reports arrowScroll's result;
     * the other arrow keys report handled whatever arrowScroll returns.
     */
    public boolean executeKeyEvent(KeyEvent event) {
        mScroller.computeScrollOffset();
        boolean animEnd = mScroller.isFinished();
        boolean handled = true;
        if (!animEnd) {
            return true;
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    handled = arrowScroll(View.FOCUS_UP);
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    arrowScroll(View.FOCUS_DOWN);
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    arrowScroll(View.FOCUS_LEFT);
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    arrowScroll(View.FOCUS_RIGHT);
                    break;
                default:
                    handled = false;
                    break;
            }
        }
        return handled;
    }

    /**
     * Finds the next focusable descendant in the direction, maps its drawing rect into grid
     * content coordinates, focuses it, and then animates the scroll that brings it into view.
     */
    private boolean arrowScroll(int direction) {
        View currentFocused = findFocus();
        if (currentFocused == this) {
            currentFocused = null;
        }
        View nextFocused = FocusFinder.getInstance().findNextFocus(this, currentFocused, direction);
        if (nextFocused != null) {
            nextFocused.getDrawingRect(mTempRect);
            offsetDescendantRectToMyCoords(nextFocused, mTempRect);
            nextFocused.requestFocus(direction);
            Point scrollDelta = computeScrollDeltaToGetChildRectOnScreen(mTempRect);
            scrollTo(getScrollX() + scrollDelta.x, getScrollY() + scrollDelta.y, true);
            return true;
        }
        return false;
    }

    /**
     * Converts the rect to viewport coordinates in place and adds a margin of a fiftieth of the
     * width. The left and top rules assign rather than add, so they win when both edges are out.
     * Example: width 1000 gives a margin of 20, so right 1050 needs +70; with a fixed header of
     * 80, left 50 gives 50 - 80 - 20 = -50.
     */
    protected Point computeScrollDeltaToGetChildRectOnScreen(Rect rect) {
        Point scrollDelta = new Point();
        if (getChildCount() == 0) {
            return scrollDelta;
        }

        int width = getWidth();
        int height = getHeight();
        int extraScroll = width / 50;
        int fixedHeaderWidth = mHeaderFixedPosition ? mTitleColumnWidth : 0;
        int fixedHeaderHeight = mHeaderFixedPosition ? mTitleRowHeight : 0;

        rect.offset(-getScrollX(), -getScrollY());
        DebugLog.d("ScrollGrid.computeScrollDeltaToGetChildRectOnScreen() - rect.left=" + rect.left + ", rect.rigth="
                + rect.right + ", width=" + width);
        if (rect.right > width) {
            scrollDelta.x += rect.right - width + extraScroll;
        }
        if (rect.left < fixedHeaderWidth) {
            scrollDelta.x = rect.left - fixedHeaderWidth - extraScroll;
        }
        if (rect.bottom > height) {
            scrollDelta.y += rect.bottom - height + extraScroll;
        }
        if (rect.top < fixedHeaderHeight) {
            scrollDelta.y = rect.top - fixedHeaderHeight - extraScroll;
        }
        DebugLog.d("ScrollGrid.computeScrollDeltaToGetChildRectOnScreen() - point(" + scrollDelta.x + ","
                + scrollDelta.y + ")");
        return scrollDelta;
    }

    /**
     * Fills the header caches item by item from where the last call stopped, starting at the end
     * of the last stored item. Items whose position is -1 are placed right after the previous one,
     * by writing into the adapter's CellInfo. Example: heights 2 and 1 map rows 0 and 1 to the
     * first item and row 2 to the second.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void evaluateHeaderCellInfoCache() {

        if (mTitleColumnWidth > 0) {
            int startY = 0;
            if (mHeaderColumnCellInfoCache.size() > 0) {
                CellInfo lastStoredInfo = mHeaderColumnCellInfoCache.valueAt(mHeaderColumnCellInfoCache.size() - 1);
                startY = lastStoredInfo.y + lastStoredInfo.height;
            }
            int columnNumber;
            for (columnNumber = mCachedHeaderColumns; columnNumber < mAdapter.getRowsCount(-1); columnNumber++) {
                CellInfo info = mAdapter.getHeaderCellInfoInternal(Integer.MIN_VALUE, columnNumber);
                if (info.y == -1) {
                    info.y = startY;
                }
                startY += info.height;
                for (int j = 0; j < info.height; j++) {
                    ((SparseArray) mHeaderColumnCellInfoCache).put(info.y + j, info);
                }
                // Stops after storing the first item that reaches past the bottom of the viewport;
                // the count below then resumes after that item.
                if ((info.y + info.height) * mRastrHeight > getScrollY() + getHeight()) {
                    // too much scroll
                    break;
                }
            }
            mCachedHeaderColumns = columnNumber + 1;
        }
        if (mTitleRowHeight > 0) {
            int startX = 0;
            if (mHeaderRowCellInfoCache.size() > 0) {
                CellInfo lastStoredInfo = mHeaderRowCellInfoCache.valueAt(mHeaderRowCellInfoCache.size() - 1);
                startX = lastStoredInfo.x + lastStoredInfo.width;
            }
            for (int columnNumber = mCachedHeaderRows; columnNumber < mAdapter.getColumnsCount(-1); columnNumber++) {
                CellInfo info = mAdapter.getHeaderCellInfoInternal(columnNumber, Integer.MIN_VALUE);
                if (info.x == -1) {
                    info.x = startX;
                }
                // Unlike the column loop, this check runs before storing, so an item starting past
                // the right edge is read again on the next call.
                if (info.x * mRastrWidth > getScrollX() + getWidth()) {
                    // too much scroll
                    break;
                }
                startX += info.width;
                for (int j = 0; j < info.width; j++) {
                    ((SparseArray) mHeaderRowCellInfoCache).put(info.x + j, info);
                }
                mCachedHeaderRows++;
            }
        }
    }

    /**
     * Walks rows from the first one not yet fully cached and stops once a row begins more than
     * five rows below the viewport. Example: raster 50, scroll y 0 and height 500 stop at row 16,
     * since (16 - 5) * 50 = 550 > 500. Within each row it resumes after the last cached adapter
     * column and stops at the first cell that starts past the right edge, leaving the row partial
     * for a later call.
     */
    private void evaluateCellInfoCacheByRow() {
        CellInfo lastCellInfoRowEnd = null;
        for (int rowNumber = mLastCachedCellInfoYPos + 1; rowNumber < mAdapter.getRowsCount(0); rowNumber++) {
            if ((rowNumber - 5) * mRastrHeight > getScrollY() + getHeight()) {
                // too much vertical scroll position
                break;
            }
            final int cachedXPos = mLastCachedCellInfoXPos.get(rowNumber, -1);
            final int colOnRow = mAdapter.getColumnsCount(rowNumber);
            if (rowNumber > mCacheMaxY) {
                mCacheMaxY = rowNumber;
            }
            int i = cachedXPos;
            // Starts at cachedXPos + 1, so a row with no entry starts at column 0; null cells are
            // skipped.
            for (i = cachedXPos; ++i < colOnRow;) {
                CellInfo info = lastCellInfoRowEnd = mAdapter.getCellInfoInternal(i, rowNumber);
                if (info == null) {
                    continue;
                }
                if (info.x * mRastrWidth > getScrollX() + getWidth()) {
                    // just too much scroll to left or right
                    break;
                }
                addCellInfoToCache(info);
                mLastCachedCellInfoXPos.put(rowNumber, i);
                // Grid height grows to the bottom of the lowest cached cell, which bounds vertical
                // scrolling.
                int bottomOnGrid = (info.y + info.height) * mRastrHeight + mTitleRowHeight;
                if (bottomOnGrid > mGridHeight) {
                    mGridHeight = bottomOnGrid;
                }
            }
            // A row is marked complete only when every column was read without breaking and all
            // earlier rows are complete, so partial rows are revisited when scrolling right.
            if (i >= colOnRow && mLastCachedCellInfoYPos + 1 == rowNumber) {
                mLastCachedCellInfoYPos = rowNumber;
            }
            // The width extent uses the last CellInfo fetched in this call, or, if none was
            // fetched yet, the last cached cell of this row.
            if (lastCellInfoRowEnd == null) {
                lastCellInfoRowEnd = getLastCellInTheRow(rowNumber);
            }
            if (lastCellInfoRowEnd != null) {
                int rightOnGrid = (lastCellInfoRowEnd.x + lastCellInfoRowEnd.width) * mRastrWidth + mTitleColumnWidth;
                if (rightOnGrid > mGridWidth) {
                    mGridWidth = rightOnGrid;
                }
            }
        }
        if (mEndRastrRow > mEndRastrRowLastEvaluated) {
            mEndRastrRowLastEvaluated = mEndRastrRow;
        }
    }

    /**
     * Null when the row or column has not been cached yet.
     */
    private CellInfo getCellInfo(int column, int row) {
        SparseArray<CellInfo> cellForRow = mCellContentCache.get(row);
        return cellForRow != null ? cellForRow.get(column) : null;
    }

    /**
     * SparseArray keeps keys sorted, so the last value is the cell stored under the highest raster
     * column.
     */
    private CellInfo getLastCellInTheRow(int row) {
        SparseArray<CellInfo> rowArrat = mCellContentCache.get(row);
        if (rowArrat == null) {
            return null;
        }
        if (rowArrat.size() > 0) {
            return rowArrat.valueAt(rowArrat.size() - 1);
        }
        return null;
    }

    /**
     * Stores the cell under every raster unit it covers so a lookup at any of them finds it.
     * Example: x 2, y 1, width 3, height 2 fill columns 2 to 4 of rows 1 and 2, six entries. A
     * cell with neither a positive width nor height is stored once at its origin.
     */
    private void addCellInfoToCache(CellInfo info) {
        if (info.width <= 0 && info.height <= 0) {
            addCellInfoToCache(info.x, info.y, info);
        } else {
            for (int y = 0; y < info.height; y++) {
                for (int x = 0; x < info.width; x++) {
                    addCellInfoToCache(info.x + x, info.y + y, info);
                }
            }
        }
    }

    /**
     * Tracks the largest column for range clamping and creates each row map lazily, sized from the
     * adapter's column count.
     */
    private void addCellInfoToCache(int x, int y, CellInfo info) {
        if (x > mCacheMaxX) {
            mCacheMaxX = x;
        }
        SparseArray<CellInfo> rowArray = mCellContentCache.get(y);
        if (rowArray == null) {
            rowArray = new SparseArray<ScrollGridAdapter.CellInfo>(mAdapter.getColumnsCount(y));
            mCellContentCache.put(y, rowArray);
        }
        rowArray.put(x, info);
    }

    /**
     * Visible units are the space left beside the headers divided by the unit size, rounded up.
     * Example: width 1080, header 80 and raster 100 give 10 columns. It waits while size or raster
     * is unknown, and always invalidates the range.
     */
    private void recomputeDimensions() {
        if (mRastrWidth > 0 && getWidth() > 0) {
            mVisibleRastrCols = (int) Math.ceil((getWidth() - (mForceRenderCellsUnderHeaders ? 0
                    : mTitleColumnWidth)) / mRasterWidthF);
        }
        if (mRastrHeight > 0 && getHeight() > 0) {
            mVisibleRastrRows = (int) Math.ceil((getHeight() - (mForceRenderCellsUnderHeaders ? 0
                    : mTitleRowHeight)) / mRasterHeightF);
        }
        mEndRastrCol = 0;
        mEndRastrRow = 0;
    }

    /**
     * Accepts a leading number followed by a unit: "%" and "%p" take that share of ofWhole, while
     * "dp" and "dip" scale by display density. Examples: "50%" of 1000 gives 500, and "12dp" at
     * density 2 gives 24. Any other unit returns Float.MIN_VALUE, the smallest positive float, not
     * zero, and a string without a number throws.
     */
    private float convertStringDimensionToPixels(String dimensionS, int ofWhole) {
        Pattern p = Pattern.compile("([\\d\\.]+)(.*)");
        Matcher m = p.matcher(dimensionS);
        if (!m.find() || m.groupCount() != 2) {
            throw new IllegalArgumentException("parameter dimensionS must have forma like 12dp or 50%");
        }
        float value = Float.parseFloat(m.group(1));
        String dimensionType = m.group(2);
        float result = Float.MIN_VALUE;

        if ("%".equals(dimensionType) || "%p".equals(dimensionType)) {
            result = ofWhole * (value / 100);
        }

        Resources resources = getResources();
        if ("dip".equals(dimensionType) || "dp".equals(dimensionType)) {
            result = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.getDisplayMetrics());
        }
        return result;
    }

    /**
     * Under UNSPECIFIED the grid falls back to 300 pixels per axis.
     */
    private int chooseDimension(int mode, int size) {
        if (mode == MeasureSpec.AT_MOST || mode == MeasureSpec.EXACTLY) {
            return size;
        } else { // (mode == MeasureSpec.UNSPECIFIED)
            return 300;
        }
    }

    /**
     * Changes only set the deferred-reset flag and request a layout once; further notifications
     * before onLayout resets are merged. Invalidation is ignored.
     */
    class AdapterDataSetObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            if (!mDatasetChanged) {
                mDatasetChanged = true;
                requestLayout();
            }
        }

        @Override
        public void onInvalidated() {
        }
    }
}
