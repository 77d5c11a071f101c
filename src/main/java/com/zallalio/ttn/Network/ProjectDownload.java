/*
 * Downloads the company's project list with an HTTP POST in the background and inserts or updates
 * each project in the local store through ProjectRepo. doInBackground reads the user id, company
 * id and server choice from Prefs, builds a key from the first two and posts all three. It reads
 * the whole reply as text and, on status 200, hands it to parseJSON or parseRecord according to
 * fileFormat. The parsers report errors through the parseFailed flag, which doInBackground folds
 * into its result. onPostExecute then passes that result to the delegate on the UI thread.
 */
package com.zallalio.ttn.Network;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.zallalio.ttn.R;
import com.zallalio.ttn.Settings.Prefs;
import com.zallalio.ttn.Structs.Project;
import com.zallalio.ttn.Structs.ProjectRepo;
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
import org.json.JSONException;

public class ProjectDownload extends AsyncTask<String, Void, Boolean>{

    private String TAG = "PROJECTDWN";
    /**
     * Selects both the endpoint and the parser: "JSON" uses the json/ path and parseJSON, any
     * other value uses the other endpoint, and parseRecord runs only when this equals "CSV".
     */
    private String fileFormat="JSON";
    /**
     * Set only by parseJSON on a JSONException and never cleared, so one failed parse makes the
     * task report failure even when the HTTP exchange succeeded.
     */
    private boolean parseFailed = false;

    private Context context;

    // Receives the download result
    public ProjectDownloadResponse delegate=null;

    //Constructor needs context
    public ProjectDownload(Context ctx)
    {
        this.context=ctx;
    }

