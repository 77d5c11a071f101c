/*
 * Downloads the approved timesheet entries for the user and company stored in Prefs, then marks
 * the matching local time entries as approved. doInBackground reads userid, companyid and server
 * from Prefs. It posts a form with a key derived from userid plus companyid to the green or blue
 * endpoint and buffers the whole reply into a string. On HTTP 200 it hands that string to
 * parseRecord, which updates tblTimeEntry through TimeEntryRepo one row at a time. The Boolean
 * outcome reaches the caller through onPostExecute and the delegate, which must be set before
 * execute.
 */
package com.zallalio.ttn.Network;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.zallalio.ttn.R;
import com.zallalio.ttn.Settings.Prefs;
import com.zallalio.ttn.Structs.TimeEntryRepo;
import com.zallalio.ttn.UtilityFunctions;
import com.zallalio.ttn.misc.DeviceUuidFactory;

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

/**
 * AsyncTask that takes String parameters, reports no progress values and yields true or false for
 * the download-and-apply step.
 */
public class ApprovedDownload extends AsyncTask<String, Void, Boolean> {
    private Context context;
    private String TAG = "APPDWN";
    /**
     * Receives the result on the UI thread; if it is left null, the result is only logged as an
     * error.
     */
    public ApprovedDownloadResponse delegate = null;

    public ApprovedDownload(Context con) {
        this.context = con;
    }

    /**
     * Returns false on a non-200 status, an IOException or any exception while parsing. Returns
     * true when the parse finishes, and also when the response has no entity. params[0] must
     * exist, or the array access throws before any request is made.
     */
    @Override

    //	Background operation
    protected Boolean doInBackground(String... params) {

        String startdate= params[0];

        String udid = new DeviceUuidFactory(context).getDeviceUuid().toString();
        UtilityFunctions UF=new UtilityFunctions(context);
        String userid=Prefs.Read(context,"userid");
        String companyid= Prefs.Read(context, "companyid");
        // The key input is userid immediately followed by companyid, e.g. userid 12 and companyid
        // 3 give "123", which is then passed to UtilityFunctions.MD5.
        String field=String.format("%s%s",userid,companyid);
        String key=UF.MD5(field);

        String server=Prefs.Read(context,"server");

        String url="";

        // Any server value other than "green" selects the blue base URL; both use the same script
        // name.
        if (server.equals("green"))
            url=context.getString(R.string.ttn_green)+"ts_request_approved_timesheets_2_7.php";
        else
            url=context.getString(R.string.ttn_blue)+"ts_request_approved_timesheets_2_7.php";

        Log.d("TAG",url);
    //	Instantiate client for HTTP
        HttpClient httpclient = new DefaultHttpClient();

    //	Set the HTTP parameters
        HttpParams myParams = new BasicHttpParams();
        HttpProtocolParams.setVersion(myParams, HttpVersion.HTTP_1_1);

    //	Instantiate The Post HTTP Method
        HttpPost httppost = new HttpPost(url);

        try {
        //	Set Entity to send with the HTTP Post method
            List<NameValuePair> pairs = new ArrayList<NameValuePair>(4);
            // Fields posted are the derived key, the raw userid and companyid, and adminuser fixed
            // at "0".
            pairs.add(new BasicNameValuePair("key", key));
            pairs.add(new BasicNameValuePair("userid", userid));
            pairs.add(new BasicNameValuePair("companyid", companyid));
            pairs.add(new BasicNameValuePair("adminuser", "0"));

            httppost.setEntity(new UrlEncodedFormEntity(pairs));

        //	Execute the request
            HttpResponse response;

//	    	Execute the POST method and store result as a response
            response = httpclient.execute(httppost);

            HttpEntity resEntityGet = response.getEntity();
            // Without an entity no parsing or update happens, and the method goes on to return
            // true.
            if (resEntityGet != null) {
			//Get the response and store in a "String"
                InputStream instream = resEntityGet.getContent();
                String RESULT = convertStreamToString(instream);
                instream.close();

                Log.d(TAG,"RESULT\n"+RESULT);

                // The body is read before the status check, so it is logged even for error
                // replies.
                if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
                    Log.d("NET","RESPONSE==200");

                    // The buffered string is turned back into a UTF-8 byte stream so parseRecord
                    // can read it line by line; convertStreamToString has already ended every line
                    // with \n.
                    InputStream fstream = new ByteArrayInputStream(RESULT.getBytes(StandardCharsets.UTF_8));

                    // Catches Exception, not just IOException, because parseRecord lets
                    // NumberFormatException and ArrayIndexOutOfBoundsException escape; rows
                    // updated before the failure stay updated.
                    try {
                        parseRecord(fstream);
                    }
                    catch (Exception e){
                        Log.d("TEST", "JSONException APP:" + e.getMessage());
                        return false;
                    };

                } else {
                    return false;
                }
            }

            // Reached only when there was no entity or the parse succeeded; each header is printed
            // to standard output.
            Header[] headers = response.getAllHeaders();
            for (int i = 0; i<headers.length; i++) {
                System.out.println(headers[i]);
            }

        } catch (IOException e) {
            Log.d(TAG, "IOException APP:" + e.getMessage());
            return false;
        } finally {
            // Runs on every exit, including the early returns inside the try, and releases the
            // client's connections.
            httpclient.getConnectionManager().shutdown();
        }


