/*
 * Builds a two-column grid of labelled channel numbers, one row per call. Rows go into the bound
 * inner vGrid, which onFinishInflate empties first, so rows must be added after inflation. addItem
 * and addEditableItem each inflate a row layout into vGrid and take its last two children as that
 * row's label and value. addSpace adds a spacer that spans both columns. The layout editor shows
 * sample rows instead of real data.
 */
package cz.alrino.android.tvprogram.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.Space;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import cz.alrino.android.fw.DebugLog;
import cz.alrino.android.tvprogram.R;

import eu.inmite.android.fw.utils.UIUtils;

/**
 * Class ChannelNumbersMapView
 *
 */
public class ChannelNumbersMapView extends GridLayout
{

    @BindView(R.id.vGrid)
    GridLayout vGrid;

    /**
     * Create ChannelNumbersMapView instance
     *
     *
     * @param context
     * @param attrs
     */
    public ChannelNumbersMapView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * On finish inflate
     */
    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        setOrientation(HORIZONTAL);

        ButterKnife.bind(this);
        // Removes anything the layout declared inside vGrid, so only rows added through these
        // methods appear.
        this.vGrid.removeAllViews();

        // put some dummy values for layout editor
        if (this.isInEditMode())
        {
            addItem("By O2", 32, true);
            addItem("By Skylink", 10, false);
            addItem("By Fav cahnnel", 7, false);
            addSpace();
            addEditableItem("My custom numer:", "", null);
        }
    }

    /**
     * Add item
     *
     *
     * @param text
     * @param key
     * @param highlighted
     * @return value view
     */
    @SuppressLint("RestrictedApi")
    public TextView addItem(final String text, final int key, final boolean highlighted)
    {
        // The numeric overload only formats the number as text, so 32 is shown as "32".
        return addItem(text, String.valueOf(key), highlighted);
    }

    /**
     * Add item
     *
     *
     * @param name
     * @param keyText
     * @param highlighted
     * @return value view
     */
    @SuppressLint("RestrictedApi")
    public TextView addItem(final String name, final String keyText, final boolean highlighted)
    {
        DebugLog.d("ChannelNumbersMapView.addItem(" + name + ", " + keyText + ")");

        inflate(getContext(), R.layout.dialog_channel_number_item, this.vGrid);
        // After inflating, the row's label is child count-2 and its value is child count-1. This
        // holds only while the row layout adds exactly those two views as the grid's last
        // children.
        TextView key = (TextView) this.vGrid.getChildAt(this.vGrid.getChildCount() - 2);
        // Fresh ids stop repeated rows from sharing the ids declared in the row layout.
        key.setId(UIUtils.generateViewId());
        key.setText(name);

        key.setId(UIUtils.generateViewId());
        TextView value = (TextView) this.vGrid.getChildAt(this.vGrid.getChildCount() - 1);
        value.setId(UIUtils.generateViewId());
        value.setText(keyText);
        if (highlighted)
        {
            key.setTypeface(null, Typeface.BOLD);
            value.setTypeface(null, Typeface.BOLD);
        }
        // The value view is returned rather than the label, so the caller gets the view holding
        // the number text.
        return value;
    }

    /**
     * Add editable item
     *
     *
     * @param text
     * @param defaultValue
     * @param listener
     */
    public void addEditableItem(final String text, final String defaultValue,
            final TextWatcher listener)
    {
        inflate(getContext(), R.layout.dialog_channel_number_editable_item, this.vGrid);
        TextView key = (TextView) this.vGrid.getChildAt(this.vGrid.getChildCount() - 2);
        key.setText(text);

        // The last child is a wrapper holding the EditText at index 0 and the clear button at
        // index 1.
        ViewGroup wrapper = (ViewGroup) this.vGrid.getChildAt(this.vGrid.getChildCount() - 1);
        EditText value = (EditText) wrapper.getChildAt(0);
        value.setText(defaultValue);
        value.addTextChangedListener(listener);
        // The default text is selected so that typing replaces it.
        value.selectAll();

        ImageButton buttonDelete = (ImageButton) wrapper.getChildAt(1);
        buttonDelete.setOnClickListener(v ->
        {
            // Clearing goes through setText, so the text listener also sees the change to empty.
            value.setText("");
        });
    }

    /**
     * Add space
     */
    public void addSpace()
    {
        Space view = new Space(getContext());
        this.vGrid.addView(view);
        GridLayout.LayoutParams params = (GridLayout.LayoutParams) view.getLayoutParams();
        // The spacer uses the grid_3 height and spans two columns starting at column 0, so it
        // takes a full row between groups of items.
        params.height = getResources().getDimensionPixelSize(R.dimen.grid_3);
        params.columnSpec = GridLayout.spec(0, 2);
        view.setLayoutParams(params);
    }

}
