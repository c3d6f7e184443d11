/*
 * Drives the modern theme settings screen through Robolectric and reads each result back from the
 * "cyrano" SharedPreferences file, so the tests check the stored int and not only the state of the
 * views. The first test clicks rows and switches and checks that each flag flips between 1 and 0
 * together with its switch and label. The second test opens the carousel duration dialog, picks an
 * entry, and checks the stored milliseconds, the label and that the dialog has closed.
 */
package com.cyrano.tvlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The modern theme's settings, saved under the names the home screen and background loader read. */
@RunWith(RobolectricTestRunner.class)
public class ModernThemeSettingsActivityTest {

    @Test
    public void rowsAndSwitchesToggleTheStoredFlags() {
        // setup() runs the activity through create, start and resume, so its rows are laid out and
        // clickable before anything is read.
        ModernThemeSettingsActivity activity = Robolectric.buildActivity(ModernThemeSettingsActivity.class).setup().get();
        SharedPreferences prefs = activity.getSharedPreferences("cyrano", 0);
        TextView status = activity.findViewById(R.id.tv_image_theme_color_status);
        assertEquals("已开启", status.getText().toString());

        // The image theme colour flag starts on, so one click on the row turns it off: the stored
        // value becomes 0, the switch is unchecked and the label changes.
        activity.findViewById(R.id.ll_image_theme_color).performClick();
        assertEquals(0, prefs.getInt("modern_theme_image_theme_color", -1));
        assertFalse(((Switch) activity.findViewById(R.id.switch_image_theme_color)).isChecked());
        assertEquals("已关闭", status.getText().toString());

        // The switch itself flips before its listener saves.
        activity.findViewById(R.id.switch_network_bg).performClick();
        // A click on the switch stores 0, and the next click on its row stores 1, so the row and
        // the switch toggle the same key.
        assertEquals(0, prefs.getInt("modern_theme_network_bg", -1));
        activity.findViewById(R.id.ll_network_bg).performClick();
        assertEquals(1, prefs.getInt("modern_theme_network_bg", -1));

        activity.findViewById(R.id.ll_poster_carousel).performClick();
        assertEquals(0, prefs.getInt("modern_theme_poster_carousel", -1));
    }

    @Test
    public void theDurationPickerStoresMilliseconds() {
        ModernThemeSettingsActivity activity = Robolectric.buildActivity(ModernThemeSettingsActivity.class).setup().get();
        activity.findViewById(R.id.ll_carousel_duration).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ListView list = dialog.findViewById(R.id.lv_list);
        // Position 2 is passed as both the position and the id. Picking it stores 15000 and shows
        // "15秒", and the dialog closes.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);

        assertEquals(15000, activity.getSharedPreferences("cyrano", 0).getInt("modern_theme_carousel_duration", 0));
        assertEquals("15秒", ((TextView) activity.findViewById(R.id.tv_carousel_duration)).getText().toString());
        assertFalse(dialog.isShowing());
    }
}
