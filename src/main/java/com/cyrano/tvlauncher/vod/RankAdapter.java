/*
 * Turns a list of RankItem into grid cards for a ranking page on a TV launcher. setData replaces
 * the list and clears the focus marker. onBindViewHolder fills each card: ranks 1 to 10 get an
 * image badge and other ranks a number, empty optional fields are hidden, and the poster loads
 * through Glide. When the card's focusTarget gains focus, it records focusedPosition, restyles
 * itself through updateCardBackground and updateFocusStyle, and reports to the focus listener.
 * Clicks go to the click listener, and binding reads focusedPosition to pick a card's starting
 * style.
 */
package com.cyrano.tvlauncher.vod;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.cyrano.tvlauncher.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 排行榜网格适配器
 */
public class RankAdapter extends RecyclerView.Adapter<RankAdapter.ViewHolder> {

    private Context context;
    /**
     * The adapter owns this list: setData copies the given items into it, so later changes to the
     * caller's list do not reach the grid until setData is called again.
     */
    private List<RankItem> dataList;
    private OnItemClickListener onItemClickListener;
    private OnItemFocusListener onItemFocusListener;

    // 当前获得焦点的位置
    private int focusedPosition = -1;

    // 排行角标图片资源 ID 数组（前10名）
    private static final int[] RANK_BADGE_RES = {
        R.drawable.channel_child_topic_rank1,
        R.drawable.channel_child_topic_rank2,
        R.drawable.channel_child_topic_rank3,
        R.drawable.channel_child_topic_rank4,
        R.drawable.channel_child_topic_rank5,
        R.drawable.channel_child_topic_rank6,
        R.drawable.channel_child_topic_rank7,
        R.drawable.channel_child_topic_rank8,
        R.drawable.channel_child_topic_rank9,
        R.drawable.channel_child_topic_rank10
    };

    public interface OnItemClickListener {
        void onItemClick(int position, RankItem item);
    }

    public interface OnItemFocusListener {
        void onItemFocus(int position, RankItem item, boolean hasFocus);
    }

    public RankAdapter(Context context) {
        this.context = context;
        this.dataList = new ArrayList<>();
    }

    public void setData(List<RankItem> data) {
        dataList.clear();
        // A position left over from the old list could point at an unrelated card in the new one,
        // so it is cleared before the swap.
        focusedPosition = -1; // 重置聚焦位置
        if (data != null) {
            dataList.addAll(data);
        }
        notifyDataSetChanged();
    }

    public RankItem getItem(int position) {
        if (position >= 0 && position < dataList.size()) {
            return dataList.get(position);
        }
        return null;
    }

