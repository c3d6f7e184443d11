/*
 * Drives the family home screen of a TV launcher: it builds a row of category buttons from cached
 * category JSON, switches the content area between a recommend grid, a live preview with group and
 * channel lists, and per-category fragments, and routes each D-pad key by the area that holds
 * focus. initViews must run first, because it stores the activity and the button container and
 * starts the recommend request. Focus listeners on the buttons and grid frames write shared fields
 * such as currentCategoryIndex and lastMinimalSelectedIndex, and the key handlers read them to
 * send focus back. Lifecycle calls are forwarded to LiveWindowManager, and a broadcast receiver
 * refreshes the history card.
 */
package com.cyrano.tvlauncher.theme;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.reflect.TypeToken;
import com.cyrano.tvlauncher.EmpowerActivity;
import com.cyrano.tvlauncher.HistoryActivity;
import com.cyrano.tvlauncher.HomeActivity;
import com.cyrano.tvlauncher.R;
import com.cyrano.tvlauncher.UserActivity;
import com.cyrano.tvlauncher.adapter.LiveChannelAdapter;
import com.cyrano.tvlauncher.adapter.LiveGroupAdapter;
import com.cyrano.tvlauncher.application.MyVolley;
import com.cyrano.tvlauncher.fragment.HomeCategoryFragment;
import com.cyrano.tvlauncher.glide.TvGlideUtils;
import com.cyrano.tvlauncher.utils.AES;
import com.cyrano.tvlauncher.utils.CategoryPrefetcher;
import com.cyrano.tvlauncher.utils.CategorySwitchDebouncer;
import com.cyrano.tvlauncher.utils.FocusAnimationUtil;
import com.cyrano.tvlauncher.utils.GetTimeStamp;
import com.cyrano.tvlauncher.utils.LiveWindowManager;
import com.cyrano.tvlauncher.utils.Logger;
import com.cyrano.tvlauncher.utils.NavButtonManager;
import com.cyrano.tvlauncher.utils.SignUtils;
import com.cyrano.tvlauncher.utils.PerformanceConfig;
import com.cyrano.tvlauncher.utils.PrefKeys;
import com.cyrano.tvlauncher.utils.Rc4;
import com.cyrano.tvlauncher.utils.SharePreferenceDataUtil;
import com.cyrano.tvlauncher.utils.ThreadManager;
import com.cyrano.tvlauncher.utils.Utils;
import com.cyrano.tvlauncher.view.iOSToast;
import com.cyrano.tvlauncher.vod.LivePlayerActivity;
import com.cyrano.tvlauncher.vod.RankActivity;
import com.cyrano.tvlauncher.vod.SearchActivity;
import com.cyrano.tvlauncher.vod.VodDetailsActivity;
import com.cyrano.tvlauncher.vod.VodTypeActivity;
import com.cyrano.tvlauncher.vod.db.Album;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 家庭主题处理器
 * 实现实时联动的焦点管理，首次启动时将焦点定位到首页按钮
 */
public class FamilyThemeHandler implements IThemeHandler {

    /**
     * Set by initViews, initClickListeners and getDefaultFocusView through a cast, so the activity
     * passed in must be a HomeActivity or a ClassCastException is thrown. Most methods below use
     * this field without a null check, so they rely on one of those calls having run first.
     */
    private HomeActivity activity;
    /**
     * Created in initViews and set back to null in onDestroy. Each live key handler checks it for
     * null and returns false, so keys routed after destroy are left to the activity.
     */
    private LiveWindowManager liveWindowManager;  // 直播窗口管理器
    /**
     * Holds the home button, an optional leading live button and one button per category. The
     * child positions in this container are the values that currentCategoryIndex,
     * lastMinimalSelectedIndex and the focus listeners refer to.
     */
    private LinearLayout ll_category_container;
    private ViewGroup vg_home_content;
    private TextView tv_category_live;  // 固定的直播按钮
    /**
     * The fragment currently attached to fl_category_content. It is replaced in
     * loadHomeCategoryFragment and consulted by the back key and by the up key from the panel's
     * first row. The cache trim never evicts it, either when picking entries or when the delayed
     * removal runs.
     */
    private HomeCategoryFragment currentCategoryFragment;

    // 当前焦点行：0=导航栏, 1=分类导航栏, 2=内容区, 3=分类Fragment内容
    private int currentRow = ROW_NAV;
    private int currentNavIndex = 0;  // 记忆上次选中的导航按钮索引
    /**
     * Child position of the category button that last had focus. The grid's up key and the nav
     * bar's down key read it; both clamp an out-of-range value to 0 and then fall back to the
     * first visible button. The sort-zero live button writes -998 here instead of its position,
     * which those range checks send to index 0.
     */
    private int currentCategoryIndex = 0;
    // 分类跳转防抖：记录上次跳转时间，避免频繁创建VodTypeActivity
    private long lastCategoryJumpTime = 0;
    private int currentRecommendIndex = 0;  // 当前推荐位索引 (0-10)
    /**
     * Unlike currentCategoryIndex, this is rewritten by every call to
     * updateMinimalCategorySelection, so it also follows clicks and the back key. Focus-loss
     * listeners reapply it so that one button keeps the selected look after focus leaves the row.
     */
    private int lastMinimalSelectedIndex = -1;  // 极简主题上次选中的分类按钮索引
    private boolean mLeftFocusOnCategoryBtn = false;  // 跳转播放器前是否在分类按钮上（onPause记录，onResume恢复）

    // 首次启动标志
    private boolean firstLaunch = true;

    // 推荐数据加载标志：首次加载后直接显示缓存，不要每次都重新加载
    private boolean recommendDataLoaded = false;
    // UI是否已初始化完成（监听器已绑定）：避免每次加载都调用setupRecommendPlaceholderAndListeners
    private boolean recommendUiInitialized = false;
    // 数据加载节流：限制onResume重新加载的间隔，避免短时间(<3s)内重复请求
    private long lastLoadRecommendTime = 0;

    // 推荐数据缓存
    private List<Map<String, Object>> recommendDataList = new ArrayList<>();
    // 网络请求队列
    private RequestQueue mQueue;
    // 缓存API URL和Authorization，仅首次RC4解密，后续直接复用
    private static String sCachedApiUrl;
    /**
     * These fields are static, so the decoded values outlive this handler and are shared by every
     * instance for the life of the process. Preferences are read again only while a field is still
     * null.
     */
    private static String sCachedAuthorization;
    private static String sCachedBaseHost;
    // 首页卡片历史记录的云同步接收器：收到 CLOUD_SYNC_RESTORED/COMPLETE 后刷新最新播放一条
    private BroadcastReceiver cloudSyncReceiver;

    /**
     * Order matters here: the container must be found before loadMinimalCategories adds buttons to
     * it, and the live manager must exist before its events and list are set up. The final
     * showHomeContent call makes the home grid the first visible panel.
     */
    @Override
    public void initViews(Activity activity) {
        this.activity = (HomeActivity) activity;

        // Sets the bundled bg drawable as the starting background; wallpaper selection goes
        // through applyBackgroundTheme and ThemeBackgroundHelper.
        View rootView = this.activity.findViewById(R.id.theme_background);
        if (rootView != null) {
            rootView.setBackgroundResource(R.drawable.bg);
            Logger.d("[FAMILY] 设置默认背景为bg.png");
        }

        ll_category_container = this.activity.findViewById(R.id.ll_category_container);
        vg_home_content = this.activity.findViewById(R.id.ll_home_content);

        // 更新顶部导航栏状态
        this.activity.tv_user_status = this.activity.findViewById(R.id.tv_user_status);
        // These two views are stored on the activity's own fields rather than here, so code in the
        // activity that updates the user status writes to the views of this layout.
        this.activity.iv_nav_user_icon = this.activity.findViewById(R.id.iv_nav_user_icon);

        // 设置应用名称
        TextView tv_app_name = this.activity.findViewById(R.id.tv_app_name);
        if (tv_app_name != null) {
            tv_app_name.setText(this.activity.getString(R.string.app_name));
        }

        // 获取固定的直播按钮引用
        tv_category_live = this.activity.findViewById(R.id.tv_category_live);
        // Turning off focusability as well as visibility keeps D-pad focus search from landing on
        // the fixed button. LIVE entries from the category data get their own dynamic buttons in
        // loadMinimalCategories instead.
        if (tv_category_live != null) {
            // 隐藏固定的直播按钮，避免与动态分类中的直播按钮重复
            tv_category_live.setVisibility(View.GONE);
            tv_category_live.setFocusable(false);
            tv_category_live.setFocusableInTouchMode(false);
            Logger.d("[FAMILY] 隐藏固定直播按钮，使用动态分类控制");
        }

        // 提前发起推荐数据请求，与其他初始化并行执行
        if (!recommendDataLoaded) {
            // Sent before the live manager and the category row are built, so the network round
            // trip overlaps that setup. The flag is set right after, so the showHomeContent call
            // at the end takes its listener-binding branch and does not send a second request.
            loadRecommendDataFromApi();
            recommendDataLoaded = true;
            Logger.d("[FAMILY] 提前发起推荐数据请求（与其他初始化并行）");
        }

        // 初始化直播窗口管理器
        liveWindowManager = new LiveWindowManager(this.activity);
        liveWindowManager.initViews();

        // 加载动态分类数据
        loadMinimalCategories();

        // 初始化直播窗口事件和数据
        liveWindowManager.setupLiveWindowEvents();
        liveWindowManager.initLiveList();

        // 默认显示首页内容
        showHomeContent();
    }

