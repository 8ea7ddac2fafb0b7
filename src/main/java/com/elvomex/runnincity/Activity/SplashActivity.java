/*
 * Splash screen that starts the SKMaps library, checks Google Play services and then moves the
 * user to another screen before finishing. onCreate starts map initialization and, alongside it,
 * handles an opening notification or Firebase dynamic link; those paths fetch a city or route from
 * Firebase and hand off through finishSplashscreen. When the library reports success,
 * onLibraryInitialized waits 4 s, checks Play services and, unless a link or notification already
 * handed off, signs in anonymously if needed and opens city choice. The isFromDeepLinkCalled flag
 * is the shared state that keeps the two paths from both starting a screen.
 */
package com.elvomex.runnincity.Activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Pair;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.elvomex.runnincity.ApplicationRunner;
import com.elvomex.runnincity.Interfaces.OnPointsEnumInitialized;
import com.elvomex.runnincity.Interfaces.onFirebaseRequestComplete;
import com.elvomex.runnincity.Model.City;
import com.elvomex.runnincity.Model.Point.Points;
import com.elvomex.runnincity.Model.Route;
import com.elvomex.runnincity.R;
import com.elvomex.runnincity.Util.AlertCreator;
import com.elvomex.runnincity.Util.AppUtils;
import com.elvomex.runnincity.Util.FirebaseRequestError;
import com.zentatec.ngx.SKDeveloperKeyException;
import com.zentatec.ngx.SKMaps;
import com.zentatec.ngx.SKMapsInitSettings;
import com.zentatec.ngx.SKMapsInitializationListener;
import com.zentatec.ngx.map.SKMapSurfaceView;
import com.zentatec.ngx.packages.SKPackage;
import com.zentatec.ngx.packages.SKPackageManager;
import com.zentatec.ngx.util.SKLogging;
import com.zentatec.ngx.versioning.SKMapVersioningListener;
import com.zentatec.ngx.versioning.SKVersioningManager;

/**
 * Receives SKMaps callbacks: onLibraryInitialized after initializeSKMaps in onCreate, and the map
 * versioning events from SKVersioningManager.
 */
public class SplashActivity extends AppCompatActivity implements  SKMapsInitializationListener, SKMapVersioningListener {

    /**
     * Found in onCreate and paired with transition names in the cityChoice branch of
     * finishSplashscreen.
     */
    private ProgressBar progressBar;
    private ImageView loadingIcon;

    private static final String TAG = "SplashActivity";

    /**
     * Set just before initializeSKMaps so onLibraryInitialized can log how many milliseconds
     * initialization took.
     */
    private long startLibInitTime;
    /**
     * Static, so the last version number passed to onNewVersionDetected stays readable after this
     * activity is gone.
     */
    public static int newMapVersionDetected;

    /**
     * Looked up again on every onResume rather than in onCreate.
     */
    private ProgressBar PRB_Splash;
    private TextView TXT_Version;

    /**
     * Set just before a deep link or notification hands off to a screen. The delayed
     * start-up flow checks it so it does not also send the user to city choice.
     */
    private Boolean isFromDeepLinkCalled = false;

    /**
     * @param savedInstanceState Store data from previous instance
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splashscreen);
        progressBar = (ProgressBar) findViewById(R.id.view_progress);
        loadingIcon = (ImageView) findViewById(R.id.loader_logo);



        // If the package lookup fails, provideMultipleMapSupport keeps its default of false and
        // the GL and AppUtils settings below are left unchanged.
        ApplicationInfo ai = null;
        boolean provideMultipleMapSupport = false;
        try {
            ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            provideMultipleMapSupport = ai.metaData.getBoolean("provideMultipleMapSupport");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Driven by the "provideMultipleMapSupport" boolean in the manifest meta-data; the same
        // choice is mirrored in the static AppUtils flag for other screens to read.
        if(provideMultipleMapSupport) {
            SKMapSurfaceView.setPreserveGLContext(false);
            AppUtils.isMultipleMapSupportEnabled = true;
        }


        try {

            SKLogging.writeLog(TAG, "Initialize SKMaps", 0);
            startLibInitTime = System.currentTimeMillis();

            // Called before initializeSKMaps, so any updateToLatestSDKVersion flag it sets is
            // already on the SKMaps instance when initialization begins.
            checkForSDKUpdate(); //CHECK IF SDKUPDATEAVAILABLE
            /* initialize the library */
            SKMapsInitSettings mapsInitSettings = new SKMapsInitSettings();
            // Both paths end with "/", because onLibraryInitialized appends file names to the
            // resources path directly: with external files dir /X it builds
            // /X/SKMaps/MapCreator/mapcreatorFile.json.
            mapsInitSettings.setMapResourcesPath(getExternalFilesDir(null).toString() + "/SKMaps/");

