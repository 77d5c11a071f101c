/*
 * Settings fragment for leave entitlement: the user enters sick and annual leave days and a start
 * date, and the screen shows how much leave has been used and how much remains. Entitlements are
 * written to preferences when either field loses focus, and the start date is written when it is
 * picked in a date dialog. After each write, calcLeaveAllocation reads the preferences back,
 * counts leave records through TimeEntryRepo for the saved user id, and refills all seven fields.
 * The display is always rebuilt from preferences, so field text never feeds the counts directly.
 */
package com.zallalio.ttn.Settings;

import android.app.DatePickerDialog;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.zallalio.ttn.R;
import com.zallalio.ttn.Structs.TimeEntryRepo;

import java.util.Calendar;

public class SettingsPage4 extends Fragment implements View.OnClickListener {

        /**
         * The date picker's starting year, month and day, set from the current calendar each time
         * the start date field is tapped; mMonth is zero-based, as Calendar returns it.
         */
        private int mYear;
        private int mMonth;
        private int mDay;
        private int mHour;
        private int mMinute;

    EditText editTextStartDate,editTextAnnual,editTextAnnualUsed,editTextAnnualRem;
        EditText editTextSick,editTextSickUsed,editTextSickRem;

    View view;


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d("SETT", "SETTINGS PAGE 4");

        View v = inflater.inflate(R.layout.activity_settings_4, container, false);
        view = v;

        editTextStartDate = (EditText)view.findViewById(R.id.editTextStartDate);
        editTextAnnual = (EditText)view.findViewById(R.id.editTextAnnual);
        editTextAnnualUsed = (EditText)view.findViewById(R.id.editTextAnnualUsed);
        editTextAnnualRem = (EditText)view.findViewById(R.id.editTextAnnualRem);

        editTextSick = (EditText)view.findViewById(R.id.editTextSick);
        editTextSickUsed = (EditText)view.findViewById(R.id.editTextSickUsed);
        editTextSickRem = (EditText)view.findViewById(R.id.editTextSickRem);


        // set gravity
        editTextStartDate.setGravity(Gravity.CENTER);
        editTextStartDate.setBackgroundResource(R.drawable.edittext_bg);


        editTextAnnual.setGravity(Gravity.CENTER);
        editTextAnnual.setBackgroundResource(R.drawable.edittext_bg);


        editTextAnnualUsed.setGravity(Gravity.CENTER);
        editTextAnnualUsed.setBackgroundResource(R.drawable.edittext_bg_locked);


        editTextAnnualRem.setGravity(Gravity.CENTER);
        editTextAnnualRem.setBackgroundResource(R.drawable.edittext_bg_locked);




        editTextSick.setGravity(Gravity.CENTER);
        editTextSick.setBackgroundResource(R.drawable.edittext_bg);


        editTextSickUsed.setGravity(Gravity.CENTER);
        editTextSickUsed.setBackgroundResource(R.drawable.edittext_bg_locked);


        editTextSickRem.setGravity(Gravity.CENTER);
        editTextSickRem.setBackgroundResource(R.drawable.edittext_bg_locked);

        // Fills the fields from saved prefs before the listeners are attached, so the first render
        // already shows the counts.
        calcLeaveAllocation();


        editTextStartDate.setOnClickListener(this);

