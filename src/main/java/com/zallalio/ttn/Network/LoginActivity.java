/*
 * Runs the login screen. On creation it seeds missing preference defaults, checks local tables,
 * fetches a startup message from the server and fills the form from saved credentials. A login
 * press first tries an offline match against the saved email and password, but only while the
 * subscription has days left. Otherwise AsyncLogin posts the hex-encoded password to the server. A
 * successful login stores the returned profile in Prefs, starts five background downloads when a
 * network is present, opens MainActivity and finishes. The blue/green choice is kept in the
 * "server" preference, picks the base URL of every request, and is locked once a company id and an
 * email are saved.
 */
package com.zallalio.ttn.Network;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zallalio.ttn.InApp.InAppHelper;
import com.zallalio.ttn.MainActivity;
import com.zallalio.ttn.R;
import com.zallalio.ttn.Receipt.ReceiptRepo;
import com.zallalio.ttn.Settings.Prefs;
import com.zallalio.ttn.Structs.UserRepo;
import com.zallalio.ttn.StudentRepo;
import com.zallalio.ttn.UtilityFunctions;
import com.zallalio.ttn.misc.DeviceUuidFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the six download callback interfaces so the activity can act as delegate of each
 * download task; SyncRemoteData sets it as delegate on five of them.
 */
