/*
 * Edits one weekly timesheet row loaded from StudentRepo by the intent extra "student_Id": seven
 * days, each with start, finish, break, overtime, computed hours and a comment, plus client,
 * project, flags and weekly totals. onCreate binds the views and fills them through
 * loadDefaultValues, and only then wires the listeners in addListeners. Tapping a time field first
 * calls getDefaultTime, which puts that field's time into the shared hour and minute fields. It
 * then opens a TimePickerDialog built by createdDialog, and the picked value flows through
 * timeSetListener and updateDisplay into calcDailyHours, which recomputes the day and the week and
 * saves the row through saveEntry. Leaving by Back or the Up button saves client and comments;
 * AsyncTaskRunner then copies each day that has hours into its own time entry through
 * SaveToTimeEntry and closes the screen.
 */
package com.zallalio.ttn;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.zallalio.ttn.Receipt.ExpenseList;
import com.zallalio.ttn.Receipt.ReceiptRepo;
import com.zallalio.ttn.Reports.TimesheetPDF;
import com.zallalio.ttn.Settings.Prefs;
import com.zallalio.ttn.Structs.ProjectRepo;
import com.zallalio.ttn.Structs.TimeEntry;
import com.zallalio.ttn.Structs.TimeEntryRepo;
import com.zallalio.ttn.Structs.UserRepo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Implements OnClickListener only for the Save, Delete and Close buttons; every other view gets
 * its own anonymous listener.
 */
public class StudentDetail extends Activity implements OnClickListener
{
	
	/**
	 * Set to this activity in onCreate and handed to UtilityFunctions, which takes a Context.
	 */
	private Context mContext;
	/**
	 * Calendar the open picker writes into; showDateDialog and showDurationDialog set it together
	 * with activeDateDisplay.
	 */
	private Calendar activeDate;
	/**
	 * Field that receives the picked time; updateDisplay formats into it and reads its tag to know
	 * which day to recompute.
	 */
	private EditText activeDateDisplay;
    /**
     * Shared scratch value with minute: getDefaultTime parses the tapped field into them, and
     * createdDialog hands them to the picker, with minute as a step index when an interval is on.
     * timeSetListener or the Clear button then overwrite them before updateDisplay formats them.
     */
    private int hour;
    private int minute;
    /**
     * Dialog ids for createdDialog. DATE_DIALOG_ID builds the start and finish picker, which
     * follows the 12/24-hour preference; TIME_DIALOG_ID builds the break and overtime picker,
     * which is always 24-hour.
     */
    static final int DATE_DIALOG_ID = 0;
    static final int TIME_DIALOG_ID = 1;    
    static final int TIMESELECTOR_ID = 4;
    private Calendar startDate;
    private Calendar endDate;
    /**
     * Distance unit read from the "units" preference and written into lblDistance.
     */
    String units; 
   	/**
   	 * False only when the "pdftimeformat" preference is "12"; it sets the clock style of the start
   	 * and finish picker.
   	 */
   	private boolean m_bIs24Hour;
   	/**
   	 * Boxed flag for weekly automatic overtime; it stays null until loadDefaultValues sets it, so
   	 * calcDailyHours and the overtime field listeners, which unbox it, must run after that.
   	 */
   	private Boolean _boolWeeklyOTCalc;
   	/**
   	 * Weekly normal-hour cap for automatic overtime, in decimal hours; it comes from the row, or
   	 * from the "weeklyothours" preference when the check box is ticked.
   	 */
   	private double _dblWeeklyOTLimit;
   	/**
   	 * Minute step from the "timeinterval" preference; 1 means every minute, while steps of 5, 10
   	 * and 15 get a custom minute column in createdDialog.
   	 */
   	private int _timeInterval;
   	/**
   	 * True when a step other than 1 is in force; onCreate and the picker fallback can switch it
   	 * off for the rest of the activity.
   	 */
   	private Boolean _boolIntervalOn;

    /**
     * Title of the next picker; each field's click listener sets it just before showing the
     * dialog.
     */
    String Time_Label = "";
    String Clear_Label = "";
    String Cancel_Label = "";
    
    /**
     * Hour and minute unit labels from resources, passed to every GetReadableTime call.
     */
    private String hh_label;
    private String mm_label;

	/**
	 * Per-day totals in decimal hours, where D1 is the week's first day. calcDailyHours and
	 * loadDefaultValues write them, and saveEntry and SaveToTimeEntry read them; a day above 0
	 * gets a time entry.
	 */
	Double dblD1Hr = 0.0, dblD2Hr = 0.0, dblD3Hr = 0.0, dblD4Hr = 0.0, dblD5Hr = 0.0, dblD6Hr = 0.0, dblD7Hr = 0.0;
	/**
	 * Per-day overtime in decimal hours; calcDailyHours keeps these at 0 while weekly automatic
	 * overtime is on.
	 */
	Double dblD1Ot = 0.0, dblD2Ot = 0.0, dblD3Ot = 0.0, dblD4Ot = 0.0, dblD5Ot = 0.0, dblD6Ot = 0.0, dblD7Ot = 0.0;
	/**
	 * Per-day normal hours, always the day's total minus its overtime, e.g. 9.5 - 1.5 = 8.0.
	 */
	Double dblD1Normal = 0.0, dblD2Normal = 0.0, dblD3Normal = 0.0, dblD4Normal = 0.0, dblD5Normal = 0.0, dblD6Normal = 0.0, dblD7Normal = 0.0;
	/**
	 * Week sums shown in lblTotalHours and stored by saveEntry; with automatic overtime the normal
	 * sum is capped and the excess is counted as overtime.
	 */
	Double dblWeekTotalHr = 0.0, dblWeekNormalHr = 0.0, dblWeekOvertimeHr = 0.0;

	TextView txtStudent_Id;
	TextView txtWeekStarting;

	TextView textDay1, textDay2, textDay3, textDay4, textDay5, textDay6, textDay7;
	EditText editTextD1St, editTextD2St, editTextD3St, editTextD4St, editTextD5St, editTextD6St, editTextD7St;
	EditText editTextD1En, editTextD2En, editTextD3En, editTextD4En, editTextD5En, editTextD6En, editTextD7En;
	EditText editTextD1Br, editTextD2Br, editTextD3Br, editTextD4Br, editTextD5Br, editTextD6Br, editTextD7Br;
	EditText editTextD1Ot, editTextD2Ot, editTextD3Ot, editTextD4Ot, editTextD5Ot, editTextD6Ot, editTextD7Ot;
	/**
	 * Hour fields show GetReadableTime of the day's total; tapping one toggles the default start,
	 * finish and break for that day.
	 */
	EditText editTextD1Hr, editTextD2Hr, editTextD3Hr, editTextD4Hr, editTextD5Hr, editTextD6Hr, editTextD7Hr;
	EditText editTextD1Comm, editTextD2Comm, editTextD3Comm, editTextD4Comm, editTextD5Comm, editTextD6Comm, editTextD7Comm;
	TextView lblTotalHours;

	EditText editTextDistance;
	TextView lblDistance;
	Spinner client_spinner;
	Spinner project_spinner;

	private CheckBox chkSent;
	private CheckBox chkPaid;
	private CheckBox chkAutoOT;	

	TextView  textClientLabel, textProjectLabel;
	Button btnSave;
	Button btnDelete;
	Button btnClose;

	/**
	 * Row id from the "student_Id" extra, 0 when absent. saveEntry writes only when it is
	 * non-zero, and SaveToTimeEntry uses it to address the row in TimeEntryTemp.
	 */
	private int _Student_Id = 0;
	/**
	 * Week start from the "weekstarting" extra; SaveToTimeEntry uses it as day 1's entry date and
	 * adds 1 to 6 days for the other days.
	 */
	private String _WeekStarting = "";
	/**
	 * Shown instead of a picker when an overtime field is tapped while automatic overtime is on.
	 */
	private String _AutoOTMessage = "Untick 'Auto Overtime' to enter manually.";
	
	/**
	 * Per-day ids returned by TimeEntryRepo.insertTimeForm, 0 when the day has no linked entry;
	 * they are loaded from the row and kept in step with it by SaveToTimeEntry.
	 */
	private int m_AID_1, m_AID_2, m_AID_3, m_AID_4, m_AID_5, m_AID_6, m_AID_7;
	
	/**
	 * Ids resolved from the spinner texts by saveClient, saveProject and saveEntry; they start as
	 * the row's stored ids set in loadDefaultValues.
	 */
	private int selectedClientId;
	private int selectedProjectId;
	/**
	 * Request codes for startActivityForResult; onActivityResult acts only on SIGNATURE_ACTIVITY
	 * and PDF_ACTIVITY.
	 */
	public static final int RECEIPT_ACTIVITY = 3;
	public static final int SIGNATURE_ACTIVITY = 1;
	public static final int PDF_ACTIVITY = 2;
	private Configuration config;
	
    /**
     * Builds the screen in a fixed order: views and spinner adapters first, then loadDefaultValues
     * fills them from the row, then listeners are attached. Android usually still delivers one
     * onItemSelected per spinner after layout, so saveClient and saveProject also run when the
     * screen opens.
     */
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        mContext = this;
        
        
        /********** SET LANGUAGE *********/
		String languagex = Prefs.Read(this, "language");
		// The stored language is applied only when the preference is non-empty; otherwise the
		// device locale stays in effect.
		if (languagex.length() > 0 )
		{
			UtilityFunctions.setLang(this); 
		}
        /********** END SET LANGUAGE *********/
		
		hh_label = getString(R.string.h);
		mm_label = getString(R.string.m);
        
        // The layout must be set before any of the findViewById calls below.
        setContentView(R.layout.activity_student_detail);
        // Seeds hour and minute with the current time; getDefaultTime replaces them before every
        // picker is shown.
        setCurrentTimeOnView();
    	// Any value other than "12", including an empty preference, gives the 24-hour picker.
    	if (Prefs.Read(this, "pdftimeformat").equals("12"))
    		m_bIs24Hour = false;
		else
			m_bIs24Hour = true;  
    	
        units = Prefs.Read(this, "units");
        client_spinner = (Spinner) findViewById(R.id.client_spinner);
        project_spinner = (Spinner) findViewById(R.id.project_spinner);
        // Adapters are loaded before loadDefaultValues, because its setSelection calls search
        // these items by their text.
        loadClientSpinnerData();
        loadProjectSpinnerData();
 		UtilityFunctions uf = new UtilityFunctions(mContext);
		// Removes any stored clientsignature.png before this entry is shown.
		uf.deleteSignatureImage(mContext, "clientsignature.png");

		txtStudent_Id = (TextView) findViewById(R.id.txtStudent_Id);
        btnSave = (Button) findViewById(R.id.btnSave);
		btnDelete = (Button)findViewById(R.id.btnDelete);
		btnClose = (Button)findViewById(R.id.btnClose);

		textDay1 = (TextView) findViewById(R.id.textDay1);
		textDay2 = (TextView) findViewById(R.id.textDay2);
		textDay3 = (TextView) findViewById(R.id.textDay3);
		textDay4 = (TextView) findViewById(R.id.textDay4);
		textDay5 = (TextView) findViewById(R.id.textDay5);
		textDay6 = (TextView) findViewById(R.id.textDay6);
		textDay7 = (TextView) findViewById(R.id.textDay7);
		textProjectLabel = (TextView) findViewById(R.id.textProjectLabel);
		textClientLabel = (TextView) findViewById(R.id.textClientLabel);
		// Client and project captions come from preferences rather than fixed resources.
		String clientLabel = Prefs.Read(this, "clientlabel");
		String projectLabel = Prefs.Read(this, "projectlabel");
		textProjectLabel.setText(projectLabel);
		textClientLabel.setText(clientLabel);
		
		txtWeekStarting = (TextView) findViewById(R.id.txtWeekStarting);
		lblDistance = (TextView) findViewById(R.id.lblDistance);
		editTextDistance = (EditText) findViewById(R.id.editTextDistance);
		lblTotalHours = (TextView) findViewById(R.id.lblTotalHours);

		editTextD1St = (EditText)findViewById(R.id.editTextD1St);
		editTextD1Br = (EditText)findViewById(R.id.editTextD1Br);
		editTextD1En = (EditText)findViewById(R.id.editTextD1En);
		editTextD1Ot = (EditText)findViewById(R.id.editTextD1Ot);
		editTextD1Comm = (EditText)findViewById(R.id.editTextD1Comm);
		editTextD1Hr = (EditText)findViewById(R.id.editTextD1Hr);

		editTextD2St = (EditText)findViewById(R.id.editTextD2St);
		editTextD2Br = (EditText)findViewById(R.id.editTextD2Br);
		editTextD2En = (EditText)findViewById(R.id.editTextD2En);
		editTextD2Ot = (EditText)findViewById(R.id.editTextD2Ot);
		editTextD2Comm = (EditText)findViewById(R.id.editTextD2Comm);
		editTextD2Hr = (EditText)findViewById(R.id.editTextD2Hr);

		editTextD3St = (EditText)findViewById(R.id.editTextD3St);
		editTextD3Br = (EditText)findViewById(R.id.editTextD3Br);
		editTextD3En = (EditText)findViewById(R.id.editTextD3En);
		editTextD3Ot = (EditText)findViewById(R.id.editTextD3Ot);
		editTextD3Comm = (EditText)findViewById(R.id.editTextD3Comm);
		editTextD3Hr = (EditText)findViewById(R.id.editTextD3Hr);

		editTextD4St = (EditText)findViewById(R.id.editTextD4St);
		editTextD4Br = (EditText)findViewById(R.id.editTextD4Br);
		editTextD4En = (EditText)findViewById(R.id.editTextD4En);
		editTextD4Ot = (EditText)findViewById(R.id.editTextD4Ot);
		editTextD4Comm = (EditText)findViewById(R.id.editTextD4Comm);
		editTextD4Hr = (EditText)findViewById(R.id.editTextD4Hr);

		editTextD5St = (EditText)findViewById(R.id.editTextD5St);
		editTextD5Br = (EditText)findViewById(R.id.editTextD5Br);
		editTextD5En = (EditText)findViewById(R.id.editTextD5En);
		editTextD5Ot = (EditText)findViewById(R.id.editTextD5Ot);
		editTextD5Comm = (EditText)findViewById(R.id.editTextD5Comm);
		editTextD5Hr = (EditText)findViewById(R.id.editTextD5Hr);

		editTextD6St = (EditText)findViewById(R.id.editTextD6St);
		editTextD6Br = (EditText)findViewById(R.id.editTextD6Br);
		editTextD6En = (EditText)findViewById(R.id.editTextD6En);
		editTextD6Ot = (EditText)findViewById(R.id.editTextD6Ot);
		editTextD6Comm = (EditText)findViewById(R.id.editTextD6Comm);
		editTextD6Hr = (EditText)findViewById(R.id.editTextD6Hr);

		editTextD7St = (EditText)findViewById(R.id.editTextD7St);
		editTextD7Br = (EditText)findViewById(R.id.editTextD7Br);
		editTextD7En = (EditText)findViewById(R.id.editTextD7En);
		editTextD7Ot = (EditText)findViewById(R.id.editTextD7Ot);
		editTextD7Comm = (EditText)findViewById(R.id.editTextD7Comm);
		editTextD7Hr = (EditText)findViewById(R.id.editTextD7Hr);

		chkSent = (CheckBox) findViewById(R.id.chkSent);
		chkPaid = (CheckBox) findViewById(R.id.chkPaid);
		chkAutoOT = (CheckBox) findViewById(R.id.chkAutoOT);

		editTextD1St.setGravity(Gravity.CENTER);
		editTextD1Br.setGravity(Gravity.CENTER);
		editTextD1En.setGravity(Gravity.CENTER);
		editTextD1Ot.setGravity(Gravity.CENTER);
		editTextD1Hr.setGravity(Gravity.CENTER);

		editTextD2St.setGravity(Gravity.CENTER);
		editTextD2Br.setGravity(Gravity.CENTER);
		editTextD2En.setGravity(Gravity.CENTER);
		editTextD2Ot.setGravity(Gravity.CENTER);
		editTextD2Hr.setGravity(Gravity.CENTER);

		editTextD3St.setGravity(Gravity.CENTER);
		editTextD3Br.setGravity(Gravity.CENTER);
		editTextD3En.setGravity(Gravity.CENTER);
		editTextD3Ot.setGravity(Gravity.CENTER);
		editTextD3Hr.setGravity(Gravity.CENTER);

