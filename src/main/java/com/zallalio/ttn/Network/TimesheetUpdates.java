/*
 * Pulls timesheet changes from the server chosen at registration and applies them to the local
 * time entry table. doInBackground sends the user and company ids, an admin flag and the last
 * bundle date. A 200 reply is copied into a stream for parseRecord, which reads
 * semicolon-separated records and issues one UPDATE per record. Any record it cannot use sets the
 * shared skipped flag. That flag both withholds the new bundle date and makes the overall result
 * false, which the delegate receives on the main thread.
 */
package com.zallalio.ttn.Network;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.zallalio.ttn.R;
import com.zallalio.ttn.Settings.Prefs;
import com.zallalio.ttn.Structs.TimeEntryRepo;
import com.zallalio.ttn.UtilityFunctions;
import com.zallalio.ttn.misc.AES256Cipher;
import com.zallalio.ttn.misc.DeviceUuidFactory;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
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

public class TimesheetUpdates extends AsyncTask<String, Void, Boolean> {

    /**
     * Must be set before the task completes, otherwise the result is only logged.
     */
    public TimesheetUpdatesResponse delegate = null;
    private Context context;
    /**
     * Set by parseRecord for any dropped record; read by the finally block there and by
     * doInBackground's return.
     */
    private boolean skipped = false;

