/*
 * Shows the list of ranking categories and tracks two separate states. selectedPosition is the
 * category whose ranking is shown, and focusedPosition is the row that has D-pad focus. Binding
 * styles each row by priority: focused first, then selected, then plain. A focus change updates
 * focusedPosition at once, then a posted runnable refreshes the old and new rows and selects the
 * newly focused row. selectCategory moves the selection, refreshes both rows and informs the
 * listener, and clicks also go through selectCategory.
 */
package com.cyrano.tvlauncher.vod;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrano.tvlauncher.R;
import com.cyrano.tvlauncher.vod.domain.RankCategoryInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 排行榜分类适配器
 */
public class RankCategoryAdapter extends RecyclerView.Adapter<RankCategoryAdapter.ViewHolder> {

    private Context context;
    private List<RankCategoryInfo> dataList;
    private OnCategorySelectListener listener;
    
    // 当前选中的位置
    private int selectedPosition = 0;
    
    // 焦点位置
    private int focusedPosition = -1;

    public interface OnCategorySelectListener {
        void onCategorySelect(int position, RankCategoryInfo category);
    }

    public RankCategoryAdapter(Context context) {
        this.context = context;
        this.dataList = new ArrayList<>();
    }

    public void setData(List<RankCategoryInfo> data) {
        dataList.clear();
        focusedPosition = -1;
        if (data != null) {
            dataList.addAll(data);
        }
        notifyDataSetChanged();
    }
    
    public RankCategoryInfo getItem(int position) {
        if (position >= 0 && position < dataList.size()) {
            return dataList.get(position);
        }
        return null;
    }

    /**
     * Out-of-range positions are ignored. Unlike selectCategory, this does not call the listener
     * and refreshes the rows even when the position is unchanged.
     */
    public void setSelectedPosition(int position) {
        if (position >= 0 && position < dataList.size()) {
            int oldPosition = selectedPosition;
            selectedPosition = position;
            if (oldPosition >= 0) {
                notifyItemChanged(oldPosition);
            }
            notifyItemChanged(selectedPosition);
        }
    }
    
    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setOnCategorySelectListener(OnCategorySelectListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_rank_category, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        RankCategoryInfo item = dataList.get(position);
        if (item == null) return;

        final int pos = position;

        // 设置分类名称
        holder.tvName.setText(item.getType_name());

        // 获取当前状态
        boolean hasFocus = (focusedPosition == pos);
        boolean isSelected = (selectedPosition == pos);

        // 根据状态设置样式
        if (hasFocus) {
            // 获得焦点：白色指示条，白色加粗文字
            holder.vIndicator.setVisibility(View.VISIBLE);
            // The indicator width is set on every bind: 5 dp when focused, 4 dp when only
            // selected. The plain branch just hides the indicator, so its width is set again
            // before it is next shown.
            android.view.ViewGroup.LayoutParams indicatorParams = holder.vIndicator.getLayoutParams();
            indicatorParams.width = dpToPx(5);
            holder.vIndicator.setLayoutParams(indicatorParams);
            holder.vIndicator.setBackgroundColor(0xFFFFFFFF);
            holder.llContainer.setBackgroundResource(R.drawable.rank_category_selected_bg);
            holder.tvName.setTextColor(0xFFFFFFFF);
            holder.tvName.setTypeface(holder.tvName.getTypeface(), Typeface.BOLD);
        } else if (isSelected) {
            // 选中但未获焦：琥珀色指示条
            holder.vIndicator.setVisibility(View.VISIBLE);
            android.view.ViewGroup.LayoutParams indicatorParams = holder.vIndicator.getLayoutParams();
            indicatorParams.width = dpToPx(4);
            holder.vIndicator.setLayoutParams(indicatorParams);
            holder.vIndicator.setBackgroundColor(0xFFFFC107);
            holder.llContainer.setBackgroundResource(R.drawable.rank_category_selected_dim_bg);
            holder.tvName.setTextColor(0xFFFFFFFF);
            holder.tvName.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        } else {
            // 未聚焦未选中：隐藏指示条
            holder.vIndicator.setVisibility(View.GONE);
            holder.llContainer.setBackgroundColor(0xFF1A2A3F);
            holder.tvName.setTextColor(0x80FFFFFF);
            holder.tvName.setTypeface(Typeface.DEFAULT);
        }

        // 点击监听
        holder.itemView.setOnClickListener(v -> selectCategory(pos));

        // 焦点监听，使用 post 延迟刷新
        holder.itemView.setOnFocusChangeListener((v, hasFocusChanged) -> {
            // The old focus is captured before it changes so the posted runnable can still refresh
            // the row that lost focus.
            final int oldFocus = focusedPosition;
            if (hasFocusChanged) {
                focusedPosition = pos;
            } else if (focusedPosition == pos) {
                focusedPosition = -1;
            }
            
            // 延迟刷新旧焦点项和新焦点项
            v.post(() -> {
                // The bounds checks run at post time, because setData may have shrunk the list
                // since the focus event.
                if (oldFocus >= 0 && oldFocus != focusedPosition && oldFocus < dataList.size()) {
                    notifyItemChanged(oldFocus);
                }
                if (focusedPosition >= 0 && focusedPosition != oldFocus && focusedPosition < dataList.size()) {
                    notifyItemChanged(focusedPosition);
                }
                // 如果获得焦点，自动选中该项
                if (hasFocusChanged && focusedPosition == pos && pos < dataList.size()) {
                    selectCategory(pos);
                }
            });
        });
    }

    /**
     * 选中指定位置的分类
     */
    private void selectCategory(int position) {
        // Reselecting the current row returns early, so refocusing it neither rebinds rows nor
        // fires the listener again.
        if (position == selectedPosition) return;
        
        int oldPosition = selectedPosition;
        selectedPosition = position;
        
        // 刷新旧项和新项
        if (oldPosition >= 0) {
            notifyItemChanged(oldPosition);
        }
        notifyItemChanged(selectedPosition);
        
        // 回调
        if (listener != null) {
            // The position must be inside dataList here; get throws for an index out of range.
            listener.onCategorySelect(position, dataList.get(position));
        }
    }

    /**
     * dp 转 px
     */
    private int dpToPx(int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds to the nearest pixel. At density 1.5, 5 dp gives 8
        // px (7.5 + 0.5) and 4 dp gives 6 px.
        return (int) (dp * density + 0.5f);
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout llContainer;
        View vIndicator;
        TextView tvName;

        ViewHolder(View itemView) {
            super(itemView);
            llContainer = itemView.findViewById(R.id.ll_category_container);
            vIndicator = itemView.findViewById(R.id.v_indicator);
            tvName = itemView.findViewById(R.id.tv_category_name);
        }
    }
}
