/*
 * Gathers the app's shared helpers behind one eagerly built singleton: Firebase Realtime Database
 * and Storage references, a device position tracker, and static formatting, device-state, file and
 * social-link helpers. The singleton is built while the class loads, so Firebase must be ready
 * before anything here is first touched. configure must then supply a Context and position
 * provider before lookForPositionUpdate or stopPositionUpdate run. Each position update is cached
 * for getUserLocation and posted on the default EventBus. Images are read from the app's private
 * files first and fetched from Firebase Storage only on a miss, then cached under the same file
 * name.
 */
package com.elvomex.runnincity.Util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.facebook.FacebookSdk;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.elvomex.runnincity.ApplicationRunner;
import com.elvomex.runnincity.Interfaces.onBitmapFetched;
import com.elvomex.runnincity.Interfaces.onStorageURLFetched;
import com.elvomex.runnincity.Model.User;
import com.elvomex.runnincity.R;
import com.elvomex.runnincity.Service.PositionerServiceEvent;
import com.zentatec.ngx.positioner.SKCurrentPositionListener;
import com.zentatec.ngx.positioner.SKCurrentPositionProvider;
import com.zentatec.ngx.positioner.SKPosition;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class AppUtils {

    /**
     * Child references under the database root, all set in the constructor ("City/" and "Route/").
     */
    private DatabaseReference rootFirebaseCity;
    private DatabaseReference rootFirebaseSmartRun;
    /**
     * Static, so every instance and every static helper shares one Context; it stays null until
     * configure or setContext stores one.
     */
    private static Context context;
    public static boolean isMultipleMapSupportEnabled = false;
    private String mapResourcesDirPath;
    private String mapCreatorFilePath;
    /**
     * Filled by the constructor with a single ID and exposed as the live list by
     * getArrayIDCityWithOpeningTimes, so callers that change it change it for all.
     */
    private ArrayList<String> arrayIDCityWithOpeningTimes;

    /**
     * Mutable statics: getFacebookIntent overwrites both per country, so later readers see the
     * last country's values.
     */
    public static String FACEBOOK_PAGE_ID = "SampleRunPage";
    public static String FACEBOOK_URL = "https://www.facebook.com/SampleRunPage";

    /**
     * Created during class initialisation, before the static fields declared below it are
     * assigned; the constructor only writes mDatabase, which has no initializer of its own and so
     * keeps that value.
     */
    private static AppUtils INSTANCE = new AppUtils();

    public static AppUtils getInstance() {
        return INSTANCE;
    }

    private static DatabaseReference mDatabase;
    private DatabaseReference rootUser;
    private SKPosition userLocation;
    private SKCurrentPositionProvider currentPositionProvider;
    private String FirebaseURLStorage;
    /**
     * Shared list of pending city keys, cleared and refilled by the listener in
     * fetchUserCityPending; setCityPending swaps in another list object.
     */
    public static List<String> cityPending = new ArrayList<String>();


    /**
     * Keys are internal country codes such as "P0", not ISO codes or names;
     * isDataBreezometerAvailableForCountry tests membership by key only.
     */
    private static Map<String, String> breezometerProvidedCountries = new HashMap<>();

    static {
        initBreezometerProvidedCountries();
    }

    public AppUtils () {
        // Needs Firebase to be initialised already; because this runs from the INSTANCE
        // initializer, the first use of any AppUtils member triggers it.
        mDatabase = FirebaseDatabase.getInstance().getReference();
        FirebaseURLStorage = "gs://your-firebase-project-id.appspot.com";
        rootUser = mDatabase.child("User/");
        rootFirebaseCity = mDatabase.child("City/");
        rootFirebaseSmartRun = mDatabase.child("Route/");
        arrayIDCityWithOpeningTimes = new ArrayList<String>();
        arrayIDCityWithOpeningTimes.add("V11");
        // The static context is still null here unless setContext or configure ran earlier, so
        // this usually keeps it null.
        this.context = getContext();
    }

    private static void initBreezometerProvidedCountries() {

        breezometerProvidedCountries.put("P0", "France");
        breezometerProvidedCountries.put("P45", "Suisse");
        breezometerProvidedCountries.put("P10", "Canada");
        breezometerProvidedCountries.put("P47", "République Tchèque");
        breezometerProvidedCountries.put("P4", "Allemagne");
        breezometerProvidedCountries.put("P36", "Pays-Bas");
        breezometerProvidedCountries.put("P26", "Italie");
        breezometerProvidedCountries.put("P38", "Portugal");
        breezometerProvidedCountries.put("P18", "Espagne");
        breezometerProvidedCountries.put("P1", "Etats-Unis");
        breezometerProvidedCountries.put("P8", "Belgique");
        breezometerProvidedCountries.put("P44", "Suède");
        breezometerProvidedCountries.put("P7", "Autriche");
        breezometerProvidedCountries.put("P40", "Royaume-Uni");
    }

    /**
     * Each call builds a fresh provider and drops the earlier one; call it before
     * lookForPositionUpdate, which otherwise finds currentPositionProvider null.
     */
    public void configure(Context context) {
        this.context = context;
        currentPositionProvider = new SKCurrentPositionProvider( context );
        currentPositionProvider.setCurrentPositionListener(skCurrentPositionListener);
    }


    /**
     * Installed on the provider by configure; each update replaces userLocation, so
     * getUserLocation returns only the latest fix.
     */
    SKCurrentPositionListener skCurrentPositionListener = new SKCurrentPositionListener() {

        @Override
        public void onCurrentPositionUpdate(SKPosition location) {

            // store the user's current position and broadcast it
            userLocation = location;
            EventBus.getDefault().post(new PositionerServiceEvent(location));
        }
    };



    /**
     * Drops leading zero units: 3725 gives hour 1, then 125 left, min 2, secs 5, so "1h 2m 5s"; 45
     * gives "45s"; 3600 keeps the zeros after the hour, giving "1h 0m 0s".
     */
    public static String formatTime(int secondes) {
        StringBuilder builder = new StringBuilder();

        int hour = secondes / 3600;
        secondes = secondes - hour * 3600;
        int min = secondes / 60;
        secondes = secondes - min * 60;

        // Pieces are inserted at index 0 from smallest to largest, so the hours end up first.
        builder.insert(0, secondes + "s");
        if (min > 0 || hour > 0) {
            builder.insert(0, min + "m ");
        }
        if (hour > 0) {
            builder.insert(0, hour + "h ");
        }
        return builder.toString();
    }

    /**
     * Any failure, such as a null date, yields the literal "xx" instead of throwing.
     */
    public static String dateToHumandDate (Date date) {
        try {
            SimpleDateFormat formater = new SimpleDateFormat("dd/MM/yyyy");
            return formater.format(date);
        } catch (Exception e) {
            return "xx";
        }
    }

    /**
     * Tells seconds from milliseconds by digit count: log10 plus one, truncated, is the number of
     * digits of the integer part.
     */
    public static Date timeStampToDate (Double timestamp) {
        try {
            double logDate = Math.log10(timestamp) + 1;
            // Example: 1234567890 gives log10 of about 9.09, plus 1 is 10.09, truncated to 10, so
            // it is treated as seconds and multiplied by 1000; a 13-digit millisecond value gives
            // 13 and passes through unchanged. A null timestamp throws on unboxing and returns
            // null.
            if ((int)logDate == 10) {
                // timestamp in seconds
                timestamp = timestamp * 1000;
            }
            Date updatetime = new Date(timestamp.longValue());
            return updatetime;
        } catch (Exception E) {
            return null;
        }
    }

    /**
     * Below 1000 the value is printed as whole metres; from 1000 up it becomes a float in km, so
     * 1500 prints "1.5km" and 2000 prints "2.0km".
     */
    public static String formatDistance (int distance) {
        if (distance < 1000) {
            return distance + "m";
        } else {
            float km = (float)distance / 1000;
            return  km + "km";
        }
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public Map<String, String> getBreezometerProvidedCountries() {
        return breezometerProvidedCountries;
    }

    public static boolean isInternetAvailable(Context context) {
        // Only Wi-Fi or mobile networks count; a connected network of any other type returns
        // false, as does no active network.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null) {
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                if (info.isConnected()) {
                    return true;
                }
            } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                if (info.isConnected()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * This method checks if the device has GPS module. Note: if this returns true,
     * that does not necessary mean that the location is at an acceptable level.
     * Also the GPS can be turned off, even if it is available on the device.
     */
    public static boolean hasGpsModule(Context context) {
        // Tests only whether a GPS provider exists in the full provider list, enabled or not.
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = locationManager.getAllProviders();
        for (String provider : providers) {
            if (provider.equals(LocationManager.GPS_PROVIDER)) {
                return true;
            }
        }
        return false;
    }

    /**
     * This method checks if the device has network module. Note: if this returns true,
     * that does not necessary mean that the location is at an acceptable level.
     * Also the network to position can be turned off, even if it is available on the device.
     */
    public static boolean hasNetworkModule(Context context) {
        // Same test as hasGpsModule, for the network provider.
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = locationManager.getAllProviders();
        for (String provider : providers) {
            if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
                return true;
            }
        }
        return false;
    }

    public static void showApiKeyErrorDialog(final Activity activity) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);

        alertDialog.setTitle("Error");
        alertDialog.setMessage("API_KEY not set");
        // Not cancelable, so the button is the only way out, and it ends the whole process instead
        // of closing the dialog.
        alertDialog.setCancelable(false);

        alertDialog.setPositiveButton("not set", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });

        alertDialog.show();
    }

    /**
     * Reads the map through the singleton, so calling it loads the class and its Firebase setup.
     */
    public static boolean isDataBreezometerAvailableForCountry(String countryCode) {
        return AppUtils.getInstance().getBreezometerProvidedCountries().containsKey(countryCode);
    }

    public boolean isOnline() {
        // Takes the Context from ApplicationRunner rather than the stored one, and accepts any
        // connected network type, unlike isInternetAvailable.
        ConnectivityManager cm = (ConnectivityManager) ApplicationRunner.instance.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }



    public static Boolean isPowerSaveOn(Context context){
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager.isPowerSaveMode()? true:false;
    }

    public static Boolean isGPSHighAccuracyOn(Context context){
        try {
            // Returns null, not false, when the location mode setting is missing, so callers that
            // unbox the result must check for null first.
            return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE) == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
        } catch (Settings.SettingNotFoundException e) {
            Log.e("ERROR", "Settings not found for GPS High Accuracy check");
            return null;
        }
    }

    public static boolean saveImageToInternalStorage(Bitmap bitmap, String ImageName, Context context) {
        try {
            // Writes into the app's private files directory; MODE_PRIVATE replaces any existing
            // file of the same name.
            FileOutputStream fos = context.openFileOutput(ImageName,  context.MODE_PRIVATE);
            try {
                // PNG is lossless, so the quality value 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            } finally {
                fos.close();
            }
            return true;
        }
        catch (Exception e) {
            // Any failure, including a null bitmap, is logged and reported as false.
            Log.e("saveToInternalStorage()", e.getMessage());
            return false;
        }
    }

    /**
     * Reads back what saveImageToInternalStorage wrote under the same name; a missing file or any
     * read error gives null, which loadImageFileWithName treats as a cache miss.
     */
    public static Bitmap getThumbnail(String fileName, Context context){
        try {
            File filePath = context.getFileStreamPath(fileName);
            FileInputStream fi = new FileInputStream(filePath);
            try {
                Bitmap thumbnail = BitmapFactory.decodeStream(fi);
                return thumbnail;
            } finally {
                fi.close();
            }
        } catch (Exception ex) {
            return null;
        }
    }

    public static File getThumbnailPath(String fileName, Context context) {
        try {
            // Only builds the path, so the returned File may not exist yet.
            File filePath = context.getFileStreamPath(fileName);
            return filePath;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Tries the user's preferred languages in order, looking for a child named ParameterTranslated
     * plus the upper-cased language code. With preferences fr then en and a snapshot holding only
     * TitleEN, "TitleFR" fails, index becomes 1 and "TitleEN" matches, giving ("en", its value).
     * The preferred-language list must not be empty, since get(0) runs first.
     */
    public LanguageUtils fetchParameterWithUserLanguage(DataSnapshot dataSnapshot, String ParameterTranslated) {
        int index = 0;
        User currentUser = User.getInstance();
        String Lang = currentUser.getPreferredLanguages().get(0).getCode().toUpperCase();
        String Key = ParameterTranslated.concat(currentUser.getPreferredLanguages().get(index).getCode().toUpperCase());
        while (!dataSnapshot.hasChild(Key)) {
            index++;
            // Every language has been tried with no match, so an empty language and empty text are
            // returned.
            if (index == currentUser.getPreferredLanguages().size()) {
                return (new LanguageUtils("", ""));
            }
            Key = ParameterTranslated.concat(currentUser.getPreferredLanguages().get(index).getCode().toUpperCase());
            Lang = currentUser.getPreferredLanguages().get(index).getCode().toUpperCase();
        }
        String ParameterFetched = "";
        try {
            // A read that throws is logged and leaves the text as the empty string.
            ParameterFetched = String.valueOf(dataSnapshot.child(Key).getValue());
        } catch (RuntimeException e) {
            Log.d("EXC", "Exception during preferred language check");
        }
        try {
            return (new LanguageUtils(Lang.toLowerCase(), ParameterFetched));
        } catch (IllegalArgumentException e) {
            // If LanguageUtils rejects the arguments with IllegalArgumentException, this falls
            // back to "en" with empty text.
            return (new LanguageUtils("en", ""));
        }
    }

    /**
     * Returns {hours, minutes, seconds}; 3725 gives {1, 2, 5}.
     */
    private static int[] convertSecToStandardTime(int sec){
        int[] time = new int[3];
        int hours = sec / 3600;
        int minutes = (sec % 3600) / 60;
        int seconds = sec % 60;

        time[0] = hours;
        time[1] = minutes;
        time[2] = seconds;
        return time;
    }

    public static String chronoToHumanFormat (int sec){
        int[] time = convertSecToStandardTime(sec);
        // Each part is zero-padded to two digits: 3725 prints "01:02:05". Hours of 100 or more
        // print in full, so 360000 gives "100:00:00".
        String chronoHumanFormat = String.format("%02d", time[0]) + ":" + String.format("%02d", time[1]) + ":" + String.format("%02d", time[2]);
        return chronoHumanFormat;
    }

    public static double generateDouble(double min, double max) {
        // Math.random is in [0, 1), so the result is at least min and below max.
        return Math.random() * (max - min) + min;
    }

    public static boolean isBaseActivity(String activitySearch, ActivityManager am) {
        // Looks at up to five recent tasks but tests only the first, and matches by substring of
        // the base activity's class name, so a short search string can match several classes.
        List< ActivityManager.RunningTaskInfo > taskInfo = am.getRunningTasks(5);
        if(taskInfo.get(0).baseActivity.getClassName().contains(activitySearch))
        {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Cache first: a locally saved file answers at once and synchronously; only on a miss is the
     * file fetched from Firebase Storage at bucket URL + storagePath + fileName, so storagePath
     * needs its own trailing separator, for example "images/" + "a.png".
     */
    public void loadImageFileWithName(final String fileName, String storagePath, final Context context, final onBitmapFetched listener) {
        // A one-element array so the anonymous listener below can store the decoded bitmap.
        final Bitmap[] image = new Bitmap[1];
        image[0] = getThumbnail(fileName, context);
        if (image[0] == null) {
            FirebaseStorage mStorage = FirebaseStorage.getInstance();
            StorageReference storageRef = mStorage.getReferenceFromUrl(String.valueOf(getFirebaseURLStorage() + storagePath + fileName));
            // 2048 * 1024 = 2,097,152 bytes; Firebase fails the download when the file is larger,
            // and that failure reaches onInternetError like a network error.
            final long TWO_MEGABYTES = 2048 * 1024;
            storageRef.getBytes(TWO_MEGABYTES).addOnSuccessListener(new OnSuccessListener<byte[]>() {
                @Override
                public void onSuccess(byte[] bytes) {
                    Bitmap imageFetched = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    image[0] = imageFetched;
                    // Saving under fileName makes the next call for the same name a cache hit via
                    // getThumbnail.
                    AppUtils.saveImageToInternalStorage(image[0], fileName, context);
                    try {
                        listener.onCompletion(image[0]);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception exception) {
                    listener.onInternetError();
                }
            });
        } else {
            try {
                listener.onCompletion(image[0]);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same cache-then-download flow as the overload above, but uses the shared static context, so
     * configure or setContext must have stored one first.
     */
    public void loadImageFileWithName(final String fileName, String storagePath, final onBitmapFetched listener) {
        final Bitmap[] image = new Bitmap[1];
        image[0] = getThumbnail(fileName, context);
        if (image[0] == null) {
            FirebaseStorage mStorage = FirebaseStorage.getInstance();
            StorageReference storageRef = mStorage.getReferenceFromUrl(String.valueOf(getFirebaseURLStorage() + storagePath + fileName));
            final long TWO_MEGABYTES = 2048 * 1024;
            storageRef.getBytes(TWO_MEGABYTES).addOnSuccessListener(new OnSuccessListener<byte[]>() {
                @Override
                public void onSuccess(byte[] bytes) {
                    Bitmap imageFetched = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    image[0] = imageFetched;
                    AppUtils.saveImageToInternalStorage(image[0], fileName, context);
                    try {
                        listener.onCompletion(image[0]);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception exception) {
                    listener.onInternetError();
                }
            });
        } else {
            try {
                listener.onCompletion(image[0]);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Resolves a download Uri for bucket + filePath + fileName; success reports (true, uri) and
     * failure reports (false, null).
     */
    public void loadStorageURL(final String fileName, String filePath, final onStorageURLFetched listener){
        FirebaseStorage mStorage = FirebaseStorage.getInstance();
        StorageReference storageRef = mStorage.getReferenceFromUrl(String.valueOf(getFirebaseURLStorage() + filePath + fileName));
        storageRef.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
            @Override
            public void onSuccess(Uri uri) {
                listener.onCompletion(true, uri);
            }
        });
        storageRef.getDownloadUrl().addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                listener.onCompletion(false, null);
            }
        });
    }

    public void loadImageInView(String fileName, String filePath, final ImageView imageView) {
        // Clears the old picture first so it does not stay shown while the Uri is resolved;
        // Picasso then loads into the view once the Uri arrives.
        imageView.setImageBitmap(null);
        loadStorageURL(fileName, filePath, new onStorageURLFetched() {
            @Override
            public void onCompletion(Boolean uriFetched, Uri uri) {
                Picasso.get().load(uri).into(imageView);
            }
        });
    }


    /**
     * Writes the bitmap as a JPEG at quality 100 to a "RunninCity" folder under the public
     * Pictures directory, named after the given file plus ".jpg", so a file named run42 becomes
     * run42.jpg.
     */
    public static Uri createExternalStoragePublicPicture(Bitmap picture, File file, Context applicationContext) throws IOException {
        File path =
                Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES + File.separator + "RunninCity");
        String fileName = file.getName();
        File newFile = new File(path, fileName + ".jpg");
        try {
            path.mkdirs();

            // The image is compressed into memory first, then written in one call, and the stream
            // is closed even if the write fails.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            picture.compress(Bitmap.CompressFormat.JPEG, 100 , bytes);
            byte[] byteArray = bytes.toByteArray();
            FileOutputStream outputStream = new FileOutputStream(newFile);
            try {
                outputStream.write(byteArray);
            } finally {
                outputStream.close();
            }

            // Asks the media scanner to index the new file so gallery apps can see it; the
            // callback only logs the result.
            MediaScannerConnection.scanFile(applicationContext,
                    new String[] { newFile.toString() }, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                            Log.i("ExternalStorage", "Scanned " + path + ":");
                            Log.i("ExternalStorage", "-> uri=" + uri);
                        }
                    });

            Uri uri = Uri.fromFile(newFile);
            return uri;
        } catch (IOException e) {
            // Write errors are logged and reported by returning null instead of throwing.
            Log.w("ExternalStorage", "Error writing " + newFile, e);
        }
        return null;
    }

    public static Uri createExternalStoragePublicPicture(Bitmap picture, Context applicationContext, Boolean ShareExternal) throws IOException {
        // The folder and the file name both come from the app_name string resource, so each call
        // writes the same file name and replaces the previous picture.
        String nameStorage = FacebookSdk.getApplicationContext().getResources().getString(R.string.app_name);
        File path =
                Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES + File.separator + nameStorage);
        // When sharing, the file goes to the app's private cache directory instead of the public
        // Pictures folder.
        if (ShareExternal) {
            path = applicationContext.getCacheDir();
        }
        File newFile = new File(path, nameStorage + ".jpg");
        try {
            path.mkdirs();

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Quality 80 here, against 100 in the overload above, giving smaller files.
            picture.compress(Bitmap.CompressFormat.JPEG, 80 , bytes);
            byte[] byteArray = bytes.toByteArray();
            FileOutputStream outputStream = new FileOutputStream(newFile);
            try {
                outputStream.write(byteArray);
            } finally {
                outputStream.close();
            }

            MediaScannerConnection.scanFile(applicationContext,
                    new String[] { newFile.toString() }, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                            Log.i("ExternalStorage", "Scanned " + path + ":");
                            Log.i("ExternalStorage", "-> uri=" + uri);
                        }
                    });

            Uri uri = Uri.fromFile(newFile);
            return uri;
        } catch (IOException e) {
            Log.w("ExternalStorage", "Error writing " + newFile, e);
        }
        return null;
    }

    /**
     * countryCode must not be null, since a switch on a null String throws; codes other than FR,
     * IT and ES fall to the default page.
     */
    public static void getFacebookIntent(Activity activity, String countryCode) {
        switch (countryCode) {
            case "FR":
                FACEBOOK_URL = "https://www.facebook.com/SampleRunPage";
                FACEBOOK_PAGE_ID = "YOUR_FACEBOOK_PAGE_ID_FR";
                break;
            case "IT":
                FACEBOOK_URL = "https://www.facebook.com/SampleRunPageIT/";
                FACEBOOK_PAGE_ID = "YOUR_FACEBOOK_PAGE_ID_IT";
                break;
            case "ES":
                FACEBOOK_URL = "https://www.facebook.com/SampleRunPageES/";
                FACEBOOK_PAGE_ID = "YOUR_FACEBOOK_PAGE_ID_ES";
                break;
            default:
                FACEBOOK_URL = "https://www.facebook.com/SampleRunPageEN/";
                FACEBOOK_PAGE_ID = "YOUR_FACEBOOK_PAGE_ID_EN";
        }
        try {
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(activity.getApplicationContext());
            firebaseAnalytics.logEvent("join_facebook", null);
            boolean facebookAppFound = false;
            Intent facebookIntent = new Intent(Intent.ACTION_VIEW);
            // Tries the Facebook app's page deep link first and opens the web page in a browser
            // only when no installed activity can handle that link.
            facebookIntent.setData(Uri.parse("fb://page/" + FACEBOOK_PAGE_ID));
            List<ResolveInfo> matches = ApplicationRunner.instance.getPackageManager().queryIntentActivities(facebookIntent, 0);
            if (matches.size() > 0) {
                facebookAppFound = true;
            }
            if (facebookAppFound) {
                activity.startActivity(facebookIntent);
            } else {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(FACEBOOK_URL)));
            }
        } catch (ActivityNotFoundException e) {
            // If starting an activity still fails, the error is logged and nothing opens.
            Log.d("ERROR", e.getLocalizedMessage());
            Log.d("ERROR", "Facebook seems to be ");
        }
    }

    public static void fetchUserCityPending() {
        String nameFirebaseField = ApplicationRunner.instance.getResources().getString(R.string.NAME);
        // Requires a signed-in user, since getCurrentUser is dereferenced directly; the query
        // orders the user's City_Pending children by the field named in the NAME string resource.
        Query queryCityPending = mDatabase.child("User/" + FirebaseAuth.getInstance().getCurrentUser().getUid() + "/City_Pending").orderByChild(nameFirebaseField);
        // Keeps this query's local cache updated while offline, so the listener also fires from
        // cached data.
        queryCityPending.keepSynced(true);
        queryCityPending.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Each change rebuilds the whole shared list from the snapshot, so deleted keys
                // disappear and duplicates cannot build up.
                cityPending.clear();
                for ( DataSnapshot currentDataSnapshot : dataSnapshot.getChildren()) {
                    // Fetch id pending of the current user
                    cityPending.add(currentDataSnapshot.getKey());
                    Log.d("City pending added ", currentDataSnapshot.getKey());
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
                System.out.println(databaseError.toException());
                FirebaseRequestError.checkDatabaseError(databaseError);
            }
        });
    }

    /**
     * Compares process names exactly, so a process given a custom name will not match its package
     * name. The calling service runs in that same process, so only a process in the foreground
     * counts as the app running.
     */
    public static boolean isAppRunning(final Context context, final String packageName) {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
        // getRunningAppProcesses can return null, which counts as not running.
        if (procInfos != null) {
            for (final ActivityManager.RunningAppProcessInfo processInfo : procInfos) {
                if (processInfo.processName.equals(packageName) && processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void getInstagramIntent(Activity activity) {
        Uri uri = Uri.parse("https://www.instagram.com/samplerunpage/?hl=fr");
        Intent likeIng = new Intent(Intent.ACTION_VIEW, uri);
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(activity.getApplicationContext());
        firebaseAnalytics.logEvent("join_instagram", null);
        // Restricting the intent to the Instagram app makes startActivity throw when that app is
        // missing, which sends control to the browser fallback below.
        likeIng.setPackage("com.instagram.android");
        try {
            activity.startActivity(likeIng);
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://www.instagram.com/samplerunpage/?hl=fr")));
        }
    }

    public static String getEmojiByUnicode(int unicode){
        // Character.toChars gives two chars for a code point above 0xFFFF, and throws
        // IllegalArgumentException for a value outside the valid code point range.
        return new String(Character.toChars(unicode));
    }




    public static void setStatusBarTransparent(Activity activity) {
        Window window = activity.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        // Clears the translucent status bar flag so the system does not draw its own tinted scrim
        // behind the status bar.
        layoutParams.flags &= ~bits;
        window.setAttributes(layoutParams);

        /* using for root view */
        View decorView = window.getDecorView();
        // Lets the content lay out under the status bar, while LAYOUT_STABLE keeps the insets the
        // same when system bars show or hide.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }



    public void setMapResourcesDirPath(String mapResourcesDirPath) {
        this.mapResourcesDirPath = mapResourcesDirPath;
    }

    public String getMapCreatorFilePath() {
        return mapCreatorFilePath;
    }

    public void setMapCreatorFilePath(String mapCreatorFilePath) {
        this.mapCreatorFilePath = mapCreatorFilePath;
    }

    public String getMapResourcesDirPath() {
        return mapResourcesDirPath;
    }

    /**
     * Null until the first position update arrives after configure and lookForPositionUpdate.
     */
    public SKPosition getUserLocation () {
        return userLocation;
    }

    public DatabaseReference getmDatabase() {
        return mDatabase;
    }

    public DatabaseReference getRootUser() {
        return rootUser;
    }

    public DatabaseReference getRootFirebaseSmartRun() {
        return rootFirebaseSmartRun;
    }

    public String getFirebaseURLStorage() {
        return FirebaseURLStorage;
    }

    public ArrayList<String> getArrayIDCityWithOpeningTimes() {
        // Returns the live list, not a copy.
        return arrayIDCityWithOpeningTimes;
    }

    public List<String> getCityPending() {
        return cityPending;
    }

    public void setCityPending(List<String> cityPending) {
        this.cityPending = cityPending;
    }

    /********************************************************SK Provider POSITION MANAGEMENT*/
    public void lookForPositionUpdate () {
        // Asks for updates only from providers the device has, tested at each call with the stored
        // context; configure must have run first to create the provider.
        currentPositionProvider.requestLocationUpdates( hasGpsModule(context), hasNetworkModule(context), false );
    }

    public void stopPositionUpdate () {
        // Stops the updates started by lookForPositionUpdate; userLocation keeps its last value.
        currentPositionProvider.stopLocationUpdates();
    }

    public SKCurrentPositionProvider getCurrentPositionProvider() {
        return currentPositionProvider;
    }

}
