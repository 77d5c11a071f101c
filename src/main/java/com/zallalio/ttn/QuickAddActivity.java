/*
 * Records one work entry against a placeholder row in tblTimeEntry. On opening, a row is inserted
 * with today's date, the first client and project, and the logged-in user, and its id is kept in
 * m_autoid. Tapping the start, finish, break or overtime field loads the current or default time
 * into the shared hour and minute fields and opens a time picker. The picked value is written back
 * to the field and the day's hours are recalculated, and each recalculation also stores the times
 * and totals on the row. The save button writes the remaining details to the same row, while back
 * or home deletes the row instead.
 */
package com.zallalio.ttn;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.zallalio.ttn.Network.UserDownload;
import com.zallalio.ttn.Settings.Prefs;
import com.zallalio.ttn.Structs.ProjectRepo;
import com.zallalio.ttn.Structs.TimeEntry;
import com.zallalio.ttn.Structs.TimeEntryRepo;
import com.zallalio.ttn.Structs.UserRepo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Implements UserDownload.UserDownloadResponse so that a user download started by loadUserData can
 * refill the employee name suggestions through postUserDownloadResult.
 */
public class QuickAddActivity  extends Activity  implements UserDownload.UserDownloadResponse {
    
    private Context mContext;
    String m_overtime;
    /**
     * The calendar and the text field that the open picker reports into. showDateDialog or
     * showDurationDialog sets them, and the picker listeners and Clear buttons read them.
     */
    private Calendar activeDate; 
    private EditText activeDateDisplay;
    private String m_ShowSpare1;
    /**
     * Hour and minute are shared by getDefaultTime, createdDialog, the picker listeners and
     * updateDisplay. While interval stepping is on, minute holds a step index between
     * createdDialog and onTimeSet, and real minutes otherwise; at 15-minute steps, 45 becomes
     * index 3 and then 45 again.
     */
    private int hour, minute;
    private String hh_label;
    private String mm_label;
    private Boolean _boolIntervalOn;
    /**
     * Minute step from the timeinterval preference. A value of 1 turns stepping off, and 5, 10 and
     * 15 are the only steps the minute picker code lays out.
     */
    private int _timeInterval;
    /**
     * Id returned when insertNewEntry stored the placeholder row. Every later UPDATE, the hour
     * store in calcDailyHours and the delete on leaving use it, so it must be set before any of
     * them run.
     */
    private String m_autoid;
    private final String TAG = "QUICK";
    private String m_server;
    /**
     * Pattern for the date field. onCreate sets an upper-case MM form, and btnPickDate overwrites
     * it with the lower-case form that myDateSetListener compares against to choose the display
     * order.
     */
    private String m_DisplayDateFormat;
    private String m_DatabaseDateFormat;

	Spinner client_spinner;
	Spinner project_spinner;
	TextView textDay;
	CheckBox chkPaidBreak;
	CheckBox chkLAFH;
	EditText editTextSt; 
	EditText editTextEn;
	EditText editTextOT;
	EditText editTextBr;
	EditText editTextHr;
    EditText editTextComm;
	EditText editTextTask;
	EditText editTextDate;
	EditText editTextMeasure;
	TextView textProjectLabel;
	TextView textClientLabel;
	boolean m_bIs24Hour;
	AutoCompleteTextView txtUserNameAuto;
	RadioGroup leaveRadioGroup;
	private boolean m_adminuser;
	boolean m_blTeamLeader;
	
	/**
	 * Ids for createdDialog. DATE_DIALOG_ID builds the start and finish time picker in the user's
	 * 12- or 24-hour setting, and TIME_DIALOG_ID builds a 24-hour picker for the break and
	 * overtime durations.
	 */
	static final int DATE_DIALOG_ID = 0;
	static final int TIME_DIALOG_ID = 1; 
	/**
	 * Rebuilt from getDefaultTime before each picker opens and then passed to the dialog as
	 * activeDate.
	 */
	private Calendar startDate;
	
	/**
	 * Picker title; each field's click listener sets it just before the dialog is created.
	 */
	String Time_Label = "";    
	String Clear_Label = ""; 
	String Cancel_Label = ""; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		// The stored language is applied only when one exists, and before the layout is inflated
		// and the h and m labels are read.
		String langcode = Prefs.Read(this,"language");
		if(langcode.length() > 0) {
			UtilityFunctions.setLang(this);  
		}
	    hh_label = getString(R.string.h);
	    mm_label = getString(R.string.m);
        m_ShowSpare1 = Prefs.Read(this,"showspare1");  

		setContentView(R.layout.activity_quickadd);
		leaveRadioGroup = (RadioGroup) findViewById(R.id.radioGroupLeave);

        txtUserNameAuto = (AutoCompleteTextView) findViewById(R.id.txtUserNameAuto);
		client_spinner = (Spinner) findViewById(R.id.client_spinner);
		project_spinner = (Spinner) findViewById(R.id.project_spinner);

		// Both spinners must be filled here because insertNewEntry, at the end of onCreate, reads
		// their selected items for the placeholder row.
		loadClientSpinnerData();
		loadProjectSpinnerData();
        loadUserData();

		// Only the exact value "12" selects 12-hour display; any other value, including an empty
		// preference, gives 24-hour.
		String pdfTimeFormat = Prefs.Read(this,"pdftimeformat");
	    if (pdfTimeFormat.equals("12")) {
		    m_bIs24Hour = false; 
	    } else {
	    	m_bIs24Hour = true; 
	    } 

	    // A step of 1 makes every minute selectable, so stepping is off; any other value turns it
	    // on.
	    _timeInterval = Integer.parseInt(Prefs.Read(this,"timeinterval"));
	    if (_timeInterval==1) { 
	    	_boolIntervalOn = false; 
	    } else {
	    	_boolIntervalOn = true; 
	    } 
	    
	    // On devices reporting release 7.0, stepping is forced off and minutes are picked one by
	    // one, whatever the preference says.
	    if (Build.VERSION.RELEASE.equals("7.0")) {
	    	_boolIntervalOn = false;
	    	_timeInterval = 1;
	    	Log.d(TAG,"FIX-TURN OFF INTERVAL FOR OS7.0"); 
		}
	     
		Clear_Label = getString(R.string.clear);
		Cancel_Label = getString(R.string.cancel);
        
        addActionBar();  

		textDay = (TextView) findViewById(R.id.textDay1);
		textProjectLabel = (TextView)findViewById(R.id.textProjectLabel);
		textClientLabel = (TextView)findViewById(R.id.textClientLabel);

	    // The captions above the client and project spinners come from preferences, not from
	    // string resources.
	    String client_label = Prefs.Read(this, "clientlabel");
	    String project_label = Prefs.Read(this, "projectlabel");
	    
		textProjectLabel.setText(project_label);
		textClientLabel.setText(client_label);
        
        chkPaidBreak = (CheckBox) findViewById(R.id.chkPaidBreak); 
		editTextDate = (EditText) findViewById(R.id.editTextDate);
        editTextSt = (EditText) findViewById(R.id.editTextSt);
        editTextBr = (EditText) findViewById(R.id.editTextBr);
        editTextEn = (EditText) findViewById(R.id.editTextEn); 
        editTextOT = (EditText) findViewById(R.id.editTextOt);
        editTextHr = (EditText) findViewById(R.id.editTextHr);
        editTextComm = (EditText) findViewById(R.id.editTextComments);
        editTextTask = (EditText) findViewById(R.id.editTextTask);
        editTextMeasure = (EditText) findViewById(R.id.editTextMeasure);
        chkLAFH = (CheckBox) findViewById(R.id.chkLAFH);
        
        txtUserNameAuto.setGravity(Gravity.START);
		editTextDate.setGravity(Gravity.START);
		editTextSt.setGravity(Gravity.CENTER);
		editTextBr.setGravity(Gravity.CENTER);
		editTextEn.setGravity(Gravity.CENTER);
		editTextOT.setGravity(Gravity.CENTER);
		editTextHr.setGravity(Gravity.CENTER);
        editTextMeasure.setGravity(Gravity.CENTER);
        
