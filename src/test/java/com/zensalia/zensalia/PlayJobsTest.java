/*
 * Checks what the player reports to the API server: a played song climbing the server's charts,
 * the listening data logged under LISTENINGDATA when the player leaves a song, and the retry rule
 * of PostStatJob and PostListeningJob. Tests play rows through PlayerTest's helpers and move time
 * forward with idle. listening rebuilds a compact string from each logged JSON body for
 * comparison. The shared CCPlayer is stopped before each test, so no loaded song carries over.
 */
package com.zensalia.zensalia;

import android.support.v7.widget.RecyclerView;

import com.androidnetworking.error.ANError;
import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.RetryConstraint;
import com.zensalia.zensalia.project.Network.ApiManager;
import com.zensalia.zensalia.project.activities.MainActivity;
import com.zensalia.zensalia.project.interfaces.PlaylistSource;
import com.zensalia.zensalia.project.jobs.PostListeningJob;
import com.zensalia.zensalia.project.jobs.PostStatJob;
import com.zensalia.zensalia.project.models.Song;
import com.zensalia.zensalia.project.player.CCPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static com.zensalia.zensalia.PlayerTest.click;
import static com.zensalia.zensalia.PlayerTest.idle;
import static com.zensalia.zensalia.PlayerTest.loaded;
import static com.zensalia.zensalia.PlayerTest.startSignedIn;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The player's reports to the API server (PostStatJob "play", PostListeningJob) and their retry rule. */
public class PlayJobsTest extends AppTestCase {

    private static final int ENDED_SONG = 9;

    @Before
    public void nothingLoaded() {
        CCPlayer.getInstance().stop(context);
    }

