/*
 * Keeps albums in the SQLite table "album" of vod.db, opened through the nested Helper, and serves
 * them back as Album objects. Every write of an album removes the row with the same album id,
 * album type and type id and inserts the new one in a single transaction, so each such key holds
 * at most one row. Reads sort by the numeric value of the text time column, newest first, and
 * break ties by insertion order. After a local change, the cloud calls on CloudSyncManager run
 * when sync is true; deleteByWhere always makes its cloud call, and deleteLocalOnly never does.
 */
package com.cyrano.tvlauncher.vod.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cyrano.tvlauncher.sync.CloudSyncManager;
import com.cyrano.tvlauncher.utils.GetTimeStamp;
import com.cyrano.tvlauncher.vod.db.Album;

import java.util.ArrayList;
import java.util.List;

/**
 * The local favourites (type id 0) and play history (type id 2), one row per album id, album type
 * and type id, listed newest first. A change made with sync true (the one-argument forms) is a
 * user's own: it is stamped with the current time and mirrored to the cloud through
 * CloudSyncManager; cloud sync itself passes false.
 */
public class VodDao {

    private static final String TABLE = "album";
    /**
     * The order matters: queryAllAppsByType reads the columns by index, so inserting a column here
     * means shifting every getX index after it.
     */
    private static final String[] COLUMNS = {"album_id", "album_title", "album_pic", "album_type", "album_source_type",
            "album_state", "play_index", "collection_time", "next_link", "opening", "ending", "time", "source_name",
            "player_kernel", "scale", "speed", "type_id"};

    private final Context context;
    private final Helper helper;

    public VodDao(Context context) {
        // Keeping the application context means the DAO never holds on to an Activity that created
        // it.
        this.context = context.getApplicationContext();
        this.helper = new Helper(this.context);
    }

    /**
     * True when any row has this album id and type id, whatever its album type; the limit "1"
     * stops the query at the first match.
     */
    public boolean queryZJById(String albumId, int typeId) {
        try (Cursor c = helper.getReadableDatabase().query(TABLE, new String[]{"album_id"},
                "album_id = ? AND type_id = ?", new String[]{albumId, String.valueOf(typeId)}, null, null, null, "1")) {
            return c.moveToFirst();
        }
    }

    public List<Album> queryAllAppsByType(int typeId) {
        List<Album> list = new ArrayList<>();
        try (Cursor c = helper.getReadableDatabase().query(TABLE, COLUMNS, "type_id = ?",
                new String[]{String.valueOf(typeId)}, null, null, "CAST(time AS INTEGER) DESC, _id DESC")) {
            while (c.moveToNext()) {
                Album a = new Album();
                a.setAlbumId(c.getString(0));
                a.setAlbumTitle(c.getString(1));
                a.setAlbumPic(c.getString(2));
                a.setAlbumType(c.getString(3));
                a.setAlbumSourceType(c.getString(4));
                a.setAlbumState(c.getString(5));
                a.setPlayIndex(c.getInt(6));
                a.setCollectionTime(c.getInt(7));
                a.setNextLink(c.getString(8));
                a.setOpening(c.getLong(9));
                a.setEnding(c.getLong(10));
                a.setTime(c.getString(11));
                a.setSourceName(c.getString(12));
                a.setPlayerKernel(c.getInt(13));
                a.setScale(c.getInt(14));
                a.setSpeed(c.getFloat(15));
                a.setTypeId(c.getInt(16));
                list.add(a);
            }
        }
        return list;
    }

    public void addAlbums(Album album) {
        // Same as passing sync true: the time is restamped and the album uploaded.
        addAlbums(album, true);
    }

    /** Replaces the row of the same album id, album type and type id. */
    public void addAlbums(Album album, boolean sync) {
        // A synced write always gets the current time; an unsynced write keeps the incoming time
        // and is stamped only when it has none, so a record from the cloud keeps its own order in
        // the list.
        if (sync || album.getTime() == null || album.getTime().isEmpty()) {
            album.setTime(GetTimeStamp.timeStamp());
        }
        ContentValues v = new ContentValues();
        v.put("album_id", album.getAlbumId());
        v.put("album_title", album.getAlbumTitle());
        v.put("album_pic", album.getAlbumPic());
        v.put("album_type", album.getAlbumType());
        v.put("album_source_type", album.getAlbumSourceType());
        v.put("album_state", album.getAlbumState());
        v.put("play_index", album.getPlayIndex());
        v.put("collection_time", album.getCollectionTime());
        v.put("next_link", album.getNextLink());
        v.put("opening", album.getOpening());
        v.put("ending", album.getEnding());
        v.put("time", album.getTime());
        v.put("source_name", album.getSourceName());
        v.put("player_kernel", album.getPlayerKernel());
        v.put("scale", album.getScale());
        v.put("speed", album.getSpeed());
        v.put("type_id", album.getTypeId());
        SQLiteDatabase db = helper.getWritableDatabase();
        // Delete and insert commit together; if the insert throws, endTransaction rolls back and
        // the old row stays.
        db.beginTransaction();
        try {
            delete(db, album.getAlbumId(), album.getAlbumType(), album.getTypeId());
            db.insert(TABLE, null, v);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // The upload runs only after the transaction has ended, with the stamped time already set
        // on album.
        if (sync) CloudSyncManager.getInstance(context).uploadSingleRecord(album, album.getTypeId());
    }

    public void deleteByWhere(String albumId, String albumType, int typeId) {
        delete(helper.getWritableDatabase(), albumId, albumType, typeId);
        // The cloud copy is removed as well, with no sync flag to skip it.
        CloudSyncManager.getInstance(context).deleteSingleRecord(albumId, albumType, typeId);
    }

    public void deleteAllByWhere(int typeId, boolean sync) {
        // Empties the whole list for this type id, for example all favourites for type id 0.
        helper.getWritableDatabase().delete(TABLE, "type_id = ?", new String[]{String.valueOf(typeId)});
        if (sync) CloudSyncManager.getInstance(context).clearCloudRecords(typeId);
    }

    /** Removes the row from this device only. */
    public void deleteLocalOnly(Album album) {
        delete(helper.getWritableDatabase(), album.getAlbumId(), album.getAlbumType(), album.getTypeId());
    }

    private static void delete(SQLiteDatabase db, String albumId, String albumType, int typeId) {
        // In SQL, "album_type = NULL" matches nothing, so a null album type needs its own IS NULL
        // clause to find the row addAlbums wrote.
        if (albumType == null) {
            db.delete(TABLE, "album_id = ? AND album_type IS NULL AND type_id = ?", new String[]{albumId, String.valueOf(typeId)});
        } else {
            db.delete(TABLE, "album_id = ? AND album_type = ? AND type_id = ?", new String[]{albumId, albumType, String.valueOf(typeId)});
        }
    }

    private static class Helper extends SQLiteOpenHelper {

        Helper(Context context) {
            // Database file "vod.db", schema version 1, with no cursor factory.
            super(context, "vod.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // _id AUTOINCREMENT gives each insert a larger id, which queryAllAppsByType uses to
            // order rows with equal times.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, album_id TEXT NOT NULL,"
                    + " album_title TEXT, album_pic TEXT, album_type TEXT, album_source_type TEXT, album_state TEXT,"
                    + " play_index INTEGER, collection_time INTEGER, next_link TEXT, opening INTEGER, ending INTEGER,"
                    + " time TEXT, source_name TEXT, player_kernel INTEGER, scale INTEGER, speed REAL, type_id INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
