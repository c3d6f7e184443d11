package com.cyrano.tvlauncher;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.cyrano.tvlauncher.fragment.RecommendFragment;

/**
 * The launcher's home screen. Outline only, so that the classes that call it compile: the
 * home-screen work fills it in (theme handler, layout, category row, featured area, wallpapers).
 */
public class HomeActivity extends FragmentActivity {

    public TextView tv_user_status;
    public ImageView iv_nav_user_icon;
    public RecommendFragment rf;

    public String getUsername() { return null; }
    public String getVipStatus() { return null; }
    public void showToast(int strRes, int iconRes) { }
    public void showToast(String msg, int iconRes) { }
    public boolean isSectionEnabled() { return true; }
    public void setSectionEnable(int enable) { }
    public String getCategoryData() { return null; }
    public boolean isLiveCategoryWallpaperShowing() { return false; }
    public void showLiveCategoryWallpaper() { }
    public void showCategoryWallpaper(String url) { }
    public void hideCategoryWallpaper() { }
    public boolean isCategoryWallpaperShowing() { return false; }
    public boolean hasUserWallpaper() { return false; }
    public void showExitDialogPublic() { }
    public void onHomeButtonClick() { }
    public void updateAllCategorySelection(int index) { }
    public void setCurrentRow(int row) { }
    public void setCurrentNavIndex(int index) { }
    public void updateUserStatus() { }
    public void playCurrentFeatured() { }
    public void toggleFavoriteCurrent() { }
    public void showVideoDetails() { }
    public View getLiveCategoryButton() { return null; }
}
