/*
 * Plain holder for one ranking entry with five string fields; unlike the other domain classes it
 * is not Serializable.
 */
package com.cyrano.tvlauncher.domain;

public class RankItem {
    private String rank;
    private String title;
    private String heat;
    private String imageUrl;
    private String date;

    /**
     * Leaves every field null, for filling in through the setters.
     */
    public RankItem() {}

    /**
     * imageUrl is not among the arguments, so it stays null until setImageUrl is called.
     */
    public RankItem(String rank, String title, String heat, String date) {
        this.rank = rank;
        this.title = title;
        this.heat = heat;
        this.date = date;
    }

    public String getRank() { return rank; }
    public String getTitle() { return title; }
    public String getHeat() { return heat; }
    public String getImageUrl() { return imageUrl; }
    public String getDate() { return date; }

    public void setRank(String rank) { this.rank = rank; }
    public void setTitle(String title) { this.title = title; }
    public void setHeat(String heat) { this.heat = heat; }
    public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }
    public void setDate(String date) { this.date = date; }
}
