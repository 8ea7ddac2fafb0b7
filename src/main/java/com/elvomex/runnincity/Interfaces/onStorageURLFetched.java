package com.elvomex.runnincity.Interfaces;

import android.net.Uri;

/**
 * Download URL of a storage file; fetched is false when there is none.
 */
public interface onStorageURLFetched {
    void onCompletion(Boolean fetched, Uri uri);
}
