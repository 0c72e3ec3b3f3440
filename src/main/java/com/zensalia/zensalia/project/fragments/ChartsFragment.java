/*
 * Shows one song list in a RecyclerView: the playlist, the charts or the digest, as chosen by
 * setData. The view has play and pause buttons, four cover images, a cache switch and
 * swipe-to-refresh. onViewCreated loads the covers and then starts a background thread that checks
 * the list's stored fetch day and sets up the cache switch. fetchCharts shows a tips screen and
 * requests the list from ApiManager. When the request succeeds, it replaces the cache, passes the
 * songs to MainActivity, refreshes the covers and writes the songs and the fetch time to that
 * list's database and the per-user preferences. The timer, the fetchIsDone flag and the completion
 * handler work together so that the tips screen stays up for about 3.5 seconds. setData must run
 * before onCreateView, because the adapter is attached only there.
 */
package com.zensalia.zensalia.project.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.androidnetworking.error.ANError;
import com.zensalia.zensalia.R;
import com.zensalia.zensalia.project.Network.ApiManager;
import com.zensalia.zensalia.project.Network.CachingManager;
import com.zensalia.zensalia.project.Network.Constants;
import com.zensalia.zensalia.project.activities.MainActivity;
import com.zensalia.zensalia.project.adapters.SongAdapter;
import com.zensalia.zensalia.project.data.ChartsDB;
import com.zensalia.zensalia.project.data.DigestDB;
import com.zensalia.zensalia.project.data.ObscuredSharedPreferences;
import com.zensalia.zensalia.project.data.PlaylistDB;
import com.zensalia.zensalia.project.interfaces.CCCustomFragmentInterface;
import com.zensalia.zensalia.project.interfaces.CompletionHandlerInterface;
import com.zensalia.zensalia.project.interfaces.PlaylistSource;
import com.zensalia.zensalia.project.models.Song;
import com.zensalia.zensalia.project.player.CCPlayer;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements CCCustomFragmentInterface through refreshContent and
 * SwipeRefreshLayout.OnRefreshListener through onRefresh.
 */
public class ChartsFragment extends Fragment implements CCCustomFragmentInterface,SwipeRefreshLayout.OnRefreshListener {



    // //////////////////////////////////////////
    // Interface
    // //////////////////////////////////////////

    private Button backDiscover;
    /**
     * Never written here; it is passed to CachingManager on every cache, uncache and replace call.
     */
    private TextView cacheMessage;
    /**
     * Its listener is set in prepareCache. Once that listener is set, checking the switch in code,
     * as prepareCache and notifyDataChanged do, also calls cacheSongs.
     */
    private Switch cacheSwitch;
    /**
     * Shown in place of the list and the playlist controls while a fetch runs, then hidden again
     * by the timer, the completion handler or a failure branch.
     */
    private RelativeLayout tipsLayout;
    private TextView tipsLayoutTitle;
    private TextView tipsText;
    private RecyclerView chartsRview;
    /**
     * refreshButtonStatus makes exactly one of these two visible.
     */
    private Button listenButton, pauseButton;
    private RelativeLayout playlistControls;
    private TextView playlistTitle;
    /**
     * Filled by setCovers from the adapter's first four songs, in order.
     */
    private ImageView cover1, cover2, cover3, cover4;
    private SwipeRefreshLayout mSwipeRefreshLayout;


    // //////////////////////////////////////////
    // Data
    // //////////////////////////////////////////

    private SongAdapter songAdapter;
    /**
     * Only passed to CachingManager; the fragment never changes its visibility itself.
     */
    private View loadingView;


    /**
     * Volatile because the fetch callback, the timer thread and the onViewCreated thread write or
     * read these flags. Both are boxed and are auto-unboxed wherever they are tested.
     */
    private volatile Boolean fetchIsDone = false, dateRefresh = false;
    /**
     * Picks the title, the API call, the date key, the cache provider key and the database table.
     * It stays PLAYLIST unless setData changes it.
     */
    private PlaylistSource source = PlaylistSource.PLAYLIST;


