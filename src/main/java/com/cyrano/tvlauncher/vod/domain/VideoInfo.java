package com.cyrano.tvlauncher.vod.domain;

/**
 * One entry of a live channel list: a channel (title, play address, logo, group) with its VIP and
 * trial marks, or the row where the password of an encrypted group is typed.
 */
public class VideoInfo {
    public String title;
    public String url;
    public String logo;
    public String group;
    public boolean isPasswordItem;
    /** Above 0 for a VIP channel; 2 and 3 are the higher VIP levels. */
    public int vip;
    public int vipLevel;
    public boolean trialEnabled;

    public boolean isVipChannel() {
        return vip > 0;
    }

    public String getVipLabel() {
        return vipLevel == 3 ? "至尊VIP" : vipLevel == 2 ? "高级VIP" : "VIP";
    }

    public boolean canTrial() {
        return trialEnabled;
    }
}
