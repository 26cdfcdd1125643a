/*
 * Wraps an AddRemoveOperationHelper so that adding or deleting a recording of a program goes
 * through one object bound to a view. The constructor sets up the helper's dialog and removal
 * texts and registers this object as the helper's callback. add and remove store the target
 * program, then start the helper. The overridden onAddOperation and onRemoveOperation tell the
 * optional outer callback, send the matching API request through the ApiService from SL, and
 * report each outcome as a Snackbar on the view. Success and failure of a request are passed on to
 * the outer callback as operation end or cancel.
 */
package cz.alrino.android.tvprogram.helpers;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

import cz.alrino.android.fw.DebugLog;
import cz.alrino.android.smartexecutor.AbstractApiService;
import cz.alrino.android.smartexecutor.ApiService;
import cz.alrino.android.smartexecutor.CallApiListener;
import cz.alrino.android.smartexecutor.exception.ApiException;
import cz.alrino.android.smartexecutor.request.parent.Request;
import cz.alrino.android.smartexecutor.request.parent.Response;
import cz.alrino.android.tvprogram.R;
import cz.alrino.android.tvprogram.api.RecordingAddRequest;
import cz.alrino.android.tvprogram.api.RecordingDelRequest;
import cz.alrino.android.tvprogram.core.ProjectApp;
import cz.alrino.android.tvprogram.model.ErrorResponse;
import cz.alrino.android.tvprogram.model.IProgramBase;

import eu.inmite.android.fw.SL;

/**
 * High level recording operation wrapper.
 */
public class RecordingOperation extends AddRemoveOperationHelper.IAddRemoveCallback {

    /**
     * Created once per instance, bound to the same view, and tagged with R.id.op_recording as its
     * operation id.
     */
    private final AddRemoveOperationHelper mRecHelper;
    /**
     * Target of the next API request. add and remove set it before starting the helper, because
     * the callbacks read it when they build the request.
     */
    private IProgramBase mProgramInfo;
    private final int mOperationId = R.id.op_recording;
    private final View mView;
    /**
     * Optional outer listener. Every use is null-checked, so it may stay unset.
     */
    private AddRemoveOperationHelper.IAddRemoveCallback mOperationCallback;

    /**
     * String resource ids for the success Snackbars. A remove text of 0 means no message after a
     * successful delete, while the add text is shown without any check.
     */
    private int mAddSuccessText;
    private int mRemoveSuccessText;

    /**
     * By default, a successful add shows recording_planned and a successful delete shows nothing.
     */
    public RecordingOperation(View view) {
        mView = view;
        mRecHelper = new AddRemoveOperationHelper(mView.getContext(), mView, mOperationId);
        mRecHelper.setDialogTexts(R.string.recording_mode, R.string.recording_mode_desc, R.string.recording_mode_once, R.string.recording_mode_repeat);
        mRecHelper.setRemoveText(R.string.recording_deleted);
        mRecHelper.addOperationCallback(this);
        setTexts(R.string.recording_planned);
    }

    /**
     * Leaves the remove text at 0, so a successful deletion stays silent.
     */
    public void setTexts(int addSuccess) {
        setTexts(addSuccess, 0);
    }

    public void setTexts(int addSuccess, int removeSuccess) {
        mAddSuccessText = addSuccess;
        mRemoveSuccessText = removeSuccess;
    }

    public void setCallBack(AddRemoveOperationHelper.IAddRemoveCallback callback) {
        this.mOperationCallback = callback;
    }

    /**
     * The program must be stored before the helper is started, because the add callback builds its
     * request from mProgramInfo.
     */
    public void add(IProgramBase programInfo, int recType) {
        mProgramInfo = programInfo;
        mRecHelper.add(recType);
    }

    /**
     * Unlike add, this calls forceFinish on the helper before starting the removal.
     */
    public void remove(IProgramBase programInfo) {
        mProgramInfo = programInfo;
        mRecHelper.forceFinish();
        mRecHelper.remove();
    }

    public void forceFinish() {
        mRecHelper.forceFinish();
    }