    public TimesheetUpdates(Context ctx) {
        context = ctx;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        String theurl;
        UtilityFunctions utils ;
        // Starts true, so a response with no entity still counts as success unless a record was
        // skipped.
        Boolean rev = true;
        String MakeTimeStamp;
        String userid;
        String companyid;
        DeviceUuidFactory deviceUuidFactory = new DeviceUuidFactory(context);
        String deviceId = deviceUuidFactory.getDeviceUuid().toString();
        utils = new UtilityFunctions(context);
        String admin = "0";
        // The server receives "1" for an admin user and "0" otherwise.
        if(Prefs.ReadBoolean(context,"adminuser",false)){
            admin = "1";
        }
        userid = Prefs.Read(context,"userid");
        companyid = Prefs.Read(context,"companyid");
        String l_bundledate = Prefs.Read(context,"bundle_date_updated");
        // The key is the hash of userid followed directly by companyid, e.g. "12" and "7" give the
        // hash of "127".
        MakeTimeStamp = utils.MD5(String.format("%s%s",userid,companyid));
        // The "server" value comes from RegisterUpload; any value other than "green" selects the
        // blue host.
        if(Prefs.Read(context,"server").equals("green")) {
            theurl = context.getString(R.string.ttn_green)+ "ts_timesheet_updates_2_10.php";
        }else{
            theurl = context.getString(R.string.ttn_blue)+ "ts_timesheet_updates_2_10.php";
        }
        Log.d("NET", theurl);
        HttpClient httpclient = new DefaultHttpClient();
        HttpParams the_param = new BasicHttpParams();
        the_param.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
        HttpPost httppost = new HttpPost(theurl);
        // Add your data
        List<NameValuePair> nameValuePairs = new ArrayList<>(5);
        nameValuePairs.add(new BasicNameValuePair("key", MakeTimeStamp));
        nameValuePairs.add(new BasicNameValuePair("companyid",companyid ));
        nameValuePairs.add(new BasicNameValuePair("userid", userid));
        nameValuePairs.add(new BasicNameValuePair("adminuser", admin));
        // The date of the last fully applied update, written at the end of parseRecord, lets the
        // server limit what it returns.
        nameValuePairs.add(new BasicNameValuePair("bundledate", l_bundledate));

        try {
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity resEntityGet = response.getEntity();
            if (resEntityGet != null) {
                InputStream httpstream = resEntityGet.getContent();
                String results = convertStreamToString(httpstream);
                httpstream.close();
                Log.d("NET", "RESULT\n" + results);

                if (response.getStatusLine().getStatusCode() == 200) {
                    // Check results for webcall
                    // parse records into time entry table
                    InputStream resultstream = new ByteArrayInputStream(results.getBytes(StandardCharsets.UTF_8));
                    parseRecord(resultstream);
                } else {
                    // A non-200 status makes the result false and nothing is parsed.
                    rev = false;
                }
            }
            Header[] headers = response.getAllHeaders();
            for (int i = 0; i < headers.length; i++) {
                System.out.println(headers[i]);
            }
        } catch (IOException e) {
            Log.d("NET", "ERROR =" + e.getMessage());
            rev = false;
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
        // True only when the request succeeded and no record was skipped.
        return rev && !skipped;
    }

    @Override
    protected void onPostExecute(Boolean rev) {
        // Runs on the UI thread with the value from doInBackground.
        if (delegate != null) {
            delegate.postTimesheetUpdatesResult(rev);
        } else {
            Log.e("TEST", "You have not assigned IApiAccessResponse delegate");
        }
    }

    public String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                // Lines are rejoined with "\n", so parseRecord sees the same record boundaries.
                sb.append(line).append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    //
    // loads record into time sheet table
    //
    private void parseRecord(InputStream in) {
        BufferedReader br = new BufferedReader(new InputStreamReader(in));
        String line;
        String remotetimeentryid;
        String decodedKey = "";
        try {
            String regdate = Prefs.Read(context,"regdate");
            // The stored code is decrypted with a key derived from the registration date; any
            // failure here is logged and decodedKey is set to an empty string.
            String mdsKey = new UtilityFunctions(context).getMDSKey(regdate);
            String code = Prefs.Read(context,"code");
            Prefs.Read(context,"codeactive");
            decodedKey = AES256Cipher.AES_Decode(code,mdsKey);
        }catch (Exception ee){
            Log.d("TS","KEY ERROR ="+ee.getMessage());
            decodedKey = "";
        }
        try {
            while ((line = br.readLine()) != null) {
                String task="";
                String project="";
                String comments="";
                int clientid;
                int projectid;
                String chargeoutapplied;
                String chargeout;
                // String.split drops trailing empty fields, so a record whose last field is empty
                // yields fewer than 13 items and is skipped.
                String[] items = line.split(";");
                //Record;AddedOn;Date;Encrypted;Task;Comments; Start; Finish; Client; Project; PROJECTID;CLIENTID; Chargeoutapplied
                remotetimeentryid = items[0]; // #
                // The end marker must match exactly, including the trailing space; lines after it
                // are not read.
                if (remotetimeentryid.equals("ENDOFFILE ")) {
                    break;
                }
                // Short or blank lines are skipped rather than ending the loop, but they hold back
                // the bundle date.
                if (items.length < 13) {
                    skipped = true;
                    continue;
                }
                String timestamp = items[1].replace("\"", ""); // LastUpdate
                // Math.min keeps substring in range for timestamps shorter than ten characters.
                Log.d("NET", " LastUpdate = ~" + timestamp.substring(0, Math.min(10, timestamp.length())) + "~");
                String yyyymmdd = items[2].replace("\"", ""); // Date
                String encrypted = items[3].replace("\"","");
                task = items[4].replace("\"", "");
                comments = items[5].replace("\"", "");
                String s = items[6].replace("\"", "");
                String e = items[7].replace("\"", "");
                String client = items[8].replace("\"", "");
                project = items[9].replace("\"", "");
                String projectidText = items[10].replace("\"","");
                String clientidText = items[11].replace("\"","");
                chargeout = items[12].replace("\"","");
                try {
                    // A non-numeric project or client id drops the record and marks the run as
                    // skipped.
                    projectid = Integer.parseInt(projectidText);
                    clientid = Integer.parseInt(clientidText);
                } catch (NumberFormatException nfe) {
                    skipped = true;
                    continue;
                }
                // Only records flagged "1" have task and comments decrypted; a decryption failure
                // drops the record.
                if(encrypted.equals("1")){
                    try {
                        task = AES256Cipher.AES_Decode(task, decodedKey);
                        comments = AES256Cipher.AES_Decode(comments, decodedKey);
                    }catch(Exception e1){
                        Log.d("TS","ERROR ="+e1.getMessage());
                        skipped = true;
                        continue;
                    }
                }
                // The formatted amount becomes a quoted SQL value, or SQL NULL when formatting
                // returns null.
                chargeoutapplied = new UtilityFunctions(context).formatAmountsAsString(chargeout);

                // quoted values are escaped so apostrophes do not break the statement
                String sql = String.format("UPDATE tblTimeEntry SET encrypted='%s',task='%s',comments='%s',projectid=%d,clientid=%d,chargeoutapplied=%s WHERE remotetimeentryid='%s'",
                        encrypted.replace("'", "''"),
                        task == null ? null : task.replace("'", "''"),
                        comments == null ? null : comments.replace("'", "''"),
                        projectid,
                        clientid,
                        chargeoutapplied == null ? "NULL" : "'" + chargeoutapplied.replace("'", "''") + "'",
                        remotetimeentryid.replace("'", "''")
                        );
                // Each record updates the row with the matching remotetimeentryid; when no row
                // matches, nothing changes.
                new TimeEntryRepo(context).exec_sql(sql);
            }
        } catch (IOException ignored) {
        } finally {
            try {
                in.close();
                String lastdate = (new SimpleDateFormat("yyyy-MM-dd")).format(new Date());
                // Advancing the date only when nothing was skipped means the next call sends the
                // old date again.
                if (!skipped) {
                    Prefs.Write(context,"bundle_date_updated",lastdate);
                }
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Callback receiving true when the request succeeded and every record was applied.
     */
    public interface TimesheetUpdatesResponse {
        void postTimesheetUpdatesResult(Boolean ok);
    }
}
