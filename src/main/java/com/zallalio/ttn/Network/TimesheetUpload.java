/*
 * Uploads one stored time entry to a server script as a form POST on a background thread and, once
 * the server confirms it, marks the local row as submitted. doInBackground takes the entry's local
 * id and an encryption key and loads that row. When the "codeactive" preference is "1" it encrypts
 * the text and location fields, then signs the request with an MD5 of company id, entry date and
 * user id, sends it and reads the JSON reply. onPreExecute shows a progress dialog; onPostExecute
 * dismisses it and passes the Boolean result to the delegate, which the caller must set before
 * execute for the result to arrive.
 */
package com.zallalio.ttn.Network;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.zallalio.ttn.R;
import com.zallalio.ttn.Settings.Prefs;
import com.zallalio.ttn.Structs.TimeEntry;
import com.zallalio.ttn.Structs.TimeEntryRepo;
import com.zallalio.ttn.UtilityFunctions;
import com.zallalio.ttn.misc.AES256Cipher;
import com.zallalio.ttn.misc.DeviceUuidFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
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

public class TimesheetUpload extends AsyncTask<String, Void, Boolean>
{
    private String TAG = "TIME UPL"; //TAG for Log.d
    /**
     * When left null, onPostExecute only logs an error and the upload result is dropped.
     */
    public TimesheetUploadResponse delegate = null; //Callback that receives the upload result

    /**
     * Created on the UI thread in onPreExecute and dismissed in onPostExecute, so it stays on
     * screen for the whole background upload.
     */
    ProgressDialog progressDialog;
    private Context context;

    /**
     * The callback receives TRUE only when the server reported success with a positive remote id
     * and the local row was updated; every other outcome delivers FALSE.
     */
    public interface TimesheetUploadResponse
    {
        void postTimesheetUploadResult(Boolean result);
    }

    public TimesheetUpload(Context context)
    {
        this.context = context;
    }

    @Override
    protected Boolean doInBackground(String... arg01)
    {
        int autoID = Integer.parseInt(arg01[0]);
        String EncryptionKey = arg01[1];

        UtilityFunctions UF = new UtilityFunctions(context);

        String codeactive;

        Log.d(TAG, "companykey received");

        // The device UUID goes out as the "udid" form field with every upload.
        DeviceUuidFactory u = new DeviceUuidFactory(context);
        String UDID = u.getDeviceUuid().toString();


        int intTimeEntryID;
        int intAutoID;
        String encrypted;
        String scriptname;

        String strSERVER = Prefs.Read(context, "server");

        // Any server preference other than "green" selects the blue base URL.
        if (strSERVER.equals("green"))
        {
            scriptname = context.getString(R.string.ttn_green) + "ts_submit_time_2_12_35.php";
        }
        else
        {
            scriptname = context.getString(R.string.ttn_blue) + "ts_submit_time_2_12_35.php";
        }

        Log.d("NET", scriptname);

        // One client is created per call; it is shut down both in the encryption failure path and
        // in the finally block after the request.
        HttpClient httpPut = new DefaultHttpClient();
        HttpParams httpParams = new BasicHttpParams();
        httpParams.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);

        HttpPost httpPost;
        httpPost = new HttpPost(scriptname);

        TimeEntryRepo TER = new TimeEntryRepo(context);
        TimeEntry TE = new TimeEntry();
        // The row found by autoID supplies every field below, so the lookup is expected to return
        // an entry.
        TE = TER.getTimeEntryById(autoID);

        int    intUserID        = TE.UserID;
        String companyid        = Prefs.Read(context, "companyid");

