/*
 * Robolectric tests that drive the time entry screens the way a user does and then check the
 * SQLite rows the app writes. Each test starts from loggedIn, which writes the prefs of a
 * signed-in user and seeds one client and one project, while the rule runs the stub sync server. A
 * test reaches the week screen through MainActivity with openThisWeek, adds a row on day 1 with
 * addEntryOnFirstDay, and reads the single stored entry back with entry. Dialogs, toasts and
 * started activities are reached through Robolectric shadows, and asynchronous work is awaited
 * with StubServerRule.waitFor.
 */
package com.zallalio.ttn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import com.zallalio.ttn.Settings.Prefs;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class TimeEntryActivityTest {

    /**
     * Starts the stub server before each test and stops it after; tests reach its users and times
     * lists through rule.server.
     */
    @Rule
    public StubServerRule rule = new StubServerRule();

    private Application app;

    @Before
    public void loggedIn() {
        app = RuntimeEnvironment.getApplication();
        new StudentRepo(app).DataStructureCheck(); // the migration LoginActivity runs
        // These values fix the expected numbers below: starting at 08:00 and finishing at 16:00
        // with a 00:30 break gives 8h minus 30m, so a new entry shows 7h 30m. A subdate far in the
        // future keeps the subscription active until a test overwrites it.
        String[][] prefs = { {"userid", "7"}, {"companyid", "3"}, {"codeactive", "0"}, {"subdate", "2099-01-01"},
                {"regdate", "2020-01-01"}, {"startday", "2"}, {"paidfilter", "0"}, {"expensefilter", "0"},
                {"timeinterval", "1"}, {"paidbreak", "0"}, {"otratet1", "1.5"}, {"otratet2", "2"},
                {"starttime", "08:00"}, {"finishtime", "16:00"}, {"breaktime", "00:30"}, {"fullname", "Ann Lee"}};
        for (String[] p : prefs) Prefs.Write(app, p[0], p[1]);
        // the default client and project a sync leaves
        SQLiteDatabase db = new DBHelper(app).getWritableDatabase();
        // CompanyID 3 matches the companyid pref, and DefaultClient and DefaultProject are set to
        // 1 on these rows.
        db.execSQL("INSERT INTO tblClient (ClientID, ClientName, DefaultClient, CompanyID, Active) VALUES (1, 'Acme', 1, 3, 1)");
        db.execSQL("INSERT INTO tblProject (ProjectID, ProjectName, DefaultProject, CompanyID, Active) VALUES (1, 'Build', 1, 3, 1)");
    }

    /** The home screen's "This week" button opens the time entry screen for the current week. */
    private TimeEntryActivity openThisWeek() {
        // setup() takes the activity through create, start and resume. The click only records the
        // intent, so the time entry activity is built from that intent by hand.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnThisWeek).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(TimeEntryActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(TimeEntryActivity.class, intent).setup().get();
    }

    /** Touches a button down and up: the action-bar buttons act on touch, not on click. */
    static void press(View button) {
        // Both events carry the same down time and are sent at (0,0), so together they make one
        // complete tap.
        long t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /**
     * The action-bar buttons are found in the bar's custom view, not in the activity's content
     * view.
     */
    private static View bar(Activity a, int id) {
        return a.getActionBar().getCustomView().findViewById(id);
    }

    /** Picks the first day of the week and adds an entry there, as the user does. */
    private ListView addEntryOnFirstDay(TimeEntryActivity activity) {
        activity.findViewById(R.id.btnDay1).performClick();
        press(bar(activity, R.id.btnAddNew));
        // Runs the work posted on the main thread so the list reflects the new entry before it is
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.listView1);
        // Makes the ListView create its row views; without this, findViewById(70) and
        // getChildAt(0) find nothing.
        shadowOf(list).populateItems();
        return list;
    }

    private String[] entry(String... columns) {
        return entry(app, columns);
    }

    /** The given columns of the one time entry stored. */
    static String[] entry(Context context, String... columns) {
        SQLiteDatabase db = new DBHelper(context).getReadableDatabase();
        // The column names go straight into the SQL. The count check means every caller expects
        // exactly one stored entry, and each value is read as text, so HoursTotal arrives as a
        // string such as "8.5".
        Cursor c = db.rawQuery("SELECT " + String.join(",", columns) + " FROM tblTimeEntry", null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        String[] row = new String[columns.length];
        for (int i = 0; i < row.length; i++) row[i] = c.getString(i);
        c.close();
        return row;
    }

    @Test
    public void addEntryToEmptyWeekThenEditFinishTime() {
        TimeEntryActivity activity = openThisWeek();
        ListView list = addEntryOnFirstDay(activity);

        assertEquals(1, list.getCount());
        EditText hours = list.findViewById(70); // ids: column digit + row, 7 = hours
        assertEquals("7h 30m", hours.getText().toString());

        list.findViewById(40).performClick(); // finish time of row 0
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // With a finish of 17:00, the entry runs 9h minus the 30m break, which is 8h 30m on screen
        // and 8.5 in HoursTotal.
        picker.updateTime(17, 0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertEquals("8h 30m", hours.getText().toString());
        String[] row = entry("StartTime", "FinishTime", "HoursTotal");
        assertEquals("08:00", row[0]);
        assertEquals("17:00", row[1]);
        assertEquals(8.5, Double.parseDouble(row[2]), 0.001);
    }

    @Test
    public void submitSendsEntryToServerAndMarksItSubmitted() {
        TimeEntryActivity activity = openThisWeek();
        addEntryOnFirstDay(activity);

        // The stub server is given a user whose userid and companyid match the prefs written in
        // loggedIn.
        java.util.Map<String, String> user = new java.util.HashMap<>();
        user.put("userid", "7");
        user.put("companyid", "3");
        rule.server.users.add(user);

        press(bar(activity, R.id.btnSubmit));
        // Accepts the confirmation dialog that the submit button opens.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The submission finishes in the background, so the main looper is pumped until the row
        // reads Submitted = 1. After that, the server must hold exactly one time record, and it
        // must be for user 7.
        StubServerRule.waitFor(() -> "1".equals(entry("Submitted")[0]));
        assertEquals(1, rule.server.times.size());
        assertEquals("7", rule.server.times.get(0).get("userid"));
    }

    @Test
    public void expiredSubscriptionRefusesNewEntries() {
        // This overrides the 2099 subdate with a past date, so adding a row is expected to store
        // nothing and show the not_subscribed toast.
        Prefs.Write(app, "subdate", "2020-01-01");
        TimeEntryActivity activity = openThisWeek();
        ListView list = addEntryOnFirstDay(activity);

        assertEquals(0, list.getCount());
        assertEquals(app.getString(R.string.not_subscribed), ShadowToast.getTextOfLatestToast());
    }

    /** Robolectric's geocoder finds nothing: this one finds one address everywhere. */
    @Implements(Geocoder.class)
    public static class OneAddressGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.US);
            address.setAddressLine(0, "1 Main St");
            address.setLocality("Springfield");
            address.setAdminArea("IL");
            return Collections.singletonList(address);
        }
    }

    @Test
    @Config(shadows = OneAddressGeocoder.class)
    public void mapSavesPickedLocationToEntry() {
        TimeEntryActivity activity = openThisWeek();
        ListView list = addEntryOnFirstDay(activity);
        list.getChildAt(0).findViewById(R.id.btnMap).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();

        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class, intent).setup().get();
        // Lets the map fragment's posted onMapReady run first, so the app can set its long-click
        // listener. The stub view's long press then reports the map centre to that listener.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        maps.getSupportFragmentManager().findFragmentById(R.id.map).getView().performLongClick();

        assertEquals("1 Main St Springfield IL", entry("location")[0]);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Springfield"));
    }

    @Test
    public void rowOpensWeeklyFormOfTheWeekWhichSavesOnBack() {
        TimeEntryActivity activity = openThisWeek();
        ListView list = addEntryOnFirstDay(activity);
        String weekStart = activity.getIntent().getStringExtra("weekstartdate");
        // Clicking row 0 is expected to open StudentDetail for the same week, with a positive form
        // id in student_Id.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(StudentDetail.class.getName(), intent.getComponent().getClassName());
        assertEquals(weekStart, intent.getStringExtra("weekstarting"));
        int formId = intent.getIntExtra("student_Id", 0);
        assertTrue(formId > 0);

        StudentDetail form = Robolectric.buildActivity(StudentDetail.class, intent).setup().get();
        assertNotNull(form.findViewById(R.id.textDay1));
        form.findViewById(R.id.editTextD1En).performClick(); // a picked time recomputes its day
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Going back is expected to save the form. The test waits for the activity to finish and
        // then checks that the TimeEntryTemp row with that id kept the week's start date.
        form.onBackPressed();
        StubServerRule.waitFor(form::isFinishing);
        SQLiteDatabase db = new DBHelper(app).getReadableDatabase();
        Cursor c = db.rawQuery("SELECT weekstarting FROM TimeEntryTemp WHERE id=?", new String[] {String.valueOf(formId)});
        assertTrue(c.moveToFirst());
        assertEquals(weekStart, c.getString(0));
        c.close();
    }

    @Test
    public void quarterHourIntervalKeepsShownTimeAndStoresPickedMinutes() {
        // A 15-minute interval with a finish time on the quarter hour. Accepting the picker
        // unchanged must keep 16:30, and picking 17:45 must store 17:45.
        Prefs.Write(app, "timeinterval", "15");
        Prefs.Write(app, "finishtime", "16:30");
        TimeEntryActivity activity = openThisWeek();
        ListView list = addEntryOnFirstDay(activity);
        list.findViewById(40).performClick(); // finish time of row 0
        shadowOf(android.os.Looper.getMainLooper()).idle(); // the picker is on screen
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("16:30", entry("FinishTime")[0]);

        list.findViewById(40).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(17, 45);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("17:45", entry("FinishTime")[0]);
    }

    @Test
    @Config(shadows = OneAddressGeocoder.class)
    public void mapLeavesASubmittedEntrysLocation() {
        TimeEntryActivity activity = openThisWeek();
        ListView list = addEntryOnFirstDay(activity);
        list.getChildAt(0).findViewById(R.id.btnMap).performClick();
        // The locked extra is added to the map intent, and a last known GPS fix is set so the map
        // has a position to show. The entry's location is expected to stay null.
        Intent intent = shadowOf(activity).getNextStartedActivity().putExtra("locked", true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.8);
        fix.setLongitude(-89.6);
        ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        Robolectric.buildActivity(MapsActivity.class, intent).setup();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(entry("location")[0]);
    }
}
