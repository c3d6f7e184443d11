/*
 * Opens the background theme screen and checks that the "home_ui_2" page starts on R.drawable.bg.
 * It then clicks the third aurora tile and uses the BackgroundThemeManager singleton to check that
 * both "home_ui_2" and "vod_detail" now resolve to the same aurora drawable. It also checks that
 * the label and the manager both name theme 8 and that the back row finishes the screen.
 */
package com.cyrano.tvlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;
import android.widget.TextView;

import com.cyrano.tvlauncher.utils.BackgroundThemeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackgroundThemeActivityTest {

    @Test
    public void aThemeChosenForAllPagesIsEachPagesBackgroundAndBackLeaves() {
        BackgroundThemeActivity activity = Robolectric.buildActivity(BackgroundThemeActivity.class).setup().get();
        BackgroundThemeManager manager = BackgroundThemeManager.getInstance(activity);
        assertEquals(R.drawable.bg, manager.getPageBackgroundResource("home_ui_2"));

        GridView aurora = activity.findViewById(R.id.gv_aurora_themes);
        // Position 2 of the aurora grid is overall theme index 8, which resolves to
        // bg_gradient_aurora_3; a choice made here applies to every page, not just the one asked
        // about.
        aurora.performItemClick(aurora.getAdapter().getView(2, null, aurora), 2, 2);
        assertEquals(R.drawable.bg_gradient_aurora_3, manager.getPageBackgroundResource("home_ui_2"));
        assertEquals(R.drawable.bg_gradient_aurora_3, manager.getPageBackgroundResource("vod_detail"));
        assertEquals(manager.getThemeName(activity, 8), ((TextView) activity.findViewById(R.id.tv_current_theme)).getText().toString());
        assertEquals(manager.getThemeName(activity, 8), manager.getCurrentThemeName(activity));

        activity.findViewById(R.id.ll_back).performClick();
        assertTrue(activity.isFinishing());
    }
}
