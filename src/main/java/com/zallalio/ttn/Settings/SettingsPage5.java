/*
 * Settings page fragment that shows the PDF and timesheet labels, personal details, PDF password
 * and quality, the new-line-per-task choice and the app language, copying each value between Prefs
 * and its widget. loadValues fills the widgets when the view is created and again on every
 * onStart. saveValues writes every field back, renames the user in the local time entry and user
 * tables, then lets uploadSettingsFragment decide whether to send the name to the server. Saving
 * is triggered when any text field loses focus, and by onStop and onBackPressed; the radio group
 * and spinner write their own keys directly.
 */
package com.zallalio.ttn.Settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.zallalio.ttn.Network.UserUpload;
import com.zallalio.ttn.R;
import com.zallalio.ttn.Structs.TimeEntryRepo;
import com.zallalio.ttn.UtilityFunctions;

public class SettingsPage5 extends Fragment implements UserUpload.UserUploadResponse {

    /**
     * Host activity captured in onAttach; every Prefs, database, dialog and upload call uses it,
     * so it must be set before onCreateView runs, which the fragment lifecycle ensures.
     */
    private Context mContext;

    ImageButton btnInfo;

    View view;
    UtilityFunctions util;

    Spinner language_spinner;

    EditText editTextName, editTextHeading, editTextLine1, editTextLine2, editTextLine3, editTextLine4,
                editTextPhone,editTextCurrencyLabel,editTextNotes,
            editTextNameTitle,editTextSignatureLabel,
            editTextManagerTitle,editTextManagerSignatureLabel,
            editTextWorkLabel,editTextExpenseLabel,editTextRefLabel,
            editTextRefValue,editTextPDFPassword,editTextPDFQuality,
            editTextSubHeading, editTextCompanyLabel, editTextProjectLabel, editTextClientLabel;

    EditText editTextCustomUnits, editTextCustomTitle;

    RadioGroup radioTask;
    RadioButton radioYes, radioNo;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d("SETT", "SETTINGS PAGE 4");

        view = inflater.inflate(R.layout.activity_settings_5, container, false);

        util = new UtilityFunctions(mContext);

        btnInfo = view.findViewById(R.id.btnInfo);
        editTextHeading = view.findViewById(R.id.editTextTimesheet); // for heading
        editTextSubHeading= view.findViewById(R.id.editTextSubHeading); // for sub heading
        editTextName = view.findViewById(R.id.editTextYourName); // for name
        editTextPhone = view.findViewById(R.id.editTextYourPhone); // for phone
        editTextNotes = view.findViewById(R.id.editTextNotes); // for notes
        editTextCustomTitle = view.findViewById(R.id.editTextCustomTitle); // for custom title
        editTextCustomUnits = view.findViewById(R.id.editTextCustomUnits); // for custom units
        // EXTRA LABELS
        editTextWorkLabel = view.findViewById(R.id.editTextWorkLabel); // for work label
        editTextCurrencyLabel = view.findViewById(R.id.editTextCurrencyLabel); // for currency symbol

        editTextNameTitle = view.findViewById(R.id.editTextNameTitle); // for Your Name label
        editTextSignatureLabel = view.findViewById(R.id.editTextSignatureLabel); // for Your Signature label

        editTextManagerTitle = view.findViewById(R.id.editTextManagerTitle); // for Manager Name label
        editTextManagerSignatureLabel = view.findViewById(R.id.editTextManagerSignatureLabel); // for Manager Signature label

        editTextClientLabel = view.findViewById(R.id.editTextClientLabel); // for Client label
        editTextProjectLabel = view.findViewById(R.id.editTextProjectLabel); // for Project label
        editTextExpenseLabel = view.findViewById(R.id.editTextExpenseLabel); // for ExpenseLabel label
        editTextCompanyLabel = view.findViewById(R.id.editTextCompanyLabel); // for Company label


