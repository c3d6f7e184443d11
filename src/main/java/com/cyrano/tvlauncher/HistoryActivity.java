/*
 * Shows one tab of locally stored albums from VodDao in a seven-column grid through
 * HistoryRecyclerAdapter. typeId records which tab is showing, and deleting, clearing and
 * openDetail all use it. showType reloads the tab from the database, leaves delete mode and shows
 * or hides the empty label. Because it runs on every resume, changes made on a detail page are
 * visible on return.
 */
package com.cyrano.tvlauncher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrano.tvlauncher.adapter.HistoryRecyclerAdapter;
import com.cyrano.tvlauncher.vod.VodDetailsActivity;
import com.cyrano.tvlauncher.vod.dao.VodDao;
import com.cyrano.tvlauncher.vod.db.Album;

/**
 * 播放记录 / 我的收藏
 * The local play history and favourites (VodDao type ids 2 and 0), newest first. A card opens the
 * detail page; a long press or the delete button turns on delete mode, where a card is removed at
 * a click, and BACK or the button turns it off; clear removes the whole tab.
 */
public class HistoryActivity extends Activity {

    /**
     * These are the type ids VodDao stores with each album: history rows use 2, favourites use 0.
     */
    private static final int HISTORY = 2;
    private static final int FAVORITE = 0;

    private VodDao dao;
    private HistoryRecyclerAdapter adapter;
    private TextView tvTabHistory;
    private TextView tvTabFavorite;
    private TextView tvDelete;
    private TextView tvEmpty;
    /**
     * Starts on history. onResume reloads whichever tab this holds, so returning from a detail
     * page shows the same tab again.
     */
    private int typeId = HISTORY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        dao = new VodDao(this);
        tvTabHistory = findViewById(R.id.tv_tab_history);
        tvTabFavorite = findViewById(R.id.tv_tab_favorite);
        tvDelete = findViewById(R.id.tv_history_delete);
        tvEmpty = findViewById(R.id.tv_history_empty);
        RecyclerView rvHistory = findViewById(R.id.rv_history);
        rvHistory.setLayoutManager(new GridLayoutManager(this, 7));
        adapter = new HistoryRecyclerAdapter(this);
        rvHistory.setAdapter(adapter);

        adapter.setOnItemClickListener((position, album) -> openDetail(album));
        // Removes the row from the database under the current tab's type, then from the adapter,
        // so the grid does not reload. showEmpty follows because removing the last card empties
        // the grid.
        adapter.setOnDeleteListener((position, album) -> {
            dao.deleteByWhere(album.getAlbumId(), album.getAlbumType(), typeId);
            adapter.remove(position);
            showEmpty();
        });
        // Returning true consumes the long press, so it does not also count as a click that would
        // open the detail page.
        adapter.setOnLongClickListener((position, album) -> {
            setDeleteMode(true);
            return true;
        });
        tvTabHistory.setOnClickListener(v -> showType(HISTORY));
        tvTabFavorite.setOnClickListener(v -> showType(FAVORITE));
        tvDelete.setOnClickListener(v -> setDeleteMode(!adapter.isDeleteMode()));
        findViewById(R.id.tv_history_clear).setOnClickListener(v -> {
            // Clears only the current tab's type id. showType then reloads the now-empty tab,
            // which also leaves delete mode.
            dao.deleteAllByWhere(typeId, true);
            showType(typeId);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 从详情页返回时刷新
        showType(typeId);
    }

    private void showType(int type) {
        typeId = type;
        // Opaque ARGB colours: amber marks the chosen tab and a light grey marks the other one.
        tvTabHistory.setTextColor(type == HISTORY ? 0xFFFFC107 : 0xFFF2F4F8);
        tvTabFavorite.setTextColor(type == FAVORITE ? 0xFFFFC107 : 0xFFF2F4F8);
        // Every reload leaves delete mode, so switching tabs or resuming never carries delete mode
        // over.
        setDeleteMode(false);
        adapter.setData(dao.queryAllAppsByType(type));
        showEmpty();
    }

    private void setDeleteMode(boolean on) {
        adapter.setDeleteMode(on);
        tvDelete.setText(on ? R.string.history_done : R.string.history_delete);
    }

    private void showEmpty() {
        tvEmpty.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    /** With the extras of the home screen's latest-history card; from_history only from the history tab. */
    private void openDetail(Album album) {
        Intent intent = new Intent(this, VodDetailsActivity.class);
        intent.putExtra("videoId", album.getAlbumId());
        intent.putExtra("VODID", album.getAlbumId());
        intent.putExtra("vodtype", album.getAlbumType());
        intent.putExtra("vodstate", album.getAlbumState());
        intent.putExtra("nextlink", album.getNextLink());
        // The detail page is told it came from history only when the history tab is showing;
        // favourites send false.
        intent.putExtra("from_history", typeId == HISTORY);
        startActivity(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In delete mode, BACK only leaves delete mode and is consumed. A second BACK reaches
        // super and closes the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && adapter.isDeleteMode()) {
            setDeleteMode(false);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
