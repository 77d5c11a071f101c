package com.zallalio.ttn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zallalio.ttn.Network.LoginActivity;
import com.zallalio.ttn.Receipt.ExpenseList;
import com.zallalio.ttn.Settings.Prefs;
import com.zallalio.ttn.Structs.TimeEntryRepo;

import java.util.ArrayList;
import java.util.List;

/**
 * The home screen that LoginActivity opens after a login: one row a week with time entries,
 * newest first, as TimeEntryRepo.SummaryDataForList builds them.
 */
public class MainActivity extends Activity {

    private ListView listWeeks;
    private String[][] weeks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        listWeeks = (ListView) findViewById(R.id.listWeeks);
        findViewById(R.id.btnExpenses).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, ExpenseList.class));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadWeeks();
    }

    // each row: the week's "d MMM - d MMM yyyy" range and its readable total hours
    private void loadWeeks() {
        weeks = new TimeEntryRepo(this).SummaryDataForList(Prefs.Read(this, "companyid"), Prefs.Read(this, "symbol"), 0,
                getString(R.string.h), getString(R.string.m));
        List<String> rows = new ArrayList<String>();
        if (weeks != null) {
            for (String[] week : weeks) {
                rows.add(week[5] + "   " + week[4]);
            }
        }
        listWeeks.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
    }

    /** Runs the given method on the main thread once the current work there is done. */
    public void executeLater(final LoginActivity.MyMethod method) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                method.method();
            }
        });
    }
}
