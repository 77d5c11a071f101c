/*
 * Drives the weekly duration screen from the home screen under Robolectric, against the stub sync
 * server the rule starts. The @Before method runs the schema migration, writes a logged-in user's
 * preferences and adds one default client and project, so each test starts from an empty week.
 * openThisWeek and addEntry are the shared path: home button, started intent, built activity, then
 * Add pressed and the offered day confirmed. Later steps find row fields by numeric ids and read
 * saved columns back through TimeEntryActivityTest.entry. The tests cover editing and submitting,
 * an expired subscription, the options menu, a quarter-hour interval, a comma-decimal locale and a
 * comment holding a percent sign.
 */
package com.zallalio.ttn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zallalio.ttn.Settings.Prefs;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DurationEntryActivityTest {

    @Rule
    public StubServerRule rule = new StubServerRule();

    private Application app;

    @Before
    public void loggedIn() {
        app = RuntimeEnvironment.getApplication();
        // Creates the tables that the inserts at the end of this method need; without it tblClient
        // and tblProject would not exist yet.
        new StudentRepo(app).DataStructureCheck(); // the migration LoginActivity runs
        Map<String, String> company = rule.server.addCompany("Acme Ltd", "ann@example.com", "00", "2020-01-01", "2099-01-01");
        // With start 08:00, finish 16:00 and a 00:30 break, a new day is worth 8h minus 30m, the
        // 7h 30m the first test expects. A subdate far ahead keeps the subscription live, and one
        // test overwrites it with a past date.
        String[][] prefs = { {"userid", "1"}, {"companyid", company.get("companyid")}, {"codeactive", "0"},
                {"subdate", "2099-01-01"}, {"regdate", "2020-01-01"}, {"startday", "2"}, {"paidfilter", "0"},
                {"expensefilter", "0"}, {"timeinterval", "1"}, {"starttime", "08:00"}, {"finishtime", "16:00"},
                {"breaktime", "00:30"}, {"otratet1", "1.5"}, {"otratet2", "2"}};
        // Each pair is a key and its value, written before any activity is built so the screens
        // read them when they are created.
        for (String[] p : prefs) Prefs.Write(app, p[0], p[1]);
        SQLiteDatabase db = new DBHelper(app).getWritableDatabase();
        // Gives the screen one active client and one active project, both flagged as default, for
        // a new entry to take.
        db.execSQL("INSERT INTO tblClient (ClientID, ClientName, DefaultClient, CompanyID, Active) VALUES (1, 'Acme', 1, 1, 1)");
        db.execSQL("INSERT INTO tblProject (ProjectID, ProjectName, DefaultProject, CompanyID, Active) VALUES (1, 'Build', 1, 1, 1)");
    }

    /** The home screen's "This week by duration" button opens the duration screen for the current week. */
    private DurationEntryActivity openThisWeek() {
        // setup() takes the activity through create, start and resume, so its views exist before
        // the click.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnThisWeekDuration).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(DurationEntryActivity.class.getName(), intent.getComponent().getClassName());
        // The duration screen is built from these three extras: the week's start, end and number.
        assertTrue(intent.hasExtra("weekstartdate") && intent.hasExtra("weekenddate") && intent.hasExtra("weeknumber"));
        return Robolectric.buildActivity(DurationEntryActivity.class, intent).setup().get();
    }

    /** Presses Add, which asks for a day of the week, and takes the day offered (today). */
    private ListView addEntry(DurationEntryActivity activity) {
        // Counts the shown dialogs before pressing Add, so a new one means the day picker
        // appeared; with an expired subscription none appears and the list stays empty.
        int dialogs = ShadowDialog.getShownDialogs().size();
        TimeEntryActivityTest.press(activity.getActionBar().getCustomView().findViewById(R.id.btnAddNew));
        if (ShadowDialog.getShownDialogs().size() > dialogs) {
            ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // Runs the work posted to the main looper, so the list is refreshed with the new row.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.listView1);
        // Makes the ListView create its row views; without this, findViewById on the list finds no
        // fields.
        shadowOf(list).populateItems();
        return list;
    }

    private String[] entry(String... columns) {
        return TimeEntryActivityTest.entry(app, columns);
    }

    @Test
    public void addEntryToEmptyWeekEditItAndSubmit() {
        DurationEntryActivity activity = openThisWeek();
        assertTrue(((TextView) activity.findViewById(R.id.textViewHeader)).getText().toString().startsWith("Week "));
        ListView list = addEntry(activity);
        assertEquals(1, list.getCount());
        EditText hours = list.findViewById(70); // ids: column digit + row, 7 = hours
        assertEquals("7h 30m", hours.getText().toString());

        list.findViewById(30).performClick(); // the first time field of row 0 (as written it sets the start)
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(7, 0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Moving the start an hour earlier adds an hour: 16:00 minus 07:00, minus the 30m break,
        // is 8h 30m.
        assertEquals("8h 30m", hours.getText().toString());
        assertEquals("07:00", entry("StartTime")[0]);
        list.findViewById(R.id.btnMore).performClick(); // "More...": OK with no leave picked
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        TimeEntryActivityTest.press(activity.getActionBar().getCustomView().findViewById(R.id.btnSubmit));
        // Confirms the submit question; the upload then completes while the test polls until the
        // row's Submitted column reads 1.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StubServerRule.waitFor(() -> "1".equals(entry("Submitted")[0]));
        // Exactly one time entry reached the stub server, carrying the edited start, 8.5 total
        // hours and 1.5 in ot1.
        assertEquals(1, rule.server.times.size());
        Map<String, String> sent = rule.server.times.get(0);
        assertEquals("1", sent.get("userid"));
        assertEquals("07:00", sent.get("sttime"));
        assertEquals(8.5, Double.parseDouble(sent.get("hrstotal")), 0.001);
        assertEquals(1.5, Double.parseDouble(sent.get("ot1")), 0.001);
    }

    @Test
    public void expiredSubscriptionRefusesNewEntries() {
        Prefs.Write(app, "subdate", "2020-01-01");
        DurationEntryActivity activity = openThisWeek();
        assertEquals(0, addEntry(activity).getCount());
        // No day was asked for, so Add created no row.
        assertFalse(ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
    }

    @Test
    public void optionsMenuOpensClients() {
        DurationEntryActivity activity = openThisWeek();
        // The menu is inflated into a RoboMenu, so one item can be selected without a real options
        // menu on screen.
        RoboMenu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        activity.onOptionsItemSelected(menu.findItem(R.id.btnMenuClients));
        assertEquals(ClientList.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private void pickTime(ListView list, int field, int hour, int minute) {
        list.findViewById(field).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the picker is on screen
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void quarterHourIntervalStoresPickedMinutesAndClearEmptiesStart() {
        // A 15-minute interval; the picked 07:30 must be stored exactly as it was picked.
        Prefs.Write(app, "timeinterval", "15");
        DurationEntryActivity activity = openThisWeek();
        ListView list = addEntry(activity);
        pickTime(list, 30, 7, 30); // the start, as in addEntryToEmptyWeekEditItAndSubmit
        assertEquals("07:30", entry("StartTime")[0]);

        // Reopening the same field's picker and pressing its neutral button must empty StartTime
        // rather than keep 07:30.
        list.findViewById(30).performClick();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); // Clear
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", entry("StartTime")[0]);
    }

    @Test
    public void commaDecimalLocaleStillSavesHours() {
        Locale locale = Locale.getDefault();
        // German formatting writes decimals with a comma, yet the stored HoursTotal must still
        // parse with Double.parseDouble, which only reads a dot.
        Locale.setDefault(Locale.GERMANY);
        try {
            ListView list = addEntry(openThisWeek());
            pickTime(list, 30, 7, 0);
            String[] row = entry("StartTime", "HoursTotal");
            assertEquals("07:00", row[0]);
            assertEquals(8.5, Double.parseDouble(row[1]), 0.001);
        } finally {
            // Restores the default locale even when an assertion fails, so later tests run in
            // their usual locale.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void percentSignInCommentIsSaved() {
        ListView list = addEntry(openThisWeek());
        list.findViewById(R.id.btnMore).performClick();
        AlertDialog more = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) more.findViewById(R.id.editTextComments)).setText("50% done");
        more.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("50% done", entry("Comments")[0]);
    }
}
