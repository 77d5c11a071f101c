/*
 * Shows a timesheet report for a date range in a WebView and turns it into a printable or
 * emailable PDF or image. onCreate reads display options from Prefs and the launching Intent,
 * builds the filter panels and calls loadWebviewFromHtml. That method joins the logo block, either
 * the detailed shift table (generateTimesheet_TTN) or the per-user summary (htmlUserSummary_V2),
 * and the signature footer into an asset template. Most toggles write a Prefs flag, mirror it in a
 * field and call refreshWebview to rebuild the page. Printing and emailing either render the page
 * to a temp PDF through PDFUtil, or run the chain zoomWebView, ASyncSaveBitmapTask,
 * saveWebviewToBitmap, myHandler, distributeTask and AsyncTaskRunner, which slices the page into
 * JPEG pages, joins them with PDFBox and then prints or emails. The action field carries the
 * pending request through that chain, and m_lineNumber and m_pageCount are shared counters that
 * the html builders update for page spacing.
 */
package com.zallalio.ttn.Reports;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.print.PDFPrint;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.zallalio.ttn.CaptureSignature;
import com.zallalio.ttn.Client;
import com.zallalio.ttn.ClientRepo;
import com.zallalio.ttn.Network.DiagnosticsUpload;
import com.zallalio.ttn.R;
import com.zallalio.ttn.Receipt.ReceiptRepo;
import com.zallalio.ttn.Settings.Prefs;
import com.zallalio.ttn.SpinnerObject;
import com.zallalio.ttn.Structs.ProjectRepo;
import com.zallalio.ttn.Structs.TimeEntryRepo;
import com.zallalio.ttn.Structs.UserRepo;
import com.zallalio.ttn.Student;
import com.zallalio.ttn.StudentRepo;
import com.zallalio.ttn.UtilityFunctions;
import com.zallalio.ttn.misc.LocaleHelper;
import com.zallalio.ttn.misc.PDFPrintDocumentAdapter;
import com.zallalio.ttn.misc.Slidemenu;
import com.zallalio.ttn.tejpratapsingh.utils.FileManager;
import com.zallalio.ttn.tejpratapsingh.utils.PDFUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.encryption.AccessPermission;
import com.tom_roush.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import com.tom_roush.pdfbox.pdmodel.font.PDType0Font;
import com.tom_roush.pdfbox.pdmodel.graphics.image.JPEGFactory;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;

/**
 * Report screen that also receives two task callbacks: postAsyncCreateExpenseResult prints a
 * finished expense PDF when a print was requested, and postDiagnosticsUploadResult only logs
 * whether a diagnostics upload succeeded.
 */
