/*
 * Shows the signed-in user's favorite songs in a list, under a profile header with the user's
 * name, picture and a rating badge block. refreshContent first fills the list from the local
 * favorites database, then asks the server for the favorites again unless a fetch was already
 * recorded today. A server answer replaces the adapter's data, is written back to the database,
 * and its time is saved in the per-user preferences. The badge block and the rating tooltip both
 * read a goal from the shared "cc_common" preferences and a rating count from preferences named
 * after the user id. The host must be MainActivity, and onCreateView must run before
 * refreshContent or notifyDataChanged, because both use the adapter and views that onCreateView
 * creates.
 */
package com.zensalia.zensalia.project.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidnetworking.error.ANError;
import com.zensalia.zensalia.R;
import com.zensalia.zensalia.project.Network.ApiManager;
import com.zensalia.zensalia.project.Network.CachingManager;
import com.zensalia.zensalia.project.Network.Constants;
import com.zensalia.zensalia.project.activities.MainActivity;
import com.zensalia.zensalia.project.activities.RatingActivity;
import com.zensalia.zensalia.project.adapters.SongAdapter;
import com.zensalia.zensalia.project.data.FavoritesDB;
import com.zensalia.zensalia.project.data.ObscuredSharedPreferences;
import com.zensalia.zensalia.project.interfaces.CompletionHandlerInterface;
import com.zensalia.zensalia.project.interfaces.PlaylistSource;
import com.zensalia.zensalia.project.interfaces.TabFragmentInterface;
import com.zensalia.zensalia.project.models.Song;
import com.zensalia.zensalia.project.tools.PictureHelper;
import com.zensalia.zensalia.project.tools.tooltip.Tooltip;
import com.zensalia.zensalia.project.views.AvenirTextView;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.danikula.videocache.CacheListener;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import xyz.klinker.android.drag_dismiss.DragDismissIntentBuilder;

/**
 * Registered as a CacheListener, but onCacheAvailable only logs the URL whose caching finished.
 */
