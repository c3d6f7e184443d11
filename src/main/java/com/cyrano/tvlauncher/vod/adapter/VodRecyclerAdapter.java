/*
 * Binds a list of video entries to poster cards in a RecyclerView for a remote-driven TV grid, and
 * animates and borders the card that holds focus. The data sits in one internal list: setData
 * replaces it through a DiffUtil pass, addData appends to it and clearData empties it.
 * onBindViewHolder reads that list to size, space and fill each card. Each ViewHolder installs
 * click and focus listeners once on an inner focus target, and these look up the holder's adapter
 * position at event time to report the entry to outside listeners. Gaining focus scales the card
 * up, clears the border of every other attached card, and asks the shared image preload manager to
 * fetch posters up to eight positions either side.
 */
package com.cyrano.tvlauncher.vod.adapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.cyrano.tvlauncher.R;
import com.cyrano.tvlauncher.glide.ImagePreloadManager;
import com.cyrano.tvlauncher.glide.TvGlideUtils;
import com.cyrano.tvlauncher.view.shapeimageview.RoundedImageView;
import com.cyrano.tvlauncher.vod.domain.VodDataInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 视频列表RecyclerView适配器
 *
 * 特性：
 * 1. 使用 DiffUtil 优化数据刷新
 * 2. 启用 hasStableIds 优化 Item 复用
 * 3. 焦点缩放动画与焦点边框
 * 4. 焦点变化时预加载相邻图片
 */
public class VodRecyclerAdapter extends RecyclerView.Adapter<VodRecyclerAdapter.ViewHolder> {



    /** 每行显示的列数 */
    private static final int SPAN_COUNT = 7;

    /** 焦点动画缩放比例 */
    private static final float SCALE_FOCUS = 1.08f;
    /** 焦点动画恢复比例 */
    private static final float SCALE_NORMAL = 1.0f;
    /** 焦点动画时长(ms) */
    private static final int ANIMATION_DURATION = 240;

    /**
     * Used both to inflate item layouts and to start Glide loads; recycling clears through its
     * application context instead.
     */
    private Context context;
    /**
     * The only data list: it is created once and mutated in place by setData, addData and
     * clearData, so the reference handed out by getData stays live.
     */
    private List<VodDataInfo> vodDatas;
    private OnItemClickListener onItemClickListener;
    private OnItemFocusListener onItemFocusListener;
    private OnFocusRestoreListener onFocusRestoreListener;

    /**
     * -1, or any value not above zero, keeps the dimension from the item layout; onBindViewHolder
     * only overwrites a dimension when it is positive.
     */
    private int itemWidth = -1;
    private int itemHeight = -1;
    /**
     * Right margin in pixels applied in onBindViewHolder; 0 leaves the layout's own margins
     * untouched.
     */
    private int itemSpacing = 0;

    /**
     * Read only in onCreateViewHolder, so a change affects only holders created afterwards.
     */
    private int layoutResId = R.layout.mv_type_details_item_ios;

    private boolean isScrolling = false;
    /**
     * Gates both the focus scale animations and the direct scale reset in clearOtherFocusBorder.
     */
    private boolean focusAnimationEnabled = true;
    private OnItemFocusChangeListener onItemFocusChangeListener;

    /**
     * setHasStableIds must run before the adapter has registered observers, or RecyclerView
     * throws, so it is called here in the constructor.
     */
    public VodRecyclerAdapter(Context context) {
        this.context = context;
        this.vodDatas = new ArrayList<>();
        // 启用稳定ID，优化Item复用
        setHasStableIds(true);
    }

