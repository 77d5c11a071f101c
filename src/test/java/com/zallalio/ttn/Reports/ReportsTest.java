/*
 * Robolectric tests that open the timesheet report screens, the signature pad and the expense
 * report builder against a local database. Before each test that database is seeded with one
 * client, one project, one user and two time entries in a single week. Each report activity is
 * built from the intent made by reportIntent. Results are read back as the HTML last loaded into
 * the report's WebView, as intents the activity starts, as files handed to the print spooler
 * shadow, or as PDFs parsed with PDFBox. Tests that email or print swap in the WebView renderer
 * and print spooler shadows through Config.
 */
package com.zallalio.ttn.Reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import com.zallalio.ttn.CaptureSignature;
import com.zallalio.ttn.UtilityFunctions;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.text.PDFTextStripper;
import com.zallalio.ttn.Client;
import com.zallalio.ttn.ClientRepo;
import com.zallalio.ttn.Network.LoginActivity;
import com.zallalio.ttn.Receipt.Receipt;
import com.zallalio.ttn.Receipt.ReceiptRepo;
import com.zallalio.ttn.StubServerRule;
import com.zallalio.ttn.Structs.Project;
import com.zallalio.ttn.Structs.ProjectRepo;
import com.zallalio.ttn.R;
import com.zallalio.ttn.Settings.Prefs;
import com.zallalio.ttn.stub.ShadowPrintSpooler;
import com.zallalio.ttn.stub.ShadowWebViewRenderer;
import com.zallalio.ttn.Structs.TimeEntry;
import com.zallalio.ttn.Structs.TimeEntryRepo;
import com.zallalio.ttn.Structs.User;
import com.zallalio.ttn.Structs.UserRepo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

    /**
     * Application context set in setUp; every repo, pref write and helper below uses it, so it is
     * null until setUp has run.
     */
    private Context ctx;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // the login screen writes the report defaults (pdf_scale, pagebreakline, labels ...)
        Robolectric.buildActivity(LoginActivity.class).setup();
        // The user and company ids written here match the ids on every record inserted below, so
        // reports built for the logged-in user and company find those records.
        Prefs.Write(ctx, "userid", "1");
        Prefs.Write(ctx, "companyid", "1");
        Prefs.Write(ctx, "yourname", "Sam Lee");
        // Both flags start at "0"; the grouped-by-comment test switches showspare1 to "1" before
        // opening its report.
        Prefs.Write(ctx, "codeactive", "0");
        Prefs.Write(ctx, "showspare1", "0");
        // Client 3 and project 5 are the ids addEntry and addExpense attach to each row, and the
        // ids the expense report test passes as "3" and "5"; the unused text fields get empty
        // strings rather than null.
        Client c = new Client();
        c.ClientID = 3;
        c.ClientName = "Acme Works";
        c.Manager = "Pat Manager";
        c.Phone = c.Email = c.Line1 = c.Line2 = c.Line3 = c.Line4 = c.Project = "";
        c.CompanyID = 1;
        c.Active = 1;
        new ClientRepo(ctx).insert(c);
        Project p = new Project();
        p.ProjectID = 5;
        p.ProjectName = "Depot";
        p.CompanyID = 1;
        p.active = 1;
        new ProjectRepo(ctx).insert(p);
        User u = new User();
        u.UserID = 1;
        u.Fullname = "Sam Lee";
        u.CompanyID = 1;
        u.Role = "";
        new UserRepo(ctx).insert(u);
        // Worked totals: the first entry runs 08:00 to 16:30 less a 30 minute break, 8.0 hours,
        // and the second runs 09:00 to 15:30 with no break, 6.5 hours. A report over the week
        // therefore shows 14.5 hours, printed as 14h 30m; the hours are stored as given, not
        // computed from the times here.
        addEntry("2024-03-04", "08:00", "16:30", "00:30", 8.0);
        addEntry("2024-03-05", "09:00", "15:30", "00:00", 6.5);
    }

    /**
     * Inserts one time entry for client 3, project 5 and user 1, with HoursNormal and HoursTotal
     * both set to hours and the overtime, task and comment fields empty.
     */
    private void addEntry(String date, String start, String finish, String brk, double hours) {
        TimeEntry e = new TimeEntry();
        e.EntryDate = date;
        e.StartTime = start;
        e.FinishTime = finish;
        e.BreakTime = brk;
        e.OverTime = "";
        e.HoursNormal = hours;
        e.HoursTotal = hours;
        e.ClientID = 3;
        e.ProjectID = 5;
        e.Client = "Acme Works";
        e.Project = "Depot";
        e.Fullname = "Sam Lee";
        e.UserID = 1;
        e.CompanyID = 1;
        e.UserIDCreator = 1;
        e.Task = "";
        e.Comments = "";
        new TimeEntryRepo(ctx).insert(e);
    }

    /**
     * Inserts one receipt for the same user, company, client and project, dated by the caller, so
     * a date outside the report week lets a test check that the expense PDF filters by date.
     */
    private void addExpense(String date, String description, double amount) {
        Receipt r = new Receipt();
        r.UserID = 1;
        r.CompanyID = 1;
        r.ClientID = 3;
        r.ProjectID = 5;
        r.ExpenseDate = date;
        r.Description = description;
        r.Amount = amount;
        r.Link = "";
        new ReceiptRepo(ctx).insert(r);
    }

    /**
     * The Android port of PDFBox needs PDFBoxResourceLoader.init before it can extract text;
     * try-with-resources closes the document once the text is read.
     */
    private String pdfText(InputStream in) throws IOException {
        PDFBoxResourceLoader.init(ctx);
        try (PDDocument d = PDDocument.load(in)) {
            return new PDFTextStripper().getText(d);
        }
    }

    /**
     * Loads a PDF only to count its pages; the caller's stream is consumed and the document is
     * closed on return.
     */
    private static int pages(InputStream in) throws IOException {
        try (PDDocument d = PDDocument.load(in)) {
            return d.getNumberOfPages();
        }
    }

    /**
     * Builds the intent every report test opens with: a Monday-to-Sunday week given as its start
     * and end, week number 10, project "0", and as clientId whatever TimeEntryRepo returns for
     * that week's entries.
     */
    private Intent reportIntent(Class<?> cls) {
        Intent i = new Intent(ctx, cls);
        i.putExtra("clientId", new TimeEntryRepo(ctx).getSelectedClientTimeEntry("2024-03-04", "2024-03-10"));
        i.putExtra("week", "2024-03-04");
        i.putExtra("reporttype", "week");
        i.putExtra("weeknumber", "10");
        i.putExtra("projectId", "0");
        i.putExtra("weekstartdate", "2024-03-04");
        i.putExtra("weekenddate", "2024-03-10");
        return i;
    }

    /**
     * Reads the HTML the report last passed to loadDataWithBaseURL on its WebView; if the activity
     * loaded nothing that way, the shadow returns null and this throws.
     */
    private static String html(android.app.Activity a) {
        WebView wv = a.findViewById(R.id.webView);
        return shadowOf(wv).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void detailedReportListsBothEntriesAndTotal() {
        TimesheetPDF a = Robolectric.buildActivity(TimesheetPDF.class, reportIntent(TimesheetPDF.class)).setup().get();
        String h = html(a);
        // The detailed report writes whole hours with unpadded minutes, so 8.0 hours shows as 8h
        // 0m and 6.5 hours as 6h 30m.
        assertTrue(h.contains("04 Mar") && h.contains("8h 0m"));
        assertTrue(h.contains("05 Mar") && h.contains("6h 30m"));
        assertTrue(h.contains("14h 30m"));
    }

    @Test
    public void summaryReportSumsTheEntries() {
        TimesheetPDF a = Robolectric.buildActivity(TimesheetPDF.class, reportIntent(TimesheetPDF.class)).setup().get();
        // The summary menu item reloads the WebView; its total wraps the units in small tags, and
        // the project name must not appear in it.
        shadowOf(a).clickMenuItem(R.id.btnSummaryReport);
        String h = html(a);
        assertTrue(h.contains("14<small>h</small> 30<small>m</small>"));
        assertFalse(h.contains("Depot"));
    }

    @Test
    public void drawnSignatureIsSavedAndShownOnSinglePageReport() {
        Intent sign = new Intent(ctx, CaptureSignature.class);
        sign.putExtra("signed by", "you");
        sign.putExtra("clientId", 0);
        CaptureSignature cs = Robolectric.buildActivity(CaptureSignature.class, sign).setup().get();
        View pad = cs.findViewById(R.id.signatureView);
        // Down, move and up events at three different points draw one stroke, so the pad has
        // something to save.
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 40, 30, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 80, 10, 0));
        // Saving must end the activity with RESULT_OK and a "done" status, and leave a non-empty
        // signature.png in the app's private directory.
        cs.findViewById(R.id.btnSave).performClick();
        assertTrue(cs.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(cs).getResultCode());
        assertEquals("done", shadowOf(cs).getResultIntent().getStringExtra("status"));
        File png = new File(new UtilityFunctions(ctx).getPrivateDirectory(ctx), "signature.png");
        assertTrue(png.length() > 0);

        // The single page report is built after the signature exists and must embed the PNG's path
        // along with the week's total.
        TimesheetSinglePagePDF r = Robolectric.buildActivity(TimesheetSinglePagePDF.class,
                reportIntent(TimesheetSinglePagePDF.class)).setup().get();
        String h = html(r);
        assertTrue(h.contains(png.getPath()));
        assertTrue(h.contains("14h 30m"));
    }

    @Test
    public void cancelledSignatureReturnsCanceled() {
        Intent sign = new Intent(ctx, CaptureSignature.class);
        sign.putExtra("signed by", "client");
        sign.putExtra("clientId", 3);
        CaptureSignature cs = Robolectric.buildActivity(CaptureSignature.class, sign).setup().get();
        // Pressing Cancel with nothing drawn must give RESULT_CANCELED.
        cs.findViewById(R.id.btnCancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cs).getResultCode());
    }

    @Test
    public void detailedReportGroupedByCommentListsTheEntries() {
        // With this flag on, the report's entries are grouped differently, yet the same per-entry
        // hours and the 14h 30m total must still appear.
        Prefs.Write(ctx, "showspare1", "1");
        TimesheetPDF a = Robolectric.buildActivity(TimesheetPDF.class, reportIntent(TimesheetPDF.class)).setup().get();
        String h = html(a);
        assertTrue(h.contains("8h 0m") && h.contains("6h 30m") && h.contains("14h 30m"));
    }

    @Test
    @Config(shadows = ShadowWebViewRenderer.class)
    public void emailedPdfGoesWithTheWeeksExpensesPdf() throws Exception {
        // Only the first expense lies inside the report week; the second lies outside it and must
        // be missing from the expense PDF.
        addExpense("2024-03-05", "Fuel", 12.5);
        addExpense("2024-03-20", "Hotel", 90);
        TimesheetSinglePagePDF r = Robolectric.buildActivity(TimesheetSinglePagePDF.class,
                reportIntent(TimesheetSinglePagePDF.class)).setup().get();
        shadowOf(r).clickMenuItem(R.id.btnEmailPDF);

        Intent send = shadowOf(r).getNextStartedActivity();
        // The single page report sends two attachments, the expenses PDF first and the report
        // second; the report's file name starts with timesheet_ and the report fits on one page.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, files.size());
        Uri report = files.get(1);
        Uri expenses = files.get(0);
        assertTrue(report.getLastPathSegment().startsWith("timesheet_"));
        assertEquals(1, pages(ctx.getContentResolver().openInputStream(report)));
        String text = pdfText(ctx.getContentResolver().openInputStream(expenses));
        assertTrue(text.contains("Fuel") && text.contains("12.5"));
        assertFalse(text.contains("Hotel"));
        // After sending, the activity's result intent carries status "done".
        assertEquals("done", shadowOf(r).getResultIntent().getStringExtra("status"));
        // The detailed report, opened for the same week, sends with plain ACTION_SEND instead.
        TimesheetPDF a = Robolectric.buildActivity(TimesheetPDF.class, reportIntent(TimesheetPDF.class)).setup().get();
        shadowOf(a).clickMenuItem(R.id.btnEmailPDF);
        assertEquals(Intent.ACTION_SEND, shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test
    @Config(shadows = {ShadowWebViewRenderer.class, ShadowPrintSpooler.class})
    public void printHandsTheReportAndTheExpensesPdfToThePrintManager() throws Exception {
        // printed is a static list on the shadow, so it is cleared first to keep files from an
        // earlier test out of the counts.
        List<File> printed = ShadowPrintSpooler.printed;
        printed.clear();
        addExpense("2024-03-05", "Fuel", 12.5);
        TimesheetPDF a = Robolectric.buildActivity(TimesheetPDF.class, reportIntent(TimesheetPDF.class)).setup().get();

        shadowOf(a).clickMenuItem(R.id.btnPrint);
        // The report reaches the spooler as a single page before clickMenuItem returns.
        assertEquals(1, printed.size());
        assertEquals(1, pages(new FileInputStream(printed.get(0))));

        shadowOf(a).clickMenuItem(R.id.btnPrintExpense);
        // The expenses PDF arrives later than the report, so the test polls until the second file
        // is there before reading its text.
        StubServerRule.waitFor(() -> printed.size() == 2);
        assertTrue(pdfText(new FileInputStream(printed.get(1))).contains("Fuel"));
    }

    @Test
    @Config(shadows = {ShadowWebViewRenderer.class, ShadowPrintSpooler.class})
    public void expensesPrintedBeforeTheFontsLoadAreStillPrinted() {
        List<File> printed = ShadowPrintSpooler.printed;
        printed.clear();
        addExpense("2024-03-05", "Fuel", 12.5);
        List<Runnable> queued = new ArrayList<>();
        // Every AsyncTask is captured in queued instead of run; removing and running the last
        // entry runs only the task the preceding click started.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        try {
            // the report's font task stays queued; only the expense task runs
            TimesheetPDF a = Robolectric.buildActivity(TimesheetPDF.class, reportIntent(TimesheetPDF.class)).setup().get();
            shadowOf(a).clickMenuItem(R.id.btnPrintExpense);
            queued.remove(queued.size() - 1).run();
            TimesheetSinglePagePDF r = Robolectric.buildActivity(TimesheetSinglePagePDF.class,
                    reportIntent(TimesheetSinglePagePDF.class)).setup().get();
            shadowOf(r).clickMenuItem(R.id.btnPrintExpense);
            queued.remove(queued.size() - 1).run();
            // Runs what the finished tasks posted to the main thread before the spooler is
            // checked.
            ShadowLooper.idleMainLooper();
        } finally {
            // Restores the normal executor even when an assertion fails, so later tests run their
            // tasks.
            ShadowPausedAsyncTask.reset();
        }
        // Both expense prints must reach the spooler although the earlier queued tasks never ran.
        assertEquals(2, printed.size());
    }

    @Test
    public void emptyPageSpacingKeepsTheCurrentOne() {
        TimesheetPDF a = Robolectric.buildActivity(TimesheetPDF.class, reportIntent(TimesheetPDF.class)).setup().get();
        // Keeps the spacing the login defaults wrote, so the test can confirm that an empty entry
        // in the page break dialog leaves it unchanged.
        String spacing = Prefs.Read(ctx, "pagebreakline");
        shadowOf(a).clickMenuItem(R.id.btnMenuPageBreak);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(spacing, Prefs.Read(ctx, "pagebreakline"));
    }

    @Test
    public void pickingAnotherClientShowsItsManager() {
        // A second active client, id 4, in the same company; the report must show its manager once
        // it is picked.
        Client c = new Client();
        c.ClientID = 4;
        c.ClientName = "Bolt Yard";
        c.Manager = "Kim Boss";
        c.Phone = c.Email = c.Line1 = c.Line2 = c.Line3 = c.Line4 = c.Project = "";
        c.CompanyID = 1;
        c.Active = 1;
        new ClientRepo(ctx).insert(c);
        TimesheetPDF a = Robolectric.buildActivity(TimesheetPDF.class, reportIntent(TimesheetPDF.class)).setup().get();
        ((Spinner) a.findViewById(R.id.btnClientFilterPanel)).setSelection(2);
        // Lets the spinner's selection callback, which Robolectric posts to the main looper, run
        // and reload the report before its HTML is read.
        ShadowLooper.idleMainLooper();
        assertTrue(html(a).contains("Kim Boss"));
        TimesheetSinglePagePDF r = Robolectric.buildActivity(TimesheetSinglePagePDF.class,
                reportIntent(TimesheetSinglePagePDF.class)).setup().get();
        // the panel's clients: <All>, Acme Works, Bolt Yard
        ((Spinner) r.findViewById(R.id.btnClientFilterPanel)).setSelection(2);
        ShadowLooper.idleMainLooper();
        assertTrue(html(r).contains("Kim Boss"));
    }

    @Test
    public void expenseReportPastTwoColumnsGoesOnToANewPage() throws Exception {
        // 140 receipts of 1 each give a total of 140.00, more rows than two columns of 50 can
        // hold.
        for (int i = 0; i < 140; i++) {
            addExpense("2024-03-05", "Fuel", 1);
        }
        // Builds the expense report file directly for client "3" and project "5" over the same
        // week, without any activity.
        File report = new ExpenseReport(ctx).createExpenseReportUsingPDFBox(true, "2024-03-04", "2024-03-10", "3", "5", 0, 0);
        PDFBoxResourceLoader.init(ctx);
        try (PDDocument d = PDDocument.load(report)) {
            // 50 rows a column, two columns a page: rows from 100 on, and the total, on page 2
            PDFTextStripper page2 = new PDFTextStripper();
            // Limits text extraction to page 2, so the total is shown to sit on that page.
            page2.setStartPage(2);
            page2.setEndPage(2);
            assertTrue(page2.getText(d).contains("140.00"));
        }
    }
}
