package cz.alrino.android.util;

import android.content.Context;
import android.content.Intent;
import android.provider.CalendarContract;
import android.util.TypedValue;

import cz.alrino.android.tvprogram.model.Program;

public class AndroidUtil {

	public static int convertDip2Pixels(Context context, int dip) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics()));
	}

	/**
	 * Opens the calendar's new event screen filled with the programme: name, start and end, its
	 * description and the channel as the place.
	 */
	public static void add2Calendar(Context context, Program program) {
		final Intent intent = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)
				.putExtra(CalendarContract.Events.TITLE, program.getName())
				.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, program.getStartInMillis())
				.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, program.getEndInMillis())
				.putExtra(CalendarContract.Events.DESCRIPTION, program.getDesc())
				.putExtra(CalendarContract.Events.EVENT_LOCATION, program.getChannel());
		context.startActivity(intent);
	}
}