        editTextLine1 = view.findViewById(R.id.editTextLine1); // for line1
        editTextLine2 = view.findViewById(R.id.editTextLine2); // for line2
        editTextLine3 = view.findViewById(R.id.editTextLine3); // for line3
        editTextLine4 = view.findViewById(R.id.editTextLine4); // for line4

        editTextPDFPassword = view.findViewById(R.id.editTextPDFPassword); // for password
        editTextPDFQuality = view.findViewById(R.id.editTextPDFQuality); // for PDF quality

        editTextCustomUnits = view.findViewById(R.id.editTextCustomUnits);
        editTextCustomTitle = view.findViewById(R.id.editTextCustomTitle);

        editTextRefLabel = view.findViewById(R.id.editTextRefLabel);
        editTextRefValue = view.findViewById(R.id.editTextRefValue);

        editTextHeading.setTag("1");

        radioTask = (RadioGroup)view.findViewById(R.id.radioGroupTask);
        radioYes = (RadioButton)view.findViewById(R.id.radioYes);
        radioNo = (RadioButton)view.findViewById(R.id.radioNo);

        language_spinner = view.findViewById(R.id.language_spinner);
        language_spinner.setBackgroundResource(R.drawable.edittext_bg);


        // Values are loaded before addListeners attaches the radio listener, so checking a radio
        // button here does not write newlinetask back.
        loadValues();

        addListeners();

        boolean boolAdmin = Prefs.ReadBoolean(mContext,"adminuser", false);

        // Non-admins get these fields disabled, but saveValues still writes their loaded text
        // back, so those keys keep whatever Prefs already held.
        if (boolAdmin==false) {
            editTextHeading.setEnabled(false);
            editTextClientLabel.setEnabled(false); editTextProjectLabel.setEnabled(false);
            editTextCompanyLabel.setEnabled(false);
            editTextExpenseLabel.setEnabled(false);

            editTextName.setEnabled(false);

            editTextLine1.setEnabled(false);
            editTextLine2.setEnabled(false);
            editTextLine3.setEnabled(false);
            editTextLine4.setEnabled(false);

            editTextCurrencyLabel.setEnabled(false);

            editTextCustomUnits.setEnabled(false);
            editTextCustomTitle.setEnabled(false);

        }

