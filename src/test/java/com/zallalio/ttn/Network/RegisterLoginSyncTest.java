/*
 * Runs the register, online login, offline login and follow-up sync flows against the stub sync
 * server that StubServerRule provides. Each test drives real activities through Robolectric, types
 * into their fields with type and clicks their buttons. It then waits on toasts, on the finishing
 * state or on the server's request log, because the network work does not finish within the click.
 * The server's tables are lists of string maps, so a test can seed rows directly and read back
 * what the app wrote. The helpers type, day and waitForSync and the REFUSED text are shared with
 * the other login tests in this package.
 */
package com.zallalio.ttn.Network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;

import com.zallalio.ttn.DBHelper;
import com.zallalio.ttn.MainActivity;
import com.zallalio.ttn.R;
import com.zallalio.ttn.Settings.Prefs;
import com.zallalio.ttn.StubServerRule;
import com.zallalio.ttn.stub.SyncServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

/** Register, log in online and offline, and the sync that follows, against the stub sync server. */
@RunWith(RobolectricTestRunner.class)
public class RegisterLoginSyncTest {

    /**
     * This is the exact toast text for a refused login; tests compare it with equals, so any
     * change to the app's message must be mirrored here.
     */
    static final String REFUSED = "Invalid username or password\nPlease check the TTN Blue/Green setting";

    @Rule
    public StubServerRule rule = new StubServerRule();

