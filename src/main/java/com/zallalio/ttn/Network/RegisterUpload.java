/*
 * Registers a trial account in the background and reports the outcome on the main thread. Input
 * comes in as company name, admin name and password. It picks a regional server from the device
 * locale and stores that choice in Prefs. It then posts a form with a hashed key plus register and
 * trial dates, and parses the JSON reply. On success it stores the company name, on failure it may
 * store a user-facing error_msg, and the boolean result goes to the delegate in onPostExecute.
 */
package com.zallalio.ttn.Network;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.zallalio.ttn.R;
import com.zallalio.ttn.Settings.Prefs;
import com.zallalio.ttn.UtilityFunctions;
import com.zallalio.ttn.misc.DeviceUuidFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects three String parameters in execute: company name, admin name, password; fewer makes
 * doInBackground throw on the array index.
 */
public class RegisterUpload extends AsyncTask<String, Void, Boolean> {

    ProgressDialog progressDialog;

    private Context context;
    /**
     * Must be assigned before the task finishes, otherwise the result is only logged and dropped.
     */
    public RegisterUploadResponse delegate = null;

    public RegisterUpload(Context ctx) {
        context = ctx;
    }

    //
    // sends the trial registration to the web site
    //
    @Override
    protected Boolean doInBackground(String... params) {
        UtilityFunctions utils = new UtilityFunctions(context);
        Boolean rev = false;
        // Defaults to the green host; only an "au" or "nz" locale country switches to blue.
        String server = "green";
        String companyname = params[0];
        String adminname = params[1];
        String adminpass = params[2];
        String trialdate;
        String registerdate= "";
        Date newDate;
        String MakeTimeStamp;
        new DeviceUuidFactory(context);
        String c = context.getResources().getConfiguration().locale.getCountry().toLowerCase();
        if(c.equals("au") || c.equals("nz")){
            server = "blue";
        }
        // Written before the request is sent, so TimesheetUpdates reads the same server choice
        // even when registration fails.
        Prefs.Write(context,"server",server);
        String theurl;
        if(server.equals("green")) {
            theurl = context.getString(R.string.ttn_green) + "ts_trial_2_11.php";
        }else{
            theurl = context.getString(R.string.ttn_blue) + "ts_trial_2_11.php";
        }

        Log.d("SUB",theurl);
        HttpClient httpclient = new DefaultHttpClient();
        HttpParams the_param = new BasicHttpParams();
        the_param.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
        HttpPost httppost = new HttpPost(theurl);
        try {
            List<NameValuePair> nameValuePairs = new ArrayList<>(9);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            try {
                // Formatting then parsing with a date-only pattern drops the time of day, so the
                // calendar starts at midnight.
                newDate = sdf.parse(sdf.format(new Date()));
                Calendar c1 = Calendar.getInstance();
                c1.setTime(newDate);
                registerdate = sdf.format(newDate);
                // The lenient Calendar rolls past year end: day-of-year 350 plus 30 is 380, which
                // in a 365-day year becomes day 15 of the next year.
                c1.set(Calendar.DAY_OF_YEAR, c1.get(Calendar.DAY_OF_YEAR) + 30);
                trialdate = sdf.format(c1.getTime());
            } catch (ParseException e) {
                // On this path both trialdate and registerdate are sent as empty strings.
                e.printStackTrace();
                trialdate = "";
            }
            // The key is built from the company name, the admin name and a fixed "123" suffix, so
            // "Acme" and "bob" hash "Acmebob123".
            MakeTimeStamp = utils.MD5(String.format("%s%s123",companyname,adminname));
            nameValuePairs.add(new BasicNameValuePair("key",MakeTimeStamp));
            nameValuePairs.add(new BasicNameValuePair("adminname",adminname));
            nameValuePairs.add(new BasicNameValuePair("companyname",companyname));
            nameValuePairs.add(new BasicNameValuePair("adminpass",""));
            nameValuePairs.add(new BasicNameValuePair("trialdate",trialdate));
            // The password from params[2] goes in password2 while adminpass and code are posted
            // empty.
            nameValuePairs.add(new BasicNameValuePair("password2",adminpass));
            nameValuePairs.add(new BasicNameValuePair("code",""));
            nameValuePairs.add(new BasicNameValuePair("registerdate",registerdate));
            nameValuePairs.add(new BasicNameValuePair("deviceid","android"));

            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity resEntityGet = response.getEntity();
            if (resEntityGet != null) {
                InputStream httpstream = resEntityGet.getContent();
                String results = convertStreamToString(httpstream);
                httpstream.close();
                Log.d("SUB", "RESULT:\n" + results);

                Log.d("SUB", "response.getStatusLine().getStatusCode()=" + response.getStatusLine().getStatusCode());
                // Only a 200 reply is parsed; other statuses fall through to the header dump and
                // return false.
                if (response.getStatusLine().getStatusCode() == 200) {
                    Log.d("SUB", "RESPONSE==200");
                    try {
                        JSONObject jObj = new JSONObject(results);
                        // getInt throws JSONException if success, userid or companyid is missing,
                        // which leaves rev false.
                        int success = jObj.getInt("success");
                        int userid = jObj.getInt("userid");
                        int companyid = jObj.getInt("companyid");
                        if(success == 1 && userid>0){
                            rev = true;
                            Prefs.Write(context,"companyname",companyname);
                        }else{
                            String s = jObj.getString("error_msg");
                            // An error_msg containing "[23000]" is turned into a duplicate-email
                            // message in Prefs; other errors leave error_msg unchanged.
                            if (s.contains("[23000]")) {
                                Prefs.Write(context,"error_msg","User account with this email already exists!. Please login or contact us for an account reset.");
                            }
                        }
                    } catch (JSONException e) {
                        Log.d("SUB", "JSONException " + e.getMessage().toString());
                    }
                    // Returns from inside try, but the finally block still shuts the connection
                    // manager down.
                    return rev;
                }
            }
            Header[] headers = response.getAllHeaders();
            for (int i = 0; i < headers.length; i++) {
                System.out.println(headers[i]);
            }
        } catch (IOException e) {
            Log.d("SUB", "IOException " + e.getMessage());
            // Stored so the caller can show a network error; rev stays false.
            Prefs.Write(context,"error_msg","Unable to connect to the server. Please check your network connection and try again.");
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
        return rev;
    }



    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground; the dialog is dismissed in onPostExecute.
        progressDialog = ProgressDialog.show(context, "Creating Account", "Please wait");
    }

    //
    // finished sending data
    //
    @Override
    protected void onPostExecute(Boolean rev) {
        try {
            // Any exception from dismiss is ignored so the delegate is still notified.
            progressDialog.dismiss();
        } catch (Exception ignored) {
        }
        if (delegate != null) {
            delegate.postRegisterUploadResult(rev);
        } else {
            Log.e("TEST", "You have not assigned IApiAccessResponse delegate");
        }
    }

    //
    // convert results to string
    //
    public String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                // Each line gets a trailing "\n" whatever its original ending, so "a\r\nb" becomes
                // "a\nb\n".
                sb.append(line).append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // The stream is closed here even though the caller closes it again; a read error
                // returns the text read so far.
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * Callback that receives true only when the server reported success with a positive userid.
     */
    public interface RegisterUploadResponse {
        void postRegisterUploadResult(Boolean ok);
    }
}
