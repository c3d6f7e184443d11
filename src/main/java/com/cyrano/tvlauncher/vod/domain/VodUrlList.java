/*
 * Holds one episode's title and url and parcels them as two strings, title first. The Parcel
 * constructor reads them back in that order, so the two sides must change together.
 */
package com.cyrano.tvlauncher.vod.domain;

import android.os.Parcel;
import android.os.Parcelable;

/** One episode of a play source: its label and its address. */
public class VodUrlList implements Parcelable {

    private String title;
    private String url;

    public VodUrlList() {
    }

    protected VodUrlList(Parcel in) {
        title = in.readString();
        url = in.readString();
    }

    /**
     * VodUrl passes this CREATOR to readTypedList for both its urlList and its firstList, so each
     * episode is rebuilt through the protected Parcel constructor.
     */
    public static final Creator<VodUrlList> CREATOR = new Creator<VodUrlList>() {
        @Override
        public VodUrlList createFromParcel(Parcel in) {
            return new VodUrlList(in);
        }

        @Override
        public VodUrlList[] newArray(int size) {
            return new VodUrlList[size];
        }
    };

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(url);
    }
}
