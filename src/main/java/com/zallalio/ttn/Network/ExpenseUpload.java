/*
 * Sends locally stored expenses to a server one at a time and records the server-assigned ids. The
 * first argument is a record count and the second a comma-separated list of local expense ids. For
 * each id, the Receipt is loaded and posted to an insert page if its remote id is 0 and to an
 * update page otherwise. A 200 reply with success 1 and a positive remoteexpenseid writes that id
 * back and sets Synced = 1. Per-record errors are logged and the loop continues; the delegate then
 * receives the result.
 */
package com.zallalio.ttn.Network;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.zallalio.ttn.R;
import com.zallalio.ttn.Receipt.Receipt;
import com.zallalio.ttn.Receipt.ReceiptRepo;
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
import org.apache.http.HttpStatus;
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

public class ExpenseUpload extends AsyncTask<String, Void, Boolean > {
    private String TAG = "EXPENSE UPL";

    private Context context;
    /**
     * onPostExecute only logs if this is left null.
     */
    public ExpenseUploadResponse delegate = null;

    public interface ExpenseUploadResponse {
        void postExpenseUploadResult(Boolean result);
    }


    public ExpenseUpload(Context c)
    {
        context = c;
    }


    /**
     * Each record gets its own client and request, so one failure does not stop the others.
     */
    @Override
    protected Boolean doInBackground(String... params) {

        // The count limits the loop; with "1" and "5,9" only expense 5 is sent, while a count
        // above the number of ids throws an index error.
        int c_numrecs = Integer.parseInt(params[0]);
        String r_ids = params[1];
        String[] expenseIds = r_ids.split(",");


        for(int c=0;c<c_numrecs;c++) {
            int expID = Integer.valueOf(expenseIds[c]);

            Log.d(TAG, "c:" + c + " expenseid:" + expID);

            ReceiptRepo repo = new ReceiptRepo(context);
            Receipt _receipt = new Receipt();
            // The fields read below come straight from this result, so it must not be null for the
            // given id.
            _receipt=  repo.getReceiptById(expID);

            UtilityFunctions utilityFunctions = new UtilityFunctions(context);

            DeviceUuidFactory uuidFactory = new DeviceUuidFactory(context);


            String url = "";

            // Records without a remote id are inserted, the others updated
            String expenseid_tmp = String.valueOf(_receipt.RemoteExpenseID);
            String URLPath = "";
            // A remote id of 0 means the server has not yet stored this expense, so it goes to the
            // insert page.
            if(expenseid_tmp.equals("0") )
            {
                URLPath  = "ts_insert_expense.php";
            }
            else
            {
                URLPath  = "ts_update_expense.php";
            }
            if (Prefs.Read(context, "server").equals("green")) {
                url = context.getString(R.string.ttn_green) + URLPath;
            } else {
                url = context.getString(R.string.ttn_blue) + URLPath;
            }

            HttpClient httpclient = new DefaultHttpClient();
            HttpParams httpParameters = new BasicHttpParams();
            httpParameters.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);

            HttpPost httppost = new HttpPost(url);

            // Add your data
            String expeseupload_deviceID = String.valueOf(expID);
            String projectid_str =	String.valueOf(_receipt.ProjectID);
            String clientid_str =	String.valueOf(_receipt.ClientID);
            String description_str =	_receipt.Description;
            String expensedate_str = _receipt.ExpenseDate;
            String amount_str =	String.valueOf(_receipt.Amount);
            String taxamount_str =	String.valueOf(_receipt.TaxAmount);
            String taxpercent_tr	=  String.valueOf(_receipt.TaxPercent);
            String companyid_tr	=  String.valueOf(_receipt.CompanyID);
            String userid_str =	String.valueOf(_receipt.UserID);
            String remoteinvoiceid_str = String.valueOf(_receipt.RemoteInvoiceID);
            String isdeleted_str = String.valueOf(_receipt.IsDeleted);
            String isfileoncloud_str = String.valueOf(_receipt.IsFileOnCloud);


            // The key is the hash of description followed directly by expense date.
            String key_string = String.format("%s%s",description_str,expensedate_str  );
            String key = utilityFunctions.MD5(key_string);

            HttpResponse response;
            HttpEntity entity;

            try {


                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(15);

                nameValuePairs.add(new BasicNameValuePair("key",key));
                nameValuePairs.add(new BasicNameValuePair("deviceexpenseid",expeseupload_deviceID));
                nameValuePairs.add(new BasicNameValuePair("companyid",companyid_tr));
                nameValuePairs.add(new BasicNameValuePair("userid",userid_str));
                nameValuePairs.add(new BasicNameValuePair("projectid",projectid_str));
                nameValuePairs.add(new BasicNameValuePair("clientid",clientid_str));
                nameValuePairs.add(new BasicNameValuePair("description",description_str));
                nameValuePairs.add(new BasicNameValuePair("expensedate", expensedate_str ));
                nameValuePairs.add(new BasicNameValuePair("amount", amount_str ));
                nameValuePairs.add(new BasicNameValuePair("taxamount", taxamount_str ));
                nameValuePairs.add(new BasicNameValuePair("taxpercent", taxpercent_tr));
                // Sent as "0" for inserts, so the server can see the record is new.
                nameValuePairs.add(new BasicNameValuePair("remoteexpenseid", expenseid_tmp ));
                nameValuePairs.add(new BasicNameValuePair("isdeleted",isdeleted_str));
                nameValuePairs.add(new BasicNameValuePair("remoteinvoiceid",remoteinvoiceid_str));
                nameValuePairs.add(new BasicNameValuePair("isfileoncloud",isfileoncloud_str));


                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                // Execute HTTP Post Request
                response = httpclient.execute(httppost);
                // Read before the body so that the later check uses the status of this record's
                // response.
                int status_response = response.getStatusLine().getStatusCode();

                entity = response.getEntity();


                if (entity != null) {
                    InputStream instream = entity.getContent();
                    String result = convertStreamToString(instream);
                    instream.close();
                    Log.d(TAG,"RESULT\n"+ result);


                    // Only a 200 reply is parsed; other statuses leave the local row as it was.
                    if (status_response == HttpStatus.SC_OK) {
                        Log.d(TAG,"RESPONSE==" + HttpStatus.SC_OK);
                        JSONObject jObject = null;
                        try {
                            jObject = new JSONObject(result);
                            // A missing success or remoteexpenseid key throws JSONException, which
                            // is logged and skips the write-back.
                            int success = jObject.getInt("success");
                            int remoteexpenseid = jObject.getInt("remoteexpenseid");

                            if(success==1) // update record wih result
                            {
                                // Both checks must pass; success 1 with id 0 leaves the row
                                // unsynced.
                                if(remoteexpenseid > 0)
                                {
                                    // Formats the server id and the local id into the statement;
                                    // for example, 42 and 5 set RemoteExpenseId to 42 and Synced
                                    // to 1 where ExpenseId is 5.
                                    String SQL = String.format("UPDATE tblExpense SET RemoteExpenseId = %s, Synced=1  WHERE ExpenseId = %d "
                                            ,remoteexpenseid
                                            ,expID
                                    );
                                    repo.exec_sql(SQL);
                                }
                            }

                        } catch (JSONException e) {
                            Log.d(TAG, "JSONException "+e.getMessage().toString() );
                        }

                    }

                }

                Header[] headers = response.getAllHeaders();
                for (int i = 0; i < headers.length; i++) {
                    System.out.println(headers[i]);
                }
            } catch (ClientProtocolException e) {
                // Network errors are only logged, and the loop moves on to the next id.
                Log.d(TAG, "ClientProtocolException " + e.getMessage());
            } catch (IOException e) {
                Log.d(TAG, "IOException " + e.getMessage());
            } finally {
                httpclient.getConnectionManager().shutdown();
            }
        }

        // Returns true whatever happened to each record, so the delegate cannot tell from this
        // value which records failed.
        return true;
    }
    @Override
    protected void onPreExecute() {

    }

    /**
     * Passes the result to the delegate on the UI thread.
     */
    @Override
    protected void onPostExecute(Boolean result) {
        Log.d(TAG, "onPostExecute Expense:"+result);
        if (delegate != null) {
            delegate.postExpenseUploadResult(result);
        } else {
            Log.e("TEST", "You have not assigned IApiAccessResponse delegate");
        }

    }

    /**
     * Same line-joining as in the download task: each line gains a trailing "\n", and the stream
     * is closed before returning.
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

}
