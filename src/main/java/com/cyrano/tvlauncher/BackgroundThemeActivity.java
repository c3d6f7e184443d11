/*
 * Lets the user pick a background theme for a single page, for all pages, or for a group of pages,
 * with a D-pad or by clicking. onCreate loads the page keys and four six-entry theme catalogues,
 * builds a page list and four theme grids, and wires the handlers. Choosing a row in the list sets
 * currentPageKey. Choosing a card turns its grid position into a global index (ink 0–5, aurora
 * 6–11, porcelain 12–17, solid from 18) and stores it through BackgroundThemeManager under keys
 * chosen by currentPageKey. It then refreshes the grid marks, the labels, the list swatches and
 * this screen's background. Both adapters read stored indices back from the manager on each
 * redraw, so notifyDataSetChanged is what makes a new choice show.
 */
package com.cyrano.tvlauncher;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrano.tvlauncher.utils.BackgroundThemeManager;
import com.cyrano.tvlauncher.utils.Logger;
import com.cyrano.tvlauncher.utils.Utils;

/**
 * Keeps all screen state in fields. initData must run before initView, because the adapters and
 * the first display read the arrays and currentPageKey that it fills.
 */
public class BackgroundThemeActivity extends Activity {

    private static final String TAG = "BackgroundThemeActivity";
    private Context context;
    /**
     * Obtained in onCreate. Every stored theme index is read and written through it.
     */
    private BackgroundThemeManager themeManager;

    private LinearLayout llBack;
    private ListView lvPages;
    private TextView tvCurrentPage;
    private TextView tvCurrentTheme;

    private GridView gvInkThemes;
    private GridView gvAuroraThemes;
    private GridView gvPorcelainThemes;
    private GridView gvSolidThemes;

    /**
     * Key of the page being edited. selectTheme writes by it, and both display methods read by it.
     */
    private String currentPageKey;

    private PageAdapter pageAdapter;
    private ThemeAdapter inkAdapter;
    private ThemeAdapter auroraAdapter;
    private ThemeAdapter porcelainAdapter;
    private ThemeAdapter solidAdapter;

    /**
     * Row i of the page list stands for pageKeys[i], so list positions are used directly as
     * indexes into this array.
     */
    private String[] pageKeys;

