/*
 * Reads 24 company settings from Prefs on a background thread, cleans the free-text label fields,
 * and POSTs them as a URL-encoded form together with an MD5 key made from the measurement label
 * and time entry config. The host is picked from the "server" pref. The server's JSON reply
 * decides the Boolean result, which onPostExecute passes to the delegate on the UI thread. The
 * delegate must be set before execute() for the result to reach anyone. The stored Context serves
 * the pref reads, the string resources and UtilityFunctions.
 */
package com.zallalio.ttn.Network;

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
import org.apache.http.client.ClientProtocolException;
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
    Uploads the company configuration stored in prefs to the server.
 */

public class CompanyUpload extends AsyncTask<String, Void, Boolean> {

    private String TAG = "COMPANY";
    /**
     * Used from the background thread for Prefs reads, resource strings and UtilityFunctions, so
     * it has to stay usable until the task finishes.
     */
    private Context context;

    /**
     * Called with true only when the server answered 200 with JSON whose "success" is non-zero and
     * which also carries an integer "companyid"; otherwise it is called with false.
     */
    public interface CompanyUploadResponse {
        void postCompanyUploadResult(Boolean output);
    }

    /**
     * Public and assigned by the caller after construction; if it is still null when the task
     * ends, the result is only logged.
     */
    public CompanyUploadResponse delegate = null;

    public CompanyUpload(Context context){
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
    }

