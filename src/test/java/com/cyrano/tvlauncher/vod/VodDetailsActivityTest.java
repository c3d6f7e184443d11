/*
 * Robolectric tests that drive VodDetailsActivity through intents, clicks, key events and
 * broadcasts, then check its views, its player, the "cyrano" shared preferences, the VodDao tables
 * and which media paths the stub server was asked for. One StubServer serves the whole class. Each
 * test waits for the BASE_HOST setting before it starts and tears its activity down afterwards.
 * Every wait goes through run, which advances the main looper in 100 ms steps, so each timeout is
 * measured in looper time and the real sleeping stays short. open and started return only once the
 * small window is prepared and playing, so each test begins with playback already underway.
 */
package com.cyrano.tvlauncher.vod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyrano.tvlauncher.R;
import com.cyrano.tvlauncher.utils.CryptoKeys;
import com.cyrano.tvlauncher.utils.Rc4;
import com.cyrano.tvlauncher.vod.dao.VodDao;
import com.cyrano.tvlauncher.vod.db.Album;
import com.cyrano.tvlauncher.vod.player.ExoVodPlayer;
import com.cyrano.tvlauncher.vod.player.IjkVodPlayer;
import com.cyrano.tvlauncher.vod.player.SystemVodPlayer;
import com.cyrano.tvlauncher.vod.voice.VoiceCommandHelper;

import java.time.Duration;
import java.util.List;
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
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * The detail page started as its callers start it, against the stand-in server, whose data file
 * holds 长河人家 (201: 30 episodes on two lines, danmaku from 15 s), 星海拾光 (101: a film on two
 * lines) and the VIP film 极速追踪 (103, a 30-second trial); each episode plays two minutes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-tvdpi")
public class VodDetailsActivityTest {

    /**
     * Static so that one server serves every test; requested reads its per-path log of user agents
     * to tell whether a media file was fetched.
     */
    private static StubServer server;
    private SharedPreferences prefs;
    /**
     * JUnit builds a new instance for each test, so this is null until the test builds an
     * activity; close tears down whichever controller was stored last.
     */
    private ActivityController<VodDetailsActivity> screen;

    @BeforeClass
    public static void startServer() {
        // Started once before any test, so each test reaches an already running server.
        server = StubServer.start();
    }

    @Before
    public void awaitSettings() throws Exception {
        // Mode 0 is MODE_PRIVATE; the tests read the page's saved choices such as play_core,
        // play_ratio and danmu_speed from this same file.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("cyrano", 0);
        // Fails setup if BASE_HOST is not stored within 5000 ms of looper time, so no test starts
        // before that setting exists.
        assertTrue(run(() -> prefs.contains("BASE_HOST"), 5000));
    }

    @After
    public void close() {
        // Lifecycle order is pause, stop, destroy; the null check covers a test that failed before
        // any activity was built.
        if (screen != null) screen.pause().stop().destroy();
    }

    /** Lets the main looper's clock, the network and the players run until done, up to ms of the looper's time. */
    static boolean run(BooleanSupplier done, long ms) throws InterruptedException {
        // done is checked before each pass, so a condition that already holds returns at once with
        // no idling. Each pass sleeps 20 ms of real time so background threads can work, then
        // advances the looper 100 ms. With ms = 5000 that is at most 50 passes, about 1 s of real
        // sleep.
        for (long t = 0; t < ms && !done.getAsBoolean(); t += 100) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Rechecked after the loop so the result reflects the last idle step; it is false when ms
        // ran out. run(() -> false, 200) is used elsewhere as a fixed two-step settle.
        return done.getAsBoolean();
    }

