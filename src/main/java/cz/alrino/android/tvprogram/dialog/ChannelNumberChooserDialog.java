/*
 * Shows one channel's numbers from each provider and lets the user type a custom number. call()
 * puts the channel id into the fragment arguments. onCreateDialog loads the Channel by that id and
 * fills the view through setupView. Typing updates mCustomChannelNumber and the logo preview. OK
 * saves that value to the database and to the channel, reloads the program list and posts
 * ChannelNumberChanged.
 */
package cz.alrino.android.tvprogram.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import cz.alrino.android.tvprogram.R;
import cz.alrino.android.tvprogram.activity.ProgramListActivity;
import cz.alrino.android.tvprogram.core.Config;
import cz.alrino.android.tvprogram.core.Core;
import cz.alrino.android.tvprogram.events.ChannelNumberChanged;
import cz.alrino.android.tvprogram.model.Channel;
import cz.alrino.android.tvprogram.service.EventBus;
import cz.alrino.android.tvprogram.view.ChannelLogoView;
import cz.alrino.android.tvprogram.view.ChannelNumbersMapView;

import eu.inmite.android.fw.SL;

public class ChannelNumberChooserDialog extends DialogFragment {

    /**
     * Fragment arguments are kept when the framework recreates the fragment, and getChannelId
     * reads the id back from them.
     */
    public static void call(FragmentManager fragmentManager, Integer channelId) {
        Bundle args = new Bundle();
        args.putInt("channelId", channelId);

        ChannelNumberChooserDialog dialog = new ChannelNumberChooserDialog();
        dialog.setArguments(args);
        dialog.show(fragmentManager, "channelNumber");
    }


    @BindView(R.id.vChannelLogoView) ChannelLogoView vChannelLogoView;
    @BindView(R.id.vChannelNumbersMapView) ChannelNumbersMapView vChannelNumbersMapView;

    Channel mChannel;
    /**
     * Last value parsed from the custom-number field; it is 0 while the field is empty, and it is
     * what OK saves.
     */
    private int mCustomChannelNumber;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // This must run before setupView and before OK can fire, since both use mChannel. If no
        // channel is found, setupView adds no rows.
        mChannel = Core.getInstance().getDbHelper().getChannel(getChannelId());

        final View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_channel_number, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setView(view)
                .setTitle(R.string.channel_numbers_custom_title)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // The database and mChannel are updated before the reload and the event are
                    // triggered.
                    Core.getInstance().getDbHelper().setChannelCustomNumber(mChannel.getId(), mCustomChannelNumber);
                    mChannel.setNumber(mCustomChannelNumber);

                    ProgramListActivity.forceReloadProgram();
                    SL.get(EventBus.class).postSticky(new ChannelNumberChanged(mChannel.getId()));
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setCancelable(true);

        setupView(view);

        Dialog dialog = builder.create();

        if (dialog.getWindow() != null) {
            // Opens the soft keyboard when the dialog appears, for typing into the custom-number
            // field.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        return dialog;
    }

    private void setupView(View view) {
        // The @BindView fields used below stay null until this bind fills them from view.
        ButterKnife.bind(this, view);
        String  channelNumberMissing = getString(R.string.channel_numbers_none);
        Config  config               = SL.get(Config.class);
        String  channelNumberMode    = SL.get(Config.class).getChannelNumberMode();

        if (mChannel != null) {
            Core.getInstance().getChannelImageLoader().displayImageByChannelId(mChannel.getId(), vChannelLogoView, true);

            String[] channelNumberProviders = config.getChannelNumberProviders();
            for (int i = 0; i < channelNumberProviders.length; i++) {
                // A numeric mode marks the provider row at that index, e.g. mode "1" marks the
                // second row.
                final boolean isSelected = TextUtils.isDigitsOnly(channelNumberMode) && i == Integer.parseInt(channelNumberMode);
                vChannelNumbersMapView.addItem(getString(R.string.pref_channel_numbers_provider, channelNumberProviders[i]), mChannel.getChannelNumberByProvider(i) != null ? String.valueOf(mChannel.getChannelNumberByProvider(i)) : channelNumberMissing, isSelected);
            }

            // Fav.
            if (mChannel.getFavorite() > 0) {
                // This row is added only for favorite channels (getFavorite() > 0), shows that
                // value, and is marked when the mode is "favs".
                final boolean isSelected = "favs".equals(channelNumberMode);
                vChannelNumbersMapView.addItem(getString(R.string.pref_channel_numbers_provider, getString(R.string.channel_numbers_by_fav_channels_order)), mChannel.getFavorite(), isSelected);
            }

            vChannelNumbersMapView.addSpace();
            // The current number is prefilled only when it is positive, so 0 gives an empty field.
            vChannelNumbersMapView.addEditableItem(getString(R.string.channel_numbers_custom), mChannel.getNumber() > 0 ? String.valueOf(mChannel.getNumber()) : "", getTextWatcherForCustomNumber());
        }
    }

    private TextWatcher getTextWatcherForCustomNumber() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                final String newNumberText = s.toString();
                // Clearing the field sets 0, while typing "12" sets 12.
                mCustomChannelNumber = TextUtils.isEmpty(newNumberText) ? 0 : Integer.parseInt(newNumberText);
                vChannelLogoView.setChannelNumber(mChannel.getRealChannelNumber(mCustomChannelNumber));
            }
        };
    }



    private int getChannelId() {
        // Reads the id stored by call(); Bundle.getInt returns 0 if the key is absent.
        return getArguments().getInt("channelId");
    }
}
