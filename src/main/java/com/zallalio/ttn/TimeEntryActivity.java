/*
 * Shows the time entries of one week, or of one day inside it, as an editable list and keeps the
 * local time-entry table in step with every edit. Rows come from TimeEntryRepo.TimeEntryCell as a
 * String[][] indexed by the CELL_ constants. They are held in arrListData and shown by
 * MyCustomAdapter, and each change reloads the array and passes it to refreshEvents. A time-field
 * tap stores the row's AutoID, field index and times in activity fields and opens a picker;
 * timeSetListener, updateDisplay and calcDailyHours then recompute and save the hours. The action
 * bar inserts entries, uploads unsubmitted ones and opens PDF reports.
 */
package com.zallalio.ttn;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.zallalio.ttn.InApp.InAppHelper;
import com.zallalio.ttn.Network.TimesheetUpload;
import com.zallalio.ttn.Reports.TimesheetPDF;
import com.zallalio.ttn.Reports.TimesheetSinglePagePDF;
import com.zallalio.ttn.Settings.Prefs;
import com.zallalio.ttn.Settings.SettingsActivity;
import com.zallalio.ttn.Structs.ProjectRepo;
import com.zallalio.ttn.Structs.TimeEntry;
import com.zallalio.ttn.Structs.TimeEntryRepo;
import com.zallalio.ttn.Structs.UserRepo;
import com.zallalio.ttn.misc.AES256Cipher;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Implementing TimesheetUploadResponse lets each upload task started by the submit button report
 * back through postTimesheetUploadResult on this same activity instance. View.OnClickListener is
 * implemented as well, but the buttons here get their own anonymous listeners instead.
 */
public class TimeEntryActivity extends Activity implements View.OnClickListener, TimesheetUpload.TimesheetUploadResponse {

    static final String TAG = "TEST";
    /**
     * Request codes passed to startActivityForResult. onActivityResult reloads the list only for
     * MAPS_ACTIVITY, so coming back from either PDF report leaves the rows as they were.
     */
    public static final int PDF_ACTIVITY = 2;
    public static final int MAPS_ACTIVITY = 3;
    private int m_versionCode;
    private boolean m_adminuser;
    private boolean m_teamleader;
    /**
     * While this is false, a tap on a list row opens the weekly form screen. The row click
     * listener installed in refreshList checks it on every tap.
     */
    private boolean boolShowCheckBox = false;
    /**
     * Passed unchanged as the sort argument of every TimeEntryCell call in this class, so all
     * reloads use the same ordering.
     */
    private String m_sortday = "";
    /**
     * AutoID of the entry being edited. Each row tap sets it before a dialog opens, and
     * calcDailyHours parses it to choose the row it updates. It must therefore hold a number
     * whenever calcDailyHours runs.
     */
    private String m_autoid;
    /**
     * AutoID of the most recently inserted entry, taken from the intent or set by insertNewEntry.
     * getView gives the unsubmitted row with this AutoID the new-entry icon and background colour.
     */
    private String m_insertedAutoId = "0";
    private String m_insertedDate;
    private String m_dayOffset;
    private String m_versionName;
    /**
     * Which time the open picker edits: 5 is start, 6 finish, 7 break and 8 overtime. These are
     * the same numbers as CELL_STARTTIME to CELL_OVERTIME. updateDisplay uses it to choose which
     * of m_starttime to m_overtime to replace.
     */
    private int m_fieldindex;
    private String m_clientId;
    private String m_projectId;
    private String m_weeknumber;
    /**
     * Range shown now, as yyyy-MM-dd strings. A day button sets both ends to one date and the week
     * button copies the defaults back. Reloads, inserts, uploads and the multi-page report all
     * read these two fields.
     */
    private String m_weekStartDate;
    private String m_weekEndDate;
    /**
     * Week range passed in by the intent and never changed afterwards. The week button, the date
     * button labels, the single-page report and the date picker limits always use these values,
     * even while a single day is shown.
     */
    private String m_weekStartDate_default;
    private String m_weekEndDate_default;
    private String m_ShowSpare1;
    /**
     * List position of the row being edited. updateDisplay and the hours tap rebuild view ids from
     * it, for example 7 followed by the row number for that row's hours field.
     */
    private int m_rownumber=0;
    private Button btnDay1;
    private Button btnDay2;
    private Button btnDay3;
    private Button btnDay4;
    private Button btnDay5;
    private Button btnDay6;
    private Button btnDay7;
    private Button btnWeek;

    /**
     * Field and calendar that the open time picker writes to. showDateDialog or showDurationDialog
     * sets them before createdDialog builds the picker, and timeSetListener reads them when a time
     * is chosen.
     */
    private EditText activeDateDisplay;
    private Calendar activeDate;
    private int year;
    private int month;
    private int day;
    /**
     * Shared picker state. getDefaultTime fills these from the tapped field, createdDialog seeds
     * the picker with them (turning minute into an interval index first), and the listeners store
     * the chosen time here for updateDisplay to format.
     */
    private int hour;
    private int minute;
    private String hh_label;
    private String mm_label;
    /**
     * True unless the pdftimeformat pref is "12". It selects 12- or 24-hour mode for the start and
     * finish picker and a smaller text size for the time fields in each row.
     */
    boolean m_bIs24Hour;
    /**
     * Minute step of the pickers, read from the timeinterval pref. A value of 1 means plain
     * minutes; 5, 10 and 15 swap the minute column for an index into a list of steps. The flag
     * below says whether that swap is active.
     */
    private int _timeInterval;
    private Boolean _boolIntervalOn;
    /**
     * Title of the next time picker. Each time-field tap sets it before opening the dialog, so the
     * picker shows start, finish, break or overtime.
     */
    String Time_Label="";
    String Clear_Label="";
    String Cancel_Label="";
    /**
     * The value 0 selects the date picker in onCreateDialog, reached through showDialog, but the
     * start and finish time picker in createdDialog. The value 1 selects the 24-hour duration
     * picker in createdDialog.
     */
    static final int DATE_DIALOG_ID = 0;
    static final int TIME_DIALOG_ID = 1;
    private int intCheckBoxCount = 0;
    private int selectedId1 = 0;
    private int selectedId2 = 0;
    private int selectedArrayId1 = 0;
    private int selectedArrayId2 = 0;
    /**
     * Calendar handed to the open picker as activeDate. It is rebuilt from getDefaultTime's result
     * on every time-field tap.
     */
    private Calendar startDate;
    private Calendar endDate;
    private String m_totalHours = "0";
    private double dblTotalHours=0;
    /**
     * Spinner contents loaded once in onCreate. The All lists come from the calls with false and
     * the others from the calls with true; each row's submitted flag picks which pair its spinners
     * show.
     */
    List<SpinnerObject> projectList;
    List<SpinnerObject> clientList;
    List<SpinnerObject> projectListAll;
    List<SpinnerObject> clientListAll;
    /**
     * One flag is shared by every row, so a touch on any client spinner lets the next selection
     * event from any row write to the database. The project flag below works the same way.
     */
    boolean userSelectClient=false;
    boolean userSelectProject=false;
    private Context mContext;
    /**
     * Current rows, one String[] per entry indexed by the CELL_ constants. TimeEntryCell returns
     * null when the range has no entries, which the PDF buttons and getCount both check.
     */
    String[][] arrListData;
    View vwFooter;
    UtilityFunctions util;
    MyCustomAdapter myAdapter;
    String m_starttime ;
    String m_finishtime ;
    String m_breaktime  ;
    String m_overtime  ;
    int m_paidbreak ;

