/*
 * Shows a dimmed, initially hidden overlay with a titled single-choice list, and keeps
 * remote-control keys inside it while it is visible. Callers fill it with setTitle and setOptions,
 * register an OnOptionSelectedListener, then call show with the preselected index. show remembers
 * the Activity's focused view so that dismiss can hand focus back. A click or Enter/Center reports
 * the chosen index through onOptionSelected without hiding the view. Back calls dismiss, which
 * hides the view and reports onCancel.
 */
package com.cyrano.tvlauncher.view;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrano.tvlauncher.R;

/**
 * 标准选择弹窗
 */
public class OptionListDialogView extends FrameLayout {

    /**
     * onOptionSelected receives a 0-based adapter position. onCancel fires on every dismiss call,
     * including one a caller makes after a selection.
     */
    public interface OnOptionSelectedListener {
        void onOptionSelected(int index);
        void onCancel();
    }

    private View dialogCard;
    private TextView tvTitle;
    private ListView listView;
    private OnOptionSelectedListener listener;
    /**
     * Holds the view that had focus before show. dismiss restores focus to it and then clears it.
     */
    private View savedFocusView;

    public OptionListDialogView(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        setBackgroundColor(0x99000000);
        setVisibility(GONE);
        // The frame itself takes no focus, so focus goes to the list. Being clickable stops
        // touches on the dimmed area from reaching views behind.
        setFocusable(false);
        setClickable(true);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        dialogCard = inflater.inflate(R.layout.dialog_list, this, false);
        // The width comes from the layout params the inflater built from the layout file's root,
        // and the height wraps the content.
        LayoutParams params = new LayoutParams(
                dialogCard.getLayoutParams().width,
                LayoutParams.WRAP_CONTENT
        );
        params.gravity = android.view.Gravity.CENTER;
        addView(dialogCard, params);

        tvTitle = dialogCard.findViewById(R.id.tv_title);
        listView = dialogCard.findViewById(R.id.lv_list);
        // Rows cannot take focus, so the ListView keeps focus and moves its own selection, which
        // getSelectedItemPosition reads on Enter.
        listView.setItemsCanFocus(false);
        listView.setFocusable(true);
        listView.setFocusableInTouchMode(true);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    listener.onOptionSelected(position);
                }
            }
        });
    }

    /**
     * Scrolls the preselected row to the top and focuses the list. After 100 ms it tries once
     * more, but only if the dialog is still visible and the list is not focused. The no-argument
     * Handler posts to the calling thread's looper.
     */
    private void requestFocusOnSelected(final int selectedPosition) {
        listView.setSelectionFromTop(selectedPosition, 0);
        listView.requestFocus();
        Handler handler = new Handler();
        // 延迟再次确认焦点落在列表上
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getVisibility() != VISIBLE) {
                    return;
                }
                if (listView.isFocused()) {
                    return;
                }
                listView.setSelectionFromTop(selectedPosition, 0);
                listView.requestFocus();
            }
        }, 100);
    }

    /**
     * Focus is restored only to a saved view that is still focusable. Clearing the saved view
     * stops a later dismiss from restoring it again.
     */
    public void dismiss() {
        setVisibility(GONE);
        if (savedFocusView != null && savedFocusView.isFocusable()) {
            savedFocusView.requestFocus();
        }
        savedFocusView = null;
        if (listener != null) {
            listener.onCancel();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return super.dispatchKeyEvent(event);
        }
        int keyCode = event.getKeyCode();
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dismiss();
            return true;
        }
        // A row is reported only when its position lies within 0..count-1. With no selection (-1)
        // or no adapter, the key is swallowed and nothing is reported.
        if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            int position = listView.getSelectedItemPosition();
            if (position >= 0 && listView.getAdapter() != null
                    && position < listView.getAdapter().getCount()) {
                if (listener != null) {
                    listener.onOptionSelected(position);
                }
            }
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            int count = listView.getAdapter() == null ? 0 : listView.getAdapter().getCount();
            int position = listView.getSelectedItemPosition();
            // Up at position 0 or below and Down at the last row are swallowed, so focus cannot
            // leave the list. With 5 options, Down on index 4 stops here, while Down on index 3
            // passes to the ListView. With no adapter the count is 0, so Down is swallowed at any
            // position from -1 up.
            boolean atTop = (keyCode == KeyEvent.KEYCODE_DPAD_UP && position <= 0);
            boolean atBottom = (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && position >= count - 1);
            if (atTop || atBottom) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    public int getSelectedPosition() {
        // Returns -1 before the list exists, and also when nothing is selected, since that is
        // ListView's invalid position.
        return listView == null ? -1 : listView.getSelectedItemPosition();
    }

    public void setOptions(String[] options) {
        if (listView == null || options == null) {
            return;
        }
        // Each call replaces the adapter. A null array returns early and keeps the previous
        // options.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.item_dialog_list, options);
        listView.setAdapter(adapter);
    }

    public void setSelectedPosition(int position) {
        if (listView == null) {
            return;
        }
        // Marks the row as selected, which key handling reads, and as checked.
        listView.setSelection(position);
        listView.setItemChecked(position, true);
    }

    public void setTitle(String title) {
        if (tvTitle != null) {
            tvTitle.setText(title);
        }
    }

    public void show(final int selectedPosition) {
        // The context must be an Activity, or this cast throws.
        Activity activity = (Activity) getContext();
        if (activity != null) {
            savedFocusView = activity.getCurrentFocus();
        }
        // Raises the dialog above its siblings in the parent so that it draws over them.
        bringToFront();
        setVisibility(VISIBLE);
        listView.setSelection(selectedPosition);
        listView.setItemChecked(selectedPosition, true);
        requestFocusOnSelected(selectedPosition);
    }

    public void setOnOptionSelectedListener(OnOptionSelectedListener listener) {
        this.listener = listener;
    }
}