public class LoginActivity extends Activity implements TimesheetDownload.TimesheetDownloadResponse, ProjectDownload.ProjectDownloadResponse,
        ClientDownload.ClientDownloadResponse, CompanyDownload.CompanyDownloadResponse, TimesheetUpdates.TimesheetUpdatesResponse,
        UserDownload.UserDownloadResponse {

    /**
     * Counts every login press since onCreate, whether it succeeds or not; checkLogin refuses once
     * the count passes 4, and nothing in this class resets it except onCreate.
     */
    private int m_countLoginAttempts;
    private EditText etEmail, etPassword;
    private Button btnLogin;
    private Button btnRegister;
    /**
     * Request code for RegisterActivity; onActivityResult matches on it before refilling the form.
     */
    private int REGISTER_CODE = 1;
    private RadioGroup radioTTNGroup;
    private RadioButton radioTTNButtonGreen;
    private RadioButton radioTTNButtonBlue;
    private Context mContext;
    private TextView txtVersion, txtCompany;
    private ImageView imageLogo;
    private TextView txtStartup;
    /**
     * Dialog shown while checkLogin tries the local match; onStop and removeProgressDialog dismiss
     * it, and AsyncLogin shows its own separate dialog.
     */
    ProgressDialog pdLogin;
    private MainActivity mainActivity;
    private String TAG = "LOGINS";

    // interface
    public interface MyMethod {
        void method();
    }

    /**
     * Passes executeLater a callback whose only action is printing a refresh message to standard
     * output.
     */
    public void tellMainActivityExecuteLater() {
        mainActivity.executeLater(new MyMethod() {
            @Override
            public void method() {
                System.out.println("REFRESH Method");
            }
        });
    }

    /******************
     * OnCreate
     *****************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity itself serves as the Context for the inner tasks, listeners and Prefs calls
        // below.
        mContext = this;
        m_countLoginAttempts = 0;
        // Seeds missing preferences before any view reads them, so keys such as companyname and
        // companydisplayname already exist when the form is filled further down.
        checkUpdatedVersion();
        setContentView(R.layout.activity_login);

        txtStartup = (TextView) findViewById(R.id.txtStartup);
        // Starts the startup-message download; its onPostExecute writes into txtStartup, so that
        // view must be looked up first, as the line above does.
        AsyncStartupMessage downloadStartupMessage = new AsyncStartupMessage();
        downloadStartupMessage.execute("test");

        String locale = getResources().getConfiguration().locale.getCountry().toLowerCase();
        Log.d(TAG, "locale=" + locale);
        testAes();
        UtilityFunctions utils = new UtilityFunctions(mContext);
        String version = "TTN ver " + utils.getAppVersion();
        Log.d("TEST", "ver: " + version);
        txtVersion = (TextView) findViewById(R.id.txtVersion);
        etEmail = (EditText) findViewById(R.id.email);
        etPassword = (EditText) findViewById(R.id.password);
        btnLogin = (Button) findViewById(R.id.btnLogin);
        imageLogo = (ImageView) findViewById(R.id.imageLogo);
        txtCompany = (TextView) findViewById(R.id.txtCompany);

        // The floating button opens an email chooser through sendEmail.
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendEmail();
            }
        });

        Prefs.Read(this, "companyid");


        etEmail.setBackgroundResource(R.drawable.edittext_focus_rounded);
        etPassword.setBackgroundResource(R.drawable.edittext_focus_rounded);

        // Turns off suggestions so the keyboard does not autocorrect the address.
        etEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        txtVersion.setText(version);


        btnRegister = (Button) findViewById(R.id.btnRegister);
        // Prefills both fields from the last successful login. The password is only saved when the
        // server reported codeactive 0 and is cleared after a rejection, so that field may come up
        // empty.
        String email = Prefs.Read(this, "login_email");
        String password = Prefs.Read(this, "login_password");
        etEmail.setText(email);
        etPassword.setText(password);

        // A saved address longer than 3 characters is taken as real, so focus jumps straight to
        // the password.
        if (email.length() > 3) {
            etPassword.requestFocus();
        }

        String companyid = Prefs.Read(mContext, "companyid");
        Log.d(TAG, "companyid=" + companyid);

        // A stored company id means a login or registration already succeeded on this device, so
        // the register button is hidden.
        if (!companyid.isEmpty()) {
            btnRegister.setVisibility(View.GONE);
        }
        addListenerOnButton();

        // Marks both sync steps as not done each time the login screen is created.
        Prefs.Write(this, "approveddownload", "notdone");
        Prefs.Write(this, "expensesync", "notdone");


        // When the receipt structure check returns false, receipts are switched off and the
        // expense filter is reset to 0.
        if (!new ReceiptRepo(this).ReceiptDataStructureCheck()) {
            Prefs.WriteBoolean(this, "showreceipt", false);
            Prefs.Write(this, "expensefilter", "0");
        }

        // The return value only chooses which line is logged; the check is called for its effect
        // on the user tables.
        if (new UserRepo(this).UsersDataStructureCheck()) {
            Log.d("USERS", "USER TABLES EXIST");
        } else {
            Log.d("USERS", "USER TABLES CREATED");
        }


        // The server choice also decides the logo backdrop: white for green, grey for any other
        // value.
        String titleColor = Prefs.Read(mContext, "server");

        // A custom logo is shown only when logo.jpg exists in the app files directory; otherwise
        // the layout's own image stays.
        String imagePath = new UtilityFunctions(this).getAppFilesDirectory(this) + "/logo.jpg";
        File file = new File(imagePath);
        if (file.exists()) {
            Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
            imageLogo.setImageBitmap(bmp);
            imageLogo.setPadding(5, 5, 5, 5);
            imageLogo.setBackgroundResource(R.drawable.rounded_corners);
            // rounded_corners must be a shape drawable, because the background is cast to
            // GradientDrawable so it can be recoloured.
            GradientDrawable gd = (GradientDrawable) imageLogo.getBackground();
            if (titleColor.equals("green")) {
                gd.setColor(Color.WHITE);
            } else {
                gd.setColor(Color.GRAY);
            }
        }

        String companyDisplayName = Prefs.Read(this, "companydisplayname");
        // Names of 5 characters or fewer are ignored, so the empty default written by
        // checkUpdatedVersion leaves the layout's text in place.
        if (companyDisplayName.length() > 5) {
            txtCompany.setText(companyDisplayName);
        }
    }

    private void testAes() {
    }

    /**
     * Appends the code of each UTF-16 char as lowercase hex with no padding or separator. For
     * example "ab" gives 97 and 98, which become "6162". Codes below 16 produce a single digit, so
     * the output is not a fixed width per character.
     */
    public String convertStringToHex(String str) {
        char[] chars = str.toCharArray();
        StringBuffer hex = new StringBuffer();
        for (int i = 0; i < chars.length; i++) {
            hex.append(Integer.toHexString((int) chars[i]));
        }
        return hex.toString();
    }

    // set up the button listeners and the server selection
    public void addListenerOnButton() {
        // Tapping login runs checkLogin with the tapped view.
        btnLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                checkLogin(arg0);
            }

        });

        // Opens RegisterActivity for a result; onActivityResult then reloads the saved email and
        // password from Prefs.
        btnRegister.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(mContext, RegisterActivity.class);
                startActivityForResult(intent, REGISTER_CODE);
            }

        });

        // Recolours the label on press and release. Returning false leaves the event unconsumed,
        // so the click listener above still fires.
        btnLogin.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, android.view.MotionEvent event) {

                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        btnLogin.setTextColor(Color.argb(255, 0, 0, 255));
                        break;

                    case MotionEvent.ACTION_UP:
                        btnLogin.setTextColor(Color.argb(255, 225, 225, 245));
                        btnLogin.setBackgroundColor(Color.argb(255, 102, 153, 204));
                        break;
                    default:
                        break;
                }
                return false;
            }
        });


        radioTTNGroup = (RadioGroup) findViewById(R.id.radioServer);
        radioTTNButtonGreen = (RadioButton) findViewById(R.id.radioGreen);
        radioTTNButtonBlue = (RadioButton) findViewById(R.id.radioBlue);

        //default for release is green

        String server = Prefs.Read(this, "server");

        // An empty setting is written back as green, so later reads, including the request URLs,
        // always see a value.
        if (server.length() == 0) {
            server = "green";
            Prefs.Write(this, "server", "green");
        }

        Log.d(TAG, "SERVER IS " + server);

        // Any value other than green checks the blue button.
        if (server.equals("green")) {
            radioTTNButtonGreen.setChecked(true);
        } else {
            radioTTNButtonBlue.setChecked(true);
        }

        // Each change is saved at once and recolours the window. The listener is attached after
        // the initial check above, so restoring the saved choice does not rewrite the preference.
        // The setChecked calls in onActivityResult can fire it.
        radioTTNGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int id) {
                Log.d("TEST", "id" + Integer.toString(id));
                if (id == R.id.radioBlue) {
                    Prefs.Write(mContext, "server", "blue");
                    String mystring = "#0fe39e";
                    setActivityBackgroundColor(mystring);
                } else if (id == R.id.radioGreen) {
                    Prefs.Write(mContext, "server", "green");
                    String mystring = "#1fc7f9";
                    setActivityBackgroundColor(mystring);
                }
            }
        });
        // Applies the lock state only after the listener is in place.
        TTNServer();
    }


    /*******************************
     * TTN SERVER
     *******************************/
    private void TTNServer() {
        // Locks the server choice once both a company id and a login email are saved; if either is
        // empty, all three controls are re-enabled.
        String saved_email = Prefs.Read(mContext, "login_email");
        String company = Prefs.Read(mContext, "companyname");
        String companyId = Prefs.Read(mContext, "companyid");
        Log.d(TAG, "company = " + company);
        Log.d(TAG, "companyId = " + companyId);
        Log.d(TAG, "saved_email = " + saved_email);


        if (!companyId.equals("") && !saved_email.equals("")) {
            // Disabling the group does not disable its children, so each button is disabled as
            // well and given the primary colour.
            radioTTNGroup.setEnabled(false);
            radioTTNButtonBlue.setEnabled(false);
            radioTTNButtonGreen.setEnabled(false);
            radioTTNButtonGreen.setTextColor(getResources().getColor(R.color.colorPrimary));
            radioTTNButtonBlue.setTextColor(getResources().getColor(R.color.colorPrimary));
            Log.d(TAG, "radioTTNGroup.setEnabled(false)");
        } else {
            Log.d(TAG, "radioTTNGroup.setEnabled(true)");
            radioTTNGroup.setEnabled(true);
            radioTTNButtonBlue.setEnabled(true);
            radioTTNButtonGreen.setEnabled(true);
        }
    }


    // change background color of activity
    public void setActivityBackgroundColor(String mystring) {

        // Colours the decor view, the root behind the whole window. The string must be in a format
        // Color.parseColor accepts, such as #rrggbb, or the call throws.
        View view = this.getWindow().getDecorView();
        view.setBackgroundColor(Color.parseColor(mystring));

    }

    /****************
     * LOGIN
     ****************/
    public void checkLogin(View arg0) {
        String email, password;

        // The count rises before any validation, so short inputs and rejected server replies all
        // use up attempts. On the fifth press 5 > 4, and the method stops with a toast.
        m_countLoginAttempts++;
        if (m_countLoginAttempts > 4) {
            new UtilityFunctions(this).CustomToast(this, "Too many failed attempts.", 3, false);
            return;
        }

        email = etEmail.getText().toString();
        password = etPassword.getText().toString();


        // Both fields need at least 6 characters. A 5-letter password, for example, never reaches
        // local or remote login but still counts as an attempt.
        if (email.length() < 6 || password.length() < 6) {
            new UtilityFunctions(this).CustomToast(this, "Invalid username or password.\n\nPlease check TTN blue/green setting", 3, true);
            btnLogin.setTextColor(Color.argb(255, 225, 225, 245));  //whitish
            // Re-evaluates the server lock so the user can still switch blue/green while nothing
            // is saved.
            TTNServer();
        } else {
            // Hiding the keyboard throws when no view has focus; the empty catch lets the login go
            // on.
            try {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                //noinspection ConstantConditions
                inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            } catch (Exception e) {
            }

            // Only the copy sent to the server is hex-encoded; LocalLogin reads the raw field text
            // again.
            password = convertStringToHex(password);

            // Shown before LocalLogin, which on a match opens MainActivity and finishes. Otherwise
            // the dialog is dismissed right away and AsyncLogin shows its own.
            pdLogin = new ProgressDialog(this, R.style.MyAlertDialogStyle);
            pdLogin.setMessage("Loading...");
            pdLogin.show();
            pdLogin.setCancelable(false);

            if (!LocalLogin()) {
                Log.d(TAG, " Remote Login ");
                removeProgressDialog();
                AsyncLogin asyncLogin = new AsyncLogin();
                // The email is passed as params[0] and the hex password as params[1].
                asyncLogin.execute(email, password);
            }

        }
    }

    /***********************
     * LOCAL
     ************/

    private boolean LocalLogin() {
        // Succeeds only when the subscription has more than 0 days left, a password was saved, and
        // both typed fields exactly equal the saved ones. In that case it starts the sync if
        // online, opens MainActivity, finishes and returns true.
        Log.d(TAG, " LocalLogin ");
        String savedEmail = Prefs.Read(mContext, "login_email");
        String savedPassword = Prefs.Read(mContext, "login_password");
        String enteredEmail = etEmail.getText().toString();
        String enteredPassword = etPassword.getText().toString();
        boolean daysRemaining = true;

        int daysl = new InAppHelper(mContext).daysRemainingOnSubscription();
        Log.d(TAG, "LOCAL LOGIN DAYS=" + daysl);

        // Zero or negative days force the remote path, even when the credentials match.
        if (daysl <= 0) {
            daysRemaining = false;
        }

        if (daysRemaining) {
            // An empty saved password means no offline login. That happens after a rejected login,
            // or when the password was never saved because codeactive was not 0.
            if (savedPassword.length() > 0) {
                Log.d(TAG, " LocalLogin saved password");
                if (savedEmail.equals(enteredEmail) && savedPassword.equals(enteredPassword)) {
                    btnLogin.setTextColor(Color.argb(255, 225, 225, 245));  //whitish
                    btnLogin.setBackgroundColor(Color.argb(255, 3, 153, 76));  //light green

                    UtilityFunctions utils = new UtilityFunctions(this);
                    if (utils.isInternetAvailable()) {
                        Log.d(TAG, "NETWORK DETECTED");
                        // The downloads are started but not awaited; the activity finishes right
                        // after, and their callbacks only log.
                        SyncRemoteData();
                    } else {
                        Log.d(TAG, "NO NETWORK - NOT SYNCING");
                    }
                    Log.d(TAG, "OPEN MAIN ACTIVITY");
                    Intent intent = new Intent(mContext, MainActivity.class);
                    startActivity(intent);
                    finish();
                    return true;
                }
            }
        }
        return false;
    }

    /*********************
     * SYNC DATA
     *******************/
    void SyncRemoteData() {
        // Starts five AsyncTasks with this activity as delegate. execute() queues them on
        // AsyncTask's default serial executor, so unless those classes change that, they run one
        // after another in this order.
        Log.d(TAG, "Sync Remote Data");

        CompanyDownload asyncCompanyDownload = new CompanyDownload(this);
        asyncCompanyDownload.delegate = this;
        // Company, project and client downloads get a placeholder argument; only the timesheet and
        // user downloads receive a date.
        asyncCompanyDownload.execute("BLANK");

        ProjectDownload asyncProjectDownload = new ProjectDownload(this);
        asyncProjectDownload.delegate = this;
        asyncProjectDownload.execute("BLANK");

        ClientDownload asyncClientDownload = new ClientDownload(this);
        asyncClientDownload.delegate = this;
        asyncClientDownload.execute("BLANK");

        TimesheetDownload asyncTimesheetDownload = new TimesheetDownload(this);
        asyncTimesheetDownload.delegate = this;
        UtilityFunctions utils = new UtilityFunctions(this);
        // The timesheet and user downloads each get their own last-update date from
        // UtilityFunctions as their argument.
        String bDate = utils.getTimesheetDownloadBundleDate();
        asyncTimesheetDownload.execute(bDate);

        String usersBundleDate = utils.getLastUserListUpdate();
        UserDownload asyncUserDownload = new UserDownload(this);
        asyncUserDownload.delegate = this;
        asyncUserDownload.execute(usersBundleDate);

    }

    /******************************
     * CLIENT DOWNLOAD
     **************************/
    @Override
    public void postClientDownloadResult(Boolean result) {
        // Only logs; the login flow goes ahead whatever the outcome.
        Log.d(TAG, "postClientDownloadResult = " + result);
        if (result == true) {
            return;
        }
    }

    /******************************
     * PROJECT DOWNLOAD
     **************************/
    @Override
    public void postProjectDownloadResult(Boolean result) {
        // Project results are likewise only logged.
        Log.d(TAG, "postProjectDownloadResult = " + result);
        if (result == true) {
            return;
        }
    }


    /******************************
     * TIMESHEET DOWNLOAD
     **************************/
    @Override
    public void postTimesheetDownloadResult(Boolean result) {
        Log.d(TAG, "postTimesheetDownloadResult = " + result);
        if (result == true) {
            return;
        }
    }

    /******************************
     * COMPANY DOWNLOAD
     **************************/
    @Override
    public void postCompanyDownloadResult(Boolean result) {
        Log.d(TAG, "postCompanyDownloadResult = " + result);
        if (result == true) {
            return;
        }
    }

    /******************************
     * TimesheetUpdates DOWNLOAD
     **************************/
    @Override
    public void postTimesheetUpdatesResult(Boolean result) {
        // This class never starts a TimesheetUpdates task; the callback is here to satisfy the
        // interface.
        Log.d(TAG, "postTimesheetUpdatesResult = " + result);
        if (result == true) {
            return;
        }
    }

    /******************************
     * User DOWNLOAD
     **************************/
    @Override
    public void postUserDownloadResult(Boolean result) {
        Log.d(TAG, "postUserUpdatesResult = " + result);
        if (result == true) {
            return;
        }
    }

    /*********************
     * DOWNLOAD AND PROCESS STARTUP MESSAGE
     ***********************/
    private class AsyncStartupMessage extends AsyncTask<String, String, String> {

        /**
         * Fetches a JSON startup message and shows its labelmessage_android text in txtStartup.
         * doInBackground returns either the body or one of the strings "exception" or
         * "unsuccessful", and onPostExecute only logs those.
         */
        URL url = null;
        HttpURLConnection conn;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d(TAG, "PREE STARTUP.pHP");

        }

        @Override
        protected String doInBackground(String... params) {
            String server;
            try {
                Log.d(TAG, "Startup Messgae");

                // The saved server choice picks both the base URL resource and the script name; an
                // unset value falls to the else branch.
                server = Prefs.Read(mContext, "server");
                String urlString = "";
                if (server.equals("blue")) {
                    urlString = getString(R.string.ttn_green) + "startup_for_blue.php";
                } else {
                    urlString = getString(R.string.ttn_blue) + "startup_for_green.php";
                }

                url = new URL(urlString);
                Log.d(TAG, "URL is " + url.toString());
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return "exception";
            }

            try {
                conn = (HttpURLConnection) url.openConnection();
                // Uses the shared timeouts of 10 s to connect and 15 s to read.
                conn.setReadTimeout(READ_TIMEOUT);
                conn.setConnectTimeout(CONNECTION_TIMEOUT);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // The request body is the form-encoded string startup=1.
                Uri.Builder builder = new Uri.Builder().appendQueryParameter("startup", "1");

                String query = builder.build().getEncodedQuery();

                // Writing the body opens the connection; getResponseCode below then sends the
                // request and waits for the reply.
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                conn.connect();

            } catch (IOException e1) {
                e1.printStackTrace();
                Log.d(TAG, "ERROR DOWNLOADING STARTUP.PHP");
                return "exception";
            }

            try {

                // Only HTTP 200 yields a body; any other status returns "unsuccessful".
                int response_code = conn.getResponseCode();

                // Check if successful connection made
                if (response_code == HttpURLConnection.HTTP_OK) {

                    // Read data sent from server
                    InputStream input = conn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                    StringBuilder result = new StringBuilder();
                    String line;

                    // readLine drops the line breaks, so a multi-line reply is joined into one
                    // string before parsing.
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }

                    // Pass data to onPostExecute method
                    return (result.toString());

                } else {

                    return ("unsuccessful");
                }

            } catch (IOException e) {
                e.printStackTrace();
                return "exception";
            } finally {
                // Disconnect runs on every exit from this block, including the early returns.
                conn.disconnect();
            }


        }

        @Override
        protected void onPostExecute(String result) {
            String message = "";

            // Parse JSON data after getting it
            try {

                // "exception" and "unsuccessful" are not JSON, so they land in the catch and the
                // startup text stays unchanged.
                JSONObject jsonObject = new JSONObject(result);

                message = jsonObject.getString("labelmessage_android");

                // The server marks line breaks with ~; for example "a~b" is shown as two lines.
                message = message.replaceAll("~", "\n");
                txtStartup.setText(message);
                Log.d(TAG, "labelmessage_android=" + message);


            } catch (JSONException e) {

                Log.d(TAG, "JSONException " + e.getMessage().toString());

            }
        }

    }

    /*********************
     * LOGIN
     ***********************/
    private class AsyncLogin extends AsyncTask<String, String, String> {

        /**
         * Posts the credentials and device details to the login script and stores the JSON reply
         * as profile preferences. Its own pdLoading is created in the constructor and shown in
         * onPreExecute. onPostExecute dismisses it when parsing fails or when success is 0 or 1.
         */
        URL url = null;
        ProgressDialog pdLoading;
        HttpURLConnection conn;


        /**
         * The dialog is built here, on the thread that creates the task, so onPreExecute only
         * configures and shows it.
         */
        public AsyncLogin() {
            pdLoading = new ProgressDialog(mContext, R.style.MyAlertDialogStyle);
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            //this method will be running on UI thread
            Log.d(TAG, "show progress");
            pdLoading.setMessage("\tLoading...");
            pdLoading.setCancelable(false);
            pdLoading.show();
        }


        @Override
        protected String doInBackground(String... params) {
            String server = "";

            // Each login also sends the device id, the SDK level and a "manufacturer model
            // appversion" string.
            String android_id = new DeviceUuidFactory(mContext).getDeviceUuid().toString();
            String osversion = String.valueOf(Build.VERSION.SDK_INT);

            String devicemodel = Build.MANUFACTURER + " " + Build.MODEL;
            String devicever = " " + new UtilityFunctions(mContext).getAppVersion();
            String devicetype = devicemodel + devicever;

            try {
                Log.d(TAG, "REMOTE-LOGIN");
                server = Prefs.Read(mContext, "server");
                String urlString = "";
                // Green and blue use their own base URL resources but the same login script.
                if (server.equals("green")) {
                    urlString = getString(R.string.ttn_green) + "ts_login_2_12_30.php";
                } else {
                    urlString = getString(R.string.ttn_blue) + "ts_login_2_12_30.php";
                }
                url = new URL(urlString);
                Log.d(TAG, "URL is " + url.toString());
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return "exception";
            }

            try {
                conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(READ_TIMEOUT);
                conn.setConnectTimeout(CONNECTION_TIMEOUT);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // Append parameters to URL
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("deviceid", android_id)
                        .appendQueryParameter("ipaddress", "1.1.1.1")
                        .appendQueryParameter("email", params[0])
                        .appendQueryParameter("password", params[1])
                        .appendQueryParameter("iosversion", osversion)
                        .appendQueryParameter("devicetype", devicetype)
                        .appendQueryParameter("password2", params[1]);

                // Form-encodes the fields; the hex password from params[1] is sent as both
                // password and password2.
                String query = builder.build().getEncodedQuery();

                // Open connection for sending data
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                conn.connect();

            } catch (IOException e1) {
                e1.printStackTrace();
                return "exception";
            }

            try {

                // As in AsyncStartupMessage, a non-200 reply maps to "unsuccessful" and an I/O
                // failure to "exception"; onPostExecute tells these apart from a rejected login.
                int response_code = conn.getResponseCode();

                // Check if successful connection made
                if (response_code == HttpURLConnection.HTTP_OK) {

                    // Read data sent from server
                    InputStream input = conn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                    StringBuilder result = new StringBuilder();
                    String line;

                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }

                    // Pass data to onPostExecute method
                    return (result.toString());

                } else {

                    return ("unsuccessful");
                }

            } catch (IOException e) {
                e.printStackTrace();
                return "exception";
            } finally {
                conn.disconnect();
            }


        }

        @Override
        protected void onPostExecute(String result) {

            // success starts at -1, so a reply that fails to parse matches neither 1 nor 0 below.
            int success = -1;
            String companyDisplayName = "";
            String enccode = "";
            String licensetype = "";
            Log.d(TAG, "LOGIN RESULT IS " + result);
            int admin = 0;
            String regDate = "";
            String startDay = "2";
            String cost = "0";
            String teamLeader = "0";
            String annualLeave = "0";
            String sickLeave = "0";
            int codeActive = 0;
            int userId = 0;
            int companyId = 0;
            String subDate = "";
            String fullName = "";
            String userName = "";
            String companyName = "";


            // Parse JSON data after getting it
            try {

                JSONObject jsonObject = new JSONObject(result);

                // Every key read here is required. A missing one throws JSONException, which sets
                // success back to -1 even if the server had sent 1.
                success = jsonObject.getInt("success");
                userId = jsonObject.getInt("userid");
                companyId = jsonObject.getInt("companyid");
                admin = jsonObject.getInt("admin");
                subDate = jsonObject.getString("subdate");
                fullName = jsonObject.getString("name");
                userName = jsonObject.getString("username");
                companyName = jsonObject.getString("companyname");

                enccode = jsonObject.getString("code");
                codeActive = jsonObject.getInt("codeactive");
                regDate = jsonObject.getString("regdate");

                startDay = jsonObject.getString("startday");
                sickLeave = jsonObject.getString("sickleave");
                annualLeave = jsonObject.getString("annualleave");
                cost = jsonObject.getString("cost");
                teamLeader = jsonObject.getString("teamleader");


                // companydisplayname and lic are read only when success is not 0, so a rejection
                // reply need not contain them.
                if (success != 0) {
                    companyDisplayName = jsonObject.getString("companydisplayname");
                    licensetype = jsonObject.getString("lic");

                }

                Log.d(TAG, "companydisplayname : " + companyDisplayName);
                Log.d(TAG, "enccode : " + enccode);
                Log.d(TAG, "codeactive : " + codeActive);
                Log.d(TAG, "success : " + success);
                Log.d(TAG, "admin : " + admin);
                Log.d(TAG, "regdate : " + regDate);
                Log.d(TAG, "cost : " + cost);
                Log.d(TAG, "teamLeader :" + teamLeader);

            } catch (JSONException e) {

                Log.d(TAG, "JSONException " + e.getMessage().toString());
                success = -1;
                Log.d(TAG, "hide progress");
                pdLoading.dismiss();

                // A non-JSON reply other than "exception" or "unsuccessful" counts as a rejected
                // login: the saved password is cleared so LocalLogin cannot match, and the server
                // lock is re-evaluated. Those two strings fall through to the connection branch
                // below.
                if (!result.equalsIgnoreCase("exception") && !result.equalsIgnoreCase("unsuccessful")) {
                    new UtilityFunctions(mContext).CustomToast(mContext, "Invalid username or password\nPlease also check the TTN Blue/Green setting", 3, true);
                    Prefs.Write(mContext, "login_password", "");
                    btnLogin.setTextColor(Color.argb(255, 225, 225, 245));  //whitish
                    btnLogin.setBackgroundColor(Color.argb(255, 50, 50, 50));  //dark grey
                    TTNServer();
                }
            }

            // success 1 saves the typed email, the profile fields and the admin flag, starts the
            // sync when online, then opens MainActivity and finishes.
            if (success == 1) {
                btnLogin.setTextColor(Color.argb(255, 225, 225, 245));  //whitish
                btnLogin.setBackgroundColor(Color.argb(255, 3, 153, 76));  //light green

                String email2, password2;
                email2 = etEmail.getText().toString();
                // The raw typed password is stored, not the hex form sent to the server, because
                // LocalLogin compares against the raw field.
                password2 = etPassword.getText().toString();

                Prefs.Write(mContext, "login_email", email2);


                // The password is saved for offline login only when codeactive is 0; otherwise the
                // previously stored value stays.
                if (codeActive == 0) {
                    Prefs.Write(mContext, "login_password", password2);
                }

                Prefs.Write(mContext, "userid", String.valueOf(userId));
                Prefs.Write(mContext, "companyid", String.valueOf(companyId));


                Prefs.Write(mContext, "subdate", subDate);
                Prefs.Write(mContext, "fullname", fullName);
                Prefs.Write(mContext, "username", userName);

                Prefs.Write(mContext, "code", enccode);
                Prefs.Write(mContext, "codeactive", String.valueOf(codeActive));

                Prefs.Write(mContext, "regdate", regDate);
                Prefs.Write(mContext, "startday", startDay);

                // The full name is stored under both fullname and yourname.
                Prefs.Write(mContext, "yourname", fullName);
                Prefs.Write(mContext, "companyname", companyName);

                Prefs.Write(mContext, "companydisplayname", companyDisplayName);

                Prefs.Write(mContext, "sickleaveentitlement", sickLeave);
                Prefs.Write(mContext, "annualleaveentitlement", annualLeave);
                Prefs.Write(mContext, "cost", cost);
                Prefs.Write(mContext, "teamleader", teamLeader);

                Prefs.Write(mContext, "licencetype", licensetype);

                //////ADMIN
                boolean adminuser = false;

                // Any non-zero admin value counts as an administrator.
                if (admin != 0) {
                    adminuser = true;
                }

                Prefs.WriteBoolean(mContext, "adminuser", adminuser);


                UtilityFunctions utils = new UtilityFunctions(mContext);
                if (utils.isInternetAvailable()) {
                    SyncRemoteData();
                }

                Log.d(TAG, "OPEN MAIN ACTIVITY-POSTEXEC");
                Intent intent = new Intent(mContext, MainActivity.class);
                startActivity(intent);

                // The dialog is dismissed after startActivity but before finish, so it does not
                // outlive the activity.
                pdLoading.dismiss();
                Log.d(TAG, "hide progress");
                finish();


            } else if (success == 0) {

                // success 0 means the server rejected the credentials. Clearing the stored
                // password makes offline login fail until a later successful login saves it again.
                btnLogin.setTextColor(Color.argb(255, 225, 225, 245));  //whitish
                btnLogin.setBackgroundColor(Color.argb(255, 180, 70, 50));  //redish

                pdLoading.dismiss();
                Log.d(TAG, "hide progress");
                new UtilityFunctions(mContext).CustomToast(mContext, "Invalid username or password\nPlease check the TTN Blue/Green setting", 3, false);
                Prefs.Write(mContext, "login_password", "");
            } else if (result.equalsIgnoreCase("exception") || result.equalsIgnoreCase("unsuccessful")) {

                btnLogin.setBackgroundColor(Color.argb(255, 180, 70, 50));  //redish
                pdLoading.dismiss();
                Log.d(TAG, "hide progress");
                Toast.makeText(mContext, getString(R.string.no_connection), Toast.LENGTH_LONG).show();

            }
        }

    }

    /***************************
     * REGISTER USER
     ********************************/

    public static final int CONNECTION_TIMEOUT = 10000;
    /**
     * Both limits are in milliseconds, as HttpURLConnection expects.
     */
    public static final int READ_TIMEOUT = 15000;

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d(TAG, "onActivityResult REGCODE==" + REGISTER_CODE);

        // resultCode is not checked, so any return from RegisterActivity refills the form from
        // Prefs and hides the register button.
        if (requestCode == REGISTER_CODE) {
            String email = Prefs.Read(this, "login_email");
            String password = Prefs.Read(this, "login_password");

            etEmail.setText(email);
            etPassword.setText(password);
            btnRegister.setVisibility(View.GONE);

            String server = Prefs.Read(this, "server");
            // Re-checking a button can fire the change listener, which rewrites the server
            // preference and recolours the window.
            if (server.equals("green")) {
                radioTTNButtonGreen.setChecked(true);
            } else {
                radioTTNButtonBlue.setChecked(true);
            }
        }

    }

    @Override
    public void onStop() {
        Log.d(TAG, "ON STOP");

        // Dismisses pdLogin before the activity stops so the dialog is not left on a window that
        // is going away; AsyncLogin's own dialog is not touched here.
        removeProgressDialog();
        super.onStop();
    }


    private void removeProgressDialog() {
        Log.d(TAG, "REMOVING DIALOG");
        try {

            // pdLogin stays null until a login press passes validation; the try also absorbs
            // errors from a dialog whose window is already gone.
            if ((pdLogin != null) && pdLogin.isShowing()) {

                pdLogin.dismiss();

            }

        } catch (final Exception e) {
            Log.d(TAG, "ERROR REMOVING DIALOG:" + e.toString());
        }

    }


    protected void sendEmail() {

        try {
            Toast.makeText(getApplicationContext(), "\uD83C\uDF18" + "Please enter your enquiry.\n We will endeavour to get back to you ASAP"
                    + "\n\n Please note as time zones may differ, it can take up to 24 hours.", Toast.LENGTH_LONG).show();

            // The subject includes the current server choice; an empty setting leaves only the
            // prefix.
            String subject = "Online Contact Request: TTN " + Prefs.Read(this, "server");

            String message = new UtilityFunctions(this).getContactUsBody();

            Log.d(TAG, message);

            final String[] recipients = new String[]{"support@company.example"};
            // Sends through a chooser; the body is the HTML contact text from UtilityFunctions,
            // turned into styled text by Html.fromHtml.
            Intent intent = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));
            intent.setType("text/html");
            intent.putExtra(Intent.EXTRA_EMAIL, recipients);
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("" + message));
            startActivity(Intent.createChooser(intent, "Choose email client..."));

        } catch (Exception e) {
            // Any exception while building or starting the chooser is reported as a missing email
            // client.
            Toast.makeText(this, "No email client installed.", Toast.LENGTH_LONG).show();
        }
    }

    private void checkUpdatedVersion() {
        // Runs on every start and writes a default only for keys that are still empty, so values
        // set by the user or by an earlier login are kept. The student table check comes first.
        new StudentRepo(this).DataStructureCheck();
        String weeklyothours = Prefs.Read(this, "weeklyothours");

        Log.d("TEST", "checking prefs weeklyothours=" + weeklyothours);
        // Weekly overtime hours and the overtime switch are seeded together, keyed on the hours
        // value alone.
        if (weeklyothours.length() == 0) {
            Prefs.Write(this, "weeklyothours", "40");
            Prefs.WriteBoolean(this, "weeklyotcalc", false);
            Log.d("TEST", "SET DEFAULTS othours=" + Prefs.Read(this, "weeklyothours") + " otcalc=" + Prefs.ReadBoolean(this, "weeklyotcalc", false));
        }

        String timeinterval = "";

        timeinterval = Prefs.Read(this, "timeinterval");

        if (timeinterval.length() == 0) {
            Prefs.Write(this, "timeinterval", "1");
            Log.d("TEST", "SET DEFAULTS timeinterval=1");
        }

        String expenseLabel = Prefs.Read(this, "expenselabel");
        if (expenseLabel.length() == 0) {
            Log.d("TEST", "WRITE EXPENSE LABEL");
            Prefs.Write(this, "expenselabel", getString(R.string.expense_label));
        }

        String companyMame = Prefs.Read(this, "companyname");
        // An empty company name also blanks the display name, which onCreate then ignores as too
        // short.
        if (companyMame.length() == 0) {
            Prefs.Write(this, "companyname", "Company Name");
            Prefs.Write(this, "companydisplayname", "");
        }

        String clientLabel = Prefs.Read(this, "clientlabel");
        if (clientLabel.length() == 0) {
            Prefs.Write(this, "clientlabel", getString(R.string.client));
        }

        String projectLabel = Prefs.Read(this, "projectlabel");
        if (projectLabel.length() == 0) {
            Prefs.Write(this, "projectlabel", getString(R.string.project));
        }

        String testStartday = Prefs.Read(this, "startday");
        Log.d("TEST", "testStartday=" + testStartday);
        if (testStartday.length() == 0) {
            Prefs.Write(this, "startday", "2");
        }

        String clientFilter = Prefs.Read(this, "clientfilter");
        if (clientFilter.length() == 0) {
            Prefs.Write(this, "clientfilter", "0");
        }

        String testMeasurementLabel = Prefs.Read(this, "measurementlabel");
        if (testMeasurementLabel.length() == 0) {
            Prefs.Write(this, "measurementlabel", "Distance");
        }

        // Only logged; showdailytotal_set gets no default here.
        String testDailyTotalSet = Prefs.Read(this, "showdailytotal_set");
        Log.d("TEST", "testDailyTotalSet:" + testDailyTotalSet);

        // pdf_scale defaults to 150; the SDK level is only logged.
        if (Prefs.Read(this, "pdf_scale").length() == 0) {
            Log.d("TEST", "SDK:" + android.os.Build.VERSION.SDK_INT);
            Prefs.Write(this, "pdf_scale", "150");
        }


        if (Prefs.Read(this, "newlinetask").length() == 0) {
            Prefs.Write(this, "newlinetask", "No");
            Log.d("TEST", "newlinetask:No");
        }

        // refvalue works as a done marker. While it is empty, reflabel takes the old refno value
        // if there is one, otherwise "No.", and refvalue is then set to 1 so this copy runs once.
        String testreflabel = Prefs.Read(this, "refvalue");
        if (testreflabel.length() == 0) {
            String refno = Prefs.Read(this, "refno");
            if (refno != null && refno.length() > 0) {
                Prefs.Write(this, "reflabel", refno);
            } else {
                Prefs.Write(this, "reflabel", "No.");
            }
            Prefs.Write(this, "refvalue", "1");
            Log.d("TEST", "WRITE REF LABEL");
            Log.d("TEST", "REFNO = " + Prefs.Read(this, "refno"));
        }


        if (Prefs.Read(this, "paidbreak").length() == 0) {
            Prefs.Write(this, "paidbreak", "0");
        }

        // the time entry screens parse them as numbers when they open
        if (Prefs.Read(this, "paidfilter").length() == 0) {
            Prefs.Write(this, "paidfilter", "0");
        }
        if (Prefs.Read(this, "expensefilter").length() == 0) {
            Prefs.Write(this, "expensefilter", "0");
        }

        if (Prefs.Read(this, "admindownloadtime").length() == 0) {
            Prefs.Write(this, "admindownloadtime", "0");
        }

        // The page-break line count and the page-break switch are seeded together, keyed on
        // pagebreakline.
        if (Prefs.Read(this, "pagebreakline").length() == 0) {
            Prefs.Write(this, "pagebreakline", "65");
            Prefs.WriteBoolean(this, "insertpagebreak", false);
        }

    }


}
