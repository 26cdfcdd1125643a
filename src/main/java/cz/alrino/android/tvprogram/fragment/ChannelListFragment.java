/*
 * Shows the channels of one group, chosen by the "country" and "title" arguments, through the
 * shared DataProvider bound to this fragment's list. The "fav" group uses a drag-sortable layout
 * and its own hints. Every other group counts favorites in the background to decide the search
 * item and which hint to show. While started, the fragment listens for channel number changes and
 * reloads the list. Search text changes reload it with the typed filter.
 */
package cz.alrino.android.tvprogram.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import cz.alrino.android.fw.DebugLog;
import cz.alrino.android.tvprogram.R;
import cz.alrino.android.tvprogram.core.Config;
import cz.alrino.android.tvprogram.core.Core;
import cz.alrino.android.tvprogram.core.Hint;
import cz.alrino.android.tvprogram.dao.DataProvider;
import cz.alrino.android.tvprogram.dao.DbHelper;
import cz.alrino.android.tvprogram.events.ChannelNumberChanged;
import cz.alrino.android.tvprogram.helpers.LepsiTVPlayerSupport;
import cz.alrino.android.tvprogram.service.EventBus;
import cz.alrino.android.tvprogram.service.HintService;
import cz.alrino.android.tvprogram.view.HintView;

import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.helper.AHelper;
import eu.inmite.android.fw.helper.BaseAsyncTask;

import org.greenrobot.eventbus.Subscribe;

public class ChannelListFragment extends ProjectBaseFragment implements SearchView.OnQueryTextListener {

	/**
	 * This argument holds the group code; the values "fav" and "rec" select the favorites and the
	 * playable-and-recordable groups.
	 */
	private static String ARG_COUNTRY_CODE = "country";

	@BindView(R.id.vList)
	ListView vList;
    @BindView(R.id.vHint)
	HintView vHint;

	private DataProvider mDataProvider;
	private Core mCore;
	private long mFavChannelsCount;

    public static ChannelListFragment getInstance(String country, String title) {
        Bundle bundle = getFragmentBundle(country, title);

        ChannelListFragment fragment = new ChannelListFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * ChannelGroupListFragment also builds its arguments through this method. The title stored
     * here is what getChannelsGroupName returns for the action bar and analytics.
     */
    static Bundle getFragmentBundle(String country, String title) {
        Bundle bundle = new Bundle();
        bundle.putString(ARG_COUNTRY_CODE, country);
        bundle.putString("title", title);
        return bundle;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		mCore = Core.getInstance();
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The sortable layout must provide a DragSortListView under the vList id, because
		// onViewCreated casts vList to that type for the favorites group.
		if (isFavChannelsGroup()) {
            return createView(R.layout.fragment_sortable_list_with_hint);
        } else {
		    return createView(R.layout.fragment_channel_list_with_hint);
        }
	}

	private boolean isFavChannelsGroup() {
        return "fav".equals(getArguments().getString(ARG_COUNTRY_CODE));
    }

    private boolean isPlayableAndRecordableGroup() {
        return "rec".equals(getArguments().getString(ARG_COUNTRY_CODE));
    }

    @SuppressLint("StaticFieldLeak")
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ButterKnife.bind(this, view);
		final String groupName = getResources().getString(R.string.channels_group_title, getChannelsGroupName());

		getProjectActivity().getSupportActionBar().setTitle(groupName);
        getProjectActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		vList.setItemsCanFocus(true);

		mDataProvider = mCore.getDataProvider();
		// The data provider must be set before loadData, and also before onEvent or
		// onQueryTextChange can run, since all three call it.
		mDataProvider.setTargetListView(vList);
		loadData();

		if (!isFavChannelsGroup()) {
			// The favorites count is read off the main thread. onPostExecute then refreshes the
			// menu and picks a hint once the count is known.
			new BaseAsyncTask() {
				@Override
				public void doInBackground() {
					mFavChannelsCount = Core.getInstance().getDbHelper().getFavChannelsCount();
				}

				@Override
				public void onPostExecute() {
				    // The task can finish after the fragment is detached, and in that case no menu
				    // or hint is touched.
				    if (!isAdded() || getActivity() == null) {
				        return;
                    }

					getProjectActivity().supportInvalidateOptionsMenu();

					// The sign-in hint applies only to the "rec" group when the user is not signed
					// in. Every other case falls back to the add-favorites hint.
					if (isPlayableAndRecordableGroup() && !mCore.getConfig().isUserSignedIn()) {
						displayHintForPlayableAndRecordableChannels();
                    } else {
						displayHintForNonFavoriteChannels();
					}
				}
			}.start();
		} else {
			initDragSortListView((DragSortListView) vList);

			// odstranynni neplatnych zaznamu oblibenych tv
			mCore.getDbHelper().checkFavChannelsIntegrity();
            displayHintForFavoriteChannels();
		}
	}

