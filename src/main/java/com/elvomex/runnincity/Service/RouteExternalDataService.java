/*
 * Fetches pollution and allergen data for routes from backend functions on behalf of the signed-in
 * user. Each public getter first asks Firebase Auth for a refreshed ID token, then passes it with
 * the route id to a Retrofit call from the application's CloudFunctionsRepository. Results reach
 * the caller only through the listener: onSuccess with the parsed body, or onFailure for a token
 * error, a non-success status, a network failure or an exception while handling the response. A
 * private method offers a third path through a FirebaseFunctions callable with the same listener
 * type. The listener may be null, and every call on it is guarded.
 */
package com.elvomex.runnincity.Service;

import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;
import com.elvomex.runnincity.ApplicationRunner;
import com.elvomex.runnincity.Interfaces.OnAllergensDataFetched;
import com.elvomex.runnincity.Interfaces.OnPollutionDataFetched;
import com.elvomex.runnincity.Model.POJO.Route.Allergens.RouteAllergenData;
import com.elvomex.runnincity.Model.POJO.Route.Pollution.RoutePollutionData;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class RouteExternalDataService {

    private static String TAG = "RouteExternalDataService";

    /**
     * Used only by taskRoutePollutionData.
     */
    private FirebaseFunctions mFunctions;
    /**
     * Captured once at construction; both getters request tokens from this user, so it reflects
     * the sign-in state at that moment.
     */
    private FirebaseUser mUser;

    /**
     * Application-wide repository supplying the Retrofit calls.
     */
    CloudFunctionsRepository cloudFunctionsRepository;

    public RouteExternalDataService() {
        cloudFunctionsRepository = ApplicationRunner.instance.getCloudFunctionsRepository();
        mFunctions = FirebaseFunctions.getInstance();
        mUser = FirebaseAuth.getInstance().getCurrentUser();
    }

    /**
     * The pollution call is sent only after the token request succeeds; on failure the task's
     * exception goes to the listener and nothing is sent.
     */
    public void getRoutePollutionData(final String idRoute, final OnPollutionDataFetched listener) {

        // Passing true forces a refresh with the server instead of reusing a cached token.
        mUser.getIdToken(true)
                .addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                    @Override
                    public void onComplete(@NonNull Task<GetTokenResult> task) {
                        if (task.isSuccessful()) {
                            String token = task.getResult().getToken();
                            Log.d(TAG, "pollution token received");
                            sendCallRoutePollutionData(token, listener, idRoute);
                        } else {
                            Log.e(TAG, task.getException().getLocalizedMessage());
                            if (listener != null) listener.onFailure(task.getException());
                        }
                    }
                });
    }

    /**
     * Same flow as getRoutePollutionData; idRoutes is passed unchanged to getRouteAllergens.
     */
    public void getRouteAllergensData(final String idRoutes, final OnAllergensDataFetched listener) {

        mUser.getIdToken(true)
                .addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                    @Override
                    public void onComplete(@NonNull Task<GetTokenResult> task) {
                        if (task.isSuccessful()) {
                            String token = task.getResult().getToken();
                            Log.d(TAG, "allergens token received");
                            sendCallRouteAllergensData(token, listener, idRoutes);
                        } else {
                            Log.e(TAG, task.getException().getLocalizedMessage());
                            if (listener != null) listener.onFailure(task.getException());
                        }
                    }
                });
    }

    /**
     * enqueue runs the call in the background and delivers exactly one of the two callbacks.
     */
    private void sendCallRoutePollutionData(String token, final OnPollutionDataFetched listener, String idRoute) {

        Call<RoutePollutionData> call = cloudFunctionsRepository.getRoutePollutionValue(token, idRoute);

        try {
            call.enqueue(new Callback<RoutePollutionData>() {
                @Override
                public void onResponse(Call<RoutePollutionData> call, Response<RoutePollutionData> response) {

                    // A throw anywhere in this block, including from listener.onSuccess, is caught
                    // and turned into onFailure, so a listener that throws in onSuccess then also
                    // receives onFailure.
                    try {
                        Log.i(TAG, "pollution : " + response.toString());

                        // A non-success status reaches the listener as a generic exception; the
                        // status code and error body are not passed on.
                        if (response.isSuccessful()) {
                            if (listener != null) listener.onSuccess(response.body());
                        } else {
                            if (listener != null)
                                listener.onFailure(new Exception("Response failed"));
                        }
                    } catch (Exception e) {
                        if (listener != null) listener.onFailure(new Exception("Response failed"));
                    }
                }

                @Override
                public void onFailure(Call<RoutePollutionData> call, Throwable t) {
                    // Only the message of the original throwable is kept; its type and stack trace
                    // are lost.
                    if (listener != null) listener.onFailure(new Exception(t.getLocalizedMessage()));
                }
            });
        } catch (Exception t) {
            // Only exceptions thrown synchronously by enqueue land here, and the listener is not
            // told about them.
            t.printStackTrace();
            Log.e(TAG, t.getLocalizedMessage());
        }
    }

    /**
     * Mirrors sendCallRoutePollutionData for allergen data, logging through Timber.
     */
    private void sendCallRouteAllergensData(String token, final OnAllergensDataFetched listener, String idRoutes) {

        Call<RouteAllergenData> call = cloudFunctionsRepository.getRouteAllergens(token, idRoutes);

        try {
            call.enqueue(new Callback<RouteAllergenData>() {
                @Override
                public void onResponse(Call<RouteAllergenData> call, Response<RouteAllergenData> response) {
                    try {
                        Timber.i("allergens : " + response.toString());

                        if (response.isSuccessful()) {
                            if (listener != null) listener.onSuccess(response.body());
                        } else {
                            if (listener != null)
                                listener.onFailure(new Exception("Response failed"));
                        }
                    } catch (Exception e) {
                        if (listener != null) listener.onFailure(new Exception("Response failed"));
                    }
                }

                @Override
                public void onFailure(Call<RouteAllergenData> call, Throwable t) {
                    if (listener != null) listener.onFailure(new Exception(t.getLocalizedMessage()));
                }
            });
        } catch (Exception t) {
            t.printStackTrace();
            Timber.e(t.getLocalizedMessage());
        }
    }

    /**
     * Calls the named callable function with token and idRoute in its payload. The continuation
     * reads the result data as a String and logs it, then calls listener.onSuccess(null), so the
     * data itself never reaches the listener, and the returned Task completes with an empty
     * string.
     */
    private Task<Object> taskRoutePollutionData(String token, final OnPollutionDataFetched listener, String idRoute) {
        // Create the arguments to the callable function.
        Map<String, Object> data = new HashMap<>();
        data.put("token", token);
        data.put("idRoute", idRoute);

        return mFunctions
                .getHttpsCallable("returnGlobalBreezometerAQIForRouteId")
                .call(data)
                .continueWith(
                        new Continuation<HttpsCallableResult, Object>() {
                            @Override
                            public String then(@NonNull Task<HttpsCallableResult> task) throws Exception {
                                // This continuation runs on either success or failure, but if the task
                                // has failed then getResult() will throw an Exception which will be
                                // propagated down.

                                Log.d(TAG, task.getResult().toString());

                                try {
                                    String responseRaw = (String) task.getResult().getData();
                                    Log.d(TAG, responseRaw);

                                    try {
                                        if (listener != null) listener.onSuccess(null);
                                        return "";
                                    } catch (Exception e) {
                                        Log.e(TAG, task.getException().getLocalizedMessage());
                                        if (listener != null) listener.onFailure(task.getException());
                                    }
                                } catch (Exception e) {
                                    Log.e(TAG, task.getException().getLocalizedMessage());
                                    if (listener != null) listener.onFailure(task.getException());
                                }

                                return null;
                            }
                        });

    }
}