    /**
     * 获取指定位置的项目ID
     * 用于 RecyclerView 的 Item 复用优化
     */
    @Override
    public long getItemId(int position) {
        // Positions outside the list get NO_ID instead of throwing.
        if (position < 0 || position >= vodDatas.size()) {
            return RecyclerView.NO_ID;
        }
        // 使用 Vod 的 id 作为稳定ID，id 为空时使用位置
        String id = vodDatas.get(position).getId();
        // The id's hash becomes the stable id, so an entry keeps it when setData moves it; an
        // entry with no id uses its index, e.g. a null id at position 3 yields 3, which changes if
        // that entry moves.
        return id != null ? id.hashCode() : position;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot false lets RecyclerView generate the root's
        // LayoutParams, which onBindViewHolder later treats as MarginLayoutParams for spacing.
        View view = LayoutInflater.from(context).inflate(layoutResId, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public boolean onFailedToRecycleView(@NonNull ViewHolder holder) {
        // 特殊情况：如果item有焦点，不允许回收
        if (holder.focusTarget != null && holder.focusTarget.hasFocus()) {
            // Returning false while the inner focus target holds focus tells RecyclerView not to
            // force-recycle a holder whose view still has transient state; other cases use the
            // base decision.
            return false;
        }
        return super.onFailedToRecycleView(holder);
    }

    @Override
    public void onViewRecycled(@NonNull ViewHolder holder) {
        super.onViewRecycled(holder);
        // 清理图片加载，释放内存
        if (holder.poster != null) {
            // Clearing cancels any pending load into the poster and releases its image, so a
            // reused holder does not show, or later receive, the previous entry's poster.
            Glide.with(context.getApplicationContext()).clear(holder.poster);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position, @NonNull List<Object> payloads) {
        // Payloads are ignored: the base implementation forwards to the two-argument bind, so
        // every partial change dispatched by DiffUtil ends in a full rebind.
        super.onBindViewHolder(holder, position, payloads);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        // get throws for an index outside the list, so the position must match vodDatas as
        // RecyclerView currently sees it.
        VodDataInfo vodDataInfo = vodDatas.get(position);

        // 设置item宽度和高度（动态尺寸）
        if (itemWidth > 0 || itemHeight > 0) {
            // Example: after setItemSize(300, -1) only the width becomes 300, and the height stays
            // as inflated.
            ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
            if (itemWidth > 0) {
                params.width = itemWidth;
            }
            if (itemHeight > 0) {
                params.height = itemHeight;
            }
            holder.itemView.setLayoutParams(params);
        }

        // 设置item间距：间距放在右边，最后一个 item（非第一个时）不需要右边距
        if (itemSpacing > 0) {
            if (holder.itemView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                 ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) holder.itemView.getLayoutParams();
                 // Example with five items: positions 0 to 3 get itemSpacing on the right and
                 // position 4 gets 0; a single item at position 0 keeps its spacing because of the
                 // position != 0 test.
                 int rightMargin = (position != 0 && position == getItemCount() - 1) ? 0 : itemSpacing;
                 // The left margin is forced to 0, so the gap between neighbours comes only from
                 // right margins.
                 marginParams.leftMargin = 0;
                 marginParams.rightMargin = rightMargin;
                 holder.itemView.setLayoutParams(marginParams);
            }
        }

        String picUrl = vodDataInfo.getPic();
        // A missing, empty or literal "null" URL shows the bundled default poster, which also
        // replaces whatever image the reused holder still displayed.
        if (picUrl != null && !picUrl.isEmpty() && !"null".equals(picUrl)) {
            // 列表中的图片加载
            com.cyrano.tvlauncher.glide.TvGlideUtils.loadForList(context, picUrl, holder.poster);
        } else {
            holder.poster.setImageResource(R.drawable.default_film_img);
        }

        // 设置视频信息
        holder.videoName.setText(vodDataInfo.getTitle());
        holder.state.setText(vodDataInfo.getState());
        
        // The score view is hidden with GONE rather than emptied, so it takes no space when there
        // is no score.
        if (vodDataInfo.getScore() != null && !vodDataInfo.getScore().isEmpty()) {
            holder.score.setVisibility(View.VISIBLE);
            holder.score.setText(vodDataInfo.getScore());
        } else {
            holder.score.setVisibility(View.GONE);
        }

        // 保存位置信息到ViewHolder
        holder.bindPosition(position);
    }

    // ==================== ViewHolder ====================

    class ViewHolder extends RecyclerView.ViewHolder {
        // 当前绑定的位置
        int position = -1;

        boolean hasFocusBeforeClick = false;

        // Item布局中的焦点目标View（可获取焦点）
        View focusTarget;

        RoundedImageView poster;
        TextView state;  // 更新标签
        TextView score;  // 评分
        TextView videoName;
        /**
         * Its activated state, toggled by the focus listener, drives the border's look;
         * clearOtherFocusBorder looks it up again by id.
         */
        View focusBorder;  // 焦点边框

        /**
         * The item layout must contain v_focus_target, because initListeners calls setters on it
         * without a null check; the border, poster and text views are also dereferenced during
         * bind and focus handling.
         */
        ViewHolder(@NonNull View itemView) {
            super(itemView);
            poster = itemView.findViewById(R.id.video_poster);
            state = itemView.findViewById(R.id.video_state);
            score = itemView.findViewById(R.id.video_item_Score);
            videoName = itemView.findViewById(R.id.video_name);
            // 焦点目标
            focusTarget = itemView.findViewById(R.id.v_focus_target);
            // 焦点边框
            focusBorder = itemView.findViewById(R.id.v_focus_border);
            
            // 初始化监听器
            initListeners();
        }
        
        /**
         * 初始化点击和焦点监听器（只调用一次）
         */
        private void initListeners() {
            // 点击事件直接绑定在内嵌的焦点View上，而非根View
            focusTarget.setOnClickListener(v -> {
                // The listeners are created once per holder, so they take the holder's adapter
                // position at click time: setData's diff moves items without rebinding them. A
                // position of -1 (none yet) fails this bounds check, and the click is dropped.
                position = getAdapterPosition();
                // The click reaches the outside listener only with a valid index into vodDatas,
                // and the entry passed is the one at that index at click time.
                if (onItemClickListener != null && position >= 0 && position < vodDatas.size()) {
                    onItemClickListener.onItemClick(position, vodDatas.get(position));
                }
            });
            
            // 焦点变化监听器：控制边框状态、动画，并通知外部
            focusTarget.setOnFocusChangeListener((v, hasFocus) -> {
                // Overwrites the bound position with the live adapter position, which can be
                // NO_POSITION (-1) while the holder is being removed or laid out again.
                position = getAdapterPosition();
                // 通过 focusBorder 的 activated 状态控制边框颜色
                focusBorder.setActivated(hasFocus);

                // 焦点动画效果
                if (focusAnimationEnabled) {
                    if (hasFocus) {
                        // The animations run on the whole itemView while focus sits on the inner
                        // target, so the poster and its texts scale as one card.
                        animateFocusIn(itemView);
                    } else {
                        animateFocusOut(itemView);
                    }
                }

                // 清除其他item的边框（有焦点时执行）
                if (hasFocus) {
                    // The item view's parent is taken to be the RecyclerView; it is null once the
                    // view is detached, and then the clearing is skipped.
                    RecyclerView parent = (RecyclerView) itemView.getParent();
                    if (parent != null) {
                        clearOtherFocusBorder(parent, position);
                    }
                    // 预加载：焦点变化时，提前加载前后 8 项
                    preloadAdjacentImages(position);
                }

                // 通知外部焦点变化
                if (onItemFocusListener != null && position >= 0 && position < vodDatas.size()) {
                    // Sent for both gaining and losing focus, after the animation has started and
                    // the other borders have been cleared.
                    onItemFocusListener.onItemFocus(position, vodDatas.get(position), hasFocus);
                }
            });
        }

        /**
         * 保存当前绑定的位置
         */
        void bindPosition(int pos) {
            // Records the position from the last bind; the listeners replace it with
            // getAdapterPosition() on each click or focus change.
            position = pos;
        }
    }

    // ==================== 动画方法 ====================

    /**
     * 焦点获得时的动画效果
     * 简单的缩放/透明度微调动画
     *
     * @param view 目标View (通常为ViewHolder.itemView)
     */
    private void animateFocusIn(View view) {
        if (view == null) return;

        // 设置缩放中心为View中心
        view.setPivotX(view.getWidth() / 2f);
        view.setPivotY(view.getHeight() / 2f);
        
        // 启用硬件加速
        view.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // Scale goes from 1.0 to 1.08 and alpha from 0.95 to 1.0 over 240 ms; the start values are
        // fixed, so a card still shrinking from a focus loss jumps back to 1.0 first. With the
        // pivot at the centre, a 300-pixel-wide card grows by 12 pixels on each side.
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, "scaleX",
                SCALE_NORMAL, SCALE_FOCUS);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, "scaleY",
                SCALE_NORMAL, SCALE_FOCUS);
        ObjectAnimator alpha = ObjectAnimator.ofFloat(view, "alpha",
                0.95f, 1.0f);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(scaleX, scaleY, alpha);
        animatorSet.setDuration(ANIMATION_DURATION);
        animatorSet.setInterpolator(new DecelerateInterpolator(1.5f));
        // The hardware layer set above lasts only for the animation; the listener drops it at the
        // end so the view draws normally afterwards.
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // 切换回普通渲染层
                view.setLayerType(View.LAYER_TYPE_NONE, null);
            }
        });
        animatorSet.start();
    }

    /**
     * 焦点失去时的动画效果
     * 恢复到原始大小和透明度
     *
     * @param view 目标View
     */
    private void animateFocusOut(View view) {
        if (view == null) return;

        // 设置缩放中心为View中心
        view.setPivotX(view.getWidth() / 2f);
        view.setPivotY(view.getHeight() / 2f);
        
        // 启用硬件加速
        view.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, "scaleX",
                SCALE_FOCUS, SCALE_NORMAL);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, "scaleY",
                SCALE_FOCUS, SCALE_NORMAL);
        // The card ends at alpha 0.95, and nothing shown here except a new focus-in sets it back
        // to 1.0, so a card that has lost focus stays slightly faded.
        ObjectAnimator alpha = ObjectAnimator.ofFloat(view, "alpha",
                1.0f, 0.95f);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(scaleX, scaleY, alpha);
        animatorSet.setDuration(ANIMATION_DURATION);
        animatorSet.setInterpolator(new DecelerateInterpolator(1.5f));
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // 切换回普通渲染层
                view.setLayerType(View.LAYER_TYPE_NONE, null);
            }
        });
        animatorSet.start();
    }

    // ==================== 焦点方法 ====================

    /**
     * 清除其他item的焦点边框和缩放
     * 确保每次只有一个item有焦点边框，防止视觉混乱
     *
     * @param recyclerView RecyclerView实例
     * @param currentPosition 当前有焦点的item位置
     */
    private void clearOtherFocusBorder(RecyclerView recyclerView, int currentPosition) {
        if (recyclerView == null) return;

        // Only currently attached children are visited; cards already scrolled out of the layout
        // are not touched.
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(child);

            // 跳过没有ViewHolder和当前item
            if (holder == null || holder.getAdapterPosition() == currentPosition) {
                continue;
            }

            // 清除非当前item的焦点边框
            View focusBorder = holder.itemView.findViewById(R.id.v_focus_border);
            if (focusBorder != null) {
                focusBorder.setActivated(false);
            }

            // 恢复非当前item的缩放
            if (focusAnimationEnabled) {
                // Scale is set directly without animation and alpha is left as is, so the card
                // snaps back to normal size at once.
                holder.itemView.setScaleX(1.0f);
                holder.itemView.setScaleY(1.0f);
            }
        }
    }

    /**
     * 处理键盘导航
     * 判断目标位置是否有效，有效时请求外部转移焦点
     *
     * @param currentPosition 当前焦点位置
     * @param keyCode 按键代码
     * @return true=目标位置有效, false=目标超出范围或非方向键
     */
    private boolean handleKeyNavigation(int currentPosition, int keyCode) {
        // Maps a D-pad key to a grid index for a 7-column layout: from position 10, UP gives 3 and
        // DOWN gives 17, while LEFT from 7 gives 6, the last column of the row above, since row
        // edges are not checked.
        int nextPosition = -1;

        // 按键映射：方向 → 目标位置
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                nextPosition = currentPosition - 1;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                nextPosition = currentPosition + 1;
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                nextPosition = currentPosition - SPAN_COUNT;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                nextPosition = currentPosition + SPAN_COUNT;
                break;
            default:
                return false;
        }

        // 有效范围：0 <= nextPosition < 当前数据总数
        if (nextPosition >= 0 && nextPosition < getItemCount()) {
            // A target in range returns true even when no listener is set to move the focus.
            if (onItemFocusChangeListener != null) {
                onItemFocusChangeListener.onRequestFocus(nextPosition);
            }
            return true;
        }

        // 目标超出范围
        return false;
    }

    // ==================== READERS / WRITERS ====================

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    public void setOnItemFocusListener(OnItemFocusListener listener) {
        this.onItemFocusListener = listener;
    }

    public void setOnItemFocusChangeListener(OnItemFocusChangeListener listener) {
        this.onItemFocusChangeListener = listener;
    }

    public void setOnFocusRestoreListener(OnFocusRestoreListener listener) {
        this.onFocusRestoreListener = listener;
    }

    /**
     * 获取数据项
     *
     * @param position 位置索引
     * @return 视频数据信息，如果位置无效则返回null
     */
    @Nullable
    public VodDataInfo getItem(int position) {
        if (position < 0 || position >= vodDatas.size()) {
            return null;
        }
        return vodDatas.get(position);
    }

    /**
     * 设置数据 (全量替换)
     * 使用 DiffUtil 优化，仅刷新变化的项
     * 
     * @param data 新的视频数据列表
     */
    public void setData(List<VodDataInfo> data) {
        // The old contents are copied before the clear, because vodDatas is mutated in place and
        // the diff callback needs both lists at the same time.
        List<VodDataInfo> oldList = new ArrayList<>(vodDatas);
        vodDatas.clear();
        if (data != null) {
            // addAll copies the element references, so later changes to the caller's list do not
            // reach the adapter; null data leaves the list empty.
            vodDatas.addAll(data);
        }
        
        // 使用 DiffUtil 计算差异并刷新
        androidx.recyclerview.widget.DiffUtil.DiffResult diffResult = androidx.recyclerview.widget.DiffUtil.calculateDiff(
            new androidx.recyclerview.widget.DiffUtil.Callback() {
                @Override
                public int getOldListSize() {
                    return oldList.size();
                }

                @Override
                public int getNewListSize() {
                    return vodDatas.size();
                }

                @Override
                public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                    VodDataInfo oldItem = oldList.get(oldItemPosition);
                    VodDataInfo newItem = vodDatas.get(newItemPosition);
                    // Entries match only by equal non-null ids, so entries without an id are never
                    // paired and the diff treats them as removed and inserted.
                    return oldItem != null && newItem != null 
                        && oldItem.getId() != null && oldItem.getId().equals(newItem.getId());
                }

                @Override
                public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                    VodDataInfo oldItem = oldList.get(oldItemPosition);
                    VodDataInfo newItem = vodDatas.get(newItemPosition);
                    // Contents compare pic, title, remarks, score and state; when all are equal no
                    // change is dispatched for that pair, so edits to any other field stay unseen
                    // until a full rebind.
                    if (oldItem == null || newItem == null) return false;
                    
                    // 比较关键字段
                    return equalsSafe(oldItem.getPic(), newItem.getPic()) 
                        && equalsSafe(oldItem.getTitle(), newItem.getTitle())
                        && equalsSafe(oldItem.getRemarks(), newItem.getRemarks())
                        && equalsSafe(oldItem.getScore(), newItem.getScore())
                        && equalsSafe(oldItem.getState(), newItem.getState());
                }
            });
            
        // Updates are dispatched after vodDatas already holds the new data, so the notified ranges
        // match what getItemCount and onBindViewHolder read.
        diffResult.dispatchUpdatesTo(this);
    }
    
    private static boolean equalsSafe(String a, String b) {
        // Two nulls count as equal, and null against a non-null string does not.
        return (a == null && b == null) || (a != null && a.equals(b));
    }

    /**
     * 添加更多数据 (追加到末尾，适用于加载更多)
     * @param data 要追加的视频数据列表
     */
    public void addData(List<VodDataInfo> data) {
        if (data != null && !data.isEmpty()) {
            // Example: with 21 items and 14 appended, the insert is notified at 21 for 14 items,
            // covering indexes 21 to 34, and the existing items are not rebound.
            int startPosition = vodDatas.size();
            vodDatas.addAll(data);
            notifyItemRangeInserted(startPosition, data.size());
        }
    }

    /**
     * 获取当前数据列表
     * @return 视频数据列表
     */
    public List<VodDataInfo> getData() {
        // Returns the live internal list; changing it directly skips every notify call, so the
        // RecyclerView does not learn of the change.
        return vodDatas;
    }

    /**
     * 获取数据数量
     */
    @Override
    public int getItemCount() {
        return vodDatas.size();
    }

    public void setItemSize(int width, int height) {
        // Applied only during bind, so cards already bound keep their size until they are rebound.
        this.itemWidth = width;
        this.itemHeight = height;
    }

    public void setItemSpacing(int spacing) {
        this.itemSpacing = spacing;
    }

    /**
     * 设置焦点动画是否启用
     * 
     * @param enabled true=启用动画, false=禁用动画
     */
    public void setFocusAnimationEnabled(boolean enabled) {
        // Turning it off stops new animations and scale resets but leaves whatever scale attached
        // cards currently have.
        this.focusAnimationEnabled = enabled;
    }
    
    /**
     * 标记为滚动中（滚动时调用）
     */
    public void pauseImageLoading() {
        isScrolling = true;
    }
    
    /**
     * 取消滚动标记（停止滚动时调用）
     */
    public void resumeImageLoading() {
        isScrolling = false;
    }
    
    /**
     * 清除所有数据
     */
    public void clearData() {
        vodDatas.clear();
        // notifyDataSetChanged carries no per-item detail, so RecyclerView drops its view of all
        // current items and lays out again from the now empty list.
        notifyDataSetChanged();
    }

    /**
     * 预加载相邻 item 的图片
     * 减少滑动时的加载延迟
     */
    private void preloadAdjacentImages(int currentPosition) {
        if (vodDatas == null || vodDatas.isEmpty()) return;
        
        // 获取预加载管理器实例
        com.cyrano.tvlauncher.glide.ImagePreloadManager manager = 
            com.cyrano.tvlauncher.glide.ImagePreloadManager.getInstance();
        
        // 预加载前后各 8 项
        int start = Math.max(0, currentPosition - 8);
        // The window spans eight positions either side, clamped to the list: from position 3 in a
        // 30-item list it covers 0 to 11, and from 28 it covers 20 to 29, skipping the focused
        // item itself.
        int end = Math.min(vodDatas.size() - 1, currentPosition + 8);
        
        for (int i = start; i <= end; i++) {
            if (i != currentPosition) {
                // 列表滑动预加载优先级设为 NORMAL
                com.cyrano.tvlauncher.vod.domain.VodDataInfo item = vodDatas.get(i);
                // Entries with a null or empty poster URL are skipped; every other URL goes to the
                // shared preload manager at NORMAL priority, so each focus move resubmits
                // overlapping URLs.
                if (item != null && item.getPic() != null && !item.getPic().isEmpty()) {
                    manager.preloadSingleImage(context, item.getPic(), com.cyrano.tvlauncher.glide.ImagePreloadManager.PreloadPriority.NORMAL);
                }
            }
        }
    }

    /**
     * 设置 Item 布局资源 ID
     * 
     * @param layoutResId 布局资源 ID
     */
    public void setLayoutResId(int layoutResId) {
        // Only holders created after this call inflate the new layout and existing ones keep
        // theirs, so it belongs before the adapter is attached.
        this.layoutResId = layoutResId;
    }

    // ==================== 监听器接口 ====================

    /**
     * item点击监听器
     */
    public interface OnItemClickListener {
        /**
         * Called from the inner focus target's click with the live adapter position and the entry
         * at that position.
         */
        void onItemClick(int position, VodDataInfo data);
    }

    /**
     * item焦点监听器
     */
    public interface OnItemFocusListener {
        /**
         * item获得/失去焦点时回调
         *
         * @param position 焦点位置
         * @param data 视频数据
         * @param hasFocus true=得到焦点, false=失去焦点
         */
        void onItemFocus(int position, VodDataInfo data, boolean hasFocus);
    }

    /**
     * 焦点恢复监听器
     */
    public interface OnFocusRestoreListener {
        /**
         * 焦点由于ViewHolder复用而丢失时回调
         *
         * @param position 失去焦点的位置
         */
        void onFocusLostByRecycle(int position);
    }

    /**
     * 焦点变化监听器
     */
    public interface OnItemFocusChangeListener {
        /**
         * Called by handleKeyNavigation with the target index when a D-pad move stays in range;
         * the receiver moves the focus itself.
         */
        void onRequestFocus(int position);
    }
}
