/*
 * Checks the programme grid of GridActvity against a StubServer with the JVM's default time zone
 * set to Europe/Prague, and also checks ScrollGrid and ProgressStatusView on their own. It holds
 * waitFor, the polling helper the channel test imports: it idles the main looper, asks a Supplier,
 * and retries every 50 ms up to 400 times, about 20 seconds, until the result is non-null. The
 * grid tests find cells by view type and text with child, then compare their pixel positions with
 * the raster width and the header sizes.
 */
package cz.alrino.android.tvprogram.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.Parcelable;
import android.text.format.Time;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewAnimator;

import java.util.TimeZone;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import cz.alrino.android.tvprogram.host.HostRunner;

import cz.alrino.android.tvprogram.R;
import cz.alrino.android.tvprogram.activity.GridActvity;
import cz.alrino.android.tvprogram.activity.ProgramDetailActivity;
import cz.alrino.android.tvprogram.core.Config;
import cz.alrino.android.tvprogram.core.Core;
import cz.alrino.android.tvprogram.core.DateTimeUtil;
import cz.alrino.android.tvprogram.stubserver.StubServer;
import cz.alrino.android.tvprogram.view.ProgramGridView;

import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.view.ProgressStatusView;
import eu.inmite.android.fw.view.scrollgrid.ScrollGrid;

/**
 * The grid: the favourite channels' programmes from the server stand-in as cells under their
 * hours, a cell opening its programme.
 */
@RunWith(HostRunner.class)
public class GridFragmentTest {
	private StubServer mServer;
	private TimeZone mTimeZone;

	@Before
	public void setUp() throws Exception {
		// the stand-in plans its days in Prague time
		mTimeZone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Prague"));
		mServer = new StubServer();
		mServer.start();
		SL.get(Config.class).setServerUrl(mServer.baseUrl());
	}

	@After
	public void tearDown() {
		mServer.stop();
		TimeZone.setDefault(mTimeZone);
	}

