/*
 * Connects HintView's fields and click handlers to the child views found under a source view, and
 * undoes that on unbind. The constructor looks up each required child by id, casts it and stores
 * it in the target. The two buttons get click listeners that call the target's dismiss and action
 * handlers. Both button views are kept in fields so that unbind can clear their listeners.
 */
package cz.alrino.android.tvprogram.view;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cz.alrino.android.tvprogram.R;

public class HintView_ViewBinding implements Unbinder {
    private HintView target;

    private View view2131296364;
    private View view2131296363;

    public HintView_ViewBinding(final HintView target, View source) {
        this.target = target;

        View view;
        // The required-view lookup throws if the id is missing, and the description string names
        // the field in that error.
        target.vTxtMessage = Utils.findRequiredViewAsType(source, R.id.txtMessage, "field 'vTxtMessage'", TextView.class);
        view = Utils.findRequiredView(source, R.id.btnDismiss, "field 'vBtnDismiss' and method 'onGotItButtonClicked'");
        target.vBtnDismiss = Utils.castView(view, R.id.btnDismiss, "field 'vBtnDismiss'", Button.class);
        // The dismiss button is kept so unbind can clear its listener later.
        view2131296363 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onGotItButtonClicked();
            }
        });
        view = Utils.findRequiredView(source, R.id.btnAction, "field 'vBtnAction' and method 'onTurnOffButtonClicked'");
        target.vBtnAction = Utils.castView(view, R.id.btnAction, "field 'vBtnAction'", Button.class);
        view2131296364 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onTurnOffButtonClicked();
            }
        });
    }

    @Override
    public void unbind() {
        HintView target = this.target;
        // A second call throws, because the first call cleared target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.vTxtMessage = null;
        target.vBtnDismiss = null;
        target.vBtnAction = null;

        // Clearing the listeners drops the anonymous classes' references to the target view.
        view2131296363.setOnClickListener(null);
        view2131296363 = null;
        view2131296364.setOnClickListener(null);
        view2131296364 = null;
    }
}
