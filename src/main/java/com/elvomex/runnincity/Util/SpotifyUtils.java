package com.elvomex.runnincity.Util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.List;

/**
 * Opens a city's Spotify playlist, in the Spotify app when it is installed, else in the browser.
 */
public class SpotifyUtils {

    private static final String SPOTIFY_PACKAGE = "com.spotify.music";

    /**
     * Turns a web link such as "https://open.spotify.com/user/u/playlist/abc?si=x" into the
     * app link "spotify:user:u:playlist:abc". Returns null when the link is not such a link.
     */
    public static String parseSpotifyLink(String link) {
        if (link == null) {
            return null;
        }
        if (link.startsWith("spotify:")) {
            return link;
        }
        Uri uri = Uri.parse(link);
        if (uri.getHost() == null || !uri.getHost().endsWith("open.spotify.com")) {
            return null;
        }
        List<String> segments = uri.getPathSegments();
        if (segments.size() < 2) {
            return null;
        }
        StringBuilder appLink = new StringBuilder("spotify");
        for (String segment : segments) {
            appLink.append(':').append(segment);
        }
        return appLink.toString();
    }

    /**
     * Opens the given link (an app link from parseSpotifyLink or a web link).
     */
    public static void launchSpotifyIntent(Context context, String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static boolean spotifyInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(SPOTIFY_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
