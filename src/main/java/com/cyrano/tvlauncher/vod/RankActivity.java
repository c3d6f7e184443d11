/*
 * Shows a two-pane ranking screen driven by a TV remote, with ranking categories on the left and
 * ranked titles on the right. onCreate wires the views, reads the stored API values, attaches
 * listeners and posts one request. The response fills the category adapter, selects index 0 and
 * converts that category's entries into RankItem rows for the right list. Picking a category
 * rebuilds the right list, and picking a row opens VodDetailsActivity. Focus moves between the
 * back button (area 0), categories (area 1) and rows (area 2) are handled in dispatchKeyEvent,
 * which keeps currentFocusArea in step through the focus helpers.
 */
package com.cyrano.tvlauncher.vod;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.cyrano.tvlauncher.R;
import com.cyrano.tvlauncher.application.MyVolley;
import com.cyrano.tvlauncher.network.GsonRequest;
import com.cyrano.tvlauncher.utils.AES;
import com.cyrano.tvlauncher.utils.GetTimeStamp;
import com.cyrano.tvlauncher.utils.Logger;
import com.cyrano.tvlauncher.utils.SignUtils;
import com.cyrano.tvlauncher.utils.Rc4;
import com.cyrano.tvlauncher.utils.SharePreferenceDataUtil;
import com.cyrano.tvlauncher.utils.Utils;
import com.cyrano.tvlauncher.utils.PrefKeys;
import com.cyrano.tvlauncher.vod.domain.RankCategoryInfo;
import com.cyrano.tvlauncher.vod.domain.RankTypeInfo;
import com.cyrano.tvlauncher.vod.domain.VodDataInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 排行榜页面
 * 支持遥控器焦点导航
 */
public class RankActivity extends Activity {
    private static final String TAG = "RankActivity";

    // API相关
    private String Api_url;
    /**
     * Decrypted in initApiConfig and placed between "/api.php/" and "/Rank" in the request URL.
     */
    private String BASE_HOST;
    /**
     * Shared Volley queue; the rank request is tagged with this activity so onDestroy can cancel
     * it by that tag.
     */
    private RequestQueue mQueue;

    // UI组件
    private LinearLayout flBack;
    private RecyclerView rvRankCategory;   // 左侧分类列表
    private RecyclerView rvRankList;       // 右侧排行榜列表
    private FrameLayout flLoading;         // 加载动画容器
    private android.widget.ImageView ivRankLoading;  // 加载动画图标
    private SharedPreferences sp;          // 首选项（跳转详情页参数）

    // 数据
    private List<RankCategoryInfo> categoryList = new ArrayList<>();
    /**
     * Holds the category rows and the selected index that UP and LEFT from the ranking list return
     * to.
     */
    private RankCategoryAdapter categoryAdapter;
    /**
     * Holds the RankItem rows for the currently selected category; replaced wholesale by
     * updateRankList.
     */
    private RankAdapter rankAdapter;

