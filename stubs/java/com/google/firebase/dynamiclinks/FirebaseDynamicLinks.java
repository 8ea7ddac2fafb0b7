// Stand-in for the Firebase Dynamic Links SDK (not served): the link of a launch is the launch
// intent's data Uri; without one the result is null.
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class FirebaseDynamicLinks {

    private static final FirebaseDynamicLinks INSTANCE = new FirebaseDynamicLinks();

    public static FirebaseDynamicLinks getInstance() {
        return INSTANCE;
    }

    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        final PendingDynamicLinkData data =
                intent == null || intent.getData() == null ? null : new PendingDynamicLinkData(intent.getData());
        final TaskCompletionSource<PendingDynamicLinkData> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> source.setResult(data));
        return source.getTask();
    }
}
