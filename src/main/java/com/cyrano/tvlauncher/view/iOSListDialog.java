/*
 * A Dialog that shows a title and a ListView filled from a String array. setItems sets both the
 * adapter and the click handling, so each call replaces both. A click closes the dialog before
 * reporting the chosen position and text.
 */
package com.cyrano.tvlauncher.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrano.tvlauncher.R;

/** A titled list of choices (dialog_list); a click closes it and reports the item. */
public class iOSListDialog extends Dialog {

    public interface OnItemClickListener {
        void onItemClick(int index, String itemText);
    }

    private final TextView title;
    private final ListView list;

    public iOSListDialog(Context context) {
        super(context, R.style.iOSDialogStyle);
        setContentView(R.layout.dialog_list);
        title = findViewById(R.id.tv_title);
        list = findViewById(R.id.lv_list);
    }

    /**
     * A String argument selects this overload, which fills the layout's title view rather than the
     * window title.
     */
    public void setTitle(String text) {
        title.setText(text);
    }

    public void setItems(final String[] items, final OnItemClickListener listener) {
        // The click handler below reads text from this same array, by the clicked position.
        list.setAdapter(new ArrayAdapter<>(getContext(), R.layout.item_dialog_list, items));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Dismissed before the listener runs, so the listener can open another dialog
                // without this one still on screen.
                dismiss();
                if (listener != null) listener.onItemClick(position, items[position]);
            }
        });
    }
}
