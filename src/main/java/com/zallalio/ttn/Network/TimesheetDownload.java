/*
 * Fetches time entries from a server endpoint on a background thread and merges them into the
 * local time-entry store. doInBackground builds a form POST from stored preferences (user,
 * company, admin option, a hashed key and the bundle date) and reads the whole response body into
 * a string. On HTTP 200 it hands the body to parseJSON, which turns each array element into a
 * TimeEntry, decrypts flagged fields with a key recovered from preferences, and updates or inserts
 * the entry by remote id. A parse failure sets the shared parseFailed field, which doInBackground
 * folds into its result. onPostExecute then calls saveTimesheetDownloadBundleDate only on success
 * and passes the result to the delegate.
 */
package com.zallalio.ttn.Network;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.zallalio.ttn.R;
import com.zallalio.ttn.Settings.Prefs;
import com.zallalio.ttn.Structs.ProjectRepo;
import com.zallalio.ttn.Structs.TimeEntry;
import com.zallalio.ttn.Structs.TimeEntryRepo;
import com.zallalio.ttn.StudentRepo;
import com.zallalio.ttn.UtilityFunctions;
import com.zallalio.ttn.misc.AES256Cipher;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;

/**
 * Takes the bundle date as its one String parameter, reports no progress, and yields a Boolean
 * success flag. As with any AsyncTask, an instance can be executed only once, so parseFailed never
 * needs resetting.
 */
public class TimesheetDownload extends AsyncTask<String, Void, Boolean> {



    // Sent back to main thread to indicate process completed ok or error
    public interface TimesheetDownloadResponse{
        /**
         * Called on the main thread. The result is false when the request threw, when a response
         * with a body had a status other than 200, or when JSON parsing failed. Otherwise it is
         * true.
         */
        void postTimesheetDownloadResult(Boolean result);
    }
    /**
     * Must be assigned before the task finishes. If it is null, onPostExecute only logs an error
     * and skips the bundle-date save.
     */
    public TimesheetDownloadResponse delegate = null;
    // *********************************************************************************************

    private final String TAG = "TIMEDWN";
    /**
     * Used from the background thread for preferences, string resources and the repositories, as
     * well as from onPostExecute.
     */
    private final Context context;
    private final String fileFormat = "JSON";
    /**
     * Written only by parseJSON on the background thread and read at the end of doInBackground.
     * onPostExecute runs after doInBackground returns, so no extra synchronisation is involved.
     */
    private boolean parseFailed = false;

    // CONSTRUCTOR
    // *********************************************************************************************
    public TimesheetDownload(Context context){
        this.context = context;
    }
    // *********************************************************************************************



    @Override
    protected Boolean doInBackground(String... params) {
        // Starts true and stays true if the response has no entity, since only exceptions, a
        // non-200 status or a parse failure turn it false.
        Boolean result = true;
        // execute must be given at least one argument. Calling it with none makes this index
        // throw.
        String bundledate = params[0];


        UtilityFunctions uF = new UtilityFunctions(context);
        String userid = Prefs.Read(context, "userid");
        String companyid = Prefs.Read(context, "companyid");
        Log.d(TAG, "download bundledate:" + bundledate);

        // if we also desire to include admin - get admin list
        // ----------------------------------------------------------------------------------
        boolean adminuser = Prefs.ReadBoolean(context,"adminuser",false);// does this user have admin functions
        // "1" is sent only when the adminuser flag is true and admindownloadtime reads exactly
        // "1". Every other combination sends "0".
        String adminallusers = "0"; // set to get only all the allocated users
        if (adminuser) {
            String admindownloadtime = Prefs.Read(context, "admindownloadtime");
            if (admindownloadtime.equals("1")) {
                adminallusers = "1"; // set to get all users in the accounts (only if adminuser true)
            }
        }
        // ----------------------------------------------------------------------------------

        String keyid = String.format("%s%s",userid,companyid);
        String keyHash = uF.MD5(keyid);

        String urlname;
        // Only an exact "green" selects the first base URL resource. Any other stored value
        // selects the second. Both get the same endpoint path appended.
        if (Prefs.Read(context, "server").equals("green")) {
            urlname = context.getString(R.string.ttn_green) + "json/ts_time_list_json.php";
        } else {
            urlname = context.getString(R.string.ttn_blue) + "json/ts_time_list_json.php";
        }
        Log.d(TAG, urlname);
        HttpClient httpclient = new DefaultHttpClient();
        HttpParams httpParameters = new BasicHttpParams();
        httpParameters.setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
        HttpPost httppost = new HttpPost(urlname);
        try {
            // Five form fields follow, matching the initial capacity.
            List<NameValuePair> nameValuePairs = new ArrayList<>(5);
            nameValuePairs.add(new BasicNameValuePair("key", keyHash));
            nameValuePairs.add(new BasicNameValuePair("companyid", companyid));
            nameValuePairs.add(new BasicNameValuePair("userid", userid));
            nameValuePairs.add(new BasicNameValuePair("isadmin", adminallusers));
            nameValuePairs.add(new BasicNameValuePair("bundledate", bundledate));
            // UrlEncodedFormEntity can throw UnsupportedEncodingException, which is an IOException
            // and is caught below.
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));


