/*
 * A loading overlay that covers a screen's content with a centred spinner and message, a thin top
 * progress bar, or an error. Callers start with showProgress or showProgressTop and end with
 * showError or hideAll. showError shows the error inside the overlay when the full overlay is
 * active, or as a Snackbar when only the top bar runs. Visibility changes go through showAnim,
 * show and hideAnim, the first and last fading views over 300 ms. One shared Handler carries every
 * delayed step, and hideAll and showNoContentError cancel them all together.
 */
package eu.inmite.android.fw.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewAnimator;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.snackbar.Snackbar;

import cz.alrino.android.fw.DebugLog;
import cz.alrino.android.tvprogram.R;
import cz.alrino.android.util.AndroidExtensionsKt;

public class ProgressStatusView extends FrameLayout {

	/**
	 * Child indexes in vProgressMessageSwitcher: 0 is the progress message page and 2 is the error
	 * page.
	 */
	private static int VIEW_MESSAGE = 0;
	private static int VIEW_ERROR = 2;

	@BindView(R.id.vProgressContent)    ViewGroup vProgressContent;
	@BindView(R.id.vProgressBarCenter)  ProgressBar vProgressBarCenter;
	@BindView(R.id.vProgressTop)        ProgressBar vProgressTop;
	@BindView(R.id.vProgressMessage)    TextView vProgressMessage;
	@BindView(R.id.vProgressErrorMessage)    TextView vProgressErrorMessage;
	@BindView(R.id.vProgressMessageSwitcher)    ViewAnimator vProgressMessageSwitcher;

	/**
	 * True while the full content overlay is showing; it stops showProgress from restarting and
	 * decides which path showError takes.
	 */
	private boolean mActive = false;
	/**
	 * Tracked from attach and detach, so the timed auto-hide in showNoContentError runs only while
	 * the view is in a window.
	 */
	private boolean mAttached;
	private boolean mTopProgressActive;
	/**
	 * When true, showNoContentError adds click-to-dismiss and a timed auto-hide, and onKeyUp
	 * swallows the back key; showProgress and hideAll reset it to false.
	 */
	private boolean mActiveBlockingWithContent;
	private boolean mTransparentBackground;
	/**
	 * Last error text shown; showError compares against it so the same Snackbar text is not posted
	 * twice in a row, and each new progress call clears it.
	 */
	private CharSequence mLastDisplayedError;
	/**
	 * Single Handler for every delayed step, so removeCallbacksAndMessages(null) cancels all
	 * pending steps at once.
	 */
	private Handler mHandler = new Handler();
	private int mProgressErrorCode;
	/**
	 * Resource id of the opaque overlay background; onFinishInflate replaces it with the theme's
	 * colorBackground, and setContentBackground can change it.
	 */
	private int mFragmentBgColorRsId = R.color.progress_bg_opaque;

	public ProgressStatusView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	@Override protected void onFinishInflate() {
		super.onFinishInflate();
		// Binds the annotated child fields before any code below touches them.
		ButterKnife.bind(this, this);

		mFragmentBgColorRsId = AndroidExtensionsKt.getResourceIdFromAttr(getContext(), android.R.attr.colorBackground, new TypedValue(), true);

		// In the layout editor the views stay as inflated and the runtime setup below is skipped.
		if (isInEditMode()) {
			return;
		}
		vProgressMessage = findViewById(R.id.vProgressMessage);

		// Both progress areas start GONE, so nothing shows until a show call.
		vProgressContent.setVisibility(View.GONE);
		vProgressTop.setVisibility(View.GONE);

		// A failure to load the top bar's drawable is only logged, so inflation still completes.
		try {
            vProgressTop.setIndeterminateDrawable(getContext().getResources().getDrawable(R.drawable.ptr_progress_indeterminate_horizontal_holo));
        } catch (Exception e) {
            DebugLog.wtf("ProgressStatusView.onFinishInflate()");
        }
	}



	@Override protected void onDetachedFromWindow() {
		mAttached = false;
		super.onDetachedFromWindow();
	}

	@Override protected void onAttachedToWindow() {
		mAttached = true;
		super.onAttachedToWindow();
	}

	public void showProgress() {
		showProgress(null);
	}

	/**
	 * true shows only the thin top bar and leaves the content uncovered; false shows the full
	 * overlay with no message.
	 */
	public void showProgress(boolean topProgressOnly) {
		if (topProgressOnly) {
			showProgressTop();
		} else {
			showProgress(null);
		}
	}

