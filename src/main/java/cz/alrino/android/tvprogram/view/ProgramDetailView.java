/*
 * Fills a program detail screen in three stages: quick data from a list Program, the basic fields
 * of a loaded ProgramDetail, and then people, the recording play button and trailers. init
 * inflates the layout, looks up all child views and clears them. updateUIFinal reuses
 * updateBasicUI(ProgramDetail) and then fills the rest. It also sets mFinalUpdateDone, which makes
 * later calls to the Program overload do nothing, so a late quick update cannot overwrite the full
 * detail. Clicks on the gallery, trailers and recording play button start other activities or go
 * to the IRecordingPlayCallback.
 */
package cz.alrino.android.tvprogram.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.alrino.android.fw.DebugLog;
import cz.alrino.android.tvprogram.R;
import cz.alrino.android.tvprogram.activity.ImageViewerActivity;
import cz.alrino.android.tvprogram.activity.VideoPlayerActivity;
import cz.alrino.android.tvprogram.core.Core;
import cz.alrino.android.tvprogram.core.DateTimeUtil;
import cz.alrino.android.tvprogram.model.Program;
import cz.alrino.android.tvprogram.model.ProgramDetail;
import cz.alrino.android.tvprogram.service.RemoteConfig;
import cz.alrino.android.util.DateTimeUtils;

import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.helper.BaseAsyncTask;
import eu.inmite.android.fw.utils.UIUtils;

import java.util.Date;
import java.util.List;

/**
 * Program detail view
 */
public class ProgramDetailView extends LinearLayout {

    private Context mContext;
    private LinearLayout vLeftPanel;
    private LinearLayout vVideoPanel;

    private TextView mottoV;
    private TextView infoV;
    private TextView directorV;
    private TextView directorTitleV;
    private TextView actorsV;
    private TextView actorsTitleV;
    private TextView nameV;
    private TextView desc_longV;
    private TextView rating;
    private TextView nameVOriginal;
    private TextView playInfoV;
    private TextView vFlags;
    private ImageView bookletImage;
    /**
     * Must be set before the recording play button can be clicked, because its listener calls this
     * without a null check.
     */
    private IRecordingPlayCallback mRecordingPlayCallback;
    /**
     * Holds this view so code in the posted Runnable can reach the fields explicitly.
     */
    private ProgramDetailView self;

