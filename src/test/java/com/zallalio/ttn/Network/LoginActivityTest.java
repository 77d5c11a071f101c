/*
 * Checks the login screen without any stub server rule. The first test covers the form widgets and
 * labels on launch and the local tables that exist once the screen has started. The second test
 * stores an earlier login's email and password in prefs and types a different password. It then
 * checks that the no-connection message appears, the stored password stays unchanged, and no
 * invalid-credentials toast is shown.
 */
package com.zallalio.ttn.Network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zallalio.ttn.DBHelper;
import com.zallalio.ttn.R;
import com.zallalio.ttn.Settings.Prefs;
import com.zallalio.ttn.StubServerRule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void launchShowsLoginFormAndCreatesTables() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        assertTrue(activity.findViewById(R.id.email) instanceof EditText);
        assertTrue(activity.findViewById(R.id.password) instanceof EditText);
        Button login = activity.findViewById(R.id.btnLogin);
        Button register = activity.findViewById(R.id.btnRegister);
        assertEquals("Login", login.getText().toString());
        assertEquals(View.VISIBLE, register.getVisibility());

        // Reads every table name from sqlite_master after the activity has started.
        SQLiteDatabase db = new DBHelper(activity).getReadableDatabase();
        Set<String> tables = new HashSet<String>();
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
        while (cursor.moveToNext()) {
            tables.add(cursor.getString(0));
        }
        cursor.close();
        // Each of the six table names must be present; the name is passed as the assertion
        // message, so a failure says which one is missing.
        for (String table : new String[]{DBHelper.TABLE_TIMEENTRY_TEMP, DBHelper.TABLE_CLIENT, DBHelper.TABLE_PROJECT,
                DBHelper.TABLE_EXPENSE, DBHelper.TABLE_USERS, DBHelper.TABLE_TIMEENTRY}) {
            assertTrue(table, tables.contains(table));
        }
    }

    /** No server answers (none runs here): the login says so and keeps the password of the last login. */
    @Test
    public void loginWithoutConnectionKeepsTheSavedPassword() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Prefs.Write(activity, "login_email", "boss@acme.example");
        Prefs.Write(activity, "login_password", "secret1");
        RegisterLoginSyncTest.type(activity, R.id.email, "boss@acme.example");
        // The typed password differs from the saved one, so the later check can tell whether a
        // failed login overwrote the saved value.
        RegisterLoginSyncTest.type(activity, R.id.password, "secret2");
        activity.findViewById(R.id.btnLogin).performClick();

        // The expected message is read from the app's own string resource rather than written out
        // here.
        String noConnection = activity.getString(R.string.no_connection);
        StubServerRule.waitFor(() -> noConnection.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // The saved password from the earlier login is still the one in prefs.
        assertEquals("secret1", Prefs.Read(activity, "login_password"));
        // This text differs from REFUSED in RegisterLoginSyncTest; the assertion only says that
        // this exact text was never shown.
        assertFalse(ShadowToast.showedToast("Invalid username or password\nPlease also check the TTN Blue/Green setting"));
    }
}
