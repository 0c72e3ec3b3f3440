package com.zensalia.zensalia.project.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zensalia.zensalia.project.Network.ApiManager;
import com.zensalia.zensalia.project.helpers.ZensaLiaDataHelper;
import com.zensalia.zensalia.project.models.Song;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The user's favorite songs in table_favorites, built as ChartsDB: each row belongs to the user id
 * that ApiManager reports when the row is written. Call open() before any other method, or bdd is
 * still null.
 */
public class FavoritesDB {
    private static final String TABLE_FAVORITES = "table_favorites";
    private static final String COL_ID = "ID";
    /**
     * Each NUM_COL_* index is a cursor position. It must match both the projection order in
     * getSongWithSongId and the table's column order, which findAll reads through "select *".
     */
    private static final int NUM_COL_ID = 0;
    private static final String COL_OWNER_ID = "OWNERID";
    private static final int NUM_COL_OWNER_ID = 1;
    private static final String COL_SONG_ID = "SONGID";
    private static final int NUM_COL_SONG_ID = 2;
    private static final String COL_ARTIST_NAME = "ARTISTNAME";
    private static final int NUM_COL_ARTIST_NAME = 3;
    private static final String COL_TRACK_TITLE = "TRACKTITLE";
    private static final int NUM_COL_TRACK_TITLE = 4;
    private static final String COL_COVER_PICTURE = "COVERPICTURE";
    private static final int NUM_COL_COVER_PICTURE = 5;
    private static final String COL_SONG_FILE  = "SONGFILE";
    private static final int NUM_COL_SONG_FILE = 6;
    private static final String COL_WEB_LINK  = "WEBLINK";
    private static final int NUM_COL_WEB_LINK = 7;
    private static final String COL_BUY_LINK  = "BUYLINK";
    private static final int NUM_COL_BUY_LINK = 8;
    private static final String COL_SPOTIFY_LINK  = "SPOTIFYLINK";
    private static final int NUM_COL_SPOTIFY_LINK = 9;
    private static final String COL_DEEZER_LINK  = "DEEZERLINK";
    private static final int NUM_COL_DEEZER_LINK = 10;
    private static final String COL_APPLE_LINK  = "APPLELINK";
    private static final int NUM_COL_APPLE_LINK = 11;
    private static final String COL_UPLOAD_DATE  = "UPLOADDATE";
    private static final int NUM_COL_UPLOAD_DATE = 12;
    private static final String COL_START_TIMER  = "STARTTIMER";
    private static final int NUM_COL_START_TIMER = 13;
    private static final String COL_TAGS  = "TAGS";
    private static final int NUM_COL_TAGS = 14;
    private static final String COL_END_DATE  = "ENDDATE";
    private static final int NUM_COL_END_DATE = 15;



    /**
     * Same file name as ChartsDB and DigestDB, so every table sits in one database opened through
     * ZensaLiaDataHelper.
     */
    private static final String NOM_BDD = "zensalia.db";

    private ZensaLiaDataHelper ccDataHelper;
    private SQLiteDatabase bdd;

    public FavoritesDB(Context pContext) {
        super();
        this.ccDataHelper = new ZensaLiaDataHelper(pContext, NOM_BDD, null);
    }

    public void open() {
        this.bdd = this.ccDataHelper.getWritableDatabase();
    }

    public void close(){
        this.bdd.close();
    }

    public SQLiteDatabase getBDD() {
        return this.bdd;
    }

    /**
     * Returns the new row id, or -1 when this owner already has a row for the song's id.
     * SQLiteDatabase.insert also returns -1 on failure.
     */
    public long insertSong(Song pSong, Context pContext) {
        // The duplicate check covers only the current owner's rows, so another user's copy of the
        // same song does not block this insert.
        if(this.getSongWithSongId(pSong.getId(), pContext) == null) {
            ContentValues values = new ContentValues();

            values.put(COL_SONG_ID, pSong.getId());
            values.put(COL_OWNER_ID, ApiManager.getInstance().getUserId(pContext));
            values.put(COL_ARTIST_NAME, pSong.getArtistName());
            values.put(COL_TRACK_TITLE, pSong.getTrackTitle());
            values.put(COL_COVER_PICTURE, pSong.getCoverPicture());
            values.put(COL_SONG_FILE, pSong.getSongFile());
            values.put(COL_WEB_LINK, pSong.getWebLink());
            values.put(COL_BUY_LINK, pSong.getBuyLink());
            values.put(COL_SPOTIFY_LINK, pSong.getSpotifyLink());
            values.put(COL_DEEZER_LINK, pSong.getDeezerLink());
            values.put(COL_APPLE_LINK, pSong.getAppleLink());
            values.put(COL_UPLOAD_DATE, pSong.getUploadDate());
            values.put(COL_START_TIMER, pSong.getStartTimer());
            values.put(COL_TAGS, pSong.getTags());
            values.put(COL_END_DATE, pSong.getEndDate());

            return bdd.insert(TABLE_FAVORITES, null, values);
        }

        return -1;
    }

