/*
 * Checks that HomeActivity, set up under Robolectric against a StubServer that is started once for
 * the class, shows an update offer and keeps focus on its update-now button. It also checks that
 * the later button is hidden when the server is told to compel the update. Every test goes through
 * start(), which builds the activity and waits for the version label. close() resets the compel
 * flag, dismisses the UpdateManager dialog and tears the activity down, so the next test begins
 * without a leftover offer.
 */
package com.cyrano.tvlauncher;

import static com.cyrano.tvlauncher.AboutActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrano.tvlauncher.utils.UpdateManager;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/** The home screen's start offers the newer version that the stand-in server has (9.96; the app is 9.95). */
@RunWith(RobolectricTestRunner.class)
public class HomeUpdateOfferTest {

    /**
     * Static and set up once in startServer, so every test shares the same server and its
     * settings.
     */
    private static StubServer server;
    private ActivityController<HomeActivity> controller;

    @BeforeClass
    public static void startServer() {
        server = StubServer.start();
    }

    @After
    public void close() {
        // The server is shared, so a compel value of 1 left by aCompelledUpdateCannotBePutOff
        // would otherwise reach the tests that run after it.
        server.setCompel(0);
        // UpdateManager is reached through getInstance, so its dialog is not tied to this activity
        // and is dismissed here explicitly.
        UpdateManager.getInstance().dismissDialog();
        controller.pause().stop().destroy();
    }

    private HomeActivity start() throws Exception {
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        // The label exists only once the update check has answered, so the test polls for it
        // instead of looking right after setup.
        await(() -> home.findViewById(R.id.tv_new_version_label) != null);
        assertEquals("V9.96", ((TextView) home.findViewById(R.id.tv_new_version_label)).getText().toString());
        return home;
    }

    @Test
    public void theServersNewerVersionIsOfferedAtStart() throws Exception {
        HomeActivity home = start();
        assertEquals(View.VISIBLE, home.findViewById(R.id.btn_update_later).getVisibility());
        // The home screen set up after the offer came leaves the offer its focus.
        await(() -> ((ViewGroup) home.findViewById(R.id.ll_category_container)).getChildCount() > 1);
        // Focus is read only after the category row has more than one child, so this shows the
        // later home setup left the offer's button focused.
        assertEquals(R.id.btn_update_now, home.getCurrentFocus().getId());
    }

    @Test
    public void theOfferKeepsItsFocusOverTheFamilyHomesOwnDefaultFocus() throws Exception {
        // Stores style 1 before the activity is built; commit writes synchronously, so setup
        // already reads the value.
        RuntimeEnvironment.getApplication().getSharedPreferences("cyrano", 0).edit().putInt("Interface_Style", 1).commit();
        HomeActivity home = start();
        await(() -> ((ViewGroup) home.findViewById(R.id.ll_category_container)).getChildCount() > 1);
        // Drains tasks posted to the main looper, so any default-focus request the style-1 home
        // posts has run before focus is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.btn_update_now, home.getCurrentFocus().getId());
    }

    @Test
    public void aCompelledUpdateCannotBePutOff() throws Exception {
        // Set before start() so the check made during setup already sees the compelled flag.
        server.setCompel(1);
        HomeActivity home = start();
        assertEquals(View.GONE, home.findViewById(R.id.btn_update_later).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.tv_force_update_tip).getVisibility());
    }
}
