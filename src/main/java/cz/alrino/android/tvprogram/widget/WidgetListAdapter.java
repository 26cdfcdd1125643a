/*
 * Supplies one row per favourite channel to a home-screen widget list, showing the program now on
 * air and the next one. onCreate loads the channel array and creates an empty per-channel program
 * cache. onDataSetChanged reloads only the channels, and getViewAt fills a row from the cache,
 * refreshing a channel's entry from the database when its first program is no longer playing. Each
 * row gets fill-in intents that the list's click template uses to launch the detail or list
 * screen, and an extra on the binding intent switches the colours to the dark variant.
 */
package cz.alrino.android.tvprogram.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import androidx.collection.SparseArrayCompat;

import cz.alrino.android.fw.DebugLog;
import cz.alrino.android.tvprogram.R;
import cz.alrino.android.tvprogram.activity.ProgramDetailActivity;
import cz.alrino.android.tvprogram.activity.ProgramListActivity;
import cz.alrino.android.tvprogram.core.Constants;
import cz.alrino.android.tvprogram.core.Core;
import cz.alrino.android.tvprogram.core.DateTimeUtil;
import cz.alrino.android.tvprogram.dao.DbHelper;
import cz.alrino.android.tvprogram.model.Channel;
import cz.alrino.android.tvprogram.model.Program;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class WidgetListAdapter implements RemoteViewsService.RemoteViewsFactory {

	private Context mContext;
	private Channel[] mChannels;
	/**
	 * Programs keyed by channel id, as returned by getCurrentProgramsForChannel; entry 0 is shown
	 * as the current program and entry 1 as the next.
	 */
	private SparseArrayCompat<Program[]> mChannelPrograms;
	private DbHelper mDb;
	private final boolean isDarkWidget;

	public WidgetListAdapter(Context context, Intent intent) {
		mContext = context;
		// Defaults to the light colours when the extra is missing.
		isDarkWidget = intent.getBooleanExtra("EXTRA_WIDGET_DARK", false);
	}

	@Override
	public void onCreate() {
		mDb = Core.getInstance(mContext).getDbHelper();
		
		mChannels = mDb.getFavoriteChannelsAsObjects();
		mChannelPrograms = new SparseArrayCompat<>();
	}

	@Override
	public void onDestroy() {
		mChannels = null;
	}

	@Override
	public int getCount() {
		return mChannels.length;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public RemoteViews getViewAt(final int position) {
		// The row is returned even when the channel array is null or filling throws part way, so
		// the list gets a view for every position, showing the layout's defaults for whatever was
		// not set.
		final RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.widget_item);

		if (mChannels != null) {
			try {
				final String imgUrl = Core.getInstance().getConfig().getChannelIconUrl() + mChannels[position].getImage();

				// The logo is loaded synchronously, since the row must be complete when it is
				// returned.
				rv.setImageViewBitmap(R.id.imgLogo, Core.getInstance().getChannelImageLoader().getBitmapSynchronously(imgUrl));

				final int channelNumber = mChannels[position].getRealChannelNumber();
				rv.setTextViewText(R.id.txtChannelNo, Integer.toString(channelNumber));
				// Channel numbers of zero or below are hidden but keep their space, because
				// INVISIBLE is used rather than GONE.
				rv.setViewVisibility(R.id.txtChannelNo, channelNumber > 0 ? View.VISIBLE : View.INVISIBLE);

				Program[] programs = mChannelPrograms.get(mChannels[position].getId());
				// Cached programs are reused while their first entry is still playing. A missing,
				// empty or ended entry triggers a database query whose result replaces the cache
				// entry, so a channel with no programs is queried again on every call.
				if (programs == null || programs.length == 0 || !programs[0].isPlaying()) {
					programs = mDb.getCurrentProgramsForChannel(mChannels[position]);
					mChannelPrograms.put(mChannels[position].getId(), programs);
				}

				final float widgetFontScale;
				final int configIndex = Core.getInstance().getConfig().getFontScaleWidgetIndex();
				final float systemFontScale = mContext.getResources().getConfiguration().fontScale;
				// An index of -1 or below means no widget-specific setting, so the system scale is
				// used and the ratio below is 1.
				if(configIndex > -1) widgetFontScale = Constants.FONT_SCALE_FACTORS[configIndex]; 
				else widgetFontScale = systemFontScale;
				// The size is scaled by widgetFontScale divided by systemFontScale: a 30 px
				// dimension with system scale 1.0 and factor 1.2 becomes 36 px, while with no
				// override the ratio is 1 and it stays 30 px.
				final float scaledTextSize = mContext.getResources().getDimension(R.dimen.font_medium) * widgetFontScale / systemFontScale;
				rv.setTextViewTextSize(R.id.txtProgramName, TypedValue.COMPLEX_UNIT_PX, scaledTextSize);
				rv.setTextViewTextSize(R.id.txtProgramTime, TypedValue.COMPLEX_UNIT_PX, scaledTextSize);
				rv.setTextViewTextSize(R.id.txtNextProgramName, TypedValue.COMPLEX_UNIT_PX, scaledTextSize);
				rv.setTextViewTextSize(R.id.txtNextProgramTime, TypedValue.COMPLEX_UNIT_PX, scaledTextSize);
				
				// Colours are set by setter name through RemoteViews, because the layout is
				// inflated in the host process; light rows keep the layout's own colours.
				if(isDarkWidget) {
					rv.setInt(R.id.layout, "setBackgroundColor",
							mContext.getResources().getColor(R.color.background_floating_material_dark));
					
					rv.setInt(R.id.txtProgramName, "setTextColor",
							mContext.getResources().getColor(R.color.primary_text_default_material_dark));
					rv.setInt(R.id.txtNextProgramName, "setTextColor",
							mContext.getResources().getColor(R.color.secondary_text_default_material_dark));
					rv.setInt(R.id.txtNextProgramTime, "setTextColor",
							mContext.getResources().getColor(R.color.secondary_text_default_material_dark));
				}
				
				if (programs.length > 0) {
					rv.setTextViewText(R.id.txtProgramName, programs[0].getName());
					rv.setInt(R.id.imgProgramTypeColor, "setBackgroundColor", programs[0].getType().getColor());
					rv.setViewVisibility(R.id.imgFavoriteStar, programs[0].isFavorite() ? View.VISIBLE : View.GONE);
					rv.setTextViewText(R.id.txtProgramTime, DateTimeUtil.formatTime(programs[0].getStartInMillis()));
					// The bar's maximum is 100, so getProgress is taken as a percentage and
					// truncated to an int.
					rv.setProgressBar(R.id.seekBarProgress, 100, (int) programs[0].getProgress(), false);

					// When this area is tapped, the fill-in intent is merged into the pending
					// intent template that the provider sets on the list, so its extras reach the
					// launched activity.
					Intent intent = ProgramDetailActivity.getProgramDetailActivityIntent(mContext, programs[0]);
					intent.putExtra("targetActivityClass", ProgramDetailActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					rv.setOnClickFillInIntent(R.id.layoutCurrentProgram, intent);
				}
				else {
					// With no programs, the texts and the progress bar are cleared, and the
					// current-program area gets no click intent.
					rv.setTextViewText(R.id.txtProgramName, "");
					rv.setTextViewText(R.id.txtProgramTime, "");
					rv.setProgressBar(R.id.seekBarProgress, 100, 0, false);
				}

				// A second entry, when present, is shown as the next program.
				if (programs.length > 1) {
					rv.setTextViewText(R.id.txtNextProgramName, programs[1].getName());
					rv.setInt(R.id.imgNextProgramTypeColor, "setBackgroundColor", programs[1].getType().getColor());
					rv.setViewVisibility(R.id.imgNextProgramFavoriteStar, programs[1].isFavorite() ? View.VISIBLE : View.GONE);
					rv.setTextViewText(R.id.txtNextProgramTime, DateTimeUtil.formatTime(programs[1].getStartInMillis()));

					Intent intent = ProgramDetailActivity.getProgramDetailActivityIntent(mContext, programs[1]);
					intent.putExtra("targetActivityClass", ProgramDetailActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					rv.setOnClickFillInIntent(R.id.layoutNextProgram, intent);
				}
				else {
					rv.setTextViewText(R.id.txtNextProgramName, "");
					rv.setTextViewText(R.id.txtNextProgramTime, "");
				}

				// Tapping the channel area opens that channel's program list at the current
				// program's start, or at the present time when the channel has no programs.
				Intent intent = ProgramListActivity.getCallIntent(mContext, mChannels[position].getId(), 0,
						programs.length > 0 ? programs[0].getStartInMillis() : System.currentTimeMillis());
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intent.putExtra("targetActivityClass", ProgramListActivity.class);
				rv.setOnClickFillInIntent(R.id.layoutChannel, intent);
			}
			catch (Throwable e) {
				// Any failure, such as a position past the end after the array was reloaded, is
				// only logged. mChannels is checked again because onDestroy sets it to null.
				if (mChannels != null) {
					DebugLog.wtf("WidgetListAdapter.getViewAt(" + position + ") out of size size:" + mChannels.length, e);
				}
				else {
					DebugLog.wtf("WidgetListAdapter.getViewAt(" + position + ") out of size size", e);
				}
			}
		}
		return rv;
	}

	@Override
	public void onDataSetChanged() {
		// Only the channel list is reloaded. Cached programs for channels that remain are kept
		// until their first entry stops playing.
		mChannels = mDb.getFavoriteChannelsAsObjects();
	}

	@Override
	public long getItemId(int position) {
		// Ids are the row positions, which hasStableIds declares stable.
		return position;
	}

	@Override
	public RemoteViews getLoadingView() {
		// Null makes the host show its default loading view.
		return null;
	}

	@Override
	public int getViewTypeCount() {
		// Every row uses the widget_item layout.
		return 1;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}
}
