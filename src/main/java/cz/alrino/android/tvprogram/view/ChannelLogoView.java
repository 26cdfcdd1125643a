/*
 * Shows a channel logo with a channel number overlaid on it. The child views are bound after
 * inflation, and the number starts hidden. The label's text also serves as the stored number.
 * setChannelNumber compares against getChannelNumber, which parses that text back, and skips the
 * update when the value is unchanged.
 */
package cz.alrino.android.tvprogram.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import cz.alrino.android.tvprogram.R;

public class ChannelLogoView extends FrameLayout
{

    @BindView(R.id.vChannelIcon)
    ImageView vChannelIcon;

    @BindView(R.id.vChannelNumber)
    TextView vChannelNumber;

    public ChannelLogoView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        ButterKnife.bind(this);
        this.vChannelNumber.setVisibility(INVISIBLE);
    }


    public ImageView getChannelImageView()
    {
        return this.vChannelIcon;
    }

    public void setImageBitmap(Bitmap bitmap)
    {
        this.vChannelIcon.setImageBitmap(bitmap);
    }

    @SuppressLint("SetTextI18n")
    public void setChannelNumber(int number)
    {
        if (number != getChannelNumber())
        {
            // Zero or a negative number is still written as text but keeps the label invisible, so
            // getChannelNumber then returns that value, for example 0, not -1.
            this.vChannelNumber.setVisibility((number > 0) ? VISIBLE : INVISIBLE);
            this.vChannelNumber.setText(String.valueOf(number));
        }
    }

    public int getChannelNumber()
    {
        String s = this.vChannelNumber.getText().toString();
        if (TextUtils.isEmpty(s))
        {
            // Empty text reads as -1, so calling setChannelNumber(-1) on such a view changes
            // nothing.
            return -1;
        }
        else
        {
            return Integer.parseInt(s);
        }
    }
}