	/**
	 * Returns the first non-null result. A yes-or-no check is written as cond ? true : null,
	 * because returning false would end the wait.
	 */
	static <T> T waitFor(Supplier<T> found) throws InterruptedException {
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			T t = found.get();
			if (t != null) return t;
			Thread.sleep(50);
		}
		// fail throws an AssertionError, so the null return is never reached.
		fail("timed out");
		return null;
	}

	/**
	 * Looks only at the grid's direct children. A child matches if it is an instance of type and
	 * its view with id shows exactly text. The null result makes waitFor try again.
	 */
	private static View child(ScrollGrid grid, Class<?> type, int id, String text) {
		for (int i = 0; i < grid.getChildCount(); i++) {
			View v = grid.getChildAt(i);
			TextView t = v.findViewById(id);
			if (type.isInstance(v) && t != null && text.contentEquals(t.getText())) return v;
		}
		return null;
	}

	private static Time noonToday() {
		Time noon = DateTimeUtil.getDate(0);
		noon.hour = 12;
		// normalize(true) recomputes the fields after hour is set to 12 and ignores DST, so
		// toMillis gives noon of day 0 in the default zone.
		noon.normalize(true);
		return noon;
	}

	/** The grid as the app opens it at the given time. */
	private static GridActvity open(Time start) {
		Activity from = Robolectric.setupActivity(Activity.class);
		// Launches through GridActvity.call, so the built activity gets the same intent the app
		// would send for group 0 and this start time.
		GridActvity.call(from, 0, start);
		return Robolectric.buildActivity(GridActvity.class, shadowOf(from).getNextStartedActivity()).setup().get();
	}

	@Test
	public void favouriteChannelsProgrammesAreCellsUnderTheirHoursAndOpenTheirDetail() throws Exception {
		Time noon = noonToday();
		GridActvity activity = open(noon);
		ScrollGrid grid = activity.findViewById(R.id.grid);

		// the first favourite's (Jednička) programme from 12:00 to 13:00: under the 12:00 header,
		// an hour (30 columns) wide, in the first row
		View cell = waitFor(() -> child(grid, ProgramGridView.class, R.id.program_name, "Zprávy ve 12"));
		View hour = child(grid, View.class, R.id.title, DateTimeUtil.formatTime(noon));
		// A one-hour programme spans 30 rasters, so one raster column is two minutes. The next
		// programme, one hour later, starts 30 rasters further right.
		int raster = (int) grid.getRasterWidth();
		assertEquals(hour.getLeft(), cell.getLeft());
		assertEquals(30 * raster, cell.getWidth());
		// The first row starts just below the hour headers, so its top equals the header height.
		assertEquals(hour.getHeight(), cell.getTop());
		assertEquals(30 * raster, child(grid, ProgramGridView.class, R.id.program_name, "Cesta do hor").getLeft() - cell.getLeft());

		cell.performClick();
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(ProgramDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(1, detail.getIntExtra("channel", 0));
		// The detail is identified by channel 1 and the programme's start in milliseconds.
		assertEquals(noon.toMillis(true), detail.getLongExtra("start", 0));
	}

	// headers that scroll with the grid: a scroll within the same raster column and row needs no new layout
	@Test
	public void scrollWithinOneRasterNeedsNoLayout() {
		ScrollGrid grid = new ScrollGrid(RuntimeEnvironment.getApplication(), null);
		grid.setHeaderFixedPosition(false);
		// Header 50 and raster 100 in a 400 by 400 view. Scrolling from y 190 to 180 stays in
		// raster row 1 with or without the 50-pixel header offset: 190/100 and 180/100 are both 1,
		// and so are 140/100 and 130/100.
		grid.setHeaderSize(50, 50);
		grid.setRasterSize(100, 100);
		grid.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		grid.layout(0, 0, 400, 400);
		grid.scrollTo(0, 190);
		// Laying out again after the first scroll means isLayoutRequested can only come from the
		// second scroll.
		grid.layout(0, 0, 400, 400);
		grid.scrollTo(0, 180);
		assertFalse(grid.isLayoutRequested());
	}

	// the empty grid's progress has a transparent background, which it keeps through a rotation
	@Test
	public void transparentProgressKeepsItsBackgroundWhenRestored() {
		Context context = RuntimeEnvironment.getApplication();
		ProgressStatusView progress = (ProgressStatusView) LayoutInflater.from(context).inflate(R.layout.view_progress, null);
		progress.showProgress("Loading", true);
		SparseArray<Parcelable> state = new SparseArray<>();
		// The state is saved from one inflated view and restored into a fresh one, as on rotation.
		// The fresh view's content must keep the transparent colour set by showProgress with true.
		progress.saveHierarchyState(state);
		ProgressStatusView restored = (ProgressStatusView) LayoutInflater.from(context).inflate(R.layout.view_progress, null);
		restored.restoreHierarchyState(state);
		assertEquals(context.getColor(R.color.progress_bg_transparent), ((ColorDrawable) restored.findViewById(R.id.vProgressContent).getBackground()).getColor());
	}

	@Test
	public void aGridLeftEmptyLoadsOnRefresh() throws Exception {
		// The channels are imported first, so that only the programme download depends on the
		// server.
		Core.getInstance(RuntimeEnvironment.getApplication()).getDataProvider().initialChannelImport();
		// A server that was started and then stopped leaves a base URL with nothing listening, so
		// today's download fails.
		StubServer unreachable = new StubServer();
		unreachable.start();
		unreachable.stop();
		SL.get(Config.class).setServerUrl(unreachable.baseUrl());
		GridActvity activity = open(noonToday());
		GridFragment fragment = (GridFragment) activity.getCurrentFragment();
		// today's download fails: the grid shows its error
		waitFor(() -> ((ViewAnimator) fragment.requireView().findViewById(R.id.vProgressMessageSwitcher)).getDisplayedChild() == 2 ? true : null);

		// Config points at the working server again, and refresh must reload a grid that was left
		// in its error state.
		SL.get(Config.class).setServerUrl(mServer.baseUrl());
		fragment.refresh();
		waitFor(() -> child(activity.findViewById(R.id.grid), ProgramGridView.class, R.id.program_name, "Zprávy ve 12"));
	}
}
