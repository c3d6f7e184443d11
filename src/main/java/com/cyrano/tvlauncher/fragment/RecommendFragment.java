package com.cyrano.tvlauncher.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cyrano.tvlauncher.HomeActivity;
import com.cyrano.tvlauncher.R;
import com.cyrano.tvlauncher.application.MyVolley;
import com.cyrano.tvlauncher.glide.TvGlideUtils;
import com.cyrano.tvlauncher.theme.IThemeHandler;
import com.cyrano.tvlauncher.theme.ModernThemeHandler;
import com.cyrano.tvlauncher.theme.ThemeHandlerFactory;
import com.cyrano.tvlauncher.utils.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The modern home's recommend page, the one page of its ViewPager: the server's recommendations
 * (POST /top, the home request) on its cards in order, iv_re_0 and iv_re_1 first. A click on a
 * focused card opens the video's detail page; a focused card is where Down from the category row
 * comes back to.
 */
public class RecommendFragment extends Fragment {

    private static final String TAG = "RecommendFragment";

    private final List<ViewGroup> cards = new ArrayList<>();
    private final List<JSONObject> items = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_recommend, container, false);
        cards.clear();
        for (int r = 0; r < root.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) root.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) cards.add((ViewGroup) row.getChildAt(c));
        }
        for (int i = 0; i < cards.size(); i++) {
            final int index = i;
            View poster = cards.get(i).getChildAt(0);
            poster.setOnFocusChangeListener((v, hasFocus) -> {
                IThemeHandler handler = ThemeHandlerFactory.getHandler(v.getContext());
                if (hasFocus && handler instanceof ModernThemeHandler) ((ModernThemeHandler) handler).setLastFocusedContentView(v);
            });
            poster.setOnClickListener(v -> {
                if (!v.hasFocus()) v.requestFocus();
                else if (index < items.size()) ((HomeActivity) requireActivity()).openDetails(items.get(index));
            });
        }
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        MyVolley.getRequestQueue().add(((HomeActivity) requireActivity()).homeRequest("/top", this::show, error ->
                Logger.e(TAG, "推荐数据加载失败: " + error.getMessage())));
    }

    /** Fills the cards from the answer; one with another code or without data is ignored. */
    private void show(String response) {
        if (getView() == null) return;
        try {
            JSONObject root = new JSONObject(response);
            JSONArray data = root.optJSONArray("data");
            if (root.optInt("code") != 200 || data == null) return;
            items.clear();
            for (int i = 0; i < data.length() && i < cards.size(); i++) items.add(data.getJSONObject(i));
        } catch (Exception e) {
            Logger.e(TAG, "推荐数据解析失败: " + e.getMessage());
        }
        for (int i = 0; i < items.size(); i++) {
            TvGlideUtils.loadHomeRecommend(getContext(), items.get(i).optString("tjpicur"), (ImageView) cards.get(i).getChildAt(0));
            ((TextView) cards.get(i).getChildAt(1)).setText(items.get(i).optString("tjinfo"));
        }
    }
}
