/*
 * Keeps a SQLite table named downloads, keyed by videoid, that records which videos are saved
 * locally, with their file path and metadata. The expected order is to construct the adapter, then
 * call createDatabase, then openDatabase. The lookup methods read through the database field,
 * which only openDatabase sets. The insert and update methods instead take a writable database
 * from the helper on each call. The lookups return false or an empty string when no row matches.
 */
package com.renlerel.vidifeed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.renlerel.model.VideoItem;

import java.io.IOException;

public class DownloadDataAdapter {
    private final Context context;
    private SQLiteDatabase database;
    private DatabaseHelper dbHelper;

    public DownloadDataAdapter(Context context) {
        this.context = context;
        this.dbHelper = new DatabaseHelper(this.context);
    }

    public DownloadDataAdapter createDatabase() throws SQLException {
        try {
            this.dbHelper.initializeDatabase();
            return this;
        } catch (IOException ioe) {
            Log.e("DataAdapter", ioe.toString() + "  UnableToCreateDatabase");
            // The IOException becomes an Error, which a catch of Exception does not intercept, so
            // a failed setup ends the caller unless it catches Error.
            throw new Error("UnableToCreateDatabase");
        }
    }

    public DownloadDataAdapter openDatabase() throws SQLException {
        try {
            this.dbHelper.openDatabase();
            this.dbHelper.close();
            // The readable handle kept here serves isDownloaded, getDownloadPath and getVideoUrl.
            this.database = this.dbHelper.getReadableDatabase();
            return this;
        } catch (SQLException sqle) {
            Log.e("DataAdapter", "open >>" + sqle.toString());
            throw sqle;
        }
    }

    /*SELECT*/
    public boolean isDownloaded(int videoid) {
        // The query is parameterized and only the first row is checked, so duplicate rows for one
        // id still yield true.
        Cursor cursor = this.database.query("downloads", new String[]{"videoid"}, "videoid=?", new String[]{String.valueOf(videoid)}, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                cursor.close();
                return true;
            }
        }
        cursor.close();
        return false;
    }

    /*INSERT*/
    public void insertDownload(VideoItem item, String downloadPath) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("videoid", item.getId());
        values.put("title", item.getTitle());
        // cid and lid hold the category and language ids. updateDownload must keep the same mapping.
        values.put("videourl", item.getVideoUrl());
        values.put("thumbnail", item.getThumbnailUrl());
        values.put("downloads", item.getDownloads());
        values.put("download_path", downloadPath);
        values.put("cid", item.getCategoryId());
        values.put("lid", item.getLanguageId());
        // Each call adds a row without checking whether the videoid already exists. updateDownload
        // rewrites a matching row instead.
        db.insert("downloads", null, values);
    }

    public void updateDownload(VideoItem item, String downloadPath) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("videoid", item.getId());
        values.put("title", item.getTitle());
        values.put("videourl", item.getVideoUrl());
        values.put("thumbnail", item.getThumbnailUrl());
        values.put("downloads", item.getDownloads());
        values.put("download_path", downloadPath);
        values.put("cid", item.getCategoryId());
        values.put("lid", item.getLanguageId());
        // Only rows whose videoid equals the item's id change; for id 42 the argument is {"42"}.
        // If no row matches, nothing is written.
        db.update("downloads",values,"videoid = ?",new String[]{String.valueOf(item.getId())});
    }

    /*SELECT*/
    public String getDownloadPath(int videoid) {
        try {
            // videoid is an int, so the concatenated text holds only digits; for example, 42 gives
            // "...where videoid=42".
            String sql = "SELECT download_path FROM downloads where videoid=" + videoid;
            Log.d("", "sql=" + sql);
            Cursor cursor = this.database.rawQuery(sql, null);
            Log.d("", "cursor size=" + cursor.getCount());
            if (cursor != null) {
                // Only the first matching row's path is returned. No row or an SQLException yields
                // "".
                if (cursor.moveToNext()) {
                    String path = cursor.getString(0);
                    cursor.close();
                    return path;
                }
                cursor.close();
            }
            return "";
        } catch (SQLException mSQLException) {
            Log.e("DataAdapter", "getTestData >>" + mSQLException.toString());
            return "";
        }
    }

    public String getVideoUrl(int videoid) {
        try {
            // Returns the videourl column, which insertDownload fills from the item's video URL.
            String sql = "SELECT videourl FROM downloads where videoid=" + videoid;
            Log.d("", "sql=" + sql);
            // This follows getDownloadPath: the first row's value, or "" when nothing matches or
            // the query throws.
            Cursor cursor = this.database.rawQuery(sql, null);
            Log.d("", "cursor size=" + cursor.getCount());
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    String url = cursor.getString(0);
                    cursor.close();
                    return url;
                }
                cursor.close();
            }
            return "";
        } catch (SQLException mSQLException) {
            Log.e("DataAdapter", "getTestData >>" + mSQLException.toString());
            return "";
        }
    }

}