	public void showProgress(final CharSequence pMessage) {
		showProgress(pMessage, false);
	}

    /**
     * Text and the message page are updated even when already active, so repeated calls only
     * change the text; only a call while inactive resets state, sets the background and shows the
     * overlay.
     */
    public void showProgress(final CharSequence pMessage, boolean transparentBackground) {
        DebugLog.v("ProgressStatusView.showProgress(" + pMessage + "), mActive: " + mActive);
        vProgressMessage.setText(pMessage);
        vProgressMessageSwitcher.setDisplayedChild(VIEW_MESSAGE);
        if (mActive) {
            return;
        }
        mActive = true;
        mLastDisplayedError = null;
        setBackground(transparentBackground);
        mActiveBlockingWithContent = false;

        // The overlay appears at once without a fade, so content is covered immediately, while the
        // spinner and message stay invisible for now.
        show(vProgressContent);
        vProgressMessage.setVisibility(View.INVISIBLE);
        vProgressBarCenter.setVisibility(View.INVISIBLE);

        // show progress after small delay to prevent glissing effect if content loads instantly (from cache)
        mHandler.postDelayed(new Runnable() {
            // Runs 500 ms later; if hideAll or showNoContentError clears the Handler first, the
            // spinner and message never appear.
            @Override public void run() {
                DebugLog.v("ProgressStatusView.showProgress() - display progress");
                showAnim(vProgressBarCenter);
                showAnim(vProgressMessage);
            }
        }, 500);
    }

	public void showProgressTop() {
		DebugLog.v("ProgressStatusView.showProgressTop() - " + getContext());
		// The last error is cleared, so the next showError can post a Snackbar even if its text
		// matches the previous one.
		mTopProgressActive = true;
		mLastDisplayedError = null;
		showAnim(vProgressTop);
	}

	/**
	 * With the full overlay active, it hides the top bar and shows the error in the overlay. With
	 * only the top bar active, it hides everything and, 300 ms later, shows a Snackbar unless that
	 * text was the last error shown. With neither active, it only logs.
	 */
	public void showError(final CharSequence errorMessage, final int pErrorCode) {
		DebugLog.v("ProgressStatusView.showError(" + errorMessage + "), mActive:" + mActive +
				   ", mActiveBlockingWithContent:" + mActiveBlockingWithContent);
		if (mActive) {
			hideTopProgress();
			showNoContentError(errorMessage, pErrorCode);
			mLastDisplayedError = errorMessage;
		} else {
			if (mTopProgressActive) {
				hideAll();
				if (!errorMessage.equals(mLastDisplayedError)) {
					mHandler.postDelayed(new Runnable() {
						@Override public void run() {
							// Checked again after the delay because another showError may have
							// shown the same text in the meantime.
							if (!errorMessage.equals(mLastDisplayedError)) {

								DebugLog.v(
										"ProgressStatusView.showError(" + errorMessage + ") - crouton");
								mLastDisplayedError = errorMessage;
								Snackbar.make(ProgressStatusView.this, errorMessage, Snackbar.LENGTH_LONG).show();
							}
						}
					}, 300);
				}
            } else {
                DebugLog.wtf(
                        "ProgressStatusView.showError(" + errorMessage + ") without existing progress");
            }
		}
	}

	/**
	 * Cancels every pending delayed step, including the 500 ms spinner reveal. After 10 ms it
	 * switches to the error page, fades out the spinner while keeping its space, and fades in the
	 * error text.
	 */
	public void showNoContentError(final CharSequence error, int pErrorCode) {
		mProgressErrorCode = pErrorCode;
		DebugLog.v("ProgressStatusView.showNoContentError(" + error + "," + pErrorCode + ")");
		mHandler.removeCallbacksAndMessages(null);
		mHandler.postDelayed(new Runnable() {
			@Override public void run() {
				DebugLog.v("ProgressStatusView.showNoContentError() - after delay");
				vProgressMessageSwitcher.setDisplayedChild(VIEW_ERROR);
				vProgressErrorMessage.setText(error);
				hideAnim(vProgressBarCenter, false);

				showAnim(vProgressErrorMessage);

				// In blocking mode a click dismisses the error, and it also hides itself after 100
				// ms per character; for example, a 30-character message stays for 3000 ms.
				if (mActiveBlockingWithContent) {
					mHandler.removeCallbacksAndMessages(null);
					setOnClickListener(new OnClickListener() {
						@Override public void onClick(View v) {
							// The listener removes itself, so one tap dismisses only once.
							v.setOnClickListener(null);
							hideAll();
						}
					});
					// Focus lets onKeyUp receive the back key.
					requestFocus();
					// clear progress after error text will be visible for a while
					mHandler.postDelayed(new Runnable() {
						@Override public void run() {
							if (mAttached) {
								hideAll();
							}
						}
					}, vProgressErrorMessage.getText().length() * 100);
				}
			}
		}, 10);
	}

