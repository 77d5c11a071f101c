/*
 * Runs the client and project screens end to end under Robolectric against a stub sync server.
 * Each test first calls login to write the prefs a real login would leave, opens screens through
 * the intents they start, and then checks rows on both the server and the local database. Saves
 * run in the background, so the tests wait until the detail screen finishes (success) or a toast
 * appears (failure). Server ids are set up to differ from the local placeholder id 1, so the tests
 * can check that the local row is renamed to the id the server allocated.
 */
package com.zallalio.ttn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zallalio.ttn.Network.ClientDownload;
import com.zallalio.ttn.Settings.Prefs;
import com.zallalio.ttn.Structs.Project;
import com.zallalio.ttn.Structs.ProjectRepo;
import com.zallalio.ttn.misc.AES256Cipher;
import com.zallalio.ttn.stub.SyncServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashMap;
import java.util.Map;

/** J5/J6: clients and projects, from the home screen through the detail screens to the stub server. */
@RunWith(RobolectricTestRunner.class)
public class ClientsProjectsTest {

    /**
     * The tests reach the stub server through rule.server and use StubServerRule.waitFor to poll
     * until background work has a visible effect.
     */
    @Rule
    public StubServerRule rule = new StubServerRule();

    /**
     * This plain company key is what the server's cipher text uses; login stores it only in
     * encrypted form in pref "code", and the encrypted test decodes server cells with it directly.
     */
    private static final String COMPANY_KEY = "acme-company-key";

    /** Leaves the prefs as a login to the stub server would; another company's rows make server ids differ from local ones. */
    private void login(boolean admin, boolean encrypted) throws Exception {
        // The other company's rows use client id 7 and project id 4, so the new Acme rows come
        // back from the server as 8 and 5, never 1 like the local placeholder.
        SyncServer server = rule.server;
        Map<String, String> other = server.addCompany("Other", "x@example.com", SyncServer.hex("xxxxxx"), "2024-01-01", "2099-01-01");
        server.clients.add(new LinkedHashMap<>(Map.of("clientid", "7", "companyid", other.get("companyid"), "clientname", "X")));
        server.projects.add(new LinkedHashMap<>(Map.of("projectid", "4", "companyid", other.get("companyid"), "projectname", "X")));
        Map<String, String> c = server.addCompany("Acme", "boss@example.com", SyncServer.hex("secret1"), "2024-03-05", "2099-01-01");
        // An admin login reuses the owner user that addCompany created for the email; a staff
        // login adds a separate non-admin user.
        Map<String, String> u = admin ? server.find(server.users, "email", "boss@example.com")
                : server.addUser(c.get("companyid"), "staff@example.com", SyncServer.hex("secret2"), "Sam", "Staff", false);
        // A bare activity serves only as a Context for Prefs, repos and the key derivation.
        Activity app = Robolectric.setupActivity(Activity.class);
        String code = "";
        if (encrypted) {
            server.setCodeActive(c.get("companyid"), COMPANY_KEY);
            // The key is encrypted under getMDSKey of the registration date; this must be the same
            // "2024-03-05" written to pref "regdate" below, or the app could not recover the key.
            code = AES256Cipher.AES_Encode(COMPANY_KEY, new UtilityFunctions(app).getMDSKey("2024-03-05"));
        }
        Prefs.Write(app, "server", "green");
        Prefs.Write(app, "userid", u.get("userid"));
        Prefs.Write(app, "companyid", c.get("companyid"));
        Prefs.WriteBoolean(app, "adminuser", admin);
        Prefs.Write(app, "regdate", "2024-03-05");
        Prefs.Write(app, "codeactive", encrypted ? "1" : "0");
        Prefs.Write(app, "code", code);
        // The labels are the ones the list title and the project header are asserted against.
        Prefs.Write(app, "clientlabel", "Client");
        Prefs.Write(app, "projectlabel", "Job");
        new StudentRepo(app).DataStructureCheck();   // the login's migration adds tblProject.CustomRate
    }

