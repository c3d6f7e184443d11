/*
 * Drives the search, category, rank and history activities under Robolectric, building each with
 * the extras the home screen would send, then checks grid contents, D-pad focus moves and the
 * detail intent that a click starts. A RequestQueue event listener is registered in setUp and
 * removed in tearDown, and it records each queued URL in sent so tests can count requests or
 * require that none were made. The grid helpers idle the main looper before reading views, so rows
 * bound after layout are present. await polls until the adapter holds an exact item count.
 * StubServer starts once per class, and setUp waits for the "Api_url" preference before any screen
 * opens.
 */
package com.cyrano.tvlauncher.vod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.cyrano.tvlauncher.AboutActivityTest;
import com.cyrano.tvlauncher.HistoryActivity;
import com.cyrano.tvlauncher.R;
import com.cyrano.tvlauncher.application.MyVolley;
import com.cyrano.tvlauncher.vod.dao.VodDao;
import com.cyrano.tvlauncher.vod.db.Album;
import com.cyrano.tvlauncher.vod.voice.VoiceCommandHelper;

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

import stubserver.StubServer;

/**
 * The search, category, rank and history screens, each opened with the intent the home screen
 * sends, against the stand-in server (two videos a page) or the local database; D-pad focus as a
 * remote gives it.
 */
@RunWith(RobolectricTestRunner.class)
public class ListScreensTest {

