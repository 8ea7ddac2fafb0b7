/*
 * Fetches weather data for a city id from a cloud function in two asynchronous steps. First it
 * gets a freshly refreshed Firebase ID token for the user read in the constructor. Then it sends a
 * Retrofit call carrying that token and the city id. The outcome reaches the caller only through
 * the OnWeatherDataFetched listener. If the listener is null, results and errors are dropped
 * silently. Because the user is read once at construction, the token always belongs to whoever was
 * signed in when the service was built.
 */
package com.elvomex.runnincity.Service;

import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.functions.FirebaseFunctions;
import com.elvomex.runnincity.ApplicationRunner;
import com.elvomex.runnincity.Interfaces.OnWeatherDataFetched;
import com.elvomex.runnincity.Model.POJO.City.Weather.CityWeatherData;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CityExternalDataService {

    private static String TAG = "CityExternalDataService";

    private FirebaseFunctions mFunctions;
    private FirebaseUser mUser;

    /**
     * Retrofit builds this implementation from the interface annotations, using the shared handler
     * from ApplicationRunner, so requests go to that handler's base URL.
     */
    CloudFunctionsRepository cloudFunctionsRepository;
    public CityExternalDataService(){
        cloudFunctionsRepository= ApplicationRunner.instance.getCloudFunctionsRetrofitHandler().create(CloudFunctionsRepository.class);
        // Initialize Firebase Auth
        mFunctions = FirebaseFunctions.getInstance();
        mUser = FirebaseAuth.getInstance().getCurrentUser();
    }

    /**
     * Returns at once; the listener is called later from the token task and then from the HTTP
     * callback.
     */
    public void getWeatherCityData(String idCity, OnWeatherDataFetched listener){
        // Passing true forces Firebase to refresh the token instead of reusing a cached one, so
        // every weather request first makes a token round trip.
        mUser.getIdToken(true)
                .addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                    public void onComplete(@NonNull Task<GetTokenResult> task) {
                        if (task.isSuccessful()) {
                            String idToken = task.getResult().getToken();
                            // Send token to the backend
                            Log.d(TAG, "ID token fetched");
                            // The HTTP call starts only after a token exists, so the backend
                            // always receives a non-failed token.
                            sendCallCityWeatherData(idToken,listener, idCity);
                        } else {
                            // Handle error
                            Log.e(TAG,task.getException().getLocalizedMessage());
                            if(listener!=null){
                                // A token failure passes the original Firebase exception through,
                                // unlike the HTTP paths, which create new exceptions.
                                listener.onFailure(task.getException());
                            }
                        }
                    }
                });
    }

    private void sendCallCityWeatherData(String token, OnWeatherDataFetched listener, String idCity){
        // Only builds the request, for example returnWeatherConditionForCity?token=…&idCity=…;
        // nothing is sent until enqueue.
        Call<CityWeatherData> call=cloudFunctionsRepository.getTemperatureCity(token,idCity);
        try{
            // enqueue runs the request in the background, and Retrofit calls exactly one of
            // onResponse or onFailure.
            call.enqueue(new Callback<CityWeatherData>() {
                @Override
                public void onResponse(Call<CityWeatherData> call, Response<CityWeatherData> response) {
                    try {
                        // isSuccessful covers status codes 200–299, so a 404 or 500 takes the else
                        // branch. The body passed on can be null for an empty successful response.
                        if(response.isSuccessful()){
                            if(listener!=null){
                                listener.onSuccess(response.body());
                            }
                        }else{
                            if(listener!=null){
                                listener.onFailure(new Exception("Response failed"));
                            }
                        }
                    }catch (Exception e){
                        // Any exception thrown in this block becomes the same generic message, and
                        // its original cause is discarded.
                        if(listener!=null){
                            listener.onFailure(new Exception("Response failed"));
                        }
                    }
                }

                @Override
                public void onFailure(Call<CityWeatherData> call, Throwable throwable) {
                    if(listener!=null){
                        // Network or conversion errors arrive here. Only the message is kept, so
                        // the type and stack trace are lost, and a throwable without a message
                        // produces an exception whose message is null.
                        listener.onFailure(new Exception(throwable.getLocalizedMessage()));
                    }
                }
            });
        }catch (Exception ex){
            // This catches only exceptions thrown synchronously by enqueue; they are logged and
            // produce no listener callback.
            ex.printStackTrace();
            Log.e(TAG,ex.getLocalizedMessage());
        }

    }
}