    private List<Integer> serverCharts() {
        List<Integer> ids = new ArrayList<>();
        try {
            // request returns the status and a space before the body, as the "200 " checks
            // elsewhere show, and substring(4) drops that prefix before parsing.
            JSONArray songs = new JSONArray(request("GET", "/api/charts", ApiManager.getInstance().getAccessToken(context)).substring(4));
            for (int i = 0; i < songs.length(); i++)
                ids.add(songs.getJSONObject(i).getInt("Id"));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return ids;
    }

    @Test
    public void aPlayedSongClimbsTheCharts() throws Exception {
        MainActivity main = startSignedIn(this);
        List<Song> charts = main.getPlaylistsAdapter().getItemAt(1);
        // Song 9 has ended, so nobody plays or rates it: a song behind it was never played or rated.
        int last = charts.size() - 1;
        int song = charts.get(last).getId();
        List<Integer> before = serverCharts();
        // The chosen song is the last row of the charts and must start out ranked after song 9.
        assertTrue("a never played song ranks after song 9", before.indexOf(song) > before.indexOf(ENDED_SONG));

        main.showPlaylist(PlaylistSource.CHARTS);
        idle(100);
        row((RecyclerView) main.findViewById(R.id.charts_rview), last).performClick();
        loaded();
        // Each poll fetches the charts twice, and the wait ends once the played song ranks above
        // song 9.
        waitFor(() -> serverCharts().indexOf(song) < serverCharts().indexOf(ENDED_SONG));
    }

    @Test
    public void listeningDataOfTheSongLeftReachesTheServer() throws Exception {
        MainActivity main = startSignedIn(this);
        main.showPlaylist(PlaylistSource.PLAYLIST);
        idle(100);
        row((RecyclerView) main.findViewById(R.id.charts_rview), 0).performClick();
        int song = loaded();
        idle(3500);
        click(main, R.id.player_bar_pause);
        idle(5000);
        click(main, R.id.player_bar_play);
        idle(4000);
        click(main, R.id.player_bar_prev); // first of the list: starts again
        idle(1500);
        click(main, R.id.player_bar_next);

        // Positions are whole seconds. Pausing at 3.5 s gives pause[3]. The 5 s pause adds no
        // progress, so resuming gives resumed[3]. Four seconds later, at 7.5 s, prev gives
        // restart[7]. Then 1.5 s into the restarted song, next gives skip[1].
        String expected = song + " pause[3] resumed[3] restart[7] skip[1] fav[] unfav[]";
        waitFor(() -> ShadowLog.getLogsForTag("LISTENINGDATA").stream().anyMatch(log -> expected.equals(listening(log.msg))));
        // A DONE log carrying code=200 shows that the request reached the server.
        waitFor(() -> ShadowLog.getLogsForTag("LISTENINGDATA").stream().anyMatch(log -> log.msg.startsWith("DONE") && log.msg.contains("code=200")));
    }

    @Test
    public void listeningDataOfAStoppedSongIsSentForItAlone() throws Exception {
        MainActivity main = startSignedIn(this);
        main.showPlaylist(PlaylistSource.PLAYLIST);
        idle(100);
        row((RecyclerView) main.findViewById(R.id.charts_rview), 0).performClick();
        int stopped = loaded();
        idle(3500);
        click(main, R.id.player_bar_pause);
        main.onBackPressed();
        click(main, R.id.preferences); // the player stops before the tags open
        main.showPlaylist(PlaylistSource.PLAYLIST);
        idle(100);
        row((RecyclerView) main.findViewById(R.id.charts_rview), 1).performClick();
        int next = loaded();
        idle(1500);
        click(main, R.id.player_bar_next);

        // The two songs get separate bodies: the stopped song holds only its pause, and the next
        // song only its skip.
        for (String expected : new String[] {stopped + " pause[3] resumed[] restart[] skip[] fav[] unfav[]",
                next + " pause[] resumed[] restart[] skip[1] fav[] unfav[]"})
            waitFor(() -> ShadowLog.getLogsForTag("LISTENINGDATA").stream().anyMatch(log -> expected.equals(listening(log.msg))));
    }

    /** The song and the lists of the body postListeningData sent (it logs it). */
    private static String listening(String sent) {
        try {
            JSONObject body = new JSONObject(sent), data = body.getJSONObject("listening_data");
            // " more" marks a body with other than six keys, so an extra or missing field breaks
            // the match.
            String out = body.getInt("song_id") + (data.length() == 6 ? "" : " more");
            for (String key : new String[] {"pause", "resumed", "restart", "skip", "fav", "unfav"})
                out += " " + key + data.getJSONArray(key);
            return out;
        } catch (Exception e) {
            // Log lines that are not this JSON give null, which never equals an expected string.
            return null;
        }
    }

    @Test
    public void clientErrorsCancelTheJobsOtherFailuresRetry() throws Exception {
        for (Job job : new Job[] {new PostStatJob("play", "1"), new PostListeningJob(1, new HashMap<>())}) {
            // shouldReRunOnThrowable is protected in the job queue's Job, so reflection calls it
            // with a run count of 1 and a maximum of 20.
            Method rule = job.getClass().getDeclaredMethod("shouldReRunOnThrowable", Throwable.class, int.class, int.class);
            rule.setAccessible(true);
            // The 4xx codes 400, 404 and 499 must cancel the job, while 0, 399, 500 and an
            // IOException must retry. assertSame works because CANCEL and RETRY are shared
            // constants.
            for (int code : new int[] {400, 404, 499})
                assertSame(job + " " + code, RetryConstraint.CANCEL, rule.invoke(job, error(code), 1, 20));
            for (int code : new int[] {0, 399, 500})
                assertSame(job + " " + code, RetryConstraint.RETRY, rule.invoke(job, error(code), 1, 20));
            assertSame(RetryConstraint.RETRY, rule.invoke(job, new IOException("reset"), 1, 20));
        }
    }

    private static ANError error(int code) {
        // The error carries only a message and a code, and the code is all the retry rule is given
        // to decide on.
        ANError error = new ANError("answer " + code);
        error.setErrorCode(code);
        return error;
    }
}