    @Override
    public void onStart() {
        super.onStart();
        // Registration lasts from onStart until the matching unregister in onStop, so channel
        // number events reload the list only while the fragment is started.
        SL.get(EventBus.class).register(this);
    }

    @Subscribe
    public void onEvent(ChannelNumberChanged evt) {
	    loadData();
    }

	private void loadData() {
		// A null filter shows the whole group.
		mDataProvider.showChannels(this, getArguments().getString(ARG_COUNTRY_CODE), null);
	}

	private void displayHintForNonFavoriteChannels() {
		HintService hintService = SL.get(HintService.class);
		if (hintService.isHintShowable(Hint.CHANNEL_LIST)) {
			vHint.setVisibility(View.VISIBLE);
			vHint.setMessage(R.string.help_add_fav_channel);
			vHint.setEventListener(new HintView.EventListener() {
				@Override
				public void onDismissButtonClicked() {
					SL.get(HintService.class).setHintShowed(Hint.CHANNEL_LIST);
				}

				@Override
				public void onActionButtonClicked() {
				}
			});
		}
	}

	/**
	 * This hint also has an action button that opens the HOME screen through LepsiTVPlayerSupport.
	 * Its other hints handle only dismissal.
	 */
	private void displayHintForPlayableAndRecordableChannels() {
        HintService hintService = SL.get(HintService.class);
        if (hintService.isHintShowable(Hint.CHANNEL_LIST_PLAYABLE_RECORDABLE)) {
            vHint.setVisibility(View.VISIBLE);
            vHint.setMessage(getString(R.string.help_fav_channel_lepsitv, getString(R.string.tvprovider)));
            vHint.setActionButtonText(R.string.register_or_login);
            vHint.setEventListener(new HintView.EventListener() {
                @Override
                public void onDismissButtonClicked() {
                    SL.get(HintService.class).setHintShowed(Hint.CHANNEL_LIST_PLAYABLE_RECORDABLE);
                }

                @Override
                public void onActionButtonClicked() {
                    LepsiTVPlayerSupport.INSTANCE.openActivityByType(requireActivity(), LepsiTVPlayerSupport.Type.HOME);
                }
            });
        }
    }

