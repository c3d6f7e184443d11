/*
 * Runs full-screen live TV. onCreate takes the starting channel from the intent or from saved
 * preferences, then loadLiveData fetches either a channel list or interface sources, which
 * loadSource reads as web-live channels, an M3U or a TXT playlist. showChannels groups whatever
 * arrives and plays the chosen channel; play and playUrl send each URL to the IVodPlayer or, for
 * web-live URLs, to a lazily built WebView. groupIndex, channelIndex and lineIndex name the
 * playing channel throughout, and playingUrl stops a repeated URL from restarting playback. Keys,
 * list clicks, voice broadcasts and player errors all end in play, switchLine or tryNextLine.
 */
package com.cyrano.tvlauncher.vod;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrano.tvlauncher.R;
import com.cyrano.tvlauncher.utils.EpgHelper;
import com.cyrano.tvlauncher.utils.LiveApiHelper;
import com.cyrano.tvlauncher.utils.LiveApiHelper.LiveChannel;
import com.cyrano.tvlauncher.utils.Logger;
import com.cyrano.tvlauncher.utils.M3UParser;
import com.cyrano.tvlauncher.utils.PrefKeys;
import com.cyrano.tvlauncher.utils.SharePreferenceDataUtil;
import com.cyrano.tvlauncher.utils.TXTParser;
import com.cyrano.tvlauncher.view.iOSListDialog;
import com.cyrano.tvlauncher.view.iOSToast;
import com.cyrano.tvlauncher.vod.adapter.LiveChannelAdapter;
import com.cyrano.tvlauncher.vod.adapter.LiveGroupAdapter;
import com.cyrano.tvlauncher.vod.domain.VideoInfo;
import com.cyrano.tvlauncher.vod.player.IVodPlayer;
import com.cyrano.tvlauncher.vod.player.IjkVodPlayer;
import com.cyrano.tvlauncher.vod.player.VodPlayerFactory;
import com.cyrano.tvlauncher.vod.voice.VoiceCommandHelper;
import com.cyrano.tvlauncher.webview.IWebViewClientWrapper;
import com.cyrano.tvlauncher.webview.IWebViewWrapper;
import com.cyrano.tvlauncher.webview.WebLivePlayerHelper;
import com.cyrano.tvlauncher.webview.WebViewFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 全屏直播。播放小窗交来的频道（extras channel_name、channel_url、channel_index、channel_line、
 * group_index、group_name、interface_index），没有 extras 时播放上次保存的频道；OK 或菜单键打开分组与
 * 频道列表，上下键换台，左右键换线路，菜单顶部切换接口源；加密分类在频道列表里显示密码行；接收语音的
 * 直播控制广播。退出时写回 LIVE=1、LIVEs、LIVE_LINE、gsLIVEs，小窗据此恢复到同一频道。
 * The lists are built as the small window builds them (LiveWindowManager), so that the indexes
 * handed in and back mean the same channel on both screens.
 */
public class LivePlayerActivity extends Activity {

    private static final String TAG = "LivePlayerActivity";

    private FrameLayout fl_video;
    private TextView tv_status, tv_name, tv_line, tv_current_program, tv_next_program, btn_switch_interface;
    private View ll_info, ll_menu;
    private ListView lv_group, lv_channel;

    /**
     * Plays stream URLs; a web-live URL stops it and plays in webView instead.
     */
    private IVodPlayer player;
    /**
     * Null until the first web-live URL, then kept and only hidden while a stream plays.
     */
    private IWebViewWrapper webView;
    /**
     * Config of the last web-live URL, compared with the next one to choose between reloading the
     * page and only running its play script.
     */
    private WebLivePlayerHelper.WebLiveConfig webConfig;
    /**
     * Set when the page finishes loading and cleared when a new load starts; while it is false,
     * every web-live play reloads the page.
     */
    private boolean webPageLoaded;
    /**
     * The URL last handed to a player; playUrl ignores a repeat of it, so code that must restart
     * the same URL clears it first.
     */
    private String playingUrl;

    /**
     * Filled by onInterfaceMode; it stays empty when the data comes back as a plain channel list.
     */
    private final List<LiveApiHelper.InterfaceSource> sources = new ArrayList<>();
    private int sourceIndex;
    /**
     * Insertion order is kept, so the map's keys run in the same order as groupNames.
     */
    private final Map<String, List<LiveChannel>> groups = new LinkedHashMap<>();
    /**
     * groupNames and groupCategoryIds are parallel: entry i of each describes group i, and the
     * category id is the one of that group's first channel.
     */
    private final List<String> groupNames = new ArrayList<>();
    private final List<Integer> groupCategoryIds = new ArrayList<>();
    /**
     * The rows of lv_channel: shownGroup's channels in order, or one password row while that group
     * is locked.
     */
    private final List<VideoInfo> shownChannels = new ArrayList<>();
    private LiveGroupAdapter groupAdapter;
    private LiveChannelAdapter channelAdapter;
    /**
     * -1 until a group is shown; reset on each rebuild of the lists.
     */
    private int shownGroup = -1;

