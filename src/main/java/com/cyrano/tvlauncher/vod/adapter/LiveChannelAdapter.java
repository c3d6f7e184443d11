/*
 * Backs a TV live channel list that mixes two row kinds: ordinary channel rows and a password
 * entry row, chosen per item by VideoInfo.isPasswordItem. Channel rows show a padded number, the
 * name, programme text taken from a cache or fetched asynchronously, a logo, VIP and trial labels,
 * and a focused or playing look. That look comes from focusedPosition and selectedPosition, whose
 * setters rebind the list through notifyDataSetChanged. The password row's EditText moves focus
 * sideways on left and right D-pad keys and leaves up and down to the list. It passes a trimmed,
 * non-empty password to the registered listener on Enter or on an editor action.
 */
package com.cyrano.tvlauncher.vod.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrano.tvlauncher.R;
import com.cyrano.tvlauncher.glide.TvGlideUtils;
import com.cyrano.tvlauncher.utils.EpgHelper;
import com.cyrano.tvlauncher.utils.LiveApiHelper;
import com.cyrano.tvlauncher.vod.domain.VideoInfo;

import java.util.List;

/**
 * 直播频道列表适配器
 * 包含密码输入项
 */
public class LiveChannelAdapter extends BaseAdapter {

    private final Context context;
    private final LayoutInflater mInflater;
    private final List<VideoInfo> channelList;
    /**
     * Position of the playing channel; -1 matches no row, so nothing shows the playing indicator.
     */
    private int selectedPosition = -1;
    /**
     * Position of the row with the focused look; -1 matches no row.
     */
    private int focusedPosition = -1;
    /**
     * May stay null, in which case password submissions are dropped.
     */
    private OnPasswordSubmitListener passwordSubmitListener;

    /**
     * 密码输入提交监听器
     */
    public interface OnPasswordSubmitListener {
        void onPasswordSubmit(String password);
    }

    /**
     * These values must stay below getViewTypeCount() so the list recycles password rows only into
     * password rows and channel rows only into channel rows.
     */
    private static final int TYPE_CHANNEL = 0;
    private static final int TYPE_PASSWORD = 1;

    public LiveChannelAdapter(Context context, List<VideoInfo> channelList) {
        this.context = context;
        this.channelList = channelList;
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getViewTypeCount() {
        // Two types keep a recycled convertView's tag the same holder class the getView branches
        // cast it to.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Unlike getCount, this assumes channelList is non-null and the position is in range.
        VideoInfo info = channelList.get(position);
        return info.isPasswordItem ? TYPE_PASSWORD : TYPE_CHANNEL;
    }

    @Override
    public int getCount() {
        return channelList == null ? 0 : channelList.size();
    }

    @Override
    public Object getItem(int position) {
        return channelList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids change when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        VideoInfo info = channelList.get(position);

        if (info.isPasswordItem) {
            return getPasswordView(convertView, position);
        } else {
            return getChannelView(position, convertView);
        }
    }

    /**
     * 获取密码输入项视图
     */
    private View getPasswordView(View convertView, int position) {
        PasswordViewHolder holder;
        if (convertView == null) {
            // The key and editor listeners are attached only when the row is first inflated;
            // recycled password rows keep the ones they already have.
            convertView = mInflater.inflate(R.layout.live_channel_password_item, null);
            holder = new PasswordViewHolder();
            holder.etPassword = convertView.findViewById(R.id.et_channel_password);
            convertView.setTag(holder);

            // 设置密码输入监听
            setupPasswordInput(holder.etPassword);
        } else {
            holder = (PasswordViewHolder) convertView.getTag();
        }

        return convertView;
    }

    /**
     * 获取频道项视图
     */
    private View getChannelView(int position, View convertView) {
        ChannelViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.live_channel_item, null);
            holder = new ChannelViewHolder();
            holder.tvNum = convertView.findViewById(R.id.tv_channel_num);
            holder.ivLogo = convertView.findViewById(R.id.iv_channel_logo);
            holder.tvName = convertView.findViewById(R.id.tv_channel_name);
            holder.tvEpg = convertView.findViewById(R.id.tv_channel_epg);
            holder.tvTrial = convertView.findViewById(R.id.tv_channel_trial);
            holder.tvVipTag = convertView.findViewById(R.id.tv_vip_tag);
            holder.ivPlayingAnim = convertView.findViewById(R.id.iv_playing_anim);
            convertView.setTag(holder);
        } else {
            holder = (ChannelViewHolder) convertView.getTag();
        }

        VideoInfo info = channelList.get(position);
        // Numbers are 1-based and zero-padded to three digits: position 0 gives "001" and position
        // 41 gives "042"; past 999 the text just grows wider.
        holder.tvNum.setText(String.format("%03d", position + 1));
        holder.tvName.setText(info.title);
        // 设置 tag，用于异步回调时验证
        holder.tvEpg.setTag(info.title);