    /**
     * The four name/drawable pairs are parallel arrays. Entry i of each describes the same card in
     * one grid.
     */
    private String[] inkNames;
    private int[] inkDrawables;
    private String[] auroraNames;
    private int[] auroraDrawables;
    private String[] porcelainNames;
    private int[] porcelainDrawables;
    private String[] solidNames;
    private int[] solidDrawables;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_background_theme);

        context = this;
        themeManager = BackgroundThemeManager.getInstance(this);

        Utils.loadingShow_tv(this, R.string.load_msg);

        initData();

        Utils.loadingClose_Tv();

        // initView needs the arrays from initData, and setupListeners needs the views from
        // initView, so these calls keep this order.
        initView();
        setupListeners();
    }

    private void initData() {
        pageKeys = themeManager.getAllPageKeys();
        // Starts on the first key, matching PageAdapter's initial selectedPosition of 0. An empty
        // key array would throw here.
        currentPageKey = pageKeys[0];

        // Each grid's count comes from its names array, and getView indexes the drawables array by
        // the same position. Each pair must therefore keep equal lengths, and six entries matches
        // the fixed offsets in selectTheme.
        inkNames = new String[]{
            "水墨风格",
            "水墨青",
            "水墨褐",
            "水墨紫",
            "水墨绿",
            "传统水墨"
        };
        inkDrawables = new int[]{
            R.drawable.bg_ink_painting,
            R.drawable.bg_gradient_ink_1,
            R.drawable.bg_gradient_ink_2,
            R.drawable.bg_gradient_ink_3,
            R.drawable.bg_gradient_ink_4,
            R.drawable.bg_gradient_ink_5
        };

        auroraNames = new String[]{
            "极光紫",
            "极光青",
            "极光粉",
            "极光翠",
            "极光玫",
            "传统朱砂"
        };
        auroraDrawables = new int[]{
            R.drawable.bg_gradient_aurora_1,
            R.drawable.bg_gradient_aurora_2,
            R.drawable.bg_gradient_aurora_3,
            R.drawable.bg_gradient_aurora_4,
            R.drawable.bg_gradient_aurora_5,
            R.drawable.bg_gradient_aurora_6
        };

        porcelainNames = new String[]{
            "青花蓝",
            "天青釉",
            "霁蓝釉",
            "影青瓷",
            "釉里红",
            "白瓷青"
        };
        porcelainDrawables = new int[]{
            R.drawable.bg_gradient_porcelain_1,
            R.drawable.bg_gradient_porcelain_2,
            R.drawable.bg_gradient_porcelain_3,
            R.drawable.bg_gradient_porcelain_4,
            R.drawable.bg_gradient_porcelain_5,
            R.drawable.bg_gradient_porcelain_6
        };

        solidNames = new String[]{
            "历史蓝",
            "暗夜黑",
            "深空灰",
            "墨玉青",
            "暗紫罗兰",
            "深棕色"
        };
        solidDrawables = new int[]{
            R.drawable.bg_solid_history,
            R.drawable.bg_solid_dark,
            R.drawable.bg_solid_space_gray,
            R.drawable.bg_solid_jade,
            R.drawable.bg_solid_violet,
            R.drawable.bg_solid_brown
        };
    }

    private void initView() {
        llBack = findViewById(R.id.ll_back);
        lvPages = findViewById(R.id.lv_pages);
        tvCurrentPage = findViewById(R.id.tv_current_page);
        tvCurrentTheme = findViewById(R.id.tv_current_theme);

        gvInkThemes = findViewById(R.id.gv_ink_themes);
        gvAuroraThemes = findViewById(R.id.gv_aurora_themes);
        gvPorcelainThemes = findViewById(R.id.gv_porcelain_themes);
        gvSolidThemes = findViewById(R.id.gv_solid_themes);

        pageAdapter = new PageAdapter(this, pageKeys);
        lvPages.setAdapter(pageAdapter);

        // Every grid starts with -1, which marks no card; updateThemeSelection below sets the real
        // marks. The last argument is the same category number that selectTheme receives for this
        // grid.
        inkAdapter = new ThemeAdapter(this, inkNames, inkDrawables, -1, R.layout.item_background_theme_xsmall, 0);
        auroraAdapter = new ThemeAdapter(this, auroraNames, auroraDrawables, -1, R.layout.item_background_theme_xsmall, 1);
        porcelainAdapter = new ThemeAdapter(this, porcelainNames, porcelainDrawables, -1, R.layout.item_background_theme_xsmall, 2);
        solidAdapter = new ThemeAdapter(this, solidNames, solidDrawables, -1, R.layout.item_background_theme_xsmall, 3);

        gvInkThemes.setAdapter(inkAdapter);
        gvAuroraThemes.setAdapter(auroraAdapter);
        gvPorcelainThemes.setAdapter(porcelainAdapter);
        gvSolidThemes.setAdapter(solidAdapter);

        // Runs only after all four adapters exist, so each grid gets its mark on first display.
        updateThemeSelection();

        // D-pad focus chain: back button, then page list, then the ink grid. The grids are stacked
        // vertically with up/down links, and left from any grid returns to the page list.
        llBack.setNextFocusRightId(R.id.lv_pages);

        lvPages.setNextFocusLeftId(R.id.ll_back);
        lvPages.setNextFocusRightId(R.id.gv_ink_themes);

        gvInkThemes.setNextFocusLeftId(R.id.lv_pages);
        gvInkThemes.setNextFocusDownId(R.id.gv_aurora_themes);

        gvAuroraThemes.setNextFocusLeftId(R.id.lv_pages);
        gvAuroraThemes.setNextFocusUpId(R.id.gv_ink_themes);
        gvAuroraThemes.setNextFocusDownId(R.id.gv_porcelain_themes);

        gvPorcelainThemes.setNextFocusLeftId(R.id.lv_pages);
        gvPorcelainThemes.setNextFocusUpId(R.id.gv_aurora_themes);
        gvPorcelainThemes.setNextFocusDownId(R.id.gv_solid_themes);

        gvSolidThemes.setNextFocusLeftId(R.id.lv_pages);
        gvSolidThemes.setNextFocusUpId(R.id.gv_porcelain_themes);

        updateCurrentPageDisplay();
    }

    /**
     * Switches the page being edited and refreshes everything that depends on it. The list
     * highlight, the two labels and the grid marks are all re-read for the new key.
     */
    private void selectPage(int position) {
        // Rejects -1 and any position past the key array, leaving the current page unchanged.
        if (position >= 0 && position < pageKeys.length) {
            currentPageKey = pageKeys[position];
            pageAdapter.setSelectedPosition(position);
            // Redraws the list so the highlight moves to the new row.
            pageAdapter.notifyDataSetChanged();
            updateCurrentPageDisplay();
            updateThemeSelection();

            Logger.d(TAG, "选择页面: " + currentPageKey);
        }
    }

    private void selectTheme(int position, int category) {
        // Each category holds six themes; map the grid position to the global theme index
        int themeIndex;
        // Example: the porcelain grid (category 2) at position 3 gives 12 + 3 = 15.
        // updateThemeSelection then reads 15 back as porcelain card 3.
        switch(category) {
            case 0:
                themeIndex = position;
                break;
            case 1:
                themeIndex = 6 + position;
                break;
            case 2:
                themeIndex = 12 + position;
                break;
            case 3:
                themeIndex = 18 + position;
                break;
            // An unknown category stores and refreshes nothing.
            default:
                return;
        }

        // The page key decides which stored keys receive the index. These strings must stay in
        // step with the keys that updateThemeSelection, updateCurrentPageDisplay and
        // PageAdapter.getView read.
        if ("all".equals(currentPageKey)) {
            themeManager.setAllPagesThemeIndex(themeIndex);
            // The all-pages choice is also the current theme that the theme settings show.
            themeManager.setThemeIndex(themeIndex);
            Logger.d(TAG, "选择主题: " + themeIndex + " 应用到全部页面");
        } else if ("splash".equals(currentPageKey)) {
            themeManager.setPageThemeIndex("splash", themeIndex);
            Logger.d(TAG, "选择主题: " + themeIndex + " 应用到启动页");
        } else if ("home".equals(currentPageKey)) {
            themeManager.setPageThemeIndex("home", themeIndex);
            Logger.d(TAG, "选择主题: " + themeIndex + " 应用到所有首页UI样式");
        } else if ("vod_detail".equals(currentPageKey)) {
            // One list row stands for three detail keys and all three get the same index. The
            // readers in this class look only at detail_simple.
            themeManager.setPageThemeIndex("detail_simple", themeIndex);
            themeManager.setPageThemeIndex("detail_aurora", themeIndex);
            themeManager.setPageThemeIndex("vod_detail_new", themeIndex);
            Logger.d(TAG, "选择主题: " + themeIndex + " 应用到所有详情页");
        } else {
            // Any other page key is stored under its own name.
            themeManager.setPageThemeIndex(currentPageKey, themeIndex);
            Logger.d(TAG, "选择主题: " + themeIndex + " 页面: " + currentPageKey);
        }

        // Runs after the write so the grid marks and labels reflect the index just stored.
        updateThemeSelection();
        updateCurrentPageDisplay();

        // The list rows show a swatch of each page's stored theme, so they are redrawn to pick up
        // the new index.
        pageAdapter.notifyDataSetChanged();

        // Repaints this screen's own background for the edited key, so the choice is visible at
        // once.
        themeManager.applyBackgroundToPage(this, currentPageKey);
    }

    private void setupListeners() {
        llBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Click and selection both call selectPage. Moving D-pad focus along the list therefore
        // switches the edited page without pressing center.
        lvPages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectPage(position);
            }
        });

        lvPages.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectPage(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Touch or pointer clicks go through here. D-pad center and Enter are handled by the key
        // listener below.
        gvInkThemes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectTheme(position, 0);
            }
        });
        // Applies the focused card on key-down of center or Enter. These keys are consumed even
        // when nothing is selected, so the grid's own handling of that key-down does not run.
        // Other keys and key-up events return false and pass on.
        gvInkThemes.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                        keyCode == KeyEvent.KEYCODE_ENTER) {
                        int position = gvInkThemes.getSelectedItemPosition();
                        // getSelectedItemPosition is -1 when no card holds selection. In that case
                        // nothing is applied.
                        if (position >= 0) {
                            selectTheme(position, 0);
                        }
                        return true;
                    }
                }
                return false;
            }
        });

        gvAuroraThemes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectTheme(position, 1);
            }
        });
        // Same key handling as the ink grid, with category 1 so positions map to 6–11.
        gvAuroraThemes.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                        keyCode == KeyEvent.KEYCODE_ENTER) {
                        int position = gvAuroraThemes.getSelectedItemPosition();
                        if (position >= 0) {
                            selectTheme(position, 1);
                        }
                        return true;
                    }
                }
                return false;
            }
        });

        gvPorcelainThemes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectTheme(position, 2);
            }
        });
        // Same key handling as the ink grid, with category 2 so positions map to 12–17.
        gvPorcelainThemes.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                        keyCode == KeyEvent.KEYCODE_ENTER) {
                        int position = gvPorcelainThemes.getSelectedItemPosition();
                        if (position >= 0) {
                            selectTheme(position, 2);
                        }
                        return true;
                    }
                }
                return false;
            }
        });

        gvSolidThemes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectTheme(position, 3);
            }
        });
        // Same key handling as the ink grid, with category 3 so positions map to 18 and up.
        gvSolidThemes.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                        keyCode == KeyEvent.KEYCODE_ENTER) {
                        int position = gvSolidThemes.getSelectedItemPosition();
                        if (position >= 0) {
                            selectTheme(position, 3);
                        }
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Sets the page-name label and the current-theme label for currentPageKey. It uses the same
     * key redirection as PageAdapter.getView, which for "home" reads home_ui_0 instead of the
     * "home" key that selectTheme writes.
     */
    private void updateCurrentPageDisplay() {
        tvCurrentPage.setText(themeManager.getPageName(currentPageKey));

        int themeIndex;
        if ("all".equals(currentPageKey)) {
            // The second argument is 18 throughout this class. When that value comes back, it
            // names solid card 0.
            themeIndex = themeManager.getPageThemeIndex("home", 18);
        } else if ("splash".equals(currentPageKey)) {
            themeIndex = themeManager.getPageThemeIndex("splash", 18);
        } else if ("home".equals(currentPageKey)) {
            themeIndex = themeManager.getPageThemeIndex("home_ui_0", 18);
        } else if ("vod_detail".equals(currentPageKey)) {
            themeIndex = themeManager.getPageThemeIndex("detail_simple", 18);
        } else {
            themeIndex = themeManager.getPageThemeIndex(currentPageKey, 18);
        }
        // The theme name comes from the manager by global index, not from this class's name
        // arrays.
        String themeName = themeManager.getThemeName(this, themeIndex);
        tvCurrentTheme.setText(themeName);

    }

    /**
     * Reads the current key, with "all" read through "home" and "vod_detail" through
     * "detail_simple", as selectTheme writes them. Example: index 20 lies in the solid range and
     * marks solid card 2; the other three grids get -1 and show nothing selected.
     */
    private void updateThemeSelection() {
        String selectionKey = "all".equals(currentPageKey) ? "home"
                : "vod_detail".equals(currentPageKey) ? "detail_simple" : currentPageKey;
        int themeIndex = themeManager.getPageThemeIndex(selectionKey, 18);

        // Each range is turned into a position inside its own grid, and any index outside a grid's
        // range gives -1 there. Example: 8 gives aurora 2 and -1 for the other three grids.
        int inkSelection = (themeIndex >= 0 && themeIndex < 6) ? themeIndex : -1;
        int auroraSelection = (themeIndex >= 6 && themeIndex < 12) ? (themeIndex - 6) : -1;
        int porcelainSelection = (themeIndex >= 12 && themeIndex < 18) ? (themeIndex - 12) : -1;
        // The solid range has no upper bound. An index such as 25 gives 7, which matches none of
        // the six cards, so no card is marked. A negative index marks nothing in any grid.
        int solidSelection = (themeIndex >= 18) ? (themeIndex - 18) : -1;

        // The null checks skip any grid whose adapter does not exist yet.
        if (inkAdapter != null) {
            inkAdapter.setSelectedPosition(inkSelection);
            inkAdapter.notifyDataSetChanged();
        }
        if (auroraAdapter != null) {
            auroraAdapter.setSelectedPosition(auroraSelection);
            auroraAdapter.notifyDataSetChanged();
        }
        if (porcelainAdapter != null) {
            porcelainAdapter.setSelectedPosition(porcelainSelection);
            porcelainAdapter.notifyDataSetChanged();
        }
        if (solidAdapter != null) {
            solidAdapter.setSelectedPosition(solidSelection);
            solidAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds one row per page key, showing the page name and a swatch of that page's current
     * background. Only the row at selectedPosition is set selected and drawn in an accent color;
     * the others are white.
     */
    private class PageAdapter extends BaseAdapter {
        private Context context;
        private String[] pages;
        /**
         * Starts at 0 to match currentPageKey being pageKeys[0]. selectPage moves it.
         */
        private int selectedPosition = 0;

        public PageAdapter(Context context, String[] pages) {
            this.context = context;
            this.pages = pages;
        }

        @Override
        public int getCount() {
            return pages.length;
        }

        @Override
        public Object getItem(int position) {
            return pages[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates and caches child views only for new rows. Recycled rows reuse the holder
            // stored in the tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_page_list, parent, false);
                holder = new ViewHolder();
                holder.tvPageName = convertView.findViewById(R.id.tv_page_name);
                holder.vPageBgPreview = convertView.findViewById(R.id.v_page_bg_preview);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            String pageKey = pages[position];
            holder.tvPageName.setText(themeManager.getPageName(pageKey));

            // Both branches set the selected state and the text color, because a recycled row
            // keeps whatever the previous row left.
            if (position == selectedPosition) {
                convertView.setSelected(true);
                holder.tvPageName.setTextColor(0xFF667EEA);
            } else {
                convertView.setSelected(false);
                holder.tvPageName.setTextColor(0xFFFFFFFF);
            }

            // The window row shows a stored color string rather than a theme drawable. The color
            // comes from the "cyrano" preferences with a fixed default.
            if ("window".equals(pageKey)) {
                SharedPreferences sp = context.getSharedPreferences("cyrano", MODE_PRIVATE);
                String bgColorHex = sp.getString("window_background_color", "#0D1A2A");
                // Color.parseColor throws IllegalArgumentException if the stored string is not a
                // valid color.
                int bgColor = Color.parseColor(bgColorHex);
                holder.vPageBgPreview.setBackgroundColor(bgColor);
            } else {
                // Uses the same key redirection as updateCurrentPageDisplay, so the swatch and the
                // label agree on the index.
                int themeIndex;
                if ("all".equals(pageKey)) {
                    themeIndex = themeManager.getPageThemeIndex("home", 18);
                } else if ("splash".equals(pageKey)) {
                    themeIndex = themeManager.getPageThemeIndex("splash", 18);
                } else if ("home".equals(pageKey)) {
                    themeIndex = themeManager.getPageThemeIndex("home_ui_0", 18);
                } else if ("vod_detail".equals(pageKey)) {
                    themeIndex = themeManager.getPageThemeIndex("detail_simple", 18);
                } else {
                    themeIndex = themeManager.getPageThemeIndex(pageKey, 18);
                }
                // Maps the global index to a drawable through the manager, the same index space
                // that selectTheme writes.
                int bgRes = themeManager.getBackgroundResource(themeIndex);
                holder.vPageBgPreview.setBackgroundResource(bgRes);
            }

            return convertView;
        }

        public void setSelectedPosition(int position) {
            this.selectedPosition = position;
        }

        private class ViewHolder {
            TextView tvPageName;
            View vPageBgPreview;
        }
    }

    /**
     * Shows one grid of theme cards, each with a preview drawable, a name and a check mark. Only
     * the card at selectedPosition shows the mark and the selected frame, and -1 marks none.
     */
    private class ThemeAdapter extends BaseAdapter {
        private Context context;
        private String[] names;
        private int[] drawables;
        private int selectedPosition;
        private int layoutId;

        private int category;

        /**
         * The shorter constructors fill in the default item layout and category 0. This class
         * itself uses only the six-argument form.
         */
        public ThemeAdapter(Context context, String[] names, int[] drawables, int selectedPosition) {
            this(context, names, drawables, selectedPosition, R.layout.item_background_theme);
        }

        public ThemeAdapter(Context context, String[] names, int[] drawables, int selectedPosition, int layoutId) {
            this(context, names, drawables, selectedPosition, layoutId, 0);
        }

        public ThemeAdapter(Context context, String[] names, int[] drawables, int selectedPosition, int layoutId, int category) {
            this.context = context;
            this.names = names;
            this.drawables = drawables;
            this.selectedPosition = selectedPosition;
            this.layoutId = layoutId;
            this.category = category;
        }

        @Override
        public int getCount() {
            return names.length;
        }

        @Override
        public Object getItem(int position) {
            return names[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // Inflates the layout chosen at construction. Every layout used must contain the
                // four ids looked up below.
                convertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
                holder = new ViewHolder();
                holder.llThemeCard = convertView.findViewById(R.id.ll_theme_card);
                holder.vThemePreview = convertView.findViewById(R.id.v_theme_preview);
                holder.ivSelected = convertView.findViewById(R.id.iv_selected);
                holder.tvThemeName = convertView.findViewById(R.id.tv_theme_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Preview and name come from the parallel arrays at the same position.
            holder.vThemePreview.setBackgroundResource(drawables[position]);

            holder.tvThemeName.setText(names[position]);

            // Both branches reset visibility and the frame, because recycled cards keep the
            // previous card's state.
            if (position == selectedPosition) {
                holder.ivSelected.setVisibility(View.VISIBLE);
                holder.llThemeCard.setBackgroundResource(R.drawable.bg_theme_item_selected);
            } else {
                holder.ivSelected.setVisibility(View.GONE);
                holder.llThemeCard.setBackgroundResource(R.drawable.selector_theme_item);
            }

            return convertView;
        }

        /**
         * Takes a position within this grid, not a global index. The caller must call
         * notifyDataSetChanged for the change to show.
         */
        public void setSelectedPosition(int position) {
            this.selectedPosition = position;
        }

        private class ViewHolder {
            LinearLayout llThemeCard;
            View vThemePreview;
            ImageView ivSelected;
            TextView tvThemeName;
        }
    }
}
