/*
 * Player screen that shows the current song, drives the shared CCPlayer singleton and keeps the
 * buttons, seek bars, timers and favorite state in step with it. onCreateView wires the views,
 * sets up the volume and progress bars, registers a Player.EventListener on CCPlayer, requests
 * audio focus and starts listening to the call state; onDestroy takes down the listener, the focus
 * and the call listening. Songs come from a SongAdapter: playSong starts an index in an adapter,
 * and nextSong and prevSong walk that same adapter through currentSongIndex and
 * playingSongAdapter, skipping songs whose getAvailable is false. play and pause set
 * shouldResumePlaying, which the audio focus and call callbacks read to decide whether to resume.
 * While playing, a progress loop reposts itself every second on handler, and clearing handler's
 * callbacks stops it.
 */
package com.zensalia.zensalia.project.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.birbit.android.jobqueue.JobManager;
import com.zensalia.zensalia.R;
import com.zensalia.zensalia.project.ZensaLiaApplication;
import com.zensalia.zensalia.project.Network.CachingManager;
import com.zensalia.zensalia.project.Network.Constants;
import com.zensalia.zensalia.project.activities.MainActivity;
import com.zensalia.zensalia.project.adapters.SongAdapter;
import com.zensalia.zensalia.project.data.FavoritesDB;
import com.zensalia.zensalia.project.jobs.PostStatJob;
import com.zensalia.zensalia.project.models.Song;
import com.zensalia.zensalia.project.player.CCPlayer;
import com.zensalia.zensalia.project.tools.FunctionTools;
import com.zensalia.zensalia.project.views.AvenirTextView;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.squareup.picasso.Picasso;

import java.util.concurrent.TimeUnit;

/**
 * Registers itself as the audio focus listener in requestAudioFocus, so focus changes arrive in
 * onAudioFocusChange.
 */
public class PlayerFragment extends Fragment implements AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnErrorListener {

    /**
     * Main-looper handler that carries only the once-a-second progress loop. pause, nextSong,
     * prevSong and onDestroy clear all of its callbacks to end that loop. The short posts made
     * with new Handler() elsewhere are not on this handler and are not cleared.
     */
    private Handler handler;

    private ImageButton buttonPlay, buttonPause, buttonFav, buttonUnfav;
    /**
     * The volume bar's range is the STREAM_MUSIC volume steps, so one unit of progress is one
     * system volume step.
     */
    private SeekBar seekBarProgress, volumeSeekbar = null;
    private AudioManager audioManager = null;
    private AvenirTextView timerStart, timerEnd, tagsListExpanded, trackTitleExpanded, trackArtistExpanded;
    private ImageView playerCover;

    private Song currentSong;

    /**
     * Index in playingSongAdapter of the song last started. nextSong and prevSong step from it and
     * move it ahead while they skip unavailable songs.
     */
    int currentSongIndex = 0;

    /**
     * Adapter whose list is being played. When playSong receives a different adapter, this one has
     * its index reset first.
     */
    private SongAdapter playingSongAdapter = null;

    private TelephonyManager telephonyManager;
    private PhoneStateListener phoneStateListener;
    /**
     * Set when a call rings or goes off hook. It is cleared only when the idle state resumes
     * playback.
     */
    private boolean ongoingCall = false;

    /**
     * Set true by play() and false by pause(). The focus-loss and call cases overwrite it after
     * pausing so a later focus gain or call end knows whether to resume.
     */
    private Boolean shouldResumePlaying = false;

    /**
     * Set in onCreateView only when an activity is attached. playSong uses it to queue a "play"
     * stat job.
     */
    private JobManager jobManager;