        // 显示节目单信息（优先显示缓存）
        String epgText = EpgHelper.getCachedCurrentProgram(info.title);
        // A cached programme is shown at once; otherwise the text stays hidden until the
        // asynchronous query below returns a result.
        if (!TextUtils.isEmpty(epgText)) {
            // 有缓存直接显示
            holder.tvEpg.setVisibility(View.VISIBLE);
            holder.tvEpg.setText(epgText);
        } else {
            // 没有缓存，隐藏并触发异步查询
            holder.tvEpg.setVisibility(View.GONE);

            // 异步查询，完成后检查 tag 是否匹配
            if (!TextUtils.isEmpty(info.title)) {
                final String channelName = info.title;
                final ChannelViewHolder epgHolder = holder;
                // A recycled holder may show another channel by the time the callback runs, so the
                // result is applied only if the tag still equals channelName. An empty result
                // leaves the text hidden.
                EpgHelper.queryEpg(channelName, new EpgHelper.EpgCallback() {
                    @Override
                    public void onSuccess(EpgHelper.EpgData epgData) {
                        // 验证 ViewHolder 是否还在显示同一个频道
                        if (channelName.equals(epgHolder.tvEpg.getTag())) {
                            String epgText = epgData.getCurrentProgram();
                            if (!TextUtils.isEmpty(epgText)) {
                                epgHolder.tvEpg.setVisibility(View.VISIBLE);
                                epgHolder.tvEpg.setText(epgText);
                            }
                        }
                    }

                    // On failure the programme line simply stays hidden.
                    @Override
                    public void onError(String error) {
                        // 静默处理
                    }
                });
            }
        }

        // 使用 LiveApiHelper 构建 logo URL
        String logoUrl = LiveApiHelper.buildLogoUrl(info.title, info.logo);

        holder.ivLogo.setVisibility(View.VISIBLE);
        // The placeholder is set before loading so a recycled row never keeps the previous
        // channel's logo, including when logoUrl is empty and nothing is loaded.
        holder.ivLogo.setImageResource(R.drawable.ic_img_empty); // 先显示空图片占位

        if (!TextUtils.isEmpty(logoUrl)) {
            // 加载logo
            TvGlideUtils.loadChannelLogo(context, logoUrl, holder.ivLogo);
        }

        // VIP 相关显示
        if (info.isVipChannel()) {
            // 显示 VIP 等级标签
            holder.tvVipTag.setVisibility(View.VISIBLE);
            // The trial label is only ever shown on VIP channels.
            holder.tvVipTag.setText(info.getVipLabel());

            // 是否显示试看标签
            if (info.canTrial()) {
                holder.tvTrial.setVisibility(View.VISIBLE);
            } else {
                holder.tvTrial.setVisibility(View.GONE);
            }
        } else {
            // Both labels are reset explicitly because the row may be recycled from a VIP channel.
            holder.tvVipTag.setVisibility(View.GONE);
            holder.tvTrial.setVisibility(View.GONE);
        }

        // 设置状态
        boolean isSelected = (position == selectedPosition);
        // A row can be both focused and playing. Focus wins for background and text colour, while
        // the playing indicator depends only on selection.
        boolean isFocused = (position == focusedPosition);

        // 背景
        if (isFocused) {
            // 焦点时使用 selector 背景
            convertView.setBackgroundResource(R.drawable.live_channel_item_bg_focus);
        } else {
            // A transparent background clears the focus drawable left on a recycled row.
            convertView.setBackgroundColor(0x00000000);
        }

        // The text views' selected state follows focus, so selected-state styling from the layout
        // applies only to the focused row.
        holder.tvName.setSelected(isFocused);
        holder.tvEpg.setSelected(isFocused);

        // 颜色
        if (isFocused) {
            holder.tvNum.setTextColor(context.getResources().getColor(R.color.white));
            holder.tvName.setTextColor(context.getResources().getColor(R.color.white));
        } else if (isSelected) {
            // A blue number and name mark the playing channel when it is not focused.
            holder.tvNum.setTextColor(0xFF3D8BFF);
            holder.tvName.setTextColor(0xFF3D8BFF);
        } else {
            // On plain rows the number is drawn in semi-transparent white and the name in full
            // white.
            holder.tvNum.setTextColor(0x99FFFFFF);
            holder.tvName.setTextColor(context.getResources().getColor(R.color.white));
        }

