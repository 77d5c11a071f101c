/*
 * Downloads the client list in a background task and stores each client in the local client table.
 * doInBackground reads the user id, company id and client filter from the stored preferences and
 * posts them with an MD5 key to an endpoint on one of two base URLs. On a 200 response it may
 * first reset the Active and DefaultClient flags, then passes the body to parseJSON or parseClient
 * depending on fileFormat. Both parsers decrypt fields marked as encrypted, using a key derived
 * from the stored code and registration date, and update or insert one Client per record through
 * ClientRepo. onPostExecute passes the boolean outcome to the delegate if one is set; otherwise it
 * only logs an error.
 */
package com.zallalio.ttn.Network;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.zallalio.ttn.Client;
import com.zallalio.ttn.ClientRepo;
import com.zallalio.ttn.R;
import com.zallalio.ttn.Settings.Prefs;
import com.zallalio.ttn.StudentRepo;
import com.zallalio.ttn.UtilityFunctions;
import com.zallalio.ttn.misc.AES256Cipher;
import com.zallalio.ttn.misc.DeviceUuidFactory;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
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
import org.json.JSONException;

/**
 * AsyncTask whose first String parameter is read in doInBackground and whose Boolean result goes
 * to onPostExecute; no progress values are published.
 */
public class ClientDownload extends AsyncTask<String, Void, Boolean> {

    private String TAG = "CLIENTDWN";
    /**
     * Used for preference reads, string resources and the repositories, both on the worker thread
     * and in onPostExecute.
     */
    private Context context;
    /**
     * Assigned by the caller after construction. If it is still null when the task finishes, the
     * result is only logged.
     */
    public ClientDownloadResponse delegate = null;

    /**
     * "JSON" selects the json endpoint and parseJSON. Any other value selects the older endpoint,
     * but only "CSV" switches parsing to parseClient; every other value still goes to parseJSON.
     */
    private String fileFormat = "JSON";

    public ClientDownload(Context context) {
        this.context = context;
    }

    // Downloads the client list and stores it; returns false when the request or the parsing fails
    @Override
    protected Boolean doInBackground(String... strings) {


        // Callers must pass at least one argument, because indexing an empty varargs array throws.
        String sURL = strings[0];

        DeviceUuidFactory deviceId = new DeviceUuidFactory(context);
        String uuid = deviceId.getDeviceUuid().toString();

        UtilityFunctions util = new UtilityFunctions(context);

        String sUserID = Prefs.Read(context, "userid");
        String sCompanyID = Prefs.Read(context, "companyid");
        String sClientFilter = Prefs.Read(context, "clientfilter");
        // The key is the MD5 of user id followed by company id with no separator. For example,
        // user "12" and company "7" hash the string "127".
        String sKey = util.MD5(String.format("%s%s", sUserID, sCompanyID));

        Log.d(TAG, "clientFilter=" + sClientFilter);

        // Admin users get filter "0". This also skips the flag-clearing step below, so their
        // existing Active flags are left as they are.
        boolean bAdminUser = Prefs.ReadBoolean(context, "adminuser", false);
        if (bAdminUser) {
            sClientFilter = "0";
        }


        Log.d(TAG, "adminuser=" + bAdminUser);
        //------------------------
        // Start HTTP CLIENT
        //------------------------
        HttpClient httpClient = new DefaultHttpClient();
        HttpParams params = new BasicHttpParams();
        params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);

        String sCL = "";

        if (fileFormat.equals("JSON")) {
            sCL = "json/ts_client_list_json.php";
        } else {
            sCL = "ts_client_list_2_12_15.php";
        }


        String sURLdwClient = "";

        String baseURL = "";
        // A stored value of "green" selects the green base URL resource; any other value selects
        // the blue one.
        String strServer = Prefs.Read(context, "server");
        if (strServer.equals("green")) {
            baseURL = context.getString(R.string.ttn_green);
        } else {
            baseURL = context.getString(R.string.ttn_blue);
        }

        // The path is appended directly, so any separator has to come from the base URL string.
        sURLdwClient = baseURL + sCL;

