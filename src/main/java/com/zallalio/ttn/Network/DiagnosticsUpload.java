/*
 * Takes a company name, an email and notes as the three execute() arguments and POSTs them with an
 * MD5 key to the diagnostics script on the host chosen by the "server" pref. A cancelable progress
 * dialog is shown on the UI thread before the request and dismissed afterwards. The delegate then
 * receives true only if the server replied 200 with JSON "success" equal to 1.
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

/*
Submits the user's support issue (company name, email, notes) to the server
 */
public class DiagnosticsUpload extends AsyncTask<String, Void, Boolean> {

    /**
     * Created in onPreExecute and dismissed in onPostExecute.
     */
    ProgressDialog progressDialog;
    private Context context;
    public interface DiagnosticsUploadResponse {
        void postDiagnosticsUploadResult(Boolean output);
    }

    /**
     * Must be assigned before execute(); if it is null, the result is only logged.
     */
    public DiagnosticsUploadResponse delegate = null;

    public DiagnosticsUpload(Context context){
        this.context = context;
    }

    /**
     * params must hold at least three strings in the order company name, email, notes; fewer throw
     * ArrayIndexOutOfBoundsException on the background thread.
     */
    @Override
    protected Boolean doInBackground(String... params) {
        UtilityFunctions utilityFunctions = new UtilityFunctions(context);
        Boolean result = false;
        HttpResponse response = null;
        InputStream inputstream = null;

        String companyName = params[0];
        String email = params[1];
        String notes = params[2];

        String keySource = String.format("%s%s123", companyName, email); //not really a token key in this case but will work for authentication

        String str_key = utilityFunctions.MD5(keySource);

        DeviceUuidFactory deviceUuidFactory = new DeviceUuidFactory(context);

        String serverName = Prefs.Read(context, "server");
        String URL = null;
        // A stored "green" selects the green base URL and any other non-null value selects the
        // blue one.
        if(serverName.equals("green")){
            URL = context.getString(R.string.ttn_green)+"ts_diagnostics.php";
        }else{
            URL = context.getString(R.string.ttn_blue)+"ts_diagnostics.php";
        }
        Log.d("DIAG", URL);
        HttpClient httpclient = new DefaultHttpClient();
        HttpParams httpParams = new BasicHttpParams();
        httpParams.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
        HttpPost httpPost = new HttpPost(URL);
        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
            nameValuePairs.add(new BasicNameValuePair("key", str_key));
            nameValuePairs.add(new BasicNameValuePair("companyname", companyName));
            nameValuePairs.add(new BasicNameValuePair("email", email));
            nameValuePairs.add(new BasicNameValuePair("notes", notes));

            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            response = httpclient.execute(httpPost);
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                inputstream = entity.getContent();
                String resultstring = convertStreamToString(inputstream);
                inputstream.close();
                Log.d("DIAG", "RESULT\n" + resultstring);
                // On status 200 the method returns here, skipping the header dump; the finally
                // block still shuts the client down.
                if (response.getStatusLine().getStatusCode() == 200) {
                    Log.d("DIAG", "RESPONSE==200");
                    try {
                        JSONObject c = new JSONObject(resultstring);
                        int success = c.getInt("success");
                        // Only exactly 1 counts as success; any other number leaves result false.
                        if(success == 1){
                            result = true;
                        }
                    } catch (JSONException j) {
                        // A malformed body or a missing "success" key leaves result false.
                        Log.d("DIAG", "JSONException " + j.getMessage().toString());
                    }
                    return result;
                }
            }

            // Reached only for a non-200 status or a response without an entity.
            Header[] headers = response.getAllHeaders();
            for (int i = 0; i < headers.length; i++) {
                System.out.println(headers[i]);
            }

        } catch (IOException e) {
            Log.e("DIAG", "IOException during diagnostics upload", e);

        } finally {
            httpclient.getConnectionManager().shutdown();
        }
        return result;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(this.context, R.style.MyAlertDialogStyle);
        progressDialog.setTitle("Submitting Diagnostics");
        progressDialog.setMessage("Please wait...");
        // Back dismisses only the dialog; no cancel listener is set, so the upload goes on and the
        // delegate still gets the result.
        progressDialog.setCancelable(true);
        progressDialog.show();
    }

    @Override
    protected void onPostExecute(Boolean output) {
        try{
            // A failing dismiss, for example after the window is gone, is swallowed so that the
            // delegate is still notified.
            progressDialog.dismiss();
        }catch (Exception e){}
        if (this.delegate != null)
            this.delegate.postDiagnosticsUploadResult(output);
        else
            Log.e("DIAG", "You have not assigned IApiAccessResponse delegate");

    }

    /**
     * Unlike the CompanyUpload copy, a read error does not return null: whatever lines were read
     * before the failure are returned, each ending in "\n".
     */
    public String convertStreamToString(InputStream is)
    {
        //Converts GET or POST response to String
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line = null;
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