    // 焦点管理：0=返回按钮, 1=分类列表, 2=内容列表
    private int currentFocusArea = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rank);

        // Order matters: initListener attaches to the adapters and RecyclerViews that initView
        // creates, and loadRankData needs Api_url, BASE_HOST and mQueue from initApiConfig.
        initView();
        initApiConfig();
        initListener();
        loadRankData();
    }

    /**
     * 初始化视图
     */
    private void initView() {
        // 获取视图引用
        flBack = findViewById(R.id.fl_back);
        flLoading = findViewById(R.id.fl_loading);
        ivRankLoading = findViewById(R.id.iv_rank_loading);
        rvRankCategory = findViewById(R.id.rv_rank_category);
        rvRankList = findViewById(R.id.rv_rank_list);

        // 设置分类列表 - 垂直方向
        LinearLayoutManager categoryLayoutManager = new LinearLayoutManager(this);
        categoryLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rvRankCategory.setLayoutManager(categoryLayoutManager);
        // Item size changes do not resize the RecyclerView, so adapter updates skip a full
        // relayout of the list itself.
        rvRankCategory.setHasFixedSize(true);
        rvRankCategory.setOverScrollMode(View.OVER_SCROLL_NEVER);
        rvRankCategory.setNestedScrollingEnabled(false);
        // 焦点项刷新时复用同一ViewHolder，焦点不会移到新View上再次触发刷新
        rvRankCategory.setItemAnimator(null);
        // 子项优先获取焦点，子项都不可获取焦点时列表本身才获取焦点
        rvRankCategory.setDescendantFocusability(android.view.ViewGroup.FOCUS_AFTER_DESCENDANTS);

        categoryAdapter = new RankCategoryAdapter(this);
        rvRankCategory.setAdapter(categoryAdapter);

        // 设置排行榜列表
        LinearLayoutManager rankLayoutManager = new LinearLayoutManager(this);
        rankLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rvRankList.setLayoutManager(rankLayoutManager);
        rvRankList.setHasFixedSize(true);
        // Keeps up to 30 scrolled-off row views cached, so moving back over recently seen rows
        // needs less rebinding.
        rvRankList.setItemViewCacheSize(30);
        rvRankList.setOverScrollMode(View.OVER_SCROLL_NEVER);
        rvRankList.setNestedScrollingEnabled(false);
        // Same reason as the category list: without animations a refreshed focused row keeps its
        // ViewHolder and its focus.
        rvRankList.setItemAnimator(null);
        // 子项优先获取焦点，子项都不可获取焦点时列表本身才获取焦点
        rvRankList.setDescendantFocusability(android.view.ViewGroup.FOCUS_AFTER_DESCENDANTS);

        rankAdapter = new RankAdapter(this);
        rvRankList.setAdapter(rankAdapter);

        // 默认焦点：返回按钮
        flBack.requestFocus();
    }

    /**
     * 初始化API配置
     */
    private void initApiConfig() {
        // Both values are stored RC4-encrypted under these keys and decrypted with
        // PrefKeys.rc4Key; a missing key is read as the empty default before decryption.
        Api_url = Rc4.decry_RC4(SharePreferenceDataUtil.getSharedStringData(this, "Api_url", ""), PrefKeys.rc4Key);
        BASE_HOST = Rc4.decry_RC4(SharePreferenceDataUtil.getSharedStringData(this, "BASE_HOST", ""), PrefKeys.rc4Key);
        mQueue = MyVolley.getRequestQueue();
        // Same preferences file that navigateToDetail reads detail_page_style from.
        sp = getSharedPreferences("cyrano", Activity.MODE_PRIVATE);
    }

    /**
     * 初始化事件监听
     */
    private void initListener() {
        // 返回按钮点击
        flBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the screen, the same result as the BACK key in dispatchKeyEvent.
                finish();
            }
        });

        // 分类点击切换
        categoryAdapter.setOnCategorySelectListener(new RankCategoryAdapter.OnCategorySelectListener() {
            @Override
            public void onCategorySelect(int position, RankCategoryInfo categoryInfo) {
                // Rebuilds the right-hand list from the chosen category's entries and scrolls it
                // back to rank 1.
                updateRankList(categoryInfo);
            }
        });

        // 排行榜项点击
        rankAdapter.setOnItemClickListener(new RankAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, RankItem rankItem) {
                // Touch or click path; the ENTER and DPAD_CENTER path in dispatchKeyEvent reaches
                // the same navigateToDetail call.
                navigateToDetail(rankItem);
            }
        });

        // 分类列表获得焦点时更新状态
        rvRankCategory.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Fires only when the RecyclerView itself takes focus, not when a row inside it
                // does; row focus is tracked through getFocusArea and the focus helpers.
                if (hasFocus) {
                    currentFocusArea = 1;
                }
            }
        });

        // 排行榜列表获得焦点时更新状态
        rvRankList.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    currentFocusArea = 2;
                }
            }
        });
    }

    /**
     * 从服务器加载排行榜数据
     */
    private void loadRankData() {
        // Returns before showing the loading view, so the screen stays with empty lists and no
        // request is made.
        if (Api_url == null || BASE_HOST == null) {
            return;
        }

        showLoading(true);

        // With Api_url "A" and BASE_HOST "B" the request goes to "A/api.php/B/Rank".
        String url = Api_url + "/api.php/" + BASE_HOST + "/Rank";
        new StringBuilder().append("加载排行榜: ").append(url);

        GsonRequest<RankTypeInfo> jsonObjectRequest = new GsonRequest<RankTypeInfo>(
                Request.Method.POST,
                url,
                RankTypeInfo.class,
                new Response.Listener<RankTypeInfo>() {
                    @Override
                    public void onResponse(RankTypeInfo rankTypeInfo) {
                        // Hidden first so the loading view goes away whether or not the response
                        // holds usable data.
                        showLoading(false);
                        // A null response or an empty data list leaves both lists as they were;
                        // otherwise categoryList is replaced by the response's list.
                        if (rankTypeInfo != null && rankTypeInfo.getData() != null && !rankTypeInfo.getData().isEmpty()) {
                            categoryList = rankTypeInfo.getData();
                            categoryAdapter.setData(categoryList);

                            // 默认选中第一个分类
                            if (!categoryList.isEmpty()) {
                                // Selecting index 0 and filling the right list keeps the screen
                                // from showing an empty ranking; focus itself stays where it was,
                                // normally on the back button.
                                categoryAdapter.setSelectedPosition(0);
                                updateRankList(categoryList.get(0));
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure only the loading view is hidden; no message is shown and the
                        // lists stay empty.
                        showLoading(false);
                        String errMsg = error != null ? error.getMessage() : "未知错误";
                        new StringBuilder().append("排行榜加载失败: ").append(errMsg);
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls this when it builds the POST body; the fields below are all sent as
                // form parameters.
                Map<String, String> params = new HashMap<>();
                try {
                    String encodeTime = SignUtils.toBytes(PrefKeys.TOKEN_APP);
                    String KEY = SignUtils.toBytes(PrefKeys.rc4Key);
                    String ivCode = PrefKeys.TOKEN_APP;
                    // data is the AES result of these three inputs; if any step throws, the
                    // exception is logged and the request is sent without a data field.
                    String encry = AES.encrypt_Aes(encodeTime, KEY, ivCode);
                    params.put("data", encry);
                } catch (Exception e) {
                    Logger.e("捕获异常", e);
                }
                String enctry1 = PrefKeys.TOKEN_APP;
                String result_1 = Utils.strRot13(enctry1);
                // sign is Base64 of the ROT13 form of TOKEN_APP; flag 0 is Base64.DEFAULT, which
                // adds line terminators to the output.
                String sign_1 = Base64.encodeToString(result_1.getBytes(), 0);
                params.put("sign", sign_1);
                String time = GetTimeStamp.timeStamp();
                params.put("time", time);
                // key is the time stamp RC4-encrypted with the same time stamp as its key, so it
                // changes with every request.
                String key = Rc4.encry_RC4_string(time, time);
                params.put("key", key);
                // os is the device API level as a decimal string, for example "30".
                int sdkInt = android.os.Build.VERSION.SDK_INT;
                String SDK_INT1 = Integer.toString(sdkInt);
                params.put("os", SDK_INT1);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // Read and decrypted on every request, so a token stored after this activity
                // started is still picked up.
                String Authorization = SharePreferenceDataUtil.getSharedStringData(RankActivity.this, "Authorization", "");
                Authorization = Rc4.decry_RC4(Authorization, PrefKeys.rc4Key);
                headers.put("Authorization", Authorization);
                return headers;
            }
        };
        // The tag is what mQueue.cancelAll(this) in onDestroy matches against.
        jsonObjectRequest.setTag(this);
        mQueue.add(jsonObjectRequest);
    }

    /**
     * 更新排行榜列表
     */
    private void updateRankList(RankCategoryInfo categoryInfo) {
        if (categoryInfo == null) {
            return;
        }

        // 将VodDataInfo转换为RankItem
        List<RankItem> rankItemList = parseVodDataToRankItems(categoryInfo.getList());
        rankAdapter.setData(rankItemList);

        // 滚动到顶部
        rvRankList.scrollToPosition(0);
    }

    /**
     * 将VodDataInfo列表转换为RankItem列表
     */
    private List<RankItem> parseVodDataToRankItems(List<VodDataInfo> vodList) {
        // Rank is the 1-based index in server order, so the third entry gets rank 3; a null input
        // gives an empty list.
        List<RankItem> rankItems = new ArrayList<>();
        if (vodList == null) {
            return rankItems;
        }

        for (int i = 0; i < vodList.size(); i++) {
            VodDataInfo vod = vodList.get(i);
            RankItem item = new RankItem();
            item.setRank(i + 1);
            item.setId(String.valueOf(vod.getId()));
            item.setTitle(vod.getName());
            item.setTypeName(vod.getTypeName());
            item.setSubtitle(vod.getType());
            item.setYear(vod.getYear());
            item.setBlurb(vod.getBlurb());
            item.setPosterUrl(vod.getPicUrl());
            item.setState(vod.getState());
            // 保存nextlink，用于跳转详情页
            item.setNextLink(vod.getNextlink());
            // 解析评分
            try {
                // "8.5" becomes 8.5, while null, "" or any text that Double.parseDouble rejects
                // all become 0.
                String scoreStr = vod.getScore();
                if (scoreStr != null && !scoreStr.isEmpty()) {
                    item.setScore(Double.parseDouble(scoreStr));
                } else {
                    item.setScore(0);
                }
            } catch (NumberFormatException e) {
                item.setScore(0);
            }
            // 设置热度数据
            item.setHits(vod.getHits());
            item.setHitsDay(vod.getHitsDay());
            item.setHitsWeek(vod.getHitsWeek());
            item.setHitsMonth(vod.getHitsMonth());

            rankItems.add(item);
        }

        return rankItems;
    }

    /**
     * 跳转到详情页
     */
    private void navigateToDetail(RankItem item) {
        String videoDetailsStyle = sp.getString("detail_page_style", "现代风格");
        Intent intent = null;

        // 统一使用 VodDetailsActivity 作为详情页 Activity
        intent = new Intent(this, VodDetailsActivity.class);

        // 优先使用服务器返回的 nextlink，如果没有则使用默认
        String nextLink = item.getNextLink();
        // With id "123" and no server link the fallback is "?ac=detail&ids=123".
        if (nextLink == null || nextLink.isEmpty()) {
            nextLink = "?ac=detail&ids=" + item.getId();
        }

        intent.putExtra("nextlink", nextLink);
        intent.putExtra("VODID", item.getId());
        intent.putExtra("VODNAME", item.getTitle());
        // The type extra is the fixed string "MOVIE" for every ranked item, whatever its type
        // name.
        intent.putExtra("vodtype", "MOVIE");

        new StringBuilder().append("跳转详情页: id=").append(item.getId()).append(", title=")
                .append(item.getTitle()).append(", nextlink=").append(nextLink);

        startActivity(intent);
    }

    /**
     * 显示/隐藏加载动画
     */
    private void showLoading(boolean show) {
        // Only an AnimationDrawable is started or stopped; any other drawable is just shown or
        // hidden with its container.
        if (flLoading != null) {
            flLoading.setVisibility(show ? View.VISIBLE : View.GONE);
            // 控制动画的开始/停止
            if (show && ivRankLoading != null) {
                android.graphics.drawable.Drawable drawable = ivRankLoading.getDrawable();
                if (drawable instanceof android.graphics.drawable.AnimationDrawable) {
                    ((android.graphics.drawable.AnimationDrawable) drawable).start();
                }
            } else if (!show && ivRankLoading != null) {
                android.graphics.drawable.Drawable drawable = ivRankLoading.getDrawable();
                if (drawable instanceof android.graphics.drawable.AnimationDrawable) {
                    ((android.graphics.drawable.AnimationDrawable) drawable).stop();
                }
            }
        }
    }

    /**
     * 判断当前焦点区域
     * @return 0=返回按钮, 1=分类列表, 2=内容列表
     */
    private int getFocusArea(View focusedView) {
        // Checked in order: the back button or a direct child of it gives 0, a category row
        // holding focus gives 1, a ranking row gives 2, otherwise the last stored area is
        // returned.
        if (focusedView == null) {
            return 0;
        }

        // 返回按钮
        if (focusedView == flBack || (focusedView.getParent() != null && focusedView.getParent() == flBack)) {
            return 0;
        }

        // 分类列表
        if (rvRankCategory.getFocusedChild() != null) {
            return 1;
        }

        // 内容列表
        if (rvRankList.getFocusedChild() != null) {
            return 2;
        }

        return currentFocusArea;
    }

    /**
     * 分发按键事件
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // With nothing focused, keys go straight to default handling.
        View focusedView = getCurrentFocus();
        if (focusedView == null) {
            return super.dispatchKeyEvent(event);
        }

        int keyCode = event.getKeyCode();

        // Key repeats are also ACTION_DOWN events, so holding a D-pad key steps through rows
        // repeatedly; ACTION_UP events fall through to default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int focusArea = getFocusArea(focusedView);

            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    finish();
                    return true;

                case KeyEvent.KEYCODE_DPAD_DOWN:
                    // 在返回按钮上按下键：跳到分类列表第一项
                    if (focusArea == 0 && flBack.hasFocus()) {
                        if (categoryAdapter.getItemCount() > 0) {
                            focusCategoryPosition(0);
                            return true;
                        }
                    }
                    // 在分类列表最后一项上按下键：跳到排行榜第一项
                    else if (focusArea == 1) {
                        RecyclerView.ViewHolder holder = rvRankCategory.findContainingViewHolder(focusedView);
                        if (holder != null) {
                            int position = holder.getAdapterPosition();
                            // Only the last category jumps across: with 5 categories, DOWN on
                            // position 4 focuses ranking row 0, while other positions use default
                            // focus search within the list.
                            if (position == categoryAdapter.getItemCount() - 1) {
                                if (rankAdapter.getItemCount() > 0) {
                                    rvRankList.scrollToPosition(0);
                                    focusVideoPosition(0);
                                    return true;
                                }
                            }
                        }
                    }
                    // 在排行榜按下键：下移一项，最后一项不动
                    else if (focusArea == 2) {
                        RecyclerView.ViewHolder holder = rvRankList.findContainingViewHolder(focusedView);
                        if (holder != null) {
                            int position = holder.getAdapterPosition();
                            // NO_POSITION means the row is between layout passes; the key is
                            // consumed so default focus search cannot move focus elsewhere.
                            if (position == -1) {
                                return true;
                            }
                            // With 10 rows, DOWN on row 9 moves nothing but is still consumed, so
                            // focus stays on the last row.
                            if (position < rankAdapter.getItemCount() - 1) {
                                int nextPosition = position + 1;
                                LinearLayoutManager layoutManager = (LinearLayoutManager) rvRankList.getLayoutManager();
                                // Scrolls only when the next row is not completely visible;
                                // focusVideoPosition then focuses it directly or scrolls and
                                // retries after layout.
                                int lastVisible = layoutManager.findLastCompletelyVisibleItemPosition();
                                if (nextPosition > lastVisible) {
                                    rvRankList.smoothScrollToPosition(nextPosition);
                                }
                                focusVideoPosition(nextPosition);
                            }
                            return true;
                        }
                    }
                    break;

                case KeyEvent.KEYCODE_DPAD_UP:
                    // 在分类列表第一项按上键：跳到返回按钮
                    if (focusArea == 1) {
                        RecyclerView.ViewHolder holder = rvRankCategory.findContainingViewHolder(focusedView);
                        // UP on any other category row falls through to default focus search
                        // within the list.
                        if (holder != null && holder.getAdapterPosition() == 0) {
                            flBack.requestFocus();
                            return true;
                        }
                    }
                    // 在排行榜第一项按上键：跳到当前选中的分类，否则上移一项
                    else if (focusArea == 2) {
                        RecyclerView.ViewHolder holder = rvRankList.findContainingViewHolder(focusedView);
                        if (holder != null) {
                            int position = holder.getAdapterPosition();
                            if (position == -1) {
                                return true;
                            }
                            if (position == 0) {
                                // Returns to the selected category rather than the first one, so
                                // the highlighted category and the shown list match.
                                int selectedPos = categoryAdapter.getSelectedPosition();
                                focusCategoryPosition(selectedPos);
                                return true;
                            } else {
                                int prevPosition = position - 1;
                                LinearLayoutManager layoutManager = (LinearLayoutManager) rvRankList.getLayoutManager();
                                int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
                                if (prevPosition < firstVisible) {
                                    rvRankList.smoothScrollToPosition(prevPosition);
                                }
                                focusVideoPosition(prevPosition);
                                return true;
                            }
                        }
                    }
                    break;

                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    // 从分类列表按右键：直接切换到排行榜第一项并选中
                    if (focusArea == 1) {
                        // With an empty ranking list the key is not consumed and default focus
                        // search decides.
                        if (rankAdapter.getItemCount() > 0) {
                            rvRankList.scrollToPosition(0);
                            focusVideoPosition(0);
                            return true;
                        }
                    }
                    // 在排行榜按右键：无操作
                    else if (focusArea == 2) {
                        // Swallowed so focus cannot leave the ranking list to the right.
                        return true;
                    }
                    break;

                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // 从排行榜按左键：切换到分类列表
                    if (focusArea == 2) {
                        // Goes to the selected category, as UP from row 0 does.
                        int selectedPos = categoryAdapter.getSelectedPosition();
                        focusCategoryPosition(selectedPos);
                        return true;
                    }
                    // 在分类列表按左键：无操作
                    else if (focusArea == 1) {
                        // Swallowed so focus cannot leave the category list to the left.
                        return true;
                    }
                    break;

                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    // 在内容列表按确认键跳转详情
                    if (focusArea == 2) {
                        // The focused view may be the row's inner focus target;
                        // findContainingViewHolder still resolves it to the row.
                        RecyclerView.ViewHolder holder = rvRankList.findContainingViewHolder(focusedView);
                        if (holder != null) {
                            int position = holder.getAdapterPosition();
                            RankItem item = rankAdapter.getItem(position);
                            // With no item the key falls through, so the focused view's own click
                            // handling can still run.
                            if (item != null) {
                                navigateToDetail(item);
                                return true;
                            }
                        }
                    }
                    break;
            }
        }

        // Anything not consumed above, including all ACTION_UP events, gets default dispatch.
        return super.dispatchKeyEvent(event);
    }

    /**
     * 聚焦到分类列表指定位置
     * 目标项未显示时先滚动，再次尝试获取焦点
     */
    private void focusCategoryPosition(int position) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out; the scroll
        // plus posted retry covers that, and the retry does nothing if the row is still absent.
        RecyclerView.ViewHolder holder = rvRankCategory.findViewHolderForAdapterPosition(position);
        if (holder != null) {
            holder.itemView.requestFocus();
        } else {
            rvRankCategory.scrollToPosition(position);
            // 滚动后再次尝试获取焦点
            rvRankCategory.post(new Runnable() {
                @Override
                public void run() {
                    RecyclerView.ViewHolder holder = rvRankCategory.findViewHolderForAdapterPosition(position);
                    if (holder != null) {
                        holder.itemView.requestFocus();
                    }
                }
            });
        }
        // Set straight away, even when focus only moves after the posted retry.
        currentFocusArea = 1;
    }

    /**
     * 聚焦到内容列表指定位置
     * 优先聚焦Item内部的焦点目标View
     */
    private void focusVideoPosition(int position) {
        RecyclerView.ViewHolder holder = rvRankList.findViewHolderForAdapterPosition(position);
        if (holder != null) {
            // 聚焦到Item内部的焦点目标View
            View focusTarget = holder.itemView.findViewById(R.id.v_focus_target);
            if (focusTarget != null) {
                focusTarget.requestFocus();
            } else {
                holder.itemView.requestFocus();
            }
        } else {
            rvRankList.scrollToPosition(position);
            // 滚动后再次尝试获取焦点
            rvRankList.post(new Runnable() {
                @Override
                public void run() {
                    RecyclerView.ViewHolder holder = rvRankList.findViewHolderForAdapterPosition(position);
                    if (holder != null) {
                        View focusTarget = holder.itemView.findViewById(R.id.v_focus_target);
                        if (focusTarget != null) {
                            focusTarget.requestFocus();
                        } else {
                            holder.itemView.requestFocus();
                        }
                    }
                }
            });
        }
        // Set straight away, like focusCategoryPosition, before any posted retry runs.
        currentFocusArea = 2;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mQueue != null) {
            // Cancels requests tagged with this activity so their listeners are not delivered
            // after the views are gone.
            mQueue.cancelAll(this);
        }
    }
}
