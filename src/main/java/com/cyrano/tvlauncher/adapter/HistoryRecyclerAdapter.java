/*
 * Shows a list of watch-history albums as focusable TV cells, each with a poster, title, episode
 * tag, resume position and a delete overlay. The adapter owns dataList, which setData, addData,
 * setDataWithAnimation, clearDatas and remove change, each followed by the matching notify call.
 * onBindViewHolder stores each row's index in its holder with bindPosition. The holder's click,
 * long-click and focus listeners later read that index and dataList to pass the Album to
 * caller-set listeners. Focus scales the cell and resets other visible cells, and isDeleteMode
 * routes clicks to the delete listener instead of the item listener.
 */
package com.cyrano.tvlauncher.adapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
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

import com.cyrano.tvlauncher.R;
import com.cyrano.tvlauncher.glide.TvGlideUtils;
import com.cyrano.tvlauncher.vod.db.Album;

import java.util.ArrayList;
import java.util.List;

/**
 * Every listener is optional and checked for null before each call, so the setters can be called
 * in any order or not at all.
 */
public class HistoryRecyclerAdapter extends RecyclerView.Adapter<HistoryRecyclerAdapter.ViewHolder> {
    private static final float SCALE_NORMAL = 1.0f;
    /**
     * A focused cell grows to 108% of its normal size, and both focus animations run for 240 ms.
     */
    private static final float SCALE_FOCUS = 1.08f;
    private static final int ANIMATION_DURATION = 240;

    /**
     * Used both to inflate cells and as the context handed to TvGlideUtils.
     */
    private Context context;
    /**
     * Owned by the adapter: callers' lists are copied in with addAll, never kept as references.
     */
    private List<Album> dataList;
    /**
     * Read on every bind and at click time, so a change only takes effect once rows are rebound,
     * which setDeleteMode forces.
     */
    private boolean isDeleteMode = false;
    private OnItemClickListener itemClickListener;
    private OnDeleteListener deleteListener;
    private OnLongClickListener longClickListener;
    private OnItemFocusListener focusListener;

    public interface OnItemClickListener {
        void onItemClick(int position, Album album);
    }

    public interface OnDeleteListener {
        void onDelete(int position, Album album);
    }

    public interface OnLongClickListener {
        boolean onLongClick(int position, Album album);
    }

    public interface OnItemFocusListener {
        void onItemFocus(int position, Album album, boolean hasFocus);
    }

