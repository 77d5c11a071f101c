/*
 * Downloads the user's expense records from a server in the background and upserts each one into
 * the local receipt store. The caller passes the last-update date as the first argument to
 * execute. doInBackground posts that date with the user and company ids and a hash of them, then
 * parses the body when the status is 200. Each record becomes a Receipt marked Synced = 1, updated
 * if its remote id already exists and inserted otherwise. onPostExecute closes the progress
 * dialog, saves the bundle date on success when a delegate is set, and passes the result to the
 * delegate.
 */
package com.zallalio.ttn.Network;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.zallalio.ttn.R;
import com.zallalio.ttn.Receipt.Receipt;
import com.zallalio.ttn.Receipt.ReceiptRepo;
import com.zallalio.ttn.Settings.Prefs;
import com.zallalio.ttn.UtilityFunctions;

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
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;

/**
 * The Boolean result is true unless the response is not 200, the request throws an I/O or protocol
 * error, or JSON parsing fails.
 */
public class ExpenseDownload extends AsyncTask<String, Void, Boolean > {
    private String TAG = "EXPENSEDWN";

    /**
     * Nothing in this class changes this value, so doInBackground always uses the JSON page and
     * parseJSON; the semicolon-record path runs only if this value is changed.
     */
    private String fileFormat = "JSON";
    /**
     * Only parseJSON sets this, and doInBackground returns its negation as the final result.
     */
    private boolean parseFailed = false;
    private Context context;
    /**
     * Must be set before execute for the result to reach a caller; onPostExecute only logs when it
     * is null.
     */
    public ExpenseDownloadResponse delegate = null;

    public interface ExpenseDownloadResponse {
        void postExpenseDownloadResult(Boolean result);
    }


    public ExpenseDownload(Context c)
    {
        context = c;
    }

    /**
     * Shown in onPreExecute on the UI thread and dismissed in onPostExecute.
     */
    ProgressDialog progressDialog;

    @Override
    protected Boolean doInBackground(String... params) {

        // params must have at least one element, or this throws before any request is made.
        String LastUpdateDate = params[0];

        UtilityFunctions utilityFunctions = new UtilityFunctions(context);
        String userId = Prefs.Read(context,"userid");
        String companyId = Prefs.Read(context,"companyid");
        // The key is the hash of the two ids joined with no separator; for example, user "7" and
        // company "3" give "73" before MD5.
        String key_string = String.format("%s%s",userId,companyId );
        String key = utilityFunctions.MD5(key_string);

        String url = "";
        String pagePath = "";

        if(fileFormat.equals("JSON"))
        {
            pagePath = "json/ts_expense_list_2_16.php";
        }
        else{
            pagePath = "ts_expense_list_2_12_25.php";
        }
        // Any server setting other than "green" falls back to the ttn_blue base URL.
        if (Prefs.Read(context, "server").equals("green")) {
            url = context.getString(R.string.ttn_green) + pagePath;
        } else {
            url = context.getString(R.string.ttn_blue) + pagePath;
        }



        Log.d(TAG, url);
        HttpClient httpclient = new DefaultHttpClient();
        HttpParams httpParameters = new BasicHttpParams();
        httpParameters.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);

        HttpPost httppost = new HttpPost(url);

        HttpResponse response;
        HttpEntity entity;

