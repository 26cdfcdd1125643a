/*
 * Shows one program type as a selectable row, with a name, a color swatch and a checkbox. setType
 * remembers the enum for getProgramType and paints the swatch in its color. The checked state
 * lives only in the checkbox. The setters need onFinishInflate to have looked up the child views
 * first.
 */
package cz.alrino.android.tvprogram.view;

import android.content.Context;
import android.graphics.drawable.PaintDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.alrino.android.tvprogram.R;
import cz.alrino.android.tvprogram.model.ProgramTypeEnum;

public class ProgramTypeView extends LinearLayout {

	private TextView vName;
	private View     vProgramType;
	private CheckBox vCheckBox;

	/**
	 * This is null until setType is called.
	 */
	private ProgramTypeEnum mType;

	public ProgramTypeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		vName = (TextView) findViewById(R.id.program_name);
		vProgramType = findViewById(R.id.program_type);
		vCheckBox = (CheckBox) findViewById(R.id.program_type_cb);
	}

	public String getName() {
		return vName.getText().toString();
	}

	public void setName(String name) {
		this.vName.setText(name);
	}

	public void setType(ProgramTypeEnum type) {
		mType = type;
		// Each call builds a new drawable from the enum's color.
		PaintDrawable pd = new PaintDrawable(type.getColor());
		vProgramType.setBackgroundDrawable(pd);
	}

	public ProgramTypeEnum getProgramType() {
		return mType;
	}

	public void setChecked(boolean checked) {
		vCheckBox.setChecked(checked);
	}

	public boolean isChecked() {
		return vCheckBox.isChecked();
	}
}