        return true;
    }

    /**
     * Runs on the UI thread with the value doInBackground returned.
     */
    @Override
    protected void onPostExecute(Boolean res) {
        if(this.delegate != null){
            this.delegate.postApprovedDownloadResult(res);
        }else
        {
            Log.e("TEST","You have not assigned IApiAccessResponse delegate");
        }
    }

    /**
     * Buffers the whole stream into one string and ends every line with \n, so "a\r\nb" becomes
     * "a\nb\n". On an IOException it returns whatever was read so far, and it closes the given
     * stream in finally.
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
     * Callback the owner implements to receive the Boolean result.
     */
    public interface ApprovedDownloadResponse {
        void postApprovedDownloadResult(Boolean result);
    }

    // Each line is split on ';': [1] remote time entry id, [2] approved flag, [3] user id
    private void parseRecord(InputStream fstream)
    {
        // Reads lines until the end of the stream or until a line whose first field is ENDOFFILE;
        // anything after that line is ignored.
        BufferedReader br = new BufferedReader(new InputStreamReader(fstream));
        String strLine;

        try {
            while ((strLine = br.readLine()) != null) {
                String[] linesplit = strLine.split(";");
                if (linesplit[0].equals("ENDOFFILE")) {
                    Log.d("NET", "END OF FILE");
                    break;
                }
                // Fields 1 to 3 lose their double quotes. A line with fewer than four fields
                // throws ArrayIndexOutOfBoundsException, which ends the whole parse.
                String remotetimeentryid = linesplit[1].replace("\"","");
                String approved = linesplit[2].replace("\"","");
                String userid = linesplit[3].replace("\"","");

                // the ids go straight into the SQL text, so only numeric values are accepted
                if(Integer.parseInt(approved) == 1
                        && remotetimeentryid.matches("\\s*-?\\d+\\s*")
                        && userid.matches("\\s*-?\\d+\\s*")) {
                    // Example: the line x;"123";"1";"45" yields UPDATE tblTimeEntry SET approved=1
                    // WHERE remotetimeentryid=123 AND userid=45. Rows whose approved value is not
                    // 1 are skipped, and a non-integer approved field throws
                    // NumberFormatException.
                    String sql = String.format("UPDATE tblTimeEntry SET approved=1 WHERE remotetimeentryid=%s AND userid=%s", remotetimeentryid, userid);
                    // A new TimeEntryRepo is built for each approved row.
                    new TimeEntryRepo(context).exec_sql(sql);
                }
            }
            ;
        }
    catch (IOException e) {
    }
    finally {
        // The stream is closed whether or not reading failed; IOExceptions from reading or closing
        // are swallowed, so only the unchecked exceptions reach the caller.
        try {
            fstream.close();
        }
        catch(IOException ex){
        }
    }
    }

}
