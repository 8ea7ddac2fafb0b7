/*
 * Lets the user drag a button onto a target to install or uninstall the offline map package named
 * by the "mapCode" intent extra. onCreate checks the package manager's installed packages and
 * shows either the uninstall layout or the install layout. For the install layout, a background
 * task reloads the map catalogue from a JSON asset into the database. After that, DownloadsAdapter
 * is registered as the download manager's listener. Dropping the button deletes the package or
 * queues a download, and the adapter's callbacks copy each reported state and byte count into the
 * shared resources, the database, the preferences and the progress bar.
 */
package com.elvomex.runnincity.Activity;

import android.content.ClipData;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.Pair;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.elvomex.runnincity.ApplicationRunner;
import com.elvomex.runnincity.MapDatabase.DownloadResource;
import com.elvomex.runnincity.MapDatabase.MapDataParser;
import com.elvomex.runnincity.MapDatabase.MapDownloadResource;
import com.elvomex.runnincity.MapDatabase.MapsDAO;
import com.elvomex.runnincity.MapDatabase.ResourcesDAOHandler;
import com.elvomex.runnincity.R;
import com.elvomex.runnincity.Util.AlertCreator;
import com.zentatec.ngx.SKMaps;
import com.zentatec.ngx.packages.SKPackage;
import com.zentatec.ngx.packages.SKPackageManager;
import com.zentatec.ngx.packages.SKPackageURLInfo;
import com.zentatec.ngx.sdktools.download.SKToolsDownloadItem;
import com.zentatec.ngx.sdktools.download.SKToolsDownloadListener;
import com.zentatec.ngx.sdktools.download.SKToolsDownloadManager;
import com.zentatec.ngx.versioning.SKVersioningManager;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Implements AnimationListener so that onAnimationEnd can close the screen based on animationCode;
 * the drag and touch logic lives in the two inner listener classes.
 */
public class DownloadMapActivity extends AppCompatActivity implements Animation.AnimationListener {

