/*
 * Logs in through the real login screen against the stub sync server, then builds the home screen
 * the login starts and checks what its downloads bring in. serverAccount creates a company with
 * one client, one project and three submitted entries spread over two weeks. logInThenHome waits
 * for the login sync, lets a test change the server while holding its lock, and only then opens
 * the home screen. Each change therefore lands after the login sync and before the home screen's
 * downloads. Results are read through the week list, the week and expense screens, Prefs flags and
 * direct SQL on the local database.
 */
package com.zallalio.ttn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zallalio.ttn.Network.LoginActivity;
import com.zallalio.ttn.Receipt.ExpenseList;
import com.zallalio.ttn.Settings.Prefs;
import com.zallalio.ttn.stub.SyncServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.LinkedHashMap;
import java.util.Map;

/** The home screen after a real login: its week list, and the downloads it starts once a login. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public StubServerRule rule = new StubServerRule();

    /**
     * The server's user row for the company, set in serverAccount and used to fill in entries and
     * expenses.
     */
    private Map<String, String> user;

    /** A company (weeks start on Monday) whose user has entries in two weeks on the server. */
    @Before
    public void serverAccount() {
        SyncServer server = rule.server;
        Map<String, String> company = server.addCompany("Acme", "boss@acme.test", SyncServer.hex("secret1"),
                "2024-01-01", "2099-01-01");
        // Finds the user the company was created with, matched by companyid.
        user = server.find(server.users, "companyid", company.get("companyid"));
        // The lists are changed under the server's lock, as logInThenHome also does, so no request
        // handled in the meantime sees them half built.
        synchronized (server) {
            server.clients.add(row("clientid", "7", "companyid", company.get("companyid"), "clientname", "Globex",
                    "active", "1", "filter", "1"));
            server.projects.add(row("projectid", "9", "companyid", company.get("companyid"), "projectname", "Audit",
                    "active", "1"));
            // Entries 41 (4 Mar, 8h) and 42 (9 Mar, 1.5h) fall in the week of 3 to 9 Mar,
            // totalling 9h 30m; entry 43 (25 Feb, 4h) alone makes up the week of 24 Feb to 2 Mar.
            server.times.add(entry("41", "2025-03-04", "8"));
            server.times.add(entry("42", "2025-03-09", "1.5"));
            server.times.add(entry("43", "2025-02-25", "4"));
        }
    }

    @Test
    public void weekListShowsEachWeekNewestFirstAndOpensIt() {
        MainActivity main = logInThenHome(() -> { });
        ListView weeks = main.findViewById(R.id.listWeeks);
        // Two weeks are listed, the later one first, each with its summed hours.
        assertEquals(2, weeks.getAdapter().getCount());
        assertEquals("3 Mar - 9 Mar 2025   9h 30m", weeks.getAdapter().getItem(0));
        assertEquals("24 Feb - 2 Mar 2025   4h 0m", weeks.getAdapter().getItem(1));

        shadowOf(weeks).performItemClick(0);
        Intent week = shadowOf(main).getNextStartedActivity();
        assertEquals(TimeEntryActivity.class.getName(), week.getComponent().getClassName());
        // The clicked week's first and last days go to the week screen as yyyy-MM-dd extras.
        assertEquals("2025-03-03", week.getStringExtra("weekstartdate"));
        assertEquals("2025-03-09", week.getStringExtra("weekenddate"));
    }

    @Test
    public void approvalOnTheServerMarksTheEntryApprovedAndLocked() {
        MainActivity main = logInThenHome(() -> rule.server.approve(41));
        // The approvals download sets approveddownload to done when it ends, and the test waits
        // for that before querying.
        StubServerRule.waitFor(() -> "done".equals(Prefs.Read(main, "approveddownload")));
        assertEquals("1", single(main, "SELECT Approved FROM tblTimeEntry WHERE RemoteTimeEntryID=41"));

        // the week screen shows it with the padlock and the approved mark; the other entry stays only submitted
        ((ListView) main.findViewById(R.id.listWeeks)).performItemClick(null, 0, 0);
        // Builds the week screen from the intent the click started; its rows are then populated so
        // the children exist.
        TimeEntryActivity week = Robolectric.buildActivity(TimeEntryActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ListView entries = week.findViewById(R.id.listView1);
        shadowOf(entries).populateItems();
        assertEquals("04 Mar", ((TextView) entries.getChildAt(0).findViewById(R.id.textDate)).getText().toString());
        // Row 0 is entry 41, which was approved on the server; row 1 is the other entry in that
        // week.
        assertIcons(entries.getChildAt(0), R.drawable.padlock2, R.drawable.approved);
        assertIcons(entries.getChildAt(1), R.drawable.padlock2, R.drawable.submitted);
    }

    @Test
    public void expenseOnTheServerAppearsInTheExpenseList() {
        Map<String, String> fields = row("userid", user.get("userid"), "companyid", user.get("companyid"),
                "expensedate", "2025-03-04", "description", "Taxi", "amount", "15.5");
        // The expense is on the server before login, and the list shows it only after the home
        // screen's expense sync sets expensesync to done.
        rule.server.addExpense(fields);
        MainActivity main = logInThenHome(() -> { });
        StubServerRule.waitFor(() -> "done".equals(Prefs.Read(main, "expensesync")));

        main.findViewById(R.id.btnExpenses).performClick();
        ExpenseList list = Robolectric.buildActivity(ExpenseList.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
        ListView rows = list.findViewById(R.id.listView1);
        assertEquals(1, rows.getAdapter().getCount());
        // Each row only has to end with the description, and with the amount to two decimals (15.5
        // shown as 15.50).
        assertTrue(text(rows, R.id.category).endsWith("Taxi"));
        assertTrue(text(rows, R.id.amount).endsWith("15.50"));
    }

    @Test
    public void adminEditOnTheServerReachesTheEntry() {
        MainActivity main = logInThenHome(() -> rule.server.adminEdit(41, row("task", "Audit and report",
                "comments", "checked by admin")));
        // bundle_date_updated is filled once the edit download has run; the server-side task and
        // comments then replace the local ones.
        StubServerRule.waitFor(() -> !Prefs.Read(main, "bundle_date_updated").isEmpty());
        assertEquals("Audit and report|checked by admin",
                single(main, "SELECT Task || '|' || Comments FROM tblTimeEntry WHERE RemoteTimeEntryID=41"));
    }

    /**
     * Logs in through the login screen and waits for its sync; then the server changes (as another
     * device or an admin would), and the home screen the login started opens.
     */
    private MainActivity logInThenHome(Runnable serverChange) {
        // The credentials match the account that serverAccount created.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText("boss@acme.test");
        ((EditText) login.findViewById(R.id.password)).setText("secret1");
        login.findViewById(R.id.btnLogin).performClick();
        // Login finishes itself once signed in; its sync is then waited for through
        // userlistbundledate being set.
        StubServerRule.waitFor(login::isFinishing);
        StubServerRule.waitFor(() -> !Prefs.Read(login, "userlistbundledate").isEmpty());
        // The change runs under the server's lock, after the login sync and before the home screen
        // starts.
        synchronized (rule.server) {
            serverChange.run();
        }
        // The home screen is built from the intent login started, so it comes up as it would after
        // a real login.
        return Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
    }

    private Map<String, String> entry(String remoteId, String date, String hours) {
        // Client 7 and project 9 are the ones added in serverAccount; submit and sent are both 1,
        // which the week screen shows as submitted.
        return row("remoteid", remoteId, "userid", user.get("userid"), "companyid", user.get("companyid"),
                "entrydate", date, "clientid", "7", "projectid", "9", "clientname", "Globex", "projectname", "Audit",
                "task", "Audit", "hrsnormal", hours, "hrstotal", hours, "sttime", "08:00", "fintime", "16:00",
                "brktime", "00:00", "submit", "1", "sent", "1");
    }

    private static Map<String, String> row(String... kv) {
        // Arguments are taken as key, value pairs, so their count must be even; LinkedHashMap
        // keeps them in the order given.
        Map<String, String> r = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) r.put(kv[i], kv[i + 1]);
        SyncServer.touch(r);
        return r;
    }

    private static String text(ListView rows, int id) {
        // Builds row 0's view straight from the adapter, with no recycled view, so the list need
        // not be laid out.
        return ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(id)).getText().toString();
    }

    /** The entry row's icons: left and right of its status cell. */
    private static void assertIcons(View row, int left, int right) {
        // getCompoundDrawables returns left, top, right and bottom, so index 0 is the left icon
        // and index 2 the right.
        Drawable[] d = ((TextView) row.findViewById(R.id.textIcon)).getCompoundDrawables();
        assertEquals(left, shadowOf(d[0]).getCreatedFromResId());
        assertEquals(right, shadowOf(d[2]).getCreatedFromResId());
    }

    private static String single(MainActivity main, String sql) {
        Cursor c = new DBHelper(main).getReadableDatabase().rawQuery(sql, null);
        try {
            // Returns null when the query finds no row; the cursor is closed either way.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /** A download the home screen cannot finish stays to be done, and the expense list keeps its last date. */
    @Test
    public void downloadsThatFailAreLeftToBeDone() {
        // The server stops right after login, so every download the home screen starts fails.
        MainActivity main = logInThenHome(() -> rule.server.stop());
        // the expense download's progress dialog closes when it ends, after the approvals download
        StubServerRule.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // The approvals flag stays notdone, marking that download as still to be done.
        assertEquals("notdone", Prefs.Read(main, "approveddownload"));
        assertEquals("", Prefs.Read(main, "expensebundledate"));
    }
}