        client_spinner.setBackgroundResource(R.drawable.edittext_focus_square);
        project_spinner.setBackgroundResource(R.drawable.edittext_focus_square);
        editTextDate.setBackgroundResource(R.drawable.edittext_focus_square); 
        editTextSt.setBackgroundResource(R.drawable.edittext_bg);
        editTextEn.setBackgroundResource(R.drawable.edittext_bg);
        editTextBr.setBackgroundResource(R.drawable.edittext_bg);
        editTextOT.setBackgroundResource(R.drawable.edittext_bg);
        editTextHr.setBackgroundResource(R.drawable.hours_bg); 
        editTextComm.setBackgroundResource(R.drawable.edittext_focus_square);
        editTextTask.setBackgroundResource(R.drawable.edittext_focus_square);
        editTextMeasure.setBackgroundResource(R.drawable.edittext_focus_square);
        
        addListeners();
        
        UtilityFunctions uf = new UtilityFunctions(this);
        
    	// The row stores dates as yyyy-MM-dd, and the field shows the same date month-first when
    	// the server preference is "green" and day-first otherwise.
    	m_DatabaseDateFormat = "yyyy-MM-dd";
    	
        final Calendar c = Calendar.getInstance();
        Date date = c.getTime();
        String strDate  = new SimpleDateFormat(m_DatabaseDateFormat).format(date);          
      	m_server = Prefs.Read(this, "server");
	    if (m_server.equals("green")) {
	    	m_DisplayDateFormat = "MM-dd-yyyy";	    		    
	    } else {
	    	m_DisplayDateFormat = "dd-MM-yyyy";	    	
	    }
	    // The date is first formatted for the database and then converted, so both strings
	    // describe the same day.
	    String displayDate = UtilityFunctions.formatDateFromString(m_DatabaseDateFormat,m_DisplayDateFormat,strDate);
	    
        editTextDate.setText(displayDate);

        Log.d(TAG,"database Date = "+strDate);
        Log.d(TAG,"display Date  = "+displayDate);
  		
        // The paidbreak preference only sets the checkbox's starting state. When paidbreakoption
        // is "0", the box and its row are hidden, so calcDailyHours keeps using that starting
        // state.
        String paidbreak = Prefs.Read(this, "paidbreak");
		String paidbreakoption = Prefs.Read(this, "paidbreakoption");
		
		if (paidbreak.equals("1")) {
		    chkPaidBreak.setChecked(true);
		} else {
			chkPaidBreak.setChecked(false);
		}
		
		if (paidbreakoption.equals("0")) {
			chkPaidBreak.setVisibility(View.GONE);
			TableRow paidBrkRow = (TableRow)findViewById(R.id.tableRowPaidBrk);  
			paidBrkRow.setVisibility(View.GONE);
		}
		
		String clientfilter = Prefs.Read(this, "clientfilter");
		m_adminuser = Prefs.ReadBoolean(this,"adminuser",false);
		m_blTeamLeader = uf.isTeamLeader();
    	
		// The employee picker is shown only to team leaders or admins, and only when clientfilter
		// is "0". Everyone else saves under the name that insertNewEntry places in the hidden
		// field.
		if(m_blTeamLeader || m_adminuser) {
			if (clientfilter.equals("0")) {
		        txtUserNameAuto.setVisibility(View.VISIBLE);
				txtUserNameAuto.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			} else {
				txtUserNameAuto.setVisibility(View.GONE);
			}
		} else {
			txtUserNameAuto.setVisibility(View.GONE);
		}

		// The measurement field's hint is the user's own measurement label from preferences.
		String measurelabel = Prefs.Read(this, "measurementlabel");
		editTextMeasure.setHint(measurelabel);
        
        // Runs last, so the spinners, fields and preferences are ready. From here on, m_autoid
        // names the row that all listeners update.
        insertNewEntry();
        
