// Stand-in for the Firebase Functions SDK (not served): one callable function. call(data) POSTs
// {"data": data} to <cloud_functions_base_url>/<name> with "Authorization: Bearer <ID token>" and
// hands back the reply's "result"; the task completes on the main looper.
package com.google.firebase.functions;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

/**
 * call reads the base URL and the signed-in uid on the calling thread, does the POST on a new
 * thread and settles the task on the main looper.
 */
public class HttpsCallableReference {

    private final String name;

    HttpsCallableReference(String name) {
        this.name = name;
    }

    public Task<HttpsCallableResult> call(final Object data) {
        final TaskCompletionSource<HttpsCallableResult> source = new TaskCompletionSource<>();
        final Handler main = new Handler(Looper.getMainLooper());
        final String url = baseUrl() + "/" + name;
        final String uid = FirebaseAuth.getInstance().getUid();
        new Thread(() -> {
            try {
                HttpsCallableResult result = post(url, uid, data);
                main.post(() -> source.setResult(result));
            } catch (Exception e) {
                main.post(() -> source.setException(e));
            }
        }, "firebase-functions").start();
        return source.getTask();
    }

    private static String baseUrl() {
        Context context = FirebaseApp.getInstance().getApplicationContext();
        int id = context.getResources().getIdentifier("cloud_functions_base_url", "string", context.getPackageName());
        return context.getString(id).replaceAll("/+$", "");
    }

    private static HttpsCallableResult post(String url, String uid, Object data) throws Exception {
        Gson gson = new Gson();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        // Unlike the SDK, which sends a Firebase Auth ID token, this stub sends idtoken- followed
        // by the uid.
        if (uid != null) connection.setRequestProperty("Authorization", "Bearer idtoken-" + uid);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(gson.toJson(Collections.singletonMap("data", data)).getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        if (status / 100 != 2) throw new FirebaseException("Callable " + url + " failed with HTTP " + status);
        try (InputStreamReader in = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
            Map<?, ?> reply = gson.fromJson(in, Map.class);
            return new HttpsCallableResult(reply == null ? null : reply.get("result"));
        } finally {
            connection.disconnect();
        }
    }
}
