/*
 * Keeps the app's local SQLite store of songs in four tables that share one set of columns:
 * charts, favorites, playlist and digest. SQLiteOpenHelper calls onCreate when the database file
 * is new, and calls onUpgrade when the file's stored version is lower than DATABASE_VERSION.
 * onUpgrade drops every song table and then reruns onCreate, so any version change deletes all
 * saved songs. Callers pass the file name and cursor factory to the constructor, while the version
 * is fixed here.
 */
package com.zensalia.zensalia.project.helpers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ZensaLiaDataHelper extends SQLiteOpenHelper {

    /**
     * The CREATE strings and the DROP statements in onUpgrade both use these names, so renaming
     * one leaves the table with the old name in place on devices that already have it.
     */
    private static final String TABLE_CHARTS = "table_charts";
    private static final String TABLE_FAVORITES = "table_favorites";
    private static final String TABLE_PLAYLIST = "table_playlist";
    /**
     * No CREATE statement uses TABLE_RATED; it appears only in onUpgrade, which drops it from
     * databases older than version 3.
     */
    private static final String TABLE_RATED = "table_rated";
    private static final String TABLE_DIGEST = "table_digest";

    /**
     * All four song tables use these column names, so a row read from any of them has the same
     * layout.
     */
    private static final String COL_ID = "ID";
    private static final String COL_OWNER_ID = "OWNERID";
    private static final String COL_SONG_ID = "SONGID";
    private static final String COL_ARTIST_NAME = "ARTISTNAME";
    private static final String COL_TRACK_TITLE = "TRACKTITLE";
    private static final String COL_COVER_PICTURE = "COVERPICTURE";
    private static final String COL_SONG_FILE = "SONGFILE";
    private static final String COL_WEB_LINK = "WEBLINK";
    private static final String COL_BUY_LINK = "BUYLINK";
    private static final String COL_SPOTIFY_LINK = "SPOTIFYLINK";
    private static final String COL_DEEZER_LINK = "DEEZERLINK";
    private static final String COL_APPLE_LINK = "APPLELINK";
    private static final String COL_UPLOAD_DATE = "UPLOADDATE";
    private static final String COL_START_TIMER = "STARTTIMER";
    private static final String COL_TAGS = "TAGS";
    private static final String COL_END_DATE = "ENDDATE";

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, which wipes all
     * saved songs; SQLiteOpenHelper keeps the current value in the database file.
     */
    private static final int DATABASE_VERSION = 5;

    /**
     * Every column is NOT NULL, so inserts must supply all fifteen values besides ID.
     */
    private static final String CREATE_CHARTS_TABLE = "CREATE TABLE IF NOT EXISTS " +
            TABLE_CHARTS + " (" + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            COL_OWNER_ID + " INTEGER NOT NULL, " +
            COL_SONG_ID + " INTEGER NOT NULL, " +
            COL_ARTIST_NAME + " TEXT NOT NULL, " +
            COL_TRACK_TITLE + " TEXT NOT NULL, " +
            COL_COVER_PICTURE + " TEXT NOT NULL, " +
            COL_SONG_FILE + " TEXT NOT NULL, " +
            COL_WEB_LINK + " TEXT NOT NULL, " +
            COL_BUY_LINK + " TEXT NOT NULL, " +
            COL_SPOTIFY_LINK + " TEXT NOT NULL, " +
            COL_DEEZER_LINK + " TEXT NOT NULL, " +
            COL_APPLE_LINK + " TEXT NOT NULL, " +
            COL_UPLOAD_DATE + " TEXT NOT NULL, " +
            COL_START_TIMER + " INTEGER NOT NULL, " +
            COL_TAGS + " TEXT NOT NULL, " +
            COL_END_DATE + " TEXT NOT NULL);";

    /**
     * This statement matches the charts statement except for the table name, and so do the
     * playlist and digest statements below.
     */
    private static final String CREATE_FAVORITES_TABLE = "CREATE TABLE IF NOT EXISTS " +
            TABLE_FAVORITES + " (" + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            COL_OWNER_ID + " INTEGER NOT NULL, " +
            COL_SONG_ID + " INTEGER NOT NULL, " +
            COL_ARTIST_NAME + " TEXT NOT NULL, " +
            COL_TRACK_TITLE + " TEXT NOT NULL, " +
            COL_COVER_PICTURE + " TEXT NOT NULL, " +
            COL_SONG_FILE + " TEXT NOT NULL, " +
            COL_WEB_LINK + " TEXT NOT NULL, " +
            COL_BUY_LINK + " TEXT NOT NULL, " +
            COL_SPOTIFY_LINK + " TEXT NOT NULL, " +
            COL_DEEZER_LINK + " TEXT NOT NULL, " +
            COL_APPLE_LINK + " TEXT NOT NULL, " +
            COL_UPLOAD_DATE + " TEXT NOT NULL, " +
            COL_START_TIMER + " INTEGER NOT NULL, " +
            COL_TAGS + " TEXT NOT NULL, " +
            COL_END_DATE + " TEXT NOT NULL);";

    private static final String CREATE_PLAYLIST_TABLE = "CREATE TABLE IF NOT EXISTS " +
            TABLE_PLAYLIST + " (" + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            COL_OWNER_ID + " INTEGER NOT NULL, " +
            COL_SONG_ID + " INTEGER NOT NULL, " +
            COL_ARTIST_NAME + " TEXT NOT NULL, " +
            COL_TRACK_TITLE + " TEXT NOT NULL, " +
            COL_COVER_PICTURE + " TEXT NOT NULL, " +
            COL_SONG_FILE + " TEXT NOT NULL, " +
            COL_WEB_LINK + " TEXT NOT NULL, " +
            COL_BUY_LINK + " TEXT NOT NULL, " +
            COL_SPOTIFY_LINK + " TEXT NOT NULL, " +
            COL_DEEZER_LINK + " TEXT NOT NULL, " +
            COL_APPLE_LINK + " TEXT NOT NULL, " +
            COL_UPLOAD_DATE + " TEXT NOT NULL, " +
            COL_START_TIMER + " INTEGER NOT NULL, " +
            COL_TAGS + " TEXT NOT NULL, " +
            COL_END_DATE + " TEXT NOT NULL);";

    private static final String CREATE_DIGEST_TABLE = "CREATE TABLE IF NOT EXISTS " +
            TABLE_DIGEST + " (" + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            COL_OWNER_ID + " INTEGER NOT NULL, " +
            COL_SONG_ID + " INTEGER NOT NULL, " +
            COL_ARTIST_NAME + " TEXT NOT NULL, " +
            COL_TRACK_TITLE + " TEXT NOT NULL, " +
            COL_COVER_PICTURE + " TEXT NOT NULL, " +
            COL_SONG_FILE + " TEXT NOT NULL, " +
            COL_WEB_LINK + " TEXT NOT NULL, " +
            COL_BUY_LINK + " TEXT NOT NULL, " +
            COL_SPOTIFY_LINK + " TEXT NOT NULL, " +
            COL_DEEZER_LINK + " TEXT NOT NULL, " +
            COL_APPLE_LINK + " TEXT NOT NULL, " +
            COL_UPLOAD_DATE + " TEXT NOT NULL, " +
            COL_START_TIMER + " INTEGER NOT NULL, " +
            COL_TAGS + " TEXT NOT NULL, " +
            COL_END_DATE + " TEXT NOT NULL);";

    /**
     * With a null nameDB, SQLiteOpenHelper opens an in-memory database that is lost on close, and
     * a null factory gives default cursors. The database opens on the first getReadableDatabase or
     * getWritableDatabase call, not here.
     */
    public ZensaLiaDataHelper(Context context, String nameDB, SQLiteDatabase.CursorFactory factory) {
        super(context, nameDB, factory, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // This runs once for a new file and again at the end of every onUpgrade; IF NOT EXISTS
        // keeps a rerun from failing on a table that still exists.
        db.execSQL(CREATE_CHARTS_TABLE);
        db.execSQL(CREATE_FAVORITES_TABLE);
        db.execSQL(CREATE_PLAYLIST_TABLE);
        db.execSQL(CREATE_DIGEST_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Upgrades from below 3 also drop the rated table. Every upgrade empties the four song
        // tables, so that onCreate makes them anew with the current columns; a table that an older
        // version never had is skipped.
        if (oldVersion < 3 && newVersion >= 3) {
            // Example: a version 2 database opened with version 5 drops the rated table here and
            // then the four song tables below; a version 4 database skips this step.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_RATED + ";");
        }
        // The drops must come before onCreate, because its IF NOT EXISTS statements would
        // otherwise keep each old table with its old columns.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHARTS + ";");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FAVORITES + ";");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PLAYLIST + ";");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DIGEST + ";");

        onCreate(db);
    }
}
