/*
 * Keeps the signed-in runner's profile in one shared instance that mirrors the database node
 * User/<uid>, and keeps the ordered list of preferred content languages in the "UserPrefs" shared
 * preferences as a comma-joined string of codes. configure has to run before the preference
 * methods, because it sets the Context they read through; it also rebuilds the language list and
 * clears the cached database reference and route filter. fetchData reads the node once and copies
 * its fields onto the shared instance. saveUser turns the fields into a map with toMap, adds the
 * messaging token and writes it through updateUser. fetchUsed_RouteID collects the SmartRun ids in
 * the user's history, but only after setAuthenticated(true).
 */
package com.elvomex.runnincity.Model;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.elvomex.runnincity.Interfaces.onCompletionListener;
import com.elvomex.runnincity.Interfaces.onFirebaseRequestComplete;
import com.elvomex.runnincity.Interfaces.onHistoryFetched;
import com.elvomex.runnincity.R;
import com.elvomex.runnincity.Util.FirebaseRequestError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ProfileUser {


    /**
     * Key in "UserPrefs" for the preferred language codes, each followed by a comma, e.g.
     * "fr,en,".
     */
    private static final String pref_lang = "PREF_LANG";
    /**
     * Built eagerly; getInstance returns this object, and the private constructor keeps callers
     * from making others.
     */
    private static ProfileUser ourInstance = new ProfileUser();
    /**
     * Null until configure runs; getPreferredLanguages returns an empty list while it is null.
     */
    private Context context;

    // DATABASE OBJECT
    private FirebaseAuth mAuth;
    private DatabaseReference mDatabase;

    //ATTRIBUTE
    private String DateOfBirth ="";
    /**
     * Stored under the database key "DateCreation". fetchData therefore reads it straight from the
     * snapshot child, and toMap writes it back under that key.
     */
    private String DateOfCreation ="";
    /**
     * fetchData copies this field, but toMap never writes it.
     */
    private String DateOfModification ="";
    private String Firstname ="";
    private String FreeSmartRun;
    private String Height ="";
    private String Lastname ="";
    private String Level ="";
    private String LivingCity ="";
    private String Mail ="";
    private String PhoneNumber;
    private String Sexe ="";
    private String Weight ="";
    private int LMSTMiles;
    private String PhoneLanguage = "";
    /**
     * Ordered list in which index 0 is the first choice; savePreferredLanguages persists this
     * field, not the stored string.
     */
    private ArrayList<Language> preferredLanguages = new ArrayList<>();
    private String EmergencyContactName = "";
    private String EmergencyContactPhoneNumber ="";
    /**
     * Stays null until fetchData copies it from the database.
     */
    private Map<String, Boolean> City_Pending = null;
    private Map<String, Boolean> Route_Pending = null;

    //PREFERENCES FILTRE
    private PreferenceRouteFilter preferenceRouteFilter = null;

    //OTHER
    private DatabaseReference rootUserProfile = null;
    /**
     * The only gate on fetchUsed_RouteID; only setAuthenticated changes it.
     */
    private Boolean isAuthenticated = false;

    public PreferenceRouteFilter getPreferenceRouteFilter() {
        return preferenceRouteFilter;
    }

    public void setPreferenceRouteFilter(PreferenceRouteFilter preferenceRouteFilter) {
        this.preferenceRouteFilter = preferenceRouteFilter;
    }

    public String getPhoneNumber() {
        return PhoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        PhoneNumber = phoneNumber;
    }

    public static ProfileUser getInstance() {
        return ourInstance;
    }

    //readresolve

    private Object readResolve() {
        return ourInstance;
    }


    private ProfileUser() {

    }

    public void configure(Context context) {
        // Must be stored before getPreferredLanguages below, which returns an empty list while the
        // context is null.
        this.context = context;
        PhoneLanguage = this.context.getResources().getString(R.string.LOCALISATION);
        preferredLanguages = new ArrayList<>();
        // Reads the saved codes before the field is rebuilt, because savePreferredLanguages at the
        // end overwrites that stored string.
        ArrayList<Language> userPrefs = getPreferredLanguages();
        SharedPreferences userSharedPrefs = getContext().getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);
        Locale currentLocal = Locale.getDefault();
        String localLanguage = null;
        // Lower-cases the device language, or leaves it null when the locale gives none.
        if(currentLocal != null && currentLocal.getLanguage() != null) {
            localLanguage = currentLocal.getLanguage().toLowerCase();
        }
        Language.LanguageAvailable localLanguageObj = Language.LanguageAvailable.getEnumByCode(localLanguage);
        // A saved list is reused, and English is appended if it is missing. Once per install, the
        // device language is put in front if it maps to a supported language and is not already
        // listed. Example: saved "fr," with a mapped device code gives [fr, en] and then [device,
        // fr, en]. A saved empty string yields an empty list, which still ends up as [en].
        if(userSharedPrefs.contains(pref_lang)) {
            preferredLanguages = userPrefs != null ? userPrefs : preferredLanguages;
            if(!preferredLanguages.contains(new Language("en"))) {
                preferredLanguages.add(new Language("en"));
            }
            // This runs once per install. The flag is set whether or not the device language was
            // inserted, so the check does not repeat on later configure calls.
            if(!userSharedPrefs.contains("updateLanguageV2")) {
                if (localLanguage != null && localLanguageObj != null && !preferredLanguages.contains(localLanguageObj.getLanguage())) {
                    preferredLanguages.add(0, localLanguageObj.getLanguage());
                }
                userSharedPrefs.edit().putBoolean("updateLanguageV2", true).apply();
            }
        }
        else {
            // With no saved list, the defaults come from the device. No device language gives [en,
            // fr]; an English or French device keeps only its own code; any other code comes first
            // with English after it, e.g. "de" gives [de, en]. This branch uses the raw device
            // code and does not check whether it maps to a supported language.
            if(localLanguage == null && localLanguageObj == null)
            {
                preferredLanguages.add(new Language("en"));
                preferredLanguages.add(new Language("fr"));
            }
            else if(localLanguage.equals("en") || localLanguage.equals("fr"))
            {
                preferredLanguages.add(new Language(localLanguage));
            }
            else {
                preferredLanguages.add(new Language(localLanguage));
                preferredLanguages.add(new Language("en"));
            }

        }

        // Dropping the cached reference makes the next fetchData build it again from whichever
        // user is signed in.
        rootUserProfile = null;
        preferenceRouteFilter = null;
        // Writes the key, so every later configure takes the saved-list branch.
        savePreferredLanguages();
    }



    public void saveUser()
    {
        // updateUser does nothing while this reference is null, so it is built here from the
        // current user's uid.
        rootUserProfile = getFirebaseRef();
        getRootUserProfile();
        final Map<String, Object> userUpdates = this.toMap();

        //TokenID
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        userUpdates.put("FCMToken",refreshedToken);

        // The result is only logged; the caller of saveUser gets no signal of success or failure.
        updateUser(userUpdates, new onCompletionListener() {
            @Override
            public void onSuccess(boolean success) {
                if (success)
                {
                    Log.d("SuccessUpdateUserTrue","User is updated");
                }
                else
                {
                    Log.d("SuccessUpdateUserFalse","The update of User was a failure ");
                }
            }
        });
    }

    public void fetchData(final onFirebaseRequestComplete listener) {

        // Reuses the reference cached by saveUser or an earlier fetch; otherwise builds it from
        // the signed-in user's uid, so a user must be signed in.
        if(rootUserProfile == null) {
            rootUserProfile = FirebaseDatabase.getInstance().getReference().child("User").child("" + FirebaseAuth.getInstance().getCurrentUser().getUid());
        }
        // Keeps a local copy of this node in sync, so the single read below can be answered from
        // it.
        rootUserProfile.keepSynced(true);

        ValueEventListener myVEL = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot.exists())
                {
                    // Firebase maps the snapshot into a separate ProfileUser; its fields are
                    // copied onto the shared instance. FreeSmartRun, PhoneNumber, LMSTMiles, the
                    // route filter and the language list are not copied.
                    ProfileUser currentProfileUser =  dataSnapshot.getValue(com.elvomex.runnincity.Model.ProfileUser.class);
                    getInstance().DateOfBirth = currentProfileUser.getDateOfBirth();
                    getInstance().DateOfCreation = dataSnapshot.child("DateCreation").getValue(String.class);
                    getInstance().DateOfModification = currentProfileUser.getDateOfModification();
                    getInstance().Firstname = currentProfileUser.getFirstname();
                    getInstance().Height = currentProfileUser.getHeight();
                    getInstance().Lastname = currentProfileUser.getLastname();
                    // A stored empty or missing Level arrives as "0", because getLevel replaces an
                    // empty value.
                    getInstance().Level = currentProfileUser.getLevel();
                    getInstance().LivingCity = currentProfileUser.getLivingCity();
                    getInstance().Mail = currentProfileUser.getMail();
                    getInstance().Sexe = currentProfileUser.getSexe();
                    getInstance().Weight = currentProfileUser.getWeight();
                    // Replaces the value that configure read from resources with the one stored in
                    // the database.
                    getInstance().PhoneLanguage = currentProfileUser.getPhoneLanguage();
                    getInstance().EmergencyContactName = currentProfileUser.getEmergencyContactName();
                    getInstance().EmergencyContactPhoneNumber = currentProfileUser.getEmergencyContactPhoneNumber();
                    getInstance().City_Pending = currentProfileUser.getCity_Pending();
                    listener.onCompletion(true);
                }
                else
                {
                    // A missing node reports false and leaves the shared instance untouched.
                    listener.onCompletion(false);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Maps the database error to a FirebaseRequestError kind before handing it to the
                // listener.
                FirebaseRequestError.Error error = FirebaseRequestError.checkDatabaseError(databaseError);
                listener.onFirebaseError(error);
            }
        };

        rootUserProfile.addListenerForSingleValueEvent(myVEL);
    }

    public ArrayList<Language> getPreferredLanguages() {
        ArrayList<Language> preferredLanguageList = new ArrayList<>();
        if(getContext() == null || context == null) {
            return preferredLanguageList;
        }
        SharedPreferences userSharedPrefs = getContext().getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);
        if(userSharedPrefs.contains(pref_lang)) {
            // split drops trailing empty strings, so "fr,en," gives [fr, en]. An empty stored
            // string gives an empty list.
            String respArr = userSharedPrefs.getString(pref_lang, "");
            if(!respArr.isEmpty()) {
                String[] preferredLanguagesList = respArr.split(",");
                for(String language : preferredLanguagesList) {
                    preferredLanguageList.add(new Language(language));
                }
            }
        }

        return preferredLanguageList;
    }

    public void setPreferredLanguages(ArrayList<Language> preferredLanguages) {
        // Persists at once, so the next configure or getPreferredLanguages sees the new order.
        this.preferredLanguages = preferredLanguages;
        savePreferredLanguages();
    }

    private void savePreferredLanguages() {
        SharedPreferences userSharedPrefs = getContext().getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);
        StringBuilder builder = new StringBuilder();
        // Each code is followed by a comma, e.g. [fr, en] becomes "fr,en,". An empty list stores
        // "", which still counts as a saved list for configure.
        for(int i = 0; i < preferredLanguages.size(); i ++) {
            builder.append(preferredLanguages.get(i).getCode());
            builder.append(",");
        }
        // apply writes asynchronously; the in-memory preferences show the new value straight away.
        userSharedPrefs.edit().putString(pref_lang, builder.toString()).apply();
    }

    public void updateUser(Map<String, Object> userUpdates, final onCompletionListener myListenerUpdatedUser) {
        // While the reference is null nothing is written and the listener is never called.
        // updateChildren replaces only the keys in the map and leaves other children of the node
        // as they are.
        if(rootUserProfile != null) {
            rootUserProfile.updateChildren(userUpdates)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            myListenerUpdatedUser.onSuccess(true);
                        }

                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            myListenerUpdatedUser.onSuccess(false);
                        }
                    });
        }
    }

    public Context getContext() {
        return context;
    }

    public DatabaseReference getFirebaseRef() {
        // Built fresh on each call from the signed-in user's uid, so a user must be signed in.
        DatabaseReference firebaseRef = FirebaseDatabase.getInstance().getReference().child("User").child(FirebaseAuth.getInstance().getCurrentUser().getUid());
        return firebaseRef;
    }

    /**
     * Builds the text from the in-memory list, not from the stored string.
     */
    public String getLanguagePreferencesDescription() {
        String description = "";

        ArrayList<String> languages = new ArrayList<>();
        for(Language language : preferredLanguages) {
            languages.add(language.getCode().toUpperCase());
        }
        // Upper-cased codes, e.g. [] gives "", [fr] gives "FR", [fr, en] gives "FR, EN", and [fr,
        // en, de, es] gives "FR, EN, DE ...".
        if(languages.size() == 0) {

        }
        else if(languages.size() == 1) {
            description = languages.get(0);
        }
        else if(languages.size() == 2) {
            description = languages.get(0);
            for(int i = 1; i <languages.size(); i++ )
            {
                description = description +", "+languages.get(i);
            }
        }
        else if(languages.size() > 2) {
            description = languages.get(0) + ", " +languages.get(1) +", "+languages.get(2)+ " ...";
        }

        return description;
    }

    public void fetchUsed_RouteID(final onHistoryFetched listener) {

        //ON CREE UNE LISTE DANS LAQUELLE ON METTRA LES SMART RUN QUE L'USER A DEJA FAIT
        final ArrayList<String> array_RouteID_Used = new ArrayList<>();

        // An unauthenticated user gets an empty list at once, with no database read.
        if(isAuthenticated)
        {
            // A local reference that hides the cached field; fetchUsed_RouteID neither reads nor
            // changes that field.
            DatabaseReference rootUserProfile = FirebaseDatabase.getInstance().getReference().child("User").child(""+ FirebaseAuth.getInstance().getCurrentUser().getUid());
            rootUserProfile.keepSynced(true);

            ValueEventListener myVEL = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists() && dataSnapshot.hasChild("Historic")) {
                        for (DataSnapshot userHistorySnap : dataSnapshot.child("Historic").getChildren()) {
                            try {
                                // An entry without a SmartRun child adds null to the list. A
                                // non-string value throws ClassCastException, which is logged, and
                                // that entry is skipped.
                                String SmartRunID = (String) userHistorySnap.child("SmartRun").getValue();
                                array_RouteID_Used.add(SmartRunID);
                            } catch (ClassCastException e) {
                                Log.d("CastException", e.getLocalizedMessage() + " SmartRun ID : " + userHistorySnap.getKey());
                            }
                        }
                    }
                    // Called with whatever was collected, which is an empty list when the node or
                    // "Historic" is missing.
                    listener.onCompletion(array_RouteID_Used);
                }

                // Internet and token errors reach their own listener methods; other error kinds
                // report an empty history.
                @Override
                public void onCancelled(DatabaseError databaseError) {
                    FirebaseRequestError.Error error = FirebaseRequestError.checkDatabaseError(databaseError);
                    if (error == FirebaseRequestError.Error.internetError) {
                        listener.onInternetError();
                    } else if (error == FirebaseRequestError.Error.tokenError) {
                        listener.onInvalidToken();
                    } else {
                        listener.onCompletion(array_RouteID_Used);
                    }
                }
            };
            rootUserProfile.addListenerForSingleValueEvent(myVEL);

        }
        else
        {
            listener.onCompletion(array_RouteID_Used);
        }
    }

    public Map<String, Object> toMap() {

        // Keys are the database child names used by fetchData and saveUser. DateOfModification,
        // FreeSmartRun, PhoneNumber, LMSTMiles and City_Pending are not included.
        HashMap<String, Object> result = new HashMap<>();
        result.put("DateOfBirth", this.DateOfBirth);
        result.put("DateCreation", this.DateOfCreation);
        result.put("Firstname", this.Firstname);
        result.put("Height", this.Height);
        result.put("Lastname", this.Lastname);
        result.put("Level", this.Level);
        result.put("LivingCity", this.LivingCity);
        result.put("Mail", this.Mail);
        result.put("Sexe", this.Sexe);
        result.put("Weight", this.Weight);
        result.put("PhoneLanguage", this.PhoneLanguage);
        result.put("EmergencyContactName", this.EmergencyContactName);
        result.put("EmergencyContactPhoneNumber", this.EmergencyContactPhoneNumber);
        result.put("Preference_Route_Filter", this.preferenceRouteFilter);
        return result;
    }



    //Check if specific user is connected
    public static boolean isUserInArray(String[] emailArray) {
        // Returns false when nobody is signed in or the array is empty; otherwise it needs an
        // exact, case-sensitive match with the signed-in email.
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            return false;
        }
        for (String email : emailArray) {
            if (email.equals(FirebaseAuth.getInstance().getCurrentUser().getEmail())) {
                return true;
            }
        }
        return false;
    }

    //GETTER && SETTER
    public Boolean getAuthenticated() {
        return isAuthenticated;
    }

    public void setAuthenticated(Boolean authenticated) {
        isAuthenticated = authenticated;
    }

    public String getDateOfBirth() {
        return DateOfBirth;
    }

    public void setDateOfBirth(String DateOfBirth) {
        this.DateOfBirth = DateOfBirth;
    }

    public DatabaseReference getRootUserProfile() {
        return rootUserProfile;
    }

    public void setRootUserProfile(DatabaseReference rootUserProfile) {
        this.rootUserProfile = rootUserProfile;
    }

    public String getDateOfCreation() {
        return DateOfCreation;
    }

    public void setDateOfCreation(String DateOfCreation) {
        this.DateOfCreation = DateOfCreation;
    }

    public String getDateOfModification() {
        return DateOfModification;
    }

    public void setDateOfModification(String DateOfModification) {
        this.DateOfModification = DateOfModification;
    }

    public String getFirstname() {
        return Firstname;
    }

    public void setFirstname(String Firstname) {
        this.Firstname = Firstname;
    }

    public String getFreeSmartRun() {
        return FreeSmartRun;
    }

    public void setFreeSmartRun(String FreeSmartRun) {
        this.FreeSmartRun = FreeSmartRun;
    }

    public String getHeight() {
        return Height;
    }

    public void setHeight(String Height) {
        this.Height = Height;
    }

    public String getLastname() {
        return Lastname;
    }

    public void setLastname(String Lastname) {
        this.Lastname = Lastname;
    }

    public String getLevel() {
        // Replaces an empty level with "0" in the field itself, so later reads and toMap also see
        // "0".
        if(Level.isEmpty()) {
            Level = "0";
        }
        return Level;
    }

    public void setLevel(String Level) {
        this.Level = Level;
    }

    public String getLivingCity() {
        return LivingCity;
    }

    public void setLivingCity(String LivingCity) {
        this.LivingCity = LivingCity;
    }

    public String getMail() {
        return Mail;
    }

    public void setMail(String Mail) {
        this.Mail = Mail;
    }

    public String getSexe() {
        return Sexe;
    }

    public void setSexe(String Sexe) {
        this.Sexe = Sexe;
    }

    public String getWeight() {
        return Weight;
    }

    public void setWeight(String Weight) {
        this.Weight = Weight;
    }

    public int getLMSTMiles() {
        return LMSTMiles;
    }

    public void setLMSTMiles(int LMSTMiles) {
        this.LMSTMiles = LMSTMiles;
    }

    public String getEmergencyContactName() {
        return EmergencyContactName;
    }

    public void setEmergencyContactName(String emergencyContactName) {
        this.EmergencyContactName = emergencyContactName;
    }

    public String getEmergencyContactPhoneNumber() {
        return EmergencyContactPhoneNumber;
    }

    public void setEmergencyContactPhoneNumber(String emergencyContactPhoneNumber) {
        this.EmergencyContactPhoneNumber = emergencyContactPhoneNumber;
    }

    public String getPhoneLanguage() {
        return PhoneLanguage;
    }

    public void setPhoneLanguage(String phoneLanguage) {
        this.PhoneLanguage = phoneLanguage;
    }

    public Map<String, Boolean> getCity_Pending() {
        return City_Pending;
    }
}