    /** The playing channel; until the lists arrive, the one handed in or saved. */
    private int groupIndex, channelIndex, lineIndex;
    /** The name handed in, which finds the channel if the indexes point elsewhere; null once used. */
    private String channelName;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted five seconds after each showInfo, and removed and re-posted on the next, so the panel
     * hides five seconds after the latest call.
     */
    private final Runnable hideInfo = new Runnable() {
        @Override
        public void run() {
            ll_info.setVisibility(View.GONE);
        }
    };
    /**
     * Created anew in each onResume and unregistered in the matching onPause.
     */
    private BroadcastReceiver voiceReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_player);
        fl_video = findViewById(R.id.fl_live_player_video);
        tv_status = findViewById(R.id.tv_live_player_status);
        ll_info = findViewById(R.id.ll_live_player_info);
        tv_name = findViewById(R.id.tv_live_player_name);
        tv_line = findViewById(R.id.tv_live_player_line);
        tv_current_program = findViewById(R.id.tv_current_program);
        tv_next_program = findViewById(R.id.tv_next_program);
        ll_menu = findViewById(R.id.ll_live_player_menu);
        btn_switch_interface = findViewById(R.id.btn_switch_interface);
        lv_group = findViewById(R.id.lv_live_player_group);
        lv_channel = findViewById(R.id.lv_live_player_channel);

        // 直播内核、解码方式与画面比例来自播放设置
        SharedPreferences sp = getSharedPreferences("cyrano", Context.MODE_PRIVATE);
        // The kernel comes from the saved live-kernel name; an unset name is passed as an empty
        // string.
        player = VodPlayerFactory.createPlayer(this, VodPlayerFactory.kernelNameToId(sp.getString(PrefKeys.LIVE_CORE, "")));
        // Only the exact setting 软解码 selects software decoding; a missing or other value gives
        // hardware decoding.
        player.setDecodeMode("软解码".equals(sp.getString("live_decode", "")) ? IjkVodPlayer.DECODE_SOFTWARE : IjkVodPlayer.DECODE_HARDWARE);
        // The saved ratio label is looked up in the settings array and its position becomes the
        // resize mode; a label not in the array gives -1, which Math.max turns into mode 0.
        int ratio = Arrays.asList(getResources().getStringArray(R.array.play_setting_live_playratio)).indexOf(sp.getString("live_playratio", ""));
        player.setResizeMode(Math.max(ratio, 0));
        player.attachToContainer(fl_video);
        player.setOnPreparedListener(new IVodPlayer.OnPreparedListener() {
            @Override
            public void onPrepared() {
                tv_status.setVisibility(View.GONE);
            }
        });
        player.setOnErrorListener(new IVodPlayer.OnErrorListener() {
            @Override
            public boolean onError(int what, int extra) {
                // Any player error moves on to the channel's next line; returning true reports the
                // error as handled.
                tryNextLine();
                return true;
            }
        });

        // The adapters must exist before loadLiveData, whose callbacks fill and refresh them.
        initLists();

        Intent intent = getIntent();
        // A name in the extras means a channel was handed in with its URL; without one, the saved
        // indexes are used and nothing plays until the lists arrive.
        channelName = intent.getStringExtra("channel_name");
        if (channelName != null) {
            groupIndex = intent.getIntExtra("group_index", 0);
            channelIndex = intent.getIntExtra("channel_index", 0);
            lineIndex = intent.getIntExtra("channel_line", 0);
            tv_name.setText(channelName);
            showInfo();
            // Playback starts before the lists load; when showChannels later plays the same
            // channel on the same line, the URL equals playingUrl and the stream is not restarted.
            playUrl(intent.getStringExtra("channel_url"));
        } else {
            groupIndex = SharePreferenceDataUtil.getSharedIntData(this, "gsLIVEs", 0);
            channelIndex = SharePreferenceDataUtil.getSharedIntData(this, "LIVEs", 0);
            lineIndex = SharePreferenceDataUtil.getSharedIntData(this, "LIVE_LINE", 0);
        }
        // An extra index is used as given here and checked against the source count in
        // onInterfaceMode.
        sourceIndex = intent.getIntExtra("interface_index", LiveApiHelper.getCurrentSourceIndex());
        loadLiveData();
    }

    private void initLists() {
        groupAdapter = new LiveGroupAdapter(this, groupNames);
        groupAdapter.setGroupCategoryIds(groupCategoryIds);
        lv_group.setAdapter(groupAdapter);
        channelAdapter = new LiveChannelAdapter(this, shownChannels);
        // The password belongs to shownGroup, the group whose password row is on screen.
        channelAdapter.setOnPasswordSubmitListener(new LiveChannelAdapter.OnPasswordSubmitListener() {
            @Override
            public void onPasswordSubmit(String password) {
                unlockGroup(shownGroup, password);
            }
        });
        lv_channel.setAdapter(channelAdapter);
        // The password row's field takes focus inside its row.
        lv_channel.setItemsCanFocus(true);

        lv_group.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The selection listener also fires on programmatic selection, so the focus
                // highlight moves only while the list really has focus; moving through groups
                // refills the channel list at once.
                if (lv_group.hasFocus()) groupAdapter.setFocusedPosition(position);
                showGroup(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        lv_group.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showGroup(position);
                lv_channel.requestFocus();
            }
        });
        lv_group.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus clears the highlight with -1; gaining it highlights the current
                // selection.
                groupAdapter.setFocusedPosition(hasFocus ? lv_group.getSelectedItemPosition() : -1);
            }
        });
        lv_channel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (lv_channel.hasFocus()) channelAdapter.setFocusedPosition(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        lv_channel.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                channelAdapter.setFocusedPosition(hasFocus ? lv_channel.getSelectedItemPosition() : -1);
            }
        });
        lv_channel.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The password row plays nothing; its own field submits through the password
                // listener.
                if (shownChannels.get(position).isPasswordItem) return;
                // A channel picked from the list always starts on its first line.
                play(shownGroup, position, 0);
                hideMenu();
            }
        });
        btn_switch_interface.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInterfaceSourceDialog();
            }
        });
    }

    // ==================== Lists ====================

    private void loadLiveData() {
        showStatus("正在加载直播频道…");
        // The helper answers in one of three ways: a direct channel list goes to showChannels, an
        // error goes to the status text, and a set of interface sources is loaded one source at a
        // time.
        LiveApiHelper.loadLiveData(this, new LiveApiHelper.LiveDataCallback() {
            @Override
            public void onSuccess(List<LiveChannel> channels, String source) {
                showChannels(channels);
            }

            @Override
            public void onError(String error) {
                showStatus(error);
            }

            @Override
            public void onInterfaceMode(List<LiveApiHelper.InterfaceSource> interfaces) {
                sources.addAll(interfaces);
                // An index out of range, such as 3 with two sources, falls back to the first
                // source.
                if (sourceIndex < 0 || sourceIndex >= sources.size()) sourceIndex = 0;
                // With no sources, nothing is loaded and the loading status stays on screen.
                if (!sources.isEmpty()) loadSource();
            }
        });
    }

    /** Reads the current interface source: a playlist (M3U or TXT) or the web-live channels. */
    private void loadSource() {
        final LiveApiHelper.InterfaceSource source = sources.get(sourceIndex);
        btn_switch_interface.setText("接口：" + source.name);
        // The switch button is only shown when there is another source to switch to.
        btn_switch_interface.setVisibility(sources.size() > 1 ? View.VISIBLE : View.GONE);
        // Filled here for web-live sources, and inside the parse callbacks for playlists.
        final List<LiveChannel> list = new ArrayList<>();
        if ("weblive".equalsIgnoreCase(source.type)) {
            Map<Integer, String> categories = new HashMap<>();
            for (LiveApiHelper.WebLiveCategory cat : LiveApiHelper.getWebLiveCategories()) {
                categories.put(cat.id, cat.name);
            }
            for (LiveApiHelper.WebLiveChannelInfo info : LiveApiHelper.getWebLiveChannels()) {
                LiveChannel channel = new LiveChannel();
                channel.name = info.name;
                // A category id missing from the category map puts the channel under 网页直播.
                channel.category = categories.containsKey(info.categoryId) ? categories.get(info.categoryId) : "网页直播";
                channel.logo = LiveApiHelper.buildLogoUrl(info.name, info.logo);
                channel.vip = info.vip;
                // A web-live channel gets one unnamed line whose URL is built from its info.
                channel.lines.add(new LiveChannel.LiveLine("", info.buildWebLiveUrl()));
                list.add(channel);
            }
            // Web-live channels skip addChannel's filter and mergeDuplicateChannels and are shown
            // directly.
            showChannels(list);
        } else if ("m3u".equalsIgnoreCase(source.type)) {
            M3UParser.parseFromUrl(this, source.url, new M3UParser.M3UParseCallback() {
                @Override
                public void onSuccess(List<M3UParser.M3UChannel> channels) {
                    for (M3UParser.M3UChannel m : channels) {
                        addChannel(list, source, m.title, m.groupTitle, m.tvgId, m.logo, m.url);
                    }
                    showPlaylist(list);
                }

                @Override
                public void onError(String message) {
                    sourceFailed(message);
                }
            });
        } else {
            // Any type other than weblive and m3u, including a null type, is read as a TXT
            // playlist.
            TXTParser.parseFromUrl(this, source.url, new TXTParser.TXTParseCallback() {
                @Override
                public void onSuccess(List<TXTParser.TXTChannel> channels) {
                    for (TXTParser.TXTChannel t : channels) {
                        // TXT entries carry no EPG id or logo, so buildLogoUrl gets only the name
                        // and a null logo.
                        addChannel(list, source, t.title, t.group, null, null, t.url);
                    }
                    showPlaylist(list);
                }

                @Override
                public void onError(String message) {
                    sourceFailed(message);
                }
            });
        }
    }

    /** A playlist entry that the source does not filter out, with its encrypted category's marks. */
    private static void addChannel(List<LiveChannel> list, LiveApiHelper.InterfaceSource source,
                                   String name, String group, String epgId, String logo, String url) {
        // Filtered entries are dropped before any channel object is made.
        if (source.shouldFilterChannel(name, group)) return;
        LiveChannel channel = new LiveChannel();
        channel.name = name;
        channel.category = group;
        channel.epgId = epgId;
        channel.logo = LiveApiHelper.buildLogoUrl(name, logo);
        channel.lines.add(new LiveChannel.LiveLine("", url));
        // Looked up by group name; with no match, the channel keeps LiveChannel's default category
        // id and VIP fields.
        LiveApiHelper.EncryptedCategory cat = LiveApiHelper.getEncryptedCategoryByName(group);
        if (cat != null) {
            channel.categoryId = cat.id;
            channel.vip = cat.vip;
            channel.vipLevel = cat.vipLevel;
            channel.trialEnabled = cat.trialEnabled;
            channel.trialTime = cat.trialTime;
        }
        list.add(channel);
    }

    /** Playlists may call back on their parse thread; same-name entries become one channel's lines. */
    private void showPlaylist(final List<LiveChannel> list) {
        // The merge runs on the calling thread; only showChannels, which touches adapters and
        // views, is posted to the UI thread.
        final List<LiveChannel> merged = LiveApiHelper.mergeDuplicateChannels(list);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showChannels(merged);
            }
        });
    }

    /** A source that fails hands on to the next one the user may use, as the small window does. */
    private void sourceFailed(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only sources after the failing one are tried, in order, skipping those whose
                // permission check fails. For example, with four sources and the third failing,
                // only the fourth is tried; if it is not allowed, the error stays on screen.
                for (int i = sourceIndex + 1; i < sources.size(); i++) {
                    if (LiveApiHelper.checkInterfacePermission(sources.get(i)).allowed) {
                        Logger.d(TAG, "接口源失败(" + message + ")，改用: " + sources.get(i).name);
                        sourceIndex = i;
                        // The fallback is saved as the current source as well as used here.
                        LiveApiHelper.setCurrentSourceIndex(i);
                        // If this one fails too, sourceFailed searches again from its index, so
                        // the chain ends at the last source.
                        loadSource();
                        return;
                    }
                }
                showStatus(message);
            }
        });
    }

    /** Groups the channels by category in order of appearance, then plays the wanted channel. */
    private void showChannels(List<LiveChannel> channels) {
        // A list can arrive after the activity is gone, and it is then dropped.
        if (isDestroyed()) return;
        groups.clear();
        groupNames.clear();
        groupCategoryIds.clear();
        for (LiveChannel channel : channels) {
            // Channels with no category share one group named 未分类.
            String category = TextUtils.isEmpty(channel.category) ? "未分类" : channel.category;
            if (!groups.containsKey(category)) {
                groups.put(category, new ArrayList<LiveChannel>());
                groupNames.add(category);
                groupCategoryIds.add(channel.categoryId);
            }
            groups.get(category).add(channel);
        }
        groupAdapter.notifyDataSetChanged();
        // Reset so that the showGroup call below always refills the channel list from the new
        // groups.
        shownGroup = -1;
        if (groupNames.isEmpty()) {
            showStatus("暂无直播频道");
            return;
        }
        int[] at = null;
        // The wanted indexes are kept when they are in range and, if a name was handed in, the
        // channel there has that name. Otherwise that name is searched for exactly, and failing
        // both, play starts at group 0, channel 0. For example, a channel handed in at group 2,
        // index 5 that this list holds at group 0, index 3 fails the name check and is found at
        // {0, 3}.
        if (groupIndex >= 0 && groupIndex < groupNames.size() && channelIndex >= 0 && channelIndex < channels(groupIndex).size()
                && (channelName == null || channelName.equals(channels(groupIndex).get(channelIndex).name))) {
            at = new int[]{groupIndex, channelIndex};
        } else if (channelName != null) {
            at = findChannel(channelName, false);
        }
        if (at == null) {
            at = new int[]{0, 0};
            lineIndex = 0;
        }
        // Cleared so that later rebuilds, such as after a source switch, go by indexes alone.
        channelName = null;
        groupIndex = at[0];
        channelIndex = at[1];
        showGroup(groupIndex);
        play(groupIndex, channelIndex, lineIndex);
    }

    private List<LiveChannel> channels(int group) {
        // The group must be in range; the map lookup goes through its name.
        return groups.get(groupNames.get(group));
    }

    private boolean isLocked(int group) {
        int categoryId = groupCategoryIds.get(group);
        // A group is locked while its category is encrypted and has not been unlocked.
        return LiveApiHelper.isCategoryEncrypted(categoryId) && !LiveApiHelper.isCategoryUnlocked(categoryId);
    }

    /** Fills the channel list with a group's channels, or with the password row while it is locked. */
    private void showGroup(int group) {
        // Out-of-range groups, including -1, are ignored.
        if (group < 0 || group >= groupNames.size()) return;
        shownGroup = group;
        groupAdapter.setLinkedPosition(group);
        shownChannels.clear();
        if (isLocked(group)) {
            VideoInfo passwordRow = new VideoInfo();
            passwordRow.isPasswordItem = true;
            shownChannels.add(passwordRow);
        } else {
            for (LiveChannel channel : channels(group)) {
                VideoInfo info = new VideoInfo();
                info.title = channel.name;
                // A row shows its channel's first line's URL, or an empty string when the channel
                // has no lines.
                info.url = channel.lines.isEmpty() ? "" : channel.lines.get(0).url;
                info.logo = channel.logo;
                info.group = groupNames.get(group);
                info.vip = channel.vip;
                info.vipLevel = channel.vipLevel;
                info.trialEnabled = channel.trialEnabled;
                shownChannels.add(info);
            }
        }
        // The playing channel is marked only in the playing group and only while that group is
        // unlocked.
        channelAdapter.setSelectedPosition(group == groupIndex && !isLocked(group) ? channelIndex : -1);
        channelAdapter.notifyDataSetChanged();
    }

    /** The group and channel of that name, in the playing group first; partial also takes a name that holds the other. */
    private int[] findChannel(String name, boolean partial) {
        // Pass 0 looks only at the playing group and pass 1 at every other group, in order. With
        // groups A, B and C while B plays, the search order is B, A, C, and the first match wins.
        for (int pass = 0; pass < 2; pass++) {
            for (int g = 0; g < groupNames.size(); g++) {
                if ((pass == 0) != (g == groupIndex)) continue;
                List<LiveChannel> list = channels(g);
                for (int i = 0; i < list.size(); i++) {
                    String n = list.get(i).name;
                    // Partial matching works in both directions: searching "News 1" also matches a
                    // channel named "News 10", and whichever comes first in the search order is
                    // returned.
                    if (n.equals(name) || partial && (n.contains(name) || name.contains(n))) {
                        return new int[]{g, i};
                    }
                }
            }
        }
        return null;
    }

    private void unlockGroup(final int group, final String password) {
        // The group is checked again because the lists may have been rebuilt while the password
        // was typed.
        if (group < 0 || group >= groupNames.size()) return;
        final int categoryId = groupCategoryIds.get(group);
        LiveApiHelper.verifyEncryptPassword(this, categoryId, password, new LiveApiHelper.VerifyCallback() {
            @Override
            public void onResult(boolean success, String msg) {
                if (isDestroyed()) return;
                // The server's message is shown when it has one; otherwise the outcome picks the
                // text.
                iOSToast.show(LivePlayerActivity.this, !TextUtils.isEmpty(msg) ? msg : success ? "解锁成功" : "密码错误");
                if (!success) return;
                // Recorded so that isLocked is false for this category from now on.
                LiveApiHelper.unlockCategory(categoryId, password);
                // The group list is refreshed so that its rows redraw with the new unlocked state.
                groupAdapter.notifyDataSetChanged();
                // The channel list is refilled only if the user is still looking at this group.
                if (shownGroup == group) {
                    showGroup(group);
                    lv_channel.setSelection(0);
                    // After the layout that drops the password row, so that the focus stays in the list.
                    lv_channel.post(new Runnable() {
                        @Override
                        public void run() {
                            lv_channel.requestFocus();
                        }
                    });
                }
            }
        });
    }

    // ==================== Playing ====================

    private LiveChannel playingChannel() {
        // Null while the lists are not loaded or the indexes are out of range.
        if (groupIndex < 0 || groupIndex >= groupNames.size()) return null;
        List<LiveChannel> list = channels(groupIndex);
        return channelIndex >= 0 && channelIndex < list.size() ? list.get(channelIndex) : null;
    }

    /** Plays a channel of a group on one of its lines; a locked group asks its password instead. */
    private void play(int group, int index, int line) {
        // The stream is stopped and playingUrl cleared, so the same channel restarts after
        // unlocking; the playing indexes are left unchanged, and the menu opens on the password
        // row.
        if (isLocked(group)) {
            player.stop();
            playingUrl = null;
            showStatus("「" + groupNames.get(group) + "」已加密，请输入密码");
            showMenu(group);
            return;
        }
        // The index is not range-checked here.
        LiveChannel channel = channels(group).get(index);
        groupIndex = group;
        channelIndex = index;
        lineIndex = line >= 0 && line < channel.lines.size() ? line : 0;
        groupAdapter.setSelectedPosition(group);
        channelAdapter.setSelectedPosition(shownGroup == group ? index : -1);
        // Numbered from one and padded to three digits: index 4 shows as "005  name".
        tv_name.setText(String.format("%03d  %s", index + 1, channel.name));
        showInfo();
        playUrl(channel.lines.isEmpty() ? "" : channel.lines.get(lineIndex).url);
    }

    private void playUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            showStatus("播放地址为空");
            return;
        }
        // The same URL is ignored, which also keeps the stream from restarting when showChannels
        // replays the handed-in channel.
        if (url.equals(playingUrl)) return;
        playingUrl = url;
        showStatus("加载中…");
        // A web-live URL stops the stream player and is played in the WebView.
        if (WebLivePlayerHelper.isWebLiveUrl(url)) {
            player.stop();
            playWebLive(url);
            return;
        }
        // A stream URL hides the WebView and stops its loading before the player takes over.
        if (webView != null) {
            webView.stopLoading();
            webView.setVisibility(View.GONE);
        }
        player.play(url, null);
        player.start();
    }

    /** A playing line that fails hands on to the channel's next line. */
    private void tryNextLine() {
        // Cleared first so that a later attempt at the failed URL is not ignored by playUrl.
        playingUrl = null;
        LiveChannel channel = playingChannel();
        // Lines are tried forward only, without wrapping. With three lines, a failure on the third
        // ends with the message, and lines before the starting one are not retried.
        if (channel != null && lineIndex + 1 < channel.lines.size()) {
            lineIndex++;
            iOSToast.show(this, "播放出错，自动切换线路" + (lineIndex + 1) + "/" + channel.lines.size());
            showInfo();
            playUrl(channel.lines.get(lineIndex).url);
        } else {
            showStatus("所有线路均无法播放，请切换频道");
        }
    }

    /** Channel up or down within the playing group; past either end it wraps round. */
    private void switchRelativeChannel(int offset) {
        if (playingChannel() == null) {
            iOSToast.show(this, "频道数据加载中，请稍后再试");
            return;
        }
        int size = channels(groupIndex).size();
        int index = channelIndex + offset;
        // Wraps at the ends: in a group of 20, up from index 0 goes to 19 and down from 19 goes to
        // 0.
        if (index < 0) {
            index = size - 1;
        } else if (index >= size) {
            index = 0;
        }
        // A switched-to channel starts on its first line.
        play(groupIndex, index, 0);
    }

    private void switchLine(int offset) {
        LiveChannel channel = playingChannel();
        if (channel == null || channel.lines.size() <= 1) {
            iOSToast.show(this, "当前频道只有一条线路");
            return;
        }
        // Adding the line count keeps the result non-negative. With three lines at index 0, an
        // offset of -1 gives (0 - 1 + 3) % 3 = 2.
        lineIndex = (lineIndex + offset + channel.lines.size()) % channel.lines.size();
        // Cleared so that the line restarts even when two lines share one URL.
        playingUrl = null;
        showInfo();
        playUrl(channel.lines.get(lineIndex).url);
        iOSToast.show(this, "已切换到线路" + (lineIndex + 1) + "/" + channel.lines.size());
    }

    private void switchChannelByName(String name) {
        if (TextUtils.isEmpty(name) || groupNames.isEmpty()) return;
        // There are three attempts: an exact name, then a partial one, then a partial one with 台
        // and 频道 removed, so "新闻频道" is finally searched as "新闻".
        int[] at = findChannel(name, false);
        if (at == null) at = findChannel(name, true);
        String fuzzy = name.replace("台", "").replace("频道", "");
        // The stripped name is only tried when removal changed it and left something behind.
        if (at == null && fuzzy.length() > 0 && !fuzzy.equals(name)) at = findChannel(fuzzy, true);
        if (at == null) {
            iOSToast.show(this, "未找到频道: " + name);
            return;
        }
        iOSToast.show(this, "切换到" + channels(at[0]).get(at[1]).name);
        // The target group is shown first, so that play can mark the channel in the list.
        if (shownGroup != at[0]) showGroup(at[0]);
        play(at[0], at[1], 0);
    }

    private void showInterfaceSourceDialog() {
        String[] names = new String[sources.size()];
        for (int i = 0; i < names.length; i++) {
            LiveApiHelper.InterfaceSource source = sources.get(i);
            // A dialog index is the same as a source index; the current source and sources needing
            // membership are marked in their labels.
            names[i] = source.name + (i == sourceIndex ? "（当前）"
                    : LiveApiHelper.checkInterfacePermission(source).allowed ? "" : "（开通会员）");
        }
        iOSListDialog dialog = new iOSListDialog(this);
        dialog.setTitle("切换接口源");
        dialog.setItems(names, new iOSListDialog.OnItemClickListener() {
            @Override
            public void onItemClick(int index, String itemText) {
                switchInterfaceSource(index);
            }
        });
        dialog.show();
    }

    /** Another source starts at its first channel; a VIP source needs its permission. */
    private void switchInterfaceSource(int index) {
        // Choosing the current source or an out-of-range index does nothing.
        if (index == sourceIndex || index < 0 || index >= sources.size()) return;
        LiveApiHelper.InterfaceSource source = sources.get(index);
        if (!LiveApiHelper.checkInterfacePermission(source).allowed) {
            iOSToast.show(this, "「" + source.name + "」为会员专属线路，请开通VIP");
            return;
        }
        sourceIndex = index;
        LiveApiHelper.setCurrentSourceIndex(index);
        // Zeroed so that the indexes showChannels checks point at the first channel of the new
        // lists.
        groupIndex = 0;
        channelIndex = 0;
        lineIndex = 0;
        loadSource();
    }

    // ==================== Web live ====================

    private void playWebLive(String url) {
        WebLivePlayerHelper.WebLiveConfig config = WebLivePlayerHelper.parseWebLiveUrl(url);
        String loadUrl = WebLivePlayerHelper.getLoadUrl(this, config);
        // With no load URL for this config, nothing is played and the status reports it.
        if (loadUrl == null) {
            showStatus("播放器无URL配置");
            return;
        }
        // The WebView is built on first use and added to fl_video after the player view, so it
        // draws over it at full size.
        if (webView == null) {
            webView = WebViewFactory.create(this);
            WebLivePlayerHelper.configureWebViewForLive(webView);
            fl_video.addView(webView.getView(), new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            webView.setWebViewClient(new WebLiveClient());
        }
        webView.setVisibility(View.VISIBLE);
        // The page reloads when none has finished loading yet or when the helper finds the new
        // config needs another page; otherwise only the play script runs in the loaded page.
        boolean reload = !webPageLoaded || WebLivePlayerHelper.needReloadPage(webConfig, config);
        webConfig = config;
        if (reload) {
            webPageLoaded = false;
            webView.loadUrl(loadUrl);
        } else {
            evaluate(WebLivePlayerHelper.getPlayScript(this, config));
            tv_status.setVisibility(View.GONE);
        }
    }

    private void evaluate(String script) {
        // Empty scripts are skipped.
        if (!TextUtils.isEmpty(script)) webView.evaluateJavascript(script);
    }

    /** The page gets the pre-hide script as it starts, then its init, play and full-screen scripts. */
    private class WebLiveClient implements IWebViewClientWrapper {
        @Override
        public boolean shouldOverrideUrlLoading(IWebViewWrapper view, String url) {
            // Returning false lets the WebView follow each navigation itself.
            return false;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(IWebViewWrapper view, String url, Map<String, String> headers) {
            // A non-null response from the helper replaces the network response; null lets the
            // WebView load the resource normally.
            return WebLivePlayerHelper.interceptHtmlAndInjectCss(url, headers);
        }

        @Override
        public void onPageStarted(IWebViewWrapper view, String url, Bitmap favicon) {
            // Runs as each page starts, before onPageFinished's scripts.
            view.evaluateJavascript(WebLivePlayerHelper.getPreHideScript());
        }

        @Override
        public void onPageFinished(IWebViewWrapper view, String url) {
            // Scripts need a config; a finish after the activity is gone is ignored.
            if (isDestroyed() || webConfig == null) return;
            webPageLoaded = true;
            evaluate(WebLivePlayerHelper.getInitScript(LivePlayerActivity.this, webConfig));
            evaluate(WebLivePlayerHelper.getPlayScript(LivePlayerActivity.this, webConfig));
            evaluate(WebLivePlayerHelper.getAutoFullscreenScript(LivePlayerActivity.this, webConfig));
            tv_status.setVisibility(View.GONE);
        }

        @Override
        public void onReceivedError(IWebViewWrapper view, int errorCode, String description, String failingUrl) {
            // Cleared so that choosing the same channel again reloads the page.
            playingUrl = null;
            showStatus("页面加载错误: " + description);
        }

        @Override
        public void onReceivedSslError(IWebViewWrapper view, SslErrorHandler handler, SslError error) {
            // A certificate error cancels the load.
            handler.cancel();
        }
    }

    // ==================== Screen ====================

    private void showStatus(String text) {
        tv_status.setText(text);
        tv_status.setVisibility(View.VISIBLE);
    }

    /** Shows the channel's name, line and programmes for a few seconds. */
    private void showInfo() {
        LiveChannel channel = playingChannel();
        // The line text is shown only for channels with more than one line.
        tv_line.setText(channel != null && channel.lines.size() > 1
                ? "线路" + (lineIndex + 1) + "/" + channel.lines.size() + "  ←→ 切换线路" : "");
        // Cleared before the asynchronous query so that the last channel's programmes do not
        // linger.
        tv_current_program.setText("");
        tv_next_program.setText("");
        if (channel != null) {
            // The EPG is queried by the channel's EPG id, or by its name when it has none.
            final String epgName = TextUtils.isEmpty(channel.epgId) ? channel.name : channel.epgId;
            EpgHelper.queryEpg(epgName, new EpgHelper.EpgCallback() {
                @Override
                public void onSuccess(EpgHelper.EpgData epgData) {
                    LiveChannel now = playingChannel();
                    // A result is dropped if another channel has started meanwhile, which is
                    // checked by comparing the key of the channel now playing.
                    if (isDestroyed() || now == null || !epgName.equals(TextUtils.isEmpty(now.epgId) ? now.name : now.epgId)) return;
                    String current = epgData.getCurrentProgram();
                    String next = epgData.getNextProgram();
                    // An empty programme name is shown as 精彩节目.
                    tv_current_program.setText("正在播放：" + (current.isEmpty() ? "精彩节目" : current));
                    tv_next_program.setText("即将播放：" + (next.isEmpty() ? "精彩节目" : next));
                }

                @Override
                public void onError(String error) {
                    Logger.d(TAG, "EPG查询失败: " + error);
                }
            });
        }
        // The info panel stays hidden while the menu is open, but the hide timer restarts either
        // way.
        if (ll_menu.getVisibility() != View.VISIBLE) ll_info.setVisibility(View.VISIBLE);
        handler.removeCallbacks(hideInfo);
        handler.postDelayed(hideInfo, 5000);
    }

    /** Opens the lists on a group, with the focus on its playing channel or on its password row. */
    private void showMenu(int group) {
        // This also covers lists that have not loaded, where groupIndex 0 has no group.
        if (group < 0 || group >= groupNames.size()) {
            iOSToast.show(this, "频道数据加载中，请稍后再试");
            return;
        }
        ll_menu.setVisibility(View.VISIBLE);
        ll_info.setVisibility(View.GONE);
        lv_group.setSelection(group);
        // showGroup is called directly rather than left to the selection listener, so the channel
        // list is filled before it is focused.
        showGroup(group);
        final boolean locked = isLocked(group);
        // A locked group or a group that is not playing opens at its first row; the playing group
        // opens at the playing channel.
        lv_channel.setSelection(locked || group != groupIndex ? 0 : channelIndex);
        lv_channel.requestFocus();
        if (locked) {
            // Rows exist only after the list lays out, so focusing the password row waits for a
            // post.
            lv_channel.post(new Runnable() {
                @Override
                public void run() {
                    View row = lv_channel.getChildAt(0);
                    if (row != null && !shownChannels.isEmpty() && shownChannels.get(0).isPasswordItem) row.requestFocus();
                }
            });
        }
    }

    private void hideMenu() {
        ll_menu.setVisibility(View.GONE);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int code = event.getKeyCode();
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        if (ll_menu.getVisibility() == View.VISIBLE) {
            // MENU and BACK close the menu on key down, and their release is consumed too, so BACK
            // does not reach the activity and close the screen.
            if (code == KeyEvent.KEYCODE_MENU || code == KeyEvent.KEYCODE_BACK) {
                if (down) hideMenu();
                return true;
            }
            // Other keys go to the focused list or password field.
            return super.dispatchKeyEvent(event);
        }
        switch (code) {
            // Each handled key acts on its down event and consumes its up event as well.
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_CHANNEL_UP:
                if (down) switchRelativeChannel(-1);
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                if (down) switchRelativeChannel(1);
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (down) switchLine(-1);
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (down) switchLine(1);
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_MENU:
                // The key's release stays here, so that it does not click the row it focuses.
                if (down) showMenu(groupIndex);
                return true;
        }
        // Unhandled keys, such as BACK while the menu is closed, take the default path.
        return super.dispatchKeyEvent(event);
    }

    // ==================== Lifecycle ====================

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is raised only while this screen is resumed and lowered again in onPause.
        VoiceCommandHelper.setLivePlayerActive(true);
        voiceReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getStringExtra("action");
                Logger.d(TAG, "[全屏直播语音] action=" + action);
                if (action == null) return;
                // The action only has to start with LiveSwitch:, while the channel name comes from
                // its own extra.
                if (action.startsWith("LiveSwitch:")) {
                    switchChannelByName(intent.getStringExtra("channelName"));
                } else if ("LiveNext".equals(action)) {
                    switchRelativeChannel(1);
                } else if ("LivePrev".equals(action)) {
                    switchRelativeChannel(-1);
                }
            }
        };
        // Registered on every resume, matching the unregister in each pause.
        registerReceiver(voiceReceiver, new IntentFilter(VoiceCommandHelper.ACTION_LIVE_CONTROL));
    }

    @Override
    protected void onPause() {
        super.onPause();
        VoiceCommandHelper.setLivePlayerActive(false);
        unregisterReceiver(voiceReceiver);
        // Indexes are saved only when the screen is closing, not when it is merely paused. They
        // are whatever the playing indexes hold, so these are the handed-in or saved values if the
        // lists never loaded.
        if (isFinishing()) {
            // 交回小窗：LiveWindowManager.syncChannelFromLivePlayer 读这四项
            SharePreferenceDataUtil.setSharedIntData(this, "LIVE", 1);
            SharePreferenceDataUtil.setSharedIntData(this, "LIVEs", channelIndex);
            SharePreferenceDataUtil.setSharedIntData(this, "LIVE_LINE", lineIndex);
            SharePreferenceDataUtil.setSharedIntData(this, "gsLIVEs", groupIndex);
        }
    }

    @Override
    protected void onDestroy() {
        // Removes the pending hideInfo so that it cannot run on a destroyed screen.
        handler.removeCallbacksAndMessages(null);
        player.release();
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }
}
