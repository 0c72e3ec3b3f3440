package com.zensalia.zensalia.project.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.androidnetworking.error.ANError;
import com.zensalia.zensalia.R;
import com.zensalia.zensalia.project.Network.ApiManager;
import com.zensalia.zensalia.project.adapters.PagerAdapter;
import com.zensalia.zensalia.project.adapters.PlaylistsAdapter;
import com.zensalia.zensalia.project.adapters.SongAdapter;
import com.zensalia.zensalia.project.data.ChartsDB;
import com.zensalia.zensalia.project.data.DigestDB;
import com.zensalia.zensalia.project.data.ObscuredSharedPreferences;
import com.zensalia.zensalia.project.data.PlaylistDB;
import com.zensalia.zensalia.project.fragments.CustomBottomSheetDialogFragment;
import com.zensalia.zensalia.project.fragments.DiscoverFragment;
import com.zensalia.zensalia.project.fragments.FavoritesFragment;
import com.zensalia.zensalia.project.fragments.PlayerFragment;
import com.zensalia.zensalia.project.fragments.ProfileTabFragment;
import com.zensalia.zensalia.project.interfaces.CompletionHandlerInterface;
import com.zensalia.zensalia.project.interfaces.PlayerControllerInterface;
import com.zensalia.zensalia.project.interfaces.PlaylistSource;
import com.zensalia.zensalia.project.interfaces.TabFragmentInterface;
import com.zensalia.zensalia.project.models.Song;
import com.zensalia.zensalia.project.models.StyleSelection;
import com.zensalia.zensalia.project.models.TagSelection;
import com.zensalia.zensalia.project.models.User;
import com.zensalia.zensalia.project.player.CCPlayer;
import com.zensalia.zensalia.project.service.MediaPlayerService;
import com.zensalia.zensalia.project.tools.PictureHelper;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.io.File;
import java.util.ArrayList;

/**
 * Launcher screen. Without a stored access token it hands over to LoginActivity. Otherwise it
 * shows three tabs (Discover, Profile, More) above a small player bar, hosts the PlayerFragment
 * and owns the home lists: the PlaylistsAdapter and one SongAdapter for each of PLAYLIST, CHARTS
 * and DIGEST, filled at start from their databases.
 */
public class MainActivity extends AppCompatActivity implements TabFragmentInterface, PlayerControllerInterface {

    private static final int TAB_DISCOVER = 0;
    private static final int TAB_PROFILE = 1;

    /**
     * Request code RatingActivity is started with (see FavoritesFragment); it also answers 199.
     */
    public static final int REQUEST_CODE_RATING = 199;

    private ViewPager viewPager;
    private PagerAdapter pagerAdapter;
    private PlayerFragment playerFragment;

    private View playerContainer;
    private TextView barTitle, barArtist;
    private ImageButton barPlay, barPause;

    /**
     * Index 0 is the playlist, 1 the charts and 2 the digest, as PlaylistsAdapter reads them.
     */
    private ArrayList<ArrayList<Song>> playlists;
    private PlaylistsAdapter playlistsAdapter;
    private SongAdapter playlistAdapter, chartsAdapter, digestAdapter;

    /**
     * The list the player plays from. Never null, since PlaylistsAdapter reads its value.
     */
    private PlaylistSource source = PlaylistSource.PLAYLIST;

    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Set once refreshTokens has answered without refusing the session, so that the style and
     * tag screen never opens under a sign-out.
     */
    private boolean sessionChecked = false;

    /**
     * Set when the profile tab was to be refreshed before its favorites list was in place; the
     * refresh then runs when that list resumes.
     */
    private boolean profileRefreshPending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String accessToken = ApiManager.getInstance().getAccessToken(this);
        if (accessToken == null || accessToken.isEmpty()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_main);

        StyleSelection.getInstance().retrieveFromPreferences(this);
        TagSelection.getInstance().retrieveFromPreferences(this);

        // The lists start from what the last fetch stored, so the home tab works offline.
        PlaylistDB playlistDB = new PlaylistDB(this);
        playlistDB.open();
        ArrayList<Song> playlistSongs = playlistDB.findAll(this);
        playlistDB.close();

        ChartsDB chartsDB = new ChartsDB(this);
        chartsDB.open();
        ArrayList<Song> chartsSongs = chartsDB.findAll(this);
        chartsDB.close();

        DigestDB digestDB = new DigestDB(this);
        digestDB.open();
        ArrayList<Song> digestSongs = digestDB.findAll(this);
        digestDB.close();

