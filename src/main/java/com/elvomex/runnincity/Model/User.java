/*
 * Holds the signed-in runner's profile in one process-wide instance and mirrors it to and from the
 * Firebase Realtime Database under "User/<uid>". It also keeps a comma-joined list of preferred
 * language codes in the "UserPrefs" shared preferences. configure must run first with a Context,
 * because every preferences read or write goes through getContext. configure then rebuilds the
 * language list and starts fetchData, which copies the stored profile into this instance's fields.
 * Profile and point writes go through updateUser, saveUser, givePoints and
 * sendRouteIsOpenedTracker, while reads go through fetchData, fetchUsed_RouteID and
 * fetchAttributedPointList, each reporting back through listener callbacks.
 */
package com.elvomex.runnincity.Model;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserInfo;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.elvomex.runnincity.Interfaces.OnPointsRetrievedListener;
import com.elvomex.runnincity.Interfaces.onCompletionListener;
import com.elvomex.runnincity.Interfaces.onFirebaseRequestComplete;
import com.elvomex.runnincity.Interfaces.onHistoryFetched;
import com.elvomex.runnincity.Model.Point.Points;
import com.elvomex.runnincity.Model.Point.UserPoints;
import com.elvomex.runnincity.Util.AppUtils;
import com.elvomex.runnincity.Util.FirebaseRequestError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import timber.log.Timber;

public class User {
    /**
     * Key in "UserPrefs" holding the language codes, each followed by a comma, for example
     * "fr,en,".
     */
    private static final String PREF_LANG = "PREF_LANG";
    /**
     * Built when the class loads, so getInstance needs no lazy creation and every caller shares
     * the same fields.
     */
    private static User INSTANCE = new User();
    private String customProvider;
    /**
     * Working language list. It stays null until configure or setPreferredLanguages assigns it,
     * and getLanguagePreferencesDescription iterates it directly.
     */
    private ArrayList<Language> preferredLanguages;
    /**
     * Profile strings start as "" rather than null. fetchData overwrites them with whatever the
     * database node holds.
     */
    private String DateOfBirth = "";
    private String DateOfCreation = "";
    private String Firstname = "";
    private String Height = "";
    private String Lastname = "";
    private String Level = "";
    private String LivingCity = "";
    private String Mail = "";
    private String Sexe = "";
    private String Weight = "";
    private String PhoneLanguage = "";
    private String EmergencyContactName = "";
    private String EmergencyContactPhoneNumber = "";
    /**
     * Map keyed by city key, loaded by fetchData and null until a profile has been read.
     */
    private Map<String, Boolean> City_Pending = null;
    private Map<String, Boolean> Route_Pending = null;
    /**
     * Reset to null by configure and clearProfile. toMap writes it under
     * "Preference_Route_Filter".
     */
    private PreferenceRouteFilter preferenceRouteFilter = null;
    /**
     * Used only to open the "UserPrefs" shared preferences. It is set by configure or setContext.
     */
    private Context context;
    /**
     * Null until fetchData loads it, in which case toMap passes null under "TotalDistanceRun".
     */
    private Integer TotalDistanceRun = null;
    /**
     * Allergen id mapped to a flag. Only entries whose flag is true appear in
     * getAllergensDescription.
     */
    private Map<String, Boolean> Allergens = new HashMap<>();

    /**
     * Private, so the only other instances come from reflection, such as fetchData's
     * getValue(User.class).
     */
    private User() {
    }

    /** Forgets the profile of the account signed in before: the singleton outlives a logout. */
    public void clearProfile() {
        DateOfBirth = DateOfCreation = Firstname = Height = Lastname = Level = LivingCity = Mail = Sexe = Weight = "";
        PhoneLanguage = EmergencyContactName = EmergencyContactPhoneNumber = "";
        City_Pending = null;
        preferenceRouteFilter = null;
        TotalDistanceRun = null;
        Allergens = new HashMap<>();
    }

    /**
     * Returns the shared instance created at class load; no locking is involved.
     */
    public static User getInstance() {
        return INSTANCE;
    }