    /**
     * Every top-nav listener acts in two steps. A click on a view without focus only makes it
     * focusable and focuses it; a click while it has focus opens the target screen, so a pointer
     * selects first and activates on the second click. Views absent from the layout are skipped by
     * the null checks.
     */
    @Override
    public void initClickListeners(Activity activity) {
        this.activity = (HomeActivity) activity;

        // 搜索按钮
        View nav_search = this.activity.findViewById(R.id.fl_nav_search);
        if (nav_search != null) {
            nav_search.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.hasFocus()) {
                        Intent intent = new Intent(FamilyThemeHandler.this.activity, SearchActivity.class);
                        intent.putExtra("TYPE", "ALL");
                        FamilyThemeHandler.this.activity.startActivity(intent);
                    } else {
                        v.setFocusable(true);
                        v.setFocusableInTouchMode(true);
                        v.requestFocus();
                    }
                }
            });
        }

        // 历史记录按钮
        View nav_history = this.activity.findViewById(R.id.fl_nav_history);
        if (nav_history != null) {
            nav_history.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.hasFocus()) {
                        Intent intent = new Intent(FamilyThemeHandler.this.activity, HistoryActivity.class);
                        FamilyThemeHandler.this.activity.startActivity(intent);
                    } else {
                        v.setFocusable(true);
                        v.setFocusableInTouchMode(true);
                        v.requestFocus();
                    }
                }
            });
        }

        // 直播按钮
        View nav_live = this.activity.findViewById(R.id.fl_nav_live);
        if (nav_live != null) {
            nav_live.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Gate order for live playback: a null username shows a toast and opens the
                    // login screen; an empty or "0" VIP status opens the membership screen; only
                    // when both checks pass is LivePlayerActivity started, with a fade transition.
                    if (v.hasFocus()) {
                        // 检查用户登录状态
                        if (FamilyThemeHandler.this.activity.getUsername() == null) {
                            FamilyThemeHandler.this.activity.showToast(R.string.Please_log_in_to_your_account_first, R.drawable.toast_err);
                            Intent intent = new Intent(FamilyThemeHandler.this.activity, UserActivity.class);
                            FamilyThemeHandler.this.activity.startActivity(intent);
                            return;
                        }
                        // 检查VIP状态
                        String vipStatus = FamilyThemeHandler.this.activity.getVipStatus();
                        if (TextUtils.isEmpty(vipStatus) || vipStatus.equals("0")) {
                            FamilyThemeHandler.this.activity.showToast("请先开通VIP会员", R.drawable.toast_err);
                            Intent intent = new Intent(FamilyThemeHandler.this.activity, EmpowerActivity.class);
                            FamilyThemeHandler.this.activity.startActivity(intent);
                            return;
                        }
                        Intent intent = new Intent(FamilyThemeHandler.this.activity, LivePlayerActivity.class);
                        FamilyThemeHandler.this.activity.startActivity(intent);
                        FamilyThemeHandler.this.activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    } else {
                        v.setFocusable(true);
                        v.setFocusableInTouchMode(true);
                        v.requestFocus();
                    }
                }
            });
        }

        // 排行榜按钮
        View nav_rank = this.activity.findViewById(R.id.fl_nav_rank);
        if (nav_rank != null) {
            nav_rank.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.hasFocus()) {
                        Intent intent = new Intent(FamilyThemeHandler.this.activity, RankActivity.class);
                        FamilyThemeHandler.this.activity.startActivity(intent);
                    } else {
                        v.setFocusable(true);
                        v.setFocusableInTouchMode(true);
                        v.requestFocus();
                    }
                }
            });
        }

        // 用户按钮
        View nav_user = this.activity.findViewById(R.id.fl_nav_user);
        // The status label is looked up once here and captured by the listener, and its text at
        // click time picks the route. Exactly "开通会员" opens the membership screen; any other text,
        // or "我的" when the label is absent, opens the user screen.
        TextView tv_user_status = this.activity.findViewById(R.id.tv_user_status);
        if (nav_user != null) {
            nav_user.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.hasFocus()) {
                        String status = tv_user_status != null ? tv_user_status.getText().toString() : "我的";
                        if (status.equals("开通会员")) {
                            Intent intent = new Intent(FamilyThemeHandler.this.activity, EmpowerActivity.class);
                            FamilyThemeHandler.this.activity.startActivity(intent);
                        } else {
                            Intent intent = new Intent(FamilyThemeHandler.this.activity, UserActivity.class);
                            FamilyThemeHandler.this.activity.startActivity(intent);
                        }
                    } else {
                        v.setFocusable(true);
                        v.setFocusableInTouchMode(true);
                        v.requestFocus();
                    }
                }
            });
        }

        // 应用导航配置
        NavButtonManager.applyNavConfig(this.activity, "family");

        // 设置导航栏焦点监听，实现实时联动
        NavButtonManager.setupNavFocusListeners(this.activity);

    }

    /**
     * Always clears firstLaunch and looks only for the button tagged HOME; currentRow and the
     * remembered indexes appear only in the log. If no child has the HOME tag, child 0 is
     * returned. If the container is null or empty, null is returned and the caller picks focus
     * itself.
     */
    @Override
    public View getDefaultFocusView(Activity activity) {
        this.activity = (HomeActivity) activity;
        Logger.d("FamilyTheme", "getDefaultFocusView: currentRow=" + currentRow + ", firstLaunch=" + firstLaunch + ", currentCategoryIndex=" + currentCategoryIndex + ", currentRecommendIndex=" + currentRecommendIndex);

        // 焦点定位到首页按钮，然后由onFocusChange自动切换到首页内容
        firstLaunch = false;
        Logger.d("FamilyTheme", "getDefaultFocusView: 首次启动或恢复失败，查找首页按钮");
        // 查找首页按钮
        if (ll_category_container != null) {
            int childCount = ll_category_container.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View btn = ll_category_container.getChildAt(i);
                if (btn != null) {
                    Object typeEn = btn.getTag(R.id.tag_type_en);
                    if (typeEn != null && typeEn.equals("HOME")) {
                        Logger.d("FamilyTheme", "getDefaultFocusView: 找到首页按钮，索引=" + i);
                        return btn;
                    }
                }
            }
        }
        // 如果找不到首页按钮，返回第一个分类按钮
        if (ll_category_container != null && ll_category_container.getChildCount() > 0) {
            Logger.d("FamilyTheme", "getDefaultFocusView: 未找到首页按钮，返回第一个分类按钮");
            return ll_category_container.getChildAt(0);
        }
        Logger.w("FamilyTheme", "getDefaultFocusView: 分类容器为空");
        return null;
    }

    /**
     * Claims only LIVE clicks and returns true for all of them: when LiveAccessChecker returns 1,
     * after showing the live views, or after starting the fallback player when the manager is
     * gone. Every other type returns false, so the caller runs its own category handling.
     */
    @Override
    public boolean handleCategoryClick(Activity activity, String typeEn, String typeName) {
        if (typeEn != null && typeEn.equals("LIVE")) {
            Logger.d("[FAMILY] 检测到直播分类点击: typeEn=" + typeEn);
            // 无直播权限时由检查器处理
            if (LiveAccessChecker.checkLiveAccess(activity, "[FAMILY]") == 1) {
                return true;
            }
            Logger.d("[FAMILY] 直播：有权限，打开直播页面");
            if (liveWindowManager != null) {
                liveWindowManager.showLiveViews();
            } else {
                LiveAccessChecker.startFallbackLivePlayer(activity);
            }
            return true;
        }
        return false;
    }

    /**
     * Only ACTION_DOWN events are handled, and held keys repeat as ACTION_DOWN too. BACK is
     * checked before focus is read, so it works even when nothing has focus. Other keys go to a
     * handler chosen by the area of the focused view, and only the nav handler receives
     * currentFocusId. A false result lets the activity run its default focus search.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event, int currentFocusId) {
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }

        // 返回键处理
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return handleBackKey();
        }

        // 获取实际焦点View，无焦点时直接返回，不拦截事件
        View focusedView = activity.getCurrentFocus();
        if (focusedView == null) {
            return false;
        }
        // 计算当前焦点区域，进入独立处理分支
        int focusArea = getMinimalFocusArea(focusedView);
        Logger.d("[MINIMAL_FOCUS] keyCode=" + keyCode + ", focusArea=" + focusArea + ", focusId=" + currentFocusId);
        // LiveWindowManager.getFocusArea supplies its own codes, so they must equal
        // AREA_LIVE_WINDOW, AREA_GROUP or AREA_CHANNEL to reach a live handler. Any other value
        // ends in default and the key is not consumed.
        switch (focusArea) {
            case AREA_NAV:
                return handleMinimalNavFocus(keyCode, currentFocusId);
            case AREA_CATEGORY_CONTENT:
                return handleMinimalCategoryContentFocus(keyCode, focusedView);
            case AREA_CATEGORY:
                return handleMinimalCategoryFocus(keyCode, focusedView);
            case AREA_RECOMMEND:
                return handleMinimalRecommendFocus(keyCode, focusedView);
            case AREA_LIVE_WINDOW:
                return handleMinimalLiveWindowFocus(keyCode, focusedView);
            case AREA_GROUP:
                return handleMinimalGroupFocus(keyCode, focusedView);
            case AREA_CHANNEL:
                return handleMinimalChannelFocus(keyCode, focusedView);
            default:
                return false;
        }
    }

    /**
     * Public entry point for category focus coming from outside this class. LIVE switches to the
     * live panel without any prefetch. Any other type, including null, goes to CategoryPrefetcher
     * with the application context, or null before initViews has set the activity, and then the
     * category panel is shown.
     */
    public void onCategoryFocus(String typeEn, String typeName) {
        // 检查是否是直播分类
        if (typeEn != null && typeEn.equals("LIVE")) {
            // 焦点切换到直播分类，显示直播内容
            showLiveContent();
        } else {
            // 预加载分类数据
            CategoryPrefetcher.preload(activity != null ? activity.getApplicationContext() : null, typeEn);
            // 焦点切换到其他分类，显示分类内容
            showCategoryContent(typeEn, typeName);
        }
    }

    /**
     * The live manager is resumed first, and live focus is restored only when the live panel is
     * visible. The remembered category button gets focus back only if onPause saw focus on a
     * category button, the home grid is visible, the category panel is hidden, and the index is in
     * range with the button shown. The flag is cleared in every case, so a later resume cannot
     * reuse it.
     */
    @Override
    public void onResume() {
        // 恢复直播的视频列表
        if (liveWindowManager != null) {
            liveWindowManager.onResume();
            // 只在直播区域显示时才恢复直播焦点，避免在首页时触发焦点切换
            View liveContentView = activity.findViewById(R.id.ll_live_content);
            if (liveContentView != null && liveContentView.getVisibility() == View.VISIBLE) {
                liveWindowManager.restoreLiveFocus();
            }
        }
        View categoryContentView = activity.findViewById(R.id.fl_category_content);
        View homeViewForResume = activity.findViewById(R.id.ll_home_content);
        boolean categoryContentShown = categoryContentView != null
                && categoryContentView.getVisibility() == View.VISIBLE;
        boolean isHomeShownForResume = homeViewForResume != null
                && homeViewForResume.getVisibility() == View.VISIBLE;
        // 若上次是从分类按钮跳走的，且现在又回到了首页内容区，恢复焦点到之前记忆的分类按钮
        if (!categoryContentShown && isHomeShownForResume && mLeftFocusOnCategoryBtn
                && lastMinimalSelectedIndex >= 0 && ll_category_container != null
                && lastMinimalSelectedIndex < ll_category_container.getChildCount()) {
            View categoryBtn = ll_category_container.getChildAt(lastMinimalSelectedIndex);
            if (categoryBtn != null && categoryBtn.isShown()) {
                categoryBtn.requestFocus();
                Logger.d("[FAMILY] onResume: 恢复焦点到分类按钮 index=" + lastMinimalSelectedIndex);
            }
        }
        mLeftFocusOnCategoryBtn = false;
        // 返回主界面时自动刷新历史区数据，确保显示最新播放记录
        loadHistoryData();

        // 推荐数据为空且距上次加载超过3秒时，重新发起请求并更新UI
        long now = System.currentTimeMillis();
        if (recommendDataList.isEmpty() && (now - lastLoadRecommendTime) > 3000) {
            Logger.d("[FAMILY] onResume: 推荐数据为空，重新加载");
            lastLoadRecommendTime = now;
            loadRecommendData();
        }

        // 注册云同步广播监听，同步完成后刷新历史卡片
        registerCloudSyncReceiver();
    }

    /**
     * Focus is read before anything else can move it, so mLeftFocusOnCategoryBtn reflects where
     * the user was when leaving. The receiver is removed here and added again in the next
     * onResume, so history refreshes happen only in the foreground.
     */
    @Override
    public void onPause() {
        // 跳转播放器前记录焦点：若焦点在分类按钮上，记录供返回后恢复
        Activity lastActivity = this.activity;
        View lastFocus = lastActivity != null ? lastActivity.getCurrentFocus() : null;
        mLeftFocusOnCategoryBtn = isCategoryButton(lastFocus);
        // 暂停直播视频
        if (liveWindowManager != null) {
            liveWindowManager.onPause();
        }
        // 取消广播注册，避免后台阶段还执行刷新逻辑
        unregisterCloudSyncReceiver();
    }

    /**
     * Only the live manager is stopped here; the cloud-sync receiver was already removed by
     * onPause, which comes before onStop in the activity lifecycle.
     */
    @Override
    public void onStop() {
        // 停止直播视频
        if (liveWindowManager != null) {
            liveWindowManager.onStop();
        }
    }

    /**
     * Nulling the manager makes later key routing and lifecycle forwarding skip all live work. The
     * receiver is unregistered again for the case where onPause did not remove it; the helper
     * ignores a receiver that is already gone.
     */
    @Override
    public void onDestroy() {
        // 释放直播资源
        if (liveWindowManager != null) {
            liveWindowManager.onDestroy();
            liveWindowManager = null;
        }
        unregisterCloudSyncReceiver();
    }

    /**
     * 轮播图停留时长：5秒
     */
    @Override
    public long getCarouselDuration() {
        return 5000;
    }

    /**
     * 是否应该跳过HomeActivity中的旧版分类初始化逻辑：不跳过
     */
    @Override
    public boolean shouldSkipLegacyCategoryInit() {
        return false;
    }

    /**
     * 获取分类按钮容器
     */
    public LinearLayout getCategoryContainer() {
        return ll_category_container;
    }

    /**
     * 获取当前分类按钮索引
     */
    public int getCurrentCategoryIndex() {
        return currentCategoryIndex;
    }

    /**
     * 获取当前导航按钮索引
     */
    public int getCurrentNavIndex() {
        return currentNavIndex;
    }

    /**
     * 清理缓存（本主题无需处理）
     */
    @Override
    public void clearCache() {
    }

    // ==================== DIY个性化主题方法实现 ====================

    @Override
    public boolean isModernTheme() {
        // Family是增强型经典主题，使用经典推荐位UI
        return false;
    }

    @Override
    public String getThemeName() {
        return "家庭主题";
    }

    @Override
    public void applyBackgroundTheme(Activity activity) {
        // 壁纸背景与主题样式分离，统一由 ThemeBackgroundHelper 处理
        ThemeBackgroundHelper.applyHomeBackground(activity, "[FAMILY_THEME]");
    }

    @Override
    public boolean isNetworkBgEnabled() {
        // Family主题不使用动态背景
        return false;
    }

    @Override
    public int getThemeStyle() {
        // Family是增强型经典主题，使用经典推荐位UI
        return 1;
    }

    @Override
    public boolean isImageThemeColorEnabled() {
        return false; // Family主题不需要此功能
    }

    @Override
    public boolean shouldDelayLoadRecommendData() {
        // Family主题不需要延迟加载
        return false;
    }

    @Override
    public boolean shouldEnableAutoPlay() {
        // Family主题不启用自动播放
        return false;
    }

    // ==================== 分类按钮统一样式 ====================

    @Override
    public void applyCategoryButtonStyle(Activity activity, RadioButton button) {
        // Family主题的分类按钮使用主题专属样式
        button.setBackground(activity.getResources().getDrawable(R.drawable.home_top_item_bg));
        // In #CCFFFFFF the alpha byte 0xCC is 204 of 255, which is the 0.8 opacity. It matches the
        // unselected color that updateMinimalCategorySelection applies to the dynamic buttons.
        button.setTextColor(Color.parseColor("#CCFFFFFF"));  // 默认透明度0.8的白色
    }

    // ==================== 焦点管理方法实现 ====================

    @Override
    public boolean handleTopNavKey(int keyCode, int currentFocusId) {
        // 委托给统一实现
        return handleMinimalNavFocus(keyCode, currentFocusId);
    }

    /**
     * The id argument is ignored and the activity's current focus is passed instead, so the result
     * is false whenever focus is not one of the container's children.
     */
    @Override
    public boolean handleCategoryKey(int keyCode, int currentFocusId) {
        // 委托给统一实现（View版本）
        return handleMinimalCategoryFocus(keyCode, activity.getCurrentFocus());
    }

    @Override
    public boolean handleContentKey(int keyCode, int currentFocusId) {
        // Family主题的内容区按键由onKeyDown统一处理
        return false;
    }

    @Override
    public boolean handleBottomFuncKey(int keyCode, int currentFocusId) {
        // Family主题无自定义底部功能按钮
        return false;
    }

    @Override
    public boolean isInTopNavRow(int focusId) {
        return NavButtonManager.isNavButton(focusId);
    }

    /**
     * Matches by view id against each child of the container. The key routing in this class
     * identifies category buttons by view reference instead, through getMinimalFocusArea and
     * isCategoryButton.
     */
    @Override
    public boolean isInCategoryRow(int focusId) {
        // 检查是否是分类按钮
        if (ll_category_container != null) {
            for (int i = 0; i < ll_category_container.getChildCount(); i++) {
                if (ll_category_container.getChildAt(i).getId() == focusId) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean isInContentRow(int focusId) {
        // Family主题的焦点判断使用View而非ID，此处始终返回false
        return false;
    }

    @Override
    public boolean isInBottomFuncRow(int focusId) {
        return false;
    }

    /**
     * Returns true when the category panel is visible, or when lastMinimalSelectedIndex points to
     * an in-range button that is shown. In either case the caller leaves focus restore to this
     * handler; onResume covers the category-button case.
     */
    @Override
    public boolean isManagingOwnFocusRestore(Activity activity) {
        // 分类内容可见或有分类按钮焦点记忆时自行管理焦点恢复
        View categoryContent = activity.findViewById(R.id.fl_category_content);
        if (categoryContent != null && categoryContent.getVisibility() == View.VISIBLE) {
            return true;
        }
        // 分类按钮有焦点记忆时也需要接管
        if (lastMinimalSelectedIndex >= 0 && ll_category_container != null
                && lastMinimalSelectedIndex < ll_category_container.getChildCount()) {
            View categoryBtn = ll_category_container.getChildAt(lastMinimalSelectedIndex);
            if (categoryBtn != null && categoryBtn.isShown()) {
                Logger.d("[FAMILY] isManagingOwnFocusRestore: 分类按钮需要自行恢复焦点 index=" + lastMinimalSelectedIndex);
                return true;
            }
        }
        return false;
    }

    // ==================== 极简主题按键处理方法 ====================

    /**
     * 焦点区域：1=导航, 2=主分类行, 3=直播小窗, 4=直播分组, 5=直播频道, 6=推荐位, 7=分类内容Fragment
     */
    private static final int AREA_UNKNOWN = 0;
    /**
     * Codes returned by getMinimalFocusArea and switched on in onKeyDown. Codes 3 to 5 must also
     * be the values that LiveWindowManager.getFocusArea returns for its views.
     */
    private static final int AREA_NAV = 1;
    private static final int AREA_CATEGORY = 2;
    private static final int AREA_LIVE_WINDOW = 3;
    private static final int AREA_GROUP = 4;
    private static final int AREA_CHANNEL = 5;
    private static final int AREA_RECOMMEND = 6;
    private static final int AREA_CATEGORY_CONTENT = 7;

    /**
     * 兼容接口行号
     */
    private static final int ROW_NAV = 0;
    /**
     * Values stored in currentRow by the focus listeners and key handlers. In this class
     * currentRow is read only in log output.
     */
    private static final int ROW_CATEGORY = 1;
    private static final int ROW_RECOMMEND = 2;
    private static final int ROW_CATEGORY_CONTENT = 3;

    /**
     * 进入全屏直播
     */
    private void enterFullScreenLive() {
        // The null guard means the confirm key on a LIVE button does nothing once onDestroy has
        // released the manager.
        if (liveWindowManager != null) {
            liveWindowManager.enterFullScreenLive();
        }
    }

    /**
     * 查找可见的直播分类按钮
     */
    private View findLiveCategoryButton() {
        // Returns the first visible child tagged LIVE, scanning from index 0, so the sort-zero
        // live button wins over any later LIVE button. Null means none is visible; callers then
        // fall back to the remembered index or a boundary animation.
        if (ll_category_container == null) {
            return null;
        }
        for (int i = 0; i < ll_category_container.getChildCount(); i++) {
            View child = ll_category_container.getChildAt(i);
            if (child != null && child.getVisibility() == View.VISIBLE) {
                Object typeEn = child.getTag(R.id.tag_type_en);
                if (typeEn != null && typeEn.equals("LIVE")) {
                    return child;
                }
            }
        }
        return null;
    }

    /**
     * 可见时请求焦点
     */
    private boolean requestFocusSafe(int viewId) {
        // Only the view's own visibility is checked, not its parents'. A true result means focus
        // was requested, not that it was granted.
        View view = activity.findViewById(viewId);
        if (view != null && view.getVisibility() == View.VISIBLE) {
            view.requestFocus();
            return true;
        }
        return false;
    }

    /**
     * 边界提示动画：水平位移后回到原位
     */
    private void playBoundaryHintAnimation(View view, boolean toRight) {
        // Moves the view by the sm_12 dimension, right when toRight is true and left otherwise,
        // over 80 ms, then animates back to the translation it had at the start, 160 ms in total.
        // Starting from the current translation keeps any earlier offset.
        if (view == null) {
            return;
        }
        int offset = activity.getResources().getDimensionPixelSize(R.dimen.sm_12);
        final float startX = view.getTranslationX();
        float targetX = toRight ? (float) offset : -offset;
        view.animate().translationX(targetX).setDuration(80).withEndAction(new Runnable() {
            @Override
            public void run() {
                view.animate().translationX(startX).setDuration(80).start();
            }
        }).start();
    }

    /**
     * 统一处理返回键
     * 焦点在首页按钮时弹出确认弹窗；在分类内容/直播/其他位置时先回到首页按钮
     */
    private boolean handleBackKey() {
        // Back is resolved in a fixed order, and each step before the last consumes the key. First
        // the category panel lets its fragment scroll back, then the panel closes to the home
        // grid; next an open live panel closes; then focus is pulled to the home button. Only when
        // focus is already there, or no HOME button exists, is the exit dialog shown.
        Logger.d("[FAMILY] handleBackKey: currentRow=" + currentRow);

        // 1. 分类内容区可见时
        View fragmentContent = activity.findViewById(R.id.fl_category_content);
        if (fragmentContent != null && fragmentContent.getVisibility() == View.VISIBLE) {
            // A true result from backToFirstItemIfNeeded means the fragment moved its own focus,
            // so the panel stays open. A later press that the fragment declines closes the panel.
            if (currentCategoryFragment != null && currentCategoryFragment.backToFirstItemIfNeeded()) {
                Logger.d("[FAMILY] 返回键：列表不在顶部，回到第一个元素");
                return true;
            }
            Logger.d("[FAMILY] 返回键：分类内容可见，回到首页");
            showHomeContent();
            restoreFocusToHomeButton();
            currentRow = ROW_CATEGORY;
            return true;
        }

        // 2. 直播区域可见时，回到首页按钮
        View liveContent = activity.findViewById(R.id.ll_live_content);
        if (liveContent != null && liveContent.getVisibility() == View.VISIBLE) {
            Logger.d("[FAMILY] 返回键：直播内容可见，回到首页");
            showHomeContent();
            restoreFocusToHomeButton();
            currentRow = ROW_CATEGORY;
            return true;
        }

        // 3. 焦点不在首页按钮 → 先将焦点切到首页按钮
        View currentFocus = activity.getCurrentFocus();
        if (!isHomeButton(currentFocus) && restoreFocusToHomeButton()) {
            Logger.d("[FAMILY] 返回键：焦点不在首页按钮，先聚焦首页按钮");
            currentRow = ROW_CATEGORY;
            return true;
        }

        // 4. 焦点在首页按钮 → 弹出退出确认弹窗
        Logger.d("[FAMILY] 返回键：焦点在首页按钮，弹出退出确认弹窗");
        // activity is declared as HomeActivity, so this check fails only when the field is null;
        // false then leaves back to the activity.
        if (activity instanceof HomeActivity) {
            activity.showExitDialogPublic();
            return true;
        }
        return false;
    }

    /**
     * 恢复焦点到首页按钮
     */
    private boolean restoreFocusToHomeButton() {
        // Highlights the home index before requesting focus, and returns true as soon as the HOME
        // button is found, even if requestFocus is refused.
        if (ll_category_container == null) {
            return false;
        }
        int childCount = ll_category_container.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View btn = ll_category_container.getChildAt(i);
            if (btn != null) {
                Object typeEn = btn.getTag(R.id.tag_type_en);
                if (typeEn != null && typeEn.equals("HOME")) {
                    updateMinimalCategorySelection(i);
                    btn.requestFocus();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 判断view是否是首页按钮
     */
    private boolean isHomeButton(View view) {
        if (view == null) {
            return false;
        }
        Object typeEn = view.getTag(R.id.tag_type_en);
        return typeEn != null && typeEn.equals("HOME");
    }

    /**
     * 处理极简主题直播小窗按键
     * VIP遮罩层可见时不拦截按键
     */
    private boolean handleMinimalLiveWindowFocus(int keyCode, View currentFocus) {
        // Keys from the small live window: down goes to the interface button and then the line
        // button; up goes to a live category button or the remembered one; right enters the group
        // list; left only animates; confirm enters full screen. While the VIP overlay is visible,
        // false is returned so the overlay's own views get the key.
        if (liveWindowManager == null) {
            return false;
        }

        // 遮罩层可见时直接放行事件
        if (liveWindowManager.isVipOverlayVisible()) {
            return false;
        }

        // 下键 → 接口/线路按钮
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            if (liveWindowManager.getInterfaceButton() != null && liveWindowManager.getInterfaceButton().getVisibility() == View.VISIBLE) {
                liveWindowManager.getInterfaceButton().requestFocus();
                return true;
            }
            if (liveWindowManager.getLineButton() != null && liveWindowManager.getLineButton().getVisibility() == View.VISIBLE) {
                liveWindowManager.getLineButton().requestFocus();
                return true;
            }
            // 没有按钮可获焦时触发边界动画
            if (currentFocus != null) {
                NavButtonManager.triggerBoundaryAnimation(activity, currentFocus, NavButtonManager.BOUNDARY_DOWN);
            }
            return true;
        }

        // 上键 → 直播分类按钮，找不到时用记忆的分类按钮
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            View targetCategory = findLiveCategoryButton();
            // The remembered index is used only when no visible LIVE button exists and the index
            // lies inside the container; otherwise up ends in a boundary animation.
            if (targetCategory == null && ll_category_container != null && currentCategoryIndex >= 0 && currentCategoryIndex < ll_category_container.getChildCount()) {
                targetCategory = ll_category_container.getChildAt(currentCategoryIndex);
            }
            if (targetCategory != null) {
                targetCategory.requestFocus();
                return true;
            }
            if (currentFocus != null) {
                NavButtonManager.triggerBoundaryAnimation(activity, currentFocus, NavButtonManager.BOUNDARY_UP);
            }
            return true;
        }

        // 右键 → 进入频道分组列表
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            // Requires a non-empty group adapter. Focus goes to the current group's row if it is
            // laid out, else to row 0, else to the RecyclerView itself, so a row that is off
            // screen is never targeted directly. With no groups the key is not consumed.
            if (liveWindowManager.getGroupList() != null && liveWindowManager.getGroupAdapter() != null && liveWindowManager.getGroupAdapter().getItemCount() > 0) {
                RecyclerView groupList = liveWindowManager.getGroupList();
                int currentGroup = liveWindowManager.getCurrentGroupIndex();
                View groupView = groupList.getLayoutManager().findViewByPosition(currentGroup);
                if (groupView != null) {
                    groupView.requestFocus();
                } else {
                    View firstItem = groupList.getLayoutManager().findViewByPosition(0);
                    if (firstItem != null) {
                        firstItem.requestFocus();
                    } else {
                        groupList.requestFocus();
                    }
                }
                return true;
            }
            return false;
        }

        // 左键 → 边界动画
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            if (currentFocus != null) {
                NavButtonManager.triggerBoundaryAnimation(activity, currentFocus, NavButtonManager.BOUNDARY_LEFT);
            }
            return true;
        }

        // 确认键 → 全屏
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            liveWindowManager.enterFullScreenLive();
            return true;
        }

        return false;
    }

    /**
     * 处理极简主题直播分组列表按键
     */
    private boolean handleMinimalGroupFocus(int keyCode, View currentFocus) {
        // Moves by adapter position instead of focus search. The focused view is mapped to its
        // row, the selection moves by one, the list scrolls, the position is saved, and after 100
        // ms the channels of the new group are loaded and the row gets focus. A focus outside any
        // row gives position -1.
        if (liveWindowManager == null) return false;

        RecyclerView groupList = liveWindowManager.getGroupList();
        LiveGroupAdapter groupAdapter = liveWindowManager.getGroupAdapter();
        if (groupList == null || groupAdapter == null) return false;

        int itemCount = groupAdapter.getItemCount();
        if (itemCount == 0) return false;

        View focusedItemView = findRecyclerViewItemView(currentFocus, groupList);
        // getChildAdapterPosition accepts only direct children, hence the walk up from the focused
        // view first. A view that is not in the list gives -1.
        int currentPosition = focusedItemView != null ? groupList.getChildAdapterPosition(focusedItemView) : -1;

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                // UP from the first group leaves for the live category button.
                if (currentPosition == 0) {
                    if (ll_category_container != null && ll_category_container.getChildCount() > 0) {
                        View targetCategory = findLiveCategoryButton();
                        if (targetCategory != null) {
                            targetCategory.requestFocus();
                            return true;
                        }
                    }
                    if (currentFocus != null) {
                        NavButtonManager.triggerBoundaryAnimation(activity, currentFocus, NavButtonManager.BOUNDARY_UP);
                    }
                    return true;
                }
                if (currentPosition > 0) {
                    final int newPosition = currentPosition - 1;
                    groupAdapter.setSelectedPosition(newPosition);
                    groupList.smoothScrollToPosition(newPosition);

                    // Records the new group with channel 0 right away, before the delayed channel
                    // load runs.
                    liveWindowManager.saveFocusPosition(newPosition, 0);

                    // The delay gives smoothScrollToPosition time to lay out the row so
                    // findViewByPosition can return it. If the row is still absent after 100 ms,
                    // focus stays where it was although the group and its channels have already
                    // changed.
                    groupList.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            liveWindowManager.setCurrentGroupIndex(newPosition);
                            liveWindowManager.loadChannelsByGroup(newPosition);
                            View targetView = groupList.getLayoutManager().findViewByPosition(newPosition);
                            if (targetView != null) {
                                targetView.requestFocus();
                            }
                        }
                    }, 100);
                    return true;
                }
                return false;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                // Down at the last group, for example position 4 of 5, is consumed so focus stays
                // in the list. Down from an unknown position (-1) is handed back to the activity.
                if (currentPosition < 0 || currentPosition >= itemCount - 1) {
                    if (currentPosition == itemCount - 1) {
                        return true;
                    }
                    return false;
                }
                if (currentPosition < itemCount - 1) {
                    final int newPosition = currentPosition + 1;
                    groupAdapter.setSelectedPosition(newPosition);
                    groupList.smoothScrollToPosition(newPosition);

                    liveWindowManager.saveFocusPosition(newPosition, 0);

                    groupList.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            liveWindowManager.setCurrentGroupIndex(newPosition);
                            liveWindowManager.loadChannelsByGroup(newPosition);
                            View targetView = groupList.getLayoutManager().findViewByPosition(newPosition);
                            if (targetView != null) {
                                targetView.requestFocus();
                            }
                        }
                    }, 100);
                    return true;
                }
                return false;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // Right needs a non-empty channel adapter. Focus goes to channel row 0 if it is
                // laid out, else to the list itself. With no channels the key is still consumed
                // and the boundary animation plays.
                if (liveWindowManager.getChannelList() != null && liveWindowManager.getChannelAdapter() != null && liveWindowManager.getChannelAdapter().getItemCount() > 0) {
                    RecyclerView channelList = liveWindowManager.getChannelList();
                    View firstChannelView = channelList.getLayoutManager().findViewByPosition(0);
                    if (firstChannelView != null) {
                        firstChannelView.requestFocus();
                    } else {
                        channelList.requestFocus();
                    }
                    return true;
                }
                if (currentFocus != null) {
                    NavButtonManager.triggerBoundaryAnimation(activity, currentFocus, NavButtonManager.BOUNDARY_RIGHT);
                }
                return true;

            case KeyEvent.KEYCODE_DPAD_LEFT:
                // Left first tries the live window or its VIP overlay; when neither takes focus,
                // the key is still consumed and the boundary animation plays.
                if (liveWindowManager.focusLiveWindowOrOverlay()) {
                    return true;
                }
                if (currentFocus != null) {
                    NavButtonManager.triggerBoundaryAnimation(activity, currentFocus, NavButtonManager.BOUNDARY_LEFT);
                }
                return true;

            default:
                return false;
        }
    }

    /**
     * 处理极简主题直播频道列表按键
     */
    private boolean handleMinimalChannelFocus(int keyCode, View currentFocus) {
        // Uses the same position-based moves as the group list, but with a 50 ms delay and no
        // adapter selection change: up and down only move focus and the saved position. The
        // playing channel changes only on confirm.
        if (liveWindowManager == null) return false;

        RecyclerView channelList = liveWindowManager.getChannelList();
        LiveChannelAdapter channelAdapter = liveWindowManager.getChannelAdapter();
        if (channelList == null || channelAdapter == null) return false;

        int itemCount = channelAdapter.getItemCount();
        if (itemCount == 0) return false;

        View focusedItemView = findRecyclerViewItemView(currentFocus, channelList);
        int currentPosition = focusedItemView != null ? channelList.getChildAdapterPosition(focusedItemView) : -1;

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                if (currentPosition == 0) {
                    if (ll_category_container != null && ll_category_container.getChildCount() > 0) {
                        View targetCategory = findLiveCategoryButton();
                        if (targetCategory != null) {
                            targetCategory.requestFocus();
                            return true;
                        }
                    }
                    if (currentFocus != null) {
                        NavButtonManager.triggerBoundaryAnimation(activity, currentFocus, NavButtonManager.BOUNDARY_UP);
                    }
                    return true;
                }
                if (currentPosition > 0) {
                    final int newPosition = currentPosition - 1;
                    liveWindowManager.saveFocusPosition(liveWindowManager.getCurrentGroupIndex(), newPosition);
                    channelList.smoothScrollToPosition(newPosition);
                    channelList.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            View targetView = channelList.getLayoutManager().findViewByPosition(newPosition);
                            if (targetView != null) targetView.requestFocus();
                        }
                    }, 50);
                    return true;
                }
                return false;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                // Down below the last channel, or from position -1, wraps to channel 0. With 20
                // channels, down at 19 saves position 0, scrolls to the top and focuses the first
                // row after 50 ms.
                if (currentPosition >= 0 && currentPosition < itemCount - 1) {
                    final int newPosition = currentPosition + 1;
                    liveWindowManager.saveFocusPosition(liveWindowManager.getCurrentGroupIndex(), newPosition);
                    channelList.smoothScrollToPosition(newPosition);
                    channelList.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            View targetView = channelList.getLayoutManager().findViewByPosition(newPosition);
                            if (targetView != null) targetView.requestFocus();
                        }
                    }, 50);
                    return true;
                }
                // 到底部时回到第一个频道
                liveWindowManager.saveFocusPosition(liveWindowManager.getCurrentGroupIndex(), 0);
                channelList.smoothScrollToPosition(0);
                channelList.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        View targetView = channelList.getLayoutManager().findViewByPosition(0);
                        if (targetView != null) targetView.requestFocus();
                    }
                }, 50);
                return true;

            case KeyEvent.KEYCODE_DPAD_LEFT:
                // If the current group's row is not laid out, scrollToPosition jumps there without
                // animation, and after 50 ms focus goes to that row or, failing that, to the list.
                if (liveWindowManager.getGroupList() != null) {
                    RecyclerView groupList = liveWindowManager.getGroupList();
                    int currentGroup = liveWindowManager.getCurrentGroupIndex();
                    View groupView = groupList.getLayoutManager().findViewByPosition(currentGroup);
                    if (groupView != null) {
                        groupView.requestFocus();
                    } else {
                        groupList.scrollToPosition(currentGroup);
                        groupList.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                View targetView = groupList.getLayoutManager().findViewByPosition(currentGroup);
                                if (targetView != null) {
                                    targetView.requestFocus();
                                } else {
                                    groupList.requestFocus();
                                }
                            }
                        }, 50);
                    }
                    return true;
                }
                return false;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // The channel list is the rightmost column, so right is consumed with a boundary
                // animation.
                if (currentFocus != null) {
                    NavButtonManager.triggerBoundaryAnimation(activity, currentFocus, NavButtonManager.BOUNDARY_RIGHT);
                }
                return true;

            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // Confirm plays only a resolved row; with position -1 the key is consumed and
                // nothing plays. The index, the adapter highlight and the playback are updated
                // together so they agree.
                if (currentPosition >= 0) {
                    liveWindowManager.setCurrentChannelIndex(currentPosition);
                    channelAdapter.setSelectedPosition(currentPosition);
                    liveWindowManager.playChannel(currentPosition);
                }
                return true;

            default:
                return false;
        }
    }

    /**
     * 查找RecyclerView中的Item视图
     */
    private View findRecyclerViewItemView(View focusedView, RecyclerView recyclerView) {
        // getChildAdapterPosition only accepts direct children, so this climbs from the focused
        // view until its parent is the list and returns that child; a title TextView inside a row
        // yields the row's root view. Returns null when the parent chain ends without reaching the
        // list, for example for a view in another panel.
        if (focusedView == null || recyclerView == null) {
            return null;
        }

        View current = focusedView;
        if (current.getParent() == recyclerView) {
            return current;
        }

        ViewParent parent = current.getParent();
        while (parent != null) {
            if (parent == recyclerView) {
                return current;
            }
            if (parent instanceof View) {
                current = (View) parent;
                parent = current.getParent();
            } else {
                break;
            }
        }

        return null;
    }

    /**
     * 获取当前焦点所在区域
     */
    private int getMinimalFocusArea(View focusedView) {
        // Checks run in priority order: nav ids, the eleven grid and history frame ids, category
        // buttons by reference, the live manager's classification, then descendants of a visible
        // category panel. A view matching none of them gives AREA_UNKNOWN, which onKeyDown leaves
        // unhandled.
        if (focusedView == null) {
            return AREA_UNKNOWN;
        }
        int focusId = focusedView.getId();
        if (NavButtonManager.isNavButton(focusId)) {
            return AREA_NAV;
        }
        if (focusId == R.id.fl_banner_main || focusId == R.id.fl_banner_item_2 ||
                focusId == R.id.fl_row2_item_1 || focusId == R.id.fl_row2_item_2 ||
                focusId == R.id.fl_row2_item_3 || focusId == R.id.fl_row2_item_4 ||
                focusId == R.id.fl_row3_item_1 || focusId == R.id.fl_row3_item_2 ||
                focusId == R.id.fl_row3_item_3 || focusId == R.id.fl_history_latest ||
                focusId == R.id.fl_history_all) {
            return AREA_RECOMMEND;
        }
        if (ll_category_container != null) {
            for (int i = 0; i < ll_category_container.getChildCount(); i++) {
                if (focusedView == ll_category_container.getChildAt(i)) {
                    return AREA_CATEGORY;
                }
            }
        }
        if (liveWindowManager != null) {
            int liveArea = liveWindowManager.getFocusArea(focusedView);
            if (liveArea > 0) {
                return liveArea;
            }
        }
        // 分类内容Fragment区域焦点可见时需要处理按键
        if (isViewInCategoryContent(focusedView)) {
            return AREA_CATEGORY_CONTENT;
        }
        return AREA_UNKNOWN;
    }

    /**
     * 判断view是否在分类内容区内
     */
    private boolean isViewInCategoryContent(View view) {
        // The panel itself must be VISIBLE. The walk starts at the view's parent, so the panel
        // view itself does not count as inside.
        View categoryContent = activity.findViewById(R.id.fl_category_content);
        if (categoryContent == null || categoryContent.getVisibility() != View.VISIBLE) {
            return false;
        }
        // 沿父链判断
        ViewParent parent = view.getParent();
        while (parent != null) {
            if (parent == categoryContent) {
                return true;
            }
            parent = parent.getParent();
        }
        return false;
    }

    /**
     * 处理极简主题首页推荐位按键
     * 布局:
     * Row1: fl_banner_main(0), fl_banner_item_2(1)
     * Row2: fl_row2_item_1..4(2-5)
     * Row3: fl_history_latest(6), fl_history_all(7), fl_row3_item_1(8), fl_row3_item_2(9), fl_row3_item_3(10)
     */
    private boolean handleMinimalRecommendFocus(int keyCode, View currentFocus) {
        // This is set before the id lookup, so the row is marked ROW_RECOMMEND even when the id is
        // not in allIds and the method returns false.
        currentRow = ROW_RECOMMEND;
        // currentFocus is never null here, because onKeyDown returns early when nothing has focus.
        int currentId = currentFocus.getId();

        int index = -1;
        // The index order here differs from getRecommendFrameId: the two history cards take 6 and
        // 7 in this table, so fl_row3_item_1 is 8 here but 6 there.
        int[] allIds = {
                R.id.fl_banner_main, R.id.fl_banner_item_2,      // Row1: index 0-1
                R.id.fl_row2_item_1, R.id.fl_row2_item_2,        // Row2: index 2-3
                R.id.fl_row2_item_3, R.id.fl_row2_item_4,        // Row2: index 4-5
                R.id.fl_history_latest, R.id.fl_history_all,     // Row3: index 6-7
                R.id.fl_row3_item_1, R.id.fl_row3_item_2, R.id.fl_row3_item_3  // Row3: index 8-10
        };
        for (int i = 0; i < allIds.length; i++) {
            if (currentId == allIds[i]) {
                index = i;
                break;
            }
        }

        if (index == -1) {
            return false;
        }
        // Written only after the id matched, so an unknown id leaves the previous index untouched.
        currentRecommendIndex = index;
        Logger.d("[FAMILY_RECOMMEND] 当前推荐位索引=" + index + ", keyCode=" + keyCode);

        // 上键导航：将焦点上移到上一行推荐位，或移到分类按钮
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            // From the top row, up prefers the remembered category button. An out-of-range index
            // is clamped to 0, and if that button is hidden the first visible one is used. With no
            // button at all, the key still ends in a boundary animation.
            if (index >= 0 && index <= 1) { // Row1 -> 记忆的分类按钮
                if (ll_category_container != null && ll_category_container.getChildCount() > 0) {
                    // 确保 currentCategoryIndex 在有效范围内
                    int validIndex = currentCategoryIndex;
                    if (validIndex < 0 || validIndex >= ll_category_container.getChildCount()) {
                        validIndex = 0;
                    }
                    View targetCategory = ll_category_container.getChildAt(validIndex);
                    // 如果记忆的分类按钮不可见，尝试找到第一个可见的
                    if (targetCategory == null || targetCategory.getVisibility() != View.VISIBLE) {
                        for (int i = 0; i < ll_category_container.getChildCount(); i++) {
                            View child = ll_category_container.getChildAt(i);
                            if (child != null && child.getVisibility() == View.VISIBLE) {
                                targetCategory = child;
                                validIndex = i;
                                break;
                            }
                        }
                    }
                    if (targetCategory != null) {
                        Logger.d("[FAMILY_RECOMMEND] 上键到记忆的分类按钮: currentCategoryIndex=" + validIndex);
                        targetCategory.requestFocus();
                        return true;
                    }
                }
                NavButtonManager.triggerBoundaryAnimation(activity, currentFocus, NavButtonManager.BOUNDARY_UP);
                return true;
            }
            // Row2(2-5) -> Row1
            else if (index >= 2 && index <= 5) {
                // Row2 to Row1, for example: index 3 (fl_row2_item_2) goes to 0 (fl_banner_main)
                // and index 4 goes to 1 (fl_banner_item_2). The key is consumed even if the target
                // view is not found.
                int targetIndex = (index == 2 || index == 3) ? 0 : 1;  // Row2左2个->Row1第1个, Row2右2个->Row1第2个
                View targetView = activity.findViewById(allIds[targetIndex]);
                if (targetView != null) {
                    targetView.requestFocus();
                }
                return true;
            }
            // Row3 -> Row2
            else if (index >= 6 && index <= 10) {
                // Up from 7 and down from 6 pair the two history cards, so vertical moves switch
                // between them before leaving the history column.
                if (index == 7) {
                    // Row3 fl_history_all -> fl_history_latest
                    View historyLatest = activity.findViewById(R.id.fl_history_latest);
                    if (historyLatest != null) {
                        historyLatest.requestFocus();
                        return true;
                    }
                }
                // Row3 其他项 -> 上移到 Row2
                // 索引6(fl_history_latest) -> Row2 索引2(fl_row2_item_1)
                // 索引7/8/9/10 -> index-3，最多到 Row2 索引5(fl_row2_item_4)
                int targetIndex = index == 6 ? 2 : index - 3;
                // Worked values: 7 (reached only when fl_history_latest is not found) gives 4, 8
                // gives 5, and 9 and 10 give 6 and 7 before the clamp. So every item right of the
                // history cards lands on fl_row2_item_4.
                if (targetIndex > 5) targetIndex = 5;
                View targetView = activity.findViewById(allIds[targetIndex]);
                if (targetView != null) {
                    targetView.requestFocus();
                }
                return true;
            }
        }
        // 下键导航
        else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            // Row1 -> Row2
            if (index >= 0 && index <= 1) {
                // Down is not the inverse of up: 0 goes to 2 and 1 goes to 4. If the target view
                // is not found, the code falls through to the boundary animation.
                int targetIndex = index == 0 ? 2 : 4;  // Row1左->Row2第1个, Row1右->Row2第3个
                View targetView = activity.findViewById(allIds[targetIndex]);
                if (targetView != null) {
                    targetView.requestFocus();
                    return true;
                }
            }
            // Row2 -> Row3
            else if (index >= 2 && index <= 5) {
                int targetIndex;
                // Row2前2个(2-3) -> Row3 fl_history_latest(6)
                if (index == 2 || index == 3) {
                    targetIndex = 6;
                } else {
                    // Row2后2个(4-5) -> 索引 index+3
                    targetIndex = index + 3;
                    // 4 gives 7 (fl_history_all) and 5 gives 8 (fl_row3_item_1); the clamp to 10
                    // only bounds the index into allIds.
                    if (targetIndex > 10) targetIndex = 10;
                }
                View targetView = activity.findViewById(allIds[targetIndex]);
                if (targetView != null) {
                    targetView.requestFocus();
                    return true;
                }
            }
            // Row3 左侧 history_latest -> history_all
            else if (index == 6) {
                View targetView = activity.findViewById(R.id.fl_history_all);
                if (targetView != null) {
                    targetView.requestFocus();
                    return true;
                }
            }

            // 到达底部边界，触发边界动画并消费事件
            NavButtonManager.triggerBoundaryAnimation(activity, currentFocus, NavButtonManager.BOUNDARY_DOWN);
            // Reached for indexes 7 to 10 and whenever a target lookup failed, so down never
            // leaves the grid and is always consumed.
            return true;
        }
        // 右键导航
        else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            // Right follows the table order, so it crosses rows: 1, the right banner, goes to 2,
            // the first Row2 item, and 5 goes to 6, fl_history_latest. Only index 10 is a right
            // boundary.
            if (index < 10) {
                // 特殊处理：history_latest(6) -> history_all(7)
                if (index == 6) {
                    View targetView = activity.findViewById(R.id.fl_history_all);
                    if (targetView != null) {
                        targetView.requestFocus();
                        return true;
                    }
                } else {
                    View targetView = activity.findViewById(allIds[index + 1]);
                    if (targetView != null) {
                        targetView.requestFocus();
                        return true;
                    }
                }
            }
            // 已到最后一个，触发边界动画
            NavButtonManager.triggerBoundaryAnimation(activity, currentFocus, NavButtonManager.BOUNDARY_RIGHT);
            return true;
        }
        // 左键导航
        else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            // Left mirrors right: 2 goes back to 1 and 6 goes to 5. Only index 0 is a left
            // boundary.
            if (index > 0) {
                // 特殊处理：history_all(7) -> history_latest(6)
                if (index == 7) {
                    View targetView = activity.findViewById(R.id.fl_history_latest);
                    if (targetView != null) {
                        targetView.requestFocus();
                        return true;
                    }
                } else {
                    View targetView = activity.findViewById(allIds[index - 1]);
                    if (targetView != null) {
                        targetView.requestFocus();
                        return true;
                    }
                }
            }
            // 已到第一个，触发边界动画
            NavButtonManager.triggerBoundaryAnimation(activity, currentFocus, NavButtonManager.BOUNDARY_LEFT);
            return true;
        }


        return false;
    }

    /**
     * 处理极简主题导航栏按键
     */
    private boolean handleMinimalNavFocus(int keyCode, int currentFocusId) {
        // The nav index is recorded only when the focused id is a visible nav button, so
        // currentNavIndex keeps its last valid value otherwise. Left, right and up are always
        // consumed. Down returns false only when no category button can take focus, and every
        // other key is left to the activity.
        currentRow = ROW_NAV;
        int navIndex = NavButtonManager.indexOfVisibleNavButton(activity, currentFocusId);
        if (navIndex >= 0) {
            currentNavIndex = navIndex;
        }

        // 委托给NavButtonManager统一处理左右键
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            if (!NavButtonManager.moveNavFocus(activity, currentFocusId, -1)) {
                NavButtonManager.checkAndTriggerNavBoundaryAnimation(activity, currentFocusId, keyCode);
            }
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (!NavButtonManager.moveNavFocus(activity, currentFocusId, 1)) {
                NavButtonManager.checkAndTriggerNavBoundaryAnimation(activity, currentFocusId, keyCode);
            }
            return true;
        }

        // 上键：触发边界检测动画
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            NavButtonManager.checkAndTriggerNavBoundaryAnimation(activity, currentFocusId, keyCode);
            return true;
        }

        // 下键：返回记忆的分类按钮位置
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            // Same clamp and first-visible fallback as the grid's up key: with 6 buttons, a
            // remembered index of 9 becomes 0, and if button 0 is hidden the first visible one is
            // used.
            if (ll_category_container != null && ll_category_container.getChildCount() > 0) {
                // 确保 currentCategoryIndex 在有效范围内
                int finalCategoryIndex = currentCategoryIndex;
                if (finalCategoryIndex < 0 || finalCategoryIndex >= ll_category_container.getChildCount()) {
                    finalCategoryIndex = 0;
                }
                View categoryButton = ll_category_container.getChildAt(finalCategoryIndex);
                // 确认找到的按钮是可见的
                if (categoryButton == null || categoryButton.getVisibility() != View.VISIBLE) {
                    // 如果记忆的按钮不可用，尝试找到第一个可见的分类按钮
                    for (int i = 0; i < ll_category_container.getChildCount(); i++) {
                        View child = ll_category_container.getChildAt(i);
                        if (child != null && child.getVisibility() == View.VISIBLE) {
                            categoryButton = child;
                            finalCategoryIndex = i;
                            break;
                        }
                    }
                }
                if (categoryButton != null) {
                    Logger.d("[MINIMAL_NAV] 下键到记忆的分类按钮: currentCategoryIndex=" + finalCategoryIndex);
                    categoryButton.requestFocus();
                    return true;
                }
            }
            return false;
        }

        return false;
    }

    /**
     * 处理极简主题分类内容区按键
     */
    private boolean handleMinimalCategoryContentFocus(int keyCode, View currentFocus) {
        // Only up from the fragment's first row is intercepted. Every other key, and up from lower
        // rows, returns false so the fragment and default focus search move within the panel.
        currentRow = ROW_CATEGORY_CONTENT; // 标记焦点在分类内容Fragment

        // 第一行上键：优先回到记忆的分类按钮，失效时兜底到首页按钮
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            // lastMinimalSelectedIndex is tried first because focus listeners and clicks keep it
            // on the button whose content is showing. A stale or hidden index falls back to the
            // home button; if that also fails, false is returned.
            if (currentCategoryFragment != null && currentCategoryFragment.isFocusInFirstRow()) {
                if (ll_category_container != null) {
                    // 优先尝试记忆的选中索引（先检查是否在有效范围内）
                    if (lastMinimalSelectedIndex >= 0 && lastMinimalSelectedIndex < ll_category_container.getChildCount()) {
                        View restoredView = ll_category_container.getChildAt(lastMinimalSelectedIndex);
                        // 确认返回的view确实是有效的分类按钮（不是null也不是不可见的）
                        if (restoredView != null && restoredView.getVisibility() == View.VISIBLE) {
                            Logger.d("[MINIMAL_CATEGORY_CONTENT] 第一行上键返回到分类按钮: index=" + lastMinimalSelectedIndex);
                            restoredView.requestFocus();
                            return true;
                        }
                    }
                }
                // 记忆失效时兜底到首页按钮
                if (restoreFocusToHomeButton()) {
                    Logger.d("[MINIMAL_CATEGORY_CONTENT] 第一行上键记忆失效，兜底到首页按钮");
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * 处理极简主题分类按钮焦点
     * 遍历可见分类按钮导航，到达边界时触发边界动画
     */
    private boolean handleMinimalCategoryFocus(int keyCode, View currentFocus) {
        // The local currentCategoryIndex hides the field. It is computed from the focused view's
        // position in the container and then copied into the field, so the remembered index
        // follows real focus even if a listener missed an update. Focus that is not a container
        // child returns false.
        if (ll_category_container == null) {
            return false;
        }

        int childCount = ll_category_container.getChildCount();
        if (childCount == 0) {
            return false;
        }

        // 使用View引用查找当前分类按钮的索引，而不是依赖记忆的索引
        int currentCategoryIndex = -1;
        for (int i = 0; i < childCount; i++) {
            if (ll_category_container.getChildAt(i) == currentFocus) {
                currentCategoryIndex = i;
                break;
            }
        }

        // 如果当前焦点不是分类按钮，返回false
        if (currentCategoryIndex == -1) {
            return false;
        }

        // 更新当前行和索引
        currentRow = ROW_CATEGORY;
        this.currentCategoryIndex = currentCategoryIndex;

        // 查找第一个可见的分类按钮
        int firstVisibleIndex = -1;
        for (int i = 0; i < childCount; i++) {
            View child = ll_category_container.getChildAt(i);
            if (child != null && child.getVisibility() == View.VISIBLE) {
                if (firstVisibleIndex == -1) {
                    firstVisibleIndex = i;
                }
            }
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                // 上键：返回记忆的顶部导航栏按钮位置
                View navButton = NavButtonManager.getVisibleNavButtonByIndex(activity, currentNavIndex);
                if (navButton == null) {
                    navButton = NavButtonManager.getFirstVisibleNavButton(activity);
                }
                if (navButton != null) {
                    Logger.d("[MINIMAL_CATEGORY] 上键返回导航栏: currentNavIndex=" + currentNavIndex);
                    navButton.requestFocus();
                    return true;
                }
                return false;

            case KeyEvent.KEYCODE_DPAD_DOWN: {
                // 下键：直播内容可见时优先进入直播小窗
                View liveContent = activity.findViewById(R.id.ll_live_content);
                // Down picks its target by which panel is visible: first the live window or its
                // overlay, then fl_banner_main on the home grid, then the fragment's first item.
                // If none takes focus, the key is still consumed and the boundary animation plays.
                if (liveContent != null && liveContent.getVisibility() == View.VISIBLE) {
                    if (liveWindowManager != null && liveWindowManager.focusLiveWindowOrOverlay()) {
                        Logger.d("[MINIMAL_CATEGORY] 下键导航到直播小窗");
                        return true;
                    }
                }
                // 首页内容可见时进入首页推荐位
                View homeContent = activity.findViewById(R.id.ll_home_content);
                if (homeContent != null && homeContent.getVisibility() == View.VISIBLE) {
                    View bannerMain = activity.findViewById(R.id.fl_banner_main);
                    if (bannerMain != null && bannerMain.getVisibility() == View.VISIBLE) {
                        bannerMain.requestFocus();
                        Logger.d("[MINIMAL_CATEGORY] 下键导航到首页推荐位");
                        return true;
                    }
                }
                // 否则尝试聚焦分类内容的第一个item
                if (currentCategoryFragment != null && currentCategoryFragment.focusToFirstItem()) {
                    Logger.d("[MINIMAL_CATEGORY] 下键导航到视频区第一行第一个item");
                    return true;
                }
                NavButtonManager.triggerBoundaryAnimation(activity, currentFocus, NavButtonManager.BOUNDARY_DOWN);
                return true;
            }

            case KeyEvent.KEYCODE_DPAD_LEFT:
                // 左键：向左遍历所有可见分类按钮，到达最左触发边界动画
                int leftIndex = -1;
                // Both directions skip hidden buttons: from index 4 with button 3 hidden, left
                // lands on 2. When no visible button lies that way, the boundary animation plays
                // and the key is still consumed.
                for (int i = currentCategoryIndex - 1; i >= 0; i--) {
                    View child = ll_category_container.getChildAt(i);
                    if (child != null && child.getVisibility() == View.VISIBLE) {
                        leftIndex = i;
                        break;
                    }
                }
                if (leftIndex != -1) {
                    View leftView = ll_category_container.getChildAt(leftIndex);
                    if (leftView != null) {
                        Logger.d("[MINIMAL_CATEGORY] 左键移动: index=" + currentCategoryIndex + " -> leftIndex=" + leftIndex);
                        leftView.requestFocus();
                    }
                } else {
                    // 已到最左，触发边界动画提示
                    NavButtonManager.triggerBoundaryAnimation(activity, currentFocus, NavButtonManager.BOUNDARY_LEFT);
                }
                return true;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // 右键：向右遍历所有可见分类按钮，到达最右触发边界动画
                int rightIndex = -1;
                for (int i = currentCategoryIndex + 1; i < childCount; i++) {
                    View child = ll_category_container.getChildAt(i);
                    if (child != null && child.getVisibility() == View.VISIBLE) {
                        rightIndex = i;
                        break;
                    }
                }
                if (rightIndex != -1) {
                    View rightView = ll_category_container.getChildAt(rightIndex);
                    if (rightView != null) {
                        Logger.d("[MINIMAL_CATEGORY] 右键移动: index=" + currentCategoryIndex + " -> rightIndex=" + rightIndex);
                        rightView.requestFocus();
                    }
                } else {
                    // 已到最右，触发边界动画提示
                    NavButtonManager.triggerBoundaryAnimation(activity, currentFocus, NavButtonManager.BOUNDARY_RIGHT);
                }
                return true;

            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // Type and name come from the button's tags. The highlight is updated before the
                // 600 ms gate, so a repeated press still moves the highlight even when its jump is
                // ignored. lastCategoryJumpTime is shared with the click listeners, so key and
                // click presses debounce each other.
                View targetView = ll_category_container.getChildAt(currentCategoryIndex);
                if (targetView != null) {
                    String typeEn = (String) targetView.getTag(R.id.tag_type_en);
                    String typeName = (String) targetView.getTag(R.id.tag_type_name);

                    Logger.d("[MINIMAL] 分类按钮确认键: index=" + currentCategoryIndex +
                                         ", typeEn=" + typeEn + ", typeName=" + typeName);

                    if (typeEn != null) {
                        if (typeEn.equals("LIVE")) {
                            updateMinimalCategorySelection(currentCategoryIndex);
                            enterFullScreenLive();
                        } else if (typeEn.equals("HOME")) {
                            updateMinimalCategorySelection(currentCategoryIndex);
                            showHomeContent();
                        } else if (typeName != null) {
                            updateMinimalCategorySelection(currentCategoryIndex);
                            // 防抖：600ms内重复确认直接忽略
                            long nowTime = SystemClock.elapsedRealtime();
                            // SystemClock.elapsedRealtime is monotonic and unaffected by
                            // wall-clock changes. With presses at 1000 and 1400 ms, the second
                            // gives 400 < 600 and is dropped; a press at 1700 gives 700 and goes
                            // ahead.
                            if (nowTime - lastCategoryJumpTime < 600) {
                                return true;
                            }
                            lastCategoryJumpTime = nowTime;
                            // 根据分类跳转开关决定行为：开启时跳转独立分类页，关闭时在首页显示（与方向键选中行为一致）
                            if (activity.isSectionEnabled()) {
                                // Routing: with sections enabled and the jump preference at 1,
                                // VodTypeActivity opens; with sections enabled and the preference
                                // at 0, the content is shown in place; with sections disabled,
                                // VodTypeActivity always opens. The preference is the value
                                // parseCategoryDataCompat stored from category_jump_enable.
                                boolean jumpEnabled = SharePreferenceDataUtil.getSharedIntData(activity, "home_video_category_jump_enable", 0) == 1;
                                if (jumpEnabled) {
                                    // 使用Intent跳转独立分类页面
                                    Logger.d("[FAMILY] 分类按钮确认键跳转开关已开启，跳转独立分类页: typeEn=" + typeEn);
                                    android.content.Intent intent = new android.content.Intent(activity, VodTypeActivity.class);
                                    intent.putExtra("TYPE", typeEn);
                                    intent.putExtra("TYPENAME", typeName);
                                    activity.startActivity(intent);
                                    activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                } else {
                                    showCategoryContent(typeEn, typeName);
                                }
                            } else {
                                // 分区隐藏时，跳转独立分类页面
                                android.content.Intent intent = new android.content.Intent(activity, VodTypeActivity.class);
                                intent.putExtra("TYPE", typeEn);
                                intent.putExtra("TYPENAME", typeName);
                                activity.startActivity(intent);
                                activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                            }
                        } else {
                            Logger.e("[MINIMAL] 分类数据为空，无法跳转");
                            iOSToast.makeText(activity, "分类数据错误", 2000).show();
                        }
                    } else {
                        Logger.e("[MINIMAL] 分类数据为空，无法跳转");
                        iOSToast.makeText(activity, "分类数据错误", 2000).show();
                    }
                }
                return true;

            default:
                return false;
        }
    }

    // ==================== 极简主题分类按钮管理 ====================

    /**
     * 加载极简主题分类并添加到布局
     */
    private void loadMinimalCategories() {
        // Builds the row in its final order: an optional LIVE button with sort 0, the home button,
        // then one button for each remaining category. Empty, "null" or unparsable data leaves the
        // row empty. Any exception, including a failed cast of a field, is logged and stops
        // further buttons from being added.
        String category_data_str = activity.getCategoryData();
        if (category_data_str == null || category_data_str.equals("") || category_data_str.equals("null")) {
            Logger.d("FamilyTheme", "分类数据为空，不加载分类导航");
            return;
        }
        activity.isSectionEnabled();
        try {
            List<Map<String, Object>> category_list = parseCategoryDataCompat(category_data_str);
            if (category_list == null || category_list.isEmpty()) {
                Logger.d("FamilyTheme", "分类数据列表为空");
                return;
            }
            Logger.d("FamilyTheme", "加载分类数据，共 " + category_list.size() + " 个分类");
            // 检查是否有排序为0的直播分类（取最后一个），如果有则添加到首页按钮之前
            String liveZeroTypeEn = null;
            String liveZeroTypeName = null;
            int liveZeroIndex = -1;
            // The last LIVE entry with a zero sort wins, because the loop keeps overwriting. The
            // sort value is read from "sort", else "order", else "type_status", and only the first
            // key present counts, so an entry with sort 2 and order 0 does not qualify. Gson maps
            // JSON numbers in Object maps to Double, and 0.0 passes intValue() == 0.
            for (int i = 0; i < category_list.size(); i++) {
                Map<String, Object> category = category_list.get(i);
                String typeEn = (String) category.get("type_en");
                if (typeEn != null && typeEn.equals("LIVE")) {
                    Number sortObj = null;
                    if (category.containsKey("sort")) {
                        sortObj = (Number) category.get("sort");
                    } else if (category.containsKey("order")) {
                        sortObj = (Number) category.get("order");
                    } else if (category.containsKey("type_status")) {
                        sortObj = (Number) category.get("type_status");
                    }
                    if (sortObj != null && sortObj.intValue() == 0) {
                        liveZeroTypeEn = typeEn;
                        liveZeroTypeName = (String) category.get("type_name");
                        liveZeroIndex = i;
                        Logger.d("FamilyTheme", "发现排序为0的直播分类: typeName=" + liveZeroTypeName + ", index=" + i);
                    }
                }
            }

            // 添加首页按钮
            final TextView homeBtn = new TextView(activity);
            homeBtn.setText("首页");
            homeBtn.setTextColor(Color.parseColor("#CCFFFFFF"));
            // Text starts at sm_18 and grows to sm_20 when updateMinimalCategorySelection finds
            // the button selected or focused. Height is fixed at sm_48, and width wraps the text
            // plus sm_28 of padding on each side.
            homeBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimensionPixelSize(R.dimen.sm_18));
            homeBtn.setGravity(Gravity.CENTER);
            homeBtn.setFocusable(true);
            homeBtn.setBackgroundResource(R.drawable.selector_category_button);

            int padding = activity.getResources().getDimensionPixelSize(R.dimen.sm_28);
            int vPadding = activity.getResources().getDimensionPixelSize(R.dimen.sm_10);
            homeBtn.setPadding(padding, vPadding, padding, vPadding);

            LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    activity.getResources().getDimensionPixelSize(R.dimen.sm_48));
            // 如果没有排序为0的直播分类，首页按钮不需要左边距
            if (liveZeroTypeEn == null) {
                // Whichever button ends up first gets no left margin; every later button gets
                // sm_16, including home when the live button precedes it.
                btnLp.leftMargin = 0;
            } else {
                btnLp.leftMargin = activity.getResources().getDimensionPixelSize(R.dimen.sm_16);
            }
            homeBtn.setLayoutParams(btnLp);

            // 首页按钮的索引：如果存在排序为0的直播分类则为1，否则为0
            final int HOME_INDEX = liveZeroTypeEn != null ? 1 : 0;
            // HOME_INDEX is computed before the live button exists. Home is added at position 0
            // now, and the live button inserted later at 0 shifts it to 1, which the value already
            // allows for.
            homeBtn.setTag(R.id.tag_type_en, "HOME");
            homeBtn.setTag(R.id.tag_type_name, "首页");
            homeBtn.setTag(R.id.tag_category_index, HOME_INDEX);  // 持久化索引

            // A click without focus focuses and highlights the button, and the focus listener then
            // shows the home grid. A click with focus highlights it again and shows the home grid
            // again.
            homeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean hasFocus = v.hasFocus();
                    if (!hasFocus) {
                        // 焦点不在按钮上：先获得焦点
                        boolean result = v.requestFocus();
                        if (!result) {
                            v.setFocusable(true);
                            v.setFocusableInTouchMode(true);
                            v.requestFocusFromTouch();
                        }
                        updateMinimalCategorySelection(HOME_INDEX);
                    } else {
                        // 焦点已在按钮上：切换到首页内容
                        updateMinimalCategorySelection(HOME_INDEX);
                        showHomeContent();
                    }
                }
            });
            // Gaining focus updates the row, both indexes and the highlight, then switches the
            // panel, so moving onto home with the D-pad alone swaps the content. Losing focus
            // reapplies lastMinimalSelectedIndex, which keeps the last selected button highlighted
            // even after focus moves to the nav bar.
            homeBtn.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        currentRow = ROW_CATEGORY;
                        currentCategoryIndex = HOME_INDEX;
                        lastMinimalSelectedIndex = HOME_INDEX;
                        updateMinimalCategorySelection(HOME_INDEX);
                        showHomeContent();
                    } else {
                        updateMinimalCategorySelection(lastMinimalSelectedIndex);
                    }
                }
            });
            if (ll_category_container != null) {
                ll_category_container.addView(homeBtn);
                Logger.d("FamilyTheme", "添加首页按钮");
            }

            // 如果有排序为0的直播分类，添加到首页按钮之前
            if (liveZeroTypeEn != null && ll_category_container != null) {
                Logger.d("FamilyTheme", "★ 添加排序为0的直播分类到首页按钮**之前**: typeName=" + liveZeroTypeName);

                TextView liveBtn = new TextView(activity);
                liveBtn.setText(liveZeroTypeName);
                liveBtn.setTextColor(Color.parseColor("#CCFFFFFF"));
                liveBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimensionPixelSize(R.dimen.sm_18));
                liveBtn.setGravity(Gravity.CENTER);
                liveBtn.setFocusable(true);
                liveBtn.setBackgroundResource(R.drawable.selector_category_button);

                int livePadding = activity.getResources().getDimensionPixelSize(R.dimen.sm_28);
                int liveVPadding = activity.getResources().getDimensionPixelSize(R.dimen.sm_10);
                liveBtn.setPadding(livePadding, liveVPadding, livePadding, liveVPadding);

                LinearLayout.LayoutParams liveBtnLp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        activity.getResources().getDimensionPixelSize(R.dimen.sm_48));
                liveBtnLp.leftMargin = 0;  // 第一个按钮，无左边距
                liveBtn.setLayoutParams(liveBtnLp);

                liveBtn.setTag(R.id.tag_type_en, liveZeroTypeEn);
                liveBtn.setTag(R.id.tag_type_name, liveZeroTypeName);
                liveBtn.setTag(R.id.tag_category_index, -998);  // 使用持久化索引

                liveBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean hasFocus = v.hasFocus();
                        if (!hasFocus) {
                            // 焦点不在按钮上：先获得焦点
                            boolean result = v.requestFocus();
                            if (!result) {
                                v.setFocusable(true);
                                v.setFocusableInTouchMode(true);
                                v.requestFocusFromTouch();
                            }
                            updateMinimalCategorySelection(0);
                        } else {
                            // 焦点已在按钮上：点击进入直播
                            updateMinimalCategorySelection(0);
                            if (liveWindowManager != null) {
                                Logger.d("[FAMILY] 点击排序为0的直播分类，打开直播页面");
                                showLiveContent();
                            }
                        }
                    }
                });

                // Focus alone opens the live panel. The highlight and lastMinimalSelectedIndex use
                // position 0, while currentCategoryIndex gets -998 like the tag.
                liveBtn.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            currentRow = ROW_CATEGORY;
                            currentCategoryIndex = -998;
                            lastMinimalSelectedIndex = 0;
                            updateMinimalCategorySelection(0);
                            showLiveContent();
                        } else {
                            updateMinimalCategorySelection(lastMinimalSelectedIndex);
                        }
                    }
                });

                // 将按钮添加到布局的最前面（在首页按钮之前）
                ll_category_container.addView(liveBtn, 0);
                Logger.d("FamilyTheme", "成功将排序为0的直播分类插入到首页按钮之前: typeName=" + liveZeroTypeName);
            }

            // 固定的直播按钮可见时设置监听
            if (tv_category_live != null && tv_category_live.getVisibility() != View.GONE) {
                tv_category_live.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean hasFocus = v.hasFocus();
                        if (!hasFocus) {
                            // 焦点不在按钮上：先获得焦点
                            boolean focusResult = v.requestFocus();
                            if (!focusResult) {
                                v.setFocusable(true);
                                v.setFocusableInTouchMode(true);
                                v.requestFocusFromTouch();
                            }
                            updateMinimalCategorySelection(0);
                        } else {
                            // 焦点已在按钮上：点击进入直播
                            updateMinimalCategorySelection(0);
                            if (liveWindowManager != null) {
                                liveWindowManager.showLiveViews();
                            }
                        }
                    }
                });
                tv_category_live.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            currentRow = ROW_CATEGORY;
                            currentCategoryIndex = 0;
                        }
                    }
                });
            }

            // 添加从API获取的其他分类
            for (int i = 0; i < category_list.size(); i++) {
                Map<String, Object> category = category_list.get(i);
                String typeEn = (String) category.get("type_en");
                String typeName = (String) category.get("type_name");

                // 如果这个直播分类已经被添加到首页按钮之前，跳过不重复添加
                if (liveZeroTypeEn != null && i == liveZeroIndex) {
                    Logger.d("FamilyTheme", "跳过排序为0的直播分类: typeName=" + typeName + ", 稍后处理");
                    continue;
                }

                TextView btn = new TextView(activity);
                btn.setText(typeName);
                btn.setTextColor(Color.parseColor("#CCFFFFFF"));
                btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimensionPixelSize(R.dimen.sm_18));
                btn.setGravity(Gravity.CENTER);
                btn.setFocusable(true);
                btn.setBackgroundResource(R.drawable.selector_category_button);

                int btnPadding = activity.getResources().getDimensionPixelSize(R.dimen.sm_28);
                int btnVPadding = activity.getResources().getDimensionPixelSize(R.dimen.sm_10);
                btn.setPadding(btnPadding, btnVPadding, btnPadding, btnVPadding);

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        activity.getResources().getDimensionPixelSize(R.dimen.sm_48));
                lp.leftMargin = activity.getResources().getDimensionPixelSize(R.dimen.sm_16);
                btn.setLayoutParams(lp);

                // Read before addView, so it equals the position the button will take: with a
                // sort-zero live button the container already holds two children and the first
                // category gets 2, otherwise 1. Both listeners capture the value and do not
                // recompute it.
                final int categoryIndex = ll_category_container.getChildCount();
                btn.setTag(R.id.tag_type_en, typeEn);
                btn.setTag(R.id.tag_type_name, typeName);
                btn.setTag(R.id.tag_category_index, categoryIndex);  // 持久化索引

                // 检查是否是直播分类
                final boolean isLiveCategory = (typeEn != null && typeEn.equals("LIVE"));

                // Like the home button, the first click only focuses; a click while focused acts
                // on the type and name read back from the tags. LIVE opens the live panel without
                // the debounce. Other types pass the shared 600 ms gate and then follow the same
                // routing as the confirm key.
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean hasFocus = v.hasFocus();

                        if (!hasFocus) {
                            // 焦点不在按钮上：先获得焦点
                            boolean result = v.requestFocus();
                            if (!result) {
                                v.setFocusable(true);
                                v.setFocusableInTouchMode(true);
                                v.requestFocusFromTouch();
                            }
                            updateMinimalCategorySelection(categoryIndex);
                        } else {
                            // 焦点已在按钮上：读取tag取出对应分类数据
                            String currentTypeEn = (String) v.getTag(R.id.tag_type_en);
                            String currentTypeName = (String) v.getTag(R.id.tag_type_name);

                            updateMinimalCategorySelection(categoryIndex);

                            // 直播分类单独处理
                            if (isLiveCategory && liveWindowManager != null) {
                                Logger.d("[FAMILY] 点击直播分类，打开直播页面");
                                showLiveContent();
                                return;
                            }

                            // 验证tag数据不为空，避免NPE
                            if (currentTypeEn != null && currentTypeName != null) {
                                // 防抖：600ms内重复点击直接忽略
                                long nowTime = SystemClock.elapsedRealtime();
                                if (nowTime - lastCategoryJumpTime < 600) {
                                    return;
                                }
                                lastCategoryJumpTime = nowTime;
                                // 根据分类跳转开关决定行为：开启且分区可见时跳转VodTypeActivity，关闭时在首页显示
                                if (activity.isSectionEnabled()) {
                                    boolean jumpEnabled = SharePreferenceDataUtil.getSharedIntData(activity, "home_video_category_jump_enable", 0) == 1;
                                    if (jumpEnabled) {
                                        // 使用Intent跳转独立分类页面
                                        Logger.d("[FAMILY] 分类按钮跳转开关已开启，跳转独立分类页: typeEn=" + currentTypeEn);
                                        android.content.Intent intent = new android.content.Intent(activity, VodTypeActivity.class);
                                        intent.putExtra("TYPE", currentTypeEn);
                                        intent.putExtra("TYPENAME", currentTypeName);
                                        activity.startActivity(intent);
                                        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                    } else {
                                        showCategoryContent(currentTypeEn, currentTypeName);
                                    }
                                } else {
                                    // 分区隐藏时，跳转独立分类页面
                                    android.content.Intent intent = new android.content.Intent(activity, VodTypeActivity.class);
                                    intent.putExtra("TYPE", currentTypeEn);
                                    intent.putExtra("TYPENAME", currentTypeName);
                                    activity.startActivity(intent);
                                    activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                }
                            } else {
                                Logger.e("[FAMILY] 分类按钮tag数据为空，无法跳转: typeEn=" + currentTypeEn + ", typeName=" + currentTypeName);
                                iOSToast.makeText(activity, "分类数据错误，请稍后重试", 2000).show();
                            }
                        }
                    }
                });
                // On focus, the panel is switched only when sections are enabled. With sections
                // off, D-pad movement changes the highlight and remembered index but leaves the
                // current content in place.
                btn.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            currentRow = ROW_CATEGORY;
                            currentCategoryIndex = categoryIndex;
                            lastMinimalSelectedIndex = categoryIndex;
                            updateMinimalCategorySelection(categoryIndex);
                            // 分区开启时才在首页显示分类内容
                            if (activity.isSectionEnabled()) {
                                showCategoryContent(typeEn, typeName);
                            }
                        } else {
                            // 失去焦点时恢复记忆的选中状态，确保只有一个按钮显示选中
                            updateMinimalCategorySelection(lastMinimalSelectedIndex);
                        }
                    }
                });
                if (ll_category_container != null) {
                    ll_category_container.addView(btn);
                    Logger.d("FamilyTheme", "添加分类按钮 " + typeName);
                }
            }

            // 设置首页按钮为默认焦点
            if (ll_category_container != null && ll_category_container.getChildCount() > 0) {
                // 查找首页按钮（tag为HOME的可见按钮）
                View homeButton = null;
                int homeButtonIdx = -1;
                for (int i = 0; i < ll_category_container.getChildCount(); i++) {
                    View child = ll_category_container.getChildAt(i);
                    if (child != null && child.getVisibility() == View.VISIBLE) {
                        Object typeEn = child.getTag(R.id.tag_type_en);
                        if (typeEn != null && typeEn.equals("HOME")) {
                            homeButton = child;
                            homeButtonIdx = i;
                            break;
                        }
                    }
                }
                // Focus is requested in a posted Runnable, so it runs after the new children are
                // attached and laid out. requestFocusFromTouch is tried when the plain request is
                // refused, and the home focus listener then shows the home grid.
                if (homeButton != null) {
                    final View finalHomeButton = homeButton;
                    final int finalHomeButtonIdx = homeButtonIdx;
                    finalHomeButton.post(new Runnable() {
                        @Override
                        public void run() {
                            finalHomeButton.setFocusable(true);
                            finalHomeButton.setFocusableInTouchMode(true);
                            if (!finalHomeButton.requestFocus()) {
                                finalHomeButton.requestFocusFromTouch();
                            }
                            currentCategoryIndex = finalHomeButtonIdx;
                            Logger.d("FamilyTheme", "默认焦点设置在首页按钮，索引=" + finalHomeButtonIdx);
                        }
                    });
                }
            }

            Logger.d("FamilyTheme", "分类加载完成，共添加 " + category_list.size() + " 个分类");
        } catch (Exception e) {
            Logger.e("FamilyTheme", "加载分类数据失败: " + e.getMessage());
            Logger.e("捕获异常", e);
        }
    }

    /**
     * 解析分类数据（兼容多种格式）
     * 同时解析 section_enable 和 category_jump_enable 分区开关字段
     */
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> parseCategoryDataCompat(String jsonStr) {
        // Accepts two shapes: an object with a "list" array plus switches, then a bare array. For
        // the object shape, section_enable defaults to 1 and category_jump_enable to 0 when
        // absent; both are written to preferences, and the section flag is also passed to the
        // activity, before the list is returned. An object without "list", or any error in the
        // first pass, falls through to the array parse, which returns null on failure.
        if (jsonStr == null || jsonStr.isEmpty() || jsonStr.equals("null")) {
            return null;
        }
        try {
            Gson converter = new Gson();
            Map<String, Object> data = (Map<String, Object>) converter.fromJson(jsonStr,
                    new TypeToken<Map<String, Object>>(){}.getType());
            if (data != null && data.containsKey("list")) {
                // 解析分区开关字段
                int sectionEnable = 1;
                Number sectionEnableObj = (Number) data.get("section_enable");
                if (sectionEnableObj != null) {
                    sectionEnable = sectionEnableObj.intValue();
                }
                SharePreferenceDataUtil.setSharedIntData(activity, "home_video_section_enable", sectionEnable);
                activity.setSectionEnable(sectionEnable);

                // 解析分类跳转开关字段
                int categoryJumpEnable = 0;
                Number categoryJumpEnableObj = (Number) data.get("category_jump_enable");
                if (categoryJumpEnableObj != null) {
                    categoryJumpEnable = categoryJumpEnableObj.intValue();
                }
                SharePreferenceDataUtil.setSharedIntData(activity, "home_video_category_jump_enable", categoryJumpEnable);

                Logger.d("[FAMILY] 分类数据解析: section_enable=" + sectionEnable
                                     + ", category_jump_enable=" + categoryJumpEnable);

                // If "list" is not an array, the cast to List throws here and the catch falls
                // through to the array parse. The element types are checked only when the caller
                // reads the fields.
                return (List<Map<String, Object>>) data.get("list");
            }
        } catch (Exception e) { /* 回退到直接解析 */ }
        try {
            Gson converter = new Gson();
            List<Map<String, Object>> list = (List<Map<String, Object>>) converter.fromJson(jsonStr,
                    new TypeToken<List<Map<String, Object>>>(){}.getType());
            return list;
        } catch (Exception e) {
            Logger.e("FamilyTheme", "分类数据解析失败: " + e.getMessage());
            return null;
        }
    }

    /**
     * 更新分类按钮选中状态
     * 无焦点时选中项也有视觉反馈
     */
    private void updateMinimalCategorySelection(int selectedIndex) {
        // Selection and focus are styled separately. A focused button is always white at sm_20
        // whatever its index; the selected but unfocused button is also white at sm_20; the rest
        // drop to the 0.8-alpha color at sm_18. Only the child at selectedIndex is marked
        // selected, so an out-of-range value such as -1 clears the mark on all of them. The index
        // is stored last, and the focus-loss listeners reapply it.
        if (ll_category_container == null) {
            return;
        }

        int childCount = ll_category_container.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = ll_category_container.getChildAt(i);
            if (child instanceof TextView) {
                TextView btn = (TextView) child;
                boolean isSelected = (i == selectedIndex);
                boolean hasFocus = btn.hasFocus();

                if (hasFocus) {
                    btn.setSelected(isSelected);
                    btn.setTextColor(Color.parseColor("#FFFFFF"));
                    btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimensionPixelSize(R.dimen.sm_20));
                } else {
                    btn.setSelected(isSelected);
                    if (isSelected) {
                        btn.setTextColor(Color.parseColor("#FFFFFF"));
                        btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimensionPixelSize(R.dimen.sm_20));
                    } else {
                        btn.setTextColor(Color.parseColor("#CCFFFFFF"));
                        btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimensionPixelSize(R.dimen.sm_18));
                    }
                }
            }
        }
        lastMinimalSelectedIndex = selectedIndex;

    }

    /**
     * 判断view是否是分类按钮
     */
    private boolean isCategoryButton(View view) {
        // Compares by reference against the container's children, so a view nested inside a
        // button, or a button no longer in the container, does not count.
        if (view == null || ll_category_container == null) {
            return false;
        }
        int count = ll_category_container.getChildCount();
        for (int i = 0; i < count; i++) {
            if (ll_category_container.getChildAt(i) == view) {
                return true;
            }
        }
        return false;
    }



    // ==================== 导航内容区域管理 ====================

    /**
     * 获取 LiveWindowManager 实例
     */
    public LiveWindowManager getLiveWindowManager() {
        return liveWindowManager;
    }

    /**
     * 显示直播内容：切换视图、显示直播壁纸并启动直播预览
     */
    private void showLiveContent() {
        // ensureLiveDataLoaded runs before the early return, so a repeated call still lets the
        // manager load missing data. The view switch, wallpaper, voice mode and playback start
        // happen once for each entry into the live panel.
        Logger.d("[FAMILY] 显示直播内容");

        // 确保直播数据已加载
        if (liveWindowManager != null) {
            liveWindowManager.ensureLiveDataLoaded();
        }

        // 检查当前状态，避免重复加载
        View liveView = activity.findViewById(R.id.ll_live_content);
        if (liveView != null && liveView.getVisibility() == View.VISIBLE) {
            // 已经在直播页面，无需重复加载
            return;
        }

        View homeContent = activity.findViewById(R.id.ll_home_content);
        View categoryContent = activity.findViewById(R.id.fl_category_content);

        // The home and category panels are hidden rather than removed, so their views, listeners
        // and recommend tags survive the switch to live.
        if (homeContent != null) homeContent.setVisibility(View.GONE);
        if (liveView != null) liveView.setVisibility(View.VISIBLE);
        if (categoryContent != null) categoryContent.setVisibility(View.GONE);

        // 【壁纸背景】显示直播分类壁纸
        activity.showLiveCategoryWallpaper();

        // 【语音】设置直播小窗语音操作模式
        com.cyrano.tvlauncher.vod.voice.VoiceCommandHelper.setLiveWindowVoiceMode(activity, true);

        // 确保直播区域顶部边距正确
        View rl_content_area = activity.findViewById(R.id.rl_content_area);
        // The top margin is set to sm_20 in all three panel switches, so the content area keeps
        // the same offset whichever panel is shown.
        if (rl_content_area != null) {
            RelativeLayout.LayoutParams contentLp = (RelativeLayout.LayoutParams) rl_content_area.getLayoutParams();
            contentLp.topMargin = activity.getResources().getDimensionPixelSize(R.dimen.sm_20);
            rl_content_area.setLayoutParams(contentLp);
        }

        // 通过 LiveWindowManager 显示直播视图并恢复播放
        if (liveWindowManager != null) {
            liveWindowManager.showLiveViews();
            liveWindowManager.onResume();
        }

        // 焦点切换到直播分类按钮
        View liveBtn = findLiveCategoryButton();
        if (liveBtn != null) {
            liveBtn.requestFocus();
        }
    }

    /**
     * 显示首页内容（包含Banner轮播和推荐位）
     *
     * 首次加载时调用 loadRecommendData()，后续直接显示缓存（recommendDataLoaded标志）
     */
    private void showHomeContent() {
        // Undoes the other two modes: the live wallpaper and voice mode are reset, both other
        // panels are hidden, the category fragment is hidden and its pending switch cancelled, and
        // the small player is released. Because initViews already set recommendDataLoaded, the
        // first call here, from initViews, takes the second branch and binds placeholders,
        // listeners and history once. Later calls leave the grid as it is.
        Logger.d("[FAMILY] 显示首页内容");

        // 【壁纸背景】隐藏直播分类壁纸
        if (activity.isLiveCategoryWallpaperShowing()) {
            activity.hideCategoryWallpaper();
        }

        // 【语音】重置直播小窗语音操作模式
        com.cyrano.tvlauncher.vod.voice.VoiceCommandHelper.setLiveWindowVoiceMode(activity, false);

        View homeContent = activity.findViewById(R.id.ll_home_content);
        View liveContent = activity.findViewById(R.id.ll_live_content);
        View categoryContent = activity.findViewById(R.id.fl_category_content);

        if (homeContent != null) {
            homeContent.setVisibility(View.VISIBLE);
        }
        if (liveContent != null) {
            liveContent.setVisibility(View.GONE);
        }
        if (categoryContent != null) {
            categoryContent.setVisibility(View.GONE);
        }

        // 隐藏HomeCategoryFragment
        hideHomeCategoryFragment();

        // 恢复内容区域边距
        View rl_content_area = activity.findViewById(R.id.rl_content_area);
        if (rl_content_area != null) {
            RelativeLayout.LayoutParams contentLp = (RelativeLayout.LayoutParams) rl_content_area.getLayoutParams();
            contentLp.topMargin = activity.getResources().getDimensionPixelSize(R.dimen.sm_20);
            rl_content_area.setLayoutParams(contentLp);
        }

        // 确保释放直播预览播放器
        if (liveWindowManager != null) {
            liveWindowManager.releaseSmallPlayer();
        }

        // 首次加载：recommendDataLoaded=false，触发数据获取和UI初始化
        // 后续切换：recommendDataLoaded=true，跳过重复加载，直接显示缓存
        if (!recommendDataLoaded) {
            loadRecommendData();
            recommendDataLoaded = true;
        } else if (!recommendUiInitialized) {
            // 数据请求已发起但UI监听器未绑定
            setupRecommendPlaceholderAndListeners();
            recommendUiInitialized = true;
        }

    }

    /**
     * 隐藏首页分类Fragment
     */
    private void hideHomeCategoryFragment() {
        // 取消防抖任务
        CategorySwitchDebouncer.cancel();
        // The debouncer is cancelled first, so a category load queued by recent focus cannot show
        // its fragment after the switch to home. The fragment is hidden, not removed, so returning
        // to the same category reuses it. commitAllowingStateLoss avoids the exception a normal
        // commit throws after the activity has saved its state.
        if (currentCategoryFragment != null && currentCategoryFragment.isAdded()) {
            FragmentManager fm = activity.getSupportFragmentManager();
            if (fm != null) {
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.hide(currentCategoryFragment);
                transaction.commitAllowingStateLoss();
            }
        }
    }

    /**
     * 显示分类Tab内容Fragment
     * 委托给CategorySwitchDebouncer实现防抖切换
     */
    private void showCategoryContent(final String typeEn, final String typeName) {
        // Panels switch synchronously. The fragment load for typeEn goes to
        // CategorySwitchDebouncer, and hideHomeCategoryFragment cancels it if home is shown before
        // the load runs.
        Logger.d("[FAMILY] 焦点切换到分类: typeEn=" + typeEn + ", typeName=" + typeName);

        // 【壁纸背景】隐藏直播分类壁纸（如果是从直播分类切换过来）
        if (activity.isLiveCategoryWallpaperShowing()) {
            activity.hideCategoryWallpaper();
        }

        // 【语音】重置直播小窗语音操作模式
        com.cyrano.tvlauncher.vod.voice.VoiceCommandHelper.setLiveWindowVoiceMode(activity, false);

        // 先切换视图（不阻塞UI）
        View homeContent = activity.findViewById(R.id.ll_home_content);
        View liveContent = activity.findViewById(R.id.ll_live_content);
        View categoryContent = activity.findViewById(R.id.fl_category_content);

        if (homeContent != null) {
            homeContent.setVisibility(View.GONE);
        }
        if (liveContent != null) {
            liveContent.setVisibility(View.GONE);
        }
        if (categoryContent != null) {
            categoryContent.setVisibility(View.VISIBLE);
        }

        View rl_content_area = activity.findViewById(R.id.rl_content_area);
        if (rl_content_area != null) {
            RelativeLayout.LayoutParams contentLp = (RelativeLayout.LayoutParams) rl_content_area.getLayoutParams();
            contentLp.topMargin = activity.getResources().getDimensionPixelSize(R.dimen.sm_20);
            rl_content_area.setLayoutParams(contentLp);
        }

        // 释放直播预览播放器
        if (liveWindowManager != null) {
            liveWindowManager.releaseSmallPlayer();
        }

        // 使用防抖机制延迟加载Fragment：快速连续切换分类时仅加载最终停留分类的Fragment
        final String finalTypeEn = typeEn;
        final String finalTypeName = typeName;
        CategorySwitchDebouncer.debounce(typeEn, typeName, new Runnable() {
            @Override
            public void run() {
                loadHomeCategoryFragment(finalTypeEn, finalTypeName);
            }
        });
    }

    /**
     * 加载分类Fragment：同分类复用当前Fragment，否则隐藏当前Fragment并显示或新建目标Fragment
     */
    private void loadHomeCategoryFragment(String typeEn, String typeName) {
        // Fragments are tagged with typeEn, so findFragmentByTag returns the one instance per
        // category. There are three outcomes: the same attached category is only shown again if
        // hidden; a found fragment is shown or added again; otherwise a new one is created. The
        // previous fragment is hidden in the same transaction, and the cache is updated and
        // trimmed before the commit.
        if (activity == null || typeEn == null) return;

        FragmentManager fm = activity.getSupportFragmentManager();
        if (fm == null) return;

        // 检查当前Fragment是否与目标分类相同
        if (currentCategoryFragment != null && typeEn.equals(currentCategoryFragment.getTypeEn())
                && currentCategoryFragment.isAdded()) {
            // 刷新缓存的访问顺序
            cachedCategoryFragments.get(typeEn);
            if (currentCategoryFragment.isHidden()) {
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.show(currentCategoryFragment);
                transaction.commitAllowingStateLoss();
                Logger.d("[FAMILY] 重新显示被隐藏的 HomeCategoryFragment: " + typeEn);
            }
            Logger.d("[FAMILY] 复用当前 HomeCategoryFragment: " + typeEn);
            return;
        }

        FragmentTransaction transaction = fm.beginTransaction();

        if (currentCategoryFragment != null && currentCategoryFragment.isAdded()) {
            transaction.hide(currentCategoryFragment);
        }

        HomeCategoryFragment targetFragment = (HomeCategoryFragment) fm.findFragmentByTag(typeEn);
        if (targetFragment == null) {
            targetFragment = HomeCategoryFragment.newInstance(typeEn, typeName);
            transaction.add(R.id.fl_category_content, targetFragment, typeEn);
            Logger.d("[FAMILY] 创建并添加 HomeCategoryFragment: " + typeEn);
        } else {
            if (targetFragment.isAdded()) {
                transaction.show(targetFragment);
                Logger.d("[FAMILY] 显示已有 HomeCategoryFragment: " + typeEn);
            } else {
                transaction.add(R.id.fl_category_content, targetFragment, typeEn);
                Logger.d("[FAMILY] 重新添加 HomeCategoryFragment: " + typeEn);
            }
        }

        currentCategoryFragment = targetFragment;
        // 缓存最近访问的分类Fragment
        cachedCategoryFragments.put(typeEn, targetFragment);
        // The trim runs before this commit, but its removals are posted with a delay, so they land
        // in a later transaction after this one.
        trimCategoryFragments(fm, typeEn);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Filled from PerformanceConfig on first use; -1 means not yet read.
     */
    private int maxCachedCategoryFragments = -1;
    /**
     * An access-ordered LinkedHashMap: each get or put moves the key to the end, so iteration
     * starts at the least recently used category, which trimCategoryFragments evicts first.
     */
    private final LinkedHashMap<String, HomeCategoryFragment> cachedCategoryFragments =
            new LinkedHashMap<>(8, 0.75f, true);

    /**
     * 获取分类Fragment缓存上限（委托统一检测工具类）
     */
    private int getMaxCachedCategoryFragments() {
        if (maxCachedCategoryFragments < 0) {
            // A missing activity passes a null context through unchanged, and the returned limit
            // is cached in that case too.
            Context appCtx = activity != null ? activity.getApplicationContext() : null;
            maxCachedCategoryFragments = PerformanceConfig.getCategoryFragmentCacheSize(appCtx);
        }
        return maxCachedCategoryFragments;
    }

    /**
     * 清理多余的分类Fragment缓存
     * 延迟800ms异步移除Fragment，并合并移除操作减少FragmentTransaction数量
     */
    private void trimCategoryFragments(FragmentManager fm, String preserveTypeEn) {
        // Evicts from the oldest end until the size is back at the limit, skipping the current and
        // the preserved category. With a limit of 3 and order A, B, C, showing D gives size 4: A
        // is dropped, and size 3 stops the loop. The map entry goes at once; the FragmentManager
        // removal waits 800 ms.
        int maxCachedCategoryFragments = getMaxCachedCategoryFragments();
        if (cachedCategoryFragments.size() <= maxCachedCategoryFragments) return;

        final java.util.List<HomeCategoryFragment> toRemove = new java.util.ArrayList<>();
        java.util.Iterator<Map.Entry<String, HomeCategoryFragment>> it =
                cachedCategoryFragments.entrySet().iterator();
        while (cachedCategoryFragments.size() > maxCachedCategoryFragments && it.hasNext()) {
            Map.Entry<String, HomeCategoryFragment> entry = it.next();
            String typeEn = entry.getKey();
            if ((currentCategoryFragment != null && typeEn.equals(currentCategoryFragment.getTypeEn()))
                    || typeEn.equals(preserveTypeEn)) {
                continue;
            }
            toRemove.add(entry.getValue());
            it.remove();
        }

        if (toRemove.isEmpty()) return;

        // 异步延迟800ms移除Fragment，给快速连续切换留缓冲
        activity.getWindow().getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The activity may have finished during the delay, in which case nothing is
                // removed. Fragments that became current or detached in the meantime are skipped,
                // and all removals share one transaction, committed only if at least one fragment
                // was still attached.
                if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
                FragmentManager currentFm = activity.getSupportFragmentManager();
                if (currentFm == null) return;
                FragmentTransaction tx = currentFm.beginTransaction();
                boolean hasRemoved = false;
                for (HomeCategoryFragment fragment : toRemove) {
                    if (fragment == null || !fragment.isAdded() || fragment == currentCategoryFragment) continue;
                    Logger.d("[FAMILY] 空闲窗口淘汰分类Fragment释放内存: " + fragment.getTypeEn());
                    tx.remove(fragment);
                    hasRemoved = true;
                }
                if (hasRemoved) {
                    tx.commitAllowingStateLoss();
                }
            }
        }, 800);
    }

    // ==================== 推荐位数据管理 ====================

    /**
     * 加载推荐数据（包含Banner轮播和推荐位）
     * 1. 设置默认占位图
     * 2. 发起推荐API请求
     * 3. 设置点击事件监听器
     * 4. 加载播放历史
     */
    private void loadRecommendData() {
        // Full reset path, used by onResume's retry. The nine image views get loadHomeRecommend
        // with an empty URL, a new request is queued, and the listeners and history card are bound
        // again. The history cards have no image view in this list.
        Logger.d("[FAMILY] 加载9宫格推荐位数据");

        // 为9个推荐位设置初始占位图
        int[] ivIdArray = {
            R.id.iv_banner_background,    // Row1左
            R.id.iv_banner_item_2,        // Row1右
            R.id.iv_row2_item_1,          // Row2左1
            R.id.iv_row2_item_2,          // Row2左2
            R.id.iv_row2_item_3,          // Row2右1
            R.id.iv_row2_item_4,          // Row2右2
            R.id.iv_row3_item_1,          // Row3左1
            R.id.iv_row3_item_2,          // Row3左2
            R.id.iv_row3_item_3           // Row3右1
        };
        for (int i = 0; i < ivIdArray.length; i++) {
            ImageView bg = activity.findViewById(ivIdArray[i]);
            if (bg != null) {
                TvGlideUtils.loadHomeRecommend(activity, "", bg);
                Logger.d("[FAMILY] 推荐位" + (i + 1) + "占位图已设置");
            }
        }

        // 发起推荐API请求获取数据
        loadRecommendDataFromApi();

        // 设置推荐位点击监听器
        Logger.d("[FAMILY] 推荐位布局初始化完成，共9个推荐位");
        setupRecommendClickListeners();
        loadHistoryData();
    }

    /**
     * 从API获取首页推荐数据
     * API地址：{Api_url}/api.php/{BASE_HOST}/top
     */
    private void loadRecommendDataFromApi() {
        // lastLoadRecommendTime is stamped before any early return, so even a request that never
        // starts counts toward onResume's 3-second throttle. The request is a POST with form
        // parameters; a response goes to parseRecommendData, while an error only logs and shows a
        // toast, leaving recommendDataList as it was.
        Logger.d("[FAMILY] 从API获取首页推荐数据");
        lastLoadRecommendTime = System.currentTimeMillis();

        // 仅首次RC4解密，后续直接复用静态缓存
        if (sCachedApiUrl == null || sCachedBaseHost == null) {
            // Both values are read from preferences and passed through Rc4.decry_RC4 with
            // PrefKeys.RC4_PASSWORD only while either static is null. Once both are set, every
            // later instance reuses them, so changed preference values are not picked up until the
            // process restarts.
            sCachedApiUrl = Rc4.decry_RC4(SharePreferenceDataUtil.getSharedStringData(activity, "Api_url", ""), PrefKeys.RC4_PASSWORD);
            sCachedBaseHost = Rc4.decry_RC4(SharePreferenceDataUtil.getSharedStringData(activity, "BASE_HOST", ""), PrefKeys.RC4_PASSWORD);
            Logger.d("[FAMILY] RC4解密完成并缓存（仅首次）");
        }
        String api_url = sCachedApiUrl;
        String base_host = sCachedBaseHost;

        if (api_url == null || api_url.isEmpty() || base_host == null || base_host.isEmpty()) {
            Logger.e("[FAMILY] API URL或BASE_HOST为空，无法加载推荐数据");
            return;
        }

        // 构建推荐数据API URL
        final String recommendApiUrl = api_url + "/api.php/" + base_host + "/top";
        Logger.d("[FAMILY] 推荐API URL: " + recommendApiUrl);

        // MyVolley supplies the queue; mQueue only keeps a reference to the last one used.
        mQueue = MyVolley.getRequestQueue();
        Request<String> request = new StringRequest(
            Request.Method.POST,
            recommendApiUrl,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Logger.d("[FAMILY] 推荐API响应: " + response);
                    parseRecommendData(response);
                }
            },
                new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Logger.e("[FAMILY] 推荐API请求失败: " + error.getMessage());
                    // The toast is posted with runOnUiThread; when the listener already runs on
                    // the UI thread, the Runnable executes immediately.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            iOSToast.makeText(activity, "推荐数据加载失败", 2000).show();
                        }
                    });
                }
            }
        ) {
            // Volley calls this while performing the request, so the Authorization value is read
            // lazily and cached in the static field. The header is left out when the value is null
            // or empty.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // 仅首次RC4解密，后续直接复用静态缓存
                if (sCachedAuthorization == null) {
                    sCachedAuthorization = Rc4.decry_RC4(SharePreferenceDataUtil.getSharedStringData(activity, "Authorization", ""), PrefKeys.RC4_PASSWORD);
                }
                String authorValue = sCachedAuthorization;
                if (authorValue != null && !authorValue.isEmpty()) {
                    headers.put("Authorization", authorValue);
                }
                return headers;
            }

            // Builds the form body: data is an AES value made from SignUtils outputs and is left
            // out if encryption throws; then sign, time from GetTimeStamp, key derived from that
            // time, os as the SDK level, and Style fixed at "3". The time-based values are
            // computed fresh each time this method is called.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                try {
                    String oriData = SignUtils.encode(PrefKeys.SIGN_KEY);
                    String sign = SignUtils.encode(PrefKeys.RC4_PASSWORD);
                    String aesStr = AES.encrypt_Aes(oriData, sign, PrefKeys.SIGN_KEY);
                    params.put("data", aesStr);
                } catch (Exception e) {
                    Logger.e("[FAMILY] 加密参数data失败: " + e.getMessage());
                    Logger.e("捕获异常", e);
                }
                params.put("sign", Base64.encodeToString(Utils.strRot13(PrefKeys.SIGN_KEY).getBytes(), Base64.DEFAULT));
                String time = GetTimeStamp.timeStamp();
                params.put("time", time);
                params.put("key", Rc4.encry_RC4_string(time, time));
                params.put("os", Integer.toString(Build.VERSION.SDK_INT));
                params.put("Style", "3");
                return params;
            }
        };
        // Volley's DefaultRetryPolicy(10000, 1, 1.0f) gives a 10 s timeout and one retry; with a
        // backoff of 1.0 the retry's timeout is 10000 + 10000 × 1.0 = 20000 ms.
        int socketTimeout = 10000;
        DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1.0f);
        request.setRetryPolicy(policy);
        mQueue.add(request);
    }

    /**
     * 解析推荐数据
     * API返回格式：{"code":200,"data":[{...内容...},...]}
     */
    private void parseRecommendData(String response) {
        // All checks run before clear(), so an empty body, a code other than 200, or an absent or
        // empty data array leaves the previous list and grid untouched. Each item is copied into a
        // map with empty-string defaults and is_vip as an Integer defaulting to 0. Entries that
        // are not objects are skipped, so the list can be shorter than the array.
        if (response == null || response.isEmpty()) {
            Logger.e("[FAMILY] 推荐数据响应为空");
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(response);
            int code = jsonObject.optInt("code", -1);

            if (code != 200) {
                Logger.e("[FAMILY] 推荐数据code错误: " + code);
                return;
            }

            JSONArray dataArray = jsonObject.optJSONArray("data");
            if (dataArray == null || dataArray.length() == 0) {
                Logger.e("[FAMILY] 推荐数据data数组为空");
                return;
            }

            Logger.d("[FAMILY] 推荐数据共 " + dataArray.length() + " 条");
            recommendDataList.clear();

            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject item = dataArray.optJSONObject(i);
                if (item != null) {
                    Map<String, Object> data = new HashMap<>();
                    data.put("id", item.optString("id", ""));
                    data.put("tjid", item.optString("tjid", ""));
                    data.put("tjtype", item.optString("tjtype", ""));
                    data.put("tjinfo", item.optString("tjinfo", ""));
                    data.put("tjpicur", item.optString("tjpicur", ""));
                    data.put("tjurl", item.optString("tjurl", ""));
                    data.put("state", item.optString("state", ""));
                    data.put("content", item.optString("content", ""));
                    data.put("type_name", item.optString("type_name", ""));
                    data.put("score", item.optString("score", ""));
                    data.put("is_vip", item.optInt("is_vip", 0));
                    data.put("year", item.optString("year", ""));
                    data.put("area", item.optString("area", ""));
                    data.put("actor", item.optString("actor", ""));
                    recommendDataList.add(data);
                }
            }

            // 更新UI显示
            updateRecommendUI();

        } catch (JSONException e) {
            Logger.e("[FAMILY] 解析推荐数据JSON失败: " + e.getMessage());
            Logger.e("捕获异常", e);
        }
    }

    /**
     * 更新推荐位UI显示：图片、评分、VIP标识、类型、标题，并把数据绑定到推荐位View的tag上
     */
    private void updateRecommendUI() {
        // Fills slots 0 to min(9, size) - 1 on the UI thread; with 5 items, slots 5 to 8 keep
        // their previous image, labels and tags. For each slot, the poster loads only for a
        // non-empty URL, the score hides when empty or "0.0", the VIP icon shows only when is_vip
        // equals 1, and type and title hide when empty. The labels are then brought in front of
        // the poster.
        if (recommendDataList.isEmpty()) {
            Logger.e("[FAMILY] 推荐数据列表为空，无法更新UI");
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final int[] ivIdArray = new int[]{
                    R.id.iv_banner_background, R.id.iv_banner_item_2,
                    R.id.iv_row2_item_1, R.id.iv_row2_item_2,
                    R.id.iv_row2_item_3, R.id.iv_row2_item_4,
                    R.id.iv_row3_item_1, R.id.iv_row3_item_2,
                    R.id.iv_row3_item_3
                };

                final int[][] infoIdArray = new int[][]{
                    { R.id.tv_banner_score, R.id.iv_banner_vip, R.id.tv_banner_type },
                    { R.id.tv_banner_item_score_2, R.id.iv_banner_item_vip_2, R.id.tv_banner_item_type_2 },
                    { R.id.tv_row2_score_1, R.id.iv_row2_vip_1, R.id.tv_row2_type_1 },
                    { R.id.tv_row2_score_2, R.id.iv_row2_vip_2, R.id.tv_row2_type_2 },
                    { R.id.tv_row2_score_3, R.id.iv_row2_vip_3, R.id.tv_row2_type_3 },
                    { R.id.tv_row2_score_4, R.id.iv_row2_vip_4, R.id.tv_row2_type_4 },
                    { R.id.tv_row3_score_1, R.id.iv_row3_vip_1, R.id.tv_row3_type_1 },
                    { R.id.tv_row3_score_2, R.id.iv_row3_vip_2, R.id.tv_row3_type_2 },
                    { R.id.tv_row3_score_3, R.id.iv_row3_vip_3, R.id.tv_row3_type_3 }
                };

                final int[] titleIdArray = new int[]{
                    R.id.tv_banner_title, R.id.tv_banner_item_title_2,
                    R.id.tv_row2_title_1, R.id.tv_row2_title_2,
                    R.id.tv_row2_title_3, R.id.tv_row2_title_4,
                    R.id.tv_row3_title_1, R.id.tv_row3_title_2,
                    R.id.tv_row3_title_3
                };

                for (int i = 0; i < 9 && i < recommendDataList.size(); i++) {
                    Map<String, Object> data = recommendDataList.get(i);

                    ImageView iv = activity.findViewById(ivIdArray[i]);
                    if (iv != null) {
                        String picUrl = (String) data.get("tjpicur");
                        if (picUrl != null && !picUrl.isEmpty()) {
                            TvGlideUtils.loadHomeRecommend(activity, picUrl, iv);
                            Logger.d("[FAMILY] 推荐位" + (i+1) + "图片已加载: " + picUrl);
                        }
                    }

                    if (i < 9) {
                        int[] idArr = infoIdArray[i];
                        if (idArr.length >= 3) {
                            TextView scoreTv = activity.findViewById(idArr[0]);
                            if (scoreTv != null) {
                                String score = (String) data.get("score");
                                if (score != null && !score.isEmpty() && !score.equals("0.0")) {
                                    scoreTv.setText(score);
                                    scoreTv.setVisibility(View.VISIBLE);
                                } else {
                                    scoreTv.setVisibility(View.GONE);
                                }
                                scoreTv.bringToFront();
                            }
                            ImageView vipIv = activity.findViewById(idArr[1]);
                            if (vipIv != null) {
                                vipIv.setImageResource(R.drawable.inter_play_quality_item_vip_ic);
                                // Integer.valueOf(1).equals matches because parseRecommendData
                                // stores optInt's result, which autoboxes to Integer.
                                vipIv.setVisibility(Integer.valueOf(1).equals(data.get("is_vip")) ? View.VISIBLE : View.GONE);
                                vipIv.bringToFront();
                            }
                            TextView typeTv = activity.findViewById(idArr[2]);
                            if (typeTv != null) {
                                String typeName = (String) data.get("type_name");
                                if (typeName != null && !typeName.isEmpty()) {
                                    typeTv.setText(typeName);
                                    typeTv.setVisibility(View.VISIBLE);
                                } else {
                                    typeTv.setVisibility(View.GONE);
                                }
                                typeTv.bringToFront();
                            }
                        }
                    }

                    if (i < 9) {
                        TextView titleTv = activity.findViewById(titleIdArray[i]);
                        if (titleTv != null) {
                            String info = (String) data.get("tjinfo");
                            if (info != null && !info.isEmpty()) {
                                titleTv.setText(info);
                                titleTv.setVisibility(View.VISIBLE);
                                Logger.d("[FAMILY] 推荐位" + (i+1) + "标题已更新: " + info);
                            } else {
                                titleTv.setVisibility(View.GONE);
                            }
                            titleTv.bringToFront();
                        }
                    }

                    // getRecommendFrameId uses the same 0 to 8 order as the image, info and title
                    // tables, so slot i's data map lands on the frame that displays it, which
                    // handleRecommendClick then reads.
                    View btnLayout = activity.findViewById(getRecommendFrameId(i));
                    if (btnLayout != null) {
                        btnLayout.setTag(R.id.tag_recommend_data, data);
                        btnLayout.setTag(R.id.tag_recommend_index, i);
                    }
                }
                Logger.d("[FAMILY] 推荐位UI更新完成，共 " + recommendDataList.size() + " 个推荐位");
            }
        });
    }

    /**
     * 获取推荐位 FrameLayout ID（9个推荐位，不含历史卡片）
     */
    private int getRecommendFrameId(int index) {
        final int[] frameIds = new int[]{
            R.id.fl_banner_main,      // 0
            R.id.fl_banner_item_2,    // 1
            R.id.fl_row2_item_1,      // 2
            R.id.fl_row2_item_2,      // 3
            R.id.fl_row2_item_3,      // 4
            R.id.fl_row2_item_4,      // 5
            R.id.fl_row3_item_1,      // 6
            R.id.fl_row3_item_2,      // 7
            R.id.fl_row3_item_3       // 8
        };
        // Valid only for 0 to 8; any other index throws ArrayIndexOutOfBoundsException. This
        // numbering leaves out the history cards, unlike the table in handleMinimalRecommendFocus.
        return frameIds[index];
    }

    /**
     * 推荐位点击事件处理
     * 从缓存中获取数据并跳转到详情页
     */
    private void handleRecommendClick(int index) {
        // Relies on updateRecommendUI having tagged the frame; before data arrives the tag is null
        // and the user sees the loading toast. An empty tjurl becomes a default link: id "123"
        // gives "?ac=detail&ids=123". The id is sent under both videoId and VODID.
        Logger.d("[FAMILY] 推荐位被点击: index=" + index);

        // 先检查推荐位View是否存在
        View btnLayout = activity.findViewById(getRecommendFrameId(index));
        if (btnLayout == null) {
            Logger.e("[FAMILY] 推荐位View为空，无法跳转");
            return;
        }

        // 从缓存中获取数据
        @SuppressWarnings({"unchecked", "null"})
        Map<String, Object> data = (Map<String, Object>) btnLayout.getTag(R.id.tag_recommend_data);
        if (data == null) {
            Logger.e("[FAMILY] 推荐位数据为空，无法跳转");
            iOSToast.makeText(activity, "推荐数据加载中", 2000).show();
            return;
        }

        String vodId = (String) data.get("id");
        String vodName = (String) data.get("tjinfo");
        String vodType = (String) data.get("tjtype");
        String vodState = (String) data.get("state");
        String nextLink = (String) data.get("tjurl");

        if (vodId == null || vodId.isEmpty()) {
            Logger.e("[FAMILY] 影片ID为空，无法跳转");
            iOSToast.makeText(activity, "影片数据错误", 2000).show();
            return;
        }

        // 如果nextLink为空，使用默认格式构建
        if (nextLink == null || nextLink.isEmpty()) {
            nextLink = "?ac=detail&ids=" + vodId;
        }

        Logger.d("[FAMILY] 跳转到详情页: vodId=" + vodId + ", vodName=" + vodName +
                               ", vodType=" + vodType + ", nextlink=" + nextLink);

        // 跳转到详情页
        Intent intent = new Intent();
        activity.getSharedPreferences("cyrano", Context.MODE_PRIVATE).getString("detail_page_style", "现代风格");
        intent.setClass(activity, VodDetailsActivity.class);
        intent.putExtra("videoId", vodId);
        intent.putExtra("VODID", vodId);
        intent.putExtra("vodtype", vodType);
        intent.putExtra("vodstate", vodState);
        intent.putExtra("nextlink", nextLink);
        activity.startActivity(intent);
    }

    /**
     * 设置推荐位的焦点监听器和点击监听器
     * 支持点击和焦点放大效果
     */
    private void setupRecommendClickListeners() {
        // 推荐位FrameLayout ID数组（9个推荐位）
        int[] flIdArray = new int[]{
            R.id.fl_banner_main,        // Row1左
            R.id.fl_banner_item_2,      // Row1右
            R.id.fl_row2_item_1,        // Row2左1
            R.id.fl_row2_item_2,        // Row2左2
            R.id.fl_row2_item_3,        // Row2右1
            R.id.fl_row2_item_4,        // Row2右2
            R.id.fl_row3_item_1,        // Row3左1
            R.id.fl_row3_item_2,        // Row3左2
            R.id.fl_row3_item_3         // Row3右1
        };

        // 推荐位放大比例：聚焦时的缩放值
        float[] scaleArr = new float[]{
            1.04f, 1.04f,  // Row1
            1.05f, 1.05f, 1.05f, 1.05f,  // Row2
            1.05f, 1.05f, 1.05f   // Row3
        };

        // Binds the nine grid frames. A click opens details for the same index, and focus sets
        // currentRow and currentRecommendIndex, scales the frame by its row's factor (1.04 for
        // Row1, 1.05 below) and adds the title shadow. Calling this again replaces the earlier
        // listeners, because each setter keeps a single listener.
        for (int i = 0; i < flIdArray.length; i++) {
            final float scale = scaleArr[i];
            View btnLayout = activity.findViewById(flIdArray[i]);
            if (btnLayout != null) {
                final int index = i;
                btnLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleRecommendClick(index);
                    }
                });

                // 焦点监听：放大并更新标题样式
                btnLayout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            currentRow = ROW_RECOMMEND;  // 推荐位行
                            currentRecommendIndex = index;
                            FocusAnimationUtil.scaleToFocus(v, scale);
                            updateRecommendTitleStyle(v, true);
                        } else {
                            FocusAnimationUtil.scaleToNormal(v);
                            updateRecommendTitleStyle(v, false);
                        }
                    }
                });
            }
        }

        // 播放历史记录卡片交互
        final TextView tvHistoryLatestTitle = activity.findViewById(R.id.tv_history_latest_title);
        final TextView tvHistoryLatestEpisode = activity.findViewById(R.id.tv_history_latest_episode);
        final TextView tvHistoryAllText = activity.findViewById(R.id.tv_history_all_text);

        View flHistoryLatest = activity.findViewById(R.id.fl_history_latest);
        if (flHistoryLatest != null) {
            flHistoryLatest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.d("[FAMILY] 点击最新播放记录");
                    // The database query runs on the IO thread and navigation returns to the UI
                    // thread with runOnUiThread. Element 0 of the type-2 list is opened with
                    // from_history set, and a null or empty list opens HistoryActivity instead.
                    // Exceptions are only logged, so a failed query leaves the user on the home
                    // screen.
                    ThreadManager.runOnIO(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                com.cyrano.tvlauncher.vod.dao.VodDao dao =
                                    new com.cyrano.tvlauncher.vod.dao.VodDao(activity);
                                java.util.List<Album> histories = dao.queryAllAppsByType(2);
                                if (histories != null && !histories.isEmpty()) {
                                    Album latestAlbum = histories.get(0); // 取最新一条
                                    final String albumId = latestAlbum.getAlbumId();
                                    final String albumTitle = latestAlbum.getAlbumTitle();
                                    final String albumType = latestAlbum.getAlbumType();
                                    final String albumState = latestAlbum.getAlbumState();
                                    final String nextLink = latestAlbum.getNextLink();
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Intent intent = new Intent();
                                            activity.getSharedPreferences("cyrano", Context.MODE_PRIVATE).getString("detail_page_style", "现代风格");
                                            intent.setClass(activity, VodDetailsActivity.class);
                                            intent.putExtra("videoId", albumId);
                                            intent.putExtra("VODID", albumId);
                                            intent.putExtra("vodtype", albumType);
                                            intent.putExtra("vodstate", albumState);
                                            intent.putExtra("nextlink", nextLink);
                                            intent.putExtra("from_history", true);
                                            activity.startActivity(intent);
                                            Logger.d("[FAMILY] 跳转到详情页: albumId=" + albumId + ", albumTitle=" + albumTitle);
                                        }
                                    });
                                } else {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Intent intent = new Intent(activity, HistoryActivity.class);
                                            activity.startActivity(intent);
                                            Logger.d("[FAMILY] 无历史记录，跳转到历史页面");
                                        }
                                    });
                                }
                            } catch (Exception e) {
                                Logger.e("[FAMILY] 跳转最新播放记录失败: " + e.getMessage());
                            }
                        }
                    });
                }
            });
            flHistoryLatest.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // On focus, title and episode turn white with a soft shadow; on blur the
                    // shadow is removed and the episode returns to #C8D4E8, so the episode line is
                    // dimmer only while unfocused.
                    if (hasFocus) {
                        currentRow = ROW_RECOMMEND;
                        currentRecommendIndex = 9;
                        if (tvHistoryLatestTitle != null) {
                            tvHistoryLatestTitle.setTextColor(Color.parseColor("#FFFFFF"));
                            tvHistoryLatestTitle.setShadowLayer(2f, 0f, 0f, Color.parseColor("#80000000"));
                        }
                        if (tvHistoryLatestEpisode != null) {
                            tvHistoryLatestEpisode.setTextColor(Color.parseColor("#FFFFFF"));
                            tvHistoryLatestEpisode.setShadowLayer(1.5f, 0f, 0f, Color.parseColor("#80000000"));
                        }
                        FocusAnimationUtil.posterFocusIn(v);
                    } else {
                        if (tvHistoryLatestTitle != null) {
                            tvHistoryLatestTitle.setTextColor(Color.parseColor("#FFFFFF"));
                            tvHistoryLatestTitle.setShadowLayer(0f, 0f, 0f, 0);
                        }
                        if (tvHistoryLatestEpisode != null) {
                            tvHistoryLatestEpisode.setTextColor(Color.parseColor("#C8D4E8"));
                            tvHistoryLatestEpisode.setShadowLayer(0f, 0f, 0f, 0);
                        }
                        FocusAnimationUtil.posterFocusOut(v);
                    }
                }
            });
        }

        View flHistoryAll = activity.findViewById(R.id.fl_history_all);
        if (flHistoryAll != null) {
            flHistoryAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.d("[FAMILY] 点击查看全部播放历史");
                    // Launch errors are caught and logged, so a failed start leaves the home
                    // screen running.
                    try {
                        Intent intent = new Intent(activity, HistoryActivity.class);
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        Logger.e("[FAMILY] 跳转全部历史失败: " + e.getMessage());
                    }
                }
            });
            flHistoryAll.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        currentRow = ROW_RECOMMEND;
                        currentRecommendIndex = 10;
                        if (tvHistoryAllText != null) {
                            tvHistoryAllText.setTextColor(Color.parseColor("#FFFFFF"));
                            tvHistoryAllText.setShadowLayer(2f, 0f, 0f, Color.parseColor("#80000000"));
                        }
                        FocusAnimationUtil.posterFocusIn(v);
                    } else {
                        if (tvHistoryAllText != null) {
                            tvHistoryAllText.setTextColor(Color.parseColor("#FFFFFF"));
                            tvHistoryAllText.setShadowLayer(0f, 0f, 0f, 0);
                        }
                        FocusAnimationUtil.posterFocusOut(v);
                    }
                }
            });
        }
    }

    /**
     * 统一UI初始化方法：设置UI占位图、点击监听（数据请求已在initViews中提前发起）
     */
    private void setupRecommendPlaceholderAndListeners() {
        // Unlike loadRecommendData, this sends no request and relies on the one initViews started.
        // The final check covers a response that arrived before this ran: updateRecommendUI
        // replaces the placeholders just set. A later response reaches the grid through
        // parseRecommendData.
        Logger.d("[FAMILY] 设置推荐位占位图和点击事件（API已提前请求）");

        // 仅设置占位图（如果已有数据，updateRecommendUI()会覆盖）
        int[] ivIdArray = {
            R.id.iv_banner_background, R.id.iv_banner_item_2,
            R.id.iv_row2_item_1, R.id.iv_row2_item_2, R.id.iv_row2_item_3, R.id.iv_row2_item_4,
            R.id.iv_row3_item_1, R.id.iv_row3_item_2, R.id.iv_row3_item_3
        };
        for (int id : ivIdArray) {
            ImageView iv = activity.findViewById(id);
            if (iv != null) {
                TvGlideUtils.loadHomeRecommend(activity, "", iv);
            }
        }

        // 设置点击监听器
        setupRecommendClickListeners();

        // 加载播放历史卡片数据
        loadHistoryData();

        // 如果API数据已经加载完成（recommendDataList非空），直接更新UI
        if (!recommendDataList.isEmpty()) {
            updateRecommendUI();
        }
    }

    /**
     * 更新推荐位标题样式
     * 有焦点：显示阴影
     * 无焦点：无阴影
     */
    private void updateRecommendTitleStyle(View layout, boolean hasFocus) {
        // Searches only the given frame's subtree, so of the nine ids only the title inside that
        // frame is found. Text stays white in both states; focus adds a black shadow of radius 6
        // with alpha 0xDD, which is 221 of 255, about 87%.
        if (!(layout instanceof ViewGroup)) return;

        int[] titleIdArray = {
            R.id.tv_banner_title,      // Row1左
            R.id.tv_banner_item_title_2, // Row1右
            R.id.tv_row2_title_1,      // Row2左1
            R.id.tv_row2_title_2,      // Row2左2
            R.id.tv_row2_title_3,      // Row2右1
            R.id.tv_row2_title_4,      // Row2右2
            R.id.tv_row3_title_1,      // Row3左1
            R.id.tv_row3_title_2,      // Row3左2
            R.id.tv_row3_title_3       // Row3右1
        };

        for (int id : titleIdArray) {
            View titleView = layout.findViewById(id);
            if (titleView instanceof TextView) {
                TextView tv = (TextView) titleView;
                if (hasFocus) {
                    // 有焦点：显示阴影
                    tv.setShadowLayer(6f, 0f, 0f, 0xDD000000);
                    tv.setTextColor(0xFFFFFFFF);
                } else {
                    // 无焦点：取消阴影
                    tv.setShadowLayer(0f, 0f, 0f, 0);
                    tv.setTextColor(0xFFFFFFFF);
                }
            }
        }
    }

    // ==================== 云同步完成后刷新首页历史卡片 ====================

    /**
     * 注册播放历史卡片刷新广播接收器
     */
    private void registerCloudSyncReceiver() {
        // The null check means repeated onResume calls register only one receiver. Either of the
        // two actions reloads the history card through loadHistoryData.
        if (cloudSyncReceiver != null) return;
        cloudSyncReceiver = new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                Logger.d("[FAMILY] 收到云同步完成广播，刷新历史记录");
                loadHistoryData();
            }
        };
        android.content.IntentFilter filter = new android.content.IntentFilter();
        filter.addAction("com.cyrano.tvlauncher.CLOUD_SYNC_RESTORED");
        filter.addAction("com.cyrano.tvlauncher.CLOUD_SYNC_COMPLETE");
        activity.registerReceiver(cloudSyncReceiver, filter);
    }

    /**
     * 取消播放历史卡片刷新广播接收器
     */
    private void unregisterCloudSyncReceiver() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException. The
        // catch absorbs it, and the field is cleared either way so the next onResume registers a
        // new receiver.
        if (cloudSyncReceiver != null) {
            try {
                activity.unregisterReceiver(cloudSyncReceiver);
            } catch (Exception ignored) {
            }
            cloudSyncReceiver = null;
        }
    }

    /**
     * 加载播放历史数据并填充卡片
     * 在IO线程查询最新播放记录，在UI线程更新卡片
     */
    private void loadHistoryData() {
        // The TextViews are looked up on the calling thread before the IO hop, and the UI runnable
        // writes to those captured instances. Text fallbacks: an empty title shows "未知影片"; an
        // empty state shows "播放至第N集" for a play index N > 0, so 3 gives "播放至第3集", else "已观看"; no
        // records shows "暂无播放记录", and a failure shows "加载失败", both clearing the episode line.
        final TextView tvLatestTitle = activity.findViewById(R.id.tv_history_latest_title);
        final TextView tvLatestEpisode = activity.findViewById(R.id.tv_history_latest_episode);
        ThreadManager.runOnIO(new Runnable() {
            @Override
            public void run() {
                try {
                    com.cyrano.tvlauncher.vod.dao.VodDao dao =
                        new com.cyrano.tvlauncher.vod.dao.VodDao(activity);
                    java.util.List<Album> histories = dao.queryAllAppsByType(2); // 类型2=播放历史
                    final java.util.List<Album> finalHistories = histories;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (finalHistories != null && !finalHistories.isEmpty()) {
                                Album latestAlbum = finalHistories.get(0); // 最新一条
                                // 更新历史卡片UI
                                if (tvLatestTitle != null) {
                                    String albumTitle = latestAlbum.getAlbumTitle();
                                    if (albumTitle != null && !albumTitle.isEmpty()) {
                                        tvLatestTitle.setText(albumTitle);
                                    } else {
                                        tvLatestTitle.setText("未知影片");
                                    }
                                }
                                if (tvLatestEpisode != null) {
                                    String albumState = latestAlbum.getAlbumState();
                                    if (albumState != null && !albumState.isEmpty()) {
                                        tvLatestEpisode.setText(albumState);
                                    } else {
                                        // 回退：使用播放索引
                                        int playIndex = latestAlbum.getPlayIndex();
                                        if (playIndex > 0) {
                                            tvLatestEpisode.setText("播放至第" + playIndex + "集");
                                        } else {
                                            tvLatestEpisode.setText("已观看");
                                        }
                                    }
                                }
                                Logger.d("[FAMILY_HISTORY] 最新历史记录: "
                                    + latestAlbum.getAlbumTitle() + ", " + latestAlbum.getAlbumState());
                            } else {
                                if (tvLatestTitle != null) tvLatestTitle.setText("暂无播放记录");
                                if (tvLatestEpisode != null) tvLatestEpisode.setText("");
                                Logger.d("[FAMILY_HISTORY] 无历史记录");
                            }
                        }
                    });
                } catch (Exception e) {
                    Logger.e("[FAMILY_HISTORY] 加载历史记录失败: " + e.getMessage());
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (tvLatestTitle != null) tvLatestTitle.setText("加载失败");
                            if (tvLatestEpisode != null) tvLatestEpisode.setText("");
                        }
                    });
                }
            }
        });
    }

}
