/*
 * Exercises the home screen started from the launcher intent against a class-wide StubServer: its
 * nav buttons and their login and VIP gates, the featured video and poster carousel, category
 * pages built by ColorfulHomeCategoryFragment, the back and exit sequence, chosen backgrounds,
 * voice intents and the switch to the family or modern handler. Several tests drive the main
 * looper task by task (step, idleFor, ShadowSystemClock) to catch pages part-way through building.
 * Others plant pages in CategoryDataCache or age its entries through its private CACHE map by
 * reflection. Each test starts as a guest, and close() destroys the activity and restores the
 * server switches, the renamed topic and the category cache, so no test leaks into the next.
 */
package com.cyrano.tvlauncher;

import static com.cyrano.tvlauncher.AboutActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cyrano.tvlauncher.application.MyVolley;
import com.cyrano.tvlauncher.domain.HomeCategoryResponse;
import com.cyrano.tvlauncher.fragment.ColorfulHomeCategoryFragment;
import com.cyrano.tvlauncher.theme.ThemeHandlerFactory;
import com.cyrano.tvlauncher.utils.BackgroundThemeManager;
import com.cyrano.tvlauncher.utils.CategoryDataCache;
import com.cyrano.tvlauncher.utils.LiveWindowTest;
import com.cyrano.tvlauncher.view.ExitDialogView;
import com.cyrano.tvlauncher.vod.LivePlayerActivity;
import com.cyrano.tvlauncher.vod.RankActivity;
import com.cyrano.tvlauncher.vod.SearchActivity;
import com.cyrano.tvlauncher.vod.VodDetailsActivity;
import com.cyrano.tvlauncher.vod.VodTypeActivity;
import com.cyrano.tvlauncher.vod.dao.VodDao;
import com.cyrano.tvlauncher.vod.voice.VoiceCommandHelper;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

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
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import start.Start;
import stubserver.StubServer;

