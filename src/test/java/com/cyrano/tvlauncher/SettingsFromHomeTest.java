/*
 * Stores Interface_Style before HomeActivity is built, because the home screen reads it at
 * creation. The test then clicks each of three bottom-row buttons and checks that the intent
 * started names the matching settings screen. Each screen is built from that intent and sent Back
 * to confirm that it finishes.
 */
package com.cyrano.tvlauncher;

import static com.cyrano.tvlauncher.AboutActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The modern home screen's bottom row opens the settings screens, and Back leaves each of them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFromHomeTest {

    @Test
    public void theModernHomesBottomRowOpensEachSettingsScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("cyrano", 0).edit().putInt("Interface_Style", 2).commit();
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        // The buttons are clicked only after recommendFragment is set, which happens after setup
        // has returned.
        await(() -> home.recommendFragment != null);
        // buttons and screens are parallel arrays: the i-th button must start the i-th class.
        int[] buttons = {R.id.home_theme_setting, R.id.home_play_set, R.id.home_clear};
        Class<?>[] screens = {ThemeSettingActivity.class, PlaySettingActivity.class, ClearActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            // The first click focuses the button, as the D-pad does; OK on it then opens the screen.
            home.findViewById(buttons[i]).performClick();
            home.findViewById(buttons[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass of the loop sees
            // only the start caused by its own clicks.
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            Activity screen = Robolectric.buildActivity((Class<? extends Activity>) screens[i], started).setup().get();
            screen.onBackPressed();
            assertTrue(screen.isFinishing());
        }
        // Tears the home screen down at the end of the test.
        controller.pause().stop().destroy();
    }
}
