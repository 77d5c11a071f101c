// Stand-in for Google app indexing (Play services), which is not served: only the members the app calls.
// API is a real Api of the served play-services-base, so GoogleApiClient.Builder.addApi takes it; its client
// never connects, as on a device without Play services.
package com.google.android.gms.appindexing;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Set;

public final class AppIndex {
    public static final Api<Api.ApiOptions.NoOptions> API = new Api<Api.ApiOptions.NoOptions>("AppIndex.API",
            new Api.AbstractClientBuilder<IndexClient, Api.ApiOptions.NoOptions>() {
                @Override
                public IndexClient buildClient(Context context, Looper looper, ClientSettings settings,
                        Api.ApiOptions.NoOptions options, ConnectionCallbacks callbacks,
                        OnConnectionFailedListener listener) {
                    return new IndexClient();
                }
            }, new Api.ClientKey<IndexClient>());

    /**
     * This stub instance's start and end do nothing and return nothing, whereas the Play services
     * AppIndexApi sends the view to the index service and returns a PendingResult.
     */
    public static final AppIndexApi AppIndexApi = new AppIndexApi();

    private AppIndex() {
    }

    // the index service's client: there is no service, so it never connects
    static final class IndexClient implements Api.Client {
        public int getMinApkVersion() { return 0; }
        public Intent getSignInIntent() { return null; }
        public IBinder getServiceBrokerBinder() { return null; }
        public String getEndpointPackageName() { return ""; }
        public String getLastDisconnectMessage() { return null; }
        public Set<Scope> getScopesForConnectionlessNonSignIn() { return Collections.emptySet(); }
        /**
         * No connection is attempted and the callbacks are never called.
         */
        public void connect(BaseGmsClient.ConnectionProgressReportCallbacks callbacks) { }
        public void disconnect() { }
        public void disconnect(String reason) { }
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) { }
        public void getRemoteService(IAccountAccessor accessor, Set<Scope> scopes) { }
        public void onUserSignOut(BaseGmsClient.SignOutCallbacks callbacks) { }
        public boolean isConnected() { return false; }
        public boolean isConnecting() { return false; }
        public boolean providesSignIn() { return false; }
        public boolean requiresAccount() { return false; }
        public boolean requiresGooglePlayServices() { return false; }
        public boolean requiresSignIn() { return false; }
        public Feature[] getAvailableFeatures() { return new Feature[0]; }
        public Feature[] getRequiredFeatures() { return new Feature[0]; }
    }
}