        // Losing focus is the only save trigger for both entitlement fields, so typing alone
        // writes nothing.
        editTextSick.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus)
                {
                   save();
                }
            }
        });
        editTextAnnual.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus)
                {
                    save();
                }
            }
        });

        // The derived used and remaining fields are disabled so they cannot be edited by hand.
        editTextSickUsed.setEnabled(false);
        editTextSickRem.setEnabled(false);
        editTextAnnualUsed.setEnabled(false);
        editTextAnnualRem.setEnabled(false);

        return view;

        }




    @Override
    public void onClick(View view) {

        switch(view.getId()) {

            case R.id.editTextStartDate:
            {
                // Start the picker on today's date
                Calendar c = Calendar.getInstance();

                    mYear = c.get(Calendar.YEAR);
                    mMonth = c.get(Calendar.MONTH);
                    mDay = c.get(Calendar.DAY_OF_MONTH);


                int sdk = Build.VERSION.SDK_INT;

                        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), 0,
                                new DatePickerDialog.OnDateSetListener() {

                                    @Override
                                    public void onDateSet(DatePicker view, int year,
                                                          int monthOfYear, int dayOfMonth) {
                                        // Set Date
                                        String day = String.format("%02d", dayOfMonth);
                                        // DatePicker months are zero-based, so monthOfYear 2
                                        // becomes "03", and a dayOfMonth of 5 becomes "05".
                                        String month = String.format("%02d", monthOfYear + 1);
                                        String yearText = String.format("%d", year);

                                        // Edit text display date in dd-mm-yyyy
                                        String minutesDate = day + "-" + month + "-" + yearText;

                                        // Saved prefs in yyyy-mm-dd
                                        String saveDate = yearText + "-" + month + "-" + day;

                                        editTextStartDate.setText(minutesDate);

                                       // Save prefs
                                        Prefs.Write(getActivity(),"entitlementstartdate",saveDate);

                                        // calcLeaveAllocation sets the start date field from the
                                        // saved pref, so the field ends up showing the yyyy-mm-dd
                                        // text written just above rather than the dd-mm-yyyy text.
                                        calcLeaveAllocation();


                                    }
                                }, mYear, mMonth, mDay);

                        datePickerDialog.show();
            }
        }

    }


    /**
     * Writes both entitlement fields to prefs and then redraws; called from the focus-loss
     * listener of either field.
     */
    private void save(){
        Log.d("TEST", "SAVE()");

        String sickin = editTextSick.getText().toString();
        String annualin = editTextAnnual.getText().toString();

        // Empty input is stored as "0" so that calcLeaveAllocation's parseInt never sees an empty
        // field; other non-numeric text is still stored as typed.
        if(sickin.length()==0)sickin="0";
        if(annualin.length()==0)annualin="0";

        Prefs.Write(getActivity(),"sickleaveentitlement",sickin);
        Prefs.Write(getActivity(),"annualleaveentitlement",annualin);
        // Rebuilding from prefs also writes the "0" back into a field that was emptied.
        calcLeaveAllocation();

    }


    private void calcLeaveAllocation(){

        String sick = Prefs.Read(getActivity(),"sickleaveentitlement");
        String annual = Prefs.Read(getActivity(),"annualleaveentitlement");
        String date = Prefs.Read(getActivity(),"entitlementstartdate");

        // Same empty-to-zero rule as in save, here covering prefs that were never written.
        if(sick.length()==0)sick="0";
        if(annual.length()==0)annual="0";

        editTextAnnual.setText(annual);
        editTextSick.setText(sick);
        editTextStartDate.setText(date);

        TimeEntryRepo ter = new TimeEntryRepo(getActivity());

        // Integer.parseInt throws NumberFormatException on text that is not a whole number, and
        // the same holds for the userid read below.
        int entitlementSick = Integer.parseInt(sick);
        int entitlementAnnual = Integer.parseInt(annual);

        int currentUserId = Integer.parseInt(Prefs.Read(getActivity(),"userid"));

        // Leave used, counted without a date range
        int leaveUsedSick = ter.countLeaveRecords("sickleave",currentUserId,"","");
        // Each count is taken per leave type for the current user id read from prefs.
        int leaveUsedAnnual = ter.countLeaveRecords("annualleave",currentUserId,"","");


        // Update UI
        String leaveUsedSickString = String.valueOf(leaveUsedSick);
        String leaveUsedAnnualString = String.valueOf(leaveUsedAnnual);

        // Remaining is entitlement minus used and may go negative: an entitlement of 10 with 12
        // records used shows -2.
        String leaveRemainingSickString = String.valueOf(entitlementSick-leaveUsedSick);
        String leaveRemainingAnnualString = String.valueOf(entitlementAnnual-leaveUsedAnnual);


        editTextSickUsed.setText(leaveUsedSickString);
        editTextAnnualUsed.setText(leaveUsedAnnualString);

        editTextSickRem.setText(leaveRemainingSickString);
        editTextAnnualRem.setText(leaveRemainingAnnualString);

    }

}
