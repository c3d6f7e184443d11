/*
 * Holds one favourite or history entry as VodDao reads and writes it, one field per table column
 * plus an episode title. The fields have plain getters and setters, except the episode title,
 * which has only a getter.
 */
package com.cyrano.tvlauncher.vod.db;

/**
 * A video in the local lists that VodDao keeps: type id 0 a favourite, 2 a play history entry.
 * time is the epoch seconds of the last change, as text.
 */
public class Album {

    private String albumId;
    private String albumTitle;
    private String albumPic;
    private String albumType;
    private String albumSourceType;
    private String albumState;
    /**
     * Stored in play_index.
     */
    private int playIndex;
    /**
     * Stored in collection_time.
     */
    private int collectionTime;
    private String nextLink;
    /**
     * Stored in opening, read back with getLong.
     */
    private long opening;
    /**
     * Stored in ending, read back with getLong.
     */
    private long ending;
    /**
     * Set by VodDao.addAlbums when the write is synced or the value is null or empty; VodDao sorts
     * on it as an integer.
     */
    private String time;
    private String sourceName;
    /**
     * -1 on a new Album until it is set; VodDao stores and returns whatever value it holds.
     */
    private int playerKernel = -1;
    /**
     * -1 on a new Album until set, stored as-is in scale.
     */
    private int scale = -1;
    /**
     * 1.0 on a new Album; stored in the REAL column speed and read back with getFloat.
     */
    private float speed = 1.0f;
    /**
     * Decides which list the row belongs to: 0 for favourites, 2 for history.
     */
    private int typeId;
    /**
     * Not among VodDao's columns, so an Album read from the table has null here.
     */
    private String episodeTitle;

    public String getAlbumId() {
        return albumId;
    }

    public void setAlbumId(String albumId) {
        this.albumId = albumId;
    }

    public String getAlbumTitle() {
        return albumTitle;
    }

    public void setAlbumTitle(String albumTitle) {
        this.albumTitle = albumTitle;
    }

    public String getAlbumPic() {
        return albumPic;
    }

    public void setAlbumPic(String albumPic) {
        this.albumPic = albumPic;
    }

    public String getAlbumType() {
        return albumType;
    }

    public void setAlbumType(String albumType) {
        this.albumType = albumType;
    }

    public String getAlbumSourceType() {
        return albumSourceType;
    }

    public void setAlbumSourceType(String albumSourceType) {
        this.albumSourceType = albumSourceType;
    }

    public String getAlbumState() {
        return albumState;
    }

    public void setAlbumState(String albumState) {
        this.albumState = albumState;
    }

    public int getPlayIndex() {
        return playIndex;
    }

    public void setPlayIndex(int playIndex) {
        this.playIndex = playIndex;
    }

    public int getCollectionTime() {
        return collectionTime;
    }

    public void setCollectionTime(int collectionTime) {
        this.collectionTime = collectionTime;
    }

    public String getNextLink() {
        return nextLink;
    }

    public void setNextLink(String nextLink) {
        this.nextLink = nextLink;
    }

    public long getOpening() {
        return opening;
    }

    public void setOpening(long opening) {
        this.opening = opening;
    }

    public long getEnding() {
        return ending;
    }

    public void setEnding(long ending) {
        this.ending = ending;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getSourceName() {
        return sourceName;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public int getPlayerKernel() {
        return playerKernel;
    }

    public void setPlayerKernel(int playerKernel) {
        this.playerKernel = playerKernel;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public int getTypeId() {
        return typeId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    /** The watched episode's title; null when unknown, and the list then shows its number. */
    public String getEpisodeTitle() {
        return episodeTitle;
    }
}
