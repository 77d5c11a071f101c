/*
 * Shows one week of time entries for a client and project as an editable list, and writes every
 * edit straight back to tblTimeEntry. onCreate reads the week and filters from the launching
 * intent, builds the action bar (submit and add-new) and creates MyCustomAdapter from
 * TimeEntryRepo.TimeEntryCell; onResume reloads the rows. A field's click handler stores the row
 * being edited in shared fields (m_autoid, m_rownumber, m_fieldindex and the m_ time strings) and
 * then opens a time picker. The picker listener sets hour and minute, updateDisplay copies them
 * into the matching m_ field, and calcDailyHours recomputes the hours, runs the UPDATE and reloads
 * the list. Submitting starts one TimesheetUpload task per unsubmitted entry, and
 * postTimesheetUploadResult reloads the list after a success.
 */
package com.zallalio.ttn;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.zallalio.ttn.InApp.InAppHelper;
import com.zallalio.ttn.Network.TimesheetUpload;
import com.zallalio.ttn.Settings.Prefs;
import com.zallalio.ttn.Settings.SettingsActivity;
import com.zallalio.ttn.Structs.ProjectRepo;
import com.zallalio.ttn.Structs.TimeEntry;
import com.zallalio.ttn.Structs.TimeEntryRepo;
import com.zallalio.ttn.misc.AES256Cipher;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * The activity is the delegate type TimesheetUpload reports to, through postTimesheetUploadResult;
 * its own onClick is empty because every button and field gets its own listener.
 */
public class DurationEntryActivity extends Activity implements View.OnClickListener, TimesheetUpload.TimesheetUploadResponse {

    public static final int PDF_ACTIVITY = 2;
	static final String TAG = "TEST";
    /**
     * While this stays false, tapping a list row opens the week form in StudentDetail (see
     * refreshList).
     */
    private boolean boolShowCheckBox = false;
    private int intCheckBoxCount = 0;
    private int selectedId1 = 0;
    private int selectedId2 = 0;
    private int selectedArrayId1 = 0;
    private int selectedArrayId2 = 0;
    /**
     * Calendar built from the time currently in the tapped field; it is handed to
     * showDurationDialog and becomes activeDate.
     */
    private Calendar startDate;
    private Calendar endDate;
    /**
     * These five values come from the launching intent and are passed to every TimeEntryCell
     * reload; the week start and end must be yyyy-MM-dd for the date limits in onCreateDialog.
     */
    private String m_weeknumber;
    private String m_clientId;
    private String m_projectId;
    private String m_weekStartDate;
	private String m_weekEndDate;
    /**
     * Row column of the field being edited: 5 start, 6 finish, 7 break, 8 overtime; updateDisplay
     * uses it to choose which m_ time string receives the picked value.
     */
    private int m_fieldindex;
    /**
     * List position of the row being edited; a digit is put in front of it to find that row's
     * views by id, e.g. row 4 gives the total field id 74.
     */
    private int m_rownumber;
    /**
     * AutoID of the row being edited; calcDailyHours writes its UPDATE to this id, so it must be
     * set before that method runs.
     */
    private String m_autoid;
    private String m_sortday = ""; // TimeEntryCell reads it (strMode): null makes every load fail

    /**
     * Set to today's date in onCreateDialog and to the picked date in datePickerListener, where
     * the month is stored 1-based.
     */
    private int year;
    private int month;
    private int day;

    /**
     * Shared by getDefaultTime, createdDialog, the picker listeners and updateDisplay; between
     * createdDialog and onTimeSet, minute can hold an interval step index instead of minutes.
     */
    private int hour;
    private int minute;
    /**
     * Title for the time picker; each field's click handler sets it before the dialog is built.
     */
    String Time_Label = "";
    String Clear_Label = "";
    String Cancel_Label = "";

    /**
     * Hour and minute unit labels appended to readable totals and to the reference text compared
     * in the total field's click handler.
     */
    private String hh_label;
    private String mm_label;

    /**
     * Time strings of the row being edited, HH:mm or empty; calcDailyHours stores these four
     * fields in the UPDATE, so they must hold the whole row and not only the edited value.
     */
    String m_starttime;
    String m_finishtime;
    String m_breaktime;
    String m_overtime;
    String m_normal_Time;
    String m_timehalf_Time;
    String m_double_Time;
    TextView textViewFooter;
    TextView textViewHeader;

    /**
     * Rows from the latest TimeEntryCell call, replaced on every reload; getView reads values by
     * fixed column index, and the array is null when the week has no rows.
     */
    String[][] arrListData;
    /**
     * Minute step taken from the "timeinterval" preference; createdDialog handles only 5, 10 and
     * 15 specially.
     */
    private int _timeInterval;
    /**
     * True when the step is not 1; the minute picker then works in step indexes. It is switched
     * off for the rest of the activity if the minute picker cannot be customised.
     */
    private Boolean _boolIntervalOn;
    /**
     * AutoID returned by the last insert; getView gives the row with this AutoID the new-entry
     * icon. "0" until the first insert.
     */
    private String m_insertedAutoId = "0";

    MyCustomAdapter myAdapter;
    /**
     * Field and Calendar the open time picker writes to; set by showDurationDialog or
     * showDateDialog and cleared by unregisterDateDisplay.
     */
    private EditText activeDateDisplay;
    private Calendar activeDate;
	/**
	 * DATE_DIALOG_ID has two uses: showDialog turns it into the week-limited date picker through
	 * onCreateDialog, while createdDialog turns it into a 12-hour time picker.
	 */
	static final int DATE_DIALOG_ID = 0;
	static final int TIME_DIALOG_ID = 1;

    public void onClick(View v) {


    }