    /**
     * Rebuilds the table from pSongs. If pSongs repeats a song id, insertSong skips the later
     * copies.
     */
    public void replaceSongs(ArrayList<Song> pSongs, Context pContext) {
        // removeAll clears rows for every owner, not just the current user.
        this.removeAll();

        for (Song song : pSongs) {
            this.insertSong(song, pContext);
        }
    }

    /**
     * Matches on pSongId, but writes pSong.getId() into SONGID, so the row's key changes when the
     * two differ. Returns the number of rows changed, which is 0 when nothing matched.
     */
    public int updateSong(int pSongId, Song pSong, Context pContext) {
        // Integer.parseInt throws NumberFormatException if the stored user id is null or not
        // numeric.
        int userId = Integer.parseInt(ApiManager.getInstance().getUserId(pContext));

        ContentValues values = new ContentValues();

        values.put(COL_SONG_ID, pSong.getId());
        values.put(COL_OWNER_ID, userId);
        values.put(COL_ARTIST_NAME, pSong.getArtistName());
        values.put(COL_TRACK_TITLE, pSong.getTrackTitle());
        values.put(COL_COVER_PICTURE, pSong.getCoverPicture());
        values.put(COL_SONG_FILE, pSong.getSongFile());
        values.put(COL_WEB_LINK, pSong.getWebLink());
        values.put(COL_BUY_LINK, pSong.getBuyLink());
        values.put(COL_SPOTIFY_LINK, pSong.getSpotifyLink());
        values.put(COL_DEEZER_LINK, pSong.getDeezerLink());
        values.put(COL_APPLE_LINK, pSong.getAppleLink());
        values.put(COL_UPLOAD_DATE, pSong.getUploadDate());
        values.put(COL_START_TIMER, pSong.getStartTimer());
        values.put(COL_TAGS, pSong.getTags());
        values.put(COL_END_DATE, pSong.getEndDate());

        return bdd.update(TABLE_FAVORITES, values, COL_SONG_ID + " = ? AND " + COL_OWNER_ID + " = ?",
                new String[] {String.valueOf(pSongId), String.valueOf(userId)});
    }

    /**
     * Deletes only the current owner's row for this song and returns the number of rows removed.
     */
    public int removeSongWithID(int pSongId, Context pContext){
        return bdd.delete(TABLE_FAVORITES, COL_SONG_ID + " = ? AND " + COL_OWNER_ID + " = ?",
                new String[] {String.valueOf(pSongId), ApiManager.getInstance().getUserId(pContext)});
    }

    /**
     * Returns null when the current owner has no row for pSongId. cursorToSong closes the cursor
     * in both cases.
     */
    public Song getSongWithSongId(int pSongId, Context pContext){
        Cursor c = bdd.query(
                TABLE_FAVORITES, new String[] {
                        COL_ID, COL_OWNER_ID, COL_SONG_ID, COL_ARTIST_NAME, COL_TRACK_TITLE, COL_COVER_PICTURE,
                        COL_SONG_FILE, COL_WEB_LINK, COL_BUY_LINK, COL_SPOTIFY_LINK, COL_DEEZER_LINK,
                        COL_APPLE_LINK, COL_UPLOAD_DATE, COL_START_TIMER, COL_TAGS, COL_END_DATE
                }, COL_SONG_ID + " = ? AND " + COL_OWNER_ID + " = ?",
                new String[] {String.valueOf(pSongId), ApiManager.getInstance().getUserId(pContext)},
                null, null, null);

        return cursorToSong(c);
    }

    public void removeAll() {
        // The where clause "1" matches every row.
        this.bdd.delete(TABLE_FAVORITES, "1", null);
    }