/**
 * The colourful home screen, started as the launcher, against the stand-in server: its data file
 * has five categories (电影 MOVIE first) and twelve videos, the most watched being 长河人家 (id 201).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-tvdpi")
public class HomeActivityTest {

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
    public void guest() {
        prefs.edit().remove("userName").remove("vip").commit();
    }

    @After
    public void close() {
        if (controller != null) controller.pause().stop().destroy();
        server.setHomeSwitches(1, 0);
        server.renameTopic("1", "热播推荐");
        // CategoryDataCache is static, so clearing it stops pages planted or cached by one test
        // from showing in the next.
        CategoryDataCache.clear();
    }

    /** Starts the package's MAIN/LAUNCHER activity as Android does, and waits for its categories and featured video. */
    private void launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Resolving MAIN/LAUNCHER through the package manager checks that the manifest declares
        // HomeActivity as the launcher.
        ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
        assertEquals(HomeActivity.class.getName(), info.activityInfo.name);
        controller = Robolectric.buildActivity(HomeActivity.class, main).setup();
        home = controller.get();
        // A D-pad device is not in touch mode, so that buttons take focus.
        Start.leaveTouchMode(home.getWindow().getDecorView());
        ViewGroup row = home.findViewById(R.id.ll_category_container);
        await(() -> row.getChildCount() > 1 && text(R.id.tv_featured_title).length() > 0);
        // The start offers the stand-in server's newer version; "later" closes the offer.
        await(() -> home.findViewById(R.id.btn_update_later) != null);
        home.findViewById(R.id.btn_update_later).performClick();
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    private View category(String typeEn) {
        ViewGroup row = home.findViewById(R.id.ll_category_container);
        for (int i = 0; i < row.getChildCount(); i++) {
            if (typeEn.equals(row.getChildAt(i).getTag(R.id.tag_type_en))) return row.getChildAt(i);
        }
        return null;
    }

    /** Focuses the view, as the D-pad does, then clicks it as OK does. */
    private void ok(View v) {
        assertTrue(v.requestFocus());
        v.performClick();
        // Idling runs posted work, such as activity starts and toasts, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void ok(int id) {
        ok(home.findViewById(id));
    }

    private void key(int code) {
        View root = home.getWindow().getDecorView();
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent started(Class<?> screen) {
        // Unlike FamilyHomeTest's version this does not wait, so the start must already be
        // recorded. A missing intent fails the assertion with null instead of throwing.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), intent == null ? null : intent.getComponent().getClassName());
        return intent;
    }

    private static String toast() {
        // Assumes a toast has been shown; its child 1 is the label.
        ViewGroup box = (ViewGroup) ShadowToast.getLatestToast().getView();
        return ((TextView) box.getChildAt(1)).getText().toString();
    }

    private ColorfulHomeCategoryFragment page(String typeEn) throws InterruptedException {
        await(() -> {
            Fragment f = home.getSupportFragmentManager().findFragmentByTag(typeEn);
            return f instanceof ColorfulHomeCategoryFragment && f.isVisible() && f.getView() != null
                    && ((ViewGroup) f.getView().findViewById(R.id.fl_recommend_container)).getChildCount() > 0;
        });
        return (ColorfulHomeCategoryFragment) home.getSupportFragmentManager().findFragmentByTag(typeEn);
    }

    @Test
    public void navButtonsOpenTheirScreensInTheConfiguredOrder() throws Exception {
        // Turning live and rank on puts all five buttons in the nav; the loop skips child 0 and
        // checks the order from child 1.
        prefs.edit().putInt("colorful_nav_show_live", 1).putInt("colorful_nav_show_rank", 1).commit();
        launch();
        ViewGroup nav = home.findViewById(R.id.ll_nav_left);
        int[] order = {R.id.fl_nav_search, R.id.fl_nav_live, R.id.fl_nav_history, R.id.fl_nav_rank, R.id.fl_nav_user};
        for (int i = 0; i < order.length; i++) assertEquals(order[i], nav.getChildAt(i + 1).getId());
        assertEquals("登录", text(R.id.tv_user_status));

        // As a guest, search shows the login prompt toast and opens the user screen instead.
        ok(R.id.fl_nav_search);
        assertEquals("请先登录账号", toast());
        started(UserActivity.class);

        // vip holds unix seconds one hour ahead (currentTimeMillis / 1000 + 3600), making the user
        // a current VIP; updateUserStatus re-reads it without a restart.
        prefs.edit().putString("userName", "demo").putString("vip", String.valueOf(System.currentTimeMillis() / 1000 + 3600)).commit();
        home.updateUserStatus();
        assertEquals("我的", text(R.id.tv_user_status));
        ok(R.id.fl_nav_search);
        assertEquals("ALL", started(SearchActivity.class).getStringExtra("TYPE"));
        ok(R.id.fl_nav_history);
        started(HistoryActivity.class);
        ok(R.id.fl_nav_rank);
        started(RankActivity.class);
        ok(R.id.fl_nav_live);
        started(LivePlayerActivity.class);
        ok(R.id.fl_nav_user);
        started(UserActivity.class);
        // A signed-in VIP's user button shows the channel_top_login_f icon.
        assertEquals(R.drawable.channel_top_login_f, shadowOf(((ImageView) home.findViewById(R.id.iv_nav_user_icon)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void withoutVipLiveAndUserLeadToTheVipPage() throws Exception {
        // Signed in with vip "0", live and user both lead to the VIP page, and the user icon
        // switches to the VIP one.
        prefs.edit().putInt("colorful_nav_show_live", 1).putString("userName", "demo").putString("vip", "0").commit();
        launch();
        assertEquals("开通会员", text(R.id.tv_user_status));
        ok(R.id.fl_nav_live);
        assertEquals("请先开通VIP会员", toast());
        started(EmpowerActivity.class);
        ok(R.id.fl_nav_user);
        started(EmpowerActivity.class);
        assertEquals(R.drawable.channel_top_bar_vip_s, shadowOf(((ImageView) home.findViewById(R.id.iv_nav_user_icon)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void featuredVideoAndPostersComeFromTheServerAndTheirButtonsAct() throws Exception {
        launch();
        assertEquals("长河人家", text(R.id.tv_featured_title));
        assertEquals("8.8分", text(R.id.tv_featured_score));
        ViewGroup posters = home.findViewById(R.id.ll_poster_section);
        // Six posters come from the server's list, the first of them featured.
        assertEquals(6, posters.getChildCount());
        String third = ((TextView) posters.getChildAt(2).findViewById(R.id.tv_title)).getText().toString();

        // Both the play button and the info block open the details of 201.
        ok(R.id.fl_play_button);
        Intent details = started(VodDetailsActivity.class);
        assertEquals("201", details.getStringExtra("VODID"));
        assertEquals("?ac=detail&ids=201", details.getStringExtra("nextlink"));
        ok(R.id.ll_info_container);
        assertEquals("201", started(VodDetailsActivity.class).getStringExtra("videoId"));

        // The favourite is a database row for 201, checked with queryZJById(…, 0);
        // toggleFavoriteCurrent removes it again.
        ok(R.id.fl_favorite_button);
        assertEquals("收藏成功", toast());
        assertEquals("已收藏", text(R.id.tv_favorite_text));
        assertTrue(new VodDao(app).queryZJById("201", 0));
        home.toggleFavoriteCurrent();
        assertEquals("已取消收藏", toast());
        assertFalse(new VodDao(app).queryZJById("201", 0));

        // Clicking poster 2 both makes it the featured video and opens its details.
        ok(posters.getChildAt(2));
        assertEquals(third, text(R.id.tv_featured_title));
        started(VodDetailsActivity.class);
        // The carousel moves on while focus is off the posters.
        ok(R.id.fl_play_button);
        // Discards the play button's start so later checks see only new ones.
        shadowOf(app).getNextStartedActivity();
        // With focus on the play button, 8000 ms of looper time moves the featured video from
        // poster 2 to poster 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(8000));
        assertEquals(((TextView) posters.getChildAt(3).findViewById(R.id.tv_title)).getText().toString(), text(R.id.tv_featured_title));
    }

    @Test
    public void focusingACategoryShowsItsPageAndItsCardsOpenTheirScreens() throws Exception {
        launch();
        assertEquals("电影", ((TextView) category("MOVIE")).getText().toString());
        category("MOVIE").requestFocus();
        ColorfulHomeCategoryFragment page = page("MOVIE");
        assertEquals(View.GONE, home.findViewById(R.id.rl_content_area).getVisibility());
        // The category wallpaper appears after the page does, so it is polled.
        await(() -> home.isCategoryWallpaperShowing());

        // With the jump switch unset, a click keeps the page; once it is set, a click opens the
        // category screen.
        ok(category("MOVIE"));
        assertNull(shadowOf(app).getNextStartedActivity());
        prefs.edit().putInt("home_video_category_jump_enable", 1).commit();
        ok(category("MOVIE"));
        Intent type = started(VodTypeActivity.class);
        assertEquals("MOVIE", type.getStringExtra("TYPE"));
        assertEquals("电影", type.getStringExtra("TYPENAME"));

        ViewGroup filters = page.getView().findViewById(R.id.ll_filter_container);
        // The first filter chip opens the category screen with its class "科幻" and the category's
        // name.
        ok(filters.getChildAt(0));
        Intent filter = started(VodTypeActivity.class);
        assertEquals("科幻", filter.getStringExtra("filter_class"));
        assertEquals("电影", filter.getStringExtra("TYPENAME"));
        // Goes from the recommend container to its first row, that row's first group and that
        // group's first card; the chain follows the fragment's nesting, so a layout change breaks
        // it.
        View card = ((ViewGroup) ((ViewGroup) ((ViewGroup) page.getView().findViewById(R.id.fl_recommend_container)).getChildAt(0)).getChildAt(0)).getChildAt(0);
        ok(card);
        Intent details = started(VodDetailsActivity.class);
        assertEquals("MOVIE", details.getStringExtra("vodtype"));
        assertTrue(details.getStringExtra("nextlink").startsWith("?ac=detail&ids="));
        ok(page.getView().findViewById(R.id.btn_search_more));
        started(SearchActivity.class);
    }

    /**
     * Swaps in the given topics and rebuilds a HomeCategoryResponse through Gson, so a planted
     * page keeps every other field of the page it was copied from.
     */
    private static HomeCategoryResponse response(JsonObject page, JsonElement... topics) {
        JsonArray list = new JsonArray();
        for (JsonElement topic : topics) list.add(topic);
        page.add("topics", list);
        return new Gson().fromJson(page, HomeCategoryResponse.class);
    }

    /** Focuses the category as the D-pad does, once the switch debouncer's 300 ms have passed. */
    private void focus(String typeEn) throws InterruptedException {
        // Sleeping the thread rather than idling the looper leaves queued main-thread tasks unrun,
        // which the tests that step task by task depend on.
        Thread.sleep(350);
        category(typeEn).requestFocus();
    }

    /** Focuses the category and returns its page's topics once the page shows. */
    private ViewGroup switchTo(String typeEn) throws InterruptedException {
        focus(typeEn);
        return page(typeEn).getView().findViewById(R.id.ll_topics_container);
    }

    private static int gridRows(View topicSection) {
        // Child 1 of a topic section is its grid, whose child count is the number of rows built so
        // far.
        return ((ViewGroup) ((ViewGroup) topicSection).getChildAt(1)).getChildCount();
    }

    /** Runs the main thread's tasks one at a time, in time order, until the condition holds. */
    private static void step(BooleanSupplier done) {
        // Runs at most 100 tasks; each runOneTask moves the clock to the next task, so a page can
        // be caught between the rows it builds.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(done.getAsBoolean());
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Pages as the prefetcher leaves them: a grid of four posters builds its second row 24 ms after the first. */
    @Test
    public void aPageLeftWhileItsTopicsBuildFinishesThemAndAFinishedOneStaysAsItIs() throws Exception {
        launch();
        switchTo("MOVIE");
        // A Gson round trip of the cached MOVIE page gives JSON that can be edited into the
        // planted pages.
        JsonObject movie = new Gson().toJsonTree(CategoryDataCache.get("MOVIE")).getAsJsonObject();
        movie.getAsJsonArray("data").remove(2);
        JsonArray topics = movie.getAsJsonArray("topics");
        JsonObject grid = topics.get(1).getAsJsonObject();
        // Duplicating the grid's first video gives the four posters the javadoc describes, so the
        // grid needs a second row.
        grid.getAsJsonArray("videos").add(grid.getAsJsonArray("videos").get(0));
        // CARTOON gets only the grid; VARIETY gets the first short topic and then the grid.
        CategoryDataCache.put("CARTOON", response(movie.deepCopy(), grid));
        CategoryDataCache.put("VARIETY", response(movie.deepCopy(), topics.get(0), grid));

        // CARTOON has 100 ms to build fully; its first child is kept so the later check can show
        // it was not rebuilt.
        ViewGroup cartoon = switchTo("CARTOON");
        idleFor(100);
        View built = cartoon.getChildAt(0);
        assertEquals(2, gridRows(built));

        // The short list above the grid is done before the user leaves; the grid's second row is not.
        ViewGroup variety = switchTo("VARIETY");
        // Stepping stops as soon as both topics are attached, and leaving right away leaves the
        // grid at one row.
        step(() -> variety.getChildCount() == 2);
        leave(home.getSupportFragmentManager().findFragmentByTag("VARIETY"), "MOVIE");
        assertEquals(1, gridRows(variety.getChildAt(1)));
        idleFor(100);
        // Showing VARIETY again completes the grid to two rows rather than starting over.
        switchTo("VARIETY");
        idleFor(100);
        assertEquals(2, gridRows(variety.getChildAt(1)));

        switchTo("CARTOON");
        idleFor(100);
        // assertSame shows that a finished page shown again keeps the very views it built.
        assertSame(built, cartoon.getChildAt(0));
    }

    /** Two minutes on: the page's cached data is stale, and Volley's five-minute copy of the answer is gone too. */
    private static void twoMinutesLater(String typeEn) throws Exception {
        // Reaches the private static CACHE map and its entry's insertTime by reflection.
        // Backdating by 121,000 ms, two minutes and one second, makes the entry stale.
        Field cache = CategoryDataCache.class.getDeclaredField("CACHE");
        cache.setAccessible(true);
        Object entry = ((Map<?, ?>) cache.get(null)).get(typeEn);
        Field inserted = entry.getClass().getDeclaredField("insertTime");
        inserted.setAccessible(true);
        inserted.setLong(entry, System.currentTimeMillis() - 121_000L);
        // Clearing Volley's cache forces a real request instead of a cached answer.
        MyVolley.getRequestQueue().getCache().clear();
    }

    /** Leaves the page for another category, as soon as the switch debouncer lets the focus through. */
    private void leave(Fragment page, String to) throws InterruptedException {
        focus(to);
        // Stepping until the old page is hidden leaves it at the earliest moment the switch
        // allows.
        step(page::isHidden);
    }

    @Test
    public void aPageShownAgainAfterTwoMinutesShowsTheRefreshedData() throws Exception {
        launch();
        ViewGroup movie = switchTo("MOVIE");
        assertNotNull(LiveWindowTest.findText(movie, "热播推荐"));
        // The server renames topic 1; once MOVIE is aged and shown again after a visit to TVSHOW,
        // the new title appears.
        server.renameTopic("1", "今日热播");
        twoMinutesLater("MOVIE");
        switchTo("TVSHOW");
        focus("MOVIE");
        await(() -> LiveWindowTest.findText(movie, "今日热播") != null);

        // Fifteen cards from the prefetcher: the grid below them builds its third row 24 ms after the first two.
        JsonObject many = new Gson().toJsonTree(CategoryDataCache.get("MOVIE")).getAsJsonObject();
        JsonArray cards = many.getAsJsonArray("data");
        // Each pass copies card i onto the end, so the 3 cards grow to 3 + 12 = 15, with later
        // passes copying earlier copies.
        for (int i = 0; i < 12; i++) cards.add(cards.get(i));
        CategoryDataCache.put("CARTOON", response(many));
        ViewGroup cartoon = switchTo("CARTOON");
        // Leaving right after the first child appears catches the page part-way through building.
        step(() -> cartoon.getChildCount() == 1);
        leave(home.getSupportFragmentManager().findFragmentByTag("CARTOON"), "MOVIE");
        idleFor(100);
        twoMinutesLater("CARTOON");
        View left = cartoon.getChildAt(0);
        focus("CARTOON");
        // The first child being replaced shows that the refreshed page has started building again.
        step(() -> cartoon.getChildAt(0) != left);
        // The server's three cards arrive while the grid's third row is due: a busy main thread handles them 30 ms late.
        for (int i = 0; i < 600 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(25);
        // Moving the clock 30 ms before running the reply makes it arrive late, while the grid's
        // third row is already due.
        ShadowSystemClock.advanceBy(Duration.ofMillis(30));
        idleFor(100);
        // The page ends up showing the server's data, which includes the text "共1部".
        assertNotNull(LiveWindowTest.findText(cartoon, "共1部"));
    }

    @Test
    public void withTheSectionOffACategoryOpensItsScreen() throws Exception {
        // With the first switch at 0 the section is off, so a click opens the category screen, the
        // content area stays and no page fragment is made.
        server.setHomeSwitches(0, 0);
        launch();
        assertFalse(home.isSectionEnabled());
        ok(category("TVSHOW"));
        assertEquals("TVSHOW", started(VodTypeActivity.class).getStringExtra("TYPE"));
        assertEquals(View.VISIBLE, home.findViewById(R.id.rl_content_area).getVisibility());
        assertNull(home.getSupportFragmentManager().findFragmentByTag("TVSHOW"));
    }

    @Test
    public void backLeavesTheCategoryPageThenAsksBeforeExiting() throws Exception {
        launch();
        View theme = home.findViewById(R.id.theme_background);
        // With no chosen background, the theme layer shows the default R.drawable.bg.
        assertEquals(R.drawable.bg, shadowOf(theme.getBackground()).getCreatedFromResId());
        category("MOVIE").requestFocus();
        page("MOVIE");
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        // Down moves focus out of the category row and into the page.
        assertTrue(home.getCurrentFocus().getParent().getParent() != home.findViewById(R.id.ll_category_container));
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(View.VISIBLE, home.findViewById(R.id.rl_content_area).getVisibility());
        // Back returns to the content area, focuses the home tab and hides the category wallpaper.
        assertEquals(R.id.tab_home_container, home.getCurrentFocus().getId());
        assertFalse(home.isCategoryWallpaperShowing());
        key(KeyEvent.KEYCODE_BACK);
        ViewGroup content = home.findViewById(android.R.id.content);
        View dialog = content.getChildAt(content.getChildCount() - 1);
        assertTrue(dialog instanceof ExitDialogView);
        // Back on the open dialog removes it, leaving the content's single child, and puts focus
        // back on the home tab.
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(1, content.getChildCount());
        assertFalse(home.isFinishing());
        assertEquals(R.id.tab_home_container, home.getCurrentFocus().getId());
        // Back opens the dialog again, and right then centre confirms the exit, which finishes the
        // screen.
        key(KeyEvent.KEYCODE_BACK);
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(home.isFinishing());
    }

    @Test
    public void aChosenHomeBackgroundShowsInsteadOfTheDefault() throws Exception {
        BackgroundThemeManager backgrounds = BackgroundThemeManager.getInstance(app);
        // Theme 19 for "home" moves the background onto the content root as bg_solid_dark and
        // leaves the theme layer with none; the finally block clears the choice so later tests see
        // the default.
        backgrounds.setPageThemeIndex("home", 19);
        try {
            launch();
            assertNull(home.findViewById(R.id.theme_background).getBackground());
            View root = home.findViewById(android.R.id.content);
            assertEquals(R.drawable.bg_solid_dark, shadowOf(root.getBackground()).getCreatedFromResId());
        } finally {
            backgrounds.clearUserCustomSetting("home");
        }
    }

    @Test
    public void voiceIntentsOpenTheSearchOrTheCategory() throws Exception {
        launch();
        // The keyword is passed URL-encoded in the voice URI's query, and the search screen
        // receives it decoded under KEY_KEYWORD.
        controller.newIntent(new Intent("com.cyrano.tvlauncher.action.VOICE_SEARCH")
                .setData(Uri.parse("cyrano://voice/search?keyword=" + Uri.encode("星海"))));
        assertEquals("星海", started(SearchActivity.class).getStringExtra(VoiceCommandHelper.KEY_KEYWORD));

        // dispatchCategory starts HomeActivity itself; delivering that intent focuses CARTOON and
        // shows its page without starting any other screen.
        VoiceCommandHelper.dispatchCategory(app, "CARTOON");
        Intent voice = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), voice.getComponent().getClassName());
        controller.newIntent(voice);
        assertTrue(category("CARTOON").isFocused());
        page("CARTOON");
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aStoredFamilyOrModernStyleStartsItsOwnHandler() throws Exception {
        // Style 1 must build the category row and style 2 the recommend fragment; in both the
        // poster section stays hidden.
        for (int style = 1; style <= 2; style++) {
            prefs.edit().putInt("Interface_Style", style).commit();
            controller = Robolectric.buildActivity(HomeActivity.class).setup();
            home = controller.get();
            ViewGroup row = home.findViewById(R.id.ll_category_container);
            boolean family = style == 1;
            // The family handler builds its own category row; the modern one its recommend page.
            await(() -> family ? row.getChildCount() > 1 : home.recommendFragment != null);
            assertEquals(style, ThemeHandlerFactory.getHandler(app).getThemeStyle());
            assertEquals(family ? View.VISIBLE : View.GONE, home.findViewById(R.id.ll_home_content).getVisibility());
            assertEquals(View.GONE, home.findViewById(R.id.ll_poster_section).getVisibility());
            controller.pause().stop().destroy();
            // Nulled so that close() does not destroy the same activity a second time.
            controller = null;
        }
    }
}