public class TimesheetPDF extends Activity implements AsyncCreateExpense.AsyncCreateExpenseResponse,
        DiagnosticsUpload.DiagnosticsUploadResponse {
    /**
     * Request code passed with every CaptureSignature launch in this class; onActivityResult only
     * reacts to results carrying this code, so any new signature entry point must reuse it to get
     * the page reloaded afterwards.
     */
    public static final int SIGNATURE_ACTIVITY = 1;
    // constants used to access the data by col index
    private static final int kHOURSNORMAL = 23;
    private static final int kHOURSTIMEHALF = 24;
    private static final int kHOURSDOUBLETIME = 25;
    private static final int kHOURSTOTAL = 26;
    private static final int kCOMMENT = 10;
    private static final int kCLIENT = 3;
    private static final int kPROJECT = 4;
    private static final int kDISPLAYDATE = 2;
    private static final int kSTARTTIME = 5;
    private static final int kFINISHTIME = 6;
    private static final int kBREAKTIME = 7;
    private static final int kOVERTIME = 8;
    private static final int kHOURSDISPLAY = 9;
    /**
     * These three share columns 23 to 25 with kHOURSNORMAL, kHOURSTIMEHALF and kHOURSDOUBLETIME,
     * so either name reads the same cell. All k* indexes must match the column order of the rows
     * TimeEntryRepo.TimeEntryCell returns, or htmlLineItem_TTN and generateTimesheet_TTN read the
     * wrong values or parse text as numbers.
     */
    private static final int kNORMAL = 23;
    private static final int kTIMEHALF = 24;
    private static final int kDOUBLETIME = 25;
    private static final int kMEASURE = 12;
    private static final int kSICK = 13;
    private static final int kANNUAL = 14;  // annual
    private static final int kOTHER = 15;   // other
    private static final int kLAFH = 16;    // lafh
    private static final int kDISPLAYDAY = 17;  // full length day
    private static final int kTASK = 22;
    private static final int kSPARE1 = 35;
    private static final int kCLIENTID = 32;
    private static final int kFULLNAME = 37;    // used for htmlLineItem
    private int padding = 10;
    /**
     * Initial WebView zoom as a percent, first parsed from the pdf_scale pref. Each zoomWebView
     * call adds 1 to this field only, while reducePDFScale lowers the stored pref, which takes
     * effect the next time configureInitialWebViewScale runs.
     */
    private int m_webview_scale;
    /**
     * Label used in email subjects and, through getCleanedFileName, in every output file name. The
     * date listener rebuilds it as "start end" whenever either date changes.
     */
    private String m_weekString = "";
    private View ViewBottom;
    private View ViewTop;
    Slidemenu menuPanel;
    UtilityFunctions util;
    private boolean m_adminuser;  // set in prefs on login
    private String m_COMMENT = "comments";
    private String m_CLIENT = "client";
    // used for identifying the grouping 'group by X'
    private String m_groupByField;
    /**
     * Which date button opened the picker: "startdate" updates the start date, any other value
     * updates the end date. btnPickStartDate sets it just before the dialog is shown, and the date
     * listener reads it when the dialog closes.
     */
    private String m_DateField;
    private final String m_imageFormat = "jpg";
    private final int m_entryMethod = 0;
    private Button m_btnDateFrom;
    private Button m_btnDateTo;
    ImageButton btnToggleAmount;
    ImageButton btnToggleTime;
    ImageButton btnToggleReceipt;
    ImageButton btnToggleAmountPanel;
    ImageButton btnToggleTimePanel;
    ImageButton btnToggleExpensePanel;
    ImageButton btnToggleMeasurePanel;
    ImageButton btnDailyTotalPanel;
    ImageButton btnToggleOT;
    ImageButton btnToggleBreak;
    ImageButton btnShowTopPanel;
    /**
     * The report page. It is the source for PDFUtil rendering, for the older bitmap slicing in
     * saveWebviewToBitmap and for createWebPrintJob.
     */
    private WebView wv1;
    String[][] arrReportData; // holds data for timesheet details
    String[][] arrUserSummary;  // holds data for user summary data
    private ImageButton myButton;
    TextView textViewHeader;
    /**
     * Expected as yyyy-MM-dd: htmlLogo_TTN takes the first four characters as the year and
     * btnPickStartDate splits the value on "-" to seed the picker.
     */
    private String m_weekStartDate;
    private String m_weekEndDate;
    private String m_projectId;
    private String m_userId;
    /**
     * "0" means no client filter, matching the id of the "<All>" spinner entry. Several methods
     * parse this value with Integer.parseInt, so it must always hold a numeric string.
     */
    private String m_clientId;
    private String m_weeknumber;
    // set in app language on start. stores this to prevent constant app resources lookup
    private String m_commlabel;
    private String m_clientlabel;
    private String m_projectlabel;
    private String m_ExpenseLabel;      // expense label
    private String m_spare1label;
    private String m_tasklabel;
    private String m_yourName;
    private String m_sortday;
    private boolean m_blShowOT;
    private boolean m_blShowBreaks;
    private boolean m_teamleader;       // false = employee (self) , true = team manager

    private boolean m_blShowLeave;
    private boolean m_blShowMeasure;
    private boolean m_blShowSpare1;
    private boolean m_show_daily_total;

    // current report action e.g. print, email
    private String action;

    /**
     * Plain unit suffixes used for detailed-table times and subtotals; the *_display pair below
     * wraps the same strings in <small> for the summary table cells.
     */
    private String hh_label;
    private String mm_label;
    private String hh_label_display;
    private String mm_label_display;

    /**
     * Set to this activity in onCreate. primaryBaseActivity is the base context captured in
     * attachBaseContext before locale wrapping, and the print methods use it to reach
     * PrintManager.
     */
    private Context context;
    private Context primaryBaseActivity;

    // various print formatting params
    private int m_PageBreak;            // insert page 'every X' page by line count
    private boolean m_blInsertPageBreak;    // insert the page break
    // REPORT TYPE
    private int m_DefaultReport = 0;

    /**
     * Shared page counter with two roles: checkPageBreak increments it for each spacing block
     * while html is built, and saveWebviewToBitmap overwrites it with the number of sliced page
     * images, which convertImageToPDF_PDFBox then reads. loadWebviewFromHtml resets it to 1.
     */
    private int m_pageCount = 1;
    /**
     * Rough count of printed lines. The html builders add to it as they emit rows, and
     * checkPageBreak compares it with m_PageBreak and sets it back to 0 after inserting spacing.
     * loadWebviewFromHtml resets it before each rebuild.
     */
    private int m_lineNumber = 0;

    /*******PDF******/
    private int m_PageCount = 1;
    /**
     * Chosen in onCreate from the length of the pdfpassword pref; convertImageToPDF_PDFBox
     * encrypts the joined PDF only when this is true.
     */
    private boolean m_password_protect = false;
    private File m_ExpenseFile; // this is the name of the attached expense file

    // multiple OT tier labels
    private String m_otTier1 = "OT1";
    private String m_otTier2 = "OT2";

    // set to new method
    private boolean blNewPDFMethod = true;

    PDType0Font mFont;
    /**
     * generateTimesheet_TTN reassigns this to "PDF1", so log lines written after the first report
     * build use that tag.
     */
    private String TAG = "PDFDOC";

    /**
     * Receives the picked date, builds a zero-padded yyyy-MM-dd string, stores it as start or end
     * date according to m_DateField, updates the matching button and rebuilds the page. For month
     * index 2 and day 5 the string ends in "-03-05".
     */
    private DatePickerDialog.OnDateSetListener myDateSetListener = new
            DatePickerDialog.OnDateSetListener() {
                // when dialog box is closed, below method will be called.
                public void onDateSet(DatePicker view, int selectedYear,
                                      int selectedMonth, int selectedDay) {
                    // DatePicker months run from 0, so 1 is added; %02d pads single digits so the
                    // string keeps the yyyy-MM-dd shape other methods split and substring.
                    String month1 = String.format("%02d", (selectedMonth + 1));
                    String day1 = String.format("%02d", selectedDay);
                    Log.d("BUTTON", "SELECTED DATE=" + selectedYear + "-" + month1 + "-" + day1);
                    String selectedDate = selectedYear + "-" + month1 + "-" + day1;
                    // m_DateField holds the value passed to btnPickStartDate by whichever button
                    // was tapped.
                    if (m_DateField.equals("startdate")) {
                        m_weekStartDate = selectedDate;
                        m_btnDateFrom.setText(selectedDate);
                    } else {
                        m_weekEndDate = selectedDate;
                        m_btnDateTo.setText(selectedDate);
                    }
                    // set label for printout
                    m_weekString = String.format("%s %s", m_weekStartDate, m_weekEndDate);
                    // refresh the data
                    refreshWebview();
                }
            };

    /**
     * Message 0 is sent by ASyncSaveBitmapTask once the page images are written; it starts
     * distributeTask, which prints or emails. Any other message value is ignored here.
     */
    @SuppressLint("HandlerLeak")
    Handler myHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Log.d("BMPTASK", "HANDLE MESSAGE:" + msg.what);
            if (msg.what == 0) {
                distributeTask(); // this sends the email
            }
        }
    };

    /**
     * Order matters here: prefs and labels are read before the layout, enableSlowWholeDocumentDraw
     * runs before the WebView is inflated, the filter panel and action bar exist before the first
     * page build, and the PDFBox resources are loaded before the expense PDF is made.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        util = new UtilityFunctions(context);

        // read from prefs who is admin and team manager
        m_adminuser = Prefs.ReadBoolean(context, "adminuser", false);
        // Admin and team leader flags decide whether the employee filter and the per-line user
        // name option are offered.
        m_teamleader = util.isTeamLeader();
        m_DefaultReport = 0;
        // user id using the report
        m_userId = Prefs.Read(this, "userid");
        m_yourName = Prefs.Read(context, "yourname");

        // The app language is applied only when a language pref has been stored.
        if (!Prefs.Read(context, "language").isEmpty()) {
            UtilityFunctions.setLang(this);
        }

        // set orientation fixed
        int currentOrientation = getResources().getConfiguration().orientation;
        // A start in any orientation other than portrait locks the screen to portrait; a portrait
        // start only logs.
        if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            Log.d("PDF", "PORTRAIT");
        } else {
            Log.d("PDF", "LANDSCAPE");
            // lock to portrait
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Overwrites clientsignature.png in the private directory with the blank image each time
        // the screen is created, so the footer shows an empty client signature box until a new one
        // is captured.
        resetSignatureImages(); // clear this for new sig when requested from web view

        // get page break line
        m_PageBreak = Integer.valueOf(Prefs.Read(this, "pagebreakline"));
        // The spacing line count above comes from the pagebreakline pref, parsed as an int; this
        // flag decides whether checkPageBreak inserts spacing at all.
        m_blInsertPageBreak = Prefs.ReadBoolean(this, "insertpagebreak", false);

        // daily total
        if (Prefs.ReadBoolean(this, "showdailytotal", true)) {
            m_show_daily_total = true;
        } else {
            m_show_daily_total = false;
        }

        // get pdf password option
        m_password_protect = true;
        // Encryption is on only when the stored password is longer than 4 characters: "abcd"
        // leaves the PDF open, "abcde" protects it. The assignment just above is always replaced
        // by this test.
        if (Prefs.Read(this, "pdfpassword").length() > 4) {
            m_password_protect = true;
        } else {
            m_password_protect = false;
        }

        // These mirror prefs that the menu and panel toggles write; the html builders read the
        // fields instead of Prefs for these four options.
        m_blShowLeave = Prefs.ReadBoolean(context, "showleave", false);
        m_blShowMeasure = Prefs.ReadBoolean(context, "showmeasure", false);
        m_blShowOT = Prefs.ReadBoolean(context, "showovertime", false);
        m_blShowBreaks = Prefs.ReadBoolean(context, "showbreaks", false);

        // set hours label chars correctly
        // hours with h
        hh_label = getString(R.string.h);
        // mins with m
        mm_label = getString(R.string.m);

        // smaller labels for display
        hh_label_display = "<small>" + getString(R.string.h) + "</small>";
        mm_label_display = "<small>" + getString(R.string.m) + "</small>";

        // Must run before any WebView is created; setContentView below inflates the report
        // WebView, so calling it first lets draw() render the whole document rather than only the
        // visible part, which saveWebviewToBitmap depends on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            WebView.enableSlowWholeDocumentDraw();
        }

        // configureInitialWebViewScale needs wv1, so the lookup must come first.
        setContentView(R.layout.activity_timesheet_pdf);
        wv1 = (WebView) findViewById(R.id.webView);
        configureInitialWebViewScale();

        // software layer so the whole document can be drawn
        wv1.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // initialize slide panel
        menuPanel = new Slidemenu(context);
        // get data from previous activity
        Intent intent = getIntent();

        // Any showspare1 value other than "0", including an empty pref, shows the spare column;
        // the choice also sets the default grouping below.
        if (Prefs.Read(this, "showspare1").equals("0")) {
            m_blShowSpare1 = false;
        } else {
            m_blShowSpare1 = true;
        }

        // this is the default grouping when spare1 not shown
        if (!m_blShowSpare1) {
            m_groupByField = m_CLIENT;    // m_CLIENT="client"
        } else {
            m_groupByField = m_COMMENT;  //  "comments"
        }

        // cache client/project labels
        m_clientlabel = Prefs.Read(this, "clientlabel");
        // Labels are cached once here and used for column headers, toasts and the expense text;
        // changes to these prefs show only after the screen is recreated.
        m_projectlabel = Prefs.Read(this, "projectlabel");
        m_ExpenseLabel = Prefs.Read(this, "expenselabel");
        m_commlabel = Prefs.Read(this, "commlabel");
        m_tasklabel = Prefs.Read(this, "tasklabel");
        m_spare1label = Prefs.Read(this, "spare1label");

        // Report filters come from the launching Intent. clientId and projectId are later parsed
        // as ints and compared with "0", so the caller must supply numeric strings.
        m_weekStartDate = intent.getStringExtra("weekstartdate");
        m_weekEndDate = intent.getStringExtra("weekenddate");
        m_weeknumber = intent.getStringExtra("weeknumber");
        m_clientId = intent.getStringExtra("clientId");
        m_projectId = intent.getStringExtra("projectId");
        m_sortday = "report"; // constant to ignore detailed timesheet logic and just group by date
        m_weekString = intent.getStringExtra("week");
        // addActionBar creates the date buttons and assigns btnToggleTime, which the AM/PM menu
        // item later updates.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            addActionBar();
        }

        // AddPanel fills the client, project and employee spinners and attaches listeners that
        // reload the page when a selection changes.
        AddPanel();

        // slide the filter panel up if a client has been selected
        if (!m_clientId.equals("0")) {
            // A preselected client slides the filter panel into view so the chosen filter is
            // visible.
            menuPanel.slideBottomUp(ViewBottom);
        }

        // "STARTUP" marks the first build. Only "PDF", "PRINT" and "IMG" make saveWebviewToBitmap
        // or AsyncTaskRunner produce output, so this value leads to no print or email.
        action = "STARTUP";
        loadWebviewFromHtml();

        // avoid keyboard popup on start
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Only logs the content height on each layout change; it does not resize or rebuild
        // anything.
        wv1.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View view, int left, int top, int right,
                                       int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                wv1.getWidth();
                wv1.getHeight();
                Log.d(TAG, "LayoutChangeListener getContentHeight()=" + wv1.getContentHeight());
            }
        });

        // Initialises the PDFBox resources off the UI thread and then builds the expense PDF, so
        // m_ExpenseFile exists before any email attaches it.
        LoadFontTask();

        // show whats new?
        if (Prefs.Read(this, "b83-report").length() == 0) {
            Prefs.Write(this, "b83-report", "1");
            showWhatsNew();
        }
        // Makes sure the public download and document folders exist before any file is written
        // there.
        util.createDirectory(Environment.DIRECTORY_DOWNLOADS);
        util.createDirectory(Environment.DIRECTORY_DOCUMENTS);
    }

    /**
     * Sets up zoom, scripting and the client for the report view. pdf_scale is a percent, so 150
     * shows the page at 150 percent. Overview mode with a wide viewport fits the whole page width
     * on first load.
     */
    private void configureInitialWebViewScale() {

        m_webview_scale = Integer.parseInt(Prefs.Read(this, "pdf_scale"));
        // JAVA script access for dynamic table updates
        final WebSettings settings = wv1.getSettings();
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);     // don't show zoom controls
        wv1.clearCache(true);
        wv1.getSettings().setJavaScriptEnabled(true);
        // Exposes WebAppInterface to page script under the name Android; the signature images in
        // the footer and summary rely on it to open the capture screen.
        wv1.addJavascriptInterface(new WebAppInterface(this), "Android");

        // TRICK to zoom the entire-document on load
        settings.setLoadWithOverviewMode(true);
        wv1.getSettings().setUseWideViewPort(true);
        wv1.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        wv1.getSettings().setSupportZoom(true);
        wv1.getSettings().setAllowFileAccess(true);
        wv1.setInitialScale(m_webview_scale);

        // PDFWebViewClient keeps any link navigation inside this view.
        wv1.setWebViewClient(new PDFWebViewClient());

        Log.d("BMPTASK", "WV1 INITIAL SCALE:" + m_webview_scale);
    }

    /**
     * Reads template_detailed.html from assets in one read, sizing the buffer with available(). On
     * IOException it returns an empty string, in which case loadWebviewFromHtml has no <DATATABLE>
     * placeholder to fill and the page loads empty.
     */
    private String readTemplate() {
        AssetManager assets = this.getAssets();
        String text = "";
        try {
            InputStream h = assets.open("template_detailed.html");
            int size = h.available();
            byte[] buffer = new byte[size];
            h.read(buffer);
            h.close();
            // Decoded with the platform default charset, which is UTF-8 on Android.
            text = new String(buffer);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return text;
    }

    @Override
    public void onRequestPermissionsResult(int RC, String per[], int[] PResult) {
        if (RC == 200) {
            int storagePermission = PResult[0];
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Removes the temporary receipt copies each time the activity stops.
     */
    @Override
    public void onStop() {
        delete_tmp_files();
        super.onStop();
    }

    /**
     * Makes the overflow menu show item icons by calling the hidden setOptionalIconsVisible method
     * of the MenuBuilder class through reflection. A missing method is only logged; any other
     * reflection failure is rethrown as a RuntimeException.
     */
    @SuppressLint("RestrictedApi")
    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        if (featureId == Window.FEATURE_ACTION_BAR && menu != null) {
            if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
                try {
                    @SuppressLint("RestrictedApi") Method m = menu.getClass().getDeclaredMethod(
                            "setOptionalIconsVisible", Boolean.TYPE);
                    m.setAccessible(true);
                    m.invoke(menu, true);
                } catch (NoSuchMethodException e) {
                    Log.e("PDF", "onMenuOpened", e);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return super.onMenuOpened(featureId, menu);
    }

    /**
     * Inflates the report menu, titles the measurement item from the measurementlabel pref,
     * shrinks every title to 80 percent, and shows the per-line user name item only to team
     * leaders and admins.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.d("MENU", "onCreateOptionsMenu");
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_pdf, menu);
        String measure_label = Prefs.Read(this, "measurementlabel");

        menu.findItem(R.id.btnMenuMeasure).setTitle(measure_label);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem m = menu.getItem(i);

            SpannableString s = new SpannableString(menu.getItem(i).getTitle().toString());
            int l = s.length();
            s.setSpan(new RelativeSizeSpan(0.8f), 0, l, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            m.setTitle(s);

            // user name option only for team leaders and admins
            if (m.getItemId() == R.id.btnMenuUser) {
                Log.d("MENU", "btnMenuIser");
                if (m_teamleader || m_adminuser) {
                    m.setVisible(true);
                } else {
                    m.setVisible(false);
                }
            }
        }
        return true;
    }

    /**
     * Most branches flip a pref, mirror it in a field, clear action so no print or email follows,
     * and rebuild the page through refreshWebview.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.btnMenuPageBreak) {
            showLineNumberInput();
            return true;
        }
        if (id == R.id.btnMenuWhatsNew) {
            showWhatsNew();
            return true;
        }

        if (id == R.id.btnMenuUser) {
            // display or hide username on each shift line item
            boolean blShowUser = Prefs.ReadBoolean(this, "showuser", true);
            if (m_DefaultReport == 0) {
                if (blShowUser) {
                    Prefs.WriteBoolean(this, "showuser", false);
                    util.CustomToast(context, "Name not displayed.", 3, false);
                } else {
                    Prefs.WriteBoolean(this, "showuser", true);
                    util.CustomToast(context, "Name display on each line item.", 3, false);
                }
            }

            if (m_DefaultReport == 1) {
                util.CustomToast(context, "Applies to detailed timesheet only", 3, false);
            }
            action = "";
            refreshWebview();
            return true;
        }

        if (id == R.id.btnAddress) {
            // display or hide address
            if (Prefs.ReadBoolean(this, "showaddress", true)) {
                Prefs.WriteBoolean(this, "showaddress", false);
            } else {
                Prefs.WriteBoolean(this, "showaddress", true);
            }
            action = "";
            refreshWebview();
            return true;
        }

        if (id == R.id.btnDailyTotal) {
            // display or hide daily totals
            if (Prefs.ReadBoolean(this, "showdailytotal", true)) {
                Prefs.WriteBoolean(this, "showdailytotal", false);
                m_show_daily_total = false;
            } else {
                Prefs.WriteBoolean(this, "showdailytotal", true);
                m_show_daily_total = true;
            }

            action = "";
            refreshWebview();
            return true;
        }

        if (id == R.id.btnShowLeave) {
            // display or hide leave section
            if (Prefs.ReadBoolean(this, "showleave", true)) {
                Prefs.WriteBoolean(this, "showleave", false);
                m_blShowLeave = false;
            } else {
                Prefs.WriteBoolean(this, "showleave", true);
                m_blShowLeave = true;
            }
            action = "";
            refreshWebview();
            return true;
        }

        // The pref holds "12" or "24"; any value other than "12" switches to 12-hour times. The
        // action-bar icon is updated to match.
        if (id == R.id.btnAMPM) {
            // time display AM/PM or 24hr format
            Log.d("PDF", "scale to:" + m_webview_scale);
            if (Prefs.Read(this, "pdftimeformat").equals("12")) {
                Prefs.Write(this, "pdftimeformat", "24");
                btnToggleTime.setImageResource(R.drawable.time);
            } else {
                Prefs.Write(this, "pdftimeformat", "12");
                btnToggleTime.setImageResource(R.drawable.time_filled);
            }

            action = "";
            refreshWebview();
            return true;
        }

        // The action-bar home arrow closes the report.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        // Print. The pending action is set first because the older bitmap chain reads it to decide
        // to build the PDF and print.
        if (id == R.id.btnPrint) {
            action = "PRINT";

            // blNewPDFMethod is declared true, which renders the WebView to a temp PDF through
            // PDFUtil and prints it on success. When it is false, the page is zoomed and
            // ASyncSaveBitmapTask waits 1 second before slicing the page into images.
            if (!blNewPDFMethod) {
                zoomWebView();
                new ASyncSaveBitmapTask().execute(new String[]{"PRINT", "1", "3"});
            } else {
                // generate a new temp file
                File tmpFile = FileManager.getInstance().createTempFile(getApplicationContext(), "pdf", false);
                // generate PDF
                PDFUtil.generatePDFFromWebView(tmpFile, wv1, new PDFPrint.OnPDFPrintListener() {
                    @Override
                    public void onSuccess(File file) {
                        // The generated temp file is handed straight to the print framework.
                        printFileV2(tmpFile);
                    }

                    @Override
                    public void onError(Exception exception) {
                        exception.printStackTrace();
                    }
                });
            }

            return true;
        }

        // Image email always uses the bitmap chain, waiting 3 seconds before the page is captured
        // so the zoom change can take effect.
        if (id == R.id.btnEmailIMG) {
            // email image
            zoomWebView();
            Log.d("PDF", "IMG:EMAIL FROM OVERLAY MENU");
            action = "IMG";
            new ASyncSaveBitmapTask().execute(new String[]{"IMG", "3", "3"});
        }

        // PDF email: renders the page to a temp PDF, renames it to the report file name and sends
        // it through sendEmail_V2.
        if (id == R.id.btnEmailPDF) {
            // email PDF
            Log.d(TAG, "PDF:EMAIL FROM OVERLAY MENU");
            action = "PDF";

            if (!blNewPDFMethod) {
                zoomWebView();
                new ASyncSaveBitmapTask().execute(new String[]{"EMAIL", "3", "3"});
            } else {
                File tmpFile = FileManager.getInstance().createTempFile(getApplicationContext(), "pdf", false);
                // generate PDF from WEBVIEW
                PDFUtil.generatePDFFromWebView(tmpFile, wv1, new PDFPrint.OnPDFPrintListener() {
                    @Override
                    public void onSuccess(File file) {
                        // rename to the report file name before sending
                        String strFilePath = tmpFile.getParent();
                        // The temp file is renamed to the getCleanedFileName form so the
                        // attachment carries the week and name instead of a temp name.
                        String strFileName = getCleanedFileName("pdf", "1");
                        File newName = new File(strFilePath, strFileName);
                        tmpFile.renameTo(newName);
                        // Rebuilt before sendEmail_V2 because that method attaches m_ExpenseFile
                        // when receipts are shown.
                        createExpensePDF();
                        sendEmail_V2("PDF", newName);
                    }

                    @Override
                    public void onError(Exception exception) {
                        exception.printStackTrace();
                    }
                });

            }
            return true;
        }

        // Toggles whether receipts and expenses are included; the toast uses the cached expense
        // label.
        if (id == R.id.btnMenuExpense) {
            if (Prefs.ReadBoolean(this, "showreceipt", false)) {
                Prefs.WriteBoolean(this, "showreceipt", false);
                String stat = " " + m_ExpenseLabel + " excluded";
                util.CustomToast(context, stat, 3, false);
            } else {
                Prefs.WriteBoolean(this, "showreceipt", true);
                String stat = " " + m_ExpenseLabel + " included";
                util.CustomToast(context, stat, 3, false);
            }
            action = "";
            refreshWebview();
            return true;
        }

        // Toggles amount columns; the toast text comes from string resources.
        if (id == R.id.btnMenuAmount) {
            String stat = "";
            if (Prefs.ReadBoolean(this, "showamount", false)) {
                Prefs.WriteBoolean(this, "showamount", false);
                stat = getString(R.string.hide_amounts);
            } else {
                Prefs.WriteBoolean(this, "showamount", true);
                stat = getString(R.string.display_amounts);
            }
            util.CustomToast(context, stat, 3, false);
            action = "";
            refreshWebview();
            return true;
        }

        // Toggles the measurement column and mirrors it in m_blShowMeasure, which the column
        // builders read.
        if (id == R.id.btnMenuMeasure) {
            boolean blMeasureActive = Prefs.ReadBoolean(this, "showmeasure", false);
            String measure_label = Prefs.Read(this, "measurementlabel");
            String stat = "";
            if (blMeasureActive) {
                stat = measure_label + " hidden";
                Prefs.WriteBoolean(this, "showmeasure", false);
                m_blShowMeasure = false;
                util.CustomToast(context, stat, 3, false);
            } else {
                stat = "✅ " + measure_label + " showing";
                Prefs.WriteBoolean(this, "showmeasure", true);
                m_blShowMeasure = true;
                util.CustomToast(context, stat, 3, false);
            }
            action = "";
            refreshWebview();
            return true;
        }

        // Builds an expense report for the current filters on a background task;
        // postAsyncCreateExpenseResult prints the result because action is set to "PRINT" here.
        if (id == R.id.btnPrintExpense) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                action = "PRINT";
                AsyncCreateExpense asyncCreateExpense = new AsyncCreateExpense(this);
                asyncCreateExpense.delegate = this;     // interface
                asyncCreateExpense.execute(m_weekStartDate, m_weekEndDate, m_clientId, m_projectId);
            } else {
                Toast.makeText(context, "Printing requires KitKat (API 19) or greater", Toast.LENGTH_LONG).show();
            }
        }

        // default report
        if (id == R.id.btnDetailedReport) {
            // Report type 0 lists every shift as entered, type 1 gives one row per day;
            // loadWebviewFromHtml switches on this value.
            m_DefaultReport = 0;
            action = "";
            refreshWebview();
            util.CustomToast(context, "ℹ Displaying all shifts as entered.", 3, false);
        }

        if (id == R.id.btnSummaryReport) {
            m_DefaultReport = 1;
            action = "";
            refreshWebview();
            util.CustomToast(context, "ℹDisplaying single shift per day.", 3, false);

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Only a SIGNATURE_ACTIVITY result with RESULT_OK and status "done" counts. The rebuild clears
     * the WebView cache, so the newly saved signature PNG is loaded instead of a cached image.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SIGNATURE_ACTIVITY) {
            if (resultCode == Activity.RESULT_OK) {
                Bundle bundle = data.getExtras();
                String status = bundle.getString("status");
                if (status.equalsIgnoreCase("done")) {
                    util.CustomToast(context, "Signature updated!", 2, false);
                    action = "SIGNATURE";
                    // re-create  webview to load the new signature file IMG
                    refreshWebview();
                }
            }
        }
    }

    // various actions require the data refresh, then the
    // action e.g. print, email
    private void refreshWebview() {
        // Clears the WebView cache and memory, rebuilds the expense PDF for the current filters,
        // then rebuilds the page html. Toggles call this, whereas the spinners call
        // loadWebviewFromHtml directly.
        Log.d("bmptask", "refreshWebview");
        wv1.clearCache(true);
        wv1.freeMemory();
        // refresh the attached expense file
        createExpensePDF();
        loadWebviewFromHtml();
    }

    // use an asynchcronous task
    private void zoomWebViewTask() {
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        zoomWebView();
                    }
                });
                return null;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                Log.d("BMPTASK", "POST ZOOM");
                new ASyncSaveBitmapTask().execute(new String[]{action, "1", "3"});
            }

            // run from asyncTask
            private void zoomWebView() {

                wv1.scrollTo(0, 0);
                // The increment lives in the field, so repeated calls keep raising the scale: 150
                // becomes 151, then 152. The pdf_scale pref is not changed.
                m_webview_scale = m_webview_scale + 1;

                int m_ImageScale = m_webview_scale;

                wv1.getSettings().setLoadWithOverviewMode(true);
                wv1.getSettings().setUseWideViewPort(true);
                wv1.setInitialScale(m_ImageScale);  // set scale Percent of original size
                Log.d("BMPTASK", "zoomWebView:" + m_ImageScale);
            }
        }.execute();
    }

    /**
     * Scrolls to the top and gives the view a new initial scale one percent above the last, the
     * same steps as the copy inside zoomWebViewTask.
     */
    private void zoomWebView() {
        wv1.scrollTo(0, 0);
        m_webview_scale = m_webview_scale + 1;

        int m_ImageScale = m_webview_scale;

        wv1.getSettings().setLoadWithOverviewMode(true);
        wv1.getSettings().setUseWideViewPort(true);
        wv1.setInitialScale(m_ImageScale);  // set scale Percent of original size
        Log.d("BMPTASK", "zoomWebView:" + m_ImageScale);
    }

    /**
     * Replaces the action-bar title with a custom view holding the start and end date buttons,
     * which open the date picker. The email, signature and toggle buttons of that view are hidden.
     */
    private void addActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);  // left arrow
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        LayoutInflater inflater = LayoutInflater.from(this);
        View customNavigationBar = inflater.inflate(R.layout.actionbar_pdf, null);
        final TextView clientWeekTitle = (TextView) customNavigationBar.findViewById(R.id.title_text);
        ImageButton btnEmail = (ImageButton) customNavigationBar.findViewById(R.id.btnEmail);
        btnToggleAmount = (ImageButton) customNavigationBar.findViewById(R.id.btnToggleAmount);
        btnToggleTime = (ImageButton) customNavigationBar.findViewById(R.id.btnToggleTime);
        btnToggleReceipt = (ImageButton) customNavigationBar.findViewById(R.id.btnToggleReceipt);
        m_btnDateFrom = (Button) customNavigationBar.findViewById(R.id.btnDateFrom);
        m_btnDateTo = (Button) customNavigationBar.findViewById(R.id.btnDateTo);

        m_btnDateFrom.setBackgroundResource(R.drawable.button_border);
        m_btnDateTo.setBackgroundResource(R.drawable.button_border);
        m_btnDateFrom.setText(m_weekStartDate);
        m_btnDateTo.setText(m_weekEndDate);

        ImageButton btnClientSign = (ImageButton) customNavigationBar.findViewById(R.id.btnClientSign);
        ImageButton btnYouSign = (ImageButton) customNavigationBar.findViewById(R.id.btnYouSign);

        btnClientSign.setVisibility(View.GONE);
        btnYouSign.setVisibility(View.GONE);

        actionBar.setCustomView(customNavigationBar);
        actionBar.setDisplayShowCustomEnabled(true);

        btnEmail.setBackgroundResource(R.drawable.button_border);
        btnEmail.setVisibility(View.GONE);

        m_btnDateFrom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnPickStartDate("startdate");
            }
        });

        m_btnDateTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnPickStartDate("enddate");
            }
        });

        // hide some items
        btnToggleAmount.setVisibility(View.GONE);
        btnToggleTime.setVisibility(View.GONE);
        btnToggleReceipt.setVisibility(View.GONE);
    }

    /**
     * Returns the position of the first item whose label matches case-insensitively, or 0 when
     * none does; in AddPanel position 0 is the "<All>" entry.
     */
    private int getClientIndex(Spinner spinner, String myString) {
        int index = 0;
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equalsIgnoreCase(myString)) {
                index = i;
                break;
            }
        }
        return index;
    }

    private void checkfiles() {
        util.getPrivateDirectory(context);
        UtilityFunctions.checkFileExists("/storage/emulated/0/", "timesheet.pdf");
    }

    /**
     * Email step of the bitmap chain, called by AsyncTaskRunner after the page files exist. It
     * addresses the selected client's email, attaches the report file from the public directory
     * and, when receipts are shown, the expense PDF and receipt images.
     */
    protected void sendEmail(String actionreq) {
        Log.d(TAG, "SEND EMAIL");
        String[] mime = {"application/pdf", "image/jpg"};

        String cleanimage;
        // "PDF" attaches timesheet_<label>_1.pdf; any other request attaches the first page image,
        // timesheet_<label>_1.jpg.
        if (actionreq.equals("PDF")) {
            cleanimage = getCleanedFileName("pdf", "1");
        } else {
            cleanimage = getCleanedFileName("jpg", "1");
        }

        String APP_DIRECTORY = util.getPublicDirectory(context);

        try {
            StudentRepo studentRepo = new StudentRepo(this);

            String toEmail = studentRepo.getClientEmail(Integer.parseInt(m_clientId));
            String startDate = m_weekStartDate;
            startDate = UtilityFunctions.formatDateForPDF(startDate, "d MMM");
            String endDate = m_weekEndDate;
            endDate = UtilityFunctions.formatDateForPDF(endDate, "d MMM yyyy");

            String textHeader = util.getReferenceOnPDF();
            String subject = "Timesheet : " + String.valueOf(m_weekString) + " " + textHeader;
            String emailBody = getString(R.string.please_find_attached) + " " + startDate + " to " + endDate;

            // For image emails only the size of the saved page image is read and logged.
            if (!action.equals("PDF")) { // pdf is the default
                String propertiesImage = APP_DIRECTORY + "/" + cleanimage;
                getBitmapSize(propertiesImage);
            }

            String[] TO = {toEmail.toString()};

            Boolean showreceipt = Prefs.ReadBoolean(this, "showreceipt", false);
            Intent emailIntent;
            // Several attachments need ACTION_SEND_MULTIPLE with a list of streams; a single file
            // uses ACTION_SEND with one stream.
            if (showreceipt) {  // both pdf and images
                emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE, Uri.parse("mailto:"));
            } else {  // just single pdf
                emailIntent = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));
            }

            emailIntent.setType("image/png|image/jpg|application/pdf");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

            ArrayList<CharSequence> extra_text = new ArrayList<CharSequence>();

            emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("" + emailBody));

            // The authority must match the FileProvider declared for the app, otherwise
            // getUriForFile throws and the catch reports no email client.
            Uri uri = FileProvider.getUriForFile(this, "com.zallalio.ttn.provider", new File(APP_DIRECTORY, cleanimage));

            if (showreceipt) {
                // create a PDF file for the attached receipts
                ArrayList<Uri> uris = new ArrayList<Uri>();
                File ExpensePDFFile = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    ExpenseReport expenseReport = new ExpenseReport(this);
                    ExpensePDFFile = expenseReport.createExpenseReportUsingPDFBox(true, m_weekStartDate, m_weekEndDate,
                            m_clientId, m_projectId, 0, 0);
                    Uri ExpensePDFUri = FileProvider.getUriForFile(this, "com.zallalio.ttn.provider", ExpensePDFFile);
                    uris.add(ExpensePDFUri);
                }
                uris.add(uri);

                Log.d(TAG, "expensePDFFile:" + ExpensePDFFile.getPath());
                String m_SavedFolder = util.getPrivateDirectory(this);
                // list files from private directory
                ReceiptRepo receiptRepo = new ReceiptRepo(this);
                ArrayList<HashMap<String, String>> arrData = new ArrayList<HashMap<String, String>>();
                arrData = receiptRepo.getReceiptImageList(m_weekStartDate, m_weekEndDate, m_clientId, m_projectId, "total", true);
                if (arrData != null) {
                    int dataCount = arrData.size();
                    // loop through data package images as attachment files
                    for (int i = 0; i < dataCount; i++) {
                        String lstUrl = arrData.get(i).get("link").toString();
                        if (lstUrl.length() > 0) {
                            String strFile = "";
                            String strFileTemp = "";
                            File SAFile = null;
                            strFile = m_SavedFolder + "/" + lstUrl;
                            // The tmp_tplus_ prefix must match the name delete_tmp_files removes
                            // in onStop.
                            strFileTemp = APP_DIRECTORY + "/tmp_tplus_" + lstUrl;
                            SAFile = new File(m_SavedFolder, lstUrl);
                            // check the file exists in private folder
                            if (SAFile.exists()) {
                                // On KitKat and later no receipt image is added here; only the
                                // expense PDF goes with the report. Older versions copy each
                                // receipt into the public directory and attach the copy.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                                    UtilityFunctions.copyFile(strFile, strFileTemp);
                                    // set file from public directory
                                    SAFile = new File(APP_DIRECTORY, "tmp_tplus_" + lstUrl);
                                    uris.add(Uri.fromFile(SAFile));
                                    Log.d("PDF", "ADD IMAGE : " + String.valueOf(SAFile));
                                }

                            } else {
                                Log.d("PDF", "IMAGE NOT FOUND : " + SAFile.toString());
                            }
                        }
                    }

                }
                emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

            } else {
                // single file PDF attachment only
                emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
            }
            // Lets the receiving mail app read the content URIs for the attachments.
            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            emailIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            startActivity(emailIntent);
        } catch (Exception e) {
            Log.d(TAG, e.getMessage().toString());
            submitDiagnotics("TTN sendEmail():" + e.getMessage().toString());
            Toast.makeText(this, "No email client installed.", Toast.LENGTH_LONG).show();
        } finally {
            // inc reference
            util.incrementRefValue();
            // Clearing action stops a later resume or task callback from repeating the email.
            action = "";

        }
    }

    /**
     * Copies in 1 KB chunks until read returns -1; the caller opens and closes both streams.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    // save the bitmap on the screen
    private void saveBitmap(Bitmap bitmap, File filename) {
        // Writes the bitmap as JPEG at quality 100. On any failure it sends a diagnostics event
        // and shows a dialog asking the user to enable storage permission.
        Log.d("bmptask", "SAVEBITMAP {" + bitmap.getWidth() + "," + bitmap.getHeight() + "}");
        Log.d("bmptask", "SAVEBITMAP : " + filename.toString());

        try {
            // save to file name
            FileOutputStream out = new FileOutputStream(filename);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            int fileSize = sizeOfBitmap(bitmap);
            Log.d("bmptask", "SAVEBITMAP fileSize : " + fileSize);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("bmptask", "SAVE BMP " + e.getMessage().toString());
            submitDiagnotics("SAVEBITMAP() " + e.getMessage());

            new AlertDialog.Builder(context)
                    .setTitle("Unable to attach file")
                    .setMessage("**Please 'enable' storage permissions via device Settings>Apps>TTN>Permissions>Storage")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert).show();

        }
    }

    /**
     * Clears any pending print or email request when the screen comes back.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "ON RESUME");
        action = "";
    }


    /**
     * Reads only the image bounds and type, without allocating pixels, and returns them as a text
     * line such as "Size {1000,1414} Type image/jpeg".
     */
    private String getBitmapSize(String file) {
        Log.d(TAG, "GET BITMPA SIZE");
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file, options);
        int imageHeight = options.outHeight;
        int imageWidth = options.outWidth;
        String imageType = options.outMimeType;
        String info = String.format("Size {%s,%s} Type %s", imageWidth, imageHeight, imageType);
        Log.d("PDF", info);
        return info;

    }

    /**
     * Decodes a file with a sample size from integer division of the source and requested sizes:
     * 4000x3000 with 1000x1000 requested gives min(4, 3) = 3. When the image is smaller than
     * requested the ratio is 0, which the decoder treats as full size.
     */
    public Bitmap getResizedBitmap(int reqWidth, int reqHeight, String path) {
        Log.d(TAG, "Resize bitmap {" + reqWidth + "," + reqHeight + "}");

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        int imageHeight = options.outHeight;
        int imageWidth = options.outWidth;
        int ratio = Math.min(imageWidth / reqWidth, imageHeight / reqHeight);

        options.inJustDecodeBounds = false;
        options.inSampleSize = ratio;
        options.inPurgeable = true;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Fits the bitmap to the maximum box while keeping its aspect: a wider box keeps maxHeight and
     * derives the width, otherwise it keeps maxWidth and derives the height. A 400x300 bitmap
     * (ratio 1.333) in an 800x600 box becomes 800x600. A zero or negative limit returns the bitmap
     * as is.
     */
    private static Bitmap resizeBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
        if (maxHeight > 0 && maxWidth > 0) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            float ratioBitmap = (float) width / (float) height;
            float ratioMax = (float) maxWidth / (float) maxHeight;

            int finalWidth = maxWidth;
            int finalHeight = maxHeight;
            if (ratioMax > 1) {
                finalWidth = (int) ((float) maxHeight * ratioBitmap);
            } else {
                finalHeight = (int) ((float) maxWidth / ratioBitmap);
            }
            bitmap = Bitmap.createScaledBitmap(bitmap, finalWidth, finalHeight, true);
            return bitmap;
        } else {
            return bitmap;
        }
    }

    // print a file from the public directory
    private void printFile(String fileName) {
        // Prints a PDF from the public directory through PDFPrintDocumentAdapter, using the
        // unwrapped base context captured in attachBaseContext.
        Log.d("PDF", "PRINT FILE:" + fileName);
        String filePath = util.getPublicDirectory(context) + "/" + fileName;
        ((PrintManager) primaryBaseActivity.getSystemService(Context.PRINT_SERVICE))
                .print("TPDF",
                        new PDFPrintDocumentAdapter(primaryBaseActivity, fileName, filePath),
                        null);
    }

    // keep the original base context for printing, wrap the activity with the locale
    @Override
    protected void attachBaseContext(Context baseContext) {
        // attachBaseContext runs before onCreate, so primaryBaseActivity is set before any print
        // call.
        primaryBaseActivity = baseContext;
        super.attachBaseContext(LocaleHelper.onAttach(baseContext));
    }

    /**
     * Prints the WebView directly through its own print adapter with default attributes, and
     * counts the job through incrementRefValue.
     */
    private void createWebPrintJob(WebView webView) {
        Log.d("TEST", "createWebPrintJob");
        // Get a PrintManager instance
        PrintManager printManager = (PrintManager) context.getSystemService(
                Context.PRINT_SERVICE);

        // give print job a name
        String jobName = "TTN Document";
        printManager.print(jobName, webView.createPrintDocumentAdapter(),
                new PrintAttributes.Builder().build());
        // inc reference
        util.incrementRefValue();
    }

    // report file name built from week and user name with unsafe characters replaced
    private String getCleanedFileName(String extension, String pageNumber) {
        // The week label and stored name are joined and characters that are awkward in file names
        // are replaced. "week 3" with name "a/b c" gives "week_3_a_b_c", so the result is
        // "timesheet_week_3_a_b_c_1.pdf". The backslash is replaced in the name only.
        String yourName = Prefs.Read(this, "yourname");
        String cleanedName = (m_weekString + "_" + yourName.replace("\\", "_"))
                .replace("/", "_").replace("*", "_").replace("&", " ")
                .replace("+", "_").replace("'", "_").replace("\"", "_").replace("\"", "_").replace("?", "_")
                .replace("!", "_").replace(" ", "_").replace(".", "_").replace(":", "-").replace(";", "-")
                .replace("%", "-");
        return String.format("timesheet_%s_%s.%s", cleanedName, pageNumber, extension);
    }

    // combine the page images into one PDF
    private void convertImageToPDF_PDFBox() {
        // The same password is used as owner and user password, with a 128-bit key and a default
        // AccessPermission.
        StandardProtectionPolicy policy;
        if (m_password_protect) {
            String password = Prefs.Read(this, "pdfpassword");
            AccessPermission permission = new AccessPermission();
            policy = new StandardProtectionPolicy(password, password, permission);
            policy.setEncryptionKeyLength(128);
            policy.setPermissions(permission);
        } else {
            policy = null;
        }
        PDDocument document = new PDDocument();
        String APP_DIRECTORY = util.getPublicDirectory(context);
        try {
            String pageSize = Prefs.Read(this, "pagesize");
            int firstPageHeight = 0;
            // Reads timesheet_<label>_<page>.jpg for pages 1 to m_pageCount, so m_pageCount must
            // still hold the count saveWebviewToBitmap produced.
            for (int page = 1; page <= m_pageCount; page++) {
                PDPage pdPage;
                if (pageSize.equals("Letter")) {
                    pdPage = new PDPage(PDRectangle.LETTER);
                } else {
                    pdPage = new PDPage(PDRectangle.A4);
                }
                document.addPage(pdPage);
                // Opens the page content in append mode without compression; each page stream is
                // closed after its image is drawn.
                PDPageContentStream contentStream = new PDPageContentStream(document, pdPage, true, false);
                String cleanfile = getCleanedFileName("jpg", String.valueOf(page));
                File fImageFile = new File(APP_DIRECTORY, cleanfile);
                Log.d(TAG, "PDFBOX PAGE:" + page + "LOAD:" + fImageFile.toString());
                InputStream imageStream = new FileInputStream(fImageFile);
                PDImageXObject image;
                try {
                    image = JPEGFactory.createFromStream(document, imageStream);
                } finally {
                    imageStream.close();
                }
                Log.d(TAG, "   src img WIDTH=" + image.getWidth());
                Log.d(TAG, "   src img HEIGHT=" + image.getHeight());
                double imageWidth = image.getWidth();
                double imageHeight = image.getHeight();
                // The ratio is 0.975 times height over width, and the drawn width is always 580
                // points. An image of 1000x1414 gives 0.975 x 1.414 = 1.379, so the drawn height
                // is 799.
                double ratio = 1.0 / (imageWidth / (imageHeight - 0.025 * imageHeight));
                Log.d("PDFBOX", "~ratio=" + ratio);
                int scaledHeight = (int) (580 * ratio);
                if (page == 1) {
                    firstPageHeight = scaledHeight;
                }
                Log.d(TAG, "scaled img WIDTH=" + 580);
                Log.d(TAG, "scaled img HEIGHT=" + scaledHeight);
                int yPadding = 25;
                // last page is aligned to the top like the first page
                if (page > 1 && m_pageCount == page) {
                    // The last page is drawn so its top edge sits at the first page's drawn
                    // height. With a first page 799 high and a 1000x500 last image (drawn 282
                    // high), yPadding is 799 - 282 = 517.
                    yPadding = firstPageHeight - scaledHeight;
                }
                Log.d("PDFBOX", "page:" + page + " yPadding:" + yPadding);
                contentStream.drawImage(image, 0.0F, yPadding, 580, scaledHeight);
                contentStream.close();
            }
            String cleanfile = getCleanedFileName("pdf", "1");
            String outputDirectory = util.getPublicDirectory(context);
            File pdfFile = new File(outputDirectory, cleanfile);
            // Encryption must be applied before save so the written file is protected.
            if (m_password_protect) {
                document.protect(policy);
            }
            document.save(pdfFile);
            Log.d(TAG, "Successfully wrote PDF to " + pdfFile);
        } catch (IOException e) {
            Log.d(TAG, "PDF IOEXCEPTION : : " + e.getMessage().toString());
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            System.gc();
            Log.d(TAG, "PDFBOX OOM : " + e.getMessage().toString());
            reducePDFScale();
        } catch (NullPointerException e) {
            System.gc();
            Log.d(TAG, "PDFBOX NULL PTR: " + e.getMessage().toString());
            reducePDFScale();
        } finally {
            try {
                // The document is closed on every path, including after a failed save.
                document.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // remove temporary receipt copies from the public directory
    private void delete_tmp_files() {
        // Uses the same receipt query as the email methods to find each tmp_tplus_ copy in the
        // public directory and deletes the copies that exist. Errors are only logged.
        try {
            String APP_DIRECTORY = util.getPublicDirectory(context);
            ReceiptRepo receiptRepo = new ReceiptRepo(this);
            ArrayList<HashMap<String, String>> arrData = new ArrayList<HashMap<String, String>>();
            arrData = receiptRepo.getReceiptImageList(m_weekStartDate, m_weekEndDate, m_clientId, m_projectId, "total", true);
            if (arrData != null) {
                int dataCount = arrData.size();
                for (int i = 0; i < dataCount; i++) {
                    String lstUrl = arrData.get(i).get("link").toString();
                    if (lstUrl.length() > 0) {
                        String strFileTemp = APP_DIRECTORY + "/tmp_tplus_" + lstUrl;
                        File tmpFile = new File(strFileTemp);
                        Log.d("PDF", "DELETE:" + strFileTemp);
                        if (tmpFile.exists()) {
                            tmpFile.delete();
                            Log.d("PDF", "DELETED");
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.d("PDF", "FAILED DELETE TMP : " + e.getMessage().toString());
            e.printStackTrace();
        }
    }

    // fires the branch after the images are saved
    private void distributeTask() {
        // Starts AsyncTaskRunner with a 1 second wait and a receipts flag of "1" or "0" from the
        // showreceipt pref; AsyncTaskRunner then prints or emails according to action.
        boolean blattach = Prefs.ReadBoolean(this, "showreceipt", false);
        String p2;
        if (blattach) {
            p2 = "1";
        } else {
            p2 = "0";
        }
        new AsyncTaskRunner().execute("1", p2);
    }

    // detailed timesheet grouped by client or comment
    private String generateTimesheet_TTN() {
        // Builds the detailed table, grouped by client or by comment according to m_groupByField.
        // Each group gets a header, its shift rows with a daily total row on each date change, and
        // a subtotal row; the user summary follows at the end. Rows read from arrReportData must
        // arrive ordered by group and then date for the group and daily breaks to line up.
        boolean use12HourFormat = Prefs.Read(this, "pdftimeformat").equals("12");
        TimeEntryRepo timeEntryRepo = new TimeEntryRepo(this);
        String htmlBody = "<table border=0 width=100%>";

        // empty cells keep the subtotal rows aligned with the optional columns
        String measureCell = "";
        if (m_blShowMeasure) {
            measureCell = "<td style='border-width:0px;font-size:0.70em'></td>";
        }
        // Overtime defaults to an empty cell; at each subtotal it is replaced with the group's
        // overtime or a padded empty cell.
        String overtimeCell = m_blShowOT ? "<td style='border-width:0px;font-size:0.70em'></td>" : "";
        String breaksCell = "";
        if (m_blShowBreaks) {
            breaksCell = "<td style='border-width:0px;font-size:0.70em'></td>";
        }

        // From here the tag stays "PDF1" for the rest of the activity's logs.
        TAG = "PDF1";
        int clientCount = 1;
        double inOvertimeTotal = 0;
        double inSubTotal = 0;

        try {
            // result set from global variable for use in email
            arrReportData = timeEntryRepo.TimeEntryCell(hh_label, mm_label, m_clientId, m_projectId,
                    m_userId, m_sortday, m_weekStartDate, m_weekEndDate, true);

            // With no data the loop is skipped and only a zero subtotal and the user summary are
            // added. An array with no rows throws when row 0 is read, and the catch below returns
            // the html built so far.
            if (arrReportData != null) {
                String prevClient;
                if (m_groupByField.equals(m_CLIENT)) {
                    prevClient = arrReportData[0][kCLIENT].toString();
                } else {
                    prevClient = arrReportData[0][kCOMMENT].toString();
                }
                // The table opened here is closed by the "</table>" that getHeader_TTN starts
                // with.
                htmlBody = "<table border=0 width=100%>" + checkPageBreak("client");
                String clientID;
                String groupHeader;
                if (m_groupByField.equals(m_CLIENT)) {
                    // get client info and load default manager if under 'assigned'
                    clientID = arrReportData[0][kCLIENTID];
                    // getClientInfo returns an empty string, so client grouping adds no row here
                    // and getHeader_TTN supplies the client name.
                    groupHeader = getClientInfo(clientID);
                } else {
                    groupHeader = getGroupHeader(10, m_commlabel, prevClient);
                    clientID = arrReportData[0][kCLIENTID];
                }
                htmlBody = htmlBody + groupHeader;
                // Column header for the first group, using the client id of row 0.
                groupHeader = getHeader_TTN(9, "", clientID);
                m_lineNumber++;
                htmlBody = htmlBody + groupHeader;
                Log.d(TAG, "m_groupByField:" + m_groupByField);

                String prevDate = "";
                double inDailyTotal = 0;
                int dayCount = 0;  // used for daily total

                // Example with rows Mon A 4h, Mon A 3h, Tue A 5h, Tue B 2h: Mon's rows build a
                // daily total of 7, emitted when Tue starts; at B a daily row of 5 and A's
                // subtotal of 12 are emitted before B's header; after the loop B's daily total and
                // subtotal of 2 close the table.
                for (int i = 0; i < arrReportData.length; i++) {
                    String currClient;
                    if (m_groupByField.equals(m_CLIENT)) {
                        currClient = arrReportData[i][kCLIENT];
                    } else {
                        currClient = arrReportData[i][kCOMMENT];
                    }
                    String groupClientID = arrReportData[i][kCLIENTID];

                    String currDisplayDate = arrReportData[i][kDISPLAYDATE];
                    Double.parseDouble(arrReportData[i][kHOURSNORMAL]);
                    double inTimeHalf = Double.parseDouble(arrReportData[i][kTIMEHALF]);
                    double inDoubleTime = Double.parseDouble(arrReportData[i][kDOUBLETIME]);
                    double inRowTotal = Double.parseDouble(arrReportData[i][kHOURSTOTAL]);
                    double inRowOvertime = inTimeHalf + inDoubleTime;
                    // A measure that is empty or not a number is ignored here instead of ending
                    // the report.
                    try {
                        Double.parseDouble(arrReportData[i][kMEASURE]);  // units eg kilometres
                    } catch (Exception ex) {
                    }

                    Log.d(TAG, " - - - - - - - -");
                    // Group change: close the previous group with its daily total and subtotal,
                    // then open the new group's header and reset the running totals.
                    if (!prevClient.equals(currClient)) {
                        // NEW CLIENT
                        Log.d(TAG, " CHANGE IN CLIENT ");
                        clientCount++;
                        // dayCount is only set to 0 or incremented, so it never drops below 0 and
                        // this row is always emitted; htmlDailyTotal_TTN itself returns nothing
                        // when daily totals are hidden.
                        if (dayCount > -1) {
                            Log.d("DAILY", "ROW:" + i + " DAILY TOTAL   :" + inRowTotal);
                            htmlBody = htmlBody + htmlDailyTotal_TTN(inDailyTotal, String.valueOf(dayCount));
                            dayCount = 0;
                        }

                        // SPARE1 as a category
                        String cellSpare1;
                        if (m_blShowSpare1) {
                            cellSpare1 = "<td style='border-width:0px'></td><td style='border-width:0px'>"
                                    + "</td><td style='border-width:0px'></td><td style='border-width:0px'>";
                        } else {
                            cellSpare1 = "<td style='border-width:0px'></td><td style='border-width:0px'>";
                        }

                        // The subtotal is the sum of kHOURSTOTAL for the finished group, shown
                        // with the plain unit labels.
                        String summaryTime = UtilityFunctions.GetReadableTime(inSubTotal, false, hh_label, mm_label);

                        // only display overtime if > 0
                        if (inOvertimeTotal > 0) {
                            if (m_blShowOT) {
                                overtimeCell = String.format("<td align=center style='border-width:0px;font-size:0.75em'>%s</td>", UtilityFunctions.GetReadableTime(inOvertimeTotal, false, hh_label, mm_label));
                            }
                        } else {
                            if (m_blShowOT) {
                                overtimeCell = "<td style='padding:0px;border-width:0px'></td>";
                            }
                        }
                        m_lineNumber++;
                        // The empty cells pad the row to the group's column layout, so the
                        // subtotal lands in the total column; any column change in
                        // htmlLineItem_TTN must be matched here.
                        String summaryRow = String.format("<tr class=r1>%s</td><td style='border-width:0px'></td><td style='padding:1px;border-width:0px'></td><td style='border-width:0px'>%s</td>"
                                        + measureCell
                                        + "<td style='border-width:0px'></td><td style='border-width:0px;font-size:0.75em'></td>"
                                        + breaksCell + overtimeCell
                                        + "<td style='text-align:right;padding-right:8px;border-width:0px;font-size:0.8em;color: #003366'>%s</td></tr>",
                                cellSpare1, "", summaryTime);
                        htmlBody = htmlBody + summaryRow;

                        // The new group's header uses the current row's client id, or the comment
                        // value when grouping by comment.
                        if (m_groupByField.equals(m_CLIENT)) {
                            // get client info and load default manager if under 'assigned'
                            groupClientID = arrReportData[i][kCLIENTID];
                            groupHeader = getClientInfo(groupClientID);
                        } else {
                            groupHeader = getGroupHeader(10, m_commlabel, currClient);
                        }
                        htmlBody = htmlBody + groupHeader;
                        m_lineNumber++;
                        htmlBody = htmlBody + getHeader_TTN(9, "", groupClientID);
                        // reset markers
                        inOvertimeTotal = 0;
                        // Resetting after the header means the current row starts the new group's
                        // totals.
                        inSubTotal = 0;
                        inDailyTotal = 0;
                    }    // NEW CLIENT

                    // CLIENT DAILY TOTAL in changing day
                    double newDailyTotal;
                    // A new date within the same group closes the previous day; at i == 0 there is
                    // no previous day, so no row is written.
                    if (!prevDate.equals(currDisplayDate) && prevClient.equals(currClient)) {
                        if (dayCount > -1) {
                            if (i > 0) {
                                htmlBody = htmlBody + htmlDailyTotal_TTN(inDailyTotal, String.valueOf(dayCount));
                            }
                            dayCount = 0;
                        }
                        newDailyTotal = 0;
                    } else {
                        newDailyTotal = inDailyTotal;
                    }
                    // The running daily total includes this row; it is stored into inDailyTotal
                    // after the row is written.
                    newDailyTotal = newDailyTotal + inRowTotal;

                    // regular row, page break is inserted before it
                    String lineItem = htmlLineItem_TTN(i, use12HourFormat, prevDate, prevClient, currClient, inDailyTotal);
                    // The row is built first, so its own line increment (and any wrapped lines
                    // countLines adds) counts toward the page break check made before it is
                    // appended.
                    htmlBody = htmlBody + checkPageBreak("lineitem");
                    htmlBody = htmlBody + lineItem;

                    // Overtime is the sum of the time-and-a-half and double-time hours of the row.
                    inOvertimeTotal = inOvertimeTotal + inRowOvertime;
                    inSubTotal = inSubTotal + inRowTotal;

                    // Counts repeated shifts on the same day; the value is passed to
                    // htmlDailyTotal_TTN.
                    if (prevDate.equals(currDisplayDate)) {
                        dayCount = dayCount + 1;
                    }

                    Log.d(TAG, "- - - - - - - -");
                    // The previous group, date and daily total are updated after the row so the
                    // next iteration compares against this one.
                    prevClient = currClient;
                    inDailyTotal = newDailyTotal;
                    prevDate = currDisplayDate;
                }

                // Closes the last day of the last group.
                if (dayCount > -1) {
                    htmlBody = htmlBody + checkPageBreak("dailytotal");
                    htmlBody = htmlBody + htmlDailyTotal_TTN(inDailyTotal, String.valueOf(dayCount));
                }
            }

            // The final subtotal covers only the last group, because the running total is reset at
            // each group change.
            String summaryTime = UtilityFunctions.GetReadableTime(inSubTotal, false, hh_label, mm_label);
            String cellSpare1;
            if (m_blShowSpare1) {
                cellSpare1 = "<td style='border-width:0px'></td><td style='border-width:0px'>"
                        + "</td><td style='border-width:0px'></td><td style='border-width:0px'>";
            } else {
                cellSpare1 = "<td style='border-width:0px'></td><td style='border-width:0px'>";
            }

            // only display overtime if > 0
            if (inOvertimeTotal > 0) {
                if (m_blShowOT) {
                    overtimeCell = String.format("<td align=center style='border-width:0px;font-size:0.75em'>%s</td>", UtilityFunctions.GetReadableTime(inOvertimeTotal, false, hh_label, mm_label));
                }
            } else {
                if (m_blShowOT) {
                    overtimeCell = "<td style='padding:0px;border-width:0px'></td>";
                }
            }
            m_lineNumber++;
            htmlBody = htmlBody + checkPageBreak("subtotal");
            String summaryRow = String.format("<tr class=r1>%s</td><td style='border-width:0px'></td><td style='padding:1px;border-width:0px'></td><td style='border-width:0px'>%s</td>"
                            + measureCell
                            + "<td style='border-width:0px'></td><td style='border-width:0px;font-size:0.75em'></td>"
                            + breaksCell + overtimeCell
                            + "<td style='text-align:right;padding-right:8px;border-width:0px;font-size:0.8em;color: #003366'>%s</td></tr>",
                    cellSpare1, "", summaryTime);
            htmlBody = htmlBody + summaryRow;

            // The user summary follows the detail rows, checking for a page break through its own
            // checkPageBreak call.
            htmlBody = htmlBody + htmlUserSummary_V2();
        } catch (Exception ex) {
            Log.d(TAG, "ERROR GEN TIMESHEET:" + ex.getMessage());
        } catch (Throwable ex) {
            // any other error leaves the report built so far
        } finally {
            Log.d("PDF", "CLIENT COUNT = " + clientCount);
        }

        return htmlBody;
    }

    // Not used in the app
    private String NOTUSED_htmlUserSummary_TTN(double summaryNormal, double summaryOvertime, double summaryTotal, double summaryMeasure, double summaryMeasureAmount) {
        // Builds a one-row summary for the signed-in user: normal, overtime and total hours from
        // the arguments, leave counts per type when leave is shown, measurement and amount columns
        // when enabled, and expenses and total amount from calcExpenses and calcTotalAmount.
        String htmlBody = "";
        boolean show_amount = Prefs.ReadBoolean(context, "showamount", false);
        boolean show_receipts = Prefs.ReadBoolean(this, "showreceipt", false);

        String div = checkPageBreak("summary");

        String strNormal = UtilityFunctions.GetReadableTime(summaryNormal, false, hh_label, mm_label);
        String strOvertime = UtilityFunctions.GetReadableTime(summaryOvertime, false, hh_label, mm_label);
        String strTotal = UtilityFunctions.GetReadableTime(summaryTotal, false, hh_label, mm_label);

        String txtNormalTime = getString(R.string.normal_hours);
        String txtOvertime = getString(R.string.total_overtime);
        String txtTotalTime = getString(R.string.total_hours);
        String txtSickLeave = getString(R.string.sick_leave);
        String txtAnnual = getString(R.string.annual_leave);
        String txtOther = getString(R.string.other_leave);

        String txtPerDiem = Prefs.Read(this, "perdiemlabel");
        String sym = Prefs.Read(this, "symbol");

        String txtExpenseAmountHeader = m_ExpenseLabel;
        String txtTotalAmount = getString(R.string.total_amount);

        htmlBody = div + "<table class=usersummary>";
        htmlBody = htmlBody + "<tr>";
        htmlBody = htmlBody + String.format("<th width=150px></th>");
        htmlBody = htmlBody + String.format("<th width=80px>%s</th>", txtNormalTime);
        htmlBody = htmlBody + String.format("<th width=80px>%s</th>", txtOvertime);
        htmlBody = htmlBody + String.format("<th width=80px>%s</th>", txtTotalTime);
        if (m_blShowLeave) {
            htmlBody = htmlBody + String.format("<th width=50px>%s</th>", txtSickLeave);
            htmlBody = htmlBody + String.format("<th width=50px>%s</th>", txtAnnual);
            htmlBody = htmlBody + String.format("<th width=50px>%s</th>", txtOther);
            htmlBody = htmlBody + String.format("<th width=50px>%s</th>", txtPerDiem);

        }
        if (m_blShowMeasure) {
            htmlBody = htmlBody + String.format("<th width=40px>%s</th>", Prefs.Read(this, "measurementlabel"));
            if (show_amount) {
                htmlBody = htmlBody + String.format("<th width=40px>%s rate <small>(%s)</small></th>", Prefs.Read(this, "measurementlabel"), sym);
            }
        }

        if (show_amount) {
            if (show_receipts) {
                htmlBody = htmlBody + String.format("<th width=50px>%s</th>", txtExpenseAmountHeader);
            }
            htmlBody = htmlBody + String.format("<th width=50px>%s</th>", txtTotalAmount);
        }

        htmlBody = htmlBody + "</tr>";
        htmlBody = htmlBody + "<tr>";
        htmlBody = htmlBody + String.format("<td>%s</td>", m_yourName);
        htmlBody = htmlBody + String.format("<td align=center>%s</td>", strNormal);
        htmlBody = htmlBody + String.format("<td align=center>%s</td>", strOvertime);
        htmlBody = htmlBody + String.format("<td align=center>%s</td>", strTotal);

        // Leave counts use the userid pref, so they always describe the signed-in user rather than
        // the employee filter.
        int r = Integer.parseInt(Prefs.Read(this, "userid"));
        if (m_blShowLeave) {
            int uSickLeave = 0;
            int uAnnualLeave = 0;
            int uOtherLeave = 0;
            int uLAFH = 0;
            TimeEntryRepo timeEntryRepo = new TimeEntryRepo(this);
            uSickLeave = timeEntryRepo.countLeaveRecords("sickleave", r, m_weekStartDate, m_weekEndDate);
            uAnnualLeave = timeEntryRepo.countLeaveRecords("annualleave", r, m_weekStartDate, m_weekEndDate);
            uOtherLeave = timeEntryRepo.countLeaveRecords("otherleave", r, m_weekStartDate, m_weekEndDate);
            uLAFH = timeEntryRepo.countLeaveRecords("lafh", r, m_weekStartDate, m_weekEndDate);
            htmlBody = htmlBody + String.format("<td align=center>%d</td>", uSickLeave);
            htmlBody = htmlBody + String.format("<td align=center>%d</td>", uAnnualLeave);
            htmlBody = htmlBody + String.format("<td align=center>%d</td>", uOtherLeave);
            htmlBody = htmlBody + String.format("<td align=center>%d</td>", uLAFH);
        }

        if (m_blShowMeasure) {
            htmlBody = htmlBody + String.format("<td align=center>%.2f</td>", summaryMeasure);
            if (show_amount) {
                htmlBody = htmlBody + String.format("<td align=right>%.2f</td>", summaryMeasureAmount);
            }
        }

        if (show_amount) {
            if (show_receipts) {
                htmlBody = htmlBody + String.format("<td align=center>%s%.2f</td>", sym, calcExpenses());
            }
            htmlBody = htmlBody + String.format("<td align=center>%s%.2f</td>", sym, calcTotalAmount());
        }

        htmlBody = htmlBody + "</tr>";
        htmlBody = htmlBody + "</table>";
        return htmlBody;
    }

    private String htmlDailyTotal_TTN(double inTotalHours, String day) {
        // Builds one daily-total row: a blank cell spanning the detail columns and a right-aligned
        // total. Nothing is returned, and no line is counted, when daily totals are hidden.
        StringBuilder htmlBody1;
        htmlBody1 = new StringBuilder("");
        String summaryTime;
        int colSpan;
        String rowclass = "dailytotal";
        String bgcolor = "#FFFEEE";

        // colSpan starts at 10 with the measure column or 9 without, drops 1 each for hidden
        // overtime and hidden breaks, and gains 1 each for the spare column and for comment
        // grouping. Without measure, overtime or spare, with breaks shown and client grouping, it
        // is 9 - 1 = 8.
        if (m_blShowMeasure == true) {
            colSpan = 10;
        } else {
            colSpan = 9;
        }
        if (m_blShowOT == false) {
            // reduce colspan due to hidden col
            colSpan = colSpan - 1;
        }
        if (m_blShowBreaks == false) {
            colSpan = colSpan - 1;
        }
        if (m_blShowSpare1) {
            colSpan = colSpan + 1;
        }

        if (m_groupByField.equals(m_COMMENT)) {
            colSpan = colSpan + 1;
        }

        if (m_show_daily_total) {
            m_lineNumber++;
            summaryTime = UtilityFunctions.GetReadableTime(inTotalHours, false, hh_label, mm_label);
            String cellFill = String.format("<td colspan=%d style='border-width:0px;background-color:%s;'>%s</td><td style='border-width:0px;background-color:%s;text-align:right;padding-right:8px;'>%s</td>",
                    colSpan, bgcolor, "", bgcolor, summaryTime);
            htmlBody1.append("<tr class=");
            htmlBody1.append(rowclass);
            htmlBody1.append(">");
            htmlBody1.append(cellFill);
            htmlBody1.append("</tr>");
        }
        return htmlBody1.toString();
    }


    // used by generateTimesheet_TTN()
    private String htmlLineItem_TTN(int i, boolean is12hr, String prevDate, String prevClient, String currClient, double dailyTotal) {

        // The spare and client values are read before the try, so they are not covered by the
        // error row below.
        String spare1 = escapeHtml(arrReportData[i][kSPARE1].toString());
        String client = escapeHtml(arrReportData[i][kCLIENT].toString());
        String dateText = "";
        String projectText = "";
        String commentText = "";
        String taskText = "";
        String noteText = "";
        String hoursText = "";

        // Any failure in this block returns an error row naming the row index and the values read
        // so far, instead of ending the whole report.
        try {
            m_lineNumber++;
            dateText = arrReportData[i][kDISPLAYDATE].toString();
            String strWeekEndDay = arrReportData[i][kDISPLAYDAY].toString();

            Log.d("PDF1", " displayDate = " + dateText);
            Log.d("PDF1", "previousDate = " + prevDate);
            Log.d("PDF1", " inPrevGroup = " + prevClient);
            Log.d("PDF1", " currGroup   = " + currClient);
            // the day is only shown on the first shift of the day within a group
            if (dateText.equals(prevDate) && prevClient.equals(currClient)) {
                Log.d("PDF1", "****HIDE DAY****");
                strWeekEndDay = " ";
            }

            projectText = escapeHtml(arrReportData[i][kPROJECT].toString());
            taskText = escapeHtml(arrReportData[i][kTASK].toString());
            String fullName = escapeHtml(arrReportData[i][kFULLNAME].toString());

            Log.d("PDF1", "task = " + taskText);
            // With client grouping and the newlinetask pref set to "Yes", line breaks and bullet
            // characters in the task become <br /> tags. This runs after escaping, so the inserted
            // tags stay markup.
            if (m_groupByField.equals("client") && Prefs.Read(this, "newlinetask").equals("Yes")) {
                boolean containsLineBreak = taskText.contains(System.getProperty("line.separator"));
                boolean containsBullet = taskText.contains("\u2022");   // Unicode representation
                Log.d("PDF", "task hasBulletPoint = " + containsBullet);
                Log.d("PDF", "task hasNewLine = " + containsLineBreak);
                // Both CRLF and LF are matched by the replacement pattern, as well as the bullet
                // character.
                if (containsLineBreak || containsBullet) {
                    // replace the newlines with html line breaks
                    taskText = taskText.replaceAll("(\r\n|\n|\u2022)", "<br />");
                }
            }
            commentText = escapeHtml(arrReportData[i][kCOMMENT]);

            // start time
            String strStartTime = arrReportData[i][kSTARTTIME];
            String strFinishTime = arrReportData[i][kFINISHTIME];
            String breaksText = arrReportData[i][kBREAKTIME];
            String overtimeText = arrReportData[i][kOVERTIME];

            String startTime = UtilityFunctions.formatTimeAMPM(strStartTime, is12hr);
            String finishTime = UtilityFunctions.formatTimeAMPM(strFinishTime, is12hr);

            String strSick = arrReportData[i][kSICK]; // sick
            String strAnnual = arrReportData[i][kANNUAL]; // annual
            String strOther = arrReportData[i][kOTHER]; // other
            String strLAFH = arrReportData[i][kLAFH]; // lafh

            // leave description A,S,O,L
            String sickText = strAnnual.equals("1") ? "A" : " ";

            // One leave letter is shown and later tests win: annual gives A, sick gives S, other
            // gives O, and per diem wins over all. A row flagged both sick and other shows "O".
            if (strSick.equals("1")) {
                sickText = "S";
            }

            if (strOther.equals("1")) {
                sickText = "O";
            }

            if (strLAFH.equals("1")) {
                String txtPerDiemLabel = Prefs.Read(this, "perdiemlabel");
                // The per diem letter is the first character of the perdiemlabel pref when that
                // label is longer than 1 character, otherwise "L". "Per diem" gives "P"; "X" gives
                // "L".
                sickText = txtPerDiemLabel.length() > 1 ? txtPerDiemLabel.substring(0, 1) : "L";
            }

            noteText = taskText;
            // hours calc
            String HoursNormal = arrReportData[i][kNORMAL];   // hours type normal
            String HoursTimeHalf = arrReportData[i][kTIMEHALF];   // hours type timehalf
            String HoursDoubleTime = arrReportData[i][kDOUBLETIME];   // hours type double time
            hoursText = arrReportData[i][kHOURSDISPLAY];

            // The cell order must match the headers built in getHeader_TTN: day, date, leave,
            // project, the text columns, measure, start, finish, breaks, overtime and total.
            StringBuilder htmlBody = new StringBuilder("");
            htmlBody.append("<tr class=r1>");
            htmlBody.append(String.format("<td class=theday>%s</td>", escapeHtml(strWeekEndDay)));
            htmlBody.append(String.format("<td class=thedate align=center>%s</td>", escapeHtml(dateText)));
            htmlBody.append(String.format("<td class=leave align=center>%s</td>", sickText));
            htmlBody.append(String.format("<td align=left>%s</td>", projectText));

            // With the spare column shown, three text cells follow the project: comment or client
            // (depending on grouping), task and spare.
            if (m_blShowSpare1) {
                Log.d("PDF1", "spare = " + spare1);
                String sp1label;
                if (m_groupByField.equals(m_CLIENT)) {
                    sp1label = String.format("<td align=left>%s</td>", commentText);
                } else {
                    sp1label = String.format("<td align=left>%s</td>", client);
                }
                htmlBody.append(sp1label);
                htmlBody.append(String.format("<td align=left>%s</td>", taskText));
                htmlBody.append(String.format("<td align=left>%s</td>", spare1));  // spare1 any size
            } else if (m_groupByField.equals(m_CLIENT)) {
                // Client grouping merges task and comment into one cell: an empty comment gives
                // the task, an empty task gives the comment, and both give "task. comment", for
                // example "Install. Site 4".
                String import1;
                if (commentText.equals("")) {
                    import1 = taskText;
                } else if (taskText.equals("")) { // if no task
                    import1 = commentText;
                } else {
                    import1 = taskText + ". " + commentText;
                }

                // The employee name is appended only when the showuser pref is on and the viewer
                // is an admin or team leader.
                if (Prefs.ReadBoolean(this, "showuser", false) && (m_adminuser || m_teamleader)) {
                    import1 = import1 + " <small>[" + fullName + "]</small> ";
                }

                // countLines also adds wrapped lines to m_lineNumber; cells of two or more
                // estimated lines get the notes class.
                if (countLines(import1) <= 1) {
                    htmlBody.append(String.format("<td align=left>%s</td>", import1));
                } else {
                    htmlBody.append(String.format("<td class=notes align=left>%s</td>", import1));
                }
            } else {
                htmlBody.append(String.format("<td align=left>%s</td>", client));
                htmlBody.append(String.format("<td align=left>%s</td>", taskText));
            }

            if (m_blShowMeasure) {
                htmlBody.append(String.format("<td align=center>%s</td>", arrReportData[i][kMEASURE]));
            }

            // start and finish
            String timeCells = String.format("<td align=center bgcolor=%s >%s</td>", "blue", startTime)
                    + String.format("<td align=center bgcolor=%s >%s</td>", "blue", finishTime);
            // break
            String breakCell = m_blShowBreaks ? String.format("<td align=center bgcolor=%s >%s</td>", "blue", breaksText) : "";
            // overtime
            String overtimeCell = m_blShowOT ? String.format("<td align=center bgcolor=%s>%s</td>", "blue", overtimeText) : "";
            // total
            return htmlBody.append(timeCells).append(breakCell).append(overtimeCell)
                    .append(String.format("<td style='text-align:right;padding-right:8px;' bgcolor=%s >%s</td>", "blue", hoursText) + "</tr>")
                    .toString();

        } catch (Exception ex) {
            // The error row spans 10 columns and lists the values read before the failure,
            // followed by an empty row.
            String htmlBody = "<TR><TD colspan=10>ERR:" + i;
            htmlBody = htmlBody + " DT:" + dateText;
            htmlBody = htmlBody + " PRJ:" + projectText;
            htmlBody = htmlBody + " COM:" + commentText;
            htmlBody = htmlBody + " TSK:" + taskText;
            htmlBody = htmlBody + " NTSK:" + noteText;
            htmlBody = htmlBody + " HRS:" + hoursText;
            htmlBody = htmlBody + " " + ex.toString();
            htmlBody = htmlBody + "</TD></TR>";
            htmlBody = htmlBody + "<TR><TD>";
            htmlBody = htmlBody + "</TD></TR>";
            return htmlBody;
        }
    }

    // client header with column titles
    String getHeader_TTN(int colSpan, String shade, String clientId) {

        // Builds the header of one group: it closes the caller's table, opens the grid table,
        // writes the client name with optional address lines and the manager with phone, then one
        // header cell per visible column. The colSpan and shade arguments are not read.
        String clientName;
        String clientManager;
        String clientPhone;
        boolean show_address = Prefs.ReadBoolean(context, "showaddress", true);

        String clientLine1;
        String clientLine2;
        String clientLine3;
        String clientLine4;

        Log.d("HDR", "get client for id:" + clientId);
        ClientRepo clientRepo = new ClientRepo(context);
        // The id is parsed as an int and the client record supplies name, manager, phone and
        // address lines.
        Client mClient = clientRepo.getClientById(Integer.parseInt(clientId));

        clientName = escapeHtml(mClient.ClientName);
        clientManager = escapeHtml(mClient.Manager);
        clientPhone = escapeHtml(mClient.Phone);
        clientLine1 = escapeHtml(mClient.Line1);
        clientLine2 = escapeHtml(mClient.Line2);
        clientLine3 = escapeHtml(mClient.Line3);
        clientLine4 = escapeHtml(mClient.Line4);

        if (clientManager.length() == 0) {
            clientManager = "";
        }

        if (clientPhone.length() == 0) {
            clientPhone = "";
        }

        // insert mobile info if exists
        if (!clientPhone.equals("")) {
            // The phone goes on its own line under the manager.
            clientManager = clientManager + "<br>" + clientPhone;
        }

        // Each non-empty address line is added under the client name when the showaddress pref is
        // on.
        if (show_address) {
            if (clientLine1.length() > 0 && !clientLine1.equals("")) {
                clientName = clientName + "<BR>" + clientLine1;
            }

            if (clientLine2.length() > 0 && !clientLine2.equals("")) {
                clientName = clientName + "<BR>" + clientLine2;
            }

            if (clientLine3.length() > 0 && !clientLine3.equals("")) {
                clientName = clientName + "<BR>" + clientLine3;
            }

            if (clientLine4.length() > 0 && !clientLine4.equals("")) {
                clientName = clientName + "<BR>" + clientLine4;
            }
        }

        // The manager cell spans the time columns: 5 with overtime, 4 without, one less without
        // breaks and one more with the measure column. With overtime and measure shown but breaks
        // hidden: 5 - 1 + 1 = 5.
        int datefilter = 5;
        if (m_blShowOT == false) {
            datefilter = 4;
        }
        if (m_blShowBreaks == false) {
            datefilter = datefilter - 1;
        }

        if (m_blShowMeasure == true) {
            datefilter = datefilter + 1;
        }

        String headerHtml;
        // The leading "</table>" closes the table the caller opened, so each group gets its own
        // grid table.
        headerHtml = "</table><table class=gridtable border=0 cellpadding=3 cellspacing=0 bordercolor=B7AFA3 width=100%>";
        headerHtml = headerHtml + "<thead><tr><th class=theclient colspan=5>" + clientName + "</th>";
        headerHtml = headerHtml + "<th class=themanager colspan=" + datefilter + ">" + clientManager + "</th></tr>";

        headerHtml = headerHtml + "<tr>";
        // DAY only printed when changing
        headerHtml = headerHtml + "<th class=theday align=center></th>";

        headerHtml = headerHtml + "<th class=thedate align=center>" + getString(R.string.date) + "</th>";
        headerHtml = headerHtml + "<th class=leave align=center> </th>";
        headerHtml = headerHtml + "<th class=theproject align=center>" + m_projectlabel + "</th>";
        // These cells must match the text columns htmlLineItem_TTN writes for the same spare and
        // grouping settings.
        if (m_blShowSpare1) {
            if (m_groupByField.equals(m_CLIENT)) {
                headerHtml = headerHtml + "<th class=thetext2 align=center>" + m_commlabel + "</th>";
            } else {
                headerHtml = headerHtml + "<th class=thetext2 align=center>" + m_clientlabel + "</th>";
            }
            headerHtml = headerHtml + "<th class=thetext2 align=center>" + m_tasklabel + "</th>";
            headerHtml = headerHtml + "<th class=thetext2 align=center>" + m_spare1label + "</th>";
        } else {
            if (m_groupByField.equals(m_CLIENT)) {
                headerHtml = headerHtml + "<th class=thetext align=center>" + m_commlabel + " / " + m_tasklabel + "</th>";
            } else {
                headerHtml = headerHtml + "<th class=thetext align=center>" + m_commlabel + "</th>";
                headerHtml = headerHtml + "<th class=thetext align=center>" + m_tasklabel + "</th>";
            }
        }

        if (m_blShowMeasure == true) {
            headerHtml = headerHtml + "<th class=measure align=center>" + Prefs.Read(this, "measurementlabel") + "</th>";
        }

        headerHtml = headerHtml + "<th class=thetime align=center>" + getString(R.string.start) + "</th>";
        headerHtml = headerHtml + "<th class=thetime align=center>" + getString(R.string.finish) + "</th>";

        if (m_blShowBreaks == true) {
            headerHtml = headerHtml + "<th class=thetime align=center>" + getString(R.string.breaks) + "</th>";
        }

        // overtime (inc)
        if (m_blShowOT == true) {
            String ot_inc = getString(R.string.inc_overtime);
            headerHtml = headerHtml + "<th class=thetime align=center>" + ot_inc + "</th>";
        }

        // The total header is fixed English text, unlike the other headers which come from
        // resources or labels.
        headerHtml = headerHtml + "<th class=totaltime align=center>Total</th>";
        headerHtml = headerHtml + "</thead>";

        Log.d("RPT", headerHtml);
        return headerHtml;
    }

    /**
     * Builds the report heading: the logo on the left, organisation lines from prefs, and on the
     * right the heading, subheading, user name, reference and report period. Six lines are counted
     * for page spacing.
     */
    String htmlLogo_TTN() {
        String htmlBody = "";
        // dynamically pick up logo from image file
        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        // The logo is looked up in a private app directory named by a string resource; a missing
        // file falls back to the bundled drawable.
        File directory = cw.getDir(getResources().getString(R.string.external_dir), Context.MODE_PRIVATE);
        File mypath = new File(directory, "logo.jpg");
        // now check file exists
        boolean fileExists = UtilityFunctions.checkFileExists(directory.toString(), "logo.jpg");

        int cellHeight = 105;
        String logo;

        if (fileExists) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // get the bitmap specs from the file
            BitmapFactory.decodeFile(mypath.toString(), options);
            int imageWidth = options.outWidth;
            int imageHeight = options.outHeight;
            double ratio = (double) imageHeight / (double) imageWidth;
            Log.d("PDF", "Ratio:" + ratio);
            Log.d("PDF", "Image Src:" + imageWidth + "," + imageHeight);
            double h = imageHeight;
            double w = imageWidth;
            // limit the logo height to the cell height
            if (imageHeight > cellHeight) {
                // Logos taller than the 105 px cell are scaled to fit by height: a 400x300 logo
                // has ratio 0.75, so it is drawn 105 high and 140 wide.
                h = cellHeight;
                w = h / ratio;
            }
            logo = String.format("<img align='top' src='file://%s' width=%fpx height=%fpx/>", mypath.toString(), w, h);
            Log.d("PDF", "Image output:" + w + "," + h);
        } else {
            logo = "<img src='file://" + "/android_res/drawable/logo.png'" + "' width=90px height=90px/>";
        }

        String orgName = Prefs.Read(this, "companydisplayname");
        String orgLine1 = Prefs.Read(this, "line1");
        String orgLine2 = Prefs.Read(this, "line2");
        String orgLine3 = Prefs.Read(this, "line3");
        String orgLine4 = Prefs.Read(this, "line4");
        String orgHeading = Prefs.Read(this, "heading");
        String orgSubTitle = Prefs.Read(this, "subheading");

        String textHeader = "";
        String startDate;
        String endDate;
        String strBy;

        startDate = m_weekStartDate;
        startDate = UtilityFunctions.formatDateForPDF(startDate, "d MMM");
        endDate = m_weekEndDate;
        endDate = UtilityFunctions.formatDateForPDF(endDate, "d MMM yyyy");

        // The year comparison relies on yyyy-MM-dd dates; when start and end years differ the
        // start date also shows its year.
        String dateyear = m_weekStartDate.substring(0, 4);
        String dateyeare = m_weekEndDate.substring(0, 4);

        if (!dateyear.equals(dateyeare)) {
            // different report years
            startDate = UtilityFunctions.formatDateForPDF(m_weekStartDate, "d MMM yyyy");
        }

        strBy = getString(R.string.for_the_period);
        textHeader = util.getReferenceOnPDF();
        String rptTimestamp = String.format("%s : %s to %s", strBy, startDate, endDate);
        Log.d("DATE", "m_weekStartDate=" + m_weekStartDate);
        Log.d("DATE", " m_weekEndDate=" + m_weekEndDate);
        // if same day show a single date
        String by = rptTimestamp;
        // A single-day report shows one date instead of a range.
        if (m_weekStartDate.equals(m_weekEndDate)) {
            by = String.format("%s : %s ", getString(R.string.date), endDate);
        }

        htmlBody = "<table border=0 cellpadding=3 cellspacing=0 width=100%>";
        // The logo cell spans the six rows of organisation and report lines.
        String addVersion = String.format("<tr><td rowspan=6 width=%dpx>%s</td></tr>", cellHeight, logo);
        htmlBody = htmlBody + addVersion;
        htmlBody = htmlBody + String.format("<tr><td align=left style='font-family:arial;font-size:0.8em;font-weight:bold'>%s</td><td></td><td align=right style='font-family:arial;font-size:1.25em;font-weight:bold'>%s</td></tr>", orgName, orgHeading);
        htmlBody = htmlBody + String.format("<tr><td align=left style='font-family:arial;font-size:0.8em'>%s</td><td></td><td align=right style='font-family:arial;font-size:1em'>%s</td></tr>", orgLine1, orgSubTitle);
        htmlBody = htmlBody + String.format("<tr><td align=left style='font-family:arial;font-size:0.8em'>%s</td><td></td><td align=right style='font-family:arial;font-size:1em'>%s</td></tr>", orgLine2, m_yourName);
        htmlBody = htmlBody + String.format("<tr><td align=left style='font-family:arial;font-size:0.8em'>%s</td><td></td><td align=right style='font-family:arial;font-size:1em'><b>%s</b></td></tr>", orgLine3, textHeader);
        htmlBody = htmlBody + String.format("<tr><td align=left style='font-family:arial;font-size:0.8em'>%s</td><td></td><td align=right style='font-family:arial;font-size:0.8em'>%s</td></tr>", orgLine4, by);
        htmlBody = htmlBody + "</table>";
        // The six heading rows are added to the line count before the detail rows are counted.
        m_lineNumber = m_lineNumber + 6;
        Log.d("PRINT", "LOGO:" + m_lineNumber);
        return htmlBody;
    }

    /**
     * Builds the signature block: names, employee and client signature images, and dates. Tapping
     * an image calls a page script that reaches WebAppInterface; the employee date is the render
     * time and the client date is today's date.
     */
    String htmlFooter_TTN() {
        Log.d("PRINT", "FOOTER:" + m_lineNumber);
        // The footer breaks 10 lines earlier than other rows, because the signature block needs
        // room on the same page.
        String div = checkPageBreak("footer");
        String htmlBody;

        StudentRepo studentRepo = new StudentRepo(this);
        Student mStudent = new Student();
        String strName = Prefs.Read(this, "sigtitle");
        String strDisclaimer = Prefs.Read(this, "disclaimer");
        Prefs.Read(this, "managernametitle");
        String strSignatureTitle = Prefs.Read(this, "managersigtitle");

        String APP_DIRECTORY = util.getPrivateDirectory(this);

        String sigImage = "";
        // The captured employee signature is used when signature.png exists in the private
        // directory; otherwise a placeholder image is shown.
        if (UtilityFunctions.checkFileExists(APP_DIRECTORY, "signature.png")) {
            sigImage = "'file://" + APP_DIRECTORY + "/signature.png'";
        } else {
            sigImage = "'file:///android_res/drawable/signature_detailed.png'";
        }

        // render and include current date-time stamp of page render
        SimpleDateFormat sdf;
        // The render time is formatted as "yyyy-MM-dd hh:mm a" and converted to a "dd MMM yyyy
        // hh:mma" form.
        sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm a");
        String formattedDate = UtilityFunctions.parseDate(sdf.format(new Date(System.currentTimeMillis())), sdf,
                new SimpleDateFormat("dd MMM yyyy hh:mma"));

        Date currentdate = new Date(System.currentTimeMillis());
        SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd");
        String strCurrentdate = ft.format(currentdate);

        strCurrentdate = UtilityFunctions.formatDateForPDF(strCurrentdate, "dd MMM yyyy");

        String clientSigImage;
        if (UtilityFunctions.checkFileExists(APP_DIRECTORY, "clientsignature.png")) {
            clientSigImage = "'file://" + APP_DIRECTORY + "/clientsignature.png'";
        } else {
            clientSigImage = "'file:///android_res/drawable/signatureblank.png'";
        }

        // The inline handlers name page script functions for the employee and client signatures;
        // WebAppInterface exposes the matching openSignature and openClientSignature methods.
        String sigBox = "<IMG onClick=\"javascript:openAndroidSignature('Sign 0')\" src=" + sigImage + " width=110px height=50px >";
        String clientSigBox = "<IMG onClick=\"javascript:openAndroidClientSignature('Sign 1')\" src=" + clientSigImage + " width=110px height=50px >";

        htmlBody = div + "<table class=signature cellpadding=4 cellspacing=0 width=100%>";

        String textSigLabel = getString(R.string.date);

        htmlBody = htmlBody + "<TR>";
        htmlBody = htmlBody + "<TD width=20%>Name:";
        htmlBody = htmlBody + "</TD>";
        htmlBody = htmlBody + "<TD width=25%>" + m_yourName;
        htmlBody = htmlBody + "</TD>";
        htmlBody = htmlBody + "<TD width=5%>";
        htmlBody = htmlBody + "</TD>";
        htmlBody = htmlBody + "<TD width=20%>" + m_clientlabel + ":";
        htmlBody = htmlBody + "</TD>";
        // currentmanager is written by the client spinner in AddPanel from the selected client's
        // manager.
        htmlBody = htmlBody + "<TD width=30%>" + Prefs.Read(this, "currentmanager");
        htmlBody = htmlBody + "</TD>";
        htmlBody = htmlBody + "</TR>";
        htmlBody = htmlBody + "<TR>";
        htmlBody = htmlBody + "<TD>" + strName;
        htmlBody = htmlBody + "</TD>";
        htmlBody = htmlBody + "<TD style='border-bottom: 1px dashed #ddd;'>" + sigBox;  // sig here
        htmlBody = htmlBody + "</TD>";
        htmlBody = htmlBody + "<TD>";
        htmlBody = htmlBody + "</TD>";
        htmlBody = htmlBody + "<TD>" + strSignatureTitle;
        htmlBody = htmlBody + "</TD>";
        htmlBody = htmlBody + "<TD style='border-bottom: 1px dashed #ddd;'>" + clientSigBox;
        htmlBody = htmlBody + "</TD>";
        htmlBody = htmlBody + "</TR>";
        htmlBody = htmlBody + "<TR>";
        htmlBody = htmlBody + "<TD>" + textSigLabel;
        htmlBody = htmlBody + "</TD>";
        htmlBody = htmlBody + "<TD>" + formattedDate;
        htmlBody = htmlBody + "</TD>";
        htmlBody = htmlBody + "<TD>";
        htmlBody = htmlBody + "</TD>";
        htmlBody = htmlBody + "<TD>" + textSigLabel;
        htmlBody = htmlBody + "</TD>";
        htmlBody = htmlBody + "<TD style='text-align: left; '>" + strCurrentdate;
        htmlBody = htmlBody + "</TD>";
        htmlBody = htmlBody + "</TR>";
        htmlBody = htmlBody + "</TABLE>";

        return htmlBody;
    }

    /**
     * Rebuilds the whole page. The counters are reset first because the logo, table and footer
     * builders all add to them, in that order, and checkPageBreak decides spacing from the running
     * count.
     */
    private void loadWebviewFromHtml() {
        m_lineNumber = 0;
        m_pageCount = 1;
        String logo = htmlLogo_TTN();
        String strTable = "";

        // Report type 0 builds the detailed table, type 1 the single-shift-per-day summary; any
        // other value leaves an empty table.
        switch (m_DefaultReport) {
            case 0:
                strTable = generateTimesheet_TTN();
                break;
            case 1:
                strTable = htmlUserSummary_V2();
                break;

        }

        String htmlBody = "";
        htmlBody = htmlBody + logo + strTable;

        // The signature footer is left out when the hidesignaturesection pref is on.
        boolean blHideSignatureSection = Prefs.ReadBoolean(context, "hidesignaturesection", false);
        Log.d("REPORT", "blHideSignatureSection=" + blHideSignatureSection);
        if (!blHideSignatureSection) {
            htmlBody = htmlBody + htmlFooter_TTN();
        }
        String template = readTemplate(); // read template
        // The template must contain the <DATATABLE> placeholder; without it the built html is
        // dropped.
        template = template.replace("<DATATABLE>", htmlBody);
        wv1.getSettings().setJavaScriptEnabled(true);
        wv1.loadDataWithBaseURL("", template, "text/html", "UTF-8", "");
    }

    // custom group header
    private String getGroupHeader(int colSpan, String pLabel, String strValue) {
        // Builds a bold one-cell group title row, spanning 10 columns less one each for hidden
        // breaks and hidden overtime, and counts one line.
        String strTable = "";
        if (m_blShowBreaks == false) {
            colSpan = colSpan - 1;
        }

        if (m_blShowOT == false) {
            colSpan = colSpan - 1;
        }

        String prLabel;
        // Labels longer than 2 characters get ": " appended: "Job" gives "Job: ", while an empty
        // label stays empty.
        if (pLabel.length() > 2) {
            prLabel = pLabel + ": ";
        } else {
            prLabel = pLabel;
        }

        strTable = String.format("<tr align=left class=h1><td colspan=%d style='border-width:0px;font-size:0.8em'><b>%s %s</b></td></tr>", colSpan, prLabel, escapeHtml(strValue));
        m_lineNumber = m_lineNumber + 1;
        return strTable;
    }

    /**
     * Writes the blank client signature drawable over clientsignature.png in the private directory
     * as a PNG, so the footer shows an unsigned client box. Write errors are only printed.
     */
    private void resetSignatureImages() {
        // re load the original blank client signature into the private directory
        String directory = util.getPrivateDirectory(context);
        Bitmap bitmap;

        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.signatureblank);
        String destination = directory;
        String fileName;
        FileOutputStream out = null;
        fileName = "clientsignature.png";
        File file = new File(destination, fileName);
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Logs free heap after a garbage collection request, and the screen size.
     */
    private void getFreeMemory() {
        Runtime.getRuntime().gc();
        Log.d("PDF", "MEM AVAILABLE:" + (Runtime.getRuntime().maxMemory() - (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory())));
        //get size of mobile phone screen
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        Log.d("PDF", "SCREEN SIZE:" + size.x + "," + size.y);

    }

    /**
     * Lowers the stored pdf_scale by 25 with a floor of 100, rebuilds the page and saves the
     * images again. From 150 the scale becomes 125; from 110 it would be 85 and is raised to 100.
     */
    private void reducePDFScale() {
        String strPDFOldScale;
        int iPDFNewScale;
        strPDFOldScale = Prefs.Read(this, "pdf_scale");
        iPDFNewScale = Integer.parseInt(strPDFOldScale) - 25;
        if (iPDFNewScale < 100) {
            iPDFNewScale = 100;
        }
        Prefs.Write(this, "pdf_scale", String.valueOf(iPDFNewScale));
        Log.d(TAG, "Scale set to:" + iPDFNewScale);
        Toast.makeText(this, "Please wait..Checking best PDF quality on this device", Toast.LENGTH_LONG).show();
        refreshWebview();
        saveWebviewToBitmap(false);
    }

    // render the webview into page sized images
    private int saveWebviewToBitmap(boolean blSMS) {
        // Draws the full WebView into one bitmap, cuts it into page-height slices saved as JPEG
        // files, and for PDF or PRINT requests joins them through convertImageToPDF_PDFBox.
        // Returns the number of pages written.
        String SRC_PATH = util.getPublicDirectory(context);

        // set the size of webview to content size so the content is drawn
        wv1.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Measuring with UNSPECIFIED and laying out at the measured size makes the view as large
        // as its content, so draw() covers the whole report.
        wv1.layout(0, 0, wv1.getMeasuredWidth(), wv1.getMeasuredHeight());

        // get the width and height
        double cw = wv1.getMeasuredWidth();
        double ch = wv1.getMeasuredHeight();
        double currentratio = cw / ch;

        Log.d("BMPTASK", "Webview Size : {" + cw + "," + ch + "}");
        Log.d("BMPTASK", "ratio : {" + currentratio + "}");

        int SRC_WIDTH = (int) cw;
        Log.d("BMPTASK", "setDrawingCacheEnabled");
        // The drawing cache is built before the bitmap capture below.
        wv1.setDrawingCacheEnabled(true);
        Log.d("BMPTASK", "buildDrawingCache PRE");
        wv1.buildDrawingCache();
        Log.d("BMPTASK", "buildDrawingCache DONE");

        int bitmapWidth;
        // Pages wider than 0.725 of their height are captured at 0.66 of the height: a 1000x1200
        // view (ratio 0.833) gives a bitmap width of 792; narrower views keep their full width.
        if (currentratio > 0.725) {
            bitmapWidth = (int) (wv1.getMeasuredHeight() * 0.66);
            Log.d("BMPTASK", "bitmapWidth : {" + bitmapWidth + "}");
        } else {
            bitmapWidth = SRC_WIDTH;
        }

        int pageHeight;
        // Page height is the view width times a fixed factor for Letter or, for any other page
        // size, the second factor. A width of 1000 gives 1294 for Letter and 1414 otherwise.
        if (Prefs.Read(this, "pagesize").equals("Letter")) {
            pageHeight = (int) (SRC_WIDTH * 1.2941169738769531);
        } else {
            pageHeight = (int) (SRC_WIDTH * 1.414285659790039);
        }

        Log.d(TAG, "pageHeight   = " + pageHeight);

        try {
            int bitmapHeight = (int) ch;

            Log.d(TAG, "Create Canvas = " + bitmapWidth + "," + bitmapHeight);
            // ARGB_8888 uses 4 bytes per pixel, so a 1000x3000 capture needs 12,000,000 bytes.
            Bitmap bmp = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            Log.d("BMPTASK", "full bitmapWidth  = " + bmp.getWidth());
            Log.d("BMPTASK", "full bitmapHeight = " + bmp.getHeight());

            Canvas canvas1 = new Canvas(bmp);
            Paint paint;
            paint = new Paint();
            bitmapHeight = bmp.getHeight();

            canvas1.drawBitmap(bmp, 0, bitmapHeight, paint);

            // draw the webview onto the canvas
            wv1.draw(canvas1);

            // number of pages from content size and page size
            if (bitmapHeight > pageHeight) {
                // The page count is the content height over the page height, rounded up by
                // roundUp: 3000 / 1414 = 2.12 gives 3 pages.
                double npages = (double) bitmapHeight / pageHeight;
                double nroundedpages = roundUp(npages);
                Math.ceil(npages);
                m_pageCount = (int) nroundedpages;
            } else {
                m_pageCount = 1;
            }
            Log.d("BMPTASK", "m_pageCount  = " + m_pageCount);

            if (bmp != null) {
                try {
                    int startY = 0;
                    // Slices run top to bottom; page i is written as timesheet_<label>_<i>.jpg,
                    // the name convertImageToPDF_PDFBox reads back.
                    for (int i = 1; i <= m_pageCount; i++) {
                        String cleanfile = getCleanedFileName(m_imageFormat, String.valueOf(i));
                        File fImageFile = new File(SRC_PATH, cleanfile);

                        // The last slice takes the rest of the content, less 1 pixel: 3000 - 2 x
                        // 1414 - 1 = 171 for the third page.
                        if (i == m_pageCount) {
                            // the last or only page
                            pageHeight = (bitmapHeight - (i - 1) * pageHeight) - 1;
                        }

                        // Each slice is 1 pixel narrower than the full bitmap.
                        Bitmap p = Bitmap.createBitmap(bmp, 0, startY, bmp.getWidth() - 1, pageHeight);

                        int fileSize = sizeOfBitmap(p);
                        Log.d("BMPTASK", "fileSize = " + fileSize);
                        // A slice whose size reports 0 is not saved and the page count is lowered
                        // by one.
                        if (fileSize > 0) {
                            saveBitmap(p, fImageFile);
                        } else {
                            m_pageCount--;
                        }
                        // The next slice starts where this one ended: page 2 starts at 1 x 1414.
                        startY = i * pageHeight; // set the top of the next slice
                        p.recycle();
                        Log.d("BMPTASK", "=============");
                    }
                    bmp.recycle();
                } catch (Exception e) {
                    Log.d("PDF2", "save webviewtobitmap : " + e.getMessage().toString());
                    e.printStackTrace();
                } finally {
                    // The PDF step runs even when slicing failed part way; image emails keep only
                    // the JPEG pages.
                    if (action.equals("PDF")) {
                        convertImageToPDF_PDFBox();
                    }
                    if (action.equals("PRINT")) {
                        convertImageToPDF_PDFBox();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.gc();
            Log.d(TAG, "ERROR: save webviewtobitmap : " + e.getMessage().toString());
        }
        Log.d(TAG, "FINISHED:Save WebviewToBitmap");

        // The returned count equals m_pageCount, which convertImageToPDF_PDFBox also reads.
        return m_pageCount;
    }

    /**
     * Rounds a positive value up to the next whole number: 2.3 gives 3.0, 2.0 stays 2.0.
     */
    private double roundUp(double d) {
        int l_value1;
        int l_value2;
        double returned = d;

        l_value1 = (int) d;

        if (d > l_value1) {

            l_value2 = l_value1 + 1;

            returned = (double) l_value2;

        }

        return returned;

    }


    /**
     * Memory size of the bitmap by API level: row bytes times height before API 12, getByteCount
     * before KitKat, and the allocation size from KitKat on.
     */
    public static int sizeOfBitmap(Bitmap data) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
            return data.getRowBytes() * data.getHeight();
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return data.getByteCount();
        } else {
            return data.getAllocationByteCount();
        }
    }

    // return total expense amount
    private double calcExpenses() {
        // Sum of receipt amounts for the current filters when receipts are shown, otherwise 0. Any
        // error also gives 0.
        double CalcAmount = 0;
        try {
            boolean show_receipt;
            show_receipt = Prefs.ReadBoolean(this, "showreceipt", false);
            if (show_receipt) {
                // add on expenses
                ReceiptRepo receiptRepo5 = new ReceiptRepo(this);
                double sumExpense2 = receiptRepo5.sumExpensesForDateRange(m_weekStartDate, m_weekEndDate,
                        m_clientId, m_projectId, "amount", true);
                Log.d("PDF", "CALCEXPENSE:" + sumExpense2);
                CalcAmount = sumExpense2;
            }
        } catch (Exception e) {
        }
        return CalcAmount;
    }

    // amount including expenses
    private double calcTotalAmount() {
        // Time-entry amount for the current filters plus the receipt sum when receipts are shown;
        // any error returns 0. For an amount of 100 and expenses of 20 the result is 120.
        try {
            // get total amount.
            TimeEntryRepo timeEntryRepo = new TimeEntryRepo(this);
            double CalcAmount = timeEntryRepo.CalcAmount(m_clientId, m_projectId,
                    m_sortday, m_weekStartDate, m_weekEndDate);
            Log.d("PDF", "CALCTOTALMOUNT:" + CalcAmount);
            double CalcExpenses;
            boolean show_receipt;
            show_receipt = Prefs.ReadBoolean(this, "showreceipt", false);
            if (show_receipt) {
                // add on expenses
                ReceiptRepo receiptRepo5 = new ReceiptRepo(this);
                CalcExpenses = receiptRepo5.sumExpensesForDateRange(m_weekStartDate, m_weekEndDate, m_clientId, m_projectId, "amount", true);
                Log.d("PDF", "CALCEXPENSE:" + CalcExpenses);
            } else {
                CalcExpenses = 0;
            }

            double total = CalcAmount + CalcExpenses;
            Log.d("PDF", "TOTAL AMOUNT=" + total);
            return total;
        } catch (Exception e) {
            return 0;
        }
    }

    // load font
    private void LoadFontTask() {
        // PDFBox resources are initialised on a background thread; createExpensePDF runs in
        // onPostExecute on the UI thread, after the init has finished.
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                loadFont();

                return null;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // The expense PDF can only be built once the resources exist, which is why it
                // waits for this callback.
                createExpensePDF();
            }

            private void loadFont() {
                Log.d("PDF", "INIT PDFBOX RESOURCES");
                PDFBoxResourceLoader.init(getApplicationContext());
            }
        }.execute();
    }

    /**
     * Opens the date picker seeded with the current start or end date, and records which field it
     * is for in m_DateField so the listener writes the right value.
     */
    public void btnPickStartDate(String inField) {
        final Calendar c = Calendar.getInstance();
        int mYear = c.get(Calendar.YEAR);
        int mMonth = c.get(Calendar.MONTH);
        int mDay = c.get(Calendar.DAY_OF_MONTH);
        Log.d("BUTTON", "DATE PRESSED");
        // the numeric code for theme values/styles.xml="datepickerCustom"
        int numericTheme = 0;
        // Theme 0 lets the dialog use the default theme before Lollipop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            numericTheme = R.style.datepickerCustom;
        }
        m_DateField = inField;
        int mMonth1 = 0;
        int mYear1 = 0;
        int mDay1 = 0;
        try {
            String[] items1;
            if (inField.equals("startdate")) {
                items1 = m_weekStartDate.split("-");
            } else {
                items1 = m_weekEndDate.split("-");
            }
            // A stored yyyy-MM-dd value is split into year, month and day; a value that does not
            // split into three numbers falls back to today's date.
            String y = items1[0];
            String m = items1[1];
            String d = items1[2];
            mYear1 = Integer.parseInt(y);
            mMonth1 = Integer.parseInt(m);
            mDay1 = Integer.parseInt(d);
            // The picker counts months from 0, so month "03" becomes index 2.
            mMonth1 = mMonth1 - 1;
        } catch (Exception ex) {
            mYear1 = mYear;
            mMonth1 = mMonth;
            mDay1 = mDay;
        }
        MyDataPicker dpd = new MyDataPicker(this, numericTheme, myDateSetListener, mYear1, mMonth1, mDay1, inField);
        dpd.show();

    }

    /**
     * Date picker dialog that also keeps the latest date the user scrolled to in its own fields,
     * updated before the base dialog handles each change.
     */
    class MyDataPicker extends DatePickerDialog {
        int year;
        int monthOfYear;
        int dayOfMonth;
        String field;
        Date d1;
        final Calendar c;

        public MyDataPicker(Context context, int numericTheme, DatePickerDialog.OnDateSetListener OnDateSetListener, int mYear1, int mMonth, int mDay, String inField) {
            super(context, numericTheme, OnDateSetListener, mYear1, mMonth, mDay);
            this.year = mYear1;
            this.monthOfYear = mMonth;
            this.dayOfMonth = mDay;
            this.field = inField;
            d1 = new Date(mYear1, mMonth, mDay);
            c = Calendar.getInstance();
        }

        @Override
        public void onDateChanged(DatePicker view, int newYear, int newMonth, int newDay) {
            this.year = newYear;
            this.monthOfYear = newMonth;
            this.dayOfMonth = newDay;
            super.onDateChanged(view, newYear, newMonth, newDay);
        }
    }


    // worker class to print or email once the files are ready
    private class AsyncTaskRunner extends AsyncTask<String, String, String> {
        /**
         * Shows a progress dialog, waits the number of seconds given as the first parameter
         * (distributeTask passes "1"), then prints or emails according to action on the UI thread.
         */
        private String resp;
        ProgressDialog progressDialog;

        @Override
        protected String doInBackground(String... params) {

            publishProgress("Generating..."); // Calls onProgressUpdate()
            try {
                // A non-numeric parameter throws here and is caught below; the wait is then
                // skipped and the message becomes the result.
                Thread.sleep(Integer.parseInt(params[0]) * 1000);
                Integer.parseInt(params[1]);

                resp = "Slept for " + params[0] + " seconds";
            } catch (InterruptedException e) {
                e.printStackTrace();
                resp = e.getMessage();
            } catch (Exception e) {
                e.printStackTrace();
                resp = e.getMessage();
            }
            return resp;
        }


        @Override
        protected void onPostExecute(String result) {
            // The progress dialog shown in onPreExecute is closed before acting.
            progressDialog.dismiss();

            // PRINT prints the joined PDF on KitKat and later; PDF and IMG both go to sendEmail,
            // which picks the attachment type from action.
            if (action.equals("PRINT")) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    String strOutputFileName = getCleanedFileName("pdf", "1");  // returns the pdf filename
                    // inc reference
                    util.incrementRefValue();
                    printFile(strOutputFileName);
                } else {
                    Toast.makeText(context, "Printing requires KitKat (API 19) or greater", Toast.LENGTH_LONG).show();
                }
            }

            if (action.equals("PDF")) {
                sendEmail(action);
            }

            if (action.equals("IMG")) {
                sendEmail(action);
            }

        }


        @Override
        protected void onPreExecute() {
            // The progress dialog is modal and not cancellable by the user.
            String strTextMessage = getString(R.string.Progress_dialog);
            progressDialog = ProgressDialog.show(TimesheetPDF.this,
                    "", strTextMessage, false);
        }


        @Override
        protected void onProgressUpdate(String... text) {


        }
    }

    /**
     * Methods callable from page script through the Android name; each signature method opens
     * CaptureSignature with a request code that makes onActivityResult reload the page.
     */
    public class WebAppInterface {
        Context mContext;

        WebAppInterface(Context mContext) {
            this.mContext = mContext;
            Log.d("JAVA", "JAVA INIT");
        }

        @JavascriptInterface
        public void showToast(String toast) {
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public void openSignature(String sign) {
            Intent cp = new Intent(TimesheetPDF.this, CaptureSignature.class);
            cp.putExtra("signed by", "you");
            cp.putExtra("clientId", 0);
            startActivityForResult(cp, SIGNATURE_ACTIVITY);
        }

        @JavascriptInterface
        public void openClientSignature(String sign) {
            Intent cp = new Intent(TimesheetPDF.this, CaptureSignature.class);
            cp.putExtra("signed by", "client");
            cp.putExtra("clientId", Integer.valueOf(m_clientId));
            startActivityForResult(cp, SIGNATURE_ACTIVITY);
        }

        @JavascriptInterface
        public void openEmployeeSignature(String sign, int userId, int clientId, String name) {
            Intent cp = new Intent(TimesheetPDF.this, CaptureSignature.class);
            cp.putExtra("signed by", name);
            cp.putExtra("clientId", clientId);
            cp.putExtra("userId", userId);
            startActivityForResult(cp, SIGNATURE_ACTIVITY);
        }
    }

    /**
     * Only logs page start and finish; returning false from shouldOverrideUrlLoading lets the
     * WebView load the link itself.
     */
    private class PDFWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d(TAG, "onPageStarted scale:" + m_webview_scale);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d(TAG, "onPageFinished scale =" + m_webview_scale);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return false;
        }
    }

    /**
     * Waits the seconds given as the second parameter so a zoom change can settle, then runs
     * saveWebviewToBitmap on the UI thread and posts a message that starts distributeTask.
     */
    private class ASyncSaveBitmapTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            Log.d("BMPTASK", "onPreExecute");
        }

        @Override
        protected String doInBackground(String... params) {
            String id = params[1];
            try {
                Log.d("BMPTASK", "SLEEP");
                // Sleep errors, including a non-numeric delay, are ignored and the task goes on.
                Thread.sleep(Integer.parseInt(id) * 1000);
            } catch (Exception e) {
            }

            // The capture touches the WebView, so it is posted to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    saveWebviewToBitmap(false);
                }
            });

            return (id);
        }


        @Override
        protected void onPostExecute(String result) {
            Log.d("BMPTASK", "POST EXECUTE wiht id:" + result);
            // The result is the delay parameter; only the value "SMS" sends message 1, every other
            // value sends message 0, which starts distributeTask.
            if (result.equals("SMS")) {
                myHandler.sendEmptyMessage(1);
            } else {
                myHandler.sendEmptyMessage(0);  // sends the email
            }
        }

    }

    @Override
    public void postAsyncCreateExpenseResult(String fileName) {
        Log.d("BMPTASK", "postAsyncCreateExpenseResult = " + fileName);
        // Prints the file the task has just made, beside the temp expense files, only when the
        // request came from a print action. A failed task gives no file name.
        if (action.equals("PRINT") && fileName != null) {
            printFileV2(new File(FileManager.getInstance().createTempExpenseFile(context, "pdf", false).getParent(), fileName));
        }
    }

    /**
     * Uploads a diagnostics event with source "REPORT", the given text and the stored user name as
     * the device field; the result comes back through postDiagnosticsUploadResult.
     */
    private void submitDiagnotics(String actionReq) {
        Log.d("DIAG", "submitDiagnotics:" + actionReq);
        String dev = Prefs.Read(context, "yourname");
        dev = "TTN:" + dev;
        String eventSource = "REPORT";
        String eventValue = actionReq;

        DiagnosticsUpload diagnosticsUpload = new DiagnosticsUpload(context);
        diagnosticsUpload.delegate = this;     // interface
        diagnosticsUpload.execute(dev, eventSource, eventValue);

    }

    @Override
    public void postDiagnosticsUploadResult(Boolean result) {
        Log.d("NET", "postDiagnosticsResult = " + result);
        if (result == true) {
            Log.d(TAG, "DIAG RESULT\n" + result);
        } else {
            Log.d(TAG, "RESULT\n" + result);
        }
    }

    // user summary, also used as the single shift per day report
    private String htmlUserSummary_V2() {
        // Builds the per-user summary table, also used as the single-shift-per-day report (type
        // 1). Optional columns depend on the report type, row counts and prefs; each user row is
        // followed by a totals row in the same column layout.
        String paidBreakOption = Prefs.Read(this, "paidbreakoption");

        TimeEntryRepo timeEntryRepo = new TimeEntryRepo(this);
        arrUserSummary = timeEntryRepo.UserSummary(hh_label, mm_label, m_clientId, m_projectId,
                m_userId, m_weekStartDate, m_weekEndDate, m_DefaultReport);

        // No data gives a short highlighted notice instead of a table.
        if (arrUserSummary == null) {
            return "<BR><BR><mark>NO MATCHING RECORDS</mark>";
        }

        // Row 0 carries the numbers of distinct clients, projects and keys in columns 21 to 23.
        int clientCount = Integer.parseInt(arrUserSummary[0][21]);
        int projectCount = Integer.parseInt(arrUserSummary[0][22]);
        int keyCount = Integer.parseInt(arrUserSummary[0][23]);

        // optional columns for the single shift per day report
        boolean showClientColumn;
        boolean showProjectColumn;
        boolean showKeyColumn;
        boolean showSignatureColumn;
        // In the type 1 report the client, project and key columns appear only when more than one
        // distinct value exists; the signature column always appears. Type 0 shows none of them.
        if (m_DefaultReport == 1) {
            showClientColumn = clientCount > 1;
            showProjectColumn = projectCount > 1;
            showKeyColumn = keyCount > 1;
            showSignatureColumn = true;
        } else {
            showProjectColumn = false;
            showKeyColumn = false;
            showClientColumn = false;
            showSignatureColumn = false;
        }
        // Comments show only in the type 1 report and only when the codeactive pref is not 1; the
        // pref must be numeric.
        boolean showComments = Integer.valueOf(Prefs.Read(this, "codeactive")).intValue() != 1 && m_DefaultReport != 0;
        boolean use12HourFormat = Prefs.Read(this, "pdftimeformat").equals("12");
        boolean show_amount = Prefs.ReadBoolean(context, "showamount", false);
        boolean show_receipts = Prefs.ReadBoolean(this, "showreceipt", false);
        String div = checkPageBreak("summary");

        String txtNormalTime = getString(R.string.normal_hours);
        String txtOvertime = getString(R.string.total_overtime);
        String txtTotalTime = getString(R.string.total_actual_hours);
        if (m_DefaultReport == 0) {
            txtTotalTime = getString(R.string.total_hours);
        }
        String measureLabel = Prefs.Read(this, "measurementlabel");
        String txtSickLeave = getString(R.string.sick_leave);
        String txtAnnual = getString(R.string.annual_leave);
        String txtOther = getString(R.string.other_leave);
        String txtPerDiem = Prefs.Read(this, "perdiemlabel");
        String txtExpenseAmountHeader = m_ExpenseLabel;
        String txtTotalAmount = getString(R.string.total_amount);
        String sym = Prefs.Read(this, "symbol");
        String units = Prefs.Read(this, "units");
        String cellStyle = "style='vertical-align:top;padding-left:2px;font-size:0.80em;'";

        // A type 1 report for a single client starts with getClientInfo for that client; otherwise
        // the table is preceded by the page break check.
        String htmlBody = (m_DefaultReport == 1 && clientCount == 1 ? getClientInfo(arrUserSummary[0][24]) : div)
                + "<table class=usersummary>";
        htmlBody = htmlBody + "<tr>";
        if (showKeyColumn) {
            // %% produces a literal percent sign in the width attribute.
            htmlBody = htmlBody + String.format("<th width=5%%>%s</th>", "");
        }
        if (m_DefaultReport == 1) {
            htmlBody = htmlBody + String.format("<th width=10%%>%s</th>", getString(R.string.name));
        } else {
            htmlBody = htmlBody + String.format("<th width=110px>%s</th>", getString(R.string.name));
        }
        if (showClientColumn) {
            if (m_DefaultReport == 1) {
                htmlBody = htmlBody + String.format("<th width=15%%>%s</th>", m_clientlabel);
            } else {
                htmlBody = htmlBody + String.format("<th width=110px>%s</th>", m_clientlabel);
            }
        }
        if (showProjectColumn) {
            if (m_DefaultReport == 1) {
                htmlBody = htmlBody + String.format("<th width=15%%>%s</th>", m_projectlabel);
            } else {
                htmlBody = htmlBody + String.format("<th width=110px>%s</th>", m_projectlabel);
            }
        }
        if (m_DefaultReport == 1) {
            htmlBody = htmlBody + String.format("<th width=50px>%s</th>", getString(R.string.start));
            htmlBody = htmlBody + String.format("<th width=50px>%s</th>", getString(R.string.finish));
            if (m_blShowBreaks) {
                // With paidbreakoption "1" breaks are split into paid and unpaid columns;
                // otherwise one column shows their sum.
                if (paidBreakOption.equals("1")) {
                    htmlBody = htmlBody + String.format("<th width=50px>%s<BR><sup>%s</sup></th>", "Paid", getString(R.string.breaks));
                    htmlBody = htmlBody + String.format("<th width=50px>%s<BR><sup>%s</sup></th>", "Unpaid", getString(R.string.breaks));
                } else {
                    htmlBody = htmlBody + String.format("<th width=50px>%s</th>", getString(R.string.breaks));
                }
            }
        }
        if (m_DefaultReport == 0 && m_blShowOT) {
            htmlBody = htmlBody + String.format("<th width=60px>%s</th>", txtNormalTime);
            htmlBody = htmlBody + String.format("<th width=60px>%s</th>", txtOvertime);
        }
        htmlBody = htmlBody + String.format("<th width=60px>%s</th>", txtTotalTime);
        if (m_blShowLeave) {
            htmlBody = htmlBody + String.format("<th width=50px>%s</th>", txtSickLeave);
            htmlBody = htmlBody + String.format("<th width=50px>%s</th>", txtAnnual);
            htmlBody = htmlBody + String.format("<th width=50px>%s</th>", txtOther);
            htmlBody = htmlBody + String.format("<th width=50px>%s</th>", txtPerDiem);
        }
        if (m_blShowMeasure) {
            htmlBody = htmlBody + String.format("<th width=40px>%s</th>", measureLabel);
            if (show_amount) {
                htmlBody = htmlBody + String.format("<th width=40px>%s <small>(%s)<small></th>", measureLabel, sym);
            }
        }
        if (show_amount) {
            if (show_receipts) {
                htmlBody = htmlBody + String.format("<th width=50px>%s</th>", txtExpenseAmountHeader);
            }
            htmlBody = htmlBody + String.format("<th width=50px>%s</th>", txtTotalAmount);
        }
        if (showComments) {
            htmlBody = htmlBody + String.format("<th width=170px>%s</th>", m_commlabel);
        }
        if (showSignatureColumn) {
            htmlBody = htmlBody + String.format("<th width=33px>%s</th>", " ");
        }
        htmlBody = htmlBody + "</tr>";

        double totalNormal = 0;
        double totalOvertime = 0;
        double totalHours = 0;
        double totalMeasure = 0;
        double totalMeasureAmount = 0;
        double totalAmount = 0;
        int prevUserId = 0;

        // Each summary row supplies hours, leave counts, amounts, breaks, times, comment and ids
        // by fixed column index; the user id in column 18 and the client id in column 24 feed the
        // signature cell.
        for (int r = 0; r < arrUserSummary.length; r++) {
            String userName = arrUserSummary[r][0];
            String userSubText = escapeHtml(arrUserSummary[r][1]);
            String keyText = escapeHtml(arrUserSummary[r][2]);
            double normalHours = Double.parseDouble(arrUserSummary[r][3]);
            double timeHalf = Double.parseDouble(arrUserSummary[r][4]);
            double doubleTime = Double.parseDouble(arrUserSummary[r][5]);
            double hours = Double.parseDouble(arrUserSummary[r][6]);
            double overtime = timeHalf + doubleTime;
            double measure = Double.parseDouble(arrUserSummary[r][7]);
            double measureAmount = Double.parseDouble(arrUserSummary[r][26]);
            int uSickLeave = Integer.parseInt(arrUserSummary[r][8]);
            int uAnnualLeave = Integer.parseInt(arrUserSummary[r][9]);
            int uOtherLeave = Integer.parseInt(arrUserSummary[r][10]);
            int uLAFH = Integer.parseInt(arrUserSummary[r][11]);
            double amount = Double.parseDouble(arrUserSummary[r][12]);
            double paidBreak = Double.parseDouble(arrUserSummary[r][13]);
            double unpaidBreak = Double.parseDouble(arrUserSummary[r][14]);
            double totalBreak = paidBreak + unpaidBreak;
            String strStartTime = arrUserSummary[r][15];
            String strFinishTime = arrUserSummary[r][16];
            String commentText = escapeHtml(arrUserSummary[r][17]);
            int userId = Integer.parseInt(arrUserSummary[r][18]);
            String clientText = escapeHtml(arrUserSummary[r][19]);
            String projectText = escapeHtml(arrUserSummary[r][20]);

            String startTime = UtilityFunctions.formatTimeAMPM(strStartTime, use12HourFormat);
            String finishTime = UtilityFunctions.formatTimeAMPM(strFinishTime, use12HourFormat);
            // Breaks are stored in hours and shown in minutes: 0.5 gives "30" followed by the
            // minute label.
            String paidBreakText = String.format("%.0f%s", paidBreak * 60.0, mm_label_display);
            String unpaidBreakText = String.format("%.0f%s", unpaidBreak * 60.0, mm_label_display);
            String breakText = String.format("%.0f%s", totalBreak * 60.0, mm_label_display);
            String normalText = UtilityFunctions.GetReadableTime(normalHours, false, hh_label_display, mm_label_display);
            String overtimeText = UtilityFunctions.GetReadableTime(overtime, false, hh_label_display, mm_label_display);
            String hoursText = UtilityFunctions.GetReadableTime(hours, false, hh_label_display, mm_label_display);

            String td = "<tr>";
            if (showKeyColumn) {
                td = td + String.format("<td %s>%s</th>", cellStyle, keyText);
            }
            if (m_DefaultReport == 1) {
                td = td + String.format("<td align=left %s>%s<BR><small>%s</small></td>", cellStyle, escapeHtml(userName), userSubText);
            } else {
                td = td + String.format("<td align=left %s>%s</td>", cellStyle, escapeHtml(userName));
            }
            if (showClientColumn) {
                td = td + String.format("<td %s>%s</td>", cellStyle, clientText);
            }
            if (showProjectColumn) {
                td = td + String.format("<td %s>%s</td>", cellStyle, projectText);
            }
            if (m_DefaultReport == 1) {
                td = td + String.format("<td align=center %s>%s</td>", cellStyle, startTime);
                td = td + String.format("<td align=center %s>%s</td>", cellStyle, finishTime);
                if (m_blShowBreaks) {
                    if (paidBreakOption.equals("1")) {
                        td = td + String.format("<td align=center %s>%s</td>", cellStyle, paidBreakText);
                        td = td + String.format("<td align=center %s>%s</td>", cellStyle, unpaidBreakText);
                    } else {
                        td = td + String.format("<td align=center %s>%s</td>", cellStyle, breakText);
                    }
                }
            }
            if (m_DefaultReport == 0 && m_blShowOT) {
                td = td + String.format("<td %s align=center>%s</td>", cellStyle, normalText);
                td = td + String.format("<td %s align=center>%s</td>", cellStyle, overtimeText);
            }
            td = td + String.format("<td %s align=center>%s</td>", cellStyle, hoursText);
            if (m_blShowLeave) {
                td = td + String.format("<td %s align=center>%d</td>", cellStyle, uSickLeave);
                td = td + String.format("<td %s align=center>%d</td>", cellStyle, uAnnualLeave);
                td = td + String.format("<td %s align=center>%d</td>", cellStyle, uOtherLeave);
                td = td + String.format("<td %s align=center>%d</td>", cellStyle, uLAFH);
            }
            if (m_blShowMeasure) {
                td = td + String.format("<td %s align=center>%.2f</td>", cellStyle, measure);
                if (show_amount) {
                    td = td + String.format("<td %s align=right>%s%.2f</td>", cellStyle, sym, measureAmount);
                }
            } else {
                // With the measure column hidden, the measure amount is zeroed so it enters
                // neither the row amount nor the totals.
                measureAmount = 0;
            }
            if (show_amount) {
                if (show_receipts) {
                    td = td + String.format("<td align=center>%s</td>", " ");
                }
                td = td + String.format("<td style='text-align:right;padding-right:2px;vertical-align:top'>%s%.2f</td>", sym, amount + measureAmount);
            }
            if (showComments) {
                td = td + String.format("<td align=left style='padding-left:2px;font-size:0.80em;vertical-align:top'>%s</td>", commentText);
            }
            if (showSignatureColumn) {
                // signature only on the first row of each user
                String employeeSignature;
                // The signature image appears only on the first of consecutive rows for the same
                // user, so rows must arrive grouped by user.
                if (prevUserId != userId) {
                    int clientId = Integer.parseInt(arrUserSummary[r][24]);
                    employeeSignature = getEmployeeSignature(m_weekStartDate, userId, clientId, userName);
                } else {
                    employeeSignature = " ";
                }
                td = td + String.format("<td align=center>%s</td>", employeeSignature);
            }
            htmlBody = htmlBody + td + "</tr>";

            // Running totals for the totals row; totalAmount excludes measure amounts, which are
            // kept separately.
            totalAmount = totalAmount + amount;
            totalHours = totalHours + hours;
            totalNormal = totalNormal + normalHours;
            totalOvertime = totalOvertime + overtime;
            totalMeasure = totalMeasure + measure;
            totalMeasureAmount = totalMeasureAmount + measureAmount;
            prevUserId = userId;
        }

        String strNormal = UtilityFunctions.GetReadableTime(totalNormal, false, hh_label_display, mm_label_display);
        String strOvertime = UtilityFunctions.GetReadableTime(totalOvertime, false, hh_label_display, mm_label_display);
        String strTotal = UtilityFunctions.GetReadableTime(totalHours, false, hh_label_display, mm_label_display);

        // totals row
        htmlBody = htmlBody + "<tr>";
        // The totals row mirrors the header's optional columns so each total lines up under its
        // heading.
        if (showKeyColumn) {
            htmlBody = htmlBody + String.format("<th></th>", "");
        }
        htmlBody = htmlBody + String.format("<th></th>");
        if (showClientColumn) {
            htmlBody = htmlBody + String.format("<th>%s</th>", " ");
        }
        if (showProjectColumn) {
            htmlBody = htmlBody + String.format("<th>%s</th>", " ");
        }
        if (m_DefaultReport == 1) {
            htmlBody = htmlBody + String.format("<th>%s</th>", " ");
            htmlBody = htmlBody + String.format("<th>%s</th>", " ");
            if (m_blShowBreaks) {
                if (paidBreakOption.equals("1")) {
                    htmlBody = htmlBody + String.format("<th>%s</th>", " ");
                    htmlBody = htmlBody + String.format("<th>%s</th>", " ");
                } else {
                    htmlBody = htmlBody + String.format("<th>%s</th>", " ");
                }
            }
        }
        if (m_DefaultReport == 0 && m_blShowOT) {
            htmlBody = htmlBody + String.format("<th>%s</th>", strNormal);
            htmlBody = htmlBody + String.format("<th>%s</th>", strOvertime);
        }
        htmlBody = htmlBody + String.format("<th>%s</th>", strTotal);
        if (m_blShowLeave) {
            htmlBody = htmlBody + String.format("<th>%s</th>", " ");
            htmlBody = htmlBody + String.format("<th>%s</th>", " ");
            htmlBody = htmlBody + String.format("<th>%s</th>", " ");
            htmlBody = htmlBody + String.format("<th>%s</th>", " ");
        }
        if (m_blShowMeasure) {
            htmlBody = htmlBody + String.format("<th>%.2f<small>%s</small></th>", totalMeasure, units);
            if (show_amount) {
                htmlBody = htmlBody + String.format("<th %s align=right>%s%.2f</th>", cellStyle, sym, totalMeasureAmount);
            }
        }
        if (show_amount) {
            double totalExpenses;
            if (show_receipts) {
                totalExpenses = calcExpenses();
                htmlBody = htmlBody + String.format("<th>%s%.2f</th>", sym, totalExpenses);
            } else {
                totalExpenses = 0;
            }
            // The grand total adds row amounts, receipt expenses and measure amounts: rows of 100
            // and 50 with measure amounts 10 and 0 and expenses of 20 give 180.
            htmlBody = htmlBody + String.format("<th style='text-align:right;padding-right:2px;'>%s%.2f</th>", sym,
                    totalAmount + totalExpenses + totalMeasureAmount);
        }
        if (showComments) {
            htmlBody = htmlBody + String.format("<th>%s</th>", " ");
        }
        if (showSignatureColumn) {
            htmlBody = htmlBody + String.format("<th>%s</th>", " ");
        }
        htmlBody = htmlBody + "</tr>";
        return htmlBody + "</table>";
    }

    // employee signature image, opens the signature capture when tapped
    private String getEmployeeSignature(String weekStartDate, int userId, int clientId, String userName) {
        // Shows the captured signature emp_<user>_<client>.png when it exists, otherwise a
        // placeholder; user 7 at client 3 looks for emp_7_3.png. Tapping it opens the employee
        // signature capture.
        String APP_DIRECTORY = util.getPrivateDirectory(context);
        String sigFileName = String.format("emp_%d_%d.png", userId, clientId);
        String sigImage;
        if (UtilityFunctions.checkFileExists(APP_DIRECTORY, sigFileName)) {
            sigImage = "'file://" + APP_DIRECTORY + "/" + sigFileName + "'";
        } else {
            sigImage = "'file:///android_res/drawable/autograph.png'";
        }
        // The name is first escaped for a single-quoted script string and the argument list is
        // then HTML-encoded for the attribute; the browser decodes the attribute before running
        // it, so "O'Neil" reaches the script as O\'Neil inside quotes.
        String jsName = String.valueOf(userName).replace("\\", "\\\\").replace("'", "\\'")
                .replace("\r", "\\r").replace("\n", "\\n");
        return "<IMG onClick=\"javascript:openAndroidEmployeeSignature("
                + escapeHtml(String.format("'Emp',%d,%d,'%s'", userId, clientId, jsName)) + " )\" src=" + sigImage
                + " width=30px height=30px >";
    }

    /**
     * Wires the sliding filter panel (client, project and employee spinners) and the top options
     * panel (signature, address, time format, amount, expense, leave, measure, daily total,
     * overtime and break toggles). Each toggle writes its pref, mirrors it in a field where one
     * exists, clears action, rebuilds the page and closes the panel.
     */
    private void AddPanel() {
        ViewBottom = (View) findViewById(R.id.my_view);
        myButton = (ImageButton) findViewById(R.id.my_button);
        ViewTop = (View) findViewById(R.id.my_view_top);
        // Both panels start hidden; the flags tell Slidemenu the top panel is up and the bottom
        // one is not.
        ViewBottom.setVisibility(View.INVISIBLE);
        ViewTop.setVisibility(View.INVISIBLE);
        menuPanel.isUpTop = true;
        menuPanel.isBottomUp = false;


        Spinner spinner = (Spinner) findViewById(R.id.btnProjectFilterPanel);
        Spinner spinner1 = (Spinner) findViewById(R.id.btnClientFilterPanel);
        Spinner spinUser = (Spinner) findViewById(R.id.btnUserFilterPanel);
        ImageButton btnHide = (ImageButton) findViewById(R.id.btnHide);
        ImageButton btnClientSign = (ImageButton) findViewById(R.id.btnClientSignPanel);
        ImageButton btnYouSign = (ImageButton) findViewById(R.id.btnYouSignPanel);
        ImageButton btnHideTop = (ImageButton) findViewById(R.id.btnHideTop);
        ImageButton btnToggleAddress = (ImageButton) findViewById(R.id.btnToggleAddressPanel);
        ImageButton btnToggleLeave = (ImageButton) findViewById(R.id.btnToggleLeavePanel);

        TextView mMeasureTitle = (TextView) findViewById(R.id.txtMeasureTitle);
        mMeasureTitle.setText(Prefs.Read(context, "measurementlabel"));

        TextView mExpenseLabel = (TextView) findViewById(R.id.txtExpenseLabel);
        mExpenseLabel.setText(m_ExpenseLabel);


        btnToggleAmountPanel = (ImageButton) findViewById(R.id.btnToggleAmountPanel);
        btnToggleTimePanel = (ImageButton) findViewById(R.id.btnToggleTimePanel);
        btnToggleExpensePanel = (ImageButton) findViewById(R.id.btnToggleExpensePanel);
        btnToggleMeasurePanel = (ImageButton) findViewById(R.id.btnToggleMeasurePanel);
        btnDailyTotalPanel = (ImageButton) findViewById(R.id.btnDailyTotalPanel);
        btnToggleOT = (ImageButton) findViewById(R.id.btnToggleOT);
        btnToggleBreak = (ImageButton) findViewById(R.id.btnToggleBreak);

        btnClientSign.setBackgroundResource(R.drawable.button_border);
        btnYouSign.setBackgroundResource(R.drawable.button_border);
        btnHide.setBackgroundResource(R.drawable.button_border);
        btnHideTop.setBackgroundResource(R.drawable.button_border);

        myButton.setBackgroundResource(R.drawable.button_border);

        btnToggleAddress.setBackgroundResource(R.drawable.button_border);
        btnToggleLeave.setBackgroundResource(R.drawable.button_border);
        btnToggleAmountPanel.setBackgroundResource(R.drawable.button_border);
        btnToggleExpensePanel.setBackgroundResource(R.drawable.button_border);
        btnToggleMeasurePanel.setBackgroundResource(R.drawable.button_border);
        btnToggleTimePanel.setBackgroundResource(R.drawable.button_border);
        btnDailyTotalPanel.setBackgroundResource(R.drawable.button_border);
        btnToggleOT.setBackgroundResource(R.drawable.button_border);
        btnToggleBreak.setBackgroundResource(R.drawable.button_border);


        btnShowTopPanel = (ImageButton) findViewById(R.id.btnShowTopPanel);
        btnShowTopPanel.setBackgroundResource(R.drawable.button_border);

        StudentRepo studentRepo = new StudentRepo(this);

        // GET CLIENT LIST FOR REPORT
        List clientLabels = studentRepo.getClientLabels(false);     // optional <All> item

        // Each spinner gets an "<All>" entry with id 0 at position 0, which is the no-filter value
        // the report queries expect.
        String clabel = Prefs.Read(this, "clientlabel");
        clabel = clabel + " <All>";
        SpinnerObject allClientObject = new SpinnerObject(0, clabel);
        clientLabels.add(0, allClientObject);


        ArrayAdapter clientAdapter = new ArrayAdapter(this, R.layout.spinner_item, clientLabels);
        clientAdapter.setDropDownViewResource(R.layout.spinner_item_dropdown);
        spinner1.setAdapter(clientAdapter);

        // set client from intent  if not 0
        if (!m_clientId.equals("0")) {
            // A client passed in the Intent is preselected by matching its name against the
            // spinner labels.
            String clientName = studentRepo.getClientName(Integer.parseInt(m_clientId));
            spinner1.setSelection(getClientIndex(spinner1, clientName));
            Log.d("USERS", "SET DEFAULT CLIENT=" + clientName + " m_clientId=" + m_clientId);
        }

        // LOAD PROJECT SPINNER
        ProjectRepo Prepo = new ProjectRepo(this);
        List projectList = Prepo.getProjectList(false);
        String plabel = Prefs.Read(this, "projectlabel");
        plabel = plabel + " <All>";
        SpinnerObject PObject = new SpinnerObject(0, plabel);
        projectList.add(0, PObject);
        ArrayAdapter projectAdapter = new ArrayAdapter(this, R.layout.spinner_item, projectList);
        projectAdapter.setDropDownViewResource(R.layout.spinner_item_dropdown);
        spinner.setAdapter(projectAdapter);

        // load employees
        UserRepo userRepo = new UserRepo(this);
        List userList = userRepo.getUserList(false);     // optional <All> item
        String userlabel = "";
        userlabel = getString(R.string.employee);
        userlabel = userlabel + " <All>";
        SpinnerObject allEmployeeObject = new SpinnerObject(0, userlabel);
        userList.add(0, allEmployeeObject);

        ArrayAdapter userAdapter = new ArrayAdapter(this, R.layout.spinner_item, userList);
        userAdapter.setDropDownViewResource(R.layout.spinner_item_dropdown);
        spinUser.setAdapter(userAdapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // The selected label is turned back into an id through the repository; the page is
                // rebuilt without rebuilding the expense PDF.
                String objIn = ((Spinner) parent).getSelectedItem().toString();
                ProjectRepo projectRepo = new ProjectRepo(TimesheetPDF.this);
                int pid = projectRepo.getProjectId(objIn);
                Log.d("SPIN", "project :" + objIn + " ID:" + pid);

                m_projectId = String.valueOf(pid);

                // reload webview
                loadWebviewFromHtml();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Besides the client filter, the selected client's manager is stored as
                // currentmanager, which the footer prints.
                String objIn = ((Spinner) parent).getSelectedItem().toString();
                ClientRepo clientRepo = new ClientRepo(TimesheetPDF.this);
                int cid = clientRepo.getClientId(objIn);
                Log.d("SPIN", "client :" + objIn + " ID:" + cid);
                m_clientId = String.valueOf(cid);
                Prefs.Write(TimesheetPDF.this, "currentmanager", new StudentRepo(TimesheetPDF.this).getClientManager(cid));
                // reload the webview
                loadWebviewFromHtml();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // employee spinner
        spinUser.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // The employee filter sets m_userId from the selected label and rebuilds the page.
                String objIn = ((Spinner) parent).getSelectedItem().toString();
                // get employee id
                UserRepo userRepo = new UserRepo(TimesheetPDF.this);
                int cid = userRepo.getUserId(objIn);
                Log.d("SPIN", "UID :" + cid + " NAME:" + objIn);
                m_userId = String.valueOf(cid);
                // reload webview
                loadWebviewFromHtml();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The employee filter is hidden from anyone who is neither admin nor team leader.
        if (!m_adminuser && !m_teamleader) {
            spinUser.setVisibility(View.GONE);
        } else {
            spinUser.setVisibility(View.VISIBLE);
        }

        btnClientSign.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The client signature is tied to the selected client; m_clientId must be numeric
                // for Integer.valueOf.
                Intent cp = new Intent(TimesheetPDF.this, CaptureSignature.class);
                cp.putExtra("signed by", "client");
                cp.putExtra("clientId", Integer.valueOf(m_clientId));
                startActivityForResult(cp, SIGNATURE_ACTIVITY);
                menuPanel.slideTopUp(ViewTop);
            }
        });

        btnYouSign.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent cp = new Intent(TimesheetPDF.this, CaptureSignature.class);
                cp.putExtra("signed by", "you");
                cp.putExtra("clientId", 0);
                startActivityForResult(cp, SIGNATURE_ACTIVITY);
                menuPanel.slideTopUp(ViewTop);
            }
        });


        btnToggleAddress.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String infoText = "";
                // Address display defaults to on when the pref was never written.
                if (Prefs.ReadBoolean(context, "showaddress", true)) {
                    Prefs.WriteBoolean(context, "showaddress", false);
                    infoText = "⚠️ Address not shown";
                } else {
                    Prefs.WriteBoolean(context, "showaddress", true);
                    infoText = "✅ Showing Address";
                }
                util.CustomToast(context, infoText, 3, false);
                action = "";
                // reload data webview if changing settings
                refreshWebview();
                menuPanel.slideTopUp(ViewTop);
            }
        });

        btnToggleTimePanel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String infoText = "";
                // Any stored value other than "12" switches to 12-hour format.
                if (Prefs.Read(context, "pdftimeformat").equals("12")) {
                    Prefs.Write(context, "pdftimeformat", "24");
                    infoText = "Displaying military time format (24 hr)";
                } else {
                    Prefs.Write(context, "pdftimeformat", "12");
                    infoText = "Displaying time as am/pm format (12 hr)";
                }
                util.CustomToast(context, infoText, 3, false);
                action = "";
                refreshWebview();
                menuPanel.slideTopUp(ViewTop);
            }
        });


        btnToggleAmountPanel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String infoText = "";
                if (Prefs.ReadBoolean(context, "showamount", false)) {
                    Prefs.WriteBoolean(context, "showamount", false);
                    infoText = "⚠️ " + getString(R.string.hide_amounts);
                } else {
                    Prefs.WriteBoolean(context, "showamount", true);
                    infoText = "✅ " + getString(R.string.display_amounts);
                }
                util.CustomToast(context, infoText, 3, false);
                action = "";
                // reload data webview if changing settings
                refreshWebview();
                menuPanel.slideTopUp(ViewTop);
            }
        });


        btnToggleExpensePanel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String infoText = "";
                if (Prefs.ReadBoolean(context, "showreceipt", false)) {
                    Prefs.WriteBoolean(context, "showreceipt", false);
                    infoText = "⚠️ " + m_ExpenseLabel + " excluded";
                    // hide expense
                    util.CustomToast(context, infoText, 3, false);
                } else {
                    // Including expenses also turns amounts on, since the expense column is only
                    // built inside the amount columns.
                    Prefs.WriteBoolean(context, "showamount", true);
                    Prefs.WriteBoolean(context, "showreceipt", true);
                    infoText = "✅ " + m_ExpenseLabel + " included";
                    util.CustomToast(context, infoText, 3, false);
                }
                action = "";
                refreshWebview();
                menuPanel.slideTopUp(ViewTop);
            }
        });


        btnToggleLeave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String infoText = "";
                // Leave display defaults to on here when the pref was never written, unlike
                // onCreate, which reads it with a default of off.
                if (Prefs.ReadBoolean(context, "showleave", true)) {
                    Prefs.WriteBoolean(context, "showleave", false);
                    m_blShowLeave = false;
                    infoText = "⚠️ Leave not shown";
                } else {
                    Prefs.WriteBoolean(context, "showleave", true);
                    m_blShowLeave = true;
                    infoText = "✅ Displaying leave";
                }
                util.CustomToast(context, infoText, 3, false);
                action = "";
                // reload data webview if changing settings
                refreshWebview();
                menuPanel.slideTopUp(ViewTop);
            }
        });

        btnToggleMeasurePanel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String infoText = "";
                boolean blMeasureActive = Prefs.ReadBoolean(context, "showmeasure", false); // mileage
                String measure_label = Prefs.Read(context, "measurementlabel");

                if (blMeasureActive) {
                    infoText = "⚠️ " + measure_label + " not shown";
                    Prefs.WriteBoolean(context, "showmeasure", false);
                    m_blShowMeasure = false;
                    util.CustomToast(context, infoText, 3, false);
                } else {
                    infoText = "✅ " + measure_label + " showing";
                    Prefs.WriteBoolean(context, "showmeasure", true);
                    m_blShowMeasure = true;
                    util.CustomToast(context, infoText, 3, false);
                }
                action = "";
                // reload data webview if changing settings
                refreshWebview();
                menuPanel.slideTopUp(ViewTop);
            }
        });

        btnDailyTotalPanel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String infoText = "";
                boolean blShowDailyTotal = Prefs.ReadBoolean(context, "showdailytotal", true);


                // Daily totals exist only in the detailed report, so the toggle does nothing for
                // the summary report.
                if (m_DefaultReport != 0) {
                    // daily totals only apply to the detailed report
                    infoText = "⚠️  Setting does not apply to this report.";
                    util.CustomToast(context, infoText, 3, false);
                    return;
                }

                if (blShowDailyTotal) {
                    infoText = "⚠️ Daily totals not shown";
                    Prefs.WriteBoolean(context, "showdailytotal", false);
                    m_show_daily_total = false;
                    util.CustomToast(context, infoText, 3, false);
                } else {
                    infoText = "✅  Displaying daily totals";
                    Prefs.WriteBoolean(context, "showdailytotal", true);
                    m_show_daily_total = true;
                    util.CustomToast(context, infoText, 3, false);
                }
                action = "";
                // reload data webview if changing settings
                refreshWebview();
                menuPanel.slideTopUp(ViewTop);
            }
        });

        btnToggleOT.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String infoText = "";
                String overtime_label = getString(R.string.overtime);

                // The overtime column belongs to the detailed report, so the toggle does nothing
                // for the summary report.
                if (m_DefaultReport != 0) {
                    // overtime only applies to the detailed report
                    infoText = "⚠️ Setting does not apply to this report.";
                    util.CustomToast(context, infoText, 3, false);
                    return;
                }

                if (m_blShowOT) {
                    infoText = "⚠️ " + overtime_label + " not shown";
                    Prefs.WriteBoolean(context, "showovertime", false);
                    m_blShowOT = false;
                    util.CustomToast(context, infoText, 3, false);
                } else {
                    infoText = "✅ " + overtime_label + " showing";
                    Prefs.WriteBoolean(context, "showovertime", true);
                    m_blShowOT = true;
                    util.CustomToast(context, infoText, 3, false);
                }
                action = "";
                // reload data webview if changing settings
                refreshWebview();
                menuPanel.slideTopUp(ViewTop);
            }
        });

        btnToggleBreak.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String infoText = "";
                String breaks_label = getString(R.string.breaks);

                // Breaks appear in both reports, so this toggle applies to either report type.
                if (m_blShowBreaks) {
                    infoText = "⚠️ " + breaks_label + " not shown";
                    Prefs.WriteBoolean(context, "showbreaks", false);
                    m_blShowBreaks = false;
                    util.CustomToast(context, infoText, 3, false);
                } else {
                    infoText = "✅ " + breaks_label + " showing";
                    Prefs.WriteBoolean(context, "showbreaks", true);
                    m_blShowBreaks = true;
                    util.CustomToast(context, infoText, 3, false);
                }
                action = "";
                // reload data webview if changing settings
                refreshWebview();
                menuPanel.slideTopUp(ViewTop);
            }
        });
    }

    // btnShow
    public void onSlideViewButtonClick(View view) {
        // Slides the filter panel down when it is up; when showing it, the employee filter's
        // visibility is reset for the current user's role first.
        Spinner spinUser = (Spinner) findViewById(R.id.btnUserFilterPanel);
        if (menuPanel.isBottomUp) {
            menuPanel.slideBottomDown(ViewBottom);
        } else {
            // staff filter only for admins and team leaders
            if (!m_adminuser && !m_teamleader) {
                spinUser.setVisibility(View.GONE);
            } else {
                spinUser.setVisibility(View.VISIBLE);
            }
            menuPanel.slideBottomUp(ViewBottom);
        }
    }

    /**
     * Before the options panel slides down, each toggle icon is set from its current pref so the
     * panel shows the state at that moment.
     */
    public void onTopSlideViewButtonClick(View view) {
        if (menuPanel.isUpTop) {
            if (Prefs.Read(context, "pdftimeformat").equals("12")) {
                btnToggleTimePanel.setImageResource(R.drawable.time_miltary);
            } else {
                btnToggleTimePanel.setImageResource(R.drawable.time_ampm);
            }
            if (Prefs.ReadBoolean(context, "showamount", false)) {
                btnToggleAmountPanel.setImageResource(R.drawable.money_black);
            } else {
                btnToggleAmountPanel.setImageResource(R.drawable.money_grey);
            }

            if (Prefs.ReadBoolean(context, "showreceipt", false)) {
                btnToggleExpensePanel.setImageResource(R.drawable.expense_grey);
            } else {
                btnToggleExpensePanel.setImageResource(R.drawable.expense_black);
            }

            if (Prefs.ReadBoolean(context, "showdailytotal", true)) {
                btnDailyTotalPanel.setImageResource(R.drawable.sigma);
            } else {
                btnDailyTotalPanel.setImageResource(R.drawable.sigma_filled);
            }

            menuPanel.slideTopDown(ViewTop);
        } else {
            menuPanel.slideTopUp(ViewTop);
        }
    }

    /**
     * Shows a dialog with a single image and a Done button that only closes it.
     */
    private void showWhatsNew() {
        ImageView mImage = new ImageView(this);
        mImage.setImageResource(R.drawable.whats_new_report_detailed);
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.whats_new))
                .setIcon(R.drawable.ic_info_black_24dp)
                .setView(mImage)
                .setNeutralButton(getString(R.string.done), null)
                .show();
    }


    // count wrapped lines of a cell for page break detection
    private int countLines(String str) {
        // Estimates wrapped lines at 67 characters per line, rounding down, and adds any lines
        // beyond the first to m_lineNumber. A 140-character cell gives 2 lines and adds 1; a
        // 60-character cell returns 0 and adds nothing.
        double lineLen = 67;

        double length = (double) str.length();
        double ratio = length / lineLen;
        int lines = (int) Math.floor(ratio);
        if (lines > 1) {
            m_lineNumber = m_lineNumber + lines - 1;
        }
        return lines;
    }

    // how many lines on page
    private void showLineNumberInput() {

        // Dialog that sets how many lines fit between spacing blocks and whether spacing is
        // inserted; both values are saved to prefs and the page is rebuilt.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Insert Page Spacing every {nn} lines");
        // Set up the input
        final EditText input = new EditText(this);
        final Switch mySwitch = new Switch(this);


        input.setInputType(InputType.TYPE_CLASS_NUMBER);

        mySwitch.setLayoutParams(new RelativeLayout.LayoutParams(550, 550));
        mySwitch.setChecked(Prefs.ReadBoolean(context, "insertpagebreak", false));
        RelativeLayout layout = new RelativeLayout(this);
        layout.addView(mySwitch);

        TextView titleTextView = new TextView(this);
        titleTextView.setText("Insert top/bottom page margins.\nTurn on if the printed pdf is cropped.\nSpacing will be inserted every " + m_PageBreak + " lines.\nEnter calibration value.");
        titleTextView.setTextColor(Color.BLACK);
        layout.addView(titleTextView);
        builder.setCustomTitle(layout);

        input.setText(String.valueOf(m_PageBreak));
        builder.setView(input);
        String toasttext;
        toasttext = "Page spacing occurs every " + m_PageBreak + " lines.";
        util.CustomToast(this, toasttext, 3, false);

        // Set up the buttons
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // A field that is empty or not a number keeps the current value.
                    m_PageBreak = Integer.valueOf(input.getText().toString());
                } catch (NumberFormatException e) {
                    // an empty field keeps the current spacing
                }
                // The switch state becomes the insertpagebreak pref that checkPageBreak reads on
                // every call.
                Boolean Switch = mySwitch.isChecked();
                Prefs.Write(context, "pagebreakline", String.valueOf(m_PageBreak));
                // write the value true/false
                Prefs.WriteBoolean(context, "insertpagebreak", Switch);
                String toasttext;
                if (Switch) {
                    toasttext = "Page spacing occurs every " + m_PageBreak + " lines.";
                    util.CustomToast(context, toasttext, 3, false);
                }

                refreshWebview();

            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    // insert spacing rows when the line count reaches the page break
    private String checkPageBreak(String type) {

        // Inserts four blank rows and resets the line count once m_lineNumber reaches the spacing
        // line, only when insertpagebreak is on and the report is not type 1. Each insertion also
        // adds one to m_pageCount.
        boolean blPageBreak = Prefs.ReadBoolean(context, "insertpagebreak", false);
        String pageBreak = "";
        if (blPageBreak && m_DefaultReport != 1) {
            Log.d("PRINT", "LINE:" + m_lineNumber + "ACT:" + action + "~");

            int pb = m_PageBreak;
            if (type.equals("footer")) {
                pb = pb - 10;
                Log.d("PRINT", "FOOTERE LINE:" + m_lineNumber + "ACT:" + action + "~");
            }

            if (m_lineNumber >= pb) {
                if (type.equals("footer")) {
                    // The footer is emitted outside any table, so its spacing rows are wrapped in
                    // their own table.
                    pageBreak = "<table>";
                }
                pageBreak = pageBreak + "<tr><td colspan=10 style='border-width:0px;'>.</td></tr>";
                pageBreak = pageBreak + "<tr><td colspan=10 style='border-width:0px;'>.</td></tr>";
                pageBreak = pageBreak + "<tr><td colspan=10 style='border-width:0px;'>.</td></tr>";
                pageBreak = pageBreak + "<tr><td colspan=10 style='border-width:0px;'>.</td></tr>";

                if (type.equals("footer")) {
                    pageBreak = pageBreak + "</table>";
                }
                // Counting restarts after each spacing block, so the next block comes m_PageBreak
                // lines later.
                m_lineNumber = 0;
                m_pageCount++;
            }
        }
        return pageBreak;
    }

    /**
     * Emails the given PDF to the selected client's address, with the expense PDF and, on versions
     * before KitKat, copies of the receipt images when receipts are shown. The body text is set
     * only for a single attachment.
     */
    protected void sendEmail_V2(String actionreq, File EmailPDFAttachmentFile) {

        Log.d("EMAIL", "SEND EMAIL:" + EmailPDFAttachmentFile.toString());
        String strOutputFileName = "";
        if (actionreq.equals("PDF")) {
            strOutputFileName = getCleanedFileName("pdf", "1");  // returns the pdf filename
        } else {
            strOutputFileName = getCleanedFileName("jpg", "1");
        }

        String APP_DIRECTORY = util.getPublicDirectory(context);
        try {
            StudentRepo studentRepo = new StudentRepo(this);
            // Needs a numeric client id; "0", the no-filter value, looks up the client email with
            // id 0.
            int clientId = Integer.parseInt(m_clientId);

            String textHeader = util.getReferenceOnPDF();
            String toEmail = studentRepo.getClientEmail(clientId);

            String startDate = m_weekStartDate;
            startDate = UtilityFunctions.formatDateForPDF(startDate, "d MMM");
            String endDate = m_weekEndDate;
            endDate = UtilityFunctions.formatDateForPDF(endDate, "d MMM yyyy");

            String subject = getString(R.string.timesheet) + " : " + String.valueOf(m_weekString) + " " + textHeader;
            String emailBody = getString(R.string.please_find_attached) + " " + startDate + " to " + endDate;

            String[] TO = {toEmail};

            // create intent depending if receipt images added
            Intent emailIntent;

            // Receipts default to off when the pref is unset, as on the page.
            Boolean showreceipt = Prefs.ReadBoolean(this, "showreceipt", false);
            // Several attachments need ACTION_SEND_MULTIPLE with a list of streams; a single PDF
            // uses ACTION_SEND with one stream.
            if (showreceipt) {  // both pdf and images
                Log.d("EMAIL", "SEND MULTIPLE");
                emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE, Uri.parse("mailto:"));
            } else {  // just single pdf
                Log.d("EMAIL", "SEND SINGLE:" + emailBody);
                emailIntent = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));
                try {
                    emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("" + emailBody));
                } catch (Exception e) {
                    Log.d("PDF6", "BODY TEXT ERROR" + e.getMessage());
                }
            }

            // Grant temporary read permission to the content URI
            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            emailIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            emailIntent.setFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);

            emailIntent.setType("image/png|image/jpg|application/pdf");

            // The recipient is set only when the client has an email, leaving the mail app's
            // recipient field empty otherwise.
            if (toEmail.length() > 0) {
                // list of recipients
                Log.d("EMAIL", "REC:" + TO);
                emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
            }
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

            // The authority must match the FileProvider declared for the app, otherwise
            // getUriForFile throws and the catch shows the no email client toast.
            Uri uri = FileProvider.getUriForFile(context, "com.zallalio.ttn.provider", EmailPDFAttachmentFile);
            ArrayList<Uri> uris = new ArrayList<Uri>();
            uris.add(uri);

            if (showreceipt) {
                // attach the expense report
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // m_ExpenseFile is rebuilt by createExpensePDF just before sending, so it
                    // follows the current filters.
                    uris.add(FileProvider.getUriForFile(context, "com.zallalio.ttn.provider", m_ExpenseFile));
                    // On versions before KitKat no expense PDF is added, only the copied receipt
                    // images below.
                    Log.d("PDF3", "attached Exp File=" + m_ExpenseFile);
                }

                String m_SavedFolder = util.getPrivateDirectory(this);

                // list files from private directory
                ReceiptRepo receiptRepo = new ReceiptRepo(this);

                ArrayList<HashMap<String, String>> arrData = new ArrayList<HashMap<String, String>>();
                arrData = receiptRepo.getReceiptImageList(m_weekStartDate, m_weekEndDate, m_clientId, m_projectId, "total", true);

                if (arrData != null) {
                    int dataCount = arrData.size();
                    Log.d("EMAIL", "ADD ARRLISTDATA:" + dataCount);
                    // loop through data package images as attachment files
                    for (int i = 0; i < dataCount; i++) {
                        String lstUrl = arrData.get(i).get("link");

                        if (lstUrl.length() > 0) {

                            String strFile = "";
                            String strFileTemp = "";
                            File SAFile = null;
                            strFile = m_SavedFolder + "/" + lstUrl;
                            strFileTemp = APP_DIRECTORY + "/tmp_tplus_" + lstUrl;
                            SAFile = new File(m_SavedFolder, lstUrl);
                            // check the file exists in private folder
                            if (SAFile.exists()) {
                                // Receipt images are copied only on versions before KitKat; from
                                // KitKat on the expense PDF carries them.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                                    UtilityFunctions.copyFile(strFile, strFileTemp);
                                    // set file from public directory
                                    SAFile = new File(APP_DIRECTORY, "tmp_tplus_" + lstUrl);
                                    uris.add(Uri.fromFile(SAFile));
                                    Log.d("DATA1", "ADD IMAGE : " + String.valueOf(SAFile));
                                }

                            } else {
                                Log.d("PDF", "IMAGE NOT FOUND : " + SAFile.toString());
                            }
                        }
                    }
                }
                // All collected attachments go in as one stream list.
                emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

            } else {
                // add single attachment PDF
                emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
            }

            Log.d("EMAIL", "START ACTIVITY");
            startActivity(emailIntent);

        } catch (Exception e) {
            Toast.makeText(this, "No email client installed.", Toast.LENGTH_LONG).show();
        } finally {
            // inc reference
            util.incrementRefValue();
            // Clearing action stops a later callback from sending again.
            action = "";
        }

    }

    // print a PDF file e.g. the attached expense report
    private void printFileV2(File file) {
        // Prints any PDF file by path through PDFPrintDocumentAdapter, using the unwrapped base
        // context for PrintManager.
        Log.d("DATA1", "PRINT PATH:" + file.getPath());

        String filePath = file.toString();
        String fileName = file.getName();
        Log.d("DATA1", "PRINT FILE:" + filePath);
        Log.d("DATA1", "PRINT FILENAME:" + fileName);
        ((PrintManager) primaryBaseActivity.getSystemService(Context.PRINT_SERVICE))
                .print("TPDF",
                        new PDFPrintDocumentAdapter(primaryBaseActivity, fileName, filePath),
                        null);
    }

    // expense pdf attached
    // with the filter clientID and projectID
    private void createExpensePDF() {
        // Rebuilds m_ExpenseFile from the current date range, client and project; nothing happens
        // until a start date is set. A temp expense file is also requested first.
        Log.d("EXPE", "createExpensePDF");
        if (m_weekStartDate != null) {
            ExpenseReport expenseReport = new ExpenseReport(context);
            FileManager.getInstance().createTempExpenseFile(getApplicationContext(), "pdf", false);
            m_ExpenseFile = expenseReport.createExpenseReportUsingPDFBox(true, m_weekStartDate, m_weekEndDate, m_clientId, m_projectId, 0, 0);
        }
    }

    // encode stored text for display as plain text in the report html
    private static String escapeHtml(String text) {
        // A null value is returned as null, which String.format prints as "null".
        return text == null ? null : TextUtils.htmlEncode(text);
    }

    // fetch client data
    private String getClientInfo(String clientID) {
        // Returns an empty string for every client id, so client grouping adds no header row of
        // its own and the type 1 summary starts with no client block.
        String strTable = "";

        return strTable;
    }
}