    public int getFocusedPosition() {
        return focusedPosition;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_rank_grid, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        RankItem item = dataList.get(position);
        if (item == null) return;

        final int pos = position;

        // 设置排名角标
        int rank = item.getRank();
        // Rank n uses RANK_BADGE_RES[n - 1], so rank 3 reads index 2 and rank 10 reads index 9.
        // Rank 0, negative ranks and ranks from 11 up fall through to the numeric text. Each
        // branch sets both views' visibility because a recycled holder may still show the other
        // form from its last item.
        if (rank >= 1 && rank <= RANK_BADGE_RES.length) {
            // 前10名使用对应的角标图片
            holder.ivRankBadge.setImageResource(RANK_BADGE_RES[rank - 1]);
            holder.ivRankBadge.setVisibility(View.VISIBLE);
            holder.tvRankBadgeNum.setVisibility(View.GONE);
        } else {
            // 其他排名用数字显示
            holder.ivRankBadge.setVisibility(View.GONE);
            holder.tvRankBadgeNum.setVisibility(View.VISIBLE);
            holder.tvRankBadgeNum.setText(String.valueOf(rank));
        }

        // 设置类型标签
        String typeName = item.getTypeName();
        if (typeName != null && !typeName.isEmpty()) {
            holder.tvRankTypeLabel.setText(typeName);
            holder.tvRankTypeLabel.setVisibility(View.VISIBLE);
        } else {
            // The explicit GONE matters because a recycled holder may still show the previous
            // item's label; the same holds for the other optional fields below.
            holder.tvRankTypeLabel.setVisibility(View.GONE);
        }

        // 设置年份角标
        String year = item.getYear();
        if (year != null && !year.isEmpty()) {
            holder.tvRankYear.setText(year);
            holder.tvRankYear.setVisibility(View.VISIBLE);
        } else {
            holder.tvRankYear.setVisibility(View.GONE);
        }

        // 设置更新状态
        String state = item.getState();
        // Unlike typeName, year and blurb, getState can return null, so the null test is needed
        // here.
        if (state != null && !state.isEmpty()) {
            holder.tvRankSubtitle.setText(state);
            holder.tvRankSubtitle.setVisibility(View.VISIBLE);
        } else {
            holder.tvRankSubtitle.setVisibility(View.GONE);
        }

        // 设置评分
        double score = item.getScore();
        // A score of 0 or below is treated as absent. With the default Locale, 7.86 shows as
        // "7.9分"; in a locale that uses a decimal comma it would show "7,9分".
        if (score > 0) {
            holder.tvRankScore.setText(String.format("%.1f分", score));
            holder.tvRankScore.setVisibility(View.VISIBLE);
        } else {
            holder.tvRankScore.setVisibility(View.GONE);
        }

        // 设置剧情简介
        String blurb = item.getBlurb();
        if (blurb != null && !blurb.isEmpty()) {
            holder.tvRankBlurb.setText(blurb);
            holder.tvRankBlurb.setVisibility(View.VISIBLE);
        } else {
            holder.tvRankBlurb.setVisibility(View.GONE);
        }

        // 设置标题
        holder.tvTitle.setText(item.getTitle());

        // 设置热度值（格式化为人气）
        holder.tvHot.setText(formatHotValue(item));

        // 加载海报图片
        Glide.with(context)
                .load(item.getPosterUrl())
                .placeholder(R.drawable.default_film_img)
                .error(R.drawable.default_film_img)
                .into(holder.ivPoster);

        // 设置焦点背景（发光边框）
        updateCardBackground(holder, focusedPosition == pos);
        // 更新字体样式（聚焦时字体变黄）
        updateFocusStyle(holder, focusedPosition == pos);

        // 焦点监听
        holder.focusTarget.setOnFocusChangeListener((v, hasFocus) -> {
            // pos is the position when this holder was bound. Each bind replaces the listener the
            // recycled view held before, so the callback always refers to the current item.
            if (hasFocus) {
                // Only the flag is updated here; the card restyles itself directly instead of
                // through notifyItemChanged. Losing focus restyles the card but leaves
                // focusedPosition as it was, and the focus listener is only ever called with
                // hasFocus true.
                focusedPosition = pos;
                updateCardBackground(holder, true);
                updateFocusStyle(holder, true);
                if (onItemFocusListener != null) {
                    onItemFocusListener.onItemFocus(pos, item, true);
                }
            } else {
                updateCardBackground(holder, false);
                updateFocusStyle(holder, false);
            }
        });

        // 点击监听
        holder.focusTarget.setOnClickListener(v -> {
            // The listener fields are read when the event fires, so a listener set after binding
            // still receives events.
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(pos, item);
            }
        });
    }

    /**
     * 格式化人气/热度值
     * 将 hits 数值转换为人气显示格式（如：12.3万人气）
     */
    private String formatHotValue(RankItem item) {
        int hits = item.getHits();
        
        // The value is scaled by the largest unit it reaches. For example, 150000000 gives
        // "1.5亿人气", 123456 gives "12.3万人气" and 2500 gives "2.5千人气". Rounding can carry a value up
        // to the next number: 99999 gives "10.0万人气" and 9999 gives "10.0千人气". Because hits is an
        // int, the largest possible value is about 21.5亿.
        if (hits >= 100000000) {
            // 1亿以上
            return String.format("%.1f亿人气", hits / 100000000.0);
        } else if (hits >= 10000) {
            // 1万以上
            return String.format("%.1f万人气", hits / 10000.0);
        } else if (hits >= 1000) {
            // 1千以上
            return String.format("%.1f千人气", hits / 1000.0);
        } else if (hits > 0) {
            // Values from 1 to 999 are shown as whole numbers, such as "999人气". Zero and negative
            // counts reach the "0人气" fallback below.
            return hits + "人气";
        }
        
        // 没有 hits 数据时显示0人气
        return "0人气";
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    public void setOnItemFocusListener(OnItemFocusListener listener) {
        this.onItemFocusListener = listener;
    }

    /**
     * 更新卡片焦点样式：发光边框 + 缩放效果
     */
    private void updateCardBackground(ViewHolder holder, boolean focused) {
        // The glow background and the 8 versus 4 elevation are set on the inner container, while
        // the 1.05 scale animates the whole itemView over 150 ms.
        if (focused) {
            // 选中：发光边框
            holder.llCardContainer.setBackgroundResource(R.drawable.bg_glass_card_focused);
            // 缩放效果
            holder.itemView.animate().scaleX(1.05f).scaleY(1.05f).setDuration(150).start();
            // 提升Z轴（阴影效果）
            androidx.core.view.ViewCompat.setElevation(holder.llCardContainer, 8f);
        } else {
            // 未选中：普通样式
            holder.llCardContainer.setBackgroundResource(R.drawable.bg_glass_card_normal);
            // Animating back to 1.0 on every unfocused bind also resets a recycled view that was
            // still scaled from an earlier focus.
            holder.itemView.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start();
            androidx.core.view.ViewCompat.setElevation(holder.llCardContainer, 4f);
        }
    }

    /**
     * 更新焦点样式：聚焦时字体变黄，未聚焦恢复白色
     */
    private void updateFocusStyle(ViewHolder holder, boolean focused) {
        // setTextSize with a plain number uses sp, so focus enlarges the title from 17 to 19 sp
        // and the hit count from 15 to 17 sp. Both branches set every property, so no focused
        // style is left behind on a recycled holder.
        if (focused) {
            // 聚焦时：切换热度图标
            holder.ivHotIcon.setImageResource(R.drawable.channel_feed_rec_rank_icon_focus);
            // 标题变黄色放大
            holder.tvTitle.setTextColor(android.graphics.Color.parseColor("#FFE082"));
            holder.tvTitle.setTextSize(19);
            // 热度文字变黄
            holder.tvHotLabel.setTextColor(android.graphics.Color.parseColor("#FFE082"));
            holder.tvHot.setTextColor(android.graphics.Color.parseColor("#FFB74D"));
            holder.tvHot.setTextSize(17);
        } else {
            // 未聚焦时：恢复默认
            holder.ivHotIcon.setImageResource(R.drawable.channel_feed_rec_rank_icon_default);
            holder.tvTitle.setTextColor(android.graphics.Color.WHITE);
            holder.tvTitle.setTextSize(17);
            holder.tvHotLabel.setTextColor(android.graphics.Color.parseColor("#99FFFFFF"));
            holder.tvHot.setTextColor(android.graphics.Color.parseColor("#FF6B6B"));
            holder.tvHot.setTextSize(15);
        }
    }

    /**
     * The views are looked up once per holder. Each id must exist in item_rank_grid, or the field
     * stays null and binding fails with a NullPointerException.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout llCardContainer;
        ImageView ivPoster;
        ImageView ivRankBadge;
        TextView tvRankBadgeNum;
        TextView tvRankTypeLabel;
        TextView tvRankSubtitle;
        TextView tvRankYear;
        TextView tvRankScore;
        TextView tvRankBlurb;
        TextView tvTitle;
        TextView tvHotLabel;
        ImageView ivHotIcon;
        TextView tvHot;
        /**
         * The focus and click listeners are attached to this child view rather than to itemView,
         * so this view is the one that must be focusable.
         */
        View focusTarget;

        ViewHolder(View itemView) {
            super(itemView);
            llCardContainer = itemView.findViewById(R.id.ll_card_container);
            ivPoster = itemView.findViewById(R.id.iv_rank_poster);
            ivRankBadge = itemView.findViewById(R.id.iv_rank_badge);
            tvRankBadgeNum = itemView.findViewById(R.id.tv_rank_badge_num);
            tvRankTypeLabel = itemView.findViewById(R.id.tv_rank_type_label);
            tvRankSubtitle = itemView.findViewById(R.id.tv_rank_subtitle);
            tvRankYear = itemView.findViewById(R.id.tv_rank_year);
            tvRankScore = itemView.findViewById(R.id.tv_rank_score);
            tvRankBlurb = itemView.findViewById(R.id.tv_rank_blurb);
            tvTitle = itemView.findViewById(R.id.tv_rank_title);
            tvHot = itemView.findViewById(R.id.tv_rank_hot);
            ivHotIcon = itemView.findViewById(R.id.iv_rank_hot_icon);
            tvHotLabel = itemView.findViewById(R.id.tv_rank_hot_label);
            focusTarget = itemView.findViewById(R.id.v_focus_target);
        }
    }
}
