package com.zallalio.ttn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zallalio.ttn.InApp.InAppPurchaseV5;
import com.zallalio.ttn.Network.ApprovedDownload;
import com.zallalio.ttn.Network.ExpenseDownload;
import com.zallalio.ttn.Network.LoginActivity;
import com.zallalio.ttn.Network.TimesheetUpdates;
import com.zallalio.ttn.Receipt.ExpenseList;
import com.zallalio.ttn.Settings.Prefs;
import com.zallalio.ttn.Settings.SettingsActivity;
import com.zallalio.ttn.Structs.TimeEntryRepo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The home screen that LoginActivity opens after a login: one row a week with time entries,
 * newest first, as TimeEntryRepo.SummaryDataForList builds them. Once a login it also fetches what the
 * login's sync does not: approvals, expenses and admin edits of entries.
 */
public class MainActivity extends Activity implements ApprovedDownload.ApprovedDownloadResponse,
        ExpenseDownload.ExpenseDownloadResponse, TimesheetUpdates.TimesheetUpdatesResponse {

    private ListView listWeeks;
    private String[][] weeks;
    private String language;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // the app language, as the other screens apply it, before the layout and its strings
        language = Prefs.Read(this, "language");
        if (language.length() > 0) UtilityFunctions.setLang(this);
        setContentView(R.layout.activity_main);
        listWeeks = (ListView) findViewById(R.id.listWeeks);
        findViewById(R.id.btnSubscription).setOnClickListener(v -> startActivity(new Intent(this, InAppPurchaseV5.class)));
        findViewById(R.id.btnClients).setOnClickListener(v -> startActivity(new Intent(this, ClientList.class)));
        findViewById(R.id.btnProjects).setOnClickListener(v -> startActivity(new Intent(this, ProjectList.class)));
        findViewById(R.id.btnSettings).setOnClickListener(v -> startActivity(new Intent(this, SettingsActivity.class)));
        findViewById(R.id.btnExpenses).setOnClickListener(v -> startActivity(new Intent(this, ExpenseList.class)));
        findViewById(R.id.btnQuickAdd).setOnClickListener(v -> startActivity(new Intent(this, QuickAddActivity.class)));
        findViewById(R.id.btnThisWeekDuration).setOnClickListener(v -> openThisWeek(DurationEntryActivity.class));
        listWeeks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                openTimeEntry(TimeEntryActivity.class, weeks[position][0], weeks[position][1], weeks[position][2]);
            }
        });
        findViewById(R.id.btnThisWeek).setOnClickListener(v -> openThisWeek(TimeEntryActivity.class));
        startDownloads(savedInstanceState == null);
    }

    // LoginActivity sets "approveddownload" and "expensesync" to "notdone" at each start; the tasks queue
    // behind the login's sync, so the entries they change are there. Neither task sends its argument.
    private void startDownloads(boolean newLogin) {
        if (Prefs.Read(this, "approveddownload").equals("notdone")) {
            ApprovedDownload approvedDownload = new ApprovedDownload(this);
            approvedDownload.delegate = this;
            approvedDownload.execute("BLANK");
        }
        if (Prefs.Read(this, "expensesync").equals("notdone")) {
            ExpenseDownload expenseDownload = new ExpenseDownload(this);
            expenseDownload.delegate = this;
            expenseDownload.execute(new UtilityFunctions(this).getExpenseDownloadBundleDate());
        }
        if (newLogin) {
            TimesheetUpdates timesheetUpdates = new TimesheetUpdates(this);
            timesheetUpdates.delegate = this;
            timesheetUpdates.execute("BLANK");
        }
    }

    @Override
    public void postApprovedDownloadResult(Boolean result) {
        if (result) {
            Prefs.Write(this, "approveddownload", "done");
        }
        loadWeeks();
    }

    // a failed download stays "notdone", so the home screen tries it again when it is made anew
    @Override
    public void postExpenseDownloadResult(Boolean result) {
        if (result) {
            Prefs.Write(this, "expensesync", "done");
        }
    }

    @Override
    public void postTimesheetUpdatesResult(Boolean result) {
        loadWeeks();
    }

    // the week holding today, starting on the start day of the settings: "0" Saturday, "1" Sunday,
    // "2" Monday ... "6" Friday, which from "1" on are Calendar's day numbers
    private void openThisWeek(Class<?> screen) {
        Calendar c = Calendar.getInstance();
        String startDay = Prefs.Read(MainActivity.this, "startday");
        int firstDay = startDay.length() > 0 ? Integer.parseInt(startDay) : Calendar.MONDAY;
        c.setFirstDayOfWeek(firstDay == 0 ? Calendar.SATURDAY : firstDay);
        c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
        if (c.after(Calendar.getInstance())) c.add(Calendar.DATE, -7);
        SimpleDateFormat ymd = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String start = ymd.format(c.getTime());
        c.add(Calendar.DATE, 6);
        openTimeEntry(screen, String.valueOf(c.get(Calendar.WEEK_OF_YEAR)), start, ymd.format(c.getTime()));
    }

    // TimeEntryActivity or DurationEntryActivity for one week, with no client or project filter
    private void openTimeEntry(Class<?> screen, String weekNumber, String weekStart, String weekEnd) {
        Intent intent = new Intent(this, screen);
        intent.putExtra("weeknumber", weekNumber);
        intent.putExtra("weekstartdate", weekStart);
        intent.putExtra("weekenddate", weekEnd);
        intent.putExtra("clientId", "0");
        intent.putExtra("projectId", "0");
        intent.putExtra("insertedId", "0");
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!Prefs.Read(this, "language").equals(language)) recreate();   // a language chosen in Settings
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
