/*
 * Sends a new password to the server in the background and reports whether the server accepted it.
 * The caller passes the plain password and its hex form. doInBackground builds a key from userid,
 * the hex password and companyid, posts the form to the green or blue endpoint and, on HTTP 200,
 * reads a JSON reply. Only a reply with success 1 and a positive userid counts as accepted, and
 * only then is the plain password stored under login_password in Prefs. A progress dialog shows
 * from onPreExecute until onPostExecute, which passes the result to the delegate.
 */
package com.zallalio.ttn.Network;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.zallalio.ttn.R;
import com.zallalio.ttn.Settings.Prefs;
import com.zallalio.ttn.UtilityFunctions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * AsyncTask that takes two String parameters, reports no progress values and yields a Boolean
 * result.
 */
public class ChangePasswordUpload extends AsyncTask<String, Void, Boolean> {
    private Context context;
    public ChangePasswordUploadResponse delegate = null;
    /**
     * Created in onPreExecute and dismissed in onPostExecute.
     */
    ProgressDialog progressDialog;

    public ChangePasswordUpload(Context con) {
        this.context = con;
    }

    /**
     * Expects params[0] as the plain password and params[1] as its hex form. Returns false for a
     * missing entity, a non-200 status, a JSON error or an IOException.
     */
    @Override

    //	Background operation
    protected Boolean doInBackground(String... params) {
        boolean success=false;

        UtilityFunctions UF=new UtilityFunctions(this.context);
        String password= params[0];
        String passHex=params[1];

        String companyid= Prefs.Read(context, "companyid");
        String userid=Prefs.Read(context,"userid");
        // The key input concatenates userid, the hex password and companyid, e.g. 7, 616263 and 3
        // give "76162633".
        String field=String.format("%s%s%s",userid,passHex,companyid);
        String key=UF.MD5(field);

        String url="";

        String server=Prefs.Read(context,"server");


        // Any server value other than "green" selects the blue base URL.
        if (server.equals("green"))
            url=context.getString(R.string.ttn_green)+"ts_reset_pwd_pdo_2_6.php";
        else
            url=context.getString(R.string.ttn_blue)+"ts_reset_pwd_pdo_2_6.php";

        Log.d("PWD",url);

        //	Instantiate client for HTTP
        HttpClient httpclient = new DefaultHttpClient();

        //	Set the HTTP parameters
        HttpParams myParams = new BasicHttpParams();
        HttpProtocolParams.setVersion(myParams, HttpVersion.HTTP_1_1);

        //	Instantiate The Post HTTP Method
        HttpPost httppost = new HttpPost(url);

        try {

            //	Set Entity to send with the HTTP Post method
            List<NameValuePair> pairs = new ArrayList<NameValuePair>(6);
            pairs.add(new BasicNameValuePair("key", key));
            pairs.add(new BasicNameValuePair("userid", userid));
            pairs.add(new BasicNameValuePair("companyid", companyid));
            // Both password fields carry the hex form, not the plain text, and udid is the fixed
            // value android.
            pairs.add(new BasicNameValuePair("password", passHex));
            pairs.add(new BasicNameValuePair("udid", "android"));
            pairs.add(new BasicNameValuePair("password2", passHex));

            httppost.setEntity(new UrlEncodedFormEntity(pairs));

            //	Execute the request
            HttpResponse response;

            //	    	Execute the POST method and store result as a response
            response = httpclient.execute(httppost);

            HttpEntity resEntityGet = response.getEntity();
            // With no entity or a non-200 status, the code falls through to printing the headers
            // and returns success, which is still false.
            if (resEntityGet != null) {
                //Get the response and store in a "String"
                InputStream instream = resEntityGet.getContent();
                String RESULT = convertStreamToString(instream);
                instream.close();

                Log.d("SUB","RESULT\n"+RESULT);

                if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
                    Log.d("SUB","RESPONSE==200");

                    try {
                        // getInt throws JSONException when success or userid is missing or not
                        // numeric, and that case is reported as false.
                        JSONObject json = new JSONObject(RESULT);

                        int col5 = json.getInt("success");
                        int col6 = json.getInt("userid");

                        // E.g. {"success":1,"userid":42} is accepted, while success 1 with userid
                        // 0 is not.
                        if(col5 == 1 && col6 > 0){
                            // The stored password is the plain one from params[0], and it is
                            // written only after the server confirmed the change.
                            Prefs.Write(context,"login_password",password);
                            return true;
                        }
                        return success;
                    }
                    catch (JSONException e) {
                        Log.d("SUB", "JSONException " + e.getMessage().toString());
                        return success;
                    }
                }
            }

            Header[] headers = response.getAllHeaders();
            for (int i = 0; i<headers.length; i++) {
                System.out.println(headers[i]);
            }

        } catch (IOException e) {
            // The exception is logged and success stays false.
            Log.e("SUB", "IOException " + e.getMessage(), e);
        } finally {
            // Runs on every exit, including the early returns from the JSON block.
            httpclient.getConnectionManager().shutdown();
        }


        return success;
    }

    @Override
    protected void onPreExecute() {
        // ProgressDialog.show needs a context that can display a window; ChangePasswordActivity
        // passes itself.
        progressDialog = ProgressDialog.show(context, "Updating", "Please wait");
    }

    @Override
    protected void onPostExecute(Boolean res) {
        // Any exception from dismiss is swallowed so the delegate is still notified.
        try {
            progressDialog.dismiss();
        } catch (Exception ignored) {

        }

        if(this.delegate != null){
            this.delegate.postChangePasswordUploadResult(res);
        }else
        {
            Log.e("TEST","You have not assigned IApiAccessResponse delegate");
        }
    }


    /**
     * Same line-by-line buffering as in ApprovedDownload: each line ends with \n, and the given
     * stream is closed in finally.
     */
    public String convertStreamToString(InputStream is) {
		/*
		 * To convert the InputStream to String we use the
		 * BufferedReader.readLine() method. We iterate until the
		 * BufferedReader return null which means there's no more data to
		 * read. Each line will appended to a StringBuilder and returned
		 * as String.
		 */
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line = null;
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
            }}
        return sb.toString();
    }

    /**
     * Implemented by ChangePasswordActivity to receive the upload result on the UI thread.
     */
    public interface ChangePasswordUploadResponse {
        public void postChangePasswordUploadResult(Boolean result);
    }

}
