/*
 * Activity that shows the view_student_list layout and reports it to the App Indexing API.
 * onCreate builds the Google API client, onStart connects it and starts a view action, and onStop
 * ends that action and then disconnects.
 */
package com.zallalio.ttn;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;

public class StudentList extends AppCompatActivity {

    /**
     * Built in onCreate, which the lifecycle runs before onStart, so it is non-null when onStart
     * connects it.
     */
    private GoogleApiClient client;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("TEST", "onCreate Student List");

        setContentView(R.layout.view_student_list);

        // client used for app indexing in onStart/onStop
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    }

    /**
     * Adds no items; returning true tells the framework to display the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        Log.d("TEST", "onCreateOptionsMenu(Menu menu)");

        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        client.connect();
        Action viewAction = Action.newAction (
                Action.TYPE_VIEW,
                "StudentList Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://com.zallalio.sqlitedb/http/host/path")
        );
        AppIndex.AppIndexApi.start(client, viewAction);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Rebuilt with the same title and URIs as in onStart so that end matches the action that
        // was started. end runs before disconnect because it goes through the client.
        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "StudentList Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://com.zallalio.sqlitedb/http/host/path")
        );
        AppIndex.AppIndexApi.end(client, viewAction);
        client.disconnect();
    }

}
