package com.cyrano.tvlauncher.utils;

import android.content.ClipData;
import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * ClipboardManager - Clipboard Utility for New Android TV UI
 * Provides clipboard operations with history support.
 */
public class ClipboardManager {
    private static final String TAG = "ClipboardManager";

    /**
     * Volatile so the unsynchronized null check in getInstance sees a fully built instance.
     */
    private static volatile ClipboardManager sInstance;
    private Context mContext;
    private android.content.ClipboardManager mClipboard;
    private List<ClipItem> mHistoryList;
    private List<OnPrimaryClipChangedListener> mListeners;
    private android.content.ClipboardManager.OnPrimaryClipChangedListener mSystemListener;
    private static final int MAX_HISTORY_SIZE = 20;

    /**
     * ClipItem - Represents a clipboard history item
     */
    public static class ClipItem {
        public String text;
        public String label;
        public ClipType type;
        public long timestamp;

        public ClipItem(String text, String label, ClipType type) {
            this.text = text;
            this.label = label;
            this.type = type;
            this.timestamp = System.currentTimeMillis();
        }
    }

    /**
     * ClipType - Type of clipboard content
     */
    public enum ClipType {
        TEXT,
        URL,
        EMAIL,
        PHONE,
        CODE,
        UNKNOWN
    }

    /**
     * OnPrimaryClipChangedListener - Callback for clipboard change events
     */
    public interface OnPrimaryClipChangedListener {
        void onPrimaryClipChanged();
    }

