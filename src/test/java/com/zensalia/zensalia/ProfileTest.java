/*
 * Tests the Profile tab: server favorites and their badge, favorites kept in the database, the
 * profile picture flow, restoring from saved state, and leaving before answers arrive. The static
 * helpers are shared with other test classes. startMain waits for MainActivity to start another
 * activity and for its progress to close. onProfile then selects pager page 1, waits again, and
 * drains the started intents so that later checks see only what the test itself starts. Favorites
 * are put on the server with an authenticated PUT to /api/favorites before the screen opens.
 */
package com.zensalia.zensalia;

import android.app.*;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.*;

import com.zensalia.zensalia.project.Network.ApiManager;
import com.zensalia.zensalia.project.activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.File;
import java.time.Duration;
import java.util.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The Profile tab. Also the start helpers of SongMenuTest, EditProfileTest, MoreTabTest. */
public class ProfileTest extends AppTestCase {

    /** Starts MainActivity for the signed-in user and waits until refreshTokens has answered. */
    static MainActivity startMain() {
        return startMain(Robolectric.buildActivity(MainActivity.class).setup());
    }

    /** The controller's MainActivity (new, or made anew), once refreshTokens has answered. */
    static MainActivity startMain(ActivityController<MainActivity> controller) {
        MainActivity main = controller.get();
        // Peeking leaves the started intent queued, so onProfile's loop or a test can still take
        // it.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        waitFor(AppTestCase::progressClosed);
        return main;
    }

    /** startMain, then the Profile tab is selected, which fetches the favorites. */
    static MainActivity startOnProfile() {
        return onProfile(startMain());
    }

    static MainActivity onProfile(MainActivity main) {
        ((ViewPager) main.findViewById(R.id.main_pager)).setCurrentItem(1);
        waitFor(AppTestCase::progressClosed);
        while (nextStarted(main) != null) ;
        return main;
    }

    private static Set<String> favoriteTitles(MainActivity main) {
        RecyclerView rows = main.findViewById(R.id.fav_rview);
        // The rows are read only once each adapter item has a child view; a set ignores their
        // order and any repeated title.
        waitFor(() -> rows.getChildCount() == rows.getAdapter().getItemCount());
        Set<String> titles = new HashSet<>();
        for (int i = 0; i < rows.getChildCount(); i++)
            titles.add(text(rows.getChildAt(i), R.id.song_title));
        return titles;
    }

    /**
     * ids is an already encoded query, for example ids%5B0%5D=3&ids%5B1%5D=5 for songs 3 and 5.
     */
    private void putServerFavorites(String ids) throws Exception {
        request("PUT", "/api/favorites?" + ids, ApiManager.getInstance().getAccessToken(context));
    }

    @Test
    public void showsServerFavoritesBadgeAndTooltip() throws Exception {
        signIn();
        putServerFavorites("ids%5B0%5D=3&ids%5B1%5D=5");
        MainActivity main = startOnProfile();
        assertEquals("2", text(main, R.id.nb_fav));
        assertEquals("tracks", text(main, R.id.nb_fav_text));
        assertEquals(Set.of("Glass City", "Northern Road"), favoriteTitles(main));
        assertEquals("0/10", text(main, R.id.influence_number));
        assertEquals(main.getString(R.string.badge_presentation, 10), text(main, R.id.influence_text));

        // The badge tooltip appears only after 2 simulated seconds on the tab.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        PopupWindow tooltip = shadowOf(main.getApplication()).getLatestPopupWindow();
        assertTrue(tooltip.isShowing());
        assertEquals(main.getString(R.string.badge_tooltip_start, 10), ((TextView) tooltip.getContentView()).getText().toString());
    }

    /** Fetched today: the next start shows the database's favorites, not the server's. */
    @Test
    public void favoritesFetchedTodayComeFromTheDatabase() throws Exception {
        signIn();
        putServerFavorites("ids%5B0%5D=3&ids%5B1%5D=5");
        startOnProfile().finish();
        // The server now holds a single favorite, yet the count stays 2, the value stored on the
        // first start.
        putServerFavorites("ids%5B0%5D=7");
        MainActivity main = startOnProfile();
        assertEquals("2", text(main, R.id.nb_fav));
    }

    @Test
    public void profilePictureIsPickedAndSaved() throws Exception {
        signIn();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = onProfile(startMain(controller));
        main.findViewById(R.id.profile_pic).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // The picture click asks for permissions with request code 2.
        assertEquals(2, asked.requestCode);
        // Denied: not asked again.
        int[] denied = new int[asked.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        main.onRequestPermissionsResult(2, asked.requestedPermissions, denied);
        // After a denial the last request is still the same object, so no new request was made.
        assertSame(asked, shadowOf(main).getLastRequestedPermission());
        shadowOf(main.getApplication()).grantPermissions(asked.requestedPermissions);
        // A new int array is all zeros, and PERMISSION_GRANTED is 0, so this reports every
        // permission as granted.
        main.onRequestPermissionsResult(2, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        Intent picker = nextStarted(main);
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());

        // A 37-pixel-wide bitmap is returned in the "data" extra; the test checks that it is saved
        // to the user's file and that the view shows that same width.
        Bitmap photo = Bitmap.createBitmap(37, 23, Bitmap.Config.ARGB_8888);
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        assertTrue(new File(main.getFilesDir(), "CCUser_" + ApiManager.getInstance().getUserId(main) + "_profile_pic.jpg").exists());
        assertEquals(37, ((BitmapDrawable) ((ImageView) main.findViewById(R.id.profile_pic)).getDrawable()).getBitmap().getWidth());

        // Once the screen has turned, the shown tab gets the next picture.
        main = onProfile(startMain(controller.recreate()));
        main.findViewById(R.id.profile_pic).performClick();
        shadowOf(main).receiveResult(nextStarted(main), Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(41, 23, Bitmap.Config.ARGB_8888)));
        assertEquals(41, ((BitmapDrawable) ((ImageView) main.findViewById(R.id.profile_pic)).getDrawable()).getBitmap().getWidth());
    }

    /** Made anew from its saved state (the process was ended), each tab holds its list once. */
    @Test
    public void aRestoredScreenHoldsEachTabsListOnce() throws Exception {
        signIn();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        onProfile(startMain(controller));
        Bundle saved = new Bundle();
        // The state is saved and the activity is torn down, and a new activity is then built from
        // that bundle.
        controller.saveInstanceState(saved).pause().stop().destroy();
        MainActivity main = startMain(Robolectric.buildActivity(MainActivity.class).setup(saved));
        // Each tab's child fragment manager may hold at most one fragment; the tab's toString
        // names the failing tab.
        for (Fragment tab : main.getSupportFragmentManager().getFragments())
            assertTrue(tab.toString(), tab.getChildFragmentManager().getFragments().size() <= 1);
    }

    /** The favorites' answer and the tooltip's second both come after the screen is left. */
    @Test
    public void leavingBeforeTheFavoritesAnswerCrashesNothing() throws Exception {
        signIn();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = startMain(controller);
        // The tab switch and the teardown both happen while this thread holds the lock on
        // server(), so any server work that locks the same object can run only after the destroy.
        synchronized (server()) {
            ((ViewPager) main.findViewById(R.id.main_pager)).setCurrentItem(1);
            controller.pause().stop().destroy();
        }
        // The test then lets the answer arrive and runs 2 s for the tooltip; it passes if nothing
        // throws on the destroyed screen.
        waitFor(AppTestCase::progressClosed);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }
}
