/*
 * Tests the quick-add time entry form as an admin, starting from the home screen and checking what
 * reaches the local database. Before each test, the stub server holds a company with its admin and
 * one employee, and prefs hold the session settings. The local database has a default client and
 * project but no users. openQuickAdd reaches the form through the home screen's button, pickTime
 * sets a time through the real picker dialog, and save clicks the action bar's save button and
 * drains the main looper. The tests cover downloading users, refusing an unknown name, the options
 * menu, and the 12-hour form with a paid break.
 */
package com.zallalio.ttn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.zallalio.ttn.Settings.Prefs;
import com.zallalio.ttn.Structs.UserRepo;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class QuickAddActivityTest {

    @Rule
    public StubServerRule rule = new StubServerRule();

    /**
     * The application context, shared by the setup and the database checks.
     */
    private Application app;
    /**
     * The server-assigned id of the seeded company, reused for the local rows and prefs.
     */
    private String companyId;

    /** An admin of a company with one employee, Bob Smith, on the server; no users stored yet. */
    @Before
    public void loggedInAdmin() {
        app = RuntimeEnvironment.getApplication();
        new StudentRepo(app).DataStructureCheck(); // the migration LoginActivity runs
        Map<String, String> company = rule.server.addCompany("Acme Ltd", "ann@example.com", "00", "2020-01-01", "2099-01-01");
        companyId = company.get("companyid");
        // Adds the one non-admin employee; together with the admin, that makes the two names the
        // first test waits for.
        rule.server.addUser(companyId, "bob@example.com", "00", "Bob", "Smith", false);
        // These are settings a login would have saved; they are written directly, so no login
        // runs.
        String[][] prefs = { {"userid", "1"}, {"companyid", companyId}, {"codeactive", "0"}, {"subdate", "2099-01-01"},
                {"startday", "2"}, {"paidfilter", "0"}, {"expensefilter", "0"}, {"timeinterval", "1"},
                {"paidbreak", "0"}, {"paidbreakoption", "1"}, {"clientfilter", "0"}, {"pdftimeformat", "24"},
                {"starttime", "08:00"}, {"finishtime", "16:00"}, {"breaktime", "00:30"}};
        for (String[] p : prefs) Prefs.Write(app, p[0], p[1]);
        // Marks the session user as an admin; unlike the string prefs above, this one is stored as
        // a boolean.
        Prefs.WriteBoolean(app, "adminuser", true);
        SQLiteDatabase db = new DBHelper(app).getWritableDatabase();
        // Adds a default client and project for the company, so the form has them without any
        // sync.
        db.execSQL("INSERT INTO tblClient (ClientID, ClientName, DefaultClient, CompanyID, Active) VALUES (1, 'Acme', 1, ?, 1)", new Object[] {companyId});
        db.execSQL("INSERT INTO tblProject (ProjectID, ProjectName, DefaultProject, CompanyID, Active) VALUES (1, 'Build', 1, ?, 1)", new Object[] {companyId});
    }

    /** The home screen's "Quick add" button opens the one-entry form. */
    private QuickAddActivity openQuickAdd() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnQuickAdd).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Confirms that the button started QuickAddActivity before building the form from that
        // same intent.
        assertEquals(QuickAddActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(QuickAddActivity.class, intent).setup().get();
    }

    private static void pickTime(QuickAddActivity activity, int field, int hour, int minute) {
        activity.findViewById(field).performClick();
        // The click on the time field must leave a TimePickerDialog as the latest dialog, or the
        // cast fails.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        // Confirming with the positive button is what writes the picked time back to the field.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void save(QuickAddActivity activity) {
        activity.getActionBar().getCustomView().findViewById(R.id.btnSave).performClick();
        // Drains the main looper so that work queued by the save runs before the caller's
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addEntryForEmployeeLandsInThisWeek() {
        QuickAddActivity activity = openQuickAdd();
        // no users stored: the form downloads them and offers their names
        AutoCompleteTextView employee = activity.findViewById(R.id.txtUserNameAuto);
        // The two names are the admin and the employee seeded in setup, downloaded because no
        // users were stored.
        StubServerRule.waitFor(() -> employee.getAdapter().getCount() == 2);

        employee.setText("Bob Smith");
        pickTime(activity, R.id.editTextSt, 9, 0);
        pickTime(activity, R.id.editTextEn, 17, 0);
        assertEquals("09:00", ((TextView) activity.findViewById(R.id.editTextSt)).getText().toString());
        save(activity);
        // A finishing form shows that the save was accepted.
        assertTrue(activity.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnThisWeek).performClick();
        // Opens the week view through the home screen's button, using the intent that button
        // started.
        TimeEntryActivity week = Robolectric.buildActivity(TimeEntryActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView list = week.findViewById(R.id.listView1);
        // populateItems lays out the list's rows so that getChildAt can return them.
        shadowOf(list).populateItems();
        assertEquals(1, list.getCount());
        assertEquals("Bob Smith", ((TextView) list.getChildAt(0).findViewById(R.id.textFullName)).getText().toString());

        Cursor c = new DBHelper(app).getReadableDatabase().rawQuery("SELECT UserID, UserIDCreator, StartTime, FinishTime, HoursTotal FROM tblTimeEntry", null);
        assertTrue(c.moveToFirst());
        // The entry belongs to the chosen employee, while UserIDCreator is 1, the logged-in
        // admin's userid pref.
        assertEquals(new UserRepo(app).findUserIDUsingFullName("Bob Smith"), c.getInt(0));
        assertEquals(1, c.getInt(1));
        assertEquals("09:00", c.getString(2));
        assertEquals("17:00", c.getString(3));
        // HoursTotal is 8 for 09:00 to 17:00, with no deduction for the breaktime pref.
        assertEquals(8.0, c.getDouble(4), 0.001);
        c.close();
    }

    @Test
    public void unknownEmployeeIsRefusedAndBackDiscardsTheEntry() {
        QuickAddActivity activity = openQuickAdd();
        // Waits for the user list download, so the refusal comes from the name check and not from
        // an empty list.
        StubServerRule.waitFor(() -> new UserRepo(app).readUserNameList() != null);
        ((AutoCompleteTextView) activity.findViewById(R.id.txtUserNameAuto)).setText("Nobody Here");
        save(activity);
        // The typed name matches no stored user, so the save is refused and the form stays open.
        assertEquals("! Please select employee.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // Leaving with Back after the refusal discards the draft, and the table count shows
        // nothing was written.
        activity.onBackPressed();
        assertEquals("! Entry not saved.", ShadowToast.getTextOfLatestToast());
        Cursor c = new DBHelper(app).getReadableDatabase().rawQuery("SELECT COUNT(*) FROM tblTimeEntry", null);
        c.moveToFirst();
        assertEquals(0, c.getInt(0));
        c.close();
    }

    @Test
    public void optionsMenuOpensClients() {
        QuickAddActivity activity = openQuickAdd();
        // A RoboMenu lets the options menu be built and an item selected without a real action
        // bar.
        RoboMenu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        activity.onOptionsItemSelected(menu.findItem(R.id.btnMenuClients));
        assertEquals(ClientList.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void twelveHourFormWithPaidBreakAndPercentCommentSaves() {
        // The form uses the 12-hour display, but the stored times below are still in 24-hour form.
        Prefs.Write(app, "pdftimeformat", "12");
        // Stores the employee locally first, so this test needs no download before naming them.
        new DBHelper(app).getWritableDatabase().execSQL("INSERT INTO tblUsers (UserID, Fullname, CompanyID) VALUES (2, 'Bob Smith', ?)", new Object[] {companyId});
        QuickAddActivity activity = openQuickAdd();
        ((AutoCompleteTextView) activity.findViewById(R.id.txtUserNameAuto)).setText("Bob Smith");
        pickTime(activity, R.id.editTextSt, 9, 0);
        pickTime(activity, R.id.editTextEn, 17, 0);
        activity.findViewById(R.id.chkPaidBreak).performClick();
        ((TextView) activity.findViewById(R.id.editTextComments)).setText("50% done");
        save(activity);
        assertTrue(activity.isFinishing());

        Cursor c = new DBHelper(app).getReadableDatabase().rawQuery("SELECT StartTime, FinishTime, HoursTotal, PaidBreak, Comments FROM tblTimeEntry", null);
        assertTrue(c.moveToFirst());
        assertEquals("09:00", c.getString(0));
        assertEquals("17:00", c.getString(1));
        assertEquals(8.0, c.getDouble(2), 0.001);
        // The paid break flag is stored as 1, and the hours stay at 8.
        assertEquals(1, c.getInt(3));
        // A comment that contains a percent sign is stored unchanged.
        assertEquals("50% done", c.getString(4));
        c.close();
    }
}
