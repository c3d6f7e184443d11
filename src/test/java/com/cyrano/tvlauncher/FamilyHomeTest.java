/*
 * Runs HomeActivity as the launcher with Interface_Style 1 stored, at a 960x540 landscape TV size,
 * against a class-wide StubServer. It steers the screen with focus changes, clicks and key presses
 * sent through the decor view, as a D-pad remote would. launch() must come first in each test: it
 * waits for the category row and banner, dismisses the update offer and moves the main looper 600
 * ms on, so the first category click is not swallowed by the repeat guard. Results that arrive
 * from other threads are polled with await, while debounces and guards are passed by advancing
 * looper time with idle. close() destroys the activity and restores the server switches that some
 * tests change.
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

import com.cyrano.tvlauncher.fragment.HomeCategoryFragment;
import com.cyrano.tvlauncher.theme.FamilyThemeHandler;
import com.cyrano.tvlauncher.theme.ThemeHandlerFactory;
import com.cyrano.tvlauncher.utils.LiveWindowManager;
import com.cyrano.tvlauncher.utils.PrefKeys;
import com.cyrano.tvlauncher.utils.Rc4;
import com.cyrano.tvlauncher.view.ExitDialogView;
import com.cyrano.tvlauncher.vod.LivePlayerActivity;
import com.cyrano.tvlauncher.vod.VodDetailsActivity;
import com.cyrano.tvlauncher.vod.VodTypeActivity;
import com.cyrano.tvlauncher.vod.dao.VodDao;
import com.cyrano.tvlauncher.vod.db.Album;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
 * The home screen with the family style (1) stored, against the stand-in server: its category row
 * starts with the live category (sort 0), and its /top list, by hits, starts with 长河人家 (201)
 * and 极速追踪 (103, a VIP video).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-tvdpi")
public class FamilyHomeTest {

    private static StubServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("cyrano", 0);
    /**
     * Kept so that close() can pause, stop and destroy whichever activity the test launched.
     */
    private ActivityController<HomeActivity> controller;
    private HomeActivity home;

    @BeforeClass
    public static void startServer() {
        server = StubServer.start();
    }

    @Before
    public void familyStyle() {
        // Every test starts as a guest in the family style; removing userName and vip is what
        // makes the status label read "登录".
        prefs.edit().putInt("Interface_Style", 1).remove("userName").remove("vip").commit();
    }

    @After
    public void close() {
        // Restores the switch values the other tests rely on, since one test turns the first one
        // off.
        if (controller != null) controller.pause().stop().destroy();
        server.setHomeSwitches(1, 0);
    }

    /** Starts the launcher, off touch mode as a D-pad device is, and waits for the row and the slots. */
    private void launch() throws Exception {
        controller = Robolectric.buildActivity(HomeActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        home = controller.get();
        Start.leaveTouchMode(home.getWindow().getDecorView());
        // More than two children are needed because the live button and the home button come
        // before any server category.
        await(() -> row().getChildCount() > 2 && text(R.id.tv_banner_title).length() > 0);
        // The start offers the stand-in server's newer version; "later" closes the offer.
        await(() -> home.findViewById(R.id.btn_update_later) != null);
        home.findViewById(R.id.btn_update_later).performClick();
        // The category clicks' 600 ms repeat guard counts from the device's boot.
        idle(600);
    }

    private ViewGroup row() {
        return home.findViewById(R.id.ll_category_container);
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    private int shown(int id) {
        return home.findViewById(id).getVisibility();
    }

    /**
     * Matches the tag_type_en tag rather than the label text, and returns null when no child of
     * the row carries that tag.
     */
    private View find(String typeEn) {
        for (int i = 0; i < row().getChildCount(); i++) {
            if (typeEn.equals(row().getChildAt(i).getTag(R.id.tag_type_en))) return row().getChildAt(i);
        }
        return null;
    }

    private static void idle(long ms) {
        // Advances Robolectric's clock and runs every main-looper task due by then, which is how
        // debounces and repeat guards expire without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void ok(View v) {
        // Asserting that focus was taken keeps a click from landing on a view the D-pad could not
        // have reached.
        assertTrue(v.requestFocus());
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void key(int code) {
        View root = home.getWindow().getDecorView();
        // Both down and up go through the decor view, so the activity and the focused view see a
        // full key press before the looper runs what it posted.
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen started next, once it is (some clicks read the database on another thread first). */
    private Intent started(Class<?> screen) throws InterruptedException {
        // The start is only peeked at until it exists, then taken from the queue, so the next call
        // sees only later starts.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private HomeCategoryFragment page(String typeEn) throws InterruptedException {
        // A page counts as shown only when the fragment tagged with its type is visible and its
        // recommend container has children, meaning its data has been bound.
        await(() -> {
            Fragment f = home.getSupportFragmentManager().findFragmentByTag(typeEn);
            return f instanceof HomeCategoryFragment && f.isVisible() && f.getView() != null
                    && ((ViewGroup) f.getView().findViewById(R.id.fl_recommend_container)).getChildCount() > 0;
        });
        return (HomeCategoryFragment) home.getSupportFragmentManager().findFragmentByTag(typeEn);
    }

    @Test
    public void theRowHoldsTheLiveButtonThenItsOwnHomeButtonThenEachCategory() throws Exception {
        launch();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < row().getChildCount(); i++) names.add(((TextView) row().getChildAt(i)).getText().toString());
        // Live first, then home, then the five server categories in their server order.
        assertEquals(Arrays.asList("直播", "首页", "电影", "电视剧", "动漫", "综艺", "纪录片"), names);
        // The home button, at index 1, holds focus at start and the home content shows.
        assertTrue(row().getChildAt(1).isFocused());
        assertEquals(View.VISIBLE, shown(R.id.ll_home_content));
        assertEquals("登录", text(R.id.tv_user_status));
    }

    @Test
    public void focusOnACategoryShowsItsPageInlineAfterTheDebounce() throws Exception {
        launch();
        find("MOVIE").requestFocus();
        page("MOVIE");
        assertEquals(View.GONE, shown(R.id.ll_home_content));
        assertEquals(View.VISIBLE, shown(R.id.fl_category_content));
        // Passing quickly over a category loads only the one focus rests on.
        find("TVSHOW").requestFocus();
        find("CARTOON").requestFocus();
        find("VARIETY").requestFocus();
        idle(300);
        page("VARIETY");
        assertNull(home.getSupportFragmentManager().findFragmentByTag("CARTOON"));
    }

    @Test
    public void aClickOnAFocusedCategoryStaysOrOpensItsScreenAsTheJumpSwitchSays() throws Exception {
        launch();
        // With the jump switch unset, a click on the focused category keeps its page inline and
        // starts nothing.
        ok(find("MOVIE"));
        page("MOVIE");
        assertNull(shadowOf(app).getNextStartedActivity());
        prefs.edit().putInt("home_video_category_jump_enable", 1).commit();
        // A repeat within 600 ms is ignored.
        ok(find("MOVIE"));
        assertNull(shadowOf(app).getNextStartedActivity());
        idle(600);
        // After 600 ms the guard has passed, so with jump enabled the click opens the category
        // screen with its type and name.
        ok(find("MOVIE"));
        Intent type = started(VodTypeActivity.class);
        assertEquals("MOVIE", type.getStringExtra("TYPE"));
        assertEquals("电影", type.getStringExtra("TYPENAME"));
    }

    @Test
    public void withTheSectionOffFocusOnlyMarksACategoryAndAClickOpensIt() throws Exception {
        // With the first switch at 0, focus only selects the category and the home content stays;
        // a click then opens the category screen.
        server.setHomeSwitches(0, 0);
        launch();
        find("TVSHOW").requestFocus();
        idle(300);
        assertTrue(find("TVSHOW").isSelected());
        assertEquals(View.VISIBLE, shown(R.id.ll_home_content));
        assertNull(home.getSupportFragmentManager().findFragmentByTag("TVSHOW"));
        ok(find("TVSHOW"));
        assertEquals("TVSHOW", started(VodTypeActivity.class).getStringExtra("TYPE"));
    }

    @Test
    public void theNineSlotsShowTheTopListWithTheVipBadgeOfEachAndOpenTheDetailPage() throws Exception {
        launch();
        // The banner holds the top item 201 with no badge, while slot 2 holds 103 with its VIP
        // badge shown.
        assertEquals("长河人家", text(R.id.tv_banner_title));
        assertEquals("8.8", text(R.id.tv_banner_score));
        assertEquals("电视剧", text(R.id.tv_banner_type));
        assertEquals(View.GONE, shown(R.id.iv_banner_vip));
        assertEquals("极速追踪", text(R.id.tv_banner_item_title_2));
        assertEquals(View.VISIBLE, shown(R.id.iv_banner_item_vip_2));
        assertEquals("今晚唱什么", text(R.id.tv_row3_title_3));

        // Down from the row lands on the main banner, and right moves to slot 2, which holds 103.
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(R.id.fl_banner_main, home.getCurrentFocus().getId());
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        ok(home.getCurrentFocus());
        Intent details = started(VodDetailsActivity.class);
        // The detail intent carries the id twice, as videoId and VODID, along with the type, state
        // and a nextlink of "?ac=detail&ids=" followed by the id.
        assertEquals("103", details.getStringExtra("videoId"));
        assertEquals("103", details.getStringExtra("VODID"));
        assertEquals("MOVIE", details.getStringExtra("vodtype"));
        assertEquals("HD", details.getStringExtra("vodstate"));
        assertEquals("?ac=detail&ids=103", details.getStringExtra("nextlink"));
    }

    @Test
    public void theHistoryCardsFollowTheHistoryOnResumeAndOnCloudSync() throws Exception {
        launch();
        // An empty history shows the placeholder title, and clicking the card still opens the
        // history screen.
        await(() -> text(R.id.tv_history_latest_title).equals("暂无播放记录"));
        ok(home.findViewById(R.id.fl_history_latest));
        started(HistoryActivity.class);

        VodDao dao = new VodDao(app);
        // A row added to the database then shows after the sync broadcast, without any resume.
        dao.addAlbums(history("202", "雾港疑云", "TVSHOW", "更新至12集"), false);
        app.sendBroadcast(new Intent("com.cyrano.tvlauncher.CLOUD_SYNC_COMPLETE"));
        await(() -> text(R.id.tv_history_latest_title).equals("雾港疑云"));
        assertEquals("更新至12集", text(R.id.tv_history_latest_episode));
        ok(home.findViewById(R.id.fl_history_latest));
        Intent details = started(VodDetailsActivity.class);
        assertEquals("202", details.getStringExtra("VODID"));
        assertEquals("?ac=detail&ids=202", details.getStringExtra("nextlink"));
        // Only the latest-history card sets from_history, which the detail screen receives as
        // true.
        assertTrue(details.getBooleanExtra("from_history", false));
        ok(home.findViewById(R.id.fl_history_all));
        started(HistoryActivity.class);

        // An album with an empty state shows "已观看" as its episode line; this update comes from
        // pause and resume rather than a broadcast.
        dao.addAlbums(history("301", "小狐狸奇遇记", "CARTOON", ""), false);
        controller.pause().resume();
        await(() -> text(R.id.tv_history_latest_title).equals("小狐狸奇遇记"));
        assertEquals("已观看", text(R.id.tv_history_latest_episode));
    }

    /**
     * Builds a history album whose nextLink has the same "?ac=detail&ids=" form the server's
     * detail links use.
     */
    private static Album history(String id, String title, String type, String state) {
        Album album = new Album();
        album.setAlbumId(id);
        album.setAlbumTitle(title);
        album.setAlbumType(type);
        album.setAlbumState(state);
        album.setNextLink("?ac=detail&ids=" + id);
        album.setTypeId(2);
        return album;
    }

    @Test
    public void theLiveButtonOpensTheLivePanelWhoseWindowGoesFullScreen() throws Exception {
        // A signed-in account with a stored vip value, set before launch so the live panel opens
        // to it.
        prefs.edit().putString("userName", "demo").putString("vip", "999999999").commit();
        launch();
        View live = find("LIVE");
        live.requestFocus();
        // Focus alone swaps the home content for the live content; the click then marks the button
        // selected and loads the panel.
        assertEquals(View.VISIBLE, shown(R.id.ll_live_content));
        assertEquals(View.GONE, shown(R.id.ll_home_content));
        live.performClick();
        assertTrue(live.isSelected());
        // The cast assumes the factory returned the family handler for style 1, which owns the
        // live window.
        LiveWindowManager window = ((FamilyThemeHandler) ThemeHandlerFactory.getHandler(app)).getLiveWindowManager();
        await(() -> window.getChannelAdapter() != null && window.getChannelAdapter().getItemCount() > 0);

        // The loaded panel focuses its channel; left goes to the groups, then to the window.
        assertEquals(5, window.getFocusArea(home.getCurrentFocus()));
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(4, window.getFocusArea(home.getCurrentFocus()));
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(R.id.fl_live_window, home.getCurrentFocus().getId());
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        Intent player = started(LivePlayerActivity.class);
        assertEquals("新闻频道", player.getStringExtra("channel_name"));
        // Centre on the window opens the player on the first group's first channel; the -1 default
        // would show if the extra were missing.
        assertEquals(0, player.getIntExtra("group_index", -1));
    }

    @Test
    public void backLeavesTheCategoryPageStepByStepThenAsksBeforeExiting() throws Exception {
        launch();
        find("MOVIE").requestFocus();
        HomeCategoryFragment page = page("MOVIE");
        // Down from the category moves into the page's first row; that view is where the first
        // back must return.
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        View first = home.getCurrentFocus();
        assertTrue(page.isFocusInFirstRow());
        ((ViewGroup) page.getView().findViewById(R.id.ll_filter_container)).getChildAt(0).requestFocus();
        // Back first returns to the page's first item, then to home.
        key(KeyEvent.KEYCODE_BACK);
        // The first back brings focus back to that first item, and the page stays shown.
        assertEquals(first, home.getCurrentFocus());
        assertEquals(View.VISIBLE, shown(R.id.fl_category_content));
        key(KeyEvent.KEYCODE_BACK);
        // The second back restores the home content and focuses the home button.
        assertEquals(View.VISIBLE, shown(R.id.ll_home_content));
        assertEquals("HOME", home.getCurrentFocus().getTag(R.id.tag_type_en));

        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(R.id.fl_banner_main, home.getCurrentFocus().getId());
        // From the banner, back also returns first to the home button. Only back from the row adds
        // the ExitDialogView as the last child of the content, and the screen keeps running.
        key(KeyEvent.KEYCODE_BACK);
        assertEquals("HOME", home.getCurrentFocus().getTag(R.id.tag_type_en));
        key(KeyEvent.KEYCODE_BACK);
        ViewGroup content = home.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(content.getChildCount() - 1) instanceof ExitDialogView);
        assertFalse(home.isFinishing());
    }

    @Test
    public void withoutACategoryRowBackStillAsksBeforeExiting() throws Exception {
        // No server answers, so the row has no home button.
        prefs.edit().putString(PrefKeys.SERVER_URL, Rc4.encry_RC4_string("http://127.0.0.1:1", PrefKeys.RC4_KEY)).commit();
        // The stored server URL, written through Rc4.encry_RC4_string with PrefKeys.RC4_KEY, the
        // form the app reads it in, points to nothing that answers, so no categories load.
        controller = Robolectric.buildActivity(HomeActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        home = controller.get();
        // The wait is on the status label rather than the row, because the row never fills.
        await(() -> text(R.id.tv_user_status).equals("登录"));
        assertEquals(0, row().getChildCount());
        key(KeyEvent.KEYCODE_BACK);
        ViewGroup content = home.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(content.getChildCount() - 1) instanceof ExitDialogView);
    }
}
