/*
 * Turns a nextlink or id from the caller into a playable page: onCreate resolves the video's id
 * and link, restores this video's stored history into the fullscreen controller and fields, and
 * requests the detail; onDetail parses the JSON into lines and episodes, builds their buttons and
 * starts playback. A self-repeating runnable on the main handler drives the small and full-screen
 * progress, the trial stop, danmaku sync and timed history saves. The fields player, prepared,
 * resumePosition, sourceIndex and episodeIndex are shared by every playback path, and
 * resumePosition is consumed once, in onPrepared. VodFullscreenController reads and drives this
 * state through the Callback methods near the end.
 */
package com.cyrano.tvlauncher.vod;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.volley.toolbox.StringRequest;
import com.cyrano.tvlauncher.R;
import com.cyrano.tvlauncher.application.MyVolley;
import com.cyrano.tvlauncher.danmu.DanmuParser;
import com.cyrano.tvlauncher.danmu.TvDanmakuCacheStuffer;
import com.cyrano.tvlauncher.glide.TvGlideUtils;
import com.cyrano.tvlauncher.utils.BackgroundThemeManager;
import com.cyrano.tvlauncher.utils.DanmuSettingsManager;
import com.cyrano.tvlauncher.utils.PrefKeys;
import com.cyrano.tvlauncher.utils.Rc4;
import com.cyrano.tvlauncher.utils.SharePreferenceDataUtil;
import com.cyrano.tvlauncher.utils.Utils;
import com.cyrano.tvlauncher.vod.dao.VodDao;
import com.cyrano.tvlauncher.vod.db.Album;
import com.cyrano.tvlauncher.vod.domain.VodUrl;
import com.cyrano.tvlauncher.vod.domain.VodUrlList;
import com.cyrano.tvlauncher.vod.player.ExoVodPlayer;
import com.cyrano.tvlauncher.vod.player.IVodPlayer;
import com.cyrano.tvlauncher.vod.player.SystemVodPlayer;
import com.cyrano.tvlauncher.vod.player.VodPlayerFactory;
import com.cyrano.tvlauncher.vod.theme.IVodThemeHandler;
import com.cyrano.tvlauncher.vod.theme.VodThemeHandlerFactory;
import com.cyrano.tvlauncher.vod.voice.VoiceCommandHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.ui.widget.DanmakuView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The detail page of a video, and the host of its playback: the details, lines and episodes from
 * the server's detail call (the caller's nextlink, or "?ac=detail&ids=" and its id), playback in the
 * small window and in full screen (VodFullscreenController), the favourite, the play history written
 * as it plays (episode, line, position, skip head and tail, ratio, speed and kernel, restored on the
 * next visit), the danmaku, and the voice app's playback commands. Callers send nextlink, VODID or videoId, VODNAME, vodtype, vodstate
 * and from_history (continue watching: play at once in full screen).
 *
 * A VIP video plays to its trial length for a user without VIP, then stops.
 */
public class VodDetailsActivity extends Activity implements VodFullscreenController.Callback {

    /**
     * Type ids of VodDao rows: a favourite and a history row can share one album id, so every
     * lookup, delete and query passes one of these.
     */
    private static final int TYPE_FAVORITE = 0;
    private static final int TYPE_HISTORY = 2;
    /**
     * Milliseconds between progress ticks; it also sets how precisely the trial stop fires, so
     * playback may pass the trial limit by up to about half a second before onProgress pauses it.
     */
    private static final int PROGRESS_INTERVAL = 500;
    /** How often the play history is kept on this device while playing. */
    private static final int HISTORY_INTERVAL = 10000;

    /**
     * Main-looper handler, so the progress runnable touches views on the UI thread; onDestroy
     * removes everything posted to it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SharedPreferences sp;
    private IVodThemeHandler themeHandler;
    private VodFullscreenController controller;
    private DanmuSettingsManager danmuSettings;
    private VodDao dao;

    /**
     * Query part appended after "/vod" in the detail URL; describe stores it in favourite and
     * history rows too.
     */
    private String nextLink;
    private String vodId;
    private String vodName;
    private String vodType;
    private String vodState;
    private String vodPic;
    private boolean fromHistory;
    /**
     * Both come from the detail response and stay false and 0 until it arrives, so
     * getTrialLimitPosition returns 0 before then.
     */
    private boolean vip;
    private int trialSeconds;
    private String danmuJson;
    /**
     * Filled only by onDetail and empty until then; sourceIndex indexes it, and getCurrentEpisodes
     * returns an empty list while it is empty.
     */
    private final List<VodUrl> sources = new ArrayList<>();
    /**
     * Index into sources; set from the history's line name in onDetail, otherwise 0.
     */
    private int sourceIndex;
    /**
     * Index into the current line's episodes; restored from history in onCreate and reset to 0 in
     * onDetail when that line has fewer episodes.
     */
    private int episodeIndex;
    /** This video's play history; null until it first plays. */
    private Album history;