	/**
	 * The custom-number hint takes priority when channel numbers are shown and that hint is still
	 * showable. Otherwise the custom-order hint is shown if it has not been dismissed. For
	 * example, with numbers hidden, only the custom-order hint can appear.
	 */
	private void displayHintForFavoriteChannels() {
		HintService hintService = SL.get(HintService.class);
        if (SL.get(Config.class).isChannelNumberShown() &&
                hintService.isHintShowable(Hint.CHANNEL_LIST_FAVORITE_CHANGE_CUSTOM_NUMBER)) {
			vHint.setVisibility(View.VISIBLE);
			vHint.setMessage(R.string.help_fav_channels_custom_numbers);
			vHint.setEventListener(new HintView.EventListener() {
				@Override
				public void onDismissButtonClicked() {
					SL.get(HintService.class).setHintShowed(Hint.CHANNEL_LIST_FAVORITE_CHANGE_CUSTOM_NUMBER);
				}

				@Override
				public void onActionButtonClicked() {
				}
			});
		} else if (hintService.isHintShowable(Hint.CHANNEL_LIST_FAVORITE_CCUSTOM_ORDER)) {
			vHint.setVisibility(View.VISIBLE);
			vHint.setMessage(R.string.help_fav_channels_custom_order);
			vHint.setEventListener(new HintView.EventListener() {
				@Override
				public void onDismissButtonClicked() {
					SL.get(HintService.class).setHintShowed(Hint.CHANNEL_LIST_FAVORITE_CCUSTOM_ORDER);
				}

				@Override
				public void onActionButtonClicked() {
				}
			});
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	private void initDragSortListView(DragSortListView lv) {
		DragSortController dragSortController = buildController(lv);
		lv.setFloatViewManager(dragSortController);
		lv.setOnTouchListener(dragSortController);
		lv.setDragEnabled(true);
	}

	/**
	 * Dragging starts on touch down on the dragClickableView handle. Removal is disabled, so the
	 * controller only reorders.
	 */
	public DragSortController buildController(DragSortListView dslv) {
		DragSortControllerFixed controller = new DragSortControllerFixed(dslv);
		controller.setDragHandleId(R.id.dragClickableView);
		controller.setRemoveEnabled(false);
		controller.setSortEnabled(true);
		controller.setDragInitMode(DragSortController.ON_DOWN);
		controller.setRemoveMode(DragSortController.FLING_REMOVE);
		controller.setBackgroundColor(getResources().getColor(R.color.transparent));
		return controller;
	}

	@Override
	public void onResume() {
		super.onResume();
        // The group code and the title both feed analytics each time the fragment resumes.
        AHelper.sendEvent("click", "ChannelList/Tab", getArguments().getString(ARG_COUNTRY_CODE), null);
        AHelper.sendView("/ChannelList" + getChannelsGroupName());
	}

	private String getChannelsGroupName() {
	    return getArguments().getString("title");
    }

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.channels_list_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // mFavChannelsCount is set only by the non-favorites task, so in the "fav" group it stays
        // 0 and search remains hidden.
        menu.findItem(R.id.search).setVisible(mFavChannelsCount > 0);
        menu.findItem(R.id.menu_sort_channels).setVisible(isFavChannelsGroup());

        Config config = SL.get(Config.class);
        // Sort-by-number appears only when channel numbers are shown and the number mode is not
        // "favs".
        menu.findItem(R.id.menu_sort_channels_by_number)
                .setVisible(config.isChannelNumberShown() && !((config.getChannelNumberMode())).equals("favs"));
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both sort items rewrite the stored favorites order and then reload the list so the new
		// order shows.
		if (R.id.menu_sort_channels_by_name == item.getItemId()) {
			Core.getInstance().getDbHelper().sortFavoriteChannels(DbHelper.SortChannelsType.BY_NAME);
			loadData();
			return true;
		} else if (R.id.menu_sort_channels_by_number == item.getItemId()) {
			Core.getInstance().getDbHelper().sortFavoriteChannels(DbHelper.SortChannelsType.BY_NUMBER);
			loadData();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
    public void onStop() {
        super.onStop();
        SL.get(EventBus.class).unregister(this);
    }

    @Override
	public void onDestroyView() {
		super.onDestroyView();
		// This releases the data provider that onViewCreated bound to this fragment's list.
		mDataProvider.destroy();
	}

	/**
	 * Fix for DragSortController.onScroll crash
	 */
	class DragSortControllerFixed extends DragSortController {

		public DragSortControllerFixed(DragSortListView dslv) {
			super(dslv);
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// Any exception from the library's scroll handling is logged. Returning false then
			// reports the scroll as unhandled instead of letting the exception propagate.
			try {
				return super.onScroll(e1, e2, distanceX, distanceY);
			} catch (Exception e) {
				DebugLog.wtf("DragSortController.onScroll failed", e);
				return false;
			}
		}
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Each keystroke reloads the group filtered by the current text, and returning true marks
		// the change as handled.
		mDataProvider.showChannels(this, getArguments().getString(ARG_COUNTRY_CODE), newText, false);
		return true;
	}
}