        Log.d(TAG, sURLdwClient);
        //-------------------------------------

        HttpPost httpPost = new HttpPost(sURLdwClient);

        try {
            //-------------------------------
            // Add data
            //-------------------------------
            List nameValuePairs = new ArrayList<>(4);
            // These four pairs are sent as a URL-encoded form body.
            nameValuePairs.add(new BasicNameValuePair("key", sKey));
            nameValuePairs.add(new BasicNameValuePair("companyid", sCompanyID));
            nameValuePairs.add(new BasicNameValuePair("userid", sUserID));
            nameValuePairs.add(new BasicNameValuePair("clientfilter", sClientFilter));

            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            //--------------------------------
            // Execute POST
            //--------------------------------
            HttpResponse httpResponse = httpClient.execute(httpPost);

            HttpEntity entity = httpResponse.getEntity();
            // When the response has no entity, nothing is parsed or stored, and the method still
            // reaches the final return true.
            if (entity != null) {
                InputStream instream = entity.getContent();

                // The whole body is read, and the stream closed, before the status is checked.
                // This means error bodies are logged too. convertStreamToString already closes the
                // stream, so the next close is a second one.
                String s = convertStreamToString(instream);
                instream.close();
                Log.d(TAG, "CLIENT RESULT\n" + s );


                // Only status 200 leads to parsing; any other status returns false and leaves the
                // stored clients untouched.
                if (httpResponse.getStatusLine().getStatusCode() == 200) {

                    try {
                        //-----------------------------------------
                        // CHECK FILTER - IF ON DEACTIVATE ALL CLIENTS
                        //-----------------------------------------
                        if (!sClientFilter.equals("0")) {
                            StudentRepo sRepo = new StudentRepo(context);
                            ClientRepo cRepo = new ClientRepo(context);
                            // The default client id is looked up before the reset, so the next
                            // UPDATE can restore DefaultClient=1 on that same row.
                            int iDefaultClientID = cRepo.getClientId(cRepo.getDefaultClientName());


                            Log.d(TAG, "### CLEAR CLIENTS ###");
                            String sql = "UPDATE tblClient SET Active=0, DefaultClient=0;";
                            sRepo.exec_sql(sql);
                            sql = "UPDATE tblClient SET DefaultClient=1 WHERE ClientID=" + iDefaultClientID;
                            sRepo.exec_sql(sql);

                        }
                        //-------------------------------------------------
                        ByteArrayInputStream isClient = new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));

                        if (fileFormat.equals("CSV")) {
                            parseClient(isClient);
                        } else {
                            parseJSON(s);
                        }
                    } catch (Exception ex) {
                        Log.d("TEST", "JSONException CLI:" + ex.getMessage());
                        return false;
                    }
                } else {
                    return false;
                }


            }

            //---------------------------------------
            // DISPLAY HEADERS
            //---------------------------------------
            Header[] headers = httpResponse.getAllHeaders();
            // Headers are printed only on the paths that did not return early: no entity, or a 200
            // response that parsed without an exception.
            for (int i = 0; i < headers.length; i++) {
                System.out.println(headers[i]);
            }
            //---------------------------------------

        } catch (ClientProtocolException e) {
            return false;
        } catch (IOException e) {
            return false;
        } finally {
            // The connection manager is shut down on every exit from the try, including the early
            // returns.
            httpClient.getConnectionManager().shutdown();
        }

        return true;
    }

    // Hands the result of doInBackground() to the delegate.
    @Override
    protected void onPostExecute(Boolean success) {

        //------------------------------------------------
        // DELEGATE THE RESULT BACK TO THE CLIENTDOWNLOAD
        //------------------------------------------------
        if (delegate != null) {
            // onPostExecute runs on the main thread, so the delegate can update the UI directly.
            delegate.postClientDownloadResult(success);
        } else {
            Log.e("TEST", "You have not assigned IApiAccessResponse delegate");
        }
    }

    /**
     * Reads the stream line by line with the platform default charset and adds "\n" after every
     * line. For example, "a\r\nb" becomes "a\nb\n". On an IOException it returns the text read so
     * far. In every case it closes the stream.
     */
    public String convertStreamToString(InputStream is) {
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
            }
        }
        return sb.toString();
    }

    // Splits a line on commas outside quotes, once by regex and once by hand,
    // printing both results with their timings; returns the regex result
    private String[] parseWithSemi(String line) {
        long t0s = System.nanoTime();
        // The lookahead matches only commas that are followed by an even number of quotes up to
        // the end of the line, which means commas outside quotes. Quote characters stay in the
        // tokens, so a,"b,c",d gives [a, "b,c", d]. String.split drops trailing empty tokens.
        String[] strings = line.split(",(?=([^\"]*\"[^\"]*\")*[^\"]*$)");
        long t0c = System.nanoTime() - t0s;

        long t1s = System.nanoTime();
        List<String> list = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        boolean inQuotes = false;

        // A quote toggles the state and is still appended, because only a splitting comma skips
        // the append. This yields the same tokens as the regex, except that trailing empty fields
        // are kept.
        for (char ch : line.toCharArray()) {
            if (ch == '"') {
                inQuotes = !inQuotes;
            } else if (ch == ',' && !inQuotes) {
                list.add(sb.toString());
                sb = new StringBuilder();
                continue;
            }

            sb.append(ch);
        }
        list.add(sb.toString());
        long t1c = System.nanoTime() - t1s;

        System.out.println(Arrays.toString(strings));
        System.out.println(list.toString());

        System.out.printf("Time with splitting:\t%10d\n", t0c);
        System.out.printf("Time with parsing:\t%10d\n", t1c);
        return strings;


    }

    /**
     * Reads lines split on "~~" and maps fields by position: 0 id, 1 name, 2 manager, 3 email, 4
     * phone, 6 active, 7 to 10 address lines, and 11 the encrypted flag. Index 5 is skipped. A
     * line needs at least 12 tokens; a shorter line throws an out-of-bounds exception that
     * propagates to doInBackground.
     */
    private void parseClient(InputStream is) {


        // values needed to decrypt and store the clients
        String sCompanyID = Prefs.Read(context, "companyid");
        UtilityFunctions util = new UtilityFunctions(context);
        String sDate = Prefs.Read(context, "regdate");
        // Derives the key from the stored registration date; the stored code decoded with this
        // value becomes the key for the client fields.
        String sMDSKey = util.getMDSKey(sDate);
        String sCode = Prefs.Read(context, "code");


        String line = "~~";
        String[] tokens;
        BufferedReader br = new BufferedReader(new InputStreamReader(is));


        try {

            boolean b_continue = true;

            while (b_continue) {


                //-----------------------
                // READ THE NEXT LINE
                //-----------------------
                line = br.readLine();

                if (line != null) {
                    // The line is split on the literal separator "~~"; the initial value of line
                    // is always overwritten before this point.
                    tokens = line.split("~~");

                    String sClientID = tokens[0].trim();
                    // A first field of "ENDOFFILE" ends the loop, and so does the end of the
                    // stream.
                    if (sClientID.equals("ENDOFFILE")) {
                        b_continue = false;
                        Log.d(TAG, "END OF FILE - CLIENT");
                    } else {


                        // Double quotes are stripped from every field before decryption or
                        // parsing.
                        String sClientName = tokens[1].replace("\"", "");
                        String sManager = tokens[2].replace("\"", "");
                        String sEmail = tokens[3].replace("\"", "");
                        String sPhone = tokens[4].replace("\"", "");
                        String sActive = tokens[6].replace("\"", "");
                        String sLine1 = tokens[7].replace("\"", "");
                        String sLine2 = tokens[8].replace("\"", "");
                        String sLine3 = tokens[9].replace("\"", "");
                        String sLine4 = tokens[10].replace("\"", "");
                        String sEncrypted = tokens[11].replace("\"", "");

                        // A non-numeric id or active value throws NumberFormatException, which
                        // aborts the whole parse.
                        int iClientID = Integer.parseInt(sClientID);
                        int iActive = Integer.parseInt(sActive);


                        //---------------------------------
                        // CHECK IF EXISTS IF NOT INSERT
                        //---------------------------------
                        ClientRepo db = new ClientRepo(context);

                        // Existence is checked by id, and this decides between update and insert
                        // below.
                        boolean b_exists = db.getClientExists(sClientID);


                        //CHECK IF ENCRYPTED FIELD = 1 IF THEN DECRYPT EACH FIELD OF THE CLIENT
                        if (sEncrypted.equals("1")) {
                            // If decryption fails, the fields already decoded keep their decoded
                            // values, the rest stay encrypted, and the record is still stored.
                            try {
                                String sKey = AES256Cipher.AES_Decode(sCode, sMDSKey);

                                sClientName = AES256Cipher.AES_Decode(sClientName, sKey);
                                sManager = AES256Cipher.AES_Decode(sManager, sKey);
                                sEmail = AES256Cipher.AES_Decode(sEmail, sKey);
                                sPhone = AES256Cipher.AES_Decode(sPhone, sKey);
                                sLine1 = AES256Cipher.AES_Decode(sLine1, sKey);
                                sLine2 = AES256Cipher.AES_Decode(sLine2, sKey);
                                sLine3 = AES256Cipher.AES_Decode(sLine3, sKey);
                                sLine4 = AES256Cipher.AES_Decode(sLine4, sKey);

                            } catch (Exception ex) {
                                Log.d(TAG, "KEY ERROR =" + ex.getMessage().toString());
                            }
                        }
                        //-------------------

                        Client obj = new Client();
                        // Rates and project are reset to zero and empty on every download,
                        // overwriting any local values through update.
                        obj.CompanyID = Integer.parseInt(sCompanyID);
                        obj.ClientName = sClientName;
                        obj.Manager = sManager;
                        obj.Email = sEmail;
                        obj.Phone = sPhone;
                        obj.Active = iActive;

                        obj.Line1 = sLine1;
                        obj.Line2 = sLine2;
                        obj.Line3 = sLine3;
                        obj.Line4 = sLine4;
                        obj.Encrypted = Integer.parseInt(sEncrypted);

                        //DEFAULT TO ZERO
                        obj.HourlyRate = 0.0;
                        obj.OTRate = 0.0;
                        obj.Project = "";
                        obj.TravelRate = 0.0;


                        if (b_exists) {
                            //UPDATE
                            obj.ClientID = iClientID;
                            db.update(obj);


                        } else {
                            //INSERT
                            Log.d(TAG, "INSERT CLIENT:" + sClientID + ":" + sClientName);
                            obj.ClientID = iClientID;
                            db.insert(obj);


                        }

                    }
                } else {
                    //----------------
                    // EXIT WHILE
                    //----------------
                    b_continue = false;
                }

            }

        } catch (IOException e) {
            Log.d(TAG, "IO ex :" + e.toString() + "~");
            // An IOException ends parsing early; the finally block still closes the stream, and
            // doInBackground goes on to report success.
            return;
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                Log.d(TAG, "IO2 ex :" + e.toString() + "~");
            }
        }
    }

    /**
     * Expects a top-level JSON array of objects that each contain every key read below. A missing
     * key or a wrong type throws JSONException; clients stored before that point stay stored.
     */
    private void parseJSON(String s) {

        //----------------------------------
        // PROCESS THE JSON CLIENT ARRAY
        //----------------------------------
        String sCompanyID = Prefs.Read(context, "companyid");
        UtilityFunctions util = new UtilityFunctions(context);
        String sDate = Prefs.Read(context, "regdate");
        String sMDSKey = util.getMDSKey(sDate);
        String sCode = Prefs.Read(context, "code");


        try {
            JSONArray jsonArray = new JSONArray(s);

            for (int i = 0; i < jsonArray.length(); i++) {
                int iClientID = jsonArray.getJSONObject(i).getInt("clientid");
                String sClientName = jsonArray.getJSONObject(i).getString("clientname");
                String sPhone = jsonArray.getJSONObject(i).getString("phone");
                String sEmail = jsonArray.getJSONObject(i).getString("email");
                String sManager = jsonArray.getJSONObject(i).getString("manager");

                String sLine1 = jsonArray.getJSONObject(i).getString("line1");
                String sLine2 = jsonArray.getJSONObject(i).getString("line2");
                String sLine3 = jsonArray.getJSONObject(i).getString("line3");
                String sLine4 = jsonArray.getJSONObject(i).getString("line4");

                int iActive = jsonArray.getJSONObject(i).getInt("active");
                int iEncrypted = jsonArray.getJSONObject(i).getInt("encrypted");
                String sLastUpdate = jsonArray.getJSONObject(i).getString("lastupdate");
                int iFilter = jsonArray.getJSONObject(i).getInt("filter");


                // Longer values keep only their first 10 characters, so a 19-character timestamp
                // is cut to 10.
                if (sLastUpdate.length() > 10) {
                    sLastUpdate = sLastUpdate.substring(0, 10);
                }


                // A record with filter 0 is stored with Active 2 whatever the server sent, so
                // active 1 with filter 0 becomes 2.
                if (iFilter == 0) {
                    iActive = 2;
                }


                //---------------------------------
                // CHECK IF EXISTS IF NOT INSERT
                //---------------------------------
                ClientRepo clientRepo = new ClientRepo(context);

                boolean b_exists = clientRepo.getClientExists(String.valueOf(iClientID));


                //CHECK IF ENCRYPTED FIELD = 1 IF THEN DECRYPT EACH FIELD OF THE CLIENT
                if (iEncrypted == 1) {
                    try {
                        String sKey = AES256Cipher.AES_Decode(sCode, sMDSKey);

                        sClientName = AES256Cipher.AES_Decode(sClientName, sKey);
                        sManager = AES256Cipher.AES_Decode(sManager, sKey);
                        sEmail = AES256Cipher.AES_Decode(sEmail, sKey);
                        sPhone = AES256Cipher.AES_Decode(sPhone, sKey);
                        sLine1 = AES256Cipher.AES_Decode(sLine1, sKey);
                        sLine2 = AES256Cipher.AES_Decode(sLine2, sKey);
                        sLine3 = AES256Cipher.AES_Decode(sLine3, sKey);
                        sLine4 = AES256Cipher.AES_Decode(sLine4, sKey);

                    } catch (Exception ex) {
                        Log.d(TAG, "KEY ERROR =" + ex.getMessage());
                        continue;
                    }
                }
                //-------------------

                Client obj = new Client();
                // A non-numeric stored company id throws NumberFormatException, which
                // doInBackground's catch turns into a false result.
                obj.CompanyID = Integer.parseInt(sCompanyID);
                obj.ClientName = sClientName;
                obj.Manager = sManager;
                obj.Email = sEmail;
                obj.Phone = sPhone;
                obj.Active = iActive;

                obj.Line1 = sLine1;
                obj.Line2 = sLine2;
                obj.Line3 = sLine3;
                obj.Line4 = sLine4;
                obj.Encrypted = iEncrypted;

                //DEFAULT TO ZERO
                obj.HourlyRate = 0.0;
                obj.OTRate = 0.0;
                obj.Project = "";
                obj.TravelRate = 0.0;


                // Both branches set ClientID from the server, so the local id always matches the
                // downloaded one.
                if (b_exists) {
                    //UPDATE
                    obj.ClientID = iClientID;
                    clientRepo.update(obj);


                } else {
                    //INSERT
                    Log.d(TAG, i + " INSERT :" + String.valueOf(iClientID) + ":" + sClientName);
                    obj.ClientID = iClientID;
                    clientRepo.insert(obj);


                }


            }


        } catch (JSONException e) {
            Log.d("JSONException", e.toString());
            // Wrapping the exception lets it escape parseJSON's signature; doInBackground catches
            // it and returns false.
            throw new RuntimeException(e);
        }


    }

    /**
     * Callback for the task's owner; postClientDownloadResult receives exactly the value
     * doInBackground returned.
     */
    public interface ClientDownloadResponse {
        public void postClientDownloadResult(Boolean b_result);
    }


}
