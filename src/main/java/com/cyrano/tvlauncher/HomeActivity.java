/*
 * Builds the home screen around a theme handler chosen from the stored style. onCreate shows that
 * theme's parts of the shared layout and sends a category request; both its answer and its failure
 * lead to setUp. setUp initialises the handler, adds the category buttons, places focus, replays a
 * resume that came too early, fetches the featured list and handles a waiting voice intent. ready
 * gates every forwarded lifecycle step and key until then. The featured list, featuredIndex and
 * the carousel runnable share state, and each server call goes through homeRequest tagged with
 * this activity.
 */
package com.cyrano.tvlauncher;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.cyrano.tvlauncher.application.MyVolley;
import com.cyrano.tvlauncher.event.RemoteSearchEvent;
import com.cyrano.tvlauncher.fragment.RecommendFragment;
import com.cyrano.tvlauncher.glide.TvGlideUtils;
import com.cyrano.tvlauncher.theme.ColorfulThemeHandler;
import com.cyrano.tvlauncher.theme.IThemeHandler;
import com.cyrano.tvlauncher.theme.ModernThemeHandler;
import com.cyrano.tvlauncher.theme.ThemeHandlerFactory;
import com.cyrano.tvlauncher.utils.AES;
import com.cyrano.tvlauncher.utils.BackgroundImageLoader;
import com.cyrano.tvlauncher.utils.BackgroundThemeManager;
import com.cyrano.tvlauncher.utils.CategoryPrefetcher;
import com.cyrano.tvlauncher.utils.EventBus;
import com.cyrano.tvlauncher.utils.GetTimeStamp;
import com.cyrano.tvlauncher.utils.HomeTheme;
import com.cyrano.tvlauncher.utils.Logger;
import com.cyrano.tvlauncher.utils.NavButtonManager;
import com.cyrano.tvlauncher.utils.PrefKeys;
import com.cyrano.tvlauncher.utils.Rc4;
import com.cyrano.tvlauncher.utils.SharePreferenceDataUtil;
import com.cyrano.tvlauncher.utils.SignUtils;
import com.cyrano.tvlauncher.utils.UpdateManager;
import com.cyrano.tvlauncher.view.UpdateDialogView;
import com.cyrano.tvlauncher.utils.Utils;
import com.cyrano.tvlauncher.view.ExitDialogView;
import com.cyrano.tvlauncher.vod.SearchActivity;
import com.cyrano.tvlauncher.vod.VodDetailsActivity;
import com.cyrano.tvlauncher.vod.VodTypeActivity;
import com.cyrano.tvlauncher.vod.dao.VodDao;
import com.cyrano.tvlauncher.vod.db.Album;
import com.cyrano.tvlauncher.vod.voice.VoiceCommandHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The launcher's home screen (MAIN, LAUNCHER and HOME). It asks the server for the category row,
 * then sets up the theme handler of the stored style on its one layout and forwards each lifecycle
 * step and key to it. For the colourful theme it builds the category buttons and drives the
 * featured video, its poster carousel and the wallpapers. Voice search and voice category intents
 * arrive through onNewIntent.
 */
public class HomeActivity extends FragmentActivity {

    private static final String TAG = "HomeActivity";
    private static final String ACTION_VOICE_SEARCH = "com.cyrano.tvlauncher.action.VOICE_SEARCH";
    private static final String ACTION_VOICE_CATEGORY = "com.cyrano.tvlauncher.action.VOICE_CATEGORY";
    /**
     * Six poster slots. requestFeatured keeps at most this many featured items, so an index into
     * featured is always a valid slot.
     */
    private static final int[] POSTER_IDS = {R.id.fl_poster_0, R.id.fl_poster_1, R.id.fl_poster_2,
            R.id.fl_poster_3, R.id.fl_poster_4, R.id.fl_poster_5};

    public TextView tv_user_status;
    public ImageView iv_nav_user_icon;
    public RecommendFragment recommendFragment;