    /**
     * Menu items are handled in onOptionsItemSelected.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_timeentry, menu);
        return true;
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An empty "language" preference means no override; setLang runs before setContentView, so
        // the layout is inflated after the language has been applied.
        if (Prefs.Read(this,"language").length() > 0) {
            UtilityFunctions.setLang(this);
        }


        setContentView(R.layout.activity_timeentry);

        this.textViewFooter = findViewById(R.id.textViewFooter);
        this.textViewHeader = findViewById(R.id.textViewHeader);
        GlobalClass.getInstance();
        // Footer row of fallback buttons; its visibility depends on the platform level, as set
        // below.
        vwFooter = findViewById(R.id.LinearLayoutButtons);
        hh_label = getString(R.string.h);
        mm_label = getString(R.string.m);

        // The week and the client/project filter come only from these extras and are not saved in
        // savedInstanceState.
        Intent intent = getIntent();
        m_weeknumber = intent.getStringExtra("weeknumber");
        m_weekStartDate = intent.getStringExtra("weekstartdate");
        m_weekEndDate = intent.getStringExtra("weekenddate");
        m_clientId = intent.getStringExtra("clientId");
        m_projectId = intent.getStringExtra("projectId");

        // The footer buttons appear below JELLY_BEAN_MR2 only. The custom action bar is added from
        // JELLY_BEAN, so levels 16 and 17 get both.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            vwFooter.setVisibility(View.VISIBLE);
        } else {
            vwFooter.setVisibility(View.GONE);
        }

           // Replaces the action bar's home icon and title with a custom view holding the sort,
           // submit and add-new buttons.
           if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

            ActionBar actionBar = getActionBar();
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);

            LayoutInflater mInflater = LayoutInflater.from(this);
            View mCustomView = mInflater.inflate(R.layout.actionbar_timeentry_cell, null);
            ImageButton btnSubmit = (ImageButton)mCustomView.findViewById(R.id.btnSubmit);
            ImageButton btnSortDay = (ImageButton)mCustomView.findViewById(R.id.btnSortDay);
            ImageButton btnAddNew = (ImageButton)mCustomView.findViewById(R.id.btnAddNew);

            actionBar.setCustomView(mCustomView);

            actionBar.setDisplayShowCustomEnabled(true);

            btnSortDay.setBackgroundResource(R.drawable.button_border);
            btnSubmit.setBackgroundResource(R.drawable.button_border);
            btnAddNew.setBackgroundResource(R.drawable.button_border);

               // The sort button gets only press feedback; it is hidden below.
               btnSortDay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
        });

            // Tints the button while pressed and clears the tint on release; returning false
            // leaves the event to the normal click handling.
            btnSortDay.setOnTouchListener(new View.OnTouchListener(){
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            final int action = motionEvent.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    btnSortDay.setColorFilter(Color.argb(255, 255, 255, 255));
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    btnSortDay.clearColorFilter();
                    break;
                }

            }
            return false;
        }
    });

            // GONE also takes the button out of the action bar's layout.
            btnSortDay.setVisibility(View.GONE);


            // Submit works on ACTION_DOWN: touching the button opens the confirmation at once.
            // Both handled cases return true, which consumes the gesture, so no click event
            // follows.
            btnSubmit.setOnTouchListener(new View.OnTouchListener(){
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    final int action = motionEvent.getAction();
                    switch (action) {
                        case MotionEvent.ACTION_DOWN: {
                            btnSubmit.setColorFilter(Color.argb(255, 0, 255, 0)); // green

                            Log.d(TAG,"SUBMIT ENTRIES");

                            AlertDialog.Builder builder = new AlertDialog.Builder(DurationEntryActivity.this);
                            builder.setTitle("Submit entries ...");
                            String message = "Submitted entries can only be modified by TTN admin." + "\n\n Proceed?";
                            builder.setMessage(message);

                            builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    TimeEntryRepo rep1 = new TimeEntryRepo(DurationEntryActivity.this);
                                    // Fetches this week's not-yet-submitted rows for the current
                                    // client and project; column 0 of each row is the AutoID sent
                                    // to the upload. Null means nothing to submit.
                                    String[][] submitArray =  rep1.TimeEntry_NotSubmitted(m_weeknumber,m_weekStartDate,m_weekEndDate,m_clientId,m_projectId);
                                    if(submitArray != null) {
                                        // Entries exist - submit them, with the company key decoded when codeactive is 1
                                        String code = "";
                                        if (Prefs.Read(DurationEntryActivity.this, "codeactive").equals("1")) {
                                            // The company key comes from the registration-date
                                            // preference. If decoding fails the error is only
                                            // logged, code stays "" and the uploads still start.
                                            String companykey = new UtilityFunctions(DurationEntryActivity.this).getMDSKey(Prefs.Read(DurationEntryActivity.this, "regdate"));
                                            try {
                                                code = AES256Cipher.AES_Decode(Prefs.Read(DurationEntryActivity.this, "code"), companykey);
                                            } catch (Exception err) {
                                                Log.d("TS", "KEY ERROR =" + err.getMessage());
                                            }
                                        }
                                        Log.d("SUB", "NOT SUBMITTED LEN:" + submitArray.length);
                                        // One upload task per row. The activity is set as each
                                        // task's delegate, the TimesheetUploadResponse that
                                        // postTimesheetUploadResult implements.
                                        for (int x = 0; x < submitArray.length; x++) {
                                            String autoid = submitArray[x][0];
                                            Log.d("SUB:", x + " Submit AID:" + autoid);
                                            TimesheetUpload timesheetUpload = new TimesheetUpload(DurationEntryActivity.this);
                                            timesheetUpload.delegate = DurationEntryActivity.this;
                                            timesheetUpload.execute(autoid, code);
                                        }
                                    }
                                    else {
                                        // Shown when TimeEntry_NotSubmitted returns null; the
                                        // dialog is dismissed in either case.
                                        Toast.makeText(getApplicationContext(), "No entries to submit",
                                                Toast.LENGTH_LONG).show();
                                    }

                                    dialog.dismiss();


                                }
                            });

                            builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    dialog.dismiss();



                                }
                            });

                            AlertDialog alert = builder.create();
                            alert.show();

                            return true;
                        }
                        // Clears the green tint set on ACTION_DOWN.
                        case MotionEvent.ACTION_UP: {
                            btnSubmit.clearColorFilter();
                            return true;
                        }

                    }
                    return false;
                }
            });

            // Add-new also works on ACTION_DOWN, but returns false, so the event is not consumed.
            btnAddNew.setOnTouchListener(new View.OnTouchListener(){
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    final int action = motionEvent.getAction();
                    switch (action) {
                        case MotionEvent.ACTION_DOWN: {
                            btnAddNew.setColorFilter(Color.argb(255, 255, 0, 0));

                            // isValidUser fails only when the subscription has a negative number
                            // of days left.
                            if (isValidUser())
                            {
                                // showDialog builds the date picker once through onCreateDialog
                                // and reuses it afterwards; a picked date reaches
                                // datePickerListener and then insertNewEntry.
                                showDialog(DATE_DIALOG_ID);
                            }
                            break;
                        }
                        case MotionEvent.ACTION_UP: {
                            btnAddNew.clearColorFilter();
                            break;
                        }

                    }
                    return false;
                }
            });

        }

        Log.d(TAG,"SUBDATE =" + Prefs.Read(this,"subdate"));

        // Must run before onResume, because refreshList calls myAdapter.refreshEvents on the
        // adapter created here.
        SetupCustomAdapter();


        new UtilityFunctions(this);
        String dateFmt = "d MMM";
        String dateFmtyyyy = "d MMM yyyy";
        // The start date is shown without the year and the end date with it, in the header text
        // "Week n : start to end".
        String dtStart = UtilityFunctions.formatDateForPDF(m_weekStartDate, dateFmt);
        String dtEnd =  UtilityFunctions.formatDateForPDF(m_weekEndDate, dateFmtyyyy);
        String headerLabel = String.format("Week %s : %s to %s", m_weeknumber, dtStart , dtEnd);
        textViewHeader.setText(headerLabel);
        textViewFooter.setText("");

        // A preference value that is not an integer throws NumberFormatException here and onCreate
        // fails.
        int nInterval = Integer.parseInt(Prefs.Read(this,"timeinterval"));
        _timeInterval = nInterval;
        // An interval of 1 lets any minute be picked; any other value switches createdDialog and
        // onTimeSet to step indexes.
        if (nInterval == 1) {
            _boolIntervalOn = false;
        }
        else {
            _boolIntervalOn = true;
        }


        // Labels for the time pickers' clear and cancel buttons, read once here.
        Clear_Label = getString(R.string.clear);
        Cancel_Label = getString(R.string.cancel);


    }
    /**
     * Loads the week's rows and creates the single adapter instance that later reloads reuse; the
     * row-click listener set here is replaced by the one refreshList sets in onResume.
     */
    void SetupCustomAdapter(){

        TimeEntryRepo rep1 = new TimeEntryRepo(DurationEntryActivity.this);
        int iPaid = Integer.parseInt(Prefs.Read(this,"paidfilter"));
        int iExpense = Integer.parseInt(Prefs.Read(this,"expensefilter"));
        String strSymbol = Prefs.Read(DurationEntryActivity.this,"symbol");
        String hs = getString(R.string.h);
        String ms = getString(R.string.m);

                  ListView lView1;


                  try {
                      // Every reload in this activity uses this same argument list: unit labels,
                      // client, project, "0", m_sortday, the week bounds and false.
                      arrListData = rep1.TimeEntryCell(hs, ms, m_clientId, m_projectId, "0", m_sortday, m_weekStartDate, m_weekEndDate, false);
                      lView1 = findViewById(R.id.listView1);
                      // the adapter is made also for an empty week: a new entry is added to it
                      myAdapter = new MyCustomAdapter(this, arrListData);
                      // When there are no rows the list gets no adapter here; refreshList attaches
                      // the adapter anyway on the first onResume.
                      if (arrListData != null) {
                          lView1.setAdapter(myAdapter);
                          lView1.setDivider(new ColorDrawable( Color.parseColor("#99336699")));
                          lView1.setDividerHeight(1);

                          lView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                              public void onItemClick(AdapterView<?> parent, View view, int
                                      position, long id) {

                                  String autoId = arrListData[position][0].toString();
                                  String weekStartingDate = arrListData[position][1].toString();
                                  String totalHours = arrListData[position][2].toString();

                              }
                          });
                      } else {
                          // An empty week leaves the list with no adapter until refreshList runs.
                          lView1.setAdapter(null);
                          Log.d("TEST", "TODO blank list - show help");

                      }
                  }
                  catch (Exception ex) {
                      Log.d("TEST","error:" + ex.getMessage().toString());
                  }


    }
    /**
     * Reloads from the database each time the activity comes back to the front, so the list shows
     * what is stored.
     */
    @Override
    public void onResume() {
        super.onResume();
        int paidFilter = Integer.parseInt(Prefs.Read(this,"paidfilter"));
        int expenseFilter = Integer.parseInt(Prefs.Read(this,"expensefilter"));
        refreshList(paidFilter,expenseFilter);
        // Resets the "currentmanager" preference to empty every time the activity resumes.
        Prefs.Write(this,"currentmanager","");
    }
    /**
     * Writes nShow back to the "paidfilter" preference, reloads the rows, then attaches the
     * adapter and a row-click listener; nExpense plays no part.
     */
    private void refreshList(int nShow,int nExpense) {

        ListView lv;

            try {
                // Both catches only log, so a failed write does not stop the reload.
                Prefs.Write(this,"paidfilter",String.valueOf(nShow));

            } catch (IllegalStateException exc) {
                Log.d("TEST","ERR:" + exc.getMessage().toString());
            }
            catch (Exception ex) {
                Log.d("TEST","ERROR:" + ex.getMessage().toString());
            }


        String hs = getString(R.string.h);
        String ms = getString(R.string.m);

        TimeEntryRepo rep1 = new TimeEntryRepo(DurationEntryActivity.this);

        String strSymbol = Prefs.Read(DurationEntryActivity.this,"symbol");

        arrListData = rep1.TimeEntryCell(hs,ms,m_clientId,m_projectId,"0",m_sortday,m_weekStartDate,m_weekEndDate,false);
        lv = findViewById(R.id.listView1);
        // The rows are swapped into the adapter before it is attached, so the list is drawn from
        // the fresh data.
        myAdapter.refreshEvents(arrListData);
        {
                // Attaching again also covers the empty-week case, where SetupCustomAdapter left
                // the list without an adapter.
                lv.setAdapter(myAdapter);
                lv.setDivider(new ColorDrawable( Color.parseColor("#99336699")));
                lv.setDividerHeight(1);

                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    public void onItemClick(AdapterView<?> parent, View view, int
                            position, long id) {

                        // The tapped position is not read: every row opens the same week form,
                        // found by the week start.
                        if (!boolShowCheckBox) {

                            // the weekly form (TimeEntryTemp row) of the shown week
                            String weekStarting = m_weekStartDate;
                            // Looks up the form id for this week start; it is passed on together
                            // with the same week start.
                            int studentId = new StudentRepo(DurationEntryActivity.this).getWeekFormId(weekStarting);

                            Intent i = new Intent(getApplicationContext(), StudentDetail.class);
                            i.putExtra("student_Id", studentId);
                            i.putExtra("weekstarting", weekStarting);

                            Log.d("TEST","lView1 listener" + weekStarting + studentId);


                            startActivity(i);
                        }
                    }
                });
        }
    }



    /**
     * Turns decimal hours into "hours h minutes m" by reading the digits after the decimal point,
     * e.g. 7.5 gives fraction "5", which is scaled to 50, times 60 over 100 is 30, so the result
     * is 7 plus the hour label, then 30 plus the minute label.
     */
    public String formatTimeAsHrMin(double decimal) {
        String strReturn = "";
        String hoursMinutes;

        // Double.toString sets the digits being split; 7.25 has fraction "25", giving 25*60/100 =
        // 15 minutes.
        hoursMinutes = Double.toString(decimal);
        if (hoursMinutes.contains(".")) {
            String[] parts = hoursMinutes.split("\\.");
            strReturn = "err";
            try {
                String hours = parts[0];
                double hnd = round(Double.parseDouble(parts[1]),2);
                // A single fractional digit means tenths, so it is scaled to hundredths before the
                // minute conversion.
                if (hnd<10) {
                    hnd = hnd*10;
                }
                double deci = hnd * 60;
                double d2 = deci / 100;
                double minutes = round(d2,0);
                strReturn = hours + getString(R.string.h) + " " + (int) minutes + getString(R.string.m);

            }
            catch (Exception ex) {
                // result stays "err"
            }
        }
        else {
            // Returned when the decimal text has no dot; "err" is returned when splitting or
            // parsing fails.
            strReturn = "no dot";
        }
        return strReturn;

    }

    /**
     * Rounds half-up to the given number of places, e.g. round(0.3333,2) = 0.33 and round(8.5,0) =
     * 9.0; negative places throw IllegalArgumentException.
     */
    public static double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        // new BigDecimal(double) keeps the exact binary value, so 2.675, stored just below that,
        // rounds to 2.67 and not to 2.68.
        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(places, RoundingMode.HALF_UP);
        return bd.doubleValue();

    }
	/**
	 * Only DATE_DIALOG_ID is handled: a date picker that opens on today and is limited to the
	 * week; any other id gives null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

        // Overwrites the shared year, month and day fields with today's date each time a dialog is
        // created.
        final Calendar calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);


        switch (id) {
			case DATE_DIALOG_ID:
                DatePickerDialog daPrep = new DatePickerDialog(this, datePickerListener,  year, month,day);

                daPrep.setTitle(getString(R.string.date));

                // Both bounds are parsed as midnight in the default time zone. If either fails to
                // parse, the error is logged and the picker has no limits, or only the minimum if
                // the end date alone failed.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                Date strDateStart = null;
                Date strDateEnd = null;

                try {
                    strDateStart = sdf.parse(m_weekStartDate);
                    strDateEnd = sdf.parse(m_weekEndDate);
                    daPrep.getDatePicker().setMinDate(strDateStart.getTime());
                    daPrep.getDatePicker().setMaxDate(strDateEnd.getTime());

                } catch (Exception e)
                {e.printStackTrace();
                Log.d("TEST","ERROR _ DATE LIMITS");
                }



                // The dialog itself is the positive-button listener, so Done goes through
                // DatePickerDialog's own handling, which passes the date to datePickerListener.
                daPrep.setButton(DatePickerDialog.BUTTON_POSITIVE, getString(R.string.done), daPrep);

                // Cancel only logs; the dialog closes and nothing is inserted.
                daPrep.setButton(DatePickerDialog.BUTTON_NEGATIVE, getString(R.string.cancel),
                new android.content.DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_NEGATIVE) {
                          Log.d(TAG,"Cancel");
                        }
                    }

                });

                return daPrep;
		}
		return null;
	}


    /** Add new entry, start time, finish time, comment... edit later */
    private void insertNewEntry(String dateSelected) {

        // Builds a row for the picked date from the default client and project and the shift times
        // stored in preferences, inserts it, then reloads the list so the new row appears with its
        // new-entry icon.
        TimeEntryRepo rep1 = new TimeEntryRepo(DurationEntryActivity.this);

        // m_autoid is set to the next id before calcDailyHours runs, since that method logs and
        // updates by m_autoid.
        int result = rep1.getNextAutoID();
        Log.d(TAG, "INSERT NEW ENTRY with autoid=" + result);
        m_autoid = String.valueOf(result);

        // The default project and client are stored by id, found through their names.
        ProjectRepo prepo = new ProjectRepo(DurationEntryActivity.this);
        String projectLabel = prepo.getDefaultProjectName();
        int projectId = prepo.getProjectId(projectLabel);

        ClientRepo crepo = new ClientRepo(DurationEntryActivity.this);
        String clientLabel = crepo.getDefaultClientName();
        int clientId = crepo.getClientId(clientLabel);

        Log.d(TAG,"INSERT NEW ENTRY with date=" + dateSelected);
        Log.d(TAG,"INSERT NEW ENTRY with project=" + projectLabel);
        Log.d(TAG,"INSERT NEW ENTRY with client=" + clientLabel);

        TimeEntry fc = new TimeEntry();
        fc.TimeEntryID = result;
        fc.ClientID= clientId;
        fc.ProjectID= projectId;
        fc.EntryDate= dateSelected;

        // Empty preference times are allowed: calcDailyHours gives 0 hours when start or finish is
        // empty.
        String startTime = Prefs.Read(this,"starttime");
        String finishTime = Prefs.Read(this,"finishtime");
        String breakTime = Prefs.Read(this,"breaktime");
        String overTime = "";

        fc.StartTime= startTime;
        fc.BreakTime= breakTime;
        fc.FinishTime= finishTime;
        fc.OverTime= "";

        // Used here for its return value, the net hours, e.g. 08:30 to 17:00 with a 00:30 break
        // gives 8.5 - 0.5 = 8.0. The call also runs its UPDATE, which stores the m_ time fields
        // for m_autoid, and reloads the list.
        double total = calcDailyHours("1",startTime,finishTime,breakTime,overTime);

        fc.Task="";
        fc.Comments= "";
        fc.HoursOverTime=0;
        fc.HoursNormal= total;
        fc.HoursTotal=total ;
        // These preference values are parsed with valueOf; one that is not a number throws
        // NumberFormatException and nothing is inserted.
        fc.UserID= Integer.valueOf(Prefs.Read(this,"userid"));
        fc.CompanyID= Integer.valueOf(Prefs.Read(this,"companyid"));
        fc.EntryMethod=0;
        // The encrypted flag copies "codeactive", the same switch the submit flow checks before
        // decoding the company key.
        fc.encrypted= Integer.valueOf(Prefs.Read(this,"codeactive"));
        fc.ot1Rate= Double.valueOf(Prefs.Read(this,"otratet1"));
        fc.ot2Rate= Double.valueOf(Prefs.Read(this,"otratet2"));

        // Remembers the id insert returned so getView can mark that row with the new-entry icon.
        m_insertedAutoId = String.valueOf(rep1.insert(fc));

        // Reloading through the adapter, without creating a new one, keeps the list's current
        // adapter and listeners.
        arrListData = rep1.TimeEntryCell(hh_label,mm_label,m_clientId,m_projectId,"0",m_sortday,m_weekStartDate,m_weekEndDate,false);
        myAdapter.refreshEvents(arrListData);


    }
    /**
     * Receives the date from the week-limited picker and turns it into a yyyy-MM-dd string for
     * insertNewEntry.
     */
    private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {


        public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {

            year = selectedYear;
            // DatePicker months are 0-based, so 1 is added before padding; month index 2 with day
            // 5 becomes "03" and "05".
            month = selectedMonth + 1;
            day = selectedDay;

            String dateSelected = year + "-" + UtilityFunctions.pad(month) + "-" + UtilityFunctions.pad(day);
            Log.d(TAG, " SELECTED DATE IS " + dateSelected);

            // The insert happens only while the picker view is shown.
            if (view.isShown()) {
                insertNewEntry(dateSelected);
            }


        }
    };

	/**
	 * Each of the three items starts its own action; every item, handled or not, is then passed to
	 * super, whose result is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

	int id = item.getItemId();


        if (id == R.id.btnMenuClients) {
            Intent intent = new Intent(getApplicationContext(),ClientList.class);
            startActivity(intent);
        }

        if (id == R.id.btnMenuContactUs) {
	        Toast.makeText(getApplicationContext(),
	                "Please enter your enquiry.\n We will endeavour to respond ASAP \n(Please bear in mind time zone difference)",
	                Toast.LENGTH_LONG).show();
	        // The toast explains what to write; sendEmail then opens the chooser.
	        sendEmail();
        }
        if (id == R.id.btnMenuWhatsNew) {
            showWhatsNew();
        }


        return super.onOptionsItemSelected(item);
	}



    /**
     * Opens a mail chooser with a fixed recipient, a subject and a body from getContactUsBody; any
     * exception, including no app able to handle the intent, ends in a toast.
     */
    protected void sendEmail() {
        String body;
        try {
            UtilityFunctions util = new UtilityFunctions(this);
            body = util.getContactUsBody();

            String[] TO = {"admin@support.example"};
            Intent emailIntent = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));
            emailIntent.setType("text/plain");


            // EXTRA_EMAIL takes an array of addresses.
            emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Online Contact Request: Timesheet +");
            emailIntent.putExtra(Intent.EXTRA_TEXT, body);

            // The second put under EXTRA_TEXT replaces the first, so the HTML-parsed body is what
            // is sent.
            emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("" + body));

            startActivity(Intent.createChooser(emailIntent, "Choose an email client from..."));
        } catch (Exception e) {
            Toast.makeText(this, "No email client installed.",
                    Toast.LENGTH_LONG).show();
        }
    }
	
    /** Shows the usage hints. */
	private void showHints() {

		// The six hint strings are joined with blank lines between them into one dialog message.
		String hint1 = getString(R.string.hint_1) + "\n\n";
		String hint2 = getString(R.string.hint_2) + "\n\n";
		String hint3 = getString(R.string.hint_3) + "\n\n";
		String hint4 = getString(R.string.hint_4) + "\n\n";
		String hint5 = getString(R.string.hint_5) + "\n\n";
		String hint6 = getString(R.string.hint_6) + "\n\n";
		
		ImageView view = new ImageView(this);
		view.setImageResource(R.drawable.splash_startup);

		new AlertDialog.Builder(this)   
	    .setTitle(getString(R.string.hint_title))   
	    .setIcon(R.drawable.ic_info_black_24dp)   
	    .setMessage(hint1 + hint2 + hint3 + hint4 + hint5 + hint6)
	    .setNeutralButton(getString(R.string.done), null)
	    .show(); 
	}
	
    /** What's new splash. */
    private void showWhatsNew() {

        // The splash image is the dialog's whole content, with a single Done button.
        ImageView view = new ImageView(this);
        view.setImageResource(R.drawable.splash_startup);

        new AlertDialog.Builder(this)
        .setTitle(getString(R.string.whats_new))
        .setIcon(R.drawable.ic_info_black_24dp)
        .setView(view)
        .setNeutralButton(getString(R.string.done), null)
        .show();
    }

    /**
     * Plain message dialog with an OK button that just closes it; the message is logged as well.
     */
    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(TAG,"Showing alert dialog: " + message);
        bld.create().show();
    }


    /**
     * Results from started activities are only logged; the list is reloaded by onResume anyway.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d(TAG, "onActivityResult");

    }

    /** Footer buttons for devices without the custom action bar. */
    void addDonutButtons() {
        // Wires the footer buttons used on platforms without the custom action bar; the
        // preferences and new-entry buttons stay hidden.
        Button btnPrefs = (Button) findViewById(R.id.btnPrefs);
        Button btnNew = (Button) findViewById(R.id.btnNew);
        Button btnClient = (Button) findViewById(R.id.btnClient);
        Button btnHints = (Button) findViewById(R.id.btnHints);
        Button btnPurchase = (Button) findViewById(R.id.btnPurchase);
        Button btnContactUs = (Button) findViewById(R.id.btnContactUs);

        btnPrefs.setVisibility(View.GONE);
        btnNew.setVisibility(View.GONE);

        btnPrefs.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(DurationEntryActivity.this, SettingsActivity.class);
                startActivity(intent);
            }
        });

        btnNew.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Same subscription check as the action bar's add-new button before the date
                // picker opens.
                if (isValidUser()) {
                    showDialog(DATE_DIALOG_ID);
                }
            }
        });

        btnClient.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), ClientList.class);
                startActivity(intent);
            }
        });

        btnPurchase.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });

        // Hints and contact-us reuse the dialogs the menu uses.
        btnHints.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showHints();
            }
        });

        btnContactUs.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendEmail();
            }
        });
    }

