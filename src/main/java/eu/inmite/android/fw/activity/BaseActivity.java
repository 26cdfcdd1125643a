package eu.inmite.android.fw.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {

	/**
	 * Turns an activity intent into fragment arguments: its extras, plus its data URI under
	 * "_uri".
	 */
	public static Bundle intentToFragmentArguments(Intent intent) {
		final Bundle arguments = new Bundle();
		if (intent == null) {
			return arguments;
		}
		final Uri data = intent.getData();
		if (data != null) {
			arguments.putParcelable("_uri", data);
		}
		final Bundle extras = intent.getExtras();
		if (extras != null) {
			arguments.putAll(extras);
		}
		return arguments;
	}
}
