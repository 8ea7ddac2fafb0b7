package com.elvomex.runnincity.MapDatabase;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Owns the local database of downloadable resources and hands out its DAOs.
 */
public class ResourcesDAOHandler {

    private static final String DATABASE_NAME = "resources.db";
    private static final int DATABASE_VERSION = 1;

    private static ResourcesDAOHandler instance;

    private final MapsDAO mapsDAO;

    private ResourcesDAOHandler(Context context) {
        mapsDAO = new MapsDAO(new ResourcesDatabase(context.getApplicationContext()));
    }

    public static synchronized ResourcesDAOHandler getInstance(Context context) {
        if (instance == null) {
            instance = new ResourcesDAOHandler(context);
        }
        return instance;
    }

    public MapsDAO getMapsDAO() {
        return mapsDAO;
    }

    private static class ResourcesDatabase extends SQLiteOpenHelper {

        ResourcesDatabase(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            MapsDAO.createTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            MapsDAO.dropTable(db);
            MapsDAO.createTable(db);
        }
    }
}