/**
 * Footer layout, looked up in onCreate and shown only below JELLY_BEAN_MR2.
 */
View vwFooter;

    /**
     * Adapter over the String[][] rows from TimeEntryCell. getView binds the row's columns to
     * recycled views, and the listeners it sets capture the row position and write the activity's
     * shared edit fields.
     */
    private class MyCustomAdapter extends BaseAdapter {
        private Context context;
        /**
         * May be null for an empty week; getCount then reports zero rows, so getView is never
         * asked for one.
         */
        private String[][] rows; //array list data passed in.
 
        public MyCustomAdapter(Context context, String[][] row) {
            this.context = context;
            this.rows = row;

        }

        /**
         * Swaps in the new rows and tells the list to redraw; updateAdapter does the same.
         */
        public void refreshEvents(String[][] events) {
            this.rows = events;
            notifyDataSetChanged();
        }


        @Override
        public int getCount() {
            return rows == null ? 0 : rows.length;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the row; callers read rows through arrListData by
            // position.
            return position;
        }
 
        @Override
        public long getItemId(int position) {
            return position;
        }

        public void updateAdapter(String[][] dataArray) {
            this.rows = dataArray;

            notifyDataSetChanged();

        }


        /**
         * Inflates and wires a row view only when none is recycled; spinner contents, colours and
         * backgrounds are set once per inflated view, and the values, ids, tags and listeners on
         * every call.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A recycled view keeps its holder in the tag, so lookups and spinner loading happen
            // only for new views.
            if (convertView == null) {
                LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.view_duration_entry_cell, null);
                
                holder.txtAutoID = (TextView) convertView.findViewById(R.id.textAutoID);
                holder.txtDate = (TextView) convertView.findViewById(R.id.textDate);

                holder.client_spinner = convertView.findViewById(R.id.client_spinner);
                holder.project_spinner = convertView.findViewById(R.id.project_spinner);


                // Every row's spinners list all clients and all projects; the row's own value is
                // chosen below by label.
                loadClientSpinnerData(holder.client_spinner);
                loadProjectSpinnerData(holder.project_spinner);

                holder.txtNormalTime = (EditText) convertView.findViewById(R.id.editTextNormal);
                holder.txtNormalTime.setTextColor(Color.rgb(10,42,92));

                holder.txtOT1 = (EditText) convertView.findViewById(R.id.editTextOT1);
                holder.txtOT1.setTextColor(Color.rgb(0,42,92));

                holder.txtOT2 = (EditText) convertView.findViewById(R.id.editTextOT2);
                holder.txtOT2.setTextColor(Color.rgb(0,42,92));

                holder.txtHours = (EditText) convertView.findViewById(R.id.editTextD1Hr);

                holder.txtComments = (EditText) convertView.findViewById(R.id.editTextD1Comm);

                holder.btnMore = (ImageButton) convertView.findViewById(R.id.btnMore);

                holder.txtIcon = (TextView) convertView.findViewById(R.id.textIcon);


                holder.txtAutoID.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
                holder.txtDate.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);

                holder.txtNormalTime.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
                holder.txtOT1.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
                holder.txtOT2.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
                holder.txtHours.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);


                holder.client_spinner.setBackgroundResource(R.drawable.edittext_bg);
                holder.project_spinner.setBackgroundResource(R.drawable.edittext_bg);
                holder.txtNormalTime.setBackgroundResource(R.drawable.edittext_bg);
                holder.txtOT1.setBackgroundResource(R.drawable.edittext_bg);
                holder.txtOT2.setBackgroundResource(R.drawable.edittext_bg);
                holder.txtHours.setBackgroundResource(R.drawable.hours_bg);
                holder.txtComments.setBackgroundResource(R.drawable.edittext_bg);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            
                // Fixed column positions: 17 id label, 2 date, 23, 24 and 25 the three duration
                // fields, 9 total, 10 comments.
                holder.txtAutoID.setText(rows[position][17].toString());
                holder.txtDate.setText(rows[position][2].toString());

                holder.txtNormalTime.setText(rows[position][23].toString());

                holder.txtOT1.setText(rows[position][24].toString());

                holder.txtOT2.setText(rows[position][25].toString());



                holder.txtHours.setText(rows[position][9].toString());
                holder.txtComments.setText(rows[position][10].toString());

                // Columns 13 to 16 are 0/1 flags parsed as integers; text that is not a number
                // throws here.
                int sl = Integer.parseInt(rows[position][13].toString());
                int al = Integer.parseInt(rows[position][14].toString());
                int ol = Integer.parseInt(rows[position][15].toString());
                int lafh = Integer.parseInt(rows[position][16].toString());

                // The first flag equal to 1 picks the comment icon, in the order 13, 14, 15, 16;
                // e.g. 13=0, 14=1, 15=1 shows the beach icon. With none set, the plain comments
                // icon is used.
                if (sl==1) {
                    Drawable drawableComment = getResources().getDrawable(R.drawable.bandage);
                    drawableComment.setBounds(0,0,25,25);
                    holder.txtComments.setCompoundDrawables(drawableComment,null,null,null);
                }
                else if (al==1) {
                 Drawable drawableComment = getResources().getDrawable(R.drawable.beach);
                 drawableComment.setBounds(0,0,25,25);
                 holder.txtComments.setCompoundDrawables(drawableComment,null,null,null);
                } else if (ol==1) {
                    Drawable drawableComment = getResources().getDrawable(R.drawable.answers);
                    drawableComment.setBounds(0,0,25,25);
                    holder.txtComments.setCompoundDrawables(drawableComment,null,null,null);

                }
                else if (lafh ==1) {
                    Drawable drawableComment = getResources().getDrawable(R.drawable.sleeping_bag);
                    drawableComment.setBounds(0,0,25,25);
                    holder.txtComments.setCompoundDrawables(drawableComment,null,null,null);
                }
                else {
                    Drawable drawableComment = getResources().getDrawable(R.drawable.comments2);
                    drawableComment.setBounds(0,0,25,25);
                    holder.txtComments.setCompoundDrawables(drawableComment,null,null,null);
                }

                // Columns 18 and 19 mark submitted and approved; approved takes the right-hand
                // icon when both are set.
                int int_submitted = Integer.parseInt(rows[position][18].toString());
                int int_approved = Integer.parseInt(rows[position][19].toString());
                int int_locked = Integer.parseInt(rows[position][20].toString());
                String strAutoId = rows[position][0].toString();

                // Submitted or approved rows get a padlock on the left; other rows get a blank
                // left icon.
                if (int_submitted ==1 || int_approved ==1) {
                    Drawable drawableComment;
                    if (int_approved ==1) {
                        drawableComment = getResources().getDrawable(R.drawable.approved);
                    }
                    else {
                        drawableComment = getResources().getDrawable(R.drawable.submitted);
                    }
                    drawableComment.setBounds(0,0,25,25);
                    Drawable drawableComment2 = getResources().getDrawable(R.drawable.padlock2);
                    drawableComment2.setBounds(0,0,25,25);
                    holder.txtIcon.setCompoundDrawables(drawableComment2,null,drawableComment,null);
                }
                else {
                    Drawable drawableComment = getResources().getDrawable(R.drawable.blank);
                    drawableComment.setBounds(0,0,25,25);

                    Drawable drawableComment2;
                    // Column 0 (AutoID) is compared with the id from the last insert to mark that
                    // row as new; other open rows show the not-sent icon.
                    if (m_insertedAutoId.equals(strAutoId)) {
                        Log.d("TEST","AUTO=INSERTED");
                        drawableComment2 = getResources().getDrawable(R.drawable.newentry);
                    }
                    else {
                        drawableComment2 = getResources().getDrawable(R.drawable.notsent);
                    }
                    drawableComment2.setBounds(0, 0, 25, 25);

                holder.txtIcon.setCompoundDrawables(drawableComment,null,drawableComment2,null);
                }

                //POPULATE CLIENT SPINNER
                String clientLabel = rows[position][3].toString();
                // Rows select their client and project by label, using a case-insensitive match;
                // an unknown label selects index 0. The project spinner uses the same search.
                holder.client_spinner.setSelection(getClientIndex(holder.client_spinner, clientLabel));

                //POPULATE PROJECT SPINNER
                String projectLabel = rows[position][4].toString();
                holder.project_spinner.setSelection(getClientIndex(holder.project_spinner, projectLabel));


                // View ids are a prefix digit followed by the position: 1 client, 2 project, 3
                // normal, 4 OT1, 5 OT2, 7 total, 8 comments. At position 12 the total field's id
                // is 712, and findViewById elsewhere finds fields by these numbers.
                String theTag1 = String.format("%d%d",1,position);
                String theTag2 = String.format("%d%d",2,position);
                String theTag3 = String.format("%d%d",3,position);
                String theTag4 = String.format("%d%d",4,position);
                String theTag5 = String.format("%d%d",5,position);
                String theTag6 = String.format("%d%d",6,position);
                String theTag7 = String.format("%d%d",7,position);
                String theTag8 = String.format("%d%d",8,position);


                // Spinners carry the row's AutoID, used in the WHERE of their UPDATE; text fields
                // carry the position. The AutoID must parse as an integer.
                holder.client_spinner.setTag(Integer.parseInt(strAutoId));
                holder.project_spinner.setTag(Integer.parseInt(strAutoId));
                holder.txtNormalTime.setTag(position);


                holder.txtOT1.setTag(position);
                holder.txtOT2.setTag(position);
                holder.txtHours.setTag(position);
                holder.txtComments.setTag(position);

                holder.client_spinner.setId(Integer.parseInt(theTag1));
                holder.project_spinner.setId(Integer.parseInt(theTag2));

                holder.txtNormalTime.setId(Integer.parseInt(theTag3));
                holder.txtOT1.setId(Integer.parseInt(theTag4));
                holder.txtOT2.setId(Integer.parseInt(theTag5));
                holder.txtHours.setId(Integer.parseInt(theTag7));
                holder.txtComments.setId(Integer.parseInt(theTag8));


            // Column 11 sets editability: "0" enables every input, with a red total; "1" and "2"
            // disable them all and differ only in the total's colour. Any other value leaves
            // whatever state the recycled view already had.
            String getLock = rows[position][11].toString();
            if (getLock.equals("0")) {

                holder.txtHours.setTextColor(Color.rgb(239, 0, 65));

                //c1
                holder.client_spinner.setEnabled(true);

                //p1
                holder.project_spinner.setEnabled(true);

                //n1
                holder.txtNormalTime.setEnabled(true);

                //OT1
                holder.txtOT1.setEnabled(true);

                //OT2
                holder.txtOT2.setEnabled(true);

                //TOTAL
                holder.txtHours.setEnabled(true);

                //COMMENTS
                holder.txtComments.setEnabled(true);
                holder.txtComments.setTextColor(Color.rgb(0, 42, 92));
            }
            else if (getLock.equals("1")) {
                // Locked rows get the same grey comment text under "1" and "2".
                holder.txtHours.setTextColor(Color.rgb(0, 44, 84));

                //c1
                holder.client_spinner.setEnabled(false);

                //p1
                holder.project_spinner.setEnabled(false);

                //n1
                holder.txtNormalTime.setEnabled(false);

                //OT1
                holder.txtOT1.setEnabled(false);

                //OT2
                holder.txtOT2.setEnabled(false);

                //TOTAL
                holder.txtHours.setEnabled(false);

                //COMMENTS
                holder.txtComments.setEnabled(false);
                holder.txtComments.setTextColor(Color.rgb(102, 103, 104));
            }
            else if (getLock.equals("2")) {
                // Under "2" the total turns green; the inputs are disabled just as under "1".
                holder.txtHours.setTextColor(Color.rgb(22, 100, 51));

                //c1
                holder.client_spinner.setEnabled(false);

                //p1
                holder.project_spinner.setEnabled(false);

                //n1
                holder.txtNormalTime.setEnabled(false);

                //OT1
                holder.txtOT1.setEnabled(false);

                //OT2
                holder.txtOT2.setEnabled(false);

                //TOTAL
                holder.txtHours.setEnabled(false);

                //COMMENTS
                holder.txtComments.setEnabled(false);
                holder.txtComments.setTextColor(Color.rgb(102, 103, 104));
            }
 
            // A new listener is set on each bind. Selecting a client writes its id and name into
            // the row named by the spinner's AutoID tag, then reloads the whole list.
            holder.client_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int selectedIndex, long id) {

                    // The selected SpinnerObject's toString is the label that the id lookup and
                    // the stored name both use.
                    Spinner client_spinner = (Spinner) parent;
                    String ai = client_spinner.getSelectedItem().toString(); // this is your selected item
                    ClientRepo clientRepo = new ClientRepo(DurationEntryActivity.this);
                    int clientId = clientRepo.getClientId(ai);
                    Log.d("SPIN", "client :" + ai + " ID:" + clientId);

                    String theTag = client_spinner.getTag().toString();

                    TimeEntryRepo rep = new TimeEntryRepo(DurationEntryActivity.this);

                    // quotes in the name are doubled for the SQL literal
                    rep.exec_sql("UPDATE tblTimeEntry SET ClientID = " + clientId + ", Client = '" + ai.replace("'", "''") +  "'  WHERE AutoID=" + theTag);


                    // The reload refreshes every row, so the stored client name is read back from
                    // the database.
                    arrListData = rep.TimeEntryCell(hh_label, mm_label,  m_clientId, m_projectId, "0", m_sortday, m_weekStartDate, m_weekEndDate, false);

                    myAdapter.refreshEvents(arrListData);
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });


            // Same flow as the client spinner, for ProjectID and Project.
            holder.project_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int selectedIndex, long id) {

                    Spinner sval = (Spinner) parent;
                    String ai = sval.getSelectedItem().toString(); // this is your selected item
                    ProjectRepo projectRepo = new ProjectRepo(DurationEntryActivity.this);
                    int projectId = projectRepo.getProjectId(ai);
                    Log.d("SPIN", "project :" + ai + " ID:" + projectId);

                    // Tag set in getView to the row's AutoID.
                    String theTag = sval.getTag().toString();

                    TimeEntryRepo rep = new TimeEntryRepo(DurationEntryActivity.this);

                    // quotes in the name are doubled for the SQL literal
                    rep.exec_sql("UPDATE tblTimeEntry SET ProjectID = " + projectId + ", Project = '" + ai.replace("'", "''") +  "'  WHERE AutoID=" + theTag);


                    arrListData = rep.TimeEntryCell(hh_label, mm_label,  m_clientId, m_projectId, "0", m_sortday, m_weekStartDate              , m_weekEndDate, false);

                    myAdapter.refreshEvents(arrListData);
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });




            // Tapping the total toggles the row: if the field is empty or shows zero, the
            // preference shift times are written into the row's three duration fields, otherwise
            // they are cleared. The total is then recomputed and saved through calcDailyHours.
            holder.txtHours.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v){
                    int row = 0;
                    int uniqueId = 0;

                    // The position tag becomes m_rownumber, which is used to find this row's other
                    // fields by id.
                    row = (int) v.getTag();
                    uniqueId = v.getId();
                    m_rownumber = row;
                    // position is the value captured at bind time, matching the row this view
                    // showed then.
                    m_autoid = rows[position][0].toString();

                    EditText mEdit;
                    mEdit   = (EditText)v;

                    String sTotal =  mEdit.getText().toString();
                    // Zero total in the format compared against, built as " 0" + hour label + " 0"
                    // + minute label.
                    String sTotalReference = " 0" + hh_label + " 0" + mm_label;
                    Log.d("TEST", "TOTAL IS ~" + sTotal + "~");

                    // An empty or zero total loads the shift times from preferences into the m_
                    // fields; any other total empties them, which makes the new total 0.
                    if (sTotal.equals("") || sTotal.equals(sTotalReference)) {

                        // resend shift starting, breaktime when initially filling out form
                        m_starttime = Prefs.Read(DurationEntryActivity.this,"starttime");
                        m_finishtime = Prefs.Read(DurationEntryActivity.this,"finishtime");
                        m_breaktime = Prefs.Read(DurationEntryActivity.this,"breaktime");
                        m_overtime = "";
                    }
                    else {
                        m_starttime = "";
                        m_finishtime = "";
                        m_breaktime = "";
                        m_overtime = "";
                    }

                    // The 3, 4 and 5 prefixes are the normal, OT1 and OT2 fields, which receive
                    // start, finish and break; getView gives no view a 6 prefix, so edovertime is
                    // checked for null.
                    String theTag3 = String.format("%d%d",3,m_rownumber);
                    String theTag4 = String.format("%d%d",4,m_rownumber);
                    String theTag5 = String.format("%d%d",5,m_rownumber);
                    String theTag6 = String.format("%d%d",6,m_rownumber);
                    String theTag7 = String.format("%d%d",7,m_rownumber);

                    // findViewById on the activity returns the first view with that id in the
                    // window.
                    EditText edstart = (EditText) findViewById(Integer.parseInt(theTag3));
                    EditText edfinish = (EditText) findViewById(Integer.parseInt(theTag4));
                    EditText edbreak = (EditText) findViewById(Integer.parseInt(theTag5));
                    EditText edovertime = (EditText) findViewById(Integer.parseInt(theTag6));

                    // Mirrors the choice above so the fields show the same times calcDailyHours is
                    // given.
                    if (sTotal.equals("") ||sTotal.equals(sTotalReference))   {

                        edstart.setText(Prefs.Read(context,"starttime"));
                        edfinish.setText(Prefs.Read(context,"finishtime"));
                        edbreak.setText(Prefs.Read(context,"breaktime"));
                        if (edovertime != null) {
                            edovertime.setText("");
                        }
                    }
                    else {
                        edstart.setText("");
                        edfinish.setText("");
                        edbreak.setText("");
                        if (edovertime != null) {
                            edovertime.setText("");
                        }
                    }


                    // calcDailyHours saves the m_ fields for m_autoid and reloads the list; the
                    // net hours it returns are written into the tapped field.
                    double total = calcDailyHours("1",m_starttime,m_finishtime,m_breaktime,m_overtime);
                    mEdit.setText(UtilityFunctions.GetReadableTime(total,true,hh_label,mm_label));



                }
            });

            // The normal-time field edits the row's start time: all four stored times are loaded
            // first, so calcDailyHours gets the row's other values, and m_fieldindex 5 sends the
            // picked value to m_starttime.
            holder.txtNormalTime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v){

                    Log.d("TEST","----------------------------");
                    Log.d("TEST","position=" + position);
                    // Columns 5 to 8 hold start, finish, break and overtime as HH:mm strings or
                    // empty.
                    m_starttime = rows[position][5].toString();
                    m_finishtime = rows[position][6].toString();
                    m_breaktime = rows[position][7].toString();
                    m_overtime = rows[position][8].toString();

                    Log.d("TEST","onClicklisteer m_starttime=" + m_starttime);
                    Log.d("TEST","onClicklisteer m_finishtime=" + m_finishtime);
                    Log.d("TEST","onClicklisteer m_breaktime=" + m_breaktime);
                    Log.d("TEST","onClicklisteer m_overtime=" + m_overtime);

                    int row = 0;
                    int uniqueId = 0;
                    EditText mEdit;
                    row = (int) v.getTag();
                    uniqueId = v.getId();
                    mEdit   = (EditText)v;

                    Log.d("TEST", "uniqueId=" + uniqueId);
                    Log.d("TEST", "row=" + row);
                    m_autoid = rows[position][0].toString();
                    Log.d("TEST", "m_autoid=" + m_autoid);
                    // Ties the picked value to m_starttime in updateDisplay.
                    m_fieldindex = 5;
                    Log.d("TEST", "value=" + rows[position][m_fieldindex].toString());
                    Time_Label = getString(R.string.start);
                    // Option 1 opens the picker on the field's own HH:mm text, or on the
                    // start-time preference when the field has no colon.
                    Date savedTime = getDefaultTime(1, mEdit);
                    startDate = Calendar.getInstance();
                    startDate.setTime(savedTime);
                    // Needed by updateDisplay to find the total field, id 7 followed by the row.
                    m_rownumber = row;
                    // showDurationDialog opens the 24-hour picker and makes this field the one it
                    // writes to.
                    showDurationDialog(mEdit, startDate);
                }
            });

            // OT1 edits the finish time: m_fieldindex 6 and getDefaultTime option 2.
            holder.txtOT1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v){

                    Log.d("TEST","----------------------------");
                    Log.d("TEST","position=" + position);
                    m_starttime = rows[position][5].toString();
                    m_finishtime = rows[position][6].toString();
                    m_breaktime = rows[position][7].toString();
                    m_overtime = rows[position][8].toString();

                    int row = 0;
                    int uniqueId = 0;
                    EditText mEdit;
                    row = (int) v.getTag();
                    uniqueId = v.getId();
                    mEdit   = (EditText)v;

                    Log.d("TEST","onClicklisteer m_starttime=" + m_starttime);
                    Log.d("TEST","onClicklisteer m_finishtime=" + m_finishtime);
                    Log.d("TEST","onClicklisteer m_breaktime=" + m_breaktime);
                    Log.d("TEST","onClicklisteer m_overtime=" + m_overtime);

                    Log.d("TEST", "row=" + row);
                    m_autoid = rows[position][0].toString();
                    Log.d("TEST", "m_autoid=" + m_autoid);
                    // updateDisplay stores the picked value in m_finishtime.
                    m_fieldindex = 6;
                    Log.d("TEST", "value=" + rows[position][m_fieldindex].toString());
                    Time_Label = getString(R.string.finish);
                    // Option 2 falls back to the finish-time preference, or 17:00 when that is
                    // missing.
                    Date savedTime = getDefaultTime(2, mEdit);
                    startDate = Calendar.getInstance();
                    startDate.setTime(savedTime);
                    m_rownumber = row;
                    showDurationDialog(mEdit, startDate);
                }
            });

            // OT2 edits the break: m_fieldindex 7 and getDefaultTime option 3.
            holder.txtOT2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v){

                    Log.d("TEST","----------------------------");
                    Log.d("TEST","position=" + position);
                    m_starttime = rows[position][5].toString();
                    m_finishtime = rows[position][6].toString();
                    m_breaktime = rows[position][7].toString();
                    m_overtime = rows[position][8].toString();

                    Log.d("TEST","onClicklisteer m_starttime=" + m_starttime);
                    Log.d("TEST","onClicklisteer m_finishtime=" + m_finishtime);
                    Log.d("TEST","onClicklisteer m_breaktime=" + m_breaktime);
                    Log.d("TEST","onClicklisteer m_overtime=" + m_overtime);

                    int row = 0;
                    int uniqueId = 0;
                    EditText mEdit;
                    row = (int) v.getTag();
                    uniqueId = v.getId();
                    mEdit   = (EditText)v;

                    m_autoid = rows[position][0].toString();
                    Log.d("TEST", "m_autoid=" + m_autoid);
                    // updateDisplay stores the picked value in m_breaktime.
                    m_fieldindex = 7;
                    Log.d("TEST", "value=" + rows[position][m_fieldindex].toString());
                    Time_Label = getString(R.string.breaks);
                    // Option 3 falls back to the break-time preference, or 00:30 when that is
                    // missing.
                    Date savedTime = getDefaultTime(3, mEdit);
                    startDate = Calendar.getInstance();
                    startDate.setTime(savedTime);
                    m_rownumber = row;
                    showDurationDialog(mEdit, startDate);
                }
            });

            // Collects the row's comments, task (column 22), measure (column 12) and flags and
            // opens the details popup, which saves or deletes by this AutoID.
            holder.btnMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v){

                    m_autoid = rows[position][0].toString();
                    String strComments = rows[position][10].toString();
                    String strTask = rows[position][22].toString();
                    String strMeasure = rows[position][12].toString();

                    // Empty, null and the text "null" all become an empty measure field.
                    if (strMeasure == null || strMeasure.isEmpty() || strMeasure.equals("null")) {
                        Log.d(TAG, "NULL check measure=" + strMeasure);
                        strMeasure = "";
                    }

                    int lafh = Integer.parseInt(rows[position][16].toString());
                    int sl = Integer.parseInt(rows[position][13].toString());
                    int al = Integer.parseInt(rows[position][14].toString());
                    int ol = Integer.parseInt(rows[position][15].toString());

                    //submitted approved locked
                    //18       19        20
                    int int_submitted = Integer.parseInt(rows[position][18].toString());
                    // Rows marked submitted or approved open the popup locked: saving is skipped
                    // and delete is refused.
                    int int_approved = Integer.parseInt(rows[position][19].toString());
                    int int_locked = Integer.parseInt(rows[position][20].toString());

                    Log.d("TEST", "measure=" + strMeasure);
                    Log.d("TEST", "lafh=" + lafh);
                    Log.d("TEST", "sickleave=" + sl);
                    Log.d("TEST", "annualleave=" + al);
                    Log.d("TEST", "otherleave=" + ol);

                    boolean boolLocked = false;
                    if (int_submitted == 1 || int_approved == 1) {
                        boolLocked = true;
                    }

                    // m_autoid is set above as well, but the popup uses the AutoID passed here.
                    alertActionPopup(m_autoid, strComments, strTask, strMeasure, lafh, sl, al, ol, boolLocked);

                }
            });

            return convertView;
          
        }
    }
 
    /**
     * Holds the child views of one inflated row so recycled views skip findViewById; stored in the
     * row view's tag.
     */
    class ViewHolder {

        TextView txtAutoID;
        EditText txtNormalTime;

        TextView txtDate;
        EditText txtOT1;
        EditText txtOT2;
        EditText txtComments;
        Spinner client_spinner;
        Spinner project_spinner;
        ImageView imgIcon;
        EditText txtHours;
        TextView txtIcon;
        ImageButton btnMore;
    }

    class ListItem {
        String txtComments;
    }



/**
 * Only a negative number of remaining days blocks new entries; 0 still counts as valid.
 */
private boolean isValidUser() {

    int intLicenseEndInDays = new InAppHelper(this).daysRemainingOnSubscription();
    boolean r = true;


    if(intLicenseEndInDays < 0)
    {
        r = false;
    }

    return r;
}


/**
 * Fills a spinner with every client label, unfiltered; ArrayAdapter shows each item's toString,
 * which is the text the selection listener and getClientIndex compare.
 */
private void loadClientSpinnerData(Spinner spnr) {
    StudentRepo studentRepo = new StudentRepo(DurationEntryActivity.this);
    boolean isFilter = false;
    // Passing false asks for the unfiltered list.
    List<SpinnerObject> labels = studentRepo.getClientLabels(isFilter);

    // Creating adapter for spinner
    ArrayAdapter<SpinnerObject> dataAdapter = new ArrayAdapter<SpinnerObject>(this, R.layout.spinner_item,labels);

    // Drop down layout style - list view with radio button
    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    // attaching data adapter to spinner
    spnr.setAdapter(dataAdapter);

}

private void loadProjectSpinnerData(Spinner spnr) {
    ProjectRepo projectRepo= new ProjectRepo(DurationEntryActivity.this);
    boolean isFilter = false;
    List<SpinnerObject> labels = projectRepo.getProjectList(isFilter);

    // Same setup as the client spinner, with the full project list.
    ArrayAdapter<SpinnerObject> dataAdapter = new ArrayAdapter<SpinnerObject>(this, R.layout.spinner_item,labels);

    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spnr.setAdapter(dataAdapter);
}




    /**
     * Returns the position of the first item whose text equals the label, ignoring case, e.g.
     * "site a" matches "Site A"; no match or an empty spinner gives 0.
     */
    private int getClientIndex(Spinner spinner, String myString)
    {
        int index = 0;
        for (int i=0;i<spinner.getCount();i++){
            if (spinner.getItemAtPosition(i).toString().equalsIgnoreCase(myString)){
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Same search as getClientIndex; getView uses getClientIndex for both spinners.
     */
    private int getProjectIndex(Spinner spinner, String myString)
    {
        int index = 0;
        for (int i=0;i<spinner.getCount();i++){
            if (spinner.getItemAtPosition(i).toString().equalsIgnoreCase(myString)){
                index = i;
                break;
            }
        }
        return index;
    }


    /**
     * Default time when the field is empty.
     * @param option
     *            1 start, 2 finish, 3 break, 4 overtime
     * @return the parsed time
     */
    private Date getDefaultTime(int option, EditText mEdit) {

        // Returns the time the picker opens on and sets the shared hour and minute as a side
        // effect, which createdDialog uses next.
        String getdefaultvalue ;
        int len = mEdit.getText().length();
        String fval = mEdit.getText().toString();
        Log.d("TEST", "getDefaultTime option=" + option + " field value=" + fval);
        getdefaultvalue = "";
        if(!fval.contains(":")) { // empty, or the decimal hours the duration fields show: the default time

            // Each option reads its preference and, when it is missing or "null", stores and uses
            // a default: 08:30, 17:00, 00:30 or 00:00. A field showing "7.5" for finish opens at
            // 17:00 when no preference is set.
            if (option == 1) {
                getdefaultvalue = Prefs.Read(DurationEntryActivity.this, "starttime");
                if (getdefaultvalue == null || getdefaultvalue.isEmpty() || getdefaultvalue.equals("null")) {
                    getdefaultvalue = "08:30";

                    // Saving the default means later reads, including the total field's fill-in,
                    // see the same value.
                    Prefs.Write(this, "starttime", getdefaultvalue);
                }
            }
            if (option == 2) {
                getdefaultvalue = Prefs.Read(DurationEntryActivity.this, "finishtime");
                if (getdefaultvalue == null || getdefaultvalue.isEmpty() || getdefaultvalue.equals("null")) {
                    getdefaultvalue = "17:00";
                    Prefs.Write(this, "finishtime", getdefaultvalue);
                }
            }
            if (option == 3) {
                getdefaultvalue = Prefs.Read(DurationEntryActivity.this, "breaktime");
                if (getdefaultvalue == null || getdefaultvalue.isEmpty() || getdefaultvalue.equals("null")) {
                    getdefaultvalue = "00:30";
                    Prefs.Write(this, "breaktime", getdefaultvalue);

                }
            }
            if (option == 4) {
                getdefaultvalue = Prefs.Read(DurationEntryActivity.this, "overtime");
                if (getdefaultvalue == null || getdefaultvalue.isEmpty() || getdefaultvalue.equals("null")) {
                    getdefaultvalue = "00:00";
                    Prefs.Write(this, "overtime", getdefaultvalue);

                }
            }
        }
        else {
            // A field with a colon is taken as the time itself, e.g. "09:15".
            getdefaultvalue = mEdit.getText().toString();
        }

        // Text without a colon gives a one-element array; reading timeArray[1] then throws and is
        // handled by the catch below.
        final String[] timeArray = getdefaultvalue.split(":");

        // When parsing, SimpleDateFormat accepts "8:5" for HH:mm, so the unpadded text built below
        // parses.
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
        Date convertedDate = null;
        try {
            // hour and minute are set before the parse, so the picker uses them even if the parse
            // fails.
            hour = Integer.valueOf(timeArray[0]);
            minute = Integer.valueOf(timeArray[1]);
            convertedDate = (Date) formatter.parse(hour + ":" + minute);
        } catch(Exception e) {
            // On failure the message is toasted and null is returned.
            Toast.makeText(DurationEntryActivity.this, e.getMessage().toString(), Toast.LENGTH_SHORT).show();
        }
        return convertedDate;

    }


    /**
     * Through createdDialog this shows the 12-hour time picker; the week date picker is shown only
     * through showDialog and onCreateDialog.
     */
    public void showDateDialog(EditText anEditText,Calendar dateSelected) {
        activeDateDisplay = anEditText;
        activeDate = dateSelected;
        Log.d(TAG, "activeDateDisplay = " + activeDateDisplay);
        // A new dialog is created on every call, using the current hour and minute.
        createdDialog(DATE_DIALOG_ID).show();

    }

    /**
     * Makes anEditText the field the picker writes to and opens the 24-hour picker; hour and
     * minute must already be set, as getDefaultTime does.
     */
    public void showDurationDialog(EditText anEditText,Calendar dateSelected) {
        activeDateDisplay = anEditText;
        activeDate = dateSelected;
        // createdDialog returns a dialog for both known ids, so show() is called directly on it.
        createdDialog(TIME_DIALOG_ID).show();

    }

    /**
     * Called when a time is set in the time picker.
     */
    private TimePickerDialog.OnTimeSetListener timeSetListener =  new TimePickerDialog.OnTimeSetListener() {

        // Copies the picked time into the shared fields and hands over to updateDisplay, which
        // updates the field and recomputes the row.
        public void onTimeSet(TimePicker view, int hourOfDay, int minuteOfHour) {

            // Changes are applied only while the picker view is shown.
            if(view.isShown()) {

                Log.d("BUTTON", "selectedMinute(index)=" + minuteOfHour);

                activeDate.set(Calendar.HOUR, hourOfDay);
                activeDate.set(Calendar.MINUTE, minuteOfHour);

                hour = hourOfDay;
                minute = minuteOfHour;

                // the minute picker shows interval steps, not minutes
                if(_boolIntervalOn) {
                    // With a 15-minute step, picker index 2 becomes 30 minutes; with a 5-minute
                    // step, index 7 becomes 35.
                    minute = minute*_timeInterval;
                }

                // activeDateDisplay is the field passed to showDurationDialog or showDateDialog.
                updateDisplay(activeDateDisplay);
            }
        }
    };

    /**
     * Writes a picked date into activeDate, refreshes the field and releases the active field and
     * date.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener =  new DatePickerDialog.OnDateSetListener() {

        public void onDateSet(DatePicker view, int year, int month, int day) {

            Log.d("BUTTON", "dateSetListener=" + year);
            // Only a date set while the picker view is shown is applied.
            if(view.isShown()) {
                // Get selected date, month and year.
                activeDate.set(Calendar.YEAR, year);
                activeDate.set(Calendar.MONTH, month);
                activeDate.set(Calendar.DATE, day);
                Log.d("BUTTON", "OnDateSetListener h=" + hour + " m=" + minute);
                updateDisplay(activeDateDisplay);
                // After this, activeDateDisplay and activeDate are null until a show method sets
                // them again.
                unregisterDateDisplay();
            }
        }
    };


    /**
     * Creates the time picker dialogs (24-hour for TIME_DIALOG_ID, 12-hour for DATE_DIALOG_ID).
     */
    protected Dialog createdDialog(int id) {

        // Builds the time picker for either id: 24-hour for TIME_DIALOG_ID and 12-hour for
        // DATE_DIALOG_ID, with the same cancel, clear and step handling.
        Dialog dialog = null;


        // Converts minutes to a step index before the picker is built, e.g. minute 40 with a
        // 15-minute step gives 40/15 = 2, which shows as 30; the checks below reset an index past
        // the last step to 0.
        if(_boolIntervalOn) {
            minute = minute/_timeInterval;

            // The bounds are the last step index: 11 for 5-minute steps, 5 for 10 and 3 for 15.
            if(_timeInterval == 5) {
                minute = (minute<=11) ? minute : 0;
            }
            if(_timeInterval == 10) {
                minute = (minute<=5) ? minute : 0;
            }
            if(_timeInterval == 15) {
                minute = (minute<=3) ? minute : 0;
            }

        }


        switch (id) {
            case TIME_DIALOG_ID:

                // Opens on hour and the step index; onShow then replaces the minute wheel's values
                // with step labels so the index shows as minutes.
                final TimePickerDialog tp = new TimePickerDialog(this,
                        timeSetListener, hour, minute, true);
                dialog = tp;

                tp.setTitle(Time_Label);

                // Cancel closes without changing the field or the row.
                tp.setButton(DialogInterface.BUTTON_NEGATIVE, Cancel_Label, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        tp.dismiss();
                    }

                });

                // Clear sets 0:00, which updateDisplay shows and stores as empty; a picked 00:00
                // is treated the same way.
                tp.setButton(DialogInterface.BUTTON_NEUTRAL,Clear_Label, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d("BUTTON", "Clear=" + String.valueOf(activeDateDisplay));
                        hour = 0;
                        minute=0;
                        updateDisplay(activeDateDisplay);
                        tp.dismiss();
                    }
                });

                // The minute wheel is changed only in interval mode; otherwise the picker keeps
                // its normal 0-59 minutes.
                if(_boolIntervalOn) {
                    tp.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialogInterface) {

                            try {
                                int k = 0;
                                // Looks up the platform's own time picker layout by name; its
                                // first child's third child is taken to be the minute
                                // NumberPicker.
                                k = getResources().getIdentifier("timePickerLayout", "id", "android");
                                ViewGroup mContentView = (ViewGroup) tp.findViewById(k);
                                ViewGroup mCurrentViewGroup = (ViewGroup) mContentView.getChildAt(0);

                                NumberPicker minuteSpinner = null;
                                minuteSpinner = (NumberPicker) mCurrentViewGroup.getChildAt(2);

                                Log.d("BUTTON", "2:onShow:minute=" + minute);

                                if (_timeInterval==5) {
                                    // The range is set before setDisplayedValues, whose array must
                                    // be long enough for the range; 12 labels fit 0..11.
                                    minuteSpinner.setMinValue(0);
                                    minuteSpinner.setMaxValue(11);
                                    minuteSpinner.setDisplayedValues(new String[] {"00", "05", "10", "15", "20", "25", "30", "35","40","45","50","55"});
                                    // minute is the step index computed at the start of
                                    // createdDialog.
                                    minuteSpinner.setValue(minute);
                                    // The range is set again after the labels and value, so the
                                    // wheel ends on 0..11.
                                    minuteSpinner.setMinValue(0);
                                    minuteSpinner.setMaxValue(11);
                                }

                                if (_timeInterval==10) {
                                    minuteSpinner.setMinValue(0);
                                    minuteSpinner.setMaxValue(5);
                                    minuteSpinner.setDisplayedValues(new String[] {"00", "10", "20", "30", "40", "50"});
                                    minuteSpinner.setValue(minute);
                                    minuteSpinner.setMinValue(0);
                                    minuteSpinner.setMaxValue(5);
                                }

                                if (_timeInterval==15) {
                                    minuteSpinner.setMinValue(0);
                                    minuteSpinner.setMaxValue(3);
                                    minuteSpinner.setDisplayedValues(new String[] {"00", "15", "30","45"});
                                    minuteSpinner.setValue(minute);
                                    minuteSpinner.setMinValue(0);
                                    minuteSpinner.setMaxValue(3);
                                }
                            }
                            catch (Exception ex) {
                                // On any failure the index turns back into minutes, e.g. 2 with
                                // 15-minute steps becomes 30, the picker is updated, and interval
                                // mode goes off for the rest of the activity so onTimeSet stops
                                // multiplying.
                                minute = minute * _timeInterval;
                                tp.updateTime(hour, minute);
                                _boolIntervalOn = false;
                                Log.d("BUTTON","ER2:" + ex.getMessage().toString());}
                        }
                    });
                }

                break;
            case DATE_DIALOG_ID:


                // Same picker in 12-hour mode; the step handling below matches the 24-hour case.
                final TimePickerDialog tpd = new TimePickerDialog(this,
                        timeSetListener, hour, minute, false);
                dialog = tpd;

                tpd.setTitle(Time_Label);

                tpd.setButton(DialogInterface.BUTTON_NEGATIVE, Cancel_Label, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        tpd.dismiss();
                    }

                });

                // Clear works like the 24-hour picker's: 0:00 is shown and stored as empty.
                tpd.setButton(DialogInterface.BUTTON_NEUTRAL,Clear_Label, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        hour = 0;
                        minute=0;
                        updateDisplay(activeDateDisplay);
                        tpd.dismiss();
                    }
                });

                // Same minute-wheel replacement as the 24-hour picker, with the same fallback.
                if(_boolIntervalOn) {
                    tpd.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialogInterface) {

                            try {
                                int k = 0;
                                k = getResources().getIdentifier("timePickerLayout", "id", "android");
                                ViewGroup mContentView = (ViewGroup) tpd.findViewById(k);
                                ViewGroup mCurrentViewGroup = (ViewGroup) mContentView.getChildAt(0);


                                NumberPicker minuteSpinner = (NumberPicker)mCurrentViewGroup.getChildAt(2);

                                if(_timeInterval==5) {
                                    minuteSpinner.setMinValue(0);
                                    minuteSpinner.setMaxValue(11);
                                    minuteSpinner.setDisplayedValues(new String[] {"00", "05", "10", "15", "20", "25", "30", "35", "40", "45", "50", "55"});
                                    minuteSpinner.setValue(minute);
                                    minuteSpinner.setMinValue(0);
                                    minuteSpinner.setMaxValue(11);
                                }


                                if(_timeInterval==10) {
                                    minuteSpinner.setMinValue(0);
                                    minuteSpinner.setMaxValue(5);
                                    minuteSpinner.setDisplayedValues(new String[] {"00", "10", "20", "30", "40", "50"});
                                    minuteSpinner.setValue(minute);
                                    minuteSpinner.setMinValue(0);
                                    minuteSpinner.setMaxValue(5);
                                }

                                if(_timeInterval==15){
                                    minuteSpinner.setMinValue(0);
                                    minuteSpinner.setMaxValue(3);
                                    minuteSpinner.setDisplayedValues(new String[] {"00", "15", "30","45"});
                                    minuteSpinner.setValue(minute);
                                    minuteSpinner.setMinValue(0);
                                    minuteSpinner.setMaxValue(3);
                                }
                            }
                            catch (Exception ex) {
                                // Fallback identical to the 24-hour picker: minutes restored,
                                // picker updated, interval mode off.
                                minute = minute * _timeInterval;
                                tpd.updateTime(hour, minute);
                                _boolIntervalOn = false;
                                Log.d("BUTTON","ER1:" + ex.getStackTrace().toString());
                                Log.d("BUTTON","ER1:" + ex.getMessage().toString());}


                        }
                    });
                }

                break;


        }
        // Null for any id other than the two handled above.
        return dialog;

    }

    /**
     * Shows the picked time in the field and recalculates the row total.
     */
    private void updateDisplay(EditText anEditText) {
        // 0:00 is shown as an empty field and stored as an empty string, the same value
        // calcDailyHours reads as unset.
        if(hour ==0 && minute==0){
            anEditText.setText("");
        }
        else {
            // Padded HH:mm, e.g. hour 9 and minute 5 give "09:05".
            anEditText.setText(new StringBuilder().append(pad(hour))
                    .append(":").append(pad(minute)).append(""));
        }

        Log.d("TEST","update display m_fieldindex = " + m_fieldindex);
        // The stored value matches the text just shown.
        String value = (hour == 0 && minute == 0) ? "" : pad(hour) + ":" + pad(minute);
        // m_fieldindex, set by the field's click handler, picks which of the four time strings
        // changes; the other three keep the values loaded from the row.
        if (m_fieldindex == 5) m_starttime = value; //start time
        if (m_fieldindex == 6) m_finishtime = value; //finish time
        if (m_fieldindex == 7) m_breaktime = value; //breaktime
        if (m_fieldindex == 8) m_overtime = value; //overtime

        // The total field's id is 7 followed by the row, e.g. 73 for row 3.
        String theTag7 = String.format("%d%d",7,m_rownumber);

        // Recomputes with all four m_ strings, saves them for m_autoid and reloads the list.
        double total = calcDailyHours("1",m_starttime,m_finishtime,m_breaktime,m_overtime);
        // The recomputed net hours are written into the row's total field as readable text.
        EditText edtotal = (EditText) findViewById(Integer.parseInt(theTag7));
        edtotal.setText(UtilityFunctions.GetReadableTime(total,true,hh_label,mm_label));
    }



    /**
     * Pads values below 10 with a leading zero.
     */
    private static String pad(int c) {

        // Values of 10 or more are returned as they are; smaller ones get a leading zero, e.g. 7
        // becomes "07".
        if (c >= 10) {
            return String.valueOf(c);
        }
        return "0" + String.valueOf(c);
    }



    /**
     * Clears the active date display and date.
     */
    private void unregisterDateDisplay() {
        // Releases the field and Calendar the last picker wrote to.
        activeDateDisplay = null;
        activeDate = null;
    }


    /**
     * Works out the net hours from HH:mm start, finish, break and overtime strings, writes the m_
     * time strings and the hour columns to the row m_autoid, reloads the list and returns the net
     * hours. strStartDate is not read.
     */
    public double calcDailyHours(String strStartDate,String st,String fin,String brk,String ot) {

        Log.d("TEST","calcDailyHours m_autoid = " + m_autoid);
        Log.d("TEST","calcDailyHours st = " + st);
        Log.d("TEST","calcDailyHours fin= " + fin);
        Log.d("TEST","calcDailyHours brk= " + brk);
        Log.d("TEST","calcDailyHours ot = " + ot);


        // Empty start or finish is only logged here; the duration is forced to 0 further down.
        if (st.length()==0 || fin.length()==0)   {
            Log.d("TEST","start or fin is blank");
        }
        // Times are parsed as HH:mm on the same epoch day, so only their difference counts.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");

        Date d2 = null;
        Date d1 = null;
        double breakTimeInMinutes = 0.0;
        double OverTimeInMinutes = 0.0;
        double decimalBreaktime = 0.0;
        double decimalOverTime = 0.0;

        try {

            // An empty string is not parsed; its time stays 0 in the difference below.
            if (st.length()>0) {
                d1 = simpleDateFormat.parse(st);
            }
            if (fin.length()>0) {
                d2 = simpleDateFormat.parse(fin);
            }

            // A break like "00:45" gives 45 minutes and "1:15" gives 75. Only ParseException is
            // caught, so text without a colon or with non-digits throws out of this method.
            if(brk.length()>0) {
                final String[] breakTimeArray = brk.split(":");
                int hr = Integer.parseInt(breakTimeArray[0]);
                int mr = Integer.parseInt(breakTimeArray[1]);
                breakTimeInMinutes = (hr*60) + mr;
                Log.d("TEST","breakTimeInMinutes="+breakTimeInMinutes);
            }

            // Overtime is converted the same way as the break.
            if(ot.length()>0) {
                final String[] OverTimeArray = ot.split(":");
                int hr = Integer.parseInt(OverTimeArray[0]);
                int mr = Integer.parseInt(OverTimeArray[1]);
                OverTimeInMinutes = (hr*60) + mr;
                Log.d("TEST","OverTimeInMinutes="+OverTimeInMinutes);
            }



        } catch (ParseException e) {

            // A ParseException stops the remaining parsing; values already converted are kept.
            Log.d("TEST","calcDailyHours exception = " + e.getMessage());
        }

        // Minutes to hours, rounded to 4 places: 45 gives 0.75 and 20 gives 0.3333.
        decimalBreaktime = breakTimeInMinutes/60;
        decimalBreaktime = round(decimalBreaktime,4);

        decimalOverTime = OverTimeInMinutes/60;
        decimalOverTime = round(decimalOverTime,4);

        long difference = 0;
        long daystart = 0;
        long finish = 0;
        if (d1 != null ) {
            daystart = d1.getTime();
        }
        if (d2 != null ) {
            finish = d2.getTime();
        }
        // A finish later than the start is same-day; anything else is taken as finishing the next
        // day.
        if (finish > daystart) {
            difference = finish - daystart;
        }
        else {
            // finish is on the next day
            long MILLISEC_PER_DAY = 24 * 60 * 60 * 1000;
            // Start 22:00 and finish 06:00: 16 hours minus 24 hours is -8 hours, negated to 8
            // hours. Equal times give 24 hours, which the remainder below turns into 0.
            difference = -1 * ((daystart - finish) - MILLISEC_PER_DAY);
        }

        // no duration unless both start and finish are set
        if (st.equals("") || fin.equals("")) {
            // Both empty would otherwise give a full day through the else branch above.
            difference = 0;
        }

        // Remainder after whole days, so the result is always below 24 hours.
        long lf =  difference - ((int)(difference/86400000L))*86400000L;

        // Splits into whole hours and whole minutes; leftover seconds are dropped.
        int hr = (int)(lf /3600000L);
        int minutediff = (int)((lf - (hr*3600000))/60000);
        // 20 minutes becomes 0.333, so 8 hours 20 minutes gives a total of 8.333.
        double decimalMinutes = (double)(minutediff)/60;
        decimalMinutes = round(decimalMinutes,3);

        double decimalTotal = 0.0;

        // Rounded to 3 places before the break is subtracted.
        decimalTotal =  (double)(hr + decimalMinutes);
        decimalTotal = round(decimalTotal,3);
        Log.d("TEST","hrs + decimalMinutes =  " + decimalTotal);


        double decimalDailyTotal = 0.0;
        // Net hours are the span minus the break; a break longer than the span gives a negative
        // result.
        decimalDailyTotal = decimalTotal - decimalBreaktime;

        Log.d("TEST","breakInDecimal " + decimalBreaktime);
        Log.d("TEST","overtimeDecimal = " + decimalOverTime);
        Log.d("TEST","decimalDailyTotal " + decimalDailyTotal);
        // Overtime above the net hours is discarded with a warning: net 8.0 with overtime 09:00
        // (9.0) stores no overtime.
        if (decimalOverTime > decimalDailyTotal) {
            Toast.makeText(getApplicationContext(), getString(R.string.overtime_warning),
                    Toast.LENGTH_LONG).show();
            // Clearing m_overtime here means the UPDATE below stores empty overtime too.
            m_overtime = "" ;
            decimalOverTime = 0;
        }

        TimeEntryRepo rep1 = new TimeEntryRepo(DurationEntryActivity.this);

        String strAut = m_autoid;
        // Locale.US keeps "." as the decimal point whatever the device locale. Example: 08:00 to
        // 17:20 with a 00:30 break and 01:00 overtime gives net 8.833, stored as HoursNormal 7.83,
        // HoursOverTime and HoursTimeHalf 1.00, HoursDoubleTime 0.00 and HoursTotal 8.83.
        String sql = String.format(Locale.US, "UPDATE %s SET %s = '%s' ,%s = '%s',%s = '%s',%s = '%s',%s = %.2f,%s = %.2f,%s = %.2f,%s = %.2f,%s = %.2f WHERE %s  = %s"
                ,"tblTimeEntry","StartTime",m_starttime,"FinishTime",m_finishtime,"BreakTime",m_breaktime,"OverTime",m_overtime,
                "HoursNormal",decimalDailyTotal - decimalOverTime,"HoursOverTime",decimalOverTime,"HoursTimeHalf",decimalOverTime,"HoursDoubleTime",(double) 0,"HoursTotal",decimalDailyTotal,"AutoID",strAut );

        Log.d(TAG,sql);
        // The row written is m_autoid, and the times stored are the m_ fields, not the st, fin,
        // brk and ot arguments.
        rep1.exec_sql(sql);


        TimeEntryRepo rep2 = new TimeEntryRepo(DurationEntryActivity.this);

        // A null result keeps the adapter's current rows.
        arrListData = rep2.TimeEntryCell(hh_label,mm_label,m_clientId,m_projectId,"0",m_sortday,m_weekStartDate,m_weekEndDate,false);
        if(arrListData != null) {

            myAdapter.refreshEvents(arrListData);
        }
        Log.d("TEST", "----------------------------");

        // The returned value still includes overtime; only HoursNormal has it taken off.
        return decimalDailyTotal;
    }


    /**
     * Writes comm into the Comments column of the row with that AutoID.
     */
    private void UpdateComment(String autoid,String comm) {
        TimeEntryRepo rep1 = new TimeEntryRepo(DurationEntryActivity.this);
        String fSql = String.format("UPDATE tblTimeEntry SET Comments = '" + comm + "' WHERE AutoID = " + autoid);
        Log.d(TAG,fSql);
        rep1.exec_sql(fSql);
    }


    /**
     * Runs for each upload task; a success reloads the list so that row's submitted state shows,
     * while a failure changes nothing on screen.
     */
    @Override
    public void postTimesheetUploadResult(Boolean boolSucceeded) {
        Log.d("NET", "postTimesheetUploadResult = " + boolSucceeded);

        if (boolSucceeded) {
            // Create instance of repository class
            TimeEntryRepo repo = new TimeEntryRepo(DurationEntryActivity.this);

            // Refresh list
            arrListData = repo.TimeEntryCell(hh_label, mm_label, m_clientId, m_projectId, "0", m_sortday, m_weekStartDate, m_weekEndDate, false);
            myAdapter.refreshEvents(arrListData);
        }
    }


    /**
     * Popup for a row's leave type, allowance flag, measurement, comments and task. OK saves them
     * unless the row is locked; Delete removes the row unless it is locked.
     */
    public void alertActionPopup(final String autoid, String strComments, String strTask ,String strMeasure, int lafh, int sl, int al, int ol,boolean isLocked) {
        LayoutInflater li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View formElementsView = li.inflate(R.layout.activity_action_popup,
                null, false);

        // The radio group's children by index: 0 none, then 1, 2 and 3 matching the sl, al and ol
        // flags.
        final CheckBox chkLafh = (CheckBox)formElementsView.findViewById(R.id.myCheckBox);
        final RadioGroup rg = (RadioGroup)formElementsView.findViewById(R.id.radioGroup);

        final  EditText edit1 = (EditText)formElementsView.findViewById(R.id.editTextMeasure);
        final EditText edit2 = (EditText)formElementsView.findViewById(R.id.editTextComments);
        final EditText edit3 = (EditText)formElementsView.findViewById(R.id.editTextTask);


        // Only one radio is preselected, in the order sl, al, ol; with no flag set, the layout's
        // default stays.
        if (sl==1) {
            RadioButton rb2 = (RadioButton)rg.getChildAt(1);
            rb2.setChecked(true);
        }
        else if (al==1) {
            RadioButton rb3 = (RadioButton)rg.getChildAt(2);
            rb3.setChecked(true);
        }
        else if (ol==1) {
            RadioButton rb4 = (RadioButton)rg.getChildAt(3);
            rb4.setChecked(true);
        }

        edit1.setText(strMeasure);

        edit2.setText(strComments);
        edit3.setText(strTask);

        // The checkbox label depends on the "server" preference; the value it sets is the same
        // lafh flag either way.
        if (Prefs.Read(this,"server").equals("green")) {
            chkLafh.setText("Per diem");
        }
        else {
            chkLafh.setText("LAFH");
        }


        // Shows the row's current lafh flag.
        if (lafh==1) chkLafh.setChecked(true);
        else chkLafh.setChecked(false);

        new AlertDialog.Builder(this)
                .setView(formElementsView)
                .setTitle("More details...")
                .setNegativeButton(getString(R.string.delete),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {


                                // isLocked is the parameter captured by the dialog, true when the
                                // row was submitted or approved.
                                if (!isLocked) {
                                    String s = autoid;
                                    int stdId = Integer.valueOf(s);
                                    TimeEntryRepo m_db = new TimeEntryRepo(DurationEntryActivity.this);
                                    // Removes the row by its AutoID.
                                    m_db.delete(stdId);
                                    dialog.cancel();

                                    // arrListData still holds the rows from before the delete, so
                                    // a length of 1 means the last row of the week is gone and the
                                    // activity closes.
                                    if (arrListData.length == 1) {
                                        finish();
                                    }
                                    else {
                                        // Otherwise the list is reloaded without the deleted row.
                                        TimeEntryRepo rep = new TimeEntryRepo(DurationEntryActivity.this);
                                        arrListData = rep.TimeEntryCell(hh_label, mm_label, m_clientId, m_projectId, "0", m_sortday, m_weekStartDate, m_weekEndDate, false);
                                        myAdapter.refreshEvents(arrListData);
                                    }
                                }
                                else {

                                    Toast.makeText(getApplicationContext(),
                                            "Submitted/Approved entries can only be deleted by TTN administrator",
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        })

                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    // Rebuilds every field from the popup's controls and saves them in one UPDATE.
                    public void onClick(DialogInterface dialog, int whichButton) {

                        int lafh = 0;

                        // get selected radio button from radioGroup
                        int selectedId = rg.getCheckedRadioButtonId();

                        // find the radiobutton by returned id
                        RadioButton radioButton = (RadioButton) formElementsView.findViewById(selectedId);
                        String strRadioBtnText = Objects.toString(radioButton.getText());
                        // The checked button's position in the group, not its id, decides the
                        // flags; 0 clears all three and 1 to 3 set exactly one.
                        int idx = rg.indexOfChild(radioButton);
                        Log.d("TEST", "idx = " + idx);

                        int sl = 0;
                        int al = 0;
                        int ol = 0;

                        if (idx==0) {
                            sl = 0;
                            al = 0;
                            ol = 0;
                        }
                        else if (idx == 1) { sl = 1; al = 0;ol = 0; }
                        else if (idx == 2) { al = 1; sl = 0;ol = 0; }
                        else if (idx == 3) { ol = 1; al = 0;sl = 0; }


                        // The checkbox maps straight to the lafh column.
                        if (chkLafh.isChecked()) {
                            lafh = 1;
                        } else {
                            lafh = 0;
                        }

                        // An empty measure is stored as 0.
                        String strMeasure = edit1.getText().toString();
                        if (strMeasure.length()==0) {
                            strMeasure = "0";
                        }
                        try {
                            // The measurement goes into the SQL unquoted, so it is normalised to a
                            // plain number: " 2.50" becomes "2.50", "1e3" becomes "1000" and text
                            // that is not a number becomes "0".
                            strMeasure = new BigDecimal(strMeasure.trim()).toPlainString();
                        } catch (NumberFormatException nfe) {
                            strMeasure = "0";
                        }

                        String strComm = edit2.getText().toString();
                        String strLoc = edit3.getText().toString();

                        // Both quote characters become backticks, because comments and task are
                        // placed between single quotes in the UPDATE.
                        strComm = strComm.replace("\"","`");
                        strComm = strComm.replace("\'","`");

                        strLoc = strLoc.replace("\"", "`");
                        strLoc = strLoc.replace("\'", "`");

                        String s = autoid;

                        // The dialog closes before the database work below.
                        dialog.cancel();


                        TimeEntryRepo rep1 = new TimeEntryRepo(DurationEntryActivity.this);


                        // One statement sets all four flags, comments, task and measurement for
                        // this AutoID.
                        String fSql = "UPDATE tblTimeEntry SET sickleave = " + sl + ",Annualleave = " + al + ",otherleave = " + ol + ",lafh = " + lafh + ",Comments = '" + strComm + "',Task = '" + strLoc + "',Measurement = " + strMeasure + "  WHERE AutoID = " + s;
                        Log.d("TEST", fSql);


                        // Locked rows skip the write, but the list is still reloaded below.
                        if (!isLocked) {
                            rep1.exec_sql(fSql);
                        }

                        // The reload shows the saved values and icons, or the unchanged row if it
                        // was locked.
                        TimeEntryRepo rep2 = new TimeEntryRepo(DurationEntryActivity.this);
                        arrListData = rep2.TimeEntryCell(hh_label, mm_label, m_clientId, m_projectId, "0", m_sortday, m_weekStartDate, m_weekEndDate, false);
                        myAdapter.refreshEvents(arrListData);
                    }
                })

                .show();
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    protected void exportData() {

    }

}
