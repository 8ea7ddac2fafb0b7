package com.elvomex.runnincity;

import android.content.Context;
import android.content.SharedPreferences;

import com.elvomex.runnincity.MapDatabase.DownloadResource;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * Application-wide settings kept in the "AppPreferences" shared preferences (version code, map
 * download queue and step), plus the custom sign-in provider kept in "AuthStatePreference".
 */
public class AppPreferences {

    public static final String CURRENT_VERSION_CODE = "currentVersionCode";
    public static final String DOWNLOAD_QUEUE = "downloadQueue";
    public static final String DOWNLOAD_STEP_INDEX = "downloadStepIndex";
    private static final String CURRENT_PROVIDER = "current_provider";

    private final SharedPreferences preferences;
    private final SharedPreferences authStatePreferences;

    public AppPreferences(Context context) {
        preferences = context.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
        authStatePreferences = context.getSharedPreferences("AuthStatePreference", Context.MODE_PRIVATE);
    }

    /**
     * 0 when the key was never written.
     */
    public int getIntPreference(String key) {
        return preferences.getInt(key, 0);
    }

    /**
     * Null when the key was never written.
     */
    public String getStringPreference(String key) {
        return preferences.getString(key, null);
    }

    public void saveBooleanPreference(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public void setCurrentVersionCode(int versionCode) {
        preferences.edit().putInt(CURRENT_VERSION_CODE, versionCode).apply();
    }

    /**
     * Stores the codes of the queued map resources as a JSON array, e.g. ["FR","DE"].
     */
    public void saveDownloadQueuePreference(List<DownloadResource> downloads) {
        List<String> codes = new ArrayList<>();
        for (DownloadResource resource : downloads) {
            codes.add(resource.getCode());
        }
        preferences.edit().putString(DOWNLOAD_QUEUE, new Gson().toJson(codes.toArray(new String[0]))).apply();
    }

    public void saveDownloadStepPreference(int stepIndex) {
        preferences.edit().putInt(DOWNLOAD_STEP_INDEX, stepIndex).apply();
    }

    /**
     * The custom provider the user signed in with ("decathlon"), or "" for none.
     */
    public String getCustomProvider() {
        return authStatePreferences.getString(CURRENT_PROVIDER, "");
    }

    public void setCustomProvider(String provider) {
        authStatePreferences.edit().putString(CURRENT_PROVIDER, provider).apply();
    }
}