    @Override
    protected void onAddOperation(final int recMode, int requestCode) {
        // Only recMode 2 sends true as the request flag; any other mode sends false. The outer
        // callback always gets R.id.op_recording, not requestCode.
        DebugLog.d("RecordingOperationListener.onAddOperation(" + recMode + ")");
        // The outer callback hears about the operation before the request is sent, so it is told
        // even when the request later fails. It gets R.id.op_recording, not requestCode.
        if (mOperationCallback != null) {
            mOperationCallback.onAddOperation(recMode, R.id.op_recording);
        }
        // Volam API
        SL.get(ApiService.class).callApi(new RecordingAddRequest(mProgramInfo, recMode == 2), new CallApiListener<Void, Void>() {
            // After a successful add, the Snackbar's duration is computed from the text length,
            // and the end is reported with mOperationId.
            @Override
            public void onApiCallResponse(Void result) {
                // Zobrazim hlasku okna o uspesnem pridani
                displaySnackBar(mAddSuccessText);
                if (mOperationCallback != null) {
                    mOperationCallback.onOperationEnd(mOperationId);
                }
            }

            // Uses the error's own user message when it has one, otherwise the generic
            // error_operation_failed string.
            @Override
            public void onApiCallRequestError(ApiException error) {
                // Zobrazim chybu
                displaySnackBar((error.getUserMessage() != null) ? error.getUserMessage() : ProjectApp.getInstance().getString(R.string.error_operation_failed));
            }

            // Connection errors show the service's user message unchanged.
            @Override
            public void onApiCallConnectionError(AbstractApiService.Error error) {
                displaySnackBar(error.getUserMessage());
            }

            // A failed call is reported to the outer callback as a cancellation of the recording
            // operation.
            @Override
            public void onFail(Request<Void, Void> request, Response<Void> response) {
                if (mOperationCallback != null) {
                    mOperationCallback.onCancelOperation(mOperationId);
                }
            }
        });
    }

    @Override
    protected void onRemoveOperation(int requestCode) {
        DebugLog.d("RecordingOperationListener.onRemoveOperation");
        if (mOperationCallback != null) {
            // As with add, the outer callback receives R.id.op_recording instead of the helper's
            // requestCode.
            mOperationCallback.onRemoveOperation(R.id.op_recording);
        }
        // Volam API
        SL.get(ApiService.class).callApi(new RecordingDelRequest(mProgramInfo), new CallApiListener<ErrorResponse, Void>() {
            @Override
            public void onApiCallResponse(ErrorResponse result) {
                // A zero id means no remove text was configured. When one is set, it uses the
                // fixed LENGTH_LONG instead of a computed duration.
                if (mRemoveSuccessText != 0) {
                    displaySnackBar(mRemoveSuccessText, Snackbar.LENGTH_LONG);
                }
                if (mOperationCallback != null) {
                    mOperationCallback.onOperationEnd(mOperationId);
                }
            }

            @Override
            public void onApiCallRequestError(ApiException error) {
                // Runs the listener's base handling first, then shows the message or the generic
                // fallback.
                super.onApiCallRequestError(error);
                // Zobrazim chybu
                displaySnackBar((error.getUserMessage() != null) ? error.getUserMessage() : ProjectApp.getInstance().getString(R.string.error_operation_failed));
            }

            @Override
            public void onApiCallConnectionError(AbstractApiService.Error error) {
                displaySnackBar(error.getUserMessage());
            }

            @Override
            public void onFail(Request<ErrorResponse, Void> request, Response<ErrorResponse> response) {
                super.onFail(request, response);
                if (mOperationCallback != null) {
                    mOperationCallback.onCancelOperation(mOperationId);
                }
            }
        });
    }

    /**
     * Left empty because the end of an operation is reported from the API success handlers, not
     * from the helper.
     */
    @Override
    protected void onOperationEnd(int operationId) {

    }

    /**
     * Cancelling in the helper is forwarded with the helper's own operation id.
     */
    @Override
    protected void onCancelOperation(int operationId) {
        DebugLog.d("RecordingOperationListener.onCancelOperation");
        if (mOperationCallback != null) {
            mOperationCallback.onCancelOperation(operationId);
        }
    }

    private void displaySnackBar(CharSequence message, int len) {
        Snackbar
                .make(mView, message, len)
                .show();
    }

    /**
     * Duration comes from getTimeForReadMessage, so longer texts stay on screen longer.
     */
    private void displaySnackBar(CharSequence message) {
        Snackbar
                .make(mView, message, getTimeForReadMessage(message))
                .show();
    }

    /**
     * Resolves the resource id through the view's context before showing it.
     */
    private void displaySnackBar(int messageResId, int len) {
        displaySnackBar(mView.getContext().getText(messageResId), len);
    }

    private void displaySnackBar(int messageResId) {
        displaySnackBar(mView.getContext().getText(messageResId));
    }

    /**
     * Calculate length in ms for read message.
     *
     * @param message Message
     * @return length in ms
     */
    private int getTimeForReadMessage(CharSequence message) {
        float readPerMinute = 180; // odhad zhruba 180 slov za minutu
        int words = (int) (message.length() / 5f); // odhad ze 5 znaku je jedno slovo
        int readInMinutes = (int) (words / readPerMinute * 60 * 1000); // prevod z minut na ms
        // Word count and time are truncated to int. A 100-character message gives 20 words, and
        // 20/180 of a minute is 6666 ms, for 8166 in total. Messages under 5 characters get
        // exactly 1500.
        return 1500 + (readInMinutes); // Pridam 1.5s na nejake reakce
    }

}
