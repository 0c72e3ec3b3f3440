package com.zensalia.zensalia.project.Network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.androidnetworking.error.ANError;
import com.zensalia.zensalia.R;
import com.zensalia.zensalia.project.ZensaLiaApplication;
import com.zensalia.zensalia.project.data.FavoritesDB;
import com.zensalia.zensalia.project.data.ObscuredSharedPreferences;
import com.zensalia.zensalia.project.interfaces.CompletionHandlerInterface;
import com.zensalia.zensalia.project.interfaces.PlaylistSource;
import com.zensalia.zensalia.project.models.Song;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Keeps tracks for offline listening. A track (Constants.trackUrl + song file) is downloaded to
 * the file where the track proxy looks for it (HttpProxyCacheServer.getCacheFile), so CCPlayer
 * then plays it from there. Whether a list's offline switch is on is stored in the user's
 * "CCUser_<id>" preferences under the key setProvider returns. Favorites are always kept offline:
 * switching a list off or replacing its songs keeps the files of favorite songs.
 */
public class CachingManager {

    private static CachingManager ourInstance = new CachingManager();

    /**
     * The list whose offline switch is on screen, given by setProvider.
     */
    private PlaylistSource provider;

    public static CachingManager getInstance() {
        return ourInstance;
    }

    private CachingManager() {
    }

    /**
     * Makes source the list that the switch calls (cacheSongs with a switch, uncacheSongs,
     * replaceCache) apply to, and returns the preference key of its offline switch: "charts_cached"
     * for CHARTS, "playlist_cached", "digest_cached". FAVORITES has no switch (favorites are always
     * cached), so it gets its key but leaves the current list in place.
     */
    public String setProvider(PlaylistSource source) {
        if (source != PlaylistSource.FAVORITES) {
            this.provider = source;
        }
        return getProviderKey(source);
    }

    private static String getProviderKey(PlaylistSource source) {
        return source.name().toLowerCase(Locale.ROOT) + "_cached";
    }

    /**
     * The list's switch was turned on: stores it as cached and downloads its tracks that are not
     * cached yet. message shows the progress ("n / total") and the end, loading is shown and
     * cacheSwitch disabled while it runs.
     */
    public void cacheSongs(Context context, ArrayList<Song> songs, TextView message, View loading, Switch cacheSwitch) {
        if (provider != null) {
            getUserPreferences(context).edit().putBoolean(getProviderKey(provider), true).apply();
        }
        new CacheRun(context, songs, message, loading, cacheSwitch).start();
    }

    /**
     * Downloads the tracks of songs that are not cached yet, without showing anything.
     */
    public void cacheSongs(Context context, ArrayList<Song> songs) {
        new CacheRun(context, songs, null, null, null).start();
    }

    /**
     * The list's switch was turned off: stores it as not cached and deletes its tracks, except
     * those of favorite songs.
     */
    public void uncacheSongs(Context context, ArrayList<Song> songs, TextView message, View loading) {
        if (provider != null) {
            getUserPreferences(context).edit().putBoolean(getProviderKey(provider), false).apply();
        }
        deleteTracksExceptFavorites(context, songs);
        showState(message, context.getString(R.string.cache_removed), loading, false, null);
    }

    /**
     * The list got new songs. When its switch is on, the tracks of old songs that are no longer
     * in it (and are not favorites) are deleted and the new songs' tracks are downloaded.
     */
    public void replaceCache(Context context, ArrayList<Song> oldSongs, ArrayList<Song> newSongs, TextView message, View loading) {
        if (provider == null || !getUserPreferences(context).getBoolean(getProviderKey(provider), false)) {
            return;
        }
        Set<Integer> newIds = new HashSet<>();
        for (Song song : newSongs) {
            newIds.add(song.getId());
        }
        List<Song> removed = new ArrayList<>();
        for (Song song : new ArrayList<>(oldSongs)) {
            if (!newIds.contains(song.getId())) {
                removed.add(song);
            }
        }
        deleteTracksExceptFavorites(context, removed);
        new CacheRun(context, newSongs, message, loading, null).start();
    }

