/*
 * Binds live group rows in a RecyclerView, showing the name, lock badge and VIP label. The name is
 * white when focused, green when it is the selected group, and gray otherwise. setSelectedPosition
 * rebinds the old and new rows to move the highlight. updateGroupUnlockState changes the group
 * object in the shared list and rebinds its row. A click on an unfocused row only moves focus; a
 * click on the focused row calls the listener with the bound position.
 */
package com.cyrano.tvlauncher.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrano.tvlauncher.R;
import com.cyrano.tvlauncher.utils.LiveWindowManager;
import com.cyrano.tvlauncher.utils.VectorDrawableCompat;

import java.util.List;

/**
 * 直播分组列表适配器
 */
public class LiveGroupAdapter extends RecyclerView.Adapter<LiveGroupAdapter.ViewHolder> {

    private Context context;
    private List<LiveWindowManager.LiveGroup> data;
    private OnItemClickListener listener;

    /**
     * Starts at 0, so the first group is highlighted before any selection call; a negative value
     * leaves every row unselected.
     */
    private int selectedPosition = 0; // 选中的分组位置

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public LiveGroupAdapter(Context context, List<LiveWindowManager.LiveGroup> data) {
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
            holder.tvGroupName.setTextColor(0xFFFFFFFF);
        } else if (isSelected) {
            holder.tvGroupName.setTextColor(Color.parseColor("#FF4CAF50"));
        } else {
            holder.tvGroupName.setTextColor(Color.parseColor("#CCFFFFFF"));
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_live_group, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        LiveWindowManager.LiveGroup group = data.get(position);

        holder.tvGroupName.setText(group.getName());

        // An unlocked group gets the open badge at 70% alpha and a locked group gets the closed
        // badge at full alpha; groups that are not encrypted show no badge.
        if (group.isEncrypted()) {
            holder.ivGroupLock.setVisibility(View.VISIBLE);

            if (group.isUnlocked()) {
                VectorDrawableCompat.setVectorDrawable(holder.ivGroupLock, R.drawable.ic_lock_open_badge);
                holder.ivGroupLock.setAlpha(0.7f);
            } else {
                VectorDrawableCompat.setVectorDrawable(holder.ivGroupLock, R.drawable.ic_lock_badge);
                holder.ivGroupLock.setAlpha(1.0f);
            }
        } else {
            holder.ivGroupLock.setVisibility(View.GONE);
        }

        if (group.isVipGroup()) {
            holder.tvGroupVip.setVisibility(View.VISIBLE);
            String vipText = "VIP";
            // Only levels 3 and 2 have their own labels; every other level shows plain VIP.
            switch (group.getVipLevel()) {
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
            holder.tvGroupVip.setText(vipText);
        } else {
            holder.tvGroupVip.setVisibility(View.GONE);
        }

        boolean isSelected = (selectedPosition >= 0 && position == selectedPosition);
        // Using the view's current focus keeps a focused row white when it is rebound after a
        // selection change.
        updateTextColor(holder, isSelected, holder.itemView.isFocused());
        holder.itemView.setSelected(isSelected);

        holder.itemView.setTag(R.id.tag_position, position);

        // If requestFocus fails, the row is made focusable in touch mode and requestFocusFromTouch
        // is tried, so a touch still lands focus and the next click reports the position.
        holder.itemView.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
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

        // While focused, the row is drawn as selected; on losing focus it keeps the selected look
        // only if it is the current group.
        holder.itemView.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(android.view.View v, boolean hasFocus) {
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
     * Moving from 1 to 4 rebinds rows 1 and 4; passing -1 rebinds only the previous row and leaves
     * none selected.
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
     * Positions outside the list are ignored; otherwise the group object in the list is changed
     * and its row is rebound to redraw the badge.
     */
    public void updateGroupUnlockState(int position, boolean unlocked) {
        if (position >= 0 && position < data.size()) {
            LiveWindowManager.LiveGroup group = data.get(position);
            group.setUnlocked(unlocked);
            notifyItemChanged(position);
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivGroupLock;
        TextView tvGroupName;
        TextView tvGroupVip;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            ivGroupLock = itemView.findViewById(R.id.iv_group_lock);
            tvGroupName = itemView.findViewById(R.id.tv_group_name);
            tvGroupVip = itemView.findViewById(R.id.tv_group_vip);
        }
    }
}
