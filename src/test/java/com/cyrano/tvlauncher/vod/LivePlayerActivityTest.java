/*
 * Opens LivePlayerActivity under Robolectric ActivityControllers, either with the extras the home
 * live window sends or with none, as from the nav Live button. It then checks channels, lines,
 * sources, programmes and group passwords against StubServer's live config. Playback is seen
 * through the server: awaitPlaying counts requests for a channel's line file and waits for that
 * count to grow after an action. await mixes real sleeps with advancing the main looper clock, so
 * network threads and posted UI work both progress. open sets controller and player, which the
 * key, text and list helpers then use, so open must run first in each test.
 */
package com.cyrano.tvlauncher.vod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrano.tvlauncher.HomeActivity;
import com.cyrano.tvlauncher.R;
import com.cyrano.tvlauncher.vod.voice.VoiceCommandHelper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import start.Start;
import stubserver.StubServer;

/**
 * The full-screen live player as the home screen's live window (OK) and the nav Live button start it, against the stand-in server's live config: the sources 综合M3U, 综合TXT
 * (without 体育), 网页直播, 备用源 (lines the server lacks) and the VIP-only 会员高清; groups 综合
 * (新闻频道 with two lines, 电影频道) and 专题 (少儿频道, 体育频道), which is encrypted with 2580.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-tvdpi")
public class LivePlayerActivityTest {

    private static final String MEDIA = "http://127.0.0.1:18080/media/live/";

    private SharedPreferences prefs;
    private ActivityController<LivePlayerActivity> controller;
    private LivePlayerActivity player;

    @BeforeClass
    public static void startServer() {
        StubServer.start();
    }

    @Before
    public void signIn() {
        // The player reads its saved channel, line and group from these preferences and writes
        // them back there on leaving.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("cyrano", 0);
        prefs.edit().putString("userName", "demo").commit();
        // The source index is set through a static call; resetting it to 0 keeps one test's source
        // switch from carrying into the next.
        com.cyrano.tvlauncher.utils.LiveApiHelper.setCurrentSourceIndex(0);
    }

    /** Lets the main looper's clock, the network and the players run until done. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // Runs up to 300 rounds of 20 ms real sleep plus 50 ms of looper time, about 6 s of wall
        // time and 15 s of simulated time. The final assert fails if the condition still does not
        // hold.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(done.getAsBoolean());
    }

    /** Waits until the stand-in server has been asked for this channel's line once more. */
    private void awaitPlaying(String epgId, int line, Runnable action) throws InterruptedException {
        String path = "/media/live/" + epgId + "/" + line + ".wav";
        // The count is taken before the action, so only requests made after it satisfy the wait.
        int before = StubServer.start().userAgents(path).size();
        action.run();
        await(() -> StubServer.start().userAgents(path).size() > before);
    }

    /** The intent the small window sends for 电影频道, the second channel of 综合 on the M3U source. */
    private static Intent fromSmallWindow(String name, int channelIndex, int groupIndex) {
        return new Intent(RuntimeEnvironment.getApplication(), LivePlayerActivity.class)
                .putExtra("channel_name", name).putExtra("channel_url", MEDIA + "movie/0.wav")
                .putExtra("channel_index", channelIndex).putExtra("channel_line", 0)
                .putExtra("group_index", groupIndex).putExtra("group_name", "综合").putExtra("interface_index", 0);
    }

    private void open(Intent intent) {
        // Waiting for a non-empty group list ensures the live config has loaded. The
        // InterruptedException is wrapped because open runs inside Runnable lambdas, which cannot
        // throw checked exceptions.
        controller = Robolectric.buildActivity(LivePlayerActivity.class, intent).setup();
        player = controller.get();
        try {
            await(() -> ((ListView) player.findViewById(R.id.lv_live_player_group)).getCount() > 0);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private static void settle() {
        // Advances the main looper clock by 200 ms, so delayed UI work due within that time runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private void key(int code) {
        // Keys go to the decor view so that the focused view and the activity handle them. Both
        // down and up are sent, as a remote press does.
        View root = player.getWindow().getDecorView();
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        settle();
    }

    private String text(int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    private ListView channelList() {
        return player.findViewById(R.id.lv_live_player_channel);
    }

    /** The name shown on a channel row, or null for the password row. */
    private String row(int position) {
        // A null convertView makes the adapter inflate a fresh row from current data; the row is
        // not the one on screen. The password row has no tv_channel_name, so it yields null.
        View view = channelList().getAdapter().getView(position, null, channelList());
        TextView name = view.findViewById(R.id.tv_channel_name);
        return name == null ? null : name.getText().toString();
    }

    private void showGroup(int group) {
        ListView groups = player.findViewById(R.id.lv_live_player_group);
        // Clicks the group row at that position with a null view, using the position as the id.
        groups.performItemClick(null, group, group);
        settle();
    }

    @Test
    public void theHomeLiveWindowsOkOpensItOnTheSameChannelAndBackHandsTheChangedOneBack() throws Exception {
        prefs.edit().putString("vip", "999999999").commit();
        // A launcher intent for this package starts HomeActivity the way the device's home key
        // would.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, main).setup();
        View root = home.get().getWindow().getDecorView();
        // Leaving touch mode lets requestFocus and the D-pad keys below move focus.
        Start.leaveTouchMode(root);
        ViewGroup categories = home.get().findViewById(R.id.ll_category_container);
        await(() -> categories.getChildCount() > 1);
        awaitPlaying("news", 0, () -> categories.getChildAt(1).performClick());
        assertEquals("LIVE", categories.getChildAt(1).getTag(R.id.tag_type_en));

        assertTrue(home.get().findViewById(R.id.fl_live_window).requestFocus());
        // OK on the focused live window starts the player. Home is paused before the open and
        // stopped after it, the order a real activity switch follows.
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        Intent intent = shadowOf(home.get()).getNextStartedActivity();
        home.pause();
        awaitPlaying("news", 0, () -> open(intent));
        home.stop();
        assertEquals("001  新闻频道", text(R.id.tv_live_player_name));

        awaitPlaying("movie", 0, () -> player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)));
        player.onBackPressed();
        controller.pause();
        awaitPlaying("movie", 0, () -> home.restart().resume());
        controller.stop().destroy();
        androidx.recyclerview.widget.RecyclerView channels = home.get().findViewById(R.id.rv_channel_list);
        assertEquals(1, ((com.cyrano.tvlauncher.adapter.LiveChannelAdapter) channels.getAdapter()).getSelectedPosition());
        View window = (View) home.get().findViewById(R.id.fl_live_window).getParent();
        assertEquals("电影频道", ((TextView) window.findViewById(R.id.tv_channel_name)).getText().toString());

        // A source switched there is the one the small window loads after Back.
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        Intent again = shadowOf(home.get()).getNextStartedActivity();
        home.pause();
        open(again);
        home.stop();
        // CENTER opens the menu. Item 2 of the source dialog is 网页直播.
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        player.findViewById(R.id.btn_switch_interface).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_list)).performItemClick(null, 2, 2);
        player.onBackPressed();
        controller.pause();
        home.restart().resume();
        controller.stop().destroy();
        assertEquals("网页直播", ((TextView) window.findViewById(R.id.btn_switch_interface)).getText().toString());
        assertEquals("新闻网页", ((TextView) window.findViewById(R.id.tv_channel_name)).getText().toString());
        home.pause().stop().destroy();
    }

    @Test
    public void theNavLiveButtonPlaysTheSavedChannelOnItsSavedLine() throws Exception {
        prefs.edit().putInt("gsLIVEs", 0).putInt("LIVEs", 0).putInt("LIVE_LINE", 1).commit();
        awaitPlaying("news", 1, () -> open(new Intent(RuntimeEnvironment.getApplication(), LivePlayerActivity.class)));
        assertEquals("001  新闻频道", text(R.id.tv_live_player_name));
        assertEquals("线路2/2  ←→ 切换线路", text(R.id.tv_live_player_line));
    }

    @Test
    public void okOpensTheGroupAndChannelListsAndARowPlaysItsChannel() throws Exception {
        open(fromSmallWindow("电影频道", 1, 0));
        // CENTER shows the menu on the M3U source, with both groups and the two rows of 综合.
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(View.VISIBLE, player.findViewById(R.id.ll_live_player_menu).getVisibility());
        assertEquals("接口：综合M3U", text(R.id.btn_switch_interface));
        ListView groups = player.findViewById(R.id.lv_live_player_group);
        assertEquals("综合", groups.getItemAtPosition(0));
        assertEquals("专题", groups.getItemAtPosition(1));
        assertEquals("新闻频道", row(0));
        assertEquals("电影频道", row(1));

        // Clicking a row plays its channel and hides the menu. MENU then opens the menu and MENU
        // again closes it.
        awaitPlaying("news", 0, () -> channelList().performItemClick(null, 0, 0));
        assertEquals(View.GONE, player.findViewById(R.id.ll_live_player_menu).getVisibility());
        assertEquals("001  新闻频道", text(R.id.tv_live_player_name));
        key(KeyEvent.KEYCODE_MENU);
        key(KeyEvent.KEYCODE_MENU);
        assertEquals(View.GONE, player.findViewById(R.id.ll_live_player_menu).getVisibility());
    }

    @Test
    public void upAndDownChangeChannelWithinTheGroupAndWrapRound() throws Exception {
        open(fromSmallWindow("电影频道", 1, 0));
        // In a group of two, DOWN from index 1 wraps round to index 0 (001), and UP from index 0
        // wraps round to index 1 (002).
        awaitPlaying("news", 0, () -> player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)));
        assertEquals("001  新闻频道", text(R.id.tv_live_player_name));
        awaitPlaying("movie", 0, () -> player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)));
        assertEquals("002  电影频道", text(R.id.tv_live_player_name));
    }

    @Test
    public void leftAndRightSwitchLinesAndAFailingLineHandsOnToTheNext() throws Exception {
        open(fromSmallWindow("新闻频道", 0, 0));
        awaitPlaying("news", 1, () -> player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)));
        assertEquals("已切换到线路2/2", ShadowToast.getTextOfLatestToast());
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals("当前频道只有一条线路", ShadowToast.getTextOfLatestToast());

        // 备用源's channel has two lines, and the server has neither.
        controller.pause().stop().destroy();
        open(new Intent(RuntimeEnvironment.getApplication(), LivePlayerActivity.class).putExtra("interface_index", 3));
        await(() -> text(R.id.tv_live_player_status).equals("所有线路均无法播放，请切换频道"));
        assertEquals("播放出错，自动切换线路2/2", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theInterfaceButtonSwitchesToAnotherSourceButNotToAVipOneWithoutVip() throws Exception {
        open(fromSmallWindow("电影频道", 1, 0));
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        player.findViewById(R.id.btn_switch_interface).performClick();
        ListView sources = ShadowDialog.getLatestDialog().findViewById(R.id.lv_list);
        // This test stores no vip value, so choosing item 4 only toasts and the source stays
        // 综合M3U.
        assertEquals("会员高清（开通会员）", sources.getItemAtPosition(4));
        sources.performItemClick(null, 4, 4);
        assertEquals("「会员高清」为会员专属线路，请开通VIP", ShadowToast.getTextOfLatestToast());
        assertEquals("接口：综合M3U", text(R.id.btn_switch_interface));

        player.findViewById(R.id.btn_switch_interface).performClick();
        sources = ShadowDialog.getLatestDialog().findViewById(R.id.lv_list);
        // An effectively final copy, so the lambda can capture it.
        ListView list = sources;
        awaitPlaying("news", 0, () -> list.performItemClick(null, 1, 1));
        assertEquals("接口：综合TXT", text(R.id.btn_switch_interface));
        // On the TXT source, group 1 holds one row.
        showGroup(1);
        assertEquals(1, channelList().getCount());
    }

    @Test
    public void eachRowAndTheInfoBarShowTheChannelsProgrammes() throws Exception {
        open(fromSmallWindow("电影频道", 1, 0));
        // The info bar's current programme appears once the EPG loads. The row EPG then reads as
        // two HH:MM times joined by ~, followed by a name.
        await(() -> text(R.id.tv_current_program).startsWith("正在播放："));
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        await(() -> {
            View view = channelList().getAdapter().getView(0, null, channelList());
            TextView epg = view.findViewById(R.id.tv_channel_epg);
            return epg.getVisibility() == View.VISIBLE && epg.getText().toString().matches("\\d\\d:\\d\\d~\\d\\d:\\d\\d .+");
        });
        assertTrue(text(R.id.tv_next_program).startsWith("即将播放："));
    }

    @Test
    public void theEncryptedGroupShowsThePasswordRowUntilTheServerAcceptsItsPassword() throws Exception {
        open(fromSmallWindow("电影频道", 1, 0));
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        showGroup(1);
        // The locked group shows a single password row, for which row returns null.
        assertEquals(1, channelList().getCount());
        assertNull(row(0));

        EditText password = channelList().getAdapter().getView(0, null, channelList()).findViewById(R.id.et_channel_password);
        password.setText("1234");
        // Action 0 submits the password. The wrong one toasts and leaves the row locked; 2580
        // unlocks two channels, and row 1 plays sports.
        password.onEditorAction(0);
        await(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(row(0));

        password.setText("2580");
        password.onEditorAction(0);
        await(() -> channelList().getCount() == 2);
        assertEquals("解锁成功", ShadowToast.getTextOfLatestToast());
        assertEquals("少儿频道", row(0));
        awaitPlaying("sports", 0, () -> channelList().performItemClick(null, 1, 1));
    }

    @Test
    public void enterOnThePasswordRowSubmitsThePasswordOnce() throws Exception {
        open(fromSmallWindow("电影频道", 1, 0));
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        showGroup(1);
        EditText password = channelList().getAdapter().getView(0, null, channelList()).findViewById(R.id.et_channel_password);
        password.setText("1234");
        // The toast count is taken before Enter. After extra settle rounds exactly one more toast
        // has appeared, so the down and up of one key press submit only once.
        int toasts = ShadowToast.shownToastCount();
        password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        await(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
        for (int i = 0; i < 10; i++) {
            Thread.sleep(20);
            settle();
        }
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
    }

    @Test
    public void aLockedChannelHandedInAsksForThePasswordInsteadOfPlaying() throws Exception {
        // Group 1 is locked, so the handed-in channel does not play. The player shows the password
        // status and opens the menu on the password row.
        open(fromSmallWindow("少儿频道", 0, 1));
        await(() -> text(R.id.tv_live_player_status).equals("「专题」已加密，请输入密码"));
        assertEquals(View.VISIBLE, player.findViewById(R.id.ll_live_player_menu).getVisibility());
        assertNull(row(0));
    }

    @Test
    public void aHandedInChannelThatMovedIsFoundByName() throws Exception {
        // Index 0 is handed in with the name 电影频道; the player shows it as 002, the position that
        // name holds.
        open(fromSmallWindow("电影频道", 0, 0));
        await(() -> text(R.id.tv_live_player_name).equals("002  电影频道"));
    }

    @Test
    public void aWebLiveChannelPlaysInThePageThatWebLivePlayerHelperNames() throws Exception {
        open(new Intent(RuntimeEnvironment.getApplication(), LivePlayerActivity.class).putExtra("interface_index", 2));
        ViewGroup video = player.findViewById(R.id.fl_live_player_video);
        WebView web = (WebView) video.getChildAt(video.getChildCount() - 1);
        assertEquals("file:///android_asset/weblive/simple_player.html", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("video.src = '" + MEDIA + "news/0.wav'"));
        assertEquals(View.GONE, player.findViewById(R.id.tv_live_player_status).getVisibility());
    }

    @Test
    public void voiceCommandsSwitchChannelsWhileThePlayerIsInFront() throws Exception {
        open(fromSmallWindow("电影频道", 1, 0));
        // The helper reports the player active while it is resumed. LiveNext from 电影频道 plays 新闻频道,
        // LiveSwitch finds 电影台 by name, and an unknown name toasts.
        assertTrue(VoiceCommandHelper.isLivePlayerActive());
        awaitPlaying("news", 0, () -> VoiceCommandHelper.dispatchLiveControl(player, "下一个", "LiveNext"));
        awaitPlaying("movie", 0, () -> VoiceCommandHelper.dispatchLiveControl(player, "电影台", "LiveSwitch:电影台"));
        assertEquals("切换到电影频道", ShadowToast.getTextOfLatestToast());
        VoiceCommandHelper.dispatchLiveControl(player, "天气台", "LiveSwitch:天气台");
        await(() -> "未找到频道: 天气台".equals(ShadowToast.getTextOfLatestToast()));

        controller.pause();
        assertFalse(VoiceCommandHelper.isLivePlayerActive());
    }

    @Test
    public void leavingWritesTheChannelLineAndGroupBackForTheSmallWindow() throws Exception {
        open(fromSmallWindow("新闻频道", 0, 0));
        awaitPlaying("news", 1, () -> player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)));
        controller.pause();
        assertEquals(0, prefs.getInt("LIVE", 0));
        controller.resume();
        player.onBackPressed();
        controller.pause();
        assertEquals(1, prefs.getInt("LIVE", 0));
        assertEquals(0, prefs.getInt("LIVEs", -1));
        assertEquals(1, prefs.getInt("LIVE_LINE", -1));
        assertEquals(0, prefs.getInt("gsLIVEs", -1));
    }
}
