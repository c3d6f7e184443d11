/*
 * Drives HomeActivity in the modern style on a landscape 960x540 TV configuration, using D-pad key
 * events and clicks. Each test checks where focus lands, which panel is visible and which screen
 * the next started intent names. @Before stores style 2 and removes userName and vip. launch()
 * builds the activity, leaves touch mode, waits for the category row and recommend cards, then
 * clicks the update offer's later button so the offer stops holding focus. The helpers find row
 * children by their type tag, send key down/up pairs, advance the main looper and take started
 * intents from the shadow application. close() destroys the activity and puts the shared server's
 * home switches back to (1, 0).
 */
package com.cyrano.tvlauncher;

import static com.cyrano.tvlauncher.AboutActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrano.tvlauncher.fragment.ModernHomeCategoryFragment;
import com.cyrano.tvlauncher.view.ExitDialogView;
import com.cyrano.tvlauncher.vod.LivePlayerActivity;
import com.cyrano.tvlauncher.vod.VodDetailsActivity;
import com.cyrano.tvlauncher.vod.VodTypeActivity;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import start.Start;
import stubserver.StubServer;

/**
 * The home screen with the modern style (2) stored, against the stand-in server: its category row
 * is the live category (sort 0), then 电影 MOVIE and the others; its /top list, by hits, starts
 * with 长河人家 (201) and 极速追踪 (103).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-tvdpi")
public class ModernHomeTest {

    /**
     * Static and shared across tests, so any switch a test changes must be restored in close().
     */
    private static StubServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("cyrano", 0);
    private ActivityController<HomeActivity> controller;
    private HomeActivity home;

    @BeforeClass
    public static void startServer() {
        server = StubServer.start();
    }

    @Before
    public void modernStyle() {
        // Removing userName and vip keeps a user name stored by a live-panel test from reaching
        // the next test.
        prefs.edit().putInt("Interface_Style", 2).remove("userName").remove("vip").commit();
    }

    @After
    public void close() {
        // The null check covers a test that fails before launch() has assigned a controller.
        if (controller != null) controller.pause().stop().destroy();
        // (1, 0) is the setting tests that never call setHomeSwitches rely on: focus shows a
        // modern page and a click stays on home.
        server.setHomeSwitches(1, 0);
    }

    /** Starts the launcher, off touch mode as a D-pad device is, and waits for the row and the recommend cards. */
    private void launch() throws Exception {
        controller = Robolectric.buildActivity(HomeActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        home = controller.get();
        // Leaves touch mode so focus requests and D-pad keys act as they do on a remote.
        Start.leaveTouchMode(home.getWindow().getDecorView());
        // More than two row children means the home tab, the live category and at least one more
        // category are present. The first card's title must also be non-empty, because the cards
        // fill in after loading.
        await(() -> row().getChildCount() > 2 && home.findViewById(R.id.iv_re_0) != null && title(R.id.iv_re_0).length() > 0);
        await(() -> home.findViewById(R.id.btn_update_later) != null);
        // Dismisses the update offer, which would otherwise keep focus on its own buttons.
        home.findViewById(R.id.btn_update_later).performClick();
    }

    private ViewGroup row() {
        return home.findViewById(R.id.ll_category_container);
    }

    /** The title under a recommend card's poster. */
    private String title(int posterId) {
        // Assumes the poster's parent card holds the title TextView as its second child.
        ViewGroup card = (ViewGroup) home.findViewById(posterId).getParent();
        return ((TextView) card.getChildAt(1)).getText().toString();
    }

    private int shown(int id) {
        return home.findViewById(id).getVisibility();
    }

    private View find(String typeEn) {
        for (int i = 0; i < row().getChildCount(); i++) {
            // Comparing with typeEn.equals tolerates children with no type tag, such as the home
            // tab. The method returns null when no child matches.
            if (typeEn.equals(row().getChildAt(i).getTag(R.id.tag_type_en))) return row().getChildAt(i);
        }
        return null;
    }

    private static void idle(long ms) {
        // Advances the paused main looper's clock by ms, running delayed tasks that fall due
        // within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void ok(View v) {
        // Asserting the focus request makes a failed focus visible; an unfocused card's first
        // click only focuses it and starts nothing.
        assertTrue(v.requestFocus());
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void key(int code) {
        View root = home.getWindow().getDecorView();
        // Both down and up go to the decor view, so a handler acting on either edge receives the
        // key. The idle that follows runs any work it posts.
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int focused() {
        return home.getCurrentFocus().getId();
    }

    private Intent started(Class<?> screen) {
        // getNextStartedActivity removes the intent it returns, so successive calls walk through
        // the started screens in order. A null intent compares as a null class name, so the
        // assertion fails with a message.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), intent == null ? null : intent.getComponent().getClassName());
        return intent;
    }

    /** Focuses the category, then waits past the switch debounce for its page. */
    private ModernHomeCategoryFragment page(String typeEn) throws InterruptedException {
        find(typeEn).requestFocus();
        // 300 ms of looper time passes before the page is polled for; the page counts only once
        // its fragment is visible and its recommend container has children.
        idle(300);
        await(() -> {
            Fragment f = home.getSupportFragmentManager().findFragmentByTag("modern_" + typeEn);
            return f instanceof ModernHomeCategoryFragment && f.isVisible() && f.getView() != null
                    && ((ViewGroup) f.getView().findViewById(R.id.fl_recommend_container)).getChildCount() > 0;
        });
        return (ModernHomeCategoryFragment) home.getSupportFragmentManager().findFragmentByTag("modern_" + typeEn);
    }

    @Test
    public void theHomeTabsRecommendPageShowsTheTopListAndOpensTheDetailPage() throws Exception {
        launch();
        home.findViewById(R.id.fl_nav_search).requestFocus();
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(R.id.tv_tab_home, focused());
        assertEquals("长河人家", title(R.id.iv_re_0));
        assertEquals("极速追踪", title(R.id.iv_re_1));
        // The poster found through the activity is the same view that recommendFragment holds, so
        // the home tab's cards belong to that fragment.
        assertEquals(home.findViewById(R.id.iv_re_0), home.recommendFragment.getView().findViewById(R.id.iv_re_0));

        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(R.id.iv_re_0, focused());
        home.findViewById(R.id.iv_re_1).requestFocus();
        ok(home.getCurrentFocus());
        // The intent carries the card's id under both videoId and VODID, plus its type, state and
        // a detail query built from the same id, 103.
        Intent details = started(VodDetailsActivity.class);
        assertEquals("103", details.getStringExtra("videoId"));
        assertEquals("103", details.getStringExtra("VODID"));
        assertEquals("MOVIE", details.getStringExtra("vodtype"));
        assertEquals("HD", details.getStringExtra("vodstate"));
        assertEquals("?ac=detail&ids=103", details.getStringExtra("nextlink"));

        // Up from the first row goes to the category last focused; Down comes back to the same card.
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(R.id.tv_tab_home, focused());
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(R.id.iv_re_1, focused());
        // A first click on an unfocused card only focuses it.
        home.findViewById(R.id.iv_re_0).performClick();
        assertEquals(R.id.iv_re_0, focused());
        // A null next intent shows the click started no screen.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void focusOnACategoryShowsItsModernPageAndAClickOpensItsScreenAsTheSwitchesSay() throws Exception {
        // With (1, 1), focus shows the category's modern page and a click opens VodTypeActivity.
        // With (1, 0) the page shows but the click stays. With (0, 0) no page is made and the
        // click opens the screen.
        server.setHomeSwitches(1, 1);
        launch();
        assertEquals("电影", ((TextView) find("MOVIE")).getText().toString());
        // Child 0 is the home tab container and child 1 the live category, which is sort 0.
        assertEquals(R.id.tab_home_container, row().getChildAt(0).getId());
        assertEquals("LIVE", row().getChildAt(1).getTag(R.id.tag_type_en));
        page("MOVIE");
        assertEquals(View.GONE, shown(R.id.main_scroll_view));
        assertEquals(View.VISIBLE, shown(R.id.fl_category_content_modern));
        // The wallpaper flag is true while a category page shows; it is false again after Back
        // leaves the page.
        assertTrue(home.isCategoryWallpaperShowing());
        ok(find("MOVIE"));
        Intent type = started(VodTypeActivity.class);
        assertEquals("MOVIE", type.getStringExtra("TYPE"));
        assertEquals("电影", type.getStringExtra("TYPENAME"));

        // Focus on the home tab brings the recommend page back.
        home.findViewById(R.id.tv_tab_home).requestFocus();
        assertEquals(View.VISIBLE, shown(R.id.main_scroll_view));
        assertEquals(View.GONE, shown(R.id.fl_category_content_modern));
    }

    @Test
    public void withTheJumpSwitchOffAClickStaysAndWithTheSectionOffItOpensTheScreen() throws Exception {
        launch();
        page("TVSHOW");
        ok(find("TVSHOW"));
        assertNull(shadowOf(app).getNextStartedActivity());
        // Destroyed here because the second launch() replaces controller, and close() destroys
        // only the last one.
        controller.pause().stop().destroy();

        server.setHomeSwitches(0, 0);
        launch();
        find("TVSHOW").requestFocus();
        idle(300);
        assertEquals(View.VISIBLE, shown(R.id.main_scroll_view));
        // Under (0, 0) no fragment is added under the tag modern_TVSHOW.
        assertNull(home.getSupportFragmentManager().findFragmentByTag("modern_TVSHOW"));
        ok(find("TVSHOW"));
        assertEquals("TVSHOW", started(VodTypeActivity.class).getStringExtra("TYPE"));
    }

    @Test
    public void theBottomRowWrapsRoundAndItsUserAndAboutButtonsOpenTheirScreens() throws Exception {
        launch();
        home.findViewById(R.id.home_user).requestFocus();
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        // Left from home_user lands on home_wallpaper, whose click opens AboutActivity.
        assertEquals(R.id.home_wallpaper, focused());
        ok(home.getCurrentFocus());
        started(AboutActivity.class);
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(R.id.home_user, focused());
        ok(home.getCurrentFocus());
        started(UserActivity.class);
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(R.id.home_play_set, focused());
    }

    @Test
    public void theLiveCategoryOpensTheLivePanelWhoseWindowGoesFullScreen() throws Exception {
        // Stored before launch; @Before removes it again for the next test.
        prefs.edit().putString("userName", "demo").commit();
        launch();
        find("LIVE").requestFocus();
        assertEquals(View.VISIBLE, shown(R.id.ll_live_content));
        assertEquals(View.GONE, shown(R.id.main_scroll_view));
        RecyclerView channels = home.findViewById(R.id.rv_channel_list);
        // The loaded panel focuses its channel; left goes to the groups, then to the window.
        await(() -> channels.hasFocus());
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(home.findViewById(R.id.rv_group_list).hasFocus());
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(R.id.fl_live_window, focused());
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        Intent player = started(LivePlayerActivity.class);
        assertEquals("新闻频道", player.getStringExtra("channel_name"));
        // Group index 0 means the player opens in the first channel group.
        assertEquals(0, player.getIntExtra("group_index", -1));
    }

    @Test
    public void upFromTheFirstChannelReturnsToTheLiveCategory() throws Exception {
        prefs.edit().putString("userName", "demo").commit();
        launch();
        View live = find("LIVE");
        live.requestFocus();
        RecyclerView channels = home.findViewById(R.id.rv_channel_list);
        await(() -> channels.hasFocus());
        // Up from the first channel leaves the live panel visible while focus returns to the LIVE
        // category.
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(live.isFocused());
        assertEquals(View.VISIBLE, shown(R.id.ll_live_content));
    }

    @Test
    public void backLeavesTheCategoryPageAndTheLivePanelStepByStepThenAsksBeforeExiting() throws Exception {
        launch();
        ModernHomeCategoryFragment page = page("MOVIE");
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        View first = home.getCurrentFocus();
        // isFocusInFirstRow confirms that Down entered the page's first row before a filter is
        // focused.
        assertTrue(page.isFocusInFirstRow());
        ((ViewGroup) page.getView().findViewById(R.id.ll_filter_container)).getChildAt(0).requestFocus();
        key(KeyEvent.KEYCODE_BACK);
        // The first Back from a filter only returns focus to the first-row view Down reached; the
        // page stays.
        assertEquals(first, home.getCurrentFocus());
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(View.VISIBLE, shown(R.id.main_scroll_view));
        assertEquals(R.id.tv_tab_home, focused());
        assertFalse(home.isCategoryWallpaperShowing());

        find("LIVE").requestFocus();
        // Back while the live panel shows hides it and moves focus to the home tab.
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, shown(R.id.ll_live_content));
        assertEquals(R.id.tv_tab_home, focused());

        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(R.id.iv_re_0, focused());
        key(KeyEvent.KEYCODE_BACK);
        // Back from a recommend card only moves focus to the home tab.
        assertEquals(R.id.tv_tab_home, focused());
        key(KeyEvent.KEYCODE_BACK);
        ViewGroup content = home.findViewById(android.R.id.content);
        // A Back on the home tab adds an ExitDialogView as the last child of the content view
        // instead of finishing the activity.
        assertTrue(content.getChildAt(content.getChildCount() - 1) instanceof ExitDialogView);
        assertFalse(home.isFinishing());
    }
}