    /**
     * Made lazily by createPlayer on the first playEpisode and reused across episodes and lines;
     * only switchKernel and onDestroy release it.
     */
    private IVodPlayer player;
    /**
     * The kernel to create with; createPlayer overwrites it with the kind the factory actually
     * made.
     */
    private int kernel;
    /**
     * False from each play() call until onPrepared; position reads, seeks and saves check it so
     * they never act on an episode still loading.
     */
    private boolean prepared;
    /** Where the next prepared episode starts: the history's position, or the one kept on a switch. */
    private int resumePosition;
    /**
     * Set in onPause only when the player was playing, so onResume restarts playback only in that
     * case.
     */
    private boolean playingBeforePause;
    /**
     * Wall-clock time of the last saveHistory; every save resets it, including the one each
     * playEpisode makes, and onProgress saves again once 10 s have passed.
     */
    private long lastHistorySave;

    private View content;
    private View videoBox;
    private FrameLayout playerContainer;
    private View playerControl;
    private View smallWindowClick;
    private DanmakuView danmakuView;
    private SeekBar sbSmallProgress;
    private TextView tvSmallCurrent;
    private TextView tvSmallTotal;
    private TextView tvName;
    private TextView btnPlay;
    private TextView btnFavorite;
    private LinearLayout llSources;
    private LinearLayout llEpisodes;

    /**
     * Posted first at the end of onCreate and reposts itself every 500 ms for the whole life of
     * the page, even with no player; it reports only while a prepared player exists.
     */
    private final Runnable progress = new Runnable() {
        @Override
        public void run() {
            if (player != null && prepared) {
                onProgress(player.getCurrentPosition(), player.getDuration());
            }
            handler.postDelayed(this, PROGRESS_INTERVAL);
        }
    };

    /** The voice app's playback commands (VoiceCommandHelper's VOICE_CONTROL broadcast) while this page shows. */
    private final BroadcastReceiver voiceControl = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // String.valueOf turns a missing action into the text "null", which matches no branch
            // of onVoiceControl, so such a broadcast does nothing.
            onVoiceControl(String.valueOf(intent.getStringExtra("action")), intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Holds the detail style, the small-window switch and the user's VIP expiry, all read
        // below.
        sp = getSharedPreferences("cyrano", MODE_PRIVATE);
        themeHandler = VodThemeHandlerFactory.getHandler(this);
        // "简约" is the plain detail style of the theme settings; any other style has the full page.
        String style = sp.getString("detail_page_style", "现代风格");
        // The layout must be in place before the theme handler and the findViewById calls below
        // look up their views.
        setContentView("简约".equals(style) ? themeHandler.getSimpleLayoutResId() : themeHandler.getLayoutResId());
        themeHandler.initViews(this);
        themeHandler.applyBackgroundTheme(this);
        BackgroundThemeManager.getInstance(this).applyDetailBackground(this, style);

        nextLink = getIntent().getStringExtra("nextlink");
        vodId = getIntent().getStringExtra("VODID");
        if (TextUtils.isEmpty(vodId)) vodId = getIntent().getStringExtra("videoId");
        if (TextUtils.isEmpty(nextLink) && !TextUtils.isEmpty(vodId)) nextLink = "?ac=detail&ids=" + vodId;
        // Example: only nextlink "?ac=detail&ids=77" is given, so vodId becomes "77". With neither
        // extra both stay null, and the favourite and history code skips its work.
        if (TextUtils.isEmpty(vodId) && nextLink != null) vodId = Uri.parse(nextLink).getQueryParameter("ids");
        vodName = getIntent().getStringExtra("VODNAME");
        vodType = getIntent().getStringExtra("vodtype");
        vodState = getIntent().getStringExtra("vodstate");
        fromHistory = getIntent().getBooleanExtra("from_history", false);

        content = findViewById(R.id.ll_vod_content);
        videoBox = findViewById(R.id.video_box);
        playerContainer = findViewById(R.id.fl_player_container);
        playerControl = findViewById(R.id.ll_player_control);
        smallWindowClick = findViewById(R.id.v_small_window_click);
        danmakuView = findViewById(R.id.danmaku_view);
        sbSmallProgress = findViewById(R.id.sb_small_progress);
        tvSmallCurrent = findViewById(R.id.tv_small_current_time);
        tvSmallTotal = findViewById(R.id.tv_small_total_time);
        tvName = findViewById(R.id.tv_vod_name);
        btnPlay = findViewById(R.id.btn_play);
        btnFavorite = findViewById(R.id.btn_favorite);
        llSources = findViewById(R.id.ll_source_container);
        llEpisodes = findViewById(R.id.ll_episode_container);
        tvName.setText(vodName);

        danmuSettings = new DanmuSettingsManager(this);
        dao = new VodDao(this);
        // Needs vodId resolved first; this row restores the episode, position, skip times, speed,
        // ratio and kernel below.
        history = findAlbum(TYPE_HISTORY);
        // A negative stored kernel means none was kept for this video, so the device-wide choice
        // from VodPlayerFactory is used.
        kernel = history != null && history.getPlayerKernel() >= 0
                ? history.getPlayerKernel() : VodPlayerFactory.readKernelFromSp(this);
        // Must exist before the restores below and before updateDanmakuVisibility, which asks it
        // whether the page is in full screen.
        controller = new VodFullscreenController(this, this);
        controller.initViews();
        // Restored into the controller before any player exists, so createPlayer takes the speed
        // and onPrepared the ratio from it; a negative scale leaves the controller's own default
        // ratio.
        if (history != null) {
            episodeIndex = history.getPlayIndex();
            // Consumed by the first onPrepared, which seeks there; playEpisodeManually zeroes it
            // so a chosen episode starts from the beginning.
            resumePosition = history.getCollectionTime();
            controller.setSkipHeadTime((int) history.getOpening());
            controller.setSkipTailTime((int) history.getEnding());
            controller.setSpeedSilent(history.getSpeed());
            if (history.getScale() >= 0) controller.setRatioSilent(history.getScale());
        }
        // With the small window off, nothing plays on this page until playFullscreen or an episode
        // click enters full screen.
        if (!isSmallWindowEnabled()) {
            playerContainer.setVisibility(View.GONE);
            playerControl.setVisibility(View.GONE);
            smallWindowClick.setVisibility(View.GONE);
        }
        updateDanmakuVisibility();

        View.OnClickListener fullscreen = v -> playFullscreen();
        btnPlay.setOnClickListener(fullscreen);
        smallWindowClick.setOnClickListener(fullscreen);
        btnFavorite.setOnClickListener(v -> toggleFavorite());
        // Shows the state for the caller's id; onDetail calls it again because the server may
        // return a different id.
        updateFavorite();
        View focus = themeHandler.getDefaultFocusView(this);
        if (focus != null) focus.requestFocus();
        // The detail arrives asynchronously in onDetail; the progress loop starts now and idles
        // until a player is prepared.
        loadDetail();
        handler.post(progress);
    }