		editTextD4St.setGravity(Gravity.CENTER);
		editTextD4Br.setGravity(Gravity.CENTER);
		editTextD4En.setGravity(Gravity.CENTER);
		editTextD4Ot.setGravity(Gravity.CENTER);
		editTextD4Hr.setGravity(Gravity.CENTER);

		editTextD5St.setGravity(Gravity.CENTER);
		editTextD5Br.setGravity(Gravity.CENTER);
		editTextD5En.setGravity(Gravity.CENTER);
		editTextD5Ot.setGravity(Gravity.CENTER);
		editTextD5Hr.setGravity(Gravity.CENTER);

		editTextD6St.setGravity(Gravity.CENTER);
		editTextD6Br.setGravity(Gravity.CENTER);
		editTextD6En.setGravity(Gravity.CENTER);
		editTextD6Ot.setGravity(Gravity.CENTER);
		editTextD6Hr.setGravity(Gravity.CENTER);

		editTextD7St.setGravity(Gravity.CENTER);
		editTextD7Br.setGravity(Gravity.CENTER);
		editTextD7En.setGravity(Gravity.CENTER);
		editTextD7Ot.setGravity(Gravity.CENTER);
		editTextD7Hr.setGravity(Gravity.CENTER);

		editTextDistance.setGravity(Gravity.CENTER);
		editTextDistance.setBackgroundResource(R.drawable.edittext_bg);
		lblTotalHours.setGravity(Gravity.CENTER);
		// These views are hidden but keep their values: loadDefaultValues sets the check boxes and
		// the distance, and saveEntry still reads them.
		editTextDistance.setVisibility(View.GONE);
		chkAutoOT.setVisibility(View.GONE);
		chkSent.setVisibility(View.GONE);
		chkPaid.setVisibility(View.GONE);		
		

		// All three buttons route to this activity's onClick(View), which tells them apart by
		// view.
		btnSave.setOnClickListener(this);
		btnDelete.setOnClickListener(this);
		btnClose.setOnClickListener(this);
		
		client_spinner.setBackgroundResource(R.drawable.client_spinner);
		project_spinner.setBackgroundResource(R.drawable.project_spinner);
		lblTotalHours.setBackgroundResource(R.drawable.hours_total_bg);
		
		editTextD1St.setBackgroundResource(R.drawable.edittext_bg);
		editTextD1En.setBackgroundResource(R.drawable.edittext_bg);
		editTextD1Br.setBackgroundResource(R.drawable.edittext_bg);
		editTextD1Ot.setBackgroundResource(R.drawable.edittext_bg);
		editTextD1Comm.setBackgroundResource(R.drawable.edittext_bg);
		editTextD1Hr.setBackgroundResource(R.drawable.hours_bg);
		
		editTextD2St.setBackgroundResource(R.drawable.edittext_bg);
		editTextD2En.setBackgroundResource(R.drawable.edittext_bg);
		editTextD2Br.setBackgroundResource(R.drawable.edittext_bg);
		editTextD2Ot.setBackgroundResource(R.drawable.edittext_bg);
		editTextD2Comm.setBackgroundResource(R.drawable.edittext_bg);
		editTextD2Hr.setBackgroundResource(R.drawable.hours_bg);
		
		editTextD3St.setBackgroundResource(R.drawable.edittext_bg);
		editTextD3En.setBackgroundResource(R.drawable.edittext_bg);
		editTextD3Br.setBackgroundResource(R.drawable.edittext_bg);
		editTextD3Ot.setBackgroundResource(R.drawable.edittext_bg);
		editTextD3Comm.setBackgroundResource(R.drawable.edittext_bg);
		editTextD3Hr.setBackgroundResource(R.drawable.hours_bg);

		editTextD4St.setBackgroundResource(R.drawable.edittext_bg);
		editTextD4En.setBackgroundResource(R.drawable.edittext_bg);
		editTextD4Br.setBackgroundResource(R.drawable.edittext_bg);
		editTextD4Ot.setBackgroundResource(R.drawable.edittext_bg);
		editTextD4Comm.setBackgroundResource(R.drawable.edittext_bg);
		editTextD4Hr.setBackgroundResource(R.drawable.hours_bg);
		
		editTextD5St.setBackgroundResource(R.drawable.edittext_bg);
		editTextD5En.setBackgroundResource(R.drawable.edittext_bg);
		editTextD5Br.setBackgroundResource(R.drawable.edittext_bg);
		editTextD5Ot.setBackgroundResource(R.drawable.edittext_bg);
		editTextD5Comm.setBackgroundResource(R.drawable.edittext_bg);
		editTextD5Hr.setBackgroundResource(R.drawable.hours_bg);
		
		editTextD6St.setBackgroundResource(R.drawable.edittext_bg);
		editTextD6En.setBackgroundResource(R.drawable.edittext_bg);
		editTextD6Br.setBackgroundResource(R.drawable.edittext_bg);
		editTextD6Ot.setBackgroundResource(R.drawable.edittext_bg);
		editTextD6Comm.setBackgroundResource(R.drawable.edittext_bg);
		editTextD6Hr.setBackgroundResource(R.drawable.hours_bg);
		
		editTextD7St.setBackgroundResource(R.drawable.edittext_bg);
		editTextD7En.setBackgroundResource(R.drawable.edittext_bg);
		editTextD7Br.setBackgroundResource(R.drawable.edittext_bg);
		editTextD7Ot.setBackgroundResource(R.drawable.edittext_bg);
		editTextD7Comm.setBackgroundResource(R.drawable.edittext_bg);
		editTextD7Hr.setBackgroundResource(R.drawable.hours_bg);

		
		
        _Student_Id = 0;
		Intent intent = getIntent();
		// A missing extra gives 0, which saveEntry treats as no row to update.
		_Student_Id = intent.getIntExtra("student_Id", 0);
		_WeekStarting = intent.getStringExtra("weekstarting");	
		StudentRepo repo = new StudentRepo(this);
		Student student = new Student();
		// The repository result replaces the empty Student, and loadDefaultValues reads every
		// field from it.
		student = repo.getStudentById(_Student_Id);
		Log.d("TEST", "Loaded Student_Id is " + _Student_Id + " week is " + _WeekStarting);
        // Runs before addListeners; it only sets texts, selections and working fields and does not
        // read the interval settings set further down.
        loadDefaultValues(student);
        
        
        Button button = (Button) findViewById(R.id.btnSign);
        button.setOnClickListener(new OnClickListener() {
        	public void onClick(View v)
        	{
        		// Opens signature capture for the selected client; the result arrives in
        		// onActivityResult under SIGNATURE_ACTIVITY.
        		Intent i = new Intent(StudentDetail.this, CaptureSignature.class);
        		i.putExtra("signed by", "you");
        		i.putExtra("clientId", selectedClientId);
        		startActivityForResult(i, SIGNATURE_ACTIVITY);
        	}
        }); 
        
        
        // Sent and paid are written to the row at once through updateSendPaid, not on save.
        chkSent.setOnClickListener(new View.OnClickListener() 
        {
        	public void onClick(View cb)
        	{
        		updateSendPaid();
        	}
        });	
        
        chkPaid.setOnClickListener(new View.OnClickListener() 
        {
        	public void onClick(View cb)
        	{
            	// The toast appears only when paid becomes ticked; the flags are stored either
            	// way.
            	Boolean checked = ((CheckBox) cb).isChecked();
       			if (checked == true)
       			{
       				Toast.makeText(StudentDetail.this, "Entry Paid", Toast.LENGTH_LONG).show();
       			}
       			updateSendPaid();
        	}
        });	
                
        chkAutoOT.setOnClickListener(new View.OnClickListener() 
        {
        	public void onClick(View cb)
        	{
        	       // Read before the branch but parsed only when the box is ticked;
        	       // Double.parseDouble throws on an empty or non-numeric value.
        	       String weeklyOtHours = Prefs.Read(StudentDetail.this, "weeklyothours");
    			Boolean checked = ((CheckBox)cb).isChecked();
    			if (checked == true)
    			{
            		// Manual overtime is cleared on all seven days because the weekly split takes
            		// over; unticking later leaves these fields empty.
            		editTextD1Ot.setText("");
            		editTextD2Ot.setText("");
            		editTextD3Ot.setText("");
            		editTextD4Ot.setText("");
            		editTextD5Ot.setText("");
            		editTextD6Ot.setText("");
            		editTextD7Ot.setText("");
        			_dblWeeklyOTLimit = Double.parseDouble(weeklyOtHours);
        			Toast.makeText(StudentDetail.this, "Overtime will be calculated for hours exceeding " + weeklyOtHours, Toast.LENGTH_LONG).show();
        			_boolWeeklyOTCalc = true;
        		}
    			else
    			{
    				_boolWeeklyOTCalc = false;
    			}
    			
    			
    			// All seven days are recalculated so daily overtime and the weekly split follow
    			// the new mode; each calcDailyHours call also saves the row through saveEntry.
    			double hrs = calcDailyHours("1", editTextD1St.getText().toString(), editTextD1En.getText().toString(), editTextD1Br.getText().toString(), editTextD1Ot.getText().toString() );
    			editTextD1Hr.setText(UtilityFunctions.GetReadableTime(hrs, true, hh_label, mm_label));
    			hrs = calcDailyHours("2", editTextD2St.getText().toString(), editTextD2En.getText().toString(), editTextD2Br.getText().toString(), editTextD2Ot.getText().toString() );
    			editTextD2Hr.setText(UtilityFunctions.GetReadableTime(hrs, true, hh_label, mm_label));
    			hrs = calcDailyHours("3", editTextD3St.getText().toString(), editTextD3En.getText().toString(), editTextD3Br.getText().toString(), editTextD3Ot.getText().toString() );
    			editTextD3Hr.setText(UtilityFunctions.GetReadableTime(hrs, true, hh_label, mm_label));
    			hrs = calcDailyHours("4", editTextD4St.getText().toString(), editTextD4En.getText().toString(), editTextD4Br.getText().toString(), editTextD4Ot.getText().toString() );
    			editTextD4Hr.setText(UtilityFunctions.GetReadableTime(hrs, true, hh_label, mm_label));
    			hrs = calcDailyHours("5", editTextD5St.getText().toString(), editTextD5En.getText().toString(), editTextD5Br.getText().toString(), editTextD5Ot.getText().toString() );
    			editTextD5Hr.setText(UtilityFunctions.GetReadableTime(hrs, true, hh_label, mm_label));
    			hrs = calcDailyHours("6", editTextD6St.getText().toString(), editTextD6En.getText().toString(), editTextD6Br.getText().toString(), editTextD6Ot.getText().toString() );
    			editTextD6Hr.setText(UtilityFunctions.GetReadableTime(hrs, true, hh_label, mm_label));
    			hrs = calcDailyHours("7", editTextD7St.getText().toString(), editTextD7En.getText().toString(), editTextD7Br.getText().toString(), editTextD7Ot.getText().toString() );
    			editTextD7Hr.setText(UtilityFunctions.GetReadableTime(hrs, true, hh_label, mm_label));          			
        	}
        });	
        
        /********* ACTIONBAR ***********/
		if (Build.VERSION.SDK_INT >= 16) 
		{		
			// Only API 16 and later get the custom action bar; both branches hide the same four
			// buttons.
			addActionBar();	
			btnDelete.setVisibility(View.GONE);
			btnClose.setVisibility(View.GONE);
			btnSave.setVisibility(View.GONE);
			button.setVisibility(View.GONE);
		}
		else
		{
			btnDelete.setVisibility(View.GONE);
			btnClose.setVisibility(View.GONE);
			btnSave.setVisibility(View.GONE);
			button.setVisibility(View.GONE);
		}
	
        // Listeners are attached after loadDefaultValues, so the loaded values are in place before
        // any handler can read them.
        addListeners();
        
		// Keeps the soft keyboard hidden when the screen opens; time fields are set through
		// pickers.
		StudentDetail.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        
		/***** TIME INTERVAL IS APPLIED ******/
		String sTimeInterval = Prefs.Read(this, "timeinterval");
		// Integer.parseInt throws if the preference is empty or not a number.
		_timeInterval = Integer.parseInt(sTimeInterval); 
		// A step of 1 minute means the stock minute column is used unchanged.
		if(_timeInterval==1)
		{
			_boolIntervalOn = false;		
		}
		else
		{	
			_boolIntervalOn = true;			
		}
		
		String OSVERSION =  android.os.Build.VERSION.RELEASE;
		// The minute interval is not applied on Android 7.0
		if (OSVERSION.equals("7.0"))
		{			
			_boolIntervalOn = false;
			_timeInterval = 1;
			Log.d("TEST","FIX-TURN OFF INTERVAL FOR OS7.0" );
		}
		/***** END TIME INTERVAL IS APPLIED ******/		