    // //////////////////////////////////////////
    // Lifecycle
    // //////////////////////////////////////////

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Re-registers the list and runs a forced fetch when the per-user "shouldRefresh" flag is set.
     */
    @Override
    public void onResume() {
        super.onResume();


        MainActivity mainActivity = (MainActivity) getActivity();
        // The fragment can resume while detached. Without an activity, there are no preferences to
        // read.
        if (mainActivity == null) {
            return;
        }
        // chartsRview is assigned only in onCreateView, so a resume before that does nothing.
        if (chartsRview == null) {
            return;
        }

        // Runs on every resume, not only when the view is created, so the activity points at this
        // list again.
        mainActivity.setScrollableContent(chartsRview);

        // The per-user preferences file is named "CCUser_" plus the user id and is read through
        // ObscuredSharedPreferences. Every method here uses this same file.
        SharedPreferences prefs = new ObscuredSharedPreferences(
                getActivity(), getActivity().getSharedPreferences("CCUser_" + ApiManager.getInstance().getUserId(getActivity()),Context.MODE_PRIVATE));
        // Nothing in this class sets the flag to true. updateDBData clears it after each
        // successful fetch.
        Boolean refreshNeeded = prefs.getBoolean("shouldRefresh",false);
        if (refreshNeeded){
            // The forced path skips the same-day check in checkIfChartsShouldBeRefreshed.
            refreshContent(true);
        }
    }