    public HistoryRecyclerAdapter(Context context) {
        this.context = context;
        this.dataList = new ArrayList<>();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setOnDeleteListener(OnDeleteListener listener) {
        this.deleteListener = listener;
    }

    public void setOnLongClickListener(OnLongClickListener listener) {
        this.longClickListener = listener;
    }

    public void setOnItemFocusListener(OnItemFocusListener listener) {
        this.focusListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.history_item_ios, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder viewHolder, final int position) {
        final Album data = dataList.get(position);
        // A null entry is not bound at all, so its holder's stored index is not updated.
        if (data == null) {
            return;
        }
        // Stored first so that the holder's listeners, which run later, act on this row's index.
        viewHolder.bindPosition(position);

        String sUrl = data.getAlbumPic();
        TvGlideUtils.clear(context, viewHolder.poster);
        // A null, empty or literal "null" URL falls back to the bundled placeholder drawable
        // instead of a network load.
        if (sUrl == null || sUrl.isEmpty() || "null".equals(sUrl)) {
            viewHolder.poster.setImageResource(R.drawable.hao260x366);
        } else {
            TvGlideUtils.load(context, sUrl, viewHolder.poster);
        }

        viewHolder.videoName.setText(data.getAlbumTitle());

        int playIndex = data.getPlayIndex();
        String episodeTitle = data.getEpisodeTitle();
        String albumType = data.getAlbumType();
        boolean isMovie = "MOVIE".equals(albumType);
        boolean isTvShow = "TVSHOW".equals(albumType);

        // A negative playIndex hides the episode tag. Otherwise the episode title wins, cut to 10
        // characters plus an ellipsis. Failing that, MOVIE gets a fixed label and other types get
        // a label counted from one, so playIndex 2 shows 3, with TVSHOW using its own suffix.
        if (playIndex >= 0) {
            String displayText;
            if (episodeTitle != null && !episodeTitle.isEmpty()) {
                displayText = episodeTitle.length() > 10 ? episodeTitle.substring(0, 10) + "..." : episodeTitle;
            } else if (isMovie) {
                displayText = "正片";
            } else if (isTvShow) {
                displayText = "第" + (playIndex + 1) + "期";
            } else {
                displayText = "第" + (playIndex + 1) + "集";
            }
            viewHolder.episodeTag.setText(displayText);
            viewHolder.episodeTag.setVisibility(View.VISIBLE);
        } else {
            viewHolder.episodeTag.setVisibility(View.GONE);
        }

        int collectionTime = data.getCollectionTime();
        // collectionTime is taken as milliseconds, so 3725000 becomes 3725 seconds, which
        // formatTime shows as 01:02:05.
        if (collectionTime > 0) {
            int positionSeconds = collectionTime / 1000;
            viewHolder.watchProgress.setText("观看至 " + formatTime(positionSeconds));
            viewHolder.watchProgress.setVisibility(View.VISIBLE);

            // 所有状态都显示"续播"
            viewHolder.statusTag.setText("续播");
            viewHolder.statusTag.setVisibility(View.VISIBLE);
        } else {
            viewHolder.watchProgress.setVisibility(View.GONE);
            viewHolder.statusTag.setText("续播");
            // With no saved position, the resume tag still shows when an episode index exists.
            viewHolder.statusTag.setVisibility(playIndex >= 0 ? View.VISIBLE : View.GONE);
        }

        // Delete mode hides both tags and shows the delete overlay, but leaves the watch progress
        // line as bound above. The checked icon is hidden in both modes.
        if (isDeleteMode) {
            viewHolder.deleteBtnContainer.setVisibility(View.VISIBLE);
            viewHolder.statusTag.setVisibility(View.GONE);
            viewHolder.episodeTag.setVisibility(View.GONE);
            viewHolder.checked.setVisibility(View.GONE);
        } else {
            viewHolder.deleteBtnContainer.setVisibility(View.GONE);
            viewHolder.checked.setVisibility(View.GONE);
        }
    }

    public void setDeleteMode(boolean deleteMode) {
        this.isDeleteMode = deleteMode;
        // A full rebind so every visible cell gains or drops the delete overlay.
        notifyDataSetChanged();
    }

    public boolean isDeleteMode() {
        return isDeleteMode;
    }

    public void addData(List<Album> datas) {
        // Appends after the current end. Null or empty input returns without any notification.
        if (datas == null || datas.isEmpty()) {
            return;
        }
        int startPosition = dataList.size();
        dataList.addAll(datas);
        notifyItemRangeInserted(startPosition, datas.size());
    }

    public void clearDatas() {
        dataList.clear();
        notifyDataSetChanged();
    }

    public void remove(int pos) {
        // Out-of-range indices are ignored. Later rows shift down by one, so they are rebound to
        // refresh each holder's stored index. For example, removing 2 of 6 leaves 5 rows and
        // rebinds rows 2 to 4.
        if (pos < 0 || pos >= dataList.size()) {
            return;
        }
        dataList.remove(pos);
        notifyItemRemoved(pos);
        notifyItemRangeChanged(pos, dataList.size() - pos);
    }

    public Album getItem(int position) {
        // Returns null for an out-of-range index instead of throwing.
        if (position < 0 || position >= dataList.size()) {
            return null;
        }
        return dataList.get(position);
    }

    public void setData(List<Album> datas) {
        // Replaces the contents, and null input leaves the list empty.
        dataList.clear();
        if (datas != null) {
            dataList.addAll(datas);
        }
        notifyDataSetChanged();
    }

    public void setDataWithAnimation(List<Album> newDatas) {
        // The old contents are copied before dataList is replaced. That lets DiffUtil compare the
        // two lists and dispatch moves, inserts and removals instead of a full reset.
        final List<Album> oldList = new ArrayList<>(dataList);
        dataList.clear();
        if (newDatas != null) {
            dataList.addAll(newDatas);
        }

        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return oldList.size();
            }

            @Override
            public int getNewListSize() {
                return dataList.size();
            }

            @Override
            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                Album oldItem = oldList.get(oldItemPosition);
                Album newItem = dataList.get(newItemPosition);
                if (oldItem == null || newItem == null) return false;
                String oldId = oldItem.getAlbumId();
                String newId = newItem.getAlbumId();
                String oldType = oldItem.getAlbumType();
                String newType = newItem.getAlbumType();
                return equalsSafe(oldId, newId) && equalsSafe(oldType, newType);
            }

            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                Album oldItem = oldList.get(oldItemPosition);
                Album newItem = dataList.get(newItemPosition);
                if (oldItem == null || newItem == null) return false;
                long oldProgress = oldItem.getCollectionTime();
                long newProgress = newItem.getCollectionTime();
                String oldTitle = oldItem.getAlbumTitle();
                String newTitle = newItem.getAlbumTitle();
                String oldPic = oldItem.getAlbumPic();
                String newPic = newItem.getAlbumPic();
                String oldState = oldItem.getAlbumState();
                String newState = newItem.getAlbumState();
                return oldProgress == newProgress &&
                        equalsSafe(oldTitle, newTitle) &&
                        equalsSafe(oldPic, newPic) &&
                        equalsSafe(oldState, newState);
            }
        });
        diffResult.dispatchUpdatesTo(this);
        // Holders keep their own index from bindPosition, and the diff leaves rows that only moved
        // unbound; a payload rebinds every row in place, without the change animation.
        notifyItemRangeChanged(0, dataList.size(), "position");
    }

    private static boolean equalsSafe(String a, String b) {
        // String equality that accepts null: two nulls are equal, and null against non-null is
        // not.
        return (a == null && b == null) || (a != null && a.equals(b));
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    /**
     * Scales the cell about its center up to SCALE_FOCUS while alpha rises from 0.95 to 1. The
     * hardware layer is set only for the animation's length and is dropped in onAnimationEnd.
     */
    private void animateFocusIn(View itemView) {
        if (itemView == null) {
            return;
        }
        itemView.setPivotX(itemView.getWidth() / 2f);
        itemView.setPivotY(itemView.getHeight() / 2f);
        itemView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        ObjectAnimator scaleX = ObjectAnimator.ofFloat(itemView, "scaleX", SCALE_NORMAL, SCALE_FOCUS);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(itemView, "scaleY", SCALE_NORMAL, SCALE_FOCUS);
        ObjectAnimator alpha = ObjectAnimator.ofFloat(itemView, "alpha", 0.95f, 1.0f);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(scaleX, scaleY, alpha);
        animatorSet.setDuration(ANIMATION_DURATION);
        animatorSet.setInterpolator(new DecelerateInterpolator(1.5f));

        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                itemView.setLayerType(View.LAYER_TYPE_NONE, null);
            }
        });

        animatorSet.start();
    }

    /**
     * Mirrors animateFocusIn, shrinking back to normal size. It ends at alpha 0.95, so a cell that
     * has lost focus stays slightly faded.
     */
    private void animateFocusOut(View itemView) {
        if (itemView == null) {
            return;
        }
        itemView.setPivotX(itemView.getWidth() / 2f);
        itemView.setPivotY(itemView.getHeight() / 2f);
        itemView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        ObjectAnimator scaleX = ObjectAnimator.ofFloat(itemView, "scaleX", SCALE_FOCUS, SCALE_NORMAL);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(itemView, "scaleY", SCALE_FOCUS, SCALE_NORMAL);
        ObjectAnimator alpha = ObjectAnimator.ofFloat(itemView, "alpha", 1.0f, 0.95f);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(scaleX, scaleY, alpha);
        animatorSet.setDuration(ANIMATION_DURATION);
        animatorSet.setInterpolator(new DecelerateInterpolator(1.5f));

        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                itemView.setLayerType(View.LAYER_TYPE_NONE, null);
            }
        });

        animatorSet.start();
    }

    /**
     * Walks only the children currently attached. Each one whose adapter position differs from the
     * given index has its border deactivated and its scale set back to 1 at once, without
     * animation.
     */
    private void clearOtherFocusBorder(RecyclerView recyclerView, int currentPosition) {
        if (recyclerView == null) {
            return;
        }
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(child);
            if (holder == null) {
                continue;
            }
            int position = holder.getAdapterPosition();
            if (position != currentPosition) {
                View border = holder.itemView.findViewById(R.id.v_focus_border);
                if (border != null) {
                    border.setActivated(false);
                }
                holder.itemView.setScaleX(1.0f);
                holder.itemView.setScaleY(1.0f);
            }
        }
    }

    private String formatTime(int seconds) {
        // Zero or negative input gives 00:00, and hours appear only from one hour up. For example,
        // 125 gives 02:05 and 3725 gives 01:02:05.
        if (seconds <= 0) {
            return "00:00";
        }
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        int secs = seconds % 60;

        if (hours > 0) {
            return String.format("%02d:%02d:%02d", hours, minutes, secs);
        } else {
            return String.format("%02d:%02d", minutes, secs);
        }
    }

    /**
     * A non-static inner class, so its listeners read the adapter's mode, listeners and dataList
     * directly at event time.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        View focusBorder;
        View focusTarget;
        ImageView poster;
        ImageView checked;
        TextView videoName;
        FrameLayout deleteBtnContainer;
        TextView statusTag;
        TextView episodeTag;
        TextView watchProgress;
        /**
         * Stays -1 until the first bind, and every listener checks that it lies inside dataList
         * before use.
         */
        int position = -1;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            focusBorder = itemView.findViewById(R.id.v_focus_border);
            focusTarget = itemView.findViewById(R.id.v_focus_target);
            poster = itemView.findViewById(R.id.user_video_poster);
            checked = itemView.findViewById(R.id.user_video_checked);
            videoName = itemView.findViewById(R.id.user_video_name);
            deleteBtnContainer = itemView.findViewById(R.id.delete_button_container);
            statusTag = itemView.findViewById(R.id.tv_status_tag);
            episodeTag = itemView.findViewById(R.id.tv_episode_tag);
            watchProgress = itemView.findViewById(R.id.tv_watch_progress);
            initListeners();
        }

        void bindPosition(int pos) {
            this.position = pos;
        }

        /**
         * Listeners are set once, when the holder is created, on focusTarget rather than itemView.
         * They resolve the row from position when the event fires, so a recycled holder needs only
         * bindPosition to act on its new row.
         */
        private void initListeners() {
            focusTarget.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isDeleteMode) {
                        if (deleteListener != null && position >= 0 && position < dataList.size()) {
                            deleteListener.onDelete(position, dataList.get(position));
                        }
                    } else {
                        if (itemClickListener != null && position >= 0 && position < dataList.size()) {
                            itemClickListener.onItemClick(position, dataList.get(position));
                        }
                    }
                }
            });

            focusTarget.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // The border follows focus directly, while the scale and alpha animation runs
                    // on the whole itemView.
                    focusBorder.setActivated(hasFocus);
                    if (hasFocus) {
                        animateFocusIn(itemView);
                    } else {
                        animateFocusOut(itemView);
                    }
                    if (hasFocus) {
                        // While attached, itemView's parent is the RecyclerView, and null after
                        // detaching, which the check below handles.
                        RecyclerView parent = (RecyclerView) itemView.getParent();
                        if (parent != null) {
                            clearOtherFocusBorder(parent, position);
                        }
                    }
                    // Called on both gain and loss of focus, after the animations have started.
                    if (focusListener != null && position >= 0 && position < dataList.size()) {
                        focusListener.onItemFocus(position, dataList.get(position), hasFocus);
                    }
                }
            });

            focusTarget.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returns false when no listener is set or the index is stale, reporting the
                    // long press as unhandled.
                    if (longClickListener != null && position >= 0 && position < dataList.size()) {
                        return longClickListener.onLongClick(position, dataList.get(position));
                    }
                    return false;
                }
            });

            // Swallow key presses while the list is still scrolling
            focusTarget.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only ACTION_DOWN is checked. Climbing to the first RecyclerView ancestor
                    // lets focusTarget sit at any depth in the cell. Returning true consumes the
                    // key, so focus stays put until scrolling is idle.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        ViewParent parent = v.getParent();
                        while (parent != null && !(parent instanceof RecyclerView)) {
                            parent = parent.getParent();
                        }
                        if (parent instanceof RecyclerView) {
                            RecyclerView rv = (RecyclerView) parent;
                            if (rv.getScrollState() != RecyclerView.SCROLL_STATE_IDLE) {
                                return true;
                            }
                        }
                    }
                    return false;
                }
            });
        }
    }
}