		Clear_Label = getString(R.string.clear);
		Cancel_Label = getString(R.string.cancel);
		Log.d("BUTTON"," _timeInterval = " + _timeInterval );
		
    } // END ONCREATE
    
    
	
	/**
	 * Attaches the two spinner listeners, four picker listeners per day and one toggle listener
	 * per hour field. Each picker listener follows the same order: set Time_Label, call
	 * getDefaultTime with the field type (1 start, 2 finish, 3 break, 4 overtime) so hour and
	 * minute hold the field's time, wrap that time in startDate, then show the dialog. Start and
	 * finish use showDateDialog; break and overtime use showDurationDialog.
	 */
	private void addListeners()
	{	
		
		
		
		// Initial Calendar; each picker listener replaces it with a fresh one before showing its
		// dialog.
		startDate = Calendar.getInstance();
		
		client_spinner.setOnItemSelectedListener(new OnItemSelectedListener() 
	    {
	        @Override
	        public void onItemSelected(AdapterView<?> parent, View view,
	            int position, long id)
	        {
	        	// Each selection writes the client and its rates to the row through saveClient.
	        	saveClient();
	        }

	        @Override
	        public void onNothingSelected(AdapterView<?> argo) {
	        }
	    }); 
	    
	    project_spinner.setOnItemSelectedListener(new OnItemSelectedListener() 
	    {
	        @Override
	        public void onItemSelected(AdapterView<?> parent, View view,
	            int position, long id)
	        {
	        	// Each selection resolves the project id and writes it to the row through
	        	// saveProject.
	        	saveProject();
	        }

	        @Override
	        public void onNothingSelected(AdapterView<?> argo) {
	        }
	    });
		
	    
	    

		editTextD1St.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View view)
			{
				Time_Label = getString(R.string.start);
				// Type 1 falls back to the "starttime" preference when the field is empty; the
				// call also leaves the parsed hour and minute in the shared fields that
				// createdDialog reads.
				Date defTime1 = getDefaultTime(1, editTextD1St);
				startDate = Calendar.getInstance();
				startDate.setTime(defTime1);
				showDateDialog(editTextD1St, startDate);
			}
		});

		


		editTextD1En.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View view)
			{
				Time_Label = getString(R.string.finish);
				// Type 2 falls back to the "finishtime" preference.
				Date defTime1 = getDefaultTime(2, editTextD1En);
				startDate = Calendar.getInstance();
				startDate.setTime(defTime1);
				showDateDialog(editTextD1En, startDate);
			}
		});


		editTextD1Br.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View view)
			{
				Time_Label = getString(R.string.breaks);
				Date defTime1 = getDefaultTime(3, editTextD1Br);
				startDate = Calendar.getInstance();
				startDate.setTime(defTime1);
				// Breaks are durations, so they use the picker that is always 24-hour.
				showDurationDialog(editTextD1Br, startDate);
			}
		});


		editTextD1Ot.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View view)
			{
				// While weekly automatic overtime is on, daily overtime cannot be entered; a toast
				// explains how to switch it off.
				if(_boolWeeklyOTCalc)
				{
					Toast.makeText(StudentDetail.this, _AutoOTMessage, Toast.LENGTH_SHORT).show();
				}
				else
				{
					Time_Label = getString(R.string.overtime);
					Date defTime1 = getDefaultTime(4, editTextD1Ot);
					startDate = Calendar.getInstance();
					startDate.setTime(defTime1);
					showDurationDialog(editTextD1Ot, startDate);
				}
			}
		});
		
		
		


		editTextD2St.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View view)
			{
				Time_Label = getString(R.string.start);
				Date defTime1 = getDefaultTime(1, editTextD2St);
				startDate = Calendar.getInstance();
				startDate.setTime(defTime1);
				// Days 2 to 7 repeat the day 1 pattern; only the fields differ.
				showDateDialog(editTextD2St, startDate);
			}
		});


		editTextD2En.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View view)
			{
				Time_Label = getString(R.string.finish);
				Date defTime1 = getDefaultTime(2, editTextD2En);
				startDate = Calendar.getInstance();
				startDate.setTime(defTime1);
				showDateDialog(editTextD2En, startDate);
			}
		});


		editTextD2Br.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View view)
			{
				Time_Label = getString(R.string.breaks);
				Date defTime1 = getDefaultTime(3, editTextD2Br);
				startDate = Calendar.getInstance();
				startDate.setTime(defTime1);
				showDurationDialog(editTextD2Br, startDate);
			}
		});


		editTextD2Ot.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View view)
			{
				if(_boolWeeklyOTCalc)
				{
					Toast.makeText(StudentDetail.this, _AutoOTMessage, Toast.LENGTH_SHORT).show();
				}
				else
				{
					Time_Label = getString(R.string.overtime);
					Date defTime1 = getDefaultTime(4, editTextD2Ot);
					startDate = Calendar.getInstance();
					startDate.setTime(defTime1);
					showDurationDialog(editTextD2Ot, startDate);
				}
			}
		});
		
		

		editTextD3St.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View view)
			{
				Time_Label = getString(R.string.start);
				Date defTime1 = getDefaultTime(1, editTextD3St);
				startDate = Calendar.getInstance();
				startDate.setTime(defTime1);
				showDateDialog(editTextD3St, startDate);
			}
		});


		editTextD3En.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View view)
			{
				Time_Label = getString(R.string.finish);
				Date defTime1 = getDefaultTime(2, editTextD3En);
				startDate = Calendar.getInstance();
				startDate.setTime(defTime1);
				showDateDialog(editTextD3En, startDate);
			}
		});


		editTextD3Br.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View view)
			{
				Time_Label = getString(R.string.breaks);
				Date defTime1 = getDefaultTime(3, editTextD3Br);
				startDate = Calendar.getInstance();
				startDate.setTime(defTime1);
				showDurationDialog(editTextD3Br, startDate);
			}
		});


		editTextD3Ot.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View view)
			{
				if(_boolWeeklyOTCalc)
				{
					Toast.makeText(StudentDetail.this, _AutoOTMessage, Toast.LENGTH_SHORT).show();
				}
				else
				{
					Time_Label = getString(R.string.overtime);
					Date defTime1 = getDefaultTime(4, editTextD3Ot);
					startDate = Calendar.getInstance();
					startDate.setTime(defTime1);
					showDurationDialog(editTextD3Ot, startDate);
				}
			}
		});



		editTextD4St.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View view)
			{
				Time_Label = getString(R.string.start);
				Date defTime1 = getDefaultTime(1, editTextD4St);
				startDate = Calendar.getInstance();
				startDate.setTime(defTime1);
				showDateDialog(editTextD4St, startDate);
			}
		});


		editTextD4En.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View view)
			{
				Time_Label = getString(R.string.finish);
				Date defTime1 = getDefaultTime(2, editTextD4En);
				startDate = Calendar.getInstance();
				startDate.setTime(defTime1);
				showDateDialog(editTextD4En, startDate);
			}
		});


		editTextD4Br.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View view)
			{
				Time_Label = getString(R.string.breaks);
				Date defTime1 = getDefaultTime(3, editTextD4Br);
				startDate = Calendar.getInstance();
				startDate.setTime(defTime1);
				showDurationDialog(editTextD4Br, startDate);
			}
		});


		editTextD4Ot.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View view)
			{
				if(_boolWeeklyOTCalc)
				{
					Toast.makeText(StudentDetail.this, _AutoOTMessage, Toast.LENGTH_SHORT).show();
				}
				else
				{
					Time_Label = getString(R.string.overtime);
					Date defTime1 = getDefaultTime(4, editTextD4Ot);
					startDate = Calendar.getInstance();
					startDate.setTime(defTime1);
					showDurationDialog(editTextD4Ot, startDate);
				}
			}
		});


		editTextD5St.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View view)
			{
				Time_Label = getString(R.string.start);
				Date defTime1 = getDefaultTime(1, editTextD5St);
				startDate = Calendar.getInstance();
				startDate.setTime(defTime1);
				showDateDialog(editTextD5St, startDate);
			}
		});


		editTextD5En.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View view)
			{
				Time_Label = getString(R.string.finish);
				Date defTime1 = getDefaultTime(2, editTextD5En);
				startDate = Calendar.getInstance();
				startDate.setTime(defTime1);
				showDateDialog(editTextD5En, startDate);
			}
		});


		editTextD5Br.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View view)
			{
				Time_Label = getString(R.string.breaks);
				Date defTime1 = getDefaultTime(3, editTextD5Br);
				startDate = Calendar.getInstance();
				startDate.setTime(defTime1);
				showDurationDialog(editTextD5Br, startDate);
			}
		});


		editTextD5Ot.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View view)
			{
				if(_boolWeeklyOTCalc)
				{
					Toast.makeText(StudentDetail.this, _AutoOTMessage, Toast.LENGTH_SHORT).show();
				}
				else
				{
					Time_Label = getString(R.string.overtime);
					Date defTime1 = getDefaultTime(4, editTextD5Ot);
					startDate = Calendar.getInstance();
					startDate.setTime(defTime1);
					showDurationDialog(editTextD5Ot, startDate);
				}
			}
		});




		editTextD6St.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View view)
			{
				Time_Label = getString(R.string.start);
				Date defTime1 = getDefaultTime(1, editTextD6St);
				startDate = Calendar.getInstance();
				startDate.setTime(defTime1);
				showDateDialog(editTextD6St, startDate);
			}
		});


		editTextD6En.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View view)
			{
				Time_Label = getString(R.string.finish);
				Date defTime1 = getDefaultTime(2, editTextD6En);
				startDate = Calendar.getInstance();
				startDate.setTime(defTime1);
				showDateDialog(editTextD6En, startDate);
			}
		});


		editTextD6Br.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View view)
			{
				Time_Label = getString(R.string.breaks);
				Date defTime1 = getDefaultTime(3, editTextD6Br);
				startDate = Calendar.getInstance();
				startDate.setTime(defTime1);
				showDurationDialog(editTextD6Br, startDate);
			}
		});


		editTextD6Ot.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View view)
			{
				if(_boolWeeklyOTCalc)
				{
					Toast.makeText(StudentDetail.this, _AutoOTMessage, Toast.LENGTH_SHORT).show();
				}
				else
				{
					Time_Label = getString(R.string.overtime);
					Date defTime1 = getDefaultTime(4, editTextD6Ot);
					startDate = Calendar.getInstance();
					startDate.setTime(defTime1);
					showDurationDialog(editTextD6Ot, startDate);
				}
			}
		});



		editTextD7St.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View view)
			{
				Time_Label = getString(R.string.start);
				Date defTime1 = getDefaultTime(1, editTextD7St);
				startDate = Calendar.getInstance();
				startDate.setTime(defTime1);
				showDateDialog(editTextD7St, startDate);
			}
		});


		editTextD7En.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View view)
			{
				Time_Label = getString(R.string.finish);
				Date defTime1 = getDefaultTime(2, editTextD7En);
				startDate = Calendar.getInstance();
				startDate.setTime(defTime1);
				showDateDialog(editTextD7En, startDate);
			}
		});


		editTextD7Br.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View view)
			{
				Time_Label = getString(R.string.breaks);
				Date defTime1 = getDefaultTime(3, editTextD7Br);
				startDate = Calendar.getInstance();
				startDate.setTime(defTime1);
				showDurationDialog(editTextD7Br, startDate);
			}
		});


		editTextD7Ot.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View view)
			{
				if(_boolWeeklyOTCalc)
				{
					Toast.makeText(StudentDetail.this, _AutoOTMessage, Toast.LENGTH_SHORT).show();
				}
				else
				{
					Time_Label = getString(R.string.overtime);
					Date defTime1 = getDefaultTime(4, editTextD7Ot);
					startDate = Calendar.getInstance();
					startDate.setTime(defTime1);
					showDurationDialog(editTextD7Ot, startDate);
				}
			}
		});




		// Toggles the day: an empty start fills start, finish and break from the stored defaults,
		// and any start text clears those three; overtime is left as it is. Example with defaults
		// 08:30, 17:00 and 00:30 and breaks not marked paid: 8.5 - 0.5 gives 8.0 hours.
		editTextD1Hr.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View view)
			{
				if (editTextD1St.getText().toString().equals(""))
				{
					editTextD1St.setText(Prefs.Read(StudentDetail.this, "starttime"));
					editTextD1En.setText(Prefs.Read(StudentDetail.this, "finishtime"));
					editTextD1Br.setText(Prefs.Read(StudentDetail.this, "breaktime"));
				}
				else
				{
					editTextD1St.setText("");
					editTextD1En.setText("");
					editTextD1Br.setText("");
				}
				// Recalculating also saves the row, so the toggle is stored at once.
				double hrs = calcDailyHours("1", editTextD1St.getText().toString(), editTextD1En.getText().toString(), editTextD1Br.getText().toString(), editTextD1Ot.getText().toString() );
				editTextD1Hr.setText(UtilityFunctions.GetReadableTime(hrs, true, hh_label, mm_label));
			}
		});

		editTextD2Hr.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View view)
			{
				if (editTextD2St.getText().toString().equals(""))
				{
					editTextD2St.setText(Prefs.Read(StudentDetail.this, "starttime"));
					editTextD2En.setText(Prefs.Read(StudentDetail.this, "finishtime"));
					editTextD2Br.setText(Prefs.Read(StudentDetail.this, "breaktime"));
				}
				else
				{
					editTextD2St.setText("");
					editTextD2En.setText("");
					editTextD2Br.setText("");
				}
				double hrs = calcDailyHours("2", editTextD2St.getText().toString(), editTextD2En.getText().toString(), editTextD2Br.getText().toString(), editTextD2Ot.getText().toString() );
				editTextD2Hr.setText(UtilityFunctions.GetReadableTime(hrs, true, hh_label, mm_label));   
			}
		});		

		editTextD3Hr.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View view)
			{
				if (editTextD3St.getText().toString().equals(""))
				{
					editTextD3St.setText(Prefs.Read(StudentDetail.this, "starttime"));
					editTextD3En.setText(Prefs.Read(StudentDetail.this, "finishtime"));
					editTextD3Br.setText(Prefs.Read(StudentDetail.this, "breaktime"));
				}
				else
				{
					editTextD3St.setText("");
					editTextD3En.setText("");
					editTextD3Br.setText("");
				}
				double hrs = calcDailyHours("3", editTextD3St.getText().toString(), editTextD3En.getText().toString(), editTextD3Br.getText().toString(), editTextD3Ot.getText().toString() );
				editTextD3Hr.setText(UtilityFunctions.GetReadableTime(hrs, true, hh_label, mm_label));
			}
		});

		editTextD4Hr.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View view)
			{
				if (editTextD4St.getText().toString().equals(""))
				{
					editTextD4St.setText(Prefs.Read(StudentDetail.this, "starttime"));
					editTextD4En.setText(Prefs.Read(StudentDetail.this, "finishtime"));
					editTextD4Br.setText(Prefs.Read(StudentDetail.this, "breaktime"));
				}
				else
				{
					editTextD4St.setText("");
					editTextD4En.setText("");
					editTextD4Br.setText("");
				}
				double hrs = calcDailyHours("4", editTextD4St.getText().toString(), editTextD4En.getText().toString(), editTextD4Br.getText().toString(), editTextD4Ot.getText().toString() );
				editTextD4Hr.setText(UtilityFunctions.GetReadableTime(hrs, true, hh_label, mm_label));
			}
		});

		editTextD5Hr.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View view)
			{
				if (editTextD5St.getText().toString().equals(""))
				{
					editTextD5St.setText(Prefs.Read(StudentDetail.this, "starttime"));
					editTextD5En.setText(Prefs.Read(StudentDetail.this, "finishtime"));
					editTextD5Br.setText(Prefs.Read(StudentDetail.this, "breaktime"));
				}
				else
				{
					editTextD5St.setText("");
					editTextD5En.setText("");
					editTextD5Br.setText("");
				}
				double hrs = calcDailyHours("5", editTextD5St.getText().toString(), editTextD5En.getText().toString(), editTextD5Br.getText().toString(), editTextD5Ot.getText().toString() );
				editTextD5Hr.setText(UtilityFunctions.GetReadableTime(hrs, true, hh_label, mm_label));
			}
		});

		editTextD6Hr.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View view)
			{
				if (editTextD6St.getText().toString().equals(""))
				{
					editTextD6St.setText(Prefs.Read(StudentDetail.this, "starttime"));
					editTextD6En.setText(Prefs.Read(StudentDetail.this, "finishtime"));
					editTextD6Br.setText(Prefs.Read(StudentDetail.this, "breaktime"));
				}
				else
				{
					editTextD6St.setText("");
					editTextD6En.setText("");
					editTextD6Br.setText("");
				}
				double hrs = calcDailyHours("6", editTextD6St.getText().toString(), editTextD6En.getText().toString(), editTextD6Br.getText().toString(), editTextD6Ot.getText().toString() );
				editTextD6Hr.setText(UtilityFunctions.GetReadableTime(hrs, true, hh_label, mm_label));
			}
		});

		editTextD7Hr.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View view)
			{
				if (editTextD7St.getText().toString().equals(""))
				{
					editTextD7St.setText(Prefs.Read(StudentDetail.this, "starttime"));
					editTextD7En.setText(Prefs.Read(StudentDetail.this, "finishtime"));
					editTextD7Br.setText(Prefs.Read(StudentDetail.this, "breaktime"));
				}
				else
				{
					editTextD7St.setText("");
					editTextD7En.setText("");
					editTextD7Br.setText("");
				}
				double hrs = calcDailyHours("7", editTextD7St.getText().toString(), editTextD7En.getText().toString(), editTextD7Br.getText().toString(), editTextD7Ot.getText().toString() );
				editTextD7Hr.setText(UtilityFunctions.GetReadableTime(hrs, true, hh_label, mm_label));
			}
		});

	}	
	
	/**
	 * Runs after onCreate and on every return to this screen, e.g. from ExpenseList, so the badge
	 * shows the current receipt count for this row: red when there are none, green otherwise.
	 */
	@Override
	protected void onResume() {
		Log.d("TEST", "ENTRY-onResume");
		super.onResume();
		
		ReceiptRepo rr = new ReceiptRepo(this);
		int cnt = rr.getReceiptCount(_Student_Id, 0);
        TextView txtReceiptCount = (TextView) findViewById(R.id.txtReceiptCount);
        txtReceiptCount.setText(String.valueOf(cnt));
        if (cnt == 0)
        	txtReceiptCount.setBackgroundResource(R.drawable.badge_item_count_red);
        else
        	txtReceiptCount.setBackgroundResource(R.drawable.badge_item_count_green);
		
	}
    
	
	

	 	   
    /**
     * Returns the time a picker should start at and, as a side effect, stores it in hour and
     * minute. The field's own text wins. An empty field falls back to the preference for its type;
     * when that preference is missing, empty or the text "null", it is seeded with 08:30, 17:00,
     * 00:30 or 00:00 and written back. Example: field "07:45" gives hour 7, minute 45 and a Date
     * of 07:45 on the formatter's base day.
     */
    private Date getDefaultTime(int type, EditText v)
    {
    	SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
    	Date d1 = null;
    	String txtMsg = "";
    	String time = "";
    	
    	String vx = v.getText().toString();
    	Log.d("TEST", "getDefaultTime option=" + type + " field value=" + vx);
    	
		// matches("") is true only for an empty field.
		if (v.getText().toString().matches("")==false)
		{
			time = v.getText().toString();
		}
		else
		{
			if (type==1)
			{
				time = Prefs.Read(this, "starttime");
				
				// A stored literal "null" is treated like a missing value.
				if ((time == null) || (time.isEmpty()) || (time.equals("null")))
				{
					time = "08:30";
					Prefs.Write(this, "starttime", "08:30");
				}    								
			}  
			
			if (type==2)
			{
				time = Prefs.Read(this, "finishtime");
				
				if ((time == null) || (time.isEmpty()) || (time.equals("null")))
				{
					time = "17:00";
					Prefs.Write(this, "finishtime", "17:00");	
				}				
			}     	
			
			if (type==3)
			{
				time = Prefs.Read(this, "breaktime");
				if ((time == null) || (time.isEmpty()) || (time.equals("null")))
				{
						time = "00:30";	
						Prefs.Write(this, "breaktime", "00:30");
				}   
			}     	
			
			if (type==4)
			{
						time = Prefs.Read(this, "overtime");						
						if ((time == null) || (time.isEmpty()) || (time.equals("null")))
						{
							time = "00:00";
							Prefs.Write(this, "overtime", "00:00");
						}
			}				
		}
		
			// Splitting on ':' turns "08:30" into "08" and "30". Text with no colon makes the
			// index 1 access below throw; the catch turns that into a toast and a null result, and
			// by then hour already holds the first part.
			String[] sqlParts = time.split(":");

		try
		{
			hour = Integer.valueOf(sqlParts[0]);
			minute = Integer.valueOf(sqlParts[1]);
			// Rebuilding the text from integers drops leading zeros, e.g. "8:30"; SimpleDateFormat
			// with HH:mm still parses one-digit fields.
			String localTime = hour + ":" + minute;
			d1 = formatter.parse(localTime);
		}
		catch (Exception e)
		{
			// On failure the returned Date stays null, and the exception message is shown as a
			// toast.
			txtMsg = e.getMessage().toString();
			Toast.makeText(this, txtMsg, Toast.LENGTH_SHORT).show();
		}
		return d1;		
    }   
	
	
    /**
     * Copies one row into the screen and into the working fields: spinner selections, stored ids,
     * per-day hour and overtime values, day labels, texts, flags, weekly totals and distance. Hour
     * fields show the stored decimal totals as readable text rather than recomputing them from
     * start and finish.
     */
    private void loadDefaultValues(Student student)
    {
    	String selClient = student.ClientName;
    	// A row without a client name falls back to the default client from ClientRepo; the
    	// project below falls back the same way through ProjectRepo.
    	if (selClient == null)
    	{
    		ClientRepo cr = new ClientRepo(this);
    		selClient = cr.getDefaultClientName();    
    	}
    	
        // getClientIndex matches the spinner text case-insensitively and returns 0 when nothing
        // matches, so an unknown name selects the first item.
        client_spinner.setSelection(getClientIndex(client_spinner, selClient)); 
		String studentId = Integer.toString(_Student_Id);
		// The stored id is kept as is; saveClient replaces it from the spinner text when a
		// selection event arrives.
		this.selectedClientId = student.ClientID;
		
    	Log.d("TEST", "student.Project=" + student.Project);
		String selProject = student.Project;  
		
		if (selProject == null)
		{
			ProjectRepo projectRepo = new ProjectRepo(this);
			selProject = projectRepo.getDefaultProjectName();    
			Log.d("TEST", "selectedProject=" + selProject);
		}
		Log.d("TEST", "LOAD PROJECT=" + selProject);
		Log.d("TEST", "LOAD PROJECT ID=" + student.ProjectID);   		
		Log.d("TEST", "LOAD m_AID_1=" + student.AID_1);       	
		Log.d("TEST", "LOAD m_AID_2=" + student.AID_2);   
		Log.d("TEST", "LOAD m_AID_3=" + student.AID_3);   
		Log.d("TEST", "LOAD m_AID_7=" + student.AID_7);   
		
		// load method for project spinner
		project_spinner.setSelection(getProjectIndex(project_spinner, selProject)); 

		// selected project for client
		this.selectedProjectId = student.ProjectID;
		// The linked time-entry ids are kept so that saveEntry writes them back unchanged and
		// SaveToTimeEntry can pass them to insertTimeForm or delete them.
		this.m_AID_1 = student.AID_1;
		this.m_AID_2 = student.AID_2;
		this.m_AID_3 = student.AID_3;
		this.m_AID_4 = student.AID_4;  
		this.m_AID_5 = student.AID_5;  
		this.m_AID_6 = student.AID_6;  
		this.m_AID_7 = student.AID_7;  


		txtStudent_Id.setText(studentId);
        
		String d1hrx = UtilityFunctions.GetReadableTime(student.D1_Hr, true, hh_label, mm_label);
		String d2hrx = UtilityFunctions.GetReadableTime(student.D2_Hr, true, hh_label, mm_label);
		String d3hrx = UtilityFunctions.GetReadableTime(student.D3_Hr, true, hh_label, mm_label);
		String d4hrx = UtilityFunctions.GetReadableTime(student.D4_Hr, true, hh_label, mm_label);
		String d5hrx = UtilityFunctions.GetReadableTime(student.D5_Hr, true, hh_label, mm_label);
		String d6hrx = UtilityFunctions.GetReadableTime(student.D6_Hr, true, hh_label, mm_label);
		String d7hrx = UtilityFunctions.GetReadableTime(student.D7_Hr, true, hh_label, mm_label);

		// saveEntry stores these fields, so loading them keeps an unchanged day's hours intact on
		// the next save.
		this.dblD1Hr = student.D1_Hr;
		this.dblD2Hr = student.D2_Hr;
		this.dblD3Hr = student.D3_Hr;
		this.dblD4Hr = student.D4_Hr;
		this.dblD5Hr = student.D5_Hr;
		this.dblD6Hr = student.D6_Hr;
		this.dblD7Hr = student.D7_Hr;

		this.dblD1Ot = student.D1_HrOt;
		this.dblD2Ot = student.D2_HrOt;
		this.dblD3Ot = student.D3_HrOt;
		this.dblD4Ot = student.D4_HrOt;
		this.dblD5Ot = student.D5_HrOt;
		this.dblD6Ot = student.D6_HrOt;
		this.dblD7Ot = student.D7_HrOt;
		
		// Normal hours are derived here, e.g. 9.5 total and 1.5 overtime give 8.0 normal.
		this.dblD1Normal = dblD1Hr-dblD1Ot;
		this.dblD2Normal = dblD2Hr-dblD2Ot;
		this.dblD3Normal = dblD3Hr-dblD3Ot;
		this.dblD4Normal = dblD4Hr-dblD4Ot;
		this.dblD5Normal = dblD5Hr-dblD5Ot;
		this.dblD6Normal = dblD6Hr-dblD6Ot;
		this.dblD7Normal = dblD7Hr-dblD7Ot;
		
		

		
		// Each day's date is the week start plus 0 to 6 days, computed by
		// UtilityFunctions.addDate.
		String weekDay0 = student.weekstarting;
		String weekDay1 = UtilityFunctions.addDate(student.weekstarting, 1);
		String weekDay2 = UtilityFunctions.addDate(student.weekstarting, 2);		
		String weekDay3 = UtilityFunctions.addDate(student.weekstarting, 3);
		String weekDay4 = UtilityFunctions.addDate(student.weekstarting, 4);
		String weekDay5 = UtilityFunctions.addDate(student.weekstarting, 5);
		String weekDay6 = UtilityFunctions.addDate(student.weekstarting, 6); 			

        // Labels follow the actual weekday of each date, so a week that starts on a Wednesday is
        // labelled Wednesday through Tuesday.
        String dayLabel0 = GetLocaleDayOfWeek(weekDay0);
		String dayLabel1 = GetLocaleDayOfWeek(weekDay1);
		String dayLabel2 = GetLocaleDayOfWeek(weekDay2);
		String dayLabel3 = GetLocaleDayOfWeek(weekDay3);
		String dayLabel4 = GetLocaleDayOfWeek(weekDay4);
		String dayLabel5 = GetLocaleDayOfWeek(weekDay5);
		String dayLabel6 = GetLocaleDayOfWeek(weekDay6);

		// The header range shows the first day as "d MMM" and the last day as "d MMM yyyy", joined
		// by " to ".
		String D0 = UtilityFunctions.formatDateForPDF(student.weekstarting, "d MMM");
		String DW = UtilityFunctions.formatDateForPDF(weekDay6, "d MMM yyyy");

		txtWeekStarting.setText(D0 + " to " + DW);
        textDay1.setText(dayLabel0);
        textDay2.setText(dayLabel1);
        textDay3.setText(dayLabel2);
        textDay4.setText(dayLabel3);
        textDay5.setText(dayLabel4);
        textDay6.setText(dayLabel5);
        textDay7.setText(dayLabel6);
        
        
        editTextD1St.setText(student.D1_St);
        editTextD1Br.setText(student.D1_Br);
        editTextD1En.setText(student.D1_En);
        editTextD1Ot.setText(student.D1_Ot);
        editTextD1Comm.setText(student.D1_Comm);
       

        editTextD1Hr.setText(d1hrx);

        editTextD2St.setText(student.D2_St);
        editTextD2Br.setText(student.D2_Br);
        editTextD2En.setText(student.D2_En);
        editTextD2Ot.setText(student.D2_Ot);
        editTextD2Comm.setText(student.D2_Comm);
        editTextD2Hr.setText(d2hrx);

        editTextD3St.setText(student.D3_St);
        editTextD3Br.setText(student.D3_Br);
        editTextD3En.setText(student.D3_En);
        editTextD3Ot.setText(student.D3_Ot);
        editTextD3Comm.setText(student.D3_Comm);
        editTextD3Hr.setText(d3hrx);

        editTextD4St.setText(student.D4_St);
        editTextD4Br.setText(student.D4_Br);
        editTextD4En.setText(student.D4_En);
        editTextD4Ot.setText(student.D4_Ot);
        editTextD4Comm.setText(student.D4_Comm);
        editTextD4Hr.setText(d4hrx);

        editTextD5St.setText(student.D5_St);
        editTextD5Br.setText(student.D5_Br);
        editTextD5En.setText(student.D5_En);
        editTextD5Ot.setText(student.D5_Ot);
        editTextD5Comm.setText(student.D5_Comm);
        editTextD5Hr.setText(d5hrx);

        editTextD6St.setText(student.D6_St);
        editTextD6Br.setText(student.D6_Br);
        editTextD6En.setText(student.D6_En);
        editTextD6Ot.setText(student.D6_Ot);
        editTextD6Comm.setText(student.D6_Comm);
        editTextD6Hr.setText(d6hrx);

        editTextD7St.setText(student.D7_St);
        editTextD7Br.setText(student.D7_Br);
        editTextD7En.setText(student.D7_En);
        editTextD7Ot.setText(student.D7_Ot);
        editTextD7Comm.setText(student.D7_Comm);
        editTextD7Hr.setText(d7hrx);
  	            
        // Any non-zero stored value counts as ticked.
        boolean boolSent = false;
        boolean boolPaid = false;
        if (student.sent == 0)	        	
        {
        	boolSent = false;
        }
        else
        {
        	boolSent = true;
        }
        chkSent.setChecked(boolSent); 

        if (student.paid == 0)	        	
        {
        	boolPaid = false;
        }
        else
        {
        	boolPaid = true;
        }
        chkPaid.setChecked(boolPaid); 		
		
		// Any non-zero WeeklyOTCalc turns automatic overtime on; the cap comes from the row, not
		// from the preference that the check box listener reads.
		if (student.WeeklyOTCalc == 0)	        	
			_boolWeeklyOTCalc = false;
		else			
			_boolWeeklyOTCalc = true;
		
		_dblWeeklyOTLimit = student.WeeklyOTHours;
		Log.d("TEST", "_boolWeeklyOTCalc=" + _boolWeeklyOTCalc);
		Log.d("TEST", "_dblWeeklyOTLimit=" + _dblWeeklyOTLimit);
		chkAutoOT.setChecked(_boolWeeklyOTCalc);
		
		 dblWeekTotalHr = student.hoursTotal;
		 dblWeekOvertimeHr = student.hoursOt;
	        String sWeekTotal = getString(R.string.total_hours) + " ";
			String sOvertime = " " + getString(R.string.overtime) + " ";
            String sWeekTotalNew;
            
			// The overtime part of the label appears only when the week's overtime is above 0.
			if (dblWeekOvertimeHr > 0)
				sWeekTotalNew = sWeekTotal + UtilityFunctions.GetReadableTime(dblWeekTotalHr, false, hh_label, mm_label) + " \r Includes " + UtilityFunctions.GetReadableTime(dblWeekOvertimeHr, false, hh_label, mm_label) + sOvertime;
			else
				sWeekTotalNew = sWeekTotal + UtilityFunctions.GetReadableTime(dblWeekTotalHr, false, hh_label, mm_label);
		
		lblTotalHours.setText(sWeekTotalNew);            
        
        
		// Double.toString shows 12 as "12.0"; the distance label is hidden right after being set.
		String distance = Double.toString(student.distance);
		editTextDistance.setText(distance);
		lblDistance.setText(this.units);
		lblDistance.setVisibility(View.GONE);
        
    }    
    
    /**
     * Writes hour and minute into the field as HH:mm, then recalculates the day named by the
     * field's tag, "D1" to "D7". 0:00 is written as an empty field, so picking 00:00 and pressing
     * Clear both leave the field empty, which calcDailyHours treats as no value. Example: hour 7,
     * minute 5 gives "07:05". A tag outside D1 to D7 only updates the text.
     */
    private void updateDisplay(EditText textField) 
    {
    	String vtag = "",vtime="";
    	
    	Log.d("BUTTON", "updateDisplay " + hour + "h " + minute + "m field:" + textField.getTag().toString() );
    		
		if (hour == 0 && minute == 0)
		{
			textField.setText("");
		}
		else
		{
			textField.setText(new StringBuilder().append(pad(hour)).append(":").append(pad(minute)).append(""));
		}
		vtag = textField.getTag().toString();
		
			
		// UPDATE THE HOUR TEXTBOX
		
		if (vtag.equals("D1") == true)
		{
			String st = editTextD1St.getText().toString();
			String en = editTextD1En.getText().toString();
			String br = editTextD1Br.getText().toString();
			String ot = editTextD1Ot.getText().toString();
			// calcDailyHours updates the day's working values, the weekly label and the stored
			// row; only the readable hours are written here.
			double hrs = calcDailyHours("1", st, en, br, ot);
			vtime = UtilityFunctions.GetReadableTime(hrs, true, hh_label, mm_label); 
			editTextD1Hr.setText(vtime);
		}

		if (vtag.equals("D2") == true)
		{
			String st = editTextD2St.getText().toString();
			String en = editTextD2En.getText().toString();
			String br = editTextD2Br.getText().toString();
			String ot = editTextD2Ot.getText().toString();
			double hrs = calcDailyHours("2", st, en, br, ot);
			vtime = UtilityFunctions.GetReadableTime(hrs, true, hh_label, mm_label); 
			editTextD2Hr.setText(vtime);
		}

		if (vtag.equals("D3") == true)
		{
			String st = editTextD3St.getText().toString();
			String en = editTextD3En.getText().toString();
			String br = editTextD3Br.getText().toString();
			String ot = editTextD3Ot.getText().toString();			
			double hrs = calcDailyHours("3", st, en, br, ot);
			vtime = UtilityFunctions.GetReadableTime(hrs, true, hh_label, mm_label); 
			editTextD3Hr.setText(vtime);
		}

		if (vtag.equals("D4") == true)
		{
			String st = editTextD4St.getText().toString();
			String en = editTextD4En.getText().toString();
			String br = editTextD4Br.getText().toString();
			String ot = editTextD4Ot.getText().toString();			
			double hrs = calcDailyHours("4", st, en, br, ot);
			vtime = UtilityFunctions.GetReadableTime(hrs, true, hh_label, mm_label); 
			editTextD4Hr.setText(vtime);
		}

		if (vtag.equals("D5") == true)
		{
			String st = editTextD5St.getText().toString();
			String en = editTextD5En.getText().toString();
			String br = editTextD5Br.getText().toString();
			String ot = editTextD5Ot.getText().toString();					
			double hrs = calcDailyHours("5", st, en, br, ot);
			vtime = UtilityFunctions.GetReadableTime(hrs, true, hh_label, mm_label); 
			editTextD5Hr.setText(vtime);
		}

		if (vtag.equals("D6") == true)
		{
			String st = editTextD6St.getText().toString();
			String en = editTextD6En.getText().toString();
			String br = editTextD6Br.getText().toString();
			String ot = editTextD6Ot.getText().toString();					
			double hrs = calcDailyHours("6", st, en, br, ot);
			vtime = UtilityFunctions.GetReadableTime(hrs, true, hh_label, mm_label); 
			editTextD6Hr.setText(vtime);
		}

		if (vtag.equals("D7") == true)
		{
			String st = editTextD7St.getText().toString();
			String en = editTextD7En.getText().toString();
			String br = editTextD7Br.getText().toString();
			String ot = editTextD7Ot.getText().toString();		
			double hrs = calcDailyHours("7", st, en, br, ot);
			vtime = UtilityFunctions.GetReadableTime(hrs, true, hh_label, mm_label); 
			editTextD7Hr.setText(vtime);
		}
		
		
          
    }

    /**
     * Remembers the target field and calendar for timeSetListener, then builds and shows the
     * start/finish picker; hour and minute must already hold the starting value.
     */
    public void showDateDialog(EditText v, Calendar p) {
        activeDateDisplay = v;
        activeDate = p;
        createdDialog(DATE_DIALOG_ID).show(); 
    } 
    
    /**
     * Same as showDateDialog but for breaks and overtime, whose picker is always 24-hour.
     */
    public void showDurationDialog(EditText v, Calendar p) {
        activeDateDisplay = v;
        activeDate = p;
        createdDialog(TIME_DIALOG_ID).show(); 
    } 
    
    /**
     * Builds the picker for the given id from the shared hour and minute. With an interval on,
     * minute is first turned into a step index, and the dialog's minute column is swapped for the
     * step labels once it is shown; timeSetListener multiplies the chosen index back into minutes.
     * Only DATE_DIALOG_ID and TIME_DIALOG_ID return a dialog, and callers call show() on the
     * result.
     */
    protected Dialog createdDialog(int id) {
    	
    	
    	int minuteIndex;

		// With an interval the minute picker works on an index, not on minutes
		if(_boolIntervalOn)
		{
			Log.d("BUTTON","time selected h=" + hour + " m=" + minute);
			// Integer division picks the step at or below the minute, e.g. 37 with a 15-minute
			// step gives index 2, shown as "30".
			minuteIndex = minute/_timeInterval;
			minute = minuteIndex;
			// Indexes past the last step, 11, 5 and 3 for steps of 5, 10 and 15, are reset to 0.
			if(_timeInterval==5)
			{
				if (minute>11)
					minute = 0;
			}
			if(_timeInterval==10)
			{
				if (minute>5)
					minute = 0;
			}
			if(_timeInterval==15)
			{
				if (minute>3)
					minute = 0;
			}		
			Log.d("BUTTON","minute index = " + minute );
		}
    	
    	switch (id) 
    	{
				    	case DATE_DIALOG_ID:
		            // Start and finish follow m_bIs24Hour.
		            final TimePickerDialog tpd = new TimePickerDialog(this, timeSetListener, hour, minute, m_bIs24Hour);
		    			tpd.setTitle(Time_Label);
		    			// Cancel only dismisses; the field and the shared hour and minute keep
		    			// their values.
		    			tpd.setButton(DialogInterface.BUTTON_NEGATIVE, Cancel_Label,                		
		                		new DialogInterface.OnClickListener() {
		                			public void onClick(DialogInterface dialog, int which) {
		                				Log.d("BUTTON","Cancel");
		                				tpd.dismiss();
		                			}
		                		});
		    			// Clear sets 0:00, which updateDisplay writes as an empty field before it
		    			// recalculates the day.
		    			tpd.setButton(DialogInterface.BUTTON_NEUTRAL,Clear_Label,
		                		new DialogInterface.OnClickListener() {
		                			public void onClick(DialogInterface dialog, int which) {                				
		                				hour = 0;
		                				minute = 0;
		                				updateDisplay(activeDateDisplay); 		                				
		                				tpd.dismiss();
		                			}
		                		});      		    			
		    			if(_boolIntervalOn)
						{
		    				   // The lookup runs in onShow, after the dialog has built its views.
		    				   tpd.setOnShowListener(new DialogInterface.OnShowListener() {
		    				        public void onShow(DialogInterface dialog) 
		    				        {
		    				            // replace the minute values with the interval steps
		    				            try
		    				            {
		    				                NumberPicker mTimePicker = null;
		    				      	        // The minute picker is reached through the platform's
		    				      	        // internal layout: the view with id
		    				      	        // "timePickerLayout", its first child, and that
		    				      	        // child's third child. This depends on the stock
		    				      	        // spinner-style time picker. If the lookup or a cast
		    				      	        // fails, the dialog keeps its normal minute column set
		    				      	        // to the real minute, the interval is turned off and
		    				      	        // the exception is logged.
		    				      	        int id = getResources().getIdentifier("timePickerLayout", "id", "android");
		    				      	        ViewGroup vg = (ViewGroup)tpd.findViewById(id);
		    				      	        vg = (ViewGroup)vg.getChildAt(0);		    				      	                      	        
		    				      	        mTimePicker = (NumberPicker)vg.getChildAt(2);
		    				                
		    				                if(_timeInterval==5)
		    				                {
		    				                	// The range is set before the labels so that 12
		    				                	// labels cover exactly the values 0 to 11;
		    				                	// NumberPicker expects the labels array to be at
		    				                	// least max - min + 1 long.
		    				                	mTimePicker.setMinValue(0);
		    				                	mTimePicker.setMaxValue(11);
				    				             // update values
		    				                	mTimePicker.setDisplayedValues(new String[] {"00", "05", "10", "15", "20", "25", "30", "35", "40", "45", "50", "55" });
		    				                	// The value is the step index computed above, not
		    				                	// the minute.
		    				                	mTimePicker.setValue(minute);
				    				            mTimePicker.setMinValue(0);
				    				            mTimePicker.setMaxValue(11);
		    				                }
		    				                
		    				                if(_timeInterval==10)
		    				                {
		    				                	mTimePicker.setMinValue(0);
		    				                	mTimePicker.setMaxValue(5);	    				             	
		    				                	mTimePicker.setDisplayedValues(new String[] {"00", "10", "20", "30", "40", "50" });		    				                	
		    				                	mTimePicker.setValue(minute);
				    				            mTimePicker.setMinValue(0);
				    				            mTimePicker.setMaxValue(5);		    				            
		    				                }
				    				            
		    				                if(_timeInterval==15)
		    				                {
		    				                	mTimePicker.setMinValue(0);
		    				                	mTimePicker.setMaxValue(3);
		    				                	mTimePicker.setDisplayedValues(new String[] {"00", "15", "30", "45" });
		    				                	mTimePicker.setValue(minute);	
				    				            mTimePicker.setMinValue(0);
				    				            mTimePicker.setMaxValue(3);	    				            
		    				                }
				    				            
		    				            }
		    				            catch(Exception e)
		    				            {
		    				            	// Fallback: the index goes back to minutes, e.g. index
		    				            	// 2 with a 15-minute step gives 30, and the picker
		    				            	// shows that real minute. Steps stay off for later
		    				            	// pickers too, since _boolIntervalOn is a field.
		    				            	minute = minute * _timeInterval;
		    				            	tpd.updateTime(hour, minute);
		    				            	_boolIntervalOn = false;
		    				            	Log.d("BUTTON","ER1:" + e.getStackTrace().toString() );
		    				            	Log.d("BUTTON","ER1:" + e.getMessage().toString() );
		    				            }
		    				        }
		    				    });
						}	                
		    			return tpd;
		   		
		            case TIME_DIALOG_ID:
				            // Durations always use the 24-hour picker, whatever the preference
				            // says.
				            final TimePickerDialog tp = new TimePickerDialog(this, timeSetListener, hour, minute, true);		    
				    									    		
							// set title
								         	
				    		tp.setTitle(Time_Label);
				    		
				    		tp.setButton(DialogInterface.BUTTON_NEGATIVE, Cancel_Label,                		
			                		new DialogInterface.OnClickListener() {
			                			public void onClick(DialogInterface dialog, int which) {
			                				Log.d("BUTTON","Cancel");
			                				tp.dismiss();
			                			}
			                		});
			
			                // CLEAR
			                tp.setButton(DialogInterface.BUTTON_NEUTRAL,Clear_Label,
			                		new DialogInterface.OnClickListener() {
			                			public void onClick(DialogInterface dialog, int which) {
			                				Log.d("BUTTON","Clear=" + activeDateDisplay  );		                				
			                				hour = 0;
			                				minute = 0;
			                				updateDisplay(activeDateDisplay); 		                				
			                				tp.dismiss();
			                			}
			                		});
			                
					
					if(_boolIntervalOn)
					{

						   tp.setOnShowListener(new DialogInterface.OnShowListener() {
						        public void onShow(DialogInterface dialog) 
						        {
						            // replace the minute values with the interval steps
						            try
						            {
						                NumberPicker mTimePicker = null;
						      	        // Same platform-layout lookup as in the start/finish
						      	        // picker.
						      	        int id = getResources().getIdentifier("timePickerLayout", "id", "android");
						      	        ViewGroup vg = (ViewGroup)tp.findViewById(id);
						      	        vg = (ViewGroup)vg.getChildAt(0);		    				      	                      	        
						      	        mTimePicker = (NumberPicker)vg.getChildAt(2);
						                Log.d("BUTTON","2:onShow:minute="+minute);
						                
						                if(_timeInterval==5)
						                {
						                	mTimePicker.setMinValue(0);
						                	mTimePicker.setMaxValue(11);
						                	mTimePicker.setDisplayedValues(new String[] {"00", "05", "10", "15", "20", "25", "30", "35", "40", "45", "50", "55" });
						                	mTimePicker.setValue(minute);	
						                	mTimePicker.setMinValue(0);
						                	mTimePicker.setMaxValue(11);
						                }
						                
						                if(_timeInterval==10)
						                {
						                	mTimePicker.setMinValue(0);
						                	mTimePicker.setMaxValue(5);
						                	mTimePicker.setDisplayedValues(new String[] {"00", "10", "20", "30", "40", "50" });
						                	mTimePicker.setValue(minute);
						                	mTimePicker.setMinValue(0);
						                	mTimePicker.setMaxValue(5);		    				            
						                }
						                
						                if(_timeInterval==15)
						                {
						                	mTimePicker.setMinValue(0);
						                	mTimePicker.setMaxValue(3);
						                	mTimePicker.setDisplayedValues(new String[] {"00", "15", "30", "45" });
						                	mTimePicker.setValue(minute);	    				            
						                	mTimePicker.setMinValue(0);
						                	mTimePicker.setMaxValue(3);	    				            
						                }
						                
						            }
						            catch(Exception e)
						            {
						            	// Same fallback as in the start/finish picker.
						            	minute = minute * _timeInterval;
						            	tp.updateTime(hour, minute);
						            	_boolIntervalOn = false;
						            	Log.d("BUTTON","ER2:" + e.getMessage().toString() );
						            }
						        }
						    });
					}					

				    		return tp;
				    		
    		}
        	// Any other id gives null.
        	return null;
    	}    
    
    // Call back received when the time is set.
    private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() 
    {
        // Receives the picker's values; with an interval on, _minute is a step index. Calls that
        // arrive while the picker view is not shown are ignored.
        public void onTimeSet(TimePicker view, int _hour, int _minute) 
        {
        	if (view.isShown()) 
            { 
            	Log.d("BUTTON","selectedMinute(index)=" + _minute);
            	       	
            	activeDate.set(Calendar.HOUR, _hour);
                activeDate.set(Calendar.MINUTE, _minute);
                hour = _hour;
                minute = _minute;
            	if(_boolIntervalOn)
				{
	                // Turns the index back into minutes, e.g. index 9 with a 5-minute step gives
	                // 45.
	                minute = minute * _timeInterval;
				}
                
				Log.d("BUTTON","OnTimeSetListener h=" + hour + " m=" + minute);	                	    		
				// Formats the target field and recalculates its day.
				updateDisplay(activeDateDisplay);  	    		
            	                                               
            }
        }  
    }; 
    
    // Call back received when the date is set.
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() 
    {
        public void onDateSet(DatePicker view, int year, int month, int day) 
        {
        	Log.d("BUTTON","dateSetListener=" + year);
        	  
        	if (view.isShown())
            { 
            	activeDate.set(Calendar.YEAR, year);
            	activeDate.set(Calendar.MONTH, month);
            	activeDate.set(Calendar.DAY_OF_MONTH, day);
            	
				Log.d("BUTTON","OnDateSetListener h=" + hour + " m=" + minute);	                	
            	updateDisplay(activeDateDisplay);
            	
            	unregisterDateDisplay();
            }
        }  
    }; 
	
    private void unregisterDateDisplay() {
        activeDateDisplay = null;
        activeDate = null;
    }
    
    /**
     * Tells the three buttons apart by comparing the view with each button found by id. Save shows
     * a toast only when saveEntry reports success; Close finishes without running SaveToTimeEntry.
     */
    @Override
	public void onClick(View view) 
	{
		if (view == findViewById(R.id.btnSave)) 
		{
			
			 if (saveEntry())
				 Toast.makeText(this, "Entry saved", Toast.LENGTH_SHORT).show();

		} 
		else if (view == findViewById(R.id.btnDelete)) 
		{
			DeleteEntry();
		}
		else if (view == findViewById(R.id.btnClose)) 
		{
			Log.d("TEST","ALEX - CLOSE BUTTON TAP");
			StudentDetail.this.finish();
		}
	}
	

	/**
	 * Zero-pads to two digits for HH:mm text: 5 gives "05", and 12 stays "12".
	 */
	private static String pad(int c) 
	{
		if (c >= 10)
			return String.valueOf(c);
		else
			return "0" + String.valueOf(c);
	}    

	
	/**
	 * Opens the receipts for this row; onResume refreshes the count when the user returns.
	 */
	private void openExpenses() {
		Intent i = new Intent(this, ExpenseList.class);
		i.putExtra("student_Id", _Student_Id);
		startActivityForResult(i, RECEIPT_ACTIVITY);
	}
	
	/**
	 * Asks for confirmation. Yes deletes the row by _Student_Id and closes the screen; No only
	 * shows the cancel label.
	 */
	private void DeleteEntry() 
	{
			new AlertDialog.Builder(this)
         .setTitle(getString(R.string.delete))
         .setMessage(getString(R.string.are_you_sure))
         .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() 
         {
             public void onClick(DialogInterface dialog, int which) 
             {
            	 StudentRepo repo = new StudentRepo(StudentDetail.this);
            	 repo.delete(_Student_Id);
            	 Toast.makeText(StudentDetail.this, "Record Deleted", Toast.LENGTH_SHORT).show();
            	 StudentDetail.this.finish();
             }
         })

         .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() 
         {
             public void onClick(DialogInterface dialog, int which) 
             {
            	 Toast.makeText(StudentDetail.this, Cancel_Label, Toast.LENGTH_SHORT).show();
             }
         })
         .setIcon(android.R.drawable.ic_dialog_alert).show();
		
	}
	
    /**
     * Fills the client spinner with SpinnerObject items; their toString text is what
     * getClientIndex matches and what saveClient looks up.
     */
    private void loadClientSpinnerData() {
        StudentRepo repo = new StudentRepo(this); 
        
        // Spinner Drop down elements
        List<SpinnerObject> lables = repo.getClientLabels(true);
        

        // Creating adapter for spinner
        ArrayAdapter<SpinnerObject> dataAdapter = new ArrayAdapter<SpinnerObject>(this,
                android.R.layout.simple_spinner_item, lables);

        // Drop down layout style - list view with radio button
        dataAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        client_spinner.setAdapter(dataAdapter);
    }	
    
    /**
     * Fills the project spinner the same way; getProjectIndex and saveProject work on the items'
     * text.
     */
    private void loadProjectSpinnerData() {
        ProjectRepo repo = new ProjectRepo(this); 
        
        // Spinner Drop down elements
        List<SpinnerObject> lables = repo.getProjectList(true);
        

        // Creating adapter for spinner
        ArrayAdapter<SpinnerObject> dataAdapter = new ArrayAdapter<SpinnerObject>(this,
                android.R.layout.simple_spinner_item, lables);

        // Drop down layout style - list view with radio button
        dataAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        project_spinner.setAdapter(dataAdapter);
    }      
    
	/**
	 * Linear search for the first item whose text equals myString, ignoring case; e.g. "north
	 * site" matches "North Site". A null or unmatched name returns 0, the first item.
	 */
	private int getClientIndex(Spinner spinner, String myString) 
	{
		int index = 0;
		for (int i=0;i<spinner.getCount();i++)
		{
			if (spinner.getItemAtPosition(i).toString().equalsIgnoreCase(myString))
			{
				index = i;
				break;
			}
		}
		return index;
	}		
	
	/**
	 * Same search as getClientIndex, applied to the project spinner.
	 */
	private int getProjectIndex(Spinner spinner, String myString) 
	{
		int index = 0;
		for (int i=0;i<spinner.getCount();i++)
		{
			if (spinner.getItemAtPosition(i).toString().equalsIgnoreCase(myString))
			{
				index = i;
				break;
			}
		}
		return index;
	}		

	/**
	 * Handles two results. A signature with status "done" shows a toast near the top, and a
	 * successful PDF run ticks Sent and stores it through updateSendPaid; other request codes,
	 * including RECEIPT_ACTIVITY, pass with nothing done.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case SIGNATURE_ACTIVITY: {
	        if (resultCode == RESULT_OK) {
	            Bundle bundle = data.getExtras();
	            String status  = bundle.getString("status");
	            // equalsIgnoreCase also accepts "DONE".
	            if (status.equalsIgnoreCase("done")){
	                 Toast toast = Toast.makeText(this, "Signature capture successful!", Toast.LENGTH_SHORT);
	                 toast.setGravity(Gravity.TOP, 105, 50);
	                 toast.show();
	                 }
	            }
	        break;
		}
		
		case(PDF_ACTIVITY): 
		{
		    if(resultCode == Activity.RESULT_OK)
		    {
		    	chkSent.setChecked(true);
		    	updateSendPaid();
		    }
		    break;
		}		

		}  

	}
	// END ON ACTIVITY
    
    
    private void updateSendPaid()
    {
      	// Writes only the id and the two flags through update_sent_paid, so other edits are not
      	// stored by this call; any exception is caught and nothing further happens.
      	StudentRepo repo = new StudentRepo(StudentDetail.this);
    	Student t = new Student();
    	try
    	{
        	t.student_ID = _Student_Id;
			t.sent = (chkSent.isChecked() ? 1 : 0);
			t.paid = (chkPaid.isChecked() ? 1 : 0);
			repo.update_sent_paid(t);     	
    	}
    	catch(Exception e)
    	{
    		
    	}
    }
    
    /**
     * Keeps selectedProjectId in step with the project spinner whenever the selection changes,
     * and writes the project to the row.
     */
    private boolean saveProject() 
	{
		StudentRepo repo = new StudentRepo(this);
		ProjectRepo projectRepo = new ProjectRepo(this);		
		Student rw = new Student();
        String selectedProject = project_spinner.getSelectedItem().toString();  
	        selectedProjectId = projectRepo.getProjectId(selectedProject);
		rw.student_ID = _Student_Id;
            rw.ProjectID = selectedProjectId;
            rw.Project = selectedProject;
            // Only the project columns are written, through update_project; the method always
            // returns true.
            repo.update_project(rw);   
		return true;
	}
	    
    /**
     * Resolves the client id from the spinner text and writes it together with that client's
     * overtime, hourly and travel rates, so the row takes on the rates of the newly selected
     * client.
     */
    private boolean saveClient() 
	{
		StudentRepo repo = new StudentRepo(this);
		ClientRepo clientRepo = new ClientRepo(this);		
		Student rw = new Student();
        String selectedClient = client_spinner.getSelectedItem().toString();  
	        selectedClientId = clientRepo.getClientId(selectedClient);
		rw.student_ID = _Student_Id;
            rw.ClientID = selectedClientId;
            rw.ClientName = selectedClient;
            rw.otRate = repo.getClientOTRate(selectedClientId);
            rw.hourlyRate = repo.getClientHourlyRate(selectedClientId);
            rw.travelRate = repo.getClientTravelRate(selectedClientId);
            repo.update_client(rw);   
		return true;
	}	    
	
    /**
     * Stores the seven comments and the distance through update_comments; Back, Up and the PDF
     * button all call it before leaving.
     */
    private boolean saveComments() 
	{
		StudentRepo repo = new StudentRepo(this);		
		Student rw = new Student();
		rw.student_ID = _Student_Id;
			
		rw.D1_Comm = editTextD1Comm.getText().toString();
		rw.D2_Comm = editTextD2Comm.getText().toString();
		rw.D3_Comm = editTextD3Comm.getText().toString();
		rw.D4_Comm = editTextD4Comm.getText().toString();
		rw.D5_Comm = editTextD5Comm.getText().toString();
		rw.D6_Comm = editTextD6Comm.getText().toString();
		rw.D7_Comm = editTextD7Comm.getText().toString();
			Double myDouble = 0.0;
			try
			{
				// Empty or non-numeric text, e.g. "12,5", makes parseDouble throw, and 0.0 is
				// stored.
				myDouble = Double.parseDouble(editTextDistance.getText().toString());
			}
			catch(NumberFormatException nfe)
			{
				myDouble = 0.0;
			}

			rw.distance = myDouble;
			repo.update_comments(rw);
		return true;
	}    

	/**
	 * Builds the full row from the screen and the working fields and updates it when _Student_Id
	 * is non-zero. Texts come from the fields, but hours, overtime and weekly totals come from the
	 * dblD* and week fields kept by calcDailyHours. Returns false without writing if anything in
	 * the try block throws; otherwise returns true, including when there is no row to update.
	 */
	private boolean saveEntry() 
	{
		StudentRepo repo = new StudentRepo(this);		
		Student rw = new Student();
		ProjectRepo projectRepo = new ProjectRepo(this);			
		ClientRepo clientRepo = new ClientRepo(this);
		try
		{

			String selectedClient = client_spinner.getSelectedItem().toString();  
			rw.ClientName = selectedClient;
			String selectedProject = project_spinner.getSelectedItem().toString();  			
			rw.Project = selectedProject;
	        // Ids are resolved again from the spinner text on every save, replacing the values
	        // loadDefaultValues set.
	        this.selectedClientId = clientRepo.getClientId(selectedClient);
	        this.selectedProjectId = projectRepo.getProjectId(selectedProject);
            rw.ClientID = this.selectedClientId;
            rw.ProjectID = this.selectedProjectId; 
            Log.d("TEST", "SAVE PROJECT=" + selectedProject );
            Log.d("TEST", "SAVE PROJECT ID=" + this.selectedProjectId );    
			
			rw.weekstarting = _WeekStarting;
			rw.D1_St = editTextD1St.getText().toString();
			rw.D1_Br = editTextD1Br.getText().toString();
			rw.D1_En = editTextD1En.getText().toString();
			rw.D1_Ot = editTextD1Ot.getText().toString();
			rw.D1_Hr = this.dblD1Hr;
			
			rw.D2_St = editTextD2St.getText().toString();
			rw.D2_Br = editTextD2Br.getText().toString();
			rw.D2_En = editTextD2En.getText().toString();
			rw.D2_Ot = editTextD2Ot.getText().toString();
			rw.D2_Hr = this.dblD2Hr;

			rw.D3_St = editTextD3St.getText().toString();
			rw.D3_Br = editTextD3Br.getText().toString();
			rw.D3_En = editTextD3En.getText().toString();
			rw.D3_Ot = editTextD3Ot.getText().toString();
			rw.D3_Hr = this.dblD3Hr;
			
			rw.D4_St = editTextD4St.getText().toString();
			rw.D4_Br = editTextD4Br.getText().toString();
			rw.D4_En = editTextD4En.getText().toString();
			rw.D4_Ot = editTextD4Ot.getText().toString();
			rw.D4_Hr = this.dblD4Hr;
			
			rw.D5_St = editTextD5St.getText().toString();
			rw.D5_Br = editTextD5Br.getText().toString();
			rw.D5_En = editTextD5En.getText().toString();
			rw.D5_Ot = editTextD5Ot.getText().toString();
			rw.D5_Comm = editTextD5Comm.getText().toString();
			rw.D5_Hr = this.dblD5Hr;
			
			rw.D6_St = editTextD6St.getText().toString();
			rw.D6_Br = editTextD6Br.getText().toString();
			rw.D6_En = editTextD6En.getText().toString();
			rw.D6_Ot = editTextD6Ot.getText().toString();
			rw.D6_Hr = this.dblD6Hr;
			
			rw.D7_St = editTextD7St.getText().toString();
			rw.D7_Br = editTextD7Br.getText().toString();
			rw.D7_En = editTextD7En.getText().toString();
			rw.D7_Ot = editTextD7Ot.getText().toString();
			rw.D7_Hr = this.dblD7Hr;
			
			rw.D1_HrOt = this.dblD1Ot;
			rw.D2_HrOt = this.dblD2Ot;
			rw.D3_HrOt = this.dblD3Ot;
			rw.D4_HrOt = this.dblD4Ot;
			rw.D5_HrOt = this.dblD5Ot;
			rw.D6_HrOt = this.dblD6Ot;
			rw.D7_HrOt = this.dblD7Ot;
			
			// Normal hours per day are the day's total minus its overtime, e.g. 8.25 - 0 = 8.25
			// when automatic overtime is on.
			rw.D1_HrNormal = this.dblD1Hr-dblD1Ot;
			rw.D2_HrNormal = this.dblD2Hr-dblD2Ot;
			rw.D3_HrNormal = this.dblD3Hr-dblD3Ot;
			rw.D4_HrNormal = this.dblD4Hr-dblD4Ot;
			rw.D5_HrNormal = this.dblD5Hr-dblD5Ot;
			rw.D6_HrNormal = this.dblD6Hr-dblD6Ot;
			rw.D7_HrNormal = this.dblD7Hr-dblD7Ot;

			rw.D1_Comm = editTextD1Comm.getText().toString();
			rw.D2_Comm = editTextD2Comm.getText().toString();
			rw.D3_Comm = editTextD3Comm.getText().toString();
			rw.D4_Comm = editTextD4Comm.getText().toString();
			rw.D5_Comm = editTextD5Comm.getText().toString();
			rw.D6_Comm = editTextD6Comm.getText().toString();
			rw.D7_Comm = editTextD7Comm.getText().toString();
			
			
				Double myDouble = 0.0;
				try
				{
					myDouble = Double.parseDouble(editTextDistance.getText().toString());
				}
				catch(NumberFormatException nfe)
				{
					myDouble = 0.0;
				}
	
				rw.distance = myDouble;
			
			rw.sent = (chkSent.isChecked() ? 1 : 0);
			rw.paid = (chkPaid.isChecked() ? 1 : 0);
			
			// The hidden check box still carries the automatic-overtime state set by
			// loadDefaultValues or by its listener.
			rw.WeeklyOTCalc = (chkAutoOT.isChecked() ? 1 : 0);
			rw.WeeklyOTHours = _dblWeeklyOTLimit;
			rw.hoursOt = dblWeekOvertimeHr;
			rw.hoursNormal = dblWeekNormalHr;
			rw.hoursTotal = dblWeekTotalHr;
			// Rates are read fresh from the selected client on each save.
			double hr = repo.getClientHourlyRate(selectedClientId);
			double ot = repo.getClientOTRate(selectedClientId);
			
			rw.travelRate = repo.getClientTravelRate(selectedClientId);
			
			rw.hourlyRate = hr; 
			rw.otRate = ot; 
			
			// Linked time-entry ids are written back unchanged.
			rw.AID_1 = this.m_AID_1;
			rw.AID_2 = this.m_AID_2;
			rw.AID_3 = this.m_AID_3;
			rw.AID_4 = this.m_AID_4;
			rw.AID_5 = this.m_AID_5;
			rw.AID_6 = this.m_AID_6;
			rw.AID_7 = this.m_AID_7;
			
		}
		catch (Exception e)
		{
			String errorString = "STUDENT INSERT ERROR + " 
					+ e.getMessage().toString();
					Log.d("TEST",errorString);
			return false;
		}

		rw.student_ID = _Student_Id; 
		
		// A row id of 0 means there is nothing to update.
		if(_Student_Id != 0)
		{
			repo.update(rw);
		}
		
		return true;
	}	    
	    
	    
    /**
     * Puts the current time into hour, 0 to 23, and minute.
     */
    public void setCurrentTimeOnView() {
    	Calendar c = Calendar.getInstance();
    	hour = c.get(Calendar.HOUR_OF_DAY);
    	minute = c.get(Calendar.MINUTE);
	    Log.d("BUTTON","setCurrentTimeOnView");  
    }
    
	/**
	 * Turns one day's start, finish, break and overtime texts into decimal hours and stores the
	 * day's total, normal and overtime values. It then recomputes the week, updates the total
	 * label and saves the row through saveEntry, and returns the day's total for the caller to
	 * show. Example: 08:00 to 16:45 with a 00:30 break gives 8.75 - 0.5 = 8.25. dayNumber must be
	 * "1" to "7"; any other value changes only the weekly sums.
	 */
	public double  calcDailyHours(String dayNumber, String st, String en, String br, String ot  )
	{	    
		Log.d("TEST","calcDailyHours st=" + st );
		Log.d("TEST","calcDailyHours fin=" + en );
		String txtMsg = "";
		Date d1 = null;
		Date d2 = null;
		double brTotalMinutes = 0;
		double otTotalMinutes = 0;
		double hrs;
		double tmpTotalHours;
		
		Log.d("TEST","calcDailyHours brk=" + br );
		Log.d("TEST","calcDailyHours ot=" + ot );
		
		// A blank start or finish is only logged here; the duration is set to zero further down.
		if(st.length()==0 || en.length()==0)
		{
			Log.d("TEST","start or fin is blank");
		}
			
		String s_paidbreak = Prefs.Read(this,"paidbreak");
				
		// With paid breaks ("1") the break is ignored, so 08:30 to 17:00 with a 00:30 break counts
		// 8.5 hours instead of 8.0.
		if (s_paidbreak.equals("1"))
		{
			br = "";
			Log.d("TEST","calcDailyHours paid brk=" + br );	
		}
		
    	SimpleDateFormat myFormat = new SimpleDateFormat("HH:mm");
    	
		try 
		{
			
			// Times parse onto the formatter's base day, so only the clock time matters.
			if (st.length()>0)
				d1 = myFormat.parse(st);
			if (en.length()>0)
				d2 = myFormat.parse(en);
			
			if (br.length()>0)
			{
				// Break text in "H:MM" form becomes minutes, e.g. "01:15" gives 75.
				String[] sqlParts = br.split(":");
				String brkHours = sqlParts[0];
				String brkMinutes = sqlParts[1];
				brTotalMinutes = Integer.parseInt(brkHours) * 60 + Integer.parseInt(brkMinutes);				
			}
			
			if (ot.length()>0)
			{
				String[] sqlParts = ot.split(":");
				String otHours = sqlParts[0];
				String otMinutes = sqlParts[1];
				otTotalMinutes = Integer.parseInt(otHours) * 60 + Integer.parseInt(otMinutes);				
			}
		}
		catch (ParseException e) 
		{
			// A ParseException keeps whatever was parsed before it; the remaining values stay null
			// or 0.
			txtMsg = e.getMessage();
			Log.d("TEST","calcDailyHours exception = " + txtMsg);
		}
		
		// from here on both values are in hours
		brTotalMinutes = round(brTotalMinutes / 60.0, 3);
		// Minutes become hours rounded to 3 places, e.g. 75 gives 1.25 and 20 gives 0.333.
		otTotalMinutes = round(otTotalMinutes / 60.0, 3);		
		double diff = 0;			
		try
		{
            // A missing time counts as 0 milliseconds; the empty-text check below sets the
            // duration to 0 in that case anyway.
            long d1value = d1 != null ? d1.getTime() : 0;
            long d2value = d2 != null ? d2.getTime() : 0;
		    // A finish that is not after the start is taken as finishing the next day: 22:00 to
		    // 06:00 gives 24 - 16 = 8 hours. Equal times give exactly one day, which the day
		    // removal below turns into 0.
		    if(d2value > d1value)
		    {
		    	diff = d2value - d1value;
		    }
		    else
		    {
		    	// finish is on the next day
		    	diff = d1value - d2value;
		    	long oneday = 1000 * 60 * 60 * 24;
		    	diff = diff -  oneday;
		    	diff = diff * -1.0;
		    }
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		try
		{
			// No start or no finish means no worked time, whatever was parsed.
			if (st.equals(""))
			{
				diff=0;
			}
			else if (en.equals(""))
			{
				diff=0;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}			
		// Removes whole days from the duration; only equal start and finish reach a full day at
		// this point.
		int numberOfDays = (int)(diff/(1000*60*60*24));
		diff=diff-numberOfDays*(1000*60*60*24);
    	
        // Whole hours plus the remainder in hours: e.g. 8h45m is 31,500,000 ms, which gives 8 and
        // 0.75, so 8.75.
        int diffHours = (int) (diff / (1000*60*60));
        double minutes = (int)diff-diffHours*1000*60*60;
    	minutes = minutes/1000/60/60;
        tmpTotalHours = round(diffHours + round(minutes,3),3);
        
		// Break hours are subtracted from the span; overtime is a share of this total rather than
		// added to it.
		hrs = tmpTotalHours - brTotalMinutes;
		double hrsOt = otTotalMinutes;		
        
		// With weekly automatic overtime the day's own overtime is ignored, and the weekly split
		// below decides overtime.
		if (_boolWeeklyOTCalc)
		{
			hrsOt = 0.0;
		}
		
		if (dayNumber.equals("1"))
		{
			this.dblD1Hr = hrs;
			this.dblD1Normal = hrs-hrsOt;
			this.dblD1Ot = hrsOt;
			
			// Overtime larger than the day's hours is rejected, e.g. 2.0 overtime on a 1.5-hour
			// day: a toast warns, overtime becomes 0, all hours count as normal and the field is
			// cleared.
			if (this.dblD1Ot > this.dblD1Hr)
			{
				Toast.makeText(this.getApplicationContext(), getString(R.string.overtime_warning), Toast.LENGTH_LONG).show();
				this.dblD1Normal = hrs;
				this.dblD1Ot = 0.0;
				editTextD1Ot.setText("");
			}
		}

		if (dayNumber.equals("2"))
		{
			this.dblD2Hr = hrs;
			this.dblD2Normal = hrs-hrsOt;
			this.dblD2Ot = hrsOt;
			
			if (this.dblD2Ot > this.dblD2Hr)
			{
				Toast.makeText(this.getApplicationContext(), getString(R.string.overtime_warning), Toast.LENGTH_LONG).show();
				this.dblD2Normal = hrs;
				this.dblD2Ot = 0.0;
				editTextD2Ot.setText("");
			}
		}

		if (dayNumber.equals("3"))
		{
			this.dblD3Hr = hrs;
			this.dblD3Normal = hrs-hrsOt;
			this.dblD3Ot = hrsOt;
			
			if (this.dblD3Ot > this.dblD3Hr)
			{
				Toast.makeText(this.getApplicationContext(), getString(R.string.overtime_warning), Toast.LENGTH_LONG).show();
				this.dblD3Normal = hrs;
				this.dblD3Ot = 0.0;
				editTextD3Ot.setText("");
			}
		}

		if (dayNumber.equals("4"))
		{
			this.dblD4Hr = hrs;
			this.dblD4Normal = hrs-hrsOt;
			this.dblD4Ot = hrsOt;
			
			if (this.dblD4Ot > this.dblD4Hr)
			{
				Toast.makeText(this.getApplicationContext(), getString(R.string.overtime_warning), Toast.LENGTH_LONG).show();
				this.dblD4Normal = hrs;
				this.dblD4Ot = 0.0;
				editTextD4Ot.setText("");
			}
		}

		if (dayNumber.equals("5"))
		{
			this.dblD5Hr = hrs;
			this.dblD5Normal = hrs-hrsOt;
			this.dblD5Ot = hrsOt;
			
			if (this.dblD5Ot > this.dblD5Hr)
			{
				Toast.makeText(this.getApplicationContext(), getString(R.string.overtime_warning), Toast.LENGTH_LONG).show();
				this.dblD5Normal = hrs;
				this.dblD5Ot = 0.0;
				editTextD5Ot.setText("");
			}
		}

		if (dayNumber.equals("6"))
		{
			this.dblD6Hr = hrs;
			this.dblD6Normal = hrs-hrsOt;
			this.dblD6Ot = hrsOt;
			
			if (this.dblD6Ot > this.dblD6Hr)
			{
				Toast.makeText(this.getApplicationContext(), getString(R.string.overtime_warning), Toast.LENGTH_LONG).show();
				this.dblD6Normal = hrs;
				this.dblD6Ot = 0.0;
				editTextD6Ot.setText("");
			}
		}

		if (dayNumber.equals("7"))
		{
			this.dblD7Hr = hrs;
			this.dblD7Normal = hrs-hrsOt;
			this.dblD7Ot = hrsOt;
			
			if (this.dblD7Ot > this.dblD7Hr)
			{
				Toast.makeText(this.getApplicationContext(), getString(R.string.overtime_warning), Toast.LENGTH_LONG).show();
				this.dblD7Normal = hrs;
				this.dblD7Ot = 0.0;
				editTextD7Ot.setText("");
			}
		}
		
		try
		{
			// Week totals are summed over all seven days on each call, so every call refreshes the
			// whole week, not just dayNumber.
			dblWeekTotalHr = dblD1Hr+dblD2Hr+dblD3Hr+dblD4Hr+dblD5Hr+dblD6Hr+dblD7Hr;
			dblWeekNormalHr = dblD1Normal+dblD2Normal+dblD3Normal+dblD4Normal+dblD5Normal+dblD6Normal+dblD7Normal;
			
			if (_boolWeeklyOTCalc)
			{
				// Weekly split: normal hours above the cap become overtime, e.g. 45 normal hours
				// with a 40-hour cap give 5 overtime and 40 normal.
				if (dblWeekNormalHr > _dblWeeklyOTLimit)
				{
					dblWeekOvertimeHr = dblWeekNormalHr - _dblWeeklyOTLimit;
					dblWeekNormalHr = _dblWeeklyOTLimit;
				}
				else
				{
					dblWeekOvertimeHr = 0.0;
				}
			}
			else
			{
				// Manual mode sums each day's own overtime and normal hours.
				dblWeekTotalHr = dblD1Hr+dblD2Hr+dblD3Hr+dblD4Hr+dblD5Hr+dblD6Hr+dblD7Hr;
				dblWeekOvertimeHr = dblD1Ot+dblD2Ot+dblD3Ot+dblD4Ot+dblD5Ot+dblD6Ot+dblD7Ot;
				dblWeekNormalHr = dblD1Normal+dblD2Normal+dblD3Normal+dblD4Normal+dblD5Normal+dblD6Normal+dblD7Normal;
			}	
			
		}
		catch(Exception e)
		{
			
			Log.d("TEST","CALC " +  e.getMessage().toString());
		}

        String sWeekTotal = getString(R.string.total_hours) + " ";
		String sOvertime = " " + getString(R.string.overtime) + " ";
        String sWeekTotalNew;
        
		// Same label format as loadDefaultValues: overtime is named only when it is above 0.
		if (dblWeekOvertimeHr > 0)
			sWeekTotalNew = sWeekTotal + UtilityFunctions.GetReadableTime(dblWeekTotalHr, false, hh_label, mm_label) + " \r Includes " + UtilityFunctions.GetReadableTime(dblWeekOvertimeHr, false, hh_label, mm_label) + sOvertime ;
		else
			sWeekTotalNew = sWeekTotal + UtilityFunctions.GetReadableTime(dblWeekTotalHr, false, hh_label, mm_label);
		
		lblTotalHours.setText(sWeekTotalNew);						
		// Every recalculation stores the row; the boolean result of saveEntry is not used here.
		saveEntry();				
		
		return hrs;
    }  
	
	
	/**
	 * Rounds half up to the given number of decimal places through BigDecimal, e.g. round(0.8333,
	 * 3) gives 0.833. new BigDecimal(double) keeps the double's exact binary value, so a value
	 * printed as ending in 5 can round either way; negative places throw IllegalArgumentException.
	 */
	public static double round(double value, int places) {
	    if (places < 0) throw new IllegalArgumentException();
	    BigDecimal bd = new BigDecimal(value);
	    bd = bd.setScale(places, RoundingMode.HALF_UP);
	    return bd.doubleValue();
	}
	
    /**
     * Replaces the action bar title with the actionbar_entry layout and turns on the Up button,
     * which onOptionsItemSelected handles as android.R.id.home. It also wires the PDF and receipt
     * buttons, but all three image buttons are hidden after styling, so their listeners run only
     * if the buttons are made visible.
     */
    private void addActionBar() 
    {
        ActionBar actionBar = getActionBar();
        // Enable the Up button
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);         
        // Set a ActionBar Custom View
        LayoutInflater mInflater = LayoutInflater.from(this);
        View mCustomView = mInflater.inflate(R.layout.actionbar_entry, null);             
    	ImageButton buttonReceipt = (ImageButton) mCustomView.findViewById(R.id.btnExpenses);
       	ImageButton buttonViewPDF = (ImageButton) mCustomView.findViewById(R.id.btnViewPDF);
       	ImageButton buttonDelete = (ImageButton) mCustomView.findViewById(R.id.btnDelete);
       	TextView title = (TextView) mCustomView.findViewById(R.id.title_text);
       	title.setText(getString(R.string.entry));
        actionBar.setCustomView(mCustomView);
        actionBar.setDisplayShowCustomEnabled(true);
       	
       	buttonDelete.setBackgroundResource(R.drawable.button_border);
       	buttonViewPDF.setBackgroundResource(R.drawable.button_border);
       	buttonReceipt.setBackgroundResource(R.drawable.button_border);
       	
       	buttonReceipt.setVisibility(View.GONE);
       	buttonViewPDF.setVisibility(View.GONE);
       	buttonDelete.setVisibility(View.GONE);		

        
        // Initial badge colour; onResume runs after onCreate and sets the colour from the receipt
        // count.
        TextView txtReceiptCount = (TextView) findViewById(R.id.txtReceiptCount);
        txtReceiptCount.setBackgroundResource(R.drawable.badge_item_count_green);
		
           buttonViewPDF.setOnClickListener(new OnClickListener(){
           public void onClick(View v) 
            {
       		// Client and comments are written to the row before TimesheetPDF starts; a successful
       		// report ticks Sent in onActivityResult.
       		saveClient();
        	saveComments();        	
        	Intent i = new Intent(StudentDetail.this, TimesheetPDF.class);
			i.putExtra("student_Id", _Student_Id);
			i.putExtra("client_Id", selectedClientId);
			i.putExtra("week", txtWeekStarting.getText().toString());
			i.putExtra("reporttype","week");
			startActivityForResult(i,PDF_ACTIVITY);

           }});   	       	
            
       	buttonReceipt.setOnClickListener(new OnClickListener(){
 			public void onClick(View v) 
 			{
				openExpenses();
       	}});           	
            
       	buttonDelete.setVisibility(View.GONE);
   
    }       


	
	/**
	 * Back does not call super. It saves client and comments, and AsyncTaskRunner then writes the
	 * time entries and finishes the activity when done.
	 */
	@Override
	public void onBackPressed() 
	{
	    Log.d("TEST", "DEVICE BUTTON BACK PRESSED");
	    saveClient();
	    saveComments();    
		SaveTimeEntryTask();

	}	
	
	   @Override
	    public boolean onOptionsItemSelected(MenuItem item) 
		{
			// Up takes the same save path as Back and returns true; the other cases break out of
			// the switch and fall through to super.
			switch (item.getItemId())
			{
				case android.R.id.home:
				
					saveClient();
				    saveComments();    
					Log.d("TEST", "BACK ON TOOLBAR");
					SaveTimeEntryTask();
					return true;
					
				case R.id.btnMenuSign:
						// Same signature capture as the sign button in onCreate, with the result
						// under SIGNATURE_ACTIVITY.
						Intent i2 = new Intent(this, CaptureSignature.class);
						i2.putExtra("signed by", "you");
						i2.putExtra("clientId", selectedClientId);
						startActivityForResult(i2, SIGNATURE_ACTIVITY);					
						break;
				
				case R.id.btnMenuReceipt:
				openExpenses();
				break;
				
				case R.id.btnMenuDelete:
			// Same confirmation as DeleteEntry, except that No shows a fixed "Canceled" toast.
			new AlertDialog.Builder(this)
         .setTitle(getString(R.string.delete))
         .setMessage(getString(R.string.are_you_sure))
         .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() 
         {
             public void onClick(DialogInterface dialog, int which) 
             {
            	 StudentRepo repo = new StudentRepo(StudentDetail.this);
            	 repo.delete(_Student_Id);
            	 Toast.makeText(StudentDetail.this, "Record Deleted", Toast.LENGTH_SHORT).show();
            	 StudentDetail.this.finish();
             }
         })

         .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() 
         {
             public void onClick(DialogInterface dialog, int which) 
             {
            	 Toast.makeText(StudentDetail.this, "Canceled", Toast.LENGTH_SHORT).show();
             }
         })
         .setIcon(android.R.drawable.ic_dialog_alert).show();					
				break;

			}
			return super.onOptionsItemSelected(item);
		}	   
    
    /**
     * Parses a "yyyy-MM-d" date and returns the translated short day name from resources. If
     * parsing fails, the calendar keeps the current time, so today's day name is returned. The
     * single d in the pattern still accepts two-digit days when parsing.
     */
    public String GetLocaleDayOfWeek(String mydate)
    {
    	
        Calendar c = Calendar.getInstance();
        
        try 
        {
			c.setTime(new SimpleDateFormat("yyyy-MM-d").parse(mydate));
		} catch (ParseException e) 
		{

			e.printStackTrace();
		}

        int numOfWeekDays = c.get(Calendar.DAY_OF_WEEK);	        
        // Fallback text; DAY_OF_WEEK always holds one of the seven constants, so one of the
        // branches below replaces it.
        String dayLabel = "X";

	        if (numOfWeekDays == Calendar.SUNDAY)
	        {
	        	dayLabel = getString(R.string.sun);
	        }
	        else if (numOfWeekDays == Calendar.MONDAY)
	        {
	        	dayLabel = getString(R.string.mon);
	        }
	        else if (numOfWeekDays == Calendar.TUESDAY)
	        {
	        	dayLabel = getString(R.string.tue);
	        }
	        else if (numOfWeekDays == Calendar.WEDNESDAY)
	        {
	        	dayLabel = getString(R.string.wed);
	        }
	        else if (numOfWeekDays == Calendar.THURSDAY)
	        {
	        	dayLabel = getString(R.string.thu);
	        }
	        else if (numOfWeekDays == Calendar.FRIDAY)
	        {
	        	dayLabel = getString(R.string.fri);
	        }
	        else if (numOfWeekDays == Calendar.SATURDAY)
	        {
	        	dayLabel = getString(R.string.sat);
	        }
	        
		return dayLabel;	
	}	
	
	
    
    /**
     * Returns true without adding any items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    
	@Override
	public void onStop() 
	{
		Log.d("TEST","STOP");
		super.onStop();
	}

	/**
	 * Starts the background save; doInBackground reads only the first argument, "1", as a 250 ms
	 * delay.
	 */
	private void SaveTimeEntryTask() {
		Log.d("TEST","SaveTimeEntryTask");
		new AsyncTaskRunner().execute("1","0");
	}	

	// Copies every day with hours into its own time entry and removes entries of emptied days
	private void SaveToTimeEntry() {
	// Values shared by all days are read once: the "codeactive" value stored in encrypted, the
	// user id, name and cost, the project's charge-out rate and name, and the client name.
	// Integer.valueOf throws on an empty or non-numeric preference; doInBackground catches that,
	// and the screen still closes.
	Log.d("TEST"," SAVERECS TO TBLTIMEENTRY");
		TimeEntryRepo repoT = new TimeEntryRepo(this);
		// One TimeEntry object is reused for all seven days; each day overwrites its fields before
		// insertTimeForm.
		TimeEntry timeRec = new TimeEntry();    	 
		
		UtilityFunctions uf = new UtilityFunctions(this);

		int enc = Integer.valueOf(Prefs.Read(this, "codeactive"));
		Log.d("TEST", "ENC=" + enc );

		int mAppUserID = Integer.valueOf(Prefs.Read(this, "userid"));
		
		UserRepo userRepo = new UserRepo(this);
		String sFullname = userRepo.findFullNameUsingUserID(mAppUserID);       
		double dblCostPerHour = userRepo.getUserCostPerHour(mAppUserID);
		ProjectRepo prjRepo = new ProjectRepo(this);
		double dblChargeOutRate = prjRepo.getChargeOutApplied(selectedProjectId);
		String sProject = prjRepo.getProject(selectedProjectId);   
		
		ClientRepo clientRepo = new ClientRepo(this);
		String sClient = clientRepo.getClientName(selectedClientId);
	
	String paidBreak = Prefs.Read(this, "paidbreak") ;

	TimeEntryRepo timeRepo = new TimeEntryRepo(this);

        // Only days with hours above 0 are written; day 1's entry date is _WeekStarting itself.
        if (dblD1Hr > 0)
        {	
        	// Each write gets a new TimeEntryID from getNextAutoID, while AutoID carries the day's
        	// existing link, which is 0 if there is none.
        	timeRec.TimeEntryID = timeRepo.getNextAutoID();	
        	timeRec.AutoID = m_AID_1;
			timeRec.ClientID = selectedClientId;
			timeRec.ProjectID = selectedProjectId;
			timeRec.EntryDate = _WeekStarting; 			
				timeRec.StartTime = editTextD1St.getText().toString();
				timeRec.BreakTime = editTextD1Br.getText().toString();
				timeRec.FinishTime = editTextD1En.getText().toString();
				timeRec.OverTime = editTextD1Ot.getText().toString();  
				timeRec.Task = "";   
				timeRec.Comments = editTextD1Comm.getText().toString();	
				timeRec.HoursOverTime = dblD1Ot;
				timeRec.HoursNormal = dblD1Hr-dblD1Ot;
				timeRec.HoursTotal = dblD1Hr;				

            timeRec.UserID = mAppUserID;
			// Company id and the two overtime tier rates are read again from preferences for every
			// day.
			timeRec.CompanyID = Integer.valueOf(Prefs.Read(this, "companyid"));
			timeRec.encrypted = enc;
			timeRec.ot1Rate = Double.valueOf(Prefs.Read(this, "otratet1"));
			timeRec.ot2Rate = Double.valueOf(Prefs.Read(this, "otratet2"));
			
			timeRec.PaidBreak = Integer.valueOf(paidBreak);
			timeRec.UserIDCreator = mAppUserID; 
            timeRec.Measurement = 0.0;
            timeRec.CostApplied = dblCostPerHour;
            timeRec.ChargeOutApplied = dblChargeOutRate;   
            timeRec.Fullname = sFullname;
            timeRec.Project = sProject;   
            timeRec.Client = sClient;              
            
            // insertTimeForm receives the current link, and its return value becomes the new link.
            // That link is also stored in column AID_1 of this row in TimeEntryTemp, so the next
            // load sees it.
            m_AID_1 = repoT.insertTimeForm(timeRec,m_AID_1);
            repoT.exec_sql("UPDATE TimeEntryTemp SET AID_1 = " + m_AID_1 + " WHERE id = " + _Student_Id);
        }
    	else  
		{  	
    		// A day with no hours that still has a link has its entry deleted and the column reset
    		// to 0; days never linked are skipped.
    		if(m_AID_1 != 0)
    		{
    			repoT.delete(m_AID_1);
                repoT.exec_sql("UPDATE TimeEntryTemp SET AID_1 = " + 0 + " WHERE id = " + _Student_Id);
    		}
		}
        
        //-----------------
        if (dblD2Hr > 0)
		{
				
        	    timeRec.TimeEntryID = timeRepo.getNextAutoID();	
				timeRec.AutoID = m_AID_2;
				timeRec.ClientID = selectedClientId;
				timeRec.ProjectID = selectedProjectId;
				// Day n's date is the week start plus n - 1 days, computed by
				// UtilityFunctions.incrementDate.
				timeRec.EntryDate = uf.incrementDate(_WeekStarting, 1);   
				timeRec.StartTime = editTextD2St.getText().toString();
				timeRec.BreakTime = editTextD2Br.getText().toString();
				timeRec.FinishTime = editTextD2En.getText().toString();
				timeRec.OverTime = editTextD2Ot.getText().toString(); 
				timeRec.Comments = editTextD2Comm.getText().toString();	
				timeRec.Task = "";     
				timeRec.HoursOverTime = dblD2Ot;
				timeRec.HoursNormal = dblD2Hr-dblD2Ot;
				timeRec.HoursTotal = dblD2Hr;				
	
				
	            timeRec.UserID = mAppUserID;
				timeRec.CompanyID = Integer.valueOf(Prefs.Read(this, "companyid"));
				timeRec.encrypted = enc;
				timeRec.ot1Rate = Double.valueOf(Prefs.Read(this, "otratet1"));
				timeRec.ot2Rate = Double.valueOf(Prefs.Read(this, "otratet2"));
				
				timeRec.PaidBreak = Integer.valueOf(paidBreak);
				timeRec.UserIDCreator = mAppUserID;
	            timeRec.Measurement = 0.0;
	            timeRec.CostApplied = dblCostPerHour;
	            timeRec.ChargeOutApplied = dblChargeOutRate;            
	            timeRec.Fullname = sFullname;
	            timeRec.Project = sProject;   
	            timeRec.Client = sClient;    	            
	            
	            // Same link update as day 1, here for column AID_2.
	            m_AID_2 = repoT.insertTimeForm(timeRec,m_AID_2);
	            repoT.exec_sql("UPDATE TimeEntryTemp SET AID_2 = " + m_AID_2 + " WHERE id = " + _Student_Id);
		}
		else
		{  		
			if(m_AID_2 != 0)
    		{
    			repoT.delete(m_AID_2);
                repoT.exec_sql("UPDATE TimeEntryTemp SET AID_2 = " + 0 + " WHERE id = " + _Student_Id);
    		}
		}
        

        if (dblD3Hr > 0)
		{

        	
        	    timeRec.TimeEntryID = timeRepo.getNextAutoID();	
				timeRec.AutoID = m_AID_3;
				timeRec.ClientID = selectedClientId;
				timeRec.ProjectID = selectedProjectId;				
				timeRec.EntryDate = uf.incrementDate(_WeekStarting, 2);   
				timeRec.StartTime = editTextD3St.getText().toString();
				timeRec.BreakTime = editTextD3Br.getText().toString();
				timeRec.FinishTime = editTextD3En.getText().toString();
				timeRec.OverTime = editTextD3Ot.getText().toString();   
				timeRec.Comments = editTextD3Comm.getText().toString();	
				timeRec.Task = ""; 
				timeRec.HoursOverTime = dblD3Ot;
				timeRec.HoursNormal = dblD3Hr-dblD3Ot;
				timeRec.HoursTotal = dblD3Hr;				

	
	            timeRec.UserID = mAppUserID;
				timeRec.CompanyID = Integer.valueOf(Prefs.Read(this, "companyid"));
				timeRec.encrypted = enc;
				timeRec.ot1Rate = Double.valueOf(Prefs.Read(this, "otratet1"));
				timeRec.ot2Rate = Double.valueOf(Prefs.Read(this, "otratet2"));
				
				timeRec.PaidBreak = Integer.valueOf(paidBreak);
				timeRec.UserIDCreator = mAppUserID;
	            timeRec.Measurement = 0.0;
	            timeRec.CostApplied = dblCostPerHour;
	            timeRec.ChargeOutApplied = dblChargeOutRate; 	            
	            timeRec.Fullname = sFullname;
	            timeRec.Project = sProject;   
	            timeRec.Client = sClient;      	            
	            
	            m_AID_3 = repoT.insertTimeForm(timeRec,m_AID_3);
	            repoT.exec_sql("UPDATE TimeEntryTemp SET AID_3 = " + m_AID_3 + " WHERE id = " + _Student_Id);
		} 	
		else
		{  		
			if(m_AID_3 != 0)
    		{
    			repoT.delete(m_AID_3);
                repoT.exec_sql("UPDATE TimeEntryTemp SET AID_3 = " + 0 + " WHERE id = " + _Student_Id);
    		}
		}    

        if (dblD4Hr > 0) 	
		{
        	    timeRec.TimeEntryID = timeRepo.getNextAutoID();	
				timeRec.AutoID = m_AID_4;
				timeRec.ClientID = selectedClientId;
				timeRec.ProjectID = selectedProjectId;				
				timeRec.EntryDate = uf.incrementDate(_WeekStarting, 3);   
				timeRec.StartTime = editTextD4St.getText().toString();
				timeRec.BreakTime = editTextD4Br.getText().toString();
				timeRec.FinishTime = editTextD4En.getText().toString();
				timeRec.OverTime = editTextD4Ot.getText().toString();       
				timeRec.Comments = editTextD4Comm.getText().toString();	
				timeRec.Task = "";  
				timeRec.HoursOverTime = dblD4Ot;
				timeRec.HoursNormal = dblD4Hr-dblD4Ot;
				timeRec.HoursTotal = dblD4Hr;				
		
	            timeRec.UserID = mAppUserID;
				timeRec.CompanyID = Integer.valueOf(Prefs.Read(this, "companyid"));
				timeRec.encrypted = enc;
				timeRec.ot1Rate = Double.valueOf(Prefs.Read(this, "otratet1"));
				timeRec.ot2Rate = Double.valueOf(Prefs.Read(this, "otratet2"));
				
				timeRec.PaidBreak = Integer.valueOf(paidBreak);
				timeRec.UserIDCreator = mAppUserID;
	            timeRec.Measurement = 0.0;
	            timeRec.CostApplied = dblCostPerHour;
	            timeRec.ChargeOutApplied = dblChargeOutRate; 	            
	            timeRec.Fullname = sFullname;
	            timeRec.Project = sProject;   
	            timeRec.Client = sClient;      	            
	            
	            m_AID_4 = repoT.insertTimeForm(timeRec,m_AID_4);
	            repoT.exec_sql("UPDATE TimeEntryTemp SET AID_4 = " + m_AID_4 + " WHERE id = " + _Student_Id);
		}		
		else
		{  		
			if(m_AID_4 != 0)
    		{
    			repoT.delete(m_AID_4);
                repoT.exec_sql("UPDATE TimeEntryTemp SET AID_4 = " + 0 + " WHERE id = " + _Student_Id);
    		}
		}  

        if (dblD5Hr > 0)
		{
        	    timeRec.TimeEntryID = timeRepo.getNextAutoID();	
				timeRec.AutoID = m_AID_5;
				timeRec.ClientID = selectedClientId;
				timeRec.ProjectID = selectedProjectId;				
				timeRec.EntryDate = uf.incrementDate(_WeekStarting, 4);   
				timeRec.StartTime = editTextD5St.getText().toString();
				timeRec.BreakTime = editTextD5Br.getText().toString();
				timeRec.FinishTime = editTextD5En.getText().toString();
				timeRec.OverTime = editTextD5Ot.getText().toString();
				timeRec.Comments = editTextD5Comm.getText().toString();	
				timeRec.Task = "";   
				timeRec.HoursOverTime = dblD5Ot;
				timeRec.HoursNormal = dblD5Hr-dblD5Ot;
				timeRec.HoursTotal = dblD5Hr;				
		
	            timeRec.UserID = mAppUserID;
				timeRec.CompanyID = Integer.valueOf(Prefs.Read(this, "companyid"));
				timeRec.encrypted = enc;
				timeRec.ot1Rate = Double.valueOf(Prefs.Read(this, "otratet1"));
				timeRec.ot2Rate = Double.valueOf(Prefs.Read(this, "otratet2"));
				
				timeRec.PaidBreak = Integer.valueOf(paidBreak);
				timeRec.UserIDCreator = mAppUserID;
	            timeRec.Measurement = 0.0;
	            timeRec.CostApplied = dblCostPerHour;
	            timeRec.ChargeOutApplied = dblChargeOutRate; 	            
	            timeRec.Fullname = sFullname;
	            timeRec.Project = sProject;   
	            timeRec.Client = sClient;      	            
	            
	            m_AID_5 = repoT.insertTimeForm(timeRec,m_AID_5);
	            repoT.exec_sql("UPDATE TimeEntryTemp SET AID_5 = " + m_AID_5 + " WHERE id = " + _Student_Id);
		} 	
		else
		{  		
			if(m_AID_5 != 0)
    		{
    			repoT.delete(m_AID_5);
                repoT.exec_sql("UPDATE TimeEntryTemp SET AID_5 = " + 0 + " WHERE id = " + _Student_Id);
    		}
		} 

        if (dblD6Hr > 0)
		{
        	    timeRec.TimeEntryID = timeRepo.getNextAutoID();	
				timeRec.AutoID = m_AID_6;
				timeRec.ClientID = selectedClientId;
				timeRec.ProjectID = selectedProjectId;				
				timeRec.EntryDate = uf.incrementDate(_WeekStarting, 5);   
				timeRec.StartTime = editTextD6St.getText().toString();
				timeRec.BreakTime = editTextD6Br.getText().toString();
				timeRec.FinishTime = editTextD6En.getText().toString();
				timeRec.OverTime = editTextD6Ot.getText().toString();  
				timeRec.Comments = editTextD6Comm.getText().toString();	
				timeRec.HoursOverTime = dblD6Ot;
				timeRec.HoursNormal = dblD6Hr-dblD6Ot;
				timeRec.HoursTotal = dblD6Hr;				

		
	            timeRec.UserID = mAppUserID;
				timeRec.CompanyID = Integer.valueOf(Prefs.Read(this, "companyid"));
				timeRec.encrypted = enc;
				timeRec.ot1Rate = Double.valueOf(Prefs.Read(this, "otratet1"));
				timeRec.ot2Rate = Double.valueOf(Prefs.Read(this, "otratet2"));
				
				timeRec.PaidBreak = Integer.valueOf(paidBreak);
				timeRec.UserIDCreator = mAppUserID;
	            timeRec.Measurement = 0.0;
	            timeRec.CostApplied = dblCostPerHour;
	            timeRec.ChargeOutApplied = dblChargeOutRate;       	            
	            timeRec.Fullname = sFullname;
	            timeRec.Project = sProject;   
	            timeRec.Client = sClient;    
	            
	            
	            m_AID_6 = repoT.insertTimeForm(timeRec,m_AID_6);
	            repoT.exec_sql("UPDATE TimeEntryTemp SET AID_6 = " + m_AID_6 + " WHERE id = " + _Student_Id);
		}
		else
		{  		
			if(m_AID_6 != 0)
    		{
    			repoT.delete(m_AID_6);
                repoT.exec_sql("UPDATE TimeEntryTemp SET AID_6 = " + 0 + " WHERE id = " + _Student_Id);
    		}
		}  

        if (dblD7Hr > 0)
		{
        	    timeRec.TimeEntryID = timeRepo.getNextAutoID();	
				timeRec.AutoID = m_AID_7; 
				timeRec.ClientID = selectedClientId;
				timeRec.ProjectID = selectedProjectId;				
				timeRec.EntryDate = uf.incrementDate(_WeekStarting, 6);   
				timeRec.StartTime = editTextD7St.getText().toString();
				timeRec.BreakTime = editTextD7Br.getText().toString();
				timeRec.FinishTime = editTextD7En.getText().toString();
				timeRec.OverTime = editTextD7Ot.getText().toString();        
				timeRec.Comments = editTextD7Comm.getText().toString();	
				timeRec.Task = ""; 
				timeRec.HoursOverTime = dblD7Ot;
				timeRec.HoursNormal = dblD7Hr-dblD7Ot;
				timeRec.HoursTotal = dblD7Hr;				

		
	            timeRec.UserID = mAppUserID;
				timeRec.CompanyID = Integer.valueOf(Prefs.Read(this, "companyid"));
				timeRec.encrypted = enc;
				timeRec.ot1Rate = Double.valueOf(Prefs.Read(this, "otratet1"));
				timeRec.ot2Rate = Double.valueOf(Prefs.Read(this, "otratet2"));
				
				timeRec.PaidBreak = Integer.valueOf(paidBreak);
				timeRec.UserIDCreator = mAppUserID;
	            timeRec.Measurement = 0.0;
	            timeRec.CostApplied = dblCostPerHour;
	            timeRec.ChargeOutApplied = dblChargeOutRate; 	            
	            timeRec.Fullname = sFullname;
	            timeRec.Project = sProject;   
	            timeRec.Client = sClient;      	            
	            
	            m_AID_7 = repoT.insertTimeForm(timeRec,m_AID_7);
	            repoT.exec_sql("UPDATE TimeEntryTemp SET AID_7 = " + m_AID_7 + " WHERE id = " + _Student_Id);
		}
		else
		{  		
			if(m_AID_7 != 0)
    		{
    			repoT.delete(m_AID_7);
                repoT.exec_sql("UPDATE TimeEntryTemp SET AID_7 = " + 0 + " WHERE id = " + _Student_Id);
    		}
		}

	}
    
    /**
     * Runs SaveToTimeEntry off the UI thread behind a progress dialog, then closes the activity.
     * resp stays null on success and holds the exception message on failure; onPostExecute ignores
     * it and finishes either way.
     */
    private class AsyncTaskRunner extends AsyncTask<String, String, String> {

        private String resp;
        ProgressDialog progressDialog;

        @Override
        protected String doInBackground(String... params) 
        {
            // onProgressUpdate is empty, so this call has no visible effect.
            publishProgress("Saving..."); // Calls onProgressUpdate()
            try {
                // params[0] is "1" from SaveTimeEntryTask, giving a 250 ms pause before saving.
                int time = Integer.parseInt(params[0])*250;
                Thread.sleep(time);
				SaveToTimeEntry();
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
            // Dismisses the dialog opened in onPreExecute, then closes the screen whether or not
            // the save threw.
            progressDialog.dismiss();

			StudentDetail.this.finish();
			Log.d("TEST","send back result");
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground starts.
            progressDialog = ProgressDialog.show(StudentDetail.this,
                    "",
                    "Saving");
        }

        @Override
        protected void onProgressUpdate(String... text) {

        }

    }	
    
} // E N D  O F  C L A S S
