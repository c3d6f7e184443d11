/*
 * Drives HomeActivity's LIVE category as a D-pad user would, against the StubServer. Helpers start
 * the home screen out of touch mode and focus the LIVE category. Others read the window's texts
 * and a list's row names, focus then click a view and idle the main looper, and pick a row of the
 * latest dialog by its label. The tests cover browsing groups and channels and the positions saved
 * in preferences, line switching and failover, interface switching, the EPG, logos, web-live
 * playback, the guest overlay, a password-locked group, and pausing and resuming with the
 * activity. Each test starts signed in as a non-VIP user on source 0, and the activity is torn
 * down afterwards.
 */
package com.cyrano.tvlauncher.utils;

import static com.cyrano.tvlauncher.AboutActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.cyrano.tvlauncher.EmpowerActivity;
import com.cyrano.tvlauncher.HomeActivity;
import com.cyrano.tvlauncher.LoginActivity;
import com.cyrano.tvlauncher.R;

import java.util.ArrayList;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import start.Start;
import stubserver.StubServer;
import tv.danmaku.ijk.media.example.widget.media.IjkVideoView;

/**
 * The small live window of the home screen's LIVE category, against the stand-in server: its live
 * config lists the M3U, TXT, web-live and backup sources and a VIP one; the M3U gives 综合
 * (新闻频道 on two lines, 电影频道) and 专题 (少儿频道, 体育频道), 专题 being encrypted with 2580;
 * the backup's only channel has two lines that lead nowhere.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-tvdpi")
public class LiveWindowTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same "cyrano" preferences that the tests edit to sign in as a user or as a guest; mode 0
     * is MODE_PRIVATE.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("cyrano", 0);
    /**
     * Stays null unless openLive ran, which is why close checks it.
     */
    private ActivityController<HomeActivity> controller;
    private HomeActivity home;

    @BeforeClass
    public static void startServer() {
        StubServer.start();
    }

    @Before
    public void signedIn() {
        // commit writes synchronously, so the activity sees the user when it starts.
        prefs.edit().putString("userName", "demo").putString("vip", "0").commit();
        // LiveApiHelper's source index is set statically, so a source switched in one test would
        // otherwise carry over to the next.
        LiveApiHelper.setCurrentSourceIndex(0);
    }

    @After
    public void close() {
        // Pause, then stop, then destroy, in the order of the activity lifecycle.
        if (controller != null) controller.pause().stop().destroy();
    }

    /** Starts the home screen off touch mode, as a D-pad device is, and focuses its LIVE category. */
    private void openLive() throws Exception {
        // setup() creates, starts and resumes the activity.
        controller = Robolectric.buildActivity(HomeActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        home = controller.get();
        // In touch mode, requestFocus fails on views that are not focusable in touch mode, and the
        // asserts below depend on it succeeding.
        Start.leaveTouchMode(home.getWindow().getDecorView());
        ViewGroup row = home.findViewById(R.id.ll_category_container);
        // More than one child means the categories have arrived from the server.
        await(() -> row.getChildCount() > 1);
        for (int i = 0; i < row.getChildCount(); i++) {
            // The category is found by its tag rather than its position. Focusing it is what
            // brings up the live content, which the next line checks.
            if ("LIVE".equals(row.getChildAt(i).getTag(R.id.tag_type_en))) assertTrue(row.getChildAt(i).requestFocus());
        }
        assertEquals(View.VISIBLE, home.findViewById(R.id.ll_live_content).getVisibility());
    }

    private void openLivePlaying() throws Exception {
        openLive();
        // Waits for both the live status and at least one channel row.
        await(() -> text(R.id.tv_live_status).equals("直播中") && rows(R.id.rv_channel_list).size() > 0);
    }

    /** A text of the window's column; the channel rows hold views of the same ids. */
    private String text(int id) {
        // The search starts from the live window's parent, not from the whole activity.
        View column = (View) home.findViewById(R.id.fl_live_window).getParent();
        return ((TextView) column.findViewById(id)).getText().toString();
    }

    /** The names that a list's rows show, top to bottom. */
    private List<String> rows(int list) {
        ViewGroup rv = home.findViewById(list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            // Group rows carry tv_group_name; every other list's rows carry tv_channel_name.
            View name = rv.getChildAt(i).findViewById(list == R.id.rv_group_list ? R.id.tv_group_name : R.id.tv_channel_name);
            names.add(((TextView) name).getText().toString());
        }
        return names;
    }

    /** Focuses a row or button, as the D-pad does, then clicks it as OK does. */
    private static void ok(View v) {
        assertTrue(v.requestFocus());
        v.performClick();
        // Idling runs the work the click posted to the main looper, so its effects can be checked
        // straight away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void okRow(int list, String name) {
        ViewGroup rv = home.findViewById(list);
        // The name must be one of the rows on screen; rows() lists them in child order, so its
        // index addresses the right child.
        ok(rv.getChildAt(rows(list).indexOf(name)));
    }

    /** Picks a row of the interface or line dialog by its label. */
    private static void pick(String label) {
        ViewGroup items = ShadowDialog.getLatestDialog().findViewById(R.id.ll_source_list);
        for (int i = 0; i < items.getChildCount(); i++) {
            View item = items.getChildAt(i);
            // A dialog row is either a TextView itself or a group whose first child holds the
            // label.
            TextView name = (TextView) (item instanceof TextView ? item : ((ViewGroup) item).getChildAt(0));
            if (name.getText().toString().equals(label)) {
                ok(item);
                return;
            }
        }
        // Reached only when no row carries the label.
        throw new AssertionError("no row " + label);
    }

    private void switchInterface(String name) throws Exception {
        ok(home.findViewById(R.id.btn_switch_interface));
        pick(name);
        // The switch is done once the button shows the new name and that source's channels have
        // been listed.
        await(() -> text(R.id.btn_switch_interface).equals(name) && !rows(R.id.rv_channel_list).isEmpty());
    }

    @Test
    public void theLiveCategoryLoadsTheConfigAndPlaysTheFirstChannel() throws Exception {
        openLivePlaying();
        // The M3U's two groups, with the first group's channels and its first channel playing.
        assertEquals(List.of("综合", "专题"), rows(R.id.rv_group_list));
        assertEquals(List.of("新闻频道", "电影频道"), rows(R.id.rv_channel_list));
        assertEquals("新闻频道", text(R.id.tv_channel_name));
        assertEquals("综合M3U", text(R.id.btn_switch_interface));
        assertEquals(View.GONE, home.findViewById(R.id.ll_live_error).getVisibility());
    }

    @Test
    public void aGroupShowsItsChannelsWithoutPlayingThem() throws Exception {
        openLivePlaying();
        okRow(R.id.rv_group_list, "专题");
        await(() -> rows(R.id.rv_channel_list).equals(List.of("少儿频道", "体育频道")));
        // Only browsing a group does not save it: gsLIVEs stays 0 until a channel of the group is
        // played.
        assertEquals(0, SharePreferenceDataUtil.getSharedIntData(app, "gsLIVEs", 0));
        // No password dialog yet; the locked group asks only when one of its channels is chosen.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aChannelPlaysAndItsPlaceIsKept() throws Exception {
        openLivePlaying();
        okRow(R.id.rv_channel_list, "电影频道");
        await(() -> text(R.id.tv_channel_name).equals("电影频道") && text(R.id.tv_live_status).equals("直播中"));
        // 电影频道 has a single line, hence 1/1.
        assertEquals("线路1/1", text(R.id.btn_switch_line));
        // LIVEs holds the played channel's index within its group: 电影频道 is at 1.
        assertEquals(1, SharePreferenceDataUtil.getSharedIntData(app, "LIVEs", 0));
    }

    @Test
    public void aGroupLeftOnItsFirstChannelComesBackToIt() throws Exception {
        // First plays channel 1 and goes back to 综合, then plays channel 0 and does the same. The
        // second round checks that index 0 is also restored.
        openLivePlaying();
        okRow(R.id.rv_channel_list, "电影频道");
        okRow(R.id.rv_group_list, "专题");
        okRow(R.id.rv_group_list, "综合");
        await(() -> rows(R.id.rv_channel_list).equals(List.of("新闻频道", "电影频道")));
        okRow(R.id.rv_channel_list, "新闻频道");
        await(() -> text(R.id.tv_channel_name).equals("新闻频道"));
        okRow(R.id.rv_group_list, "专题");
        okRow(R.id.rv_group_list, "综合");
        assertEquals("新闻频道", text(R.id.tv_channel_name));
    }

    @Test
    public void theLineDialogSwitchesToTheChosenLine() throws Exception {
        openLivePlaying();
        ok(home.findViewById(R.id.btn_switch_line));
        pick("线路2");
        // The line index is shown 1-based ("线路2/2") but saved 0-based in LIVE_LINE.
        assertEquals("已切换到线路2/2", text(R.id.tv_live_toast));
        assertEquals("线路2/2", text(R.id.btn_switch_line));
        assertEquals(1, SharePreferenceDataUtil.getSharedIntData(app, "LIVE_LINE", 0));
    }

    @Test
    public void aChannelWhoseLinesAllFailTriesEachThenShowsTheError() throws Exception {
        openLivePlaying();
        ok(home.findViewById(R.id.btn_switch_interface));
        pick("备用源");
        // The player's clock runs with the looper's: each failing line is given up within its timeout.
        for (int i = 0; i < 400 && home.findViewById(R.id.ll_live_error).getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        assertEquals("回看频道", text(R.id.tv_channel_name));
        // It stops on the last of the two lines, 线路2/2.
        assertEquals("线路2/2", text(R.id.btn_switch_line));
        assertEquals("所有线路均无法播放，请切换频道", text(R.id.tv_live_error_msg));
    }

    @Test
    public void theInterfaceDialogSwitchesSourcesAndSendsAVipSourceToTheVipPage() throws Exception {
        openLivePlaying();
        ok(home.findViewById(R.id.btn_switch_interface));
        pick("会员高清");
        // With vip "0", choosing the VIP source starts EmpowerActivity and leaves the current
        // source as it was.
        assertEquals(EmpowerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("综合M3U", text(R.id.btn_switch_interface));
        switchInterface("综合TXT");
        // 综合TXT is source index 1.
        assertEquals(1, LiveApiHelper.getCurrentSourceIndex());
    }

    @Test
    public void theEpgShowsTheProgrammeNowAndTheNextOne() throws Exception {
        openLivePlaying();
        // 精彩节目 is the placeholder shown until EPG data arrives.
        await(() -> !text(R.id.tv_current_program).equals("精彩节目"));
        // Matches "HH:mm~HH:mm title".
        assertTrue(text(R.id.tv_current_program), text(R.id.tv_current_program).matches("\\d\\d:\\d\\d~\\d\\d:\\d\\d \\S+"));
        // Either "HH:mm title" or the placeholder, since a next programme may be missing.
        assertTrue(text(R.id.tv_next_program), text(R.id.tv_next_program).matches("\\d\\d:\\d\\d \\S+|精彩节目"));
    }

    @Test
    public void anM3uSourceGivesEachChannelItsLogoAndMergesItsLines() throws Exception {
        openLivePlaying();
        View logo = ((View) home.findViewById(R.id.fl_live_window).getParent()).findViewById(R.id.iv_channel_logo);
        assertEquals(View.VISIBLE, logo.getVisibility());
        // 新闻频道's two M3U entries are merged into one channel with two lines.
        assertEquals("线路1/2", text(R.id.btn_switch_line));
    }

    @Test
    public void aUtf8ListWithAQueryInItsAddressesKeepsItsChineseNames() throws Exception {
        String list = "新闻频道,http://127.0.0.1:18080/live?id=1\n";
        // An ASCII query string mixed with the UTF-8 Chinese name must not mislead the detector;
        // the text comes back unchanged.
        assertEquals(list, CharsetDetector.detectAndDecode(list.getBytes("UTF-8")));
    }

    @Test
    public void aTxtSourceLeavesOutFilteredChannelsAndMergesLines() throws Exception {
        openLivePlaying();
        switchInterface("综合TXT");
        // A TXT list gives no logos, so the window's logo goes once its channels have come.
        View logo = ((View) home.findViewById(R.id.fl_live_window).getParent()).findViewById(R.id.iv_channel_logo);
        // Waits for the logo to be hidden.
        await(() -> logo.getVisibility() == View.GONE);
        assertEquals("线路1/2", text(R.id.btn_switch_line));
        okRow(R.id.rv_group_list, "专题");
        // The TXT list's 专题 shows only 少儿频道, where the M3U's also held 体育频道.
        await(() -> rows(R.id.rv_channel_list).equals(List.of("少儿频道")));
    }

    @Test
    public void aWebLiveSourcePlaysInThePageWithItsScripts() throws Exception {
        openLivePlaying();
        ok(home.findViewById(R.id.btn_switch_interface));
        pick("网页直播");
        await(() -> text(R.id.tv_channel_name).equals("新闻网页"));
        WebView page = findWebView(home.findViewById(R.id.fl_live_video_container));
        ShadowWebView shadow = shadowOf(page);
        // Web-live channels play in a bundled asset page rather than in the video player.
        assertEquals("file:///android_asset/weblive/simple_player.html", shadow.getLastLoadedUrl());
        assertEquals(View.VISIBLE, page.getVisibility());
        // The shadow WebView does not run the page, so the test calls the client's onPageFinished
        // itself. The stream is set by script only after the page finishes.
        shadow.getWebViewClient().onPageFinished(page, shadow.getLastLoadedUrl());
        assertTrue(shadow.getLastEvaluatedJavascript().contains("video.src = 'http://127.0.0.1:18080/media/live/news/0.wav'"));
    }

    /**
     * Depth-first search that returns the first WebView found, or null.
     */
    private static WebView findWebView(View v) {
        if (v instanceof WebView) return (WebView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            WebView found = findWebView(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void aGuestSeesTheLoginOverlayWhichLeadsToLogin() throws Exception {
        // Removing userName before the activity starts makes the user a guest.
        prefs.edit().remove("userName").commit();
        openLive();
        // A guest still gets the first channel selected; only its playback is held back.
        await(() -> text(R.id.tv_channel_name).equals("新闻频道"));
        View overlayTitle = findText(home.findViewById(R.id.fl_live_window), "请先登录");
        assertTrue(overlayTitle != null && overlayTitle.isShown());
        ok(findText(home.findViewById(R.id.fl_live_window), "登录"));
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The overlay keeps the guest's channel from going live.
        assertFalse(text(R.id.tv_live_status).equals("直播中"));
    }

    /**
     * Depth-first search for a TextView whose text equals the given string exactly; returns null
     * if none matches.
     */
    public static View findText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = findText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void anEncryptedGroupPlaysOnceTheServerAcceptsItsPassword() throws Exception {
        openLivePlaying();
        okRow(R.id.rv_group_list, "专题");
        await(() -> rows(R.id.rv_channel_list).contains("少儿频道"));
        okRow(R.id.rv_channel_list, "少儿频道");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        enterPassword(dialog, "1234");
        // A wrong password shows a toast and leaves category 7 locked.
        await(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(LiveApiHelper.isCategoryUnlocked(7));

        okRow(R.id.rv_channel_list, "少儿频道");
        // 2580 is the password the group was encrypted with.
        enterPassword((AlertDialog) ShadowDialog.getLatestDialog(), "2580");
        await(() -> text(R.id.tv_channel_name).equals("少儿频道") && "解锁成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(LiveApiHelper.isCategoryUnlocked(7));
        // gsLIVEs now saves 专题's group index 1, since one of its channels has played.
        assertEquals(1, SharePreferenceDataUtil.getSharedIntData(app, "gsLIVEs", 0));
    }

    /**
     * Types into the dialog's first EditText, then presses its positive button.
     */
    private static void enterPassword(AlertDialog dialog, String password) {
        ((EditText) findEditText(dialog.getWindow().getDecorView())).setText(password);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Depth-first search for the first EditText, or null.
     */
    private static View findEditText(View v) {
        if (v instanceof EditText) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = findEditText(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void theWindowPausesStopsAndPlaysAgainWithTheHomeScreen() throws Exception {
        openLivePlaying();
        ViewGroup video = home.findViewById(R.id.fl_live_video_container);
        IjkVideoView player = player(video);
        controller.pause();
        // Pausing the activity pauses playback.
        assertFalse(player.isPlaying());
        controller.stop();
        // Stopping the activity removes the player from the container.
        assertNull(player(video));
        controller.restart().resume();
        // Restart and resume create a new player and play the same channel again.
        await(() -> player(video) != null && text(R.id.tv_live_status).equals("直播中"));
        assertEquals("新闻频道", text(R.id.tv_channel_name));
    }

    /**
     * Looks only at the container's direct children.
     */
    private static IjkVideoView player(ViewGroup video) {
        for (int i = 0; i < video.getChildCount(); i++) {
            if (video.getChildAt(i) instanceof IjkVideoView) return (IjkVideoView) video.getChildAt(i);
        }
        return null;
    }
}


