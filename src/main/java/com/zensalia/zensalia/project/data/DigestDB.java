/*
 * Keeps a per-user copy of digest songs in the table_digest SQLite table, writing each Song as one
 * row stamped with the current user id from ApiManager and reading rows back into Song objects.
 * The object must be opened before use, since every query and write goes through the bdd field
 * that open fills, and closed afterwards. Single-song lookup, update and delete filter on song id
 * plus owner id, but removeAll and replaceSongs clear rows of every owner. Columns and their
 * positions are the same as in ChartsDB.
 */
package com.zensalia.zensalia.project.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zensalia.zensalia.project.Network.ApiManager;
import com.zensalia.zensalia.project.helpers.ZensaLiaDataHelper;
import com.zensalia.zensalia.project.models.Song;

import java.util.ArrayList;

public class DigestDB {
    private static final String TABLE_DIGEST = "table_digest";
    private static final String COL_ID = "ID";
    /**
     * NUM_COL_ constants are cursor positions for the column names beside them; since rows are
     * read by index, they must agree with the projection in getSongWithSongId and with the table's
     * column order seen through select * in findAll.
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


    private static final String NOM_BDD = "zensalia.db";

    private ZensaLiaDataHelper ccDataHelper;
    /**
     * Holds nothing until open is called; the other methods, close included, dereference it and
     * fail with NullPointerException before that.
     */
    private SQLiteDatabase bdd;

    public DigestDB(Context pContext) {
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
     * Looks up the song for the current user first and inserts only if none is found, returning
     * the new row id; an existing match gives -1, as does a failed SQLiteDatabase.insert, so -1
     * alone does not say which happened.
     */
    public long insertSong(Song pSong, Context pContext) {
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

            return bdd.insert(TABLE_DIGEST, null, values);
        }

        return -1;
    }

    /**
     * Because removeAll has no owner filter, this drops every user's digest rows before inserting
     * pSongs under the current user; duplicate ids within pSongs end up as one row since later
     * copies are skipped.
     */
    public void replaceSongs(ArrayList<Song> pSongs, Context pContext) {
        this.removeAll();

        for (Song song : pSongs) {
            this.insertSong(song, pContext);
        }
    }

    /**
     * Rewrites all columns of the row found by pSongId and owner, including SONGID from
     * pSong.getId(), so passing 5 and a song with id 8 renumbers that row to 8. The return is the
     * affected row count, 0 when no row matched.
     */
    public int updateSong(int pSongId, Song pSong, Context pContext) {
        // The user id must parse as an int; otherwise NumberFormatException escapes before any
        // write.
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

        return bdd.update(TABLE_DIGEST, values, COL_SONG_ID + " = " + pSongId + " AND " + COL_OWNER_ID + " = " + userId, null);
    }

    /**
     * Deletes only the current user's row for this song id and returns how many rows went, 0 if
     * there was none.
     */
    public int removeSongWithID(int pSongId, Context pContext){
        return bdd.delete(TABLE_DIGEST, COL_SONG_ID + " = " + pSongId + " AND " + COL_OWNER_ID + " = " + ApiManager.getInstance().getUserId(pContext), null);
    }

    /**
     * Columns are named in NUM_COL_ order so positional reads line up; a missing row yields null,
     * and the cursor is closed in either case by cursorToSong.
     */
    public Song getSongWithSongId(int pSongId, Context pContext){
        Cursor c = bdd.query(
                TABLE_DIGEST, new String[] {
                        COL_ID, COL_OWNER_ID, COL_SONG_ID, COL_ARTIST_NAME, COL_TRACK_TITLE, COL_COVER_PICTURE,
                        COL_SONG_FILE, COL_WEB_LINK, COL_BUY_LINK, COL_SPOTIFY_LINK, COL_DEEZER_LINK,
                        COL_APPLE_LINK, COL_UPLOAD_DATE, COL_START_TIMER, COL_TAGS, COL_END_DATE
                }, COL_SONG_ID + " = " + pSongId + " AND " + COL_OWNER_ID + " = " + ApiManager.getInstance().getUserId(pContext), null, null, null, null);

        return cursorToSong(c);
    }

    public void removeAll() {
        // "1" is true for every row, so the whole table is emptied regardless of owner.
        this.bdd.delete(TABLE_DIGEST, "1", null);
    }

    /**
     * Returns every song stored for the current user. Exceptions from the query or reads are
     * swallowed, leaving the caller with whatever songs were collected up to that point, possibly
     * none.
     */
    public ArrayList<Song> findAll(Context pContext){
        Cursor c = null;
        ArrayList<Song> songsList  = new ArrayList<Song>();

        try{
            c = bdd.rawQuery("select * from " + TABLE_DIGEST + " WHERE " + COL_OWNER_ID + " = " + ApiManager.getInstance().getUserId(pContext), null);
            if (c.moveToFirst()) {
                do{
                    Song song = new Song();
                    // The Song id is taken from SONGID rather than the local ID column; OWNERID is
                    // not carried into the Song.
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
            // A failure while closing is caught separately so it cannot replace the returned list.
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
     * Only the first row is read; the cursor is closed both when it is empty and after the read.
     */
    private Song cursorToSong(Cursor c) {
        if (c.getCount() == 0) {
            c.close();
            return null;
        }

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