    /** Starts the page with these extras and waits until the small window plays. */
    private VodDetailsActivity open(String... extras) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VodDetailsActivity.class);
        // Extras are read as key, value pairs; an odd count makes the last key read past the array
        // and throw.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        return started(intent);
    }

    private VodDetailsActivity started(Intent intent) throws Exception {
        // setup runs create, start, postCreate, resume and makes the window visible, as a real
        // launch would.
        screen = Robolectric.buildActivity(VodDetailsActivity.class, intent).setup();
        VodDetailsActivity page = screen.get();
        // Waits up to 10 s of looper time for the player to be both prepared and playing, so every
        // caller starts with the small window running.
        assertTrue(run(() -> page.isPlayerPrepared() && page.getPlayer().isPlaying(), 10000));
        return page;
    }

    /** Plays in full screen, as OK on the play button does. */
    private static void fullscreen(VodDetailsActivity page) throws Exception {
        page.findViewById(R.id.btn_play).performClick();
        // Two 100 ms looper steps let the switch to full screen settle; the result of run is
        // ignored.
        run(() -> false, 200);
    }

    /** A key press as the window delivers it: down, then up. */
    private static boolean press(VodDetailsActivity page, int code) throws Exception {
        View root = page.getWindow().getDecorView();
        // Dispatching on the decor view sends the keys through the activity's own key handling.
        // Only the down event's result is returned. The up event is still sent so that handlers
        // acting on release see a whole press.
        boolean handled = root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        run(() -> false, 200);
        return handled;
    }

    private static void click(VodDetailsActivity page, int id) throws Exception {
        page.findViewById(id).performClick();
        run(() -> false, 200);
    }

    private static String text(VodDetailsActivity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** The text of the latest toast, an icon-and-label one (Utils.showToast) or a plain one. */
    private static String toast() {
        if (ShadowToast.getLatestToast() == null) return null;
        View view = ShadowToast.getLatestToast().getView();
        // A toast whose view is a ViewGroup is read from its child at index 1, the label; any
        // other toast falls back to ShadowToast's recorded text.
        return view instanceof ViewGroup ? ((TextView) ((ViewGroup) view).getChildAt(1)).getText().toString()
                : ShadowToast.getTextOfLatestToast();
    }

    private static boolean requested(String media) {
        // Paths have the form <video>/<line>/<episode>, with lines from 0 and episodes from 1. For
        // example, "201/1/1" is the second line's first episode.
        return !server.userAgents("/media/vod/" + media + ".wav").isEmpty();
    }

    private static Album history(String id) {
        // Type 2 is read as the watch history here, while the favourite test reads type 0; null
        // when no row has this album id.
        for (Album album : new VodDao(RuntimeEnvironment.getApplication()).queryAllAppsByType(2)) {
            if (album.getAlbumId().equals(id)) return album;
        }
        return null;
    }

    private static boolean isFullscreen(VodDetailsActivity page) {
        // Full screen is judged by the fullscreen control layer being VISIBLE, not by the player
        // container's size.
        return page.findViewById(R.id.ll_fullscreen_control).getVisibility() == View.VISIBLE;
    }

    /** The seconds a skip button shows ("跳片头 mm:ss"), or -1 when unset. */
    private static int skipSeconds(VodDetailsActivity page, int id) {
        // "跳片头 01:35" splits on the space and the colon into three parts, giving 1 * 60 + 35 = 95.
        // A bare label yields fewer than three parts, so the result is -1.
        String[] parts = text(page, id).split("[ :]");
        return parts.length < 3 ? -1 : Integer.parseInt(parts[1]) * 60 + Integer.parseInt(parts[2]);
    }

    private static boolean playingFrom(VodDetailsActivity page, int from, int to) {
        int at = page.getPlayer().getCurrentPosition();
        // The range is half-open, [from, to). Callers pass windows of 4 to 5 s so that playback
        // advancing during the wait still counts.
        return page.isPlayerPrepared() && at >= from && at < to;
    }

    @Test
    public void aHomeCardOpensTheServersDetailAndPlaysItInTheSmallWindow() throws Exception {
        // A home card gives only a detail query and no VODID, so the title, the lines and the
        // episodes all come from the server's answer.
        VodDetailsActivity page = open("nextlink", "?ac=detail&ids=201", "vodstate", "全30集", "vodtype", "TVSHOW");
        assertEquals("长河人家", text(page, R.id.tv_vod_name));
        // The info line joins its fields with " · "; its last field matches the vodstate extra.
        assertEquals("8.8分 · 2022 · 内地 · 电视剧 · 家庭 · 全30集", text(page, R.id.tv_vod_info));
        assertEquals(2, ((LinearLayout) page.findViewById(R.id.ll_source_container)).getChildCount());
        assertEquals(30, ((LinearLayout) page.findViewById(R.id.ll_episode_container)).getChildCount());
        // No play_core is saved in this test, and the page picks the Ijk player.
        assertTrue(page.getPlayer() instanceof IjkVodPlayer);
        assertTrue(requested("201/0/1"));
        assertFalse(isFullscreen(page));
    }

    @Test
    public void anUnknownVideoSaysSoAndPlaysNothing() throws Exception {
        // Built directly, because open would wait for playback that never starts for an unknown
        // id.
        screen = Robolectric.buildActivity(VodDetailsActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                VodDetailsActivity.class).putExtra("VODID", "999").putExtra("VODNAME", "无此片")).setup();
        assertTrue(run(() -> "影片不存在".equals(toast()), 5000));
        assertNull(screen.get().getPlayer());
    }

    @Test
    public void playGoesFullScreenWithTheTitleAndEpisode() throws Exception {
        VodDetailsActivity page = open("nextlink", "?ac=detail&ids=101", "VODID", "101", "VODNAME", "星海拾光", "vodtype", "MOVIE");
        fullscreen(page);
        assertTrue(isFullscreen(page));
        // The detail content becomes INVISIBLE rather than GONE while the player container
        // stretches to MATCH_PARENT.
        assertEquals(View.INVISIBLE, page.findViewById(R.id.ll_vod_content).getVisibility());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, page.findViewById(R.id.fl_player_container).getLayoutParams().width);
        assertEquals("星海拾光", text(page, R.id.tv_fs_title));
        assertEquals("第1集", text(page, R.id.tv_fs_episode));
        assertTrue(page.getPlayer().isPlaying());

        // BACK first leaves full screen and does not finish the activity.
        press(page, KeyEvent.KEYCODE_BACK);
        assertFalse(isFullscreen(page));
        assertEquals(View.VISIBLE, page.findViewById(R.id.ll_vod_content).getVisibility());
        assertFalse(page.isFinishing());
    }

    @Test
    public void okPausesAndResumesAndLeftRightAndTheSeekBarSeek() throws Exception {
        VodDetailsActivity page = open("nextlink", "?ac=detail&ids=201");
        fullscreen(page);
        // DPAD_CENTER toggles pause, and the bottom bar stays shown while paused.
        press(page, KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(page.getPlayer().isPlaying());
        assertEquals(View.VISIBLE, page.findViewById(R.id.ll_fs_bottom_bar).getVisibility());
        press(page, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(page.getPlayer().isPlaying());

        // Two RIGHT presses from near the start land in 20 to 25 s, so each step is about 10 s;
        // one LEFT then lands in 10 to 15 s.
        press(page, KeyEvent.KEYCODE_DPAD_RIGHT);
        press(page, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(run(() -> playingFrom(page, 20000, 25000), 3000));
        press(page, KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(run(() -> playingFrom(page, 10000, 15000), 3000));

        SeekBar bar = page.findViewById(R.id.sb_fs_progress);
        // The progress is in milliseconds, so 60000 means 60 s. Setting it alone does not seek, so
        // onStopTrackingTouch is called by hand, as the end of a drag would call it.
        bar.setProgress(60000);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertTrue(run(() -> playingFrom(page, 60000, 65000), 3000));
    }

    @Test
    public void theEpisodePanelPagesByTensAndPlaysTheChosenEpisode() throws Exception {
        VodDetailsActivity page = open("nextlink", "?ac=detail&ids=201");
        fullscreen(page);
        // DOWN opens the episode panel. Thirty episodes make three range tabs of ten, and tab
        // index 2 reads "21-30".
        press(page, KeyEvent.KEYCODE_DPAD_DOWN);
        LinearLayout tabs = page.findViewById(R.id.ll_fs_episode_range_container);
        LinearLayout grid = page.findViewById(R.id.ll_fs_episode_grid_container);
        assertEquals(View.VISIBLE, page.findViewById(R.id.fl_fs_function_panel).getVisibility());
        assertEquals("21-30", ((TextView) tabs.getChildAt(2)).getText().toString());
        assertEquals(10, grid.getChildCount());

        // Tab index 1 covers 11 to 20. Its grid child 1 is 第12集, which is zero-based episode index
        // 11 and media episode 12.
        tabs.getChildAt(1).performClick();
        assertEquals("第12集", ((TextView) grid.getChildAt(1).findViewById(R.id.tv_episode_text)).getText().toString());
        grid.getChildAt(1).performClick();
        assertTrue(run(page::isPlayerPrepared, 10000));
        assertEquals(11, page.getCurrentEpisodeIndex());
        assertTrue(requested("201/0/12"));
        assertEquals("第12集", text(page, R.id.tv_fs_episode));
        // Choosing an episode closes the panel.
        assertEquals(View.GONE, page.findViewById(R.id.fl_fs_function_panel).getVisibility());
    }

    @Test
    public void anotherLinePlaysTheSameEpisodeFromTheSamePlace() throws Exception {
        VodDetailsActivity page = open("nextlink", "?ac=detail&ids=201");
        // The seek happens in the small window; going full screen keeps the position.
        page.getPlayer().seekTo(40000);
        fullscreen(page);
        press(page, KeyEvent.KEYCODE_MENU);
        click(page, R.id.btn_fs_func_switch_source);
        ((LinearLayout) page.findViewById(R.id.ll_fs_source_container)).getChildAt(1).performClick();
        // Source index 1 is the second line, and playback resumes in the 40 to 45 s window it
        // left.
        assertTrue(run(() -> page.getCurrentSourceIndex() == 1 && playingFrom(page, 40000, 45000), 10000));
        assertTrue(requested("201/1/1"));
        // The history row already names the new line.
        assertEquals("线路二", history("201").getSourceName());
    }

    @Test
    public void speedRatioAndDecoderApplyAndRatioOutlivesTheEpisode() throws Exception {
        VodDetailsActivity page = open("nextlink", "?ac=detail&ids=201");
        fullscreen(page);
        press(page, KeyEvent.KEYCODE_MENU);
        click(page, R.id.btn_fs_func_speed);
        click(page, R.id.btn_fs_panel_speed_15);
        // Speed applies to the running player at once, and the function button shows it.
        assertEquals(1.5f, page.getPlayer().getSpeed(), 0.001f);
        assertEquals("倍速:1.5x", text(page, R.id.btn_fs_func_speed));

        click(page, R.id.btn_fs_func_ratio);
        click(page, R.id.btn_fs_ratio_169);
        // The ratio is saved as text under play_ratio. Loading episode index 1 next shows that the
        // ratio and its label survive an episode change.
        assertEquals("16:9缩放", prefs.getString("play_ratio", ""));
        page.playEpisodeManually(1);
        assertTrue(run(page::isPlayerPrepared, 10000));
        assertEquals("比例:16:9", text(page, R.id.btn_fs_func_ratio));
        assertEquals("16:9缩放", prefs.getString("play_ratio", ""));

        page.getPlayer().seekTo(30000);
        assertTrue(run(() -> playingFrom(page, 30000, 35000), 3000));
        click(page, R.id.btn_fs_func_decode);
        click(page, R.id.btn_fs_decode_soft);
        // Soft decoding stores mIsHwDecode 0 and play_decode. The player then reports decode mode
        // 1 and plays on from the same 30 to 35 s window.
        assertEquals(0, prefs.getInt("mIsHwDecode", 1));
        assertEquals("软解码", prefs.getString("play_decode", ""));
        assertTrue(run(() -> page.getPlayer().getDecodeMode() == 1 && playingFrom(page, 30000, 35000), 10000));
    }

    @Test
    public void anotherKernelPlaysOnFromTheSamePlaceAndIsKept() throws Exception {
        VodDetailsActivity page = open("nextlink", "?ac=detail&ids=201");
        page.getPlayer().seekTo(50000);
        fullscreen(page);
        press(page, KeyEvent.KEYCODE_MENU);
        click(page, R.id.btn_fs_func_kernel);
        click(page, R.id.btn_fs_kernel_exo);
        // A new Exo player replaces the old one, resumes at 50 to 55 s and saves "exo" as
        // play_core.
        assertTrue(page.getPlayer() instanceof ExoVodPlayer);
        assertTrue(run(() -> playingFrom(page, 50000, 55000), 10000));
        assertEquals("exo", prefs.getString("play_core", ""));
        assertEquals("内核:Exo", text(page, R.id.btn_fs_func_kernel));
    }

    @Test
    public void theSettingsKernelChoosesThePlayer() throws Exception {
        // commit writes synchronously, so the kernel setting is stored before the activity reads
        // it.
        prefs.edit().putString("play_core", "系统").commit();
        screen = Robolectric.buildActivity(VodDetailsActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                VodDetailsActivity.class).putExtra("nextlink", "?ac=detail&ids=201")).setup();
        // Waits only for a player to exist, since the test checks nothing but its class.
        assertTrue(run(() -> screen.get().getPlayer() != null, 5000));
        assertTrue(screen.get().getPlayer() instanceof SystemVodPlayer);
    }

    @Test
    public void skipHeadIsPassedOnTheNextEpisodeAndSkipTailMovesOn() throws Exception {
        VodDetailsActivity page = open("nextlink", "?ac=detail&ids=201");
        // The head mark is taken from the current position, so the test seeks to 8 s and waits
        // until playback is there.
        page.getPlayer().seekTo(8000);
        fullscreen(page);
        assertTrue(run(() -> playingFrom(page, 8000, 12000), 3000));
        // UP sets the skip-head mark at the current position, and its button then shows a time
        // between 8 and 12 s.
        press(page, KeyEvent.KEYCODE_DPAD_UP);
        int head = skipSeconds(page, R.id.btn_fs_func_skip_head) * 1000;
        assertTrue(head >= 8000 && head < 12000);
        press(page, KeyEvent.KEYCODE_BACK);

        page.playEpisodeManually(1);
        // The next episode starts from the head mark, within a 4 s window, and announces the skip
        // with a toast.
        assertTrue(run(() -> playingFrom(page, head, head + 4000), 10000));
        assertEquals("已跳过片头", toast());

        // A tail mark taken at 100 to 104 s of a 120 s episode must show more than 16 s. Playback
        // then moves on to episode index 2, path 201/0/3.
        page.getPlayer().seekTo(100000);
        assertTrue(run(() -> playingFrom(page, 100000, 104000), 3000));
        press(page, KeyEvent.KEYCODE_DPAD_UP);
        press(page, KeyEvent.KEYCODE_BACK);
        assertTrue(skipSeconds(page, R.id.btn_fs_func_skip_tail) > 16);
        assertTrue(run(() -> page.getCurrentEpisodeIndex() == 2 && page.isPlayerPrepared(), 10000));
        assertTrue(requested("201/0/3"));
    }

    @Test
    public void danmakuShowsInTheWindowAndFollowsItsSwitchesAndSettings() throws Exception {
        VodDetailsActivity page = open("nextlink", "?ac=detail&ids=201");
        master.flame.danmaku.ui.widget.DanmakuView danmaku = page.findViewById(R.id.danmaku_view);
        // The danmaku view must finish preparing in the small window before full screen opens.
        assertTrue(run(danmaku::isPrepared, 5000));
        assertEquals(View.VISIBLE, danmaku.getVisibility());
        fullscreen(page);
        press(page, KeyEvent.KEYCODE_MENU);
        click(page, R.id.btn_fs_func_danmaku);
        // One click on the speed button stores 3 and shows 快速.
        click(page, R.id.btn_fs_danmu_speed);
        assertEquals(3, prefs.getInt("danmu_speed", 0));
        assertEquals("速度:快速", text(page, R.id.btn_fs_danmu_speed));
        // The toggle stores danmu_enabled false and hides the view; a second click shows it again.
        click(page, R.id.btn_fs_danmu_toggle);
        assertFalse(prefs.getBoolean("danmu_enabled", true));
        assertEquals(View.GONE, danmaku.getVisibility());
        click(page, R.id.btn_fs_danmu_toggle);
        assertEquals(View.VISIBLE, danmaku.getVisibility());

        // After the window option is clicked, two BACK presses close the panel and leave full
        // screen. The danmaku view is then GONE in the small window, where it showed at the start.
        click(page, R.id.btn_fs_danmu_window);
        press(page, KeyEvent.KEYCODE_BACK);
        press(page, KeyEvent.KEYCODE_BACK);
        assertFalse(isFullscreen(page));
        assertEquals(View.GONE, danmaku.getVisibility());
    }

    @Test
    public void theQualityBadgeShowsTheServersTextOrNothingWhenSwitchedOff() throws Exception {
        // The quality text is stored encrypted with Rc4 under CryptoKeys.RC4_KEY, and the badge
        // must show the decrypted text.
        prefs.edit().putString("vod_quality_fake_text", Rc4.encry_RC4_string("蓝光1080P", CryptoKeys.RC4_KEY)).commit();
        VodDetailsActivity page = open("nextlink", "?ac=detail&ids=101");
        fullscreen(page);
        // Replaying episode 0 makes the page read the badge settings afresh.
        page.playEpisodeManually(0);
        assertTrue(run(page::isPlayerPrepared, 10000));
        assertEquals("蓝光1080P", text(page, R.id.tv_fs_quality));

        // With vod_resolution_display at 0, the badge is GONE after the next load.
        prefs.edit().putInt("vod_resolution_display", 0).commit();
        page.playEpisodeManually(0);
        assertTrue(run(page::isPlayerPrepared, 10000));
        assertEquals(View.GONE, page.findViewById(R.id.tv_fs_quality).getVisibility());
    }

    @Test
    public void theFavouriteButtonAddsAndRemovesTheVideo() throws Exception {
        VodDetailsActivity page = open("videoId", "101", "VODID", "101", "vodtype", "MOVIE", "vodstate", "HD", "nextlink", "?ac=detail&ids=101");
        VodDao dao = new VodDao(page);
        click(page, R.id.btn_favorite);
        // queryZJById with type 0 checks the favourites; the stored title comes from the loaded
        // detail.
        assertTrue(dao.queryZJById("101", 0));
        assertEquals("星海拾光", dao.queryAllAppsByType(0).get(0).getAlbumTitle());
        assertEquals("已收藏", text(page, R.id.btn_favorite));
        // A second click removes the row and restores the button's label.
        click(page, R.id.btn_favorite);
        assertFalse(dao.queryZJById("101", 0));
        assertEquals("收藏", text(page, R.id.btn_favorite));
    }

    @Test
    public void theHistoryKeepsWhereAndHowItPlayedAndContinuesThere() throws Exception {
        VodDetailsActivity page = open("nextlink", "?ac=detail&ids=201");
        // Plays episode index 4 and moves to 42 s. It then sets speed 1.25 and the crop ratio, all
        // of which the history row must keep.
        page.playEpisodeManually(4);
        assertTrue(run(page::isPlayerPrepared, 10000));
        page.getPlayer().seekTo(42000);
        fullscreen(page);
        press(page, KeyEvent.KEYCODE_MENU);
        click(page, R.id.btn_fs_func_speed);
        click(page, R.id.btn_fs_panel_speed_125);
        click(page, R.id.btn_fs_func_ratio);
        click(page, R.id.btn_fs_ratio_crop);
        // BACK presses in order: close the panel, leave full screen, and finish the page.
        press(page, KeyEvent.KEYCODE_BACK);
        assertTrue(run(() -> playingFrom(page, 42000, 48000), 3000));
        press(page, KeyEvent.KEYCODE_BACK);
        press(page, KeyEvent.KEYCODE_BACK);
        assertTrue(page.isFinishing());
        // Torn down before the history is read, so anything saved while leaving is in the table.
        // started below then replaces screen, and close tears that one down.
        screen.pause().stop().destroy();

        Album album = history("201");
        assertNotNull(album);
        assertEquals(4, album.getPlayIndex());
        assertTrue(album.getCollectionTime() >= 42000 && album.getCollectionTime() < 48000);
        assertEquals(1.25f, album.getSpeed(), 0.001f);
        assertEquals(VodFullscreenController.RATIO_FULL_CROP, album.getScale());
        assertEquals("长河人家", album.getAlbumTitle());

        // Reopens the page as a history entry does; from_history true makes it open straight into
        // full screen.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VodDetailsActivity.class)
                .putExtra("videoId", "201").putExtra("VODID", "201").putExtra("vodtype", album.getAlbumType())
                .putExtra("vodstate", album.getAlbumState()).putExtra("nextlink", album.getNextLink()).putExtra("from_history", true);
        VodDetailsActivity again = started(intent);
        assertTrue(isFullscreen(again));
        assertEquals(4, again.getCurrentEpisodeIndex());
        // Checked right after started returns, so the resume position must already be applied.
        assertTrue(playingFrom(again, album.getCollectionTime(), album.getCollectionTime() + 4000));
        assertEquals(1.25f, again.getPlayer().getSpeed(), 0.001f);
        assertEquals("比例:裁剪", text(again, R.id.btn_fs_func_ratio));
    }

    @Test
    public void theEndOfAnEpisodePlaysTheNextAndTheLastSaysSo() throws Exception {
        VodDetailsActivity page = open("nextlink", "?ac=detail&ids=201");
        // 118.5 s is 1.5 s before the end of a two-minute episode, so the end arrives quickly and
        // moves on to index 1.
        page.getPlayer().seekTo(118500);
        assertTrue(run(() -> page.getCurrentEpisodeIndex() == 1 && page.isPlayerPrepared(), 10000));
        assertTrue(requested("201/0/2"));

        // Index 29 is the last of 30 episodes. At its end a toast appears and the index stays at
        // 29.
        page.playEpisodeManually(29);
        assertTrue(run(page::isPlayerPrepared, 10000));
        page.getPlayer().seekTo(118500);
        assertTrue(run(() -> "已经是最后一集".equals(toast()), 10000));
        assertEquals(29, page.getCurrentEpisodeIndex());
    }

    @Test
    public void theVoiceAppsCommandsChooseTheEpisodeSeekAndPause() throws Exception {
        VodDetailsActivity page = open("nextlink", "?ac=detail&ids=201");
        Intent command = new Intent(VoiceCommandHelper.ACTION_VOICE_CONTROL);
        // playIndex is one-based text, so "3" selects episode index 2, path 201/0/3.
        page.sendBroadcast(new Intent(command).putExtra("action", "PlayIndex").putExtra("playIndex", "3"));
        assertTrue(run(() -> page.getCurrentEpisodeIndex() == 2 && page.isPlayerPrepared(), 10000));
        assertTrue(requested("201/0/3"));
        // fastForward is an int in seconds. From near the start of the new episode, 30 lands in
        // the 30 to 35 s window.
        page.sendBroadcast(new Intent(command).putExtra("action", "FastForward").putExtra("fastForward", 30));
        assertTrue(run(() -> playingFrom(page, 30000, 35000), 3000));
        // The voice app's own broadcast, through the manifest's receiver and VoiceCommandHelper.
        page.sendBroadcast(new Intent("com.peasun.aispeech.action.video").putExtra("common", "control").putExtra("action", "Pause"));
        // Broadcast handling runs on the main looper, so two steps must pass before the pause
        // shows.
        run(() -> false, 200);
        assertFalse(page.getPlayer().isPlaying());
    }

    @Test
    public void aVipVideoStopsAtItsTrialForAUserWithoutVip() throws Exception {
        VodDetailsActivity page = open("nextlink", "?ac=detail&ids=103");
        // The trial limit is in milliseconds: 30000 is the 30-second trial.
        assertEquals(30000, page.getTrialLimitPosition());
        fullscreen(page);
        // Three steps of about 10 s reach the 30 s limit. The hint text appears and playback
        // pauses.
        for (int i = 0; i < 3; i++) press(page, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(run(() -> "试看结束，开通VIP观看完整版".equals(text(page, R.id.tv_fs_seek_hint)), 5000));
        assertFalse(page.getPlayer().isPlaying());
        press(page, KeyEvent.KEYCODE_DPAD_RIGHT);
        // A further RIGHT cannot move past the limit beyond a half-second margin.
        assertTrue(page.getPlayer().getCurrentPosition() <= 30500);

        prefs.edit().putString("vip", "999999999").commit();
        // Storing a vip value drops the limit to 0 at once, with no reopening of the page.
        assertEquals(0, page.getTrialLimitPosition());
    }
}
