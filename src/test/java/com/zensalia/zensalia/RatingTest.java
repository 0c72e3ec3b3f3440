package com.zensalia.zensalia;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.TextView;

import com.robinhood.ticker.TickerView;
import com.zensalia.zensalia.project.Network.ApiManager;
import com.zensalia.zensalia.project.activities.MainActivity;
import com.zensalia.zensalia.project.activities.RatingActivity;
import com.zensalia.zensalia.project.data.FavoritesDB;
import com.zensalia.zensalia.project.player.CCPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** RatingActivity, opened for result 199 from the profile tab's "Rate new songs". */
public class RatingTest extends AppTestCase {

    private MainActivity main;
    private IntentForResult started;
    private RatingActivity rating;

    /**
     * Runs the main looper for the given time on its clock, one task at a time: while a song
     * plays the score badge pulses without end, so idle() (and waitFor) would never return.
     */
    private static void run(long millis) {
        long end = SystemClock.uptimeMillis() + millis;
        ShadowLooper looper = shadowOf(getMainLooper());
        while (SystemClock.uptimeMillis() < end) {
            if (!looper.isIdle()) {
                looper.runOneTask();
                continue;
            }
            long next = looper.getNextScheduledTaskTime().toMillis();
            SystemClock.setCurrentTimeMillis(next > SystemClock.uptimeMillis() && next < end ? next : end);
        }
    }

