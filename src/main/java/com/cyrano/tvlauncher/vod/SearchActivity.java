package com.cyrano.tvlauncher.vod;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.cyrano.tvlauncher.R;
import com.cyrano.tvlauncher.application.MyVolley;
import com.cyrano.tvlauncher.event.RemoteSearchEvent;
import com.cyrano.tvlauncher.network.GsonRequest;
import com.cyrano.tvlauncher.utils.EventBus;
import com.cyrano.tvlauncher.utils.PrefKeys;
import com.cyrano.tvlauncher.utils.Rc4;
import com.cyrano.tvlauncher.utils.SharePreferenceDataUtil;
import com.cyrano.tvlauncher.vod.adapter.SearchRecyclerAdapter;
import com.cyrano.tvlauncher.vod.domain.VodDataInfo;
import com.cyrano.tvlauncher.vod.domain.VodListInfo;
import com.cyrano.tvlauncher.vod.voice.VoiceCommandHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * 搜索页面
 * The keyword goes to the server's search call in the category of the extra TYPE (ALL when absent);
 * the results fill a grid page by page as focus reaches its last row, and a result opens the
 * detail page. A voice search hands its keyword in the extra "keyword", and while this page shows
 * the voice app's "第N个" (VoiceCommandHelper's PlayIndex) opens the Nth result.
 */
public class SearchActivity extends Activity {

    private static final int SPAN_COUNT = 6;

    private EditText etKeyword;
    private TextView tvTip;
    private SearchRecyclerAdapter adapter;
    private RequestQueue mQueue;
    private String type;
    private String keyword;
    private int page;
    private int pageCount;
    private boolean loading;

    /** The voice app's selection on this page (第N个, VoiceCommandHelper's PlayIndex) opens the Nth result. */
    private final BroadcastReceiver voiceSelect = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!VoiceCommandHelper.KEY_PLAY_INDEX.equals(intent.getStringExtra("action"))) {
                return;
            }
            try {
                VodDataInfo info = adapter.getItem(Integer.parseInt(intent.getStringExtra("playIndex")) - 1);
                if (info != null) {
                    openDetail(SearchActivity.this, info);
                }
            } catch (NumberFormatException ignored) {
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        type = getIntent().getStringExtra("TYPE");
        if (type == null) {
            type = "ALL";
        }
        mQueue = MyVolley.getRequestQueue();
        etKeyword = findViewById(R.id.et_search_keyword);
        tvTip = findViewById(R.id.tv_search_tip);
        RecyclerView rvResult = findViewById(R.id.rv_search_result);
        rvResult.setLayoutManager(new GridLayoutManager(this, SPAN_COUNT));
        adapter = new SearchRecyclerAdapter(this);
        rvResult.setAdapter(adapter);

        adapter.setOnItemClickListener((position, data) -> openDetail(this, data));
        // 焦点到达最后一行时加载下一页
        adapter.setOnItemFocusListener((position, data, hasFocus) -> {
            if (hasFocus && position >= adapter.getItemCount() - SPAN_COUNT && page < pageCount) {
                load(page + 1);
            }
        });
        findViewById(R.id.btn_search).setOnClickListener(v -> search());
        etKeyword.setOnEditorActionListener((v, actionId, event) -> {
            search();
            return true;
        });
        String voiced = getIntent().getStringExtra(VoiceCommandHelper.KEY_KEYWORD);
        if (voiced != null) {
            etKeyword.setText(voiced);
            search();
        }
    }

    /** An empty keyword, spaces aside, searches nothing. */
    private void search() {
        String text = etKeyword.getText().toString().trim();
        if (text.isEmpty()) {
            return;
        }
        keyword = text;
        load(1);
    }

    /** Page 1 replaces the results and drops a page still loading; a later page is appended once. */
    private void load(final int nextPage) {
        if (nextPage > 1 && loading) {
            return;
        }
        mQueue.cancelAll(this);
        loading = true;
        final String searched = keyword;
        String url = apiUrl(this, "/search?type=" + Uri.encode(type) + "&wd=" + Uri.encode(searched) + "&page=" + nextPage);
        GsonRequest<VodListInfo> request = new GsonRequest<VodListInfo>(Request.Method.POST, url, VodListInfo.class,
                response -> {
                    loading = false;
                    page = nextPage;
                    pageCount = response.getPagecount();
                    if (nextPage == 1) {
                        adapter.setData(response.getList());
                        tvTip.setText(getString(adapter.getItemCount() == 0 ? R.string.search_none : R.string.search_result, searched));
                    } else {
                        adapter.addData(response.getList());
                    }
                },
                error -> {
                    loading = false;
                    if (nextPage == 1) {
                        pageCount = 0;
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                return authorization(SearchActivity.this);
            }
        };
        request.setTag(this);
        mQueue.add(request);
    }

    /** The address of one of the server's calls, as the start-up settings give it. */
    static String apiUrl(Activity activity, String call) {
        return Rc4.decry_RC4(SharePreferenceDataUtil.getSharedStringData(activity, "Api_url", ""), PrefKeys.rc4Key)
                + "/api.php/" + Rc4.decry_RC4(SharePreferenceDataUtil.getSharedStringData(activity, "BASE_HOST", ""), PrefKeys.rc4Key)
                + call;
    }

    /** The Authorization header of the server's calls. */
    static Map<String, String> authorization(Activity activity) {
        Map<String, String> headers = new HashMap<>();
        String authorization = SharePreferenceDataUtil.getSharedStringData(activity, "Authorization", "");
        headers.put("Authorization", Rc4.decry_RC4(authorization, PrefKeys.rc4Key));
        return headers;
    }

    /** Opens a video's detail page, by the server's link or else by its id, as the rank page does. */
    static void openDetail(Activity activity, VodDataInfo info) {
        String nextLink = info.getNextlink();
        if (nextLink == null || nextLink.isEmpty()) {
            nextLink = "?ac=detail&ids=" + info.getId();
        }
        Intent intent = new Intent(activity, VodDetailsActivity.class);
        intent.putExtra("nextlink", nextLink);
        intent.putExtra("VODID", info.getId());
        intent.putExtra("VODNAME", info.getTitle());
        intent.putExtra("vodtype", info.getTypeEn());
        intent.putExtra("vodstate", info.getState());
        activity.startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        VoiceCommandHelper.setSearchActive(true);
        registerReceiver(voiceSelect, new IntentFilter(VoiceCommandHelper.ACTION_VOICE_CONTROL));
        EventBus.getInstance().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        VoiceCommandHelper.setSearchActive(false);
        unregisterReceiver(voiceSelect);
        EventBus.getInstance().unregister(this);
    }

    /** A search sent from another device (RemoteSearchHandler) while this page shows. */
    @EventBus.Subscribe(threadMode = EventBus.ThreadMode.MAIN)
    public void onRemoteSearch(RemoteSearchEvent event) {
        etKeyword.setText(event.getKeyword());
        search();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mQueue.cancelAll(this);
    }
}