	/**
	 * Stores the choice for state saving and sets the overlay background and both text styles to
	 * match; it also resets the switcher to the message page.
	 */
	private void setBackground(final boolean pTransparentBackground) {
		mTransparentBackground = pTransparentBackground;
		if (pTransparentBackground) {
			vProgressContent.setBackgroundResource(R.color.progress_bg_transparent);
			vProgressMessage.setTextAppearance(getContext(), R.style.TextAppearanceProgress_TransparentBg);
			vProgressErrorMessage.setTextAppearance(getContext(), R.style.TextAppearanceProgress_TransparentBg);
		} else {
			// Read here, so a setContentBackground call takes effect only at the next opaque
			// setBackground.
			vProgressContent.setBackgroundResource(mFragmentBgColorRsId);
			vProgressMessage.setTextAppearance(getContext(), R.style.TextAppearanceProgress_OpaqueBg);
			vProgressErrorMessage.setTextAppearance(getContext(), R.style.TextAppearanceProgress_OpaqueBg);
		}
		vProgressMessageSwitcher.setDisplayedChild(VIEW_MESSAGE);
	}

	/**
	 * Pending steps are cancelled first so no delayed reveal or error can reappear after hiding.
	 * The overlay fades to GONE, its spinner and message fade to INVISIBLE, then the top bar
	 * hides. When nothing is shown, the call only resets focus, clickability and blocking mode.
	 */
	public void hideAll() {
		DebugLog.v("ProgressStatusView.hideAll() - mActive:" + mActive);
		mHandler.removeCallbacksAndMessages(null);
		clearFocus();
		setFocusableInTouchMode(false);
		setClickable(false);
		if (mActive) {
			mActive = false;
			hideAnim(vProgressContent, true);
			hideAnim(vProgressMessage, false);
			hideAnim(vProgressBarCenter, false);
		}
		hideTopProgress();
		mActiveBlockingWithContent = false;
	}

	public void hideTopProgress() {
		DebugLog.v("ProgressStatusView.hideTopProgress() " + mTopProgressActive);
		if (mTopProgressActive) {
			mTopProgressActive = false;
			hideAnim(vProgressTop, true);
		}
	}

	@Override protected Parcelable onSaveInstanceState() {
		// Wraps the superclass state in a Bundle with both flags, both texts, the error code, the
		// background mode and the displayed switcher page.
		final Bundle result = new Bundle();
		result.putParcelable("instanceState", super.onSaveInstanceState());
		result.putBoolean("active", mActive);
		result.putBoolean("topProgressActive", mTopProgressActive);
		result.putString("message", vProgressMessage.getText().toString());
		result.putString("errorMessage", vProgressErrorMessage.getText().toString());
		result.putInt("errorCode", mProgressErrorCode);
		result.putBoolean("transparentBackground", mTransparentBackground);
		result.putInt("type", vProgressMessageSwitcher.getDisplayedChild());
		return result;
	}

	/**
	 * Restores visibilities directly without animation. setBackground resets the page to message,
	 * so the saved page is set after it, and an active error is replayed through
	 * showNoContentError.
	 */
	@Override protected void onRestoreInstanceState(Parcelable state) {
		if (state instanceof Bundle) {
			DebugLog.v("ProgressStatusView.onRestoreInstanceState()");
			final Bundle savedState = (Bundle) state;
			mActive = savedState.getBoolean("active");
			mTopProgressActive = savedState.getBoolean("topProgressActive");
			vProgressMessage.setText(savedState.getString("message"));
			vProgressErrorMessage.setText(savedState.getString("errorMessage"));
			vProgressContent.setVisibility(mActive ? View.VISIBLE : View.GONE);
			vProgressTop.setVisibility(mTopProgressActive ? View.VISIBLE : View.GONE);
			boolean transparentBackground = savedState.getBoolean("transparentBackground");
			setBackground(transparentBackground);
			vProgressMessageSwitcher.setDisplayedChild(savedState.getInt("type"));
			if (mActive && savedState.getInt("type") == VIEW_ERROR) {
				showNoContentError(savedState.getString("errorMessage"), savedState.getInt("errorCode"
				));
			}
			// The superclass state is unwrapped from the Bundle under the same key
			// onSaveInstanceState used.
			super.onRestoreInstanceState(savedState.getParcelable("instanceState"));
			return;
		}
		super.onRestoreInstanceState(state);
	}