    /**
     * Downloads one song's track (a new favorite) unless it is cached already.
     */
    public void cacheSong(Context context, Song song) {
        ArrayList<Song> songs = new ArrayList<>();
        songs.add(song);
        new CacheRun(context, songs, null, null, null).start();
    }

    /**
     * Deletes one song's cached track (a removed favorite).
     */
    public void uncacheSong(Song song, Context context) {
        deleteTrack(context, song);
    }

    private static String getTrackUrl(Song song) {
        return Constants.trackUrl + song.getSongFile();
    }

    private static void deleteTrack(Context context, Song song) {
        File file = ZensaLiaApplication.getProxy(context).getCacheFile(getTrackUrl(song));
        if (file.exists() && !file.delete()) {
            Log.d("CACHING", "could not delete " + file);
        }
    }

    private static ObscuredSharedPreferences getUserPreferences(Context context) {
        return new ObscuredSharedPreferences(context, context.getSharedPreferences(
                "CCUser_" + ApiManager.getInstance().getUserId(context), Context.MODE_PRIVATE));
    }

    /**
     * Deletes the tracks of songs, except those of the current user's favorites.
     */
    private static void deleteTracksExceptFavorites(Context context, List<Song> songs) {
        if (songs.isEmpty()) {
            return;
        }
        FavoritesDB favoritesDB = new FavoritesDB(context);
        favoritesDB.open();
        for (Song song : songs) {
            if (favoritesDB.getSongWithSongId(song.getId(), context) == null) {
                deleteTrack(context, song);
            }
        }
        favoritesDB.close();
    }

    /**
     * Updates the views that are given, on the main thread: the message text, the loading view
     * shown or hidden, and the switch disabled while loading is shown.
     */
    private void showState(final TextView message, final String text, final View loading,
                           final boolean loadingShown, final Switch cacheSwitch) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (message != null) {
                    message.setText(text);
                    message.setVisibility(View.VISIBLE);
                }
                if (loading != null) {
                    loading.setVisibility(loadingShown ? View.VISIBLE : View.GONE);
                }
                if (cacheSwitch != null) {
                    cacheSwitch.setEnabled(!loadingShown);
                }
            }
        });
    }

    /**
     * Downloads the tracks of a list one after the other, skipping those already cached, and
     * reports the progress on the optional views.
     */
    private class CacheRun {
        private final Context context;
        private final List<Song> songs;
        private final TextView message;
        private final View loading;
        private final Switch cacheSwitch;
        private int done = 0;
        private int failed = 0;

        CacheRun(Context context, List<Song> songs, TextView message, View loading, Switch cacheSwitch) {
            this.context = context.getApplicationContext();
            this.songs = new ArrayList<>(songs);
            this.message = message;
            this.loading = loading;
            this.cacheSwitch = cacheSwitch;
        }

        void start() {
            showState(message, context.getString(R.string.cache_progress, 0, songs.size()), loading, true, cacheSwitch);
            next();
        }

        /**
         * Downloads the next track that isn't cached yet, or shows the end when none is left.
         */
        private void next() {
            while (done < songs.size()) {
                final String url = getTrackUrl(songs.get(done));
                File file = ZensaLiaApplication.getProxy(context).getCacheFile(url);
                if (!file.exists()) {
                    // downloadFile reports a success through the ANError overload and a failure
                    // through the com.downloader.Error one.
                    ApiManager.getInstance().downloadFile(url, file.getParent(), file.getName(), new CompletionHandlerInterface() {
                        @Override
                        public void handle(Boolean success, ANError error) {
                            onDownloaded(url, success);
                        }

                        @Override
                        public void handle(Boolean success, com.downloader.Error error) {
                            onDownloaded(url, success);
                        }
                    }, context);
                    return;
                }
                done++;
            }
            showState(message, context.getString(R.string.cache_done, songs.size() - failed, songs.size()), loading, false, cacheSwitch);
        }

        private void onDownloaded(String url, boolean success) {
            if (!success) {
                failed++;
                Log.d("CACHING", "download failed for " + url);
            }
            done++;
            showState(message, context.getString(R.string.cache_progress, done, songs.size()), loading, true, cacheSwitch);
            next();
        }
    }
}
