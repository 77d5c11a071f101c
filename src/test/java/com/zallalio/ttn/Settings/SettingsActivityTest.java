/*
 * Robolectric tests for the settings screens, each opened from the home screen's Settings button
 * the way the app starts them. They run against a server held by StubServerRule that keeps
 * companies, users, clients, time rows, logos and diagnostics in maps and lists the tests read and
 * seed. Each test first calls loggedIn, which puts a company on that server, uses its existing
 * user as admin or adds a non-admin one, and writes the prefs a login leaves. tab selects a page
 * of the TabLayout and finds the pager's fragment for it; the tests then drive its views and check
 * Prefs, the local SQLite database, the server's records or files on disk. What the server
 * receives arrives on other threads, so those checks poll with StubServerRule.waitFor.
 */
package com.zallalio.ttn.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import org.robolectric.RuntimeEnvironment;

import com.google.android.material.tabs.TabLayout;
import com.zallalio.ttn.DBHelper;
import com.zallalio.ttn.MainActivity;
import com.zallalio.ttn.Network.ChangePasswordActivity;
import com.zallalio.ttn.R;
import com.zallalio.ttn.StubServerRule;
import com.zallalio.ttn.StudentRepo;
import com.zallalio.ttn.UtilityFunctions;
import com.zallalio.ttn.stub.SyncServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** The settings jobs: SettingsActivity's six pages, opened from the home screen as the app does. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Gives each test rule.server, whose records tests seed before opening a page and read after a
     * sync to see what the app sent.
     */
    @Rule
    public StubServerRule rule = new StubServerRule();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The JVM default locale captured when the test instance is built; restoreLocale puts it back
     * after each test, since the language test switches the app to French.
     */
    private final Locale locale = Locale.getDefault();
    /**
     * Live server records kept so assertions can read fields the app later updates there, such as
     * the client label in company or the names in user.
     */
    private Map<String, String> company;
    private Map<String, String> user;

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    /** A company on the server and the prefs a login into it leaves. */
    private void loggedIn(boolean admin) {
        // The password is passed through SyncServer.hex before the company is stored on the
        // server.
        company = rule.server.addCompany("Acme", "boss@acme.test", SyncServer.hex("secret"), "2024-01-01", "2099-01-01");
        // An admin login uses the user the server already holds for the new company, found by
        // companyid; otherwise a second user is added with the last flag false.
        user = admin ? rule.server.find(rule.server.users, "companyid", company.get("companyid"))
                : rule.server.addUser(company.get("companyid"), "worker@acme.test", SyncServer.hex("secret"), "Will", "Work", false);
        // These prefs stand for a finished login; yourname joins first name and surname with one
        // space, and the admin test later expects the app to split a typed name back into the two
        // server fields.
        Prefs.Write(context, "userid", user.get("userid"));
        Prefs.Write(context, "companyid", company.get("companyid"));
        Prefs.Write(context, "companyname", "Acme");
        Prefs.Write(context, "login_email", user.get("email"));
        Prefs.Write(context, "yourname", user.get("firstname") + " " + user.get("surname"));
        Prefs.Write(context, "server", "green");
        Prefs.Write(context, "startday", "2");
        Prefs.Write(context, "timeinterval", "1");
        Prefs.Write(context, "codeactive", "0");
        Prefs.Write(context, "measurementlabel", "Distance");
        Prefs.Write(context, "timeentryconfig", "0");
        // adminuser decides what each page lets the user change; the tests find the client label
        // field and the week start day buttons disabled when it is false.
        Prefs.WriteBoolean(context, "adminuser", admin);
        // Runs StudentRepo's structure check on the local database before any screen opens.
        new StudentRepo(context).DataStructureCheck();
    }

    /** Opens Settings from the home screen's button. */
    private ActivityController<SettingsActivity> openSettings() {
        // Builds a fresh home screen on each call and checks that its button asks for
        // SettingsActivity. Reusing that very intent keeps any extras the home screen adds, and
        // calling this twice lets a test check that values survive into a new instance.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnSettings).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup();
    }

    /** Selects a tab and returns the page the pager shows for it. */
    private static Fragment tab(SettingsActivity activity, int position) {
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        // Selecting the tab and idling lets the pager create and attach the page. The lookup uses
        // the tag FragmentPagerAdapter gives its pages, built from the pager id and the position,
        // and returns null if that page was never created.
        tabs.getTabAt(position).select();
        idle();
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Also works for the time and date pickers, since both are AlertDialog subclasses; idling
     * afterwards lets anything the button posted to the main looper run before the test checks.
     */
    private static void clickPositive(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Reads an EditText on a page as a String; the cast fails if the id names another kind of
     * view.
     */
    private static String text(Fragment page, int id) {
        return ((EditText) page.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void homeScreenOpensSixPagesInTabOrder() {
        loggedIn(true);
        SettingsActivity activity = openSettings().get();

        // The expected page class for each tab position, in tab order; the class numbers do not
        // follow that order.
        Class<?>[] pages = {SettingsPage6.class, SettingsPage2.class, SettingsPage5.class, SettingsPage1.class,
                SettingsPage4.class, SettingsPage3.class};
        assertEquals(6, ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabCount());
        for (int i = 0; i < pages.length; i++) {
            assertEquals(pages[i], tab(activity, i).getClass());
        }
    }

    @Test
    public void timeDefaultsAreKeptAndShownAgain() {
        loggedIn(false);
        Fragment page = tab(openSettings().get(), 1);

        // Tapping the start time field opens a time picker; the picked 9:15 must be stored
        // zero-padded as "09:15".
        page.getView().findViewById(R.id.editTextSt).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(9, 15);
        clickPositive(picker);
        // The 15 minute interval replaces the "1" written by loggedIn.
        page.getView().findViewById(R.id.radioButton15).performClick();
        // a non-admin can't move the week's start day
        assertFalse(page.getView().findViewById(R.id.radioButtonMon).isEnabled());

        assertEquals("09:15", Prefs.Read(context, "starttime"));
        assertEquals("15", Prefs.Read(context, "timeinterval"));
        // A new Settings instance must show the stored start time again.
        Fragment again = tab(openSettings().get(), 1);
        assertEquals("09:15", text(again, R.id.editTextSt));
    }

    @Test
    public void adminPdfLabelsAndNameReachTheServer() {
        loggedIn(true);
        ActivityController<SettingsActivity> controller = openSettings();
        View page = tab(controller.get(), 2).getView();

        ((EditText) page.findViewById(R.id.editTextClientLabel)).setText("Customer");
        ((EditText) page.findViewById(R.id.editTextLine4)).setText("Suite 4");
        ((EditText) page.findViewById(R.id.editTextYourName)).setText("Ann Boss");
        // The yes/no buttons write newlinetask at once, while the text fields are only checked
        // after pause and stop, when the page saves them.
        page.findViewById(R.id.radioYes).performClick();
        assertEquals("Yes", Prefs.Read(context, "newlinetask"));
        // units is written between clicks to show that the radio buttons leave other prefs alone.
        Prefs.Write(context, "units", "Km");
        page.findViewById(R.id.radioNo).performClick();
        assertEquals("No", Prefs.Read(context, "newlinetask"));
        page.findViewById(R.id.radioYes).performClick();
        assertEquals("Km", Prefs.Read(context, "units"));
        // Pausing and stopping the activity is what saves the text fields and sends them to the
        // server.
        controller.pause().stop();

        assertEquals("Customer", Prefs.Read(context, "clientlabel"));
        assertEquals("Suite 4", Prefs.Read(context, "line4"));
        assertEquals("Yes", Prefs.Read(context, "newlinetask"));
        // The upload runs on another thread, so the test waits until the company holds the new
        // client label and the user's first name is the part of the typed name before the space.
        StubServerRule.waitFor(() -> "Customer".equals(company.get("CLLAB")) && "Ann".equals(user.get("firstname")));
        assertEquals("Suite 4", company.get("L4"));
        // trim allows for spacing around the surname as the server holds it.
        assertEquals("Boss", user.get("surname").trim());
    }

    @Test
    public void nonAdminChangesStayOnTheDevice() throws Exception {
        loggedIn(false);
        ActivityController<SettingsActivity> controller = openSettings();
        View page = tab(controller.get(), 2).getView();

        // For a non-admin the client label field is disabled, yet the notes field still saves
        // locally as disclaimer.
        assertFalse(page.findViewById(R.id.editTextClientLabel).isEnabled());
        ((EditText) page.findViewById(R.id.editTextNotes)).setText("Paid monthly");
        controller.pause().stop();
        // The sleep and idle give any upload started on stop time to reach the server before the
        // request log is checked; neither update endpoint may appear, and the client label stays
        // as the server created it.
        Thread.sleep(300);
        idle();

        assertEquals("Paid monthly", Prefs.Read(context, "disclaimer"));
        assertFalse(rule.server.requestLog.contains("/ts_update_company_2_16.php"));
        assertFalse(rule.server.requestLog.contains("/ts_update_user_name.php"));
        assertEquals("Client", company.get("CLLAB"));
    }

    @Test
    public void leavePageCountsLeaveFromThePickedStartDate() {
        loggedIn(false);
        // Worked count: an entitlement of 10 days and three leave days, one before the start date
        // picked below and two after it, give 2 used and 8 remaining.
        Prefs.Write(context, "annualleaveentitlement", "10");
        SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
        for (String date : new String[]{"2024-12-20", "2025-01-10", "2025-02-03"}) {
            // Each inserted row is one annual leave day for the logged-in user and company.
            db.execSQL("INSERT INTO tblTimeEntry (UserID, CompanyID, EntryDate, Annualleave) VALUES (?,?,?,1)",
                    new Object[]{user.get("userid"), company.get("companyid"), date});
        }
        db.close();
        Fragment page = tab(openSettings().get(), 4);

        page.getView().findViewById(R.id.editTextStartDate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based, so month 0 is January; the pref and the field
        // both show the picked date as year-month-day.
        picker.updateDate(2025, 0, 1);
        clickPositive(picker);

        assertEquals("2025-01-01", Prefs.Read(context, "entitlementstartdate"));
        assertEquals("2025-01-01", text(page, R.id.editTextStartDate));
        assertEquals("2", text(page, R.id.editTextAnnualUsed));
        assertEquals("8", text(page, R.id.editTextAnnualRem));
    }

    @Test
    public void dataSyncPageDownloadsAgainAndSendsDiagnostics() {
        loggedIn(true);
        // Locks the server while seeding, since its request threads read the same lists; the
        // client and a time row for it are what the download must bring into the local tables.
        synchronized (rule.server) {
            Map<String, String> client = new LinkedHashMap<>();
            client.put("clientid", "7");
            client.put("companyid", company.get("companyid"));
            client.put("clientname", "Globex");
            client.put("active", "1");
            client.put("filter", "1");
            SyncServer.touch(client);
            rule.server.clients.add(client);
            Map<String, String> time = new LinkedHashMap<>();
            time.put("remoteid", "40");
            time.put("userid", user.get("userid"));
            time.put("companyid", company.get("companyid"));
            time.put("entrydate", "2025-03-04");
            time.put("clientid", "7");
            time.put("clientname", "Globex");
            time.put("task", "Audit");
            time.put("hrstotal", "8");
            SyncServer.touch(time);
            rule.server.times.add(time);
        }
        Fragment page = tab(openSettings().get(), 5);

        page.getView().findViewById(R.id.btnDownload).performClick();
        // The download ends with a "SYNC COMPLETE" toast, which the test polls for before querying
        // the local database.
        StubServerRule.waitFor(() -> "SYNC COMPLETE".equals(ShadowToast.getTextOfLatestToast()));
        SQLiteDatabase db = new DBHelper(context).getReadableDatabase();
        assertEquals(1, count(db, "SELECT COUNT(*) FROM tblClient WHERE ClientName='Globex'"));
        assertEquals(1, count(db, "SELECT COUNT(*) FROM tblTimeEntry WHERE Task='Audit' AND EntryDate='2025-03-04'"));
        db.close();

        page.getView().findViewById(R.id.btnDiagnostics).performClick();
        // The diagnostics button's success toast is matched with the app's own spelling;
        // afterwards exactly one report must carry the company name.
        StubServerRule.waitFor(() -> "SUBMIT SUCCESFUL".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, rule.server.diagnostics.size());
        assertEquals("Acme", rule.server.diagnostics.get(0).get("companyname"));
    }

    /**
     * Returns the first column of the first row, for the COUNT queries above, and closes the
     * cursor before returning.
     */
    private static int count(SQLiteDatabase db, String sql) {
        Cursor c = db.rawQuery(sql, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    @Test
    public void languageChoiceAppliesToSettingsPreferencesAndTheAppsStrings() {
        loggedIn(false);
        Fragment page = tab(openSettings().get(), 2);

        ((Spinner) page.getView().findViewById(R.id.language_spinner)).setSelection(2);
        // Spinner position 2 is expected to be French; idling runs the selection callback that
        // stores "fr".
        idle();
        assertEquals("fr", Prefs.Read(context, "language"));

        // A new Settings instance must start with a French configuration, the Prefs screen's
        // language list must show fr, and the home screen must load its button text from
        // values-fr.
        SettingsActivity again = openSettings().get();
        assertEquals("fr", again.getResources().getConfiguration().getLocales().get(0).getLanguage());
        Prefs prefs = Robolectric.buildActivity(Prefs.class).setup().get();
        assertEquals("fr", ((ListPreference) prefs.findPreference("language")).getValue());
        // the app's own strings, from values-fr
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Projet", ((Button) home.findViewById(R.id.btnProjects)).getText().toString());
    }

    @Test
    public void logoPageDownloadsOrBlanksLogoAndOpensPasswordAndPreferences() {
        loggedIn(true);
        // These two prefs are set first, so the test can show that leaving Settings and returning
        // from the Prefs screen does not write over them.
        Prefs.Write(context, "line4", "Suite 4");
        Prefs.Write(context, "newlinetask", "Yes");
        ActivityController<SettingsActivity> settings = openSettings();
        SettingsActivity activity = settings.get();
        View page = tab(activity, 3).getView();

        // the company's logo downloads from the server the settings name
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 60 by 30 PNG stored on the server under the company id is what the download button
        // must fetch into logo.jpg.
        Bitmap.createBitmap(60, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        rule.server.logos.put(company.get("companyid"), png.toByteArray());
        File logo = new File(new UtilityFunctions(context).getAppFilesDirectory(context), "logo.jpg");
        page.findViewById(R.id.btnDownloadLogo).performClick();
        StubServerRule.waitFor(() -> logo.length() > 0);
        // The downloaded file is deleted so that the blank logo button can be seen to write a new
        // one.
        assertTrue(logo.delete());

        page.findViewById(R.id.btnBlankLogo).performClick();
        assertTrue(logo.length() > 0);

        // The last two buttons only start other activities, checked through the next started
        // intent.
        page.findViewById(R.id.btnChangePassword).performClick();
        assertEquals(ChangePasswordActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        page.findViewById(R.id.btnPrefs).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Prefs.class.getName(), intent.getComponent().getClassName());

        // Settings is stopped before the Prefs screen edits line4, then restarted and stopped
        // again. line4 must keep the Prefs value and newlinetask its earlier value, while
        // language, never picked, stays empty.
        settings.pause().stop();
        ActivityController<Prefs> prefs = Robolectric.buildActivity(Prefs.class, intent).setup();
        assertEquals("Suite 4", ((EditTextPreference) prefs.get().findPreference("line4")).getSummary());
        ((EditTextPreference) prefs.get().findPreference("line4")).setText("Floor 2");
        prefs.pause().stop();
        settings.restart().resume().pause().stop();
        assertEquals("Floor 2", Prefs.Read(context, "line4"));
        assertEquals("Yes", Prefs.Read(context, "newlinetask"));
        assertEquals("", Prefs.Read(context, "language"));
    }

    @Test
    public void leavePageSavesTheEntitlementsTheUserTypes() {
        loggedIn(false);
        View page = tab(openSettings().get(), 4).getView();

        // requestFocus must succeed; moving focus to the sick field is what saves the typed
        // entitlement, and with no leave taken the remaining days equal it.
        EditText annual = page.findViewById(R.id.editTextAnnual);
        assertTrue(annual.requestFocus());
        annual.setText("12");
        page.findViewById(R.id.editTextSick).requestFocus();

        assertEquals("12", Prefs.Read(context, "annualleaveentitlement"));
        assertEquals("12", ((EditText) page.findViewById(R.id.editTextAnnualRem)).getText().toString());
    }

    @Test
    public void aPdfQualityThatIsNoWholeNumberIsStoredAsTheDefault() {
        loggedIn(false);
        ActivityController<SettingsActivity> settings = openSettings();
        View page = tab(settings.get(), 2).getView();
        ((EditText) page.findViewById(R.id.editTextPDFQuality)).setText("5000000000");
        // 5000000000 is above the int maximum of 2147483647, so the page does not accept it as a
        // whole number, and stopping Settings stores the default "100" instead.
        settings.pause().stop();
        assertEquals("100", Prefs.Read(context, "pdf_scale"));

        ActivityController<Prefs> prefs = Robolectric.buildActivity(Prefs.class).setup();
        ((EditTextPreference) prefs.get().findPreference("pdf_scale")).setText("150.5");
        // The Prefs screen applies the same rule: 150.5 has a fraction, so "100" is stored.
        prefs.pause().stop();
        assertEquals("100", Prefs.Read(context, "pdf_scale"));
    }

    @Test
    public void logoPageIgnoresACancelledPhotoAndSavesAGalleryBitmap() throws Exception {
        loggedIn(true);
        SettingsActivity activity = openSettings().get();
        Fragment page = tab(activity, 3);
        // logo.jpg in the app files directory is where an accepted picture must end up.
        File logo = new File(new UtilityFunctions(context).getAppFilesDirectory(context), "logo.jpg");
        // a photo taken before is still where the camera writes
        File photo = new File(android.os.Environment.getExternalStorageDirectory(), "Pictures/logo.jpg");
        // A JPEG left at the camera's output path by an earlier photo; a cancelled camera result
        // must not copy it into logo.jpg.
        photo.getParentFile().mkdirs();
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }

        page.onActivityResult(3, android.app.Activity.RESULT_CANCELED, null);   // the camera's request, cancelled
        assertFalse(logo.exists());

        // Opens the logo source dialog and picks the gallery; the result comes back with a Bitmap
        // in the data extra, which the page must save as the logo.
        page.getView().findViewById(R.id.btnLogo).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);   // Choose from Photo Gallery
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                android.app.Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(60, 30, Bitmap.Config.ARGB_8888)));
        idle();
        assertTrue(logo.length() > 0);
    }

    @Test
    public void aLogoDownloadThatEndsAfterSettingsClosedIsStillSaved() {
        loggedIn(true);
        // The server holds the logo before Settings opens, so the download can start at once.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(60, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        rule.server.logos.put(company.get("companyid"), png.toByteArray());
        ActivityController<SettingsActivity> settings = openSettings();
        File logo = new File(new UtilityFunctions(context).getAppFilesDirectory(context), "logo.jpg");

        tab(settings.get(), 3).getView().findViewById(R.id.btnDownloadLogo).performClick();
        // Settings is destroyed right after the click; the download must still write logo.jpg,
        // which the test polls for.
        settings.pause().stop().destroy();
        StubServerRule.waitFor(() -> logo.length() > 0);
    }
}
