/*
 * Downloads the company's user list from a server script on a background thread and copies it into
 * the local user table. doInBackground posts the bundle date together with the stored user id,
 * company id, admin and team-leader flags, signed with an MD5 of user id and company id. It then
 * hands a 200 response body to parseJSON, which inserts or updates each user. For the signed-in
 * user, parseJSON also refreshes the leave, cost and name preferences and renames that user's
 * unsubmitted time entries. The parseSucceeded field carries the parse outcome back into
 * doInBackground's return value, and onPostExecute records the update time on success before
 * notifying the delegate.
 */
package com.zallalio.ttn.Network;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.zallalio.ttn.R;
import com.zallalio.ttn.Settings.Prefs;
import com.zallalio.ttn.Structs.TimeEntryRepo;
import com.zallalio.ttn.Structs.User;
import com.zallalio.ttn.Structs.UserRepo;
import com.zallalio.ttn.UtilityFunctions;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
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
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;

public class UserDownload extends AsyncTask<String, Void, Boolean>
{
    private final String fileFormat = "JSON";
    private final String TAG = "USERDWN"; //TAG for Log.d
    public UserDownloadResponse delegate = null; //Callback that receives the download result
    ProgressDialog progressDialog;
    private Context context;
    /**
     * Set true only when parseJSON has processed every array element. It stays false after a
     * non-200 status, a missing entity or a parse error. AsyncTask instances execute only once, so
     * it never needs resetting.
     */
    private boolean parseSucceeded = false;

    public interface UserDownloadResponse
    {
        void postUserDownloadResult(Boolean result);
    }

    public UserDownload(Context c)
    {
        this.context = c;
    }

    @Override
    protected Boolean doInBackground(String... arg01)
    {
        String bundledate   = arg01[0];

        Log.d(TAG, "bundledate = " + bundledate);

        UtilityFunctions UF = new UtilityFunctions(context);

        String userid       = Prefs.Read(context, "userid");
        String companyid    = Prefs.Read(context, "companyid");
        boolean adminuser   = Prefs.ReadBoolean(context, "adminuser", false);
        boolean TL          = UF.isTeamLeader();

        // Both flags travel as "1" or "0" text.
        String nadmin = "0";
        if (adminuser == true) nadmin = "1";

        String ntl = "0";
        if (TL == true) ntl = "1";


        // User id and company id are joined with no separator; user "5" with company "12" hashes
        // "512".
        String md5key = String.format("%s%s", userid, companyid);
        md5key = UF.MD5(md5key);

        String strSERVER = Prefs.Read(context, "server");

        String scriptname = "";

        // Any value other than "green" selects the blue base URL.
        if (strSERVER.equals("green"))
        {
            scriptname = context.getString(R.string.ttn_green) + "json/ts_user_list_json.php";
        }
        else
        {
            scriptname = context.getString(R.string.ttn_blue) + "json/ts_user_list_json.php";
        }

        Log.d(TAG, scriptname);

        HttpClient httpPut = new DefaultHttpClient();
        HttpParams httpParams = new BasicHttpParams();
        httpParams.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
        HttpPost httpPost = new HttpPost(scriptname);

        try
        {
            // The request carries six fields in all.
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(6);
            nameValuePairs.add(new BasicNameValuePair("key", md5key));
            nameValuePairs.add(new BasicNameValuePair("companyid", companyid));
            nameValuePairs.add(new BasicNameValuePair("userid", userid));
            nameValuePairs.add(new BasicNameValuePair("adminuser", nadmin));
            nameValuePairs.add(new BasicNameValuePair("bundledate", bundledate));
            nameValuePairs.add(new BasicNameValuePair("teamleader", ntl));

            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            HttpResponse resp = null;
            HttpEntity entity;

            resp = httpPut.execute(httpPost);
            entity = resp.getEntity();

            if (entity != null)
            {
                InputStream instream = entity.getContent();
                String s= convertStreamToString(instream);
                instream.close();
                Log.d(TAG, "RESULT length " + s.length());

                // Only HTTP 200 bodies are parsed; any other status returns parseSucceeded, which
                // is still false.
                if (resp.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK)
                {

                   InputStream inputStream = new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));

                   parseJSON(s);

                }
            }

            Header[] all = resp.getAllHeaders();

