/*
 * Feeds a RecyclerView of video search results, binding each VodDataInfo to a card that shows a
 * poster, title, state text and score. Each ViewHolder routes clicks, D-pad center or Enter
 * presses and focus changes through its focusTarget view. When a card gains focus, the other
 * visible cards lose their borders and scale, its own border is activated, a grow animation runs
 * and nearby posters are preloaded. Data comes in through setData (DiffUtil against a copy of the
 * old list), addData (append) or clearData. All three change the single dataList that the holders'
 * listeners also read by adapter position, and the static scrolling flag is shared by every
 * instance.
 */
package com.cyrano.tvlauncher.vod.adapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.cyrano.tvlauncher.R;
import com.cyrano.tvlauncher.glide.ImagePreloadManager;
import com.cyrano.tvlauncher.glide.TvGlideUtils;
import com.cyrano.tvlauncher.vod.domain.VodDataInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * iOS风格的视频搜索结果适配器
 * 1. 焦点缩放动画
 * 2. DiffUtil增量更新
 * 3. 相邻图片预加载
 */
public class SearchRecyclerAdapter extends RecyclerView.Adapter<SearchRecyclerAdapter.ViewHolder> {
    
    private static final String TAG = "SearchRecyclerAdapter";
    /**
     * Focused cards grow to 108% of their size: a 200 px wide card becomes 216 px wide, centered
     * on its pivot.
     */
    private static final float SCALE_FOCUS = 1.08f;  // 缩放比例
    private static final float SCALE_NORMAL = 1.0f;
    /**
     * Milliseconds, used by both the focus-in and the focus-out animation sets.
     */
    private static final int ANIMATION_DURATION = 240;
    
    // 滚动状态 - 全局静态
    private static boolean isScrolling = false;
    
    private Context context;
    private List<VodDataInfo> dataList;
    /**
     * -1 means no selection; setSelectedPosition refreshes only values inside the list bounds.
     */
    private int selectedPosition = -1;
    /**
     * Bound to the main looper, so the notifications posted by setSelectedPosition run on the UI
     * thread whichever thread calls it.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    
    // 点击事件监听
    private OnItemClickListener itemClickListener;
    /**
     * Called on both focus gain and focus loss, after the adapter has handled the border and the
     * animation.
     */
    private OnItemFocusListener focusListener;
    
    public interface OnItemClickListener {
        void onItemClick(int position, VodDataInfo data);
    }
    
    public interface OnItemFocusListener {
        void onItemFocus(int position, VodDataInfo data, boolean hasFocus);
    }

    
    public SearchRecyclerAdapter(Context context) {
        this.context = context;
        // Starts empty and stays the same list object; every data method changes it in place, so
        // callers of getData see later changes.
        this.dataList = new ArrayList<>();
    }
    
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.item_search_result_ios, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public boolean onFailedToRecycleView(@NonNull ViewHolder holder) {
        // 持有焦点的ViewHolder不回收
        View focusTarget = holder.focusTarget;
        // Returning false keeps a holder whose focus target still has focus out of the recycled
        // pool, so D-pad focus is not lost on a card being reused; in every other case the default
        // decision applies.
        if (focusTarget != null && focusTarget.hasFocus()) {
            return false;
        }
        return super.onFailedToRecycleView(holder);
    }
    