            // Blocks until the server answers, which is acceptable only because this runs off the
            // main thread.
            HttpResponse response = httpclient.execute(httppost);

            HttpEntity entity = response.getEntity();

            Log.d(TAG,nameValuePairs.toString());
            if (entity != null) {


                // The body is read in full before the status is checked, so error responses are
                // logged as well.
                InputStream instream = entity.getContent();
                String result1 = convertStreamToString(instream);

                instream.close();
                Log.d(TAG, "TIME RESULT\n" + result1);

                // check HTTP response status
                int statusCode = response.getStatusLine().getStatusCode();
                // Only a 200 response is parsed. Any other status with a body makes the task fail
                // without touching the local store.
                if (statusCode == 200) {

                    InputStream is = new ByteArrayInputStream(result1.getBytes(StandardCharsets.UTF_8));
                    // parseJSON does not throw. Its failures reach the result only through
                    // parseFailed.
                    parseJSON(result1);

                } else {
                    result = false;
                }

            }

            // Prints every response header to standard output, whatever the status was.
            Header[] heads = response.getAllHeaders();
            for (int i = 0; i < heads.length; i++) {
                System.out.println(heads[i]);
            }

        } catch (ClientProtocolException e) {
            result = false;
        } catch (IOException e) {
            result = false;
            Log.d(TAG, "IOException:" + e.getMessage());
        } finally {
            // Runs on every path, including exceptions, releasing the client's connections. The
            // client is not reused after this.
            httpclient.getConnectionManager().shutdown();
        }

        // Both must hold for success. For example, a 200 response with a malformed body leaves
        // result true but parseFailed true, so the task returns false.
        return result && !parseFailed;

    }

    // *********************************************************************************************
    @Override
    protected void onPostExecute(Boolean result) {
        // Runs on the main thread after doInBackground has finished.
        if (this.delegate != null) {


            // Boolean.TRUE.equals also copes with a null result. On failure,
            // saveTimesheetDownloadBundleDate is not called.
            if (Boolean.TRUE.equals(result)) {
                UtilityFunctions uF = new UtilityFunctions(context);
                uF.saveTimesheetDownloadBundleDate();
            }

            delegate.postTimesheetDownloadResult(result);

        } else
        {
            Log.e(TAG, "You have not assigned IApiAccessResponse delegate");
        }

    }

    // *********************************************************************************************
    public String convertStreamToString(InputStream is) {
        // Without an explicit charset the reader uses the platform default, which is UTF-8 on
        // Android.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line;
        try {

            // readLine strips line terminators and a "\n" is appended to each line. So "a\r\nb"
            // becomes "a\nb\n", and any non-empty body ends with a newline.
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
        } catch (IOException e) {
            // A read error is only logged, so the caller gets whatever text was read before it,
            // possibly empty.
            Log.d(TAG, "CVT:" + e.toString());
            e.printStackTrace();
        } finally {
            try {
                // Closes the caller's stream whether or not reading succeeded.
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
                Log.d(TAG, "CVT2:" + e.toString());
            }
        }
        return sb.toString();
    }

    // HELPER FUNCTIONS
    // =============================================================================================
    private void parseRecord(InputStream is) {
        // Reads semicolon-delimited records, one per line, until a line whose first field is
        // ENDOFFILE or the end of the stream. Each line must have at least 49 fields, and the
        // numeric ones must parse. An out-of-range index or a NumberFormatException is not caught
        // here and leaves the method, while rows stored before it remain.
        Log.d(TAG,is.toString());
        BufferedReader in = new BufferedReader(new InputStreamReader(is));
        try {
            UtilityFunctions uF = new UtilityFunctions(context);
            // Import line by line
            String initDateString = Prefs.Read(context,"regdate");
            // Key recovery runs in two stages. The "regdate" preference gives a key through
            // getMDSKey, which decrypts the stored "code" preference, and the result then decrypts
            // row fields.
            String mdsKey = uF.getMDSKey(initDateString);
            String line;


            ProjectRepo projrepo = new ProjectRepo(context);
            StudentRepo studentrepo = new StudentRepo(context);
            Log.d(TAG,"dwn regdate ="+initDateString);
            String encCodeKey = Prefs.Read(context,"code");
            Prefs.Read(context,"codeactive");

            // If decryption throws, the empty string is passed on as the key. Each row's
            // decryption then runs inside its own try.
            String decCodeKey = "";
            try {
                decCodeKey = AES256Cipher.AES_Decode(encCodeKey, mdsKey);
            }
            catch(Exception e) {
                Log.d(TAG,"1 KEY ERROR ="+e.getMessage());
            }

            while ((line = in.readLine()) != null) {
                // String.split drops trailing empty strings, so a line whose last fields are empty
                // yields fewer elements than fields written.
                String[] rec = line.split(";");
                if (rec[0].equals("ENDOFFILE")) {
                    Log.d(TAG,"END OF FILE");
                    break;
                }

                // Every field has its double quotes removed before use. Fields 14 and 15 are never
                // read.
                String remoteid = rec[1].replace("\"","");
                String userid = rec[2].replace("\"","");
                String companyid = rec[3].replace("\"","");
                String entrydate = rec[4].replace("\"","");
                String clientid = rec[5].replace("\"","");
                String projectid = rec[6].replace("\"","");
                String task = rec[7].replace("\"","");
                String comments = rec[8].replace("\"",""); if ((comments == null) || (comments.isEmpty())) comments = "";
                String hrsnormal = rec[9].replace("\"","");
                String hrsot = rec[10].replace("\"","");
                String hrsthalf = rec[11].replace("\"","");
                String hrsdbl = rec[12].replace("\"","");
                String hrstotal = rec[13].replace("\"","");
                String fullname = rec[16].replace("\"","");
                String submit = rec[17].replace("\"","");
                String appr = rec[18].replace("\"","");
                String sick = rec[19].replace("\"","");
                String annual = rec[20].replace("\"","");
                String other = rec[21].replace("\"","");
                String lafh = rec[22].replace("\"","");
                double cost = Double.parseDouble(rec[23].replace("\"",""));
                double chargeout = Double.parseDouble(rec[24].replace("\"",""));
                double lafhapplied = Double.parseDouble(rec[25].replace("\"",""));
                double custrate = Double.parseDouble(rec[26].replace("\"",""));
                int isdeleted = Integer.parseInt(rec[27].replace("\"",""));
                String sttime = rec[28].replace("\"","");
                String fintime = rec[29].replace("\"","");
                String brktime = rec[30].replace("\"","");
                String ottime = rec[31].replace("\"","");
                int method = Integer.parseInt(rec[32].replace("\"",""));
                int invno = Integer.parseInt(rec[33].replace("\"",""));
                int reminvid = Integer.parseInt(rec[34].replace("\"",""));
                double measure = Double.parseDouble(rec[35].replace("\"",""));
                int clappr = Integer.parseInt(rec[36].replace("\"",""));
                String clcode = rec[37].replace("\"","");
                int sent = Integer.parseInt(rec[38].replace("\"",""));
                int paid = Integer.parseInt(rec[39].replace("\"",""));
                String lat = rec[40].replace("\"",""); // encrypted
                String lng = rec[41].replace("\"",""); // encrypted
                String loc = rec[42].replace("\"","");
                String encflag = rec[43].replace("\"","");
                String x1 = rec[44].replace("\"","");
                String x2 = rec[45].replace("\"","");
                String sp1 = rec[46].replace("\"","");
                String paidbrk = rec[47].replace("\"","");
                String uidcr = rec[48].replace("\"","");
                // A creator id of "0" falls back to the row's user id. For example, user "7" with
                // creator "0" stores creator 7.
                if (uidcr.equals("0")) {
                    uidcr = userid;
                }


                // Update the entry if it exists, otherwise insert it
                TimeEntryRepo timerepo = new TimeEntryRepo(context);

                // Existence is checked by remote id before the entry is built, and it decides
                // between update and insert below.
                boolean timeEntryExists = timerepo.getTimeEntryExists(remoteid);

                TimeEntry tm = new TimeEntry();
                tm.RemoteTimeEntryID = Integer.parseInt(remoteid);
                tm.UserID = Integer.parseInt(userid);
                tm.CompanyID = Integer.parseInt(companyid);
                tm.ClientID = Integer.parseInt(clientid);
                tm.ProjectID = Integer.parseInt(projectid);
                tm.EntryDate = entrydate;
                tm.StartTime = sttime;
                tm.BreakTime = brktime;
                tm.OverTime = ottime;
                tm.FinishTime = fintime;
                tm.HoursNormal = Double.parseDouble(hrsnormal);
                tm.HoursOverTime = Double.parseDouble(hrsot);
                tm.HoursTotal = Double.parseDouble(hrstotal);
                // Every downloaded entry gets status 0 and empty hour display strings, whatever
                // the device held before.
                tm.Status = 0;
                tm.submitted = Integer.parseInt(submit);
                tm.approved = Integer.parseInt(appr);
                tm.HoursTimeHalf = Double.parseDouble(hrsthalf);
                tm.HoursDoubleTime = Double.parseDouble(hrsdbl);
                tm.HoursNormalString = "";
                tm.HoursTimeHalfString = "";
                tm.HoursDoubleTimeString = "";
                tm.Fullname = fullname;
                tm.sickleave = Integer.parseInt(sick);
                tm.annualleave = Integer.parseInt(annual);
                tm.otherleave = Integer.parseInt(other);
                tm.lafh = Integer.parseInt(lafh);
                tm.CostApplied = cost;
                tm.ChargeOutApplied = chargeout;
                tm.LafhApplied = lafhapplied;
                tm.CustomRate = custrate;
                tm.isDeleted = isdeleted;
                tm.EntryMethod = method;
                tm.InvoiceNo = invno;
                tm.RemoteInvoiceID = reminvid;
                tm.Measurement = measure;
                tm.clientApproved = clappr;
                tm.clientApprovalCode = clcode;
                tm.encrypted = Integer.parseInt(encflag);
                tm.ot1Rate = Double.parseDouble(x1);
                tm.ot2Rate = Double.parseDouble(x2);
                tm.spare1 = sp1;
                tm.Paid = paid;
                tm.Sent = sent;
                tm.PaidBreak = Integer.valueOf(paidbrk);
                tm.UserIDCreator = Integer.valueOf(uidcr);

                String myproj = "";
                String myclient = "";

                // Only an exact "1" means the location, task and comment fields are encrypted. Any
                // other value treats them as plain text.
                boolean isEncrypted = encflag.equals("1");
                if (isEncrypted) {
                    // All decryptions share one try. If, say, the longitude fails, geolong,
                    // location, Task and Comments keep their TimeEntry defaults while geolat keeps
                    // its decoded value, and the row is still stored.
                    try {
                        if (lat.length() > 0) tm.geolat = Double.parseDouble(AES256Cipher.AES_Decode(lat,decCodeKey));
                        if (lng.length() > 0) tm.geolong = Double.parseDouble(AES256Cipher.AES_Decode(lng,decCodeKey));
                        if (loc.length() > 0) tm.location = AES256Cipher.AES_Decode(loc,decCodeKey);
                        // After decryption, each "|" in the task becomes a bullet character
                        // (U+2022).
                        if (task.length() > 0) tm.Task = AES256Cipher.AES_Decode(task,decCodeKey).replace("|", "\u2022");
                        if (comments.length() > 0) tm.Comments = AES256Cipher.AES_Decode(comments,decCodeKey);
                    } catch(Exception e) {
                        Log.d(TAG,"2 KEY ERROR:"+e.getMessage());
                    }

                } else {
                    tm.Task = task.replace("|", "\u2022");
                    if ((tm.Task == null) || (tm.Task.isEmpty())) tm.Task = "";
                    tm.Comments = comments;

                    // Plain coordinates are set only if they parse. A value such as "abc" leaves
                    // the TimeEntry default in place.
                    if ((lat.length() > 0) && (isNumeric(lat))) tm.geolat = Double.parseDouble(lat);
                    if ((lng.length() > 0) && (isNumeric(lng))) tm.geolong = Double.parseDouble(lng);
                    tm.location = loc;
                }

                // Names are looked up locally by id. An exception part-way leaves Project set and
                // Client unset if only the client lookup failed.
                try {
                    myproj = projrepo.getProject(Integer.valueOf(projectid));
                    tm.Project = myproj;
                    myclient = studentrepo.getClientName(Integer.valueOf(clientid));
                    tm.Client = myclient;
                } catch(Exception e) {
                    // names that could not be looked up stay empty
                }

                // The row replaces an existing entry with the same remote id, or is added as a new
                // one.
                if (timeEntryExists) {
                    Log.d(TAG,"UPDATE TIME: "+remoteid+" isDeleted:"+isdeleted);
                    timerepo.update(tm);

                } else {
                    Log.d(TAG,"INSERT TIME:"+remoteid+" isDel:"+isdeleted + " CL:"+ myclient + " PR:"+ myproj);
                    timerepo.insert(tm);



                }
            }

        } catch(IOException it) {
            // A read error ends the import. Rows already written stay in the store, and no failure
            // flag is set.
            Log.d(TAG,"IO EXCEPTION : "+it.toString());
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                Log.d(TAG,"IO EXCEPTION 2: "+e.toString());
            }
        }
    }
    // =============================================================================================
    private static boolean isNumeric(String str) {
        try {
            Double.parseDouble(str);
        } catch(NumberFormatException nfe) {
            return false;
        }
        return true;
    }
    // =============================================================================================
    private void parseJSON(String json) {
        // Recovers the field key the same way parseRecord does. A failed key decryption leaves an
        // empty key for the row decryptions.
        UtilityFunctions uF = new UtilityFunctions(context);
        String initDateString = Prefs.Read(context,"regdate");
        String mdsKey = uF.getMDSKey(initDateString);

        ProjectRepo projrepo = new ProjectRepo(context);
        StudentRepo studentrepo = new StudentRepo(context);
        String encCodeKey = Prefs.Read(context,"code");
        Prefs.Read(context,"codeactive");

        String decCodeKey = "";
        try {
            decCodeKey = AES256Cipher.AES_Decode(encCodeKey, mdsKey);
        }
        catch(Exception e) {
            Log.d(TAG,"3 KEY ERROR ="+e.getMessage());
        }

        try {

            // A body that is not a JSON array throws before any row is stored, and the catch at
            // the end marks the parse as failed.
            JSONArray jsonData = new JSONArray(json);

            for (int j = 0; j < jsonData.length(); j++) {
                // Each getInt, getDouble and getString throws JSONException when its key is
                // missing or the value cannot be converted. That stops the loop at this element,
                // and the elements before it stay stored.
                int devicetid = jsonData.getJSONObject(j).getInt("devicetid");
                int remoteid = jsonData.getJSONObject(j).getInt("remoteid");

                int userid = jsonData.getJSONObject(j).getInt("userid");
                int companyid = jsonData.getJSONObject(j).getInt("companyid");
                String entrydate = jsonData.getJSONObject(j).getString("entrydate");
                int clientid = jsonData.getJSONObject(j).getInt("clientid");
                int projectid = jsonData.getJSONObject(j).getInt("projectid");
                String task = jsonData.getJSONObject(j).getString("task");
                String comments = jsonData.getJSONObject(j).getString("comments"); if ((comments == null) || (comments.isEmpty())) comments = "";
                double hrsnormal = jsonData.getJSONObject(j).getDouble("hrsnormal");
                double hrsot = jsonData.getJSONObject(j).getDouble("hrsot");
                double hrsthalf = jsonData.getJSONObject(j).getDouble("hrsthalf");
                double hrsdbl = jsonData.getJSONObject(j).getDouble("hrsdbl");
                double hrstotal = jsonData.getJSONObject(j).getDouble("hrstotal");

                String projectname = jsonData.getJSONObject(j).getString("projectname");
                String clientname = jsonData.getJSONObject(j).getString("clientname");
                String fullname = jsonData.getJSONObject(j).getString("fullname");
                int submit = jsonData.getJSONObject(j).getInt("submit");
                int appr = jsonData.getJSONObject(j).getInt("appr");
                int sick = jsonData.getJSONObject(j).getInt("sick");
                int annual = jsonData.getJSONObject(j).getInt("annual");
                int other = jsonData.getJSONObject(j).getInt("other");
                int lafh = jsonData.getJSONObject(j).getInt("lafh");
                double cost = jsonData.getJSONObject(j).getDouble("cost");
                double chargeout = jsonData.getJSONObject(j).getDouble("chargeout");
                double lafhapplied = jsonData.getJSONObject(j).getDouble("lafhapplied");
                double custrate = jsonData.getJSONObject(j).getDouble("custrate");
                int isdeleted = jsonData.getJSONObject(j).getInt("isdel");
                String sttime = jsonData.getJSONObject(j).getString("sttime");
                String fintime = jsonData.getJSONObject(j).getString("fintime");
                String brktime = jsonData.getJSONObject(j).getString("brktime");
                String ottime = jsonData.getJSONObject(j).getString("ottime");

                int method = jsonData.getJSONObject(j).getInt("method");
                int invno = jsonData.getJSONObject(j).getInt("invno");
                int reminvid = jsonData.getJSONObject(j).getInt("reminvid");
                double measure = jsonData.getJSONObject(j).getDouble("measure");
                int clappr = jsonData.getJSONObject(j).getInt("cl_appr");
                String clcode = jsonData.getJSONObject(j).getString("cl_code");
                int sent = jsonData.getJSONObject(j).getInt("sent");
                int paid = jsonData.getJSONObject(j).getInt("paid");
                String lat = jsonData.getJSONObject(j).getString("lat");
                String lng = jsonData.getJSONObject(j).getString("lng");
                String loc = jsonData.getJSONObject(j).getString("loc");
                int encflag = jsonData.getJSONObject(j).getInt("enc");
                double x1 = jsonData.getJSONObject(j).getDouble("ot1");
                double x2 = jsonData.getJSONObject(j).getDouble("ot2");
                String sp1 = jsonData.getJSONObject(j).getString("sp1");
                int paidbrk = jsonData.getJSONObject(j).getInt("paidbrk");
                int uidcr = jsonData.getJSONObject(j).getInt("uidcr");
                String lastdate = jsonData.getJSONObject(j).getString("lastupd");
                // A value longer than 10 characters keeps only its first 10. For example, a
                // 19-character value is cut to 10, and shorter ones are kept whole.
                if (lastdate.length() > 10) {
                    lastdate = lastdate.substring(0, 10);
                }

                if ((comments == null) || (comments.isEmpty())) {
                    comments = "";
                }


                // A creator id of 0 falls back to the row's user id, as in parseRecord.
                if (uidcr == 0) {
                    uidcr = userid;
                }

                // A repository and entry are created per element. Existence is looked up by the
                // string form of the remote id to choose update or insert.
                TimeEntryRepo timerepo = new TimeEntryRepo(context);
                TimeEntry tm = new TimeEntry();

                boolean timeEntryExists = timerepo.getTimeEntryExists(String.valueOf(remoteid));
                          tm.RemoteTimeEntryID = remoteid;
                          tm.UserID = userid;
                          tm.CompanyID = companyid;
                          tm.ClientID = clientid;
                          tm.ProjectID = projectid;
                          tm.EntryDate = entrydate;
                          tm.StartTime = sttime;
                          tm.BreakTime = brktime;
                          tm.OverTime = ottime;
                          tm.FinishTime = fintime;
                          tm.HoursNormal = hrsnormal;
                          tm.HoursOverTime = hrsot;
                          tm.HoursTotal = hrstotal;
                          // Every downloaded entry gets status 0 and empty hour display strings.
                          tm.Status = 0;
                          tm.submitted = submit;
                          tm.approved = appr;
                          tm.HoursTimeHalf = hrsthalf;
                          tm.HoursDoubleTime = hrsdbl;
                          tm.HoursNormalString = "";
                          tm.HoursTimeHalfString = "";
                          tm.HoursDoubleTimeString = "";
                          tm.Fullname = fullname;
                          tm.sickleave = sick;
                          tm.annualleave = annual;
                          tm.otherleave = other;
                          tm.lafh = lafh;
                          tm.CostApplied = cost;
                          tm.ChargeOutApplied = chargeout;
                          tm.LafhApplied = lafhapplied;
                          tm.CustomRate = custrate;
                          tm.isDeleted = isdeleted;
                          tm.EntryMethod = method;
                          tm.InvoiceNo = invno;
                          tm.RemoteInvoiceID = reminvid;
                          tm.Measurement = measure;
                          tm.clientApproved = clappr;
                          tm.clientApprovalCode = clcode;
                          tm.encrypted = encflag;
                          tm.ot1Rate = x1;
                          tm.ot2Rate = x2;
                          tm.spare1 = sp1;
                          tm.Paid = paid;
                          tm.Sent = sent;
                          tm.PaidBreak = paidbrk;
                          tm.UserIDCreator = uidcr;

                // Only an enc value of exactly 1 triggers decryption.
                boolean isEncrypted = encflag == 1;
                if (isEncrypted) {
                    // All decryptions share one try, as in parseRecord. A failure leaves the
                    // remaining fields at their defaults, logs the remote id, and still stores the
                    // row without setting parseFailed.
                    try {
                        if (lat.length() > 0) tm.geolat = Double.parseDouble(AES256Cipher.AES_Decode(lat,decCodeKey));
                        if (lng.length() > 0) tm.geolong = Double.parseDouble(AES256Cipher.AES_Decode(lng,decCodeKey));
                        if (loc.length() > 0) tm.location = AES256Cipher.AES_Decode(loc,decCodeKey);
                        if (task.length() > 0) tm.Task = AES256Cipher.AES_Decode(task,decCodeKey).replace("|", "\u2022");
                        if (comments.length() > 0) tm.Comments = AES256Cipher.AES_Decode(comments,decCodeKey);
                    } catch(Exception e) {
                        Log.d(TAG,"4 KEY ERROR: remoteID=" + remoteid);
                        Log.d(TAG,"4 KEY ERROR:"+e.getMessage());
                    }

                } else {
                    tm.Task = task.replace("|", "\u2022");
                    if ((tm.Task == null) || (tm.Task.isEmpty())) tm.Task = "";
                    tm.Comments = comments;

                    if ((lat.length() > 0) && (isNumeric(lat))) tm.geolat = Double.parseDouble(lat);
                    if ((lng.length() > 0) && (isNumeric(lng))) tm.geolong = Double.parseDouble(lng);
                    tm.location = loc;
                }

                try {
                    // A non-empty name from the server wins, and an empty one falls back to a
                    // local lookup by id. An exception keeps whichever name was already set.
                    if (projectname.equals("")) {
                        tm.Project = projrepo.getProject(projectid);
                    } else {
                        tm.Project = projectname;
                    }

                    if (clientname.equals("")) {
                        tm.Client = studentrepo.getClientName(clientid);
                    } else {
                        tm.Client = clientname;
                    }
                } catch (Exception xe) {
                }

                // Updates an existing entry with the same remote id, or inserts a new one.
                if (timeEntryExists) {
                    Log.d(TAG,"UPDATE TIME: "+remoteid+" isDeleted:"+isdeleted);
                    timerepo.update(tm);
                } else {
                    Log.d(TAG,"INSERT TIME:"+remoteid+" isDel:"+isdeleted + " CL:"+ clientname + " PR:" + projectname);
                    timerepo.insert(tm);

                }
            }
        } catch(Exception e) {
            Log.d(TAG,"JSON ERROR:"+e.getMessage());
            parseFailed = true;
        }


    }
    // =============================================================================================
}