    private ClipboardManager(Context context) {
        mHistoryList = new ArrayList<>();
        mListeners = new ArrayList<>();
        mContext = context;

        mClipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    /**
     * Get singleton instance
     */
    public static ClipboardManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (ClipboardManager.class) {
                if (sInstance == null) {
                    // The application context is kept so the singleton never holds an Activity.
                    // Only the first caller's context is used; later contexts are ignored.
                    sInstance = new ClipboardManager(context.getApplicationContext());
                }
            }
        }
        return sInstance;
    }

    /**
     * Register system clipboard change listener
     */
    private void registerSystemListener() {
        if (mSystemListener == null) {
            // One system registration fans out to every app listener in the order they were added.
            mSystemListener = () -> {
                // Notify all registered listeners
                for (OnPrimaryClipChangedListener listener : mListeners) {
                    listener.onPrimaryClipChanged();
                }
            };
            mClipboard.addPrimaryClipChangedListener(mSystemListener);
        }
    }

    /**
     * Unregister system clipboard change listener
     */
    private void unregisterSystemListener() {
        if (mSystemListener != null) {
            mClipboard.removePrimaryClipChangedListener(mSystemListener);
            mSystemListener = null;
        }
    }

    /**
     * Register clipboard change listener
     */
    public void addOnPrimaryClipChangedListener(OnPrimaryClipChangedListener listener) {
        // A listener already present is ignored. The system listener is registered only when the
        // list goes from empty to one entry.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
            // Register system listener when first listener is added
            if (mListeners.size() == 1) {
                registerSystemListener();
            }
        }
    }

    /**
     * Unregister clipboard change listener
     */
    public void removeOnPrimaryClipChangedListener(OnPrimaryClipChangedListener listener) {
        mListeners.remove(listener);
        // Unregister system listener when last listener is removed
        if (mListeners.isEmpty()) {
            unregisterSystemListener();
        }
    }

    /**
     * Copy text to clipboard
     */
    public void copyText(String text) {
        copyText(text, null);
    }

    /**
     * Copy text to clipboard with label
     */
    public void copyText(String text, String label) {
        // A null label becomes "text" on the clip, but history keeps the null label. Copying from
        // history therefore yields "text" again.
        ClipData clip = ClipData.newPlainText(label != null ? label : "text", text);
        mClipboard.setPrimaryClip(clip);

        // Add to history
        addToHistory(text, label, detectType(text));
    }

    /**
     * Copy as URL type
     */
    public void copyUrl(String url) {
        copyText(url, "URL");
    }

    /**
     * Copy as verification code type
     */
    public void copyCode(String code) {
        copyText(code, "Code");
    }

    /**
     * Copy as email type
     */
    public void copyEmail(String email) {
        copyText(email, "Email");
    }

    /**
     * Get current clipboard text content
     */
    public String getText() {
        if (!mClipboard.hasPrimaryClip()) {
            return null;
        }

        ClipData clip = mClipboard.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) {
            return null;
        }

        ClipData.Item item = clip.getItemAt(0);
        CharSequence text = item.getText();
        return text != null ? text.toString() : null;
    }

    /**
     * Check if clipboard has text content
     */
    public boolean hasText() {
        return mClipboard.hasPrimaryClip() && getText() != null;
    }

    /**
     * Clear clipboard content
     */
    public void clear() {
        // clearPrimaryClip needs API 28. Older versions overwrite the clip with an empty one, so
        // hasPrimaryClip stays true and getText returns "" rather than null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            mClipboard.clearPrimaryClip();
        } else {
            ClipData clip = ClipData.newPlainText("", "");
            mClipboard.setPrimaryClip(clip);
        }
    }

    /**
     * Get current clipboard content as ClipItem
     */
    public ClipItem getClipItem() {
        String text = getText();
        if (text == null) {
            return null;
        }

        String label = null;
        if (mClipboard.hasPrimaryClip()) {
            ClipData clip = mClipboard.getPrimaryClip();
            if (clip != null && clip.getDescription() != null) {
                CharSequence descLabel = clip.getDescription().getLabel();
                label = descLabel != null ? descLabel.toString() : null;
            }
        }

        // The timestamp is the time of this call, not of the copy, and the item is not added to
        // history.
        return new ClipItem(text, label, detectType(text));
    }

    /**
     * Get clipboard history list
     */
    public List<ClipItem> getHistory() {
        // A shallow copy: changing the returned list leaves history alone, but the ClipItem
        // objects and their public fields are shared.
        return new ArrayList<>(mHistoryList);
    }

    /**
     * Copy from history by index
     */
    public void copyFromHistory(int index) {
        // An out-of-range index is silently ignored. A copied entry moves to the end of history,
        // so later indexes shift.
        if (index >= 0 && index < mHistoryList.size()) {
            ClipItem item = mHistoryList.get(index);
            copyText(item.text, item.label);
        }
    }

    /**
     * Clear history
     */
    public void clearHistory() {
        mHistoryList.clear();
    }

    /**
     * Detect the type of clipboard content based on patterns
     */
    public ClipType detectType(String text) {
        // URL pattern
        if (text.matches("^https?://.*")) {
            return ClipType.URL;
        }

        // Email pattern
        if (text.matches("^[A-Za-z0-9+_.-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$")) {
            return ClipType.EMAIL;
        }

        // Phone pattern (digits, dashes, spaces, plus sign)
        if (text.matches("^\\+?[0-9\\-\\s]{7,20}$")) {
            return ClipType.PHONE;
        }

        // Code pattern (alphanumeric string, 4-20 chars)
        if (text.matches("^[A-Za-z0-9]{4,20}$")) {
            return ClipType.CODE;
        }

        return ClipType.TEXT;
    }

    /**
     * Add item to history (avoid duplicates, limit size)
     */
    private void addToHistory(String text, String label, ClipType type) {
        // Remove duplicates - search from end so removals don't shift unvisited indices
        for (int i = mHistoryList.size() - 1; i >= 0; i--) {
            // Only the text is compared, so a repeat copy with a different label replaces the
            // older entry.
            if (mHistoryList.get(i).text.equals(text)) {
                mHistoryList.remove(i);
            }
        }

        // Add to end of list
        mHistoryList.add(new ClipItem(text, label, type));

        // Limit history size by dropping the oldest items
        while (mHistoryList.size() > MAX_HISTORY_SIZE) {
            // Index 0 is the oldest entry; at most 20 are kept.
            mHistoryList.remove(0);
        }
    }

    /**
     * Release listeners and history
     */
    public void release() {
        // The singleton stays alive and usable afterwards; only listeners and history are dropped.
        unregisterSystemListener();
        mListeners.clear();
        mHistoryList.clear();
    }
}