    /**
     * Download the project list of the company and store it in the local database
     */
    @Override
    protected Boolean doInBackground(String... params)
    {
        InputStream is = null;
        String fileToDownload;
        DeviceUuidFactory duf = new DeviceUuidFactory(context);
        UtilityFunctions uf=new UtilityFunctions(context);

        String token = Prefs.Read(context, "userid");
        String companyid = Prefs.Read(context, "companyid");

        String result = "";

        // The key source is the user id followed directly by the company id, so userid "u7" and
        // companyid "42" hash the text "u742". The request then sends this key together with both
        // of its source values.
        String keySource = String.format("%s%s",token, companyid);
        String myMD5 = uf.MD5(keySource);

        if(fileFormat.equals("JSON"))
            fileToDownload = "json/ts_project_list_json.php";
        else
            fileToDownload = "ts_project_list_2_12_35.php";


        // Only the exact value "green" picks the ttn_green base string; any other value picks
        // ttn_blue. The endpoint path is appended to it directly.
        String server=Prefs.Read(context,"server");
        String uploadUrl;
        if(server.equals("green"))
            uploadUrl = context.getString(R.string.ttn_green)+fileToDownload;
        else
            uploadUrl = context.getString(R.string.ttn_blue)+fileToDownload;
        Log.d(TAG,uploadUrl);
        // do the http request
        HttpClient httpclient = new DefaultHttpClient();
        HttpParams params2 = new BasicHttpParams();
        params2.setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
        HttpPost httppost = new HttpPost(uploadUrl);

        boolean status=true;

        try {
            // Add your data
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);

            nameValuePairs.add(new BasicNameValuePair("key", myMD5));
            nameValuePairs.add(new BasicNameValuePair("companyid", companyid));
            nameValuePairs.add(new BasicNameValuePair("userid", token));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            // Execute HTTP Post Request
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity resEntity = response.getEntity();

            // With no response entity nothing is read or parsed and status keeps its initial true,
            // so the task reports success without touching the local store.
            if (resEntity != null)
            {
                is = resEntity.getContent();
                // The whole body is read into memory first so it can be logged and then parsed;
                // convertStreamToString closes the stream itself.
                result = convertStreamToString(is);
                is.close();
                Log.d(TAG, "PROJECT RESULT\n" + result);
                // Did we get a good http response code
                if(response.getStatusLine().getStatusCode()== 200) {
                    // The byte copy of the body feeds only the CSV parser; the JSON parser takes
                    // the string itself. Any status other than 200 marks failure, even though the
                    // body was read and logged.
                    InputStream strLines = new ByteArrayInputStream(result.getBytes(StandardCharsets.UTF_8));
                    if(fileFormat.equals("CSV"))
                        parseRecord(strLines);
                    else parseJSON(result);
                } else {
                    status=false;
                }
            }
            Header[] headers = response.getAllHeaders();
            for (int i = 0; i < headers.length; i++) {
                System.out.println(headers[i]);
            }
        }
        catch (ClientProtocolException e)
        {
            // Protocol and I/O errors, including a failed read of the body, end the request with
            // status false; the parsers report their own problems separately.
            status=false;
        }
        catch (IOException e)
        {
            // return not OK
            status=false;
        }
        finally
        {
            // Runs on every path, including after an exception, so the client's connections are
            // released before the result is returned.
            httpclient.getConnectionManager().shutdown();
        }
        // Success needs both a completed exchange and no JSON parse error. For example, a 200
        // reply whose body is not a JSON array leaves status true but sets parseFailed, so the
        // result is false.
        return status && !parseFailed;
    }

    /**
     * implement in calling activity
     */
    public interface ProjectDownloadResponse
    {
        void postProjectDownloadResult(Boolean success);
    }

    @Override
    protected void onPostExecute(Boolean s)
    {
        // The delegate is read only here, so it needs to be set before the task finishes; without
        // one the result is only logged.
        if(delegate!=null){
            delegate.postProjectDownloadResult(s);
        }
        else{
            Log.e(TAG, "You have not assigned IApiAccessResponse delegate");
        }
    }

    /**
     * Reads the stream line by line with the platform default charset and ends every line with
     * "\n". The stream is closed when done, and a read error keeps whatever text was read so far.
     */
    public String convertStreamToString(InputStream is)
    {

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

    /**
     * PARSE the CSV data into the SQLiteDB
     */
    private void parseRecord(InputStream is)
    {
        // Reads semicolon-separated rows and inserts or updates one project per row until end of
        // input or an ENDOFFILE row. An IOException only ends the loop and does not change the
        // task's result.
        String line;
        //get companyid
        String customerid = Prefs.Read(context, "companyid");
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        try
        {
            // loop though the returned data an read to the end line at a time
            while((line = br.readLine()) != null)
            {
                // For a row such as 7;"Roof";"Repair";"1";<update>;"25.5";"30", field 0 is the
                // trimmed id and fields 1 to 6 lose their double quotes. The id and active become
                // ints, and the two rates become 25.5 and 30.0.
                String []row = line.split(";");

                String projectID_s= row[0].trim();
                Log.d(TAG,"ProjectID = ~"+projectID_s+"~");

                // A first field of exactly ENDOFFILE stops reading, so any lines after it are
                // ignored.
                if(projectID_s.equals("ENDOFFILE"))
                {
                    Log.d(TAG,"END FILE ENDOFFILE PROJECT~");
                    break;
                }

                // get all the fields
                String projectName = row[1].replace("\"", "");
                String description = row[2].replace("\"", "");
                String active = row[3].replace("\"", "");
                String lastUpdate = row[4].replace("\"", "");
                String rate = row[5].replace("\"", "");
                String customrate = row[6].replace("\"", "");
                // Keep only the first 10 characters (the date part) of LastUpdate
                lastUpdate = lastUpdate.substring(0, 10);
                // Convert to integer and doubles
                int projectID = Integer.parseInt(projectID_s);
                int activeInt = Integer.parseInt(active);

                double rateDouble = Double.parseDouble(rate);
                double ratecustom = Double.parseDouble(customrate);

                // is an update or insert
                ProjectRepo pr=new ProjectRepo(context);
                // The id is checked as text to choose between update and insert; both paths store
                // the same fields, including the id.
                boolean doesExist=pr.getProjectExists(projectID_s);

                Project newProj = new Project();
                newProj.ProjectName=projectName;
                newProj.ProjectDescription=description;
                newProj.active=activeInt;
                newProj.LastUpdate=lastUpdate;
                newProj.Rate=rateDouble;
                newProj.CustomRate=ratecustom;
                // The company id comes from Prefs, not from the row, so every project is stored
                // under the currently configured company.
                newProj.CompanyID = Integer.valueOf(customerid);

                if(doesExist){
                    // Assign object then call update
                    Log.d(TAG,"UPDATE PROJ:"+projectID_s+":"+projectName);
                    newProj.ProjectID=projectID;
                    pr.update(newProj);
                }
                else{
                    // Assign object then call insert
                    Log.d(TAG, "INSERT PROJ:"+projectID_s+":"+projectName);
                    newProj.ProjectID=projectID;
                    pr.insert(newProj);
                }
            }
        }catch(IOException exception)
        {
        }
        finally
        {
            try {
                is.close();
            } catch (IOException e) {
            }

        }
        return;
    } // end parseRecord


    /**
     * PARSE the JSON data into the SQLiteDB
     */
    private void parseJSON(String json)
    {
        //get companyid
        String companyid = Prefs.Read(context, "companyid");

        // parse
        try {
            // The body must be a top-level JSON array of objects. A missing key or wrong type in
            // any element throws, sets parseFailed and stops the loop, while elements already
            // written stay stored.
            JSONArray jr = new JSONArray(json);
            for (int i = 0; i < jr.length(); i++) {

                // getInt and getDouble also accept numbers sent as numeric strings.
                int projectID = jr.getJSONObject(i).getInt("projectid");
                String projectName = jr.getJSONObject(i).getString("projectname");
                String description = jr.getJSONObject(i).getString("projectdescription");
                int active = jr.getJSONObject(i).getInt("active");
                double rateDouble = jr.getJSONObject(i).getDouble("rate");
                double ratecustom = jr.getJSONObject(i).getDouble("customrate");
                String  lastUpdate = jr.getJSONObject(i).getString("lastupdate");
                // Keep only the first 10 characters (the date part) of LastUpdate
                if(lastUpdate.length() > 10)
                    lastUpdate = lastUpdate.substring(0, 10);

                // is an update or insert
                ProjectRepo pr = new ProjectRepo(context);
                // The id is looked up in the same string form parseRecord uses, so rows stored by
                // either parser match.
                boolean doesExist = pr.getProjectExists(String.valueOf(projectID));

                Project newProj = new Project();
                newProj.ProjectName = projectName;
                newProj.ProjectDescription = description;
                newProj.active = active;
                newProj.LastUpdate = lastUpdate;
                newProj.Rate = rateDouble;
                newProj.CustomRate = ratecustom;
                newProj.CompanyID = Integer.valueOf(companyid);
                newProj.ProjectID = projectID;

                if(doesExist){
                    pr.update(newProj);
                }
                else{
                    Log.d(TAG, "INSERT PROJ:" + projectID + ":" + projectName);
                    pr.insert(newProj);
                }
            }
        } catch (JSONException e) {
             Log.d(TAG, "JSONException:"+e.toString());
             parseFailed = true;
        }
    }
} // end class