    public ProgramDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public void init(Context context) {
        mContext = context;
        self = this;
        this.setOrientation(VERTICAL);

        LayoutInflater inflater = LayoutInflater.from(context);
        addView(inflater.inflate(R.layout.program_detail, null), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        vLeftPanel = (LinearLayout) findViewById(R.id.vLeftInner);
        vVideoPanel = (LinearLayout) findViewById(R.id.vVideoPanel);
        nameV = (TextView) findViewById(R.id.activity_program_detail_name_v);
        nameVOriginal = (TextView) findViewById(R.id.activity_program_detail_name_original_v);
        desc_longV = (TextView) findViewById(R.id.activity_program_detail_desc_long_v);
        mottoV = (TextView) findViewById(R.id.activity_program_detail_motto_v);
        infoV = (TextView) findViewById(R.id.activity_program_detail_info_v);
        vFlags = (TextView) findViewById(R.id.activity_program_detail_flag_v);
        playInfoV = (TextView) findViewById(R.id.activity_program_detail_playinfo_v);
        bookletImage = (ImageView) findViewById(R.id.activity_program_detail_booklet_image);
        rating = (TextView) findViewById(R.id.activity_program_detail_rating_v);
        directorV = (TextView) findViewById(R.id.activity_program_detail_director_v);
        directorTitleV = (TextView) findViewById(R.id.activity_program_detail_director_title_v);
        actorsV = (TextView) findViewById(R.id.activity_program_detail_actors_v);
        actorsTitleV = (TextView) findViewById(R.id.activity_program_detail_actors_title_v);

        // Lets the links built by buildPeoplesList be tapped.
        actorsV.setMovementMethod(LinkMovementMethod.getInstance());
        directorV.setMovementMethod(LinkMovementMethod.getInstance());

        // Starts with the optional rows hidden, so only rows that later receive data become
        // visible.
        reset();
    }

    /**
     * Clears all shown values
     */
    public void reset() {
        nameV.setText("");
        nameVOriginal.setText("");
        nameVOriginal.setVisibility(GONE);
        desc_longV.setText("");
        mottoV.setText("");
        infoV.setText("");
        playInfoV.setText("");
        vFlags.setText("");
        bookletImage.setVisibility(GONE);
        rating.setVisibility(GONE);
        directorV.setText("");
        actorsV.setText("");
        actorsTitleV.setVisibility(GONE);
        directorV.setVisibility(GONE);
        directorTitleV.setVisibility(GONE);
    }

    /**
     * Do initial basic UI update
     */
    public void updateBasicUI(final ProgramDetail model) {
        // Posting to the root view runs the update later on the UI thread's message queue, not
        // during this call.
        getRootView().post(new Runnable() {

            @SuppressLint("StaticFieldLeak")
            @Override
            public void run() {

                self.nameV.setText(model.getName());

                // The original name is shown only when it is present and differs from the
                // localized name.
                if (!TextUtils.isEmpty(model.getNameOriginal()) && !model.getName().equals(model.getNameOriginal())) {
                    self.nameVOriginal.setVisibility(VISIBLE);
                    self.nameVOriginal.setText(model.getNameOriginal());
                } else {
                    self.nameVOriginal.setVisibility(GONE);
                }

                // If either time is missing, the play info keeps its previous text.
                if (model.getStart() != null && model.getEnd() != null) {
                    self.playInfoV.setText(getPlayInfo(model));
                }
                if (model.getFlags().size() > 0) {
                    self.vFlags.setVisibility(VISIBLE);
                    self.vFlags.setText(getFlagInfo(model));
                } else {
                    self.vFlags.setVisibility(GONE);
                }

                if (model.getMotto() != null && !"".equals(model.getMotto())) {
                    self.mottoV.setText(model.getMotto());
                    self.mottoV.setVisibility(VISIBLE);
                } else {
                    self.mottoV.setVisibility(GONE);
                }

                // A non-empty long description replaces the short one, so the short one shows only
                // as a fallback.
                if (!TextUtils.isEmpty(model.getDescShort())) {
                    self.desc_longV.setText(Html.fromHtml(model.getDescShort()));
                }
                if (!TextUtils.isEmpty(model.getDescLong())) {
                    self.desc_longV.setText(Html.fromHtml(model.getDescLong()));
                }

                // Builds a comma-separated info line in which every part ends in ", " and the last
                // two characters are cut off at the end. For example, type "Film", genres Drama
                // and Comedy, and length 90 build "Film, ", then "Film / Drama, Comedy, ", then
                // append "90 <minutes label>, ", and the cut leaves "Film / Drama, Comedy, 90
                // <minutes label>".
                StringBuilder sb = new StringBuilder();
                if (model.getType() != null) {
                    sb.append(model.getType()).append(", ");
                }

                if (model.getGenres().size() > 0) {
                    // When a type was added, its trailing ", " is replaced by " / " so that the
                    // genres read as a subcategory of the type.
                    if (sb.length() > 2) {
                        sb.delete(sb.length() - 2, sb.length());
                        sb.append(" / ");
                    }
                    sb.append(TextUtils.join(", ", model.getGenres())).append(", ");
                }

                if (model.getYear() != null) {
                    sb.append(model.getYear()).append(", ");
                }

                if (model.getCountry() != null) {
                    sb.append(model.getCountry()).append(", ");
                }

                if (model.getLength() != null) {
                    sb.append(model.getLength()).append(" ").append(mContext.getString(R.string.program_minutes)).append(", ");
                }

                if (model.getMinAge() > 0) {
                    sb.append(mContext.getString(R.string.program_min_age, model.getMinAge())).append(", ");
                }

                // With no parts at all, the info text is left unchanged.
                if (sb.length() > 0) {
                    self.infoV.setText(sb.substring(0, sb.length() - 2));
                }

                // image
                if (!TextUtils.isEmpty(model.getBookletUrl())) {
                    Core.getInstance().getImageLoader().displayImage(model.getBookletUrl(), bookletImage);
                    self.bookletImage.setVisibility(VISIBLE);

                    // Only a booklet with a gallery becomes clickable; the first gallery image is
                    // loaded in the background to serve as the viewer's starting bitmap.
                    if (model.getImages().size() > 0) {
                        // set gallery & first image
                        self.bookletImage.setContentDescription(getContext().getString(R.string.program_gallery));
                        self.bookletImage.setOnClickListener(new OnClickListener() {
                            public void onClick(View v) {
                                // open gallery
                                ImageViewerActivity.call((Activity) getContext(), model.getImages().toArray(new String[0]), 0, bookletImage, mFirstImageBitmap);
                            }
                        });

                        // cache first image bitmap
                        new BaseAsyncTask() {
                            @Override
                            public void doInBackground() {
                                // Runs off the UI thread, so a quick click can pass a bitmap that
                                // is still null to the viewer.
                                mFirstImageBitmap = Core.getInstance().getImageLoader().getBitmapSynchronously(model.getImages().get(0));
                            }
                        }.start();
                    }
                }

                // A rating of -1 or less leaves the rating hidden; otherwise it is scaled by 10
                // and rounded, so 7.84 shows as "78%".
                if (model.getRating() > -1) {
                    self.rating.setText(Math.round(model.getRating() * 10) + "%");
                    self.rating.setVisibility(VISIBLE);
                }
            }

        });
    }

    private String getFlagInfo(ProgramDetail model) {
        return TextUtils.join(", ", model.getFlags());
    }

    private String getPlayInfo(ProgramDetail model) {
        return getPlayInfo(model.getStart(), model.getEnd(), model.getChannel());
    }

    private String getPlayInfo(Program model) {
        return getPlayInfo(model.getStart(), model.getEnd(), model.getChannel());
    }

    /**
     * Produces three lines: the weekday and date, the start and end times joined by an en dash,
     * and the channel name.
     */
    private String getPlayInfo(Time start, Time end, String channel) {
        return DateTimeUtil.getDayInWeekName(start) + " " + DateTimeUtils.formatDate(getContext(), start.toMillis(false)) + "\n" +
                DateTimeUtil.formatTime(start) + " \u2013 " + DateTimeUtil.formatTime(end) + "\n" + channel;
    }

    private Bitmap mFirstImageBitmap;
    private boolean mFinalUpdateDone;

    /**
     * Fills the complete detail (people, recording and trailers)
     */
    public void updateUIFinal(final ProgramDetail model) {
        // A finishing activity skips the update, because the code below casts the context to an
        // Activity and may start new ones.
        if (((Activity) getContext()).isFinishing()) {
            return;
        }
        // The basic part is only posted, so it is applied after the people and video sections
        // below.
        updateBasicUI(model);

        if (model.getDirection().size() > 0) {
            directorV.setText(Html.fromHtml(buildPeoplesList(model.getDirection())));
            directorV.setVisibility(VISIBLE);
            directorTitleV.setVisibility(VISIBLE);
        } else {
            directorV.setVisibility(GONE);
            directorTitleV.setVisibility(GONE);
        }

        if (model.getActors().size() > 0) {
            actorsV.setText(Html.fromHtml(buildPeoplesList(model.getActors())));
            actorsV.setVisibility(VISIBLE);
            actorsTitleV.setVisibility(VISIBLE);
        } else {
            actorsV.setVisibility(GONE);
            actorsTitleV.setVisibility(GONE);
        }

        // The panel is cleared first, so calling this again does not duplicate the play or trailer
        // buttons.
        vVideoPanel.removeAllViews();
        // The recording button appears only when the recording can be played and the remote config
        // enables recordings.
        if (model.getRecordingInfo().isPlayable() && SL.get(RemoteConfig.class).isRecordingEnabled()) {

            addPlayButton(mContext.getString(R.string.recording_play), v -> mRecordingPlayCallback.onVideoRecordingPlayClicked());

            // Adds a small line under the button that shows how long the recording stays playable,
            // as a relative time.
            String validTo = mContext.getString(R.string.recording_valid_to, getTimeDiff(model.getRecordingInfo().getPlayableTo()));
            TextView txtv = new TextView(mContext);
            txtv.setText(validTo);
            txtv.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.font_smaller));
            txtv.setPadding(0, 0, 0, UIUtils.getPxFromDpi(mContext, 5));
            vVideoPanel.addView(txtv);
        }

