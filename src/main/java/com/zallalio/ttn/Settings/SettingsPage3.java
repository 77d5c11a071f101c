/*
 * Settings screen fragment that starts data syncs and a diagnostics upload, then receives their
 * results through delegate callbacks on this same object. Tapping download starts four downloads
 * (company, project, client, timesheet), each with this fragment as delegate, and then shows a
 * progress dialog that cannot be cancelled. Only the timesheet callback closes that dialog and
 * reports overall success; the other three speak up only on failure. Tapping diagnostics sends a
 * diagnostics string together with the saved company name and login email. For admin users, a
 * toggle stores in the admindownloadtime preference whether time is downloaded for all users.
 */
package com.zallalio.ttn.Settings;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.zallalio.ttn.Network.ClientDownload;
import com.zallalio.ttn.Network.CompanyDownload;
import com.zallalio.ttn.Network.DiagnosticsUpload;
import com.zallalio.ttn.Network.ProjectDownload;
import com.zallalio.ttn.Network.TimesheetDownload;
import com.zallalio.ttn.R;
import com.zallalio.ttn.UtilityFunctions;

public class SettingsPage3 extends Fragment implements View.OnClickListener,
        CompanyDownload.CompanyDownloadResponse,
        TimesheetDownload.TimesheetDownloadResponse,
        DiagnosticsUpload.DiagnosticsUploadResponse,
        ProjectDownload.ProjectDownloadResponse,
        ClientDownload.ClientDownloadResponse
{

    /**
     * mView and view both hold the same inflated layout root.
     */
    protected View mView;
    /**
     * Created on each download tap and dismissed only in postTimesheetDownloadResult, so it stays
     * on screen until that callback arrives.
     */
    private ProgressDialog pdLoading;
    /**
     * Host activity captured in onAttach, which the fragment lifecycle runs before onCreateView,
     * so later clicks and callbacks can use it for toasts, prefs and network tasks.
     */
    private Context mContext;

    Button btnDownload, btnDiagnostics;
    ToggleButton switchAdminDownloadTime;
    TextView textViewTime;


    View view;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        Log.d("SETT", "SETTINGS PAGE 3");

        View v = inflater.inflate(R.layout.activity_settings_3, container, false);
        view = v;
        mView = v;

        //DOWNLOAD TIMESHEETS
        btnDownload = (Button)view.findViewById(R.id.btnDownload);
        btnDownload.setOnClickListener(this);
        btnDownload.setBackgroundResource(R.drawable.button_border);

        //TROUBLESHOOTING
        btnDiagnostics = (Button)view.findViewById(R.id.btnDiagnostics);
        btnDiagnostics.setOnClickListener(this);
        btnDiagnostics.setBackgroundResource(R.drawable.button_border);


        switchAdminDownloadTime = (ToggleButton)view.findViewById(R.id.switchAdminDownloadTime);
        textViewTime = (TextView)view.findViewById(R.id.textViewDownloadTime);
        String read = Prefs.Read(getActivity().getApplicationContext(),"admindownloadtime");
        // Any stored value other than "0" shows the toggle as on, so "1" and any other text both
        // mean all users.
        if(read.equals("0")){
            switchAdminDownloadTime.setChecked(false);
        }else{
            switchAdminDownloadTime.setChecked(true);
        }
        // The toggle and its label are shown only when the adminuser preference is true, and it
        // defaults to false when unset.
        Boolean admin = Prefs.ReadBoolean(getActivity().getApplicationContext(),"adminuser",false);
        if(admin){
            switchAdminDownloadTime.setVisibility(View.VISIBLE);
            textViewTime.setVisibility(View.VISIBLE);
        }else{
            switchAdminDownloadTime.setVisibility(View.GONE);
            textViewTime.setVisibility(View.GONE);
        }

        // The listener is attached after the setChecked calls above, so restoring the saved state
        // neither writes the pref back nor shows a toast.
        switchAdminDownloadTime.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            String text = "Time will be downloaded for all users";
            if(isChecked){
                Prefs.Write(getActivity().getApplicationContext(),"admindownloadtime","1");

            }else{
                Prefs.Write(getActivity().getApplicationContext(),"admindownloadtime","0");
                text ="Only your time is downloaded";
            }

            new UtilityFunctions(mContext).CustomToast(mContext,text, 3,false);

        }
    });

        return view;
    }


    @Override
    public void onClick(View view) {

        switch(view.getId()) {

            case R.id.btnDiagnostics:
                String diagnostics = new UtilityFunctions(mContext).getDiagnosticsString();

                String loginEmail = Prefs.Read(mContext,"login_email");
                String companyName = Prefs.Read(mContext,"companyname");

                DiagnosticsUpload diagnosticsUpload = new DiagnosticsUpload(mContext);

                diagnosticsUpload.delegate = this;
                // Arguments go in the order company name, login email, diagnostics text, and the
                // outcome comes back through postDiagnosticsUploadResult.
                diagnosticsUpload.execute(companyName, loginEmail ,diagnostics);

                break;
            case R.id.btnDownload:
                Log.d("TEST", "DOWNLOAD TIME SHEETS");

              UtilityFunctions utilityFunctions = new UtilityFunctions(mContext);

                // Company Download
                CompanyDownload companyDownload = new CompanyDownload(mContext);
                companyDownload.delegate = this;
                // The four downloads are started one after another without waiting for each other,
                // and each reports through its own post...Result method; company, project and
                // client all receive the same literal argument.
                companyDownload.execute("BLANK");

                // Project Download
                ProjectDownload projectDownload = new ProjectDownload(mContext);
                projectDownload.delegate = this;
                projectDownload.execute("BLANK");

                // Client Download
                ClientDownload clientDownload = new ClientDownload(mContext);
                clientDownload.delegate = this;
                clientDownload.execute("BLANK");

                // TIMESHEET DOWNLOAD
                TimesheetDownload timesheetDownload = new TimesheetDownload(mContext);
                timesheetDownload.delegate = this;
                // The timesheet download is given a fixed date string instead of the literal the
                // other three receive.
                timesheetDownload.execute("2000-02-02");

                // Show progress indicator
                pdLoading = new ProgressDialog(mContext, R.style.MyAlertDialogStyle);
                pdLoading.setMessage("Downloading...");
                pdLoading.setCancelable(false);
                pdLoading.show();

                break;
        }


    }


    // DOWNLOAD COMPLETE CALLBACK
    @Override
    public void postTimesheetDownloadResult(Boolean result) {
        Log.d("NET","postTimesheetDownloadResult = " + result);
        // Dismissed before the toast whatever the result, so a failed sync also frees the screen.
        pdLoading.dismiss();
        if (result)
        {
            Toast.makeText(mContext,"SYNC COMPLETE", Toast.LENGTH_LONG).show();
        }
        else
        {
            Toast.makeText(mContext,"SYNC FAILED - Please check Internet Connection.", Toast.LENGTH_LONG).show();
        }
    }
    // Company DOWNLOAD COMPLETE CALLBACK
    @Override
    public void postCompanyDownloadResult(Boolean result) {
        Log.d("NET","postCompanyDownloadResult = " + result);
        // Company, project and client callbacks stay silent on success and leave the dialog alone;
        // the sync is reported as complete only from the timesheet result.
        if (!result)
        {
            Toast.makeText(mContext,"SYNC COMPANY FAILED", Toast.LENGTH_LONG).show();
        }
    }
    // Project DOWNLOAD COMPLETE CALLBACK
    @Override
    public void postProjectDownloadResult(Boolean result) {
        Log.d("NET","postCompanyDownloadResult = " + result);
        if (!result)
        {
            Toast.makeText(mContext,"SYNC PROJECT FAILED", Toast.LENGTH_LONG).show();
        }
    }

    // Client DOWNLOAD COMPLETE CALLBACK
    @Override
    public void postClientDownloadResult(Boolean result) {
        Log.d("NET","postClientDownloadResult = " + result);
        if (!result)
        {
            Toast.makeText(mContext,"SYNC CLIENT FAILED", Toast.LENGTH_LONG).show();
        }
    }
    // Diagnostics UPLOAD COMPLETE CALLBACK
    @Override
    public void postDiagnosticsUploadResult(Boolean result) {

        Log.d("NET","postDiagnosticsResult = " + result);
        // Success and failure differ only in the toast text, and both are logged under DIAG.
        if (result)
        {
            Log.d("DIAG", "RESULT\n" + result);
            Toast.makeText(mContext,"SUBMIT SUCCESFUL", Toast.LENGTH_LONG).show();

        }else{
            Log.d("DIAG", "RESULT\n" + result);
            Toast.makeText(mContext,"ERROR Connecting - Check connection", Toast.LENGTH_LONG).show();

        }

    }
}