    /**
     * URLs queued during the current test; JUnit makes a new instance for each test method, so the
     * list starts empty every time.
     */
    private final List<String> sent = new ArrayList<>();
    /**
     * Only REQUEST_QUEUED is counted, so each request adds its URL once even though it later
     * passes through other events.
     */
    private final RequestQueue.RequestEventListener listener = (request, event) -> {
        if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) sent.add(request.getUrl());
    };

    @BeforeClass
    public static void startServer() {
        StubServer.start();
    }

    @Before
    public void setUp() throws Exception {
        // With touch mode off, requestFocus and D-pad keys move focus as a remote does; in touch
        // mode, views that are not focusable-in-touch-mode refuse focus.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        // Blocks until the "cyrano" preferences contain "Api_url", so every screen opened after
        // this finds it stored.
        AboutActivityTest.await(() -> RuntimeEnvironment.getApplication().getSharedPreferences("cyrano", 0).contains("Api_url"));
        // The queue is shared through MyVolley, so the listener must be attached per test and
        // detached again in tearDown.
        MyVolley.getRequestQueue().addRequestEventListener(listener);
    }

    @After
    public void tearDown() {
        // Detaching stops this instance's listener from collecting URLs queued by later tests on
        // the shared queue.
        MyVolley.getRequestQueue().removeRequestEventListener(listener);
    }

    /**
     * The extras come as alternating key and value pairs and must be even in number; for example
     * ("TYPE", "ALL") puts TYPE=ALL. setup() takes the activity through create, start, resume and
     * visible.
     */
    private static <T extends Activity> T open(Class<T> screen, String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The titles the grid shows, in order. */
    private static List<String> titles(RecyclerView grid, int titleId) {
        // Idling runs pending layout and binding first. Only attached children are read, so rows
        // scrolled out of the grid are not listed.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            titles.add(((TextView) grid.getChildAt(i).findViewById(titleId)).getText().toString());
        }
        return titles;
    }

    /**
     * Returns the card's v_focus_target view, which the tests focus and click. The position must
     * already be bound, or findViewHolderForAdapterPosition gives null.
     */
    private static View card(RecyclerView grid, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        return grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.v_focus_target);
    }

    private static Intent detail(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so each call checks the next
        // activity started.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(VodDetailsActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }

    /**
     * The count must match exactly: a grid that overshoots to a larger count never satisfies the
     * wait.
     */
    private static void await(RecyclerView grid, int count) throws InterruptedException {
        AboutActivityTest.await(() -> grid.getAdapter().getItemCount() == count);
    }

    @Test
    public void aKeywordFindsItsVideosPageByPageAndOpensOne() throws Exception {
        SearchActivity activity = open(SearchActivity.class, "TYPE", "ALL");
        RecyclerView grid = activity.findViewById(R.id.rv_search_result);
        ((EditText) activity.findViewById(R.id.et_search_keyword)).setText(" 2024 ");
        activity.findViewById(R.id.btn_search).performClick();
        // The first page holds two videos.
        await(grid, 2);
        assertEquals("“2024”的搜索结果", text(activity, R.id.tv_search_tip));
        assertEquals(List.of("极速追踪", "云端骑士"), titles(grid, R.id.video_name));

        // Focusing the last loaded card, position 1, is what brings in page 2; the grid then holds
        // pages 1 and 2 in order, four titles in all.
        card(grid, 0).requestFocus();
        card(grid, 1).requestFocus();
        await(grid, 4);
        assertEquals(List.of("极速追踪", "云端骑士", "雾港疑云", "今晚唱什么"), titles(grid, R.id.video_name));
        // Exactly one request for page 2 was queued, even though two cards took focus.
        assertEquals(1, sent.stream().filter(url -> url.endsWith("/search?type=ALL&wd=2024&page=2")).count());

        // Position 2 is the first item of page 2. The detail intent carries that item's nextlink,
        // id, name, type and state.
        card(grid, 2).performClick();
        Intent started = detail(activity);
        assertEquals("?ac=detail&ids=202", started.getStringExtra("nextlink"));
        assertEquals("202", started.getStringExtra("VODID"));
        assertEquals("雾港疑云", started.getStringExtra("VODNAME"));
        assertEquals("TVSHOW", started.getStringExtra("vodtype"));
        assertEquals("更新至12集", started.getStringExtra("vodstate"));
    }

    @Test
    public void aVoiceSearchShowsItsKeywordAndTheNthResultOpensByVoice() throws Exception {
        // A "keyword" extra starts the search on open without the button, and the box is filled
        // with that keyword.
        SearchActivity activity = open(SearchActivity.class, "TYPE", "ALL", "keyword", "星海");
        RecyclerView grid = activity.findViewById(R.id.rv_search_result);
        await(grid, 1);
        assertEquals("星海", ((EditText) activity.findViewById(R.id.et_search_keyword)).getText().toString());

        // The "search" preference is set to 1 before the voice phrase is dispatched; the phrase
        // then opens the only loaded result, VODID 101.
        RuntimeEnvironment.getApplication().getSharedPreferences("cyrano", 0).edit().putInt("search", 1).commit();
        VoiceCommandHelper.dispatchSearch(activity, "第一个");
        // Idling lets the posted start of the detail screen run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("101", detail(activity).getStringExtra("VODID"));
    }

    @Test
    public void anEmptyKeywordSearchesNothing() {
        SearchActivity activity = open(SearchActivity.class, "TYPE", "ALL");
        ((EditText) activity.findViewById(R.id.et_search_keyword)).setText("   ");
        activity.findViewById(R.id.btn_search).performClick();
        ((EditText) activity.findViewById(R.id.et_search_keyword)).onEditorAction(3);
        assertTrue(sent.isEmpty());
        assertEquals("", text(activity, R.id.tv_search_tip));
    }

    @Test
    public void aKeywordWithoutVideosSaysSo() throws Exception {
        // No TYPE extra is given; a keyword search still runs and reports zero results in the tip.
        SearchActivity activity = open(SearchActivity.class);
        ((EditText) activity.findViewById(R.id.et_search_keyword)).setText("无此片");
        activity.findViewById(R.id.btn_search).performClick();
        AboutActivityTest.await(() -> text(activity, R.id.tv_search_tip).equals("没有找到与“无此片”相关的影片"));
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.rv_search_result)).getAdapter().getItemCount());
    }

    @Test
    public void aCategoryPagesFiltersAndOpensAVideo() throws Exception {
        VodTypeActivity activity = open(VodTypeActivity.class, "TYPE", "MOVIE", "TYPENAME", "电影");
        RecyclerView grid = activity.findViewById(R.id.rv_vod_type);
        ViewGroup filters = activity.findViewById(R.id.ll_type_filter);
        // Four filter buttons appear once the classes load, with 全部 first.
        AboutActivityTest.await(() -> filters.getChildCount() == 4);
        assertEquals("电影", text(activity, R.id.tv_type_name));
        assertEquals("全部", ((TextView) filters.getChildAt(0)).getText().toString());

        // Once card 0 takes focus, the grid grows to three items.
        card(grid, 0).requestFocus();
        await(grid, 3);
        assertEquals(List.of("极速追踪", "星海拾光", "回声小镇"), titles(grid, R.id.video_name));

        // Clicking filter 1 replaces the list with that class's single video and moves the
        // highlight colour from child 0 to child 1.
        filters.getChildAt(1).performClick();
        await(grid, 1);
        assertEquals(List.of("星海拾光"), titles(grid, R.id.video_name));
        assertEquals(0xFFFFC107, ((TextView) filters.getChildAt(1)).getCurrentTextColor());
        assertEquals(0xFFF2F4F8, ((TextView) filters.getChildAt(0)).getCurrentTextColor());

        // The nextlink and vodtype of the opened video come from the clicked item and the
        // category's TYPE.
        card(grid, 0).performClick();
        Intent started = detail(activity);
        assertEquals("?ac=detail&ids=101", started.getStringExtra("nextlink"));
        assertEquals("MOVIE", started.getStringExtra("vodtype"));
    }

    @Test
    public void aFilterButtonOpensItsClassAndAnEmptyCategorySaysSo() throws Exception {
        // The filter_class extra preselects the matching button, child 2, and the first load is
        // already filtered by that class, with no click.
        VodTypeActivity activity = open(VodTypeActivity.class, "TYPE", "MOVIE", "TYPENAME", "电影", "filter_class", "剧情");
        RecyclerView grid = activity.findViewById(R.id.rv_vod_type);
        ViewGroup filters = activity.findViewById(R.id.ll_type_filter);
        AboutActivityTest.await(() -> filters.getChildCount() == 4);
        assertEquals(List.of("回声小镇"), titles(grid, R.id.video_name));
        assertEquals(0xFFFFC107, ((TextView) filters.getChildAt(2)).getCurrentTextColor());
        // The empty label stays hidden while results exist; the DOCUMENTARY category has no videos
        // and shows it.
        assertEquals(View.GONE, activity.findViewById(R.id.tv_type_empty).getVisibility());

        VodTypeActivity empty = open(VodTypeActivity.class, "TYPE", "DOCUMENTARY", "TYPENAME", "纪录片");
        AboutActivityTest.await(() -> empty.findViewById(R.id.tv_type_empty).getVisibility() == View.VISIBLE);
    }

    /**
     * Sends only ACTION_DOWN to the activity, then idles so focus changes and posted work apply
     * before the next assertion.
     */
    private static void press(Activity activity, int code) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theRankSwitchesCategoryByFocusAndOpensAnItem() throws Exception {
        RankActivity activity = open(RankActivity.class);
        RecyclerView categories = activity.findViewById(R.id.rv_rank_category);
        RecyclerView ranks = activity.findViewById(R.id.rv_rank_list);
        // Five categories load, and the first category's ranks fill the list before any focus
        // move.
        await(categories, 5);
        assertEquals(List.of("极速追踪", "星海拾光", "回声小镇"), titles(ranks, R.id.tv_rank_title));

        // From the back button, DOWN moves focus into category row 0.
        activity.findViewById(R.id.fl_back).requestFocus();
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(categories.findViewHolderForAdapterPosition(0).itemView.isFocused());
        // Focusing a category row swaps in that category's ranks without a click.
        categories.findViewHolderForAdapterPosition(1).itemView.requestFocus();
        assertEquals(List.of("长河人家", "雾港疑云", "锦衣长歌"), titles(ranks, R.id.tv_rank_title));

        // RIGHT enters the rank list at card 0. UP returns to the selected category, row 1, not to
        // row 0, and RIGHT then CENTER opens rank 0, video 201.
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(card(ranks, 0).isFocused());
        press(activity, KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(categories.findViewHolderForAdapterPosition(1).itemView.isFocused());
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        Intent started = detail(activity);
        assertEquals("?ac=detail&ids=201", started.getStringExtra("nextlink"));
        assertEquals("201", started.getStringExtra("VODID"));
        assertEquals("长河人家", started.getStringExtra("VODNAME"));
        assertEquals("MOVIE", started.getStringExtra("vodtype"));
        // BACK on this screen finishes the activity.
        press(activity, KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());
    }

    /**
     * The state is always "HD" and nextlink is built from the id, so a detail intent can be
     * matched against what was stored.
     */
    private static Album album(String id, String title, String type, int typeId, String time) {
        Album album = new Album();
        album.setAlbumId(id);
        album.setAlbumTitle(title);
        album.setAlbumType(type);
        album.setAlbumState("HD");
        album.setNextLink("?ac=detail&ids=" + id);
        album.setTypeId(typeId);
        album.setTime(time);
        return album;
    }

    @Test
    public void historyAndFavouritesOpenDeleteOneAndClear() throws Exception {
        // Rows are written straight through VodDao. typeId 2 rows show on the tab that opens
        // first, and typeId 0 rows show on the favourites tab.
        VodDao dao = new VodDao(RuntimeEnvironment.getApplication());
        dao.addAlbums(album("201", "长河人家", "TVSHOW", 2, "1700000050"), false);
        dao.addAlbums(album("101", "星海拾光", "MOVIE", 2, "1700000400"), false);
        dao.addAlbums(album("402", "厨房大作战", "VARIETY", 0, "1700000300"), false);
        HistoryActivity activity = open(HistoryActivity.class);
        RecyclerView grid = activity.findViewById(R.id.rv_history);
        // Ordered by larger time first: 1700000400 (101) comes before 1700000050 (201). Album 402,
        // with typeId 0, is left out.
        assertEquals(List.of("星海拾光", "长河人家"), titles(grid, R.id.user_video_name));

        card(grid, 0).performClick();
        Intent started = detail(activity);
        assertEquals("101", started.getStringExtra("VODID"));
        assertEquals("101", started.getStringExtra("videoId"));
        assertEquals("MOVIE", started.getStringExtra("vodtype"));
        assertEquals("HD", started.getStringExtra("vodstate"));
        assertEquals("?ac=detail&ids=101", started.getStringExtra("nextlink"));
        // from_history is true only for rows opened from the first tab; the favourites row at 283
        // sends false.
        assertTrue(started.getBooleanExtra("from_history", false));

        // A long click enters delete mode and relabels the button. In that mode a click deletes
        // the row instead of opening it, and the DAO then holds one typeId 2 row.
        card(grid, 0).performLongClick();
        assertEquals("完成", text(activity, R.id.tv_history_delete));
        card(grid, 1).performClick();
        assertEquals(List.of("星海拾光"), titles(grid, R.id.user_video_name));
        assertEquals(1, dao.queryAllAppsByType(2).size());
        // BACK in delete mode leaves the mode and relabels the button; the activity does not
        // finish.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("删除", text(activity, R.id.tv_history_delete));
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.tv_tab_favorite).performClick();
        assertEquals(List.of("厨房大作战"), titles(grid, R.id.user_video_name));
        card(grid, 0).performClick();
        assertFalse(detail(activity).getBooleanExtra("from_history", true));
        // Clear empties only the shown tab's type 0. The typeId 2 row remains, and the empty label
        // becomes visible.
        activity.findViewById(R.id.tv_history_clear).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_history_empty).getVisibility());
        assertTrue(dao.queryAllAppsByType(0).isEmpty());
        assertEquals(1, dao.queryAllAppsByType(2).size());
    }
}
