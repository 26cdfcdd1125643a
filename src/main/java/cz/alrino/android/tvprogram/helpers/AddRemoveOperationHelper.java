/*
 * Runs add and remove actions for one request code and reports their outcome to the registered
 * callbacks. Adding with mode 3 opens a dialog: the positive (repeat) button reports mode 2, the
 * negative (once) button reports mode 1, and cancelling reports a cancel; other modes are reported
 * at once. Removing shows an undo snackbar for 4 seconds and reports the removal when it is
 * dismissed, unless undo was tapped or forceFinish already reported it. setDialogTexts and
 * setRemoveText must supply the resource ids before the dialog or snackbar is shown.
 */
package cz.alrino.android.tvprogram.helpers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.snackbar.Snackbar;

import cz.alrino.android.fw.DebugLog;
import cz.alrino.android.tvprogram.R;

import java.util.LinkedHashSet;
import java.util.Set;

public class AddRemoveOperationHelper implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener  {

    private final Context mContext;
    private final View mView;
    /**
     * Passed to every callback so a listener can tell which helper an event came from.
     */
    private final int mRequestCode;

    private Snackbar mSnackBar;
    /**
     * Set by undo or forceFinish and read by the snackbar's dismiss callback; displaySnackBar
     * resets it for each new snackbar.
     */
    private boolean mOperationCancelled;

    private int mDialogTextTitle;
    private int mDialogTextMsg;
    private int mDialogBtnRepeat;
    private int mDialogBtnOnce;
    private int mRemoveText;

    /**
     * The callback methods are empty by default, so a subclass overrides only the events it needs.
     */
    public abstract static class IAddRemoveCallback {
        protected void onOperationEnd(int code) {}

        protected void onAddOperation(int mode, int code) {}
        protected void onCancelOperation(int code) {}
        protected void onRemoveOperation(int code) {}
    }
    /**
     * The LinkedHashSet ignores a second registration of the same callback and notifies callbacks
     * in the order they were added.
     */
    private Set<IAddRemoveCallback> mOperationCallbacks = new LinkedHashSet<>();

    public AddRemoveOperationHelper(Context context, View view, int requestCode) {
        mContext = context;
        mView = view;
        mRequestCode = requestCode;
    }

    public void addOperationCallback(IAddRemoveCallback callback) {
        mOperationCallbacks.add(callback);
    }
    /**
     * Takes string resource ids: repeatR labels the positive button and onceR the negative one,
     * which decides the mode each button reports.
     */
    public void setDialogTexts(int titleR, int dialogTextR, int onceR, int repeatR) {
        mDialogTextTitle = titleR;
        mDialogTextMsg = dialogTextR;
        mDialogBtnOnce = onceR;
        mDialogBtnRepeat = repeatR;
    }
    public void setRemoveText(int removeR) {
        mRemoveText = removeR;
    }

    public void add(int mode) {
        // mode 3 lets the user choose between a single and a repeated recording
        if (mode == 3) {
            showdialog();
        } else {
            notifyAddOperation(mode);
        }
    }
    /**
     * The removal is not reported here; it is reported when the snackbar closes without undo.
     */
    public void remove() {
        displaySnackBar();
    }

    /**
     * Commits a pending removal immediately and dismisses its snackbar, so its undo is gone. The
     * cancelled flag stops the dismiss callback from reporting the removal a second time.
     */
    public void forceFinish() {
        if (mSnackBar!=null && mSnackBar.isShownOrQueued()) {
            DebugLog.d("AddRemoveOperationHelper.forceFinish()");
            mOperationCancelled = true;
            notifyRemoveOperation();
            mSnackBar.dismiss();
        }
    }

    public void showdialog() {
        new AlertDialog.Builder(mContext)
                .setTitle(mDialogTextTitle)
                .setMessage(mDialogTextMsg)
                .setPositiveButton(mDialogBtnRepeat, this)
                .setNegativeButton(mDialogBtnOnce, this)
                .setOnCancelListener(this)
                .setCancelable(true)
                .show();
    }

    @SuppressLint("WrongConstant")
    public void displaySnackBar() {
        // Cleared so an undo on an earlier snackbar does not suppress this removal.
        mOperationCancelled = false;
        // The LENGTH_LONG duration is overridden by setDuration below.
        mSnackBar = Snackbar.make(mView, mRemoveText, Snackbar.LENGTH_LONG);
        // Tapping the action also dismisses the snackbar, so the flag is set first and the dismiss
        // callback then skips the removal report.
        mSnackBar.setAction(R.string.undo_deleted, view -> {
            mOperationCancelled = true;
            notifyCancelOperation();
        });

        mSnackBar.addCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                DebugLog.d("AddRemoveOperationHelper.displaySnackBar() - dismiss callback " + snackbar.hashCode());
                // Any dismissal that was not flagged reports the removal, whether by timeout,
                // swipe, a replacing snackbar or a direct dismiss call.
                if (!mOperationCancelled) {
                    notifyRemoveOperation();
                }
            }

            @Override
            public void onShown(Snackbar snackbar) {
                DebugLog.d("AddRemoveOperationHelper.displaySnackBar() - onShow callback " + snackbar.hashCode());
            }
        });
        // custom duration in milliseconds
        mSnackBar.setDuration(4000);
        mSnackBar.show();
    }

    private void notifyAddOperation(int mode) {
        for (IAddRemoveCallback callback : mOperationCallbacks) {
            callback.onAddOperation(mode, mRequestCode);
        }
    }
    private void notifyRemoveOperation() {
        for (IAddRemoveCallback callback : mOperationCallbacks) {
            callback.onRemoveOperation(mRequestCode);
        }
    }
    private void notifyCancelOperation() {
        for (IAddRemoveCallback callback : mOperationCallbacks) {
            callback.onCancelOperation(mRequestCode);
        }
    }


    @Override
    public void onClick(DialogInterface dialog, int id) {
        // The ids are compared in two separate ifs; a neutral button or any other id reports
        // nothing.
        if(id == DialogInterface.BUTTON_POSITIVE) {
            notifyAddOperation(2);
        }
        if(id == DialogInterface.BUTTON_NEGATIVE) {
            notifyAddOperation(1);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Reached when the dialog is cancelled, such as by the back key or a tap outside it, since
        // setCancelable(true) allows this; button clicks arrive in onClick instead.
        notifyCancelOperation();
    }
}