        intAutoID               = TE.AutoID;
        intTimeEntryID          = TE.TimeEntryID;
        String entrydate        = TE.EntryDate;
        String clientid         = String.valueOf(TE.ClientID);
        String projectid        = String.valueOf(TE.ProjectID);
        String starttime        = TE.StartTime;
        String finishtime       = TE.FinishTime;
        String breaktime        = TE.BreakTime;
        String overtime         = TE.OverTime;
        String hoursnormal      = String.valueOf(TE.HoursNormal);
        String hoursovertime    = String.valueOf(TE.HoursOverTime);
        String hourstimehalf    = String.valueOf(TE.HoursTimeHalf);
        String hoursdoubletime  = String.valueOf(TE.HoursDoubleTime);
        String hourstotal       = String.valueOf(TE.HoursTotal);
        String comments         = TE.Comments;
        String task             = TE.Task;
        String spare1           = TE.spare1;
        String paidbreak        = String.valueOf(TE.PaidBreak);
        String useridcreator    = String.valueOf(TE.UserIDCreator);
        Log.d("SUB:","1-useridcreator=" + useridcreator);
        // The creator falls back to the entry's owner when it is empty or "0"; for example
        // UserIDCreator 0 with UserID 42 sends "42".
        if (useridcreator.length() == 0) useridcreator = String.valueOf(intUserID);
        if (useridcreator.equals("0"))   useridcreator = String.valueOf(intUserID);
        Log.d("SUB:","2-useridcreator=" + useridcreator);

        // Bullet characters become "|" before any encryption, so an encrypted task contains the
        // pipe form.
        task = task.replace("\u2022","|");
        String nsickleave = String.valueOf(TE.sickleave);
        String nannualleave = String.valueOf(TE.annualleave);
        String notherleave = String.valueOf(TE.otherleave);
        String nlafh = String.valueOf(TE.lafh);

        double fCostApplied = TE.CostApplied;
        double fChargeOutApplied = TE.ChargeOutApplied;
        double fLAFHApplied = TE.LafhApplied;
        int    intEntryMethod = TE.EntryMethod;
        int    intInvoiceNo = TE.InvoiceNo;
        double  fltMeasurement = TE.Measurement;

        String geolat           = String.valueOf(TE.geolat);
        String geolng           = String.valueOf(TE.geolong);
        String location         = TE.location;
        codeactive              = Prefs.Read(context, "codeactive");
        encrypted               = String.valueOf(TE.encrypted);
        String otrate1          = String.valueOf(TE.ot1Rate);
        String otrate2          = String.valueOf(TE.ot2Rate);
        String fullname         = TE.Fullname;
        String project          = TE.Project;
        String client           = TE.Client;

        Log.d(TAG, "codeactive:" + codeactive);
        // Only the exact value "1" turns encryption on. Task, comments, location, latitude,
        // longitude and client name are encoded; project, full name and every number are still
        // sent as plain text.
        if (codeactive.equals("1"))
        {

            try
            {
                Log.d(TAG, "Encrypt");

                // Task has already been dereferenced by replace, so only emptiness is checked
                // here; empty fields are sent unencrypted.
                if (task.length() > 0)
                {
                    task = AES256Cipher.AES_Encode(task, EncryptionKey);
                }

                // work notes
                Log.d(TAG,"comments="+comments);

                // Comments, location and client are checked for null as well as emptiness, because
                // AES_Encode is skipped for both.
                if ((comments != null) && (!comments.isEmpty()))
                {
                    comments = AES256Cipher.AES_Encode(comments, EncryptionKey);
                }
                Log.d(TAG,"ENC comments:"+comments);


                if ((location != null) && (!location.isEmpty()))
                {
                    Log.d("TS", "TRY location =" + location);
                    location = AES256Cipher.AES_Encode(location, EncryptionKey);
                }

                Log.d(TAG,"ENC location =" + location);

                if (geolat.length() > 0)
                {
                    geolat = AES256Cipher.AES_Encode(geolat, EncryptionKey);
                }

                if (geolng.length() > 0)
                {
                    geolng = AES256Cipher.AES_Encode(geolng, EncryptionKey);
                }

                Log.d(TAG,"client:"+client);
                if ((client != null) && (!client.isEmpty()))
                {
                    client       = AES256Cipher.AES_Encode(client, EncryptionKey);
                }
                Log.d(TAG,"ENC client:"+client);

            }
            catch (Exception e)
            {
                Log.d(TAG, "ENC KEY ERROR =" + e.getMessage());
                httpPut.getConnectionManager().shutdown();
                return Boolean.FALSE;
            }
        }



        // The three values are joined with no separator before hashing; company "12" and user 5
        // hash "12" + entrydate + "5". The server can only recompute this key from the same
        // fields.
        String md5key = String.format("%s%s%s", companyid, entrydate, intUserID);
        md5key = UF.MD5(md5key);

