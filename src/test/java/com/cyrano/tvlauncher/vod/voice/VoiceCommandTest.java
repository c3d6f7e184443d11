/*
 * Tests that deliver the voice app's commands as it sends them: broadcasts to AIOpenReceiver and
 * MovieSearchReceiver, and start commands to AIOpenService. They then check the screens, intents
 * and broadcasts that result. VoiceCommandHelper keeps static scene flags (search screen, live
 * player, live window) that steer how a phrase is routed. These flags outlive a test, so they are
 * reset before each one. Receivers reach the home screen by starting it, so toHome passes the
 * recorded intent to the running home controller. Later tests call VoiceCommandHelper's parsers
 * and dispatchers directly.
 */
package com.cyrano.tvlauncher.vod.voice;

import static com.cyrano.tvlauncher.vod.LivePlayerActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyrano.tvlauncher.HomeActivity;
import com.cyrano.tvlauncher.LoginActivity;
import com.cyrano.tvlauncher.R;
import com.cyrano.tvlauncher.vod.LivePlayerActivity;
import com.cyrano.tvlauncher.vod.SearchActivity;
import com.cyrano.tvlauncher.vod.VodDetailsActivity;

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
import org.robolectric.shadows.ShadowToast;

import start.Start;
import stubserver.StubServer;

