/*
 * Modern-style variant of the category page. It reuses HomeCategoryFragment and swaps in the
 * modern item layouts and its own indicator colour. It leaves getContentPaddingHorizontal alone,
 * so the padding comes from the base class. newInstance passes typeEn and typeName in the
 * arguments bundle, using the same keys as the colorful variant.
 */
package com.cyrano.tvlauncher.fragment;

import android.os.Bundle;

import com.cyrano.tvlauncher.R;

/**
 * 现代风格分类首页 Fragment
 */
public class ModernHomeCategoryFragment extends HomeCategoryFragment {

    private static final String TAG = "ModernHomeCategory";

    public static ModernHomeCategoryFragment newInstance(String typeEn, String typeName) {
        ModernHomeCategoryFragment f = new ModernHomeCategoryFragment();
        Bundle args = new Bundle();
        args.putString("type_en", typeEn);
        args.putString("type_name", typeName);
        // Set before the fragment is added; setting arguments after its state is saved throws.
        f.setArguments(args);
        return f;
    }

    @Override
    protected int getRecommendItemLayout() {
        return R.layout.item_home_category_recommend_modern;
    }

    @Override
    protected int getTopicVideoLayout() {
        return R.layout.item_home_category_topic_video_modern;
    }

    @Override
    protected int getFilterItemLayout() {
        return R.layout.item_home_category_filter_modern;
    }

    @Override
    protected int getFallbackCardLayout() {
        return R.layout.item_home_category_fallback_card_modern;
    }

    @Override
    protected int getSectionTitleIndicatorColor() {
        // Opaque ARGB colour (alpha 0xFF), a slightly different value from the colorful variant's
        // 0xFFFF8C42.
        return 0xFFFF772D;
    }
}