    public PreferenceRouteFilter getPreferenceRouteFilter() {
        return preferenceRouteFilter;
    }

    public void setPreferenceRouteFilter(PreferenceRouteFilter preferenceRouteFilter) {
        this.preferenceRouteFilter = preferenceRouteFilter;
    }

    /**
     * Stores the context, rebuilds the language list from preferences and the device locale, saves
     * it back, then starts an asynchronous profile load. The context must be non-null, since
     * getPreferredLanguages reads preferences through it on the next lines.
     */
    public void configure(Context context) {
        this.context = context;
        this.preferredLanguages = new ArrayList<>();
        // A fresh map here means allergens from an earlier account are not shown while fetchData
        // is still loading.
        Allergens = new HashMap<>();
        // Read before any branch writes preferences. The result is empty when PREF_LANG is absent
        // or holds "".
        ArrayList<Language> languages = getPreferredLanguages();
        SharedPreferences preferences = getContext().getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);
        Locale current = Locale.getDefault();
        // Lower-cased language of the device locale, for example "de". It is null only when no
        // locale or language is available.
        String langCode = (current != null && current.getLanguage() != null) ? current.getLanguage().toLowerCase() : null;
        // Tested for null below. A null here is handled the same way as a missing locale on first
        // launch.
        Language.LanguageAvailable lang = Language.LanguageAvailable.getEnumByCode(langCode);
        if (preferences.contains(PREF_LANG)) {
            preferredLanguages = languages;
            // contains relies on Language's equals, so English is appended only when no equal
            // entry exists. For example, a stored "fr," becomes [fr, en].
            if (!preferredLanguages.contains(new Language("en"))) {
                preferredLanguages.add(new Language("en"));
            }
            // One-time step that puts the device language first, for example turning a stored [fr,
            // en] on a "de" device into [de, fr, en]. The "updateLanguageV2" flag is written only
            // when that insertion happens, so if the language is already present the check repeats
            // on later launches.
            if (!preferences.contains("updateLanguageV2") && langCode != null && lang != null) {
                if (!preferredLanguages.contains(lang.getLanguage())) {
                    preferredLanguages.add(0, lang.getLanguage());
                    preferences.edit().putBoolean("updateLanguageV2", true).apply();
                }
            }
        } else {
            // First launch with no stored list. Device "de" gives [de, en], device "fr" gives
            // [fr], and no locale or one outside the available languages gives [en, fr].
            if (langCode == null || lang == null) {
                preferredLanguages.add(new Language("en"));
                preferredLanguages.add(new Language("fr"));
            } else {
                if (langCode.equals("en") || langCode.equals("fr")) {
                    preferredLanguages.add(new Language(langCode));
                } else {
                    preferredLanguages.add(new Language(langCode));
                    preferredLanguages.add(new Language("en"));
                }
            }
        }
        // Always cleared, so a route filter from before configure is never kept.
        preferenceRouteFilter = null;
        // Runs on every configure, so the English addition and the first-launch defaults are
        // persisted immediately.
        savePreferredLanguages();
        // Both callbacks are empty. The loaded profile lands only in this instance's fields, and
        // nothing is signalled when the load completes or fails.
        fetchData(new onFirebaseRequestComplete() {
            @Override
            public void onCompletion(Boolean isSuccess) {

            }

            @Override
            public void onFirebaseError(FirebaseRequestError.Error error) {

            }
        });
    }

    /**
     * Returns false whenever FirebaseAuth has no current user, without reading the provider list.
     */
    public Boolean isAuthentified() {
        if (exists()) {
            // A provider entry matching any listed id makes the user authenticated. The
            // custom provider (kept in the app preferences at sign-in) is checked only inside this
            // loop, so an account with no provider entries returns false even when it is set.
            for (UserInfo user : FirebaseAuth.getInstance().getCurrentUser().getProviderData()) {
                String providerId = user.getProviderId();
                if (user.getProviderId().equals("facebook.com")) {
                    return true;
                } else if (user.getProviderId().equals("password")) {
                    return true;
                } else if (user.getProviderId().equals("twitter.com")) {
                    return true;
                } else if (user.getProviderId().equals("google.com")) {
                    return true;
                } else if ("decathlon".equals(com.elvomex.runnincity.ApplicationRunner.instance.getAppPrefs().getCustomProvider())) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Pushes a new auto-keyed child under "Opened" holding SMART_RUN_ID mapped to true plus
     * "timeStamp" in epoch milliseconds. The write goes to "User/<uid>" when isAuthentified is
     * true and to "User_Anonymous/<uid>" otherwise. A signed-in Firebase user is required, because
     * the uid is read in either branch.
     */
    public void sendRouteIsOpenedTracker(String SMART_RUN_ID) {
        Map<String, Object> user_value = new HashMap<>();
        user_value.put(SMART_RUN_ID, true);
        Long tsLong = new Date().getTime();
        // The millisecond time is stored as a Double, not a Long.
        Double timeNow = tsLong.doubleValue();
        user_value.put("timeStamp", timeNow);
        DatabaseReference User = (isAuthentified().booleanValue()) ?
                FirebaseDatabase.getInstance().getReference().child("User/" + FirebaseAuth.getInstance().getCurrentUser().getUid() + "/Opened").push() :
                FirebaseDatabase.getInstance().getReference().child("User_Anonymous/" + FirebaseAuth.getInstance().getCurrentUser().getUid() + "/Opened").push();
        Log.d("UID", FirebaseAuth.getInstance().getCurrentUser().getUid());
        // Written without a completion listener, so a failed write is not reported to any caller.
        User.setValue(user_value);

    }

    /**
     * Copies the profile stored at "User/<uid>" into this instance's fields and then calls the
     * listener. It reports false when there is no signed-in user or the node does not exist, and
     * reports onFirebaseError when the read is cancelled.
     */
    public void fetchData(final onFirebaseRequestComplete listener) {
        FirebaseUser auth_user = FirebaseAuth.getInstance().getCurrentUser();
        if (auth_user == null) {
            listener.onCompletion(false);
            return;
        }
        DatabaseReference userRef = FirebaseDatabase.getInstance().getReference().child("User" + "/" + auth_user.getUid());
        // Keeps this node mirrored in the local cache, so the single-value read below can be
        // answered from cached data.
        userRef.keepSynced(true);
        userRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    // The snapshot is mapped onto a temporary User by property name, and its
                    // values are then copied field by field. DateOfCreation is read separately
                    // because the database key is "DateCreation", which does not match
                    // getDateOfCreation.
                    User user = dataSnapshot.getValue(User.class);
                    DateOfBirth = user.getDateOfBirth();
                    DateOfCreation = dataSnapshot.child("DateCreation").getValue(String.class);
                    Firstname = user.getFirstname();
                    Height = user.getHeight();
                    Lastname = user.getLastname();
                    Level = user.getLevel();
                    LivingCity = user.getLivingCity();
                    Mail = user.getMail();
                    Sexe = user.getSexe();
                    Weight = user.getWeight();
                    PhoneLanguage = user.getPhoneLanguage();
                    EmergencyContactName = user.getEmergencyContactName();
                    EmergencyContactPhoneNumber = user.getEmergencyContactPhoneNumber();
                    City_Pending = user.getCity_Pending();
                    TotalDistanceRun = user.getTotalDistanceRun();
                    Allergens = user.getAllergens();
                    // Called only after every field has been copied, so the listener sees the new
                    // values.
                    listener.onCompletion(true);
                } else {
                    // A missing node is reported as false, with no error callback.
                    listener.onCompletion(false);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // The raw DatabaseError is converted to the app's FirebaseRequestError.Error
                // before it reaches the listener.
                FirebaseRequestError.Error error = FirebaseRequestError.checkDatabaseError(databaseError);
                listener.onFirebaseError(error);
            }
        });
    }

    /**
     * Parses PREF_LANG into a new list and does not touch the preferredLanguages field.
     * String.split drops trailing empty strings, so "fr,en," yields [fr, en], and an empty stored
     * value yields an empty list.
     */
    public ArrayList<Language> getPreferredLanguages() {
        ArrayList<Language> preferredLang = new ArrayList<>();
        SharedPreferences preferences = getContext().getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);
        if (preferences.contains(PREF_LANG)) {
            String langCode = preferences.getString(PREF_LANG, "");
            if (!"".equals(langCode)) {
                String[] codes = langCode.split(",");
                for (String code : codes) {
                    preferredLang.add(new Language(code));
                }
            }
        }
        return preferredLang;
    }

    /**
     * Keeps the caller's list by reference and writes it to preferences straight away.
     */
    public void setPreferredLanguages(ArrayList<Language> preferredLanguages) {
        this.preferredLanguages = preferredLanguages;
        savePreferredLanguages();
    }

    private void savePreferredLanguages() {
        SharedPreferences preferences = getContext().getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);
        StringBuilder builder = new StringBuilder();
        // Every code is followed by a comma, including the last. For example, [de, en] becomes
        // "de,en,", and an empty list becomes "", which getPreferredLanguages reads back as no
        // languages.
        for (int i = 0; i < preferredLanguages.size(); i++) {
            builder.append(preferredLanguages.get(i).getCode());
            builder.append(",");
        }
        // apply commits asynchronously. The in-memory preferences are updated at once, so an
        // immediate getPreferredLanguages call sees the new value.
        preferences.edit().putString(PREF_LANG, builder.toString()).apply();
    }


    // MARK: - Update user
    public void updateUser(Map<String, Object> updatedMap, final onCompletionListener myListenerUpdatedUser) {
        // Merges only the given keys into the user's node under AppUtils' user root. A signed-in
        // user is required, because getUid is called before the null check.
        DatabaseReference databaseReference = AppUtils.getInstance().getRootUser().child(FirebaseAuth.getInstance().getCurrentUser().getUid());
        if (databaseReference != null) {
            databaseReference.updateChildren(updatedMap).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    // Only a success flag is passed on; the exception from a failed write is not
                    // forwarded.
                    myListenerUpdatedUser.onSuccess(true);

                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    myListenerUpdatedUser.onSuccess(false);
                }
            });

        }
    }

    /**
     * Grants access when the city's key is in AppUtils.getCityPending(), not in this instance's
     * City_Pending map.
     */
    public boolean isUserGrantedToAccessCity(City city) {
        Log.d("User", "checking if user has access to city : " + city.toString() + " with key " + city.getKey());
        boolean isGranted = false;
        if (AppUtils.getInstance().getCityPending().contains(city.getKey())) {
            isGranted = true;
        }
        return isGranted;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Builds a short label from at most three upper-cased codes. [fr] gives "FR" and [fr, en]
     * gives "FR, EN". Both [de, fr, en] and [de, fr, en, es] give "DE, FR, EN ...", and an empty
     * list gives "".
     */
    public String getLanguagePreferencesDescription() {
        String description = "";
        ArrayList<String> preferredLanguageCode = new ArrayList<>();
        for (Language lang : preferredLanguages) {
            preferredLanguageCode.add(lang.getCode().toUpperCase());
        }
        if (preferredLanguageCode.size() != 0) {
            description = preferredLanguageCode.get(0);
            if (preferredLanguageCode.size() == 1) {
                return description;
            } else if (preferredLanguageCode.size() == 2) {
                // The size is exactly 2 here, so this loop appends only the second code.
                for (int i = 1; i < preferredLanguageCode.size(); i++) {

                    description = description + ", " + preferredLanguageCode.get(i);
                }
            } else if (preferredLanguageCode.size() > 2) {
                description = description + ", " + preferredLanguageCode.get(1) + ", " + preferredLanguageCode.get(2) + " ...";
            }
        }
        return description;
    }

    /**
     * Joins the names of allergens flagged true, reading the singleton's map rather than this
     * instance's. Ids whose name comes back as "" are skipped and not counted. Any exception, such
     * as a null flag failing to unbox or a null map, is logged, and the text built so far is
     * returned.
     */
    public String getAllergensDescription() {
        StringBuilder description = new StringBuilder();
        try {
            int count = 0;
            for (Map.Entry<String, Boolean> entry : User.getInstance().Allergens.entrySet()) {
                if (entry.getValue()) {
                    String tester = Allergies.Companion.getAllergyNameById(entry.getKey());
                    if (!tester.equals("")) {
                        if (description.length() > 0) {
                            description.append(", ");
                        }
                        description.append(tester);
                        count++;
                        if (count == 3) {
                            // The cap is three names. With four known allergens flagged true, the
                            // result is "A, B, C..." and the fourth is never read.
                            description = description.append("...");
                            return description.toString();
                        }
                    }
                }
            }
        } catch (Exception e) {
            Timber.e(e.getLocalizedMessage());
        }
        return description.toString();
    }


    /**
     * Collects the SmartRun value of every child under "Historic" for the signed-in user. With no
     * user, the listener receives an empty list at once, without any database read.
     */
    public void fetchUsed_RouteID(final onHistoryFetched listener) {
        final ArrayList<String> array_RouteID_Used = new ArrayList<>();

        if (exists()) {

            Log.d("UID", FirebaseAuth.getInstance().getCurrentUser().getUid());
            DatabaseReference userRef = FirebaseDatabase.getInstance().getReference().child("User" + "/" + FirebaseAuth.getInstance().getCurrentUser().getUid());
            userRef.keepSynced(true);
            userRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    String smart_run;
                    if (dataSnapshot.exists() && dataSnapshot.hasChild("Historic")) {
                        for (DataSnapshot child : dataSnapshot.child("Historic").getChildren()) {
                            try {
                                // A non-String SmartRun value throws ClassCastException and that
                                // entry is skipped. A missing SmartRun child yields null, which is
                                // still added to the list.
                                smart_run = (String) child.child("SmartRun").getValue();
                                array_RouteID_Used.add(smart_run);
                            } catch (ClassCastException cls) {
                                Log.d("CastException", cls.getLocalizedMessage() + " SmartRun ID : " + child.getKey());
                            }
                        }
                    }
                    listener.onCompletion(array_RouteID_Used);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // Internet and token errors are forwarded. For any other error kind, the
                    // listener receives the list gathered so far, which is empty.
                    if (FirebaseRequestError.checkDatabaseError(databaseError) == FirebaseRequestError.Error.internetError) {
                        listener.onInternetError();
                    } else if (FirebaseRequestError.checkDatabaseError(databaseError) == FirebaseRequestError.Error.tokenError) {
                        listener.onInvalidToken();
                    } else {
                        listener.onCompletion(array_RouteID_Used);
                    }
                }
            });
        } else {
            listener.onCompletion(array_RouteID_Used);
        }
    }

    /**
     * Reads every child under the user's "Points" node except "Unique", wraps each in a
     * UserPoints, and sorts the list in reverse of UserPoints' own ordering. With no signed-in
     * user, it reports tokenError and does no read.
     */
    public void fetchAttributedPointList(final OnPointsRetrievedListener listener) {
        final ArrayList<UserPoints> userPointsArrayList = new ArrayList<>();
        if (!User.getInstance().exists()) {
            listener.onFirebaseError(FirebaseRequestError.Error.tokenError);
            return;
        }
        DatabaseReference rootRef = User.getInstance().getPrivateFirebaseReference().child("Points");
        rootRef.keepSynced(true);
        rootRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    Log.d("number of points elem", String.valueOf(dataSnapshot.getChildrenCount()));
                    for (DataSnapshot pointSnapshot : dataSnapshot.getChildren()) {
                        // The "Unique" marker written by givePoints is not an earned entry.
                        if ("Unique".equals(pointSnapshot.getKey())) continue;
                        UserPoints point = new UserPoints(pointSnapshot);
                        // Entries are inserted at the front, reversing the database order.
                        // Collections.sort is stable, so entries that compare equal keep that
                        // reversed order after sorting.
                        userPointsArrayList.add(0, point);
                    }
                }
                Collections.sort(userPointsArrayList, Collections.<UserPoints>reverseOrder());
                listener.onCompletion(userPointsArrayList);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                listener.onFirebaseError(FirebaseRequestError.checkDatabaseError(databaseError));
            }
        });
    }

    /**
     * Resolves the given point through Points.getPointInList and pushes an entry with Key, Value,
     * Timestamp and SpecialEvent set to false. The point count is returned at once, before the
     * write finishes, and null is returned when there is no user. For a unique point, a successful
     * write also sets Points/Unique/<key> to true; that second update has no completion listener.
     */
    public Integer givePoints(final Points point, final onFirebaseRequestComplete listener) {
        if (!User.getInstance().exists()) {
            listener.onFirebaseError(FirebaseRequestError.Error.tokenError);
            return null;
        }
        final Points earnedPoint = Points.getPointInList(point);
        final int numberOfPoints = earnedPoint.getValue().getNumberOfPoints();
        Double timeNow = Long.valueOf(new Date().getTime()).doubleValue();
        DatabaseReference rootRef = User.getInstance().getPrivateFirebaseReference().child("Points");
        Map<String, Object> point_elem = new HashMap<String, Object>();
        point_elem.put("Key", earnedPoint.getValue().getKey());
        point_elem.put("Value", numberOfPoints);
        point_elem.put("Timestamp", timeNow);
        point_elem.put("SpecialEvent", false);
        rootRef.push().setValue(point_elem, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError == null) {
                    // The listener is told of success before the Unique marker is written.
                    listener.onCompletion(true);
                    if (earnedPoint.getValue().isUnique()) {
                        DatabaseReference rootRefUnique = User.getInstance().getPrivateFirebaseReference().child("Points").child("Unique");
                        Map<String, Object> uniqueMap = new HashMap<>();
                        uniqueMap.put(earnedPoint.getValue().getKey(), true);
                        rootRefUnique.updateChildren(uniqueMap);
                    }
                } else {
                    // On failure the listener receives onCompletion(false) first and then
                    // onFirebaseError, in that order.
                    listener.onCompletion(false);
                    listener.onFirebaseError(FirebaseRequestError.checkDatabaseError(databaseError));
                }
            }
        });
        return numberOfPoints;
    }

    /**
     * Builds the map that saveUser sends through updateUser, using database key names such as
     * "DateCreation". City_Pending is not included, so saving never changes it. Null values like
     * TotalDistanceRun are included, and Firebase's updateChildren removes a child whose value is
     * null.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> userParameters = new HashMap<String, Object>();
        userParameters.put("DateOfBirth", DateOfBirth);
        userParameters.put("DateCreation", DateOfCreation);
        userParameters.put("Firstname", Firstname);
        userParameters.put("Height", Height);
        userParameters.put("Lastname", Lastname);
        userParameters.put("Level", Level);
        userParameters.put("LivingCity", LivingCity);
        userParameters.put("Mail", Mail);
        userParameters.put("Sexe", Sexe);
        userParameters.put("Weight", Weight);
        userParameters.put("PhoneLanguage", PhoneLanguage);
        userParameters.put("EmergencyContactName", EmergencyContactName);
        userParameters.put("EmergencyContactPhoneNumber", EmergencyContactPhoneNumber);
        userParameters.put("Preference_Route_Filter", preferenceRouteFilter);
        userParameters.put("TotalDistanceRun", TotalDistanceRun);
        userParameters.put("Allergens", Allergens);
        return userParameters;
    }

    public void saveUser() {
        Map<String, Object> updateUserParams = toMap();
        // The messaging token is added only for saves, not in toMap.
        updateUserParams.put("FCMToken", FirebaseInstanceId.getInstance().getToken());
        // The outcome is only logged; callers of saveUser get no result.
        updateUser(updateUserParams, new onCompletionListener() {
            @Override
            public void onSuccess(boolean isSuccess) {
                if (isSuccess) {
                    Timber.d("User is updated");
                } else {
                    Timber.d("The update of User was a failure ");
                }
            }
        });
    }



    /*
    Test if the current user's e-mail is in the given list of testers
     */

    public static boolean isUserInArray(String[] tester) {
        // Returns false when no user is signed in. Otherwise it compares each entry with the
        // current user's e-mail, and a null e-mail matches no entry.
        if (FirebaseAuth.getInstance().getCurrentUser() == null)
            return false;
        for (String s : tester) {
            if (s.equals(FirebaseAuth.getInstance().getCurrentUser().getEmail()))
                return true;
        }
        return false;
    }


    /**
     * Reports only whether FirebaseAuth has a current user, not whether fetchData has loaded a
     * profile.
     */
    public Boolean exists() {
        return FirebaseAuth.getInstance().getCurrentUser() != null;
    }

    public String getDateOfBirth() {
        return DateOfBirth;
    }

    public void setDateOfBirth(String dateOfBirth) {
        DateOfBirth = dateOfBirth;
    }

    public String getDateOfCreation() {
        return DateOfCreation;
    }

    public void setDateOfCreation(String dateOfCreation) {
        DateOfCreation = dateOfCreation;
    }

    public String getFirstname() {
        return Firstname;
    }

    public void setFirstname(String firstname) {
        Firstname = firstname;
    }

    public String getHeight() {
        return Height;
    }

    public void setHeight(String height) {
        Height = height;
    }

    public String getLastname() {
        return Lastname;
    }

    public void setLastname(String lastname) {
        Lastname = lastname;
    }

    public String getLevel() {
        return Level;
    }

    public void setLevel(String level) {
        Level = level;
    }

    public String getLivingCity() {
        return LivingCity;
    }

    public void setLivingCity(String livingCity) {
        LivingCity = livingCity;
    }

    public String getMail() {
        return Mail;
    }

    public void setMail(String mail) {
        Mail = mail;
    }

    public String getSexe() {
        return Sexe;
    }

    public void setSexe(String sexe) {
        Sexe = sexe;
    }

    public String getWeight() {
        return Weight;
    }

    public void setWeight(String weight) {
        Weight = weight;
    }

    /**
     * Replaces the context that getContext returns for preferences access.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    public String getEmergencyContactName() {
        return EmergencyContactName;
    }

    public void setEmergencyContactName(String emergencyContactName) {
        EmergencyContactName = emergencyContactName;
    }

    public String getEmergencyContactPhoneNumber() {
        return EmergencyContactPhoneNumber;
    }

    public void setEmergencyContactPhoneNumber(String emergencyContactPhoneNumber) {
        EmergencyContactPhoneNumber = emergencyContactPhoneNumber;
    }

    /**
     * Returns the signed-in user's node under AppUtils' user root, or null with no user. The
     * methods in this class check exists() before using it.
     */
    @Nullable
    public DatabaseReference getPrivateFirebaseReference() {
        if (exists()) {
            // Uses FirebaseAuth's getUid here, while other methods read the uid from the current
            // FirebaseUser.
            return AppUtils.getInstance().getRootUser().child(FirebaseAuth.getInstance().getUid());
        }
        return null;
    }


    public String getPhoneLanguage() {
        return PhoneLanguage;
    }

    public void setPhoneLanguage(String phoneLanguage) {
        PhoneLanguage = phoneLanguage;
    }

    /**
     * Null until fetchData loads a profile, and reset to null by clearProfile.
     */
    public Map<String, Boolean> getCity_Pending() {
        return City_Pending;
    }

    public void setCity_Pending(Map<String, Boolean> city_Pending) {
        City_Pending = city_Pending;
    }

    /**
     * Null until fetchData loads a value.
     */
    public Integer getTotalDistanceRun() {
        return TotalDistanceRun;
    }

    public void setTotalDistanceRun(Integer totalDistanceRun) {
        TotalDistanceRun = totalDistanceRun;
    }

    /**
     * Returns the live map, so changes made through it show up in toMap and
     * getAllergensDescription.
     */
    public Map<String, Boolean> getAllergens() {
        return Allergens;
    }

    public void setAllergens(Map<String, Boolean> allergens) {
        // Keeps the given map by reference. A null map is later caught and logged by
        // getAllergensDescription.
        Allergens = allergens;
    }
}
