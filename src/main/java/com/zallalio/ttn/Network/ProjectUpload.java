/*
 * Sends one project insert or update to the server in the background. When the server confirms it,
 * the matching local tblProject row is rewritten with the project id the server returns.
 * doInBackground takes seven positional strings, builds a key from name and description, picks the
 * endpoint from the action, posts the form and parses a JSON reply. onPreExecute and onPostExecute
 * show and dismiss a blocking progress dialog around this and pass the result to the delegate.
 */
package com.zallalio.ttn.Network;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.zallalio.ttn.R;
import com.zallalio.ttn.Settings.Prefs;
import com.zallalio.ttn.Structs.TimeEntryRepo;
import com.zallalio.ttn.UtilityFunctions;
import com.zallalio.ttn.misc.DeviceUuidFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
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
import org.json.JSONException;
import org.json.JSONObject;

public class ProjectUpload extends AsyncTask<String, Void, Boolean> {
    /**
     * Created in onPreExecute and dismissed in onPostExecute, both on the UI thread.
     */
    ProgressDialog progressDialog;
    private String TAG = "PROJECT UPL";

    private Context context;

    // Receives the upload result
    public ProjectUploadResponse delegate = null;


    //Constructor needs context
    public ProjectUpload(Context ctx) {
        this.context = ctx;
    }

    /**
     * Get parameters and upload to website
     */
    @Override
    protected Boolean doInBackground(String... params) {
        //Save memory references.
        UtilityFunctions uf = new UtilityFunctions(context);

        InputStream is = null;
        String resultString = "";
        boolean uploaded = false;
        HttpEntity resEntity;
        String uploadUrl = "";
        // get the action
        String action = params[0];
        String projectID_s, projectName, projectDescription;
        String rate;
        String projectRate;
        String active;
        String md5key;
        // Parameter order is 0 action, 1 project id, 2 name, 3 description, 4 rate, 5 custom rate,
        // 6 active. At least seven values are needed because index 6 is read on both branches.
        projectRate = params[5];

        // Both have companyID
        String companyID = Prefs.Read(context, "companyid");

        // The key order depends on the action. For name "Roof" and description "Repair", "update"
        // hashes "RoofRepair" and any other action hashes "RepairRoof".
        if (action.equals("update")) {
            projectID_s = params[1];
            projectName = params[2];
            projectDescription = params[3];
            rate = params[4];

            active = params[6];

            String l = String.format("%s%s", projectName, projectDescription);
            md5key = uf.MD5(l);
        } else {
            //insert
            projectID_s = params[1];
            projectName = params[2];
            projectDescription = params[3];
            rate = params[4];
            active = params[6];

            String l = String.format("%s%s", projectDescription, projectName);
            md5key = uf.MD5(l);
        }

        // Debugging strings
        Log.d(TAG, "key         =" + md5key);
        Log.d(TAG, "action      =" + action);
        Log.d(TAG, "tmpID       =" + projectID_s);
        Log.d(TAG, "projectName =" + projectName);
        Log.d(TAG, "desc        =" + projectDescription);
        Log.d(TAG, "rate        =" + rate);
        Log.d(TAG, "customrate  =" + projectRate);
        Log.d(TAG, "active      =" + active);


        DeviceUuidFactory duf = new DeviceUuidFactory(context);

        String fileToUpload;
        // This test checks for "insert" while the key test checks for "update", so callers pass
        // exactly one of these two words for the key and the endpoint to agree.
        if (action.equals("insert"))
            fileToUpload = "ts_insert_project_pdo.php";
        else
            fileToUpload = "ts_update_project_2_12_35.php";

        String server = Prefs.Read(context, "server");

        // Only "green" selects ttn_green; anything else selects ttn_blue.
        if (server.equals("green"))
            uploadUrl = context.getString(R.string.ttn_green) + fileToUpload;
        else
            uploadUrl = context.getString(R.string.ttn_blue) + fileToUpload;

        Log.d(TAG, uploadUrl);

        //Instantiates a new DefaultHttpClient and HttpPost...
        HttpClient httpclient = new DefaultHttpClient();
        HttpParams params2 = new BasicHttpParams();
        params2.setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
        HttpPost httppost = new HttpPost(uploadUrl);
        try {
            // Add your data
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(8);

            // Eight form fields are posted. rate and customrate are sent as given, while the local
            // row below stores them after formatAmountsAsString.
            nameValuePairs.add(new BasicNameValuePair("key", md5key));
            nameValuePairs.add(new BasicNameValuePair("projectid", projectID_s));
            nameValuePairs.add(new BasicNameValuePair("projectname", projectName));
            nameValuePairs.add(new BasicNameValuePair("projectdescription", projectDescription));
            nameValuePairs.add(new BasicNameValuePair("rate", rate));
            nameValuePairs.add(new BasicNameValuePair("companyid", companyID));
            nameValuePairs.add(new BasicNameValuePair("active", active));
            nameValuePairs.add(new BasicNameValuePair("customrate", projectRate));

            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            // Execute HTTP Post Request
            HttpResponse response = httpclient.execute(httppost);
            resEntity = response.getEntity();

            // uploaded stays false unless the body arrives, the status is 200 and the JSON reply
            // confirms. A missing entity, another status, a protocol or I/O error, or a bad reply
            // all return false.
            if (resEntity != null) {
                is = resEntity.getContent();
                resultString = convertStreamToString(is);
                is.close();
                Log.d(TAG, "RESULT=\n" + resultString);
                // Did we get a good http response code
                if (response.getStatusLine().getStatusCode() == 200) {
                    // The server answers with a success flag and the project id it holds
                    try {
                        JSONObject jsonRootObj = new JSONObject(resultString);
                        // The reply must be a JSON object with integer success and projectid. A
                        // missing key throws JSONException, which is logged and leaves uploaded
                        // false.
                        int success = jsonRootObj.getInt("success");
                        int newprid = jsonRootObj.getInt("projectid");
                        // Example: sending project id 5 and receiving success 1 with projectid 12
                        // rewrites the local row whose ProjectId is 5, so its id becomes 12 and
                        // its other columns match what was sent. A projectid of 0 or less leaves
                        // the row untouched.
                        if (success == 1 && newprid > 0) {
                            // update the local row with the project id returned by the server
                            TimeEntryRepo ter = new TimeEntryRepo(context);
                            // Every text value goes through sqlEscape before being placed inside
                            // single quotes; the new id is an int and goes in unquoted. A null
                            // value ends up as the quoted text 'null'.
                            String SQL = String.format("UPDATE tblProject SET ProjectId = %s, ProjectName = '%s', ProjectDescription = '%s', Rate = '%s', CustomRate = '%s', Active = '%s' , CompanyId = '%s'  WHERE ProjectId = '%s' ",
                                    newprid,
                                    sqlEscape(projectName),
                                    sqlEscape(projectDescription),
                                    sqlEscape(uf.formatAmountsAsString(rate)),
                                    sqlEscape(uf.formatAmountsAsString(projectRate)),
                                    sqlEscape(active),
                                    sqlEscape(companyID),
                                    sqlEscape(projectID_s));

                            ter.exec_sql(SQL);
                            uploaded = true;
                        }
                    } catch (JSONException e) {
                        Log.d(TAG, "JSONException " + e.getMessage().toString());
                    }
                }
            }
            Header[] headers = response.getAllHeaders();
            for (int i = 0; i < headers.length; i++) {
                System.out.println(headers[i]);
            }
        } catch (ClientProtocolException e) {
            Log.d(TAG, e.getMessage());
        } catch (IOException e) {
            Log.d(TAG, e.getMessage());
        } finally {
            // Releases the client's connections on every path, including after an exception.
            httpclient.getConnectionManager().shutdown();
        }
        return uploaded;
    }