        Log.d("TS","codeactive=" + codeactive);
        Log.d("TS","comms=" + comments);
        Log.d("TS","task=" + task);
        Log.d("TS","spare1=" + spare1);

        Boolean uploaded = Boolean.FALSE;


        try
        {


            // The 45 is only an initial capacity and matches the pairs added below. The server
            // reads fields by name; approvalcode, sent and paid are always sent as "", "0" and
            // "0".
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(45);
            nameValuePairs.add(new BasicNameValuePair("key", md5key));
            nameValuePairs.add(new BasicNameValuePair("devid",String.valueOf(intTimeEntryID)));
            nameValuePairs.add(new BasicNameValuePair("autoId",String.valueOf(intAutoID)));
            nameValuePairs.add(new BasicNameValuePair("companyid", companyid));
            nameValuePairs.add(new BasicNameValuePair("entrydate", entrydate));
            nameValuePairs.add(new BasicNameValuePair("userid", String.valueOf(intUserID)));
            nameValuePairs.add(new BasicNameValuePair("clientid", clientid));
            nameValuePairs.add(new BasicNameValuePair("projectid", projectid));
            nameValuePairs.add(new BasicNameValuePair("starttime", starttime));
            nameValuePairs.add(new BasicNameValuePair("finishtime", finishtime));
            nameValuePairs.add(new BasicNameValuePair("breaktime", breaktime));
            nameValuePairs.add(new BasicNameValuePair("overtime", overtime));
            nameValuePairs.add(new BasicNameValuePair("hoursnormal", hoursnormal));
            nameValuePairs.add(new BasicNameValuePair("hourstimehalf", hourstimehalf));
            nameValuePairs.add(new BasicNameValuePair("hoursdoubletime", hoursdoubletime));
            nameValuePairs.add(new BasicNameValuePair("hoursovertime", hoursovertime));
            nameValuePairs.add(new BasicNameValuePair("hourstotal", hourstotal));
            nameValuePairs.add(new BasicNameValuePair("comments", comments));
            nameValuePairs.add(new BasicNameValuePair("task", task));
            nameValuePairs.add(new BasicNameValuePair("udid",UDID));
            nameValuePairs.add(new BasicNameValuePair("sickleave", nsickleave));
            nameValuePairs.add(new BasicNameValuePair("annualleave", nannualleave));
            nameValuePairs.add(new BasicNameValuePair("otherleave", notherleave));
            nameValuePairs.add(new BasicNameValuePair("lafh", nlafh));
            nameValuePairs.add(new BasicNameValuePair("costapplied", String.valueOf(fCostApplied)));
            nameValuePairs.add(new BasicNameValuePair("chargeoutapplied", String.valueOf(fChargeOutApplied)));
            nameValuePairs.add(new BasicNameValuePair("lafhapplied", String.valueOf(fLAFHApplied)));
            nameValuePairs.add(new BasicNameValuePair("entrymethod", String.valueOf(intEntryMethod)));
            nameValuePairs.add(new BasicNameValuePair("invoiceno", String.valueOf(intInvoiceNo)));
            nameValuePairs.add(new BasicNameValuePair("measurement", String.valueOf(fltMeasurement)));
            nameValuePairs.add(new BasicNameValuePair("approvalcode",""));
            nameValuePairs.add(new BasicNameValuePair("sent","0"));
            nameValuePairs.add(new BasicNameValuePair("paid","0"));

            nameValuePairs.add(new BasicNameValuePair("geolat", geolat));
            nameValuePairs.add(new BasicNameValuePair("geolng", geolng));
            nameValuePairs.add(new BasicNameValuePair("location", location));
            nameValuePairs.add(new BasicNameValuePair("encrypted", encrypted));
            nameValuePairs.add(new BasicNameValuePair("otrate1",otrate1));
            nameValuePairs.add(new BasicNameValuePair("otrate2",otrate2));
            nameValuePairs.add(new BasicNameValuePair("spare1",spare1));
            nameValuePairs.add(new BasicNameValuePair("paidbreak",paidbreak));
            nameValuePairs.add(new BasicNameValuePair("useridcreator",useridcreator));
            nameValuePairs.add(new BasicNameValuePair("fullname",fullname));
            nameValuePairs.add(new BasicNameValuePair("client",client));
            nameValuePairs.add(new BasicNameValuePair("project",project));

            // The UrlEncodedFormEntity constructor can throw UnsupportedEncodingException, an
            // IOException, which the outer catch turns into a FALSE result.
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            Log.d(TAG, "NVP:" + nameValuePairs.toString());

            HttpResponse resp = null;
            HttpEntity entity;

            // Blocks until the server answers; network failures land in the IOException catch and
            // leave uploaded FALSE.
            resp = httpPut.execute(httpPost);
            entity = resp.getEntity();


            if (entity != null)
            {
                InputStream instream = entity.getContent();
                // The body is read and logged before the status check, so error pages also show up
                // in the log.
                String s = convertStreamToString(instream);
                instream.close();
                Log.d(TAG, "RESULT\n" + s);

                // Only HTTP 200 is parsed; any other status leaves uploaded FALSE and the row
                // unsubmitted.
                if (resp.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK)
                {

                    try
                    {
                        // All five keys are required: getInt and getDouble throw JSONException
                        // when one is missing, even if success is 1, and the entry then stays
                        // unsubmitted.
                        JSONObject json = new JSONObject(s);
                        int success               = json.getInt("success");
                        int remotetimeentryid     = json.getInt("remotetimeentryid");
                        double afCostApplied        = json.getDouble("costapplied");
                        double afChargeOutApplied   = json.getDouble("chargeoutapplied");
                        double afCustomRate         = json.getDouble("customrate");
                        // Both conditions must hold; a reply of success 1 with remotetimeentryid 0
                        // is treated as a failed upload.
                        if ((success == 1) && (remotetimeentryid > 0))
                        {
                            String strCostApplied       = UF.formatAmountsAsString(String.valueOf(afCostApplied));
                            String strChargeOutApplied  = UF.formatAmountsAsString(String.valueOf(afChargeOutApplied));
                            String strCustomRate        = UF.formatAmountsAsString(String.valueOf(afCustomRate));

                            Log.d("SUB", "strCost     = " + strCostApplied);
                            Log.d("SUB", "strCustRate = " + strCustomRate);

                            // Stores the server-computed cost, charge-out and custom rate together
                            // with the remote id on the row matched by local autoid, and sets
                            // submitted to 1.
                            String strSQL = String.format("UPDATE tblTimeEntry SET submitted    = 1, costapplied      = %s, chargeoutapplied = %s, customrate       = %s, remotetimeentryid= %d  WHERE autoid=%d", strCostApplied, strChargeOutApplied, strCustomRate, remotetimeentryid, intAutoID);
                            TER.exec_sql(strSQL);
                            uploaded = Boolean.TRUE;
                        }
                    }
                    catch (JSONException e)
                    {
                        Log.d(TAG, "JSONException " + e.getMessage().toString());
                    }

                }
            }

            // resp is non-null here because execute returned; the headers are printed even when
            // the body was missing or rejected.
            Header[] all = resp.getAllHeaders();
            for (int i = 0; i < all.length; i++)
            {
                System.out.println(all[i]);
            }
        }
        catch (IOException e)
        {
            Log.d(TAG, "IOException " + e.getMessage());
        }
        finally
        {
            // Runs after success, after a caught IOException and after a handled JSON error, so
            // the connection manager is always released on these paths.
            httpPut.getConnectionManager().shutdown();
        }


        return uploaded;
    }

    @Override
    protected void onPreExecute()
    {
        // Shown with the task's context before doInBackground starts.
        progressDialog = ProgressDialog.show(context, "", "Please wait");
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        // Dismiss failures are swallowed, for example when the dialog's window has already gone,
        // so the delegate is still called.
        try
        {
            progressDialog.dismiss();
        }
        catch (Exception e)
        {

        }

        if (delegate != null)
        {
            delegate.postTimesheetUploadResult(result);
        }
        else
        {
            Log.e(TAG, "You have not assigned IApiAccessResponse delegate");
        }
    }

    public String convertStreamToString(java.io.InputStream is)
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        try
        {
            while ((line = reader.readLine()) != null)
            {
                sb.append(line + "\n");
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                is.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }
}
