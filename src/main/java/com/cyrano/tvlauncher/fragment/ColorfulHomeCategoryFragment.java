/*
 * Colorful variant of the category page. It keeps all behaviour of HomeCategoryFragment and
 * overrides only the hooks for the four item layouts, the section-title indicator colour and the
 * horizontal content padding. newInstance stores typeEn and typeName under "type_en" and
 * "type_name" in the arguments bundle.
 */
package com.cyrano.tvlauncher.fragment;

import android.os.Bundle;

import com.cyrano.tvlauncher.R;

/**
 * 多彩分类首页 Fragment
 */
public class ColorfulHomeCategoryFragment extends HomeCategoryFragment {

    private static final String TAG = "ColorfulHomeCategory";

    public static ColorfulHomeCategoryFragment newInstance(String typeEn, String typeName) {
        ColorfulHomeCategoryFragment f = new ColorfulHomeCategoryFragment();
        Bundle args = new Bundle();
        args.putString("type_en", typeEn);
        args.putString("type_name", typeName);
        // Arguments must be set before the fragment is added, which is why the factory sets them
        // here.
        f.setArguments(args);
        return f;
    }

    @Override
    protected int getRecommendItemLayout() {
        return R.layout.item_home_category_recommend_colorful;
    }

    @Override
    protected int getTopicVideoLayout() {
        return R.layout.item_home_category_topic_video_colorful;
    }

    @Override
    protected int getFilterItemLayout() {
        return R.layout.item_home_category_filter_colorful;
    }

    @Override
    protected int getFallbackCardLayout() {
        return R.layout.item_home_category_fallback_card_colorful;
    }

    @Override
    protected int getSectionTitleIndicatorColor() {
        // ARGB literal with alpha 0xFF, so the indicator is drawn fully opaque.
        return 0xFFFF8C42;
    }

    @Override
    protected int getContentPaddingHorizontal() {
        // Converts the sm_40 dimension resource to pixels; getResources needs the fragment
        // attached to a context.
        return getResources().getDimensionPixelSize(R.dimen.sm_40);
    }
}
