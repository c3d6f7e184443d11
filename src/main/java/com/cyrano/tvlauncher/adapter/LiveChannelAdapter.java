/*
 * Binds live channel rows in a RecyclerView, showing number, name, logo, lock badge, VIP and trial
 * tags, and an animated playing indicator on the selected row. Text color follows a priority of
 * focus, then selection, then normal, both at bind time and on each focus change. Callers move the
 * highlight with setSelectedPosition, which rebinds the old and new rows. updateChannelUnlockState
 * changes the channel object in the shared list and rebinds that row. A click on an unfocused row
 * only moves focus there; the item listener fires on the next click.
 */
package com.cyrano.tvlauncher.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrano.tvlauncher.R;
import com.cyrano.tvlauncher.glide.TvGlideUtils;
import com.cyrano.tvlauncher.utils.LiveApiHelper;
import com.cyrano.tvlauncher.utils.LiveWindowManager;
import com.cyrano.tvlauncher.utils.VectorDrawableCompat;

import java.util.List;

/**
 * 直播频道列表适配器
 */
public class LiveChannelAdapter extends RecyclerView.Adapter<LiveChannelAdapter.ViewHolder> {

    private Context context;
    /**
     * Kept by reference, not copied; getItemCount and binding both read this list directly.
     */
    private List<LiveWindowManager.LiveChannel> data;
    private OnItemClickListener listener;

    /**
     * Starts at 0, so the first row is highlighted before any call to setSelectedPosition; a
     * negative value means no row is selected.
     */
    private int selectedPosition = 0; // 选中的频道位置

    // 颜色常量
    private static final int COLOR_WHITE = 0xFFFFFFFF;
    private static final int COLOR_BLUE = Color.parseColor("#FF3D8AFF");
    private static final int COLOR_GRAY_NUM = Color.parseColor("#80FFFFFF");
    private static final int COLOR_GRAY_NAME = Color.parseColor("#CCFFFFFF");

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public LiveChannelAdapter(Context context, List<LiveWindowManager.LiveChannel> data) {
        this.context = context;
        this.data = data;
    }