            for (int i = 0; i < all.length; i++)
            {
                System.out.println(all[i]);
            }

        }
        catch (ClientProtocolException e)
        {
            return Boolean.FALSE;
        }
        catch (IOException e)
        {
            return Boolean.FALSE;
        }
        finally
        {
            httpPut.getConnectionManager().shutdown();
        }

        // TRUE only when parseJSON walked the whole array without an exception.
        return Boolean.valueOf(parseSucceeded);
    }


    @Override
    protected void onPostExecute(Boolean result)
    {
        if (delegate != null)
        {
            try
            {
                // The class never assigns progressDialog itself, so it is null unless set from
                // elsewhere in the package; the empty catch absorbs that exception and any dismiss
                // failure.
                progressDialog.dismiss();
            } catch (Exception e)
            {
            }
            if (delegate != null)
            {
                if (Boolean.TRUE.equals(result))
                {
                    UtilityFunctions UF = new UtilityFunctions(context);
                    UF.saveLastUserListUpdate();
                }
                delegate.postUserDownloadResult(result);
            }
            else
            {
                Log.e("TEST", "You have not assigned IApiAccessResponse delegate");
            }
        }
        else
        {
            Log.e("TEST", "You have not assigned IApiAccessResponse delegate");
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


    /**
     * Parses semicolon-separated lines of 13 fields: a numeric id followed by twelve quoted values
     * with their quotes removed. It stops at a first field exactly equal to "ENDOFFILE " with its
     * trailing space. Only IOException is caught, so number-parse or short-line errors propagate
     * to the caller.
     */
    private void parseRecord(InputStream inputStream)
    {

        String clientLine;
        String companyid = Prefs.Read(context, "companyid");

        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

        try
        {
            while ((clientLine = reader.readLine()) != null)
            {
                String[] tbEmployees = clientLine.split(";");

                String nsUserID = tbEmployees[0];

                if (nsUserID.equals("ENDOFFILE ")) break; // marker for end of file

                String sFirstName = tbEmployees[1].replace("\"","");
                String sSurname = tbEmployees[2].replace("\"","");
                String sEmail = tbEmployees[3].replace("\"","");
                String sPassword = tbEmployees[4].replace("\"","");
                String sUsername = tbEmployees[5].replace("\"","");
                String sCost = tbEmployees[6].replace("\"","");
                String sAdminUser = tbEmployees[7].replace("\"","");
                String sSubEndDate = tbEmployees[8].replace("\"","");
                String sSickLeave = tbEmployees[9].replace("\"","");
                String sAnnual = tbEmployees[10].replace("\"","");
                String sRole = tbEmployees[11].replace("\"","");
                String sTL = tbEmployees[12].replace("\"","");

                int iUserID = Integer.parseInt(nsUserID);

                UserRepo UR = new UserRepo(context);
                // Whether the id already exists decides between update and insert; UserID is set
                // on both paths before saving.
                boolean blexists = UR.getUserExists(nsUserID);

                User usr = new User();
                usr.Email = sEmail;
                usr.FirstName = sFirstName;
                usr.Surname = sSurname;
                usr.Fullname = sFirstName + " " + sSurname;
                usr.SubscriptionEndDate = sSubEndDate;

                double newcost = Double.parseDouble(sCost);

                usr.CostPerHour = newcost;
                // The company id comes from preferences rather than from the record, so every user
                // is stored under the signed-in company.
                usr.CompanyID = Integer.valueOf(companyid);
                usr.TeamLeader = Integer.valueOf(sTL);
                usr.AdminUser = Integer.valueOf(sAdminUser);
                usr.Role = sRole;
                usr.Sick  = Integer.valueOf(sSickLeave);
                usr.Annual = Integer.valueOf(sAnnual);

                if (blexists)
                {
                    Log.d("USERS", "UPDATE USER:" + nsUserID + ":" + sFirstName + " " + sSurname);
                    usr.UserID = iUserID;
                    UR.update(usr);
                }
                else
                {
                    Log.d("USERS", "INSERT USER:" + nsUserID + ":" + sFirstName + " " + sSurname);
                    usr.UserID = iUserID;
                    UR.insert(usr);
                }
            }
        }
        catch (IOException expReadFile) { }
        finally
        {
            try
            {
                inputStream.close();
            }
            catch (IOException e)
            {
            }
        }
    }

    /**
     * Expects a top-level JSON array of objects with all 13 keys. A missing key or a wrong type
     * throws, and the broad catch leaves parseSucceeded false; users saved before the failing
     * element stay saved.
     */
    private void parseJSON(String jsonText)
    {
        String companyid = Prefs.Read(context, "companyid");
        String userid    = Prefs.Read(context, "userid");


        try
        {
            JSONArray array = new JSONArray(jsonText);
            for (int i=0;i<array.length();i++)
            {
                // getJSONObject(i) is fetched again for each key, but always returns the same
                // element.
                int iuserid     = array.getJSONObject(i).getInt("userid");
                String svalue   = array.getJSONObject(i).getString("firstname");
                String ssurname = array.getJSONObject(i).getString("surname");
                String semail   = array.getJSONObject(i).getString("email");
                String spwd     = array.getJSONObject(i).getString("password");
                String suser    = array.getJSONObject(i).getString("username");
                double dCost    = array.getJSONObject(i).getDouble("cost");
                int iadminuser  = array.getJSONObject(i).getInt("adminuser");
                String ssubenddate = array.getJSONObject(i).getString("subenddate");
                int iSickLeave  = array.getJSONObject(i).getInt("sick");
                int iAnnual     = array.getJSONObject(i).getInt("annual");
                String sRole   = array.getJSONObject(i).getString("role");
                int iTL         = array.getJSONObject(i).getInt("teamleader");

                UserRepo UR = new UserRepo(context);
                // The numeric id is converted to text for the existence check, matching what
                // parseRecord passes.
                boolean blexists = UR.getUserExists(String.valueOf(iuserid));

                User usr = new User();
                usr.Email = semail;
                usr.FirstName = svalue;
                usr.Surname = ssurname;
                usr.Fullname = svalue + " " + ssurname;
                usr.SubscriptionEndDate = ssubenddate;
                usr.CostPerHour = dCost;
                // Integer.valueOf throws on a non-numeric company preference; the broad catch then
                // fails the whole parse.
                usr.CompanyID = Integer.valueOf(companyid);
                usr.TeamLeader = iTL;
                usr.AdminUser = iadminuser;
                usr.Role = sRole;
                usr.Sick  = iSickLeave;
                usr.Annual = iAnnual;

                if (blexists)
                {
                    Log.d(TAG, "UPDATE USER:" + iuserid + ":" + svalue + " " + ssurname);
                    usr.UserID = iuserid;
                    UR.update(usr);
                }
                else
                {
                    Log.d(TAG, "INSERT USER:" + iuserid + ":" + svalue + " " + ssurname);
                    usr.UserID = iuserid;
                    UR.insert(usr);
                }

                // Load current users information
                if (iuserid == Integer.valueOf(userid))
                {
                    // The entitlements, cost and team-leader flag of the signed-in user are
                    // written as text, so the preferences follow the server.
                    Prefs.Write(context, "sickleaveentitlement", String.valueOf(iSickLeave));
                    Prefs.Write(context, "annualleaveentitlement", String.valueOf(iAnnual));
                    Prefs.Write(context, "cost", String.valueOf(dCost));
                    Prefs.Write(context, "teamleader", String.valueOf(iTL));

                    String fullname = svalue + " " + ssurname;
                    // Names containing "your name" in any case, for example "Your Name", skip
                    // every name update, so a placeholder never overwrites stored names.
                    if (!fullname.toLowerCase().contains("your name"))
                    {
                        Log.d(TAG, "UPDATE CURRENT USER IN BUNDLE:" + svalue + " " + ssurname);
                        Prefs.Write(context, "yourname", svalue + " " + ssurname);

                        // quotes are doubled so names like O'Brien stay valid SQL literals
                        String sqlFullname = fullname.replace("'", "''");
                        String sqlFirstName = svalue.replace("'", "''");
                        String sqlSurname = ssurname.replace("'", "''");

                        // Only entries with Submitted = 0 are renamed, so uploaded rows keep the
                        // name they were sent with; the user id comes straight from preferences.
                        String strSQL = "UPDATE tblTimeEntry SET Fullname = '" + sqlFullname + "'  WHERE UserID = " + userid + " AND Submitted = 0;";
                        TimeEntryRepo TER = new TimeEntryRepo(context);
                        TER.exec_sql(strSQL);


                        // Rewrites the names in tblUsers through the time-entry repository's
                        // exec_sql, after UR has already saved this user.
                        strSQL = "UPDATE tblUsers SET Fullname = '" + sqlFullname + "', FirstName = '" + sqlFirstName + "', Surname = '" + sqlSurname + "'  WHERE UserID=" + userid + ";" ;
                        TER.exec_sql(strSQL);

                    }
                }

            }
            // Reached only when the loop finished every element, which is what makes
            // doInBackground return TRUE.
            parseSucceeded = true;
        }
        catch (Exception e)
        {
            Log.d(TAG, "JSON ERROR:"+e.getMessage());
        }

    }
}
