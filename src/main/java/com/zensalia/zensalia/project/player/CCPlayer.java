/*
 * Wraps a single shared ExoPlayer instance that streams songs, shows a media notification and
 * records listening events per song. init() must run first because it creates the player and the
 * event lists that every other method uses. prepare() sends the previous song's events as a
 * PostListeningJob, then loads the new track, through the local cache proxy when the track is
 * already cached. play() and pause() post the notification from a background thread, while stop()
 * cancels it and sets the shared interrupted flag so a pending build does not post. playingSong
 * and listeningData are shared by all of these methods and by insertListeningData().
 */
package com.zensalia.zensalia.project.player;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.birbit.android.jobqueue.JobManager;
import com.zensalia.zensalia.R;
import com.zensalia.zensalia.project.ZensaLiaApplication;
import com.zensalia.zensalia.project.Network.Constants;
import com.zensalia.zensalia.project.activities.MainActivity;
import com.zensalia.zensalia.project.interfaces.PlaybackStatus;
import com.zensalia.zensalia.project.jobs.PostListeningJob;
import com.zensalia.zensalia.project.models.Song;
import com.zensalia.zensalia.project.service.MediaPlayerService;
import com.danikula.videocache.HttpProxyCacheServer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class CCPlayer {

    /**
     * One fixed id, so each new notification replaces the last one and removeNotification()
     * cancels it.
     */
    private static final int NOTIFICATION_ID = 102;
    public static final String CHANNEL_ID = "zensalia_playback_channel";
    /**
     * These action strings are set on intents sent to MediaPlayerService from the notification
     * buttons.
     */
    public static final String ACTION_PLAY = "action_play";
    public static final String ACTION_PAUSE = "action_pause";
    public static final String ACTION_PREVIOUS = "action_previous";
    public static final String ACTION_NEXT = "action_next";

    private SimpleExoPlayer player;
    private Song playingSong = null;
    /**
     * Maps an event type to the playback positions, in whole seconds, at which that event happened
     * for the current song.
     */
    private Map<String, List<Integer>> listeningData = new HashMap<>();
    /**
     * Volatile so the notification thread sees writes made by stop() on another thread.
     */
    private volatile Boolean interrupted = false;

    /**
     * Created eagerly, but player stays null until init() is called.
     */
    private static CCPlayer ourInstance = new CCPlayer();

    public static CCPlayer getInstance() {
        return ourInstance;
    }

    /**
     * Must run before any other method touches player. Calling it again puts fresh lists under the
     * six keys, which discards any events already recorded.
     */
    public void init(Context c) {
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        TrackSelection.Factory videoTrackSelectionFactory =
                new AdaptiveTrackSelection.Factory(bandwidthMeter);
        TrackSelector trackSelector =
                new DefaultTrackSelector(videoTrackSelectionFactory);
        // These six keys are the only event types insertListeningData() accepts without a lookup
        // returning null.
        listeningData.put("pause", new ArrayList<Integer>());
        listeningData.put("restart", new ArrayList<Integer>());
        listeningData.put("skip", new ArrayList<Integer>());
        listeningData.put("resumed", new ArrayList<Integer>());
        listeningData.put("fav", new ArrayList<Integer>());
        listeningData.put("unfav", new ArrayList<Integer>());

        player = ExoPlayerFactory.newSimpleInstance(c, trackSelector);
    }

    public void prepare(final Context c, Song song) {
        // Before switching tracks, the outgoing song's events are queued for upload, then the
        // lists are emptied so the new song starts with no events. If there is no job manager, the
        // events are still cleared and are not sent.
        if (playingSong != null) {
            JobManager jobManager = ZensaLiaApplication.getJobManager(c);
            if (jobManager != null)
                jobManager.addJobInBackground(new PostListeningJob(playingSong.getId(), listeningData));
            for (Map.Entry<String, List<Integer>> entry : listeningData.entrySet()) {
                entry.getValue().clear();
            }
        }
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        String userAgent = Util.getUserAgent(c, "ZensaLia");
        // The final true lets the HTTP source follow redirects that switch between http and https.
        DefaultHttpDataSourceFactory dataSourceFactory = new DefaultHttpDataSourceFactory(
                userAgent,
                bandwidthMeter,
                DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS,
                DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS,
                true);
        // Handles file, asset and content URIs itself and passes http(s) URIs to the HTTP factory
        // above.
        DefaultDataSourceFactory defaultDataSourceFactory = new DefaultDataSourceFactory(
                c, bandwidthMeter, dataSourceFactory);
        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        String url = Constants.trackUrl.concat(song.getSongFile());
        // Set before the source is built, so notifications and insertListeningData() already refer
        // to the new song.
        playingSong = song;
        HttpProxyCacheServer proxy = ZensaLiaApplication.getProxy(c);
        Log.d("CACHING", "source url = " + url);
        // Only a track the proxy already reports as cached is played through its local URL. Any
        // other track streams straight from the server.
        if (proxy.isCached(url)) {
            url = proxy.getProxyUrl(url);
            Log.d("CACHING", "cached url = " + url);
        }
        MediaSource mediaSource = new ExtractorMediaSource(
                Uri.parse(url), defaultDataSourceFactory,
                extractorsFactory,
                new Handler(Looper.getMainLooper()), new ExtractorMediaSource.EventListener() {
            // Runs on the main looper passed above. It pauses playback, which also rebuilds the
            // notification, and shows a non-cancelable alert, so c must be able to host a dialog.
            @Override
            public void onLoadError(IOException e) {
                pause(c);
                AlertDialog.Builder alertDialogBuilder;
                alertDialogBuilder = new AlertDialog.Builder(c);
                alertDialogBuilder.setTitle(R.string.alert_internet_title)
                        .setMessage(R.string.alert_login_internet_body)
                        .setCancelable(false)
                        .setPositiveButton("OK", null);

                final AlertDialog alert = alertDialogBuilder.create();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        alert.show();
                    }
                });
            }
        });
        // Replaces any earlier source. Playback only starts once play() sets playWhenReady.
        player.prepare(mediaSource);

    }

    /**
     * The notification is built first, then a finished track is rewound to 0 so play() restarts it
     * instead of doing nothing.
     */
    public void play(Context c) {
        Log.d("BUGSONG", "ICI7");
        buildNotification(c, PlaybackStatus.PLAYING);
        if (player.getPlaybackState() == Player.STATE_ENDED)
            player.seekTo(0);
        player.setPlayWhenReady(true);
    }

    public void pause(Context c) {
        buildNotification(c, PlaybackStatus.PAUSED);
        player.setPlayWhenReady(false);
    }

    public void stop(Context c) {
        removeNotification(c);
        player.setPlayWhenReady(false);
        // The stopped song's events are queued and the lists emptied, as prepare() does, so the
        // next song starts with empty counts.
        if (playingSong != null) {
            JobManager jobManager = ZensaLiaApplication.getJobManager(c);
            if (jobManager != null)
                jobManager.addJobInBackground(new PostListeningJob(playingSong.getId(), listeningData));
            for (Map.Entry<String, List<Integer>> entry : listeningData.entrySet()) {
                entry.getValue().clear();
            }
        }
        // With no song, getCurrentSongId() returns -1, insertListeningData() only logs, and
        // buildNotification() posts nothing.
        playingSong = null;
        // A notification thread that has not yet posted will see this flag and skip posting.
        this.interrupted = true;
    }

    public void addListener(Player.EventListener l) {
        Log.d("ENDINGSONG", "LISTENER SET");
        player.addListener(l);
    }

    public void removeListener(Player.EventListener l) {
        player.removeListener(l);
    }

    public void seekTo(long pos) {
        player.seekTo(pos);
    }

    public long getDuration() {
        return player.getDuration();
    }

    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    /**
     * Reports playWhenReady, so it is true as soon as play() was called, even while buffering or
     * after the track ended.
     */
    public boolean isPlaying() {
        return player.getPlayWhenReady();
    }

    /**
     * Clears the interrupted flag, then builds and posts the notification on a new thread. The
     * cover image is loaded synchronously, which cannot be done on the main thread.
     */
    private void buildNotification(final Context c, final PlaybackStatus playbackStatus) {
        /**
         * Notification actions -> playbackAction()
         *  0 -> Play
         *  1 -> Pause
         *  2 -> Next track
         *  3 -> Previous track
         */
        interrupted = false;
        if (playingSong != null) {
            // Captures the song at call time, so a prepare() during the build does not change
            // which song is shown.
            final Song notifSong = playingSong;
            Thread notif = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            createChannel(c);
                        }
                        Boolean isOngoing = false;
                        PendingIntent playbackAction;
                        // A paused notification is private and can be swiped away. A playing one
                        // is public and ongoing.
                        int icon, notifVisibility = NotificationCompat.VISIBILITY_PRIVATE;
                        if (playbackStatus == PlaybackStatus.PLAYING) {
                            playbackAction = playbackAction(c,1); //Replace with Pause
                            icon = R.drawable.pause_notif;
                            isOngoing = true;
                            notifVisibility = NotificationCompat.VISIBILITY_PUBLIC;
                        } else {
                            icon = R.drawable.play_notif;
                            playbackAction = playbackAction(c,0); //Replace with Play
                        }

                        if (!interrupted) {
                            String imgUrl = Constants.coverUrl.concat(notifSong.getCoverPicture());
                            // Asks for the large cover instead of the small one. For example, a
                            // path ending "cover_small.jpg" becomes "cover_large.jpg".
                            imgUrl = imgUrl.replace("cover_small", "cover_large");

                            String songName = notifSong.getTrackTitle();
                            String artistName = notifSong.getArtistName();
                            // Tapping the notification reopens the class of the context that built
                            // it. The flags bring an existing instance forward instead of stacking
                            // a new one.
                            Intent i = new Intent(c, c.getClass());
                            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                    | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                            PendingIntent pi = PendingIntent.getActivity(c, 0, i, 0);
                            // Compact view shows actions 0, 1 and 2, in the order added: previous,
                            // play or pause, then next. Previous and next carry a null intent
                            // unless c is MainActivity.
                            android.support.v4.app.NotificationCompat.Builder notificationBuilder = new android.support.v4.app.NotificationCompat.Builder(c,
                                    CHANNEL_ID).setChannelId(CHANNEL_ID).setShowWhen(false)
                                    .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                                            .setShowActionsInCompactView(0, 1, 2))
                                    .setColor(ContextCompat.getColor(c, R.color.cc_black))
                                    // Set Notification content information
                                    .setSmallIcon(R.drawable.notif_icon)
                                    .setOngoing(isOngoing)
                                    .setContentText(songName)
                                    .setContentTitle(artistName)
                                    // Add playback actions
                                    .addAction(R.drawable.prev_notif, "previous", playbackAction(c, 3))
                                    .addAction(icon, "pause", playbackAction)
                                    .addAction(R.drawable.next_notif, "next", playbackAction(c, 2))
                                    .setContentIntent(pi)
                                    .setVisibility(notifVisibility)
                                    .setLargeIcon(Picasso.with(c).load(imgUrl).get())
                                    .setSound(null);
                            NotificationManager notificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);

                            // Checked again, since stop() may have run while the cover loaded.
                            if (notificationManager != null && !interrupted) {
                                notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
                            }
                        } else {
                            // Clears the flag after skipping the post. buildNotification() also
                            // clears it on each call.
                            interrupted = false;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
            notif.start();
        }
    }

    /**
     * Maps an action number to a PendingIntent that starts MediaPlayerService with the matching
     * action. The number is also the request code, so each button gets its own PendingIntent.
     */
    private PendingIntent playbackAction(Context c, int actionNumber) {
        /**
         * Notification actions
         *  0 -> Play
         *  1 -> Pause
         *  2 -> Next track
         *  3 -> Previous track
         */
        Intent playbackAction = new Intent(c, MediaPlayerService.class);
        switch (actionNumber) {
            case 0:
                playbackAction.setAction(ACTION_PLAY);
                return PendingIntent.getService(c, actionNumber, playbackAction, 0);
            case 1:
                playbackAction.setAction(ACTION_PAUSE);
                return PendingIntent.getService(c, actionNumber, playbackAction, 0);
            case 2:
                playbackAction.setAction(ACTION_NEXT);
                // Next and previous are only offered when the notification is built from
                // MainActivity. Otherwise the button gets no intent.
                if (c instanceof MainActivity) {
                    return PendingIntent.getService(c, actionNumber, playbackAction, 0);
                } else {
                    return null;
                }
            case 3:
                playbackAction.setAction(ACTION_PREVIOUS);
                if (c instanceof MainActivity) {
                    return PendingIntent.getService(c, actionNumber, playbackAction, 0);
                } else {
                    return null;
                }
            default:
                break;
        }
        // Any number other than 0 to 3 yields null.
        return null;
    }

    /**
     * Cancels the single playback notification on a separate thread, so stop() returns before the
     * cancel happens.
     */
    public void removeNotification(final Context c) {
        Thread rm = new Thread(new Runnable() {
            @Override
            public void run() {
                NotificationManager notificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(NOTIFICATION_ID);
            }
        });
        rm.start();
    }

    /**
     * Only removes the notification. The player, the current song and the recorded events are left
     * as they are.
     */
    public void finish(Context c) {
        removeNotification(c);
    }

    public int getBufferedPercentage() {
        return player.getBufferedPercentage();
    }

    public int getCurrentSongId() {
        if (playingSong != null) {
            return playingSong.getId();
        } else {
            return -1;
        }
    }

    /**
     * Runs on every notification build on Android O and later. Creating a channel whose id already
     * exists does not change its importance or sound.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private void createChannel(Context c) {
        NotificationManager
                notificationManager =
                (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);

        String name = "ZensaLia";
        String description = "ZensaLia playback controls";
        // Low importance, together with the null sound below, keeps playback updates silent.
        int importance = NotificationManager.IMPORTANCE_LOW;

        NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);

        mChannel.setDescription(description);
        mChannel.setShowBadge(false);
        mChannel.setSound(null, null);
        mChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    /**
     * Records the current position under dataType, which must be one of the keys set in init().
     * The position is truncated to whole seconds, so 75,900 ms is stored as 75.
     */
    public void insertListeningData(String dataType) {
        if (playingSong != null) {
            int seconds = (int) TimeUnit.MILLISECONDS.toSeconds(player.getCurrentPosition());
            Log.d("LISTENINGDATA", "insert " + dataType + " with seconds = " + seconds);
            listeningData.get(dataType).add(seconds);
            Log.d("LISTENINGDATA IS NOW ", listeningData.toString());
        } else {
            Log.d("LISTENINGDATA", "playingsong is null");
        }
    }

    /**
     * Same value as isPlaying(), returned boxed.
     */
    public Boolean getPlayMode() {
        return player.getPlayWhenReady();
    }

    /**
     * Unboxed when passed to the player, so level must not be null.
     */
    public void setVolume(Float level) {
        player.setVolume(level);
    }
}
