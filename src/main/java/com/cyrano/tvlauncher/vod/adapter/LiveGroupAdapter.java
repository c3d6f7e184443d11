/*
 * Backs the group list shown beside the live channel list, one name per row. When the parallel
 * groupCategoryIds list maps a row to an encrypted category with vip > 0, the row also shows a VIP
 * label whose text depends on vipLevel. Three position fields, focused, linked and selected, set
 * each row's background and text colour in that order of priority. Each setter rebinds the list
 * only when the value actually changes.
 */
package com.cyrano.tvlauncher.vod.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyrano.tvlauncher.R;
import com.cyrano.tvlauncher.utils.LiveApiHelper;

import java.util.List;

/**
 * 直播分组列表适配器
 * 支持加密分组的VIP标签显示
 */
public class LiveGroupAdapter extends BaseAdapter {

    private final Context context;
    private final LayoutInflater mInflater;
    private final List<String> groupList;
    /**
     * The -1 default for each of the three positions matches no row.
     */
    private int selectedPosition = -1;  // 正在播放的分组
    private int focusedPosition = -1;   // 焦点位置
    private int linkedPosition = -1;    // 与频道列表焦点对应的分组

    // 分组 categoryId 列表（用于判断是否加密）
    private java.util.List<Integer> groupCategoryIds;

    public LiveGroupAdapter(Context context, List<String> groupList) {
        this.context = context;
        this.groupList = groupList;
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // A null group list yields an empty adapter.
        return groupList == null ? 0 : groupList.size();
    }

    @Override
    public Object getItem(int position) {
        return groupList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // The row is inflated with no parent; on recycled rows every label and background is
            // reset in each bind below.
            convertView = mInflater.inflate(R.layout.live_group_item, null);
            holder = new ViewHolder();
            holder.tvName = convertView.findViewById(R.id.tv_group_name);
            holder.tvVip = convertView.findViewById(R.id.iv_group_vip);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.tvName.setText(groupList.get(position));

        // 检查是否是加密分组并显示VIP标签
        int categoryId = 0;
        // Category ids line up with groupList by index. A row past the end of that list, or any
        // row while it is unset, keeps categoryId 0 and is still looked up with 0.
        if (groupCategoryIds != null && position < groupCategoryIds.size()) {
            categoryId = groupCategoryIds.get(position);
            LiveApiHelper.isCategoryEncrypted(categoryId);
        }

        LiveApiHelper.EncryptedCategory encryptedCategory = LiveApiHelper.getEncryptedCategoryById(categoryId);

        // The label appears only when a category is found and its vip value is positive; otherwise
        // it is hidden, clearing any label left on a recycled row.
        if (encryptedCategory != null && (encryptedCategory.vip > 0)) {
            holder.tvVip.setVisibility(View.VISIBLE);
            // 根据 vip 等级显示不同文字
            String vipText = "VIP";
            // Only vipLevel 2 and 3 get their own labels; any other level, including 1, shows
            // plain "VIP".
            switch (encryptedCategory.vipLevel) {
                case 2:
                    vipText = "高级VIP";
                    break;
                case 3:
                    vipText = "至尊VIP";
                    break;
            }
            holder.tvVip.setText(vipText);
        } else {
            holder.tvVip.setVisibility(View.GONE);
        }

        // 设置状态
        boolean isSelected = (position == selectedPosition);
        boolean isFocused = (position == focusedPosition);
        // The priority is focused, then linked, then selected, then plain. Linked and selected
        // rows look the same, and focus uses dark text on the selected background.
        boolean isLinked = (position == linkedPosition);

        // 背景
        if (isFocused) {
            // 焦点时使用选中背景
            convertView.setBackgroundResource(R.drawable.live_group_item_bg_selected);
            holder.tvName.setTextColor(0xFF1A1A1A);  // 深色文字
        } else if (isLinked) {
            // 关联项使用关联背景，白色字体
            convertView.setBackgroundResource(R.drawable.live_group_item_bg_linked);
            holder.tvName.setTextColor(0xFFFFFFFF);  // 白色文字
        } else if (isSelected) {
            // 选中项使用关联背景，白色字体
            convertView.setBackgroundResource(R.drawable.live_group_item_bg_linked);
            holder.tvName.setTextColor(0xFFFFFFFF);  // 白色文字
        } else {
            // A transparent background clears a drawable left on a recycled row.
            convertView.setBackgroundColor(0x00000000);
            holder.tvName.setTextColor(0xFFFFFFFF);  // 默认白色文字
        }

        return convertView;
    }

    /**
     * 设置焦点位置
     */
    public void setFocusedPosition(int position) {
        if (focusedPosition != position) {
            focusedPosition = position;
            notifyDataSetChanged();
        }
    }

    /**
     * 设置关联位置（频道列表焦点对应的分组）
     */
    public void setLinkedPosition(int position) {
        if (linkedPosition != position) {
            linkedPosition = position;
            notifyDataSetChanged();
        }
    }

    /**
     * 设置正在播放的分组位置
     */
    public void setSelectedPosition(int position) {
        if (selectedPosition != position) {
            selectedPosition = position;
            notifyDataSetChanged();
        }
    }

    /**
     * 设置分组 categoryId 列表
     */
    public void setGroupCategoryIds(java.util.List<Integer> groupCategoryIds) {
        // This does not call notifyDataSetChanged, so rows already bound keep their old VIP labels
        // until the next rebind.
        this.groupCategoryIds = groupCategoryIds;
    }

    static class ViewHolder {
        TextView tvName;
        TextView tvVip;
    }
}