            String filePath = getExternalFilesDir(null).toString() + "/SKMaps/PreinstalledMaps/";
            mapsInitSettings.setPreinstalledMapsPath(filePath);
            mapsInitSettings.setConnectivityMode(1);

            // The requested map version is set on the versioning manager before the library is
            // initialized.
            SKVersioningManager.getInstance().setRequestedMapVersion(20170828);

            // Initialization reports back through onLibraryInitialized on this activity; the rest
            // of onCreate does not wait for it.
            SKMaps.getInstance().initializeSKMaps(getApplication(), this, mapsInitSettings);
        } catch (SKDeveloperKeyException e) {
            e.printStackTrace();
            AppUtils.showApiKeyErrorDialog(this);
        }
        //MANAGE OPENING BY NOTIFICATION
        handleCityNotification();

        //DEEPLINK BUILDER CALL
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(getIntent())
                .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                        // Get deep link from result (may be null if no link is found)
                        Uri deepLink = null;
                        // When the intent carries no dynamic link the data is null, nothing
                        // happens here, and the start-up flow in onLibraryInitialized decides the
                        // next screen.
                        if (pendingDynamicLinkData != null) {
                            deepLink = pendingDynamicLinkData.getLink();
                            // A separate final copy is needed because deepLink is reassigned
                            // above, so the anonymous listener cannot capture it directly.
                            final Uri finalDeepLink = deepLink;
                            // A user is signed in anonymously before the link is handled so the
                            // Firebase reads it triggers run with a current user; if sign-in fails
                            // there is no listener, so the link is dropped.
                            if(FirebaseAuth.getInstance().getCurrentUser() == null){
                                //user not authentificated
                                //sign in anonymously
                                FirebaseAuth.getInstance().signInAnonymously().addOnSuccessListener(new OnSuccessListener<AuthResult>() {

                                    @Override
                                    public void onSuccess(AuthResult authResult) {
                                        handleDeepLink(finalDeepLink);
                                        Log.d("DEEPLINK", finalDeepLink.toString());
                                    }
                                });
                            }
                            else{
                                handleDeepLink(deepLink);
                                Log.d("DEEPLINK", deepLink.toString());

                            }

                        }
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // A failed link lookup is only logged; start-up continues through
                        // onLibraryInitialized.
                        Log.w("DEEPLINK", "getDynamicLink:onFailure", e);
                    }
                });


        /**
         * SplashScreen - Close if using App Switcher
         */
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                // isTaskRoot is false when this splash was started on top of an existing task; it
                // then finishes 1.5 s after onCreate, and the check in onLibraryInitialized sees
                // isFinishing and skips its hand-off.
                if (!isTaskRoot()) {
                    finish();
                    return;

                }

            }
        }, 1500);

        // Mode 0 is Context.MODE_PRIVATE; the count is read, incremented and written back with
        // apply, so a first launch stores 1 and the next one stores 2.
        SharedPreferences prefs = getBaseContext().getSharedPreferences(
                "UserPrefs", 0);
        int countapiOpen = prefs.getInt("NUMBER_APP_OPEN", 0);
        countapiOpen++;
        prefs.edit().putInt("NUMBER_APP_OPEN", countapiOpen).apply();

    }




    /**
     * Handle if app is opened by deeplink
     * Fetch the content
     * @param deepLink
     */
    private void handleDeepLink(final Uri deepLink) {
        String s = deepLink.toString();
        String[] cityString = s.split("\\?");
        //route list activity
        if (cityString.length == 1) {
            // Set before the hand-off so the delayed Play services check in onLibraryInitialized
            // does not also call chooseLogin.
            isFromDeepLinkCalled = true;
            finishSplashscreen(NextActivity.cityChoice,null);

        } else if(cityString.length > 1 && cityString[1].contains("idVille")) {

            // Only the text between the first and second "=" is used: "idVille=abc" gives values
            // ["idVille", "abc"] and openCity("abc").
            String[] values  = cityString[1].split("=");
            // If nothing follows "=", nothing is opened and the flag stays false, so the normal
            // start-up flow takes over.
            if (values.length > 1) {
                openCity(values[1]);
            }
        } else if (cityString[1].contains("voteNextCity")) {
            isFromDeepLinkCalled = true;
            finishSplashscreen(NextActivity.voteNextCity, null);
        } else if (cityString.length > 1 && cityString[1].contains("idRoute")) {
            // Same parsing as the city case: "idRoute=r1" gives openRoute("r1").
            String[] values  = cityString[1].split("=");
            if (values.length > 1) {
                openRoute(values[1]);
            }
        }
    }

    public void handleCityNotification() {
        // Only an intent with extras holding a "city" string leads anywhere; otherwise the method
        // returns and start-up continues normally.
        if (getIntent() == null || getIntent().getExtras() == null)
            return;
        final String cityCode = getIntent().getExtras().getString("city");
        if (cityCode==null)
            return;
        openCity(cityCode);

    }

    private void openCity(String cityCode) {
        // The City is built from the code alone and filled in by fetchData, which answers through
        // one of the two callbacks below.
        final City newCity = new City(cityCode);
        newCity.fetchData(this, new onFirebaseRequestComplete() {
            @Override
            public void onCompletion(Boolean complete) {
                // When fetchData completes with false, neither branch runs, the flag stays false
                // and the delayed start-up flow opens city choice.
                if (complete) {
                    isFromDeepLinkCalled = true;
                    finishSplashscreen(NextActivity.routeList, newCity);
                }
            }
            @Override
            public void onFirebaseError(FirebaseRequestError.Error error) {
                // A Firebase error still marks the hand-off as done and falls back to city choice
                // instead of the route list.
                isFromDeepLinkCalled = true;
                finishSplashscreen(NextActivity.cityChoice,null);

            }
        });
    }


    /**
     * Fetch data for a specific route
     * @param routeID
     */
    private void openRoute(String routeID){
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        // keepSynced keeps the local copy of this route path in sync, and the single-value
        // listener fires once with its current data.
        DatabaseReference myRefRoute = database.getReference("Route/" + routeID);
        myRefRoute.keepSynced(true);
        myRefRoute.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A missing route does nothing, leaving the flag false so the delayed start-up
                // flow still runs.
                if (dataSnapshot.exists())
                {
                    final Route route = new Route(dataSnapshot, false);
                    fetchCity(route);
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Failed to read value
                System.out.println(databaseError.toException());

            }
        });
    }

    /**
     * Fetch the city for a route fetched
     * @param route
     */
    private void fetchCity(final Route route) {
        // The route's city key selects which City node is read next; the route must already be
        // built from its snapshot.
        String cityID = route.getCity().getKey();
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference myRef = database.getReference("City/" + cityID);
        myRef.keepSynced(true);
        myRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    final City city = new City(dataSnapshot);

                    // The city's POI list is fetched before navigation starts, and only a
                    // successful fetch leads on.
                    city.fetchPOIArrayList(new onFirebaseRequestComplete() {
                        @Override
                        public void onCompletion(Boolean complete) {
                            if (complete) {
                                Log.i("LIFECYCLE", "POI from City fetched with success, restart function");
                                // The fully loaded City replaces the one built from the route
                                // snapshot, so the navigation screen receives a route whose city
                                // carries its POIs.
                                route.setCity(city);
                                isFromDeepLinkCalled = true;

                                finishSplashscreen(NextActivity.navigation, route);
                            } else {
                                // Both the false result and onFirebaseError leave the flag false,
                                // so the delayed start-up flow can still open city choice.
                                Log.i("LIFECYCLE", "POI from City fetched with error");
                            }
                        }

                        @Override
                        public void onFirebaseError(FirebaseRequestError.Error error) {
                            Crashlytics.log("POI from city could not been retrieved : " + error.toString());
                        }
                    });


                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                System.out.println(databaseError.toException());
                // Failed to read value

            }
        });
    }

    public void chooseLogin() {


        // Ensures a Firebase user exists before RegularLogin; if anonymous sign-in fails there is
        // no listener, and the splash is not closed from here.
        if(FirebaseAuth.getInstance().getCurrentUser() == null){
            //user not authentificated
            //sign in anonymously
            FirebaseAuth.getInstance().signInAnonymously().addOnSuccessListener(new OnSuccessListener<AuthResult>() {
                @Override
                public void onSuccess(AuthResult authResult) {
                    RegularLogin();
                }
            });
        }
        else{
            RegularLogin();
        }


    }


    public void RegularLogin() {
            // Both branches end in city choice; when online, checkInternet first starts the
            // chained reads of loadDataForInitialization, and the splash finishes without waiting
            // for them.
            if (AppUtils.getInstance().isOnline()) {
                //check internet access
                checkInternet();
                finishSplashscreen(NextActivity.cityChoice,null);
            } else {
                finishSplashscreen(NextActivity.cityChoice,null);


            }




    }

    /**
     * Resume the app and show version number
     */
    @Override
    protected void onResume() {
        super.onResume();

        PRB_Splash = (ProgressBar) findViewById(R.id.PRB_Splash);
        TXT_Version = (TextView) findViewById(R.id.TXT_NumVersion_Splsh);

        // Multiplying with white tints the indeterminate spinner drawable of the progress bar.
        PRB_Splash.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.MULTIPLY);
        TXT_Version.setText("v 3.1.3");
    }


    public void checkForSDKUpdate() {
        // The stored version code tells a first run, an upgrade and a normal start apart.
        ApplicationRunner applicationRunner = (ApplicationRunner) getApplication();
        // check the last app version code
        int lastVerionCode = applicationRunner.getAppPrefs().getIntPreference("currentVersionCode");
        // get the current app version code
        int currentVersionCode = getVersionCode();

        // check if current version code was set
        if (lastVerionCode == 0) {
            // save the current app version code
            applicationRunner.getAppPrefs().setCurrentVersionCode(currentVersionCode);
        }

        // check if its an upgrade and update the SDK library
        if (lastVerionCode > 0 && lastVerionCode < currentVersionCode) {
            // upgrade detected
            SKMaps.getInstance().updateToLatestSDKVersion = true;
            // save the new app version code
            applicationRunner.getAppPrefs().setCurrentVersionCode(currentVersionCode);
        }

        Log.d("MAPCODE" , Integer.toString(currentVersionCode));
    }

    /**
     * After the map was initialized, the method is called and returns whether or not the library
     * has been initialized successfully
     */
    @Override
    public void onLibraryInitialized(boolean isSuccessful) {

        // The time is the milliseconds since startLibInitTime was set in onCreate.
        SKLogging.writeLog(TAG, " SKMaps library initialized isSuccessful= " + isSuccessful + " time= " +
                (System.currentTimeMillis() - startLibInitTime), 0);
        // On failure nothing is scheduled, so the splash stays open unless a link or notification
        // already handed off.
        if (isSuccessful) {

            AppUtils appUtils = AppUtils.getInstance();
            // Both paths come from the settings passed to initializeSKMaps, so they sit under the
            // external files directory chosen in onCreate.
            appUtils.setMapCreatorFilePath(SKMaps.getInstance().getMapInitSettings().getMapResourcesPath() + "MapCreator/mapcreatorFile.json");
            appUtils.setMapResourcesDirPath(SKMaps.getInstance().getMapInitSettings().getMapResourcesPath());

            // A local map version below this fixed threshold starts a maps update; the label
            // change is posted with runOnUiThread so the view is touched on the UI thread.
            if(SKVersioningManager.getInstance().getLocalMapVersion() < 20170626){
                SKVersioningManager.getInstance().updateMapsVersion(20170626);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((TextView)findViewById(R.id.LB_UpdateMap)).setText("updating maps...");
                    }
                });
            }


            // The rest of start-up runs 4 s after a successful initialization, leaving time for a
            // link or notification path to set isFromDeepLinkCalled first.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    checkOutdatedMaps();
                    GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();

                    // The status is only logged; makeGooglePlayServicesAvailable is what decides
                    // the outcome, through its task.
                    int status = googleApiAvailability.isGooglePlayServicesAvailable(SplashActivity.this);
                    Log.i(TAG, "onCreate: Status= " + googleApiAvailability.getErrorString(status));
                    googleApiAvailability.makeGooglePlayServicesAvailable(SplashActivity.this).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            Log.i(TAG, "onComplete: Done");

                            // Skipped when a link or notification already handed off, or when the
                            // activity is finishing, for example after the isTaskRoot check.
                            if(!isFromDeepLinkCalled && !isFinishing()) {
                                if (task.isSuccessful()) {
                                    chooseLogin();
                                } else {
                                    Log.e(TAG, "onComplete: RESOLUTION FAILED");
                                    // Validating the alert opens the Play services page in a
                                    // viewer; if no activity can open it, a toast is shown
                                    // instead.
                                    DialogInterface.OnClickListener onValidateClickListener = new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            try {
                                                String url = "https://play.google.com/store/apps/details?id=com.google.android.gms";
                                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                                startActivity(i);
                                            } catch (Exception e) {
                                                Toast.makeText(getApplicationContext(),
                                                        "Unable to Connect Try Again...",
                                                        Toast.LENGTH_LONG).show();
                                                e.printStackTrace();
                                            }
                                        }
                                    };
                                    // Checked again because the splash may have started finishing
                                    // while the Play services task ran; the alert's cancel button
                                    // has no listener.
                                    if (!isFinishing()) {
                                        AlertCreator.createAlertWithActions(SplashActivity.this, getResources().getString(R.string.ERROR), getResources().getString(R.string.ERROR_VERSION_GOOGLEPS),
                                                getResources().getString(R.string.VALIDATE), onValidateClickListener, getResources().getString(R.string.CANCEL), null).show();


                                    }

                                }
                            }

                        }
                    });

                }
            }, 4000);
        }


    }

    private void checkOutdatedMaps() {
        // Only logs installed packages older than the same threshold used in onLibraryInitialized;
        // nothing is updated here.
        SKPackage[] packages = SKPackageManager.getInstance().getInstalledPackages();
        if(packages != null && packages.length > 0){
            for (SKPackage skp : packages) {
                if(skp.getVersion() < 20170626){
                    Log.d(TAG, "Map " + skp.getName() + " outdated with version " + String.valueOf(skp.getVersion()));
                }
            }
        }
    }

    /**
     * Check if there is a network connection, if not show a message to make a new attempt
     */
    private void checkInternet() {
        // Offline shows an information alert, and the Firebase reads are not started.
        if (AppUtils.getInstance().isOnline()) {
            loadDataForInitialization();
        } else {
            AlertCreator.createAlert(getResources().getString(R.string.INFORMATION), getResources().getString(R.string.ERROR_INTERNET_INITIALIZATION), getResources().getString(R.string.OK), this).show();
        }
    }

    /**
     * @return the version code of the installed app, or 0 if it cannot be read
     */
    public int getVersionCode() {
        // Stays 0 when the package lookup fails, which checkForSDKUpdate treats as no stored
        // upgrade.
        int currentVersionCode = 0;
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            currentVersionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return currentVersionCode;
    }


    @Override
    public void onNewVersionDetected(int i) {

        Log.e("" , " New version = " + i);
        // Overwritten by each detection, so only the latest reported version is kept.
        newMapVersionDetected = i;
    }

    @Override
    public void onMapVersionSet(int i) {
        Log.d(TAG, "Map update set to version " + Integer.toString(i));
    }

    @Override
    public void onVersionFileDownloadTimeout() {
        Log.d(TAG, "Map update failed with timeout");
    }

    @Override
    public void onNoNewVersionDetected() {
    }

    /**
     * Targets of finishSplashscreen; routeList takes a City and navigation a Route as
     * parametersObject.
     */
    private enum NextActivity{
        routeList,
        cityChoice,
        voteNextCity,
        navigation
    }

    /**
     * Change activity
     */
    public void finishSplashscreen(NextActivity nextActivity, Object parametersObject){
        // The switch picks the next screen and parametersObject is cast to the type that screen
        // needs; finishAfterTransition below ends the splash in all four cases.
        switch (nextActivity){
            case routeList:
                City city = (City) parametersObject;
                // The route list opens only for a link or notification hand-off with a loaded
                // city; otherwise no screen starts, but the splash still finishes.
                if (isFromDeepLinkCalled) {
                    if (city != null) {
                        Intent intent = new Intent (this, RouteListActivity.class);
                        Bundle b = new Bundle();
                        b.putParcelable("selectedCity", city );
                        intent.putExtras(b);
                        // FLAG_ACTIVITY_CLEAR_TOP clears the activities above an existing
                        // RouteListActivity instance in the task.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                }
                break;
            case cityChoice:
                Intent cityActivity = new Intent(this, MainActivity.class);
                Pair pair1 = Pair.create( progressBar, "loader_progress");
                Pair pair2 = Pair.create( loadingIcon, "loader_image");
                startActivity(cityActivity);

                break;
            case voteNextCity:
                Intent voteNextCity = new Intent(this, VoteNextCityActivity.class);
                startActivity(voteNextCity);
                break;
            case navigation:
                Route route = (Route) parametersObject;

                Intent intent = new Intent(this, NavigationActivity.class);
                Bundle b = new Bundle();
                // The route travels under "usedSmartRun", and the "fromSplashActivity" extra is
                // kept because putExtras merges the bundle into the existing extras.
                b.putParcelable("usedSmartRun", route);
                intent.putExtra("fromSplashActivity", true);

                intent.putExtras(b);
                startActivity(intent);
                break;

        }
        // Runs after every case, so any call here closes the splash, even when no next screen was
        // started.
        finishAfterTransition();

    }

    /**
     * Load data before showing content to the user
     */
    public void loadDataForInitialization() {
        // The reads run strictly in order, Continent, Country, City, Route, Sponsor, then Points,
        // because each is started from the previous one's onDataChange.
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        final DatabaseReference mRef = database.getReference();
        DatabaseReference myRef = mRef.child( "Continent");
        final DatabaseReference myRef2 = mRef.child("Country");
        final DatabaseReference myRef3 = mRef.child("City");
        final DatabaseReference myRef4 = mRef.child("Route");
        final DatabaseReference myRef5 = mRef.child("Sponsor");

        // keepSynced keeps each of these paths in the local cache and in sync; the snapshots
        // themselves are not used in this method.
        myRef.keepSynced(true);
        myRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                myRef2.keepSynced(true);
                myRef2.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        myRef3.keepSynced(true);
                        myRef3.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                myRef4.keepSynced(true);
                                myRef4.addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                        myRef5.keepSynced(true);
                                        myRef5.addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(DataSnapshot dataSnapshot) {
                                                // Points loading starts only after all five reads
                                                // have delivered data, and its result is only
                                                // logged.
                                                Points.fetchData(new OnPointsEnumInitialized() {
                                                    @Override
                                                    public void onSuccess(Boolean complete) {
                                                        Log.d(TAG, "All data fetched");
                                                    }
                                                });
                                            }

                                            @Override
                                            public void onCancelled(DatabaseError databaseError) {

                                            }
                                        });
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {
                                        // Only an internet error at the Route stage shows an
                                        // alert, and only while the splash is not finishing. A
                                        // failure at any stage stops the remaining reads.
                                        if (FirebaseRequestError.checkDatabaseError(databaseError) == FirebaseRequestError.Error.internetError && !isFinishing()) {
                                            AlertCreator.createAlert(getResources().getString(R.string.INFORMATION), getResources().getString(R.string.ERROR_INTERNET_INITIALIZATION), getResources().getString(R.string.OK), SplashActivity.this).show();
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                // A cancelled City read is only printed, and the Route and later
                                // reads never start.
                                System.out.println(databaseError.toException());
                                // Failed to read value

                            }
                        });
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // A cancelled Country read is only printed, and the later reads never
                        // start.
                        System.out.println(databaseError.toException());
                        // Failed to read value

                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A cancelled Continent read is only printed, and none of the other reads start.
                System.out.println(databaseError.toException());
                // Failed to read value

            }
        });
    }

}