    /**
     * Returns an empty list when the owner has no rows. Any exception stops the read and returns
     * the songs collected so far.
     */
    public ArrayList<Song> findAll(Context pContext){
        Cursor c = null;
        ArrayList<Song> songsList  = new ArrayList<Song>();

        try{
            // select * relies on the table's physical column order matching the NUM_COL_* indexes
            // below.
            c = bdd.rawQuery("select * from " + TABLE_FAVORITES + " WHERE " + COL_OWNER_ID + " = ?",
                    new String[] {ApiManager.getInstance().getUserId(pContext)});
            if (c.moveToFirst()) {
                do{
                    Song song = new Song();
                    song.setId(c.getInt(NUM_COL_SONG_ID));
                    song.setArtistName(c.getString(NUM_COL_ARTIST_NAME));
                    song.setTrackTitle(c.getString(NUM_COL_TRACK_TITLE));
                    song.setCoverPicture(c.getString(NUM_COL_COVER_PICTURE));
                    song.setSongFile(c.getString(NUM_COL_SONG_FILE));
                    song.setWebLink(c.getString(NUM_COL_WEB_LINK));
                    song.setBuyLink(c.getString(NUM_COL_BUY_LINK));
                    song.setSpotifyLink(c.getString(NUM_COL_SPOTIFY_LINK));
                    song.setDeezerLink(c.getString(NUM_COL_DEEZER_LINK));
                    song.setAppleLink(c.getString(NUM_COL_APPLE_LINK));
                    song.setUploadDate(c.getString(NUM_COL_UPLOAD_DATE));
                    song.setStartTimer(c.getInt(NUM_COL_START_TIMER));
                    song.setTags(c.getString(NUM_COL_TAGS));
                    song.setEndDate(c.getString(NUM_COL_END_DATE));

                    songsList.add(song);
                } while (c.moveToNext());
            }
        } catch (Exception e) {

        } finally {
            try {
                if(c != null){
                    c.close();
                }
            } catch (Exception e2) {
            }

        }

        return songsList;
    }

    /**
     * The current owner's favorite song ids as query parameters for ApiManager.putFavorites, with
     * indexed keys in insertion order: songs 12 and 7 give {"ids[0]": "12", "ids[1]": "7"}. Empty
     * when the owner has no favorites.
     */
    public Map<String, String> getIdsAsParameter(Context pContext) {
        Map<String, String> ids = new HashMap<>();
        Cursor c = bdd.query(TABLE_FAVORITES, new String[] {COL_SONG_ID},
                COL_OWNER_ID + " = ?", new String[] {ApiManager.getInstance().getUserId(pContext)},
                null, null, COL_ID);
        try {
            int i = 0;
            while (c.moveToNext()) {
                ids.put("ids[".concat(i + "]"), String.valueOf(c.getInt(0)));
                i++;
            }
        } finally {
            c.close();
        }
        return ids;
    }

    /**
     * Reads only the first row. ID and OWNERID are not copied into the Song. The cursor is always
     * closed before returning.
     */
    private Song cursorToSong(Cursor c) {
        if (c.getCount() == 0) {
            c.close();
            return null;
        }

        // A new cursor sits before the first row, so it must be moved here before any get call.
        c.moveToFirst();

        Song song = new Song();
        song.setId(c.getInt(NUM_COL_SONG_ID));
        song.setArtistName(c.getString(NUM_COL_ARTIST_NAME));
        song.setTrackTitle(c.getString(NUM_COL_TRACK_TITLE));
        song.setCoverPicture(c.getString(NUM_COL_COVER_PICTURE));
        song.setSongFile(c.getString(NUM_COL_SONG_FILE));
        song.setWebLink(c.getString(NUM_COL_WEB_LINK));
        song.setBuyLink(c.getString(NUM_COL_BUY_LINK));
        song.setSpotifyLink(c.getString(NUM_COL_SPOTIFY_LINK));
        song.setDeezerLink(c.getString(NUM_COL_DEEZER_LINK));
        song.setAppleLink(c.getString(NUM_COL_APPLE_LINK));
        song.setUploadDate(c.getString(NUM_COL_UPLOAD_DATE));
        song.setStartTimer(c.getInt(NUM_COL_START_TIMER));
        song.setTags(c.getString(NUM_COL_TAGS));
        song.setEndDate(c.getString(NUM_COL_END_DATE));

        c.close();

        return song;
    }
}
