/*
 * Tests the expense list and its receipt form against the stub sync server. Setup seeds a company
 * with one user on the server, writes the session prefs, including the currency symbol and tax
 * label, and grants the storage and camera permissions. Each test reaches the form,
 * PDFCreatorMainActivity, from the list's new button, a list row or a share intent, and fills it
 * in. It then leaves the form with Back, which validates and saves it, and reads the server's
 * expenses list to see what was uploaded. The tests cover adding with a picked image through the
 * crop screen, editing, an empty amount, a shared image, a denied storage permission and tax
 * worked out from a percent.
 */
package com.zallalio.ttn.Receipt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zallalio.ttn.MainActivity;
import com.zallalio.ttn.R;
import com.zallalio.ttn.Settings.Prefs;
import com.zallalio.ttn.StubServerRule;
import com.zallalio.ttn.StudentRepo;
import com.zallalio.ttn.UtilityFunctions;
import com.zallalio.ttn.pdfcreator.PDFCreatorMainActivity;
import com.zallalio.ttn.stub.SyncServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ExpenseListTest {

    @Rule
    public StubServerRule rule = new StubServerRule();

    private Application app;
    /**
     * The server-side user row of the seeded company; its ids fill the prefs, the local receipt
     * and the expected file name.
     */
    private Map<String, String> user;

    @Before
    public void loggedIn() {
        app = RuntimeEnvironment.getApplication();
        // the login screen brings the tables up to date at its start
        new StudentRepo(app).DataStructureCheck();
        Map<String, String> company = rule.server.addCompany("Acme", "boss@acme.test", SyncServer.hex("secret1"),
                "2024-01-01", "2099-01-01");
        // The user row the server holds for this company, looked up by company id.
        user = rule.server.find(rule.server.users, "companyid", company.get("companyid"));
        Prefs.Write(app, "userid", user.get("userid"));
        Prefs.Write(app, "companyid", company.get("companyid"));
        Prefs.Write(app, "server", "green");
        // The currency symbol shows up in the list's amount text, as in "$ 24.00".
        Prefs.Write(app, "symbol", "$");
        Prefs.Write(app, "taxlabel", "Tax");
        // the storage and camera permissions the expense form asks for, granted
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    @Test
    public void addWithPickedImageShowsInListAndUploads() throws Exception {
        // Goes through the home screen so that the list is opened with the intent the app itself
        // builds.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnExpenses).performClick();
        ActivityController<ExpenseList> listController =
                Robolectric.buildActivity(ExpenseList.class, shadowOf(main).getNextStartedActivity()).setup();
        ExpenseList list = listController.get();
        // The new button lives in the action bar's custom view, not in the activity's layout.
        list.getActionBar().getCustomView().findViewById(R.id.btnNew).performClick();

        // the receipt page: pick an image, which goes through the crop result screen
        PDFCreatorMainActivity first = openForm(shadowOf(list).getNextStartedActivity());
        first.findViewById(R.id.btnPickImage).performClick();
        // The image pick is started for a result; its intent is kept so the picked file can be
        // delivered back.
        Intent pick = shadowOf(first).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File picked = new File(app.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // Writes a real 40 by 30 JPEG so that the app has an image it can decode and save.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(first).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // Receiving the pick closes this form and opens the crop result screen, which in turn
        // opens a new form.
        assertTrue(first.isFinishing());
        CropResultActivity crop = Robolectric.buildActivity(CropResultActivity.class,
                shadowOf(first).getNextStartedActivity()).setup().get();
        PDFCreatorMainActivity form = openForm(shadowOf(crop).getNextStartedActivity());

        ((TextView) form.findViewById(R.id.txtCategoryAuto)).setText("Fuel");
        ((EditText) form.findViewById(R.id.txtAmount)).setText("24.00");
        EditText percent = form.findViewById(R.id.txtTaxPercent);
        percent.setText("20");
        percent.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // tax included in the amount: 24 * 20 / 120
        assertEquals("4.00", ((TextView) form.findViewById(R.id.txtTaxAmount)).getText().toString());
        form.onBackPressed();
        // The upload happens on leaving, so the test waits for the form to finish before reading
        // the server.
        StubServerRule.waitFor(() -> form.isFinishing());

        assertEquals(1, rule.server.expenses.size());
        Map<String, String> sent = rule.server.expenses.get(0);
        assertEquals("Fuel", sent.get("description"));
        assertEquals(24.0, Double.parseDouble(sent.get("amount")), 0.001);
        assertEquals(4.0, Double.parseDouble(sent.get("taxamount")), 0.001);
        // deviceexpenseid is the local row id sent with the upload, so it finds the stored
        // receipt.
        Receipt stored = new ReceiptRepo(app).getReceiptById(Integer.parseInt(sent.get("deviceexpenseid")));
        // The remote id from the server's reply is written back to the local receipt.
        assertEquals(sent.get("remoteexpenseid"), String.valueOf(stored.RemoteExpenseID));
        // The file name is receipt_, the user id, an underscore, the local expense id and .jpg;
        // for ids 1 and 1 that gives receipt_1_1.jpg.
        String receipt = "receipt_" + user.get("userid") + "_" + stored.ExpenseID + ".jpg";
        assertEquals(receipt, stored.Link);
        // The image was copied into the app's files directory under that name and is not empty.
        assertTrue(new File(new UtilityFunctions(app).getAppFilesDirectory(app), receipt).length() > 0);

        // The new row is read only after the list has been paused and resumed.
        listController.pause().resume();
        assertEquals("$ 24.00", rowText(list, 0, R.id.amount));
    }

    @Test
    public void editUploadsTheChange() {
        // Seeds the expense on the server first, so its remote id can be linked to the local copy.
        Map<String, String> remote = rule.server.addExpense(fields("Meals", "30"));
        Receipt local = new Receipt();
        local.RemoteExpenseID = Integer.parseInt(remote.get("remoteexpenseid"));
        local.UserID = Integer.parseInt(user.get("userid"));
        local.CompanyID = Integer.parseInt(user.get("companyid"));
        local.ExpenseDate = "2024-05-02";
        local.Description = "Meals";
        local.Amount = 30;
        local.Link = "";
        // The receipt is marked as synced with a remote id, so saving the edit must update the
        // existing server expense rather than add another.
        local.Synced = 1;
        new ReceiptRepo(app).insert(local);

        ExpenseList list = Robolectric.buildActivity(ExpenseList.class).setup().get();
        ListView rows = list.findViewById(R.id.listView1);
        // Clicking the first row opens the form for that receipt.
        rows.performItemClick(null, 0, 0);
        PDFCreatorMainActivity form = openForm(shadowOf(list).getNextStartedActivity());
        EditText amount = form.findViewById(R.id.txtAmount);
        // The stored amount is shown with two decimals.
        assertEquals("30.00", amount.getText().toString());
        amount.setText("45.50");
        amount.onEditorAction(EditorInfo.IME_ACTION_DONE);
        form.onBackPressed();

        StubServerRule.waitFor(() -> form.isFinishing());
        assertEquals(1, rule.server.expenses.size());
        // The change reaches the same server map that addExpense returned, which is why remote
        // itself now holds the new amount.
        assertEquals(45.5, Double.parseDouble(remote.get("amount")), 0.001);
    }

    @Test
    public void emptyAmountGetsTheScreensMessage() {
        ExpenseList list = Robolectric.buildActivity(ExpenseList.class).setup().get();
        list.getActionBar().getCustomView().findViewById(R.id.btnNew).performClick();
        PDFCreatorMainActivity form = openForm(shadowOf(list).getNextStartedActivity());
        ((TextView) form.findViewById(R.id.txtCategoryAuto)).setText("Meals");
        ((EditText) form.findViewById(R.id.txtAmount)).setText("");

        form.onBackPressed();

        // The message must match exactly, trailing newline included, and nothing may reach the
        // server.
        assertEquals("Please enter amount\n", ShadowToast.getTextOfLatestToast());
        assertTrue(rule.server.expenses.isEmpty());
    }

    @Test
    public void sharedImageOpensTheFormBeforeAnyExpenseExists() {
        // A share of an image type with no stream attached, opened while no expense is stored.
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg");
        PDFCreatorMainActivity form = openForm(share);

        TextView category = form.findViewById(R.id.txtCategoryAuto);
        // The category suggestions are still filled, starting with Fuel, even though no expense
        // exists.
        assertEquals("Fuel", ((android.widget.AutoCompleteTextView) category).getAdapter().getItem(0));
    }

    private PDFCreatorMainActivity openForm(Intent intent) {
        PDFCreatorMainActivity form = Robolectric.buildActivity(PDFCreatorMainActivity.class, intent).setup().get();
        // Drains the main looper so that work the form queues during start runs before the test
        // uses it.
        ShadowLooper.idleMainLooper();
        return form;
    }

    /**
     * Builds the minimal expense fields for the server, tied to the seeded user and company.
     */
    private Map<String, String> fields(String description, String amount) {
        Map<String, String> f = new HashMap<>();
        f.put("userid", user.get("userid"));
        f.put("companyid", user.get("companyid"));
        f.put("expensedate", "2024-05-02");
        f.put("description", description);
        f.put("amount", amount);
        return f;
    }

    private static String rowText(ExpenseList list, int position, int id) {
        ListView rows = list.findViewById(R.id.listView1);
        // Builds the row view straight from the adapter, so it works even when the ListView has
        // laid out no children.
        return ((TextView) rows.getAdapter().getView(position, null, rows).findViewById(id)).getText().toString();
    }

    @Test
    public void firstOpenWhileAskingForStorageStillSavesTheExpense() {
        // The storage write permission is denied, unlike in setup, while the form is opened for
        // the first time.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ExpenseList list = Robolectric.buildActivity(ExpenseList.class).setup().get();
        list.getActionBar().getCustomView().findViewById(R.id.btnNew).performClick();
        PDFCreatorMainActivity form = openForm(shadowOf(list).getNextStartedActivity());
        ((TextView) form.findViewById(R.id.txtCategoryAuto)).setText("Meals");
        ((EditText) form.findViewById(R.id.txtAmount)).setText("30");

        form.onBackPressed();

        StubServerRule.waitFor(() -> form.isFinishing());
        // The expense is still uploaded even though the permission is refused.
        assertEquals(1, rule.server.expenses.size());
    }

    @Test
    public void leavingTheTaxPercentWorksOutTheTaxAmount() {
        ExpenseList list = Robolectric.buildActivity(ExpenseList.class).setup().get();
        list.getActionBar().getCustomView().findViewById(R.id.btnNew).performClick();
        PDFCreatorMainActivity form = openForm(shadowOf(list).getNextStartedActivity());
        EditText amount = form.findViewById(R.id.txtAmount);
        EditText percent = form.findViewById(R.id.txtTaxPercent);
        amount.setText("24.00");
        percent.requestFocus();
        percent.setText("20");

        // Moving focus away from the percent field, with no Done action, is enough to work out the
        // tax: 24 * 20 / 120 gives 4.00.
        amount.requestFocus();

        assertEquals("4.00", ((TextView) form.findViewById(R.id.txtTaxAmount)).getText().toString());
    }
}
