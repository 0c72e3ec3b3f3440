/*
 * Shows the playlists tab: a list backed by the activity's shared PlaylistsAdapter,
 * pull-to-refresh, a tips panel shown while loading, and a rating progress badge. A fetch through
 * ApiManager.getPlaylists is started by a swipe, by refreshContent(true), by a stored
 * shouldRefresh flag on resume, or by checkIfPlaylistsShouldBeRefreshed when the stored fetch date
 * is not today or a section is empty. On success the three lists go to PlaylistDB, ChartsDB and
 * DigestDB and to MainActivity, and then the adapter is notified. A Timer and the API callback
 * together keep the tips panel up for more than 3.5 seconds before the list returns. Preferences
 * are read from a per-user ObscuredSharedPreferences file named "CCUser_" plus the user id.
 */
package com.zensalia.zensalia.project.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidnetworking.error.ANError;
import com.zensalia.zensalia.R;
import com.zensalia.zensalia.project.Network.ApiManager;
import com.zensalia.zensalia.project.activities.MainActivity;
import com.zensalia.zensalia.project.activities.TagActivity;
import com.zensalia.zensalia.project.adapters.PlaylistsAdapter;
import com.zensalia.zensalia.project.data.ChartsDB;
import com.zensalia.zensalia.project.data.DigestDB;
import com.zensalia.zensalia.project.data.ObscuredSharedPreferences;
import com.zensalia.zensalia.project.data.PlaylistDB;
import com.zensalia.zensalia.project.interfaces.CCCustomFragmentInterface;
import com.zensalia.zensalia.project.interfaces.CompletionHandlerInterface;
import com.zensalia.zensalia.project.interfaces.PlaylistSource;
import com.zensalia.zensalia.project.interfaces.TabFragmentInterface;
import com.zensalia.zensalia.project.models.Song;
import com.zensalia.zensalia.project.player.CCPlayer;
import com.zensalia.zensalia.project.tools.FunctionTools;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class PlaylistsFragment extends Fragment implements CCCustomFragmentInterface,SwipeRefreshLayout.OnRefreshListener {

    /**
     * The hosting MainActivity, set in onCreate; it is given the list as the scrollable content.
     * onCreateView calls it without a null check, so it relies on onCreate having found the
     * activity.
     */
    private TabFragmentInterface delegate;
    private RecyclerView rView;
    /**
     * Owned by MainActivity and shared with it rather than built here. It stays null until
     * onCreate or checkIfPlaylistsShouldBeRefreshed gets it from the activity.
     */
    private PlaylistsAdapter adapter;
    /**
     * Volatile because the API callback writes it and the Timer thread reads it, and these are
     * different threads.
     */
    private volatile Boolean fetchIsDone = false;
    private TextView tagsTextView;
    /**
     * True when the fetch was started by checkIfPlaylistsShouldBeRefreshed(). It suppresses the error
     * and no-songs alerts for automatic fetches, and every answer resets it to false.
     */
    private Boolean dateRefresh = false;
    private TextView rateText;
    private TextView rateTextCentered;
    private TextView ratingScore;
    private RelativeLayout tipsLayout;
    private TextView tipsLayoutTitle;
    private TextView tipsText;
    private FrameLayout ratingFrameLayout;

    private SwipeRefreshLayout mSwipeRefreshLayout;


    public PlaylistsFragment() {
        adapter = null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast assumes the host is MainActivity; any other host throws ClassCastException
        // here.
        MainActivity activity = (MainActivity) this.getActivity();
        this.delegate = activity;

        if (activity != null) {
            adapter = activity.getPlaylistsAdapter();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.delegate != null && getActivity() != null) {
            this.delegate.setScrollableContent(this.rView);
            SharedPreferences prefs = new ObscuredSharedPreferences(getActivity(),
                    getActivity().getSharedPreferences("CCUser_" + ApiManager.getInstance().getUserId(getActivity()), Context.MODE_PRIVATE));
            // A true flag forces a fetch on every resume until a successful fetch writes it back
            // to false.
            Boolean shouldRefresh = prefs.getBoolean("shouldRefresh", false);
            if (shouldRefresh) {
                refreshContent(true);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment


        View view = inflater.inflate(R.layout.fragment_tab_playlists, container, false);
                /*
                Preference button to change tags
                 */
        ImageButton preference = view.findViewById(R.id.preferences);
        preference.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    MainActivity activity = (MainActivity) getActivity();
                    activity.resetPlayer();
                    Intent intent = new Intent(activity, TagActivity.class);
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.slide_up_dialog, R.anim.no_animation);
                }
            }
        });
        Button newRate = view.findViewById(R.id.rate_new);
        tipsLayout = view.findViewById(R.id.tips_layout);
        tipsLayoutTitle = view.findViewById(R.id.tips_layout_title);
        tipsText = view.findViewById(R.id.tips_text);
        rView = view.findViewById(R.id.playlists_rview);
        tagsTextView = view.findViewById(R.id.tagsTextView);

        /* Manage the rating view */
        ratingFrameLayout = view.findViewById(R.id.rating_frame_layout);
        ratingScore = view.findViewById(R.id.rating_score);
        rateText = view.findViewById(R.id.playlist_rate_text);
        rateTextCentered = view.findViewById(R.id.playlist_rate_text_centered);


        mSwipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        // Called without a null check, so delegate must already be set by onCreate.
        this.delegate.setScrollableContent(this.rView);

        this.rView.setLayoutManager(new LinearLayoutManager(this.getActivity()));
        this.rView.setAdapter(this.adapter);
        /**
         * Selection string shown above the list.
         */
        tagsTextView.setText(FunctionTools.getSelectionString(getActivity()));
        // Runs each time the view is created, so recreating the view can start an automatic fetch
        // with alerts suppressed.
        checkIfPlaylistsShouldBeRefreshed();
        updateBadge();
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Decides from the stored fetch time and the adapter contents whether to start an automatic
     * fetch. It compares calendar year and day of year, not elapsed time, so the data counts as
     * stale as soon as the local date changes.
     */
    public void checkIfPlaylistsShouldBeRefreshed() {
        if (getActivity() != null) {
            SharedPreferences prefs = new ObscuredSharedPreferences(getActivity(),
                    getActivity().getSharedPreferences("CCUser_" + ApiManager.getInstance().getUserId(getActivity()), Context.MODE_PRIVATE));

            Long lastDateFetched = prefs.getLong("playlists_date_fetched", 0);
            Calendar c1 = Calendar.getInstance();
            c1.setTimeInMillis(lastDateFetched);
            Calendar today = Calendar.getInstance();
            Date todayDate = new Date();
            today.setTime(todayDate);
            // Example: a fetch stored at 23:50 and checked at 00:10 the next day gives different
            // DAY_OF_YEAR values, so it refetches after twenty minutes. The YEAR check keeps the
            // same day of year in another year from counting as today.
            Boolean isFromToday = (c1.get(Calendar.YEAR) == today.get(Calendar.YEAR) && c1.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR));
            MainActivity activity = (MainActivity) getActivity();
            // Gets the adapter late, in case onCreate ran before the activity had one.
            if (activity != null && this.adapter == null) {
                this.adapter = activity.getPlaylistsAdapter();
            }
            // Refetch if never fetched, not fetched today, or adapter section 0, 1 or 2 is empty.
            if (lastDateFetched == 0 ||
                    !isFromToday ||
                    (this.adapter != null && this.adapter.getItemAt(PlaylistSource.PLAYLIST.getValue()).isEmpty()) ||
                    (this.adapter != null && this.adapter.getItemAt(PlaylistSource.CHARTS.getValue()).isEmpty()) ||
                    (this.adapter != null && this.adapter.getItemAt(PlaylistSource.DIGEST.getValue()).isEmpty())
                    ) {
                // Marks the fetch as automatic so that a failed or empty answer shows no dialog.
                dateRefresh = true;
                fetchData();
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Each time the tab becomes visible, the list and the badge are redrawn from the shared
        // adapter and the stored rating count. Nothing is fetched here.
        if (isVisibleToUser && delegate != null) {
            if (this.adapter != null) {
                this.adapter.notifyDataSetChanged();
                updateBadge();
            }

        }
    }

    /* refresh when pulling the listview */
    @Override
    public void onRefresh() {
        // Clears the spinner at once; the tips panel shown by fetchData is the loading indicator
        // instead.
        mSwipeRefreshLayout.setRefreshing(false);

        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            // Playback is paused and the player reset before the fetch. dateRefresh is not set
            // here, so a swipe shows alerts unless an automatic fetch left the flag true.
            CCPlayer.getInstance().pause(activity);
            activity.resetPlayer();
            fetchData();
        }
    }

    @Override
    public void refreshContent(Boolean force) {
        Log.d("debugcharts", "refreshcontent");
        if (getActivity() != null) {
            // The label is cleared and rebuilt on the main thread, because refreshContent may be
            // called from another thread.
            new Handler(this.getActivity().getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    tagsTextView.setText("");
                    tagsTextView.setText(FunctionTools.getSelectionString(getActivity()));
                }
            });

            if (force) {
                fetchData();
            } else {
                // new Handler() binds to the calling thread's Looper, so this path needs a caller
                // that has one. It defers the check until the current message has finished.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        checkIfPlaylistsShouldBeRefreshed();
                    }
                });
            }
        }
    }

    /**
     * Starts one network fetch and drives the loading UI. It shows a rotating tip, and it restores
     * the list only after the answer has come and more than 3.5 seconds have passed.
     */
    public void fetchData() {

        Log.d("debugcharts", "fetchdata");
        final long tStart = System.currentTimeMillis();

        fetchIsDone = false;

        final Timer t = new Timer();
        // getActivity() is used here before the attachment check below, so fetchData needs an
        // attached activity.
        final Handler mainHandler = new Handler(this.getActivity().getMainLooper());


        // Ticks every 500 ms on the Timer's own thread and posts the fade-in to the main thread.
        // Example: an answer at 1.2 s is shown by the tick at 4.0 s, because 3.5 is not greater
        // than 3.5. An answer at 5 s is handled by the callback instead.
        t.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                double tEnd = System.currentTimeMillis();
                // Ending the timer needs both conditions. If the fetch never answers, fetchIsDone
                // stays false and the timer keeps ticking.
                if ((tEnd - tStart) / 1000.0 > 3.5 && fetchIsDone) {
                    t.cancel();
                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            rView.scrollToPosition(0);
                            tipsLayout.setVisibility(View.GONE);
                            ratingFrameLayout.setVisibility(View.VISIBLE);
                            rView.setVisibility(View.VISIBLE);
                            AlphaAnimation anim = new AlphaAnimation(0f, 1f);
                            anim.setDuration(1000);
                            anim.setFillAfter(true);
                            rView.startAnimation(anim);
                        }
                    };
                    mainHandler.post(myRunnable);
                }

            }
        }, 0, 500);
        if (getActivity() != null) {
            String token = ApiManager.getInstance().getAccessToken(getActivity());
            // Without a token no request is made, and the timer is cancelled in the else branch.
            if (token != null && !token.isEmpty()) {
                final SharedPreferences prefs = new ObscuredSharedPreferences(getActivity(),
                        getActivity().getSharedPreferences("CCUser_" + ApiManager.getInstance().getUserId(getActivity()), Context.MODE_PRIVATE));
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {

                        rView.setVisibility(View.GONE);
                        tipsLayout.setVisibility(View.VISIBLE);
                        ratingFrameLayout.setVisibility(View.GONE);

                        // The two flags cycle the tips. Defaults are true and false, giving tip 1;
                        // then false and true give tip 2; then false and false give tip 3, which
                        // sets firstTip back to true. So the order is 1, 2, 3, 1 across fetches.
                        Boolean firstTip = prefs.getBoolean("firstTip", true);
                        Boolean secondTip = prefs.getBoolean("secondTip", false);
                        if (firstTip) {
                            tipsText.setText(R.string.tip_1);
                            prefs.edit().putBoolean("firstTip", false).apply();
                            prefs.edit().putBoolean("secondTip", true).apply();
                        } else if (secondTip) {
                            tipsText.setText(R.string.tip_2);
                            prefs.edit().putBoolean("secondTip", false).apply();
                        } else {
                            tipsText.setText(R.string.tip_3);
                            prefs.edit().putBoolean("firstTip", true).apply();
                        }
                        tipsLayoutTitle.setText(R.string.tips_view_title_refresh);
                    }
                };
                mainHandler.post(myRunnable);
                Answers.getInstance().logCustom(new CustomEvent("ChartsView")
                        .putCustomAttribute("TotalGetCharts", "getCharts"));

                // The callback may run off the main thread, so every view change below is posted
                // through mainHandler.
                ApiManager.getInstance().getPlaylists(new CompletionHandlerInterface() {
                    @Override
                    public void handleData(ArrayList<ArrayList<Song>> playlists, ANError anError) {

                        // Set before the elapsed check, so an early answer leaves it to the timer
                        // to show the list.
                        fetchIsDone = true;
                        double tEnd = System.currentTimeMillis();
                        // Late answer: the callback cancels the timer itself and shows the list at
                        // once, without the fade animation.
                        if ((tEnd - tStart) / 1000.0 > 3.5) {
                            t.cancel();
                            Runnable myRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    rView.scrollToPosition(0);
                                    tipsLayout.setVisibility(View.GONE);
                                    ratingFrameLayout.setVisibility(View.VISIBLE);
                                    rView.setVisibility(View.VISIBLE);
                                }
                            };
                            mainHandler.post(myRunnable);
                        }
                        // On success, playlists must hold at least three lists: index 0 goes to
                        // PlaylistDB, 1 to ChartsDB and 2 to DigestDB.
                        if (anError == null && playlists != null && !playlists.isEmpty() && getActivity() != null) {
                            // A successful answer ends the automatic mode, so later failures alert
                            // the user again.
                            dateRefresh = false;
                            Answers.getInstance().logCustom(new CustomEvent("PlaylistsView")
                                    .putCustomAttribute("getPlaylists", "Success"));
                            Date d = new Date();
                            // Clearing shouldRefresh stops onResume from forcing another fetch.
                            // The same timestamp is stored under four keys, and only
                            // playlists_date_fetched is read in this class.
                            prefs.edit().putBoolean("shouldRefresh", false).apply();
                            prefs.edit().putLong("playlists_date_fetched", d.getTime()).apply();
                            prefs.edit().putLong("playlist_date_fetched", d.getTime()).apply();
                            prefs.edit().putLong("charts_date_fetched", d.getTime()).apply();
                            prefs.edit().putLong("digest_date_fetched", d.getTime()).apply();

                            // put playlists in DBs
                            PlaylistDB playlistDB = new PlaylistDB(getActivity());
                            // Each database replaces its stored songs with the matching list, and
                            // each is opened and closed around its single write.
                            playlistDB.open();
                            playlistDB.replaceSongs(playlists.get(PlaylistSource.PLAYLIST.getValue()), getActivity());
                            playlistDB.close();

                            ChartsDB chartsDB = new ChartsDB(getActivity());
                            chartsDB.open();
                            chartsDB.replaceSongs(playlists.get(PlaylistSource.CHARTS.getValue()), getActivity());
                            chartsDB.close();

                            DigestDB digestDB = new DigestDB(getActivity());
                            digestDB.open();
                            digestDB.replaceSongs(playlists.get(PlaylistSource.DIGEST.getValue()), getActivity());
                            digestDB.close();

                            // hand the new data to the activity
                            MainActivity activity = (MainActivity) getActivity();
                            if (activity != null) {
                                activity.updatePlaylists(playlists);
                            }

                            Runnable myRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    // The adapter is notified after activity.updatePlaylists(playlists)
                                    // and on the main thread, since this callback's thread is not
                                    // assumed.
                                    adapter.notifyDataSetChanged();
                                }
                            };
                            mainHandler.post(myRunnable);
                        } else {

                            // Only an error with code 0 gets the internet alert. Any other error
                            // code, a null or empty list, or a detached fragment falls to the
                            // no-songs branch below.
                            if (anError != null && anError.getErrorCode() == 0) {
                                Answers.getInstance().logCustom(new CustomEvent("PlaylistsView")
                                        .putCustomAttribute("getPlaylists", "Failure"));
                                Runnable myRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        rView.scrollToPosition(0);
                                        tipsLayout.setVisibility(View.GONE);
                                        ratingFrameLayout.setVisibility(View.VISIBLE);
                                        rView.setVisibility(View.VISIBLE);
                                        // The alert is shown only for fetches not started by the
                                        // daily check, and only while the fragment is attached.
                                        if (!dateRefresh && getActivity() != null) {
                                            // notify the user that there was an error
                                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                            builder.setTitle(R.string.alert_internet_title)
                                                    .setMessage(R.string.alert_charts_internet_body)
                                                    .setCancelable(false)
                                                    .setPositiveButton("OK", null);
                                            AlertDialog alert = builder.create();
                                            alert.show();
                                        }
                                        // Reset on the main thread after the dialog decision, so
                                        // the next manual fetch alerts again.
                                        dateRefresh = false;
                                    }
                                };
                                mainHandler.post(myRunnable);
                            } else {

                                    // This branch also takes a valid answer that arrives after the
                                    // fragment detached. In that case the dialog is skipped,
                                    // because getActivity() is null.
                                    Answers.getInstance().logCustom(new CustomEvent("PlaylistsView")
                                            .putCustomAttribute("getPlaylists", "Empty"));

                                Runnable myRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        rView.scrollToPosition(0);
                                        tipsLayout.setVisibility(View.GONE);
                                        ratingFrameLayout.setVisibility(View.VISIBLE);
                                        rView.setVisibility(View.VISIBLE);
                                        if (!dateRefresh && getActivity() != null) {
                                            // notify the user that no songs were found
                                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                            builder.setTitle(R.string.no_song_charts_title)
                                                    .setMessage(R.string.no_song_charts_body)
                                                    .setCancelable(false)
                                                    .setPositiveButton("OK", null);
                                            AlertDialog alert = builder.create();
                                            alert.show();
                                        }
                                        dateRefresh = false;
                                    }
                                };
                                mainHandler.post(myRunnable);

                            }
                        }
                    }
                }, getActivity());
            } else {
                // No fetch, so fetchIsDone never becomes true: the timer stops here.
                t.cancel();
            }
        }
    }

    /**
     * Redraws the list and the badge when the host reports changed data. It does nothing while the
     * fragment is detached.
     */
    public void notifyDataChanged() {
        if(getActivity() != null) {
            this.adapter.notifyDataSetChanged();
            updateBadge();
        }
    }

    /**
     * Shows how many ratings are left before the rating goal is reached.
     */

    private void updateBadge() {
        // The goal comes from the shared "cc_common" file and the count from the per-user file.
        // Example: goal 10 and count 3 show "3/10" with the side text. A count of 10 or more, or a
        // missing goal (0), shows only the centered text.
        if (getActivity() != null) {
            SharedPreferences prefs = new ObscuredSharedPreferences(getActivity(),
                    getActivity().getSharedPreferences("CCUser_" + ApiManager.getInstance().getUserId(getActivity()), Context.MODE_PRIVATE));

            SharedPreferences commonPrefs = new ObscuredSharedPreferences(getActivity(), getActivity().getSharedPreferences("cc_common", Context.MODE_PRIVATE));
            int neededRating = commonPrefs.getInt("rating_goal", 0);
            int currentRating = prefs.getInt("badgeRatingNb", 0);
            if (currentRating >= neededRating) {
                ratingScore.setVisibility(View.GONE);
                rateText.setVisibility(View.GONE);
                rateTextCentered.setVisibility(View.VISIBLE);
            } else {
                String rs = currentRating + "/" + neededRating;
                ratingScore.setText(rs);
                rateTextCentered.setVisibility(View.GONE);
                ratingScore.setVisibility(View.VISIBLE);
                rateText.setVisibility(View.VISIBLE);
            }
        }
    }
}
