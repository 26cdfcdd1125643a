/*
 * Shows a small overlay hint with a message and up to two buttons, configured from XML attributes
 * and optionally changed later through setters. The constructor reads the hintMessage,
 * hintDismissText and hintActionText attributes into fields and inflates the layout into this
 * view; onFinishInflate then binds the child views and copies those fields into them. Tapping
 * either button, or swiping the view away, notifies the optional EventListener and then removes
 * the view from its parent. A swipe is reported to the listener as a dismiss-button click.
 */
package cz.alrino.android.tvprogram.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cz.alrino.android.fw.DebugLog;
import cz.alrino.android.tvprogram.R;

/**
 * Small overlay hint view
 */
public class HintView extends FrameLayout {

    /**
     * Hold the attribute texts between the constructor and onFinishInflate, since the child views
     * are not bound until then.
     */
    private String mMessage;
    private String mDismissText;
    private String mActionText;
    /**
     * Optional; when it is null, clicks and swipes only remove the view.
     */
    private EventListener mEventListener;

    @BindView(R.id.txtMessage)
    TextView vTxtMessage;
    @BindView(R.id.btnDismiss)
    Button vBtnDismiss;
    @BindView(R.id.btnAction)
    Button vBtnAction;

    public HintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // load custom XML attributes
        initAttributes(context, attrs);
        // The children are inflated straight into this FrameLayout, so they already exist when
        // onFinishInflate binds them.
        inflate(context);
    }

    /**
     * Values are read by their indices in the HintView styleable array.
     */
    private void initAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HintView, 0, 0);
        if (a != null) {
            try {
                mMessage = a.getString(R.styleable.HintView_hintMessage);
                mDismissText = a.getString(R.styleable.HintView_hintDismissText);
                mActionText = a.getString(R.styleable.HintView_hintActionText);
            } finally {
                // The finally block recycles the TypedArray even if one of the reads throws.
                a.recycle();
            }
        }
    }

    private void inflate(Context context) {
        inflate(context, R.layout.view_hint, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Binding must come before updateViewsWithValues, which uses the bound fields.
        ButterKnife.bind(this);
        updateViewsWithValues();
        setUpSwipeToDismiss();
    }

    private void updateViewsWithValues() {
        vTxtMessage.setText(mMessage);

        vBtnDismiss.setText(mDismissText);
        // An empty or missing attribute hides its button, so a hint can show zero, one or two
        // buttons.
        vBtnDismiss.setVisibility(TextUtils.isEmpty(mDismissText) ? GONE : VISIBLE);

        vBtnAction.setText(mActionText);
        vBtnAction.setVisibility(TextUtils.isEmpty(mActionText) ? GONE : VISIBLE);
    }

    /**
     * The setters write to bound views, so they work only after onFinishInflate has run.
     */
    public void setMessage(int resId) {
        vTxtMessage.setText(resId);
    }

    public void setMessage(CharSequence message) {
        vTxtMessage.setText(message);
    }

    public void setActionButtonText(int resId) {
        vBtnAction.setText(resId);
        vBtnAction.setVisibility(GONE);
        vBtnAction.setVisibility(TextUtils.isEmpty(vBtnAction.getText()) ? GONE : VISIBLE);
    }

    public void setDismissButtonText(int resId) {
        vBtnDismiss.setText(resId);
        vBtnDismiss.setVisibility(TextUtils.isEmpty(vBtnDismiss.getText()) ? GONE : VISIBLE);
    }

    private void setUpSwipeToDismiss() {
        final SwipeDismissTouchListener.DismissCallbacks dismissCallbacks = new SwipeDismissTouchListener.DismissCallbacks() {

            @Override
            public boolean canDismiss(Object token) {
                return true;
            }

            @Override
            public void onDismiss(View view, Object token) {
                // A completed swipe goes through the dismiss-button path: the listener is notified
                // and the view is removed.
                HintView.this.onGotItButtonClicked();
            }
        };
        this.setOnTouchListener(new SwipeDismissTouchListener(HintView.this, null, dismissCallbacks));
    }

    private void dismiss() {
        // If the parent is not a ViewGroup, the view stays where it is and only a warning is
        // logged.
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(HintView.this);
        } else {
            DebugLog.w("HintView.dismiss() - " + getParent() + " is not a ViewGroup!");
        }
    }

    public void setEventListener(EventListener listener) {
        mEventListener = listener;
    }

    @SuppressWarnings("unused")
    @OnClick(R.id.btnDismiss)
    void onGotItButtonClicked() {
        if (mEventListener != null) {
            mEventListener.onDismissButtonClicked();
        }
        // The listener is called before the view is removed, so it still sees the view attached.
        dismiss();
    }

    @SuppressWarnings("unused")
    @OnClick(R.id.btnAction)
    void onTurnOffButtonClicked() {
        if (mEventListener != null) {
            mEventListener.onActionButtonClicked();
        }
        dismiss();
    }


    public interface EventListener {
        void onActionButtonClicked();

        void onDismissButtonClicked();
    }
}
