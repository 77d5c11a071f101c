/*
 * Sends the stored user's name to a server as a background form POST and reports whether the
 * server accepted it. The constructor keeps a Context. doInBackground uses it to read the company
 * id, user id, name and server choice from Prefs and to resolve the server URL, and
 * convertStreamToString turns the response body into text. doInBackground splits the name, derives
 * the key, posts five form fields and turns the JSON reply into a Boolean. onPostExecute then
 * passes that Boolean to the delegate on the main thread.
 */
package com.zallalio.ttn.Network;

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
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class UserUpload extends AsyncTask<String,Void,Boolean> {

    /**
     * Callback for the caller; it gets true only when the server answered 200 with a JSON body
     * whose success field is nonzero.
     */
    public interface UserUploadResponse {
        void postUserUploadResult(Boolean result);
    }

    private final String TAG = "USERUPL";

    /**
     * Read in onPostExecute; if it is still null when the task completes, the result is only
     * logged and then dropped.
     */
    public UserUploadResponse delegate = null;

    // Initialization of variables needed for query
    private Context context;

    public UserUpload(Context context)
    {
        this.context = context;

    }

    @Override
    protected Boolean doInBackground(String... urls)
    {

        // Stays false unless the JSON reply sets it, so every failure path returns false.
        Boolean result = false;
        InputStream is = null;
        String RESULT = "";

        int i = 0;
        int itemsCount=0;

        UtilityFunctions p = new UtilityFunctions(context);

        String key;
        String company_id = Prefs.Read(context, "companyid");
        String user_id = Prefs.Read(context, "userid");
        String firstname = Prefs.Read(context, "yourname");
        String surname = "";

        // Split the stored name into first name and the remaining words as surname
        String[] words = firstname.split("\\ ", -1);
        // Splitting on single spaces with limit -1 keeps empty pieces, so itemsCount counts every
        // space character. "Ann Marie Smith" gives 3 pieces and itemsCount 2, while a name with no
        // space gives 0 and is kept whole with an empty surname.
        itemsCount = words.length - 1;
        if (itemsCount == 1)
        {
            // Re-splits on runs of whitespace so that doubled spaces do not produce empty words.
            words = firstname.split("\\s+");
            firstname = words[0];
            surname = words.length > 1 ? words[1] : "";
        }
        else if (itemsCount > 1)
        {
            words = firstname.split("\\s+");
            firstname = words[0];
            surname = "";

            // The i < words.length bound matters when spaces were doubled: "Ann  Lee" counts 2
            // spaces but re-splits to [Ann, Lee], so the loop stops after "Lee". For "Ann Marie
            // Smith" the surname becomes "Marie Smith", with the words joined by single spaces.
            for(i = 1; i <= itemsCount && i < words.length; i++)
            {
                surname = surname + (i > 1 ? " " : "") + words[i];
            }
        }

        Log.d(TAG,"firstname = "+firstname);
        Log.d(TAG,"surname   = "+surname);

        // The key is the user id followed by the company id, so user 12 and company 7 give "127".
        // That text is passed through the utility's MD5 method and sent as the key field.
        key = String.format("%s%s",user_id,company_id);
        key = p.MD5(key);

        String url;
        String server = Prefs.Read(context,"server");
        // Only the exact value "green" selects the green base URL; any other stored value falls
        // through to the blue one, and both use the same script name.
        if (server.equals("green"))
        {
            url = context.getString(R.string.ttn_green) + "ts_update_user_name.php";
        }
        else
        {
            url = context.getString(R.string.ttn_blue) + "ts_update_user_name.php";
        }

        Log.d(TAG, url);

        HttpClient httpclient = new DefaultHttpClient();
        HttpParams params = new BasicHttpParams();
        HttpVersion httpVersion = HttpVersion.HTTP_1_1;
        params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, httpVersion);
        HttpPost httppost = new HttpPost(url);

        HttpResponse response = null;

        try
        {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
            nameValuePairs.add(new BasicNameValuePair("key", key));

            nameValuePairs.add(new BasicNameValuePair("companyid",company_id));
            nameValuePairs.add(new BasicNameValuePair("userid", user_id));
            nameValuePairs.add(new BasicNameValuePair("firstname", firstname));
            nameValuePairs.add(new BasicNameValuePair("surname", surname));

            // UrlEncodedFormEntity sends the five pairs as an application/x-www-form-urlencoded
            // body.
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            //Making POST request
            response = httpclient.execute(httppost);

            HttpEntity entity = response.getEntity();
            if (entity != null)
            {
                is = entity.getContent();
                // convertStreamToString already closes the stream, so the close on the next line
                // repeats it.
                RESULT = convertStreamToString(is);
                is.close();
                Log.d(TAG,"RESULT\n" + RESULT);
                // Response OK
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
                {
                    Log.d(TAG, "RESPONSE==200");

                    try
                    {
                        JSONObject obj = new JSONObject(RESULT); //RESULT contains the response from api

                        int success = obj.getInt("success");
                        result = success != 0;
                        // result is set from success before userid is read, so a reply with a
                        // nonzero success but no userid field still returns true after the
                        // JSONException is logged.
                        int returned_user_id = obj.getInt("userid");

                        Log.d(TAG, "success=" + success);
                        Log.d(TAG,"returnedId="+returned_user_id);
                    }
                    catch (JSONException ex)
                    {
                        // Looks like the response wasn't Json
                        Log.d(TAG, "JSONException USER:" + ex.getMessage().toString());
                    }
                }
            }

            // Reached for any response, including non-200 ones; every header is printed to
            // standard output.
            Header[] iHeader =  response.getAllHeaders(); //DEBUG

            int size = iHeader.length;
            for (int ii = 0; ii < size; ii++)
            {
                System.out.println(iHeader[ii]);
            }

        }
        catch(Exception e)
        {
            // Network errors and other failures during the request all end here and force false.
            Log.e(TAG, "Upload failed: " + e.getMessage());
            result = false;
        }
        finally
        {
            // Shutting down the connection manager releases this task's own client whether or not
            // the request succeeded.
            httpclient.getConnectionManager().shutdown();
        }

        return result;
    }


    @Override
    protected void onPostExecute(Boolean mresult)
    {
        // Runs on the main thread with the value returned by doInBackground.
        if (delegate != null)
        {
            delegate.postUserUploadResult(mresult);
        }
        else
        {
            Log.e("TEST", "You have not assigned IApiAccessResponse delegate");
        }
    }

    @Override
    protected void onPreExecute()
    {
    }


    /**
     * Reads the stream line by line and appends a newline after each line, so any text read ends
     * with "\n". On a read error it returns whatever was gathered so far, and it closes the stream
     * before returning.
     */
    public String convertStreamToString(InputStream is)
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line = null;
        try {
            while ((line = reader.readLine()) != null)
            {
                sb.append(line + "\n");
            }
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            try {
                is.close();
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        return sb.toString();
    }
}