    /**
     * Kept so onDestroy can remove the same instance from the CCPlayer singleton, which outlives
     * this fragment.
     */
    private Player.EventListener playerListener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Logs a "PlayerView" content view each time the fragment is created, not each time its
        // view is rebuilt.
        Answers.getInstance().logContentView(new ContentViewEvent().putContentName("PlayerView").putContentType("PlayerView"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_player, container, false);
        Log.d("DOUBLESEEK", "onCreateView");
        if (getActivity() != null)
            jobManager = ZensaLiaApplication.getJobManager(getActivity());

        buttonPlay = view.findViewById(R.id.play_button);
        buttonPause = view.findViewById(R.id.pause_button);
        buttonFav = view.findViewById(R.id.player_not_favorited);
        buttonUnfav = view.findViewById(R.id.player_favorited);
        timerStart = view.findViewById(R.id.timer_start);
        timerEnd = view.findViewById(R.id.timer_end);
        seekBarProgress = view.findViewById(R.id.seek_bar);
        trackTitleExpanded = view.findViewById(R.id.player_track_title);
        trackArtistExpanded = view.findViewById(R.id.player_artist_name);
        tagsListExpanded = view.findViewById(R.id.player_tags_list);
        playerCover = view.findViewById(R.id.player_cover);

        volumeSeekbar = view.findViewById(R.id.volume_seek_bar);
        // Runs after volumeSeekbar is found, because it sets that bar's range and listener.
        handleVolumeSeekBar();

        ImageButton moreButton = view.findViewById(R.id.more_player);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity activity = (MainActivity) getActivity();
                if (activity != null)
                    activity.onClickMoreCell(currentSongIndex, playingSongAdapter);
            }
        });

        // Created here, so onDestroy and every method that touches handler rely on onCreateView
        // having run first.
        handler = new Handler(Looper.getMainLooper());

        Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.thumb_player_shadow);
        // The cast needs the thumb resource to be a bitmap drawable. A different drawable type
        // throws ClassCastException here.
        Bitmap originalBitmap = ((BitmapDrawable) drawable).getBitmap();
        // Both bars get their own 30 dp square copy of the thumb, so each view sets bounds on its
        // own drawable instance.
        BitmapDrawable progressThumb = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(originalBitmap, FunctionTools.dpToPx(30), FunctionTools.dpToPx(30), true));
        BitmapDrawable volumeThumb = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(originalBitmap, FunctionTools.dpToPx(30), FunctionTools.dpToPx(30), true));
        seekBarProgress.setThumb(progressThumb);
        volumeSeekbar.setThumb(volumeThumb);

        handleSongSeekBar();

        Log.d("ENDINGSONG", "SETLISTENER");

        // The listener captures this fragment's views. It is attached to the singleton here and
        // detached in onDestroy.
        setPlayerListener();

        // On screens shorter than 600 dp, the cover is capped at 330 dp.
        if (getResources().getConfiguration().screenHeightDp < 600) {
            playerCover.setMaxHeight(FunctionTools.dpToPx(330));
        }

        // Asks for permanent music focus with this fragment as the callback. From then on, losses
        // pause playback and gains can resume it.
        requestAudioFocus();

        callStateListener(getActivity());

        return view;
    }

    /**
     * Syncs the bar with the system music volume: the range is 0 to the stream maximum and the
     * start value is the current volume. Every progress change, whether from a drag or from
     * onKeyDown, is written straight to the stream with flags 0, so no system volume panel shows.
     * Any exception is printed and swallowed, and the bar is then left without a listener.
     */
    private void handleVolumeSeekBar() {
        try {
            audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
            volumeSeekbar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            volumeSeekbar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            volumeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True from the start to the end of a drag on the progress bar.
     */
    boolean touchingSeekBar = false;

    /**
     * Seeks only when the drag is released, not on every progress change. Progress is in
     * milliseconds because STATE_READY sets the bar's max to the duration, so it goes straight to
     * seekTo. For example, a bar released at 90000 seeks to 1:30.
     */
    private void handleSongSeekBar() {
        seekBarProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                touchingSeekBar = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                touchingSeekBar = false;
                CCPlayer.getInstance().seekTo(seekBar.getProgress());
            }
        });
    }

    /**
     * Starts song index of adapter. The index must be below the adapter's count, or nothing
     * happens beyond resetting a previous adapter. A new adapter or a different song id prepares
     * the track view and the player and queues a "play" stat. The same song from the same adapter
     * restarts from zero instead. In both cases play() follows. Exceptions are printed and
     * swallowed.
     */
    public void playSong(int index, SongAdapter adapter) {
        // Clears the old list's playing state so two adapters never both show a playing song.
        if (playingSongAdapter != null && playingSongAdapter != adapter) {
            playingSongAdapter.resetIndex();
            playingSongAdapter.notifyDataSetChanged();
        }
        if (adapter != null && adapter.getSongsCount() > index) {
            Song s = adapter.getItem(index);
            try {
                if (s != null) {
                    // Compares ids with the player's current song, so picking the playing song
                    // again does not re-prepare it.
                    if (playingSongAdapter != adapter || s.getId() != CCPlayer.getInstance().getCurrentSongId()) {
                        // Without an activity nothing is prepared, but play() below still runs on
                        // whatever the player already holds.
                        if (getActivity() != null) {
                            playingSongAdapter = adapter;
                            currentSongIndex = index;
                            prepareTrackView(s);
                            CCPlayer.getInstance().prepare(getActivity(), s);
                            jobManager.addJobInBackground(new PostStatJob("play", String.valueOf(s.getId())));
                        }
                    } else {
                        // Posted on the calling thread's looper, so the seek to zero runs after
                        // play() below has returned.
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                CCPlayer.getInstance().seekTo(0);
                            }
                        });
                    }
                    play();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fills the expanded view for s and makes it currentSong. The large cover URL comes from
     * swapping "cover_small" for "cover_large" in the song's relative path and prefixing
     * Constants.coverUrl. For example, "a/cover_small.jpg" becomes coverUrl + "a/cover_large.jpg".
     * The current cover serves as Picasso's placeholder, so the old image stays until the new one
     * loads.
     */
    private void prepareTrackView(Song s) {
        if (getActivity() != null) {
            seekBarProgress.setProgress(0);
            tagsListExpanded.setText(s.getTagsAsString(getActivity()));
            trackTitleExpanded.setText(s.getTrackTitle());
            trackArtistExpanded.setText(s.getArtistName());
            // Only the start timer is reset here. The end timer is reset by the player listener
            // when tracks change.
            timerStart.setText(getString(R.string.timer_placeholder_start));

            String coverURL = s.getCoverPicture();
            coverURL = coverURL.replace("cover_small", "cover_large");
            coverURL = Constants.coverUrl + coverURL;

            Picasso.with(getActivity()).load(coverURL).placeholder(playerCover.getDrawable()).into(playerCover);
            currentSong = s;
            setUpFavButtons();
        }
    }

    /**
     * Reads on a new thread whether currentSong is stored as a favorite. It attaches the click
     * handler to the button that matches, then posts the visibility switch to the main thread.
     * Each favorite toggle calls this again to re-read the state and rebind the handlers.
     */
    public void setUpFavButtons() {
        if (currentSong != null && getActivity() != null) {
            new Thread(new Runnable() {
                public void run() {
                    // The same FavoritesDB object is handed to the click handlers, which open and
                    // close it again for their own writes.
                    final FavoritesDB favBDD = new FavoritesDB(getActivity());
                    favBDD.open();
                    final Song favSong = favBDD.getSongWithSongId(currentSong.getId(), getActivity());
                    favBDD.close();
                    // The click listener is installed from this worker thread, before the
                    // visibility post below runs.
                    if (favSong != null) {
                        // Song is Favorited
                        setUpUnfavButtonClick(favSong, favBDD);
                    } else {
                        // Song is Unfavorited
                        setUpFavButtonClick(favBDD);
                    }
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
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
    }

    /**
     * Handles adding to favorites. The dialog and button swap happen on the main thread. A worker
     * thread then stores currentSong, caches it and records "fav". Back on the main thread it
     * refreshes the profile and calls setUpFavButtons, which binds the unfavorite handler to the
     * stored row.
     */
    private void setUpFavButtonClick(final FavoritesDB favBDD) {
        buttonFav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null) {
                    FunctionTools.showTransparentDialog(getActivity(), R.drawable.validate, R.string.popup_add_favorites);
                    // The buttons flip immediately. The database write and caching happen
                    // afterwards on a worker thread, then the profile is refreshed.
                    buttonFav.setVisibility(View.GONE);
                    buttonUnfav.setVisibility(View.VISIBLE);
                } else {
                    return;
                }
                // currentSong is read when this thread runs, not when the button was clicked.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again on the worker thread because the fragment can detach
                        // between the click and the thread start.
                        if (getActivity() != null) {
                            favBDD.open();
                            favBDD.insertSong(currentSong, getActivity());
                            favBDD.close();
                            CachingManager.getInstance().cacheSong(getActivity(), currentSong);
                            CCPlayer.getInstance().insertListeningData("fav");
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    MainActivity activity = (MainActivity) getActivity();
                                    if (activity != null)
                                        activity.updateProfile();
                                    setUpFavButtons();
                                }
                            });
                        }
                    }
                }).start();
            }
        });
    }

    /**
     * Handles removal from favorites. It removes the row found when the buttons were last set up,
     * using favSong's id, then records "unfav" and uncaches that song. Afterwards it refreshes the
     * profile and rebinds through setUpFavButtons, the same way as adding.
     */
    private void setUpUnfavButtonClick(final Song favSong, final FavoritesDB favBDD) {
        buttonUnfav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null) {
                    buttonUnfav.setVisibility(View.GONE);
                    buttonFav.setVisibility(View.VISIBLE);
                    FunctionTools.showTransparentDialog(getActivity(), R.drawable.delete, R.string.popup_remove_favorites);
                } else {
                    return;
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            favBDD.open();
                            favBDD.removeSongWithID(favSong.getId(), getActivity());
                            favBDD.close();
                            CCPlayer.getInstance().insertListeningData("unfav");

                            CachingManager.getInstance().uncacheSong(favSong, getActivity());
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    MainActivity activity = (MainActivity) getActivity();
                                    if (activity != null)
                                        activity.updateProfile();
                                    setUpFavButtons();
                                }
                            });
                        }
                    }
                }).start();
            }
        });
    }

    /**
     * Redraws the progress bar and the timers on the main thread. If the player is still playing,
     * it schedules itself on handler again one second later, so the loop ends once playback stops
     * or handler is cleared. Position and duration are in milliseconds. A duration below 1 shows
     * "00:00" and "--:--" instead of numbers.
     */
    private void primarySeekBarProgressUpdater() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                int playerPosition = (int) CCPlayer.getInstance().getCurrentPosition();
                Log.d("PROGRESSIS", "" + playerPosition);
                seekBarProgress.setProgress(playerPosition);
                long playPos = playerPosition;
                long duration = CCPlayer.getInstance().getDuration();
                if (duration >= 1) {
                    Log.d("PROGRESSIS", "Play pos is " + playPos + " Vs duration = " + duration);
                    // Seconds are the total seconds minus whole minutes times 60. For example,
                    // 75000 ms gives 1 minute and 75 - 60 = 15 seconds, shown as "01:15". With a
                    // duration of 200000, the remaining 125000 ms shows as "-02:05".
                    String playPosText = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(playPos), TimeUnit.MILLISECONDS.toSeconds(playPos) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(playPos)));
                    String durationText = String.format("-%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(duration - playPos), TimeUnit.MILLISECONDS.toSeconds(duration - playPos) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration - playPos)));

                    timerStart.setText(playPosText);
                    timerEnd.setText(durationText);
                } else {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            timerStart.setText("00:00");
                            timerEnd.setText("--:--");
                        }
                    });
                }
            }
        });
        // isPlaying is read at call time, before the posted redraw runs, so the last tick after a
        // pause is not rescheduled.
        if (CCPlayer.getInstance().isPlaying()) {
            Runnable nextProgressUpdate = new Runnable() {
                public void run() {
                    primarySeekBarProgressUpdater();
                }
            };
            handler.postDelayed(nextProgressUpdate, 1000);
        }
    }

    public void togglePlay() {
        if (CCPlayer.getInstance().isPlaying()) {
            pause();
        } else {
            play();
        }
    }

    /**
     * Resumes or starts playback. A "resumed" event is logged only when the player is not already
     * playing and the position, cut to whole seconds, is not zero. For example, 1500 ms becomes 1
     * and is logged, while 800 ms becomes 0 and is not. The activity, the player and the buttons
     * are switched only when an activity is attached, but shouldResumePlaying is set either way.
     */
    public void play() {
        int playbackPosition = (int) TimeUnit.MILLISECONDS.toSeconds(CCPlayer.getInstance().getCurrentPosition());
        if (!CCPlayer.getInstance().isPlaying() && playbackPosition != 0) {
            CCPlayer.getInstance().insertListeningData("resumed");
        }

        if (getActivity() != null) {
            MainActivity activity = (MainActivity) getActivity();
            activity.switchToPlay();
            Log.d("BUGSONG", "ICI6");
            CCPlayer.getInstance().play(getActivity());

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    buttonPlay.setVisibility(View.GONE);
                    buttonPause.setVisibility(View.VISIBLE);
                }
            });
        }
        if (playingSongAdapter != null) {
            // Notifies the adapter 10 ms later through a new Handler on the calling thread, not
            // right away.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    playingSongAdapter.notifyDataSetChanged();
                }
            }, 10);
        }
        shouldResumePlaying = true;
    }

    /**
     * Logs "pause" and clears the progress loop before pausing, so no tick repaints after the
     * stop. shouldResumePlaying ends false, so callers that need to remember the earlier state
     * must set it after this call, as the focus and call handlers do.
     */
    public void pause() {
        CCPlayer.getInstance().insertListeningData("pause");
        handler.removeCallbacksAndMessages(null);
        if (getActivity() != null) {
            MainActivity activity = (MainActivity) getActivity();
            activity.switchToPause();

            CCPlayer.getInstance().pause(activity);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    buttonPause.setVisibility(View.GONE);
                    buttonPlay.setVisibility(View.VISIBLE);
                }
            });
        }
        if (playingSongAdapter != null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    playingSongAdapter.notifyDataSetChanged();
                }
            }, 10);
        }
        shouldResumePlaying = false;
    }

    /**
     * Moves to the next playable song in playingSongAdapter. Inside the list, an available song
     * starts through the activity and playSong, and an unavailable one is skipped by bumping the
     * index and recursing. Past the end of a non-empty list it wraps to index 0. For example, with
     * 3 songs at index 2, next is 3, which is at or past 3, so it wraps. The wrapped first song
     * ends up loaded but paused. With no adapter or an empty list, only the timers reset.
     */
    public void nextSong() {
        int nextSongIndex = currentSongIndex + 1;
        timerStart.setText("00:00");
        timerEnd.setText("--:--");
        if (nextSongIndex < 0 || playingSongAdapter == null || nextSongIndex >= playingSongAdapter.getSongsCount()) {
            // Only the past-the-end case with songs in the list does anything here. A null adapter
            // or a count of zero falls through.
            if (playingSongAdapter != null && nextSongIndex >= playingSongAdapter.getSongsCount() && playingSongAdapter.getSongsCount() > 0) {
                final Song s = playingSongAdapter.getItem(0);
                if (s != null) {
                    currentSongIndex = 0;
                    if (!s.getAvailable()) {
                        // Goes on only while the list holds a song that can play, else the
                        // recursion would wrap around for ever.
                        for (Song song : playingSongAdapter.getDataSource()) {
                            if (song.getAvailable()) {
                                nextSong();
                                break;
                            }
                        }
                    } else {
                        // Loads song 0 and then pauses 10 ms later, so reaching the end of the
                        // list leaves the first song ready and showing the play button.
                        playingSongAdapter.resetIndex();
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                MainActivity activity = (MainActivity) getActivity();
                                if (activity != null) {
                                    activity.setupTrack(s);
                                    activity.play();
                                    prepareTrackView(s);
                                    CCPlayer.getInstance().prepare(activity, s);
                                    buttonPlay.setVisibility(View.VISIBLE);
                                    buttonPause.setVisibility(View.GONE);
                                    if (playingSongAdapter != null) {
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                playingSongAdapter.notifyDataSetChanged();
                                                pause();
                                            }
                                        }, 10);
                                    }
                                }
                            }
                        });
                    }
                }
                handler.removeCallbacksAndMessages(null);
            }
        } else {
            // The index is in range here, so getItem is never asked for a position beyond the
            // list.
            Song s = playingSongAdapter.getItem(nextSongIndex);
            if (s != null && s.getAvailable() && getActivity() != null) {
                MainActivity activity = (MainActivity) getActivity();
                if (activity != null) {
                    activity.setupForPlay(nextSongIndex, playingSongAdapter);
                    playSong(nextSongIndex, playingSongAdapter);
                }
                playingSongAdapter.setSelectedIndex(nextSongIndex);
                playingSongAdapter.notifyDataSetChanged();
            } else {
                // Skips an unavailable song. If it was the last one, the recursion reaches the
                // wrap-around path above.
                currentSongIndex = nextSongIndex;
                nextSong();
            }
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Goes back a song only within the first 2 seconds of playback. Later, or at index 0, it logs
     * "restart" and seeks to zero instead. The position is divided by 1000 as a whole number, so
     * 1999 ms counts as 1 and goes back, while 2000 ms restarts. Unavailable previous songs are
     * skipped by stepping currentSongIndex back and recursing. Does nothing without an adapter.
     */
    public void prevSong() {
        if (playingSongAdapter != null) {
            int prevSongIndex = currentSongIndex - 1;
            if (prevSongIndex >= 0 && prevSongIndex < playingSongAdapter.getSongsCount()) {
                long playbackPosition = CCPlayer.getInstance().getCurrentPosition() / 1000;
                if (playbackPosition < 2) {
                    CCPlayer.getInstance().insertListeningData("skip");
                    Song song = playingSongAdapter.getItem(prevSongIndex);
                    if (song.getAvailable()) {
                        MainActivity activity = (MainActivity) getActivity();
                        if (activity != null)
                            activity.playSong(prevSongIndex, playingSongAdapter);
                        playingSongAdapter.setSelectedIndex(prevSongIndex);
                        playingSongAdapter.notifyDataSetChanged();
                    } else {
                        int songIndex = currentSongIndex;
                        currentSongIndex = prevSongIndex;
                        prevSong();
                        // No earlier song could play, so the current one restarted: it keeps its
                        // index.
                        if (currentSongIndex == prevSongIndex)
                            currentSongIndex = songIndex;
                    }
                    handler.removeCallbacksAndMessages(null);
                    timerStart.setText("00:00");
                    timerEnd.setText("--:--");
                } else {
                    CCPlayer.getInstance().insertListeningData("restart");
                    CCPlayer.getInstance().seekTo(0);
                }
            } else {
                CCPlayer.getInstance().insertListeningData("restart");
                CCPlayer.getInstance().seekTo(0);
            }
        }
    }

    /**
     * Clears the selection with -1 so the list shows no playing song, resets the index to 0 and
     * shows the play button. The player is stopped and the resume flag cleared only when an
     * activity is attached. playingSongAdapter is kept.
     */
    public void resetPlayer() {
        currentSongIndex = 0;
        if (playingSongAdapter != null) {
            playingSongAdapter.setSelectedIndex(-1);
            playingSongAdapter.notifyDataSetChanged();
        }
        buttonPlay.setVisibility(View.VISIBLE);
        buttonPause.setVisibility(View.GONE);
        if (getActivity() != null) {
            CCPlayer.getInstance().stop(getActivity());
            shouldResumePlaying = false;
        }
    }

    /**
     * A gain restores full volume and resumes if the player's play mode is set or an earlier loss
     * recorded that playback should continue. All three loss kinds pause, including the duckable
     * one.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                CCPlayer.getInstance().setVolume(1.0f);
                if (CCPlayer.getInstance().getPlayMode() || shouldResumePlaying) play();
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Lost focus for a short time
                Boolean shouldStart = CCPlayer.getInstance().getPlayMode();
                pause();
                // pause() has just cleared shouldResumePlaying, so it is restored from the play
                // mode read before the call, and a later gain can resume.
                shouldResumePlaying = shouldStart;
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                // Lost focus for an unbounded amount of time: pause playback
                shouldStart = CCPlayer.getInstance().getPlayMode();
                pause();
                shouldResumePlaying = shouldStart;
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Lost focus for a short time, but we have to stop
                // playback. We don't release the media player because playback
                // is likely to resume
                shouldStart = CCPlayer.getInstance().getPlayMode();
                pause();
                shouldResumePlaying = shouldStart;
                break;
        }
    }

    /**
     * Reassigns audioManager and asks for permanent focus on the music stream. Returns true only
     * when the request is granted at once.
     */
    private boolean requestAudioFocus() {
        audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Gives up focus held by this listener. Returns false when audioManager was never set, for
     * example when no view was created.
     */
    private boolean removeAudioFocus() {
        if (audioManager != null)
            return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocus(this);
        else
            return false;
    }

    /**
     * Logs three known error kinds together with their extra code. Any other kind is ignored.
     * Returning false reports the error as not handled to MediaPlayer.
     */
    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                Log.d("MediaPlayer Error", "MEDIA ERROR NOT VALID FOR PROGRESSIVE PLAYBACK " + extra);
                break;
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                Log.d("MediaPlayer Error", "MEDIA ERROR SERVER DIED " + extra);
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                Log.d("MediaPlayer Error", "MEDIA ERROR UNKNOWN " + extra);
                break;
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the progress loop, stops hearing the player, gives up audio focus and stops
        // listening for call state.
        handler.removeCallbacksAndMessages(null);
        CCPlayer.getInstance().removeListener(playerListener);
        removeAudioFocus();
        if (phoneStateListener != null)
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
    }


    /**
     * Fragment has no key callback, so this runs only when a caller forwards keys to it. The
     * volume keys move the bar one step, and the bar's listener then sets the stream volume.
     * SeekBar clamps progress to 0 and the maximum, so pressing up at full volume changes nothing.
     * Returning true consumes the key, and any other key returns false.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                volumeSeekbar.setProgress(volumeSeekbar.getProgress() - 1);
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
                volumeSeekbar.setProgress(volumeSeekbar.getProgress() + 1);
                return true;
            default:
                return false;
        }
    }


    /**
     * Builds the listener that ties player events to this screen and registers it on the
     * singleton. A track change blanks the timers. Buffering updates the secondary progress. An
     * ended song calls nextSong. Ready sets the bar's max to the duration and starts the progress
     * loop. An error pauses and shows an alert.
     */
    private void setPlayerListener() {
        playerListener = new Player.EventListener() {
            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest) {

            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
                timerStart.setText("00:00");
                timerEnd.setText("--:--");
            }

            @Override
            public void onLoadingChanged(boolean isLoading) {

            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                switch (playbackState) {
                    case Player.STATE_BUFFERING:
                        seekBarProgress.setSecondaryProgress(CCPlayer.getInstance().getBufferedPercentage());
                        break;
                    case Player.STATE_ENDED:
                        Log.d("ENDINGSONG", "NOW");
                        nextSong();
                        break;
                    case Player.STATE_READY:
                        // The duration in milliseconds becomes the bar's max, so bar progress and
                        // seekTo share the same units.
                        int duration = (int) CCPlayer.getInstance().getDuration();
                        Log.d("PROGRESSIS", "LOADED WITH DURATION = " + duration);
                        seekBarProgress.setMax(duration);
                        // Starts the progress loop, which keeps reposting itself only while the
                        // player reports playing.
                        primarySeekBarProgressUpdater();
                        break;
                }
            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                // pause() runs first, which stops the progress loop and clears the resume flag
                // before the alert.
                if (getActivity() != null) {
                    pause();
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            seekBarProgress.setProgress(0);
                            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                            // The dialog cannot be cancelled by back or an outside tap, and its
                            // "OK" button has no action beyond dismissing it.
                            dialog.setTitle(R.string.alert_internet_title).setMessage(R.string.alert_login_internet_body).setCancelable(false).setPositiveButton("OK", null);
                            AlertDialog alert = dialog.create();
                            alert.show();
                        }
                    });
                }
            }

            @Override
            public void onPositionDiscontinuity() {

            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

            }
        };
        CCPlayer.getInstance().addListener(playerListener);
    }

    /**
     * Pauses for a ringing or active call and resumes when the phone is idle again, but only if
     * playback was running when the call began. If playback was paused before the call, pause()
     * had already cleared shouldResumePlaying, so the idle state leaves it paused.
     */
    private void callStateListener(Context context) {
        // Get the telephony manager
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                switch (state) {
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                    case TelephonyManager.CALL_STATE_RINGING:
                        // A call pauses playback, and it resumes once the phone is idle again.
                        if (CCPlayer.getInstance().isPlaying()) {
                            pause();
                            // Set after pause() because pause() clears the flag.
                            shouldResumePlaying = true;
                        }
                        ongoingCall = true;
                        break;
                    case TelephonyManager.CALL_STATE_IDLE:
                        // Phone idle. Resume previous play state.
                        if (ongoingCall && shouldResumePlaying) {
                            play();
                            ongoingCall = false;
                        }
                        break;
                }
            }
        };

        // Listen for changes to the device call state.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }
}