    /**
     * Column positions inside each row of arrListData. They follow the layout returned by
     * TimeEntryCell and are not contiguous: 20, 21 and 31 to 33 are never read in this class.
     */
    private static final int CELL_AUTOID = 0;
    private static final int CELL_WEEKNO = 1;
    private static final int CELL_DATEDISPLAY = 2;
    private static final int CELL_CLIENT_ID = 3;
    private static final int CELL_PROJECT_ID = 4;
    private static final int CELL_STARTTIME = 5;
    private static final int CELL_FINISHTIME = 6;
    private static final int CELL_BREAKTIME = 7;
    private static final int CELL_OVERTIME = 8;
    private static final int CELL_HOURS_DISPLAY = 9;
    private static final int CELL_COMMENTS = 10;
    private static final int CELL_STATUS = 11;
    private static final int CELL_MEASURE = 12;
    private static final int CELL_SICK = 13;
    private static final int CELL_ANNUAL = 14;
    private static final int CELL_OTHER = 15;
    private static final int CELL_LAFH = 16;
    private static final int CELL_DAYNAME = 17;
    private static final int CELL_SUBMITTED = 18;
    private static final int CELL_APPROVED = 19;
    private static final int CELL_TASK = 22;
    private static final int CELL_HRS_TIMHALF = 23;
    private static final int CELL_HRS_NORM= 24;
    private static final int CELL_HRS_DBL= 25;
    private static final int CELL_HRS_TOT= 26;
    private static final int CELL_LATITUDE= 27;
    private static final int CELL_LONGITUDE= 28;
    private static final int CELL_LOCATION= 29;
    private static final int CELL_ENTRYMETHOD= 30;
    private static final int CELL_OTRATE_1= 34;
    private static final int CELL_SPARE1= 35;
    private static final int CELL_PAIDBREAK= 36;
    private static final int CELL_FULLNAME= 37;
    private static final int CELL_CUSTOM_RATE= 38;
    private static final int CELL_STARTTIME_DISPLAY = 39;
    private static final int CELL_FINISHTIME_DISPLAY = 40;
    private static final String[] SPARE1_LIST = {"SP1", "SP2", "SP003", "SP004"};
    private static final String[] COMMENT_LIST = {"COMM1", "COMM2", "COMM003", "COMM004"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        // The language is applied only when a language pref is set, and it happens before
        // setContentView inflates the layout.
        String strLang= Prefs.Read(TimeEntryActivity.this , "language");
        if (strLang.length() > 0)
        {
            UtilityFunctions.setLang(TimeEntryActivity.this);
        }
        setContentView(R.layout.activity_timeentry);
       // The showspare1 pref is compared with "1" and "0" by the adapter and the comments popup.
       // It decides whether the spare1 text appears in each row's comment cell and in the popup.
       m_ShowSpare1 =  Prefs.Read(TimeEntryActivity.this, "showspare1");
        util = new UtilityFunctions(mContext);
        // Admin or team-leader status shows the full-name line in each row and lets the user type
        // in the OT rate field of the comments popup.
        m_adminuser = Prefs.ReadBoolean(TimeEntryActivity.this, "adminuser", false);
        m_teamleader = util.isTeamLeader();
        vwFooter = findViewById(R.id.LinearLayoutButtons);
        hh_label = getString(R.string.h);
        mm_label = getString(R.string.m);

        // The launching screen supplies the week and the filters as strings. The dates must be
        // yyyy-MM-dd, because setDateButtonLabels and onCreateDialog parse them with that pattern.
        Intent intent =  getIntent();
        m_weeknumber =  intent.getStringExtra("weeknumber");
        m_weekStartDate = intent.getStringExtra("weekstartdate");
        m_weekEndDate = intent.getStringExtra("weekenddate");
        m_clientId  = intent.getStringExtra("clientId");
        m_projectId = intent.getStringExtra("projectId");
        m_insertedAutoId = intent.getStringExtra("insertedId");
        m_insertedDate = intent.getStringExtra("insertedDate");
        m_dayOffset = intent.getStringExtra("dayOffset");

        // These copies let the week button, the date labels and the date picker limits return to
        // the full week after a day button has narrowed m_weekStartDate and m_weekEndDate to one
        // date.
        m_weekEndDate_default = m_weekEndDate;
        m_weekStartDate_default = m_weekStartDate;
        Log.d(TAG, "LOAD ACTIVITY m_insertedAutoId:"  +m_insertedAutoId);
        Log.d(TAG, "ON CREATE m_weekStartDate_default:"  +m_weekStartDate_default);
        Log.d(TAG, "ON CREATE m_weekEndDate_default:"  +m_weekEndDate_default);
        Log.d(TAG, "LOAD m_insertedDate:"  +m_insertedDate + " offset="+ m_dayOffset);

        // The footer button bar is shown only below API 18. On API 16 and up addActionBar also
        // installs the action bar commands.
        if (Build.VERSION.SDK_INT < 18 ) {
            vwFooter.setVisibility(View.VISIBLE);
        } else {
           vwFooter.setVisibility(View.GONE);
        }

        // Package data is read into two fields. A missing package only prints the stack trace and
        // leaves m_versionName null and m_versionCode at 0.
        try {
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
              m_versionName = packageInfo.versionName;
              m_versionCode = packageInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Order matters here. The buttons must be found before labels and listeners are set on
        // them, and setDateButtonLabels already needs both default week dates filled in from the
        // intent above.
        setupDateButtons();
        setDateButtonLabels();
        setupDateButtonListeners();
        addDonutButtons();

       // The custom action bar with the submit, add and PDF buttons is installed only on API 16
       // and up.
       if (Build.VERSION.SDK_INT >= 16) {
           addActionBar();
        }

        // Project and client lists are read once here and reused for every row's spinners. They
        // are not reloaded in onResume, so changes made on another screen appear only when this
        // activity is created again.
        ProjectRepo repo = new ProjectRepo(TimeEntryActivity.this);
        projectListAll = repo.getProjectList(false);
        projectList = repo.getProjectList(true);

        StudentRepo clientRepo = new StudentRepo(TimeEntryActivity.this);
        clientListAll = clientRepo.getClientLabels(false);
        clientList = clientRepo.getClientLabels(true);

        Log.d(TAG, "SUBDATE =" + Prefs.Read(mContext, "subdate"));
        // The adapter must exist before any listener calls myAdapter.refreshEvents. onResume,
        // which runs after onCreate, then attaches it to the list even when the first load was
        // empty.
        SetupCustomAdapter();

        String rangeAsLabel=  UtilityFunctions.formatDateForPDF(m_weekStartDate, "d MMM");
        String rangeAsLabel2=  UtilityFunctions.formatDateForPDF(m_weekEndDate, "d MMM yyyy");
        String.format("Week %s : %s to %s" ,m_weeknumber, rangeAsLabel, rangeAsLabel2);
        // Only the value "12" selects the 12-hour start and finish picker; any other value,
        // including a missing one, gives 24-hour mode.
        if ( Prefs.Read(mContext, "pdftimeformat").equals("12"))
            m_bIs24Hour = false;
        else
            m_bIs24Hour = true;

        // The timeinterval pref must be an integer string, or parseInt throws here and onCreate
        // fails. A value of 1 turns the interval picker off and any other value turns it on.
        _timeInterval = Integer.parseInt( Prefs.Read(mContext, "timeinterval"));
        if (_timeInterval == 1)
            _boolIntervalOn = false;
        else
            _boolIntervalOn = true;

        // On Android release 7.0 the minute interval is switched off, so minutes are picked one by
        // one whatever the pref says.
        if ( android.os.Build.VERSION.RELEASE.equals("7.0")) {
            _boolIntervalOn = false;
            _timeInterval = 1;
            Log.d(TAG, "FIX-TURN OFF INTERVAL FOR OS7.0");
        }

        // Cached for the Clear and Cancel buttons that createdDialog adds to both time pickers.
        Clear_Label = getString(R.string.clear);
        Cancel_Label = getString(R.string.cancel);

    }


    /**
     * Finds the seven day buttons and the week button and gives each the unselected background and
     * the date button text colour. It must run before setDateButtonLabels and
     * setupDateButtonListeners, which both use these fields.
     */
    private void setupDateButtons()
    {

        btnDay1 = (Button)findViewById(R.id.btnDay1);
        btnDay2 = (Button)findViewById(R.id.btnDay2);
        btnDay3 = (Button)findViewById(R.id.btnDay3);
        btnDay4 = (Button)findViewById(R.id.btnDay4);
        btnDay5 = (Button)findViewById(R.id.btnDay5);
        btnDay6 = (Button)findViewById(R.id.btnDay6);
        btnDay7 = (Button)findViewById(R.id.btnDay7);
        btnWeek = (Button)findViewById(R.id.btnWeek);

        btnDay1.setBackgroundResource(R.drawable.date_button);
        btnDay2.setBackgroundResource(R.drawable.date_button);
        btnDay3.setBackgroundResource(R.drawable.date_button);
        btnDay4.setBackgroundResource(R.drawable.date_button);
        btnDay5.setBackgroundResource(R.drawable.date_button);
        btnDay6.setBackgroundResource(R.drawable.date_button);
        btnDay7.setBackgroundResource(R.drawable.date_button);
        btnWeek.setBackgroundResource(R.drawable.date_button);

        btnDay1.setTextColor( getResources().getColor(R.color.colorDateButtonText));
        btnDay2.setTextColor( getResources().getColor(R.color.colorDateButtonText));
        btnDay3.setTextColor( getResources().getColor(R.color.colorDateButtonText));
        btnDay4.setTextColor( getResources().getColor(R.color.colorDateButtonText));
        btnDay5.setTextColor( getResources().getColor(R.color.colorDateButtonText));
        btnDay6.setTextColor( getResources().getColor(R.color.colorDateButtonText));
        btnDay7.setTextColor( getResources().getColor(R.color.colorDateButtonText));
        btnWeek.setTextColor( getResources().getColor(R.color.colorDateButtonText));

    }

    
    /**
     * Builds the eight button labels through getDaysOfWeek, which also queries the daily totals,
     * and marks the week button with the tinted border. It runs again after inserts, deletes and
     * time edits so the totals on the buttons follow the list.
     */
    private void setDateButtonLabels()
    {

        String theDays[] = null;



        try {

            // m_weekStartDate_default must parse as yyyy-MM-dd. If it does not, the exception is
            // only logged and theDays stays null for the setText calls below.
            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            Date date = formatter.parse(  m_weekStartDate_default  );
            theDays = getDaysOfWeek(date);

            for (String day : theDays) {
                System.out.println(day);
            }

        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }

        // Each label contains <br/> and <b> tags, so it is parsed as HTML; API 24 and up need the
        // mode argument, older versions use the one-argument form.
        if (Build.VERSION.SDK_INT >= 24) {
            btnDay1.setText( Html.fromHtml(theDays[0], Html.FROM_HTML_MODE_LEGACY));
            btnDay2.setText( Html.fromHtml(theDays[1], Html.FROM_HTML_MODE_LEGACY));
            btnDay3.setText( Html.fromHtml(theDays[2], Html.FROM_HTML_MODE_LEGACY));
            btnDay4.setText( Html.fromHtml(theDays[3], Html.FROM_HTML_MODE_LEGACY));
            btnDay5.setText( Html.fromHtml(theDays[4], Html.FROM_HTML_MODE_LEGACY));
            btnDay6.setText( Html.fromHtml(theDays[5], Html.FROM_HTML_MODE_LEGACY));
            btnDay7.setText( Html.fromHtml(theDays[6], Html.FROM_HTML_MODE_LEGACY));
            btnWeek.setText( Html.fromHtml(theDays[7], Html.FROM_HTML_MODE_LEGACY));

        } else {
            btnDay1.setText(Html.fromHtml(theDays[0]));
            btnDay2.setText(Html.fromHtml(theDays[1]));
            btnDay3.setText(Html.fromHtml(theDays[2]));
            btnDay4.setText(Html.fromHtml(theDays[3]));
            btnDay5.setText( Html.fromHtml(theDays[4]));
            btnDay6.setText( Html.fromHtml(theDays[5]));
            btnDay7.setText( Html.fromHtml(theDays[6]));
            btnWeek.setText( Html.fromHtml(theDays[7]));
        }

        // The tint is drawn over the border drawable with SRC_ATOP. The same tinted border marks
        // whichever range button is currently selected.
        Drawable drawable = getResources().getDrawable(R.drawable.date_button_border);
        drawable.setColorFilter(Color.parseColor("#3b5998") , PorterDuff.Mode.SRC_ATOP);

        btnWeek.setBackground(drawable);

    }


    /**
     * Each day button selects itself, resets the other seven, narrows the shown range to one date
     * and reloads. The week button restores the full range. The day offset runs from 0 for btnDay1
     * to 6 for btnDay7.
     */
    private void setupDateButtonListeners( )  {
        btnDay1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Drawable drawable = getResources().getDrawable(R.drawable.date_button_border);
                drawable.setColorFilter(Color.parseColor("#3b5998") , PorterDuff.Mode.SRC_ATOP);

                btnDay1.setBackground(drawable);
                btnDay2.setBackgroundResource(R.drawable.date_button);
                btnDay3.setBackgroundResource(R.drawable.date_button);
                btnDay4.setBackgroundResource(R.drawable.date_button);
                btnDay5.setBackgroundResource(R.drawable.date_button);
                btnDay6.setBackgroundResource(R.drawable.date_button);
                btnDay7.setBackgroundResource(R.drawable.date_button);
                btnWeek.setBackgroundResource(R.drawable.date_button);

                // btnDay1 is the week start itself, so no date arithmetic is needed. Both range
                // fields get the same String, so later reloads, inserts and the multi-page report
                // stay on this day.
                String theDate = m_weekStartDate_default;
                m_weekStartDate = theDate;
                m_weekEndDate = theDate;

                // Reloading into the existing adapter keeps the list, its divider and its row
                // listener; only the rows change.
                TimeEntryRepo repo = new TimeEntryRepo(mContext);
                arrListData = repo.TimeEntryCell(hh_label, mm_label, m_clientId, m_projectId,  "0",  m_sortday, theDate, theDate, false);
                myAdapter.refreshEvents(arrListData);
            }
        });

        btnDay2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Drawable drawable = getResources().getDrawable(R.drawable.date_button_border);
                drawable.setColorFilter(Color.parseColor("#3b5998") , PorterDuff.Mode.SRC_ATOP);
                btnDay2.setBackground(drawable);

                btnDay1.setBackgroundResource(R.drawable.date_button);
                btnDay3.setBackgroundResource(R.drawable.date_button);
                btnDay4.setBackgroundResource(R.drawable.date_button);
                btnDay5.setBackgroundResource(R.drawable.date_button);
                btnDay6.setBackgroundResource(R.drawable.date_button);
                btnDay7.setBackgroundResource(R.drawable.date_button);
                btnWeek.setBackgroundResource(R.drawable.date_button);

                // Offset 1 from the week start, computed by UtilityFunctions.addDate. The
                // remaining day buttons use offsets 2 to 6 in the same way.
                String theDate = UtilityFunctions.addDate(m_weekStartDate_default, 1);
                m_weekStartDate = theDate;
                m_weekEndDate = theDate;
                TimeEntryRepo repo = new TimeEntryRepo(mContext);
                arrListData = repo.TimeEntryCell(hh_label, mm_label, m_clientId, m_projectId, "0", m_sortday, theDate, theDate, false);
                myAdapter.refreshEvents(arrListData);

            }
        });

        btnDay3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Drawable drawable = getResources().getDrawable(R.drawable.date_button_border);
                drawable.setColorFilter(Color.parseColor("#3b5998") , PorterDuff.Mode.SRC_ATOP);
                btnDay3.setBackground(drawable);

                btnDay1.setBackgroundResource(R.drawable.date_button);
                btnDay2.setBackgroundResource(R.drawable.date_button);
                btnDay4.setBackgroundResource(R.drawable.date_button);
                btnDay5.setBackgroundResource(R.drawable.date_button);
                btnDay6.setBackgroundResource(R.drawable.date_button);
                btnDay7.setBackgroundResource(R.drawable.date_button);
                btnWeek.setBackgroundResource(R.drawable.date_button);

                String theDate = UtilityFunctions.addDate(m_weekStartDate_default, 2);
                m_weekStartDate = theDate;
                m_weekEndDate = theDate;
                TimeEntryRepo repo = new TimeEntryRepo(mContext);
                arrListData = repo.TimeEntryCell(hh_label, mm_label, m_clientId, m_projectId,  "0",  m_sortday, theDate, theDate, false);
                myAdapter.refreshEvents(arrListData);

            }
        });

        btnDay4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Drawable drawable = getResources().getDrawable(R.drawable.date_button_border);
                drawable.setColorFilter(Color.parseColor("#3b5998") , PorterDuff.Mode.SRC_ATOP);
                btnDay4.setBackground(drawable);

                btnDay1.setBackgroundResource(R.drawable.date_button);
                btnDay2.setBackgroundResource(R.drawable.date_button);
                btnDay3.setBackgroundResource(R.drawable.date_button);
                btnDay5.setBackgroundResource(R.drawable.date_button);
                btnDay6.setBackgroundResource(R.drawable.date_button);
                btnDay7.setBackgroundResource(R.drawable.date_button);
                btnWeek.setBackgroundResource(R.drawable.date_button);

                String theDate = UtilityFunctions.addDate( m_weekStartDate_default, 3);
                Log.d(TAG, "theDate:"+theDate);
                m_weekStartDate = theDate;
                m_weekEndDate = theDate;
                TimeEntryRepo repo = new TimeEntryRepo(mContext);
                arrListData = repo.TimeEntryCell(hh_label, mm_label, m_clientId, m_projectId,  "0",  m_sortday, theDate, theDate, false);
                myAdapter.refreshEvents(arrListData);

            }
        });

        btnDay5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Drawable drawable = getResources().getDrawable(R.drawable.date_button_border);
                drawable.setColorFilter(Color.parseColor("#3b5998") , PorterDuff.Mode.SRC_ATOP);
                btnDay5.setBackground(drawable);

                btnDay1.setBackgroundResource(R.drawable.date_button);
                btnDay2.setBackgroundResource(R.drawable.date_button);
                btnDay3.setBackgroundResource(R.drawable.date_button);
                btnDay4.setBackgroundResource(R.drawable.date_button);
                btnDay6.setBackgroundResource(R.drawable.date_button);
                btnDay7.setBackgroundResource(R.drawable.date_button);
                btnWeek.setBackgroundResource(R.drawable.date_button);

                String theDate = UtilityFunctions.addDate(m_weekStartDate_default, 4);
                Log.d(TAG, "theDate:"+theDate);
                m_weekStartDate = theDate;
                m_weekEndDate = theDate;
                TimeEntryRepo repo = new TimeEntryRepo(mContext);
                arrListData = repo.TimeEntryCell(hh_label, mm_label, m_clientId, m_projectId,  "0",  m_sortday, theDate, theDate, false);
                myAdapter.refreshEvents(arrListData);

            }
        });

        btnDay6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Drawable drawable = getResources().getDrawable(R.drawable.date_button_border);
                drawable.setColorFilter(Color.parseColor("#3b5998") , PorterDuff.Mode.SRC_ATOP);
                btnDay6.setBackground(drawable);

                btnDay1.setBackgroundResource(R.drawable.date_button);
                btnDay2.setBackgroundResource(R.drawable.date_button);
                btnDay3.setBackgroundResource(R.drawable.date_button);
                btnDay4.setBackgroundResource(R.drawable.date_button);
                btnDay5.setBackgroundResource(R.drawable.date_button);
                btnDay7.setBackgroundResource(R.drawable.date_button);
                btnWeek.setBackgroundResource(R.drawable.date_button);

                String theDate = UtilityFunctions.addDate(m_weekStartDate_default, 5);
                 m_weekStartDate = theDate;
                 m_weekEndDate = theDate;
                Log.d(TAG, "theDate:"+theDate);
                TimeEntryRepo repo = new TimeEntryRepo(mContext);
                arrListData = repo.TimeEntryCell(hh_label, mm_label, m_clientId, m_projectId,  "0",  m_sortday, theDate, theDate, false);
                myAdapter.refreshEvents(arrListData);

            }
        });

        btnDay7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Drawable drawable = getResources().getDrawable(R.drawable.date_button_border);
                drawable.setColorFilter(Color.parseColor("#3b5998") , PorterDuff.Mode.SRC_ATOP);
                btnDay7.setBackground(drawable);

                btnDay1.setBackgroundResource(R.drawable.date_button);
                btnDay2.setBackgroundResource(R.drawable.date_button);
                btnDay3.setBackgroundResource(R.drawable.date_button);
                btnDay4.setBackgroundResource(R.drawable.date_button);
                btnDay5.setBackgroundResource(R.drawable.date_button);
                btnDay6.setBackgroundResource(R.drawable.date_button);
                btnWeek.setBackgroundResource(R.drawable.date_button);

                String theDate = UtilityFunctions.addDate(m_weekStartDate_default, 6);
                Log.d(TAG, "theDate:"+theDate);
                m_weekStartDate = theDate;
                m_weekEndDate = theDate;
                TimeEntryRepo repo = new TimeEntryRepo(mContext);
                arrListData = repo.TimeEntryCell(hh_label, mm_label, m_clientId, m_projectId,  "0",  m_sortday, theDate, theDate, false);
                myAdapter.refreshEvents(arrListData);

            }
        });

        // WEEK
        btnWeek.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Drawable drawable = getResources().getDrawable(R.drawable.date_button_border);
                drawable.setColorFilter(Color.parseColor("#3b5998") , PorterDuff.Mode.SRC_ATOP);
                btnWeek.setBackground(drawable);

                btnDay1.setBackgroundResource(R.drawable.date_button);
                btnDay2.setBackgroundResource(R.drawable.date_button);
                btnDay3.setBackgroundResource(R.drawable.date_button);
                btnDay4.setBackgroundResource(R.drawable.date_button);
                btnDay5.setBackgroundResource(R.drawable.date_button);
                btnDay6.setBackgroundResource(R.drawable.date_button);
                btnDay7.setBackgroundResource(R.drawable.date_button);

                // Restoring the defaults also makes the add button open the date picker again,
                // because the two range fields no longer hold the same String.
                m_weekStartDate = m_weekStartDate_default;
                m_weekEndDate = m_weekEndDate_default;
                TimeEntryRepo repo = new TimeEntryRepo(mContext);
                arrListData = repo.TimeEntryCell(hh_label, mm_label, m_clientId, m_projectId,  "0",  m_sortday, m_weekStartDate_default, m_weekEndDate_default, false);
                myAdapter.refreshEvents(arrListData);

            }
        });

    }

    /**
     * Returns eight HTML labels. The first seven start at date and each holds the weekday, the
     * bold day of month and that day's total from sumDailyTotals. The eighth is the week label
     * with theTotals[7], so sumDailyTotals must return at least eight entries. For a start date on
     * the 3rd, the first label reads the weekday, a bold 3 and theTotals[0].
     */
    private String[]  getDaysOfWeek(Date date)
    {
        //Create a calendar object with the specified date
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        //Create an array
        String theDays[] = new String[8];

        TimeEntryRepo repo= new TimeEntryRepo(mContext);
        String theTotals[] = repo.sumDailyTotals(m_weekStartDate_default, m_weekEndDate_default);

        //Iterate the seven days of the week
        for(int i = 0; i < 7; i++)
        {
            //Get the date of the day
             int day = cal.get(Calendar.DAY_OF_MONTH);

            // Weekday abbreviation in the default locale, upper-cased, for example MON for Monday.
            String dayOfWeek = new SimpleDateFormat("EEE").format(cal.getTime()).toUpperCase();
            String theTotal = theTotals[ i];

            //Format date to be included in the array
            String dateString ;
            // Both branches build the same string; Html.fromHtml is applied later, in
            // setDateButtonLabels.
            if (Build.VERSION.SDK_INT >= 24) {
                dateString = String.format("%s<br/><b>%d</b><br/>%s", dayOfWeek, day,  theTotal);
             } else {
                dateString = String.format("%s<br/><b>%d</b><br/>%s", dayOfWeek, day,  theTotal);
             }

               theDays[i] = dateString;

            //Add a day before starting the next loop iteration
            cal.add(Calendar.DATE, 1);
        }

        String dateString;
        // The week label puts a blank where the day buttons have a day number, so its three lines
        // match theirs.
        dateString = String.format("%s<br/><b>%s</b><br/>%s", getString(R.string.week), " ", theTotals[7]);
        theDays[7] = dateString;

        return theDays;
    }



    /**
     * Replaces the action bar title with a custom view holding the submit, add, sort and two PDF
     * buttons and wires each one. getActionBar must return a bar, and onCreate calls this only on
     * API 16 and up.
     */
    private void addActionBar() {
        ActionBar ab = getActionBar();
        ab.setDisplayShowHomeEnabled(false);
        ab.setDisplayShowTitleEnabled(false);

        LayoutInflater inflator = LayoutInflater.from(this);
        View v = inflator.inflate(R.layout.actionbar_timeentry_cell, null);
        ImageButton btnSubmit = (ImageButton) v.findViewById(R.id.btnSubmit);
        ImageButton btnSortDay  = (ImageButton) v.findViewById(R.id.btnSortDay );
        ImageButton btnAddNew = (ImageButton) v.findViewById(R.id.btnAddNew);
        ImageButton btnPDF = (ImageButton) v.findViewById(R.id.btnViewPDF);
        ImageButton btnSinglePagePDF = (ImageButton) v.findViewById(R.id.btnSinglePagePDF);

        ab.setCustomView(v);
        ab.setDisplayShowCustomEnabled(true);
        btnSortDay.setBackgroundResource(R.drawable.button_border);
        btnSubmit.setBackgroundResource(R.drawable.button_border);
        btnAddNew.setBackgroundResource(R.drawable.button_border);
        btnPDF.setBackgroundResource(R.drawable.button_border);
        btnSinglePagePDF.setBackgroundResource(R.drawable.button_border);

        // The single-page report always covers the default week, even while one day is shown, but
        // it takes its client from the currently shown range.
        btnSinglePagePDF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // arrListData is null when the shown range has no rows, so no report is started
                // and a toast is shown instead.
                if (arrListData == null ) {
                    Toast.makeText(getApplicationContext(), "⚠️  No entries for selected date.", Toast.LENGTH_LONG).show();

                } else {

                    Intent i = new Intent(mContext,TimesheetSinglePagePDF.class);
                    i.putExtra("week",m_weekStartDate_default);
                    i.putExtra("reporttype","week");
                    i.putExtra("weeknumber",m_weeknumber);
                    TimeEntryRepo repo = new TimeEntryRepo(mContext);
                    String selectedClientId = repo.getSelectedClientTimeEntry(m_weekStartDate,m_weekEndDate);
                    Log.d("PDF", "SET clientId=" + selectedClientId);
                    i.putExtra("clientId",selectedClientId);
                    i.putExtra("projectId",m_projectId);
                    i.putExtra("weekstartdate",m_weekStartDate_default);
                    i.putExtra("weekenddate",m_weekEndDate_default);
                    startActivityForResult(i, PDF_ACTIVITY);

               }
            }
        });


            // The multi-page report receives the current range, which is a single day after a day
            // button has been pressed.
            btnPDF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {



                if (arrListData == null ) {
                    Toast.makeText(getApplicationContext(), "⚠️ No entries for selected date.", Toast.LENGTH_LONG).show();

                } else {

                TimeEntryRepo repo = new TimeEntryRepo(mContext);
                String selectedClientId = repo.getSelectedClientTimeEntry(m_weekStartDate, m_weekEndDate);

                Intent i = new Intent(mContext,TimesheetPDF.class);
                i.putExtra("clientId",selectedClientId);
                i.putExtra("week",m_weekStartDate);
                i.putExtra("reporttype","week");
                i.putExtra("weeknumber",m_weeknumber);
                i.putExtra("projectId",m_projectId);
                i.putExtra("weekstartdate",m_weekStartDate);
                i.putExtra("weekenddate",m_weekEndDate);

                Log.d("PDF", "startactivity clientId=" + selectedClientId);
                Log.d("PDF", "startactivity m_projectId=" + m_projectId);
                startActivityForResult(i, PDF_ACTIVITY);

                }

            }
        });

        
        // Returning false leaves the touch unconsumed, so the click listener above still fires.
        // The white filter only shows the press between down and up.
        btnPDF.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        btnPDF.setColorFilter(Color.argb(255, 255, 255, 255));
                        break;
                    case MotionEvent.ACTION_UP:
                        btnPDF.clearColorFilter();
                        break;
                }
                return false;
            }


        });

        btnSinglePagePDF.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        btnSinglePagePDF.setColorFilter(Color.argb(255, 255, 255, 255));
                        break;
                    case MotionEvent.ACTION_UP:
                        btnSinglePagePDF.clearColorFilter();
                        break;
                }
                return false;
            }


        });
        
        
        btnSortDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        btnSortDay.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        btnSortDay.setColorFilter(Color.argb(255, 255, 255, 255));
                        break;
                    case MotionEvent.ACTION_UP:
                        btnSortDay.clearColorFilter();
                        break;
                }
                return false;
            }


        });
        
        btnSortDay.setVisibility(View.GONE);


        // The submit work runs on ACTION_DOWN, not in a click listener. Returning true consumes
        // the down event, so the matching ACTION_UP still reaches this view and clears the green
        // filter.
        btnSubmit.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        btnSubmit.setColorFilter(Color.argb(255, 0, 255, 0));

                      Log.d(TAG, "SUBMIT ENTRIES");

                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setTitle("Submit entries ...");
                        builder.setMessage("Submitted entries can only be deleted by TTN admin.\n\n Proceed?");
                        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                TimeEntryRepo repo = new TimeEntryRepo(mContext);
                                // Only rows of the shown range and filters that are not yet
                                // submitted are fetched. Column 0 of each returned row is the
                                // AutoID sent to the upload task.
                                String arrSubmit[][] = repo.TimeEntry_NotSubmitted(m_weeknumber, m_weekStartDate, m_weekEndDate, m_clientId, m_projectId);
                                if (arrSubmit != null) {
                                    int intLen = arrSubmit.length;
                                    Log.d("SUB", "NOT SUBMITTED LEN:" + intLen);

                                    String code = "";
                                    String companykey = "";
                                    // When the code feature is active, the stored code is
                                    // decrypted with a key derived from the registration date. If
                                    // decryption throws, code stays empty and the uploads below
                                    // still run with that empty code.
                                    if (Prefs.Read(mContext, "codeactive").equals("1")) {
                                        UtilityFunctions util = new UtilityFunctions(mContext);
                                        String regdate = Prefs.Read(mContext, "regdate");
                                        companykey = util.getMDSKey(regdate);
                                        String code_enc_DB = Prefs.Read(mContext, "code");
                                        Log.d("TS", "mdskey len:" + companykey.length());
                                        Log.d("TS", "regdate=" + regdate);
                                        try {
                                            code = AES256Cipher.AES_Decode(code_enc_DB, companykey);
                                            Log.d("TS", "company key decoded");
                                        } catch (Exception err) {
                                            Log.d("TS", "KEY ERROR =" + err.getMessage().toString());

                                        }
                                    }

                                    // One TimesheetUpload task is started per entry. Each task's
                                    // delegate is this activity, so its result goes to
                                    // postTimesheetUploadResult and the list can reload once per
                                    // finished upload.
                                    for (int i = 0; i < arrSubmit.length; i++) {
                                        String autoid = arrSubmit[i][0];
                                        Log.d("SUB:", i + " Submit AID:" + autoid);
                                        TimesheetUpload asyncTask = new TimesheetUpload(mContext);
                                        asyncTask.delegate = TimeEntryActivity.this;
                                        asyncTask.execute(autoid, code);
                                    }

                                } else {
                                   util.CustomToast(mContext, "⚠️ No entries to submit",3, false);
                                }

                                dialog.dismiss();
                            }
                        });

                        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.dismiss();
                            }
                        });

                        AlertDialog alert = builder.create();
                        // The confirmation is built on every press, but it is shown only when
                        // UtilityFunctions reports a connection; otherwise a toast explains that
                        // submitting needs one.
                        if (util.isInternetAvailable()) {
                            alert.show();
                        } else {
                            Toast.makeText(getApplicationContext(), "No connection found!" +
                                    "\nUnable to submit without a connection.", Toast.LENGTH_LONG).show();
                        }

                        return true;

                    case MotionEvent.ACTION_UP:
                        btnSubmit.clearColorFilter();
                        return true;
                }
                return false;
            }


        });

        // Adding also runs on ACTION_DOWN. isValidUser requires a subscription with zero or more
        // days left; otherwise a toast with the not-subscribed text is shown.
        btnAddNew.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        btnAddNew.setColorFilter(Color.argb(255, 255, 0, 0));
                        if ( isValidUser() ) {
                            // A day button stores one String in both range fields, so this branch
                            // adds the entry on that day straight away. In week view the date
                            // picker from onCreateDialog asks which day of the week to use.
                            if (m_weekStartDate == m_weekEndDate) {
                                insertNewEntry(m_weekStartDate);
                            } else {
                                showDialog(DATE_DIALOG_ID);
                            }
                        } else {

                            String msg = getString(R.string.not_subscribed);
                            util.CustomToast(mContext, msg,3, true);
                        }

                        break;
                    case MotionEvent.ACTION_UP:
                        btnAddNew.clearColorFilter();


                        break;
                }
                return false;
            }


        });
        
    }
    
    /**
     * Creates the adapter that later loads reuse through refreshEvents, also when the first load
     * has no rows.
     */
    void SetupCustomAdapter() {
        // The paidfilter pref must hold an integer string; here its value is only logged.
        TimeEntryRepo repo= new TimeEntryRepo(this);
        int paid_filter = Integer.parseInt(Prefs.Read(this, "paidfilter"));
        Prefs.Read(this, "expensefilter");
        Log.d("SPIN", "Setup CustomAdapter() paid_filter=" + paid_filter);

        String hh_label = getString(R.string.h);
        String mm_label = getString(R.string.m);

        try {

            arrListData = repo.TimeEntryCell(hh_label, mm_label, m_clientId, m_projectId,  "0",  m_sortday, m_weekStartDate, m_weekEndDate, false);

            ListView lView1 = (ListView) findViewById(R.id.listView1);
            myAdapter = new MyCustomAdapter(this, arrListData);
            // With no rows the list gets no adapter here. refreshList, run from onResume, attaches
            // the adapter in either case.
            if (arrListData != null) {

                lView1.setAdapter(myAdapter);

                lView1.setDivider(new ColorDrawable(0x99336699));
                lView1.setDividerHeight(1);
                lView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {


                    }

                });

            } else {
                // empty list
                lView1.setAdapter(null);
                Log.d("TEST", "TODO blank list - show help");

            }
        } catch (Exception err) {
            Log.d("TEST", "error:" + err.getMessage());
        }

    }


    /**
     * Runs after onCreate and after every return from another screen, such as the weekly form or a
     * report, so the list shows changes made there. Both filter prefs must be integer strings. The
     * currentmanager pref is cleared each time.
     */
    @Override
    public void onResume() {  // After a pause OR at startup
        super.onResume();
        refreshList( Integer.parseInt(Prefs.Read(TimeEntryActivity.this, "paidfilter")), Integer.parseInt(Prefs.Read(TimeEntryActivity.this, "expensefilter"))  );
        Prefs.Write(mContext, "currentmanager", "");

    }

    /**
     * Writes the paid filter back to prefs and reloads the current range into the existing
     * adapter. expense_filter is not read.
     */
    private void refreshList(int paid_filter, int expense_filter) {
        try {
            // Writing the pref back is wrapped so a failing write is only logged and the reload
            // below still happens.
            Prefs.Write(TimeEntryActivity.this, "paidfilter", String.valueOf(paid_filter));
        }
        catch (IllegalStateException e){
            Log.d(TAG, "ERR:" + e.getMessage());
        }
        catch (Exception e){
            Log.d(TAG, "ERROR:" + e.getMessage());
        }
        String hh_label = getString(R.string.h);
        String mm_label = getString(R.string.m);
        TimeEntryRepo repo= new TimeEntryRepo(TimeEntryActivity.this);

        // myAdapter must already exist at this point, which SetupCustomAdapter in onCreate
        // ensures.
        arrListData = repo.TimeEntryCell(hh_label, mm_label, m_clientId, m_projectId,  "0",  m_sortday, m_weekStartDate, m_weekEndDate, false);

        ListView lView1 = (ListView) findViewById(R.id.listView1);
        myAdapter.refreshEvents(arrListData);
        {
            lView1.setAdapter(myAdapter);
            lView1.setDivider(new ColorDrawable(0x99336699));
            lView1.setDividerHeight(1);

            // Replaces the row listener set in SetupCustomAdapter; from the first onResume on, a
            // row tap opens the weekly form for the default week.
            lView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                    if (! boolShowCheckBox) {
                        // the weekly form (TimeEntryTemp row) of the shown week
                        String weekstarting= m_weekStartDate_default;
                        int studentid = new StudentRepo(mContext).getWeekFormId(weekstarting);
                        Intent intent = new Intent(getApplicationContext(), StudentDetail.class);
                        intent.putExtra("student_Id", studentid);
                        intent.putExtra("weekstarting", weekstarting);
                        Log.d("TEST", "lView1 listener" + weekstarting + studentid);
                        startActivity(intent);
                    }
                }

            });

        }
    }


    /**
     * Rounds half up to places decimals through BigDecimal; negative places throw
     * IllegalArgumentException. For 20 minutes, 20/60 = 0.3333 gives 0.333 with places 3. new
     * BigDecimal(double) keeps the exact binary value, so a value that prints with a five at the
     * cut can lie just below it and round down.
     */
    public static double round(double value, int places) {
        if ( places < 0) throw new IllegalArgumentException();
        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(places, RoundingMode.HALF_UP);
        value = bd.doubleValue();
        return value;
    }


    /**
     * Handles showDialog(DATE_DIALOG_ID) from the add button: a date picker opened on today and
     * limited to the default week, whose result goes to datePickerListener. Other ids return null.
     * The custom theme is used from API 21, except on release 5.0, which keeps the default.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        int theme=0;
        if (Build.VERSION.SDK_INT >= 21) {
            theme = R.style.datepickerCustom;
        }

        if (Build.VERSION.RELEASE.equals("5.0")) {
            theme = 0;
        }

        Log.d("BUTTON", "Build.VERSION.RELEASE = " + Build.VERSION.RELEASE);
        final Calendar c = Calendar.getInstance();
        year = c.get(c.YEAR);
        month = c.get(c.MONTH);
        day = c.get(c.DAY_OF_MONTH);
        switch (id) {
            case DATE_DIALOG_ID:

                DatePickerDialog datePickerDialog = new DatePickerDialog(this, theme, datePickerListener, year, month, day);
                datePickerDialog.setTitle(getString((R.string.date)));
                SimpleDateFormat sdf = null;
                Date mindate = null;
                Date maxdate = null;
                sdf = new SimpleDateFormat("yyyy-MM-dd");
                // If either bound fails to parse, the picker opens without limits and the error is
                // only logged.
                try {
                    mindate = sdf.parse(m_weekStartDate_default);
                    maxdate = sdf.parse(m_weekEndDate_default);

                    datePickerDialog.getDatePicker().setMinDate(mindate.getTime());
                    datePickerDialog.getDatePicker().setMaxDate(maxdate.getTime());
                } catch (Exception error) {
                    error.printStackTrace();
                    Log.d("TEST", "ERROR _ DATE LIMITS");
                }

                // Passing the dialog itself as the positive listener lets DatePickerDialog deliver
                // the picked date to datePickerListener when Done is pressed.
                datePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, (getString(R.string.done)), datePickerDialog);
                datePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, (getString(R.string.cancel)),     new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        if (i == DialogInterface.BUTTON_NEGATIVE) {
                            Log.d(TAG, "Cancel");
                        }

                    }
                });

                return datePickerDialog;
        }
        return null;
    }

    /**
     * Turns the picked date into yyyy-MM-dd and inserts an entry on it. DatePicker months start at
     * 0, hence the +1: picking the 5th of March gives selectedMonth 2, stored as 3, and pad turns
     * the date into year-03-05.
     */
    private DatePickerDialog.OnDateSetListener datePickerListener
            = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int selectedYear,
                              int selectedMonth, int selectedDay) {
            year = selectedYear;
            month = selectedMonth+1;
            day = selectedDay;
            String theDate = year + "-" + UtilityFunctions.pad(month) + "-" + UtilityFunctions.pad(day) ;
            Log.d(TAG, " SELECTED DATE IS " + theDate);

            // isShown skips calls made while the picker view is not on screen, so an entry is
            // inserted only from a visible picker.
            if (view.isShown()) {
                insertNewEntry(theDate);
            }

        }
    };


    /**
     * Builds and stores a new entry on EntryDate with the default client and project, the user's
     * cost per hour and default times from prefs, then reloads the list and the button totals. The
     * userid, companyid, codeactive, otratet1, otratet2 and paidbreak prefs must hold numbers, or
     * the parsing throws.
     */
    private void insertNewEntry(String EntryDate) {

        TimeEntryRepo repo = new TimeEntryRepo(this);
        // The new AutoID is taken before insert and also stored in m_autoid, which calcDailyHours
        // uses as the key of its row update.
        int nextAutoID = repo.getNextAutoID();
        Log.d("TEST", "INSERT NEW ENTRY with autoid=" + nextAutoID);
        m_autoid = String.valueOf(nextAutoID);

        ProjectRepo projrepo = new ProjectRepo(TimeEntryActivity.this);
        String defaultProject = projrepo.getDefaultProjectName();
        int defaultProjectId = projrepo.getProjectId(defaultProject);
        ClientRepo clientrepo = new ClientRepo(TimeEntryActivity.this);
        String defaultClient = clientrepo.getDefaultClientName();
        int defaultClientId = clientrepo.getClientId(defaultClient);
        // The default project's charge-out and, below, the logged-in user's cost per hour are
        // copied into the entry when it is created.
        double cost_applied_def = projrepo.getChargeOutApplied(defaultProjectId);

        UserRepo userrepo = new UserRepo(TimeEntryActivity.this);
        int userid = Integer.valueOf(Prefs.Read(TimeEntryActivity.this, "userid"));
        double usercostperhour = userrepo.getUserCostPerHour(userid);


        Log.d("INS", "INSERT NEW ENTRY with date=" + EntryDate);
        Log.d("INS", "INSERT NEW ENTRY with project=" + defaultProject);
        Log.d("INS", "INSERT NEW ENTRY with client=" + defaultClient);


        String finishtime = "";
        String breaktime = "";

        TimeEntry timeentry = new TimeEntry();

        timeentry.TimeEntryID = nextAutoID;
        timeentry.ClientID = defaultClientId;
        timeentry.ProjectID = defaultProjectId;
        timeentry.EntryDate = EntryDate;
        timeentry.Project = defaultProject;
        timeentry.Client = defaultClient;

        String starttime= Prefs.Read(mContext, "starttime");
        finishtime= Prefs.Read(mContext, "finishtime");
        breaktime= Prefs.Read(mContext, "breaktime");

        // a later entry on the same day starts where the previous one finished
        String nextStartTime = repo.getFinishTimeForDate(EntryDate);
        Log.d("INS", "nextStartTime=" + nextStartTime);
        
        // When another entry on this day already has a finish time, the new one starts there with
        // no finish or break, so its hours come out as 0 until a finish is picked. For example, a
        // morning entry ending 12:30 makes the new entry start at 12:30.
        if (!nextStartTime.equals("")) {
            starttime = nextStartTime;
            finishtime = "";
            breaktime = "";
        }

        timeentry.StartTime = starttime;
        timeentry.BreakTime = breaktime;
        timeentry.FinishTime = finishtime;
        timeentry.OverTime = "";

        Log.d("INS", "finishtime=" + finishtime);

        String theOvertime = "";

        // calcDailyHours runs with m_autoid already set to the new id, and its return value fills
        // HoursNormal and HoursTotal. With prefs of 08:30 to 17:00 and an unpaid 00:30 break the
        // result is 8.0.
        int paidbreak =   Integer.parseInt(Prefs.Read(TimeEntryActivity.this, "paidbreak"));
        double calculatedHours = calcDailyHours("1", starttime, finishtime, breaktime, theOvertime, paidbreak);
        timeentry.Task = "";
        timeentry.Comments = "";
        timeentry.HoursOverTime = 0;
        timeentry.HoursNormal = calculatedHours;
        timeentry.HoursTotal = calculatedHours;
        timeentry.UserID = userid;
        timeentry.CompanyID = Integer.valueOf(Prefs.Read(TimeEntryActivity.this, "companyid"));
        timeentry.EntryMethod = 0;
        // The encrypted flag mirrors the codeactive pref, the same switch the submit button checks
        // before decrypting the code.
        timeentry.encrypted = Integer.valueOf(Prefs.Read(TimeEntryActivity.this, "codeactive"));
        timeentry.ot1Rate = Double.valueOf(Prefs.Read(TimeEntryActivity.this, "otratet1"));
        timeentry.ot2Rate = Double.valueOf(Prefs.Read(TimeEntryActivity.this, "otratet2"));
        timeentry.Fullname = Prefs.Read(TimeEntryActivity.this, "fullname");
        timeentry.PaidBreak = paidbreak;
        timeentry.UserIDCreator = Integer.valueOf(Prefs.Read(TimeEntryActivity.this, "userid"));
        timeentry.CostApplied = usercostperhour;
        timeentry.ChargeOutApplied = cost_applied_def;
        timeentry.Project = defaultProject;
        timeentry.Client = defaultClient;


        // insert returns the stored id; keeping it in m_insertedAutoId lets getView mark the new
        // row.
        m_insertedAutoId = String.valueOf(repo.insert(timeentry));

        arrListData = repo.TimeEntryCell(hh_label, mm_label, m_clientId, m_projectId,  "0",  m_sortday, m_weekStartDate, m_weekEndDate, false);

        myAdapter.refreshEvents(arrListData);
        // The button totals are rebuilt because the new entry may already carry hours from the
        // default times.
        setDateButtonLabels();

    }


    /**
     * Home closes the screen with the slide-back animation and consumes the event. The other items
     * act and then fall through to the superclass, whose result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        if (id == android.R.id.home) {
            Log.d(TAG, "r.id.home pressed");
            finish();
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
            return true;
        }
        if (id == R.id.btnMenuClients) {
            startActivity(new Intent(getApplicationContext(), ClientList.class));
        }

        if (id == R.id.btnMenuContactUs) {

            String msg = "Please enter your enquiry.\n We will endeavour to respond ASAP \n(Please bear in mind time zone difference)";
            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
            sendEmail();
        }

        if (id == R.id.btnMenuWhatsNew) {
            showWhatsNew();
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens a chooser for a plain-text mail to the support address with a body from
     * UtilityFunctions. The second EXTRA_TEXT put replaces the first, so the HTML-parsed body is
     * the one sent. Any exception while building or starting the intent shows a toast.
     */
    protected void sendEmail() {

        String[] TO = {  "contact@timesheet.example"};

        try
        {
            String body = "";
            UtilityFunctions util = new UtilityFunctions(TimeEntryActivity.this);
            body = util.getContactUsBody();
            Intent emailIntent = new Intent(Intent.ACTION_SEND,  Uri.parse("mailto:"));
            emailIntent.setType("text/plain");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
            emailIntent.putExtra(Intent.EXTRA_SUBJECT , "Online Contact Request: Timesheet +");
            emailIntent.putExtra(Intent.EXTRA_TEXT , body);
            emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(""+body));

            TimeEntryActivity.this.startActivity(Intent.createChooser(emailIntent, "Choose an email client from..."));

        }
        catch (Exception error)
        {
            Toast.makeText(TimeEntryActivity.this,
                    "No email client installed.",
                    Toast.LENGTH_LONG).show();

        }

    }

    /**
     * Shows the six hint strings, each followed by a blank line, in one dialog with a Done button.
     */
    private void showHints()
    {
        String strHintA = getString(R.string.hint_1) + "\n\n"                                       ;
        String strHintB = getString(R.string.hint_2) + "\n\n"                                       ;
        String strHintC = getString(R.string.hint_3) + "\n\n"                                       ;
        String strHintD = getString(R.string.hint_4) + "\n\n"                                       ;
        String strHintE = getString(R.string.hint_5) + "\n\n"                                       ;
        String strHintF = getString(R.string.hint_6) + "\n\n"                                       ;

        ImageView imageView = new ImageView(this);
        imageView.setImageResource(R.drawable.splash_startup);


        AlertDialog alertDialog=new AlertDialog.Builder(this).setTitle(getString(R.string.hint_title)).setIcon(R.drawable.ic_info_black_24dp).setMessage(strHintA+strHintB+strHintC+strHintD+strHintE+strHintF).setNeutralButton(getString(R.string.done),null).show();
    }

    /**
     * Shows a dialog whose only content is the startup image, with a Done button.
     */
    private void showWhatsNew()
    {

        ImageView imageView = new ImageView(this);
        imageView.setImageResource(R.drawable.splash_startup);


        AlertDialog alertDialog=new AlertDialog.Builder(this).setTitle(getString(R.string.whats_new)).setIcon(R.drawable.ic_info_black_24dp).setView(imageView).setNeutralButton(getString(R.string.done),null).show();


    }

    /**
     * Shows a plain message dialog with an OK button and logs the message first.
     */
    void alert(String message) {

        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(TAG, "Showing alert dialog: " + message);
        bld.create().show();

    }

    /**
     * Only a return from the map screen reloads the list, whatever the result code, so each row's
     * map icon reflects any location stored there.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == MAPS_ACTIVITY) {


            Log.d("MAPS", "REFESH LIST");

            TimeEntryRepo repo = new TimeEntryRepo(mContext);
            arrListData = repo.TimeEntryCell(hh_label, mm_label, m_clientId, m_projectId, "0", m_sortday, m_weekStartDate, m_weekEndDate, false);
            myAdapter.refreshEvents(arrListData);

        }
    }

    /**
     * Wires the footer buttons, which onCreate shows only below API 18. The settings and new
     * buttons are hidden here, and the purchase button's listener does nothing.
     */
    void addDonutButtons() {

        Button btnPrefs=(Button)findViewById(R.id.btnPrefs);
        Button btnNew=(Button)findViewById(R.id.btnNew);
        Button btnClient=(Button)findViewById(R.id.btnClient);
        Button btnHints=(Button)findViewById(R.id.btnHints);
        Button btnPurchase=(Button)findViewById(R.id.btnPurchase);
        Button btnContactUs=(Button)findViewById(R.id.btnContactUs);

        btnPrefs.setVisibility(View.GONE);
        btnNew.setVisibility(View.GONE);
        btnPrefs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent i = new Intent(mContext,SettingsActivity.class);
                startActivity(i);

            }
        });
        btnNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if ( isValidUser() ) {
                    Dialog dt = createdDialog(0);
                    dt.show();
                }
            }
        });


        btnClient.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), ClientList.class);
                startActivity(intent);
            }
        });



        btnPurchase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


            }
        });

        btnHints.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showHints();
            }
        });

        btnContactUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                sendEmail();
            }
        });
    }



    protected void exportData() {

    }


    @Override
    public void onClick(View v) {

    }


    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed() ");
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_timeentry, menu);
        return true;
    }


    /**
     * A subscription counts as valid while daysRemainingOnSubscription is zero or more; a negative
     * count blocks adding entries.
     */
    private boolean isValidUser() {

        InAppHelper inapp= new InAppHelper(TimeEntryActivity.this);
        int daysLeft = inapp.daysRemainingOnSubscription();
        return ( daysLeft >= 0 ) ? true : false;

    }


    /**
     * Fills one row's client spinner: submitted rows, flag 1, get clientListAll and all others
     * clientList. A new ArrayAdapter is made on each call, but the lists it wraps are shared by
     * every row.
     */
    private void loadClientSpinnerData(Spinner spinner, int submitted) {
        // submitted entries may show inactive clients too
        if (submitted == 1) {
            ArrayAdapter<SpinnerObject> spinnerAdapter = new ArrayAdapter<SpinnerObject>(TimeEntryActivity.this, R.layout.spinner_item, clientListAll);
            spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(spinnerAdapter);
        } else {
            ArrayAdapter<SpinnerObject> spinnerAdapter = new ArrayAdapter<SpinnerObject>(TimeEntryActivity.this, R.layout.spinner_item, clientList);
            spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(spinnerAdapter);
        }
    }

    /**
     * Same choice as for clients, between projectListAll and projectList.
     */
    private void loadProjectSpinnerData(Spinner spinner, int submitted) {
        // submitted entries may show inactive projects too
         if (submitted == 1) {
            ArrayAdapter<SpinnerObject> spinnerAdapter = new ArrayAdapter<SpinnerObject>(TimeEntryActivity.this, R.layout.spinner_item, projectListAll);
            spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(spinnerAdapter);
        } else {
            ArrayAdapter<SpinnerObject> spinnerAdapter = new ArrayAdapter<SpinnerObject>(TimeEntryActivity.this, R.layout.spinner_item, projectList);
            spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(spinnerAdapter);
        }

    }


    /**
     * Returns the position of the first item whose toString equals myString ignoring case, or -1
     * when none does or the spinner is empty. For items Alpha, Beta and the value beta the result
     * is 1.
     */
    private int getSpinnerIndex(Spinner theSpinner, String myString) {
        int index = -1;
        for (int i = 0; i < theSpinner.getCount(); i++) {
            if (theSpinner.getItemAtPosition(i).toString().equalsIgnoreCase(myString)) {
                index = i;
                break;
            } else {
                index = -1;
            }
        }

        return index;
    }

    /**
     * Finds the time a picker should open on and, as a side effect, stores it in the hour and
     * minute fields that createdDialog uses to seed the picker. Type 1 to 4 stands for start,
     * finish, break and overtime. A blank field falls back to the matching pref, and a missing
     * pref is set to a built-in default. Returns null after a toast when the text cannot be split
     * and parsed.
     */
    private Date getDefaultTime(int type, EditText txt) {

        String theFieldDisplay = txt.getText().toString();

        String pdf_time_format = Prefs.Read(TimeEntryActivity.this, "pdftimeformat");
        // Text longer than HH:MM is passed through GetTimeAS24Hour before it is split.
        if (theFieldDisplay.length() > 5) {
            theFieldDisplay = UtilityFunctions.GetTimeAS24Hour(theFieldDisplay);
            Log.d("TIME2", "getDefaultTime convert time");
            Log.d("TIME2", "getDefaultTime option=" + type  + " field value=" + theFieldDisplay);
        }

        String theTime = "";

        if (! theFieldDisplay.matches("")) { // if not blank
            Log.d("TIME", "1- thetime =" + theFieldDisplay);
            theTime = theFieldDisplay;

        }  else  {   // if blank
             theTime = null;
            if (type == 1)  {
                Log.d("TIME2", "thetime =" + theTime);
                theTime = Prefs.Read(TimeEntryActivity.this, "starttime");
                if (theTime == null  || theTime.isEmpty() || theTime.equals("null") ) {
                    theTime = "08:30";
                    Prefs.Write(TimeEntryActivity.this,  "starttime", "08:30"); // initial value
                }
            }

            if (type == 2) {
                theTime = Prefs.Read(TimeEntryActivity.this, "finishtime");
                if (theTime == null || theTime.isEmpty() || theTime.equals("null") ) {
                    theTime = "17:00";
                    Prefs.Write(TimeEntryActivity.this,  "finishtime", "17:00" );
                }
            }
            if (type == 3) {
                theTime = Prefs.Read(TimeEntryActivity.this,  "breaktime");
                if (theTime == null || theTime.isEmpty() || theTime.equals("null") ) {
                    theTime = "00:30";
                    Prefs.Write(TimeEntryActivity.this,  "breaktime", "00:30");
                }
            }
            if (type == 4) {
                theTime = Prefs.Read(TimeEntryActivity.this, "overtime");
                if (theTime == null || theTime.isEmpty() || theTime.equals("null") ) {
                    theTime = "00:00";
                    Prefs.Write(TimeEntryActivity.this, "overtime", "00:00");
                }
            }
        }

       Log.d("TIME2", "thetime =" + theTime);
        // Splitting 17:05 gives hour 17 and minute 5. The Date parsed from 17:5 only builds the
        // caller's Calendar, while hour and minute carry the value to the picker. SimpleDateFormat
        // is lenient by default, so an hour of 17 still parses with the hh pattern.
        String[] units = theTime.split(":"); //will break the string up into an array

        SimpleDateFormat sdfTime = new SimpleDateFormat("hh:mm");;
        Date dateTime = null;

        try {
            hour = Integer.valueOf(units[0]);
            minute = Integer.valueOf(units[1]);
            String printStartTime=hour + ":" + minute  ;
            dateTime = sdfTime.parse(printStartTime);

        } catch (Exception err) {

            Toast.makeText(mContext, err.getMessage(), Toast.LENGTH_SHORT).show();

        }

        return dateTime;

    }

    /**
     * Same lookup as getDefaultTime, except that a non-blank field is split from its raw text, so
     * the converted 24-hour value is logged but not used.
     */
    private Date XXXgetDefaultTime(int type, EditText txt) {

        String theFieldDisplay = txt.getText().toString();

        Log.d("TEST", "getDefaultTime option=" + type  + " field value="+theFieldDisplay );

        if (theFieldDisplay.length() > 5) {
            theFieldDisplay = UtilityFunctions.GetTimeAS24Hour(theFieldDisplay);
            Log.d("TIME2", "getDefaultTime convert time");
            Log.d("TIME2", "getDefaultTime option=" + type  + " field value=" + theFieldDisplay);
        }

        String theTime = "";
        if (! theFieldDisplay.matches("")) { // if not blank
            theTime = txt.getText().toString();
        } else {
            theTime = null;
            if (type == 1)  { // or we will display default time (from prefs) -- also not in db
                theTime = Prefs.Read(TimeEntryActivity.this, "starttime");

                if (theTime == null  || theTime.isEmpty() || theTime.equals("null") ) {
                    theTime = "08:30";
                    Prefs.Write(TimeEntryActivity.this,  "starttime", "08:30"); // initial value
                }
            }

            if (type == 2) {
                theTime = Prefs.Read(TimeEntryActivity.this, "finishtime");
                if (theTime == null || theTime.isEmpty() || theTime.equals("null") ) {
                    theTime = "17:00";
                    Prefs.Write(TimeEntryActivity.this,  "finishtime", "17:00" );
                }
            }
            if (type == 3) {
                theTime = Prefs.Read(TimeEntryActivity.this,  "breaktime");
                if (theTime == null || theTime.isEmpty() || theTime.equals("null") ) {
                    theTime = "00:30";
                    Prefs.Write(TimeEntryActivity.this,  "breaktime", "00:30");
                }
            }
            if (type == 4) {
                theTime = Prefs.Read(TimeEntryActivity.this, "overtime");
                if (theTime == null || theTime.isEmpty() || theTime.equals("null") ) {
                    theTime = "00:00";
                    Prefs.Write(TimeEntryActivity.this, "overtime", "00:00");
                }
            }
        }

        String[] units = theTime.split(":"); //will break the string up into an array

        SimpleDateFormat sdfTime = new SimpleDateFormat("hh:mm");;
        Date dateTime = null;

        try {
            hour = Integer.valueOf(units[0]);
            minute = Integer.valueOf(units[1]);
            String printStartTime= hour + ":" + minute  ;
            dateTime = sdfTime.parse(printStartTime);

        } catch (Exception err) {

            Toast.makeText(mContext, err.getMessage(), Toast.LENGTH_SHORT).show();

        }

        return dateTime;
    }


    /**
     * Remembers the field and calendar that timeSetListener will update, then opens the start and
     * finish time picker, which createdDialog builds for DATE_DIALOG_ID.
     */
    public void showDateDialog(EditText timeField, Calendar thetime) {

        activeDateDisplay = timeField;
        activeDate = thetime;
        Log.d("TEST", "activeDateDisplay = " +  activeDateDisplay  );

        Dialog dt = createdDialog(DATE_DIALOG_ID);
        dt.show();

    }

    /**
     * Same as showDateDialog but opens the always-24-hour picker used for break and overtime
     * durations.
     */
    public void showDurationDialog(EditText durationField, Calendar theduration) {


        activeDateDisplay = durationField;
        activeDate = theduration;

        Dialog dt = createdDialog(TIME_DIALOG_ID);
        dt.show();

    }


    /**
     * Builds a fresh time picker for i on each call: TIME_DIALOG_ID gives a 24-hour duration
     * picker, DATE_DIALOG_ID a start and finish picker that follows m_bIs24Hour, and other ids
     * return null. Both open on the hour and minute fields and get Cancel and Clear buttons. With
     * an interval on, the minute column is swapped for a list of steps when the dialog shows.
     */
    protected Dialog createdDialog(int i){
        int theme = 0;
        if (Build.VERSION.SDK_INT >= 21) {
            theme = R.style.datepickerCustom;
        }

        Log.d("BUTTON", "Build.VERSION.RELEASE = " + Build.VERSION.RELEASE);
        if (Build.VERSION.RELEASE.equals("5.0")){
            theme = 0;
        }

        // These checks reset theme to 0 on API 21 and up, so on every version the picker is built
        // with theme 0, the context's default theme.
        if (Build.VERSION.SDK_INT >= 21) {
            theme = 0;
        }

        if (Build.VERSION.SDK_INT >= 22) {
            theme = 0;
        }


        // Turns minutes into a step index before the picker is built. For example, 40 minutes with
        // a 15-minute step gives 40/15 = 2, which the picker shows as 30; the remainder is
        // dropped.
        if (_boolIntervalOn) {
            Log.d("BUTTON", "time selected h=" + hour + " m=" + minute);
            // set minute to be the INDEX of the array
            minute = minute/_timeInterval;
            // an index past the last interval wraps back to 0
            if (_timeInterval == 5) {
                if (minute > 11) minute = 0;
            }
            if (_timeInterval == 10) {
                if (minute > 5) minute = 0;
            }
            if (_timeInterval == 15) {
                if (minute > 3) minute = 0;
            }
            Log.d("BUTTON", "minute index = " + minute);
        }

        switch(i){




            case TIME_DIALOG_ID:
                //Duration Dialog
                 TimePickerDialog tp = new TimePickerDialog(this, theme, timeSetListener, hour, minute, true);
                 // Time_Label was set by the tapped field, for example the break label with the
                 // paid suffix.
                 tp.setTitle(Time_Label);

                tp.setButton(DialogInterface.BUTTON_NEGATIVE, Cancel_Label, new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int which) {
                        Log.d("BUTTON", "Cancel");
                        tp.dismiss();
                    }
                });

                // Clear sets the time to 00:00 and calls updateDisplay with false, so a duration
                // field shows 00:00 rather than going blank.
                tp.setButton(DialogInterface.BUTTON_NEUTRAL, Clear_Label, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d("BUTTON", "Clear=" + String.valueOf(activeDateDisplay) );
                        hour = 0;
                        minute = 0;
                        updateDisplay(activeDateDisplay, false);
                        tp.dismiss();
                    }
                });

                if (_boolIntervalOn) {
                    tp.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            try {
                                // The minute NumberPicker is found by walking the platform's
                                // internal time picker layout: first child, then its third child.
                                // If that lookup fails, the picker keeps its minute column set
                                // to the real minute and the interval is turned off.
                                int mTimePickerId = getResources().getIdentifier("timePickerLayout", "id", "android");
                                ViewGroup timePicker = (ViewGroup) tp.findViewById(mTimePickerId);
                                NumberPicker minuteSpinner = (NumberPicker) ((ViewGroup) timePicker.getChildAt(0)).getChildAt(2);
                                Log.d("BUTTON", "2:onShow:minute=" + minute);
                                // For a 5-minute step the column gets 12 values, index 0 to 11,
                                // labelled 00 to 55; setValue then selects the index computed in
                                // createdDialog.
                                if (_timeInterval == 5) {
                                    minuteSpinner.setMinValue(0);
                                    minuteSpinner.setMaxValue(11);

                                    // Note we set, 0=0 min, 1=5 min etc
                                    minuteSpinner.setDisplayedValues(new String[]{"00", "05", "10", "15", "20", "25", "30", "35", "40", "45", "50", "55"});
                                    minuteSpinner.setValue(minute);

                                    // restore default range
                                    minuteSpinner.setMinValue(0);
                                    minuteSpinner.setMaxValue(11);

                                }
                                if (_timeInterval == 10) {
                                    minuteSpinner.setMinValue(0);
                                    minuteSpinner.setMaxValue(5);

                                    minuteSpinner.setDisplayedValues(new String[]{"00", "10", "20", "30", "40", "50"});
                                    minuteSpinner.setValue(minute);

                                    // restore default range
                                    minuteSpinner.setMinValue(0);
                                    minuteSpinner.setMaxValue(5);

                                }
                                if (_timeInterval == 15) {
                                    minuteSpinner.setMinValue(0);
                                    minuteSpinner.setMaxValue(3);

                                    minuteSpinner.setDisplayedValues(new String[]{"00", "15", "30", "45"});
                                    minuteSpinner.setValue(minute);

                                    // restore default range
                                    minuteSpinner.setMinValue(0);
                                    minuteSpinner.setMaxValue(3);

                                }

                            } catch (Exception err) {
                                // The index is turned back into minutes, for example 2 × 15 = 30,
                                // so from here on the picker and timeSetListener both work in
                                // plain minutes.
                                minute = minute * _timeInterval;
                                tp.updateTime(hour, minute);
                                _boolIntervalOn = false;
                                Log.d("BUTTON", "ER2:" + err.getMessage());
                            }
                        }
                    });
                }
                return tp;

            // The start and finish picker follows the 12- or 24-hour setting and gets a custom
            // title view showing Time_Label in the primary colour.
            case DATE_DIALOG_ID:
                //Start and finish time dialog
                TimePickerDialog tpd = new TimePickerDialog(this,
                        theme,
                        timeSetListener, hour, minute, m_bIs24Hour);

                TextView tvTitle = new TextView(this);
                tvTitle.setText(" "+Time_Label);
                tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP,23);
                tvTitle.setTextColor(getResources().getColor(R.color.colorPrimary));

                Switch sw = new Switch(this);
                RelativeLayout.LayoutParams swlp = new RelativeLayout.LayoutParams(350, 180);
                swlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                sw.setLayoutParams(swlp);

                RelativeLayout rl = new RelativeLayout(this);
                rl.addView(tvTitle);

                tpd.setCustomTitle(rl);

                tpd.setButton(DialogInterface.BUTTON_NEGATIVE, Cancel_Label, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d("BUTTON", "Cancel");
                        tpd.dismiss();
                    }
                });

                // Clear here passes true, so updateDisplay blanks the field and the matching time,
                // and the hours are recomputed and saved without it.
                tpd.setButton(DialogInterface.BUTTON_NEUTRAL, Clear_Label, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        hour = 0;
                        minute = 0;
                        updateDisplay(activeDateDisplay, true);
                        tpd.dismiss();
                    }
                });
                 // Same minute-column swap as in the duration picker, applied when this dialog
                 // shows.
                 if (_boolIntervalOn) {
                    tpd.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            try {
                                int mTimePickerId = getResources().getIdentifier("timePickerLayout", "id", "android");
                                ViewGroup timePicker = (ViewGroup) tpd.findViewById(mTimePickerId);
                                NumberPicker minuteSpinner = (NumberPicker) ((ViewGroup) timePicker.getChildAt(0)).getChildAt(2);
                                if (_timeInterval == 5) {
                                    minuteSpinner.setMinValue(0);
                                    minuteSpinner.setMaxValue(11);

                                    // Note we set, 0=0 min, 1=5 min etc
                                    minuteSpinner.setDisplayedValues(new String[]{"00", "05", "10", "15", "20", "25", "30", "35", "40", "45", "50", "55"});
                                    minuteSpinner.setValue(minute);

                                    // restore default range
                                    minuteSpinner.setMinValue(0);
                                    minuteSpinner.setMaxValue(11);
                                }
                                if (_timeInterval == 10) {
                                    minuteSpinner.setMinValue(0);
                                    minuteSpinner.setMaxValue(5);

                                    minuteSpinner.setDisplayedValues(new String[]{"00", "10", "20", "30", "40", "50"});
                                    minuteSpinner.setValue(minute);

                                    // restore default range
                                    minuteSpinner.setMinValue(0);
                                    minuteSpinner.setMaxValue(5);

                                }
                                if (_timeInterval == 15) {
                                    minuteSpinner.setMinValue(0);
                                    minuteSpinner.setMaxValue(3);

                                    minuteSpinner.setDisplayedValues(new String[]{"00", "15", "30", "45"});
                                    minuteSpinner.setValue(minute);

                                    // restore default range
                                    minuteSpinner.setMinValue(0);
                                    minuteSpinner.setMaxValue(3);

                                }

                            } catch (Exception err) {
                                minute = minute * _timeInterval;
                                tpd.updateTime(hour, minute);
                                _boolIntervalOn = false;
                                Log.d("BUTTON", "ER1:" + err.getMessage());
                            }
                        }
                    });
                }



            return tpd;
        }
        return null;
    }


    /**
     * Shows the picked time in the field, or blanks it on Clear, and stores it in the m_ time
     * chosen by m_fieldindex. It then recomputes and saves the day's hours through calcDailyHours,
     * writes the readable total into that row's hours field and rebuilds the button totals. Any
     * exception is logged and skips the remaining steps.
     */
    private void updateDisplay(EditText dateFieldDisplay, boolean blClearPressed) {


        Log.d("CALC1", "---- updateDisplay " +  hour+"h "+ minute+ "m" + " field:" + dateFieldDisplay.getTag().toString() );
        Log.d("CALC1", "1- m_starttime=" +  m_starttime);
        Log.d("CALC1", "blClearPressed=" +  blClearPressed);

        try {

            if (blClearPressed)
            {
                dateFieldDisplay.setText("");
                Log.d("CALC1", "dateFieldDisplay = blank" );
            } else {
                dateFieldDisplay.setText(new StringBuilder()
                        .append(pad(hour)).append(":")
                        .append(pad(minute)).append(""));
            }

            Log.d("CALC1", "m_fieldindex = " + m_fieldindex );
            // The other three m_ times keep the values the row tap loaded, so the calculation sees
            // the whole row and not just the edited field.
            if (m_fieldindex == 5){
                if (!blClearPressed) {
                    m_starttime = pad(hour) + ":" + pad(minute);
                } else {
                    m_starttime = "";

                }
            }
            if (m_fieldindex == 6) {
                if (!blClearPressed) {
                    m_finishtime = pad(hour) + ":" + pad(minute);
                } else {
                    m_finishtime = "";
                }
            }
            if (m_fieldindex == 7){
                if (!blClearPressed) {
                    m_breaktime = pad(hour) + ":" + pad(minute);
                } else {
                    m_breaktime = "";
                }
            }

            if (m_fieldindex == 8){
                if (!blClearPressed) {
                    m_overtime = pad(hour) + ":" + pad(minute);
                } else {
                    m_overtime = "";
                }
            }

            double calculatedhours = calcDailyHours("1", m_starttime, m_finishtime, m_breaktime, m_overtime, m_paidbreak);
            // The hours field of row m_rownumber has id 7 followed by the row, as set in getView;
            // row 4 gives 74.
            EditText editTextHolder = (EditText) findViewById(Integer.parseInt(String.format("%d%d", 7, m_rownumber)));
            Log.d("CALC1", "holder calc daily = " + calculatedhours);

            editTextHolder.setText(UtilityFunctions.GetReadableTime(calculatedhours, true, hh_label, mm_label));
            setDateButtonLabels();

        } catch (Exception err) {

            Log.d("ERROR", "EXC:" + err.getMessage().toString());
        }

    }

    /**
     * Two-digit form for 0 to 99: 7 gives 07 and 12 stays 12.
     */
    private static String pad(int number)
    {
        if (number >= 10) {
            return String.valueOf(number);
        } else {

            return "0" + String.valueOf(number);
        }
    }


    /**
     * Receives the picked time from both pickers, stores it in activeDate and in hour and minute,
     * and hands over to updateDisplay for the field in activeDateDisplay.
     */
    private TimePickerDialog.OnTimeSetListener timeSetListener =
            new TimePickerDialog.OnTimeSetListener() {

                @Override
                public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {

                    if (view.isShown()) {

                        Log.d("BUTTON", "selectedMinute(index)=" + selectedMinute);
                        activeDate.set(Calendar.HOUR, selectedHour);
                        activeDate.set(Calendar.MINUTE, selectedMinute);
                        hour = selectedHour;
                        minute = selectedMinute;

                        // with intervals on, the picker returns an index rather than minutes
                        if (_boolIntervalOn) {
                            minute = minute * _timeInterval;
                        }

                        Log.d("CALC1", "OnTimeSetListener h=" + hour + " m=" + minute);
                        updateDisplay(activeDateDisplay, false);

                    }


                }
            };


    /**
     * Copies a picked date into activeDate, refreshes the active field and then clears
     * activeDateDisplay and activeDate, so a later show call must set them again.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener =
            new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {

                    Log.d("BUTTON", "dateSetListener=" + selectedYear);
                    if (view.isShown()) {

                        activeDate.set(Calendar.YEAR, selectedYear);
                        activeDate.set(Calendar.MONTH, selectedMonth);
                        activeDate.set(Calendar.DAY_OF_MONTH, selectedDay);

                        Log.d("CALC1", "OnDateSetListener h=" + hour + " m=" + minute);
                        updateDisplay(activeDateDisplay, false);

                        unregisterDateDisplay();

                    }

                }
            };


    private void unregisterDateDisplay() {
        activeDateDisplay = null;
        activeDate = null;
    }

    /**
     * Works out the day's hours from start, finish, break and overtime strings in HH:mm, saves
     * normal, overtime, time-and-a-half, double and total hours to the row with AutoID m_autoid,
     * reloads the list and returns the total. m_autoid must parse as an integer, and no argument
     * may be null.
     */
    public double calcDailyHours(String Type, String starttime, String finishtime, String breaktime, String overtime, int paidbreak) {
        double hourstime = 0;

        Log.d("CALC1", "calcDaily Hours m_autoid = " + m_autoid );
        Log.d("CALC1", "calcDaily Hours st = " + starttime );
        Log.d("CALC1", "calcDaily Hours fin= " + finishtime );
        Log.d("CALC1", "calcDaily Hours brk= " + breaktime );
        Log.d("CALC1", "calcDaily Hours ot = " + overtime );

        if (starttime.length() == 0 || finishtime.length() == 0  ) {
            Log.d("CALC1", "start or fin is blank" );
        }

        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");

        Date timeStart = null,timeFinish = null;
        double breaktimeInMinutes = 0;
        double overtimeInMinutes = 0;
        try {
            // if both entered - else 0 calc
            if (starttime.length() > 0 ) {
                timeStart = sdf.parse(starttime);
            }

            if (finishtime.length() > 0 ) {
                timeFinish = sdf.parse(finishtime);
            }

            // Break and overtime are split on the colon, so they must be H:MM; 1:15 gives 75
            // minutes. Only ParseException is caught here, so a value without a colon throws to
            // the caller.
            if  (breaktime.length() > 0) {
                String[] break_units = breaktime.split(":"); //will break the string up into an array

                String break_hour = break_units[0];     //first element
                String break_mins = break_units[1];     //second element
                breaktimeInMinutes = 60* Integer.parseInt(break_hour)+ Integer.parseInt(break_mins);
                Log.d("CALC", "breakTimeInMinutes=" + breaktimeInMinutes);
            }


            // A paid break does not reduce the hours.
            if (paidbreak == 1) {
                breaktimeInMinutes = 0;
            }

            Log.d("CALC1", "CALCDAILY paidbreak=" + paidbreak );

            if  (overtime.length() > 0) {
                String[] overtime_units = overtime.split(":"); //will break the string up into an array

                String ot_hour = overtime_units[0];     //first element
                String ot_mins = overtime_units[1];     //second element
                overtimeInMinutes = 60* Integer.parseInt(ot_hour)+ Integer.parseInt(ot_mins);
            }

        } catch (ParseException err) {
            Log.d("CALC1", "calcDaily Hours exception = " + err.getMessage());

        }

        double breakRounded = (breaktimeInMinutes / 60.0);
        breakRounded = round(breakRounded, 3);

        double overtimeRounded = (overtimeInMinutes / 60.0);
        overtimeRounded = round(overtimeRounded, 3);

        String manual_ot = overtime;

        long difference = 0;
        int hours = 0, mins = 0;

        try {
            long millionSeconds_fin=0;
            long millionSeconds_start=0;

            if (timeFinish != null) {
                millionSeconds_fin = timeFinish.getTime();
            }

            if (timeStart !=null) {
                millionSeconds_start = timeStart.getTime();
            }

            // Both times are parsed onto the same day, so a finish at or before the start counts
            // as the next day. 22:00 to 06:00 gives 24 − 16 = 8 hours, and equal times give 24
            // hours, which the day step below cuts back to 0.
            if (millionSeconds_fin >millionSeconds_start) {
                // normal shift
                difference =  millionSeconds_fin - millionSeconds_start;


            } else {
                // wrapped around midnight
                difference = - 1*((millionSeconds_start - millionSeconds_fin -24*3600000));

            }


            // no duration unless both start and finish are entered
            if (starttime.equals("") || finishtime.equals("")) {
                difference = 0;
            }


        } catch (Exception d) {
            d.printStackTrace();
        }

        double daycalc = 0;
        // Whole days are removed first, so a 24-hour difference becomes 0; then hours and minutes
        // are split. 8 h 30 m gives hours 8, mins 30 and 8 + 0.5 = 8.5.
        daycalc = (int) (difference/(3600*1000*24));
        difference = difference - (int) (daycalc*(3600*1000*24));
        hours = (int) (difference / (60*60*1000));
        mins = (int) (difference -(int) (hours*(60*60*1000)))/(60*1000);
        double hourstime_dbl = hours;
        double minutes = mins;
        double minutesRounded = (minutes / 60);
        minutesRounded = round(minutesRounded, 3);


        hourstime = round((hourstime_dbl + minutesRounded) , 3); // background calculation


        // The break comes off after rounding: 8.5 with an unpaid 00:30 break gives 8.0.
        hourstime = hourstime - breakRounded; // subtract break



        // Overtime larger than the worked hours is rejected: a toast is shown, m_overtime is
        // cleared and the entry is saved with no overtime.
        if (overtimeRounded > hourstime) {
           // alert
            String strmsg = getString(R.string.overtime_warning);
            util.CustomToast(mContext, strmsg,4, true);
            m_overtime = "";
            overtimeRounded = 0;
            manual_ot = "";
        }

        TimeEntryRepo repo = new TimeEntryRepo(this);

        // Normal hours are the total less overtime, all overtime is booked as time-and-a-half, and
        // double time is fixed at 0. For example, 9.0 hours with 1.0 overtime store 8.0 normal,
        // 1.0 overtime, 1.0 time-and-a-half and 9.0 total.
        double dbl_hourstime_normal = UtilityFunctions.parseDoubleTL(String.valueOf(hourstime-overtimeRounded));
        double dbl_hourstime_overtime = UtilityFunctions.parseDoubleTL(String.valueOf(overtimeRounded));

        double dbl_hourstime_timehalf = UtilityFunctions.parseDoubleTL(String.valueOf(overtimeRounded));
        double dbl_hourstime_double = UtilityFunctions.parseDoubleTL(String.valueOf(0.0));
        double dbl_hourstime_total =  UtilityFunctions.parseDoubleTL(String.valueOf(hourstime));

        TimeEntryRepo repo2 = new TimeEntryRepo(mContext);
        TimeEntry timeentry = new TimeEntry();

        timeentry.StartTime = starttime;
        timeentry.FinishTime = finishtime;
        timeentry.BreakTime = breaktime;
        timeentry.OverTime = manual_ot;

        timeentry.HoursNormal = dbl_hourstime_normal;
        timeentry.HoursOverTime = dbl_hourstime_overtime;

        timeentry.HoursTimeHalf = dbl_hourstime_timehalf;
        timeentry.HoursDoubleTime = dbl_hourstime_double;
        timeentry.HoursTotal = dbl_hourstime_total;

        int int_autoid = Integer.parseInt(m_autoid);
        timeentry.AutoID = int_autoid;

        // The row update happens on every call, whether it comes from a picker, the hours tap or
        // insertNewEntry.
        repo2.updateTimesAndHours(timeentry);



        arrListData = repo2.TimeEntryCell(hh_label, mm_label, m_clientId, m_projectId,  "0",  m_sortday, m_weekStartDate, m_weekEndDate,false );
        // A null result leaves the old rows on screen.
        if (arrListData != null) {
            // refresh display
            myAdapter.refreshEvents(arrListData);

        }

    return hourstime;
    }

    /**
     * Writes a comment straight to tblTimeEntry. Doubling single quotes keeps the SQL string
     * literal intact, so it's is written as 'it''s'; autoid is appended as given.
     */
    private void UpdateComment(String autoid, String comment) {


        TimeEntryRepo repo = new TimeEntryRepo(this);
        String sqlDevMode = String.format("UPDATE tblTimeEntry SET Comments = '" + comment.replace("'", "''") + "' WHERE AutoID = " + autoid)   ;
        Log.d(TAG, sqlDevMode);
        repo.exec_sql(sqlDevMode);

    }


    /**
     * Called for each finished upload. A success reloads the shown range so the row shows its new
     * status, and a failure leaves the list unchanged.
     */
    @Override
    public void postTimesheetUploadResult( final Boolean success) {

        Log.d("NET", "postTimesheetUploadResult = " + success);
        if (success) {
            arrListData = new TimeEntryRepo(mContext).TimeEntryCell(hh_label, mm_label, m_clientId, m_projectId, "0", m_sortday, m_weekStartDate, m_weekEndDate, false);
            myAdapter.refreshEvents(arrListData);
        }
    }

    /**
     * Shows arrListData rows as editable entry cells and wires every field of a row to the
     * activity's editing state. Positions are row indexes into lis, and getItem returns the
     * position itself rather than a row.
     */
    private class MyCustomAdapter extends BaseAdapter {
        private Context context;
        private String[][] lis;
        public MyCustomAdapter(final Context context, final String[][] lis) {

            this.context = context;
            this.lis = lis;
        }

        /**
         * Swaps in the new rows and posts notifyDataSetChanged to the UI thread, so it can be
         * called from any thread.
         */
        public void refreshEvents(String[][] events) {
            this.lis = events;

            TimeEntryActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    myAdapter.notifyDataSetChanged();
                }
            });

        }
        /**
         * A null array, as returned for an empty range, counts as zero rows.
         */
        @Override
        public int getCount() {

            if  (this.lis != null) {
                return this.lis.length;
            } else {
                return 0;
            }
        }

        @Override
        public Object getItem(final int position) {
            return position;
        }


        @Override
        public long getItemId(final int position) {
            return position;
        }


        /**
         * Same as refreshEvents, but it notifies on the calling thread, so it must run on the UI
         * thread.
         */
        public void updateAdapter(String[][] data) {
            this.lis = data;
            notifyDataSetChanged();
        }

        /**
         * Inflates or reuses a row, fills it from lis[position], sets locks, icons and per-row
         * view ids, and attaches listeners that capture position. The listeners are set again on
         * every bind, replacing those from the view's earlier row.
         */
        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {

            ViewHolder holder;
            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);

            float d3 = dm.density;
            // Density is truncated to an int before icons are sized: 2.75 gives 2, so icons are 17
            // × 2 = 34 pixels square.
            int t = (int)d3;
            int imgwidth_px = 17 * t;
            if (convertView == null) {
                holder = new ViewHolder();

                convertView  = vi.inflate(R.layout.view_time_entry_cell, null);
                holder.txtAutoID = (TextView) convertView.findViewById(R.id.textAutoID);
                holder.txtDate = (TextView) convertView.findViewById(R.id.textDate);
                holder.client_spinner = (Spinner) convertView.findViewById(R.id.client_spinner );
                holder.project_spinner = (Spinner) convertView.findViewById(R.id.project_spinner );
                // The spinner lists are chosen from the submitted flag of the row that first
                // inflates this view; a recycled view keeps them for the rows it shows later.
                int flag_submitted = Integer.parseInt(lis[position][CELL_SUBMITTED ]);
                loadProjectSpinnerData(holder.project_spinner, flag_submitted );
                loadClientSpinnerData(holder.client_spinner,flag_submitted);

                holder.txtStartTime = (EditText) convertView.findViewById(R.id.editTextD1St);
                holder.txtStartTime.setTextColor(Color.rgb(10,42, 92));

                holder.txtFinishTime = (EditText) convertView.findViewById(R.id.editTextD1En);
                holder.txtFinishTime.setTextColor(Color.rgb(0,42, 92));

                holder.txtBreakTime = (EditText) convertView.findViewById(R.id.editTextD1Br);
                holder.txtBreakTime.setTextColor(Color.rgb(0,42, 92));

                holder.txtOverTime = (EditText) convertView.findViewById(R.id.editTextD1Ot);
                holder.txtOverTime.setTextColor(Color.rgb(0,42, 92));

                holder.txtHours = (EditText) convertView.findViewById(R.id.editTextD1Hr);

                holder.txtComments = (EditText) convertView.findViewById(R.id.editTextD1Comm);
                holder.btnMore = (ImageButton) convertView.findViewById(R.id.btnMore);
                holder.btnMore.setImageResource(R.drawable.more);
                holder.btnMap = (ImageButton) convertView.findViewById(R.id.btnMap);
                holder.txtIcon = (TextView) convertView.findViewById(R.id.textIcon);
                holder.txtFullName = (TextView) convertView.findViewById(R.id.textFullName);
                // spread of horizontal view to fill
                holder.txtAutoID.setGravity(Gravity.CENTER | Gravity.CENTER);
                holder.txtDate.setGravity(Gravity.CENTER | Gravity.CENTER);
                holder.txtStartTime.setGravity(Gravity.CENTER | Gravity.CENTER);
                holder.txtFinishTime.setGravity(Gravity.CENTER | Gravity.CENTER);
                holder.txtBreakTime.setGravity(Gravity.CENTER | Gravity.CENTER);
                holder.txtOverTime.setGravity(Gravity.CENTER | Gravity.CENTER);
                holder.txtHours.setGravity(Gravity.CENTER | Gravity.CENTER);
                holder.txtFullName.setGravity(Gravity.START | Gravity.LEFT);

                holder.client_spinner.setBackgroundResource(R.drawable.edittext_bg);
                holder.project_spinner.setBackgroundResource(R.drawable.edittext_bg);
                holder.txtStartTime.setBackgroundResource(R.drawable.edittext_bg);
                holder.txtFinishTime.setBackgroundResource(R.drawable.edittext_bg);
                holder.txtBreakTime.setBackgroundResource(R.drawable.edittext_bg);
                holder.txtOverTime.setBackgroundResource(R.drawable.edittext_bg);
                holder.txtHours.setBackgroundResource(R.drawable.hours_bg);
                holder.txtComments.setBackgroundResource(R.drawable.edittext_bg);

                // The 12-hour format produces longer time text, so the four time fields use a
                // smaller text size.
                if (! m_bIs24Hour ) {
                    holder.txtStartTime.setTextSize(13);
                    holder.txtFinishTime.setTextSize(13);
                    holder.txtBreakTime.setTextSize(13);
                    holder.txtOverTime.setTextSize(13);
                }
                convertView.setTag(holder);

            }
            else {
                 holder = (ViewHolder) convertView.getTag();
            }
            {


                holder.txtAutoID.setText(lis[position][CELL_DAYNAME  ]);
                holder.txtDate.setText(lis[position][CELL_DATEDISPLAY ]);

                holder.txtStartTime.setText(lis[position][CELL_STARTTIME_DISPLAY ]);
                holder.txtFinishTime.setText(lis[position][CELL_FINISHTIME_DISPLAY  ]);
                holder.txtBreakTime.setText(lis[position][CELL_BREAKTIME  ]);
                holder.txtOverTime.setText(lis[position][CELL_OVERTIME  ]);
                holder.txtHours.setText(lis[position][CELL_HOURS_DISPLAY  ]);

                // By default the comment cell reads the task, then the comments. With spare1 shown
                // it becomes comments, ~spare1, task, for example Fixed pump ~J12 Install.
                String strComment =  lis[position][CELL_TASK ] + " "  + lis[position][CELL_COMMENTS ] ;
                String strFullName = lis[position][CELL_FULLNAME  ];

                holder.txtFullName.setText(strFullName);
                // if not admin or team leader then do not show fullname
                if (! m_adminuser && ! m_teamleader) {
                    holder.txtFullName.setVisibility(View.GONE);
                }

                if (m_ShowSpare1.equals("1")) {
                    String strSpare1 = lis[position][CELL_SPARE1];
                    if (strSpare1.length() > 0) strSpare1 = "~" + strSpare1;
                    strComment = lis[position][CELL_COMMENTS]+ " " + strSpare1 + " " + lis[position][CELL_TASK ];
                }

                holder.txtComments.setText(strComment);

                int isSick = Integer.parseInt(lis[position][CELL_SICK   ]);
                int isAnnual = Integer.parseInt(lis[position][CELL_ANNUAL   ]);
                int isOther = Integer.parseInt(lis[position][CELL_OTHER   ]);
                int isLAFH = Integer.parseInt(lis[position][CELL_LAFH   ]);

                // Only one icon shows, in this order of priority: sick, annual, other leave, the
                // LAFH flag, and otherwise the plain comment icon.
                if (isSick == 1) {
                    Drawable dr = getResources().getDrawable(R.drawable.bandage);
                    dr.setBounds(0, 0, imgwidth_px, imgwidth_px);
                    holder.txtComments.setCompoundDrawables(dr, null, null, null);


                } else if (isAnnual == 1) {
                    Drawable dr = getResources().getDrawable(R.drawable.beach);
                    dr.setBounds(0, 0, imgwidth_px, imgwidth_px);
                    holder.txtComments.setCompoundDrawables(dr, null, null, null);

                } else if (isOther == 1) {
                    Drawable dr = getResources().getDrawable(R.drawable.answers);
                    dr.setBounds(0, 0, imgwidth_px, imgwidth_px);
                    holder.txtComments.setCompoundDrawables(dr, null, null, null);

                } else if (isLAFH == 1) {
                    Drawable dr = getResources().getDrawable(R.drawable.sleeping_bag);
                    dr.setBounds(0, 0, imgwidth_px, imgwidth_px);
                    holder.txtComments.setCompoundDrawables(dr, null, null, null);

                } else {

                    Drawable dr = getResources().getDrawable(R.drawable.comments2);
                    dr.setBounds(0, 0, imgwidth_px, imgwidth_px);
                    holder.txtComments.setCompoundDrawables(dr, null, null, null);

                }


                // A null location cell gets map_pin_set, any other value map_pin.
                if (lis[position][CELL_LOCATION] != null) {
                    holder.btnMap.setImageResource(R.drawable.map_pin);

                } else {

                    holder.btnMap.setImageResource(R.drawable.map_pin_set);
                }

                int intSubmitted = Integer.parseInt(lis[position][CELL_SUBMITTED  ]);
                int intApproved = Integer.parseInt(lis[position][CELL_APPROVED  ]);
                String autoid = lis[position][CELL_AUTOID  ];

                // Submitted or approved rows show a padlock, with the approved icon winning over
                // submitted. Other rows show the new-entry icon and colour when their AutoID
                // equals m_insertedAutoId, or the not-submitted icon otherwise.
                if ((intSubmitted == 1 ) || (intApproved == 1)) {
                    Drawable dr1;
                    if (intApproved == 1 ) {
                         dr1 = getResources().getDrawable(R.drawable.approved);

                    } else {

                        dr1 = getResources().getDrawable(R.drawable.submitted);
                    }



                    dr1.setBounds(0, 0, imgwidth_px, imgwidth_px);
                    Drawable dr2 = getResources().getDrawable(R.drawable.padlock2);
                    dr2.setBounds(0, 0, imgwidth_px, imgwidth_px);
                    holder.txtIcon.setCompoundDrawables(dr2, null, dr1, null);

                    holder.txtIcon.setBackgroundColor(getResources().getColor( R.color.colorListBackGround));

                } else {

                    Drawable dr = getResources().getDrawable(R.drawable.blank);
                    dr.setBounds(0, 0, imgwidth_px, imgwidth_px);
                    if (m_insertedAutoId.equals(autoid)) {
                        Drawable dr3 = getResources().getDrawable(R.drawable.newentry);
                        dr3.setBounds(0, 0, imgwidth_px, imgwidth_px);
                        holder.txtIcon.setCompoundDrawables(dr, null, dr3, null);

                        holder.txtIcon.setBackgroundColor(getResources().getColor( R.color.colorNewEntry));

                    } else {
                        Drawable dr4 = getResources().getDrawable(R.drawable.notsubmitted);
                        dr4.setBounds(0, 0, imgwidth_px, imgwidth_px);
                        holder.txtIcon.setCompoundDrawables(dr, null, dr4, null);

                        holder.txtIcon.setBackgroundColor(getResources().getColor( R.color.colorListBackGround));
                    }
                }


                // setSelection here fires the item listeners, but without a preceding touch they
                // do not write. A client or project that no item matches leaves the spinner on its
                // current item.
                String theClient = lis[position][CELL_CLIENT_ID];
                int spinnerPosition_client  =getSpinnerIndex(holder.client_spinner,theClient );
                if (spinnerPosition_client >= 0) {
                    holder.client_spinner.setSelection(spinnerPosition_client);

                }

                String theProject = lis[position][CELL_PROJECT_ID];
                int spinnerPosition_project  =getSpinnerIndex(holder.project_spinner,theProject );
                if (spinnerPosition_project >= 0) {
                    holder.project_spinner.setSelection(spinnerPosition_project);

                }
                // Each id is the field number followed by the position: 1 client, 2 project, 3
                // start, 4 finish, 5 break, 6 overtime, 7 hours, 8 comments. Row 12's start field
                // gets 312.
                String Cid = String.format("%d%d", 1, position);
                String Pid = String.format("%d%d", 2, position);
                String Sid = String.format("%d%d", 3, position);
                String Eid = String.format("%d%d", 4, position);
                String Bid = String.format("%d%d", 5, position);
                String Oid = String.format("%d%d", 6, position);
                String Hid = String.format("%d%d", 7, position);
                String Cmid = String.format("%d%d", 8, position);

                //set a tag for the autoid - needed for spinner handling
                holder.client_spinner.setTag(Integer.parseInt(autoid));
                holder.project_spinner.setTag(Integer.parseInt(autoid));

                // The time fields carry their position as an Integer tag; the tap listeners read
                // it back as the row number.
                holder.txtStartTime.setTag(position);
                holder.txtFinishTime.setTag(position);
                holder.txtBreakTime.setTag(position);
                holder.txtOverTime.setTag(position);
                holder.txtHours.setTag(position);
                holder.txtComments.setTag(position);

                // ids built from column number and row, looked up again by the time dialogs
                holder.client_spinner.setId(Integer.parseInt(Cid));
                holder.project_spinner.setId(Integer.parseInt(Pid));
                holder.txtStartTime.setId(Integer.parseInt(Sid));
                holder.txtFinishTime.setId(Integer.parseInt(Eid));
                holder.txtBreakTime.setId(Integer.parseInt(Bid));
                holder.txtOverTime.setId(Integer.parseInt(Oid));
                holder.txtHours.setId(Integer.parseInt(Hid));
                holder.txtComments.setId(Integer.parseInt(Cmid));


                // Status 0 rows are editable; 1 and 2 are locked with different hours colours. Any
                // other value leaves the enabled state from the view's previous row.
                String status = lis[position][CELL_STATUS];
                if (status.equals("0")) {

                    holder.txtHours.setTextColor(Color.rgb(239,0, 65));

                    holder.client_spinner.setEnabled(true);
                    holder.project_spinner.setEnabled(true);

                    holder.txtStartTime.setEnabled(true);
                    holder.txtFinishTime.setEnabled(true);
                    holder.txtBreakTime.setEnabled(true);
                    holder.txtOverTime.setEnabled(true);
                    holder.txtHours.setEnabled(true);
                    holder.txtComments.setTextColor(Color.rgb(0,42, 92));

                } else if (status.equals("1")) {

                    holder.txtHours.setTextColor(Color.rgb(0,44, 84));

                    holder.client_spinner.setEnabled(false);
                    holder.project_spinner.setEnabled(false);

                    holder.txtStartTime.setEnabled(false);
                    holder.txtFinishTime.setEnabled(false);
                    holder.txtBreakTime.setEnabled(false);
                    holder.txtOverTime.setEnabled(false);
                    holder.txtHours.setEnabled(false);
                    holder.txtComments.setTextColor(Color.rgb(102,103, 104));

                } else  if (status.equals("2")) {
                    holder.txtHours.setTextColor(Color.rgb(22,100,51));

                    holder.client_spinner.setEnabled(false);
                    holder.project_spinner.setEnabled(false);

                    holder.txtStartTime.setEnabled(false);
                    holder.txtFinishTime.setEnabled(false);
                    holder.txtBreakTime.setEnabled(false);
                    holder.txtOverTime.setEnabled(false);
                    holder.txtHours.setEnabled(false);
                    holder.txtComments.setTextColor(Color.rgb(102,103, 104));

                }

                holder.client_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(final AdapterView<?> parent, final View view, final int selectedposition, final long id) {

                        // The selection is written back only after a touch on a spinner, because
                        // setSelection during binding also fires this listener. The flag is shared
                        // by all rows and is reset once the user's change is written.
                        if ( userSelectClient  ) {
                            Spinner client_spinner = (Spinner) parent;
                            String selectedClientName = client_spinner.getSelectedItem().toString();

                            ClientRepo clientrepo = new ClientRepo(mContext);
                            int selectedClientId = clientrepo.getClientId(selectedClientName);

                            if (! clientrepo.checkClientActive(selectedClientId) ) {
                                String msg_inactive = "Note: " + selectedClientName + " is inactive";
                                util.CustomToast(mContext, msg_inactive,3, true);
                            }

                            Log.d("SPIN", "client :" + selectedClientName + " ID:" + selectedClientId);


                            String idx = client_spinner.getTag().toString();
                            TimeEntryRepo tRepo = new TimeEntryRepo(mContext);
                            // Quotes in the client name are doubled for the SQL literal, and idx
                            // is the AutoID tag set in binding, so the update touches only this
                            // row.
                            String qry = "UPDATE tblTimeEntry SET ClientID = " + selectedClientId + ", Client = '" + selectedClientName.replace("'", "''") + "'  WHERE AutoID=" + idx;
                            tRepo.exec_sql(qry);
                            userSelectClient = false;

                            arrListData = tRepo.TimeEntryCell(hh_label, mm_label, m_clientId, m_projectId, "0", m_sortday, m_weekStartDate, m_weekEndDate, false);
                            myAdapter.refreshEvents(arrListData);


                        }
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

                 holder.client_spinner.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {

                        userSelectClient = true;
                        return false;
                    }
                });

                holder.project_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(final AdapterView<?> parent, final View view, final int selectedposition, final long id) {

                        if ( userSelectProject  ) {
                            Spinner project_spinner = (Spinner) parent;
                            String idx = project_spinner.getTag().toString();
                            String selectedProjectName = project_spinner.getSelectedItem().toString();

                            ProjectRepo projrepo = new ProjectRepo(mContext);
                            int selectedProjectId = projrepo.getProjectId(selectedProjectName);
                            if (! projrepo.checkProjectActive(selectedProjectId) ) {
                                String msg_inactive = "Note: " + selectedProjectName + " is inactive";
                                util.CustomToast(mContext, msg_inactive,3, true);
                            }

                            // A project change also rewrites CustomRate and ChargeOutApplied from
                            // the project and CostApplied from the cost pref, with an empty pref
                            // written as 0.
                            double cost_applied = projrepo.getChargeOutApplied(selectedProjectId);
                            double custom_rate_applied = projrepo.getCustomRateApplied(selectedProjectId);

                            String strCostApplied = util.formatAmountsAsString(String.valueOf(cost_applied));
                            //update the chargeout applied for this project

                            String tmp_cost = Prefs.Read(context, "cost");
                            if ((tmp_cost.length() == 0) ||  (tmp_cost == null)) {
                                tmp_cost = "0";
                            }

                            TimeEntryRepo tRepo = new TimeEntryRepo(mContext);
                            tRepo.exec_sql("UPDATE tblTimeEntry SET ProjectID = " + selectedProjectId + ", Project = '" + selectedProjectName.replace("'", "''") +
                                    "', CustomRate = " + custom_rate_applied + ",ChargeOutApplied = " + strCostApplied+ ", CostApplied = " + tmp_cost  +   "  WHERE AutoID=" + idx);
                            userSelectProject = false;

                             arrListData = tRepo.TimeEntryCell(hh_label, mm_label, m_clientId, m_projectId,  "0",  m_sortday, m_weekStartDate, m_weekEndDate, false);
                             myAdapter.refreshEvents(arrListData);

                        }
                    }

                    @Override
                    public void onNothingSelected(final AdapterView<?> parent) {

                    }
                });

                holder.project_spinner.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {

                        userSelectProject = true;
                        return false;
                    }
                });

                holder.txtComments.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(android.view.View v) {

                        // A comment tap sets m_autoid and m_paidbreak for this row and opens the
                        // comments popup, locked when the row is submitted or approved.
                        m_autoid = lis[position][CELL_AUTOID];
                        m_paidbreak = Integer.parseInt(lis[position][CELL_PAIDBREAK  ]);

                        String strCommentTmp = lis[position][CELL_COMMENTS];
                        String strTaskTmp = lis[position][CELL_TASK ];
                        String strMeasure = lis[position][CELL_MEASURE  ];
                        String strOTRate = lis[position][CELL_OTRATE_1  ];
                        String strSpare1 = lis[position][CELL_SPARE1  ];

                        Log.d("ALERT", "Comments click:" + strCommentTmp);
                        Log.d("ALERT", "Comments spare1:" + strSpare1);

                        if ( (strMeasure == null) || strMeasure.isEmpty() || strMeasure.equals("null")) {
                            Log.d("ALERT", "NULL check measure=" + strMeasure);
                            strMeasure = "";
                        }

                        int intSubmitted = Integer.parseInt(lis[position][CELL_SUBMITTED  ]);
                        int intApproved = Integer.parseInt(lis[position][CELL_APPROVED  ]);

                        boolean block_entry_mods = false;
                        if ( (intSubmitted == 1 ) || (intApproved == 1))  {
                            block_entry_mods = true;
                        }

                        alertCommentsTaskPopup(m_autoid, strCommentTmp, strTaskTmp, strMeasure,strOTRate, strSpare1, block_entry_mods);

                    }
                });



              holder.txtHours.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(android.view.View v) {
                      // The hours tap works on m_rownumber and m_autoid like the time fields, then
                      // finds the neighbouring start, finish, break and overtime fields by their
                      // composite ids (3 to 6 followed by the row) and calcDailyHours saves the
                      // recomputed hours.
                      int row = (int) v.getTag();
                      int uniqueId = v.getId();
                      m_rownumber = row;
                      m_autoid = lis[position][CELL_AUTOID];
                      m_paidbreak = Integer.parseInt(lis[position][CELL_PAIDBREAK  ]);
                      Log.d("TEST1", "txtHours paidBreak=" + m_paidbreak + " autoid:" +  lis[position][CELL_AUTOID ] + " comm:" +  lis[position][CELL_COMMENTS ]);

                      EditText txtHour = (EditText) v;
                      String hour_value = txtHour.getText().toString();
                      // The zero total built from the labels, for example " 0h 0m" for labels h
                      // and m; a total with that text counts as empty.
                      String s24 = " 0" +  hh_label  + " 0" + mm_label;

                      Log.d("TEST1", "TOTAL IS ~" + hour_value + "~");
                      Log.d("TEST1", "m_paidbreak ~" + m_paidbreak + "~");

                      // an empty total is filled with the default times, otherwise the times are cleared
                      if ((hour_value.equals("")) || (hour_value.equals(s24)) )  {
                          m_starttime = Prefs.Read(TimeEntryActivity.this, "starttime");
                          m_finishtime = Prefs.Read(TimeEntryActivity.this, "finishtime");
                          m_breaktime = Prefs.Read(TimeEntryActivity.this, "breaktime");
                          m_overtime = "";

                      } else {
                          m_starttime = "";
                          m_finishtime = "";
                          m_breaktime = "";
                          m_overtime = "";
                      }

                      String strNameStartTime = String.format("%d%d", 3, m_rownumber);
                      String strNameFinishTime= String.format("%d%d", 4, m_rownumber);
                      String strNameBreakTime = String.format("%d%d", 5, m_rownumber);
                      String strNameOvertime = String.format("%d%d", 6, m_rownumber);

                      EditText editTextStartTime = (EditText) findViewById(Integer.parseInt(strNameStartTime));
                      EditText editTextFinishTime = (EditText) findViewById(Integer.parseInt(strNameFinishTime));
                      EditText editTextBreakTime = (EditText) findViewById(Integer.parseInt(strNameBreakTime));
                      EditText editTextOvertime = (EditText) findViewById(Integer.parseInt(strNameOvertime));

                      if ((hour_value.equals("")) || (hour_value.equals(s24)) )  {

                          editTextStartTime.setText( Prefs.Read(context, "starttime"));
                          editTextFinishTime.setText( Prefs.Read(context, "finishtime"));
                          editTextBreakTime.setText( Prefs.Read(context, "breaktime"));
                          editTextOvertime.setText("");

                      } else {
                          editTextStartTime.setText("");
                          editTextFinishTime.setText("");
                          editTextBreakTime.setText("");
                          editTextOvertime.setText("");
                      }

                      String Type = "1";
                      double calculatedhours = calcDailyHours(Type, m_starttime, m_finishtime, m_breaktime, m_overtime, m_paidbreak);
                      Log.d( "CALC", "holder calc daily = " + calculatedhours);
                      txtHour.setText(UtilityFunctions.GetReadableTime(calculatedhours, true, hh_label, mm_label));
                      setDateButtonLabels();
                  }
              });


                holder.txtStartTime.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(android.view.View v) {
                        Log.d("TEST", "----------------------------");
                        Log.d("TEST", "position=" + position);

                        // The row's four stored times are loaded first, so the recalculation after
                        // picking changes only the start time and keeps the others.
                        m_starttime = lis[position][CELL_STARTTIME];
                        m_finishtime = lis[position][CELL_FINISHTIME];
                        m_breaktime = lis[position][CELL_BREAKTIME];
                        m_overtime = lis[position][CELL_OVERTIME];

                        Log.d("TEST", "onClicklisteer m_starttime=" +  m_starttime);
                        Log.d("TEST", "onClicklisteer m_finishtime=" + m_finishtime);
                        Log.d("TEST", "onClicklisteer m_breaktime=" +  m_breaktime );
                        Log.d("TEST", "onClicklisteer m_overtime=" + m_overtime);

                        int row = (int) v.getTag();
                        int uniqueId = v.getId();
                        EditText editTextHolder = (EditText) v;
                        Log.d("TEST", "uniqueId=" + uniqueId);
                        Log.d("TEST", "row=" + row);


                        m_autoid = lis[position][CELL_AUTOID];
                                m_paidbreak = Integer.parseInt(lis[position][CELL_PAIDBREAK  ]);
                        Log.d("TEST1", "txtStart paidBreak=" + m_paidbreak + " autoid:" +  lis[position][CELL_AUTOID ] );

                        Log.d("TEST1", "m_autoid=" +  m_autoid);
                        // 5 equals CELL_STARTTIME; updateDisplay uses it to know which time to
                        // replace.
                        m_fieldindex = 5;
                        Log.d("TEST", "value=" + lis[position][m_fieldindex]);
                        Time_Label = getString(R.string.start);

                        // getDefaultTime sets hour and minute from the field, or from the
                        // start-time pref when it is blank, before the picker is built from them.
                        Date dateTime= getDefaultTime(1,editTextHolder );
                        startDate = Calendar.getInstance();
                        startDate.setTime(dateTime);


                        m_rownumber = row;
                        showDateDialog(editTextHolder , startDate);
                       }
                });

                holder.txtFinishTime.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(android.view.View v) {
                        Log.d("TEST", "----------------------------");
                        Log.d("TEST", "position=" + position);
                        m_starttime = lis[position][CELL_STARTTIME];
                        m_finishtime = lis[position][CELL_FINISHTIME];
                        m_breaktime = lis[position][CELL_BREAKTIME];
                        m_overtime = lis[position][CELL_OVERTIME];

                        int row = (int) v.getTag();
                        EditText editTextHolder = (EditText) v;

                        Log.d("TEST", "onClicklisteer m_starttime=" +  m_starttime);
                        Log.d("TEST", "onClicklisteer m_finishtime=" + m_finishtime);
                        Log.d("TEST", "onClicklisteer m_breaktime=" +  m_breaktime );
                        Log.d("TEST", "onClicklisteer m_overtime=" + m_overtime);

                        Log.d("TEST", "row=" + row);
                        m_autoid = lis[position][CELL_AUTOID];
                         m_paidbreak = Integer.parseInt(lis[position][CELL_PAIDBREAK  ]);
                        Log.d("TEST", "m_autoid=" +  m_autoid);
                        m_fieldindex = 6;
                        Log.d("TEST", "value=" + lis[position][m_fieldindex]);
                        Time_Label = getString(R.string.finish);

                        Date dateTime= getDefaultTime(2,editTextHolder);
                        startDate = Calendar.getInstance();
                        startDate.setTime(dateTime);
                        m_rownumber = row;
                        showDateDialog(editTextHolder, startDate);
                    }
                });

                holder.txtBreakTime.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(android.view.View v) {
                        Log.d("TEST", "----------------------------");
                        Log.d("TEST", "position=" + position);
                        m_starttime = lis[position][CELL_STARTTIME];
                        m_finishtime = lis[position][CELL_FINISHTIME];
                        m_breaktime = lis[position][CELL_BREAKTIME];
                        m_overtime = lis[position][CELL_OVERTIME];

                        Log.d("TEST", "onClicklisteer m_starttime=" +  m_starttime);
                        Log.d("TEST", "onClicklisteer m_finishtime=" + m_finishtime);
                        Log.d("TEST", "onClicklisteer m_breaktime=" +  m_breaktime );
                        Log.d("TEST", "onClicklisteer m_overtime=" + m_overtime);

                        int row = (int) v.getTag();
                        EditText editTextHolder = (EditText) v;
                        m_autoid = lis[position][CELL_AUTOID];
                         m_paidbreak = Integer.parseInt(lis[position][CELL_PAIDBREAK  ]);
                        Log.d("TEST1", "txtBrk paidBreak=" + m_paidbreak + " autoid:" +  lis[position][CELL_AUTOID ] + " comm:" +  lis[position][CELL_COMMENTS ]);
                        Log.d("TEST", "m_autoid=" +  m_autoid);
                        m_fieldindex = 7;
                        Log.d("TEST", "value=" + lis[position][m_fieldindex]);
                        Time_Label = getString(R.string.breaks);
                        // A paid break is flagged in the picker title, because calcDailyHours will
                        // not deduct it.
                        if  (m_paidbreak == 1 ) {
                            Time_Label = Time_Label + " (" + getString(R.string.paid) + ")";
                        }

                        Log.d("TEST1", "TIMELABEL=" + Time_Label);
                        Date duration= getDefaultTime(3,editTextHolder);
                        startDate = Calendar.getInstance();
                        startDate.setTime(duration);
                        m_rownumber = row;
                        // Break and overtime use the 24-hour duration picker whatever the 12- or
                        // 24-hour setting is.
                        showDurationDialog(editTextHolder, startDate);
                    }
                });

                holder.txtOverTime.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(android.view.View v) {
                        Log.d("TEST", "----------------------------");
                        Log.d("TEST", "position=" + position);
                        m_starttime = lis[position][CELL_STARTTIME];
                        m_finishtime = lis[position][CELL_FINISHTIME];
                        m_breaktime = lis[position][CELL_BREAKTIME];
                        m_overtime = lis[position][CELL_OVERTIME];

                        int row = (int) v.getTag();
                        EditText editTextHolder = (EditText) v;
                        m_autoid = lis[position][CELL_AUTOID];
                                m_paidbreak = Integer.parseInt(lis[position][CELL_PAIDBREAK  ]);
                        Log.d("TEST", "m_autoid=" +  m_autoid);
                        m_fieldindex = 8;
                        Log.d("TEST", "value=" + lis[position][m_fieldindex]);
                        Time_Label = getString(R.string.overtime);
                        Date duration= getDefaultTime(4,editTextHolder);
                        startDate = Calendar.getInstance();
                        startDate.setTime(duration);
                        m_rownumber = row;
                        showDurationDialog(editTextHolder, startDate);
                    }
                });

                holder.btnMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(android.view.View v) {

                        m_autoid = lis[position][CELL_AUTOID];
                        String strCommentTmp = lis[position][CELL_COMMENTS];
                        String strTaskTmp = lis[position][CELL_TASK ];
                        String strMeasure = lis[position][CELL_MEASURE  ];
                        if ( (strMeasure == null) || strMeasure.isEmpty() || strMeasure.equals("null")) {
                            Log.d("TEST", "NULL check measure=" + strMeasure);
                            strMeasure = "";
                        }

                        int isSick = Integer.parseInt(lis[position][CELL_SICK   ]);
                        int isAnnual = Integer.parseInt(lis[position][CELL_ANNUAL   ]);
                        int isOther = Integer.parseInt(lis[position][CELL_OTHER   ]);
                        int isLAFH = Integer.parseInt(lis[position][CELL_LAFH   ]);
                        int intSubmitted = Integer.parseInt(lis[position][CELL_SUBMITTED  ]);
                        int intApproved = Integer.parseInt(lis[position][CELL_APPROVED  ]);

                        Log.d("TEST1", "annualleave=" + isAnnual);
                        Log.d("TEST1", "otherleave=" + isOther);

                        boolean block_entry_mods = false;
                        if ( (intSubmitted == 1 ) || ( intApproved == 1)) {
                            block_entry_mods = true;
                        }
                         // The leave and measurement popup gets the row's flags and is locked when
                         // the row is submitted or approved.
                         alertActionPopup(m_autoid, strCommentTmp, strTaskTmp,strMeasure,isLAFH, isSick, isAnnual, isOther, block_entry_mods);

                    }
                });


                // The map screen gets the stored coordinates and location and whether the row is
                // locked; onActivityResult reloads the list when it returns.
                holder.btnMap.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(android.view.View v) {

                        m_autoid = lis[position][CELL_AUTOID];
                        String getlat = lis[position][CELL_LATITUDE];
                        String getlng = lis[position][CELL_LONGITUDE];
                        String getloc = lis[position][CELL_LOCATION];
                        int intSubmitted = Integer.parseInt(lis[position][CELL_SUBMITTED  ]);
                        int intApproved = Integer.parseInt(lis[position][CELL_APPROVED  ]);

                        Log.d("MAP", "getlat=" + getlat);
                        Log.d("MAP", "getlng=" + getlng);
                        Log.d("MAP", "getloc=" + getloc);
                        boolean block_entry_mods = false;
                        if (  (intSubmitted == 1 ) || ( intApproved == 1)){
                            block_entry_mods = true;
                        }

                        Intent intent = new Intent(getApplicationContext(), MapsActivity.class);
                        intent.putExtra("autoid", m_autoid);
                        intent.putExtra("geolat", getlat);
                        intent.putExtra("geolng", getlng);
                        intent.putExtra("location", getloc);
                        intent.putExtra("locked", block_entry_mods);
                        startActivityForResult(intent, MAPS_ACTIVITY);
                    }
                });



            }
            return convertView;
        }

         /**
          * Caches a row's views in the row's tag, so a reused view needs no findViewById calls.
          */
         class ViewHolder {
            ImageView imgIcon;
            Spinner client_spinner;
            Spinner project_spinner;
            TextView txtAutoID;
            TextView txtDate;
            TextView txtIcon;
            TextView txtFullName;
            EditText txtStartTime;
            EditText txtFinishTime;
            EditText txtBreakTime;
            EditText txtOverTime;
            EditText txtHours;
            EditText txtComments;
            ImageButton btnMore;
            ImageButton btnMap;
        }

    }


    /**
     * Shows the leave and measurement popup for one entry. Radio buttons 1, 2 and 3 stand for
     * sick, annual and other leave, and the checkbox for the LAFH flag, labelled from prefs.
     * Delete removes the entry unless it is locked; OK saves the leave flags, measurement, custom
     * rate and LAFH in one UPDATE. With lock_control set, every input is disabled.
     */
    public void alertActionPopup(final String autoid, final String s, String t, final String measure, final int lafh, final int sick,final int annual, final int other, final boolean lock_control) {

        LayoutInflater layoutInflaterAndroid = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popup_view = layoutInflaterAndroid.inflate(R.layout.activity_action_popup, null, false);


        CheckBox myCheckBox;
        RadioGroup radioGroup;
        myCheckBox = (CheckBox) popup_view.findViewById(R.id.myCheckBox);
        radioGroup = (RadioGroup) popup_view.findViewById(R.id.radioGroup);

        if (sick == 1) {
            RadioButton radioButton1 = (RadioButton)radioGroup.getChildAt(1);
            radioButton1.setChecked(true);
        } else if (annual == 1) {
            RadioButton radioButton1 = (RadioButton)radioGroup.getChildAt(2);
            radioButton1.setChecked(true);
        } else if (other == 1) {
            RadioButton radioButton1 = (RadioButton)radioGroup.getChildAt(3);
            radioButton1.setChecked(true);
        }

        final EditText editTextMeasure= (EditText) popup_view.findViewById(R.id.editTextMeasure);
        TextView textMeasure= (TextView) popup_view.findViewById(R.id.textMeasure);

        String strMeasurement = Prefs.Read(TimeEntryActivity.this, "measurementlabel");
        // The label pref text is replaced at once by the row's measurement; the pref only labels
        // textMeasure.
        editTextMeasure.setText(strMeasurement);

        editTextMeasure.setText(measure);
        textMeasure.setText(strMeasurement);


        String strServer = Prefs.Read(TimeEntryActivity.this, "server");
        strServer.equals("green");

        String strLAFH = Prefs.Read(TimeEntryActivity.this, "perdiemlabel");
        Log.d("COMPANY", "strLAFH = " + strLAFH);
        myCheckBox.setText(strLAFH);

        if (lafh == 1) {
            myCheckBox.setChecked(true);
        } else {
            myCheckBox.setChecked(false);
        }


        Drawable img = getDrawable(R.drawable.unlock_white);
        String msgTitle = "Other details...";
        if ( ! lock_control) {
            editTextMeasure.setBackgroundResource(R.drawable.edittext_focus_square);
        } else {
            img = getDrawable(R.drawable.padlock);
            editTextMeasure.setBackgroundResource(R.drawable.edittext_bg_locked);
            msgTitle = "Other details... (Submitted)";

            editTextMeasure.setEnabled(false);
            RadioButton b = (RadioButton) radioGroup.getChildAt(0);
            b.setEnabled(false);

            b = (RadioButton) radioGroup.getChildAt(1);
            b.setEnabled(false);

            b = (RadioButton) radioGroup.getChildAt(2);
            b.setEnabled(false);

            b = (RadioButton) radioGroup.getChildAt(3);
            b.setEnabled(false);

            myCheckBox.setEnabled(false);
        }


        new AlertDialog.Builder(mContext)
                .setView(popup_view)
                .setTitle(msgTitle)
                .setIcon(img)
                .setNegativeButton(getString(R.string.delete_entry), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {

                        if (lock_control) {
                            // block entry delete
                            Toast.makeText(getApplicationContext(), "Submitted/Approved entries can only be deleted by TTN administrator", Toast.LENGTH_LONG).show();

                        } else {

                            // After deleting, the list and the button totals are rebuilt, so the
                            // day totals drop the entry.
                            int entryid = Integer.valueOf(autoid);
                            TimeEntryRepo repo = new TimeEntryRepo(mContext);
                            repo.delete(entryid);

                            dialog.cancel();

                            arrListData = repo.TimeEntryCell(hh_label, mm_label, m_clientId, m_projectId,  "0",  m_sortday, m_weekStartDate, m_weekEndDate, false);
                            myAdapter.refreshEvents(arrListData);
                            setDateButtonLabels();
                        }


                    }
                })
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        String strMeasure = editTextMeasure.getText().toString();
                        // An empty measurement is saved as 0; a value toSqlNumber cannot parse
                        // closes the dialog without saving.
                        if (strMeasure.length() == 0) {
                            strMeasure = "0";
                        }

                        strMeasure = util.formatAmountsAsString(strMeasure);
                        try {
                            strMeasure = toSqlNumber(strMeasure);
                        } catch (NumberFormatException e) {
                            Log.d(TAG, "Invalid measurement: " + strMeasure);
                            dialog.cancel();
                            return;
                        }
                        int chkLAFH = myCheckBox.isChecked() ? 1:0;

                        // get selected radio button from radioGroup
                        int checkedRadioButtonId = radioGroup.
                                getCheckedRadioButtonId();
                        RadioButton checkedRadioButton = (RadioButton)popup_view.findViewById(
                                checkedRadioButtonId);
                        // indexOfChild gives -1 when no button is checked, so all three leave
                        // flags are saved as 0, as they are for index 0.
                        int idx = radioGroup.indexOfChild(checkedRadioButton);
                        Log.d("TEST", "idx = " + idx);

                        int newsick = 0;
                        int newannual = 0;
                        int newother = 0;
                        if (idx == 0) {

                        } else if (idx == 1) {
                            newsick =  1;
                        } else if (idx == 2) {
                            newannual = 1;
                        } else if (idx == 3) {
                            newother = 1;
                        }

                        double ct = 0;
                        ProjectRepo pr = new ProjectRepo(TimeEntryActivity.this);
                        // The custom rate is read for this AutoID and written by the same query as
                        // the leave flags.
                        ct = pr. getCustomRateAppliedUsingAutoId(autoid);


                        dialog.cancel();
                        String qry = "";
                        TimeEntryRepo repo= new TimeEntryRepo(TimeEntryActivity.this);
                        qry= String.format("UPDATE tblTimeEntry SET sickleave = "+newsick + ",Annualleave = "+newannual + ",otherleave = "+ newother+",Measurement = " + strMeasure + ",CustomRate = " + ct + ",lafh = " + chkLAFH + "  WHERE AutoID = " + autoid )   ;
                        Log.d("TEST", qry);
                        // A locked row gets no update, but the list is still reloaded.
                        if (! lock_control) {

                        repo.exec_sql(qry);
                        }

                        repo = new TimeEntryRepo(TimeEntryActivity.this);
                        arrListData = repo.TimeEntryCell(hh_label, mm_label, m_clientId, m_projectId,  "0",  m_sortday, m_weekStartDate, m_weekEndDate, false);
                        myAdapter.refreshEvents(arrListData);

                    }
                })



                .show();

    }


    /**
     * Shows the comments, task, measurement, OT rate and spare1 editor for one entry, with copy
     * and paste of the task in the title. Unlocked, OK saves all five values in one UPDATE and
     * Delete removes the entry. Locked, the inputs are read-only and only Close is offered.
     */
    public void alertCommentsTaskPopup(final String autoid, final String s, String t, final String measure,final String otrate,final String spare1Tmp, final boolean lock_control) {

        LayoutInflater layoutInflaterAndroid = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popup_view = layoutInflaterAndroid.inflate(R.layout.activity_comments_popup, null, false);

        final EditText editTextMeasure = (EditText) popup_view.findViewById(R.id.editTextMeasure);
        AutoCompleteTextView editTextComments = (AutoCompleteTextView)  popup_view.findViewById(R.id.editTextComments);
        EditText editTextTask= (EditText) popup_view.findViewById(R.id.editTextTask);
        TextView textMeasure= (TextView) popup_view.findViewById(R.id.textMeasure);

        EditText editTextOTRate1= (EditText) popup_view.findViewById(R.id.editTextOTRate1);
        TableRow tableRowSpare1= (TableRow) popup_view.findViewById(R.id.tableRowSpare1);

        TimeEntryRepo repo= new TimeEntryRepo(mContext);

        AutoCompleteTextView editTextSpare1 = (AutoCompleteTextView)  popup_view.findViewById(R.id.editTextSpare1);

        String strLblComments = Prefs.Read(TimeEntryActivity.this, "commlabel");
        String strLblTask = Prefs.Read(TimeEntryActivity.this, "tasklabel");
        String strLblSpare1 = Prefs.Read(TimeEntryActivity.this, "spare1label");


        // The spare1 row is hidden only when the pref is "0"; "1" fills it with the entry's value
        // and label.
        if  (m_ShowSpare1.equals("0")) {
            tableRowSpare1.setVisibility(View.GONE);
        }
        Log.d("ALERT", "ALERT spare1 = " + spare1Tmp);

        String strMeasurement = Prefs.Read(TimeEntryActivity.this, "measurementlabel");
        textMeasure.setText(strMeasurement);
        editTextMeasure.setText(measure);
        
        editTextComments.setText(s);

        editTextTask.setText(t);
        editTextOTRate1.setText(otrate);
        editTextTask.setHint(strLblTask);
        editTextComments.setHint(strLblComments);

       if  ((m_ShowSpare1.equals("1")) ) {
           editTextSpare1.setText(spare1Tmp);
           editTextSpare1.setHint(strLblSpare1);

        // Autocomplete suggestions from stored spare1 and comment values are attached only for
        // unlocked rows, and only when spare1 is shown.
        if (! lock_control ) {

            List<String> listSpare1 = repo.readSpare1List();
            List<String> listComments = repo.readCommentList();
            final ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(TimeEntryActivity.this,
                    R.layout.spinner_item_dropdown, listSpare1);
            final ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(TimeEntryActivity.this,
                    R.layout.spinner_item_dropdown, listComments);
            editTextSpare1.setAdapter(adapter1);
            editTextComments.setAdapter(adapter2);

        }

    }

        // Only admins and team leaders can type an OT rate; for everyone else the field accepts no
        // input.
        if (m_adminuser || m_teamleader) {

        } else {
            // lock the control field
            editTextOTRate1.setInputType(InputType.TYPE_NULL);
        }


        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        // For an unlocked row the comments field takes focus and the keyboard is forced open; OK
        // hides it again through the window's soft-input mode.
        if (! lock_control) {
            editTextComments.requestFocus();

            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            editTextComments.setBackgroundResource(R.drawable.edittext_focus_square);
            editTextTask.setBackgroundResource(R.drawable.edittext_focus_square);
            editTextMeasure.setBackgroundResource(R.drawable.edittext_focus_square);
            editTextOTRate1.setBackgroundResource(R.drawable.edittext_focus_square);
            editTextSpare1.setBackgroundResource(R.drawable.edittext_focus_square);

        } else {
            editTextComments.setBackgroundResource(R.drawable.edittext_bg_locked);
            editTextTask.setBackgroundResource(R.drawable.edittext_bg_locked);
            editTextMeasure.setBackgroundResource(R.drawable.edittext_bg_locked);
            editTextOTRate1.setBackgroundResource(R.drawable.edittext_bg_locked);
            editTextSpare1.setBackgroundResource(R.drawable.edittext_bg_locked);

        }


        AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(mContext).setView(popup_view);

        int width = getScreenWidth();
        int height = getScreenHeight();
        Log.d("TEST", "width=" + width);

        // copy and paste buttons in the dialog title
        Button button1 = new Button(this);
        Button button2 = new Button(this);

        RelativeLayout.LayoutParams rlpButtonCopy = new RelativeLayout.LayoutParams(350, 150);

        // Each title button is 85% of the screen width, halved: on a 1080-pixel screen 1080 − 162
        // = 918, so 459 pixels wide, and 10% of the screen height tall.
        double buttonmargin = width-(width * 0.15);

        int button_width = (int)buttonmargin / 2;
        int button_height=(int) (height*0.10);
        Log.d("TEST", "screen w="+width+" button  width="+button_width);
        rlpButtonCopy.width = button_width;
        rlpButtonCopy.height = button_height;


        RelativeLayout.LayoutParams rlpButtonPaste = new RelativeLayout.LayoutParams(350, 150);
        rlpButtonPaste.width = button_width;
        rlpButtonPaste.height = button_height;


        rlpButtonCopy.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rlpButtonPaste.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        button1.setLayoutParams(rlpButtonCopy);
        button1.setText("Copy " +strLblTask);
        button2.setLayoutParams(rlpButtonPaste);
        button2.setText("Paste " +strLblTask);

        RelativeLayout rl = new RelativeLayout(this);
        rl.addView(button1);
        alertDialogBuilderUserInput.setCustomTitle(rl);

        // Copy puts the task text on the clipboard under the label task. Paste appends the first
        // clip item to the task text after a space.
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
             public void onClick(View v) {

                String theTask = editTextTask .getText().toString();
                Prefs.Read(TimeEntryActivity.this, "tasklabel");

                String s1 = theTask + " copied";
                util.CustomToast(mContext, s1,3, false);
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("task",  theTask);
                clipboard.setPrimaryClip(clip);
            }
        });

       button2.setOnClickListener(new View.OnClickListener() {
            @Override
             public void onClick(View v) {

            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
           if (clipboard.hasPrimaryClip()) {
               ClipData clip = clipboard.getPrimaryClip();
               String strPaste = editTextTask.getText().toString() + " " + clip.getItemAt(0).getText().toString();
               editTextTask.setText(strPaste);
          }
       }
        });


        if (! lock_control) {
            // The paste button is added only for unlocked rows, while copy is always in the title.
            rl.addView(button2);

            alertDialogBuilderUserInput.setNegativeButton(getString(R.string.delete_entry), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int id) {

                    if (! lock_control) {
                        int entryid = Integer.valueOf(autoid);
                        TimeEntryRepo repo = new TimeEntryRepo(mContext);
                        repo.delete(entryid);

                        dialog.cancel();

                        // If this was the only row shown, the screen closes rather than showing an
                        // empty list.
                        if (arrListData.length == 1) {
                            // finish off
                            finish();
                        } else {

                            TimeEntryRepo tmprepo = new TimeEntryRepo(mContext);
                            arrListData = tmprepo.TimeEntryCell(hh_label, mm_label, m_clientId, m_projectId, "0", m_sortday, m_weekStartDate, m_weekEndDate, false);
                            myAdapter.refreshEvents(arrListData);
                        }

                    } else {

                        Toast.makeText(getApplicationContext(), "Submitted/Approved entries can only be deleted by TTN administrator", Toast.LENGTH_LONG).show();
                    }
                }
            });


            alertDialogBuilderUserInput.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    try {

                        Log.d("ALERT", "REMOVE SOFT KEYBOARD");
                        TimeEntryActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                    }
                    catch (Exception e) {
                    }

                    // An empty OT rate saves as 1 and an empty measurement as 0. Both numbers go
                    // through formatAmountsAsString and then toSqlNumber; an invalid one closes
                    // the dialog without saving.
                    String strOTRate = editTextOTRate1.getText().toString();
                    if (strOTRate.length() == 0 ) {
                        strOTRate = "1";
                    }

                    String strMeasure = editTextMeasure.getText().toString();
                    if (strMeasure.length() == 0 ) {
                        strMeasure = "0";
                    }

                    String strComments = editTextComments.getText().toString();
                    String strTask = editTextTask.getText().toString();
                    String strSpare1 = editTextSpare1.getText().toString();

                    strOTRate = util.formatAmountsAsString(strOTRate);
                    strMeasure = util.formatAmountsAsString(strMeasure);
                    try {
                        strOTRate = toSqlNumber(strOTRate);
                        strMeasure = toSqlNumber(strMeasure);
                    } catch (NumberFormatException e) {
                        Log.d(TAG, "Invalid number: " + strOTRate + " / " + strMeasure);
                        dialog.cancel();
                        return;
                    }

                    String strSpare1Clean = util.cleanSpecialChars(strSpare1);
                    strComments = util.cleanSpecialChars(strComments);
                    strTask  = util.cleanSpecialChars(strTask);

                    strTask  = strTask.trim();

                    String qry = "";

                    dialog.cancel();
                    TimeEntryRepo repo= new TimeEntryRepo(TimeEntryActivity.this);
                    // Text columns go through DatabaseUtils.sqlEscapeString, which quotes them and
                    // doubles embedded quotes. The two numbers are inserted as the plain strings
                    // that toSqlNumber returned.
                    qry = String.format("UPDATE %s SET ", "tblTimeEntry");
                    qry += String.format("%s = %s,", "Comments", DatabaseUtils.sqlEscapeString(strComments));
                    qry += String.format("%s = %s,", "spare1", DatabaseUtils.sqlEscapeString(strSpare1Clean));

                    qry += String.format("%s = %s,", "Task", DatabaseUtils.sqlEscapeString(strTask));
                    qry += String.format("%s = %s,", "OTTier1Rate", strOTRate);
                    qry += String.format("%s = %s ", "Measurement", strMeasure);

                    qry += " WHERE AutoID = " + autoid;

                    repo.exec_sql(qry);

                    TimeEntryRepo tmprepo = new TimeEntryRepo(TimeEntryActivity.this);
                    arrListData = tmprepo.TimeEntryCell(hh_label, mm_label, m_clientId, m_projectId,  "0",  m_sortday, m_weekStartDate, m_weekEndDate, false);
                    myAdapter.refreshEvents(arrListData);

                }
            });

        } else {

            // add label to show is "Locked"
            TextView tv1 = new TextView(this);;
            tv1.setText("Submitted ...") ;
            tv1.setTextColor(getResources().getColor(R.color.colorPrimary));
            rl.addView(tv1);

            // TYPE_NULL stops the keyboard from editing the locked fields; comments and task are
            // made selectable after show, so their text can still be copied.
            editTextComments.setInputType(InputType.TYPE_NULL);

            editTextMeasure.setInputType(InputType.TYPE_NULL);

            editTextTask.setInputType(InputType.TYPE_NULL);

            editTextOTRate1.setInputType(InputType.TYPE_NULL);
            editTextSpare1.setInputType(InputType.TYPE_NULL);

            alertDialogBuilderUserInput.setPositiveButton("Close", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    dialog.cancel();



                }
            });

        }

        alertDialogBuilderUserInput.show();

        editTextComments.setTextIsSelectable(true);
        editTextTask.setTextIsSelectable(true);

    }


    /**
     * Width in pixels from the system display metrics, used to size the popup title buttons.
     */
    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    /**
     * Checks that value is a plain decimal and returns its canonical text for use in SQL: " 12.50
     * " gives 12.50 and 1e3 gives 1000, while abc or 1,000 throws NumberFormatException.
     */
    private static String toSqlNumber(String value) {
        return new BigDecimal(value.trim()).toPlainString();
    }

    /**
     * Height in pixels from the system display metrics; the title buttons take 10% of it.
     */
    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

}