    /**
     * The execute arguments are not read; every value sent comes from Prefs.
     */
    @Override
    protected Boolean doInBackground(String... params) {
        UtilityFunctions utilityFunctions = new UtilityFunctions(context);
        DeviceUuidFactory deviceUuidFactory = new DeviceUuidFactory(context);
        HttpResponse response = null;
        InputStream inputstream = null;
        String result = null;
        boolean uploaded = false;

        //get server name from prefs and build the url of the php script

        String serverName = Prefs.Read(context, "server");
        String URL = null;
        // A stored value of "green" selects the green base URL and any other non-null value
        // selects the blue one; both append the same script name.
        if(serverName.equals("green")){
            URL = context.getString(R.string.ttn_green)+"ts_update_company_2_16.php";
        }else{
            URL = context.getString(R.string.ttn_blue)+"ts_update_company_2_16.php";
        }
        Log.d(TAG, URL);

        HttpClient httpclient = new DefaultHttpClient();
        HttpParams httpParams = new BasicHttpParams();
        httpParams.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
        HttpPost httpPost = new HttpPost(URL);

        // Pref values are sent as read, except for the free-text fields cleaned below.
        String str_companyid = Prefs.Read(context, "companyid");
        String str_timeentryconfig = Prefs.Read(context, "timeentryconfig");
        String str_measurementlabel = Prefs.Read(context, "measurementlabel");
        String str_ottierrate1 = Prefs.Read(context, "otratet1");
        String str_ottierrate2 = Prefs.Read(context, "otratet2");
        String str_projectrateinctax = Prefs.Read(context, "rateinctax");
        String str_ottieronehours = Prefs.Read(context, "othourst1");
        String str_ottiertwohours = Prefs.Read(context, "othourst2");
        String str_line1 = Prefs.Read(context, "line1");
        String str_line2 = Prefs.Read(context, "line2");
        String str_line3 = Prefs.Read(context, "line3");
        String str_line4 = Prefs.Read(context, "line4");
        String str_timesheettitle = Prefs.Read(context, "heading");
        String str_clientlabel = Prefs.Read(context, "clientlabel");
        String str_projectlabel = Prefs.Read(context, "projectlabel");
        String str_startday = Prefs.Read(context, "startday");
        String str_clientfilter = Prefs.Read(context, "clientfilter");
        String str_commentlabel = Prefs.Read(context, "commlabel");
        String str_tasklabel = Prefs.Read(context, "tasklabel");
        String str_paidbreak = Prefs.Read(context, "paidbreak");
        String str_paidbreakoption = Prefs.Read(context, "paidbreakoption");
        String str_defaultreport = Prefs.Read(context, "defaultreport");
        String str_companydisplayname = Prefs.Read(context, "companydisplayname");
        String str_expenselabel = Prefs.Read(context, "expenselabel");

        // Only the labels, header lines and heading go through cleanSpecialChars, and the null
        // guards leave absent values as null; rates, hours, flags and ids are sent untouched.
        if(str_measurementlabel!=null){
            str_measurementlabel = utilityFunctions.cleanSpecialChars(str_measurementlabel);
        }
        if(str_line1!=null){
            str_line1 = utilityFunctions.cleanSpecialChars(str_line1);
        }
        if(str_line2!=null){
            str_line2 = utilityFunctions.cleanSpecialChars(str_line2);
        }
        if(str_line3!=null){
            str_line3 = utilityFunctions.cleanSpecialChars(str_line3);
        }
        if(str_line4!=null){
            str_line4 = utilityFunctions.cleanSpecialChars(str_line4);
        }
        if(str_timesheettitle!=null){
            str_timesheettitle = utilityFunctions.cleanSpecialChars(str_timesheettitle);
        }
        if(str_clientlabel!=null){
            str_clientlabel = utilityFunctions.cleanSpecialChars(str_clientlabel);
        }
        if(str_projectlabel!=null){
            str_projectlabel = utilityFunctions.cleanSpecialChars(str_projectlabel);
        }
        if(str_expenselabel!=null){
            str_expenselabel = utilityFunctions.cleanSpecialChars(str_expenselabel);
        }

        // The key is built after cleaning, so it hashes the same measurement label that is sent:
        // label "km" and config "2" give "km2", and its MD5 becomes "key". A null value prints as
        // "null" through %s.
        String fieldfortoken = String.format("%s%s", str_measurementlabel, str_timeentryconfig);
        Log.d(TAG, "fieldfortoken=" + fieldfortoken);
        String str_key = utilityFunctions.MD5(fieldfortoken);

        try {
            // The capacity of 25 matches the key plus the 24 settings read above.
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(25);
            nameValuePairs.add(new BasicNameValuePair("key", str_key));
            nameValuePairs.add(new BasicNameValuePair("companyid", str_companyid));
            nameValuePairs.add(new BasicNameValuePair("timeentryconfig", str_timeentryconfig));
            nameValuePairs.add(new BasicNameValuePair("measurementlabel", str_measurementlabel));
            nameValuePairs.add(new BasicNameValuePair("projectrateinctax", str_projectrateinctax));
            nameValuePairs.add(new BasicNameValuePair("ottierrate1", str_ottierrate1));
            nameValuePairs.add(new BasicNameValuePair("ottierrate2", str_ottierrate2));
            nameValuePairs.add(new BasicNameValuePair("line1", str_line1));
            nameValuePairs.add(new BasicNameValuePair("line2", str_line2));
            nameValuePairs.add(new BasicNameValuePair("line3", str_line3));
            nameValuePairs.add(new BasicNameValuePair("line4", str_line4));
            nameValuePairs.add(new BasicNameValuePair("ottieronehours", str_ottieronehours));
            nameValuePairs.add(new BasicNameValuePair("ottiertwohours", str_ottiertwohours));
            nameValuePairs.add(new BasicNameValuePair("projectlabel", str_projectlabel));
            nameValuePairs.add(new BasicNameValuePair("clientlabel", str_clientlabel));
            nameValuePairs.add(new BasicNameValuePair("timesheettitle", str_timesheettitle));
            nameValuePairs.add(new BasicNameValuePair("startday", str_startday));
            nameValuePairs.add(new BasicNameValuePair("clientfilter", str_clientfilter));
            nameValuePairs.add(new BasicNameValuePair("commentlabel", str_commentlabel));
            nameValuePairs.add(new BasicNameValuePair("tasklabel", str_tasklabel));
            nameValuePairs.add(new BasicNameValuePair("paidbreak", str_paidbreak));
            nameValuePairs.add(new BasicNameValuePair("paidbreakoption", str_paidbreakoption));
            nameValuePairs.add(new BasicNameValuePair("defaultreport", str_defaultreport));
            nameValuePairs.add(new BasicNameValuePair("companydisplayname", str_companydisplayname));
            nameValuePairs.add(new BasicNameValuePair("expenselabel", str_expenselabel));

            // The UrlEncodedFormEntity constructor can throw UnsupportedEncodingException, which
            // is an IOException and is handled by the catch below.
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            response = httpclient.execute(httpPost);
            HttpEntity entity = response.getEntity();
            // With no entity there is nothing to parse, so uploaded stays false.
            if (entity != null) {
                inputstream = entity.getContent();
                result = convertStreamToString(inputstream);
                inputstream.close();
                Log.d(TAG, "RESULT\n" + result);
                // The null check covers convertStreamToString, which returns null when reading the
                // body fails.
                if(response.getStatusLine().getStatusCode() == 200 && result != null){
                    Log.d(TAG, "RESPONSE==200");
                    try{
                        JSONObject c = new JSONObject(result);
                        // Both keys must be present as integers: a reply such as
                        // {"success":1,"companyid":42} yields true, while {"success":1} throws at
                        // getInt("companyid") and leaves uploaded false. The returned companyid is
                        // only logged, never stored.
                        int success = c.getInt("success");
                        int companyid = c.getInt("companyid");
                        Log.d(TAG, "success=" + success);
                        Log.d(TAG, "returnedId=" + companyid);
                        // Any non-zero success counts, so 1 and 2 both mean uploaded.
                        uploaded = success != 0;

                    }catch(JSONException j){
                        Log.d("SUB", "JSONException COMPANY:" + j.getMessage().toString());
                    }
                }
            }
            // The headers are printed to stdout after every response that arrives, whatever its
            // status.
            Header[] headers = response.getAllHeaders();
            for (int i=0; i<headers.length; i++) {
                System.out.println(headers[i]);
            }
        }
        catch(ClientProtocolException e) {
            Log.e(TAG, "ClientProtocolException COMPANY", e);
        }
        catch(IOException e) {
            Log.e(TAG, "IOException COMPANY", e);
        }
        finally {
            // Runs on success and on every caught exception, releasing the client's connections
            // either way.
            httpclient.getConnectionManager().shutdown();
        }
        // Stays false unless the JSON parse above completed.
        return uploaded;
    }

    /**
     * Runs on the UI thread with the value returned by doInBackground.
     */
    @Override
    protected void onPostExecute(Boolean output) {
        if (this.delegate != null)
            this.delegate.postCompanyUploadResult(output);
        else
            Log.e("TEST", "You have not assigned IApiAccessResponse delegate");

    }

    /**
     * Reads the body line by line and appends "\n" after each line, so "a\r\nb" becomes "a\nb\n".
     * Returns null if a read fails, and always closes the stream. InputStreamReader uses the
     * platform default charset here.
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
            return null;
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
