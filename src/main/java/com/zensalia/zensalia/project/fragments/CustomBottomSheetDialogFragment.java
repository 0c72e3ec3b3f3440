/*
 * Builds a bottom sheet of actions for either one song or the user profile, choosing the layout in
 * setupDialog from the type set beforehand. The caller must call setType, setSong and
 * setSongAdapter, or set callback for the profile sheet, before the dialog is set up, because the
 * builders and click handlers read those fields. The song sheet offers streaming links gated by
 * stored login flags, plus share, buy, website and a favourites toggle. Each of these taps is
 * logged to Answers, and all but share and the favourites toggle also queue a PostStatJob; every
 * tap then dismisses the sheet. Both builders attach the view, size the peek height, inset the
 * sheet and register a callback that dismisses when the sheet is swiped hidden.
 */
package com.zensalia.zensalia.project.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.androidnetworking.error.ANError;
import com.birbit.android.jobqueue.JobManager;
import com.zensalia.zensalia.R;
import com.zensalia.zensalia.project.ZensaLiaApplication;
import com.zensalia.zensalia.project.Network.ApiManager;
import com.zensalia.zensalia.project.Network.CachingManager;
import com.zensalia.zensalia.project.activities.MainActivity;
import com.zensalia.zensalia.project.adapters.SongAdapter;
import com.zensalia.zensalia.project.data.FavoritesDB;
import com.zensalia.zensalia.project.data.ObscuredSharedPreferences;
import com.zensalia.zensalia.project.interfaces.CompletionHandlerInterface;
import com.zensalia.zensalia.project.jobs.PostStatJob;
import com.zensalia.zensalia.project.models.Song;
import com.zensalia.zensalia.project.player.CCPlayer;
import com.zensalia.zensalia.project.tools.FunctionTools;
import com.zensalia.zensalia.project.views.AvenirTextView;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

/**
 * Holds its configuration in plain fields set through setters rather than in arguments, so a
 * recreated instance starts with them unset.
 */
public class CustomBottomSheetDialogFragment extends BottomSheetDialogFragment {

    /**
     * Chooses the layout in setupDialog; any value other than MORE_PROFILE, including a null type,
     * builds the song sheet.
     */
    public enum BottomDialogType {
        MORE_CELL,
        MORE_PROFILE
    }

    /**
     * Read only when setupDialog runs, so it must be set before the dialog is shown.
     */
    private BottomDialogType type;
    /**
     * Must be non-null for the song sheet, since setUpMoreCell reads its title and artist before
     * any check.
     */
    private Song curSong;

    /**
     * Used only by the remove-favourites click, which refreshes the list; it must be set whenever
     * the song is already a favourite.
     */
    private SongAdapter songAdapter;
    /**
     * Set in onCreate and used by the click handlers to queue statistics jobs in the background.
     */
    private JobManager jobManager;
    public static int REQUEST_CODE_SOCIAL_PICK = 99;

    public void setType(BottomDialogType type){
        this.type = type;
    }

    public void setSong(Song song){
        this.curSong = song;
    }

    public void setSongAdapter(SongAdapter adapter){
        this.songAdapter = adapter;
    }

