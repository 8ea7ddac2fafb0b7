/*
 * Requests a custom token for a given user id from a cloud function. It uses the same two-step
 * flow as the weather service: first force-refresh the Firebase ID token of the user read in the
 * constructor, then send that token and the user id through Retrofit. Results reach the caller
 * only through the OnCustomTokenGenerated listener, and a null listener means they are ignored.
 * The token step logs through Timber, while the HTTP step uses android Log with TAG.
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
import com.elvomex.runnincity.Interfaces.OnCustomTokenGenerated;
import com.elvomex.runnincity.Model.POJO.CustomToken;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class CustomProvidersService {

    private static String TAG = "CustomProvidersService";

    private FirebaseFunctions mFunctions;
    private FirebaseUser mUser;

    CloudFunctionsRepository cloudFunctionsRepository;
    public CustomProvidersService(){
        cloudFunctionsRepository= ApplicationRunner.instance.getCloudFunctionsRetrofitHandler().create(CloudFunctionsRepository.class);
        // Initialize Firebase Auth
        mFunctions = FirebaseFunctions.getInstance();
        mUser = FirebaseAuth.getInstance().getCurrentUser();
    }

    /**
     * Returns immediately; idUser and listener are captured by the anonymous callbacks and used
     * once the token arrives.
     */
    public void getCustomTokenDecathlon(String idUser, OnCustomTokenGenerated listener){
        // true forces a network refresh of the ID token, so a revoked session fails here before
        // the backend is contacted.
        mUser.getIdToken(true)
                .addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                    public void onComplete(@NonNull Task<GetTokenResult> task) {
                        if (task.isSuccessful()) {
                            String idToken = task.getResult().getToken();
                            // Send token to the backend
                            Timber.d("DECAT token fetched");
                            // Runs on the task's completion callback, so the custom-token request
                            // is always sequenced after a successful token fetch.
                            sendCallCustomTokenDecathlon(idToken,listener,idUser);
                        } else {
                            // Handle error
                            Timber.e(task.getException().getLocalizedMessage());
                            if(listener!=null){
                                // The Firebase exception is forwarded as is, so callers can
                                // inspect its concrete type for token errors.
                                listener.onFailure(task.getException());
                            }
                        }
                    }
                });
    }

    private void sendCallCustomTokenDecathlon(String token, OnCustomTokenGenerated listener, String idUser){
        // The Call is built from the repository's template with both query values; no network
        // traffic happens yet.
        Call<CustomToken> call=cloudFunctionsRepository.getCustomToken(token,idUser);
        try{
            call.enqueue(new Callback<CustomToken>() {
                @Override
                public void onResponse(Call<CustomToken> call, Response<CustomToken> response) {
                    try {
                        // Only the status code is logged; the request URL carries the ID token
                        Log.i(TAG,"decathlon token response : "+ response.code());
                        // A non-2xx status, for example 401 from a rejected ID token, is reduced
                        // to a generic "Response failed" with the status code dropped.
                        if(response.isSuccessful()){
                            if(listener!=null){
                                // response.body() can be null on an empty 2xx reply, so listeners
                                // should expect a null CustomToken.
                                listener.onSuccess(response.body());
                            }
                        }else{
                            if(listener!=null){
                                listener.onFailure(new Exception("Response failed"));
                            }
                        }
                    }catch (Exception e){
                        if(listener!=null){
                            // Any exception raised while handling the response, including one
                            // thrown by the listener, is reported as the same generic failure.
                            listener.onFailure(new Exception("Response failed"));
                        }
                    }
                }

                @Override
                public void onFailure(Call<CustomToken> call, Throwable throwable) {
                    if(listener!=null){
                        // Transport or parsing errors are rewrapped from the throwable's message
                        // alone.
                        listener.onFailure(new Exception(throwable.getLocalizedMessage()));
                    }
                }
            });
        }catch (Exception ex){
            // Only exceptions thrown directly by enqueue reach here; they are logged, and the
            // listener hears nothing.
            ex.printStackTrace();
            Log.e(TAG,ex.getLocalizedMessage());
        }

    }
}
