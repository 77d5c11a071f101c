/*
 * Drives the change-password screen against the stub sync server, then proves the new password
 * took effect by logging in with it. A company and its user are seeded on the server, and their
 * ids are written into prefs. A mismatched pair of passwords must be rejected on the device, with
 * no request reaching the reset endpoint. A matching pair must update the server's stored password
 * and the saved login password. A fresh login screen must then refuse the old password and accept
 * the new one. The typing helper, the date helper and the refusal text come from
 * RegisterLoginSyncTest.
 */
package com.zallalio.ttn.Network;

import static com.zallalio.ttn.Network.RegisterLoginSyncTest.REFUSED;
import static com.zallalio.ttn.Network.RegisterLoginSyncTest.day;
import static com.zallalio.ttn.Network.RegisterLoginSyncTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ChangePasswordActivityTest {

    @Rule
    public StubServerRule rule = new StubServerRule();

    @Test
    public void changedPasswordReachesTheServerAndTheNextLoginNeedsIt() {
        SyncServer server = rule.server;
        // The server stores passwords in SyncServer.hex form, so the seed passes the hex of the
        // first password.
        Map<String, String> company = server.addCompany("Acme Plumbing", "boss@acme.example",
                SyncServer.hex("secret1"), day(0), day(30));
        Map<String, String> user = server.find(server.users, "companyid", company.get("companyid"));
        ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        Prefs.Write(screen, "server", "green");
        Prefs.Write(screen, "userid", user.get("userid"));
        Prefs.Write(screen, "companyid", company.get("companyid"));

        type(screen, R.id.password, "secret22");
        type(screen, R.id.password2, "secret23");
        screen.findViewById(R.id.btnDone).performClick();
        assertEquals("Passwords don't match", ShadowToast.getTextOfLatestToast().toString());
        // The request log shows that the mismatch stopped the screen before any call to the reset
        // endpoint.
        assertFalse(server.requestLog.contains("/ts_reset_pwd_pdo_2_6.php"));

        // Only the second field is retyped, so both fields now hold the same new password.
        type(screen, R.id.password2, "secret22");
        screen.findViewById(R.id.btnDone).performClick();
        StubServerRule.waitFor(screen::isFinishing);
        assertEquals("Password Updated", ShadowToast.getTextOfLatestToast().toString());
        // The user row is the same map the server holds, so it must now carry the hex form of the
        // new password.
        assertEquals(SyncServer.hex("secret22"), user.get("password"));
        // The device also keeps the plain new password as its saved login password.
        assertEquals("secret22", Prefs.Read(screen, "login_password"));

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.email, "boss@acme.example");
        type(login, R.id.password, "secret1");
        login.findViewById(R.id.btnLogin).performClick();
        // The old password must be refused, and the wait is needed because the login answer does
        // not arrive within the click.
        StubServerRule.waitFor(() -> REFUSED.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertFalse(login.isFinishing());

        // The same screen is reused with the new password, which must be accepted and lead to the
        // main screen.
        type(login, R.id.password, "secret22");
        login.findViewById(R.id.btnLogin).performClick();
        StubServerRule.waitFor(login::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // Lets the sync started by the successful login run to its end before the test returns.
        RegisterLoginSyncTest.waitForSync(login);
    }
}
