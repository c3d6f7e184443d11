/*
 * Shows one video category from the server as a seven-column grid, with a row of filter classes
 * above it, and opens a video's detail page when it is clicked. load posts the category-list
 * request with the authorization headers and tags it with the activity, so a new page 1 and
 * onDestroy can cancel whatever is still pending. page, pageCount and loading are shared by the
 * response callbacks and the focus listener: focus on the last row asks for page + 1 while pages
 * remain. The first page-1 answer also builds the filter row, and choosing a filter reloads from
 * page 1.
 */
package com.cyrano.tvlauncher.vod;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.cyrano.tvlauncher.R;
import com.cyrano.tvlauncher.application.MyVolley;
import com.cyrano.tvlauncher.network.GsonRequest;
import com.cyrano.tvlauncher.vod.adapter.VodRecyclerAdapter;
import com.cyrano.tvlauncher.vod.domain.VodListInfo;

import java.util.List;
import java.util.Map;

/**
 * 分类页面
 * The category of the extra TYPE, titled TYPENAME, from the server's category-list call: a row of
 * its filter classes ("全部" first; the extra filter_class chosen at the start) over a grid that
 * grows page by page as focus reaches its last row. A video opens the detail page.
 */
public class VodTypeActivity extends Activity {

    /**
     * Grid columns, also used as the size of the last row: with 45 items, focus on positions 38 to
     * 44 counts as reaching the end.
     */
    private static final int SPAN_COUNT = 7;

    private String type;
    private String filterClass;
    private LinearLayout llFilter;
    private TextView tvEmpty;
    private VodRecyclerAdapter adapter;
    private RequestQueue mQueue;
    /**
     * Last page that loaded; it changes only on success, so a failed next page is asked for again
     * the next time focus reaches the last row.
     */
    private int page;
    /**
     * Page total from the last answer; stays 0 until the first answer and is reset to 0 when page
     * 1 fails, which stops focus paging.
     */
    private int pageCount;
    /**
     * True while a request is pending; only next-page loads check it.
     */
    private boolean loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vod_type);
        type = getIntent().getStringExtra("TYPE");
        filterClass = getIntent().getStringExtra("filter_class");
        // An empty class means "全部" and matches the empty tag of the first filter button, so
        // markFilter highlights that one.
        if (filterClass == null) {
            filterClass = "";
        }
        mQueue = MyVolley.getRequestQueue();
        ((TextView) findViewById(R.id.tv_type_name)).setText(getIntent().getStringExtra("TYPENAME"));
        llFilter = findViewById(R.id.ll_type_filter);
        tvEmpty = findViewById(R.id.tv_type_empty);
        RecyclerView rvVod = findViewById(R.id.rv_vod_type);
        rvVod.setLayoutManager(new GridLayoutManager(this, SPAN_COUNT));
        adapter = new VodRecyclerAdapter(this);
        rvVod.setAdapter(adapter);

        adapter.setOnItemClickListener((position, data) -> SearchActivity.openDetail(this, data));
        // 焦点到达最后一行时加载下一页
        adapter.setOnItemFocusListener((position, data, hasFocus) -> {
            // With 30 items, 30 - 7 = 23, so focus on positions 23 to 29 loads the next page while
            // page < pageCount; repeated focus during that load is dropped by the loading check in
            // load.
            if (hasFocus && position >= adapter.getItemCount() - SPAN_COUNT && page < pageCount) {
                load(page + 1);
            }
        });
        load(1);
    }

    /** Page 1 replaces the grid and drops a page still loading; a later page is appended once. */
    private void load(final int nextPage) {
        // Page 1 always goes through, because a filter change must replace the grid even while an
        // older page is still loading.
        if (nextPage > 1 && loading) {
            return;
        }
        // Drops every request this activity still has queued, so a late answer for the previous
        // filter or page cannot overwrite the new grid.
        mQueue.cancelAll(this);
        loading = true;
        // type and class are URL-encoded; with "全部" the query carries an empty class value.
        String url = SearchActivity.apiUrl(this, "/list?type=" + Uri.encode(type) + "&class=" + Uri.encode(filterClass) + "&page=" + nextPage);
        GsonRequest<VodListInfo> request = new GsonRequest<VodListInfo>(Request.Method.POST, url, VodListInfo.class,
                response -> {
                    loading = false;
                    page = nextPage;
                    pageCount = response.getPagecount();
                    if (nextPage == 1) {
                        adapter.setData(response.getList());
                        tvEmpty.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                        // Filters are built only from the first page-1 answer; later filter
                        // changes reload the grid but keep the row as it is.
                        if (llFilter.getChildCount() == 0) {
                            showFilters(response.getFilters());
                        }
                    } else {
                        adapter.addData(response.getList());
                    }
                },
                error -> {
                    loading = false;
                    if (nextPage == 1) {
                        // The grid keeps what it showed before, but paging stops until a page 1
                        // succeeds.
                        pageCount = 0;
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                return SearchActivity.authorization(VodTypeActivity.this);
            }
        };
        // The tag is what cancelAll(this) matches in load and onDestroy.
        request.setTag(this);
        mQueue.add(request);
    }

    /** "全部" and the category's classes; choosing one reloads the grid from page 1. */
    private void showFilters(List<String> filters) {
        if (filters == null) {
            return;
        }
        // Prepends the empty class as the "全部" button, changing the response's own list.
        filters.add(0, "");
        for (String name : filters) {
            TextView button = (TextView) LayoutInflater.from(this).inflate(R.layout.item_vod_type_filter, llFilter, false);
            button.setText(name.isEmpty() ? "全部" : name);
            // The raw class name is kept as the tag so markFilter can compare it with filterClass;
            // the label alone would fail for "全部".
            button.setTag(name);
            button.setOnClickListener(v -> {
                // filterClass must be set before load(1), which reads it into the URL; markFilter
                // recolours right away, without waiting for the answer.
                filterClass = name;
                markFilter();
                load(1);
            });
            llFilter.addView(button);
        }
        markFilter();
    }

    /** The chosen class in amber, the others in white. */
    private void markFilter() {
        for (int i = 0; i < llFilter.getChildCount(); i++) {
            TextView button = (TextView) llFilter.getChildAt(i);
            // The colours are ARGB ints: amber for the tag equal to filterClass, near-white for
            // the rest.
            button.setTextColor(filterClass.equals(button.getTag()) ? 0xFFFFC107 : 0xFFF2F4F8);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the tagged requests keeps their callbacks from touching this activity's views
        // after it is destroyed.
        mQueue.cancelAll(this);
    }
}
