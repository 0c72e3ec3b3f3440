/*
 * Runs a screen where the user hears a song fetched from the server, rates it by sliding a finger
 * across five cells, and sends the rating before the next song loads. Each round follows the same
 * order: fetchRatingSong fills the view and starts the player, the first player READY state runs a
 * timed intro over the cells, a touch picks a score, and onClickLoopRated sends the score and the
 * listened time, resets the view and fetches again. A once-a-second tick, started with the first
 * song, awards listening points and drives the pulsing score badge while playback runs. Badge
 * progress, goals and point values are read from obscured shared preferences.
 */
package com.zensalia.zensalia.project.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidnetworking.error.ANError;
import com.birbit.android.jobqueue.JobManager;
import com.zensalia.zensalia.R;
import com.zensalia.zensalia.project.ZensaLiaApplication;
import com.zensalia.zensalia.project.Network.ApiManager;
import com.zensalia.zensalia.project.Network.CachingManager;
import com.zensalia.zensalia.project.Network.Constants;
import com.zensalia.zensalia.project.data.FavoritesDB;
import com.zensalia.zensalia.project.data.ObscuredSharedPreferences;
import com.zensalia.zensalia.project.interfaces.CompletionHandlerInterface;
import com.zensalia.zensalia.project.jobs.PostStatJob;
import com.zensalia.zensalia.project.models.Song;
import com.zensalia.zensalia.project.models.Style;
import com.zensalia.zensalia.project.models.Tag;
import com.zensalia.zensalia.project.models.TagSelection;
import com.zensalia.zensalia.project.player.CCPlayer;
import com.zensalia.zensalia.project.tools.FunctionTools;
import com.zensalia.zensalia.project.tools.tooltip.Tooltip;
import com.zensalia.zensalia.project.views.AvenirTextView;
import com.zensalia.zensalia.project.views.SecretTextView;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.robinhood.ticker.TickerUtils;
import com.robinhood.ticker.TickerView;
import com.squareup.picasso.Picasso;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;

import xyz.klinker.android.drag_dismiss.activity.DragDismissActivity;

/**
 * Extends a drag-to-dismiss activity, so content is built in onCreateContent rather than onCreate,
 * and it listens for audio focus changes so a transient loss pauses playback.
 */
public class RatingActivity extends DragDismissActivity implements AudioManager.OnAudioFocusChangeListener {

    /**
     * Index of the picked cell, 0 to 4, or -1 when none is picked; the sent rating is 100 *
     * (mCurrentScore + 1), so -1 sends 0 and 4 sends 500.
     */
    private int mCurrentScore = -1;

    /**
     * Inner disc drawable per cell index, five entries in cell order; fillRatingCells pairs entry
     * i with child i of ratingView.
     */
    private final int[] drawables = {R.drawable.rating_circle_step1,R.drawable.rating_circle_step2,R.drawable.rating_circle_step3,R.drawable.rating_circle_step4,R.drawable.fill};
    private JobManager jobManager;
    private ProgressBar progress;
    private LinearLayout ratingView;
    private Song ratingSong;
    private ImageButton buttonPause;
    private ImageButton buttonPlay;
    private ImageButton buttonFav;
    private ImageButton buttonUnfav;
    private LinearLayout tagLayout;
    private TextView artistName;
    private TextView songName;
    private ImageView cover;
    /**
     * Set when the player reports STATE_ENDED; it makes the submitted time the full duration and
     * stops the tick from awarding listening points. Cleared on each submission.
     */
    private boolean songFinished = false;
    private Player.EventListener playerEventListener;
    private Button ratingLoopButton;
    /**
     * Drives the intro that reveals one cell per second; it is replaced for each song and its
     * callbacks are cleared in onDestroy.
     */
    private Handler handlerSecond;
    /**
     * Runs the once-a-second tick created with the first song and kept for every later song.
     */
    private Handler handlerTick;
    private AnimationSet scaleExternAnimation;
    private Button skipButton;
    private Animation scaleInternAnimation;
    private TickerView tickerView;
    private TextView goalTextView;
    private Animation unscaleInternAnimation;
    private Animation unscaleExternAnimation;
    private Animation whiteAnimScale;
    private Animation whiteAnimUnscale;
    /**
     * Guards the READY branch of the player listener so the intro runs once per song;
     * onClickLoopRated clears it before the next song is fetched.
     */
    private Boolean prepared = false;
    private View lineRating;

    private ImageView starRed;
    private ImageView starWhite;
    private AudioManager audioManager = null;
    /**
     * True while the tick has started the alternating fade on scoreContainer; grow and ungrow keep
     * chaining only while it stays true.
     */
    private Boolean growing = false;
    private LinearLayout scoreContainer;
    /**
     * Step counter of the intro in animateRatingView: 0 to 4 reveal cells, 5 finishes the intro,
     * and higher values do nothing.
     */
    private int secondsCount = 0;

    @Override
    public View onCreateContent(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Builds the screen, locks it to portrait and starts the first song request before the
        // views are looked up below; the response is handled in fetchRatingSong, whose fillView
        // reads these fields.
        View view = layoutInflater.inflate(R.layout.activity_rating, viewGroup, false);
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        jobManager = ZensaLiaApplication.getJobManager(this);

        progress = view.findViewById(R.id.progress);
        // Tints the indeterminate spinner grey; it stays visible until the first READY state of
        // each song.
        progress.getIndeterminateDrawable().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);

        fetchRatingSong();
        setUpAnimations();
        buttonPause = view.findViewById(R.id.rating_pause_button);
        buttonPlay = view.findViewById(R.id.rating_play_button);
        ratingView = view.findViewById(R.id.rating_linear_layout);
        buttonFav = view.findViewById(R.id.fav_rating);
        buttonUnfav = view.findViewById(R.id.unfav_rating);
        tagLayout = view.findViewById(R.id.tagView);
        artistName = view.findViewById(R.id.artist_name);
        songName = view.findViewById(R.id.song_name);
        cover = view.findViewById(R.id.cover);
        skipButton = view.findViewById(R.id.skip_button);

