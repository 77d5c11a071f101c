// Stand-in for Google app indexing (Play services), which is not served: only the members the app calls.
// There is no index here: starting and ending a view record nothing.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;

public final class AppIndexApi {
    public void start(GoogleApiClient client, Action action) {
    }

    public void end(GoogleApiClient client, Action action) {
    }
}