        playlists = new ArrayList<>();
        playlists.add(playlistSongs);
        playlists.add(chartsSongs);
        playlists.add(digestSongs);
        // Built before the pager, because PlaylistsFragment takes its adapter in onCreate.
        playlistsAdapter = new PlaylistsAdapter(this, playlists);
        playlistAdapter = new SongAdapter(this, playlistSongs, PlaylistSource.PLAYLIST);
        chartsAdapter = new SongAdapter(this, chartsSongs, PlaylistSource.CHARTS);
        digestAdapter = new SongAdapter(this, digestSongs, PlaylistSource.DIGEST);

        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentResumed(FragmentManager fm, Fragment f) {
                if (f instanceof FavoritesFragment && profileRefreshPending) {
                    profileRefreshPending = false;
                    refreshProfileTab(false);
                }
            }
        }, true);
        setupTabs();
        setupPlayer(savedInstanceState);

        MediaPlayerService.setController(this);

        applyIntent(getIntent());

        checkVersions();
        refreshTokens();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        applyIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Asked again on every return until TagActivity's Go stores "firstSelection" as false.
        if (sessionChecked && !isFinishing()) {
            askSelectionIfNeeded();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Local favorite changes, such as those of the rating screen, are sent again whenever the
        // screen leaves the foreground.
        if (!isFinishing()) {
            putFavorites(new CompletionHandlerInterface());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MediaPlayerService.setController(null);
        if (isFinishing() && playerFragment != null) {
            CCPlayer.getInstance().stop(this);
        }
    }

    // //////////////////////////////////////////
    // Start
    // //////////////////////////////////////////

    /**
     * LoginActivity sends "resetIndex" so that a new session starts on the first tab.
     */
    private void applyIntent(Intent intent) {
        if (intent != null && intent.getBooleanExtra("resetIndex", false)) {
            viewPager.setCurrentItem(TAB_DISCOVER);
        }
    }

    private void setupTabs() {
        viewPager = findViewById(R.id.main_pager);
        TabLayout tabLayout = findViewById(R.id.main_tabs);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.main_tab_discover));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.main_tab_profile));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.main_tab_more));

        pagerAdapter = new PagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
        // All three tabs stay alive, so the profile tab can be refreshed from any tab.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
                if (tab.getPosition() == TAB_PROFILE) {
                    ProfileTabFragment profileTab = getProfileTab();
                    if (profileTab != null) {
                        profileTab.refreshContent(false);
                        profileTab.onSelected();
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    private void setupPlayer(Bundle savedInstanceState) {
        playerContainer = findViewById(R.id.player_container);
        barTitle = findViewById(R.id.player_bar_title);
        barArtist = findViewById(R.id.player_bar_artist);
        barPlay = findViewById(R.id.player_bar_play);
        barPause = findViewById(R.id.player_bar_pause);
        ImageButton barNext = findViewById(R.id.player_bar_next);
        ImageButton barPrev = findViewById(R.id.player_bar_prev);

        // The framework fragment manager restores the player itself after a configuration change.
        if (savedInstanceState != null) {
            playerFragment = (PlayerFragment) getFragmentManager().findFragmentById(R.id.player_container);
        }
        if (playerFragment == null) {
            playerFragment = new PlayerFragment();
            getFragmentManager().beginTransaction().add(R.id.player_container, playerFragment).commit();
        }

        View.OnClickListener playPause = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickPlayPause(v);
            }
        };
        barPlay.setOnClickListener(playPause);
        barPause.setOnClickListener(playPause);
        barNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextSong();
            }
        });
        barPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prevSong();
            }
        });
        // The song's name opens the full player over the tabs, and closes it again.
        findViewById(R.id.player_bar_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playerContainer.getVisibility() == View.VISIBLE) {
                    playerContainer.setVisibility(View.GONE);
                } else {
                    playerContainer.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Answered once the version and badge values are stored: a new version shows the update dialog
     * (handle(true)); handle(false) comes with no new version or after a failure. The answer
     * arrives on a network thread.
     */
    private void checkVersions() {
        ApiManager.getInstance().checkVersions(this, new CompletionHandlerInterface() {
            @Override
            public void handle(Boolean newVersion, ANError error) {
                if (newVersion) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing()) {
                                new AlertDialog.Builder(MainActivity.this)
                                        .setTitle(R.string.main_update_title)
                                        .setMessage(R.string.main_update_body)
                                        .setPositiveButton("OK", null)
                                        .create()
                                        .show();
                            }
                        }
                    });
                }
                // The badge goal, once received, is stored now, so the home badge is drawn again.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        notifyDataSetChanged();
                    }
                });
            }
        });
    }

    /**
     * On success the user is already fetched (refreshTokens asks getUserInfo before answering).
     * A refused refresh token (an answer with an error code) signs out; without a connection
     * (code 0) the stored data stays in use. The age and the first style and tag selection are
     * asked only once the session is kept.
     */
    private void refreshTokens() {
        ApiManager.getInstance().refreshTokens(new CompletionHandlerInterface() {
            @Override
            public void handle(final Boolean success, final ANError error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) {
                            return;
                        }
                        if (success) {
                            sessionChecked = true;
                            // The age screen opens last, so it shows above the tag screen.
                            askSelectionIfNeeded();
                            askInfoIfNeeded();
                            refreshContent(false);
                        } else if (error != null && error.getErrorCode() != 0) {
                            ApiManager.getInstance().disconnect(MainActivity.this);
                            finish();
                        } else {
                            sessionChecked = true;
                            askSelectionIfNeeded();
                        }
                    }
                });
            }
        }, this);
    }

    /**
     * The age is asked once: AskInfoActivity and AgeActivity store "age" whatever the answer.
     */
    private void askInfoIfNeeded() {
        User user = ApiManager.getInstance().getUser();
        if (user != null && user.getAge() == -1 && !getUserPreferences().contains("age")) {
            startActivity(new Intent(this, AskInfoActivity.class));
        }
    }

    private void askSelectionIfNeeded() {
        if (getUserPreferences().getBoolean("firstSelection", true)) {
            startActivity(new Intent(this, TagActivity.class));
            overridePendingTransition(R.anim.slide_up_dialog, R.anim.no_animation);
        }
    }

    private SharedPreferences getUserPreferences() {
        return new ObscuredSharedPreferences(this,
                getSharedPreferences("CCUser_" + ApiManager.getInstance().getUserId(this), Context.MODE_PRIVATE));
    }

    // //////////////////////////////////////////
    // Tabs
    // //////////////////////////////////////////

    private DiscoverFragment getDiscoverFragment() {
        if (pagerAdapter == null) {
            return null;
        }
        return (DiscoverFragment) pagerAdapter.getRegisteredFragment(TAB_DISCOVER);
    }

    /**
     * The profile tab once its favorites list is in place (the tab adds it one pass after its own
     * creation), else null.
     */
    private ProfileTabFragment getProfileTab() {
        if (pagerAdapter == null) {
            return null;
        }
        ProfileTabFragment profileTab = (ProfileTabFragment) pagerAdapter.getRegisteredFragment(TAB_PROFILE);
        if (profileTab != null && profileTab.isAdded()
                && profileTab.getChildFragmentManager().findFragmentById(R.id.frag_container) != null) {
            return profileTab;
        }
        return null;
    }

    @Override
    public void setScrollableContent(View scrollableContent) {
        // The tabs scroll their own lists; nothing in this layout follows them.
    }

    /**
     * Refreshes the profile tab (favorites, user and badge) once the local favorites have reached
     * the server, so its fetch never brings back a favorite just removed.
     */
    public void refreshContent(final boolean force) {
        putFavorites(new CompletionHandlerInterface() {
            @Override
            public void handle(Boolean success, ANError error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshProfileTab(force);
                    }
                });
            }
        });
    }

    private void refreshProfileTab(boolean force) {
        ProfileTabFragment profileTab = getProfileTab();
        if (profileTab != null) {
            profileTab.refreshContent(force);
        } else {
            profileRefreshPending = true;
        }
    }

    /**
     * Redraws every list, so rows and listen/pause buttons follow the player.
     */
    public void notifyDataSetChanged() {
        if (playlistsAdapter == null) {
            return;
        }
        playlistsAdapter.notifyDataSetChanged();
        playlistAdapter.notifyDataSetChanged();
        chartsAdapter.notifyDataSetChanged();
        digestAdapter.notifyDataSetChanged();
        DiscoverFragment discoverFragment = getDiscoverFragment();
        if (discoverFragment != null && discoverFragment.isAdded()) {
            discoverFragment.notifyDataChanged();
        }
        ProfileTabFragment profileTab = getProfileTab();
        if (profileTab != null) {
            profileTab.notifyDataChanged();
        }
    }

    /**
     * Called after a local favorite change: the profile tab shows it and the server gets it.
     */
    public void updateProfile() {
        refreshContent(false);
    }

    public void updatePlayerFavState() {
        if (playerFragment != null) {
            playerFragment.setUpFavButtons();
        }
        updateProfile();
    }

    /**
     * Sends the local favorites, which replace the server's. Only once FavoritesFragment has
     * fetched them ("favFetched"), so an empty local list never erases the server's; else the
     * completion is called at once.
     */
    private void putFavorites(CompletionHandlerInterface completion) {
        if (getUserPreferences().getBoolean("favFetched", false)) {
            ApiManager.getInstance().putFavorites(completion, this);
        } else {
            completion.handle(true, (ANError) null);
        }
    }

    @Override
    public void onBackPressed() {
        if (playerContainer != null && playerContainer.getVisibility() == View.VISIBLE) {
            playerContainer.setVisibility(View.GONE);
            return;
        }
        if (viewPager != null) {
            Boolean handOver = true;
            if (viewPager.getCurrentItem() == TAB_DISCOVER) {
                DiscoverFragment discoverFragment = getDiscoverFragment();
                if (discoverFragment != null) {
                    handOver = discoverFragment.onBackPressed();
                }
            } else if (viewPager.getCurrentItem() == TAB_PROFILE) {
                ProfileTabFragment profileTab = getProfileTab();
                if (profileTab != null) {
                    handOver = profileTab.onBackPressed();
                }
            }
            // The tab went back inside itself.
            if (!handOver) {
                return;
            }
        }
        super.onBackPressed();
    }

    // //////////////////////////////////////////
    // Lists
    // //////////////////////////////////////////

    public PlaylistsAdapter getPlaylistsAdapter() {
        return playlistsAdapter;
    }

    private SongAdapter getSongAdapter(PlaylistSource playlistSource) {
        switch (playlistSource) {
            case PLAYLIST:
                return playlistAdapter;
            case CHARTS:
                return chartsAdapter;
            case DIGEST:
                return digestAdapter;
            default:
                return null;
        }
    }

    /**
     * New playlist, charts and digest (in that order). May be called from a network thread: the
     * lists change on the main thread, before the caller's own posted refresh.
     */
    public void updatePlaylists(final ArrayList<ArrayList<Song>> newPlaylists) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                playlists = newPlaylists;
                playlistsAdapter.setDataSource(playlists);
                playlistAdapter.setDataSource(playlists.get(PlaylistSource.PLAYLIST.getValue()));
                chartsAdapter.setDataSource(playlists.get(PlaylistSource.CHARTS.getValue()));
                digestAdapter.setDataSource(playlists.get(PlaylistSource.DIGEST.getValue()));
                playlistAdapter.notifyDataSetChanged();
                chartsAdapter.notifyDataSetChanged();
                digestAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * New songs for one list. May be called from a network thread, like updatePlaylists.
     */
    public void updateAdapter(final PlaylistSource playlistSource, final ArrayList<Song> songs) {
        final SongAdapter adapter = getSongAdapter(playlistSource);
        if (adapter == null) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.setDataSource(songs);
                playlists.set(playlistSource.getValue(), songs);
                playlistsAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Opens that source's list over the home list, in the Discover tab.
     */
    public void showPlaylist(PlaylistSource playlistSource) {
        DiscoverFragment discoverFragment = getDiscoverFragment();
        if (discoverFragment != null) {
            discoverFragment.showPlaylist().setData(playlistSource, getSongAdapter(playlistSource));
        }
    }

    public PlaylistSource getSource() {
        return source;
    }

    public void setSource(PlaylistSource source) {
        this.source = source;
    }

    /**
     * Opens the song menu for the row at position.
     */
    public void onClickMoreCell(int position, SongAdapter adapter) {
        if (adapter == null) {
            return;
        }
        Song song = adapter.getItem(position);
        if (song == null) {
            return;
        }
        CustomBottomSheetDialogFragment bottomSheetDialogFragment = new CustomBottomSheetDialogFragment();
        bottomSheetDialogFragment.setType(CustomBottomSheetDialogFragment.BottomDialogType.MORE_CELL);
        bottomSheetDialogFragment.setSong(song);
        bottomSheetDialogFragment.setSongAdapter(adapter);
        bottomSheetDialogFragment.show(getSupportFragmentManager(), bottomSheetDialogFragment.getTag());
    }

    /**
     * Opens the share chooser with text. The share link arrives on a network thread.
     */
    public void doSocialShare(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivityForResult(Intent.createChooser(shareIntent, getString(R.string.main_share_title)),
                        CustomBottomSheetDialogFragment.REQUEST_CODE_SOCIAL_PICK);
            }
        });
    }

    // //////////////////////////////////////////
    // Playing
    // //////////////////////////////////////////

    /**
     * A tap on a song row. Unavailable songs (greyed out in favorites) do not play.
     */
    public void onClickPlaySong(SongAdapter adapter, int position) {
        Song song = adapter.getItem(position);
        if (song != null && song.getAvailable()) {
            playSong(position, adapter);
        }
    }

    @Override
    public void playSong(int position, SongAdapter adapter) {
        setupForPlay(position, adapter);
        if (playerFragment != null) {
            playerFragment.playSong(position, adapter);
        }
    }

    /**
     * The listen button of a home row or of an opened list: index is the PlaylistSource value.
     * The list already loaded in the player resumes; another one starts at its first song.
     */
    public void onClickPlaySongFromPlaylists(int index) {
        PlaylistSource playlistSource = PlaylistSource.valueOf(index);
        SongAdapter adapter = playlistSource == null ? null : getSongAdapter(playlistSource);
        if (adapter == null || adapter.getSongsCount() == 0) {
            return;
        }
        if (playlistSource == source && CCPlayer.getInstance().getCurrentSongId() != -1) {
            play();
        } else {
            playSong(0, adapter);
        }
    }

    /**
     * Marks position in adapter as the playing row, makes adapter's list the source and shows
     * the song in the player bar. PlayerFragment loads the song itself.
     */
    public void setupForPlay(int position, SongAdapter adapter) {
        if (adapter == null) {
            return;
        }
        source = adapter.getPlaylistSource();
        adapter.setSelectedIndex(position);
        setupTrack(adapter.getItem(position));
    }

    /**
     * Shows song in the player bar.
     */
    public void setupTrack(Song song) {
        if (song == null || barTitle == null) {
            return;
        }
        barTitle.setText(song.getTrackTitle());
        barArtist.setText(song.getArtistName());
    }

    @Override
    public void play() {
        if (playerFragment != null) {
            playerFragment.play();
        }
    }

    @Override
    public void pause() {
        if (playerFragment != null) {
            playerFragment.pause();
        }
    }

    @Override
    public void nextSong() {
        if (playerFragment != null) {
            CCPlayer.getInstance().insertListeningData("skip");
            playerFragment.nextSong();
        }
    }

    @Override
    public void prevSong() {
        if (playerFragment != null) {
            playerFragment.prevSong();
        }
    }

    /**
     * Play or pause, from the player's buttons, the bar and a playing row's pause button. With
     * nothing loaded yet, the current source's list starts.
     */
    public void onClickPlayPause(View view) {
        if (CCPlayer.getInstance().isPlaying()) {
            pause();
        } else if (CCPlayer.getInstance().getCurrentSongId() == -1) {
            onClickPlaySongFromPlaylists(source.getValue());
        } else {
            play();
        }
    }

    /**
     * PlayerFragment calls this just before the player starts. The redraw is posted so that the
     * lists read the new state.
     */
    public void switchToPlay() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (barPlay != null) {
                    barPlay.setVisibility(View.GONE);
                    barPause.setVisibility(View.VISIBLE);
                }
                notifyDataSetChanged();
            }
        });
    }

    /**
     * PlayerFragment calls this just before the player pauses.
     */
    public void switchToPause() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (barPlay != null) {
                    barPause.setVisibility(View.GONE);
                    barPlay.setVisibility(View.VISIBLE);
                }
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Stops playback and clears the playing row and the player bar.
     */
    public void resetPlayer() {
        if (playerFragment == null) {
            return;
        }
        playerFragment.resetPlayer();
        barTitle.setText(R.string.main_player_bar_empty);
        barArtist.setText("");
        switchToPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (playerFragment != null && playerFragment.onKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // //////////////////////////////////////////
    // Results
    // //////////////////////////////////////////

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_RATING) {
            // Rating played its own song and may have changed favorites and the badge count.
            // resetPlayer redraws the lists.
            resetPlayer();
            updateProfile();
        } else if (requestCode == PictureHelper.REQUEST_CODE_PICK_PICTURE) {
            if (resultCode == RESULT_OK) {
                File file = PictureHelper.saveProfilePicture(this, data);
                ProfileTabFragment profileTab = getProfileTab();
                if (file != null && profileTab != null) {
                    Bitmap picture = PictureHelper.getImageBitmap(file);
                    if (picture != null) {
                        profileTab.setProfilePic(picture);
                    }
                }
            }
        } else if (requestCode == CustomBottomSheetDialogFragment.REQUEST_CODE_SOCIAL_PICK) {
            Answers.getInstance().logCustom(new CustomEvent("CustomBottomSheetDialog")
                    .putCustomAttribute("More", "Share"));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (pagerAdapter != null && pagerAdapter.getRegisteredFragment(TAB_PROFILE) != null) {
            pagerAdapter.getRegisteredFragment(TAB_PROFILE).onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