    /**
     * Binary multiples used by convertBytesToStringRepresentation, so KILO is 1024, MEGA is
     * 1,048,576 and TERRA is 1024^4, which still fits in a long.
     */
    public static final long KILO = 1024;
    public static final long MEGA = KILO * KILO;
    public static final long GIGA = MEGA * KILO;
    public static final long TERRA = GIGA * KILO;
    /**
     * Static, so the queue is shared across instances of this activity; every change is written
     * back through saveDownloadQueuePreference so the order can be restored.
     */
    public static List<DownloadResource> activeDownloads = new ArrayList<>();
    /**
     * Assigned in initializeStaticMapResources on the background thread; the callbacks and
     * startDownload use it afterwards to persist state changes.
     */
    public static MapsDAO mapsDAO;
    /**
     * Keyed by map code: startDownload scans its values, and the listener callbacks fall back to
     * get(code) when codesMap has no entry.
     */
    public static Map<String, MapDownloadResource> allMapResources;
    private ImageButton BTN_Map_Download;
    private View RLL_Download_Map;
    private View RLL_Uninstall_Map;
    private ImageView IMG_Phone;
    private ImageView IMG_Bin_Top;
    private ImageView IMG_Bin_Bottom;
    private ProgressBar PRB_DownloadMap_Horizontal;
    private ProgressBar PRB_Download_Loading;
    private Toolbar TBAR_DownloadMap;
    private TextView TXT_Title_Download;
    private DownloadsAdapter adapter;
    /**
     * Item code to list entry; every download callback looks here first and uses allMapResources
     * only on a miss.
     */
    private Map<String, ListItem> codesMap = new HashMap<>();
    /**
     * Millisecond timestamp to bytes received since the previous progress report. A TreeMap keeps
     * the samples ordered by time. calculateDownloadEstimates prunes it, and stopPeriodicUpdates
     * empties it.
     */
    private Map<Long, Long> downloadChunksMap = new TreeMap<>();
    private Handler handler;
    private boolean refreshDownloadEstimates;
    private SKToolsDownloadManager downloadManager;
    /**
     * Set once in onCreate; it decides the layout, whether touching the button opens the bin lid,
     * and whether a drop deletes or downloads.
     */
    private Boolean isInstalled = false;
    /**
     * Start of the speed window, reset each time startPeriodicUpdates runs;
     * calculateDownloadEstimates never looks back past it.
     */
    private long downloadStartTime;
    private String mapCode;
    private ApplicationRunner appContext;
    private String animationCode;
    /**
     * Sets the refresh flag and redraws once a second. The redraw has to be posted through
     * runOnUiThread. The runnable reposts itself, so it only stops when stopPeriodicUpdates or
     * onDestroy removes it from the handler.
     */
    private Runnable updater = new Runnable() {

        @Override
        public void run() {

            refreshDownloadEstimates = true;

            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    adapter.notifyDataSetChanged();

                }

            });

            handler.postDelayed(this, 1000);

        }

    };

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downloadmap);

        // When the intent carries no extras, getExtras returns null and the NullPointerException
        // is caught, so mapCode stays null for the rest of onCreate.
        try {
            mapCode = getIntent().getExtras().getString("mapCode");
        }
        catch (NullPointerException e) {
            Log.d("NULL", "Intent is null");
        }

        BTN_Map_Download = (ImageButton) findViewById(R.id.BTN_Map_Download);
        IMG_Bin_Top = (ImageView) findViewById(R.id.IMG_Bin_Top);
        IMG_Bin_Bottom = (ImageView) findViewById(R.id.IMG_Bin_Bottom);
        IMG_Phone = (ImageView) findViewById(R.id.IMG_Phone_Download);
        PRB_DownloadMap_Horizontal = (ProgressBar) findViewById(R.id.PRB_DownloadMap_Horizontal);
        PRB_Download_Loading = (ProgressBar) findViewById(R.id.PRB_Download_Loading);

        PRB_DownloadMap_Horizontal
                .getIndeterminateDrawable()
                .setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.MainColorLight),
                        PorterDuff.Mode.MULTIPLY);

        PRB_Download_Loading
                .getIndeterminateDrawable()
                .setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.MainColorLight),
                        PorterDuff.Mode.MULTIPLY);

        RLL_Download_Map = findViewById(R.id.RLL_Download_Map);
        RLL_Uninstall_Map = findViewById(R.id.RLL_Uninstall_Map);

        TBAR_DownloadMap = (Toolbar) findViewById(R.id.TBAR_MapDownload);
        TXT_Title_Download = (TextView) findViewById(R.id.TXT_TITLE_INSTALLATION);
        setSupportActionBar(TBAR_DownloadMap);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TBAR_DownloadMap.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish(); // close this activity and return to previous activity (if there is any)
            }
        });

        appContext = (ApplicationRunner) getApplication();
        handler = new Handler();

        // The touch listener starts the drag on the button, and both the bin and the phone image
        // take the same drag listener, so a drop on either one runs the same install or uninstall
        // action.
        BTN_Map_Download.setOnTouchListener(new MyTouchListener());
        IMG_Bin_Bottom.setOnDragListener(new MyDragListener());
        IMG_Phone.setOnDragListener(new MyDragListener());

        PRB_Download_Loading.getIndeterminateDrawable().setColorFilter(0xFFD7FFE4,
                android.graphics.PorterDuff.Mode.MULTIPLY);

        SKPackageURLInfo info = SKPackageManager.getInstance()
                .getURLInfoForPackageWithCode(mapCode, null, true);
        info.getMapURL();
        info.getNameBrowserFilesURL();

        // Compares every installed package name with mapCode; there is no break, so any match
        // leaves isInstalled true.
        SKPackage[] pkgs = SKPackageManager.getInstance().getInstalledPackages();
        if (pkgs != null && pkgs.length > 0) {
            for (SKPackage pkg : pkgs) {
                if (pkg.getName().equals(mapCode)) {
                    isInstalled = true;
                }
            }
        }

        // Installed maps get only the uninstall layout, with both progress bars hidden, and skip
        // the catalogue reload entirely.
        if (isInstalled) {
            RLL_Download_Map.setVisibility(View.INVISIBLE);
            RLL_Uninstall_Map.setVisibility(View.VISIBLE);
            PRB_DownloadMap_Horizontal.setVisibility(View.INVISIBLE);
            PRB_Download_Loading.setVisibility(View.INVISIBLE);

            TXT_Title_Download.setText(getResources().getString(R.string.DRAG_MAP_UNINSTALL).toUpperCase());
        } else {
            RLL_Download_Map.setVisibility(View.VISIBLE);
            RLL_Uninstall_Map.setVisibility(View.INVISIBLE);
            PRB_DownloadMap_Horizontal.setVisibility(View.VISIBLE);

            TXT_Title_Download.setText(getResources().getString(R.string.DRAG_MAP_INSTALL).toUpperCase());

            // The catalogue reload reads assets and writes the database, so it runs in
            // doInBackground. onPostExecute runs on the UI thread, and that is where the adapter
            // and download manager are created; until then downloadManager is null and
            // startDownload returns early.
            AsyncTask<Void, Void, Boolean> asyncTask = new AsyncTask<Void, Void, Boolean>() {


                @Override
                protected Boolean doInBackground (Void... voids) {

                    return initializeStaticMapResources();
                }

                @Override
                protected void onPostExecute (Boolean mapResourcesUpdated) {

                    // On success, clears the "mapResourcesUpdateNeeded" flag. On failure (an empty
                    // or missing catalogue), the activity closes without a result.
                    if (mapResourcesUpdated) {
                        appContext.getAppPrefs().saveBooleanPreference("mapResourcesUpdateNeeded",
                                false);

                        adapter = new DownloadsAdapter();
                        downloadManager = SKToolsDownloadManager.getInstance(adapter);
                        // Only the first queued resource is checked. If it is in state 2, the
                        // periodic redraw restarts at once instead of waiting for the next
                        // progress callback to change state.
                        if (!activeDownloads.isEmpty()) {
                            if (activeDownloads.get(0).getDownloadState() == 2) {
                                startPeriodicUpdates();
                            }
                        }
                    } else {
                        finish();
                    }
                }
            };

            asyncTask.execute();
        }
    }

    /**
     * Finishes with RESULT_OK and an empty intent; the same result is sent after install success
     * and after both uninstall outcomes.
     */
    private void cancelActivityWithResult () {
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Queues the map with the given code. It shows the loading spinner before the null checks,
     * adds the resource to activeDownloads as state 1, saves the queue, sets its download folder
     * in the database, and then hands the items to the download manager.
     */
    private void startDownload(String code) {
        ListItem item;
        item = new ListItem();

        PRB_Download_Loading.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getApplicationContext(),
                R.color.white), android.graphics.PorterDuff.Mode.MULTIPLY);
        PRB_Download_Loading.setVisibility(View.VISIBLE);

        if (allMapResources == null || downloadManager == null) {
            return;
        }

        // If several resources share the code, the last one iterated wins; when none matches, the
        // method returns with the spinner still showing.
        for (MapDownloadResource mapResource : allMapResources.values()) {
            if (mapResource.getCode().equals(code)) {
                item.name = mapResource.getName();
                item.downloadResource = mapResource;
            }
        }

        if (item.downloadResource == null) {
            return;
        }

        activeDownloads.add(item.downloadResource);

        /* mark the resource as queued */
        item.downloadResource.setDownloadState((byte) 1);
        appContext.getAppPrefs().saveDownloadQueuePreference(activeDownloads);

        /* create the download directories if non-existent */
        String packagesDirPath = SKMaps.getInstance().getMapInitSettings().getMapsPath() + "downloads/";
        File packagesDir = new File(packagesDirPath);
        if (!packagesDir.exists()) {
            packagesDir.mkdirs();
        }

        /* update download path */
        item.downloadResource.setDownloadPath(packagesDirPath);
        mapsDAO.updateMapResource((MapDownloadResource)item.downloadResource);

        List<SKToolsDownloadItem> downloadQueueItems;
        /* start downloading the map resources */
        if (!downloadManager.isDownloadProcessRunning()) {
            downloadQueueItems = createDownloadItemsFromDownloadResources(activeDownloads);
        } else {
            List<DownloadResource> queuedResources = new ArrayList<>();
            queuedResources.add(item.downloadResource);
            downloadQueueItems = createDownloadItemsFromDownloadResources(queuedResources);
        }
        downloadManager.startDownload(downloadQueueItems, SKMaps.getInstance().getMapInitSettings().getMapResourcesPath());

        // INVISIBLE rather than GONE, so the drag-end handler, which restores only a GONE button,
        // leaves it hidden.
        BTN_Map_Download.setVisibility(View.INVISIBLE);
    }

    private List<SKToolsDownloadItem> createDownloadItemsFromDownloadResources (List<DownloadResource> mapResources) {
        List<SKToolsDownloadItem> downloadItems = new ArrayList<>();
        for (DownloadResource mapResource : mapResources) {
            SKToolsDownloadItem skToolsDownloadItem = mapResource.toDownloadItem();
            if (mapResource.getDownloadState() == 1) { /* queued items start from the first step */
                skToolsDownloadItem.setCurrentStepIndex((byte) 0);
            } else if (mapResource.getDownloadState() == 3 ||
                    mapResource.getDownloadState() == 2) {
                /* resume from the saved step */
                skToolsDownloadItem.setCurrentStepIndex((byte) appContext.getAppPrefs().getIntPreference("downloadStepIndex"));
            }

            downloadItems.add(skToolsDownloadItem);
        }

        return downloadItems;
    }

    /**
     * Builds a fresh ListItem for every resource whose parent code equals parentCode. The order
     * follows allMapResources iteration, and an empty list comes back when nothing matches.
     */
    private List<ListItem> getChildrenOf(String parentCode) {
        List<ListItem> children = new ArrayList<>();

        for (MapDownloadResource mapResource : allMapResources.values()) {
            if (mapResource.getParentCode().equals(parentCode)) {
                ListItem child = new ListItem();
                child.name = mapResource.getName();
                child.downloadResource = mapResource;
                children.add(child);
            }
        }
        return children;
    }

    /**
     * Runs on the AsyncTask thread. It wipes the stored maps, parses one JSON asset into three
     * collections, inserts them, and reloads allMapResources. It returns true only when at least
     * one map is available.
     */
    private boolean initializeStaticMapResources() {

        /* clear the stored maps and reload them from the assets */
            mapsDAO = ResourcesDAOHandler.getInstance(this).getMapsDAO();
            mapsDAO.deleteMaps();

            /* maps */
            ArrayList<MapDownloadResource> insertedMaps = new ArrayList<>();
            HashMap<String, String> insertedMapsMenuCodes = new HashMap<>();
            HashMap<String, String> insertedParentCodes = new HashMap<>();

            try {
                /* process the textual map data given as assets in order to insert them into the database */

                    if (SKVersioningManager.getInstance().getLocalMapVersion() == 20170828) {
                    new MapDataParser().parseMapJsonData(insertedMaps, insertedMapsMenuCodes, insertedParentCodes,
                            this.getAssets().open("Maps20170828_v2.json"));


                        // The version label is a view, so it has to be updated through
                        // runOnUiThread rather than from this background thread.
                        this.runOnUiThread(new Runnable()
                        {

                            @Override
                            public void run() {
                                TextView textView = (TextView) findViewById(R.id.LB_MapVersion);

                                textView.setText("Map version " + Integer.toString(SKVersioningManager.getInstance().getLocalMapVersion()) + "/20170828");

                            }});

                }


                else {
                    new MapDataParser().parseMapJsonData(insertedMaps, insertedMapsMenuCodes, insertedParentCodes,
                            this.getAssets().open("Maps20170626.json"));

                    this.runOnUiThread(new Runnable()
                    {

                        @Override
                        public void run() {
                            TextView textView = (TextView) findViewById(R.id.LB_MapVersion);

                            textView.setText("Map version " + Integer.toString(SKVersioningManager.getInstance().getLocalMapVersion()) + "/20170626");

                        }});
                }


                /* insert the parsed map data into the database and store a reference */
                mapsDAO.insertMaps(insertedMaps, insertedMapsMenuCodes, insertedParentCodes, this);
                allMapResources = mapsDAO.getAvailableMapsForACertainType(null);

            } catch (IOException e) {
                // An IOException from opening or parsing an asset is only printed, so execution
                // still reaches the size check below.
                e.printStackTrace();

            }

        return allMapResources != null && allMapResources.size() > 0;
    }

    /**
     * Reads the "downloadQueue" preference as a JSON array of map codes and maps each one through
     * allMapResources, keeping the stored order. A missing preference, which Gson parses to null,
     * gives an empty list, and a code that allMapResources lacks adds a null element.
     */
    private List<DownloadResource> getActiveMapDownloads() {
        List<DownloadResource> mapDownloads = new ArrayList<DownloadResource>();
        String queuedMapsJson = appContext.getAppPrefs().getStringPreference("downloadQueue");
        Gson gson = new Gson();
        String[] queuedResources = gson.fromJson(queuedMapsJson, String[].class);
        if (queuedResources == null) {
            return mapDownloads;
        }

        for (String queuedMapCode : queuedResources) {
            mapDownloads.add(allMapResources.get(queuedMapCode));
        }

        return mapDownloads;
    }

    /**
     * Formats milliseconds as hours, minutes and seconds, each padded to two digits. For example,
     * 3,725,000 ms is 3725 s, which gives "01:02:05". Hours do not wrap, so 100 hours prints as
     * "100".
     */
    public static String getFormattedTime(long timeInMillis) {

        // Builds the format string "%02d" by escaping the first percent sign.
        String timeFormat = String.format("%%0%dd", 2);

        long seconds = timeInMillis / 1000;

        long hours = seconds / 3600;
        String secondsText = String.format(timeFormat, (long) seconds % 60);
        String minutesText = String.format(timeFormat, (long) (seconds % 3600) / 60);
        String hoursText = String.format(timeFormat, (long) hours);

        return hoursText + ":" + minutesText + ":" + secondsText;
    }

    /**
     * Takes the largest unit whose divider is less than or equal to the byte count. For example,
     * 1536 fails the TB, GB and MB tests and passes KILO, so it becomes 1.5, shown as "1.5 KB".
     * Zero or a negative count matches no divider and returns "0 B".
     */
    public static String convertBytesToStringRepresentation(long bytesCount) {

        final long[] dividers = new long[]{TERRA, GIGA, MEGA, KILO, 1};
        final String[] units = new String[]{"TB", "GB", "MB", "KB", "B"};
        String result = null;

        for (int i = 0; i < dividers.length; i++) {

            final long divider = dividers[i];
            if (bytesCount >= divider) {

                result = DownloadMapActivity.formatDecimals(bytesCount, divider, units[i]);
                break;

            }

        }

        if (result == null) {
            result = "0 B";
        }

        return result;
    }

    /**
     * The first tick comes after three seconds, and then updater repeats every second. A second
     * call before stopping posts updater again, and removeCallbacks clears every pending post at
     * once.
     */
    private void startPeriodicUpdates() {

        downloadStartTime = System.currentTimeMillis();
        handler.postDelayed(updater, 3000);

    }

    /**
     * Clearing the samples means the next speed estimate does not count bytes from an earlier
     * download session.
     */
    private void stopPeriodicUpdates() {

        downloadChunksMap.clear();
        handler.removeCallbacks(updater);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // updater reposts itself, so without this removal it would keep running, and touching the
        // adapter, after the activity is destroyed.
        handler.removeCallbacks(updater);
    }

    /**
     * Divides by the unit size unless the unit is bytes. The pattern gives thousands grouping and
     * at most one decimal, rounded half-even, so 1,572,864 bytes over MEGA gives "1.5 MB". The
     * separators follow the default locale.
     */
    private static String formatDecimals(final long number, final long divider, final String unit) {

        double value;

        if (divider > 1) {

            value = (double) number / (double) divider;

        } else {

            value = number;

        }

        final DecimalFormat format = new DecimalFormat("#,##0.#");
        return format.format(value) + " " + unit;

    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Both known codes finish the activity with a result before the toast is shown; any other
        // code leaves the screen open.
        switch (animationCode) {
            case "SUCCESSFULLY_UNINSTALLED" :
                cancelActivityWithResult();
                AlertCreator.createToast(getResources().getString(R.string.MAP_SUCCESSFULLY_UNINSTALLED), this).show();
                break;

            case "UNSUCCESSFULLY_UNINSTALLED" :
                cancelActivityWithResult();
                AlertCreator.createToast(getResources().getString(R.string.MAP_UNSUCCESSFULLY_UNINSTALLED), this).show();
                break;
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {}

    /**
     * Pairs a display name with its resource. compareTo orders by name and treats a null item or a
     * null name on either side as equal (0).
     */
    private class ListItem implements Comparable<ListItem> {
        private String name;

        private DownloadResource downloadResource;
        private ListItem parent;

        private List<ListItem> children ;

        @Override
        public int compareTo(ListItem other) {
            if (other != null && other.name != null && name != null) {
                return this.name.compareTo(other.name);
            } else {
                return 0;
            }
        }
    }

    /**
     * Passed to SKToolsDownloadManager.getInstance as the download listener. getCount returns 0
     * and getView returns null. Each callback finds the resource through codesMap, falling back to
     * allMapResources, copies the reported values into it, and persists the change to the database
     * and preferences.
     */
    private class DownloadsAdapter extends BaseAdapter implements SKToolsDownloadListener {

        @Override
        public int getCount() {
            return 0;
        }

        @Override
        public ListItem getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /* calculate download speed (in bytes) and estimated time left */
        private Pair<String, String> calculateDownloadEstimates(DownloadResource downloadResource, int seconds) {

            long maxTimeWindow = seconds * 1000;
            long currentTime = System.currentTimeMillis();

            long timeInterval;
            // A download that started less than one window ago is measured over its real elapsed
            // time, so the early speed is not diluted by time before it started.
            if ((currentTime - maxTimeWindow) < downloadStartTime) {

                timeInterval = currentTime - downloadStartTime;

            } else {

                timeInterval = maxTimeWindow;

            }

            Iterator it = downloadChunksMap.entrySet().iterator();

            long noBytes = 0;
            while (it.hasNext()) {

                Map.Entry pair = (Map.Entry) it.next();
                long chunkTimestamp = (Long) pair.getKey();
                long chunkBytes = (Long) pair.getValue();

                if ((currentTime - chunkTimestamp) > maxTimeWindow) {

                    // The iterator's remove is used so that old samples can be pruned while
                    // walking the map without a ConcurrentModificationException.
                    it.remove();

                } else {

                    noBytes += chunkBytes;

                }

            }

            long bytesPerSecond = 0;
            String timeEstimate = "";
            if (noBytes != 0) {

                float timeIntervalDouble = (float) timeInterval / 1000.0f;
                bytesPerSecond = Math.round(((float) noBytes / timeIntervalDouble));

                /* estimate the remaining time for the complete download */
                if (downloadResource instanceof MapDownloadResource) {

                    /* estimate remaining time */
                    MapDownloadResource mapResource = (MapDownloadResource)downloadResource;
                    long totalBytes = mapResource.getSkmAndZipFilesSize() + mapResource.getTXGFileSize();
                    long remainingBytes = totalBytes - mapResource.getNoDownloadedBytes();
                    // Stays in long arithmetic and gives milliseconds, because timeInterval is in
                    // ms and the two byte counts cancel.
                    long remainingTime = timeInterval * remainingBytes / noBytes;
                    String formattedTimeLeft = getFormattedTime(remainingTime);

                    timeEstimate = formattedTimeLeft;

                }

            } else {

                // With no bytes in the window, the speed stays 0 ("0 B/s") and the time shows "-";
                // this also avoids dividing by noBytes. A resource that is not a map resource gets
                // an empty time when there are bytes.
                timeEstimate = "-";

            }

            return new Pair<>(DownloadMapActivity.convertBytesToStringRepresentation(bytesPerSecond) + "/s", timeEstimate);
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            return null;
        }

        /**
         * Downloaded bytes over the SKM/zip size plus the TXG size, truncated to an int. For
         * example, 3,000,000 of 12,000,000 gives 25. Resources that are not map resources return
         * 0.
         */
        private int getPercentage(DownloadResource downloadResource) {

            int percentage = 0;

            if (downloadResource instanceof MapDownloadResource) {

                MapDownloadResource mapResource = (MapDownloadResource)downloadResource;
                float totalResourcesBytes = mapResource.getSkmAndZipFilesSize() + mapResource.getTXGFileSize();

                percentage = (int) ((float) mapResource.getNoDownloadedBytes() / totalResourcesBytes * 100.0f);
            }

            return percentage;
        }

        /**
         * Returns only the total size of the map resource as plain digits, such as "12000000", and
         * an empty string for other resources.
         */
        private String getTextProgress(DownloadResource downloadResource) {

            String textProgress = "";

            if (downloadResource instanceof MapDownloadResource) {
                MapDownloadResource mapResource = (MapDownloadResource)downloadResource;
                long totalResourcesBytes = mapResource.getSkmAndZipFilesSize() + mapResource.getTXGFileSize();
                textProgress += totalResourcesBytes;
            }

            return textProgress;
        }

        /**
         * Computes the byte delta against the stored count before overwriting it, so each call
         * adds exactly the new bytes as one speed sample. For example, stored 1,000,000 and
         * reported 1,250,000 record a chunk of 250,000. changedSteps is true only when the
         * reported state differs from the stored one.
         */
        @Override
        public void onDownloadProgress (final SKToolsDownloadItem resource) {
            DownloadResource downloadResource;
            long bytesDownloadedInTimeFrame = 0;
            boolean changedSteps = false;
            ListItem listItem = codesMap.get(resource.getItemCode());

            if (listItem != null) {
                if (resource.getDownloadState() != listItem.downloadResource.getDownloadState()) {
                    changedSteps = true;
                }

                bytesDownloadedInTimeFrame = resource.getNoDownloadedBytes() - listItem.downloadResource.getNoDownloadedBytes();
                listItem.downloadResource.setNoDownloadedBytes(resource.getNoDownloadedBytes());
                listItem.downloadResource.setDownloadState(resource.getDownloadState());

                downloadResource = listItem.downloadResource;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run () {
                        notifyDataSetChanged();
                    }
                });
            } else {

                /* try to search deeper, if the item has not yet been inserted into the list */
                downloadResource = allMapResources.get(resource.getItemCode());

                bytesDownloadedInTimeFrame = resource.getNoDownloadedBytes() - downloadResource.getNoDownloadedBytes();

                if (resource.getDownloadState() != downloadResource.getDownloadState()) {
                    changedSteps = true;
                }

                /* update the downloaded resource accordingly */
                downloadResource.setNoDownloadedBytes(resource.getNoDownloadedBytes());
                downloadResource.setDownloadState(resource.getDownloadState());
            }

            /* if download has just finished */
            if (downloadResource.getDownloadState() == 4) {
                activeDownloads.remove(downloadResource);
                appContext.getAppPrefs().saveDownloadQueuePreference(activeDownloads);
            }
            else if (downloadResource.getDownloadState() == 2) {
                // Samples are kept only in state 2, and the updater is started only on the
                // transition into 2, so repeated progress calls in that state do not restart the
                // window.
                downloadChunksMap.put(System.currentTimeMillis(), bytesDownloadedInTimeFrame);

                if (changedSteps) {
                    startPeriodicUpdates();
                }
            }

            /* stop updates if the download is no longer ongoing */
            if (downloadResource.getDownloadState() != 2) {
                stopPeriodicUpdates();
            }

            // The database is written only on state transitions, not on every progress report;
            // byte counts between transitions stay in memory.
            if (changedSteps) {
                mapsDAO.updateMapResource((MapDownloadResource)downloadResource);
            }

            PRB_DownloadMap_Horizontal.setProgress(getPercentage(downloadResource));
            // The current step is saved on every report, so a later resume can restart from the
            // latest step rather than from step 0.
            appContext.getAppPrefs().saveDownloadStepPreference(resource.getCurrentStepIndex());

        }

        @Override
        public void onDownloadCancelled (String resourceCode) {
            /* stop updates */
            stopPeriodicUpdates();

            DownloadResource downloadResource;
            ListItem listItem = codesMap.get(resourceCode);

            if (listItem != null) {
                listItem.downloadResource.setNoDownloadedBytes(0);
                listItem.downloadResource.setDownloadState((byte) 0);

                downloadResource = listItem.downloadResource;
                activeDownloads.remove(downloadResource);

                mapsDAO.updateMapResource((MapDownloadResource)listItem.downloadResource);

                runOnUiThread(new Runnable() {
                    public void run () {
                        PRB_Download_Loading.setVisibility(View.INVISIBLE);
                        DownloadsAdapter.this.notifyDataSetChanged();
                    }
                });
            } else {

                /* try to search deeper, if the item has not yet been inserted into the list */
                downloadResource = allMapResources.get(resourceCode);

                /* update the downloaded resource accordingly */
                downloadResource.setNoDownloadedBytes(0);
                downloadResource.setDownloadState((byte) 0);
                activeDownloads.remove(downloadResource);

                mapsDAO.updateMapResource((MapDownloadResource)downloadResource);
            }

            appContext.getAppPrefs().saveDownloadQueuePreference(activeDownloads);
        }

        @Override
        public void onAllDownloadsCancelled () {
            /* stop updates */
            stopPeriodicUpdates();

            appContext.getAppPrefs().saveDownloadStepPreference(0);

            for (DownloadResource downloadResource : activeDownloads) {
                downloadResource.setDownloadState((byte) 0);
                downloadResource.setNoDownloadedBytes(0);
            }

            mapsDAO.clearResourcesInDownloadQueue();
            activeDownloads.clear();
            appContext.getAppPrefs().saveDownloadQueuePreference(activeDownloads);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PRB_Download_Loading.setVisibility(View.INVISIBLE);
                    DownloadsAdapter.this.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void onDownloadPaused (SKToolsDownloadItem resource) {
            /* stop updates */
            stopPeriodicUpdates();

            DownloadResource downloadResource;
            ListItem listItem = codesMap.get(resource.getItemCode());

            if (listItem != null) {
                listItem.downloadResource.setDownloadState(resource.getDownloadState());
                listItem.downloadResource.setNoDownloadedBytes(resource.getNoDownloadedBytes());
                downloadResource = listItem.downloadResource;

                mapsDAO.updateMapResource((MapDownloadResource)listItem.downloadResource);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PRB_Download_Loading.setVisibility(View.INVISIBLE);
                        DownloadsAdapter.this.notifyDataSetChanged();
                    }
                });
            } else {
                /* try to search deeper, if the item has not yet been inserted into the list */
                downloadResource = allMapResources.get(resource.getItemCode());

                /* update the downloaded resource accordingly */
                downloadResource.setDownloadState(resource.getDownloadState());
                downloadResource.setNoDownloadedBytes(resource.getNoDownloadedBytes());
                mapsDAO.updateMapResource((MapDownloadResource)downloadResource);
            }

            appContext.getAppPrefs().saveDownloadStepPreference(resource.getCurrentStepIndex());
        }

        @Override
        public void onInstallFinished (SKToolsDownloadItem resource) {

            DownloadResource downloadResource;
            ListItem listItem = codesMap.get(resource.getItemCode());

            if (listItem != null) {
                listItem.downloadResource.setDownloadState((byte) 6);
                downloadResource = listItem.downloadResource;

                mapsDAO.updateMapResource((MapDownloadResource)listItem.downloadResource);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DownloadsAdapter.this.notifyDataSetChanged();
                    }
                });
            } else {
                /* try to search deeper, if the item has not yet been inserted into the list */
                downloadResource = allMapResources.get(resource.getItemCode());

                /* update the downloaded resource accordingly */
                downloadResource.setDownloadState((byte) 6);
                mapsDAO.updateMapResource((MapDownloadResource)downloadResource);
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PRB_Download_Loading.setVisibility(View.INVISIBLE);
                    cancelActivityWithResult();
                    Toast.makeText(appContext, getResources().getString(R.string.MAP_SUCCESSFULLY_INSTALLED), Toast.LENGTH_LONG).show();
                }
            });

        }

        @Override
        public void onInstallStarted (SKToolsDownloadItem resource) {

            DownloadResource downloadResource;
            ListItem listItem = codesMap.get(resource.getItemCode());

            if (listItem != null) {
                listItem.downloadResource.setDownloadState((byte) 5);
                downloadResource = listItem.downloadResource;
                mapsDAO.updateMapResource((MapDownloadResource)listItem.downloadResource);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PRB_Download_Loading.setVisibility(View.VISIBLE);
                        DownloadsAdapter.this.notifyDataSetChanged();
                    }
                });
            } else {

                /* try to search deeper, if the item has not yet been inserted into the list */
                downloadResource = allMapResources.get(resource.getItemCode());

                /* update the downloaded resource accordingly */
                downloadResource.setDownloadState((byte) 5);
                mapsDAO.updateMapResource((MapDownloadResource)downloadResource);
            }
        }

        @Override
        public void onInternetConnectionFailed (SKToolsDownloadItem resource, boolean retry) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PRB_Download_Loading.setVisibility(View.INVISIBLE);
                }
            });

            stopPeriodicUpdates();
            appContext.getAppPrefs().saveDownloadStepPreference(resource.getCurrentStepIndex());

        }

        @Override
        public void onNotEnoughMemoryOnCurrentStorage (SKToolsDownloadItem resource) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PRB_Download_Loading.setVisibility(View.INVISIBLE);
                    AlertCreator.createToast(getResources().getString(R.string.ERROR_DOWNLOAD_NOT_ENOUGH_SPACE), DownloadMapActivity.this).show();
                }
            });
        }
    }

    /**
     * On ACTION_DOWN, starts a drag whose local state is the touched button, which MyDragListener
     * reads back through getLocalState. API 24 and later use startDragAndDrop, and older versions
     * use startDrag. Returning true consumes the down event; other actions return false.
     */
    private final class MyTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                ClipData data = ClipData.newPlainText("", "");
                View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    view.startDragAndDrop(data, shadowBuilder, view, 0);
                } else {
                    view.startDrag(data, shadowBuilder, view, 0);
                }

                // The button is hidden while its shadow is being dragged. ACTION_DRAG_ENDED makes
                // it visible again unless a started download has hidden it.
                view.setVisibility(View.GONE);
                // For an installed map, the bin lid opens as soon as the drag begins, and
                // DRAG_ENDED plays the closing animation.
                if (isInstalled) {
                    Animation animation = AnimationUtils.loadAnimation(DownloadMapActivity.this, R.anim.open_bin_rotation);
                    IMG_Bin_Top.startAnimation(animation);
                }
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Returning true for every event, including ACTION_DRAG_STARTED through the default branch, is
     * what lets both target views go on to receive the drop and end events. Each target therefore
     * runs the end handling on its own.
     */
    class MyDragListener implements View.OnDragListener {
        @Override
        public boolean onDrag(View v, DragEvent event) {

            int dragEvent = event.getAction();
            final View view = (View) event.getLocalState();
            switch (dragEvent) {
                case DragEvent.ACTION_DRAG_ENDED:
                    System.out.print("");
                    // Posted so the visibility change runs after the current drag dispatch. Only
                    // GONE is restored, so a button left INVISIBLE by startDownload stays hidden.
                    view.post(new Runnable() {
                        public void run() {
                            if (view.getVisibility() == View.GONE) {
                                view.setVisibility(View.VISIBLE);
                            }
                        }
                    });

                    Animation animation = AnimationUtils.loadAnimation(DownloadMapActivity.this, R.anim.close_bin_rotation);
                    IMG_Bin_Top.startAnimation(animation);

                    break;
                case DragEvent.ACTION_DRAG_ENTERED:
                    break;
                case DragEvent.ACTION_DRAG_EXITED:
                    break;
                // An installed map is deleted, and either outcome closes the screen with a result.
                // If deleteOfflinePackage throws, only a toast is shown, the screen stays open,
                // and control falls through to the default break. For a map that is not installed,
                // the download is queued.
                case DragEvent.ACTION_DROP:
                    if (isInstalled) {
                        try {
                            if (SKPackageManager.getInstance().deleteOfflinePackage(mapCode)) {
                                cancelActivityWithResult();
                                Toast.makeText(appContext, getResources().getString(R.string.MAP_SUCCESSFULLY_UNINSTALLED), Toast.LENGTH_LONG).show();
                            } else {
                                cancelActivityWithResult();
                                Toast.makeText(appContext, getResources().getString(R.string.MAP_UNSUCCESSFULLY_UNINSTALLED), Toast.LENGTH_LONG).show();
                            }
                            break;

                        } catch (Exception e) {
                            Toast.makeText(appContext, getResources().getString(R.string.MAP_UNSUCCESSFULLY_UNINSTALLED), Toast.LENGTH_LONG).show();
                        }

                    } else {
                        startDownload(mapCode);
                        return true;
                    }
                default:

                    break;
            }

            return true;
        }
    }
}