	@Override public boolean onKeyUp(int keyCode, KeyEvent event) {
		// back key is swallowed while blocking; it only dismisses a displayed error
		if (keyCode == KeyEvent.KEYCODE_BACK && mActiveBlockingWithContent) {
			if (vProgressMessageSwitcher.getDisplayedChild() == VIEW_ERROR) {
				hideAll();
            }
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Cancels any running animation, then fades the view from 0 to 1 over 300 ms unless it is
	 * already VISIBLE; visibility is set when the animation starts so the fade can be seen.
	 */
	private void showAnim(final View pView) {
		DebugLog.v("ProgressStatusView.showAnim(" + pView.getTag() + ")");
		final Animation existingAnimation = pView.getAnimation();
		if (existingAnimation != null) {
			existingAnimation.cancel();
			existingAnimation.reset();
		}
		if (pView.getVisibility() == View.VISIBLE) {
			DebugLog.v("ProgressStatusView.showAnim(" + pView.getTag() + ") - STOP - " + pView.getVisibility());
			return;
		}

		final AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
		anim.setDuration(300);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override public void onAnimationStart(final Animation pAnimation) {
				pView.setVisibility(View.VISIBLE);
			}

			@Override public void onAnimationEnd(final Animation pAnimation) {
				DebugLog.v("ProgressStatusView.showAnim(" + pView.getTag() + ") - onAnimationEnd()");
				pView.postInvalidate();
			}

			@Override public void onAnimationRepeat(final Animation pAnimation) {
			}
		});
		pView.startAnimation(anim);
	}

	/**
	 * Like showAnim, but sets VISIBLE at once with no fade.
	 */
	private void show(final View pView) {
		DebugLog.v("ProgressStatusView.show(" + pView.getTag() + ")");
		final Animation existingAnimation = pView.getAnimation();
		if (existingAnimation != null) {
			existingAnimation.cancel();
			existingAnimation.reset();
		}
		pView.setVisibility(View.VISIBLE);

	}


	/**
	 * pRemove chooses GONE, which frees layout space, or INVISIBLE, which keeps it, once the
	 * fade-out ends.
	 */
	private void hideAnim(final View pView, final boolean pRemove) {
		DebugLog.v("ProgressStatusView.hideAnim(" + pView.getTag() + ")");

		final Animation existingAnimation = pView.getAnimation();

		if (existingAnimation != null) {
			DebugLog.v("ProgressStatusView.hideAnim(" + pView.getTag() + ") - stop existing animation - alpha: " + pView.getAlpha());
			existingAnimation.cancel();
			// If the view's alpha property is above 0 after cancelling, it is set VISIBLE so the
			// fade-out below still runs.
			if (pView.getAlpha() > 0) {
				pView.setVisibility(VISIBLE);
			}
		}

		// Views already INVISIBLE or GONE are left as they are.
		if (pView.getVisibility() != View.VISIBLE) {
			DebugLog.v("ProgressStatusView.hideAnim(" + pView.getTag() + ") - STOP - " + pView.getVisibility()
			);
			return;
		}
		// The fade starts from the view's current alpha property rather than from 1.
		final AlphaAnimation anim = new AlphaAnimation(pView.getAlpha(), 0.0f);
		anim.setDuration(300);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override public void onAnimationStart(final Animation pAnimation) {
				DebugLog.v("ProgressStatusView.hideAnim(" + pView.getTag() + ") - onAnimationStart, alpha: " + pView.getAlpha());
			}

			@Override public void onAnimationEnd(final Animation pAnimation) {
				pView.setVisibility(pRemove ? View.GONE : View.INVISIBLE);
				DebugLog.v("ProgressStatusView.hideAnim(" + pView.getTag() + ") - onAnimationEnd()");
			}

			@Override public void onAnimationRepeat(final Animation pAnimation) {
			}
		});
		pView.startAnimation(anim);
	}

	/**
	 * Takes effect at the next opaque setBackground, which comes from a fresh showProgress or a
	 * state restore.
	 */
	public void setContentBackground(int colorResId) {
		mFragmentBgColorRsId = colorResId;
	}
}