public class FavoritesFragment extends Fragment implements CacheListener {
    /**
     * Local favorites store; every read or batch of writes below is wrapped in open() and close().
     */
    private FavoritesDB favBDD;
    private TabFragmentInterface delegate;
    private SongAdapter profileSongAdapter;
    private RecyclerView favRview;
    /**
     * Current favorites in the reverse of the order the database or server returns them; the same
     * list is handed to the adapter through setDataSource.
     */
    private ArrayList<Song> songs;
    private AvenirTextView favNumber;
    private AvenirTextView favNumberText;
    /**
     * Blocking spinner for server fetches; it cannot be cancelled by the user and is dismissed
     * from the fetch callback on both success and failure.
     */
    private ProgressDialog progress;
    private TextView emptyFav;
    private TextView username;
    private ImageView profilePic;
    private LinearLayout influenceContainer;
    private ImageView starRed;
    private ImageView starBlack;
    private TextView influenceText;
    private AvenirTextView influenceScore;
    private Button rateNewProfile;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast throws ClassCastException under any other activity; delegate is used in
        // onCreateView to register the list as the scrollable content.
        delegate = (MainActivity) getActivity();
        favBDD = new FavoritesDB(getActivity());
        progress = new ProgressDialog(getActivity(), R.style.ProgressIndicator);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favorites, container, false);
        username = view.findViewById(R.id.user_name);
        profilePic = view.findViewById(R.id.profile_pic);
        profilePic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the picture starts the camera or gallery chooser; the chosen image comes
                // back to this fragment through setProfilePic.
                PictureHelper.cameraGalleryIntent(getActivity());
            }
        });
        rateNewProfile = view.findViewById(R.id.rate_new_profile);
        ImageButton editProfile = view.findViewById(R.id.edit_profile);
        editProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null) {
                    final CustomBottomSheetDialogFragment bottomSheetDialogFragment = new CustomBottomSheetDialogFragment();
                    bottomSheetDialogFragment.setType(CustomBottomSheetDialogFragment.BottomDialogType.MORE_PROFILE);
                    // The success and error values are passed to the base handler and otherwise
                    // ignored; the callback only asks the parent ProfileTabFragment to present the
                    // edit screen, and does nothing when this fragment has no parent.
                    bottomSheetDialogFragment.callback = new CompletionHandlerInterface() {
                        @Override
                        public void handle(Boolean success, ANError error) {
                            super.handle(success, error);
                            ProfileTabFragment fragment = (ProfileTabFragment)getParentFragment();
                            if (fragment != null) {
                                fragment.presentEditProfileFragment();
                            }
                        }
                    };
                    bottomSheetDialogFragment.show(getActivity().getSupportFragmentManager(), bottomSheetDialogFragment.getTag());
                }
            }
        });


        favRview = view.findViewById(R.id.fav_rview);
        emptyFav = view.findViewById(R.id.empty_fav);
        influenceScore = view.findViewById(R.id.influence_number);
        influenceText = view.findViewById(R.id.influence_text);
        influenceContainer = view.findViewById(R.id.influence_container);
        influenceContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRatingTooltip();
            }
        });
        starBlack = view.findViewById(R.id.star_black);
        starRed = view.findViewById(R.id.star_red);
        rateNewProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The player is reset and the playlist source set to RATING before the rating
                // activity starts, so its result returns to MainActivity under
                // REQUEST_CODE_RATING.
                MainActivity activity = (MainActivity) getActivity();
                activity.resetPlayer();
                Intent ratingIntent = new Intent(activity, RatingActivity.class);
                // build() writes the drag-to-dismiss settings into ratingIntent itself, which is
                // why the same intent is started below.
                new DragDismissIntentBuilder(activity)
                        .setTheme(DragDismissIntentBuilder.Theme.LIGHT)
                        .setPrimaryColorResource(R.color.cc_transparent)
                        .setShowToolbar(false)
                        .setShouldScrollToolbar(true)
                        .setFullscreenOnTablets(true)
                        .setDragElasticity(DragDismissIntentBuilder.DragElasticity.XLARGE)
                        .setDrawUnderStatusBar(true)
                        .build(ratingIntent);
                activity.setSource(PlaylistSource.RATING);
                activity.startActivityForResult(ratingIntent, MainActivity.REQUEST_CODE_RATING);
                activity.overridePendingTransition(R.anim.slide_up_dialog, R.anim.no_animation);
            }
        });
        favNumber = view.findViewById(R.id.nb_fav);
        favNumberText = view.findViewById(R.id.nb_fav_text);
        delegate.setScrollableContent(favRview);
        favRview.setLayoutManager(new LinearLayoutManager(getActivity()));
        LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.layout_animation_slide_right);
        favRview.setLayoutAnimation(controller);
        // songs survives a recreated view because it lives on the fragment; in that case the
        // existing list is handed to the caching manager again, while a first creation starts with
        // an empty list.
        if (songs == null) {
            songs = new ArrayList<Song>();
        } else {
            CachingManager.getInstance().setProvider(PlaylistSource.FAVORITES);
            CachingManager.getInstance().cacheSongs(getActivity(), songs);
        }
        profileSongAdapter = new SongAdapter(getActivity(), songs, PlaylistSource.FAVORITES);
        favRview.setAdapter(profileSongAdapter);
        favRview.setNestedScrollingEnabled(false);
        // The badge block is set from preferences right away, before any refresh.
        updateBadge();
        return view;
    }

    /**
     * Switches the header between the badge progress and the plain username. With goal 10 and 3
     * ratings the score reads "3/10" and the text counts the 7 still needed; with 12 ratings the
     * remainder is -2, so the red star replaces the black one and the text names the next month.
     */
    private void updateBadge() {
        if (getActivity() != null) {
            // The per-user preferences file is "CCUser_" followed by the user id; String.concat
            // throws NullPointerException if that id is null.
            SharedPreferences userPrefs = new ObscuredSharedPreferences(getActivity(), getActivity().getSharedPreferences("CCUser_".concat(ApiManager.getInstance().getUserId(getActivity())), Context.MODE_PRIVATE));
            SharedPreferences commonPrefs = new ObscuredSharedPreferences(getActivity(), getActivity().getSharedPreferences("cc_common", Context.MODE_PRIVATE));
            Boolean badgeActive = commonPrefs.getBoolean("badge_active", false);
            int nbRating = userPrefs.getInt("badgeRatingNb", 0);
            int goal = commonPrefs.getInt("rating_goal", 0);
            if (badgeActive) {
                username.setVisibility(View.GONE);
                influenceScore.setText(String.valueOf(nbRating) + "/" + String.valueOf(goal));
                int reste = goal - nbRating;
                if (reste > 0) {
                    influenceText.setText(getString(R.string.badge_presentation, reste));
                } else {
                    starBlack.setVisibility(View.GONE);
                    starRed.setVisibility(View.VISIBLE);
                    Calendar c = Calendar.getInstance();
                    // Adding one month rolls December over to January of the next year, so the
                    // name shown is always the month after the current one.
                    c.add(Calendar.MONTH, 1);
                    String month = c.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
                    influenceText.setText(getString(R.string.next_badge, month));
                    influenceScore.setText(R.string.challenge_succeed);
                }
            } else {
                // With the badge inactive the whole influence block is hidden and the username
                // takes its place.
                starRed.setVisibility(View.GONE);
                starBlack.setVisibility(View.GONE);
                influenceText.setVisibility(View.GONE);
                influenceContainer.setVisibility(View.GONE);
                username.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Reads preferences and strings through the given context, but the database and user id
     * through getActivity(), so the fragment must still be attached.
     */
    public void refreshContent(Context context) {
        Log.d("ITEMCOUNT", "refreshing");
        Boolean fetchedToday = false;
        SharedPreferences pref = new ObscuredSharedPreferences(context, context.getSharedPreferences("CCUser_".concat(ApiManager.getInstance().getUserId(getActivity())), Context.MODE_PRIVATE));
        favBDD.open();
        songs = favBDD.findAll(getActivity());
        favBDD.close();
        // The database rows are reversed the same way as the server answer in fetchFavorites, so
        // both paths give the list the same order.
        Collections.reverse(songs);
        profileSongAdapter.setDataSource(songs);
        int favItemCount = songs.size();
        Log.d("ITEMCOUNT", "from db = " + favItemCount);
        // With no stored favorites only the visibility changes; the count labels keep whatever
        // they last showed.
        if (favItemCount > 0) {
            profileSongAdapter.notifyDataSetChanged();
            if (favItemCount > 1) {
                // The plural is made by appending "s" to the track string, so 3 favorites show "3"
                // beside that word plus "s", while 1 shows the bare string.
                String text = context.getString(R.string.track) + "s";
                favNumberText.setText(text);
            } else {
                favNumberText.setText(R.string.track);
            }
            favNumber.setText(String.valueOf(favItemCount));
            favRview.setVisibility(View.VISIBLE);
            emptyFav.setVisibility(View.GONE);
        } else {
            favRview.setVisibility(View.GONE);
            emptyFav.setVisibility(View.VISIBLE);
        }

        fillUserInfo(pref);

        // Refetch from the server unless favorites were already fetched today
        Long datetime = pref.getLong("fav_date_fetched", 0);
        // A missing value defaults to 0, which is the epoch and so never falls on today. Year and
        // day of year are compared in the default time zone, so a fetch at 23:50 followed by a
        // refresh at 00:10 counts as another day.
        Calendar calendar = Calendar.getInstance();
        Calendar today = Calendar.getInstance();
        calendar.setTimeInMillis(datetime);
        today.setTime(new Date());
        if (calendar.get(Calendar.YEAR) == today.get(Calendar.YEAR) &&
                calendar.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
            fetchedToday = true;
        }

        // An empty list triggers a fetch even if one ran today, so a user with no favorites hits
        // the server on every refresh.
        if (songs.isEmpty() || datetime == 0 || !fetchedToday) {
            fetchFavorites(pref);
        }
    }

    /**
     * A profile picture saved on the device wins over the account's picture URL; the URL is only
     * loaded when no local file decodes.
     */
    private void fillUserInfo(SharedPreferences prefs) {
        if (getActivity() != null) {
            updateBadge();

            // Local picture path is the app files directory plus "/CCUser_<user
            // id>_profile_pic.jpg".
            Bitmap userImg = PictureHelper.getImageBitmap(new File(getActivity().getFilesDir() + "/CCUser_".concat(ApiManager.getInstance().getUserId(getActivity()).concat("_profile_pic.jpg"))));
            if (userImg != null) {
                Log.d("PROFILPIC", "bitmap exists");
                profilePic.setImageBitmap(userImg);
            }
            // getActivity() is checked again here because the username and picture are set only
            // when the API manager holds a user.
            if (ApiManager.getInstance().getUser() != null && getActivity() != null) {
                username.setText(ApiManager.getInstance().getUser().getName());

                String picUrl = ApiManager.getInstance().getUser().getProfilPictureUrl();
                if (userImg == null) {
                    // The literal "none" is handled like a missing or empty URL and shows the
                    // placeholder instead of a network load.
                    if (picUrl != null && !picUrl.isEmpty() && !picUrl.equals("none")) {
                        Picasso.with(getActivity()).load(picUrl).fit().placeholder(R.drawable.profil_pic_placeholder).fit().into(profilePic);
                    } else {
                        profilePic.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.profil_pic_placeholder));
                    }
                }
            }
        }
    }

    /**
     * Shows the spinner, then requests the favorites. View updates inside the callback are posted
     * to the main looper, so they run on the UI thread whichever thread the answer arrives on.
     */
    private void fetchFavorites(final SharedPreferences prefs) {
        if (getActivity() != null) {
            Handler mainHandler = new Handler(getActivity().getMainLooper());
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    progress.show();
                }
            };
            mainHandler.post(myRunnable);
            Answers.getInstance().logCustom(new CustomEvent("Songs").putCustomAttribute("TotalGetFavorites", "getFavorites"));
            ApiManager.getInstance().getFavorites(new CompletionHandlerInterface() {
                @Override
                public void handle(final ArrayList<Song> songs, ANError error) {
                    super.handle(songs, error);
                    // A fragment detached while the request was pending has no activity to show
                    // or store the answer with.
                    if (error == null && getActivity() != null) {
                        Date today = new Date();
                        Collections.reverse(songs);
                        FavoritesFragment.this.songs = songs;
                        for (Song song : songs) {
                            // Each cover URL is Constants.coverUrl followed by the song's cover
                            // name; fetch() only warms Picasso's cache so later rows load faster.
                            String url = Constants.coverUrl + song.getCoverPicture();
                            Picasso.with(getActivity()).load(url).fetch();
                        }
                        // The adapter gets the new list at once, but rows only redraw when the
                        // posted runnable below calls notifyDataSetChanged.
                        profileSongAdapter.setDataSource(songs);
                        CachingManager.getInstance().setProvider(PlaylistSource.FAVORITES);
                        CachingManager.getInstance().cacheSongs(getActivity(), songs);
                        // The fetch time is stored even for an empty answer; refreshContent still
                        // refetches in that case because it also checks for an empty list.
                        prefs.edit().putLong("fav_date_fetched", today.getTime()).apply();
                        Handler mainHandler;
                        Runnable myRunnable;
                        // Copied into a final local so the posted runnables can read it after this
                        // method returns.
                        final int songsSize = songs.size();
                        if (songsSize > 0) {
                            Answers.getInstance().logCustom(new CustomEvent("Songs").putCustomAttribute("getFavorites", "Success"));
                            mainHandler = new Handler(getActivity().getMainLooper());
                            myRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    favRview.setVisibility(View.VISIBLE);
                                    emptyFav.setVisibility(View.GONE);
                                    profileSongAdapter.notifyDataSetChanged();
                                }
                            };
                            mainHandler.post(myRunnable);
                            // Songs from the server are inserted one by one while the database is
                            // open.
                            favBDD.open();
                            for (Song song : songs) {
                                favBDD.insertSong(song, getActivity());
                            }
                            favBDD.close();
                        } else {
                            mainHandler = new Handler(getActivity().getMainLooper());
                            myRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    favRview.setVisibility(View.GONE);
                                    emptyFav.setVisibility(View.VISIBLE);
                                }
                            };
                            mainHandler.post(myRunnable);
                            Answers.getInstance().logCustom(new CustomEvent("Songs").putCustomAttribute("getFavorites", "Empty"));
                        }
                        // Marks that at least one successful fetch has happened for this user.
                        prefs.edit().putBoolean("favFetched", true).apply();
                        mainHandler = new Handler(getActivity().getMainLooper());
                        myRunnable = new Runnable() {
                            @Override
                            public void run() {
                                // Same plural rule as refreshContent: only counts above 1 get the
                                // appended "s", so 0 shows the bare track string.
                                if (songsSize > 1) {
                                    String text = getString(R.string.track) + "s";
                                    favNumberText.setText(text);
                                } else {
                                    favNumberText.setText(R.string.track);
                                }
                                favNumber.setText(String.valueOf(songsSize));
                            }
                        };
                        mainHandler.post(myRunnable);
                    } else {
                        Answers.getInstance().logCustom(new CustomEvent("Songs").putCustomAttribute("getFavorites", "Failure"));
                    }
                    // Dismissed directly rather than posted, on both the success and error paths.
                    progress.dismiss();
                }
            }, getActivity());
        }
    }

    /**
     * For callers outside the fragment that changed song state; requires the adapter from
     * onCreateView.
     */
    public void notifyDataChanged() {
        profileSongAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCacheAvailable(File cacheFile, String url, int percentsAvailable) {
        Log.d("CACHING", "caching done for " + url);
    }

    /**
     * The view may not exist yet when the picture arrives, hence the null check; the bitmap is not
     * kept, so a recreated view falls back to fillUserInfo's sources.
     */
    public void setProfilePic(Bitmap bitmap) {
        Log.d("PICPIC", "SETPROFILEPIC");
        if (profilePic != null) {
            Log.d("PICPIC", "PROFILPIC NOT NULL");
            profilePic.setImageBitmap(bitmap);
        }
    }

    /**
     * Shows the tooltip once per "cc_common" preferences, and only while the badge is active. The
     * flag is saved before the delayed show, so if the fragment detaches during the one-second
     * wait the tooltip is never shown. The no-argument Handler uses the calling thread's looper,
     * so this must be called from a thread that has one.
     */
    public void showRatingTooltipIfNeeded() {
        if (getActivity() != null) {
            ObscuredSharedPreferences prefs = new ObscuredSharedPreferences(getActivity(), getActivity().getSharedPreferences("cc_common", Context.MODE_PRIVATE));
            Boolean tooltipShown = prefs.getBoolean("ratingTooltip", false);
            Boolean badgeActive = prefs.getBoolean("badge_active", false);
            if (!tooltipShown && badgeActive) {
                prefs.edit().putBoolean("ratingTooltip", true).apply();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Detached within the second: there is nothing to show the tooltip on.
                        if (getActivity() == null) {
                            return;
                        }
                        Handler mainHandler = new Handler(getActivity().getMainLooper());
                        Runnable myRunnable = new Runnable() {
                            @Override
                            public void run() {
                                showRatingTooltip();
                            }
                        };
                        mainHandler.post(myRunnable);
                    }
                }, 1000L);
            }
        }
    }

    /**
     * Builds the tooltip text from the same goal and count as updateBadge. With goal 5 and 5
     * ratings it uses the success text with 5; with 2 ratings it uses the start text with the goal
     * 5.
     */
    private void showRatingTooltip() {
        if (getActivity() != null) {
            SharedPreferences userPrefs = new ObscuredSharedPreferences(getActivity(), getActivity().getSharedPreferences("CCUser_".concat(ApiManager.getInstance().getUserId(getActivity())), Context.MODE_PRIVATE));
            SharedPreferences commonPrefs = new ObscuredSharedPreferences(getActivity(), getActivity().getSharedPreferences("cc_common", Context.MODE_PRIVATE));
            int goal = commonPrefs.getInt("rating_goal", 0);
            int nbRating = userPrefs.getInt("badgeRatingNb", 0);
            String text;
            // With nothing stored both values default to 0, and 0 >= 0 picks the success text.
            if (nbRating >= goal) {
                text = getString(R.string.badge_tooltip_success, nbRating);
            } else {
                text = getString(R.string.badge_tooltip_start, goal);
            }
            // The font is loaded from assets on every call; the tooltip hangs below the influence
            // block, closes on a touch inside or outside or after 8000 ms, and appears after a 300
            // ms delay.
            Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/AvenirNext-Regular.otf");
            Tooltip.make(getActivity(),
                    new Tooltip.Builder()
                            .withStyleId(R.style.ToolTipLayoutDefaultStyle)
                            .anchor(influenceContainer, Tooltip.Gravity.BOTTOM)
                            .closePolicy(new Tooltip.ClosePolicy()
                                    .insidePolicy(true, false)
                                    .outsidePolicy(true, false), 8000L)
                            .activateDelay(800L)
                            .showDelay(300L)
                            .text(text)
                            .maxWidth(800)
                            .withArrow(true)
                            .withOverlay(true)
                            .typeface(tf)
                            .floatingAnimation(Tooltip.AnimationBuilder.DEFAULT)
                            .build()
            ).show();
        }
    }
}