    @Override
    public void onViewRecycled(@NonNull ViewHolder holder) {
        super.onViewRecycled(holder);
        // Clearing through the application context cancels any pending poster load, so a recycled
        // card cannot receive a late image from its old item.
        if (holder.poster != null) {
            // 回收时清理图片，使用ApplicationContext
            Glide.with(context.getApplicationContext()).clear(holder.poster);
        }
    }
    
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position, @NonNull List<Object> payloads) {
        // A null entry leaves the holder showing whatever it was last bound to.
        VodDataInfo info = dataList.get(position);
        if (info == null) {
            return;
        }
        holder.bindPosition(position);
        
        // 使用统一的加载工具类加载海报
        String imgUrl = info.getPic();
        // The literal text "null" is treated like a missing URL and falls back to the default
        // poster; 8 is passed straight through to the card loader.
        if (imgUrl != null && !imgUrl.isEmpty() && !"null".equals(imgUrl)) {
            TvGlideUtils.loadCardImage(context, imgUrl, holder.poster, 8);
        } else {
            // null 图片时显示默认占位图，避免空白
            holder.poster.setImageResource(R.drawable.default_film_img);
        }
        holder.videoName.setText(info.getTitle());
        
        // 处理状态文字显示
        String state = info.getState();
        if (state != null && !state.isEmpty()) {
            holder.state.setText(state);
            holder.state.setVisibility(View.VISIBLE);
        } else {
            holder.state.setVisibility(View.GONE);
        }
        
        // 处理评分显示
        String score = info.getScore();
        // A score of exactly "0.0" is hidden, as are null and empty; "0" or "0.00" would still be
        // shown.
        if (score != null && !score.isEmpty() && !score.equals("0.0")) {
            holder.score.setVisibility(View.VISIBLE);
            holder.score.setText(score);
        } else {
            holder.score.setVisibility(View.GONE);
        }
        
        // 重置续播标签和进度信息(默认隐藏)
        if (holder.resumeTag != null) {
            // Resume tag and progress views are optional in the layout, hence the null checks, and
            // this binder always hides them.
            holder.resumeTag.setVisibility(View.GONE);
        }
        if (holder.progressInfo != null) {
            holder.progressInfo.setVisibility(View.GONE);
        }
        
        // 焦点管理:确保焦点视图可聚焦
        if (holder.focusTarget != null) {
            // Set again on every bind, including touch mode, so the card's focus target can take
            // D-pad focus.
            holder.focusTarget.setFocusable(true);
            holder.focusTarget.setFocusableInTouchMode(true);
        }
    }

    
    /**
     * Full binds go through the payload overload, which ignores payloads and rebinds every field.
     */
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // 委托给带payload的版本
        onBindViewHolder(holder, position, null);
    }
    
    /**
     * 清除其他item的焦点框
     */
    private void clearOtherFocusBorder(RecyclerView recyclerView, int currentPosition) {
        if (recyclerView == null) return;
        
        // Only children currently attached are visited; detached holders keep their state until
        // they are rebound or refocused.
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            RecyclerView.ViewHolder vh = recyclerView.getChildViewHolder(child);
            // Compared against the adapter position of the newly focused item, so every other
            // visible card loses its activated border and snaps back to normal scale without
            // animation.
            if (vh != null && vh.getAdapterPosition() != currentPosition) {
                View focusBorder = child.findViewById(R.id.v_focus_border);
                if (focusBorder != null) {
                    focusBorder.setActivated(false);
                }
                // 重置缩放
                vh.itemView.setScaleX(SCALE_NORMAL);
                vh.itemView.setScaleY(SCALE_NORMAL);
            }
        }
    }

    
    /**
     * 焦点进入动画：放大 + 透明度渐变
     */
    private void animateFocusIn(View view) {
        if (view == null) return;
        
        // Pivot at the center, so the card grows evenly on all sides instead of from its top-left
        // corner.
        view.setPivotX(view.getWidth() / 2f);
        view.setPivotY(view.getHeight() / 2f);
        // 动画期间启用硬件层
        view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        
        // Always starts from 1.0, so a card refocused partway through a focus-out jumps to normal
        // size before growing.
        ObjectAnimator scaleAnimX = ObjectAnimator.ofFloat(view, "scaleX", SCALE_NORMAL, SCALE_FOCUS);
        ObjectAnimator scaleAnimY = ObjectAnimator.ofFloat(view, "scaleY", SCALE_NORMAL, SCALE_FOCUS);
        // Fades from 95% opacity to full; animateFocusOut ends at 95%, so cards that were animated
        // out stay slightly dimmed.
        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(view, "alpha", 0.95f, 1.0f);
        
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(scaleAnimX, scaleAnimY, alphaAnim);
        animatorSet.setDuration(ANIMATION_DURATION);
        animatorSet.setInterpolator(new DecelerateInterpolator(1.5f));
        // The hardware layer is dropped only when the set ends, so it is not kept on a static
        // card.
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // 动画结束后关闭硬件层
                view.setLayerType(View.LAYER_TYPE_NONE, null);
            }
        });
        animatorSet.start();
    }
    
    /**
     * 焦点离开动画：缩小 + 恢复状态
     */
    private void animateFocusOut(View view) {
        if (view == null) return;
        
        // Same pivot, duration and interpolator as animateFocusIn, running from 1.08 back to 1.0.
        view.setPivotX(view.getWidth() / 2f);
        view.setPivotY(view.getHeight() / 2f);
        view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        
        ObjectAnimator scaleAnimX = ObjectAnimator.ofFloat(view, "scaleX", SCALE_FOCUS, SCALE_NORMAL);
        ObjectAnimator scaleAnimY = ObjectAnimator.ofFloat(view, "scaleY", SCALE_FOCUS, SCALE_NORMAL);
        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(view, "alpha", 1.0f, 0.95f);
        
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(scaleAnimX, scaleAnimY, alphaAnim);
        animatorSet.setDuration(ANIMATION_DURATION);
        animatorSet.setInterpolator(new DecelerateInterpolator(1.5f));
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setLayerType(View.LAYER_TYPE_NONE, null);
            }
        });
        animatorSet.start();
    }
    
    /**
     * 预加载相邻位置的图片
     */
    private void preloadAdjacentImages(int position) {
        if (dataList == null || dataList.isEmpty()) {
            return;
        }
        // 预加载前后8个项目
        ImagePreloadManager manager = ImagePreloadManager.getInstance();
        // Window of up to eight items on either side, clipped to the list bounds: for position 3
        // in a 20-item list, start is 0 and end is 11, so eleven posters are requested.
        int start = Math.max(0, position - 8);
        int end = Math.min(dataList.size() - 1, position + 8);
        for (int i = start; i <= end; i++) {
            if (i != position) {
                VodDataInfo item = dataList.get(i);
                // Only null or empty URLs are skipped here, while the binder also treats the text
                // "null" as missing.
                if (item != null && item.getPic() != null && !item.getPic().isEmpty()) {
                    manager.preloadSingleImage(context, item.getPic(), ImagePreloadManager.PreloadPriority.NORMAL);
                }
            }
        }
    }
    
    /**
     * 增量添加数据（翻页加载）
     */
    public void addData(List<VodDataInfo> newData) {
        if (newData != null && !newData.isEmpty()) {
            // New items go after the current last index: with 20 items and 10 new ones, positions
            // 20 to 29 are announced as inserted.
            int startPosition = dataList.size();
            dataList.addAll(newData);
            notifyItemRangeInserted(startPosition, newData.size());
        }
    }
    
    /**
     * 清空数据
     */
    public void clearData() {
        dataList.clear();
        // Full refresh, since every item is gone.
        notifyDataSetChanged();
    }
    
    /**
     * 获取指定位置的数据项
     */
    public VodDataInfo getItem(int position) {
        // Out-of-range positions, including NO_POSITION, give null instead of throwing.
        if (position >= 0 && position < dataList.size()) {
            return dataList.get(position);
        }
        return null;
    }
    
    /**
     * 设置数据（全量替换）
     */
    public void setData(List<VodDataInfo> newData) {
        // The snapshot is needed because dataList is cleared and refilled in place, and the diff
        // callback compares old against new.
        final List<VodDataInfo> oldList = new ArrayList<>(dataList);
        dataList.clear();
        if (newData != null) {
            dataList.addAll(newData);
        }
        // 使用 DiffUtil 做增量更新
        DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override public int getOldListSize() { return oldList.size(); }
            @Override public int getNewListSize() { return dataList.size(); }
            @Override public boolean areItemsTheSame(int o, int n) {
                VodDataInfo a = oldList.get(o);
                VodDataInfo b = dataList.get(n);
                // Items match only by a non-null, equal id, so items with null ids never match and
                // are removed and reinserted instead of moved.
                return a != null && b != null && a.getId() != null && a.getId().equals(b.getId());
            }
            // Only pic, title, remarks, state and score decide whether a matched item is rebound.
            @Override public boolean areContentsTheSame(int o, int n) {
                VodDataInfo a = oldList.get(o);
                VodDataInfo b = dataList.get(n);
                if (a == null || b == null) return false;
                return equalsSafe(a.getPic(), b.getPic())
                        && equalsSafe(a.getTitle(), b.getTitle())
                        && equalsSafe(a.getRemarks(), b.getRemarks())
                        && equalsSafe(a.getState(), b.getState())
                        && equalsSafe(a.getScore(), b.getScore());
            }
        }).dispatchUpdatesTo(this);
    }
    
    private static boolean equalsSafe(String a, String b) {
        // Null-tolerant equality: two nulls are equal, while a null and a non-null are not.
        return (a == null && b == null) || (a != null && a.equals(b));
    }
    
    /**
     * 设置选中位置
     */
    public void setSelectedPosition(int position) {
        int oldPosition = selectedPosition;
        selectedPosition = position;
        
        // The old position is captured now, but selectedPosition is read when the posted task
        // runs, so if another call lands first the newest selection is the one refreshed.
        mainHandler.post(() -> {
            // 仅刷新变化的两个item, 避免全量刷新
            if (oldPosition >= 0 && oldPosition < dataList.size()) {
                notifyItemChanged(oldPosition);
            }
            if (selectedPosition >= 0 && selectedPosition < dataList.size()) {
                notifyItemChanged(selectedPosition);
            }
        });
    }

    
    /**
     * 获取滚动状态是否正在进行
     */
    public static boolean isScrolling() {
        return isScrolling;
    }
    
    /**
     * 设置滚动状态
     */
    public static void setScrolling(boolean scrolling) {
        // Static, so the flag applies to every adapter instance at once.
        isScrolling = scrolling;
    }
    
    /**
     * 获取当前数据列表（用于外部遍历）
     */
    public List<VodDataInfo> getData() {
        // Returns the live list, not a copy, so changes made through it bypass the adapter's
        // notifications.
        return dataList;
    }
    
    @Override
    public int getItemCount() {
        return dataList.size();
    }
    
    /**
     * 获取选中位置
     */
    public int getSelectedPosition() {
        return selectedPosition;
    }
    
    /**
     * 暂停图片加载
     */
    public void pauseImageLoading() {
        // Sets the same static flag as setScrolling(true).
        isScrolling = true;
    }
    
    /**
     * 恢复图片加载
     */
    public void resumeImageLoading() {
        isScrolling = false;
    }
    
    /**
     * 设置点击监听器
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }
    
    /**
     * 设置焦点监听器
     */
    public void setOnItemFocusListener(OnItemFocusListener listener) {
        this.focusListener = listener;
    }

    
    /**
     * 搜索结果项的ViewHolder
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        FrameLayout itemRoot;
        ImageView poster;
        TextView videoName;
        TextView state;
        TextView score;
        TextView resumeTag; // 续播标签(可选)
        TextView progressInfo; // 进度信息(可选)
        View focusBorder;
        View focusTarget; // Focusable policy: this is the exclusive focus target for this item.
        int position = RecyclerView.NO_POSITION;

        
        ViewHolder(@NonNull View itemView) {
            super(itemView);
            // Each view is looked up once per holder; any id missing from the layout leaves its
            // field null.
            itemRoot = itemView.findViewById(R.id.item_root);
            focusBorder = itemView.findViewById(R.id.v_focus_border);
            focusTarget = itemView.findViewById(R.id.v_focus_target);
            poster = itemView.findViewById(R.id.video_poster);
            state = itemView.findViewById(R.id.video_state);
            score = itemView.findViewById(R.id.video_item_Score);
            videoName = itemView.findViewById(R.id.video_name);
            // 续播标签和进度信息
            resumeTag = itemView.findViewById(R.id.video_resume_tag);
            progressInfo = itemView.findViewById(R.id.video_progress_info);
            
            // 初始化事件监听
            initListeners();
        }
        
        /**
         * 初始化点击和焦点监听
         */
        private void initListeners() {
            // Without a focus target, the card gets no click, key or focus handling at all.
            if (focusTarget == null) return;
            // Focusable policy: focusTarget is the exclusive focus and click target.
            focusTarget.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The adapter position is read at click time, so it stays correct after
                    // inserts or diff moves; NO_POSITION (-1) fails the range check and the click
                    // is dropped.
                    int pos = getAdapterPosition();
                    if (itemClickListener != null && pos >= 0 && pos < dataList.size()) {
                        itemClickListener.onItemClick(pos, dataList.get(pos));
                    }
                }
            });
            
            focusTarget.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    int pos = getAdapterPosition();
                    if (hasFocus) {
                        // 清除其他item的焦点框，避免叠加
                        ViewParent parent = itemView.getParent();
                        // Only a RecyclerView parent is scanned; any other parent, or none, skips
                        // the sweep.
                        if (parent instanceof RecyclerView) {
                            clearOtherFocusBorder((RecyclerView) parent, pos);
                        }
                        // 显示当前item的焦点框
                        focusBorder.setActivated(true);
                        // The animation scales the whole item view, not just the focus target.
                        animateFocusIn(itemView);
                        // 预加载相邻图片
                        preloadAdjacentImages(pos);
                    } else {
                        focusBorder.setActivated(false);
                        animateFocusOut(itemView);
                    }
                    
                    // 回调焦点事件
                    if (focusListener != null && pos >= 0 && pos < dataList.size()) {
                        // Fires on both gain and loss, with the same range check as clicks.
                        focusListener.onItemFocus(pos, dataList.get(pos), hasFocus);
                    }
                }
            });
            
            // 添加按键监听，处理确认键和Enter键点击
            focusTarget.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only ACTION_DOWN of center or Enter is consumed, and only when a listener
                    // exists and the position is valid; every other key returns false, so default
                    // D-pad navigation goes on.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                            int pos = getAdapterPosition();
                            if (itemClickListener != null && pos >= 0 && pos < dataList.size()) {
                                itemClickListener.onItemClick(pos, dataList.get(pos));
                                return true;
                            }
                        }
                    }
                    return false;
                }
            });
        }

        
        /**
         * 绑定位置信息
         */
        void bindPosition(int pos) {
            // Records the position from the latest bind.
            this.position = pos;
        }
    }
}