    /**
     * 统一更新文字颜色
     *
     * @param hasFocus 是否获得焦点
     */
    private void updateTextColor(ViewHolder holder, boolean isSelected, boolean hasFocus) {
        if (hasFocus) {
            holder.tvChannelNum.setTextColor(COLOR_WHITE);
            holder.tvChannelName.setTextColor(COLOR_WHITE);
        } else if (isSelected) {
            holder.tvChannelNum.setTextColor(COLOR_BLUE);
            holder.tvChannelName.setTextColor(COLOR_BLUE);
        } else {
            holder.tvChannelNum.setTextColor(COLOR_GRAY_NUM);
            holder.tvChannelName.setTextColor(COLOR_GRAY_NAME);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_live_channel, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        LiveWindowManager.LiveChannel channel = data.get(position);

        holder.tvChannelNum.setText(channel.getNum());
        holder.tvChannelName.setText(channel.getName());

        String logoUrl = LiveApiHelper.buildLogoUrl(channel.getName(), channel.getLogo());

        // Holders are recycled, so the logo is reset to the placeholder before any load; with an
        // empty URL the placeholder stays instead of the previous row's logo.
        holder.ivChannelLogo.setVisibility(View.VISIBLE);
        holder.ivChannelLogo.setImageResource(R.drawable.ic_img_empty);

        if (!TextUtils.isEmpty(logoUrl)) {
            TvGlideUtils.loadChannelLogo(context, logoUrl, holder.ivChannelLogo);
        }

        // An unlocked category gets the open badge at 70% alpha and a locked one gets the closed
        // badge at full alpha; unencrypted categories hide the badge.
        if (channel.isCategoryEncrypted()) {
            holder.ivChannelLock.setVisibility(View.VISIBLE);

            if (channel.isCategoryUnlocked()) {
                VectorDrawableCompat.setVectorDrawable(holder.ivChannelLock, R.drawable.ic_lock_open_badge);
                holder.ivChannelLock.setAlpha(0.7f);
            } else {
                VectorDrawableCompat.setVectorDrawable(holder.ivChannelLock, R.drawable.ic_lock_badge);
                holder.ivChannelLock.setAlpha(1.0f);
            }
        } else {
            holder.ivChannelLock.setVisibility(View.GONE);
        }

        if (channel.isVipChannel()) {
            holder.tvChannelVip.setVisibility(View.VISIBLE);
            String vipText = "VIP";
            // Levels 3 and 2 have their own labels; any other level shows plain VIP.
            switch (channel.getVipLevel()) {
                case 3:
                    vipText = "至尊VIP";
                    break;
                case 2:
                    vipText = "高级VIP";
                    break;
                default:
                    vipText = "VIP";
                    break;
            }
            holder.tvChannelVip.setText(vipText);
        } else {
            holder.tvChannelVip.setVisibility(View.GONE);
        }

        // The trial tag needs both flags, so a non-VIP channel with trial enabled shows no tag.
        if (channel.isVipChannel() && channel.isTrialEnabled()) {
            holder.tvChannelTrial.setVisibility(View.VISIBLE);
        } else {
            holder.tvChannelTrial.setVisibility(View.GONE);
        }

        // With selectedPosition 3, only the row bound at position 3 counts as selected; a negative
        // value leaves every row unselected.
        boolean isSelected = (selectedPosition >= 0 && position == selectedPosition);

        // Reading isFocused keeps a focused row white when it is rebound, for example after
        // setSelectedPosition.
        updateTextColor(holder, isSelected, holder.itemView.isFocused());

        holder.itemView.setSelected(isSelected);

        // 设置播放动画图标
        if (isSelected) {
            holder.ivPlayingAnim.setVisibility(View.VISIBLE);
            holder.ivPlayingAnim.setImageResource(R.drawable.anim_playing_indicator_new);
            Drawable drawable = holder.ivPlayingAnim.getDrawable();
            if (drawable instanceof AnimationDrawable) {
                // The start is posted to the view's queue, so it runs after binding returns rather
                // than inside it.
                holder.ivPlayingAnim.post(new Runnable() {
                    @Override
                    public void run() {
                        if (drawable instanceof AnimationDrawable) {
                            ((AnimationDrawable) drawable).start();
                        }
                    }
                });
            }
        } else {
            // A recycled holder may still carry a running animation from a previously selected
            // row, so it is stopped before hiding.
            Drawable drawable = holder.ivPlayingAnim.getDrawable();
            if (drawable instanceof AnimationDrawable) {
                ((AnimationDrawable) drawable).stop();
            }
            holder.ivPlayingAnim.setVisibility(View.GONE);
        }

        holder.itemView.setTag(R.id.tag_position, position);

        holder.itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                int pos = (int) v.getTag(R.id.tag_position);
                boolean isSelected = (selectedPosition >= 0 && pos == selectedPosition);
                updateTextColor(holder, isSelected, hasFocus);
            }
        });

        // If requestFocus fails, the view is made focusable, including in touch mode, and
        // requestFocusFromTouch is tried so a touch still lands focus. A click on the focused row
        // reports the position captured at bind time.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!v.hasFocus()) {
                    if (!v.requestFocus()) {
                        v.setFocusable(true);
                        v.setFocusableInTouchMode(true);
                        v.requestFocusFromTouch();
                    }
                } else {
                    if (listener != null) {
                        listener.onItemClick(position);
                    }
                }
            }
        });

        // While focused, the row is drawn as selected; when focus leaves, the selected state falls
        // back to whether this row is the current channel, so the highlight stays on the playing
        // row.
        holder.itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                boolean isSelected = (selectedPosition >= 0 && position == selectedPosition);
                updateTextColor(holder, isSelected, hasFocus);
                if (hasFocus) {
                    v.setSelected(true);
                } else {
                    v.setSelected(isSelected);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Rebinds the old and new rows so color and playing indicator move. For example, going from 2
     * to 5 rebinds rows 2 and 5, and passing -1 rebinds only row 2.
     */
    public void setSelectedPosition(int position) {
        int oldPosition = selectedPosition;
        selectedPosition = position;
        if (oldPosition >= 0) {
            notifyItemChanged(oldPosition);
        }
        if (position >= 0) {
            notifyItemChanged(position);
        }
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Positions outside the list are ignored; otherwise the channel object itself is changed, so
     * any holder of the same list sees the new state.
     */
    public void updateChannelUnlockState(int position, boolean unlocked) {
        if (position >= 0 && position < data.size()) {
            LiveWindowManager.LiveChannel channel = data.get(position);
            channel.setCategoryUnlocked(unlocked);
            notifyItemChanged(position);
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Looks up the row's views once, so binding does not search the layout each time.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivChannelLock;
        ImageView ivChannelLogo;
        TextView tvChannelNum;
        TextView tvChannelName;
        TextView tvChannelTrial;
        TextView tvChannelVip;
        ImageView ivPlayingAnim; // 播放动画图标

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            ivChannelLock = itemView.findViewById(R.id.iv_channel_lock);
            ivChannelLogo = itemView.findViewById(R.id.iv_channel_logo);
            tvChannelNum = itemView.findViewById(R.id.tv_channel_num);
            tvChannelName = itemView.findViewById(R.id.tv_channel_name);
            tvChannelTrial = itemView.findViewById(R.id.tv_channel_trial);
            tvChannelVip = itemView.findViewById(R.id.tv_channel_vip);
            ivPlayingAnim = itemView.findViewById(R.id.iv_playing_anim);
        }
    }
}
