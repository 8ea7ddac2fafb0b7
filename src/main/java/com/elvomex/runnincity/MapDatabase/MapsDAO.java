package com.elvomex.runnincity.MapDatabase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The map packages table: what each package is and how far its download went.
 */
public class MapsDAO {

    private static final String TABLE = "maps";
    private static final String CODE = "code";
    private static final String PARENT_CODE = "parent_code";
    private static final String TYPE = "type";
    private static final String NAME = "name";
    private static final String SKM_ZIP_SIZE = "skm_zip_size";
    private static final String TXG_SIZE = "txg_size";
    private static final String STATE = "download_state";
    private static final String DOWNLOADED_BYTES = "downloaded_bytes";
    private static final String DOWNLOAD_PATH = "download_path";

    private final SQLiteOpenHelper helper;

    MapsDAO(SQLiteOpenHelper helper) {
        this.helper = helper;
    }

    static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (" + CODE + " TEXT PRIMARY KEY, " + PARENT_CODE + " TEXT, "
                + TYPE + " TEXT, " + NAME + " TEXT, " + SKM_ZIP_SIZE + " INTEGER, " + TXG_SIZE + " INTEGER, "
                + STATE + " INTEGER NOT NULL DEFAULT 0, " + DOWNLOADED_BYTES + " INTEGER NOT NULL DEFAULT 0, "
                + DOWNLOAD_PATH + " TEXT)");
    }

    static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
    }

    public void deleteMaps() {
        helper.getWritableDatabase().delete(TABLE, null, null);
    }

    /**
     * Stores the parsed packages, their type and parent coming from the parser's maps
     * (keyed by package code). A package already stored is replaced.
     */
    public void insertMaps(List<MapDownloadResource> maps, Map<String, String> mapTypes,
                           Map<String, String> parentCodes, Context context) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (MapDownloadResource map : maps) {
                ContentValues values = new ContentValues();
                values.put(CODE, map.getCode());
                values.put(PARENT_CODE, valueOr(parentCodes.get(map.getCode()), map.getParentCode()));
                values.put(TYPE, valueOr(mapTypes.get(map.getCode()), map.getSubType()));
                values.put(NAME, map.getName());
                values.put(SKM_ZIP_SIZE, map.getSkmAndZipFilesSize());
                values.put(TXG_SIZE, map.getTXGFileSize());
                values.put(STATE, map.getDownloadState());
                values.put(DOWNLOADED_BYTES, map.getNoDownloadedBytes());
                values.put(DOWNLOAD_PATH, map.getDownloadPath());
                db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The stored packages of the given type ("country", "city"), or of every type for null,
     * keyed by code and ordered by name.
     */
    public Map<String, MapDownloadResource> getAvailableMapsForACertainType(String mapType) {
        String selection = mapType == null ? null : TYPE + " = ?";
        String[] args = mapType == null ? null : new String[]{mapType};
        Map<String, MapDownloadResource> maps = new LinkedHashMap<>();
        Cursor cursor = helper.getReadableDatabase().query(TABLE, null, selection, args, null, null, NAME);
        try {
            while (cursor.moveToNext()) {
                MapDownloadResource map = new MapDownloadResource();
                map.setCode(cursor.getString(cursor.getColumnIndexOrThrow(CODE)));
                map.setParentCode(cursor.getString(cursor.getColumnIndexOrThrow(PARENT_CODE)));
                map.setSubType(cursor.getString(cursor.getColumnIndexOrThrow(TYPE)));
                map.setName(cursor.getString(cursor.getColumnIndexOrThrow(NAME)));
                map.setSkmAndZipFilesSize(cursor.getLong(cursor.getColumnIndexOrThrow(SKM_ZIP_SIZE)));
                map.setTXGFileSize(cursor.getLong(cursor.getColumnIndexOrThrow(TXG_SIZE)));
                map.setDownloadState((byte) cursor.getInt(cursor.getColumnIndexOrThrow(STATE)));
                map.setNoDownloadedBytes(cursor.getLong(cursor.getColumnIndexOrThrow(DOWNLOADED_BYTES)));
                map.setDownloadPath(cursor.getString(cursor.getColumnIndexOrThrow(DOWNLOAD_PATH)));
                maps.put(map.getCode(), map);
            }
        } finally {
            cursor.close();
        }
        return maps;
    }

    /**
     * Saves the download state, progress and folder of one package.
     */
    public void updateMapResource(MapDownloadResource map) {
        ContentValues values = new ContentValues();
        values.put(STATE, map.getDownloadState());
        values.put(DOWNLOADED_BYTES, map.getNoDownloadedBytes());
        values.put(DOWNLOAD_PATH, map.getDownloadPath());
        helper.getWritableDatabase().update(TABLE, values, CODE + " = ?", new String[]{map.getCode()});
    }

    /**
     * Puts every queued, downloading or paused package back to idle with no progress.
     */
    public void clearResourcesInDownloadQueue() {
        ContentValues values = new ContentValues();
        values.put(STATE, 0);
        values.put(DOWNLOADED_BYTES, 0);
        helper.getWritableDatabase().update(TABLE, values, STATE + " IN (?, ?, ?)", new String[]{"1", "2", "3"});
    }

    private static String valueOr(String value, String fallback) {
        return value != null ? value : fallback;
    }
}