        try {
            // Add data
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
            nameValuePairs.add(new BasicNameValuePair("key", key));
            nameValuePairs.add(new BasicNameValuePair("companyid", companyId));
            nameValuePairs.add(new BasicNameValuePair("userid", userId));
            nameValuePairs.add(new BasicNameValuePair("adminuser", "0"));
            nameValuePairs.add(new BasicNameValuePair("lastupdate", LastUpdateDate));
            // The five fields are sent form-encoded in the POST body.
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            // Execute HTTP Post Request
            response = httpclient.execute(httppost);

            entity = response.getEntity();


            // With no entity, nothing is parsed and the method falls through to return
            // !parseFailed, which is true.
            if (entity != null) {
                InputStream instream = entity.getContent();
                // The whole body is read and logged before the status is checked, so even an error
                // body shows in the log.
                String result = convertStreamToString(instream);
                instream.close();
                Log.d(TAG,"EXP RESULT\n"+ result);



                // A non-200 status returns false at once, but the finally block still shuts the
                // client down.
                if (response.getStatusLine().getStatusCode() == 200) {
                    // The byte stream is used only by parseRecord; parseJSON takes the string
                    // directly.
                    ByteArrayInputStream isr = new ByteArrayInputStream(result.getBytes(StandardCharsets.UTF_8));
                    if (fileFormat.equals("JSON")) {
                        parseJSON(result);
                    } else {
                        parseRecord(isr);
                    }


                } else {
                    return false;
                }

            }

            Header[] headers = response.getAllHeaders();
            for (int i = 0; i < headers.length; i++) {
                System.out.println(headers[i]);
            }
        } catch (ClientProtocolException e) {
            return false;
        } catch (IOException e) {
            return false;
        } finally {
            // Runs on every exit, including the early return false and both catch paths.
            httpclient.getConnectionManager().shutdown();
        }
        return !parseFailed;
    }
    @Override
    protected void onPreExecute() {
        // An empty title and a single-space message give a bare busy indicator while the download
        // runs.
        progressDialog  = ProgressDialog.show(context, "", " ");

    }

    @Override
    protected void onPostExecute(Boolean result) {

        // Dismissal failures are swallowed so that the delegate is still called.
        try {
            progressDialog.dismiss();
        }catch(Exception error)
        {}
        if (delegate != null) {
            UtilityFunctions utilityFunctions = new UtilityFunctions(context);
            // Boolean.TRUE.equals treats a null result as failure, so the bundle date is saved
            // only on true.
            if (Boolean.TRUE.equals(result)) {
                utilityFunctions.saveExpenseDownloadBundleDate();
            }
            delegate.postExpenseDownloadResult(result);
        } else {
            Log.e("TEST", "You have not assigned IApiAccessResponse delegate");
        }

    }

    /**
     * Reads line by line and adds "\n" after each line, so "a\nb" comes back as "a\nb\n". On an
     * I/O error it prints the trace and returns the text read so far. The stream is closed here.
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


    /**
     * Reads semicolon-separated lines of at least 15 fields each, with the remote expense id in
     * field 0, and upserts one Receipt per line.
     */
    private void parseRecord(InputStream is)
    {


        BufferedReader reader = new BufferedReader(new InputStreamReader(is) );

        String line;
        try {
            while ((line = reader.readLine()) != null ) {

                // Quoted values are not treated specially, so a semicolon inside a description
                // shifts every later field.
                String[] fields = line.split(";");

                String rt = fields[0];
                // Reading stops at the first line whose first field matches this marker exactly,
                // trailing space included.
                if(rt.equals("ENDOFFILE "))
                {
                    break;
                }

                // All double quotes are removed, not just the surrounding ones.
                String    recid = fields[1].replace("\"","");
                String	userid = fields[2].replace("\"","");
                String	companyid = fields[3].replace("\"","");
                String	clientid = fields[4].replace("\"","");
                String	projectid = fields[5].replace("\"","");
                String	expensedate = fields[6].replace("\"","");
                String	description = fields[7].replace("\"","");
                String amount = fields[8].replace("\"","");
                String	taxamount = fields[9].replace("\"","");
                String	taxpercent = fields[10].replace("\"","");
                String	isdeleted = fields[11].replace("\"","");
                String	isfileoncloud = fields[12].replace("\"","");
                String remoteinvoiceid = fields[13].replace("\"","");
                String approved = fields[14].replace("\"","");


                // These parses throw NumberFormatException on non-numeric text, and the
                // IOException catch below does not handle it.
                int nprojectid = Integer.parseInt(projectid);
                int nclientid = Integer.parseInt(clientid);
                double ramount = Double.parseDouble(amount);
                double rtamount = Double.parseDouble(taxamount);
                double rpercent = Double.parseDouble(taxpercent);

                ReceiptRepo db = new ReceiptRepo(context);

                // Field 0, not the quoted field 1, is used as the remote expense id for both the
                // lookup and the stored record.
                int rrecid = Integer.parseInt(rt);
                boolean Exists = db.getExpenseExists(rt);
                Receipt receipt = new Receipt();
                receipt.RemoteExpenseID = Integer.parseInt(rt);
                receipt.RemoteInvoiceID = Integer.parseInt(remoteinvoiceid);

                receipt.UserID = Integer.parseInt(userid);
                receipt.CompanyID = Integer.parseInt(companyid);
                receipt.ClientID = nclientid;
                receipt.ProjectID = nprojectid;

                receipt.ExpenseDate = expensedate;
                receipt.Description = description;
                receipt.Amount = ramount;
                receipt.TaxAmount = rtamount;
                receipt.TaxPercent = rpercent;

                receipt.IsDeleted = Integer.parseInt(isdeleted);
                receipt.IsFileOnCloud = Integer.parseInt(isfileoncloud);
                receipt.Link = "";
                receipt.Synced = 1;
                receipt.Approved = Integer.parseInt(approved);

                // An existing remote id is updated through the "remote" mode; otherwise a new row
                // is inserted.
                if(Exists)
                {
                    Log.d(TAG,"UPDATE EXP ID:"+rrecid + "~:"+ expensedate+":"+description);
                    receipt.RemoteExpenseID = rrecid;
                    db.update(receipt, "remote");
                }
                else
                {
                    Log.d(TAG,"INSERT EXP:"+ expensedate+":"+description);
                    receipt.RemoteExpenseID = rrecid;
                    db.insert(receipt);
                }

            }
        } catch ( IOException e) { }
        finally { try { is.close(); } catch ( IOException e) { } }

    }



        /**
         * Expects a top-level JSON array of objects, each with every key read below. The first
         * missing key or wrong type stops the loop and sets parseFailed. Records written before
         * that point stay in the store.
         */
        private void parseJSON(String result) {

        try {
            JSONArray jsonObj = new JSONArray(result);

            for (int i = 0; i < jsonObj.length(); i++) {


                int rrecid =    jsonObj.getJSONObject(i).getInt("remoteexpenseid");
                int deviceexpenseid = jsonObj.getJSONObject(i).getInt("deviceexpenseid");
                int userid = jsonObj.getJSONObject(i).getInt("userid");
                int companyid = jsonObj.getJSONObject(i).getInt("companyid");
                int clientid = jsonObj.getJSONObject(i).getInt("clientid");
                int projectid = jsonObj.getJSONObject(i).getInt("projectid");
                String expensedate = jsonObj.getJSONObject(i).getString("expensedate");
                String description = jsonObj.getJSONObject(i).getString("description");
                double amount = jsonObj.getJSONObject(i).getDouble("amount");
                double taxamount = jsonObj.getJSONObject(i).getDouble("taxamount");
                double taxpercent = jsonObj.getJSONObject(i).getDouble("taxpercent");
                int isdeleted = jsonObj.getJSONObject(i).getInt("isdeleted");
                int isfileoncloud = jsonObj.getJSONObject(i).getInt("isfileoncloud");
                int remoteinvoiceid = jsonObj.getJSONObject(i).getInt("remoteinvoiceid");
                int approved2 = jsonObj.getJSONObject(i).getInt("approved");
                int status = jsonObj.getJSONObject(i).getInt("status");


                ReceiptRepo db = new ReceiptRepo(context);
                // The existence check runs against the remote id as text, the same form
                // parseRecord uses.
                boolean Exists = db.getExpenseExists(String.valueOf(rrecid));

                Receipt receipt = new Receipt();

                receipt.RemoteInvoiceID = remoteinvoiceid;

                receipt.UserID = userid;
                receipt.CompanyID = companyid;
                receipt.ClientID = clientid;
                receipt.ProjectID = projectid;

                receipt.ExpenseDate = expensedate;
                receipt.Description = description;
                receipt.Amount = amount;
                receipt.TaxAmount = taxamount;
                receipt.TaxPercent = taxpercent;

                receipt.IsDeleted = isdeleted;
                receipt.IsFileOnCloud = isfileoncloud;
                receipt.Link = "";
                receipt.Synced = 1;
                receipt.Approved = approved2;
                receipt.Status = status;
                // Link is cleared and Synced forced to 1 because the data comes from the server.
                receipt.RemoteExpenseID = rrecid;


                if (Exists) {
                    Log.d(TAG,"UPDATE EXP ID:"+rrecid + "~:"+ expensedate+":"+description);

                    db.update(receipt, "remote");
                } else {
                    Log.d(TAG,"INSERT EXP:"+ expensedate+":"+description);
                    db.insert(receipt);
                }


            }

        }
        catch (Exception e) {
            Log.d(TAG, "ERROR parseJSON:" + e.getMessage());
            // Exceptions thrown by the repository calls are caught here too and also count as a
            // parse failure.
            parseFailed = true;
        }


    }


}
