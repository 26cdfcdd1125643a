package cz.alrino.android.tvprogram.view;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Touch listener that lets the user swipe a view sideways off the screen: a swipe past half of its
 * width slides it out and reports it to the callbacks; a shorter one brings it back.
 */
public class SwipeDismissTouchListener implements View.OnTouchListener {

    private final View mView;
    private final Object mToken;
    private final DismissCallbacks mCallbacks;
    private final int mSlop;
    private float mDownX;
    private boolean mSwiping;

    public SwipeDismissTouchListener(View view, Object token, DismissCallbacks callbacks) {
        mView = view;
        mToken = token;
        mCallbacks = callbacks;
        mSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        float deltaX = event.getRawX() - mDownX;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getRawX();
                mSwiping = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                if (!mSwiping && Math.abs(deltaX) > mSlop && mCallbacks.canDismiss(mToken)) {
                    mSwiping = true;
                    mView.getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (mSwiping) {
                    mView.setTranslationX(deltaX);
                    mView.setAlpha(Math.max(0f, 1f - Math.abs(deltaX) / mView.getWidth()));
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!mSwiping) {
                    return false;
                }
                mSwiping = false;
                if (event.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(deltaX) > mView.getWidth() / 2) {
                    mView.animate().translationX(Math.signum(deltaX) * mView.getWidth()).alpha(0f)
                            .withEndAction(() -> mCallbacks.onDismiss(mView, mToken));
                } else {
                    mView.animate().translationX(0f).alpha(1f);
                }
                return true;
        }
        return false;
    }

    public interface DismissCallbacks {
        boolean canDismiss(Object token);

        void onDismiss(View view, Object token);
    }
}