    /**
     * Takes the intent the previous screen started, checks which class it targets, and builds that
     * class from the same intent so its extras carry over; returning the controller lets a test
     * pause and resume the screen.
     */
    private static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /**
     * The title and buttons live in the action bar's custom view, not the content layout, so
     * findViewById on the activity would not find them.
     */
    private static View bar(Activity a, int id) {
        return a.getActionBar().getCustomView().findViewById(id);
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * The row view is built straight from the adapter, so the text can be read without a layout
     * pass.
     */
    private static String rowText(Activity list, int row, int id) {
        ListView lv = list.findViewById(R.id.listView1);
        return ((TextView) lv.getAdapter().getView(row, null, lv).findViewById(id)).getText().toString();
    }

    /**
     * In these tests a finishing detail screen is the sign of a save the server accepted; the
     * failure tests assert the opposite.
     */
    private static void save(Activity detail) {
        bar(detail, R.id.btnSave).performClick();
        StubServerRule.waitFor(detail::isFinishing);
    }

    @Test
    public void adminAddsClientThenEditsIt() throws Exception {
        login(true, false);
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        home.findViewById(R.id.btnClients).performClick();
        ActivityController<ClientList> list = next(home, ClientList.class);
        assertEquals("Client", ((TextView) bar(list.get(), R.id.title_text)).getText().toString());

        bar(list.get(), R.id.btnNew).performClick();
        ClientDetail detail = next(list.get(), ClientDetail.class).get();
        type(detail, R.id.editTextClient, "Acme Ltd");
        type(detail, R.id.editTextManager, "Jane Roe");
        type(detail, R.id.editTextPhone, "555 0100");
        type(detail, R.id.editTextLine1, "1 High St");
        save(detail);

        Map<String, String> row = rule.server.find(rule.server.clients, "clientname", "Acme Ltd");
        assertEquals("Jane Roe", row.get("manager"));
        assertEquals("1 High St", row.get("line1"));
        // The server gave 8 because of the other company's client 7; the next assertion checks
        // that the local row was renamed from placeholder 1.
        assertEquals("8", row.get("clientid"));
        // the local placeholder row took the server's id
        assertEquals(8, new ClientRepo(home).getClientId("Acme Ltd"));

        // Pausing and resuming makes the list reload from the local table.
        list.pause().resume();
        assertEquals("Acme Ltd", rowText(list.get(), 0, R.id.line1));

        // edit: the row opens the existing client, and the update reaches the server
        ListView lv = list.get().findViewById(R.id.listView1);
        shadowOf(lv).performItemClick(0);
        ClientDetail edit = next(list.get(), ClientDetail.class).get();
        assertEquals("Jane Roe", ((EditText) edit.findViewById(R.id.editTextManager)).getText().toString());
        type(edit, R.id.editTextManager, "John Doe");
        save(edit);
        assertEquals("John Doe", rule.server.find(rule.server.clients, "clientid", 8).get("manager"));
        // Exactly one row with the name shows that the edit was sent as an update of client 8, not
        // as a second insert.
        assertEquals(1, rule.server.select(rule.server.clients, r -> "Acme Ltd".equals(r.get("clientname"))).size());
    }

    @Test
    public void adminAddsProjectThenEditsIt() throws Exception {
        login(true, false);
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        home.findViewById(R.id.btnProjects).performClick();
        ActivityController<ProjectList> list = next(home, ProjectList.class);

        bar(list.get(), R.id.btnNew).performClick();
        ProjectDetail detail = next(list.get(), ProjectDetail.class).get();
        // the header is the project label every writer stores
        assertEquals("Job", ((TextView) detail.findViewById(R.id.projectheader)).getText().toString());
        type(detail, R.id.editTextProject, "Roof");
        type(detail, R.id.editTextDesc, "Main roof");
        type(detail, R.id.editTextHourlyRate, "45.5");
        type(detail, R.id.editTextCustomRate, "60");
        save(detail);

        // insert is keyed description+name: the server accepted it and allocated its own id
        Map<String, String> row = rule.server.find(rule.server.projects, "projectname", "Roof");
        // 5 rather than the local placeholder 1, because the other company already holds project
        // 4.
        assertEquals("5", row.get("projectid"));
        assertEquals("Main roof", row.get("projectdescription"));
        assertEquals("45.5", row.get("rate"));
        assertEquals("60", row.get("customrate"));
        assertEquals("1", row.get("active"));
        assertEquals(5, new ProjectRepo(home).getProjectId("Roof"));

        list.pause().resume();
        assertEquals("Roof", rowText(list.get(), 0, R.id.line1));

        // update is keyed name+description: the change reaches the server
        shadowOf((ListView) list.get().findViewById(R.id.listView1)).performItemClick(0);
        ProjectDetail edit = next(list.get(), ProjectDetail.class).get();
        type(edit, R.id.editTextDesc, "Roof and gutters");
        save(edit);
        assertEquals("Roof and gutters", rule.server.find(rule.server.projects, "projectid", 5).get("projectdescription"));
        // The local row is read by the server id 5, so the rename and the edit both landed
        // locally.
        assertEquals("Roof and gutters", new ProjectRepo(home).getProjectById(5).ProjectDescription);
    }

    @Test
    public void encryptedClientRoundTripsReadable() throws Exception {
        login(true, true);
        ActivityController<ClientList> list = Robolectric.buildActivity(ClientList.class).setup();
        bar(list.get(), R.id.btnNew).performClick();
        ClientDetail detail = next(list.get(), ClientDetail.class).get();
        type(detail, R.id.editTextClient, "Secret Co");
        type(detail, R.id.editTextManager, "Ann Other");
        type(detail, R.id.editTextEmail, "ann@secret.example");
        save(detail);

        // the server holds cipher text only, under the company key
        Map<String, String> row = rule.server.find(rule.server.clients, "clientid", 8);
        assertEquals("1", row.get("encrypted"));
        // The stored name differs from the plain text, so the client name was encrypted too, not
        // only the manager.
        assertNotEquals("Secret Co", row.get("clientname"));
        assertEquals("Ann Other", AES256Cipher.AES_Decode(row.get("manager"), COMPANY_KEY));

        // a fresh device: the sync's client download decodes it again
        new StudentRepo(detail).exec_sql("DELETE FROM tblClient");
        ClientDownload download = new ClientDownload(detail);
        download.execute("BLANK");
        // The download runs in the background; the test polls until client 8 is back in the local
        // table.
        StubServerRule.waitFor(() -> new ClientRepo(detail).getClientExists("8"));
        Client client = new ClientRepo(detail).getClientById(8);
        assertEquals("Secret Co", client.ClientName);
        assertEquals("ann@secret.example", client.Email);
        // The decrypted row keeps its Encrypted flag of 1.
        assertEquals(1, client.Encrypted);

        list.pause().resume();
        assertEquals("Secret Co", rowText(list.get(), 0, R.id.line1));
    }

    @Test
    public void nonAdminCannotAddOrChange() throws Exception {
        login(false, false);
        Client existing = new Client();
        existing.ClientID = 3;
        existing.ClientName = "Acme Ltd";
        existing.Manager = "Jane Roe";
        existing.Active = 1;
        existing.CompanyID = Integer.parseInt(Prefs.Read(RuntimeEnvironment.getApplication(), "companyid"));
        // Client 3 exists only locally, so any request about it would show up in the request log.
        new ClientRepo(RuntimeEnvironment.getApplication()).insert(existing);

        ClientList clients = Robolectric.buildActivity(ClientList.class).setup().get();
        assertEquals(View.GONE, bar(clients, R.id.btnNew).getVisibility());
        ProjectList projects = Robolectric.buildActivity(ProjectList.class).setup().get();
        assertEquals(View.GONE, bar(projects, R.id.btnNew).getVisibility());

        shadowOf((ListView) clients.findViewById(R.id.listView1)).performItemClick(0);
        ClientDetail detail = next(clients, ClientDetail.class).get();
        assertFalse(detail.findViewById(R.id.editTextClient).isEnabled());
        // The request log is counted before the save; 300 ms gives any background request time to
        // arrive before the count is compared.
        int requests = rule.server.requestLog.size();
        bar(detail, R.id.btnSave).performClick();
        Thread.sleep(300);
        assertEquals(requests, rule.server.requestLog.size());
        assertEquals(0, rule.server.select(rule.server.clients, r -> "Acme Ltd".equals(r.get("clientname"))).size());
    }

    @Test
    public void unsavedNewClientIsRefusedThenDiscarded() throws Exception {
        login(true, false);
        ClientList list = Robolectric.buildActivity(ClientList.class).setup().get();
        bar(list, R.id.btnNew).performClick();
        ClientDetail detail = next(list, ClientDetail.class).get();
        ClientRepo repo = new ClientRepo(detail);
        // Opening a new detail screen has already inserted a local placeholder row with id 1.
        assertTrue(repo.getClientExists("1"));   // the placeholder row

        type(detail, R.id.editTextClient, "Acme Ltd");
        bar(detail, R.id.btnSave).performClick();
        // A missing contact name is refused locally with a toast, and the screen stays open.
        assertEquals("Please enter contact name\n", ShadowToast.getTextOfLatestToast());
        assertFalse(detail.isFinishing());

        detail.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog's finish runs as a posted task, so the main looper is idled before checking.
        ShadowLooper.idleMainLooper();
        assertTrue(detail.isFinishing());
        // Discarding removes the placeholder row, and nothing reached the server.
        assertFalse(repo.getClientExists("1"));
        assertNull(rule.server.find(rule.server.clients, "clientname", "Acme Ltd"));
    }

    @Test
    public void editsTheServerDidNotTakeAreNotReportedSaved() throws Exception {
        login(true, false);
        Activity app = Robolectric.setupActivity(Activity.class);
        int companyId = Integer.parseInt(Prefs.Read(app, "companyid"));
        Client client = new Client();
        client.ClientID = 3;
        client.ClientName = "Acme Ltd";
        client.Manager = "Jane Roe";
        client.Active = 1;
        client.CompanyID = companyId;
        // Client 3 and project 2 exist only locally, so the running server refuses to update them.
        new ClientRepo(app).insert(client);
        Project project = new Project();
        project.ProjectID = 2;
        project.ProjectName = "Roof";
        project.active = 1;
        project.CompanyID = companyId;
        new ProjectRepo(app).insert(project);
        Activity[] details = {
                Robolectric.buildActivity(ClientDetail.class, new Intent(app, ClientDetail.class).putExtra("client_Id", 3)).setup().get(),
                Robolectric.buildActivity(ProjectDetail.class, new Intent(app, ProjectDetail.class).putExtra("project_Id", 2)).setup().get()};

        // first the server refuses both (it no longer holds them), then it cannot be reached
        for (boolean reachable : new boolean[] {true, false}) {
            if (!reachable) rule.server.stop();
            for (Activity detail : details) {
                // The toast count is taken before the click, so the wait ends on this save's
                // toast, not an earlier one.
                int toasts = ShadowToast.shownToastCount();
                bar(detail, R.id.btnSave).performClick();
                StubServerRule.waitFor(() -> ShadowToast.shownToastCount() > toasts);
                assertEquals("Save Failed", ShadowToast.getTextOfLatestToast());
                assertFalse(detail.isFinishing());
            }
        }
    }

    @Test
    public void aNewDefaultTakesOverOnlyWhenSaved() throws Exception {
        login(true, false);
        Activity app = Robolectric.setupActivity(Activity.class);
        Project roof = new Project();
        roof.ProjectID = 1;
        roof.ProjectName = "Roof";
        roof.ProjectDescription = "";
        roof.active = 1;
        roof.CompanyID = Integer.parseInt(Prefs.Read(app, "companyid"));
        ProjectRepo repo = new ProjectRepo(app);
        repo.insert(roof);
        // The default flag is set by SQL because the insert path is not relied on to set it.
        new StudentRepo(app).exec_sql("UPDATE tblProject SET defaultProject=1 WHERE ProjectID=1");
        ProjectList list = Robolectric.buildActivity(ProjectList.class).setup().get();

        // opening the default project changes nothing
        shadowOf((ListView) list.findViewById(R.id.listView1)).performItemClick(0);
        next(list, ProjectDetail.class);
        // Opening the existing default must not show the toast that reports a new default.
        assertNotEquals("Set as Default", ShadowToast.getTextOfLatestToast());

        // a new project ticked as default, then discarded: the old default stays
        bar(list, R.id.btnNew).performClick();
        ProjectDetail discarded = next(list, ProjectDetail.class).get();
        ((CheckBox) discarded.findViewById(R.id.chkDefault)).setChecked(true);
        discarded.onBackPressed();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The ticked box on a discarded new project left project 1 as the default.
        assertEquals(1, repo.getProjectById(1).defaultProject);

        // saved as default, it takes over, under the id the server gave it
        bar(list, R.id.btnNew).performClick();
        ProjectDetail added = next(list, ProjectDetail.class).get();
        type(added, R.id.editTextProject, "Gutters");
        ((CheckBox) added.findViewById(R.id.chkDefault)).setChecked(true);
        save(added);
        assertEquals(0, repo.getProjectById(1).defaultProject);
        // The new project is looked up by name, since its id is whatever the server allocated.
        assertEquals(1, repo.getProjectById(repo.getProjectId("Gutters")).defaultProject);

        // the client screen alike: a discarded new default leaves the old one
        Client acme = new Client();
        acme.ClientID = 3;
        acme.ClientName = "Acme Ltd";
        acme.Active = 1;
        acme.defaultClient = 1;
        acme.CompanyID = roof.CompanyID;
        new ClientRepo(app).insert(acme);
        ClientList clients = Robolectric.buildActivity(ClientList.class).setup().get();
        bar(clients, R.id.btnNew).performClick();
        ClientDetail client = next(clients, ClientDetail.class).get();
        ((CheckBox) client.findViewById(R.id.chkDefault)).setChecked(true);
        client.onBackPressed();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The same rule on the client screen: discarding a new client ticked as default leaves
        // client 3 as the default.
        assertEquals(1, new ClientRepo(app).getClientById(3).defaultClient);
    }

    @Test
    public void offlineSaveOfANewEntryAsksBeforeDiscardingIt() throws Exception {
        login(true, false);
        Activity app = Robolectric.setupActivity(Activity.class);
        // A null active network makes the app see itself as offline before any screen opens.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        // a client: Yes closes it and leaves no blank row
        ClientList clients = Robolectric.buildActivity(ClientList.class).setup().get();
        bar(clients, R.id.btnNew).performClick();
        ClientDetail client = next(clients, ClientDetail.class).get();
        type(client, R.id.editTextClient, "Acme Ltd");
        type(client, R.id.editTextManager, "Jane Roe");
        bar(client, R.id.btnSave).performClick();
        // Offline, the save asks first instead of closing.
        assertFalse(client.isFinishing());
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(client.isFinishing());
        // Confirming discards the new client, and its placeholder row 1 is gone.
        assertFalse(new ClientRepo(app).getClientExists("1"));

        // a project: Cancel keeps the screen and its row, to save once online
        ProjectList projects = Robolectric.buildActivity(ProjectList.class).setup().get();
        bar(projects, R.id.btnNew).performClick();
        ProjectDetail project = next(projects, ProjectDetail.class).get();
        type(project, R.id.editTextProject, "Roof");
        bar(project, R.id.btnSave).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(project.isFinishing());
        // Cancel keeps the project's placeholder row, so it can be saved once the device is back
        // online.
        assertTrue(new ProjectRepo(app).getProjectExists("1"));
        // No request reached the server at any point while offline.
        assertEquals(0, rule.server.requestLog.size());
    }
}
