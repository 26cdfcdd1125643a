package eu.inmite.android.fw.view.scrollgrid;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Cells and headers of a ScrollGrid. Cells are asked for by (column index, row) and placed on the
 * raster by their x, y, width and height; headers run across the top (one row) and down the left
 * edge (one column).
 */
public abstract class ScrollGridAdapter {

    public static final int HEADER_ROW_TYPE = -1;
    public static final int HEADER_COLUMN_TYPE = -2;

    private final Context mContext;
    private final DataSetObservable mDataSetObservable = new DataSetObservable();

    public ScrollGridAdapter(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public abstract View newView(CellInfo cellInfo, Context context, ViewGroup parent);

    public abstract void bindView(CellInfo cellInfo, View view, Context context);

    /**
     * The cell at column index x (its order in the row) of row y, or null.
     */
    public abstract CellInfo getCellInfo(int x, int y);

    public abstract View newHeaderView(HeaderCellInfo headerCellInfo, Context context, ViewGroup parent);

    public abstract void bindHeaderView(HeaderCellInfo headerCellInfo, View view, Context context);

    /**
     * A header at (n, Integer.MIN_VALUE) is the n-th of the top row, at (Integer.MIN_VALUE, n) the
     * n-th of the left column.
     */
    public HeaderCellInfo getHeaderCellInfo(int x, int y) {
        return new HeaderCellInfo(x, y);
    }

    /**
     * Rows of cells for 0, headers of the left column for -1.
     */
    public abstract int getRowsCount(int row);

    /**
     * Cells of the row, headers of the top row for -1.
     */
    public abstract int getColumnsCount(int row);

    public int getCellViewType(CellInfo cellInfo) {
        return cellInfo.type;
    }

    public View getCellView(CellInfo cellInfo, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : newView(cellInfo, mContext, parent);
        bindView(cellInfo, view, mContext);
        return view;
    }

    public View getHeaderView(HeaderCellInfo headerCellInfo, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : newHeaderView(headerCellInfo, mContext, parent);
        bindHeaderView(headerCellInfo, view, mContext);
        return view;
    }

    /**
     * Called by the grid after a data change has dropped its views and caches.
     */
    public void gridResetCallback() {
    }

    CellInfo getCellInfoInternal(int x, int y) {
        CellInfo info = getCellInfo(x, y);
        if (info != null) {
            info.xPos = x;
            info.yPos = y;
        }
        return info;
    }

    /**
     * The grid keys rendered headers by id: each header takes its index.
     */
    CellInfo getHeaderCellInfoInternal(int x, int y) {
        HeaderCellInfo info = getHeaderCellInfo(x, y);
        info.id = info.getHeaderIndex();
        return info;
    }

    public void registerDataSetObserver(DataSetObserver observer) {
        mDataSetObservable.registerObserver(observer);
    }

    public void unregisterDataSetObserver(DataSetObserver observer) {
        mDataSetObservable.unregisterObserver(observer);
    }

    public void notifyDataSetChanged() {
        mDataSetObservable.notifyChanged();
    }

    /**
     * A cell: xPos, yPos index it in the adapter, x, y, width, height place it on the raster; the
     * grid keys rendered cells by id.
     */
    public static class CellInfo {
        public int xPos;
        public int yPos;
        public int x;
        public int y;
        public int width = 1;
        public int height = 1;
        public int id;
        public int type;
        public View viewReference;

        public CellInfo(int xPos, int yPos) {
            this.xPos = xPos;
            this.yPos = yPos;
        }
    }

    /**
     * A header: its position along the header row or column is -1, so the grid puts it right
     * after the previous one.
     */
    public static class HeaderCellInfo extends CellInfo {

        public HeaderCellInfo(int xPos, int yPos) {
            super(xPos, yPos);
            if (isHeaderRow()) {
                x = -1;
            } else {
                y = -1;
            }
        }

        /**
         * True for the top row, false for the left column.
         */
        public boolean isHeaderRow() {
            return yPos == Integer.MIN_VALUE;
        }

        public int getHeaderIndex() {
            return isHeaderRow() ? xPos : yPos;
        }
    }
}
