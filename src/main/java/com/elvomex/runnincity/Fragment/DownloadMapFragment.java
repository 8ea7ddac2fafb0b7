/*
 * Shows a dialog for downloading one city's map region and drives that download through the SKMaps
 * download tools. When the view is created, a background task rebuilds the map resource table from
 * a bundled JSON asset. It then creates a DownloadsAdapter, which also serves as the download
 * listener. Starting a download queues the region's resource, saves the queue and the resource,
 * and hands download items to SKToolsDownloadManager. Listener callbacks copy state and byte
 * counts back onto the static resources, save them, and report percentage and text to the hosting
 * activity through DownloadMapInterface. While the resource is in state 2, a Handler refreshes the
 * adapter every second and byte chunks are kept by timestamp for speed estimates.
 */
package com.elvomex.runnincity.Fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.elvomex.runnincity.ApplicationRunner;
import com.elvomex.runnincity.Interfaces.OnAlertClosed;
import com.elvomex.runnincity.MapDatabase.DownloadResource;
import com.elvomex.runnincity.MapDatabase.MapDataParser;
import com.elvomex.runnincity.MapDatabase.MapDownloadResource;
import com.elvomex.runnincity.MapDatabase.MapsDAO;
import com.elvomex.runnincity.MapDatabase.ResourcesDAOHandler;
import com.elvomex.runnincity.R;
import com.elvomex.runnincity.Util.AlertCreator;
import com.elvomex.runnincity.Util.AlertsManager;
import com.zentatec.ngx.SKMaps;
import com.zentatec.ngx.packages.SKPackage;
import com.zentatec.ngx.packages.SKPackageManager;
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
 * The hosting activity must implement DownloadMapInterface. City name, image and region code reach
 * the instance through setters called from newInstance and are kept in plain fields, not in an
 * arguments Bundle.
 */
public class DownloadMapFragment extends DialogFragment{
    /**
     * Static and shared by every instance; assigned only in initializeStaticMapResources, so it
     * stays null until that method has run once.
     */
    public static MapsDAO mapsDAO;
    /**
     * Assigned in onCreateView; the listener callbacks, startDownload and exitDownload read
     * preferences and analytics through it.
     */
    private ApplicationRunner appContext;

    /**
     * Binary multiples used by convertBytesToStringRepresentation, largest first; TERRA is
     * 1,099,511,627,776 bytes.
     */
    public final static long TERRA = 1024L * 1024L * 1024L * 1024L;
    public final static long GIGA  = 1024L * 1024L * 1024L;
    public final static long MEGA  = 1024L * 1024L;
    public final static long KILO  = 1024L;

    private Button BTN_StartDownloadMap,BTN_CancelDownloadMap;
    private ProgressBar PRB_DownloadMap;
    private ImageView IMG_DownloadMapCity;
    private TextView TXT_City_Download, TXT_DownloadSize;
    private String cityName;
    private Bitmap imageCityBitmap;
    /**
     * The code that startDownload queues and that isMapInstalled compares with installed package
     * names; it stays empty until setRegionZentatecCode is called.
     */
    private String regionZentatecCode = "";
    private DownloadsAdapter adapter;
    //all static map resources
    public static Map<String, MapDownloadResource> allMapResources;
    /** active map resources */
    public static List<DownloadResource> activeDownloads = new ArrayList<>();
    /**
     * Created in onPostExecute, or lazily in startDownload or exitDownload; each time it is
     * obtained with a freshly built adapter as its listener.
     */
    private SKToolsDownloadManager downloadManager;
    private static final String ARGUMENT_SKOBBLERCODE = "ZentatecCode";

    /**
     * Each listener callback looks here first by item code; when no entry exists, it falls back to
     * the resource of the same code in allMapResources.
     */
    private Map<String, ListItem> codesMap = new HashMap<String, ListItem>();
    /**
     * Maps a timestamp in milliseconds to the bytes received since the previous progress callback,
     * ordered by time. Two chunks in the same millisecond share a key, so the later one replaces
     * the earlier. stopPeriodicUpdates empties it.
     */
    private Map<Long, Long> downloadChunksMap = new TreeMap<Long, Long>();
    /**
     * Reset by startPeriodicUpdates; calculateDownloadEstimates uses it to shorten the averaging
     * window early in a download.
     */
    private long downloadStartTime;

    /**
     * Created in onCreateView. startPeriodicUpdates and stopPeriodicUpdates dereference it, so
     * both depend on the view having been created first.
     */
    private Handler handler;


