/*
 * Holds one play source of a video and carries it across Android Parcels. writeToParcel and the
 * Parcel constructor handle the fields in the same order: pid, name, episodes, first episodes,
 * parse addresses, parse type. Any change to one side must be made on the other too, or every
 * later field is read from the wrong place in the Parcel.
 */
package com.cyrano.tvlauncher.vod.domain;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * One play source (line) of a video: its code and name, its episodes, the episodes shown first,
 * and the parse addresses and parse type for addresses that need resolving. Parcelled in that
 * order (M3UParser.convertToVodUrl writes it so).
 */
public class VodUrl implements Parcelable {

    private String pid;
    private String name;
    /**
     * Both lists start empty rather than null because the Parcel constructor calls readTypedList,
     * which fills an existing list in place.
     */
    private List<VodUrlList> urlList = new ArrayList<>();
    private List<VodUrlList> firstList = new ArrayList<>();
    private String[] parseUrls;
    private String parseType;

    public VodUrl() {
    }

    public VodUrl(Parcel in) {
        pid = in.readString();
        name = in.readString();
        in.readTypedList(urlList, VodUrlList.CREATOR);
        in.readTypedList(firstList, VodUrlList.CREATOR);
        // createStringArray gives null when a null array was written, so parseUrls can come back
        // null after a round trip.
        parseUrls = in.createStringArray();
        parseType = in.readString();
    }

    /**
     * The Parcelable mechanism looks up this static CREATOR to rebuild single VodUrl objects from
     * a Parcel and to allocate arrays of them.
     */
    public static final Creator<VodUrl> CREATOR = new Creator<VodUrl>() {
        @Override
        public VodUrl createFromParcel(Parcel in) {
            return new VodUrl(in);
        }

        @Override
        public VodUrl[] newArray(int size) {
            return new VodUrl[size];
        }
    };

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<VodUrlList> getUrlList() {
        return urlList;
    }

    public void setUrlList(List<VodUrlList> urlList) {
        this.urlList = urlList;
    }

    public List<VodUrlList> getFirstList() {
        return firstList;
    }

    public String[] getParseUrls() {
        return parseUrls;
    }

    public String getParseType() {
        return parseType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(pid);
        dest.writeString(name);
        dest.writeTypedList(urlList);
        dest.writeTypedList(firstList);
        dest.writeStringArray(parseUrls);
        dest.writeString(parseType);
    }
}