    /**
     * Binds every view first. Adapter, layout, animation, button listeners and title are set up
     * only when an activity is present.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_charts, container, false);

        // //////////////////////////////////////////
        // Interface component initialization
        // //////////////////////////////////////////
        tipsLayout = view.findViewById(R.id.tips_layout);
        tipsLayoutTitle = view.findViewById(R.id.tips_layout_title);
        tipsText = view.findViewById(R.id.tips_text);
        chartsRview = view.findViewById(R.id.charts_rview);
        listenButton = view.findViewById(R.id.listen_button);
        pauseButton = view.findViewById(R.id.pause_button);
        playlistControls = view.findViewById(R.id.playlist_controls);
        mSwipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        // Swipe gestures call onRefresh on this fragment.
        mSwipeRefreshLayout.setOnRefreshListener(this);
        loadingView = view.findViewById(R.id.avi);
        cacheMessage = view.findViewById(R.id.cache_message);
        cacheSwitch = view.findViewById(R.id.cache_switch);
        cover1 = view.findViewById(R.id.playlist_cover1);
        cover2 = view.findViewById(R.id.playlist_cover2);
        cover3 = view.findViewById(R.id.playlist_cover3);
        cover4 = view.findViewById(R.id.playlist_cover4);
        backDiscover = view.findViewById(R.id.back_discover);
        playlistTitle = view.findViewById(R.id.playlist_title);


        // Captured as final for the click listeners below. It may be null, and each listener
        // checks or relies on that.
        final MainActivity activity = (MainActivity) getActivity();


        // //////////////////////////////////////////
        // Interface component setup
        // //////////////////////////////////////////
        this.backDiscover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity != null){
                    activity.onBackPressed();
                }
            }
        });


        // When detached, the list gets no adapter and the play and pause buttons get no listeners.
        if (activity != null) {
            activity.setScrollableContent(chartsRview);
            // Attaches whatever setData stored. If setData has not run yet, songAdapter is null
            // and the list stays empty.
            chartsRview.setAdapter(this.songAdapter);
            chartsRview.setLayoutManager(new LinearLayoutManager(getActivity()));
            chartsRview.setNestedScrollingEnabled(false);

            LayoutAnimationController animation = AnimationUtils.loadLayoutAnimation(getActivity(),R.anim.layout_animation_slide_right);
            chartsRview.setLayoutAnimation(animation);
            listenButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Plays from the list matching this fragment's source, passed as
                    // source.getValue().
                    activity.onClickPlaySongFromPlaylists(source.getValue());
                }
            });
            pauseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.pause();
                }
            });
            // Sets the initial listen or pause state from the player's current mode.
            refreshButtonStatus();
            // The default branch leaves the title from the layout for any other source value.
            switch (source) {
                case PLAYLIST:
                    playlistTitle.setText(R.string.playlist_big_title);
                    break;
                case CHARTS:
                    playlistTitle.setText(R.string.charts_big_title);
                    break;
                case DIGEST:
                    playlistTitle.setText(R.string.digest_big_title);
                    break;
                default:
                    break;
            }
        }

        return view;
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs on the main thread with the adapter's existing items, before any new fetch.
        setCovers();

        // Both steps run off the main thread. That is why fetchCharts and prepareCache post their
        // view changes to a main-looper Handler. prepareCache is given getActivity() as read when
        // the thread runs.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ChartsFragment.this.checkIfChartsShouldBeRefreshed();
                ChartsFragment.this.prepareCache(ChartsFragment.this.getActivity());
            }
        }).start();
    }

    /**
     * Sets up the cache switch for this list, then restores its checked state from the list's
     * stored cache flag.
     */
    private void prepareCache(final Context context){
        // Null when the fragment was detached before this thread ran.
        if (context == null) {
            return;
        }
        // The returned key names the boolean in the user's preferences that marks this list as
        // cached. notifyDataChanged reads the same key.
        final String providerKey = CachingManager.getInstance().setProvider(source);



        this.cacheSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // With no adapter, toggling does nothing, and the switch keeps its new state.
                if (ChartsFragment.this.songAdapter == null){
                    return;
                }
                if (isChecked){
                    // Only cacheSongs receives the switch itself. uncacheSongs gets just the
                    // message and loading views.
                    CachingManager.getInstance().cacheSongs(context,ChartsFragment.this.songAdapter.getDataSource(),
                            ChartsFragment.this.cacheMessage,ChartsFragment.this.loadingView,ChartsFragment.this.cacheSwitch);
                } else {
                    CachingManager.getInstance().uncacheSongs(context,ChartsFragment.this.songAdapter.getDataSource(),
                            ChartsFragment.this.cacheMessage,ChartsFragment.this.loadingView);
                }

            }
        });

            // Read on this background thread. Only the final flag is carried into the posted
            // runnable.
            final boolean providerCached = new ObscuredSharedPreferences(
                    context, context.getSharedPreferences("CCUser_" + ApiManager.getInstance().getUserId(context),Context.MODE_PRIVATE)
            ).getBoolean(providerKey,false);

            // The switch change is posted to the main looper because view changes must happen
            // there.
            if (getActivity() != null) {
                Handler handler = new Handler(getActivity().getMainLooper());

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only ever checks the switch; a false flag leaves it as it is.
                        if (providerCached) {
                            ChartsFragment.this.cacheSwitch.setChecked(true);
                        }
                    }
                });
            }

    }

    /**
     * Cover i shows song i-1 when the adapter has more than i-1 songs. The URL is
     * Constants.coverUrl plus the song's cover picture, with a placeholder while loading. For
     * example, with 2 songs, cover1 and cover2 load items 0 and 1, while cover3 and cover4 keep
     * whatever they showed before.
     */
    private void setCovers(){
        // Without an adapter, no cover is touched.
        if (this.songAdapter != null){
            String url;
            if (this.songAdapter.getSongsCount() >= 1){
                if (cover1 != null) {
                     url = Constants.coverUrl + this.songAdapter.getItem(0).getCoverPicture();
                    Picasso.with(getActivity())
                            .load(url).fit()
                            .placeholder(R.drawable.cover_placeholder)
                            .fit().into(cover1);
                }
            }
            if (this.songAdapter.getSongsCount() >= 2){
                if (cover2 != null) {
                     url = Constants.coverUrl + this.songAdapter.getItem(1).getCoverPicture();
                    Picasso.with(getActivity())
                            .load(url).fit()
                            .placeholder(R.drawable.cover_placeholder)
                            .fit().into(cover2);
                }
            }

            if (this.songAdapter.getSongsCount() >= 3){
                if (cover3 != null) {
                     url = Constants.coverUrl + this.songAdapter.getItem(2).getCoverPicture();
                    Picasso.with(getActivity())
                            .load(url).fit()
                            .placeholder(R.drawable.cover_placeholder)
                            .fit().into(cover3);
                }
            }

            if (this.songAdapter.getSongsCount() >= 4){
                if (cover4 != null) {
                     url = Constants.coverUrl + this.songAdapter.getItem(3).getCoverPicture();
                    Picasso.with(getActivity())
                            .load(url).fit()
                            .placeholder(R.drawable.cover_placeholder)
                            .fit().into(cover4);
                }
            }
        }
    }


    /**
     * Adds nothing to the default attach behaviour.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }





    // //////////////////////////////////////////
    // Interface actions
    // //////////////////////////////////////////


    public void checkIfChartsShouldBeRefreshed() {
        // Runs either on the onViewCreated thread or posted by refreshContent. It fetches only
        // when the list is stale.
        if (getActivity() == null) {
            return;
        }
        SharedPreferences userPrefs = new ObscuredSharedPreferences(
                getActivity(), getActivity().getSharedPreferences("CCUser_" + ApiManager.getInstance().getUserId(getActivity()),Context.MODE_PRIVATE));
        // Each list has its own fetch time, stored by updateDBData ("playlist_date_fetched", ...).
        long lastFetchTime = userPrefs.getLong(source.name().toLowerCase(Locale.ROOT) + "_date_fetched", 0);
        // c1 holds the last fetch time and c2 holds the current time, both in the default time
        // zone.
        Calendar c1 = Calendar.getInstance();
        Calendar c2 = Calendar.getInstance();
        c1.setTimeInMillis(lastFetchTime);
        c2.setTime(new Date());
        Log.d("debugcharts", "checkShouldBeRefreshed");

        boolean isSameDay = (c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR));
        // A stored 0 means this list was never fetched. The day test compares year and
        // day-of-year in the device time zone. A fetch at 23:50 is stale at 00:10 the next day,
        // while one at 00:05 stays fresh until midnight.
        if (lastFetchTime == 0 || !isSameDay) {
            // dateRefresh is set before fetchCharts starts, so the flag is already true when its
            // callback decides whether to show an alert.
            this.dateRefresh = true;
            this.fetchCharts();
        }
    }



    /**
     * When the fragment becomes visible with an adapter set, it redraws the list and the buttons
     * on the main thread.
     */
    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        // Hidden or detached calls do nothing.
        if (!visible || getActivity() == null) {
            return;
        }
        if (this.songAdapter == null){
            return;
        }
        Handler handler = new Handler(getActivity().getMainLooper());
        // Posted even when already on the main thread, so the redraw happens after the current
        // message finishes.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (ChartsFragment.this.songAdapter != null) {
                    ChartsFragment.this.songAdapter.notifyDataSetChanged();
                }
                ChartsFragment.this.refreshButtonStatus();
            }
        });
    }


    /**
     * The swipe spinner is stopped at once; the tips screen shown by fetchCharts takes its place.
     */
    @Override
    public void onRefresh() {
        mSwipeRefreshLayout.setRefreshing(false);
        final MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            // Playback is stopped and the player reset before the new list is requested.
            // dateRefresh is not set here, so failures of this fetch show a dialog unless the flag
            // is still set from an earlier date-check fetch.
            CCPlayer.getInstance().stop(mainActivity);
            mainActivity.resetPlayer();
            this.fetchCharts();
            
            // Posted so the buttons reflect the stopped player, showing listen.
            Handler handler = new Handler(getActivity().getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ChartsFragment.this.refreshButtonStatus();
                }
            });

        }
    }

    /**
     * forceFetch is auto-unboxed, so it must not be null.
     */
    @Override
    public void refreshContent(Boolean forceFetch) {
        Log.d("debugcharts", "refreshcontent");
        if (getActivity() == null) {
            return;
        }
        if (forceFetch) {
            this.fetchCharts();
        } else {
            // new Handler() binds to the calling thread's looper, so the non-forced path needs a
            // thread that has one. The date check then runs later on that thread.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    ChartsFragment.this.checkIfChartsShouldBeRefreshed();
                }
            });
        }
    }


    /**
     * Shows the tips screen, sends the request for the current source and reveals the list again
     * once the response is in and at least about 3.5 seconds have passed.
     */
    public void fetchCharts() {
        if (getActivity() == null) {
            return;
        }
        Log.d("debugcharts", "fetchcharts");

        // The start time is shared by the timer and the completion handler to measure elapsed
        // time.
        final long tStart = System.currentTimeMillis();
        // Reset so that a flag left true by an earlier fetch does not end this one's tips screen
        // early.
        this.fetchIsDone = false;
        final Timer refreshTimer = new Timer();
        final Handler mainHandler = new Handler(getActivity().getMainLooper());
        // Ticks every 500 ms from 0 and ends the tips screen once the fetch is done after 3.5
        // seconds. For example, a response at 1.2 s is revealed at the 4.0 s tick, because 3.5
        // does not pass the strict test. A response at 5 s is revealed by the completion handler
        // instead.
        refreshTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                long tEnd = System.currentTimeMillis();
                double secondsElapsed = (tEnd - tStart) / 1000.0;
                if (secondsElapsed > 3.5 && ChartsFragment.this.fetchIsDone) {
                    refreshTimer.cancel();
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            ChartsFragment.this.chartsRview.scrollToPosition(0);
                            ChartsFragment.this.tipsLayout.setVisibility(View.GONE);
                            ChartsFragment.this.playlistControls.setVisibility(View.VISIBLE);
                            ChartsFragment.this.chartsRview.setVisibility(View.VISIBLE);
                        }
                    };
                    mainHandler.post(runnable);
                }
            }
        }, 0, 500);

        if (getActivity() != null) {
            final String accessToken = ApiManager.getInstance().getAccessToken(getActivity());
            // Without a non-empty access token, no tips screen is shown and no request is sent.
            if (accessToken != null && !accessToken.isEmpty()) {
                final SharedPreferences prefs = new ObscuredSharedPreferences(
                        getActivity(), getActivity().getSharedPreferences("CCUser_" + ApiManager.getInstance().getUserId(getActivity()),Context.MODE_PRIVATE));
                // The tips cycle through tip_1, tip_2 and tip_3. The first fetch has firstTip true
                // by default and shows tip_1, then sets secondTip. The next shows tip_2 and clears
                // secondTip. The next finds both false, shows tip_3 and sets firstTip again.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ChartsFragment.this.chartsRview.setVisibility(View.GONE);
                        ChartsFragment.this.playlistControls.setVisibility(View.GONE);
                        ChartsFragment.this.tipsLayout.setVisibility(View.VISIBLE);
                        Boolean firstTip = prefs.getBoolean("firstTip",true);
                        Boolean secondTip = prefs.getBoolean("secondTip",false);
                        if (firstTip) {
                            ChartsFragment.this.tipsText.setText(R.string.tip_1);
                            prefs.edit().putBoolean("firstTip", false).apply();
                            prefs.edit().putBoolean("secondTip",true).apply();
                        } else if (secondTip){
                            ChartsFragment.this.tipsText.setText(R.string.tip_2);
                            prefs.edit().putBoolean("secondTip", false).apply();
                        } else {
                            ChartsFragment.this.tipsText.setText(R.string.tip_3);
                            prefs.edit().putBoolean("firstTip",true).apply();
                        }
                        ChartsFragment.this.tipsLayoutTitle.setText(R.string.tips_view_title_refresh);
                    }
                });

                // Logged once for each request sent, before the result is known.
                Answers.getInstance().logCustom(new CustomEvent("ChartsView").putCustomAttribute("TotalGetCharts", "getCharts"));

                final CompletionHandlerInterface completionHandler = new CompletionHandlerInterface() {
                    @Override
                    public void handle(final ArrayList<Song> songs, ANError error) {

                        // Set before the time test, so a timer tick can also finish the screen if
                        // this call finds less than 3.5 s elapsed.
                        ChartsFragment.this.fetchIsDone = true;
                        long tEnd = System.currentTimeMillis();
                        double secondsElapsed = (tEnd - tStart) / 1000.0;
                        // Faster responses leave the reveal to the timer, which keeps the tips
                        // screen up until 3.5 s have passed.
                        if (secondsElapsed > 3.5) {
                            refreshTimer.cancel();
                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    ChartsFragment.this.chartsRview.scrollToPosition(0);
                                    ChartsFragment.this.tipsLayout.setVisibility(View.GONE);
                                    ChartsFragment.this.playlistControls.setVisibility(View.VISIBLE);
                                    ChartsFragment.this.chartsRview.setVisibility(View.VISIBLE);
                                }
                            };
                            mainHandler.post(runnable);
                        }
                        // Success requires no error, a non-empty list and an attached fragment.
                        if (error == null && songs != null && !songs.isEmpty() && getActivity() != null) {
                            ChartsFragment.this.dateRefresh = false;

                            Answers.getInstance().logCustom(new CustomEvent("ChartsView").putCustomAttribute("getCharts", "Success"));
                            // replaceCache gets the adapter's current list together with this copy
                            // of the new list. It is called before mainActivity.updateAdapter is
                            // handed the fetched list.
                            final ArrayList<Song> songsCopy = new ArrayList(songs);
                            MainActivity mainActivity = (MainActivity) getActivity();
                            if (mainActivity != null) {

                                // Without an adapter, neither the cache nor the adapter is
                                // updated, but the database and date are still written below.
                                if (ChartsFragment.this.songAdapter != null) {
                                    CachingManager.getInstance().replaceCache(mainActivity,
                                            ChartsFragment.this.songAdapter.getDataSource(),
                                            songsCopy,ChartsFragment.this.cacheMessage,ChartsFragment.this.loadingView);
                                    mainActivity.updateAdapter(source, songs);
                                }
                            }
                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    ChartsFragment.this.setCovers();
                                    if (ChartsFragment.this.songAdapter != null) {
                                        ChartsFragment.this.songAdapter.notifyDataSetChanged();
                                    }
                                }
                            };
                            // Covers and the list redraw are posted to the main thread.
                            mainHandler.post(runnable);
                            // Runs on the callback's thread and stamps the fetch day used by the
                            // next date check.
                            ChartsFragment.this.updateDBData(songs, prefs);

                        } else if (error != null && error.getErrorCode() == 0) {
                            // An error with code 0 gets the internet alert. Every other outcome,
                            // meaning a non-zero error code, a null or empty list without error,
                            // or a success after detaching, falls to the "Empty" branch.
                            Answers.getInstance().logCustom(new CustomEvent("ChartsView").putCustomAttribute("getCharts", "Failure"));
                            Runnable showAlertRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    ChartsFragment.this.chartsRview.scrollToPosition(0);
                                    ChartsFragment.this.tipsLayout.setVisibility(View.GONE);
                                    ChartsFragment.this.playlistControls.setVisibility(View.VISIBLE);
                                    ChartsFragment.this.chartsRview.setVisibility(View.VISIBLE);
                                    // dateRefresh marks a fetch started by the daily check, and
                                    // such a fetch fails without a dialog. Both failure branches
                                    // clear it after deciding, and the success branch clears it.
                                    if (!ChartsFragment.this.dateRefresh && ChartsFragment.this.getActivity() != null) {
                                        // Non-cancelable, with an OK button that only dismisses
                                        // it.
                                        AlertDialog.Builder builder = new AlertDialog.Builder(ChartsFragment.this.getActivity());
                                        builder.setTitle(R.string.alert_internet_title)
                                                .setMessage(R.string.alert_charts_internet_body)
                                                .setCancelable(false)
                                                .setPositiveButton("OK", null);
                                        AlertDialog alertDialog = builder.create();
                                        alertDialog.show();
                                    }
                                    ChartsFragment.this.dateRefresh = false;
                                }
                            };
                            mainHandler.post(showAlertRunnable);

                        } else {
                            // Logs "Empty" also for the non-zero error codes and detached cases
                            // that reach this branch.
                            Answers.getInstance().logCustom(new CustomEvent("ChartsView").putCustomAttribute("getCharts", "Empty"));
                            Runnable showAlertRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    ChartsFragment.this.chartsRview.scrollToPosition(0);
                                    ChartsFragment.this.tipsLayout.setVisibility(View.GONE);
                                    ChartsFragment.this.playlistControls.setVisibility(View.VISIBLE);
                                    ChartsFragment.this.chartsRview.setVisibility(View.VISIBLE);
                                    if (!ChartsFragment.this.dateRefresh && ChartsFragment.this.getActivity() != null) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(ChartsFragment.this.getActivity());
                                        builder.setTitle(R.string.no_song_charts_title)
                                                .setMessage(R.string.no_song_charts_body)
                                                .setCancelable(false)
                                                .setPositiveButton("OK", null);
                                        AlertDialog alertDialog = builder.create();
                                        alertDialog.show();
                                    }
                                    ChartsFragment.this.dateRefresh = false;
                                }
                            };
                            mainHandler.post(showAlertRunnable);

                        }
                    }
                };
                // Only these three sources send a request and so reach the completion handler.
                switch (this.source) {
                    case PLAYLIST:
                        ApiManager.getInstance().getPlaylist(completionHandler,getActivity());
                        break;
                    case CHARTS:
                        ApiManager.getInstance().getCharts(completionHandler,getActivity());
                        break;
                    case DIGEST:
                        ApiManager.getInstance().getDigest(completionHandler,getActivity());
                        break;
                }

            } else {
                // No fetch, so fetchIsDone never becomes true: the timer stops here.
                refreshTimer.cancel();
            }

        }

    }

    /**
     * Clears shouldRefresh, stamps today's time under this source's date key and replaces the
     * songs in that source's database. Each database is opened, replaced and closed within the
     * same case.
     */
    private void updateDBData(ArrayList<Song> songs, SharedPreferences prefs) {
        Date today = new Date();
        prefs.edit().putBoolean("shouldRefresh",false).apply();
        switch (source){
            case PLAYLIST:
                prefs.edit().putLong("playlist_date_fetched", today.getTime()).apply();
                PlaylistDB playlistDB = new PlaylistDB(getActivity());
                playlistDB.open();
                playlistDB.replaceSongs(songs,getActivity());
                playlistDB.close();
                break;
            case CHARTS:
                prefs.edit().putLong("charts_date_fetched", today.getTime()).apply();
                ChartsDB chartsDB = new ChartsDB(getActivity());
                chartsDB.open();
                chartsDB.replaceSongs(songs,getActivity());
                chartsDB.close();
                break;
            case DIGEST:
                prefs.edit().putLong("digest_date_fetched", today.getTime()).apply();
                DigestDB digestDB = new DigestDB(getActivity());
                digestDB.open();
                digestDB.replaceSongs(songs,getActivity());
                digestDB.close();
                break;

        }
    }


    /**
     * Only turns the switch on; a false key of this list leaves it as it is.
     */
    public void notifyDataChanged() {
        // Only the activity is checked, so songAdapter must already be set through setData. The
        // view calls must run on the main thread.
        if (getActivity() == null) {
            return;
        }
        this.songAdapter.notifyDataSetChanged();
        refreshButtonStatus();
        SharedPreferences prefs = new ObscuredSharedPreferences(
                getActivity(), getActivity().getSharedPreferences("CCUser_" + ApiManager.getInstance().getUserId(getActivity()),Context.MODE_PRIVATE));
        Boolean cached = prefs.getBoolean(CachingManager.getInstance().setProvider(source), false);
        if (cached){
            this.cacheSwitch.setChecked(true);
        }
    }



    // //////////////////////////////////////////
    // Setters
    // //////////////////////////////////////////


    public void setData(PlaylistSource source, SongAdapter adapter) {
        // Only stores the values. A view that already exists keeps its old adapter and title until
        // it is created again.
        this.source = source;
        this.songAdapter = adapter;
    }


    /**
     * Pause shows only while the player is in play mode and the activity's current source is this
     * list; otherwise listen shows. A hidden listen button keeps its space (INVISIBLE), while a
     * hidden pause button collapses (GONE).
     */
    public void refreshButtonStatus() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            return;
        }
        if (CCPlayer.getInstance().getPlayMode() && activity.getSource() == this.source) {
            this.pauseButton.setVisibility(View.VISIBLE);
            this.listenButton.setVisibility(View.INVISIBLE);

        } else {
            this.listenButton.setVisibility(View.VISIBLE);
            this.pauseButton.setVisibility(View.GONE);

        }
    }




}