        // Keeps the keyboard hidden on opening, since most fields are filled through pickers.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);		
	}
	
	/**
	 * Wires the taps that feed the pickers and the hour recalculation. Both spinner listeners are
	 * empty, so client and project are read only by insertNewEntry and saveEntry.
	 */
	private void addListeners() {

		startDate = Calendar.getInstance();
		
		client_spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			}
			public void onNothingSelected(AdapterView<?> arg0) {
			}      
		});
		
		project_spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			}
			public void onNothingSelected(AdapterView<?> arg0) {
			} 
		});
		
		
		editTextDate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
	            Log.d(TAG,"DATE PRESSED");
	            btnPickDate("EntryDate");  
			}
		});

		// getDefaultTime loads the field's value, or the stored default, into hour and minute, and
		// the picker created next opens on those values. Field code 1 means start, 2 finish, 3
		// break and 4 overtime.
		editTextSt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
	            Time_Label = getString(R.string.start); 
	        	Date defaultTime = getDefaultTime(1,editTextSt);
	        	startDate = Calendar.getInstance();
	        	startDate.setTime(defaultTime);
				showDateDialog(editTextSt,startDate);
			}
		});

		editTextEn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
	            Time_Label = getString(R.string.finish);
	        	Date defaultTime = getDefaultTime(2,editTextEn);
	        	startDate = Calendar.getInstance();
	        	startDate.setTime(defaultTime);
				showDateDialog(editTextEn,startDate); 
			}
		});

		// Break and overtime are durations, so they go through showDurationDialog and its
		// always-24-hour picker.
		editTextBr.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
	            Time_Label = getString(R.string.breaks);              
	        	Date defaultTime = getDefaultTime(3,editTextBr);
	        	startDate = Calendar.getInstance();
	        	startDate.setTime(defaultTime);
				showDurationDialog(editTextBr,startDate); 
			}
		});

		editTextOT.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
	            Time_Label = getString(R.string.overtime);              
	        	Date defaultTime = getDefaultTime(4,editTextOT);
	        	startDate = Calendar.getInstance();
	        	startDate.setTime(defaultTime);
				showDurationDialog(editTextOT,startDate); 
			}
		});
		
		// Tapping the hours field toggles the times. With no start time, it fills start, finish
		// and break from preferences and clears overtime; otherwise it clears all four.
		editTextHr.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				String starttime = "", finishtime = "", breaktime = "", overtime = "" , hours = "";
				if (editTextSt.getText().toString().equals("")) {
					starttime = Prefs.Read(mContext, "starttime");
					finishtime = Prefs.Read(mContext, "finishtime");
					breaktime = Prefs.Read(mContext, "breaktime");
					if (m_bIs24Hour) {
						editTextSt.setText(starttime);
						editTextEn.setText(finishtime);
					} else {
						String start12 = UtilityFunctions.GetTimeWithAMPMFromTime(starttime);
						String finish12 = UtilityFunctions.GetTimeWithAMPMFromTime(finishtime);
						editTextSt.setText(start12);
						editTextEn.setText(finish12);
					}
					editTextBr.setText(breaktime);
					editTextOT.setText("");
				} else {
					editTextSt.setText("");
					editTextEn.setText("");
					editTextBr.setText("");
					editTextOT.setText("");
				}
			
				// In the clearing branch the local strings stay empty, so the total is 0 hours, or
				// minus an unpaid break. In the filling branch the raw 24-hour preference values
				// are passed even in 12-hour mode.
				double hoursTotal = calcDailyHours("1",starttime,finishtime,breaktime,overtime);
				hours = UtilityFunctions.GetReadableTime(hoursTotal, true, hh_label, mm_label);
				editTextHr.setText(hours); 
				
			}
		});		

		// Toggling paid break recalculates, because calcDailyHours ignores the break while the box
		// is checked. 12-hour text is converted first because calcDailyHours parses HH:mm.
		chkPaidBreak.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				String st = editTextSt.getText().toString();
				String en = editTextEn.getText().toString();
				if (!m_bIs24Hour) {
					st = UtilityFunctions.GetTimeAS24Hour(st);
					en = UtilityFunctions.GetTimeAS24Hour(en);
				}
				String br = editTextBr.getText().toString();
				String ot = editTextOT.getText().toString();				
				double hoursTotal = calcDailyHours("1",st,en,br,ot);
				String hours = UtilityFunctions.GetReadableTime(hoursTotal, true, hh_label, mm_label);
				editTextHr.setText(hours); 
			}
		});	
		
		// The per-diem checkbox shows the user's label; its click does nothing, and saveEntry
		// reads its state as the lafh flag.
		String perdiem_label = Prefs.Read(this,"perdiemlabel");  
		chkLAFH.setText(perdiem_label);
		
		chkLAFH.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
			}
		});
		

	}
    //******************************
	private void loadUserData() {
	    // Autocomplete Get User
		UserRepo userrepo = new UserRepo(this);		
		// Names come from the local user table, and null means none are stored yet.
		String[] userlist = userrepo.readUserNameList();
		if (userlist==null) {		  
			Log.d(TAG,"DOWNLOAD USER DATA");
			String last_date_update = "2000-01-01"; 
			// The download runs asynchronously with this fixed start value. This activity is its
			// delegate, so postUserDownloadResult receives the outcome and can replace the empty
			// list set below.
			UserDownload asyncTask =new UserDownload(this);
            asyncTask.delegate = this;
            asyncTask.execute(last_date_update);              
			userlist = userrepo.readUserNameList();
			if (userlist == null) {
				userlist = new String[0]; // the names come with the download (postUserDownloadResult)
			}
		}

        ArrayAdapter<String> userNameAdapter = new ArrayAdapter<String>(this,
          android.R.layout.simple_dropdown_item_1line, userlist); 

	   	// The adapter is attached to the view looked up again here, which is the same id onCreate
	   	// used.
	   	txtUserNameAuto =	(AutoCompleteTextView) findViewById(R.id.txtUserNameAuto);
	  	txtUserNameAuto.setAdapter(userNameAdapter);
	  	
	  	txtUserNameAuto.setBackgroundResource(R.drawable.edittext_focus_square);
        	    	    
	    // The Done key only hides the keyboard and consumes the action; other actions fall through
	    // to the default handling.
	    txtUserNameAuto.setOnEditorActionListener(new EditText.OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            if (actionId == EditorInfo.IME_ACTION_DONE) {
	                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	                imm.hideSoftInputFromWindow(txtUserNameAuto.getWindowToken(), 0);
	                return true;
	            }
	            return false;
	        }
	    });
	    
	    // Every touch empties the field and refocuses it so that a new name can be typed.
	    // Returning false leaves normal touch handling, such as showing suggestions, in place.
	    txtUserNameAuto.setOnTouchListener(new OnTouchListener() {
	   	   @Override
	   	   public boolean onTouch(View v, MotionEvent event) {
	   	      try {
	   	       txtUserNameAuto.setText("");
	   	       txtUserNameAuto.clearFocus();
	   	       txtUserNameAuto.requestFocus();	   	      
	   	      } catch (Exception ex) {
	   	         Log.d("eEMP/EntryCreate", "Error raised at EntryCategory touch event due to " + ex.toString());
	   	      }
	   	      return false;
	   	   }
	    	   
	   });
		
	}
	
    //******************************
	// Connect Client spinner with DB
	private void loadClientSpinnerData() {
		// database handler
		StudentRepo db = new StudentRepo(this);

		// Spinner Drop down elements
		List<SpinnerObject> clients = db.getClientLabels(true);
		// Creating adapter for spinner
		ArrayAdapter<SpinnerObject> dataAdapter = new ArrayAdapter<SpinnerObject>(this,android.R.layout.simple_spinner_item, clients);
		// Drop down layout style - list view with radio button
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// attaching data adapter to spinner
		client_spinner.setAdapter(dataAdapter);	
	}
	
	/**
	 * Fills the project spinner from ProjectRepo. The item shown first is the one insertNewEntry
	 * records until the user picks another.
	 */
	private void loadProjectSpinnerData() {
		// database handler
		ProjectRepo db = new ProjectRepo(this);

		// Spinner Drop down elements
		List<SpinnerObject> projects = db.getProjectList(true);

		// Creating adapter for spinner
		ArrayAdapter<SpinnerObject> dataAdapter = new ArrayAdapter<SpinnerObject>(this,android.R.layout.simple_spinner_item, projects);

		// Drop down layout style - list view with radio button
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// attaching data adapter to spinner
		project_spinner.setAdapter(dataAdapter);
	}

	/**
	 * Returns the time a picker should open on and, as a side effect, sets hour and minute, which
	 * createdDialog actually uses. On a parse failure it shows the exception text and returns
	 * null.
	 */
	private Date getDefaultTime(int field, EditText edittext) {
 
		Date theTime;
		UtilityFunctions uf = new UtilityFunctions(mContext);
		String thetime = "";
		thetime = edittext.getText().toString();
        String pdftimeformat = Prefs.Read(mContext,"pdftimeformat");
		// Text longer than five characters, such as a value with an AM/PM suffix, is treated as
		// 12-hour and converted to 24-hour before splitting.
		if (thetime.length() > 5) { 
			thetime = UtilityFunctions.GetTimeAS24Hour(thetime);
			Log.d("TIME2","getDefaultTime convert time");
			Log.d("TIME2","getDefaultTime option="+field+" field value="+thetime);
		} 

		// Only an empty string matches "", so any text, even a malformed one, skips the preference
		// fallback.
		boolean fieldempty = thetime.matches("");
		
		if (!fieldempty) { 
			Log.d("TIME","1- thetime ="+thetime);
		} else {
			thetime = null;

			// An empty field falls back to the matching preference. A missing, empty or "null"
			// preference is replaced by a fixed default that is also saved, so finish becomes
			// 17:00 and stays so.
			if (field==1) {
				Log.d("TIME2","thetime ="+thetime);
				thetime = Prefs.Read(this, "starttime"); 
				if (thetime==null || thetime.isEmpty() || thetime.equals("null") ) {
					thetime = "08:30";
					Prefs.Write(this, "starttime","08:30");
				}
			}
			if (field==2) {
				thetime = Prefs.Read(this, "finishtime"); 
				if (thetime==null || thetime.isEmpty() || thetime.equals("null") ) {
					thetime = "17:00";
					Prefs.Write(this, "finishtime","17:00");
				}
			}
			if (field==3) {
				thetime = Prefs.Read(this, "breaktime"); 
				if (thetime==null || thetime.isEmpty() || thetime.equals("null") ) {
					thetime = "00:30";
					Prefs.Write(this, "breaktime","00:30");
				}	
			}
			if (field==4) {
				thetime = Prefs.Read(this, "overtime"); 
				if (thetime==null || thetime.isEmpty() || thetime.equals("null") ) {
					thetime = "00:00";
					Prefs.Write(this, "overtime","00:00");
				}
			}
		}															 
		Log.d("TIME2","thetime ="+thetime);
		// Splitting "17:00" gives hour 17 and minute 0. Text without a colon fails at items[1] and
		// ends in the catch.
		String[] items = thetime.split(":");
		SimpleDateFormat df = new SimpleDateFormat("hh:mm");
		try {
		    hour = Integer.valueOf(items[0]);
		    minute = Integer.valueOf(items[1]);			    
		    String time = hour + ":" + minute;
		    theTime = df.parse(time);
		    return theTime;
		} catch (Exception e) {
		    Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_SHORT).show();
		    return null;
		}

	}	
	
	/**
	 * Follows the same preference fallback as getDefaultTime, but without the 12-hour conversion,
	 * and parses with a 24-hour pattern.
	 */
	private Date XXXgetDefaultTime(int option, EditText et) {

		Date theTime;
		int len = et.getText().length();
		String thetime = "";
		thetime = et.getText().toString();
		Log.d("QUICK","getDefaultTime option="+option+" field value="+thetime);

		boolean fieldempty = thetime.matches("");

			
		if (!fieldempty) { 
			thetime = et.getText().toString();
		} else {
			thetime = null;

			if (option==1) {
				thetime = Prefs.Read(this, "starttime"); 
				if (thetime==null || thetime.isEmpty() || thetime.equals("null") ) {
					thetime = "08:30";
					Prefs.Write(this, "starttime","08:30");
				}
			}
			if (option==2) {
				thetime = Prefs.Read(this, "finishtime"); 
				if (thetime==null || thetime.isEmpty() || thetime.equals("null") ) {
					thetime = "17:00";
					Prefs.Write(this, "finishtime","17:00");
				}
			}
			if (option==3) {
				thetime = Prefs.Read(this, "breaktime"); 
				if (thetime==null || thetime.isEmpty() || thetime.equals("null") ) {
					thetime = "00:30";
					Prefs.Write(this, "breaktime","00:30");
				}	
			}
			if (option==4) {
				thetime = Prefs.Read(this, "overtime"); 
				if (thetime==null || thetime.isEmpty() || thetime.equals("null") ) {
					Prefs.Write(this, "overtime","00:00");
					thetime = "00:00";
				}
			}
		}															 
		String[] items = thetime.split(":");
		SimpleDateFormat df = new SimpleDateFormat("HH:mm");

		try {
		    hour = Integer.valueOf(items[0]);
		    minute = Integer.valueOf(items[1]);			    
		    String time = hour + ":" + minute;
		    theTime = df.parse(time);
		    return theTime;
		} catch (Exception e) {
		    Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
		    return null;
		}
	}
	
	