        return view;

    }


    /**
     * Name as it stood at the last loadValues; uploadSettingsFragment compares it with the saved
     * name. It is refreshed only by loadValues, so after a name change each later save repeats the
     * upload until the next onStart.
     */
    String m_fullName;

    /**
     * Copies each stored Prefs value into its widget; runs from onCreateView and from every
     * onStart, so the widgets match anything written while the page was stopped.
     */
    private void loadValues() {


        Log.d("SETT","loadValues()");

        boolean boolAdmin = Prefs.ReadBoolean(mContext,"adminuser", false);

        // COMPANY NAME
        String strCompanyName = Prefs.Read(mContext,"companyname");
        String strDisplayName = Prefs.Read(mContext,"companydisplayname");
        String strCompanyLabel;

        // The display name wins when it is non-empty; e.g. companyname "A" with an empty
        // companydisplayname shows "A", and the next save stores "A" as companydisplayname.
        if (strDisplayName!=null && !strDisplayName.equals("")) strCompanyLabel = strDisplayName;
        else
            strCompanyLabel = strCompanyName;

        editTextCompanyLabel.setText(strCompanyLabel);

        editTextLine1.setText(Prefs.Read(mContext,"line1"));
        editTextLine2.setText(Prefs.Read(mContext,"line2"));
        editTextLine3.setText(Prefs.Read(mContext,"line3"));
        editTextLine4.setText(Prefs.Read(mContext,"line4"));

        editTextCurrencyLabel.setText(Prefs.Read(mContext,"symbol"));
        editTextHeading.setText(Prefs.Read(mContext,"heading"));
        editTextSubHeading.setText(Prefs.Read(mContext,"subheading"));

        editTextName.setText(Prefs.Read(mContext,"yourname"));

        m_fullName = Prefs.Read(mContext,"yourname"); // store for user name save

        editTextPhone.setText(Prefs.Read(mContext,"yourphone"));

        editTextNameTitle.setText(Prefs.Read(mContext,"nametitle"));
        editTextSignatureLabel.setText(Prefs.Read(mContext,"sigtitle"));

        editTextManagerTitle.setText(Prefs.Read(mContext,"managernametitle"));
        editTextManagerSignatureLabel.setText(Prefs.Read(mContext,"managersigtitle"));


        editTextWorkLabel.setText(Prefs.Read(mContext,"labourtitle")); // for work label
        editTextExpenseLabel.setText(Prefs.Read(mContext,"expenselabel")); // for ExpenseLabel label
        editTextClientLabel.setText(Prefs.Read(mContext,"clientlabel")); // for Client label
        editTextProjectLabel.setText(Prefs.Read(mContext,"projectlabel")); // for Project label

        editTextPDFPassword.setText(Prefs.Read(mContext,"pdfpassword"));
        editTextPDFQuality.setText(Prefs.Read(mContext,"pdf_scale"));

        editTextNotes.setText(Prefs.Read(mContext,"disclaimer"));

        editTextCustomTitle.setText(Prefs.Read(mContext,"measurementlabel"));
        editTextCustomUnits.setText(Prefs.Read(mContext,"units"));

        editTextRefLabel.setText(Prefs.Read(mContext,"reflabel"));
        editTextRefValue.setText(Prefs.Read(mContext,"refvalue"));

        String strTaskLine = Prefs.Read(mContext,"newlinetask");
        // Matching ignores case, so "yes" or "YES" checks Yes; any other value, including an empty
        // one, checks No.
        if (strTaskLine.toLowerCase().equals("yes")) radioYes.setChecked(true);
        else radioNo.setChecked(true);

        String strLanguage = Prefs.Read(mContext,"language");
        // Spinner positions 1 to 4 map to en, fr, cn and hi; an empty value or any other code,
        // including it, pl, de, es and pt that saveLanguage can store, selects position 0.
        if (strLanguage.equals("")) language_spinner.setSelection(0);
        else if (strLanguage.equals("en")) language_spinner.setSelection(1);
        else if (strLanguage.equals("fr")) language_spinner.setSelection(2);
        else if (strLanguage.equals("cn")) language_spinner.setSelection(3);
        else if (strLanguage.equals("hi")) language_spinner.setSelection(4);
        else language_spinner.setSelection(0);

    }

    /**
     * Writes every field back to Prefs on each call, whichever field triggered it, then runs the
     * two name updates and the upload check.
     */
    public void saveValues() {

        Log.d("SETTT","saveValues()");

        // yourname is written first because uploadSettingsFragment reads it back from Prefs to
        // compare with m_fullName.
        Prefs.Write(mContext,"yourname", editTextName.getText().toString());
        String strUserID = Prefs.Read(mContext,"userid");
        String strFullName = editTextName.getText().toString();
        // escape quotes for the SQL literal
        String strSqlName = strFullName.replace("'", "''");
        // Only this user's time entries with Submitted = 0 take the new name; entries with any
        // other Submitted value keep the name they already hold.
        String strUpdate1 = "UPDATE tblTimeEntry SET Fullname = '"+strSqlName+"'  WHERE UserID = "+strUserID+" AND Submitted = 0;";
        TimeEntryRepo dbcon = new TimeEntryRepo(mContext);
        dbcon.exec_sql(strUpdate1);
        // The whole name goes into both Fullname and FirstName and Surname is cleared, so "A B" is
        // stored with FirstName "A B" and an empty Surname.
        String strUpdate2 = "UPDATE tblUsers SET Fullname = '"+strSqlName+"', FirstName = '"+strSqlName+"', Surname = ''  WHERE UserID="+strUserID+";";
        dbcon.exec_sql(strUpdate2);

        Prefs.Write(mContext,"yourphone", editTextPhone.getText().toString());

        Prefs.Write(mContext,"line1", editTextLine1.getText().toString());
        Prefs.Write(mContext,"line2", editTextLine2.getText().toString());
        Prefs.Write(mContext,"line3", editTextLine3.getText().toString());
        Prefs.Write(mContext,"line4", editTextLine4.getText().toString());

        Prefs.Write(mContext,"heading", editTextHeading.getText().toString());
        Prefs.Write(mContext,"subheading", editTextSubHeading.getText().toString());
        Prefs.Write(mContext,"companydisplayname", editTextCompanyLabel.getText().toString());

        Prefs.Write(mContext,"disclaimer", editTextNotes.getText().toString());


        Prefs.Write(mContext,"symbol", editTextCurrencyLabel.getText().toString());

        Prefs.Write(mContext,"nametitle", editTextNameTitle.getText().toString());
        Prefs.Write(mContext,"sigtitle", editTextSignatureLabel.getText().toString());

        Prefs.Write(mContext,"managernametitle", editTextManagerTitle.getText().toString());
        Prefs.Write(mContext,"managersigtitle", editTextManagerSignatureLabel.getText().toString());


        Prefs.Write(mContext,"labourtitle",editTextWorkLabel.getText().toString());
        Prefs.Write(mContext,"expenselabel", editTextExpenseLabel.getText().toString());

        Prefs.Write(mContext,"reflabel", editTextRefLabel.getText().toString());
        Prefs.Write(mContext,"refvalue", editTextRefValue.getText().toString());

        Prefs.Write(mContext,"clientlabel", editTextClientLabel.getText().toString());
        Prefs.Write(mContext,"projectlabel", editTextProjectLabel.getText().toString());

        Prefs.Write(mContext,"measurementlabel", editTextCustomTitle.getText().toString());
        Prefs.Write(mContext,"units", editTextCustomUnits.getText().toString());

        // Only save if 5 characters or more
        String strPassword = editTextPDFPassword.getText().toString();
        // E.g. "abcd" (4 characters) clears the stored password, while "abcde" is stored as typed.
        if (strPassword.length()>=5)
            Prefs.Write(mContext,"pdfpassword", strPassword);
        else Prefs.Write(mContext,"pdfpassword", "");

        // Keep the PDF scale between 100 and 300, defaulting to 100
        String strPDFQuality = editTextPDFQuality.getText().toString();
        int intPDFQuality = 100;
        if (strPDFQuality.length()==0) strPDFQuality = "100";

        // E.g. "" becomes "100"; "450" parses to 450 and is stored as "300"; "50" becomes "100";
        // "150" is kept; "abc" fails to parse, so intPDFQuality stays 100 and the text is reset to
        // "100".
        try {
            intPDFQuality = Integer.valueOf(strPDFQuality);
        } catch (NumberFormatException e) {
            strPDFQuality = "100";
        }

        if (intPDFQuality>300) strPDFQuality = "300";
        else if (intPDFQuality< 100) strPDFQuality = "100";

        Prefs.Write(mContext,"pdf_scale", strPDFQuality);

        // Must run after yourname is written above, since the upload decision compares that stored
        // value with m_fullName.
        uploadSettingsFragment();

    }

    /**
     * Wires one shared focus listener to every text field, plus the radio, spinner and info button
     * handlers; called once from onCreateView, after loadValues.
     */
    private void addListeners() {

        View.OnFocusChangeListener onFocusChangeListener =  new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only focus loss saves, so moving from one field to the next saves the whole page
                // once per move.
                if (!hasFocus) {
                    saveValues();
                    Log.d("SETTT","lost focus : " + v.toString() );
                }
                else
                    Log.d("SETTT","has focus : " + v.toString() );
            }
        };

        editTextHeading.setOnFocusChangeListener(onFocusChangeListener);
        editTextSubHeading.setOnFocusChangeListener(onFocusChangeListener);
        editTextCustomTitle.setOnFocusChangeListener(onFocusChangeListener);
        editTextCustomUnits.setOnFocusChangeListener(onFocusChangeListener);
        editTextClientLabel.setOnFocusChangeListener(onFocusChangeListener);
        editTextProjectLabel.setOnFocusChangeListener(onFocusChangeListener);
        editTextCompanyLabel.setOnFocusChangeListener(onFocusChangeListener);
        editTextName.setOnFocusChangeListener(onFocusChangeListener);
        editTextPhone.setOnFocusChangeListener(onFocusChangeListener);
        editTextLine1.setOnFocusChangeListener(onFocusChangeListener);
        editTextLine2.setOnFocusChangeListener(onFocusChangeListener);
        editTextLine3.setOnFocusChangeListener(onFocusChangeListener);
        editTextLine4.setOnFocusChangeListener(onFocusChangeListener);
        editTextCurrencyLabel.setOnFocusChangeListener(onFocusChangeListener);
        editTextNameTitle.setOnFocusChangeListener(onFocusChangeListener);
        editTextSignatureLabel.setOnFocusChangeListener(onFocusChangeListener);

        editTextManagerTitle.setOnFocusChangeListener(onFocusChangeListener);
        editTextManagerSignatureLabel.setOnFocusChangeListener(onFocusChangeListener);

        editTextNotes.setOnFocusChangeListener(onFocusChangeListener);
        editTextWorkLabel.setOnFocusChangeListener(onFocusChangeListener);
        editTextExpenseLabel.setOnFocusChangeListener(onFocusChangeListener);
        editTextRefValue.setOnFocusChangeListener(onFocusChangeListener);
        editTextRefLabel.setOnFocusChangeListener(onFocusChangeListener);

        editTextPDFPassword.setOnFocusChangeListener(onFocusChangeListener);
        editTextPDFQuality.setOnFocusChangeListener(onFocusChangeListener);

        radioTask.setOnCheckedChangeListener (new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // find the radiobutton by returned id
                View radioButton = group.findViewById(checkedId);
                int index = group.indexOfChild(radioButton);

                // An id matching neither button, as after the group is cleared, writes nothing.
                if (checkedId == R.id.radioYes) {
                    Prefs.Write(mContext,"newlinetask", "Yes");
                }
                if (checkedId == R.id.radioNo) {
                    Prefs.Write(mContext, "newlinetask", "No");
                }

            }

        });

        // Set max 5 characters for currency symbol
        editTextCurrencyLabel.setFilters( new InputFilter[] {new InputFilter.LengthFilter( 5 ) } ) ;

        language_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stores the code for the selected entry at once; it does not go through
                // saveValues or the upload.
                saveLanguage();

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        btnInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The image view is built in code and used as the dialog body; the neutral button
                // has no listener, so it only closes the dialog.
                ImageView imageView = new ImageView(mContext);
                imageView.setImageResource(R.drawable.pdf_labels);
                new AlertDialog.Builder(mContext)
                        .setTitle("Labels on PDF")
                        .setIcon(R.drawable.ic_info_black_24dp)
                        .setView(imageView)
                        .setNeutralButton(getString(R.string.done), null)
                        .show();


            }
        });

        btnInfo.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        btnInfo.setColorFilter(Color.argb(255, 255, 255, 255)); // White Tint
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        btnInfo.clearColorFilter();

                        break;
                    }
                }
                // Returning false leaves the touch unconsumed, so the click listener above still
                // runs after the tint is applied on press and cleared on release.
                return false;
            }
        });


    }

    /**
     * Not a Fragment override, so the host must call it. Saves, then has the host upload its
     * settings; the host must be a SettingsActivity or the cast throws ClassCastException.
     */
    public void onBackPressed() {

        Log.d("SETTT","S5 onBackPressed()");
        saveValues();

        ((SettingsActivity) getActivity()).uploadSettings();

    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs after the listeners are attached, so the radio setChecked inside loadValues fires
        // the radio listener and rewrites newlinetask as "Yes" or "No".
        loadValues();
    }

    @Override
    public void onStop() {

        Log.d("SETTT","S5 ONSTOP");

        // Saving and uploading on every stop persists the fields however the page is left, not
        // only through onBackPressed; the same SettingsActivity cast applies here.
        saveValues();

        ((SettingsActivity) getActivity()).uploadSettings();

        super.onStop();
    }


    /**
     * Maps the spinner's display text, or a bare code, to a language code. Each check runs on its
     * own and the last match wins; text that matches none leaves "", the same value the Device
     * entry stores.
     */
    private void saveLanguage() {

        String strLanguage = language_spinner.getSelectedItem().toString();

        String strLan = "";

        if (strLanguage.equals("Device")) strLan = "";
        if (strLanguage.equals("English")) strLan = "en";
        if (strLanguage.equals("en")) strLan = "en";
        if (strLanguage.equals("Français")) strLan = "fr";
        if (strLanguage.equals("fr")) strLan = "fr";
        if (strLanguage.equals("中文")) strLan = "cn";
        if (strLanguage.equals("cn")) strLan = "cn";
        if (strLanguage.equals("हिंदी")) strLan = "hi";
        if (strLanguage.equals("hi")) strLan = "hi";
        if (strLanguage.equals("Italian")) strLan = "it";
        if (strLanguage.equals("it")) strLan = "it";
        if (strLanguage.equals("Polish")) strLan = "pl";
        if (strLanguage.equals("pl")) strLan = "pl";
        // substring(0, 2) throws for text shorter than two characters; the catch swallows it and
        // keeps the code already chosen. E.g. "de_AT" gives "de", while "a" keeps "".
        try {
            if (strLanguage.equals("German")) strLan = "de";
            else if (strLanguage.substring(0, 2).equals("de")) strLan = "de";
        } catch (Exception e) {
        }

        if (strLanguage.equals("Español")) strLan = "es";
        if (strLanguage.equals("es")) strLan = "es";
        if (strLanguage.equals("Português")) strLan = "pt";
        if (strLanguage.equals("pt")) strLan = "pt";

        Log.d("LANG", "strLanguage = " + strLanguage);
        Log.d("LANG", "save lang = " + strLan);

        Prefs.Write(mContext, "language", strLan);

    }


    /**
     * Sends the user's name only when the user is an admin and the stored name differs from
     * m_fullName; TextUtils.equals treats two nulls as equal, so a null name on both sides uploads
     * nothing. UserUpload reports back to postUserUploadResult through its delegate field.
     */
    public void uploadSettingsFragment() {

        String strUser = Prefs.Read(mContext,"clientlabel");

        Log.d("USER"," ACTIVITY onBackPressed clientlabel="+strUser);

        // UPLOAD USERNAME TO SERVER

        boolean boolAdmin = Prefs.ReadBoolean(mContext, "adminuser", false);
        String strFullName = Prefs.Read(mContext, "yourname");
        boolean boolNameChanged = false;

        if (!TextUtils.equals(m_fullName, strFullName)) boolNameChanged = true;

        if (boolAdmin && boolNameChanged) {

            Log.d("USER", "SAVE NAME TO SERVER admin = " + boolAdmin);

            // SEND TO SERVER IF ADMIN
            UserUpload userUpload = new UserUpload(mContext);
            userUpload.delegate = this;
            userUpload.execute("BLANK");

        } else Log.d("USER", "NAME SAME - NOT SAVED");

    }

    @Override
    public void postUserUploadResult(Boolean success) {
        Log.d("SETT", "postCompanyUploadResult = " + success);
        success.booleanValue();

    }



}
