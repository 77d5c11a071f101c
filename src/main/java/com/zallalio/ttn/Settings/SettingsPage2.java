/*
 * Shows and edits the user's work-time settings: each value is loaded from Prefs when the view is
 * built and written back as soon as it changes. Tapping one of the four time fields fills the
 * shared hour and minute fields through getDefaultTime, records the target in activeDateDisplay
 * and activeDate, and opens a picker from createdDialog. The picker's callback or its Clear button
 * then calls updateDisplay, which formats the time and chooses the preference key from the field's
 * view tag. Radio groups for the week start day and time interval save the checked child's
 * position. The automatic overtime controls are loaded and wired but hidden before the view is
 * returned.
 */
package com.zallalio.ttn.Settings;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.zallalio.ttn.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SettingsPage2 extends Fragment{
    /**
     * view and mView both hold the same inflated root, assigned together in onCreateView.
     */
    View view;
    protected View mView;
    /**
     * Set in onAttach, which runs before onCreateView, so the admin flag read there has a context.
     */
    private Context mContext;
    Switch switchOvertime;
    TextView labelOvertime;
    EditText editTextAutoOvertime;
    EditText editTextSt,editTextBr,editTextEn,editTextOt;
    /**
     * Working hour and minute shared by getDefaultTime, the pickers, timeSetListener and
     * updateDisplay; each tap on a time field overwrites them before a dialog is built, and the
     * picker opens at these values.
     */
    private int hour;
    private int minute;
    private RadioGroup radioLanguage,radioStartDay,radioTimeInterval;
    private RadioButton radioEn,radioFr,radioDevice;
    private RadioButton radioSat,radioSun,radioMon,radioTue,radioWed,radioThu,radioFri,radioTime1,radioTime5,radioTime10,radioTime15;
    ImageView imageViewHint;
    /**
     * Title for the next picker; each click handler sets it before createdDialog reads it.
     */
    String Time_Label = "";

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("SETT","SETTINGS PAGE 2");
        mView = view = inflater.inflate(R.layout.activity_settings_2, container, false);

        // Read through mContext rather than getActivity(), defaulting to false when the flag was
        // never stored.
        boolean adminuser = Prefs.ReadBoolean(mContext,"adminuser",false);
        editTextSt = (EditText)mView.findViewById(R.id.editTextSt);
        editTextBr = (EditText)mView.findViewById(R.id.editTextBr);
        editTextEn = (EditText)mView.findViewById(R.id.editTextEn);
        editTextOt = (EditText)mView.findViewById(R.id.editTextOt);
        imageViewHint = (ImageView) mView.findViewById(R.id.imageViewHint);

        editTextSt.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        editTextBr.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        editTextEn.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        editTextOt.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);

        editTextSt.setBackgroundResource(R.drawable.edittext_bg);
        editTextEn.setBackgroundResource(R.drawable.edittext_bg);
        editTextBr.setBackgroundResource(R.drawable.edittext_bg);
        editTextOt.setBackgroundResource(R.drawable.edittext_bg);

        // Each field shows its saved string as it is; an empty field later makes getDefaultTime
        // fall back to a default time.
        editTextSt.setText(Prefs.Read(getActivity().getApplicationContext(),"starttime"));
        editTextEn.setText(Prefs.Read(getActivity().getApplicationContext(),"finishtime"));
        editTextBr.setText(Prefs.Read(getActivity().getApplicationContext(),"breaktime"));
        editTextOt.setText(Prefs.Read(getActivity().getApplicationContext(),"overtime"));
        Log.d("TEST","READ PREFS");
        boolean bAutoOT = Prefs.ReadBoolean(getActivity().getApplicationContext(),"weeklyotcalc",false);
        Log.d("TEST","bAutoOT = "+bAutoOT);

        labelOvertime = (TextView)mView.findViewById(R.id.labelOvertime);
        editTextAutoOvertime = (EditText)mView.findViewById(R.id.editTextAutoOverime);
        editTextAutoOvertime.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        editTextAutoOvertime.setBackgroundResource(R.drawable.edittext_bg);
        String strAutoOT = Prefs.Read(getActivity().getApplicationContext(),"weeklyothours");
        Log.d("TEST","strAutoOT  = "+strAutoOT);
        editTextAutoOvertime.setText(strAutoOT);

        switchOvertime = (Switch)mView.findViewById(R.id.switchOvertime);
        if(bAutoOT) {
            switchOvertime.setChecked(true);
        }
        else
        {
            switchOvertime.setChecked(false);
        }

        radioStartDay = (RadioGroup)mView.findViewById(R.id.radioGroupStartDay);
        radioSat = (RadioButton)mView.findViewById(R.id.radioButtonSat);
        radioSun = (RadioButton)mView.findViewById(R.id.radioButtonSun);
        radioMon = (RadioButton)mView.findViewById(R.id.radioButtonMon);
        radioTue = (RadioButton)mView.findViewById(R.id.radioButtonTue);
        radioWed = (RadioButton)mView.findViewById(R.id.radioButtonWed);
        radioThu = (RadioButton)mView.findViewById(R.id.radioButtonThu);
        radioFri = (RadioButton)mView.findViewById(R.id.radioButtonFri);
        // The stored start day must parse as an integer; 0 through 6 map to Saturday through
        // Friday, and any other number leaves every button unchecked.
        int iStartDay = Integer.parseInt(Prefs.Read(getActivity().getApplicationContext(),"startday"));
        if(iStartDay==0) radioSat.setChecked(true);
        if(iStartDay==1) radioSun.setChecked(true);
        if(iStartDay==2) radioMon.setChecked(true);
        if(iStartDay==3) radioTue.setChecked(true);
        if(iStartDay==4) radioWed.setChecked(true);
        if(iStartDay==5) radioThu.setChecked(true);
        if(iStartDay==6) radioFri.setChecked(true);
        // Attached after the initial check, so loading does not write back. The saved value is the
        // checked button's position among the group's children, so it matches the 0 = Saturday
        // mapping above only while the layout keeps that order; checking the third child saves "2"
        // (Monday).
        radioStartDay.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                int index = group.indexOfChild(group.findViewById(checkedId));
                Log.d("INT","SAVE StartDate index="+index);
                if(index==0) Prefs.Write(getActivity().getApplicationContext(),"startday","0");
                if(index==1) Prefs.Write(getActivity().getApplicationContext(),"startday","1");
                if(index==2) Prefs.Write(getActivity().getApplicationContext(),"startday","2");
                if(index==3) Prefs.Write(getActivity().getApplicationContext(),"startday","3");
                if(index==4) Prefs.Write(getActivity().getApplicationContext(),"startday","4");
                if(index==5) Prefs.Write(getActivity().getApplicationContext(),"startday","5");
                if(index==6) Prefs.Write(getActivity().getApplicationContext(),"startday","6");
            }
        });
        // Only admin users may change the week start day
        if(!adminuser) {
            for (int i = 0; i < radioStartDay.getChildCount(); i++) {
                radioStartDay.getChildAt(i).setEnabled(false);
            }
        }

        radioTimeInterval = (RadioGroup)mView.findViewById(R.id.radioGroupTimeInterval);
        radioTime1  = (RadioButton) mView.findViewById(R.id.radioButton1);
        radioTime5  = (RadioButton) mView.findViewById(R.id.radioButton5);
        radioTime10 = (RadioButton) mView.findViewById(R.id.radioButton10);
        radioTime15 = (RadioButton) mView.findViewById(R.id.radioButton15);
        // Stored as the interval itself, not an index: 1, 5, 10 or 15 checks the matching button,
        // and any other value checks none.
        int iTimeInterval = Integer.parseInt(Prefs.Read(getActivity().getApplicationContext(),"timeinterval"));
        if(iTimeInterval==1) radioTime1.setChecked(true);
        if(iTimeInterval==5) radioTime5.setChecked(true);
        if(iTimeInterval==10) radioTime10.setChecked(true);
        if(iTimeInterval==15) radioTime15.setChecked(true);
        // Maps child position to interval value, so position 2 saves "10"; like the start-day
        // group, this depends on the layout ordering the buttons 1, 5, 10, 15.
        radioTimeInterval.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                int index = group.indexOfChild(group.findViewById(checkedId));
                Log.d("INT","SAVE INTERVAL index="+index);
                if(index==0) Prefs.Write(getActivity().getApplicationContext(),"timeinterval","1");
                if(index==1) Prefs.Write(getActivity().getApplicationContext(),"timeinterval","5");
                if(index==2) Prefs.Write(getActivity().getApplicationContext(),"timeinterval","10");
                if(index==3) Prefs.Write(getActivity().getApplicationContext(),"timeinterval","15");
            }
        });

        // Called after switchOvertime has its loaded state, so setting that state above neither
        // rewrites weeklyotcalc nor shows a toast.
        addListeners();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;

        // Height is 80% of the screen width in pixels, so a 1080-pixel-wide screen gives 864; the
        // image is stretched to the full width.
        int scaledimageheight = (int)(((float)width/100.0)* 80.0);
        Log.d("TEST","size  width="+width);
        Log.d("TEST","size height="+scaledimageheight);

        imageViewHint.getLayoutParams().width = width;
        imageViewHint.getLayoutParams().height = scaledimageheight;

        // Hidden after being loaded and wired, so their listeners stay attached but the user
        // cannot reach these controls.
        switchOvertime.setVisibility(Switch.GONE);
        editTextAutoOvertime.setVisibility(EditText.GONE);
        labelOvertime.setVisibility(TextView.GONE);

        return view;
    }

    /**
     * Calendar built from the tapped field's current or default time; replaced on every click and
     * handed to the dialog, where it becomes activeDate.
     */
    private Calendar startDate;
    private void addListeners()
    {
        // Start and finish open showDateDialog and break and overtime open showDurationDialog.
        // Each handler sets Time_Label first because createdDialog reads it for the title, and
        // stops when getDefaultTime returns null because the field text could not be parsed.
        editTextSt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view)
            {
                Time_Label="Start Time";
                // Type 1 selects the 08:00 default; the call also loads hour and minute, which
                // become the picker's starting values.
                Date mDate = getDefaultTime(1,editTextSt);
                if(mDate == null) return;
                startDate = Calendar.getInstance();
                startDate.setTime(mDate);
                showDateDialog(editTextSt,startDate);
            }
        });

        editTextBr.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Time_Label="Break Duration";

                Date mDate = getDefaultTime(3,editTextBr);
                if(mDate == null) return;
                startDate = Calendar.getInstance();
                startDate.setTime(mDate);
                showDurationDialog(editTextBr,startDate);
            }
        });

        editTextEn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Time_Label="Finish Time";
                Date mDate = getDefaultTime(2,editTextEn);
                if(mDate == null) return;
                startDate = Calendar.getInstance();
                startDate.setTime(mDate);
                showDateDialog(editTextEn,startDate);
            }
        });

        editTextOt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Time_Label="Overtime Duration";

                Date mDate = getDefaultTime(4,editTextOt);
                if(mDate == null) return;
                startDate = Calendar.getInstance();
                startDate.setTime(mDate);
                showDurationDialog(editTextOt,startDate);
            }
        });

        // Writes the weeklyotcalc flag on every toggle and confirms the new state with a long
        // toast.
        switchOvertime.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if(isChecked)
                {
                    Prefs.WriteBoolean(getActivity().getApplicationContext(),"weeklyotcalc",true);
                    Toast.makeText(getActivity().getApplicationContext(),"Automatic overtime calc is ON", Toast.LENGTH_LONG).show();
                }
                else
                {
                    Prefs.WriteBoolean(getActivity().getApplicationContext(),"weeklyotcalc",false);
                    Toast.makeText(getActivity().getApplicationContext(),"Automatic overtime calc is OFF", Toast.LENGTH_LONG).show();
                }
            }
        });

        editTextAutoOvertime.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                // Saves only when focus leaves the field, so typing alone stores nothing; an empty
                // entry is stored as "40" while the field itself stays empty.
                if(!hasFocus)
                {
                    String str = editTextAutoOvertime.getText().toString();
                    if(str.length()==0) str = "40";
                    Prefs.Write(getActivity().getApplicationContext(),"weeklyothours",str);
                    Log.d("TEST","Saving limit = "+str);
                }
            }
        });

    }

    /**
     * Ids that select the picker variant in createdDialog; any other id makes it return null.
     */
    static final int DATE_DIALOG_ID = 0;
    static final int TIME_DIALOG_ID = 1;
    /**
     * Calendar and field the open picker writes to; both are overwritten whenever a dialog is
     * shown, so only the latest picker's target is kept.
     */
    private Calendar activeDate;
    private EditText activeDateDisplay;
    /**
     * Sets the shared target before the picker is built, because timeSetListener reads
     * activeDateDisplay when the user confirms.
     */
    public void showDateDialog(EditText dateDisplay, Calendar date)
    {
        activeDateDisplay = dateDisplay;
        activeDate = date;
        Dialog mDial = createdDialog(DATE_DIALOG_ID);
        mDial.show();
    }

    public void showDurationDialog(EditText dateDisplay, Calendar date)
    {
        activeDateDisplay = dateDisplay;
        activeDate = date;
        Dialog mDial = createdDialog(TIME_DIALOG_ID);
        mDial.show();
    }

    // DATE_DIALOG_ID: 12-hour time picker; TIME_DIALOG_ID: 24-hour duration picker with a Clear button
    protected Dialog createdDialog(int id)
    {
        switch(id)
        {
            case DATE_DIALOG_ID:
                // Opens at the hour and minute that getDefaultTime filled in for the tapped field.
                final TimePickerDialog dd = new TimePickerDialog(getActivity(), android.R.style.Theme_Holo_Light_Dialog_NoActionBar,timeSetListener,hour, minute,false);
                dd.setTitle(Time_Label);

                return dd;

            case TIME_DIALOG_ID:
                final TimePickerDialog td = new TimePickerDialog(getActivity(), android.R.style.Theme_Holo_Light_Dialog_NoActionBar,timeSetListener,hour, minute,true);
                td.setTitle(Time_Label);

                // Clear zeroes hour and minute, so updateDisplay empties the field and stores an
                // empty string under that field's key; timeSetListener is not called.
                td.setButton(Dialog.BUTTON_NEUTRAL, "Clear",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        hour = 0;
                        minute = 0;
                        updateDisplay(activeDateDisplay,activeDate);
                        td.dismiss();
                    }
                });

                return td;
        }
        return null;
    }

    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener()
    {
        public void onDateSet(DatePicker view, int year, int month, int day)
        {
            Log.d("TEST","DATE SET");
            activeDate.set(Calendar.YEAR,year);
            activeDate.set(Calendar.MONTH,month);
            activeDate.set(Calendar.DAY_OF_MONTH,day);
            updateDisplay(activeDateDisplay,activeDate);
            unregisterDateDisplay();
        }
    };

    /**
     * Shared by both picker variants. It copies the chosen time into hour and minute because
     * updateDisplay formats from those fields and not from the Calendar, then shows and saves the
     * value at once.
     */
    private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener()
    {
        public void onTimeSet(TimePicker view, int hourOfDay, int minuteOfHour)
        {
            Log.d("TEST","TIME SET");
            activeDate.set(Calendar.HOUR_OF_DAY,hourOfDay);
            activeDate.set(Calendar.MINUTE,minuteOfHour);

            hour   = hourOfDay;
            minute = minuteOfHour;
            updateDisplay(activeDateDisplay,activeDate);
        }
    };

    private void unregisterDateDisplay()
    {
        activeDateDisplay = null;
        activeDate = null;
    }

    /**
     * Returns the field's time as a Date parsed with HH:mm and, as a side effect, sets hour and
     * minute. An empty field falls back by type: 1 gives 08:00, 2 gives 17:00, 3 gives 00:30 and 4
     * gives 00:00. For "07:45" it sets hour 7 and minute 45 and parses "7:45". Text that does not
     * split into two integers, such as "abc", throws; the message is shown as a toast and null is
     * returned, so the caller opens no dialog.
     */
    private Date getDefaultTime(int timetype, EditText OwnEditText)
    {
        int time_length = OwnEditText.getText().length();
        String myTime = OwnEditText.getText().toString();
        if(myTime.matches(""))
        {
            if(timetype==1) myTime = "08:00";
            else if(timetype==2) myTime	= "17:00";
            else if(timetype==3) myTime	= "00:30";
            else if(timetype==4) myTime = "00:00";
            else myTime = null;
        }

        String[] startTime = myTime.split(":");
        Date date = null;
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        try
        {
            hour = Integer.valueOf(startTime[0]);
            minute = Integer.valueOf(startTime[1]);
            date = sdf.parse(hour+":"+minute);
        }
        catch(Exception e)
        {
            Toast.makeText(getActivity(), e.getMessage().toString(), Toast.LENGTH_SHORT).show();
        }
        return date;
    }

    /**
     * Formats from the hour and minute fields, not from the date argument. 00:00 counts as unset:
     * the field is cleared and myTime stays empty, so picking midnight stores an empty string.
     * Otherwise both parts are zero-padded, so hour 9 and minute 5 give "09:05".
     */
    private void updateDisplay(EditText dateDisplay, Calendar date)
    {
        Log.d("TEST","updateDisplay "+hour+"h "+minute+"m");

        StringBuilder myTime = new StringBuilder();
        if(hour==0 & minute==0)
        {
            dateDisplay.setText("");
        }
        else
        {
            myTime = new StringBuilder();
            myTime.append(pad(hour));
            myTime.append(":");
            myTime.append(pad(minute));
            dateDisplay.setText(myTime);
        }
        // The view tag decides which preference the value is stored under
        String textTag = dateDisplay.getTag().toString();
        Log.d("TEST","TAG = "+textTag);

        // The field must carry a tag in the layout; a tag other than these four updates the text
        // but saves nothing.
        if(textTag.equals("START") ) Prefs.Write(getActivity(),"starttime",myTime.toString());
        if(textTag.equals("END") ) Prefs.Write(getActivity(),"finishtime",myTime.toString());
        if(textTag.equals("BREAK") ) Prefs.Write(getActivity(),"breaktime",myTime.toString());
        if(textTag.equals("OVERTIME") ) Prefs.Write(getActivity(),"overtime",myTime.toString());
    }

    /**
     * Gives values below 10 a leading zero, so 7 becomes "07" and 12 stays "12".
     */
    private static String pad(int c)
    {
        if(c>=10) return String.valueOf(c);
        else return "0"+String.valueOf(c);
    }
}