        if (model.getTrailersCount() > 0) {
            for (int i = 0; i < model.getTrailersCount(); i++) {
                ProgramDetail.TrailerVideo trailer = model.getTrailer(i);
                Button btn = (Button) LayoutInflater.from(mContext).inflate(R.layout.part_program_detail_play_button, null, false);
                String length = TextUtils.isEmpty(trailer.getLength()) ? "" : ("  (" + trailer.getLength() + ")");
                btn.setText(trailer.getName() + length);
                // The index stored in the tag tells the shared listener which trailer to play.
                btn.setTag(i);
                btn.setOnClickListener(view -> {
                    ProgramDetail.TrailerVideo t = model.getTrailer((Integer) view.getTag());
                    // Plays the first stream of the trailer together with its subtitle.
                    VideoPlayerActivity.call((Activity) mContext, t.getStreams().get(0).url, t.getSubtitle());
                });
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                // The negative left margin of 4 dp shifts the button slightly left of the panel's
                // edge.
                lp.setMargins(-UIUtils.getPxFromDpi(mContext, 4), 0, 0, 0);
                vVideoPanel.addView(btn, lp);
            }
        }
        // From here on, the Program overload of updateBasicUI returns without touching the views.
        mFinalUpdateDone = true;
    }

    private CharSequence getTimeDiff(Date date) {
        // Returns an abbreviated relative phrase for the date, such as a time span until expiry,
        // at minute resolution.
        return DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE);
    }

    private void addPlayButton(CharSequence title, OnClickListener onClickListener) {
        Button btn = (Button) LayoutInflater.from(mContext).inflate(R.layout.part_program_detail_play_button, null, false);
        btn.setText(title);
        btn.setOnClickListener(onClickListener);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.setMargins(-UIUtils.getPxFromDpi(mContext, 4), 0, 0, 0);
        vVideoPanel.addView(btn, lp);
    }

    /**
     * Return concatenated list of actors/directors (links, names and roles)
     */
    private String buildPeoplesList(List<ProgramDetail.People> actors) {
        // Each person becomes a link when they have a URL, or plain text otherwise, followed by an
        // optional role in parentheses and a "<br/>" line break.
        StringBuilder sb = new StringBuilder();
        for (ProgramDetail.People actor : actors) {
            if (!TextUtils.isEmpty(actor.getUrl())) {
                sb.append("<a href='").append(actor.getUrl()).append("'>").append(actor.getName()).append("</a>");
            } else {
                sb.append(actor.getName());
            }
            if (!TextUtils.isEmpty(actor.getRole())) {
                sb.append(" (").append(actor.getRole()).append(")");
            }
            sb.append("<br/>");
        }
        // Cuts off the last five characters, which are the final "<br/>". Both callers pass only
        // non-empty lists, so that line break is always there.
        return sb.substring(0, sb.length() - 5);
    }

    /**
     * Provide some data from Program model until the final update is done
     */
    public void updateBasicUI(Program program, boolean descFound) {
        try {
            // This guard stops a quick update from overwriting data that updateUIFinal has already
            // shown.
            if (mFinalUpdateDone) {
                // in case this request unexpectedly finishes late
                return;
            }
            this.nameV.setText(program.getName());
            self.playInfoV.setText(getPlayInfo(program));
            // The list-level description is used only when the caller says no detailed description
            // was found.
            if (!descFound) {
                this.desc_longV.setText(program.getDesc());
            }
        } catch (Exception e) {
            // Any failure is only logged, so the partially filled views stay as they are.
            DebugLog.wtf("ProgramDetailView.updateBasicUI() failed");
        }
    }

    public void setVideoPlayCallback(IRecordingPlayCallback recordingPlayCallback) {
        mRecordingPlayCallback = recordingPlayCallback;
    }


    public interface IRecordingPlayCallback {
        void onVideoRecordingPlayClicked();
    }
}
