/*
 * Calls two user endpoints, profile and contact info, with an access token supplied by the caller
 * rather than a Firebase ID token. Each method builds a fresh header map with a bearer
 * Authorization header and an x-api-key header, passes it to the repository obtained from
 * ApplicationRunner, and enqueues the call. Results come back through the listeners. The profile
 * handler tracks whether success was already delivered, so an exception from the listener is only
 * logged. The contact-info handler turns any exception into a failure callback.
 */
package com.elvomex.runnincity.Service;

import android.util.Log;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.elvomex.runnincity.ApplicationRunner;
import com.elvomex.runnincity.Interfaces.OnDecathlonDataFetched;
import com.elvomex.runnincity.Interfaces.OnDecathlonEmailFetched;
import com.elvomex.runnincity.Model.POJO.Decathlon.DecathlonUser;
import com.elvomex.runnincity.Model.POJO.Decathlon.DecathlonUserEmail;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class DecathlonExternalService {

    private static String TAG = "DecathlonExternalService";

    private FirebaseUser mUser;

    /**
     * Taken ready-made from ApplicationRunner rather than created from a Retrofit handler, unlike
     * the cloud-function services.
     */
    DecathlonAPIRepository decathlonAPIRepository;

    public DecathlonExternalService(){
        decathlonAPIRepository= ApplicationRunner.instance.getDecathlonAPIRepository();
        // Initialize Firebase Auth
        mUser = FirebaseAuth.getInstance().getCurrentUser();
    }

    /**
     * The token is placed after "Bearer ", so a token "abc" yields the header value "Bearer abc".
     */
    public void getDecathlonUserProfileInfo(String token, OnDecathlonDataFetched listener){
        // A new map per call keeps headers from one request out of another.
        Map<String,String> headers= new HashMap<>();
        headers.put("Authorization", "Bearer "+ token);
        headers.put("x-api-key", "YOUR_DECATHLON_API_KEY");

        Call<DecathlonUser> call=decathlonAPIRepository.getUserProfile(headers);

        try{
            call.enqueue(new Callback<DecathlonUser>() {
                @Override
                public void onResponse(Call<DecathlonUser> call, Response<DecathlonUser> response) {
                    // If listener.onSuccess throws, the exception is logged and onFailure is not
                    // called for the same request.
                    boolean delivered = false;
                    try {
                        // Logs the response's string form for every response, successful or not,
                        // before any branching.
                        Timber.i("decathlon user profile : "+ response.toString());
                        if(response.isSuccessful()){
                            if(listener!=null){
                                // The flag is set before the listener runs, so an exception thrown
                                // from inside onSuccess is classed as after delivery.
                                delivered = true;
                                listener.onSuccess(response.body());
                            }
                        }else{
                            if(listener!=null){
                                listener.onFailure(new Exception("Response failed"));
                            }
                        }
                    }catch (Exception e){
                        if(delivered){
                            Timber.e(e, "decathlon user profile listener failed");
                        }else if(listener!=null){
                            // Attaching e as the cause keeps the underlying error, unlike the
                            // other handlers, which drop it.
                            listener.onFailure(new Exception("Response failed", e));
                        }
                    }
                }

                @Override
                public void onFailure(Call<DecathlonUser> call, Throwable throwable) {
                    if(listener!=null){
                        // Only the throwable's message survives the rewrap, so callers cannot
                        // distinguish a timeout from a parse error by type.
                        listener.onFailure(new Exception(throwable.getLocalizedMessage()));
                    }
                }
            });
        }catch (Exception ex){
            // Covers synchronous failures of enqueue only; the listener receives no callback on
            // this path.
            ex.printStackTrace();
            Log.e(TAG,ex.getLocalizedMessage());
        }

    }

    /**
     * Follows the same header and enqueue steps for the contact-info endpoint, but without the
     * delivered flag.
     */
    public void getDecathlonUserContactInfo(String token, OnDecathlonEmailFetched listener){
        Map<String,String> headers= new HashMap<>();
        headers.put("Authorization", "Bearer "+ token);
        headers.put("x-api-key", "YOUR_DECATHLON_API_KEY");

        Call<DecathlonUserEmail> call=decathlonAPIRepository.getUserContactInfo(headers);

        try{
            call.enqueue(new Callback<DecathlonUserEmail>() {
                @Override
                public void onResponse(Call<DecathlonUserEmail> call, Response<DecathlonUserEmail> response) {
                    try {
                        Timber.i("decathlon user profile : "+ response.toString());
                        if(response.isSuccessful()){
                            if(listener!=null){
                                // If onSuccess throws, control reaches the catch below, which also
                                // reports onFailure for this request.
                                listener.onSuccess(response.body());
                            }
                        }else{
                            if(listener!=null){
                                listener.onFailure(new Exception("Response failed"));
                            }
                        }
                    }catch (Exception e){
                        if(listener!=null){
                            // Any exception becomes a generic failure with no cause attached.
                            listener.onFailure(new Exception("Response failed"));
                        }
                    }
                }

                @Override
                public void onFailure(Call<DecathlonUserEmail> call, Throwable throwable) {
                    if(listener!=null){
                        // Transport or conversion errors are rewrapped from their message only.
                        listener.onFailure(new Exception(throwable.getLocalizedMessage()));
                    }
                }
            });
        }catch (Exception ex){
            ex.printStackTrace();
            // Logged only; no listener callback follows a synchronous enqueue failure.
            Log.e(TAG,ex.getLocalizedMessage());
        }

    }
}
