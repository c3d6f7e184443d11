/*
 * Handles the movie-search broadcast. It reads the "title" extra, cleans it with
 * VoiceCommandHelper.cleanKeyword, and opens HomeActivity with a voice-search action that carries
 * the keyword. Any other action, or a broadcast without extras, is ignored.
 */
package com.cyrano.tvlauncher.vod.voice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.cyrano.tvlauncher.HomeActivity;

/**
 * 电影搜索广播接收器
 * 
 * 该类用于接收语音的电影搜索广播指令 (action="android.content.movie.search.Action")。
 * 收到指令后提取并清理关键词，再通过 HomeActivity 启动搜索。
 */
public class MovieSearchReceiver extends BroadcastReceiver {
    
    private static final String TAG = "MovieSearchReceiver";
    
    /** 电影搜索指令 Action */
    public static final String MOVIE_SEARCH_ACTION = "android.content.movie.search.Action";
    
    @Override
    public void onReceive(Context context, Intent intent) {
        // 输出接收到的所有数据
        new StringBuilder().append("Action: ").append(intent != null ? intent.getAction() : "null");
        if (intent != null && intent.getExtras() != null) {
            android.os.Bundle extras = intent.getExtras();
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                new StringBuilder().append("Extra[").append(key).append("] = ").append(value);
            }
        }
        
        // Both the intent and its extras must exist, and this is checked before the action, so a
        // matching action without extras is still ignored.
        if (intent == null || intent.getExtras() == null) {
            return;
        }
        
        String action = intent.getAction();
        
        // 只处理电影搜索Action
        if (!MOVIE_SEARCH_ACTION.equals(action)) {
            // Any action other than MOVIE_SEARCH_ACTION is dropped here.
            new StringBuilder().append("收到非电影搜索Action: ").append(action);
            return;
        }
        
        // 从"title"字段获取关键词
        String keyword = intent.getExtras().getString("title");
        
        new StringBuilder().append("语音搜索关键词: ").append(keyword);
        
        // A missing or empty title stops here. A title that cleans down to empty is stopped after
        // cleaning.
        if (keyword == null || keyword.isEmpty()) {
            return;
        }
        
        // 使用VoiceCommandHelper清理关键词
        keyword = VoiceCommandHelper.cleanKeyword(keyword);
        new StringBuilder().append("清理后关键词: ").append(keyword);
        if (keyword == null || keyword.isEmpty()) {
            return;
        }
        
        // 通过HomeActivity启动搜索
        try {
            // Targets HomeActivity explicitly, and the custom action lets the activity tell a
            // voice search apart from a normal launch.
            Intent searchIntent = new Intent(context, HomeActivity.class);
            searchIntent.setAction("com.cyrano.tvlauncher.action.VOICE_SEARCH");
            searchIntent.setData(Uri.parse("cyrano://voice/search?keyword=" + Uri.encode(keyword)));
            // The unencoded keyword is also passed as an extra, so the activity can read it
            // without parsing the URI.
            searchIntent.putExtra("voice_search_keyword", keyword);
            // NEW_TASK is required to start an activity from a receiver's non-activity context.
            // CLEAR_TOP with SINGLE_TOP delivers the intent to an existing HomeActivity instead of
            // stacking a new one.
            searchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Any exception thrown while starting the activity is caught, so the broadcast ends
            // without effect.
            context.startActivity(searchIntent);
            new StringBuilder().append("已通过HomeActivity启动搜索，关键词: ").append(keyword);
        } catch (Exception e) {
            new StringBuilder().append("启动搜索失败: ").append(e.getMessage());
        }
    }
}