    /**
     * Called by the edit-profile button with true and a null error after the sheet is dismissed;
     * must be set for the profile sheet.
     */
    public CompletionHandlerInterface callback;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched here because onCreate runs before setupDialog, so every click handler built
        // there finds it set.
        jobManager = ZensaLiaApplication.getJobManager(getContext());
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void setupDialog(Dialog dialog, int style) {
        // The base setup runs first; the builders then replace the dialog's content with their own
        // view.
        super.setupDialog(dialog, style);

        View sheetView = null;
        // Each builder calls dialog.setContentView itself and returns the inflated view for the
        // shared close-button wiring below.
        if (type == BottomDialogType.MORE_PROFILE) {
            sheetView = setUpMoreProfile(dialog);
        } else {
            sheetView = setUpMoreCell(dialog);
        }

        // Both layouts must contain a bottom_close button, or this lookup returns null and the
        // next line fails.
        Button closeButton = sheetView.findViewById(R.id.bottom_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private View setUpMoreCell(Dialog dialog) {

        // Inflated with no parent; it only gets one when dialog.setContentView runs further down.
        View sheetView = View.inflate(getActivity(), R.layout.dialog_modal_more_cell, null);

        AvenirTextView trackTitle = sheetView.findViewById(R.id.bottom_track_title);
        trackTitle.setText(curSong.getTrackTitle());

        AvenirTextView artistName = sheetView.findViewById(R.id.bottom_artist_name);
        artistName.setText(curSong.getArtistName());

        // Everything past title and artist, including dialog.setContentView, runs only with an
        // activity; without one the dialog never receives this view.
        if (getActivity() != null) {

            // Flags are read through ObscuredSharedPreferences over the private "cc_common" file;
            // the false default hides a service whose key was never stored.
            SharedPreferences sharedPrefs = new ObscuredSharedPreferences(getActivity(), getActivity().
                    getSharedPreferences("cc_common", Context.MODE_PRIVATE));
            Boolean userHasDeezer = sharedPrefs.getBoolean("user_has_deezer", false);
            Boolean userHasSpotify = sharedPrefs.getBoolean("user_has_spotify", false);
            Boolean userHasApple = sharedPrefs.getBoolean("user_has_applemusic", false);

            // The streaming container stays hidden unless at least one service row is shown; each
            // service branch makes both its row and the container visible.
            LinearLayout streamingsContainer = sheetView.findViewById(R.id.streamings_container);

            //Check if user is deezer logged
            if (userHasDeezer && curSong.getDeezerLink() != null && !curSong.getDeezerLink().isEmpty()) {
                LinearLayout deezerContainer = sheetView.findViewById(R.id.deezer_container);
                deezerContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        jobManager.addJobInBackground(new PostStatJob("Deezer", String.valueOf(curSong.getId())));
                        Answers.getInstance().logCustom(new CustomEvent("CustomBottomSheetDialog")
                                .putCustomAttribute("More", "Deezer"));
                        String deezerLink = curSong.getDeezerLink();
                        String deezerId = deezerLink.substring(deezerLink.lastIndexOf("/") + 1, deezerLink.length() - 1);
                        String urlPage = "deezer://www.deezer.com/track/" + deezerId + "?autoplay=true";
                        Intent deezerIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlPage));
                        startActivity(deezerIntent);
                        dismiss();
                    }
                });
                deezerContainer.setVisibility(View.VISIBLE);
                streamingsContainer.setVisibility(View.VISIBLE);
            }

            // Same rule as Deezer: the row shows only if the stored flag is true and the song has
            // a non-empty link, which is opened as given.
            if (userHasSpotify && curSong.getSpotifyLink() != null && !curSong.getSpotifyLink().isEmpty()) {
                LinearLayout spotifyContainer = sheetView.findViewById(R.id.spotify_container);
                spotifyContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        jobManager.addJobInBackground(new PostStatJob("Spotify", String.valueOf(curSong.getId())));
                        Answers.getInstance().logCustom(new CustomEvent("CustomBottomSheetDialog")
                                .putCustomAttribute("More", "Spotify"));
                        String spotifyLink = curSong.getSpotifyLink();
                        Intent spotifyIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(spotifyLink));
                        startActivity(spotifyIntent);
                        dismiss();
                    }
                });
                spotifyContainer.setVisibility(View.VISIBLE);
                streamingsContainer.setVisibility(View.VISIBLE);
            }

            // Same gating for Apple Music, with "AppleMusic" as the statistics key.
            if (userHasApple && curSong.getAppleLink() != null && !curSong.getAppleLink().isEmpty()) {
                LinearLayout appleContainer = sheetView.findViewById(R.id.apple_container);

                appleContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        jobManager.addJobInBackground(new PostStatJob("AppleMusic", String.valueOf(curSong.getId())));
                        Answers.getInstance().logCustom(new CustomEvent("CustomBottomSheetDialog")
                                .putCustomAttribute("More", "AppleMusic"));
                        String appleLink = curSong.getAppleLink();
                        Intent appleIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(appleLink));
                        startActivity(appleIntent);
                        dismiss();
                    }
                });
                appleContainer.setVisibility(View.VISIBLE);
                streamingsContainer.setVisibility(View.VISIBLE);
            }

            Button shareButton = sheetView.findViewById(R.id.open_share);
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Requests a share URL for this song's id; the sheet is dismissed in the
                    // result handler, not on tap.
                    ApiManager.getInstance().getShareUrl(getActivity(), new CompletionHandlerInterface() {
                        @Override
                        public void handle(String string, ANError error) {
                            super.handle(string, error);

                            // Success needs both a null error and a non-empty string; anything
                            // else shows the connection alert instead of sharing.
                            if (error == null && !string.isEmpty()) {
                                doSocialShare(string);
                                dismiss();
                            } else {
                                // The alert is posted to the main looper so it is built on the UI
                                // thread whichever thread delivers the result; it reads
                                // getActivity() when it runs.
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                        builder.setTitle(R.string.alert_internet_title).setMessage(R.string.alert_charts_internet_body).setCancelable(false)
                                                .setPositiveButton("OK", null);
                                        AlertDialog alert = builder.create();
                                        alert.show();
                                    }
                                });
                                dismiss();
                            }
                        }
                    }, String.valueOf(curSong.getId()));
                }
            });

            // The buy button stays hidden unless the song has a non-empty buy link.
            if (curSong.getBuyLink() != null && !curSong.getBuyLink().isEmpty()) {
                Button buyButton = sheetView.findViewById(R.id.open_buy);
                buyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        jobManager.addJobInBackground(new PostStatJob("buy", String.valueOf(curSong.getId())));
                        Answers.getInstance().logCustom(new CustomEvent("CustomBottomSheetDialog")
                                .putCustomAttribute("More", "Buy"));
                        String urlPage = curSong.getBuyLink();
                        if (!(urlPage.startsWith("http://") || urlPage.startsWith("https://"))) {
                            urlPage = "http://" + urlPage;
                        }
                        Intent buyIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlPage));
                        startActivity(buyIntent);
                        dismiss();
                    }
                });
                buyButton.setVisibility(View.VISIBLE);
            }

            if (curSong.getWebLink() != null && !curSong.getWebLink().isEmpty()) {
                Button websiteButton = sheetView.findViewById(R.id.open_website);
                websiteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Logged under the "nbWebsite" key, unlike the plain names used by the
                        // other actions.
                        jobManager.addJobInBackground(new PostStatJob("nbWebsite", String.valueOf(curSong.getId())));
                        Answers.getInstance().logCustom(new CustomEvent("CustomBottomSheetDialog")
                                .putCustomAttribute("More", "Website"));
                        String urlPage = curSong.getWebLink();
                        if (!(urlPage.startsWith("http://") || urlPage.startsWith("https://"))) {
                            urlPage = "http://" + urlPage;
                        }
                        // An invalid URL launches nothing, and a missing browser only shows a
                        // toast; the sheet is dismissed in every case.
                        if (URLUtil.isValidUrl(urlPage)) {
                            try {
                                Intent webSiteIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlPage));
                                startActivity(webSiteIntent);
                            } catch (ActivityNotFoundException c) {
                                Toast.makeText(getContext(), " You don't have any browser to open web page", Toast.LENGTH_LONG).show();
                            }
                        }
                        dismiss();
                    }
                });
                websiteButton.setVisibility(View.VISIBLE);
            }

            // Favourite state is looked up once while building the sheet; the database is opened
            // and closed around each access, and the handlers reopen it.
            final FavoritesDB favBDD = new FavoritesDB(getActivity());
            favBDD.open();
            final Song favSong = favBDD.getSongWithSongId(curSong.getId(), getActivity());
            favBDD.close();

            final Button addFavoritesButton = sheetView.findViewById(R.id.add_favorites);
            final Button removeFavoritesButton = sheetView.findViewById(R.id.remove_favorites);

            // A non-null result means the song is stored, so only the remove button shows; the
            // choice is fixed until the sheet is rebuilt, since each click dismisses.
            if (favSong != null) {
                removeFavoritesButton.setVisibility(View.VISIBLE);
                addFavoritesButton.setVisibility(View.GONE);
                removeFavoritesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Answers.getInstance().logCustom(new CustomEvent("CustomBottomSheetDialog")
                                .putCustomAttribute("More", "RemoveFavorites"));

                        FunctionTools.showTransparentDialog(getActivity(), R.drawable.delete, R.string.popup_remove_favorites);
                        favBDD.open();
                        // Deletes by the stored row's song id, then the player, list, activity and
                        // cache are updated in that order.
                        favBDD.removeSongWithID(favSong.getId(), getActivity());
                        favBDD.close();
                        // Listening data is recorded only when this song is the one the player
                        // currently holds.
                        if (curSong.getId() == CCPlayer.getInstance().getCurrentSongId()) {
                            CCPlayer.getInstance().insertListeningData("unfav");
                        }
                        // Resets and reloads the list so a favourites list drops the removed song;
                        // this needs songAdapter to be set.
                        songAdapter.resetIndex();
                        songAdapter.refreshContent();
                        songAdapter.notifyDataSetChanged();
                        // The host activity must be a MainActivity, or this cast throws.
                        MainActivity activity = (MainActivity) getActivity();
                        activity.updatePlayerFavState();

                        // The cached copy is removed only after the database row is gone.
                        CachingManager.getInstance().uncacheSong(favSong, activity);

                        dismiss();

                    }
                });
            } else {
                addFavoritesButton.setVisibility(View.VISIBLE);
                removeFavoritesButton.setVisibility(View.GONE);
                addFavoritesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Answers.getInstance().logCustom(new CustomEvent("CustomBottomSheetDialog")
                                .putCustomAttribute("More", "AddFavorites"));

                        FunctionTools.showTransparentDialog(getActivity(), R.drawable.validate, R.string.popup_add_favorites);
                        favBDD.open();
                        favBDD.insertSong(curSong, getActivity());
                        favBDD.close();
                        // The song is cached right after it is inserted into favourites, mirroring
                        // the uncache on removal.
                        CachingManager.getInstance().cacheSong(getActivity(), curSong);

                        if (curSong.getId() == CCPlayer.getInstance().getCurrentSongId()) {
                            CCPlayer.getInstance().insertListeningData("fav");
                        }

                        MainActivity activity = (MainActivity) getActivity();
                        activity.updatePlayerFavState();

                        dismiss();
                    }
                });
            }

            //setup peek height and layout params of the bottomSheet
            dialog.setContentView(sheetView);
            //center the dialog horizontally
            final View parent = (View) sheetView.getParent();
            // The parent only exists after setContentView, and it lies inside the
            // CoordinatorLayout, so these params carry the sheet's behavior.
            final CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) (parent).getLayoutParams();
            final CoordinatorLayout.Behavior behavior = params.getBehavior();
            parent.setFitsSystemWindows(true);
            BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(parent);
            // measure(0, 0) asks for the natural size with no limits; the peek height is that
            // height plus 40 pixels, so the whole sheet shows when it opens.
            sheetView.measure(0, 0);
            bottomSheetBehavior.setPeekHeight(sheetView.getMeasuredHeight() + 40);

            //regular dialog dismiss propagation
            if (behavior != null && behavior instanceof BottomSheetBehavior) {
                ((BottomSheetBehavior) behavior).setBottomSheetCallback(mBottomSheetBehaviorCallback);
            }
            // The 20 passes through FunctionTools.dpToPx and is applied as a left and right
            // margin.
            int dialogMargin = FunctionTools.dpToPx(20);
            // The same params object is changed in place; the gravity keeps the narrowed sheet at
            // the top and centred.
            params.setMargins(dialogMargin, 0, dialogMargin, 0);
            params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            // A transparent background lets the margins show what lies behind the sheet rather
            // than its default fill.
            parent.setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.transparent));
            parent.setLayoutParams(params);
        }

        // Returned even without an activity, so setupDialog can still wire the close button.
        return sheetView;
    }

    private View setUpMoreProfile(Dialog dialog) {
        View sheetView = View.inflate(getActivity(), R.layout.dialog_modal_more_profile, null);

        Button editProfile = sheetView.findViewById(R.id.edit_profile_action);
        editProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // The sheet is dismissed before the callback runs, so the caller acts with the
                // sheet already closing.
                callback.handle(true, (ANError) null);
            }
        });

        //setup peek height and layout params of the bottomSheet
        dialog.setContentView(sheetView);
        //center the dialog horizontally
        final View parent = (View) sheetView.getParent();
        final CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) (parent).getLayoutParams();
        final CoordinatorLayout.Behavior behavior = params.getBehavior();
        parent.setFitsSystemWindows(true);
        BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(parent);
        sheetView.measure(0, 0);
        // Unlike the song sheet, no extra pixels are added to the measured height.
        bottomSheetBehavior.setPeekHeight(sheetView.getMeasuredHeight());
        //regular dialog dismiss propagation
        if (behavior != null && behavior instanceof BottomSheetBehavior) {
            ((BottomSheetBehavior) behavior).setBottomSheetCallback(mBottomSheetBehaviorCallback);
        }
        int dialogMargin = FunctionTools.dpToPx(20);
        params.setMargins(dialogMargin, 0, dialogMargin, 0);
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // Background and layout refresh need an activity; the margins and gravity are already
        // written into params either way.
        if (getActivity() != null) {
            parent.setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.transparent));
            parent.setLayoutParams(params);
        }

        return sheetView;
    }

    /**
     * Keeps the fragment in step with the sheet: swiping it fully hidden dismisses the fragment
     * instead of leaving an empty dialog.
     */
    private BottomSheetBehavior.BottomSheetCallback mBottomSheetBehaviorCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN)
                dismiss();
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {
        }
    };

    /**
     * Does nothing once detached; otherwise the host must be a MainActivity, which performs the
     * share.
     */
    private void doSocialShare(String text) {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).doSocialShare(text);
        }
    }

}
