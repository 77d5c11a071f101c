/*
 * Activity that only inflates the view_timesheet_list layout; it holds no state and overrides
 * nothing else.
 */
package com.zallalio.ttn;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class TimesheetList extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.view_timesheet_list);

    }
}