    // Doubles single quotes so the text can be placed inside a quoted SQL literal
    private static String sqlEscape(String value) {
        // For example, O'Neil becomes O''Neil, which SQLite reads back as a single quote; null is
        // returned unchanged.
        return value == null ? null : value.replace("'", "''");
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle("Saving");
        progressDialog.setMessage("Please wait");
        // The back key cannot dismiss the dialog while the request runs.
        progressDialog.setCancelable(false);

        progressDialog.show();
    }

    /**
     * implement in calling activity
     */
    public interface ProjectUploadResponse {
        void postProjectUploadResult(Boolean success);
    }

    @Override
    protected void onPostExecute(Boolean s) {
        try {
            // Any exception from dismissing the dialog is ignored, so the delegate still receives
            // the result.
            progressDialog.dismiss();
        } catch (Exception ignored) {

        }

        //If we have a delegate (our referring Activity)
        if (delegate != null) {
            //Call it's post process method, returning our result
            delegate.postProjectUploadResult(s);
        } else {
            Log.e("TEST", "You have not assigned IApiAccessResponse delegate");
        }
    }

    /**
     * Reads the stream line by line with the default charset and appends "\n" after each line. The
     * stream is closed at the end.
     */
    public String convertStreamToString(InputStream is) {

        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line = "";
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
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


}