/**
 * The voice app's commands as it sends them (broadcasts to the manifest's receivers, or intents to
 * AIOpenService), against the stand-in server: its categories are 电影 MOVIE, 电视剧 TVSHOW, 动漫,
 * 综艺 and 纪录片, its ini answer turns voice search on, 长河人家 (201) has 30 episodes, and its live
 * group 综合 holds 新闻频道 and 电影频道.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-tvdpi")
public class VoiceCommandTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("cyrano", 0);
    /**
     * Every controller the test opens, in order. close destroys them newest first, so a screen
     * opened over another goes before the one beneath.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Set only by home(); toHome and the live window test use it, so they need home() to have run
     * first.
     */
    private ActivityController<HomeActivity> home;

    @BeforeClass
    public static void startServer() {
        // Only started here; played calls StubServer.start() again to reach the server's request
        // log.
        StubServer.start();
    }

    @Before
    public void noScene() {
        // The flags are static, so without this a test would inherit the scene the previous test
        // left behind.
        VoiceCommandHelper.setSearchActive(false);
        VoiceCommandHelper.setLivePlayerActive(false);
        VoiceCommandHelper.setLiveWindowVisible(false);
    }

    @After
    public void close() {
        for (int i = screens.size() - 1; i >= 0; i--) screens.get(i).pause().stop().destroy();
    }

    private static Intent intent(String action, Object... extras) {
        Intent intent = new Intent(action);
        for (int i = 0; i < extras.length; i += 2) {
            // Integer values go in as int extras, so the code's getIntExtra reads them. Every
            // other value is cast to String, and any other type would throw ClassCastException.
            if (extras[i + 1] instanceof Integer) intent.putExtra((String) extras[i], (int) (Integer) extras[i + 1]);
            else intent.putExtra((String) extras[i], (String) extras[i + 1]);
        }
        return intent;
    }

    /** The voice app's broadcast. */
    private void broadcast(String action, Object... extras) {
        app.sendBroadcast(intent(action, extras));
        // Robolectric queues receivers on the main looper, so idling runs them before the test
        // looks at the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The voice app's intent to AIOpenService, as startService delivers it. */
    private void service(String action, Object... extras) {
        // Flags 0 and startId 1 are passed to onStartCommand as a real startService would deliver
        // them.
        Robolectric.buildService(AIOpenService.class, intent(action, extras)).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        // Registered so that close tears this screen down after the test.
        screens.add(controller);
        return controller.get();
    }

    /** The launcher, once its categories and the server's settings have arrived and the update offer is put off. */
    @SuppressWarnings("unchecked")
    private HomeActivity home() throws Exception {
        HomeActivity home = open(HomeActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // open has just added this controller, so it is the last one in screens.
        this.home = (ActivityController<HomeActivity>) screens.get(screens.size() - 1);
        // Leaves touch mode so that requestFocus and findFocus behave as they do with a remote.
        Start.leaveTouchMode(home.getWindow().getDecorView());
        // Voice search must be on (search = 1) and the category list must include TVSHOW, or the
        // commands in the tests would be dropped or miss their category.
        await(() -> prefs.getInt("search", 0) == 1 && prefs.getString("voice_category_data", "").contains("TVSHOW"));
        await(() -> home.findViewById(R.id.btn_update_later) != null);
        // Dismisses the update offer so it does not cover the screen or take focus.
        home.findViewById(R.id.btn_update_later).performClick();
        return home;
    }

    /** Hands the intent that the receivers started to the running home screen, as Android does for SINGLE_TOP. */
    private void toHome() {
        // Robolectric records started activities without launching them. The receivers' intent is
        // taken from that record, checked to target HomeActivity, and delivered through newIntent.
        Intent voice = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), voice.getComponent().getClassName());
        home.newIntent(voice);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs in as the stand-in server's demo user, whom live TV lets in. */
    private void signIn() throws Exception {
        LoginActivity login = open(LoginActivity.class, new Intent(app, LoginActivity.class));
        ((EditText) login.findViewById(R.id.et_username)).setText("demo");
        ((EditText) login.findViewById(R.id.et_password)).setText("123456");
        login.findViewById(R.id.btn_login).performClick();
        // Waits for the login screen to finish, which the tests treat as signed in.
        await(login::isFinishing);
    }

    private Intent started(Class<?> screen) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // A missing start compares null to the expected class name, so it fails as an assertion
        // rather than a NullPointerException.
        assertEquals(screen.getName(), intent == null ? null : intent.getComponent().getClassName());
        return intent;
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last broadcast the app sent; it throws if none has been sent.
        return sent.get(sent.size() - 1);
    }

    /** How often the stand-in server has been asked for this channel's first line. */
    private static int played(String channel) {
        // Callers compare the count before and after an action, so requests made by earlier steps
        // do not matter.
        return StubServer.start().userAgents("/media/live/" + channel + "/0.wav").size();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void aVoiceSearchOpensTheSearchScreenWithItsKeywordAndAPhraseThereOpensAResult() throws Exception {
        home();
        // The keyword carries a request phrase; the search field must end up with only the title.
        broadcast(AIOpenReceiver.AI_OPEN_ACTION_VIDEO, "common", "search", "keyword", "我想看星海拾光");
        toHome();
        SearchActivity search = open(SearchActivity.class, started(SearchActivity.class));
        assertEquals("星海拾光", text(search, R.id.et_search_keyword));
        RecyclerView results = search.findViewById(R.id.rv_search_result);
        // Waits for exactly one search result, the film 101.
        await(() -> results.getAdapter().getItemCount() == 1);

        // "选择第一个" picks the first result and starts the detail page for VODID 101.
        broadcast(AIOpenReceiver.AI_OPEN_ACTION_TOP_SCENE, "keyword", "选择第一个");
        assertEquals("101", started(VodDetailsActivity.class).getStringExtra("VODID"));

        // A movie search app's broadcast takes the same way.
        broadcast(MovieSearchReceiver.MOVIE_SEARCH_ACTION, "title", "长河人家");
        // MovieSearchReceiver's title reaches HomeActivity as voice_search_keyword.
        assertEquals("长河人家", started(HomeActivity.class).getStringExtra("voice_search_keyword"));
    }

    @Test
    public void aCategoryCommandOpensThatCategory() throws Exception {
        HomeActivity home = home();
        broadcast(AIOpenReceiver.AI_OPEN_ACTION_VIDEO, "common", "search", "keyword", "打开电视剧");
        toHome();
        ViewGroup row = home.findViewById(R.id.ll_category_container);
        View focused = row.findFocus();
        // Success is judged by focus: the focused category carries TVSHOW in tag_type_en.
        assertEquals("TVSHOW", focused.getTag(R.id.tag_type_en));
    }

    @Test
    public void playPauseSeekAndNextReachTheVodPlayer() throws Exception {
        VodDetailsActivity page = open(VodDetailsActivity.class,
                new Intent(app, VodDetailsActivity.class).putExtra("nextlink", "?ac=detail&ids=201"));
        await(() -> page.isPlayerPrepared() && page.getPlayer().isPlaying());
        // The service handles commands synchronously enough that pause and play show after a
        // single idle.
        service(AIOpenService.AI_OPEN_ACTION_VIDEO, "common", "control", "action", "Pause");
        assertFalse(page.getPlayer().isPlaying());
        service(AIOpenService.AI_OPEN_ACTION_VIDEO, "common", "control", "action", "Play");
        assertTrue(page.getPlayer().isPlaying());
        // Here the key is FastForward itself with the seconds as an int, so 40 means the position
        // must reach 40000 ms.
        service(AIOpenService.AI_OPEN_ACTION_VIDEO, "common", "control", "FastForward", 40);
        await(() -> page.getPlayer().getCurrentPosition() >= 40000);
        // A scene phrase with no live scene set means the next episode, index 1.
        broadcast(AIOpenReceiver.AI_OPEN_ACTION_TOP_SCENE, "keyword", "下一集");
        await(() -> page.getCurrentEpisodeIndex() == 1 && page.isPlayerPrepared());
    }

    @Test
    public void liveSwitchNextAndPreviousReachTheLivePlayer() throws Exception {
        signIn();
        LivePlayerActivity player = open(LivePlayerActivity.class, new Intent(app, LivePlayerActivity.class)
                .putExtra("channel_name", "新闻频道").putExtra("channel_url", "http://127.0.0.1:18080/media/live/news/0.wav")
                .putExtra("channel_index", 0).putExtra("channel_line", 0).putExtra("group_index", 0)
                .putExtra("group_name", "综合").putExtra("interface_index", 0));
        // The name label shows the channel number padded to three digits, then two spaces, then
        // the name.
        await(() -> text(player, R.id.tv_live_player_name).equals("001  新闻频道"));
        // A switch phrase names the channel. "上一个" goes back one channel, and "下一台" sent through
        // the service goes forward again.
        broadcast(AIOpenReceiver.AI_OPEN_ACTION_LIVE, "keyword", "换到电影频道");
        await(() -> text(player, R.id.tv_live_player_name).equals("002  电影频道"));
        broadcast(AIOpenReceiver.AI_OPEN_ACTION_TOP_SCENE, "keyword", "上一个");
        await(() -> text(player, R.id.tv_live_player_name).equals("001  新闻频道"));
        service(AIOpenService.AI_OPEN_ACTION_LIVE, "keyword", "下一台");
        await(() -> text(player, R.id.tv_live_player_name).equals("002  电影频道"));
    }

    @Test
    public void liveNextAndSwitchReachTheHomeLiveWindow() throws Exception {
        signIn();
        ViewGroup row = home().findViewById(R.id.ll_category_container);
        View live = null;
        for (int i = 0; i < row.getChildCount(); i++) {
            // Finds the LIVE category by its tag; the test then fails on live.requestFocus() if
            // there is none.
            if ("LIVE".equals(row.getChildAt(i).getTag(R.id.tag_type_en))) live = row.getChildAt(i);
        }
        int first = played("news");
        assertTrue(live.requestFocus());
        // Focusing the live category shows the home live window and sets the live-window flag.
        assertTrue(VoiceCommandHelper.isLiveWindowVisible());
        // A new request for the news channel's first line shows the window began playing it.
        await(() -> played("news") > first);
        int movie = played("movie");
        broadcast(AIOpenReceiver.AI_OPEN_ACTION_LIVE, "keyword", "下一个");
        // With the live window shown, "下一个" plays the next channel, confirmed by a new movie
        // request and a toast.
        await(() -> played("movie") > movie);
        assertEquals("下一个频道", ShadowToast.getTextOfLatestToast());
        int news = played("news");
        broadcast(AIOpenReceiver.AI_OPEN_ACTION_TOP_SCENE, "keyword", "新闻频道");
        // A channel name spoken as a scene phrase switches the live window back to news.
        await(() -> played("news") > news);
        // With another screen over the home screen, next is that screen's next episode again.
        home.pause();
        VoiceCommandHelper.dispatchSceneControl(app, "下一个");
        // While the home screen is paused, the same phrase is sent as the ToNext episode command.
        assertEquals("ToNext", lastBroadcast().getStringExtra("action"));
        home.resume();
        // Resuming the home screen marks the live window visible again.
        assertTrue(VoiceCommandHelper.isLiveWindowVisible());
    }

    @Test
    public void anEmptyKeywordOrVoiceSearchSwitchedOffIsDropped() throws Exception {
        // Waits until voice search is on, so that the later drops can only come from the empty
        // keywords.
        await(() -> prefs.getInt("search", 0) == 1);
        // A baseline, because broadcasts from earlier steps are still in the list.
        int sent = shadowOf(app).getBroadcastIntents().size();
        broadcast(AIOpenReceiver.AI_OPEN_ACTION_VIDEO, "common", "search", "keyword", "");
        // "我想看" holds only a request phrase, so the keyword is empty once cleaned and is dropped
        // like an empty one.
        broadcast(AIOpenReceiver.AI_OPEN_ACTION_VIDEO, "common", "search", "keyword", "我想看");
        broadcast(MovieSearchReceiver.MOVIE_SEARCH_ACTION, "title", "");
        broadcast(MovieSearchReceiver.MOVIE_SEARCH_ACTION, "title", "我想看");
        broadcast(AIOpenReceiver.AI_OPEN_ACTION_TOP_SCENE, "keyword", "");
        broadcast(AIOpenReceiver.AI_OPEN_ACTION_LIVE, "keyword", "");
        // The empty live keyword sent through the service must not be passed on either.
        service(AIOpenService.AI_OPEN_ACTION_LIVE, "keyword", "");
        // With search switched off, even a real title must start no screen.
        prefs.edit().putInt("search", 0).commit();
        broadcast(AIOpenReceiver.AI_OPEN_ACTION_VIDEO, "common", "search", "keyword", "星海拾光");
        assertNull(shadowOf(app).getNextStartedActivity());
        // Only the seven broadcasts themselves were sent: none was handed on.
        assertEquals(sent + 7, shadowOf(app).getBroadcastIntents().size());
    }

    @Test
    public void controlWordsAndSelectionPhrasesAreRead() {
        String[][] control = {{"退出全屏", "ExitFullscreen"}, {"打开全屏", "Fullscreen"}, {"继续播放", "Play"},
                {"暂停", "Pause"}, {"快进", "FastForward"}, {"倒退", "FastBackward"}, {"下集", "ToNext"},
                {"上一集", "ToPre"}, {"从头播放", "Replay"}, {"返回", "Exit"}, {"星海拾光", null}};
        // The phrase is the failure message, so a failing case names itself; a title with no
        // control word gives null.
        for (String[] c : control) assertEquals(c[0], c[1], VoiceCommandHelper.detectControlKeyword(c[0]));
        String[][] select = {{"选择第二个", "2"}, {"第十二集", "12"}, {"播放第二十一个", "21"}, {"3", "3"},
                {"第零个", null}, {"第一百个", null}, {"第个", null}, {"星海", null}};
        // Ordinals may be Chinese numerals or digits. Zero, 一百 and an empty ordinal give null, and
        // so does text with no ordinal.
        for (String[] s : select) assertEquals(s[0], s[1], VoiceCommandHelper.extractSelectIndex(s[0]));
        // A live switch comes back as "LiveSwitch:" plus the channel name; the cleaned keyword
        // drops the leading phrase and the surrounding spaces.
        assertEquals("LiveSwitch:新闻频道", VoiceCommandHelper.detectLiveControlKeyword("换到新闻频道"));
        assertEquals("LiveNext", VoiceCommandHelper.detectLiveControlKeyword("下一台"));
        assertEquals("LivePrev", VoiceCommandHelper.detectLiveControlKeyword("上个频道"));
        assertEquals("星海拾光", VoiceCommandHelper.cleanKeyword(" 帮我找星海拾光 "));
    }

    @Test
    public void theSceneDecidesWhatNextAndAnEpisodeNumberMean() {
        // An episode phrase gives its number as text, here "21", whatever the scene.
        VoiceCommandHelper.dispatchSceneControl(app, "第二十一集");
        assertEquals("21", lastBroadcast().getStringExtra("playIndex"));
        // With no scene flag set, "下一个" means the next episode.
        VoiceCommandHelper.dispatchSceneControl(app, "下一个");
        assertEquals("ToNext", lastBroadcast().getStringExtra("action"));
        VoiceCommandHelper.setLiveWindowVisible(true);
        // When the live window is visible, the same phrase goes out as ACTION_LIVE_CONTROL with
        // LiveNext.
        VoiceCommandHelper.dispatchSceneControl(app, "下一个");
        assertEquals(VoiceCommandHelper.ACTION_LIVE_CONTROL, lastBroadcast().getAction());
        assertEquals("LiveNext", lastBroadcast().getStringExtra("action"));
        VoiceCommandHelper.dispatchSceneControl(app, "切换到电影频道");
        assertEquals("电影频道", lastBroadcast().getStringExtra("channelName"));
        // Even on the live route, an episode phrase becomes playIndex "3" rather than a channel
        // switch.
        VoiceCommandHelper.dispatchLiveControl(app, "切换到第三集", "LiveSwitch:切换到第三集");
        assertEquals("3", lastBroadcast().getStringExtra("playIndex"));
        // With the search screen over the small window, next is an episode and 第N个 a result.
        VoiceCommandHelper.setSearchActive(true);
        // With the search screen active, "上一个" is the previous episode and "第三个" is result 3.
        VoiceCommandHelper.dispatchSceneControl(app, "上一个");
        assertEquals("ToPre", lastBroadcast().getStringExtra("action"));
        VoiceCommandHelper.dispatchLiveControl(app, "第三个", "LiveSwitch:第三个");
        assertEquals("3", lastBroadcast().getStringExtra("playIndex"));
        VoiceCommandHelper.setSearchActive(false);
        // Out of any live scene a channel name is dropped.
        VoiceCommandHelper.setLiveWindowVisible(false);
        // A baseline count, so the check below sees only broadcasts from these two calls.
        int sent = shadowOf(app).getBroadcastIntents().size();
        VoiceCommandHelper.dispatchSceneControl(app, "电影频道");
        VoiceCommandHelper.dispatchLiveControl(app, "电影频道", "LiveSwitch:电影频道");
        assertEquals(sent, shadowOf(app).getBroadcastIntents().size());
    }

    @Test
    public void aCategoryMatchesByNameBothWaysThenWithoutItsLastCharacter() {
        prefs.edit().putString("voice_category_data", "[{\"type_en\":\"MOVIE\",\"type_name\":\"电影\"},"
                + "{\"type_en\":\"KR\",\"type_name\":\"韩国剧\"},{\"type_en\":\"DOC\",\"type_name\":\"纪录片\"}]").commit();
        // A category matches when its name appears inside the phrase, as 电影 does in 我要看电影 and
        // 电影频道.
        assertEquals("MOVIE", VoiceCommandHelper.matchCategoryFromRealData(app, "我要看电影"));
        assertEquals("MOVIE", VoiceCommandHelper.matchCategoryFromRealData(app, "电影频道"));
        // It also matches the other way, when the phrase is part of the name, as 纪录 is of 纪录片.
        assertEquals("DOC", VoiceCommandHelper.matchCategoryFromRealData(app, "纪录"));
        assertEquals("KR", VoiceCommandHelper.matchCategoryFromRealData(app, "韩剧"));
        assertNull(VoiceCommandHelper.matchCategoryFromRealData(app, "星海拾光"));
        prefs.edit().putString("voice_category_data", "[{\"type_en\":1,\"type_name\":\"电影\"}]").commit();
        // A type_en that is a number rather than a string gives null.
        assertNull(VoiceCommandHelper.matchCategoryFromRealData(app, "电影"));
    }
}