    // ==================== The server's detail ====================

    private void loadDetail() {
        // The stored server settings are decrypted before use; the address is Api_url,
        // "/api.php/", BASE_HOST, "/vod", then nextLink, the same shape as SearchActivity.apiUrl
        // with "/vod" as the call.
        String apiUrl = Rc4.decry_RC4(SharePreferenceDataUtil.getSharedStringData(this, "Api_url", ""), PrefKeys.rc4Key);
        String baseHost = Rc4.decry_RC4(SharePreferenceDataUtil.getSharedStringData(this, "BASE_HOST", ""), PrefKeys.rc4Key);
        // A failed request only shows a toast; the page keeps the caller's title and no lines, so
        // nothing can play.
        MyVolley.getRequestQueue().add(new StringRequest(apiUrl + "/api.php/" + baseHost + "/vod" + nextLink,
                this::onDetail, error -> Utils.showToast(this, "影片详情加载失败", R.drawable.toast_err)) {
            // Built for each request, so the Authorization value is read from the preferences at
            // send time.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", Rc4.decry_RC4(
                        SharePreferenceDataUtil.getSharedStringData(VodDetailsActivity.this, "Authorization", ""), PrefKeys.rc4Key));
                return headers;
            }
        });
    }

    private void onDetail(String body) {
        // The response can arrive after the page has begun finishing; nothing is built then.
        if (isFinishing()) return;
        JSONObject data;
        // optJSONObject gives null when "data" is missing or not an object, so bad JSON and a
        // missing video end in the same toast.
        try {
            data = new JSONObject(body).optJSONObject("data");
        } catch (JSONException e) {
            data = null;
        }
        if (data == null) {
            Utils.showToast(this, "影片不存在", R.drawable.toast_err);
            return;
        }
        // The two-argument optString keeps the caller's value when the server omits a field; a
        // changed vodId affects later favourite and history rows, while history was already looked
        // up with the caller's id.
        vodId = data.optString("id", vodId);
        vodName = data.optString("name", vodName);
        vodType = data.optString("type", vodType);
        vodState = data.optString("state", vodState);
        vodPic = data.optString("pic");
        // Only the value 1 marks a VIP video; a missing trial reads as 0 seconds, which blocks
        // playEpisode for a user without VIP.
        vip = data.optInt("vip") == 1;
        trialSeconds = data.optInt("trial");
        tvName.setText(vodName);
        TextView info = findViewById(R.id.tv_vod_info);
        // Example: score "8.5", year "2020", area empty, type_name "剧情" gives "8.5分 · 2020 · 剧情";
        // the separator is added only once the text is non-empty, and empty fields are skipped.
        StringBuilder text = new StringBuilder(data.optString("score").isEmpty() ? "" : data.optString("score") + "分");
        for (String key : new String[]{"year", "area", "type_name", "class", "state"}) {
            if (!data.optString(key).isEmpty()) text.append(text.length() > 0 ? " · " : "").append(data.optString(key));
        }
        info.setText(text);
        ((TextView) findViewById(R.id.tv_vod_actor)).setText(data.optString("actor").isEmpty() ? "" : "主演：" + data.optString("actor"));
        ((TextView) findViewById(R.id.tv_vod_blurb)).setText(data.optString("blurb"));
        ImageView poster = findViewById(R.id.iv_vod_poster);
        // The null check lets a layout without this view skip the poster.
        if (poster != null) TvGlideUtils.loadPoster(this, vodPic, poster, 8);

        // Cleared before parsing so the line list and the buttons built from it always match this
        // response.
        sources.clear();
        JSONArray lines = data.optJSONArray("lines");
        for (int i = 0; lines != null && i < lines.length(); i++) {
            JSONObject line = lines.optJSONObject(i);
            VodUrl source = new VodUrl();
            source.setName(line.optString("name"));
            JSONArray episodes = line.optJSONArray("episodes");
            for (int j = 0; episodes != null && j < episodes.length(); j++) {
                VodUrlList episode = new VodUrlList();
                episode.setTitle(episodes.optJSONObject(j).optString("title"));
                episode.setUrl(episodes.optJSONObject(j).optString("url"));
                source.getUrlList().add(episode);
            }
            // Restores the history's line by name; if two lines share the name the last one wins,
            // and with no match sourceIndex stays 0.
            if (history != null && source.getName().equals(history.getSourceName())) sourceIndex = sources.size();
            sources.add(source);
        }
        // With no lines no buttons are built and nothing plays; playFullscreen also returns early
        // on an empty list.
        if (sources.isEmpty()) return;
        // Example: history says index 12 but this line has 10 episodes, so playback starts at
        // index 0.
        if (episodeIndex >= getCurrentEpisodes().size()) episodeIndex = 0;
        refreshSources();
        refreshEpisodes();
        updateFavorite();
        loadDanmaku(data.optString("danmu"));
        // Continue-watching goes straight to full screen; otherwise the episode auto-plays only
        // when the small window is on.
        if (fromHistory) {
            playFullscreen();
        } else if (isSmallWindowEnabled()) {
            playEpisode(episodeIndex);
        }
    }

    /**
     * Rebuilds every line button so the highlight follows sourceIndex; an unnamed second line is
     * labelled "源2". Clicking the current line does nothing.
     */
    private void refreshSources() {
        llSources.removeAllViews();
        for (int i = 0; i < sources.size(); i++) {
            TextView view = new TextView(this);
            view.setText(TextUtils.isEmpty(sources.get(i).getName()) ? "源" + (i + 1) : sources.get(i).getName());
            view.setTextSize(14);
            view.setGravity(android.view.Gravity.CENTER);
            int pad = getResources().getDimensionPixelSize(R.dimen.sm_24);
            view.setPadding(pad, 0, pad, 0);
            view.setFocusable(true);
            view.setClickable(true);
            themeHandler.applySourceButtonStyle(view, i == sourceIndex);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    getResources().getDimensionPixelSize(R.dimen.sm_56));
            lp.rightMargin = getResources().getDimensionPixelSize(R.dimen.sm_16);
            final int index = i;
            view.setOnClickListener(v -> {
                if (index != sourceIndex) switchSource(index);
            });
            llSources.addView(view, lp);
        }
    }

    /**
     * Rebuilt on every playEpisode so the highlighted button follows episodeIndex.
     */
    private void refreshEpisodes() {
        llEpisodes.removeAllViews();
        List<VodUrlList> episodes = getCurrentEpisodes();
        for (int i = 0; i < episodes.size(); i++) {
            View item = getLayoutInflater().inflate(R.layout.item_vod_episode, llEpisodes, false);
            TextView text = item.findViewById(R.id.tv_episode_text);
            text.setText(episodes.get(i).getTitle());
            ((LinearLayout.LayoutParams) item.getLayoutParams()).rightMargin = getResources().getDimensionPixelSize(R.dimen.sm_16);
            item.setFocusable(true);
            item.setClickable(true);
            themeHandler.applyEpisodeButtonStyle(item, text, i == episodeIndex);
            final int index = i;
            item.setOnClickListener(v -> {
                // A clicked episode starts from 0; with the small window off it is shown in full
                // screen, since it would otherwise play unseen.
                playEpisodeManually(index);
                if (!isSmallWindowEnabled()) controller.enterFullscreen();
            });
            llEpisodes.addView(item);
        }
    }

    // ==================== Playback ====================

    /** Plays the current episode (if nothing plays yet) in full screen. */
    private void playFullscreen() {
        // playEpisode can return without a player (index out of range, or a VIP video with no
        // trial), so the second check stops before entering full screen.
        if (sources.isEmpty()) return;
        if (player == null) playEpisode(episodeIndex);
        if (player == null) return;
        controller.enterFullscreen();
        // Restarts a paused, prepared player; an unprepared one is started by onPrepared.
        if (prepared && !player.isPlaying()) {
            player.start();
            onPlayerResume();
        }
    }

    @Override
    public void playEpisodeManually(int index) {
        resumePosition = 0;
        playEpisode(index);
    }

    @Override
    public void playEpisode(int index) {
        List<VodUrlList> episodes = getCurrentEpisodes();
        // Out-of-range indexes are ignored silently, which covers voice "PlayIndex" numbers past
        // the end and index -1 from switchSource.
        if (episodes == null || index < 0 || index >= episodes.size()) return;
        // Blocked only when there is no trial; with a trial the episode plays and onProgress stops
        // it at the limit.
        if (vip && !isUserVip() && trialSeconds <= 0) {
            Utils.showToast(this, "请先开通VIP会员", R.drawable.toast_err);
            return;
        }
        episodeIndex = index;
        // Cleared before play() so the progress loop and saves stop reading the old episode while
        // the new one loads.
        prepared = false;
        if (player == null) createPlayer();
        controller.resetSkipTriggers();
        player.play(episodes.get(index).getUrl(), null);
        controller.updateFsInfo();
        controller.notifyEpisodeDataSetChanged();
        refreshEpisodes();
        // Saved before preparation, so the row takes resumePosition as its position: 0 for a
        // manual choice, the kept position for a switch.
        saveHistory(true);
    }

    @Override
    public void playNextEpisode() {
        // The completion listener also lands here, so the end of the last episode only shows the
        // toast.
        if (episodeIndex + 1 < getCurrentEpisodes().size()) {
            playEpisodeManually(episodeIndex + 1);
        } else {
            Utils.showToast(this, "已经是最后一集", R.drawable.toast_smile);
        }
    }

    @Override
    public void replayCurrentEpisodeKeepPosition() {
        // Keeps the live position when prepared, otherwise the still-pending one, so a replay
        // before preparation loses nothing.
        resumePosition = player != null && prepared ? player.getCurrentPosition() : resumePosition;
        playEpisode(episodeIndex);
    }

    private void createPlayer() {
        // Created with the stored or chosen kernel; the line below records which kind was actually
        // made, and the controller shows that one.
        player = VodPlayerFactory.createPlayer(this, kernel);
        // The factory falls back to IJK when the Exo player cannot be made.
        kernel = player instanceof ExoVodPlayer ? VodPlayerFactory.KERNEL_EXO
                : player instanceof SystemVodPlayer ? VodPlayerFactory.KERNEL_SYSTEM : VodPlayerFactory.KERNEL_IJK;
        controller.syncKernelDisplay(kernel);
        player.attachToContainer(playerContainer);
        // Speed and the listeners are set once per player; later episodes reuse this player and
        // keep them.
        player.setSpeed(controller.getCurrentSpeed());
        player.setOnPreparedListener(this::onPrepared);
        player.setOnCompletionListener(this::playNextEpisode);
        player.setOnErrorListener((what, extra) -> {
            Utils.showToast(this, "播放失败，请切换线路或内核", R.drawable.toast_err);
            // Returning true marks the error as handled after the toast; playback is not retried.
            return true;
        });
        player.setOnBufferingUpdateListener(controller::updateBufferProgress);
        player.setOnSeekCompleteListener(controller::onSeekComplete);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared with the player so the progress loop and saves never read a released player.
        prepared = false;
    }

    private void onPrepared() {
        prepared = true;
        // Example: a 300 s trial gives limit 300000; a stored position of 420000 is cut to 300000,
        // then the next tick pauses playback at once.
        int limit = getTrialLimitPosition();
        if (limit > 0) resumePosition = Math.min(resumePosition, limit);
        // Seeks only inside the episode; a position at or past its duration starts from 0 instead.
        if (resumePosition > 0 && resumePosition < player.getDuration()) player.seekTo(resumePosition);
        // Consumed here so a later preparation of the same player does not seek again.
        resumePosition = 0;
        player.setResizeMode(controller.getCurrentRatio());
        controller.onPlayerPrepared();
        player.start();
        // The danmaku, if downloaded, starts from where playback actually begins after the seek.
        if (danmakuView.isPrepared()) danmakuView.start(player.getCurrentPosition());
    }

    private void onProgress(int position, int duration) {
        controller.updateProgress(position, duration);
        // A duration of 0 or less leaves the small-window bar and times unchanged.
        if (duration > 0) {
            sbSmallProgress.setMax(duration);
            sbSmallProgress.setProgress(position);
            tvSmallCurrent.setText(VodFullscreenController.formatTime(position));
            tvSmallTotal.setText(VodFullscreenController.formatTime(duration));
        }
        int limit = getTrialLimitPosition();
        // The isPlaying check makes the stop fire once; if the user resumes past the limit it
        // pauses again on the next tick.
        if (limit > 0 && position >= limit && player.isPlaying()) {
            player.pause();
            danmakuView.pause();
            controller.showPlayerTip("试看结束，开通VIP观看完整版", 3000);
            Utils.showToast(this, "试看结束，请开通VIP会员", R.drawable.toast_err);
        }
        if (danmakuView.isPrepared()) {
            // Resyncs the danmaku when it drifts more than 1 s from the player, e.g. after a seek
            // made elsewhere.
            if (Math.abs(danmakuView.getCurrentTime() - position) > 1000) danmakuView.seekTo(position);
            // Equal values mean they disagree (player playing with danmaku paused, or the
            // reverse), so the danmaku follows the player.
            if (player.isPlaying() == danmakuView.isPaused()) {
                if (player.isPlaying()) danmakuView.resume(); else danmakuView.pause();
            }
        }
        // The timed save is not synced; only user steps pass true.
        if (System.currentTimeMillis() - lastHistorySave >= HISTORY_INTERVAL) saveHistory(false);
    }

    private void onVoiceControl(String action, Intent intent) {
        if ("Exit".equals(action)) {
            finish();
        } else if ("Fullscreen".equals(action)) {
            playFullscreen();
        } else if ("ExitFullscreen".equals(action)) {
            controller.exitFullscreen();
        } else if ("PlayIndex".equals(action)) {
            try {
                // The voice index counts from 1: "3" plays index 2. A non-number shows the toast,
                // and a number past the end is ignored by playEpisode.
                playEpisodeManually(Integer.parseInt(String.valueOf(intent.getStringExtra("playIndex")).trim()) - 1);
            } catch (NumberFormatException e) {
                Utils.showToast(this, "没有这一集", R.drawable.toast_err);
            }
        } else if ("ToNext".equals(action)) {
            playNextEpisode();
        } else if ("ToPre".equals(action) && episodeIndex > 0) {
            playEpisodeManually(episodeIndex - 1);
        } else if (player != null && prepared) {
            int at = player.getCurrentPosition();
            if ("Play".equals(action) && !player.isPlaying()) {
                player.start();
                onPlayerResume();
            } else if ("Pause".equals(action) && player.isPlaying()) {
                player.pause();
                onPlayerPause();
            } else if ("FastForward".equals(action)) {
                // The extras are seconds, 10 when absent; example: at 60000 ms with fastForward 30
                // the target is 90000 ms, then clamped by seekTo.
                seekTo(at + intent.getIntExtra("fastForward", 10) * 1000);
            } else if ("FastBackward".equals(action)) {
                seekTo(at - intent.getIntExtra("fastBackward", 10) * 1000);
            } else if ("SeekTo".equals(action)) {
                seekTo(intent.getIntExtra("seekTo", 0) * 1000);
            } else if ("Replay".equals(action)) {
                seekTo(0);
                player.start();
            }
        }
    }

    /** Seeks within the episode, and no further than a trial allows. */
    private void seekTo(int position) {
        // Example: position -5000 becomes 0; 7200000 on a 3600000 episode becomes 3600000; with a
        // 120 s trial it is cut again to 120000.
        int to = Math.max(0, Math.min(position, player.getDuration()));
        if (getTrialLimitPosition() > 0) to = Math.min(to, getTrialLimitPosition());
        player.seekTo(to);
        // Tells the danmaku the new position so it does not wait for the drift check.
        onPlayerSeekTo(to);
    }

    private boolean isUserVip() {
        // The "vip" preference holds an expiry in Unix seconds, compared with the clock; the value
        // 999999999 counts as VIP regardless, and the default "0" or a non-number counts as none.
        String until = sp.getString("vip", "0");
        if ("999999999".equals(until)) return true;
        try {
            return Long.parseLong(until) > System.currentTimeMillis() / 1000;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    // ==================== Favourite and history ====================

    private Album findAlbum(int typeId) {
        // Linear scan of all rows of that type; without an id there is nothing to match.
        if (vodId == null) return null;
        for (Album album : dao.queryAllAppsByType(typeId)) {
            if (vodId.equals(album.getAlbumId())) return album;
        }
        return null;
    }

    /**
     * Fills the fields favourite and history rows share, from the latest detail values.
     */
    private Album describe(Album album, int typeId) {
        album.setAlbumId(vodId);
        album.setAlbumTitle(vodName);
        album.setAlbumPic(vodPic);
        album.setAlbumType(vodType);
        album.setAlbumState(vodState);
        album.setNextLink(nextLink);
        album.setTypeId(typeId);
        return album;
    }

    private void toggleFavorite() {
        if (vodId == null) return;
        // Toggles by whether a favourite row exists for this id; updateFavorite then re-reads the
        // stored state for the label.
        if (dao.queryZJById(vodId, TYPE_FAVORITE)) {
            dao.deleteByWhere(vodId, vodType, TYPE_FAVORITE);
            Utils.showToast(this, "已取消收藏", R.drawable.toast_smile);
        } else {
            dao.addAlbums(describe(new Album(), TYPE_FAVORITE));
            Utils.showToast(this, "已收藏", R.drawable.toast_smile);
        }
        updateFavorite();
    }

    private void updateFavorite() {
        btnFavorite.setText(vodId != null && dao.queryZJById(vodId, TYPE_FAVORITE) ? "已收藏" : "收藏");
    }

    /** Keeps where this video is at and how it plays; sync marks a user's own step, sent to the cloud too. */
    private void saveHistory(boolean sync) {
        // Needs an id and at least one line; the history object is created once and updated in
        // place on every save.
        if (vodId == null || sources.isEmpty()) return;
        if (history == null) history = new Album();
        describe(history, TYPE_HISTORY);
        history.setPlayIndex(episodeIndex);
        history.setSourceName(sources.get(sourceIndex).getName());
        // Live position when prepared, otherwise the pending resumePosition, so a save during
        // loading does not record 0.
        history.setCollectionTime(player != null && prepared ? player.getCurrentPosition() : resumePosition);
        history.setOpening(controller.getSkipHeadTime());
        history.setEnding(controller.getSkipTailTime());
        history.setScale(controller.getCurrentRatio());
        history.setSpeed(controller.getCurrentSpeed());
        history.setPlayerKernel(kernel);
        dao.addAlbums(history, sync);
        lastHistorySave = System.currentTimeMillis();
    }

    // ==================== Danmaku ====================

    private void loadDanmaku(String url) {
        // The danmaku address comes from the detail; none means none is shown, and a failed
        // download is ignored.
        if (TextUtils.isEmpty(url)) return;
        MyVolley.getRequestQueue().add(new StringRequest(url, body -> {
            // The raw body is kept so a later settings change can parse it again without
            // downloading.
            danmuJson = body;
            applyDanmuSettings();
        }, error -> { }));
    }

    /** Parses the danmaku again with the current settings and shows them from the playing position. */
    @Override
    public void applyDanmuSettings() {
        // Runs only once the danmaku has downloaded; it is also the controller's hook after the
        // danmaku settings change.
        if (danmuJson == null || isFinishing()) return;
        // The parser's limits are set before it is constructed below, so they apply to this parse.
        DanmuParser.setMaxDanmakuCount(danmuSettings.getMaxCount());
        DanmuParser.setFullLoad(danmuSettings.isFullLoad());
        // Alpha is a percentage: 80 becomes 0.8.
        DanmakuContext config = DanmakuContext.create()
                .setScrollSpeedFactor(DanmuSettingsManager.getSpeedFactor(danmuSettings.getSpeed()))
                .setDanmakuTransparency(danmuSettings.getAlpha() / 100f)
                .setScaleTextSize(danmuSettings.getSize())
                .setMaximumLines(danmuSettings.getLine())
                .setCacheStuffer(new TvDanmakuCacheStuffer());
        // Paused before preparing anew; if a prepared player exists it is moved to its position
        // and resumed only while playing.
        danmakuView.pause();
        danmakuView.prepare(new DanmuParser(danmuJson, danmuSettings.isWhiteEnabled()), config);
        if (player != null && prepared) {
            danmakuView.seekTo(player.getCurrentPosition());
            if (player.isPlaying()) danmakuView.resume();
        }
    }

    private void updateDanmakuVisibility() {
        // Shown only when danmaku is on and either the page is in full screen or both the small
        // window and its danmaku are on.
        boolean shown = danmuSettings.isEnabled()
                && (controller.isFullscreen() || isSmallWindowEnabled() && danmuSettings.isWindowEnabled());
        danmakuView.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean isDanmakuEnabled() {
        return danmuSettings.isEnabled();
    }

    @Override
    public boolean toggleDanmaku() {
        // Saved first so the visibility and the returned state read the new value.
        danmuSettings.saveEnabled(!danmuSettings.isEnabled());
        updateDanmakuVisibility();
        return danmuSettings.isEnabled();
    }

    @Override
    public boolean isDanmuWindowEnabled() {
        return danmuSettings.isWindowEnabled();
    }

    @Override
    public void setDanmuWindowEnabled(boolean enabled) {
        danmuSettings.saveWindowEnabled(enabled);
        updateDanmakuVisibility();
    }

    // ==================== The rest of the controller's callback ====================

    @Override
    public void onFullscreenChanged(boolean isFullscreen) {
        // The danmaku and the focus frame lie over the player container, small or full screen.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) playerContainer.getLayoutParams();
        // Copies of the container's parameters give each overlay its own object with the
        // container's size in either mode.
        danmakuView.setLayoutParams(new FrameLayout.LayoutParams(lp));
        smallWindowClick.setLayoutParams(new FrameLayout.LayoutParams(lp));
        boolean small = isSmallWindowEnabled();
        // The small-window controls show only outside full screen and only when the small window
        // is on.
        playerControl.setVisibility(!isFullscreen && small ? View.VISIBLE : View.GONE);
        smallWindowClick.setVisibility(isFullscreen || small ? View.VISIBLE : View.GONE);
        // Entering full screen shows the decode mode the current player reports.
        if (isFullscreen && player != null) controller.syncDecodeDisplay(player.getDecodeMode());
        updateDanmakuVisibility();
    }

    @Override
    public void onPlayerSeekTo(int pos) {
        if (danmakuView.isPrepared()) danmakuView.seekTo(pos);
    }

    @Override
    public void onPlayerPause() {
        danmakuView.pause();
        // A pause saves synced, as a user step.
        saveHistory(true);
    }

    @Override
    public void onPlayerResume() {
        if (danmakuView.isPrepared()) danmakuView.resume();
    }

    @Override
    public IVodPlayer getPlayer() {
        return player;
    }

    @Override
    public String getVodName() {
        return vodName;
    }

    @Override
    public String getCurrentEpisodeTitle() {
        List<VodUrlList> episodes = getCurrentEpisodes();
        // Null when there are no lines or the index is past the line's end.
        return episodes != null && episodeIndex < episodes.size() ? episodes.get(episodeIndex).getTitle() : null;
    }

    @Override
    public View getVideoBox() {
        return videoBox;
    }

    @Override
    public FrameLayout getPlayerContainer() {
        return playerContainer;
    }

    @Override
    public View getPlayerControlView() {
        return playerControl;
    }

    @Override
    public View getContentView() {
        return content;
    }

    @Override
    public View getSmallWindowClickView() {
        return smallWindowClick;
    }

    /** The play button takes the page to full screen. */
    @Override
    public TextView getBtnFullscreen() {
        return btnPlay;
    }

    @Override
    public SeekBar getSmallWindowSeekBar() {
        return sbSmallProgress;
    }

    @Override
    public TextView getSmallWindowCurrentTime() {
        return tvSmallCurrent;
    }

    @Override
    public TextView getSmallWindowTotalTime() {
        return tvSmallTotal;
    }

    @Override
    public List<VodUrlList> getCurrentEpisodes() {
        // The empty list before the detail arrives keeps callers from indexing an empty sources
        // list.
        return sources.isEmpty() ? Collections.<VodUrlList>emptyList() : sources.get(sourceIndex).getUrlList();
    }

    @Override
    public int getCurrentEpisodeIndex() {
        return episodeIndex;
    }

    /**
     * Same value as getCurrentEpisodeIndex; both callback names read the one field.
     */
    @Override
    public int getCurrentPlayIndex() {
        return episodeIndex;
    }

    @Override
    public List<VodUrl> getSourceList() {
        return sources;
    }

    @Override
    public int getCurrentSourceIndex() {
        return sourceIndex;
    }

    /** Plays the same episode (or the last one the line has) on that line, from the same position. */
    @Override
    public void switchSource(int index) {
        // Keeps the live position if prepared, otherwise the pending one, so the new line resumes
        // at the same time.
        if (index < 0 || index >= sources.size()) return;
        resumePosition = player != null && prepared ? player.getCurrentPosition() : resumePosition;
        sourceIndex = index;
        refreshSources();
        // Example: on index 7 and the new line has 5 episodes, index 4 plays; an empty line gives
        // -1, which playEpisode ignores.
        playEpisode(Math.min(episodeIndex, getCurrentEpisodes().size() - 1));
    }

    /** Trial mode (above 0): a VIP video for a user without VIP plays this far, in ms. */
    @Override
    public int getTrialLimitPosition() {
        // Example: trial 120 gives 120000 ms; 0 means no limit, for a non-VIP video or a VIP user.
        return vip && !isUserVip() ? trialSeconds * 1000 : 0;
    }

    @Override
    public int getCurrentKernel() {
        return kernel;
    }

    /** Keeps the choice for the next videos too, and plays on with the new kernel from the same position. */
    @Override
    public void switchKernel(int kernelType) {
        // Stored device-wide for the next videos; the saveHistory of the new playEpisode also
        // records it for this video.
        kernel = kernelType;
        VodPlayerFactory.saveKernelToSp(this, kernelType);
        // With no player yet only the choice is stored, and createPlayer uses it later.
        if (player == null) return;
        resumePosition = prepared ? player.getCurrentPosition() : resumePosition;
        // Released before playEpisode so it creates a new player with the new kernel;
        // resumePosition carries the position across.
        releasePlayer();
        playEpisode(episodeIndex);
    }

    @Override
    public boolean isSmallWindowEnabled() {
        // The small window is on unless the preference turns it off.
        return sp.getBoolean("detail_small_window_enabled", true);
    }

    @Override
    public SharedPreferences getSharedPreferences() {
        return sp;
    }

    @Override
    public void onRatioChanged(int ratio) {
        // Saved only when prepared, so the row keeps a real position.
        if (prepared) saveHistory(false);
    }

    /** The next episode's start keeps the history. */
    @Override
    public void onSkipTailTriggered() {
    }

    @Override
    public boolean isPlayerPrepared() {
        return prepared;
    }

    // ==================== Keys and lifecycle ====================

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The controller sees every key event first; unhandled ones go to the normal dispatch.
        return controller.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        View focus = getCurrentFocus();
        // Key-down order: controller, then the theme handler with the focused view's id (NO_ID
        // when nothing has focus), then the default.
        return controller.onKeyDown(keyCode)
                || themeHandler.onKeyDown(keyCode, event, focus != null ? focus.getId() : View.NO_ID)
                || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        themeHandler.onResume();
        // Registered while visible and unregistered in onPause, so voice commands reach only the
        // page in front.
        registerReceiver(voiceControl, new IntentFilter(VoiceCommandHelper.ACTION_VOICE_CONTROL));
        if (playingBeforePause && player != null) {
            player.start();
            onPlayerResume();
        }
        // Cleared every time so a later resume does not restart playback the user paused.
        playingBeforePause = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        themeHandler.onPause();
        unregisterReceiver(voiceControl);
        // Only a playing player is paused; onPlayerPause also pauses the danmaku and saves the
        // history synced.
        if (player != null && player.isPlaying()) {
            playingBeforePause = true;
            player.pause();
            onPlayerPause();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the progress loop before the player goes away.
        handler.removeCallbacksAndMessages(null);
        // Saved before releasePlayer, which nulls the player the position is read from.
        if (prepared) saveHistory(false);
        releasePlayer();
        danmakuView.release();
        controller.onDestroy();
        themeHandler.onDestroy();
        super.onDestroy();
    }
}
