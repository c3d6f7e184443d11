/*
 * Plain holder for a label text, a logo image and a number text.
 */
package com.cyrano.tvlauncher.vod.adapter;

import android.widget.ImageView;
import android.widget.TextView;

class ViewHolders {
    public TextView textView;
    public ImageView logoView;
    public TextView numView;
}