        tickerView = view.findViewById(R.id.tickerView);
        tickerView.setCharacterList(TickerUtils.getDefaultNumberList());
        Typeface avenirRegular = Typeface.createFromAsset(getAssets(), "fonts/AvenirNext-Regular.otf");
        tickerView.setTypeface(avenirRegular);

        goalTextView = view.findViewById(R.id.goalTextView);
        starRed = view.findViewById(R.id.star_red);
        starWhite = view.findViewById(R.id.star_white);

        scoreContainer = view.findViewById(R.id.score_container);
        lineRating = view.findViewById(R.id.line_rating);

        // The listener maps the finger's x position to the nearest cell on both DOWN and MOVE, so
        // sliding across the row moves the pick. The platform calls a touch listener only while
        // the view is enabled, so touches do nothing until the intro ends.
        ratingView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        animateStarPressed(getScoreForPosition(motionEvent.getX()));
                        break;
                    case MotionEvent.ACTION_MOVE:
                        Log.d("ACTION","MOVE");
                        animateStarPressed(getScoreForPosition(motionEvent.getX()));
                        break;
                }
                // Returning true consumes DOWN, which is needed for the MOVE events of the same
                // gesture to reach this listener.
                return true;
            }
        });

        fillRatingCells();
        Answers.getInstance().logContentView(new ContentViewEvent().putContentName("RatingView").putContentType("Charts"));

        ratingLoopButton = view.findViewById(R.id.rated_loop_button);

        setUpBadgeUi();
        setPlayerListener();
        // Kept disabled until the intro in animateRatingView enables it, so the intro's own cell
        // animations cannot be interrupted by touches.
        ratingView.setEnabled(false);
        // Sets result code 199 for the calling activity up front, so it is returned however this
        // screen closes.
        setResult(199);
        return view;
    }

    @Override
    public void finish() {
        // Plays only an exit animation sliding the screen down; no enter animation is set.
        super.finish();
        overridePendingTransition(0, R.anim.slide_down_dialog);
    }

    /**
     * Shows badge progress when the shared badge_active flag is on, and otherwise hides the score
     * area. The count comes from per-user preferences keyed by the user id, and the goal from the
     * shared preferences. Example: goal 10 with 3 ratings shows "3" and "/10" with the white star;
     * with 10 or more ratings the goal text is hidden and the red star is shown. Called again
     * after each counted rating to refresh the display.
     */
    private void setUpBadgeUi() {
        SharedPreferences common_prefs = new ObscuredSharedPreferences(this,this.getSharedPreferences("cc_common", Context.MODE_PRIVATE));
        SharedPreferences badgePrefs = new ObscuredSharedPreferences(this, this.getSharedPreferences("CCUser_".concat(ApiManager.getInstance().getUserId(RatingActivity.this)), Context.MODE_PRIVATE));

        if (common_prefs.getBoolean("badge_active", false)) {
            int rating_goal = common_prefs.getInt("rating_goal", 0);
            int badgeRatingNb = badgePrefs.getInt("badgeRatingNb", 0);

            // A goal of 0 gives a difference of at most 0, so with no goal stored the reached
            // state is shown.
            if (rating_goal - badgeRatingNb > 0) {
                String goal = "/" + rating_goal;
                goalTextView.setText(goal);
                starWhite.setVisibility(View.VISIBLE);
                starRed.setVisibility(View.GONE);
            }
            else {
                starWhite.setVisibility(View.GONE);
                starRed.setVisibility(View.VISIBLE);
                goalTextView.setVisibility(View.GONE);
            }
            Log.d("badgerating",String.valueOf(badgeRatingNb));
            tickerView.setText(String.valueOf(badgeRatingNb));
        }
        else {
            scoreContainer.setVisibility(View.GONE);
            goalTextView.setVisibility(View.GONE);
            tickerView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        // Clears pending intro and tick callbacks so none run against a destroyed activity; the
        // tick would otherwise repost itself forever.
        if (handlerSecond != null) {
            handlerSecond.removeCallbacksAndMessages(null);
        }
        if (handlerTick != null) {
            handlerTick.removeCallbacksAndMessages(null);
        }
        // Removes the listener before stopping the player, so the stop does not deliver state
        // changes to this closing screen.
        CCPlayer.getInstance().removeListener(playerEventListener);
        CCPlayer.getInstance().stop(this);
        removeAudioFocus();
        super.onDestroy();
    }

    /**
     * Resets each cell's selected flag and sets its label and inner disc by index: cell 0 gets the
     * string resource grade.1 and the first drawable, cell 4 gets grade.5 and the fill drawable.
     * Runs once at setup; later rounds only hide and reshow these views.
     */
    private void fillRatingCells() {
        int count = ratingView.getChildCount();
        for (int index = 0 ; index < count ; index++) {
            View v = ratingView.getChildAt(index);
            v.setSelected(false);
            final TextView rateText = v.findViewById(R.id.rate_text);
            final ImageView intern_disc = v.findViewById(R.id.rating_cell_intern);
            final int index_f = index;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Labels are looked up by built resource name, so cell i needs a string
                        // resource named grade.(i + 1).
                        rateText.setText(FunctionTools.getStringResourceByName("grade." + (index_f +1),RatingActivity.this));
                        intern_disc.setImageDrawable(ContextCompat.getDrawable(RatingActivity.this,drawables[index_f]));
                    }
                });
        }
    }

    /**
     * Loads the cell animations once and reuses them for every cell and every song. The outer set
     * plays rotate and scale together without sharing one interpolator. Every animation keeps its
     * end state (fill after), so a picked cell stays enlarged until the unscale animations are
     * started on it.
     */
    private void setUpAnimations() {
        Animation scaleAnimation = AnimationUtils.loadAnimation(this,R.anim.rating_animation_scale_extern);
        Animation rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rating_animation_rotate);
        scaleExternAnimation = new AnimationSet(false);
        scaleExternAnimation.addAnimation(rotateAnimation);
        scaleExternAnimation.addAnimation(scaleAnimation);
        scaleExternAnimation.setFillAfter(true);
        scaleExternAnimation.setFillBefore(false);

        scaleInternAnimation = AnimationUtils.loadAnimation(this,R.anim.rating_animation_scale_intern);
        scaleInternAnimation.setFillAfter(true);

        unscaleInternAnimation = AnimationUtils.loadAnimation(this,R.anim.rating_animation_unscale_intern);
        unscaleInternAnimation.setFillAfter(true);
        unscaleExternAnimation = AnimationUtils.loadAnimation(this,R.anim.rating_animation_unscale_extern);
        unscaleExternAnimation.setFillAfter(true);
        whiteAnimScale = AnimationUtils.loadAnimation(this,R.anim.rating_circle_white_scale);
        whiteAnimScale.setFillAfter(true);
        whiteAnimUnscale = AnimationUtils.loadAnimation(this,R.anim.rating_circle_white_unscale);
        whiteAnimUnscale.setFillAfter(true);
    }

    /**
     * Asks the server for the next song to rate and handles three outcomes. An error shows a
     * connection alert, an empty result without error shows a no-song alert, and a song fills the
     * view. Both alerts cannot be cancelled and their OK button returns to MainActivity, reusing
     * an existing instance and clearing activities above it. Called at creation and again after
     * each submission, success or failure.
     */
    private void fetchRatingSong() {
        Answers.getInstance().logCustom(new CustomEvent("RatingView").putCustomAttribute("TotalgetRatingNb","getRating"));
        ApiManager.getInstance().getRatingSong(new CompletionHandlerInterface() {
            @Override
            public void handle(Song song, ANError error) {
                if (error != null) {
                    Answers.getInstance().logCustom(new CustomEvent("RatingView").putCustomAttribute("getRating","Failure"));
                    Handler mainHandler = new Handler(getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(RatingActivity.this);
                            builder.setTitle(R.string.alert_internet_title)
                                    .setMessage(R.string.alert_login_internet_body)
                                    .setCancelable(false)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent(RatingActivity.this, MainActivity.class);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(intent);
                                        }
                                    });
                            AlertDialog alert = builder.create();
                            // The alert is shown only while the activity is not finishing, since
                            // showing a dialog for a closing activity window can fail.
                            if (!RatingActivity.this.isFinishing()){
                                //show dialog
                                alert.show();
                            }
                        }
                    });
                } else if (song != null) {
                    // The first song of this activity is detected by ratingSong still being null;
                    // only then are the tooltip and the tick started, so later songs reuse the
                    // running tick.
                    boolean firstSong = RatingActivity.this.ratingSong == null;
                    Answers.getInstance().logCustom(new CustomEvent("RatingView").putCustomAttribute("getRating","Success"));
                    RatingActivity.this.ratingSong = song;
                    Answers.getInstance().logCustom(new CustomEvent("ChartsView").putCustomAttribute("getCharts","Success"));
                    RatingActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            fillView();
                            if (firstSong) {
                                showRatingTooltipIfNeeded();
                                RatingActivity.this.handlerTick = new Handler();
                                RatingActivity.this.handlerTick.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Seconds played since the song's start offset, truncated.
                                        // Example: position 38500 ms with a start of 30 s gives
                                        // (38500 - 30000) / 1000 = 8, so listening points are
                                        // sent; 8 to 9 s into the clip and every later multiple of
                                        // 8 qualify, and since the tick runs about once a second
                                        // this awards points about once per 8 seconds of play.
                                        long timer = (CCPlayer.getInstance().getCurrentPosition() - ratingSong.getStartTimer() * 1000) / 1000;
                                        if (!songFinished && timer != 0  && timer % 8 == 0 && CCPlayer.getInstance().isPlaying()) {
                                            SharedPreferences prefs = new ObscuredSharedPreferences(RatingActivity.this, RatingActivity.this.getSharedPreferences("cc_common", Context.MODE_PRIVATE));
                                            int points = prefs.getInt("points_listening",0);
                                            ApiManager.getInstance().saveScore(RatingActivity.this, points);
                                        }
                                        // Starts the fade chain when playback begins; when
                                        // playback stops, growing is cleared so the chain ends
                                        // after its current fade and the container is set back to
                                        // full opacity.
                                        if (CCPlayer.getInstance().isPlaying() && !growing) {
                                            ungrow(700, 1f, .7f);
                                            growing = true;
                                        } else if (!CCPlayer.getInstance().isPlaying() && growing) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    scoreContainer.setAlpha(1);
                                                }
                                            });
                                            growing = false;
                                        }
                                        // Each tick reposts itself on its own handler, which the
                                        // intro's removal on handlerSecond doesn't reach.
                                        RatingActivity.this.handlerTick.postDelayed(this, 1000);
                                    }
                                });
                            }
                        }
                    });
                } else {
                    Answers.getInstance().logCustom(new CustomEvent("RatingView").putCustomAttribute("getRating","Empty"));
                    Handler mainHandler = new Handler(RatingActivity.this.getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(RatingActivity.this);
                            builder.setTitle(R.string.no_rating_song_title)
                                    .setMessage(R.string.no_rating_song_body)
                                    .setCancelable(false)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent(RatingActivity.this, MainActivity.class);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            RatingActivity.this.startActivity(intent);
                                        }
                                    });
                            AlertDialog alert = builder.create();
                            if (!RatingActivity.this.isFinishing()){
                                //show dialog
                                alert.show();
                            }
                        }
                    });
                }
            }
        }, this);
    }

    /**
     * Submits the current pick, either from the rate button or from the skip button. The rate
     * button acts only when its alpha is exactly 1, which getScoreForPosition sets on the first
     * touch and resetRatingView lowers to .7; skip passes through regardless. The player is paused
     * and the view reset before the request, so the screen shows the spinner while the rating is
     * sent and the next song is fetched.
     */
    public void onClickLoopRated(View view) {
        if (ratingLoopButton.getAlpha() == 1 || view == skipButton) {
            // Example: the third cell (index 2) gives 300; a skip with nothing picked gives 0.
            final int ratingVal = 100 * (mCurrentScore + 1);
            long timer_time;
            if (songFinished) {
                // After the song ended, the full duration in seconds is sent instead of the
                // current position.
                timer_time = CCPlayer.getInstance().getDuration() / 1000;
            } else {
                timer_time = (CCPlayer.getInstance().getCurrentPosition() -
                        ratingSong.getStartTimer() * 1000) / 1000;
            }
            CCPlayer.getInstance().pause(this);
            Log.d("TIMERIS ",String.valueOf(timer_time));
            // Clearing these lets the next song's STATE_ENDED and first READY state be handled
            // afresh, including a new intro.
            songFinished = false;
            prepared = false;
            final long timer = timer_time;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    resetRatingView();
                }
            });
            // The time sent is the local timer_time; timer holds the same value as a final copy
            // for use inside the callback.
            ApiManager.getInstance().putRatingSong(String.valueOf(ratingSong.getId()), String.valueOf(ratingVal), String.valueOf(timer_time), new CompletionHandlerInterface() {
                @Override
                public void handle(Boolean response, ANError error) {
                    if (error == null && response) {
                        Answers.getInstance().logCustom(new CustomEvent("RatingView")
                                .putCustomAttribute("putRatingLoop","Success")
                                .putCustomAttribute("rating",ratingVal)
                                .putCustomAttribute("ratingTime",timer)
                        );
                        Log.d("badgerating","timer is " + timer + " ratingVAl = " + ratingVal);
                        // Points and the badge count go up only for a real rating after more than
                        // 5 seconds of listening; a skip (rating 0) or a quick rating still loads
                        // the next song but earns nothing.
                        if (timer > 5 && ratingVal > 0) {
                            final SharedPreferences prefs = new ObscuredSharedPreferences(RatingActivity.this, RatingActivity.this.getSharedPreferences("cc_common", Context.MODE_PRIVATE));
                            int points = prefs.getInt("points_rating",0);
                            ApiManager.getInstance().saveScore(RatingActivity.this, points);
                            // The incremented count is compared to the goal on the UI thread
                            // below; the success dialog appears only when it equals the goal
                            // exactly, so counts past the goal do not show it again.
                            final int badgeRatingNb = ApiManager.getInstance().incrementBadgeRatingNb(RatingActivity.this);
                            Log.d("badgerating","badgeRatingNB = " + badgeRatingNb);
                            RatingActivity.this.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    final int goal = prefs.getInt("rating_goal",0);
                                    if (badgeRatingNb == goal) {
                                        String text = getString(R.string.badge_success_body, goal);
                                        LayoutInflater layoutInflater = LayoutInflater.from(RatingActivity.this);
                                        View promptView = layoutInflater.inflate(R.layout.dialog_badge_success, null);
                                        final TextView dialogBody = promptView.findViewById(R.id.dialog_body);
                                        final EditText badgeMail = promptView.findViewById(R.id.dialog_mail);
                                        // The email field is pre-filled with the signed-in user's
                                        // address and may be edited before it is sent.
                                        badgeMail.setText(ApiManager.getInstance().getUser().getEmail());
                                        dialogBody.setText(text);

                                        final AlertDialog badgeDialog = new AlertDialog.Builder(RatingActivity.this).create();

                                        Button button = promptView.findViewById(R.id.dialog_button);

                                        button.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // The address typed in the field is sent with the
                                                // challenge success, then the dialog closes.
                                                String mail = badgeMail.getText().toString();
                                                ApiManager.getInstance().putChallengeSucceed(mail,RatingActivity.this);
                                                badgeDialog.dismiss();
                                            }
                                        });

                                        // A transparent window background lets the custom layout's
                                        // own shape show instead of the default dialog frame.
                                        badgeDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                        badgeDialog.setView(promptView);
                                        badgeDialog.show();
                                    }
                                    // Refreshes the counter and star whether or not the goal was
                                    // reached.
                                    setUpBadgeUi();
                                }
                            });
                        }
                        fetchRatingSong();
                    } else {
                        Answers.getInstance().logCustom(new CustomEvent("RatingView").putCustomAttribute("putRating","Failure"));
                        // The view is reset, so it is loaded again: without a connection this
                        // shows the connection alert, else the unrated song comes back.
                        fetchRatingSong();
                    }
                }
            },RatingActivity.this);
            Answers.getInstance().logCustom(new CustomEvent("RatingView").putCustomAttribute("TotalPutRatingNb","putRating"));

        }
    }

    /**
     * Returns the screen to its loading state between songs: no pick, rate and skip disabled,
     * spinner shown, cells and controls hidden, and every cell animation cleared so no enlarged
     * disc carries over. Tag views are hidden but kept, so fillTagView can reuse them for the next
     * song.
     */
    private void resetRatingView() {
        mCurrentScore = -1;
        ratingLoopButton.setEnabled(false);
        skipButton.setEnabled(false);
        progress.setVisibility(View.VISIBLE);
        lineRating.setAlpha(0);
        ratingView.setVisibility(View.INVISIBLE);
        buttonPause.setVisibility(View.GONE);
        buttonPlay.setVisibility(View.GONE);

        lineRating.clearAnimation();
        ratingView.clearAnimation();
        // Lowering the alpha below 1 makes the rate button ignore clicks in onClickLoopRated until
        // a new touch sets it back to 1.
        ratingLoopButton.setAlpha(.7f);
        ratingView.setEnabled(false);

        int count = ratingView.getChildCount();
        for (int index = 0 ; index < count ; index++) {
            View view = ratingView.getChildAt(index);
            FrameLayout disc_layout = view.findViewById(R.id.disk_layout);
            disc_layout.clearAnimation();

            AvenirTextView rate_text = view.findViewById(R.id.rate_text);
            rate_text.setVisibility(View.INVISIBLE);
            rate_text.clearAnimation();
            ImageView intern_disc = view.findViewById(R.id.rating_cell_intern);
            intern_disc.clearAnimation();

            ImageView extern_disc = view.findViewById(R.id.rating_cell_extern);
            extern_disc.clearAnimation();
            ImageView white_disc = view.findViewById(R.id.rating_cell_white);
            white_disc.clearAnimation();

            disc_layout.setVisibility(View.INVISIBLE);
        }
        cover.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.cover_placeholder));
        for (int i = 0; i < tagLayout.getChildCount(); i++) {
            SecretTextView secretTextView = (SecretTextView) tagLayout.getChildAt(i);
            secretTextView.hide();
        }
    }

    /**
     * Logs the skip and then uses the same submit path; the skip button bypasses the alpha check
     * there, so a skip with no pick sends 0.
     */
    public void onClickSkip(View view) {
        Answers.getInstance().logCustom(new CustomEvent("RatingView").putCustomAttribute("putRating","Skip"));
        onClickLoopRated(view);
    }

    public void onClickClose(View view) {
        finish();
    }

    /**
     * Fills the text, tags, favourite state and cover for ratingSong, then starts playback. The
     * cover path is switched from the small to the large variant by replacing cover_small with
     * cover_large before it is joined to the cover base URL.
     */
    private void fillView() {
        artistName.setText(ratingSong.getArtistName());
        songName.setText(ratingSong.getTrackTitle());
        fillTagView(ratingSong);
        setUpFavButtons();

        String cover_route = ratingSong.getCoverPicture().replace("cover_small","cover_large");
        String urlcover = Constants.coverUrl.concat(cover_route);
        Picasso.with(this).load(urlcover).fit().placeholder(R.drawable.cover_placeholder).fit().into(cover);

        // Playback setup is posted to the next pass of the message loop, after the view updates
        // above. The song is prepared, a play statistic is queued as a background job, and the
        // player seeks to the song's start offset (seconds times 1000 gives milliseconds) before
        // playing.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                CCPlayer.getInstance().prepare(RatingActivity.this, ratingSong);
                jobManager.addJobInBackground(new PostStatJob("play",String.valueOf(ratingSong.getId())));
                CCPlayer.getInstance().seekTo(ratingSong.getStartTimer() * 1000);
                play();
            }
        });
    }

    public void onClickPlayPause(View view) {
        Log.d("BUGSONG","ICI5");
        togglePlay();
    }

    /**
     * Chooses by the player's current state, so a tap always does the opposite of what the player
     * is doing.
     */
    private void togglePlay() {
        if (CCPlayer.getInstance().isPlaying()) {
            pause();
        } else {
            play();
        }
    }

    /**
     * Starts playback and swaps the visible button to pause; the swap is posted to the UI thread
     * because callers may run on other threads.
     */
    private void play() {
        CCPlayer.getInstance().play(this);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                buttonPlay.setVisibility(View.GONE);
                buttonPause.setVisibility(View.VISIBLE);
            }
        });
    }

    private void pause() {
        CCPlayer.getInstance().pause(this);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                buttonPause.setVisibility(View.GONE);
                buttonPlay.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Get the score given the touch coordinates on the screen.
     *
     * @param x The x coordinate of the touch.
     * @return The star that should be lit.
     */
    private int getScoreForPosition(float x) {
        // Touching a cell makes the rate button clickable: its alpha reaches 1 and it is enabled.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ratingLoopButton.setAlpha(1);
            }
        });
        ratingLoopButton.setEnabled(true);
        int i = 0;
        float min_distance = -1;
        int child_count = ratingView.getChildCount();
        int score = 0;
        // Keeps the cell whose centre is closest to x; the strict less-than keeps the lower index
        // on a tie, and with no children the result is 0. Example: cells 100 px wide starting at
        // 0, 100, 200 and x = 230 give distances 180, 80, 20, so index 2 wins.
        for (i = 0 ; i < child_count ; i++) {
            View rating_cell = ratingView.getChildAt(i);
            float cell_width = rating_cell.getWidth();
            float distance = distanceToView(rating_cell,x,cell_width);
            if (min_distance == -1 || distance < min_distance) {
                score = i;
                min_distance = distance;
            }
        }
        return score;
    }
    /**
     * Get the distance from the horizontal center of a view to a given X coordinate.
     *
     * @param v The view.
     * @param x The x coordinate.
     * @param width The width of the view.
     * @return Float representing the distance of X to V.
     */
    private float distanceToView(View v, float x, float width) {
        float left = v.getLeft();
        float halfWidth = width / 2.0f;
        // One of the two differences is negative unless x is exactly at the centre, so the maximum
        // is the absolute distance. Example: left 200, width 100, centre 250; x = 230 gives
        // max(20, -20) = 20.
        return Math.max(left + halfWidth - x, x - (v.getLeft() + halfWidth));
    }

    /**
     * Animate a star emphasis and deemphasis.
     *
     * @param score The score for the star to be animated.
     */
    private void animateStarPressed(final int score) {
        // Does nothing when the same cell is hit again, so MOVE events within one cell do not
        // restart its animations. Otherwise the previously picked cell is released first, then the
        // new one is marked selected and its label made fully opaque while its three discs start
        // their scale-up animations.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mCurrentScore != score) {
                    if (mCurrentScore != -1) {
                        animateStarRelease(mCurrentScore);
                    }
                    mCurrentScore = score;
                    ratingLoopButton.setEnabled(true);
                    RelativeLayout relativeLayout = (RelativeLayout) ratingView.getChildAt(score);
                    relativeLayout.setSelected(true);
                    AvenirTextView rate_text = relativeLayout.findViewById(R.id.rate_text);
                    // Any running label animation is cancelled and cleared so the alpha set next
                    // is not overridden by it.
                    if (rate_text.getAnimation() != null){
                        rate_text.getAnimation().cancel();
                    }
                    rate_text.clearAnimation();
                    rate_text.setAlpha(1.0f);
                    rate_text.invalidate();

                    ImageView intern_disc = relativeLayout.findViewById(R.id.rating_cell_intern);
                    intern_disc.clearAnimation();
                    intern_disc.startAnimation(scaleInternAnimation);

                    ImageView extern_disc = relativeLayout.findViewById(R.id.rating_cell_extern);
                    extern_disc.clearAnimation();
                    extern_disc.startAnimation(scaleExternAnimation);

                    ImageView white_disc = relativeLayout.findViewById(R.id.rating_cell_white);
                    white_disc.clearAnimation();
                    white_disc.startAnimation(whiteAnimScale);
                }
            }
        });
    }

    /**
     * Acts only if the cell is still marked selected, so releasing an already released cell does
     * nothing. It clears animations on every cell, dims the released cell's label to .4 and starts
     * the unscale animations on its discs only; the newly picked cell's scale-up is started after
     * this in animateStarPressed.
     */
    private void animateStarRelease(int score) {
        Log.d("ANIMATESTAR","release");
        final RelativeLayout rl = (RelativeLayout) ratingView.getChildAt(score);
        if (rl.isSelected()) {
            Log.d("ANIMATESTAR","release for index " + score);
            rl.setSelected(false);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int count = ratingView.getChildCount();
                    for (int i = 0 ; i < count ; i++) {
                        View v = ratingView.getChildAt(i);
                        FrameLayout layout = v.findViewById(R.id.disk_layout);
                        layout.clearAnimation();
                        AvenirTextView rate_text = v.findViewById(R.id.rate_text);
                        rate_text.clearAnimation();
                        ImageView intern_disc = v.findViewById(R.id.rating_cell_intern);
                        intern_disc.clearAnimation();
                        ImageView extern_disc = v.findViewById(R.id.rating_cell_extern);
                        extern_disc.clearAnimation();
                        ImageView white_disc = v.findViewById(R.id.rating_cell_white);
                        white_disc.clearAnimation();
                    }
                    AvenirTextView rateText = rl.findViewById(R.id.rate_text);
                    rateText.setAlpha(.4f);

                    ImageView intern_disc = rl.findViewById(R.id.rating_cell_intern);
                    intern_disc.startAnimation(unscaleInternAnimation);

                    ImageView extern_disc = rl.findViewById(R.id.rating_cell_extern);
                    extern_disc.startAnimation(unscaleExternAnimation);

                    ImageView white_disc = rl.findViewById(R.id.rating_cell_white);
                    white_disc.startAnimation(whiteAnimUnscale);
                }
            });
        }
    }

    /**
     * Shows one hashtag per style, then one per known numeric tag id, reusing tag views by
     * position and removing views left over from a previous song. Example: the style "hip-hop
     * soul" becomes "Hip-hop Soul" after capitalising, then "#HiphopSoul" once spaces and hyphens
     * are removed. Tag ids come from a hyphen-separated string, so "12-x-7" looks up 12 and 7 and
     * skips "x"; ids unknown to TagSelection are skipped and do not take a position.
     */
    private void fillTagView(Song song) {
        Typeface avenir = Typeface.createFromAsset(getAssets(), "fonts/AvenirNext-Medium.otf");
        int tagIndex = 0;

        List<Style> styles = song.getStyles();

        for (Style style : styles) {
            insertScaledTextViewIfNeeded(
                    "#" + WordUtils.capitalize(style.getTitle()).replace(" ", "").replace("-", ""),
                    tagIndex, avenir);
            tagIndex++;
        }

        String tagIds[] = song.getTags().split("-");
        for (String tagIdText : tagIds) {
            if (!tagIdText.isEmpty() && StringUtils.isNumeric(tagIdText)){
                int tag_id = Integer.valueOf(tagIdText);
                Tag tag = TagSelection.getInstance().getTagFromId(tag_id);
                if (tag != null) {
                    insertScaledTextViewIfNeeded("#" + WordUtils.capitalize(tag.getTitle()).replace(" ",""), tagIndex, avenir);
                    tagIndex++;
                }
            }
        }
        Log.d("TAGSCOUNTCHECK","COUNT = " + tagIndex + " VS childs = " + tagLayout.getChildCount());
        // The trimming is queued after all insertions from this call, in the same order, so it
        // sees the final child count and removes children from index count onward.
        final int count = tagIndex;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                while (count < tagLayout.getChildCount()) {
                    tagLayout.removeViewAt(count);
                }
            }
        });
    }

    /**
     * Reuses the tag view at the given position when one exists, else builds a new one from the
     * attributes of the tag_scaled XML and appends it. Callers pass positions in order from 0, so
     * an append always lands at the requested position. The text is then set and the view revealed
     * with its show effect.
     */
    private void insertScaledTextViewIfNeeded(final String title, final int position, final Typeface typeface) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SecretTextView tag_textView;
                if (tagLayout.getChildCount() > position) {
                    tag_textView = (SecretTextView) tagLayout.getChildAt(position);
                } else {
                    XmlResourceParser xrp = getResources().getXml(R.xml.tag_scaled);
                    try {
                        // Advances the parser to the first start tag so the attribute set reflects
                        // that element; a failure is only printed and the view is still built.
                        xrp.next();
                        xrp.nextTag();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    AttributeSet attributeSet = Xml.asAttributeSet(xrp);
                    tag_textView = new SecretTextView(RatingActivity.this, attributeSet);
                    tag_textView.setTypeface(typeface);
                    tag_textView.setDuration(1500);
                    tagLayout.addView(tag_textView);
                }
                tag_textView.setText(title);
                tag_textView.show();
            }
        });
    }

    /**
     * Queries the favourites database on a background thread, then wires exactly one of the two
     * buttons for the current state and shows that button. The same database object is handed to
     * the click handler, which reopens and closes it around its own work.
     */
    public void setUpFavButtons() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final FavoritesDB favBDD = new FavoritesDB(RatingActivity.this);
                favBDD.open();
                final Song favSong = favBDD.getSongWithSongId(ratingSong.getId(),RatingActivity.this);
                favBDD.close();
                if (favSong != null) {
                    setUpUnfavButtonClick(favSong,favBDD);
                } else {
                    setUpFavButtonClick(favBDD);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (favSong != null) {
                            buttonFav.setVisibility(View.GONE);
                            buttonUnfav.setVisibility(View.VISIBLE);
                        } else {
                            buttonUnfav.setVisibility(View.GONE);
                            buttonFav.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Tapping the button swaps the buttons immediately and shows a confirmation overlay, then
     * stores the song, caches it and records a fav listening event in the background.
     * setUpFavButtons runs afterwards so the unfav button is rebound with the stored song.
     */
    private void setUpFavButtonClick(final FavoritesDB favBDD) {
        buttonFav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FunctionTools.showTransparentDialog(RatingActivity.this, R.drawable.validate, R.string.popup_add_favorites);
                buttonFav.setVisibility(View.GONE);
                buttonUnfav.setVisibility(View.VISIBLE);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        favBDD.open();
                        favBDD.insertSong(ratingSong,RatingActivity.this);
                        favBDD.close();
                        CachingManager.getInstance().cacheSong(RatingActivity.this, ratingSong);
                        CCPlayer.getInstance().insertListeningData("fav");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setUpFavButtons();
                            }
                        });
                    }
                }).start();
            }
        });
    }

    /**
     * Mirror of the fav path: the stored song is removed, an unfav listening event is recorded and
     * the cached copy dropped, then the buttons are set up again from the database.
     */
    private void setUpUnfavButtonClick(final Song favSong, final FavoritesDB favBDD) {
        buttonUnfav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buttonUnfav.setVisibility(View.GONE);
                buttonFav.setVisibility(View.VISIBLE);

                FunctionTools.showTransparentDialog(RatingActivity.this, R.drawable.delete, R.string.popup_remove_favorites);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        favBDD.open();
                        favBDD.removeSongWithID(favSong.getId(), RatingActivity.this);
                        favBDD.close();
                        CCPlayer.getInstance().insertListeningData("unfav");
                        CachingManager.getInstance().uncacheSong(favSong, RatingActivity.this);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setUpFavButtons();
                            }
                        });
                    }
                }).start();
            }
        });
    }

    private void setPlayerListener() {
        // Only two playback states are handled; the other callbacks are required by the interface
        // and left empty.
        playerEventListener = new Player.EventListener() {
            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest) {

            }


            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

            }

            @Override
            public void onLoadingChanged(boolean isLoading) {

            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                Log.v("playWhenReady", "Listener-onPlayerStateChanged...");
                switch (playbackState) {
                    // When the song ends the play button is shown, songFinished is set so a later
                    // submission sends the full duration, and the player is paused.
                    case Player.STATE_ENDED:
                        RatingActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                buttonPause.setVisibility(View.GONE);
                                buttonPlay.setVisibility(View.VISIBLE);

                            }
                        });
                        songFinished = true;
                        CCPlayer.getInstance().pause(RatingActivity.this);
                        break;

                    // The first READY state of a song hides the spinner and starts the intro;
                    // prepared keeps later READY states, such as after buffering or a pause, from
                    // restarting it.
                    case Player.STATE_READY:
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!prepared) {
                                    progress.setVisibility(View.GONE);
                                    prepared = true;
                                    animateRatingView();
                                    if (CCPlayer.getInstance().isPlaying()) {
                                        buttonPause.setVisibility(View.VISIBLE);
                                        buttonPlay.setVisibility(View.GONE);
                                    }
                                }
                            }
                        });
                        break;

                    case Player.STATE_BUFFERING:
                        break;

                    case Player.STATE_IDLE:
                        break;
                }
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {

            }

            @Override
            public void onPositionDiscontinuity() {

            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {

            }
        };
        CCPlayer.getInstance().addListener(playerEventListener);
    }

    /**
     * Runs the cell intro once the song is ready. After 500 ms, and then every 1000 ms, one cell
     * is faded in and picked, so each pick releases the one before. At step 5 the last cell is
     * released, the connecting line faded in, every label shown, and touch and skip enabled. The
     * counter then passes 5 and nothing is reposted, which ends the chain.
     */
    private void animateRatingView() {
        secondsCount = 0;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ratingView.setVisibility(View.VISIBLE);
                // Removes callbacks of the previous song's intro before the new handler is created
                // below.
                if (handlerSecond != null) {
                    handlerSecond.removeCallbacksAndMessages(null);
                }
            }
        });

        handlerSecond = new Handler(getMainLooper());
        handlerSecond.postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (secondsCount < 5) {
                            Log.d("ratinganim", "index = " + secondsCount + " vs mCurrentScore = " + mCurrentScore);
                            // Example: at secondsCount 2 the third cell's disc layout becomes
                            // visible and fades to full opacity over one second while it becomes
                            // the picked cell.
                            final FrameLayout layout = ratingView.getChildAt(secondsCount).findViewById(R.id.disk_layout);
                            layout.setVisibility(View.VISIBLE);
                            layout.animate().alpha(1).setDuration(1000);
                            animateStarPressed(secondsCount);
                            handlerSecond.postDelayed(this, 1000);

                        } else if (secondsCount == 5) {
                            lineRating.animate().alpha(1).setDuration(1000);
                            animateStarRelease(4);
                            // The intro leaves no cell picked, so a skip sends 0.
                            mCurrentScore = -1;
                            for (int i = 0; i < 5; i++) {
                                TextView tv = ratingView.getChildAt(i).findViewById(R.id.rate_text);
                                tv.clearAnimation();
                                tv.setVisibility(View.VISIBLE);
                            }
                            ratingView.setEnabled(true);
                            skipButton.setEnabled(true);
                        }
                        secondsCount = secondsCount + 1;
                    }
                });
            }
        }, 500);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // The headset hook key is passed to the default handling but always reported as
            // consumed.
            case KeyEvent.KEYCODE_HEADSETHOOK:
                super.onKeyDown(keyCode, event);
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Both transient losses, including the one that would allow ducking, pause playback;
        // gaining focus does not resume it, and a permanent loss falls through to the default
        // case.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                this.pause();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                this.pause();
                break;
            default:
                break;
        }
    }

    @SuppressWarnings("deprecation")
    private boolean requestAudioFocus(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager != null
                && audioManager.requestAudioFocus(this,
                        // Use the music stream.
                        AudioManager.STREAM_MUSIC,
                        // Request permanent focus.
                        AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @SuppressWarnings("deprecation")
    private boolean removeAudioFocus() {
        if (audioManager != null) {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }
        return false;
    }

    /**
     * Tapping the score area shows the badge tooltip each time, unlike the one-time display at the
     * first song.
     */
    public void onClickScore(View view) {
        showRatingTooltip();
    }

    /**
     * Fades scoreContainer from fromAlpha to toAlpha and, while growing stays true, starts ungrow
     * with the values swapped at the end. Together with ungrow this makes an endless 700 ms pulse
     * between 1 and .7 that stops after the fade in progress when growing is cleared. The
     * animation does not keep its end state, so the view's own alpha shows again between and after
     * fades.
     */
    private void grow(final int duration, final float fromAlpha, final float toAlpha) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlphaAnimation fade = new AlphaAnimation(fromAlpha, toAlpha);
                fade.setDuration(duration);
                fade.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (growing) {
                            ungrow(duration, toAlpha, fromAlpha);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                scoreContainer.startAnimation(fade);
            }
        });
    }

    /**
     * Same fade as grow with the roles swapped: it starts the chain from the tick, and at its end
     * calls grow with the alphas reversed while growing is true.
     */
    private void ungrow(final int duration, final float fromAlpha, final float toAlpha) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlphaAnimation fade = new AlphaAnimation(fromAlpha, toAlpha);
                fade.setDuration(duration);
                fade.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (growing) {
                            grow(duration, toAlpha, fromAlpha);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                scoreContainer.startAnimation(fade);
            }
        });
    }
    /**
     * Shows the tooltip only when badges are active and it has not been shown before, then stores
     * the flag so it never shows again automatically.
     */
    private void showRatingTooltipIfNeeded() {
        SharedPreferences common_prefs = new ObscuredSharedPreferences(RatingActivity.this, RatingActivity.this.getSharedPreferences("cc_common", Context.MODE_PRIVATE));
        Boolean tooltipAlreadyShown = common_prefs.getBoolean("ratingTooltip", false);
        Boolean badgeActive = common_prefs.getBoolean("badge_active", false);

        if (!tooltipAlreadyShown && badgeActive) {
            showRatingTooltip();
            common_prefs.edit().putBoolean("ratingTooltip",true).apply();
        }
    }

    /**
     * Chooses the tooltip text from badge progress: the success text with the current count when
     * the count has reached the goal, else the start text with the goal. With no goal and no
     * ratings stored both read 0, so the success text is used. The tooltip is anchored below
     * scoreContainer and closes on a touch inside or outside it or after 8000 ms.
     */
    private void showRatingTooltip() {
        int rating_goal;
        int badgeRatingNb;
        SharedPreferences common_prefs = new ObscuredSharedPreferences(RatingActivity.this, RatingActivity.this.getSharedPreferences("cc_common", Context.MODE_PRIVATE));
        SharedPreferences badgePrefs = new ObscuredSharedPreferences(RatingActivity.this, RatingActivity.this.getSharedPreferences("CCUser_".concat(ApiManager.getInstance().getUserId(RatingActivity.this)), Context.MODE_PRIVATE));

        rating_goal = common_prefs.getInt("rating_goal", 0);
        badgeRatingNb = badgePrefs.getInt("badgeRatingNb", 0);

        String title = "";
        if (badgeRatingNb >= rating_goal) {
            title = RatingActivity.this.getString(R.string.badge_tooltip_success, badgeRatingNb);
        } else {
            title = RatingActivity.this.getString(R.string.badge_tooltip_start,rating_goal);
        }

        Typeface toolTipTF = Typeface.createFromAsset(getAssets(), "fonts/AvenirNext-Regular.otf");

        final String finalTitle = title;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Tooltip.make(RatingActivity.this,
                        new Tooltip.Builder()
                                .withStyleId(R.style.ToolTipLayoutDefaultStyle)
                                .anchor(RatingActivity.this.scoreContainer, Tooltip.Gravity.BOTTOM)
                                .closePolicy(new Tooltip.ClosePolicy()
                                                .insidePolicy(true, false)
                                                .outsidePolicy(true, false),
                                        8000)
                                .activateDelay(800)
                                .showDelay(300)
                                .text(finalTitle)
                                .maxWidth(800)
                                .withArrow(true)
                                .withOverlay(true)
                                .typeface(toolTipTF)
                                .floatingAnimation(Tooltip.AnimationBuilder.DEFAULT)
                                .build()
                ).show();
            }
        });
    }
}