    /**
     * Pairs a resource's display name with the resource itself; startDownload fills both from the
     * matching entry of allMapResources.
     */
    private class ListItem implements Comparable<ListItem>{
        private String name;
        private DownloadResource downloadResource;

        /**
         * Orders by name. It returns 0, treating the items as equal, when the other item or either
         * name is null.
         */
        @Override
        public int compareTo(ListItem another) {
            if(another != null && another.name != null && name != null){
                return name.compareTo(another.name);
            } else {
                return 0;
            }
        }
    }

    /**
     * Besides the adapter role, it receives every SKToolsDownloadManager callback. It mirrors the
     * item's state and byte count onto the matching DownloadResource, saves changes through
     * mapsDAO and the app preferences, and forwards progress to the host through mCallback.
     */
    private class DownloadsAdapter extends BaseAdapter implements SKToolsDownloadListener{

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

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return null;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        /**
         * Returns 0 for any resource that is not a MapDownloadResource. Otherwise it divides the
         * downloaded bytes by the SKM/zip size plus the TXG size.
         */
        private int getPercentage(DownloadResource downloadResource){
            int percentage = 0;
            if(downloadResource instanceof MapDownloadResource){
                MapDownloadResource mapResource = (MapDownloadResource) downloadResource;
                Long totalSize = mapResource.getSkmAndZipFilesSize() + mapResource.getTXGFileSize();
                // The division is in floats, then truncated to int. For example, 50,000,000 of
                // 200,000,000 bytes gives 0.25 × 100 = 25.
                percentage = (int)(((float)mapResource.getNoDownloadedBytes())/((float)totalSize) * 100);
                Log.d("MAP","bytes downloaded " + String.valueOf(mapResource.getNoDownloadedBytes()));
            }
            return percentage;
        }

        /**
         * A null resource, or one that is not a MapDownloadResource, fails the instanceof check
         * and yields an empty string. This is what TXT_DownloadSize shows when the region code is
         * not found.
         */
        public String getTextProgress(DownloadResource downloadResource){
            String text = "";
            if(downloadResource instanceof MapDownloadResource){
                MapDownloadResource mapResource = (MapDownloadResource) downloadResource;
                Long totalSize = mapResource.getSkmAndZipFilesSize() + mapResource.getTXGFileSize();
                // Integer arithmetic throughout, so it truncates. 10,485,760 bytes gives
                // 10,485,760 / 1,048,576 = 10, shown as "10".
                String totalSizeInMB = String.valueOf(totalSize / (1024 * 1024));
                // The downloaded count truncates the same way. For example, 5,000,000 bytes of a
                // 10,485,760-byte total reads "4 / 10MB".
                String actualProgress = String.valueOf(mapResource.getNoDownloadedBytes() / (1024 * 1024));
                text = actualProgress + " / " + totalSizeInMB + "MB";
            }
            return text;
        }

        /**
         * Estimates speed and remaining time from the chunks recorded in downloadChunksMap during
         * the last time seconds. It returns the speed as a formatted rate and the remaining time
         * as hh:mm:ss, or "-" when no bytes fall inside the window.
         */
        private Pair<String, String> calculateDownloadEstimates(DownloadResource resource, int time) {
            time *= 1000;
            long currentTime = System.currentTimeMillis();
            long downloadTime;
            long totalBytesDownloaded = 0;
            // The window is the shorter of time and the time since periodic updates started. For
            // example, with time 5 (5,000 ms) and a start 2,000 ms ago, downloadTime is 2,000.
            if(currentTime - time < downloadStartTime){
                downloadTime = currentTime - downloadStartTime;
            }else{
                downloadTime = time;
            }
            Iterator<Map.Entry<Long, Long>> iter = downloadChunksMap.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<Long, Long> entry = iter.next();
                long downloadedTime = entry.getKey();
                long downloadedBytes = entry.getValue();
                // Chunks older than the window are removed from the shared map, not just skipped,
                // so later calls see only recent entries.
                if(currentTime - downloadedTime > time){
                    iter.remove();
                }else{
                    totalBytesDownloaded += downloadedBytes;
                }
            }
            // Bytes per second over the window. For example, 1,000,000 bytes in 2,000 ms gives
            // 500,000, which formats as "488.3 KB/s".
            int speed = (int) Math.round(totalBytesDownloaded / (downloadTime / 1000f));
            String timeString = "";
            if(totalBytesDownloaded == 0){
                timeString = "-";
            }else{
                if(resource instanceof MapDownloadResource){
                    MapDownloadResource mapResource = (MapDownloadResource) resource;
                    // Scales the window by the bytes still missing relative to the bytes in the
                    // window. For example, with 7,000,000 bytes left, 2,000 × 7,000,000 /
                    // 1,000,000 = 14,000 ms, shown as "00:00:14".
                    long remainingTime = (downloadTime * (mapResource.getSkmAndZipFilesSize()+mapResource.getTXGFileSize() - mapResource.getNoDownloadedBytes())) / totalBytesDownloaded;
                    timeString = getFormattedTime(remainingTime);
                }
            }