    @Test
    public void registerThenLoginSyncsTheCompanysClientsAndProjects() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btnRegister).performClick();
        // Register is started for a result; its intent and request code are kept so that the
        // result can be delivered back to the login screen later.
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, started.intent).setup().get();
        type(register, R.id.name, "Acme Plumbing");
        type(register, R.id.email, "boss@acme.example");
        type(register, R.id.email2, "boss@acme.example");
        type(register, R.id.password, "secret1");
        register.findViewById(R.id.btnRegister).performClick();
        StubServerRule.waitFor(register::isFinishing);

        SyncServer server = rule.server;
        Map<String, String> company = server.find(server.companies, "companyname", "Acme Plumbing");
        assertEquals(day(30), company.get("subdate"));   // the trial registration asked for
        String cid = company.get("companyid");
        // Seeds one client and one project for the new company after registration, so only the
        // later login's sync can bring them to the device. The lists are changed while holding the
        // server object's lock.
        synchronized (server) {
            server.clients.add(row("clientid", "7", "companyid", cid, "clientname", "Harbour Cafe", "manager", "Ann",
                    "phone", "", "email", "", "line1", "", "line2", "", "line3", "", "line4", "", "active", "1",
                    "encrypted", "0", "rate", "0", "filter", "1", SyncServer.MODIFIED, SyncServer.now()));
            // The project's modified stamp is fixed so that the last check can compare the stored
            // LastUpdate with its date part.
            server.projects.add(row("projectid", "9", "companyid", cid, "projectname", "Kitchen refit",
                    "projectdescription", "", "rate", "50", "customrate", "0", "active", "1", SyncServer.MODIFIED, "2024-03-05 10:00:00"));
        }

        // back on the login screen, filled in from registration
        shadowOf(login).callOnActivityResult(started.requestCode, Activity.RESULT_CANCELED, null);
        // Even a cancelled result with null data leaves the registered email and password in the
        // login fields.
        assertEquals("boss@acme.example", text(login, R.id.email));
        assertEquals("secret1", text(login, R.id.password));
        login.findViewById(R.id.btnLogin).performClick();
        StubServerRule.waitFor(login::isFinishing);

        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // The company id and subscription date from the login answer end up in prefs.
        assertEquals(cid, Prefs.Read(login, "companyid"));
        assertEquals(day(30), Prefs.Read(login, "subdate"));
        // The client and project rows are checked only after the sync has saved the user list.
        waitForSync(login);
        assertEquals("Harbour Cafe", single(login, "SELECT ClientName FROM tblClient WHERE ClientID=7 AND Active=1"));
        assertEquals("Kitchen refit", single(login, "SELECT ProjectName FROM tblProject WHERE ProjectID=9 AND Active=1"));
        // LastUpdate keeps only the yyyy-MM-dd part of the server's modified stamp.
        assertEquals("2024-03-05", single(login, "SELECT LastUpdate FROM tblProject WHERE ProjectID=9"));
    }

    @Test
    public void wrongPasswordIsRefused() {
        rule.server.addCompany("Acme Plumbing", "boss@acme.example", SyncServer.hex("secret1"), day(0), day(30));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.email, "boss@acme.example");
        type(login, R.id.password, "secret2");
        login.findViewById(R.id.btnLogin).performClick();

        StubServerRule.waitFor(() -> REFUSED.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
        // A refused login leaves companyid unset, and Prefs.Read gives an empty string for it.
        assertEquals("", Prefs.Read(login, "companyid"));
    }

    /** A login leaves these prefs; the offline login is then allowed only while the subscription runs. */
    @Test
    public void offlineLoginNeedsAnUnexpiredSubscription() {
        // The subscription ended yesterday, so the stored login cannot be used offline.
        LoginActivity expired = loggedInBefore(day(-1));
        expired.findViewById(R.id.btnLogin).performClick();
        // refused locally: it asks the server, which does not know the account
        StubServerRule.waitFor(() -> REFUSED.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertTrue(rule.server.requestLog.contains("/ts_login_2_12_30.php"));
        assertFalse(expired.isFinishing());
        assertNull(shadowOf(expired).getNextStartedActivity());

        // The log is cleared so that the next checks see only requests made by the second login.
        rule.server.requestLog.clear();
        LoginActivity running = loggedInBefore(day(1));
        running.findViewById(R.id.btnLogin).performClick();
        // This is checked right after the click with no wait, because the login with an unexpired
        // subscription finishes the screen without waiting for any server answer.
        assertTrue(running.isFinishing());
        Intent main = shadowOf(running).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // the server does not know the account, so the sync's last download, the user list, fails
        StubServerRule.waitFor(() -> rule.server.requestLog.contains("/json/ts_user_list_json.php"));
        // No online login request was made, so the offline path alone let this user in.
        assertFalse(rule.server.requestLog.contains("/ts_login_2_12_30.php"));
    }

    private LoginActivity loggedInBefore(String subdate) {
        // A bare Activity serves only as a context for writing prefs before LoginActivity is
        // built.
        Activity ctx = Robolectric.buildActivity(Activity.class).get();
        Prefs.Write(ctx, "server", "green");
        Prefs.Write(ctx, "login_email", "boss@acme.example");
        Prefs.Write(ctx, "login_password", "secret1");
        Prefs.Write(ctx, "userid", "1");
        Prefs.Write(ctx, "companyid", "1");
        Prefs.Write(ctx, "subdate", subdate);
        return Robolectric.buildActivity(LoginActivity.class).setup().get();   // fields filled from the prefs
    }

    /** The sync ends with the user list download, whose result saves its bundle date. */
    static void waitForSync(Activity activity) {
        // Waits until userlistbundledate is non-empty; this relies on it being empty before the
        // sync, which holds in a fresh test.
        StubServerRule.waitFor(() -> !Prefs.Read(activity, "userlistbundledate").isEmpty());
    }

    /**
     * Casts the view to EditText, so the id must name an EditText or the cast throws.
     */
    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    private static String single(Activity activity, String sql) {
        Cursor c = new DBHelper(activity).getReadableDatabase().rawQuery(sql, null);
        try {
            // Returns the first column of the first row, or null when the query matches nothing.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /** Today plus the given days, yyyy-MM-dd. */
    static String day(int days) {
        // Shifts today by the given number of days; for example, -1 gives yesterday and 30 gives
        // the date thirty days ahead.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, days);
        // Locale.US keeps the digits in ASCII whatever the default locale is.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(cal.getTime());
    }

    private static Map<String, String> row(String... kv) {
        Map<String, String> m = new java.util.LinkedHashMap<>();
        // Reads the arguments as key, value pairs, so an odd count throws on the last key;
        // LinkedHashMap keeps the column order given.
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    /** A registration that cannot reach the server says so. */
    @Test
    public void registrationWithoutConnectionSaysSo() {
        // Stopping the server first makes the registration request fail to connect.
        rule.server.stop();
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(register, R.id.name, "Acme Plumbing");
        type(register, R.id.email, "boss@acme.example");
        type(register, R.id.email2, "boss@acme.example");
        type(register, R.id.password, "secret1");
        register.findViewById(R.id.btnRegister).performClick();

        // The toast starts with the failure prefix, and the next line checks that it also names
        // the connection problem.
        StubServerRule.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Registration failed."));
        assertTrue(ShadowToast.getTextOfLatestToast().toString().contains("Unable to connect to the server"));
        // The failed registration leaves the register screen open.
        assertFalse(register.isFinishing());
    }
}