    private IThemeHandler handler;
    /** True once the category answer came and the handler is set up; lifecycle steps wait for it. */
    private boolean ready;
    /**
     * Holds the launch intent, or a newer one from onNewIntent, until setUp can handle it; it is
     * cleared afterwards.
     */
    private Intent pendingVoice;
    /**
     * The raw category answer, which may be null. It is kept even when it does not parse.
     */
    private String categoryData;
    /**
     * 1 means the video section is on. The value comes from preferences at start, then the
     * server's section_enable overwrites it.
     */
    private int sectionEnable;
    private final List<JSONObject> featured = new ArrayList<>();
    /**
     * The featured item shown now. showFeatured sets it, and the carousel and the play and
     * favourite actions read it.
     */
    private int featuredIndex;
    private BackgroundImageLoader featuredBackground;
    private boolean categoryWallpaperShowing, liveWallpaperShowing;
    private ImageView ivWallpaper;
    /**
     * Non-null exactly while the exit dialog is attached, so it also serves as the flag that the
     * dialog is open.
     */
    private ExitDialogView exitDialog;
    private View focusBeforeExitDialog;
    private VodDao dao;
    /**
     * Row 1 is the top nav row; category buttons set 2 and posters set 4. restoreFocus treats only
     * row 1 specially.
     */
    private int currentRow = 1, currentNavIndex;
    private final Handler carousel = new Handler(Looper.getMainLooper());
    private final Runnable nextFeatured = new Runnable() {
        @Override
        public void run() {
            // The carousel pauses while focus is on a poster, so the user's choice is not replaced
            // under them.
            View focus = getCurrentFocus();
            boolean browsing = focus != null && indexOfPoster(focus.getId()) >= 0;
            // It advances only with at least two items and the content area on screen; with four
            // items, index 3 wraps to (3 + 1) % 4 = 0.
            if (!browsing && featured.size() > 1 && findViewById(R.id.rl_content_area).isShown()) {
                showFeatured((featuredIndex + 1) % featured.size());
            }
            // Reposts itself on every tick, even a skipped one. Only removeCallbacks in onPause,
            // onDestroy or startCarousel stops the loop.
            carousel.postDelayed(this, handler.getCarouselDuration());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler must exist before showThemeParts, which needs its style.
        handler = ThemeHandlerFactory.getHandler(this);
        setContentView(R.layout.activity_home);
        showThemeParts(handler.getThemeStyle());
        ivWallpaper = findViewById(R.id.iv_category_wallpaper);
        sectionEnable = SharePreferenceDataUtil.getSharedIntData(this, "home_video_section_enable", 1);
        dao = new VodDao(this);
        featuredBackground = new BackgroundImageLoader(this);
        // The launch intent may itself be a voice command. It waits here because category buttons
        // only exist after setUp.
        pendingVoice = getIntent();
        // A quick answer can come before the window is attached; a view's post waits for that.
        View window = getWindow().getDecorView();
        // Both paths post setUp to the decor view. An error passes null, so the handler is still
        // set up, with no categories.
        MyVolley.getRequestQueue().add(homeRequest("/category", answer -> window.post(() -> setUp(answer)),
                error -> window.post(() -> setUp(null))));
        // The update offer may be added over the layout before setUp; the focus checks in setUp
        // and in the listener below allow for that.
        UpdateManager.getInstance().checkUpdate(this);
        // The update offer laid over the home screen gives its focus back to the theme's default when it goes.
        ((ViewGroup) findViewById(android.R.id.content)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
                // Acts only after setUp and only when the removed child is the update dialog;
                // other removals, such as the exit dialog, restore focus themselves.
                View focus = ready && child instanceof UpdateDialogView ? handler.getDefaultFocusView(HomeActivity.this) : null;
                if (focus != null) focus.requestFocus();
            }
        });
    }

    /** The one layout holds every theme's parts; only the stored theme's stay shown. */
    private void showThemeParts(int style) {
        // Styles 1 and 2 hide the featured background, detail text, posters and bottom row; any
        // other style keeps them.
        if (style == 1 || style == 2) {
            for (int id : new int[]{R.id.iv_featured_bg, R.id.ll_detail_content, R.id.ll_poster_section, R.id.rg_bottom_func}) {
                findViewById(id).setVisibility(View.GONE);
            }
        }
        // The family theme builds its whole category row itself, its own home button first.
        if (style == 1) ((ViewGroup) findViewById(R.id.ll_category_container)).removeView(findViewById(R.id.tab_home_container));
        // Only style 1 shows the home content and the app name, and only style 2 the scroll view;
        // any other style hides all three.
        findViewById(R.id.ll_home_content).setVisibility(style == 1 ? View.VISIBLE : View.GONE);
        findViewById(R.id.tv_app_name).setVisibility(style == 1 ? View.VISIBLE : View.GONE);
        findViewById(R.id.main_scroll_view).setVisibility(style == 2 ? View.VISIBLE : View.GONE);
    }

    /** Sets the home screen up once the category answer (or its failure, null) has come. */
    private void setUp(String categoryAnswer) {
        // The answer can arrive after the activity has started to close; setting up then would
        // touch a dead window.
        if (isFinishing() || isDestroyed()) return;
        // Parsing runs first, so categoryData and the stored switches are in place before the
        // handler's init methods run.
        List<String[]> categories = parseCategories(categoryAnswer);
        handler.initViews(this);
        handler.initClickListeners(this);
        handler.applyBackgroundTheme(this);
        // The category buttons are the colourful and modern themes', the featured area the colourful one's.
        boolean colorful = handler instanceof ColorfulThemeHandler;
        // && binds tighter than ||, so buttons are added for a colourful theme that does not skip
        // legacy init, and for any modern theme.
        if (!handler.shouldSkipLegacyCategoryInit() && colorful || handler instanceof ModernThemeHandler) {
            addCategoryButtons(categories);
        }
        View focus = handler.getDefaultFocusView(this);
        // An offer shown over the home screen before the set-up (the update check) keeps its focus,
        // also after the focus that a theme posts for itself.
        View current = getCurrentFocus();
        // Focus held outside the layout's root child belongs to an overlay such as the update
        // offer. The theme's default is dropped, and that focus is requested again after any focus
        // the theme posted.
        if (current != null && !isInside(current, ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0))) {
            focus = null;
            getWindow().getDecorView().post(current::requestFocus);
        }
        if (focus != null) {
            // Also where focus lands when the first key leaves touch mode.
            if (Build.VERSION.SDK_INT >= 26) focus.setFocusedByDefault(true);
            focus.requestFocus();
        }
        // Set before the resume replay below, whose handler calls and later lifecycle steps check
        // ready.
        ready = true;
        // The resume step that came before the set-up reaches the handler now.
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            handler.onResume();
            updateUserStatus();
        }
        // Only the colourful theme has the featured area. When the theme asks for a delay, the
        // request is posted, so it runs after this set-up pass.
        if (colorful && handler.shouldDelayLoadRecommendData()) {
            getWindow().getDecorView().post(this::requestFeatured);
        } else if (colorful) {
            requestFeatured();
        }
        // c[0] is type_en; the wallpapers are prefetched by category type.
        List<String> types = new ArrayList<>();
        for (String[] c : categories) types.add(c[0]);
        CategoryPrefetcher.preloadWallpapersForStartup(this, types);
        // Handled last, so a voice category can find the buttons just added.
        handleVoice(pendingVoice);
        pendingVoice = null;
    }

    /**
     * Keeps the answer for getCategoryData, stores its section and jump switches and the voice
     * category list, and returns the categories as {type_en, type_name}. The answer is either
     * {"list": [...], "section_enable": n, "category_jump_enable": n} or a bare list.
     */
    private List<String[]> parseCategories(String answer) {
        // Stored before any checks, so getCategoryData returns exactly what the server sent, or
        // null.
        categoryData = answer;
        List<String[]> categories = new ArrayList<>();
        // An empty answer writes no switches and no voice list.
        if (TextUtils.isEmpty(answer)) return categories;
        try {
            JSONArray list;
            // A bare list such as [{...}] stores no switches. An object stores section_enable
            // (default 1) and category_jump_enable (default 0), and a missing list gives no
            // categories.
            if (answer.trim().startsWith("[")) {
                list = new JSONArray(answer);
            } else {
                JSONObject root = new JSONObject(answer);
                setSectionEnable(root.optInt("section_enable", 1));
                SharePreferenceDataUtil.setSharedIntData(this, "home_video_category_jump_enable", root.optInt("category_jump_enable", 0));
                list = root.optJSONArray("list");
            }
            // The voice list is written only when the whole answer parses; an exception part-way
            // leaves the earlier stored list in place.
            JSONArray voice = new JSONArray();
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject c = list.getJSONObject(i);
                // optString gives an empty string for a missing key, so an entry without type_en
                // still adds a button.
                categories.add(new String[]{c.optString("type_en"), c.optString("type_name")});
                voice.put(new JSONObject().put("type_en", c.optString("type_en")).put("type_name", c.optString("type_name")));
            }
            SharePreferenceDataUtil.setSharedStringData(this, "voice_category_data", voice.toString());
        } catch (Exception e) {
            Logger.e(TAG, "分类数据解析失败: " + e.getMessage());
        }
        return categories;
    }

    /** The category buttons after the home tab; focus shows the category, a click opens it. */
    private void addCategoryButtons(List<String[]> categories) {
        RadioGroup row = findViewById(R.id.ll_category_container);
        int width = getResources().getDimensionPixelSize(R.dimen.sm_120);
        int height = getResources().getDimensionPixelSize(R.dimen.sm_56);
        for (String[] c : categories) {
            final String typeEn = c[0], typeName = c[1];
            // The child count before the add: with the home tab at 0, the first category gets 1.
            // This matches the position that updateAllCategorySelection compares against.
            final int index = row.getChildCount();
            RadioButton button = ColorfulThemeHandler.createColorfulCategoryButton(this, View.generateViewId(), typeName, width, height);
            ((RadioGroup.LayoutParams) button.getLayoutParams()).rightMargin = getResources().getDimensionPixelSize(R.dimen.sm_12);
            button.setTextColor(getResources().getColor(R.color.home_text));
            handler.applyCategoryButtonStyle(this, button);
            button.setTag(R.id.tag_type_en, typeEn);
            button.setTag(R.id.tag_type_name, typeName);
            button.setTag(R.id.tag_category_index, index);
            // Focus alone selects the category and lets the theme react, for example with the live
            // preview or a wallpaper. It does not open anything.
            button.setOnFocusChangeListener((v, hasFocus) -> {
                if (!hasFocus) return;
                setCurrentRow(2);
                updateAllCategorySelection(index);
                // setUp calls this method only for colourful or modern handlers, so the cast in
                // the else branch holds.
                if (handler instanceof ModernThemeHandler) {
                    ((ModernThemeHandler) handler).setLastFocusedCategoryView(v);
                    ((ModernThemeHandler) handler).onLiveCategoryFocus(typeEn);
                } else {
                    ((ColorfulThemeHandler) handler).setLastFocusedCategoryView(v);
                    ((ColorfulThemeHandler) handler).onLiveCategoryFocus(typeEn);
                }
            });
            button.setOnClickListener(v -> onCategoryClick(v, typeEn, typeName));
            row.addView(button);
        }
    }

    /** A click on a focused category button: the theme keeps it in place, or its screen opens. */
    private void onCategoryClick(View v, String typeEn, String typeName) {
        // A click on an unfocused button, as from a touch, only moves focus; the second click
        // acts.
        if (!v.hasFocus()) {
            v.requestFocus();
            return;
        }
        // When the theme handles the category itself it returns true; otherwise the category's own
        // screen opens with its type and name.
        if (!handler.handleCategoryClick(this, typeEn, typeName)) {
            startActivity(new Intent(this, VodTypeActivity.class).putExtra("TYPE", typeEn).putExtra("TYPENAME", typeName));
        }
    }

    // ==================== featured video and poster carousel ====================

    private void requestFeatured() {
        // Posted requests can run after finishing, so the guard avoids showing the loading view on
        // a dying screen.
        if (isFinishing() || isDestroyed()) return;
        findViewById(R.id.fl_loading).setVisibility(View.VISIBLE);
        MyVolley.getRequestQueue().add(homeRequest("/top", response -> {
            findViewById(R.id.fl_loading).setVisibility(View.GONE);
            try {
                JSONObject root = new JSONObject(response);
                JSONArray data = root.optJSONArray("data");
                // On a code other than 200, or with no data, it returns early: featured stays as
                // it was, and posters and carousel are not touched.
                if (root.optInt("code") != 200 || data == null) return;
                featured.clear();
                // The list is cleared first, so a shorter answer drops old items; with ten items
                // only the first six are kept.
                for (int i = 0; i < data.length() && i < POSTER_IDS.length; i++) featured.add(data.getJSONObject(i));
            } catch (Exception e) {
                Logger.e(TAG, "推荐数据解析失败: " + e.getMessage());
            }
            // Also reached after a parse exception, binding whatever featured holds at that point.
            bindPosters();
            if (!featured.isEmpty()) showFeatured(0);
            startCarousel();
        }, error -> findViewById(R.id.fl_loading).setVisibility(View.GONE)));
    }

    private void bindPosters() {
        for (int i = 0; i < POSTER_IDS.length; i++) {
            View poster = findViewById(POSTER_IDS[i]);
            // Slots past the item count are hidden: with four items, slots 4 and 5 are gone.
            if (i >= featured.size()) {
                poster.setVisibility(View.GONE);
                continue;
            }
            final int index = i;
            JSONObject item = featured.get(i);
            poster.setVisibility(View.VISIBLE);
            TvGlideUtils.loadPoster(this, item.optString("tjpicur"), poster.findViewById(R.id.iv_poster), 6);
            ((TextView) poster.findViewById(R.id.tv_title)).setText(item.optString("tjinfo"));
            // Focusing a poster shows its details and marks row 4; the carousel also pauses while
            // focus stays on a poster.
            poster.setOnFocusChangeListener((v, hasFocus) -> {
                if (!hasFocus) return;
                setCurrentRow(4);
                showFeatured(index);
            });
            // The first click on an unfocused poster only focuses it; the next click opens its
            // details.
            poster.setOnClickListener(v -> {
                if (v.hasFocus()) openDetails(featured.get(index));
                else v.requestFocus();
            });
        }
    }

    /**
     * A linear search over the six ids; -1 means the view is not a poster.
     */
    private int indexOfPoster(int id) {
        for (int i = 0; i < POSTER_IDS.length; i++) if (POSTER_IDS[i] == id) return i;
        return -1;
    }

    /** Shows a featured item: its title, score, year, type, intro, favourite state and background. */
    private void showFeatured(int index) {
        featuredIndex = index;
        JSONObject item = featured.get(index);
        ((TextView) findViewById(R.id.tv_featured_title)).setText(item.optString("tjinfo"));
        String score = item.optString("score");
        ((TextView) findViewById(R.id.tv_featured_score)).setText(TextUtils.isEmpty(score) || "0.0".equals(score) ? "" : score + "分");
        ((TextView) findViewById(R.id.tv_featured_year)).setText(item.optString("year"));
        ((TextView) findViewById(R.id.tv_featured_type)).setText(item.optString("type_name"));
        ((TextView) findViewById(R.id.tv_featured_intro)).setText(item.optString("content"));
        // Type id 0 is the favourites table, the same one HistoryActivity shows as its favourite
        // tab.
        showFavorite(dao.queryZJById(item.optString("tjid"), 0));
        ImageView background = findViewById(R.id.iv_featured_bg);
        // With network backgrounds off, the image is cleared. Otherwise the background either
        // takes colours from the image or uses the fixed opaque colour 0xFF252545.
        if (!handler.isNetworkBgEnabled()) {
            background.setImageDrawable(null);
        } else if (handler.isImageThemeColorEnabled()) {
            featuredBackground.loadBackgroundImage(item.optString("tjpicur"), background, null);
        } else {
            featuredBackground.loadBackgroundImageWithFixedColor(item.optString("tjpicur"), background, 0xFF252545, null);
        }
    }

    private void showFavorite(boolean collected) {
        ((ImageView) findViewById(R.id.iv_favorite_icon)).setImageResource(collected
                ? R.drawable.vod_brief_btn_collect_yes_focus : R.drawable.vod_brief_btn_collect_no_normal);
        ((TextView) findViewById(R.id.tv_favorite_text)).setText(collected ? R.string.collected : R.string.favorite);
    }

    private void startCarousel() {
        // Removing first ensures there is never more than one pending tick. A new tick needs setUp
        // done, autoplay on and at least one item.
        carousel.removeCallbacks(nextFeatured);
        if (ready && handler.shouldEnableAutoPlay() && !featured.isEmpty()) {
            carousel.postDelayed(nextFeatured, handler.getCarouselDuration());
        }
    }

    public void openDetails(JSONObject item) {
        // Without a tjurl the link is built from the id: id "123" gives "?ac=detail&ids=123".
        String id = item.optString("id");
        String link = item.optString("tjurl");
        startActivity(new Intent(this, VodDetailsActivity.class)
                .putExtra("videoId", id)
                .putExtra("VODID", id)
                .putExtra("vodtype", item.optString("tjtype"))
                .putExtra("vodstate", item.optString("state"))
                .putExtra("nextlink", TextUtils.isEmpty(link) ? "?ac=detail&ids=" + id : link));
    }

    public void playCurrentFeatured() {
        // featuredIndex is valid whenever the list is non-empty, because every refill is followed
        // by showFeatured(0).
        if (!featured.isEmpty()) openDetails(featured.get(featuredIndex));
    }

    public void showVideoDetails() {
        if (!featured.isEmpty()) openDetails(featured.get(featuredIndex));
    }

    /** Adds the featured video to the local favourites, or takes it out. */
    public void toggleFavoriteCurrent() {
        // The album is keyed by tjid, not id, and stored as type 0 so that it appears among the
        // favourites.
        if (featured.isEmpty()) return;
        JSONObject item = featured.get(featuredIndex);
        String albumId = item.optString("tjid");
        if (TextUtils.isEmpty(albumId)) return;
        // A second call on the same item removes what the first one added, and the icon and toast
        // follow the new state.
        if (dao.queryZJById(albumId, 0)) {
            dao.deleteByWhere(albumId, item.optString("tjtype"), 0);
            showFavorite(false);
            showToast(R.string.Cancel_collection_successful, R.drawable.toast_smile);
        } else {
            Album album = new Album();
            album.setAlbumId(albumId);
            album.setAlbumType(item.optString("tjtype"));
            album.setTypeId(0);
            album.setAlbumState(item.optString("state"));
            album.setNextLink(item.optString("tjurl"));
            album.setAlbumPic(item.optString("tjpicur"));
            album.setAlbumTitle(item.optString("tjinfo"));
            dao.addAlbums(album);
            showFavorite(true);
            showToast(R.string.Collection_successful, R.drawable.toast_smile);
        }
    }

    // ==================== server ====================

    /** A POST to the home API, api.php/{base host}{path}, with the home requests' form fields. */
    public StringRequest homeRequest(String path, com.android.volley.Response.Listener<String> listener,
                                      com.android.volley.Response.ErrorListener errorListener) {
        // Both parts come from preferences and go through Rc4.decry_RC4 with PrefKeys.RC4_KEY;
        // path "/top" gives {server}/api.php/{host}/top.
        String url = Rc4.decry_RC4(SharePreferenceDataUtil.getSharedStringData(this, PrefKeys.SERVER_URL, ""), PrefKeys.RC4_KEY)
                + "/api.php/" + Rc4.decry_RC4(SharePreferenceDataUtil.getSharedStringData(this, "BASE_HOST", ""), PrefKeys.RC4_KEY) + path;
        // Headers and params are built when Volley sends the request, so a token stored after this
        // call is still used.
        StringRequest request = new StringRequest(Request.Method.POST, url, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                String authorization = Rc4.decry_RC4(SharePreferenceDataUtil.getSharedStringData(HomeActivity.this, "Authorization", ""), PrefKeys.RC4_KEY);
                // The Authorization header is sent only when the stored value decodes to a
                // non-empty string.
                if (!TextUtils.isEmpty(authorization)) headers.put("Authorization", authorization);
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<>();
                try {
                    // If encryption fails, the error is logged and data is left out; the remaining
                    // fields are still sent.
                    map.put("data", AES.encrypt_Aes(SignUtils.encode(PrefKeys.SEED), SignUtils.encode(PrefKeys.RC4_KEY), PrefKeys.SEED));
                } catch (Exception e) {
                    Logger.e(TAG, "data 加密失败: " + e.getMessage());
                }
                map.put("sign", Base64.encodeToString(Utils.strRot13(PrefKeys.SEED).getBytes(), Base64.DEFAULT));
                // Each request takes a fresh timestamp, and key is that timestamp passed through
                // Rc4 with itself as the key.
                String time = GetTimeStamp.timeStamp();
                map.put("time", time);
                map.put("key", Rc4.encry_RC4_string(time, time));
                map.put("os", Integer.toString(Build.VERSION.SDK_INT));
                map.put("Style", String.valueOf(HomeTheme.getCurrentStyle(HomeActivity.this)));
                return map;
            }
        };
        // The tag lets onDestroy cancel every request this activity started with one cancelAll
        // call.
        request.setTag(this);
        return request;
    }

    // ==================== members the themes call ====================

    public String getUsername() {
        // A missing or empty name both come back as null, which the themes and updateUserStatus
        // treat as a guest.
        String name = SharePreferenceDataUtil.getSharedStringData(this, "userName", null);
        return TextUtils.isEmpty(name) ? null : name;
    }

    public String getVipStatus() {
        return SharePreferenceDataUtil.getSharedStringData(this, "vip", "");
    }

    /** A VIP expiry in Unix seconds that has not passed, or the permanent 999999999. */
    private boolean isVip() {
        String vip = getVipStatus();
        try {
            // Compared with the current time in seconds: at 1,800,000,000 a value of "1900000000"
            // is VIP and "1700000000" is not. An empty or non-numeric value is not VIP.
            return "999999999".equals(vip) || Long.parseLong(vip) > System.currentTimeMillis() / 1000;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** The user label: 登录 for a guest, 开通会员 for a user without VIP, 我的 for a member. */
    public void updateUserStatus() {
        if (tv_user_status == null) tv_user_status = findViewById(R.id.tv_user_status);
        if (iv_nav_user_icon == null) iv_nav_user_icon = findViewById(R.id.iv_nav_user_icon);
        // offer is true only for a logged-in user without VIP; a guest gets the login label
        // instead.
        boolean offer = getUsername() != null && !isVip();
        tv_user_status.setText(getUsername() == null ? "登录" : offer ? "开通会员" : "我的");
        // Picks the focused or normal icon from whether the user button holds focus at the moment
        // of the call.
        boolean focused = findViewById(R.id.fl_nav_user).hasFocus();
        iv_nav_user_icon.setImageResource(offer ? (focused ? R.drawable.channel_top_bar_vip_s : R.drawable.channel_top_bar_vip_d)
                : (focused ? R.drawable.channel_top_login_f : R.drawable.channel_top_login_d));
    }

    public void showToast(int strRes, int iconRes) {
        Utils.showToast(this, strRes, iconRes);
    }

    public void showToast(String msg, int iconRes) {
        Utils.showToast(this, msg, iconRes);
    }

    public boolean isSectionEnabled() {
        // Only exactly 1 enables the section; 0 or any other value disables it.
        return sectionEnable == 1;
    }

    public void setSectionEnable(int enable) {
        sectionEnable = enable;
        // Persisted so the next start reads the server's last value in onCreate before its new
        // answer arrives.
        SharePreferenceDataUtil.setSharedIntData(this, "home_video_section_enable", enable);
    }

    public String getCategoryData() {
        return categoryData;
    }

    public View getLiveCategoryButton() {
        return findCategoryButton("LIVE");
    }

    private View findCategoryButton(String typeEn) {
        ViewGroup row = findViewById(R.id.ll_category_container);
        // Compares against the type_en tags set in addCategoryButtons; returns null before those
        // buttons exist or for an unknown type.
        for (int i = 0; i < row.getChildCount(); i++) {
            if (typeEn.equals(row.getChildAt(i).getTag(R.id.tag_type_en))) return row.getChildAt(i);
        }
        return null;
    }

    /** Marks the category at this index of the row (0 is the home tab) as the selected one. */
    public void updateAllCategorySelection(int index) {
        ViewGroup row = findViewById(R.id.ll_category_container);
        for (int i = 0; i < row.getChildCount(); i++) {
            View child = row.getChildAt(i);
            child.setSelected(i == index);
            // Category buttons are also checked, so the RadioGroup's single checked button matches
            // the selection.
            if (child instanceof RadioButton) ((RadioButton) child).setChecked(i == index);
        }
    }

    /** Back on the recommend page: no category wallpaper, the home tab selected, the home background. */
    public void onHomeButtonClick() {
        hideCategoryWallpaper();
        updateAllCategorySelection(0);
        handler.applyBackgroundTheme(this);
    }

    public void setCurrentRow(int row) {
        currentRow = row;
    }

    public void setCurrentNavIndex(int index) {
        currentNavIndex = index;
    }

    // ==================== wallpapers ====================

    public void showCategoryWallpaper(String url) {
        if (TextUtils.isEmpty(url)) return;
        // A plain category wallpaper resets the live flag; the two flags are never both true.
        categoryWallpaperShowing = true;
        liveWallpaperShowing = false;
        ivWallpaper.setVisibility(View.VISIBLE);
        TvGlideUtils.loadCategoryWallpaper(this, url, ivWallpaper, null);
    }

    /** The live category's wallpaper, when its address has been fetched already. */
    public void showLiveCategoryWallpaper() {
        String url = CategoryPrefetcher.getCachedWallpaperUrl("LIVE");
        if (url == null) return;
        showCategoryWallpaper(url);
        // showCategoryWallpaper has just set the plain flag, so the flags are swapped to mark this
        // as the live wallpaper.
        categoryWallpaperShowing = false;
        liveWallpaperShowing = true;
    }

    public void hideCategoryWallpaper() {
        categoryWallpaperShowing = false;
        liveWallpaperShowing = false;
        // Only a visible wallpaper is cleared, which cancels its Glide load and releases the
        // image.
        if (ivWallpaper.getVisibility() == View.VISIBLE) {
            Glide.with(this).clear(ivWallpaper);
            ivWallpaper.setVisibility(View.GONE);
        }
    }

    public boolean isCategoryWallpaperShowing() {
        return categoryWallpaperShowing;
    }

    public boolean isLiveCategoryWallpaperShowing() {
        return liveWallpaperShowing;
    }

    /** Whether the user chose a home background in the background settings. */
    public boolean hasUserWallpaper() {
        return BackgroundThemeManager.getInstance(this).getPageThemeIndex("home") >= 0;
    }

    // ==================== exit dialog, keys, voice ====================

    public void showExitDialogPublic() {
        // A second BACK while the dialog is open does not stack another dialog.
        if (exitDialog != null) return;
        focusBeforeExitDialog = getCurrentFocus();
        exitDialog = new ExitDialogView(this);
        exitDialog.setMessage("确定要退出" + getString(R.string.app_name) + "吗？");
        exitDialog.setOnExitListener(new ExitDialogView.OnExitListener() {
            @Override
            public void onConfirm() {
                dismissExitDialog();
                finish();
            }

            @Override
            public void onCancel() {
                dismissExitDialog();
            }
        });
        ((ViewGroup) findViewById(android.R.id.content)).addView(exitDialog,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Cancel takes focus first, so pressing OK at once keeps the app open.
        exitDialog.focusCancelButton();
    }

    private void dismissExitDialog() {
        ((ViewGroup) findViewById(android.R.id.content)).removeView(exitDialog);
        exitDialog = null;
        // The remembered view may have gone off screen, for example after a theme change; then
        // focus falls back to the nav row or the theme's default.
        if (focusBeforeExitDialog != null && focusBeforeExitDialog.isShown()) focusBeforeExitDialog.requestFocus();
        else restoreFocus();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the dialog is open, every key that reaches this method is consumed; only BACK
        // acts, and it dismisses the dialog.
        if (exitDialog != null) {
            if (keyCode == KeyEvent.KEYCODE_BACK) dismissExitDialog();
            return true;
        }
        View focus = getCurrentFocus();
        // The theme gets each key first, with the focused view's id or NO_ID. Before setUp only
        // BACK and default handling apply.
        if (ready && handler.onKeyDown(keyCode, event, focus != null ? focus.getId() : View.NO_ID)) return true;
        // A BACK the theme does not use opens the exit dialog instead of closing the home screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showExitDialogPublic();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newest intent.
        setIntent(intent);
        // Before setUp only the latest intent is kept; an earlier waiting voice command is
        // replaced.
        if (ready) handleVoice(intent);
        else pendingVoice = intent;
    }

    /**
     * A voice search opens the search screen with its keyword. A voice category moves to its
     * button and clicks it, so that the category shows inline or opens as the switches say.
     */
    private void handleVoice(Intent intent) {
        if (intent == null) return;
        Uri data = intent.getData();
        if (ACTION_VOICE_SEARCH.equals(intent.getAction())) {
            String keyword = intent.getStringExtra("voice_search_keyword");
            // The extra comes first; the data URI's keyword query parameter is the fallback.
            if (TextUtils.isEmpty(keyword) && data != null) keyword = data.getQueryParameter("keyword");
            if (TextUtils.isEmpty(keyword)) return;
            startActivity(new Intent(this, SearchActivity.class).putExtra("TYPE", "ALL").putExtra(VoiceCommandHelper.KEY_KEYWORD, keyword));
        } else if (ACTION_VOICE_CATEGORY.equals(intent.getAction())) {
            String typeEn = intent.getStringExtra("voice_category");
            if (TextUtils.isEmpty(typeEn) && data != null) typeEn = data.getQueryParameter("type");
            View button = TextUtils.isEmpty(typeEn) ? null : findCategoryButton(typeEn);
            if (button == null) return;
            // A voice command is not a touch: it leaves touch mode as the D-pad does.
            button.requestFocusFromTouch();
            button.performClick();
        }
    }

    /** A search sent from another device (RemoteSearchHandler) while the home screen shows opens the search screen. */
    @EventBus.Subscribe(threadMode = EventBus.ThreadMode.MAIN)
    public void onRemoteSearch(RemoteSearchEvent event) {
        // Wrapped as a voice search intent, so remote searches follow the same path, including the
        // empty-keyword check.
        handleVoice(new Intent(ACTION_VOICE_SEARCH).putExtra("voice_search_keyword", event.getKeyword()));
    }

    // ==================== lifecycle ====================

    /** Whether the view is the root or inside it. */
    private static boolean isInside(View view, View root) {
        // Walks the parent chain until the parent is no longer a View, which is where the window's
        // root is reached.
        for (Object v = view; v instanceof View; v = ((View) v).getParent()) {
            if (v == root) return true;
        }
        return false;
    }

    /** Puts focus back where the user was: a nav button of the top row, else the theme's default. */
    private void restoreFocus() {
        // Only row 1 restores a nav button by its remembered index; the other rows, or a missing
        // button, use the theme's default view.
        View target = currentRow == 1 ? NavButtonManager.getVisibleNavButtonByIndex(this, currentNavIndex) : null;
        if (target == null) target = handler.getDefaultFocusView(this);
        if (target != null) target.requestFocus();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The handler's cache is cleared when the activity comes back from being stopped.
        handler.clearCache();
    }

    @Override
    protected void onResume() {
        super.onResume();
        VoiceCommandHelper.setHomeActivityActive(true);
        // Registered in onResume and unregistered in onPause, so remote searches reach the home
        // screen only while it is in front.
        EventBus.getInstance().register(this);
        // Before setUp the handler is not initialised; setUp replays this part later.
        if (!ready) return;
        handler.onResume();
        updateUserStatus();
        // Focus is put back only when the theme does not restore it itself and nothing already
        // holds focus.
        if (!handler.isManagingOwnFocusRestore(this) && getCurrentFocus() == null) restoreFocus();
        startCarousel();
    }

    @Override
    protected void onPause() {
        super.onPause();
        VoiceCommandHelper.setHomeActivityActive(false);
        EventBus.getInstance().unregister(this);
        // The carousel stops while the screen is in the background; onResume restarts it through
        // startCarousel.
        carousel.removeCallbacks(nextFeatured);
        if (ready) handler.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (ready) handler.onStop();
    }

    @Override
    protected void onDestroy() {
        // Cancels every request tagged with this activity, so no late answer calls setUp or binds
        // views after destroy.
        MyVolley.getRequestQueue().cancelAll(this);
        carousel.removeCallbacks(nextFeatured);
        featuredBackground.release();
        if (ready) handler.onDestroy();
        // The handler holds this activity: the next home screen gets a fresh one.
        ThemeHandlerFactory.reset();
        // super.onDestroy runs last, after the handler and loaders have been released.
        super.onDestroy();
    }
}
