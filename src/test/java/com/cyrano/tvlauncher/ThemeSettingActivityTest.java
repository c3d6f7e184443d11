/*
 * Exercises ThemeSettingActivity with StubServer running. Picking a grid item and confirming its
 * dialog saves the home style, broadcasts THEME_CHANGED and restarts HomeActivity. A locked style
 * list shows a single entry and ignores clicks. The detail page style row cycles through names
 * that BackgroundThemeManager reports. Results are read from HomeTheme, from the broadcast and
 * started-activity queues of the shadow application, and from the "cyrano" preferences.
 */
package com.cyrano.tvlauncher;

import static com.cyrano.tvlauncher.AboutActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.GridView;
import android.widget.TextView;

import com.cyrano.tvlauncher.utils.BackgroundThemeManager;
import com.cyrano.tvlauncher.utils.HomeTheme;

import java.security.Permission;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** The theme settings, read back where the home screen and the background manager read them. */
@RunWith(RobolectricTestRunner.class)
public class ThemeSettingActivityTest {

    @BeforeClass
    public static void startServer() {
        // Starts StubServer once for the class, before any activity can fetch from it.
        StubServer.start();
    }

    private static ThemeSettingActivity open() {
        return Robolectric.buildActivity(ThemeSettingActivity.class).setup().get();
    }

    private static void clickTheme(ThemeSettingActivity activity, int position) {
        GridView grid = activity.findViewById(R.id.gv_theme_grid);
        // Clicks the theme grid item at the given position, passing the position as the id too.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
    }

    @Test
    public void aConfirmedStyleIsTheHomeScreensAfterTheRestart() {
        Application app = RuntimeEnvironment.getApplication();
        ThemeSettingActivity activity = open();
        // Grid position 1 opens a confirmation dialog instead of applying the style at once.
        clickTheme(activity, 1);
        // The screen restarts the app and ends the process with System.exit, which the test stops.
        SecurityManager before = System.getSecurityManager();
        // checkPermission allows every other check, including restoring the previous manager in
        // finally. checkExit turns the exit into an exception that carries the status.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // The exit status must be 0. The style, the broadcast and the restart are all recorded
            // before the exit, so they can still be checked afterwards.
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        } finally {
            System.setSecurityManager(before);
        }
        assertEquals(1, HomeTheme.getCurrentStyle(app));
        Intent changed = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.cyrano.tvlauncher.THEME_CHANGED", changed.getAction());
        assertEquals(1, changed.getIntExtra("style", -1));
        assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aLockedStyleShowsOnlyTheCurrentOneAndIgnoresClicks() throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("cyrano", 0);
        // Waits until the start-up answer is stored (app_name is present), because that answer
        // also writes Allow_changing_styles and would replace the lock written next.
        await(() -> prefs.contains("app_name"));
        prefs.edit().putInt("Allow_changing_styles", 0).putInt("Interface_Style", 2).commit();
        ThemeSettingActivity activity = open();
        GridView grid = activity.findViewById(R.id.gv_theme_grid);
        // With style changes turned off, the grid holds one entry. Clicking it shows no dialog and
        // leaves style 2 in place.
        assertEquals(1, grid.getAdapter().getCount());
        clickTheme(activity, 0);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(2, HomeTheme.getCurrentStyle(activity));
    }

    @Test
    public void theDetailStyleIsTheBackgroundManagersAndImmersiveIsRefused() {
        ThemeSettingActivity activity = open();
        BackgroundThemeManager manager = BackgroundThemeManager.getInstance(activity);
        // Before any change, the first name carries the current-style marker.
        assertEquals("现代风格 (当前)", manager.getDetailStyleNames(activity)[0]);
        TextView label = activity.findViewById(R.id.theme_setting_content_detail_style_text);

        // The first click moves the label to "简约" and stores it under detail_page_style, and the
        // marker drops from the first name.
        activity.findViewById(R.id.theme_setting_content_detail_style).performClick();
        assertEquals("简约", label.getText().toString());
        assertEquals("现代风格", manager.getDetailStyleNames(activity)[0]);
        assertEquals("简约", activity.getSharedPreferences("cyrano", 0).getString("detail_page_style", ""));

        // A second click returns to "现代风格", so the row cycles between two styles, even though the
        // manager still lists "沉浸式" second.
        activity.findViewById(R.id.theme_setting_content_detail_style).performClick();
        assertEquals("现代风格", label.getText().toString());
        assertEquals("沉浸式", manager.getDetailStyleNames(activity)[1]);
    }
}