        // 正在播放动画
        if (isSelected) {
            holder.ivPlayingAnim.setVisibility(View.VISIBLE);

            // The animation resource is set only when the view does not already hold an
            // AnimationDrawable, so rebinding the playing row does not replace a running
            // animation.
            if (!(holder.ivPlayingAnim.getDrawable() instanceof android.graphics.drawable.AnimationDrawable)) {
                holder.ivPlayingAnim.setImageResource(R.drawable.anim_playing_indicator_new);
            }

            android.graphics.drawable.Drawable drawable = holder.ivPlayingAnim.getDrawable();
            if (drawable instanceof android.graphics.drawable.AnimationDrawable) {
                final android.graphics.drawable.AnimationDrawable animDrawable =
                    (android.graphics.drawable.AnimationDrawable) drawable;
                if (!animDrawable.isRunning()) {
                    // start() is posted to run after the current bind instead of being called
                    // directly, and only when the animation is not already running.
                    holder.ivPlayingAnim.post(new Runnable() {
                        @Override
                        public void run() {
                            animDrawable.start();
                        }
                    });
                }
            }
        } else {
            android.graphics.drawable.Drawable drawable = holder.ivPlayingAnim.getDrawable();
            if (drawable instanceof android.graphics.drawable.AnimationDrawable) {
                android.graphics.drawable.AnimationDrawable animDrawable =
                    (android.graphics.drawable.AnimationDrawable) drawable;
                // Stopping the animation when the row is no longer playing keeps recycled rows
                // from animating while hidden.
                animDrawable.stop();
            }
            holder.ivPlayingAnim.setVisibility(View.GONE);
        }

        return convertView;
    }

    public void setFocusedPosition(int position) {
        // A rebind happens only on a real change; passing -1 clears the focused look.
        if (focusedPosition != position) {
            focusedPosition = position;
            notifyDataSetChanged();
        }
    }

    public void setSelectedPosition(int position) {
        // A rebind happens only on a real change; passing -1 removes the playing indicator from
        // every row.
        if (selectedPosition != position) {
            selectedPosition = position;
            notifyDataSetChanged();
        }
    }

    /**
     * 设置密码提交监听器
     */
    public void setOnPasswordSubmitListener(OnPasswordSubmitListener listener) {
        // Passing null turns submission off.
        this.passwordSubmitListener = listener;
    }

    /**
     * 设置密码输入处理
     * 上下方向键不由EditText处理，而是交给ListView来处理列表滑动
     */
    private void setupPasswordInput(EditText etPassword) {
        // 监听按键事件，只拦截左右方向键的行内焦点切换
        // 上下方向键不做处理，让ListView根据默认的焦点系统处理列表滑动
        etPassword.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // Enter is consumed on key press so that only the release below submits.
                if (keyCode == KeyEvent.KEYCODE_ENTER) return true;
                // Held-down repeats of any key other than Enter are not handled here, so the
                // EditText's default handling gets them.
                if (event.getRepeatCount() > 0) return false;
                // Keys are handled only while the EditText itself has focus.
                if (!etPassword.hasFocus()) return false;

                int direction = -1;
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        direction = View.FOCUS_LEFT;
                        break;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        direction = View.FOCUS_RIGHT;
                        break;
                }

                // 仅处理左右方向键，将焦点移到相邻控件
                if (direction != -1) {
                    // The search starts from the window's root view, so the next focus target can
                    // lie outside the list entirely.
                    ViewGroup root = (ViewGroup) etPassword.getRootView();
                    View next = FocusFinder.getInstance().findNextFocus(root, etPassword, direction);
                    if (next != null) {
                        next.requestFocus();
                        // The key is consumed only if a target was found; otherwise it falls
                        // through and the EditText handles it by default.
                        return true;
                    }
                }
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    // Whitespace-only input trims to empty and is not submitted.
                    String password = etPassword.getText().toString().trim();
                    if (!password.isEmpty() && passwordSubmitListener != null) {
                        passwordSubmitListener.onPasswordSubmit(password);
                    }
                    // The Enter release is consumed even when nothing was submitted.
                    return true;
                }
            }
            return false;
        });

        // 监听确认按钮
        etPassword.setOnEditorActionListener((v, actionId, event) -> {
            // Every editor action, whatever its actionId, submits the trimmed text under the same
            // non-empty and listener checks as Enter.
            String password = etPassword.getText().toString().trim();
            if (!password.isEmpty() && passwordSubmitListener != null) {
                passwordSubmitListener.onPasswordSubmit(password);
            }
            return true;
        });
    }

    /**
     * 频道项 ViewHolder
     */
    static class ChannelViewHolder {
        TextView tvNum;
        ImageView ivLogo;
        TextView tvName;
        TextView tvEpg;
        TextView tvTrial;
        TextView tvVipTag;
        ImageView ivPlayingAnim;
    }

    /**
     * 密码项 ViewHolder
     */
    static class PasswordViewHolder {
        /**
         * The password row's only bound view. It is looked up once at inflation and kept in the
         * row's tag.
         */
        EditText etPassword;
    }
}