    /** waitFor for the rating screen: the clock moves 5 ms a turn while the network works. */
    private static void until(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            run(5);
        }
    }

    /** The user as the server holds it (score, badgeRatingNb, challengeEmail). */
    private JSONObject serverUser() {
        try {
            String answer = storedUser(context);
            return new JSONObject(answer.substring(answer.indexOf('{'), answer.lastIndexOf('}') + 1));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Starts the app signed in, waits for the profile tab to show the user, taps "Rate new songs"
     * and opens the screen started, its window shown as setup() does but without idle() (see run).
     */
    private void openFromProfile() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) main.findViewById(R.id.main_tabs)).getTabAt(1).select();
        SharedPreferences common = prefs("cc_common");
        // The user and the badge values (rating_goal is stored last) are in.
        waitFor(() -> text(main, R.id.user_name).equals("Tester")
                && common.getInt("rating_goal", 0) == 10);
        main.findViewById(R.id.rate_new_profile).performClick();
        do {
            started = shadowOf(main).getNextStartedActivityForResult();
        } while (!started.intent.getComponent().getClassName().equals(RatingActivity.class.getName()));
        assertEquals(199, started.requestCode);
        rating = Robolectric.buildActivity(RatingActivity.class, started.intent).create().start().postCreate(null).resume().get();
        rating.getWindow().getAttributes().type = WindowManager.LayoutParams.TYPE_BASE_APPLICATION;
        ReflectionHelpers.setField(rating, "mDecor", rating.getWindow().getDecorView());
        ReflectionHelpers.callInstanceMethod(rating, "makeVisible");
    }

    /** Waits for the song's track loaded (the clock then runs) and the screen revealed, then plays on. */
    private void listen(int songId, long millis) throws InterruptedException {
        until(() -> CCPlayer.getInstance().getCurrentSongId() == songId && CCPlayer.getInstance().getDuration() > 0
                && rating.findViewById(R.id.progress).getVisibility() == View.GONE);
        run(millis);
    }

    /** Touches the rating row over cell i, as a finger would. */
    private void touchCell(int i) {
        ViewGroup row = rating.findViewById(R.id.rating_linear_layout);
        View cell = row.getChildAt(i);
        long now = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, cell.getLeft() + cell.getWidth() / 2f, 10, 0));
        run(5);
    }

    /** Clicks the button and waits until the server has the rating: the user's score and badge count. */
    private void submitted(View button, int score, int badge) throws InterruptedException {
        button.performClick();
        until(() -> serverUser().optInt("score") == score && serverUser().optInt("badgeRatingNb") == badge);
    }

    @Test
    public void rateFromProfileTabEarnsTheBadge() throws Exception {
        String email = signIn();
        openFromProfile();
        listen(1, 0);
        assertEquals("Paper Skies", text(rating, R.id.song_name));
        assertEquals("Lina Moreau", text(rating, R.id.artist_name));
        int[] songs = {1, 2, 3, 4, 5, 6, 7, 8, 10, 11};
        for (int n = 1; n <= 10; n++) {
            listen(songs[n - 1], 7000);
            assertEquals(String.valueOf(n - 1), ((TickerView) rating.findViewById(R.id.tickerView)).getText());
            assertEquals("/10", text(rating, R.id.goalTextView));
            touchCell(2);
            assertTrue(((ViewGroup) rating.findViewById(R.id.rating_linear_layout)).getChildAt(2).isSelected());
            // 10 points a rating heard more than 5 s, and it counts toward the badge.
            submitted(rating.findViewById(R.id.rated_loop_button), 10 * n, n);
        }
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_mail) != null);
        AlertDialog badge = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(((TextView) badge.findViewById(R.id.dialog_body)).getText().toString().contains("10"));
        EditText mail = badge.findViewById(R.id.dialog_mail);
        assertEquals(email, mail.getText().toString());
        mail.setText("badge@zensalia.test");
        badge.findViewById(R.id.dialog_button).performClick();
        until(() -> serverUser().optString("challengeEmail").equals("badge@zensalia.test"));
        assertFalse(badge.isShowing());

        listen(12, 0);
        assertEquals(100, ApiManager.getInstance().getUser().getScore());
        assertEquals(View.VISIBLE, rating.findViewById(R.id.star_red).getVisibility());
        assertEquals(View.GONE, rating.findViewById(R.id.goalTextView).getVisibility());
        rating.onClickClose(null);
        assertTrue(rating.isFinishing());
        shadowOf(main).receiveResult(started.intent, shadowOf(rating).getResultCode(), null);
        until(() -> text(main, R.id.influence_number).equals(context.getString(R.string.challenge_succeed)));
    }

    @Test
    public void shortListensAndSkipsEarnNothing() throws Exception {
        signIn();
        openFromProfile();
        // The cells light one after another for 5.5 s; a rating then has 5 s of listening.
        listen(1, 5700);
        touchCell(4);
        submitted(rating.findViewById(R.id.rated_loop_button), 0, 0);
        // A skip without a touch sends no rating.
        listen(2, 9000);
        submitted(rating.findViewById(R.id.skip_button), 1, 0);
        listen(3, 0);
        assertEquals("0", ((TickerView) rating.findViewById(R.id.tickerView)).getText());
        // Only the skipped song's 8 s of listening count, here as on the server.
        assertEquals(1, ApiManager.getInstance().getUser().getScore());
        // A skip that can't reach the server ends on the connection alert, not on the spinner.
        run(5700);
        stopServer();
        rating.findViewById(R.id.skip_button).performClick();
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && context.getString(R.string.alert_internet_title).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
    }

    @Test
    public void listeningTimeCountsWhilePlayingAndToTheEnd() throws Exception {
        signIn();
        openFromProfile();
        listen(1, 6000);
        rating.findViewById(R.id.rating_pause_button).performClick();
        assertEquals(View.VISIBLE, rating.findViewById(R.id.rating_play_button).getVisibility());
        run(20000);
        // The score badge stops pulsing while paused.
        Animation pulse = rating.findViewById(R.id.score_container).getAnimation();
        assertTrue(pulse == null || pulse.hasEnded());
        rating.findViewById(R.id.rating_play_button).performClick();
        run(4000);
        touchCell(0);
        // 10 s heard: 10 points for the rating and 1 for 8 s.
        submitted(rating.findViewById(R.id.rated_loop_button), 11, 1);
        assertEquals(11, ApiManager.getInstance().getUser().getScore());
        // Played out, the whole track (24 s, from 4 s in) counts.
        listen(2, 25000);
        assertEquals(View.VISIBLE, rating.findViewById(R.id.rating_play_button).getVisibility());
        touchCell(1);
        submitted(rating.findViewById(R.id.rated_loop_button), 11 + 10 + 3, 2);
        until(() -> "2".equals(((TickerView) rating.findViewById(R.id.tickerView)).getText()));
    }

    @Test
    public void favoriteFromRatingScreen() throws Exception {
        signIn();
        openFromProfile();
        listen(1, 0);
        FavoritesDB favorites = new FavoritesDB(context);
        favorites.open();
        until(() -> rating.findViewById(R.id.fav_rating).getVisibility() == View.VISIBLE);
        rating.findViewById(R.id.fav_rating).performClick();
        assertEquals(context.getString(R.string.popup_add_favorites), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.popup_text)).getText().toString());
        until(() -> favorites.getSongWithSongId(1, context) != null && rating.findViewById(R.id.unfav_rating).hasOnClickListeners());
        rating.findViewById(R.id.unfav_rating).performClick();
        assertEquals(context.getString(R.string.popup_remove_favorites), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.popup_text)).getText().toString());
        until(() -> favorites.getSongWithSongId(1, context) == null && rating.findViewById(R.id.fav_rating).getVisibility() == View.VISIBLE);
        rating.findViewById(R.id.fav_rating).performClick();
        until(() -> favorites.getSongWithSongId(1, context) != null);
        rating.onClickClose(null);
        shadowOf(main).receiveResult(started.intent, shadowOf(rating).getResultCode(), null);
        until(() -> text(main, R.id.nb_fav).equals("1"));
    }

    /** The dialog the screen shows when its song can't be had; its OK goes back to the app. */
    private void assertDialogLeads(int title) {
        RatingActivity screen = Robolectric.buildActivity(RatingActivity.class).setup().get();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent next = nextStarted(screen);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void noSongAndNoConnectionDialogs() throws Exception {
        signIn();
        for (int id = 1; id <= 14; id++)
            request("PUT", "/api/rating?songId=" + id + "&rating=0&ratingTime=0", ApiManager.getInstance().getAccessToken(context));
        assertDialogLeads(R.string.no_rating_song_title);
        ShadowAlertDialog.reset();
        stopServer();
        assertDialogLeads(R.string.alert_internet_title);
    }
}