//*******************************
//DATE PICKER 
	public void btnPickDate(String restrict) {
	    // Opens the date picker on the date currently shown, reading its parts in the order the
	    // server preference sets. If the text does not split into three numbers, the catch reopens
	    // on today.
	    final Calendar c = Calendar.getInstance();
	    int year = c.get(Calendar.YEAR);
	    int month = c.get(Calendar.MONTH);
	    int day = c.get(Calendar.DAY_OF_MONTH); 
	    Log.d(TAG,"DATE PRESSED");
		int theme = 0;

		// Below Lollipop, theme 0 is passed, so the dialog uses its default look.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			theme = R.style.datepickerCustom;
		} 
		//set date to picker
	    try {		        
			String strdate = editTextDate.getText().toString();					
		    String[] items = strdate.split("-");					
			String _year="",_month="",_day="";
			// The lower-case pattern stored here is what myDateSetListener checks to decide
			// whether to show month or day first.
			if (m_server.equals("green")) {
				m_DisplayDateFormat = "mm-dd-yyyy";
				_month = items[0];
				_day   = items[1];
				_year  = items[2];
			} else {
				m_DisplayDateFormat = "dd-mm-yyyy";
				_day    = items[0];
				_month  = items[1];
				_year  = items[2];
			}       
			year  = Integer.parseInt(_year);
			// Calendar months are zero-based, so a text month of "07" becomes 6.
			month = Integer.parseInt(_month)-1;
			day   = Integer.parseInt(_day);
		} catch (Exception e) {
			year  = c.get(Calendar.YEAR);
			month = c.get(Calendar.MONTH);
			day   = c.get(Calendar.DAY_OF_MONTH);
		}
	    
		// date picker dialog
		MyDataPicker mdp = new MyDataPicker(this,theme,myDateSetListener,year, month, day,restrict);
		// myDateSetListener handles the chosen date, so picking a date writes to the row before
		// Save is pressed.
		mdp.show();	
	}
	
	/**
	 * Receives the picked time into the shared fields. With stepping on, the minute picker
	 * returned an index, so it is multiplied back; index 3 at 15-minute steps gives 45. Nothing
	 * happens unless the picker view is shown.
	 */
	private TimePickerDialog.OnTimeSetListener timeSetListener =   	new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
			  if (view.isShown()) {
			      Log.d("BUTTON","selectedMinute(index)="+selectedMinute);
			      activeDate.set(Calendar.HOUR, selectedHour);
			      activeDate.set(Calendar.MINUTE, selectedMinute);	
			      hour = selectedHour;
			      minute = selectedMinute; 
			      if (_boolIntervalOn) {
			    	  minute = minute * _timeInterval;
			      }
			      Log.d("BUTTON","OnTimeSetListener h="+hour+" m="+minute);
			      // The active field is refreshed, and updateDisplay also recalculates and stores
			      // the day's hours.
			      updateDisplay(activeDateDisplay,false);
			  }
		}
	};

	/**
	 * Writes the chosen date to the placeholder row at once as yyyy-MM-dd. The month is turned
	 * back to 1-based and month and day are padded to two digits, so month 0 and day 5 give "01"
	 * and "05".
	 */
	private DatePickerDialog.OnDateSetListener myDateSetListener = new DatePickerDialog.OnDateSetListener() {
	        public void onDateSet(DatePicker view, int year, int month, int day) {
	        //set selected date into textview	        	
				String mm = String.format("%02d", month+1);
				String dd = String.format("%02d", day); 
                Log.d(TAG, "SELECTED DATE="+year+"-"+mm+"-"+dd);				
				String strDate = year+"-"+mm+"-"+dd;
				Log.d(TAG, "strDate="+strDate);
				String sql = "";
				//update table
				sql = String.format("UPDATE tblTimeEntry SET EntryDate = '" + strDate + "'  WHERE AutoID = " + m_autoid);				
				TimeEntryRepo tr = new TimeEntryRepo(getApplicationContext());
				Log.d(TAG,sql);
				tr.exec_sql(sql);
	    		String theDate = "";
	    		// Month-first display is used only when btnPickDate stored the lower-case
	    		// month-first pattern; any other value shows day first.
	    		if	(m_DisplayDateFormat.equals("mm-dd-yyyy")) {
	    			theDate = String.format("%s-%s-%s", mm,dd,year);
	    		} else {
	    			theDate = String.format("%s-%s-%s", dd,mm,year);
	    		}			    		    
				Log.d(TAG, "theDate="+theDate);	         
				editTextDate.setText(theDate);
				return;
			}
	};
	
	/**
	 * Copies a picked date into activeDate, refreshes the active field, and then clears both
	 * references through unregisterDateDisplay.
	 */
	private DatePickerDialog.OnDateSetListener dateSetListener =  new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
        	   Log.d("BUTTON","dateSetListener="+selectedYear);
        	   if (view.isShown()) {
               activeDate.set(Calendar.YEAR, selectedYear);
               activeDate.set(Calendar.MONTH, selectedMonth);
               activeDate.set(Calendar.DAY_OF_MONTH, selectedDay);
               Log.d("BUTTON","OnDateSetListener h="+hour+" m="+minute);   
               updateDisplay(activeDateDisplay,false);
               unregisterDateDisplay();
       	   }		
        }
	};
    
	/**
	 * Date dialog that tracks the latest year, month and day in its own fields as the user
	 * scrolls, together with the field string passed by btnPickDate.
	 */
	class MyDataPicker extends DatePickerDialog  {

		Date d1; final Calendar c; String field; int year;int monthOfYear;int dayOfMonth;
		
		public MyDataPicker(Context context, int theme,
				OnDateSetListener callBack, int year, int monthOfYear,
				int dayOfMonth,String field) {
			super(context,theme, callBack, year, monthOfYear, dayOfMonth);
			this.year = year;this.monthOfYear = monthOfYear;this.dayOfMonth = dayOfMonth;
			this.field = field;
			// d1 is built once from the opening values and is not updated by onDateChanged.
			d1 = new Date(year,monthOfYear,dayOfMonth); 
			c = Calendar.getInstance();

		}

		@Override
		public void onDateChanged(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {			
			
			// The fields are updated before super, so they always hold the most recent wheel
			// position.
			this.year = year;
			this.monthOfYear = monthOfYear;
			this.dayOfMonth = dayOfMonth;
            super.onDateChanged(view, year, monthOfYear, dayOfMonth);
		}	
	}

//************************
//Time PICKER 
	public void showDateDialog(EditText element, Calendar theDate) {
		// The target field and calendar must be set before the dialog exists, because its
		// listeners and Clear button read them. This id yields the start/finish time picker.
		activeDateDisplay = element;
		activeDate = theDate;
		Dialog dialog = createdDialog(DATE_DIALOG_ID);
		dialog.show();
	}
	
	public void showDurationDialog(EditText element, Calendar theDate) {
		// Same setup as showDateDialog, but the id yields the 24-hour duration picker.
		activeDateDisplay = element;
		activeDate = theDate;
		Dialog dialog = createdDialog(TIME_DIALOG_ID);
		dialog.show();
	}

	/**
	 * With stepping on, minute is turned into a step index before the picker is built; 37 at
	 * 10-minute steps gives index 3. An index beyond the last step of the chosen interval resets
	 * to 0.
	 */
	protected Dialog createdDialog(int id) {
		//calc index
		if (_boolIntervalOn) {
			Log.d(TAG, "time selected h="+hour+" m="+minute);
			minute = minute / _timeInterval ;	
			if (_timeInterval==5) {
				if (minute >11) {minute = 0;}  
			}
			if (_timeInterval==10) {
				if (minute >5) {minute = 0;}  
			}
			if (_timeInterval==15) {
				if (minute >3) {minute = 0;}  
			}
			Log.d("BUTTON","minute index = "+minute);
		}
		//return the dialog
		switch(id) {
			case DATE_DIALOG_ID:
				// Follows the user's 12- or 24-hour setting, because this dialog serves the start
				// and finish times.
				TimePickerDialog tpd = new TimePickerDialog(this, timeSetListener, hour, minute,m_bIs24Hour);
				tpd.setTitle(Time_Label);
		  		tpd.setButton(TimePickerDialog.BUTTON_NEGATIVE, Cancel_Label, new DialogInterface.OnClickListener() {
		  			@Override
		  			public void onClick(DialogInterface dialog, int which) {
		  				dialog.dismiss();
		  			}
		  		});	
		  					
				// Clear zeroes hour and minute and empties the active field, which still triggers
				// a recalculation and a store of the hours.
				tpd.setButton(TimePickerDialog.BUTTON_NEUTRAL , Clear_Label, new DialogInterface.OnClickListener() {
		  			@Override
		  			public void onClick(DialogInterface dialog, int whichButton) {
						hour = 0;minute = 0;
						updateDisplay(activeDateDisplay,true);						
		  				dialog.dismiss();
		  			}
		  		});	
		        if (_boolIntervalOn) {
					// After the dialog appears, the minute NumberPicker is located through the
					// platform's internal timePickerLayout id and child positions. It is limited
					// to the step count with labelled values, so its value is the index computed
					// above.
					tpd.setOnShowListener(new DialogInterface.OnShowListener() {
						@Override
						public void onShow(DialogInterface dialog) {
							try {
								// show only the interval steps in the minute picker
								int resId = getResources().getIdentifier("timePickerLayout", "id", "android");   
								ViewGroup mTimePickerLayout = (ViewGroup) tpd.findViewById(resId);
							    NumberPicker np = (NumberPicker)((ViewGroup)mTimePickerLayout.getChildAt(0)).getChildAt(2);
						        
								if (_timeInterval == 5) {
								    // The range is set before setValue so that the index lies
								    // within it, and the labels array has exactly max plus one
								    // entries.
								    np.setMinValue(0);
								    np.setMaxValue(11);
					                np.setDisplayedValues(new String[] {"00","05","10","15","20","25","30","35","40","45","50","55"});
					                np.setValue(minute);
					                np.setMinValue(0);
								    np.setMaxValue(11);
						    	}
						    	if (_timeInterval == 10) {
									np.setMinValue(0);
								    np.setMaxValue(5);
					                np.setDisplayedValues(new String[] {"00","10","20","30","40","50"});
					                np.setValue(minute);
									np.setMinValue(0);
								    np.setMaxValue(5);
						    	}
						    	if (_timeInterval == 15) {
									np.setMinValue(0);
								    np.setMaxValue(3);
					                np.setDisplayedValues(new String[] {"00","15","30","45"});
					                np.setValue(minute);
									np.setMinValue(0);
								    np.setMaxValue(3);
						    	}
							} catch (Exception ex) {
							    // If the picker cannot be found this way, stepping is switched off
							    // for the rest of the activity, minute is turned back into real
							    // minutes, and the dialog is reset to that time.
							    Log.d("BUTTON","ER1:"+ex.getStackTrace().toString());
							    _boolIntervalOn = false;
							    minute = minute * _timeInterval;
							    tpd.updateTime(hour, minute);
								Log.d("BUTTON","ER1:"+ex.getMessage());
							}
						}
					});	  					
		        }
				return tpd;
			case TIME_DIALOG_ID:
				// Always 24-hour, since break and overtime are durations rather than times of day.
				TimePickerDialog tp = new TimePickerDialog(this, timeSetListener, hour, minute, true);
				tp.setTitle(Time_Label);
				tp.setButton(TimePickerDialog.BUTTON_NEGATIVE, Cancel_Label, new DialogInterface.OnClickListener() {
		  			@Override
		  			public void onClick(DialogInterface dialog, int which) {
		  				Log.d("BUTTON","Cancel");
		  				tp.dismiss();
		  			}
		  		});	
		  					
				tp.setButton(TimePickerDialog.BUTTON_NEUTRAL, Clear_Label, new DialogInterface.OnClickListener() {
		  			@Override
		  			public void onClick(DialogInterface dialog, int whichButton) {
		  				Log.d("BUTTON","Clear="+String.valueOf(activeDateDisplay));
		  				hour = 0;minute = 0;
						updateDisplay(activeDateDisplay,true);	
		  				tp.dismiss();
		  			}
		  		});	
		        if (_boolIntervalOn) {
					tp.setOnShowListener(new DialogInterface.OnShowListener() {
						@Override
						public void onShow(DialogInterface dialog) {
							try {
								// show only the interval steps in the minute picker
								int resId = getResources().getIdentifier("timePickerLayout", "id", "android");
								ViewGroup mTimePickerLayout = (ViewGroup) tp.findViewById(resId);
							    NumberPicker np = (NumberPicker)((ViewGroup)mTimePickerLayout.getChildAt(0)).getChildAt(2);
						        Log.d("BUTTON","2:onShow:minute="+minute);
								if (_timeInterval == 5) {
								    np.setMinValue(0);
								    np.setMaxValue(11);
					                np.setDisplayedValues(new String[] {"00","05","10","15","20","25","30","35","40","45","50","55"});
					                np.setValue(minute);
					                np.setMinValue(0);
								    np.setMaxValue(11);
						    	}
						    	if (_timeInterval == 10) {
									np.setMinValue(0);
								    np.setMaxValue(5);
					                np.setDisplayedValues(new String[] {"00","10","20","30","40","50"});
					                np.setValue(minute);
									np.setMinValue(0);
								    np.setMaxValue(5);
						    	}
						    	if (_timeInterval == 15) {
									np.setMinValue(0);
								    np.setMaxValue(3);
					                np.setDisplayedValues(new String[] {"00","15","30","45"});
					                np.setValue(minute);
									np.setMinValue(0);
								    np.setMaxValue(3); 
						    	}
							} catch (Exception ex) {
								Log.d("BUTTON","ER2:"+ex.getMessage());
								_boolIntervalOn = false;
								minute = minute * _timeInterval;
								tp.updateTime(hour, minute);
							}
						}
					});	  					
		        }
				return tp;				
		}
		// Any id other than the two dialog ids gives null.
		return null;
	}

	/**
	 * Drops the picker targets so that a late callback cannot write into a stale field.
	 */
	private void unregisterDateDisplay() {
		activeDateDisplay = null;
		activeDate = null;		
	}

	// updates the time shown in the field and recalculates the hours
	private void updateDisplay(EditText et, boolean clearField) {
		// The field's tag (ST, EN, BR or OT) decides the format. In 12-hour mode only start and
		// finish get AM/PM; break and overtime stay as padded hour:minute.
		Log.d("CALC1","updateDisplay "+hour+"h "+minute+"m field:"+et.getTag().toString());
		String tag = et.getTag().toString();
		if (!clearField) {								
			Log.d("TIME","TAG="+tag+" SET TIME HERE " +hour+minute);
			String thetime = UtilityFunctions.pad(hour)+":"+UtilityFunctions.pad(minute);
			if (!m_bIs24Hour) {
				if (tag.equals("ST") || tag.equals("EN")) {
					String t2 = UtilityFunctions.GetTimeWithAMPMFromTime(thetime);
					et.setText(t2);
				} else {
					et.setText(thetime);
				}
			} else {
				et.setText(thetime);
			}
		}  
		// When clearing, the field passed in is emptied, and the tag checks below empty the
		// matching field too.
		if (clearField) { et.setText(""); }
		 
		if (clearField) { 
			if(tag.equals("ST")) {editTextSt.setText("");}
			if(tag.equals("EN")) {editTextEn.setText("");}
			if(tag.equals("BR")) {editTextBr.setText("");}
			if(tag.equals("OT")) {editTextOT.setText("");}
        }
		
		Log.d("CALC1","TAG = "+tag);
		
		
		// Hours are always recomputed from all four fields, with start and finish converted from
		// AM/PM text to 24-hour first.
		String st = "",en = "";
		if (m_bIs24Hour) {
			st = editTextSt.getText().toString();
			en = editTextEn.getText().toString();
		} else {
			st = UtilityFunctions.GetTimeAS24Hour(editTextSt.getText().toString());
			en = UtilityFunctions.GetTimeAS24Hour(editTextEn.getText().toString());
		}
		
		String br = editTextBr.getText().toString();
		String ot = editTextOT.getText().toString();
		
		double hoursTotal = calcDailyHours("1",st,en,br,ot);
		String hours = UtilityFunctions.GetReadableTime(hoursTotal, true, hh_label, mm_label);
		editTextHr.setText(hours);
	}	
	
	/**
	 * Works out the day's hours from HH:mm start and finish and from hour:minute break and
	 * overtime, stores the times and figures on the row, and returns the total. With 08:30 to
	 * 17:00 and an unpaid 00:30 break, the total is 8.5 minus 0.5, which is 8.0.
	 */
	public double calcDailyHours(String chkBDate,String st, String en, String br, String ot) {
 
		double decimalDailyBreak = 0.0, decimalDailyOverTime = 0.0;
		double decimalDailyTotal = 0.0;
		Date datest1 = null,dateen1 = null;
        
		Log.d(TAG,"calcDaily Hours m_autoid = "+m_autoid); 
		Log.d("CALC1","calcDaily Hours st = "+st);
		Log.d("CALC1","calcDaily Hours fin= "+en);
		Log.d("CALC1","calcDaily Hours brk= "+br);
		Log.d("CALC1","calcDaily Hours ot = "+ot);
	
		// A blank start or finish is only logged. Below, diff then stays 0, so the total is at
		// most zero.
		if (st.length() == 0 || en.length() == 0) {
			Log.d("CALC1","start or fin is blank");
		}
		
		DateFormat myDateFormat = new SimpleDateFormat("HH:mm");			
						
		// calculate daily break time
		try {
            if (st.length() > 0) { 
            	datest1 = myDateFormat.parse(st);
            }
			if (en.length() > 0) {
				dateen1 = myDateFormat.parse(en);
			}
			
			int breakMinutes = 0;	
			if (br.length()>0) {
				// A break of "01:15" gives 60 times 1 plus 15, which is 75 minutes. A checked
				// paid-break box then zeroes it.
				String breakTimes[]  = br.split(":");
				int iBreakHours = Integer.parseInt(breakTimes[0]);
				int iBreakMinutes = Integer.parseInt(breakTimes[1]);
				breakMinutes = (60*iBreakHours)+iBreakMinutes;
			}

			if (chkPaidBreak.isChecked()) {
				breakMinutes = 0;
			}

			// overtime
			int overtimeMinutes = 0;
			if (ot.length()>0) {
				String overTimes[]  = ot.split(":");
				int iOvertimeHours = Integer.parseInt(overTimes[0]);
				int iOvertimeMinutes = Integer.parseInt(overTimes[1]);
				overtimeMinutes = (60*iOvertimeHours)+iOvertimeMinutes;
			} 
			
			// Break and overtime become decimal hours rounded to three places, so 50 minutes gives
			// 0.833.
			decimalDailyBreak = breakMinutes/(double)60;
			decimalDailyBreak = round(decimalDailyBreak, 3);
			
			decimalDailyOverTime = overtimeMinutes/(double)60;
			decimalDailyOverTime  = round(decimalDailyOverTime , 3);
			 
		} catch (ParseException p) {
			Log.d(TAG,"calcDaily Hours exception = "+p.getMessage());
		}
		 
		long diff = 0;
		
		try { 
		    long finish = 0;
		    long begin = 0;
		    long span;
		    if (dateen1 != null) { finish = dateen1.getTime(); }
		    if (datest1 != null) { begin = datest1.getTime(); }
			   // From 22:00 to 06:00 the finish is below the begin, so a day is added: 6h minus
			   // 22h plus 24h gives 8h. Equal times count as a full 24 hours.
			   if (finish > begin) {
				   span = finish - begin; 
			   } else {
				   // finish on the next day
				   span = -1 * (begin - finish - 86400000L);
			   }
			   // The span is kept only when both times are present, so a single time yields 0.
			   if (!st.equals("") && !en.equals("")) {
				   diff = span;
			   }
		} catch (Exception e) {
			e.printStackTrace();
		}

		Log.d("CALC","diff=" + diff);
		// diff is split into whole days, hours and minutes, and the days are then dropped. 8.5
		// hours (30600000 ms) gives 8 and 30, while a 24-hour span gives 0 hours.
		int days = (int) (diff / (1000 * 60 * 60 * 24));
		int hours = (int) ((diff - (1000 * 60 * 60 * 24 * days)) / (1000 * 60 * 60));
		int minutes = (int) (diff - (1000 * 60 * 60 * 24 * days) - (1000 * 60 * 60 * hours)) / (1000 * 60); 

		double decimalDailyEnd = minutes / (double) 60;
		decimalDailyEnd = round(decimalDailyEnd, 3);

		decimalDailyTotal = hours + decimalDailyEnd;
		decimalDailyTotal = round(decimalDailyTotal, 3);
		
		// The unpaid break is subtracted after rounding, and the total can fall below zero.
		decimalDailyTotal = decimalDailyTotal - decimalDailyBreak;

		// Overtime larger than the total is rejected. A warning is shown, the overtime field and
		// text are cleared, and overtime counts as 0 for the figures stored below.
		if (decimalDailyOverTime > decimalDailyTotal) {
			String warning = getString(R.string.overtime_warning);
			UtilityFunctions uf = new UtilityFunctions(this);
			uf.CustomToast(this,warning,4,true);
			m_overtime = "";
			ot = "";
			editTextOT.setText(""); 
			decimalDailyOverTime = 0;
		}
  		 
        
		TimeEntryRepo tr = new TimeEntryRepo(this);        

	    // Normal hours are the total minus overtime. Overtime is stored both as overtime and as
	    // time-and-a-half, and double time as 0.
	    double dailyNormal = decimalDailyTotal - decimalDailyOverTime;

	    dailyNormal = UtilityFunctions.parseDoubleTL(String.valueOf(dailyNormal));
	    decimalDailyOverTime = UtilityFunctions.parseDoubleTL(String.valueOf(decimalDailyOverTime));	

	    double OT15 = decimalDailyOverTime;    
	    double OT20 = 0.0;
	    double Total = decimalDailyTotal; 
	    OT20 = UtilityFunctions.parseDoubleTL(String.valueOf(OT20));
	    Total = UtilityFunctions.parseDoubleTL(String.valueOf(Total));
	    
	    TimeEntryRepo timeEntryRepo = new TimeEntryRepo(this); 
		TimeEntry m_timeentry = new TimeEntry();					
		m_timeentry.StartTime = st;
		m_timeentry.FinishTime = en;
		m_timeentry.BreakTime = br;
		m_timeentry.OverTime = ot;
		m_timeentry.HoursNormal = dailyNormal;
		m_timeentry.HoursOverTime = OT15;
		m_timeentry.HoursTimeHalf = OT15;
		m_timeentry.HoursDoubleTime = OT20;
		m_timeentry.HoursTotal = Total;
		// m_autoid must already hold the inserted row's id, so this runs only after
		// insertNewEntry.
		m_timeentry.AutoID = Integer.parseInt(m_autoid);
        timeEntryRepo.updateTimesAndHours(m_timeentry);
 
		Log.d("CALC1","FIN decimalDailyTotal :"+decimalDailyTotal); 
		
		return decimalDailyTotal;  
  	}
	
    public static double round(double value, int places) {
        // Rounds half up at the given number of places through BigDecimal, so round(8.5, 0) gives
        // 9.0. Negative places are rejected.
        if (places < 0) throw new IllegalArgumentException();
     
        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(places, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }
	
	/**
	 * Inserts the placeholder row that the rest of the activity updates. It holds today's date,
	 * the selected client and project with their ids, the time field texts (empty when called from
	 * onCreate) and zero hours.
	 */
	private void insertNewEntry() {
		Log.d("INSERT","INSERT SINGLE ENTRY");
		
        // INSERT A NEW RECORD
		TimeEntryRepo timeentryrepo = new TimeEntryRepo(this);
		TimeEntry timeentry = new TimeEntry();

        // The next auto id becomes TimeEntryID, while the id returned by insert becomes m_autoid
        // below.
        int autoID = timeentryrepo.getNextAutoID();

		ClientRepo clientrepo = new ClientRepo(this); 
		String clientname = client_spinner.getSelectedItem().toString();
		int clientid = clientrepo.getClientId(clientname);
		
		ProjectRepo projectrepo = new ProjectRepo(this);
		String projectname = project_spinner.getSelectedItem().toString();
		int projectid = projectrepo.getProjectId(projectname);
		 
	    final Calendar c = Calendar.getInstance();
        Date date = c.getTime();
        SimpleDateFormat df = new SimpleDateFormat(m_DatabaseDateFormat);
        String formattedDate = df.format(date);
        timeentry.EntryDate = formattedDate;

        String st,br,en,ot;

		timeentry.TimeEntryID = autoID;

		st = editTextSt.getText().toString();
		en = editTextEn.getText().toString();
		br = editTextBr.getText().toString();
		ot = editTextOT.getText().toString();
		timeentry.StartTime = st;
		timeentry.FinishTime = en;
		timeentry.BreakTime = br;
		timeentry.OverTime = ot;
		timeentry.HoursOverTime = 0;
		timeentry.HoursNormal = 0;
		timeentry.HoursTotal = 0;
		timeentry.ClientID = clientid;
		timeentry.Client = clientname;
		timeentry.ProjectID = projectid;
		timeentry.Project = projectname;
		timeentry.Task = editTextTask.getText().toString();
		timeentry.Comments = editTextComm.getText().toString();
		
		String paidbreak_pref = Prefs.Read(this, "paidbreak");
		// Paid break starts from the preference; saveEntry later overwrites it with the checkbox
		// state.
		timeentry.PaidBreak = Integer.valueOf(paidbreak_pref);	
		
	    // The logged-in user from preferences is both creator and employee until UpdateUserID
	    // runs.
	    int creatorid = Integer.valueOf(Prefs.Read(this,"userid"));

        int userid = creatorid;
		timeentry.UserIDCreator = creatorid;
        
        UserRepo userrepo = new UserRepo(this);
        String fullname = userrepo.findFullNameUsingUserID(userid);

        timeentry.Fullname = fullname;		
		timeentry.UserID = userid; 
		// The full name is also placed in the employee field, so saving without a change keeps the
		// logged-in user.
		txtUserNameAuto.setText(fullname);
		
		String companyid = Prefs.Read(this,"companyid");
		// Company id and the codeactive flag are copied from preferences, and EntryMethod 0 is set
		// for every entry created here.
		timeentry.CompanyID = Integer.valueOf(companyid);				
		
		String codeactive = Prefs.Read(this,"codeactive");
		timeentry.encrypted = Integer.valueOf(codeactive);

		timeentry.EntryMethod = 0;
		try {
			String ot1Rate, ot2Rate;
			ot1Rate = Prefs.Read(this, "otratet1");
			ot2Rate = Prefs.Read(this, "otratet2");
			// Missing overtime rates default to 1 and are written back to preferences. Any
			// exception in this block, such as a non-numeric rate, sets both rates to 1.0.
			if (ot1Rate.length()==0 || ot1Rate==null) {
				Prefs.Write(this, "otratet1","1");
				ot1Rate = "1";
			}
			if (ot2Rate.length()==0 || ot2Rate==null) {
				Prefs.Write(this, "otratet2","1");
				ot2Rate = "1";
			}
			timeentry.ot1Rate = Double.valueOf(ot1Rate);
			timeentry.ot2Rate = Double.valueOf(ot2Rate);
		} catch (Exception c2) {
			timeentry.ot1Rate = 1.0;
			timeentry.ot2Rate = 1.0;
			Log.d(TAG,"COMPANY ex:"+ c2.getMessage());
		}
        
		// The id from insert is what every later UPDATE and delete target.
		m_autoid = String.valueOf(timeentryrepo.insert(timeentry));
        Log.d(TAG,"RECORD INSERTED WITH autoID:"+m_autoid + " EntryDate:"+formattedDate+" paidBreak:"+paidbreak_pref + " UID:"+creatorid);
			
	}
	
    /**
     * Replaces the action bar title with a custom view whose save button runs the save sequence.
     */
    private void addActionBar() {
        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
         
        LayoutInflater mInflater = LayoutInflater.from(this);

        View customNav = mInflater.inflate(R.layout.actionbar_quickadd, null);
        final ImageButton btnSave = (ImageButton) customNav.findViewById(R.id.btnSave); 
         
        actionBar.setCustomView(customNav);
        actionBar.setDisplayShowCustomEnabled(true);
        
        btnSave.setBackgroundResource(R.drawable.button_border); 
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
        		// The save steps run in order, and each writes to the row directly. saveEntry goes
        		// first and stops the sequence, with focus on the measurement field, if it fails.
        		// Comment and task follow.
        		boolean success = false;
        		success = saveEntry(); 
            	if (!success) {
            		editTextMeasure.requestFocus();
            		return;
            	}
            	UpdateComment();
            	UpdateTask();
            	// The activity closes only when UpdateUserID finds the employee. Otherwise the
            	// earlier updates stay written and the form remains open.
            	if (UpdateUserID()) {QuickAddActivity.this.finish();}
            }
         });          
   

        // Tints the button white while pressed and clears the tint on release. Returning false
        // lets the click listener still fire.
        btnSave.setOnTouchListener(new OnTouchListener() {
        		@Override
        		public boolean onTouch(View v, MotionEvent event) {
        			switch (event.getAction()) {
        			case MotionEvent.ACTION_DOWN: {
        				btnSave.setColorFilter(Color.argb(255, 255, 255, 255));
        				break;
        			}
        			case MotionEvent.ACTION_UP: {
        				btnSave.clearColorFilter();
        				break;
        			}
        			}
        			return false;
        		}
        	});       
        
    }

	private void UpdateComment() {
        UtilityFunctions uf = new UtilityFunctions(this); 
		// The comment is passed through cleanSpecialChars before being placed inside the quoted
		// SQL literal.
		String comment = uf.cleanSpecialChars(editTextComm.getText().toString());		
		String sql = "";
		TimeEntryRepo tr = new TimeEntryRepo(this);
		sql = "UPDATE tblTimeEntry SET Comments = '" + comment + "' WHERE AutoID = "
				+ m_autoid;
		Log.d(TAG, sql);		    
		tr.exec_sql(sql);
	}

	private void UpdateTask() {
        UtilityFunctions uf = new UtilityFunctions(this); 
		// The task text goes through the same cleaning as the comment before being stored.
		String task = uf.cleanSpecialChars(editTextTask.getText().toString());		
		String sql = "";
		TimeEntryRepo tr = new TimeEntryRepo(this);
		sql = "UPDATE tblTimeEntry SET Task = '" + task + "' WHERE AutoID = " + m_autoid;
		Log.d(TAG, sql);		    
		tr.exec_sql(sql);		
	}
	
	/**
	 * Matches the typed employee name against the user table, where id 0 means not found. The cost
	 * per hour is looked up before that check, so it is read even for id 0.
	 */
	private boolean UpdateUserID() {
        boolean bReturn = false;
        UtilityFunctions uf = new UtilityFunctions(this);
        
        String userlogged = txtUserNameAuto.getText().toString();
        
        UserRepo userrepo = new UserRepo(this);
        int UserID = Integer.valueOf(Prefs.Read(this,"userid"));
        int userIDLookup = userrepo.findUserIDUsingFullName(userlogged);
        double costPerHour = userrepo.getUserCostPerHour(userIDLookup);

        if (userIDLookup != 0) {        
			bReturn = true;  

			TimeEntryRepo tr = new TimeEntryRepo(this);
			// On a match, the row gets that employee's id and cost per hour, the logged-in user as
			// creator, and the name with single quotes doubled for the SQL literal.
			String sql = String.format
				  ("UPDATE tblTimeEntry SET " +
				   "UserID = "+ userIDLookup +", "+
				   " UserIDCreator = "+ UserID +", " +
				   " Fullname ='" + userlogged.replace("'", "''") + "', " +
				   "CostApplied = " + costPerHour + "" +
                   "    WHERE AutoID = " + m_autoid);
			Log.d(TAG,sql);		    
		    tr.exec_sql(sql);   		         	
			
        } else {
        	// Without a match, a notice asks for an employee, and the false return keeps the form
        	// open.
        	uf.CustomToast(this, "! Please select employee.", 2, true);
            txtUserNameAuto.requestFocus();     	 	
            bReturn = false;
        }
        return bReturn;
	}
	
	/**
	 * Resolves client and project ids from the spinner labels, reads the paid-break, per-diem and
	 * leave choices, and writes them to the row together with the project's charge-out and custom
	 * rates.
	 */
	private boolean saveEntry() {
		String clientname = client_spinner.getSelectedItem().toString();
		ClientRepo clientrepo = new ClientRepo(this);
		int clientid = clientrepo.getClientId(clientname);

		String projectname = project_spinner.getSelectedItem().toString();
		ProjectRepo projectrepo = new ProjectRepo(this);
		int projectid = projectrepo.getProjectId(projectname);

		int paidbreak = chkPaidBreak.isChecked() ? 1 : 0;

		UtilityFunctions uf = new UtilityFunctions(this);
		String measure = editTextMeasure.getText().toString();
		// An empty measurement counts as 0. The formatted text must parse as a BigDecimal because
		// it goes into the SQL unquoted, and toPlainString avoids exponent form, so 1E+3 becomes
		// 1000.
		String measurement = uf.formatAmountsAsString(measure.length() == 0 ? "0" : measure);
		String measurementValue;
		try {
			measurementValue = new BigDecimal(measurement.trim()).toPlainString();
		} catch (NumberFormatException e) {
			Log.d(TAG, "measurement not numeric: " + measurement);
			// A non-numeric measurement returns false before any UPDATE, so nothing from this step
			// is written.
			return false;
		}

		int lafh = chkLAFH.isChecked() ? 1 : 0;

		double chargeOutApplied = projectrepo.getChargeOutApplied(projectid);
		double customRateApplied = projectrepo.getCustomRateApplied(projectid);

		TimeEntryRepo tr = new TimeEntryRepo(this);

		// leave type follows the position of the checked radio button
		int selectedId = leaveRadioGroup.getCheckedRadioButtonId();
		Log.d("USERS", "selectedId = " + selectedId);
		RadioButton leaveButton = (RadioButton) findViewById(selectedId);
		int idx = leaveRadioGroup.indexOfChild(leaveButton);
		Log.d(TAG, "leaveRadioGroup idx = " + idx);

		int sickleave = 0, annualleave = 0, otherleave = 0;
		// Index 1, 2 or 3 of the checked button sets sick, annual or other leave. Any other index,
		// including 0, leaves all three flags at 0.
		if (idx == 1) {
			sickleave = 1;
		} else if (idx == 2) {
			annualleave = 1;
		} else if (idx == 3) {
			otherleave = 1;
		}

		// Client and project names have single quotes doubled because they are placed inside
		// quoted SQL literals.
		String sql = String.format("UPDATE tblTimeEntry SET ClientID = " + clientid +
				",Client='" + clientname.replace("'", "''") + "', ProjectID='" + projectid +
				"', Project='" + projectname.replace("'", "''") + "', PaidBreak=" + paidbreak +
				",  ChargeOutApplied = " + chargeOutApplied +
				", sickleave = " + sickleave +
				",Annualleave = " + annualleave +
				",otherleave = " + otherleave +
				",lafh = " + lafh +
				",Measurement = " + measurementValue +
				", CustomRate = " + customRateApplied +
				"  WHERE AutoID = " + m_autoid);
		Log.d(TAG, sql);
		tr.exec_sql(sql);
		return true;
	}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_quickadd, menu);
        return true;
    }

    @Override
	  public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	      // Home discards the entry by deleting the placeholder row, shows a notice, and closes
	      // with the slide animation.
	      case android.R.id.home:	    	  
	    		  Log.d("TEST", "r.id.home pressed"); 
	    		  TimeEntryRepo tr = new TimeEntryRepo(this);
	    		  tr.delete(Integer.parseInt(m_autoid));
				  UtilityFunctions uf = new UtilityFunctions(this);
				  uf.CustomToast(this, "! Entry not saved.", 3, true);	    		
	    		  QuickAddActivity.this.finish();
	              overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);	                 		                		
	          	  return true;

	      // Opens the client list, then falls through to the default handling.
	      case R.id.btnMenuClients: 
	    	    Intent tempIntent = new Intent(getApplicationContext(),ClientList.class); 		
		        startActivity(tempIntent);
			break;
	    }
	    
	    return super.onOptionsItemSelected(item);
	  } 
	  @Override
	  public void onBackPressed() {
		    Log.d("TEST","onBackPressed() "); 
		    TimeEntryRepo timeentryrepo = new TimeEntryRepo(this);		    		    
		    timeentryrepo.delete(Integer.parseInt(m_autoid));
 
			UtilityFunctions uf = new UtilityFunctions(this);
			uf.CustomToast(QuickAddActivity.this, "! Entry not saved.", 2, true);          
    	    super.onBackPressed();
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);	                 		                		

	  }	  
	  @Override
	    public void onDestroy() {
	        super.onDestroy();
	    }

    @Override
    public void postUserDownloadResult(Boolean output) {
                Log.d("USERS","postUserUpdatesResult = " +output);
                String[] userlist = new UserRepo(this).readUserNameList();
                if (userlist != null) {
                    txtUserNameAuto.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, userlist));
                }
    }

}