            return new Pair<String, String> (convertBytesToStringRepresentation(speed) + "/s", timeString);
        }

        @Override
        public void onDownloadProgress(final SKToolsDownloadItem downloadItem) {
            long downloadedBytes = 0;
            boolean downloadStateChanged = false;

            ListItem listItem = codesMap.get(downloadItem.getItemCode());

            DownloadResource downloadResource;
            if (listItem != null) {
                if (downloadItem.getDownloadState() != listItem.downloadResource.getDownloadState()) {
                    downloadStateChanged = true;
                }
                downloadedBytes = downloadItem.getNoDownloadedBytes() - listItem.downloadResource.getNoDownloadedBytes();
                listItem.downloadResource.setNoDownloadedBytes(downloadItem.getNoDownloadedBytes());
                listItem.downloadResource.setDownloadState(downloadItem.getDownloadState());
                downloadResource = listItem.downloadResource;
                if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DownloadsAdapter.this.notifyDataSetChanged();
                    }
                });
            } else {
                // The fallback assumes the item code is a key of allMapResources. The resource
                // found there is updated in place, so the change is visible through the static map
                // and the queue.
                downloadResource = allMapResources.get(downloadItem.getItemCode());
                downloadedBytes = downloadItem.getNoDownloadedBytes() - downloadResource.getNoDownloadedBytes();
                if (downloadItem.getDownloadState() != downloadResource.getDownloadState()) {
                    downloadStateChanged = true;
                }
                downloadResource.setNoDownloadedBytes(downloadItem.getNoDownloadedBytes());
                downloadResource.setDownloadState(downloadItem.getDownloadState());
            }

            // State 4 takes the resource out of the queue and saves the shortened queue to
            // preferences.
            if (downloadResource.getDownloadState() == 4) {
                activeDownloads.remove(downloadResource);
                appContext.getAppPrefs().saveDownloadQueuePreference(activeDownloads);
            } else if (downloadResource.getDownloadState() == 2) {
                // Only state 2 records a chunk. Periodic updates start only when the state has
                // just changed, so the start time is not reset on every chunk.
                downloadChunksMap.put(System.currentTimeMillis(), downloadedBytes);
                if (downloadStateChanged) {
                    startPeriodicUpdates();
                }
            }

            // Any state other than 2 stops the periodic refresh, which also empties the chunk
            // history.
            if (downloadResource.getDownloadState() != 2) {
                stopPeriodicUpdates();
            }

            // The DAO is written only when the state changes; byte counts alone are not saved
            // here. The cast requires the resource to be a MapDownloadResource.
            if (downloadStateChanged) {
                mapsDAO.updateMapResource((MapDownloadResource) downloadResource);
            }

            // update progress
            mCallback.getProgressMapDownload(getPercentage(downloadResource));
            // Percentage and text go to the host on every progress callback, whatever the state.
            // The item's current step index is then saved to preferences.
            mCallback.getProgressText(getTextProgress(downloadResource));
            appContext.getAppPrefs().saveDownloadStepPreference(downloadItem.getCurrentStepIndex());
        }

        /**
         * Resets the cancelled resource to zero bytes and state 0, removes it from the queue and
         * saves it through the DAO. The adapter refresh is posted to the UI thread only on the
         * codesMap branch.
         */
        @Override
        public void onDownloadCancelled(String itemCode) {
            stopPeriodicUpdates();
            ListItem listItem = codesMap.get(itemCode);
            if (listItem != null) {
                listItem.downloadResource.setNoDownloadedBytes(0);
                listItem.downloadResource.setDownloadState((byte) 0);

                activeDownloads.remove(listItem.downloadResource);

                mapsDAO.updateMapResource((MapDownloadResource) listItem.downloadResource);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DownloadsAdapter.this.notifyDataSetChanged();
                    }
                });
            } else {
                DownloadResource downloadResource = allMapResources.get(itemCode);
                downloadResource.setNoDownloadedBytes(0);
                downloadResource.setDownloadState((byte) 0);

                activeDownloads.remove(downloadResource);

                mapsDAO.updateMapResource((MapDownloadResource) downloadResource);
            }

            // Runs after either branch, so the saved queue never contains the cancelled resource.
            appContext.getAppPrefs().saveDownloadQueuePreference(activeDownloads);
        }

        /**
         * Stops refreshing, resets the saved step index to 0, and returns every queued resource to
         * state 0 with zero bytes. It then clears the DAO's download queue and both the in-memory
         * and saved queues.
         */
        @Override
        public void onAllDownloadsCancelled() {
            stopPeriodicUpdates();
            appContext.getAppPrefs().saveDownloadStepPreference(0);

            // The reset loop must run before activeDownloads.clear(); clearing first would leave
            // the shared resource objects with their old state and byte counts.
            for (DownloadResource downloadResource : activeDownloads) {
                downloadResource.setDownloadState((byte) 0);
                downloadResource.setNoDownloadedBytes(0);
            }

            mapsDAO.clearResourcesInDownloadQueue();

            activeDownloads.clear();
            appContext.getAppPrefs().saveDownloadQueuePreference(activeDownloads);

            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DownloadsAdapter.this.notifyDataSetChanged();
                    }
                });
            }
        }

        /**
         * Copies the paused item's state and byte count onto its resource and saves it through the
         * DAO. It also records the step index in preferences so that a later resume can read it.
         */
        @Override
        public void onDownloadPaused(SKToolsDownloadItem downloadItem) {
            stopPeriodicUpdates();
            ListItem listItem = codesMap.get(downloadItem.getItemCode());

            if (listItem != null) {
                listItem.downloadResource.setDownloadState(downloadItem.getDownloadState());
                listItem.downloadResource.setNoDownloadedBytes(downloadItem.getNoDownloadedBytes());
                mapsDAO.updateMapResource((MapDownloadResource) listItem.downloadResource);
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DownloadsAdapter.this.notifyDataSetChanged();
                        }
                    });
                }
            } else {
                DownloadResource downloadResource = allMapResources.get(downloadItem.getItemCode());

                downloadResource.setDownloadState(downloadItem.getDownloadState());
                downloadResource.setNoDownloadedBytes(downloadItem.getNoDownloadedBytes());
                mapsDAO.updateMapResource((MapDownloadResource) downloadResource);
            }

            appContext.getAppPrefs().saveDownloadStepPreference(downloadItem.getCurrentStepIndex());
        }

        /**
         * Marks the resource as state 6 and saves it.
         */
        @Override
        public void onInstallFinished(SKToolsDownloadItem downloadItem) {
            ListItem listItem = codesMap.get(downloadItem.getItemCode());

            if (listItem != null) {
                listItem.downloadResource.setDownloadState((byte) 6);
                DownloadResource downloadResource = listItem.downloadResource;
                mapsDAO.updateMapResource((MapDownloadResource) listItem.downloadResource);

                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DownloadsAdapter.this.notifyDataSetChanged();
                        }
                    });
                }
            } else {
                DownloadResource downloadResource = allMapResources.get(downloadItem.getItemCode());
                downloadResource.setDownloadState((byte) 6);
                mapsDAO.updateMapResource((MapDownloadResource) downloadResource);
            }
            // The host callback and the success toast run on the UI thread after either branch,
            // and only while the fragment is attached to an activity.
            if(getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run(){
                        mCallback.onMapInstalledWithSuccess();
                        Toast.makeText(appContext, getResources().getString(R.string.MAP_SUCCESSFULLY_INSTALLED), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

        /**
         * Marks the resource as state 5 and saves it; nothing is reported to the host at this
         * point.
         */
        @Override
        public void onInstallStarted(SKToolsDownloadItem downloadItem) {
            ListItem listItem = codesMap.get(downloadItem.getItemCode());

            if (listItem != null) {
                listItem.downloadResource.setDownloadState((byte) 5);
                mapsDAO.updateMapResource((MapDownloadResource) listItem.downloadResource);
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DownloadsAdapter.this.notifyDataSetChanged();
                        }
                    });
                }
            } else {
                DownloadResource downloadResource = allMapResources.get(downloadItem.getItemCode());
                downloadResource.setDownloadState((byte) 5);
                mapsDAO.updateMapResource((MapDownloadResource) downloadResource);
            }
        }

        /**
         * Stops the periodic refresh and saves the current step index; the resource's state and
         * bytes are left untouched.
         */
        @Override
        public void onInternetConnectionFailed(SKToolsDownloadItem downloadItem, boolean b) {
            stopPeriodicUpdates();
            appContext.getAppPrefs().saveDownloadStepPreference(downloadItem.getCurrentStepIndex());
        }

        @Override
        public void onNotEnoughMemoryOnCurrentStorage(SKToolsDownloadItem skToolsDownloadItem) {
            // When the fragment is detached, no message is shown and the host is not told.
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The same message as DownloadMapActivity's; the download is reported as
                        // cancelled to the host.
                        AlertCreator.createToast(getResources().getString(R.string.ERROR_DOWNLOAD_NOT_ENOUGH_SPACE), getActivity()).show();
                        mCallback.onMapDownloadCancel();
                    }
                });
            }
        }
    }

    /**
     * Refreshes the adapter on the UI thread, then posts itself again after 1,000 ms. The loop
     * ends when stopPeriodicUpdates removes it, or when the fragment is detached, because the
     * early return skips the repost.
     */
    private Runnable updater = new Runnable() {
        @Override
        public void run() {
            if (getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Implemented by the hosting activity. The two get… methods receive progress values pushed
     * from the download callbacks; they return nothing.
     */
    public interface DownloadMapInterface {
        void onFragmentCreate();
        void onMapDownloadStart();
        void onMapDownloadCancel();
        void onMapInstalledWithSuccess();
        void getProgressMapDownload(int percentage);
        void getProgressText(String textProgress);
    }

    /**
     * Set in onAttach; every listener callback and downloadMap call it without a null check.
     */
    DownloadMapInterface mCallback;
    /**
     * A context that is not an Activity leaves a as null. Casting null never throws, so mCallback
     * simply becomes null. A non-implementing activity causes a ClassCastException that names it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Activity a;
        if (context instanceof Activity){
            a=(Activity) context;
        } else {
            a = null;
        }
        try {
            mCallback = (DownloadMapInterface) a;
        } catch (ClassCastException e) {
            throw new ClassCastException(a.toString()
                    + " must implement DownloadMapInterface");
        }
    }


    /**
     * Below API level 23, the callback is assigned again from the activity with the same cast and
     * error.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (Build.VERSION.SDK_INT < 23) {
            try {
                mCallback = (DownloadMapInterface) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement DownloadMapInterface");
            }
        }
    }

    public DownloadMapFragment() {
        // Required empty public constructor
    }

    /**
     * The image is set only when non-null; onCreateView hides the image view when no bitmap is
     * present. isMapInstalled is evaluated here, but its result is not kept.
     */
    public static DownloadMapFragment newInstance(Bitmap imageCity, String regionCode, String cityName) {
        DownloadMapFragment downloadMapFragment = new DownloadMapFragment();
        if(imageCity != null)
            downloadMapFragment.setImageCityBitmap(imageCity);
        downloadMapFragment.setCityTitle(cityName);
        downloadMapFragment.setRegionZentatecCode(regionCode);
        downloadMapFragment.isMapInstalled();

        return downloadMapFragment;
    }


    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    /**
     * Binds the views, wires both buttons and styles the dialog window. It then loads map
     * resources on an AsyncTask and creates the adapter and download manager once loading
     * succeeds.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_download_map, container, false);
        IMG_DownloadMapCity = (ImageView) rootView.findViewById(R.id.IMG_DownloadMapCity);
        TXT_City_Download = (TextView) rootView.findViewById(R.id.TXT_City_Download);
        PRB_DownloadMap = (ProgressBar) rootView.findViewById(R.id.PRB_LoadingMap);
        TXT_DownloadSize = (TextView)rootView.findViewById(R.id.TXT_DownloadSize);
        TXT_City_Download.setText(cityName);
        if(imageCityBitmap != null)
            IMG_DownloadMapCity.setImageBitmap(imageCityBitmap);
        else
            IMG_DownloadMapCity.setVisibility(View.GONE);
        // Tints the spinner's indeterminate drawable with a fixed colour in MULTIPLY mode.
        PRB_DownloadMap.getIndeterminateDrawable().setColorFilter(0xffd7ffe4, PorterDuff.Mode.MULTIPLY);
        BTN_StartDownloadMap = (Button) rootView.findViewById(R.id.BTN_StartDownloadMap);
        BTN_StartDownloadMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadMap();
                // The start button disables itself after one click, so the same region is not
                // queued twice from this view.
                BTN_StartDownloadMap.setEnabled(false);
            }
        });

        BTN_CancelDownloadMap = (Button) rootView.findViewById(R.id.BTN_CancelDownloadMap);
        BTN_CancelDownloadMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only closes the dialog. Cancelling the transfer goes through exitDownload, which
                // this handler does not call.
                dismiss();
            }
        });

        // Makes the window background transparent and drops the title bar, but only when the
        // fragment is shown as a dialog with a window.
        if(getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        // Passes whether Firebase currently has a signed-in user.
        AuthSubscriptionCalled(FirebaseAuth.getInstance().getCurrentUser() == null?false:true);
        // Must be set before the async task's onPostExecute, which reads preferences through it.
        appContext = ((ApplicationRunner)getActivity().getApplication());
        handler = new Handler();
        // Parsing and the database work run off the UI thread. Everything that touches views or
        // creates the adapter waits for onPostExecute.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                return initializeStaticMapResources();
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // On failure, no adapter or manager is created here; startDownload and
                // exitDownload create them lazily when first needed.
                if (result) {
                    appContext.getAppPrefs().saveBooleanPreference("mapResourcesUpdateNeeded",false);
                    adapter = new DownloadsAdapter();
                    downloadManager = SKToolsDownloadManager.getInstance(adapter);

                    mCallback.onFragmentCreate();
                    // Shows the region's size as "0 / N MB" style text before any download. It is
                    // empty if the region code is not in allMapResources.
                    TXT_DownloadSize.setText(adapter.getTextProgress(getDownloadResource(regionZentatecCode)));

                    // Resumes the once-a-second refresh when the first queued download is still in
                    // state 2.
                    if (!activeDownloads.isEmpty() && activeDownloads.get(0) != null &&
                            activeDownloads.get(0).getDownloadState() == 2) {
                        startPeriodicUpdates();
                    }
                }
            }
        }.execute();

        return rootView;
    }

    public void setImageCityBitmap(Bitmap imageCity) {
        this.imageCityBitmap = imageCity;
    }

    public void setCityTitle(String cityName) {
        this.cityName = cityName;
    }

    public void setRegionZentatecCode(String regionZentatecCode) {
        this.regionZentatecCode = regionZentatecCode;
    }

    /**
     * Notifies the host before starting, so mCallback must already be set by onAttach.
     */
    public void downloadMap() {
        mCallback.onMapDownloadStart();
        startDownload(regionZentatecCode);
    }

    /**
     * Linear scan returning the first resource whose code matches, or null. allMapResources must
     * already be loaded.
     */
    private DownloadResource getDownloadResource(String downloadCode) {
        for (MapDownloadResource mdr : allMapResources.values()) {
            if (mdr.getCode().equals(downloadCode)) {
                return mdr;
            }
        }
        return null;
    }

    /**
     * Queues the resource matching downloadCode and starts or extends the download. If
     * allMapResources is still null, it first loads resources synchronously on the calling thread
     * and gives up when that fails.
     */
    private void startDownload(String downloadCode) {
        ListItem listItem = new ListItem();
        if(allMapResources == null && !initializeStaticMapResources()){
            return;
        }
        // The loop does not stop at a match, so if several resources share the code, the last one
        // wins.
        for (MapDownloadResource mdr : allMapResources.values()) {
            if (mdr.getCode().equals(downloadCode)) {
                listItem.name = mdr.getName();
                listItem.downloadResource = mdr;
            }
        }
        // The queue is written to preferences after the state is set to 1. A restored queue then
        // reflects the new entry. An unknown code queues nothing.
        if(listItem.downloadResource == null)
            return;
        // activeDownloads is a list, so a resource queued again appears in it twice.
        activeDownloads.add(listItem.downloadResource);
        listItem.downloadResource.setDownloadState((byte) 1);
        appContext.getAppPrefs().saveDownloadQueuePreference(activeDownloads);
        // create the downloads folder if it doesn't exist yet

        String mapsDir = SKMaps.getInstance().getMapInitSettings().getMapsPath();
        // "downloads/" is appended directly, so the maps path is expected to end with a separator.
        String sdCardDownloadsFolderPath = mapsDir + "downloads/";

        File sdCardDownloadsFolder = new File(sdCardDownloadsFolderPath);
        // The folder is created on first use; the result of mkdirs is not checked.
        if (!sdCardDownloadsFolder.exists()) {
            sdCardDownloadsFolder.mkdirs();
        }
        // The resource is saved through the DAO only after its state, queue entry and download
        // path are all set.
        listItem.downloadResource.setDownloadPath(sdCardDownloadsFolderPath);
        mapsDAO.updateMapResource((MapDownloadResource) listItem.downloadResource);

        List<SKToolsDownloadItem> downloadItems;
        // Covers the case where resource loading failed in onCreateView and no manager was created
        // there.
        if(downloadManager == null) {
            adapter = new DownloadsAdapter();
            downloadManager = SKToolsDownloadManager.getInstance(adapter);
        }
        // a download is already running -> add the required download item to the current downloads
        if (!downloadManager.isDownloadProcessRunning()) {
            // With no download running, every queued resource is handed over, so earlier paused or
            // interrupted entries restart along with the new one. Otherwise only the new resource
            // is added.
            downloadItems = createDownloadItemsFromDownloadResources(activeDownloads);
        } else {
            List<DownloadResource> publicActiveDownloads = new ArrayList<DownloadResource>();
            publicActiveDownloads.add(listItem.downloadResource);
            downloadItems = createDownloadItemsFromDownloadResources(publicActiveDownloads);
        }

        downloadManager.startDownload(downloadItems, SKMaps.getInstance().getMapInitSettings().getMapResourcesPath());
    }

    /**
     * Creates the manager if needed so the running check can be made. It cancels and logs a
     * "download_map_cancel" analytics event only when a download is actually in progress.
     */
    public void exitDownload(){
        if(downloadManager == null) {
            adapter = new DownloadsAdapter();
            downloadManager = SKToolsDownloadManager.getInstance(adapter);
        }
        if(downloadManager.isDownloadProcessRunning()) {
            downloadManager.cancelAllDownloads();
            FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(appContext);
            analytics.logEvent("download_map_cancel", null);
        }
    }

    /**
     * Creates a download item for each selected download resource.
     */
    private List<SKToolsDownloadItem> createDownloadItemsFromDownloadResources(List<DownloadResource> downloadResources) {
        List<SKToolsDownloadItem> downloadItems = new ArrayList<SKToolsDownloadItem>();
        for (DownloadResource dr : downloadResources) {
            SKToolsDownloadItem downloadItem = dr.toDownloadItem();

            if (dr.getDownloadState() == 1) {
                downloadItem.setCurrentStepIndex((byte) 0);
            } else if (dr.getDownloadState() == 3 ||
                    dr.getDownloadState() == 2) {
                downloadItem.setCurrentStepIndex((byte) appContext.getAppPrefs().getIntPreference("downloadStepIndex"));
            }

            downloadItems.add(downloadItem);
        }

        return downloadItems;
    }

    /**
     * Posts the update to the UI thread, so it may be called from the download callback thread. It
     * needs an attached activity.
     */
    public void setMapDownloadProgress(final int downloadProgress) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PRB_DownloadMap.setProgress(downloadProgress);
            }
        });
    }

    public void setMapDownloadProgressText(final String downloadProgress) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TXT_DownloadSize.setText(downloadProgress);
            }
        });
    }

    /**
     * Returns true only when SKMaps is initialized, a context exists and the reloaded map table is
     * non-empty. Each successful run wipes and rebuilds the stored map list.
     */
    private boolean initializeStaticMapResources() {
        if(!SKMaps.getInstance().isSKMapsInitialized()){
            return false;
        }
        // Missing context is logged to Crashlytics rather than thrown.
        if(getContext() == null) {
           Crashlytics.log("context is null in DonwloadMapFragment");
           return false;
        }
        mapsDAO = ResourcesDAOHandler.getInstance(getActivity()).getMapsDAO();
        // Every stored map is deleted before the asset is parsed, so stored rows and download
        // states are replaced by the parsed data.
        mapsDAO.deleteMaps();
        ArrayList<MapDownloadResource> mapDownloadResources = new ArrayList<MapDownloadResource>();
        HashMap<String, String> absoluteDownloadSizesMap = new HashMap<String, String>();
        HashMap<String, String> percentageDownloadSizesMap = new HashMap<String, String>();
        try {
                // One specific local map version selects the first asset file; every other version
                // uses the second.
                if(SKVersioningManager.getInstance().getLocalMapVersion() == 20170828){
                    new MapDataParser().parseMapJsonData(mapDownloadResources, absoluteDownloadSizesMap, percentageDownloadSizesMap,
                              getContext().getAssets().open("Maps20170828_v2.json"));
                } else {
                    new MapDataParser().parseMapJsonData(mapDownloadResources, absoluteDownloadSizesMap, percentageDownloadSizesMap,
                                        getContext().getAssets().open("Maps20170626.json"));
                }

            // insert the new download resources
                mapsDAO.insertMaps(mapDownloadResources, absoluteDownloadSizesMap, percentageDownloadSizesMap, getActivity());


                // get all download resources in order to show them to the user and handle the cancel/resume/etc operations


                allMapResources = mapsDAO.getAvailableMapsForACertainType(null);
            } catch (IOException e) {
                // On a failed asset read, the exception is only printed. The return value then
                // reflects whatever allMapResources already held, which may be a table from an
                // earlier successful run.
                e.printStackTrace();
            }

        // A null or empty resource table counts as failure.
        return allMapResources == null || allMapResources.size() <= 0 ? false : true;
    }

    /**
     * Formats a millisecond duration as zero-padded hh:mm:ss; hours are not wrapped at 24. For
     * example, 3,725,000 ms is 3,725 s, which gives "01:02:05".
     */
    public static String getFormattedTime(long milliseconds) {
        long seconds = milliseconds / 1000;
        // The doubled percent sign survives the first format call as a literal, producing the
        // pattern "%02d".
        String secondZeros = String.format("%%0%dd", 2);
        String seconds2 = String.format(secondZeros, seconds % 60);
        String minutes = String.format(secondZeros, (seconds % 3600) / 60);
        String hours = String.format(secondZeros, seconds / 3600);

        return hours + ":" + minutes + ":" + seconds2;
    }

    /**
     * Picks the largest binary unit the value reaches and formats it with one optional decimal.
     * For example, 1,572,864 bytes is at least MEGA, giving "1.5 MB".
     */
    public static String convertBytesToStringRepresentation(long value) {
        long[] dividers = new long[] {TERRA, GIGA, MEGA, KILO, 1};
        String[] units = new String[] {"TB", "GB", "MB", "KB", "B"};
        String result = null;
        for (int i = 0; i < dividers.length; i++) {
            long divider = dividers[i];
            if (value >= divider) {
                result = formatDecimals(value, divider, units[i]);
                break;
            }
        }
        // Zero and negative values match no divider and return "0 B".
        return result != null ? result : "0 B";
    }

    /**
     * Resets the estimate start time and schedules the first refresh after 3,000 ms; updater then
     * repeats every 1,000 ms.
     */
    private void startPeriodicUpdates() {
        downloadStartTime = System.currentTimeMillis();
        handler.postDelayed(updater, 3000);
    }

    /**
     * Clearing the chunks means the next estimate starts from an empty history.
     */
    private void stopPeriodicUpdates() {
        downloadChunksMap.clear();
        handler.removeCallbacks(updater);

    }

    /**
     * The pattern groups thousands and keeps at most one decimal, so 1,536 bytes with KILO gives
     * "1.5 KB" and 512 bytes with divider 1 gives "512 B".
     */
    private static String formatDecimals(final long value, final long divider, final String unit) {
        final double result = divider > 1 ? (double) value / (double) divider : (double) value;
        return new DecimalFormat("#,##0.#").format(result) + " " + unit;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks if the map downloaded for a region code is already on the device
     * @return boolean
     */
    public Boolean isMapInstalled() {
        // Returns true only when SKMaps is initialized and an installed package name equals
        // regionZentatecCode.
        if(SKMaps.getInstance().isSKMapsInitialized()) {
            SKPackage[] installedMaps = SKPackageManager.getInstance().getInstalledPackages();
            // A null or empty package array falls through to the final false.
            if (installedMaps != null && installedMaps.length > 0) {
                for (SKPackage skPackage : installedMaps) {
                    if (skPackage.getName().equals(this.regionZentatecCode))
                        return true;
                }
            }
        } else {
            return false;
        }
        return false;
    }

    /**
     * The body is empty; onCreateView passes the signed-in state to it.
     */
    public void AuthSubscriptionCalled(boolean called){}
}
