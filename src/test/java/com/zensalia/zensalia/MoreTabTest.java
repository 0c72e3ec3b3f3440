/*
 * Checks that the More tab's three streaming switches keep their state across a new MainActivity,
 * and that logging out finishes the activity, opens LoginActivity and clears the access token.
 */
package com.zensalia.zensalia;

import android.support.v4.view.ViewPager;
import android.widget.Switch;

import com.zensalia.zensalia.project.Network.ApiManager;
import com.zensalia.zensalia.project.activities.*;

import org.junit.Test;

import static org.junit.Assert.*;


/** The More tab's streaming switches (SongMenuTest shows the menu reading them), log out. */
public class MoreTabTest extends AppTestCase {

    private static boolean checked(MainActivity main, int id) {
        return ((Switch) main.findViewById(id)).isChecked();
    }

    @Test
    public void switchesAreKeptAndLogOutOpensLogin() throws Exception {
        signIn();
        MainActivity main = ProfileTest.startMain();
        ((ViewPager) main.findViewById(R.id.main_pager)).setCurrentItem(2);
        assertFalse(checked(main, R.id.deezer_switch) || checked(main, R.id.spotify_switch) || checked(main, R.id.applemusic_switch));
        main.findViewById(R.id.deezer_switch).performClick();
        main.findViewById(R.id.applemusic_switch).performClick();
        // Finishing and starting a fresh MainActivity shows that the switch states come from
        // storage and not from the old views.
        main.finish();

        main = ProfileTest.startMain();
        assertTrue(checked(main, R.id.deezer_switch));
        assertFalse(checked(main, R.id.spotify_switch));
        assertTrue(checked(main, R.id.applemusic_switch));

        while (nextStarted(main) != null) ;
        main.findViewById(R.id.logout_button).performClick();
        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        assertEquals("", ApiManager.getInstance().getAccessToken(context));
    }
}
