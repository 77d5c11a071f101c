/*
 * Sends one client record to the server as a form POST off the UI thread, inserting or updating it
 * depending on the first argument, then copies the saved values into the local client table.
 * onPreExecute shows a blocking dialog, doInBackground builds and sends the form, and
 * onPostExecute dismisses the dialog and hands the boolean to the delegate, which the caller must
 * set before execute for the result to reach it. When the "codeactive" preference is "1", the text
 * fields are AES-encoded with a key recovered from stored preferences; otherwise they are sent as
 * plain text. The task reports true only when the server answers 200 with success 1 and a positive
 * client id.
 */
package com.zallalio.ttn.Network;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.zallalio.ttn.R;
import com.zallalio.ttn.Settings.Prefs;
import com.zallalio.ttn.Structs.TimeEntryRepo;
import com.zallalio.ttn.UtilityFunctions;
import com.zallalio.ttn.misc.AES256Cipher;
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

/**
 * Because not doing network calls in main thread
 */

public class ClientUpload extends AsyncTask<String, Void, Boolean> {

	/**
	 * Used for preferences, string resources, the progress dialog and the repository, so it must
	 * be a context that can show a dialog.
	 */
	private Context context;
	/**
	 * Created in onPreExecute and dismissed in onPostExecute, both of which AsyncTask runs on the
	 * UI thread.
	 */
	ProgressDialog progressDialog ;
	
	private String TAG="CLIENT UPL";
	
 // you may separate this or combined to caller class.
    public interface ClientUploadResponse {
        /**
         * Receives true after a confirmed save and local update, and false on any network, key or
         * JSON failure or a non-success reply.
         */
        void postClientUploadResult(Boolean result);
    }

    public ClientUpload(Context context){
        this.context = context;
    }

    /**
     * Stays null unless the caller assigns it; onPostExecute then only logs and the result is
     * lost.
     */
    public ClientUploadResponse delegate = null;

    @Override
    protected Boolean doInBackground(String... clientinfo) {

    	UtilityFunctions utilityfunctions=new UtilityFunctions(context);
        
        String key=clientinfo[0];
        String clientid=clientinfo[1];
        String clientname=clientinfo[2];
        String manager=clientinfo[3];
        String phone=clientinfo[4];
        String email=clientinfo[5];
        String line1=clientinfo[6];
        String line2=clientinfo[7];
        String line3=clientinfo[8];
        String line4=clientinfo[9];
        String active=clientinfo[10];
        
        //From Prefs
        String encrypted=Prefs.Read(context,"codeactive");
        String companyid=Prefs.Read(context,"companyid");
        
        new DeviceUuidFactory(context);
        
        
        String scriptlocation;
        // Any mode other than the exact string "insert" selects the update script, so "update" and
        // "INSERT" both update.
        if (key.equals("insert")) {
        	scriptlocation ="ts_insert_client_pdo_2_10.php";
        }else {
        	scriptlocation ="ts_update_client_pdo_2_10.php";
        }
		String url;
        // Any "server" value other than "green" falls back to the blue base URL; the script name
        // is appended directly to that base string.
        if(Prefs.Read(context,"server").equals("green"))
            url=context.getString(R.string.ttn_green)+scriptlocation;
        else
            url=context.getString(R.string.ttn_blue)+scriptlocation;
        
        
		Log.d("NET",url);
        
        HttpClient httpclient =new DefaultHttpClient();
        HttpParams httpParams = new BasicHttpParams();
        httpParams.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
        HttpPost httppost = new HttpPost(url);
        HttpResponse response;
        
        //getting key for encoding
        String MDSKey = utilityfunctions.getMDSKey(Prefs.Read(context,"regdate"));
        // Stored client key, decoded below with the key derived from the registration date, and
        // only when encryption is on.
        String code=Prefs.Read(context,"code");
        boolean uploaded = false;
        
            try {

                // These five pairs go out in both branches; each branch then adds the key plus
                // eight client fields, giving the 14 pairs the capacity allows for.
                List<NameValuePair> nameValuePairs	= new ArrayList<NameValuePair>(14);
                nameValuePairs.add(new BasicNameValuePair("clientid",clientid));
                nameValuePairs.add(new BasicNameValuePair("active",active));
                nameValuePairs.add(new BasicNameValuePair("encrypted",encrypted));
                nameValuePairs.add(new BasicNameValuePair("companyid",companyid));   
                nameValuePairs.add(new BasicNameValuePair("rate","0"));
                
                if(encrypted.equals("1"))
                {
               
                    // Any failure decoding the key or encoding a field ends the task with false
                    // before a request is sent.
                    try { 
    	                    // decode the client key with the MDS key, then encrypt every field with it
    	                    String DecodedClientKey=AES256Cipher.AES_Decode(code, MDSKey);
    	                                           
    	                  String encodedClientName = AES256Cipher.AES_Encode(clientname,DecodedClientKey);
    	                  String encodedManager = AES256Cipher.AES_Encode(manager,DecodedClientKey); 
                  
    	                    // Here the hash is taken over the concatenated encoded name and
    	                    // manager, not over the plain values as in the other branch.
    	                    String key1=String.format("%s%s", encodedClientName,encodedManager);
    	                    key1=utilityfunctions.MD5(key1);
                    
    	                    
    	                    nameValuePairs.add(new BasicNameValuePair("key",key1)); 
    	                    nameValuePairs.add(new BasicNameValuePair("clientname",AES256Cipher.AES_Encode(clientname,DecodedClientKey)));   	                    	                    
    	                    nameValuePairs.add(new BasicNameValuePair("manager",AES256Cipher.AES_Encode(manager,DecodedClientKey)));
    	                    nameValuePairs.add(new BasicNameValuePair("phone",AES256Cipher.AES_Encode(phone,DecodedClientKey)));
    	                    nameValuePairs.add(new BasicNameValuePair("email",AES256Cipher.AES_Encode(email,DecodedClientKey)));
    	                    nameValuePairs.add(new BasicNameValuePair("line1",AES256Cipher.AES_Encode(line1,DecodedClientKey)));
    	                    nameValuePairs.add(new BasicNameValuePair("line2",AES256Cipher.AES_Encode(line2,DecodedClientKey)));
    	                    nameValuePairs.add(new BasicNameValuePair("line3",AES256Cipher.AES_Encode(line3,DecodedClientKey)));
    	                    nameValuePairs.add(new BasicNameValuePair("line4",AES256Cipher.AES_Encode(line4,DecodedClientKey)));
    	                    
                    }catch (Exception e1) {
                    	Log.d("TS","KEY ERROR ="+e1.getMessage());
                    	return false;
    					}
                }else{
                		//key = MD5 of clientname & manager
                		
                		String key1=String.format("%s%s", clientname, manager);
                		// The hash covers the plain name followed directly by the manager, so
                		// "Acme" and "Jo" hash the string "AcmeJo".
                		key1=utilityfunctions.MD5(key1);
                		
                        nameValuePairs.add(new BasicNameValuePair("key",key1));    
                        nameValuePairs.add(new BasicNameValuePair("clientname",clientname));   	
                        nameValuePairs.add(new BasicNameValuePair("manager",manager));
                        nameValuePairs.add(new BasicNameValuePair("phone",phone));
                        nameValuePairs.add(new BasicNameValuePair("email",email));
                        nameValuePairs.add(new BasicNameValuePair("line1",line1));
                        nameValuePairs.add(new BasicNameValuePair("line2",line2));
                        nameValuePairs.add(new BasicNameValuePair("line3",line3));
                        nameValuePairs.add(new BasicNameValuePair("line4",line4));
                        
                }


            // Without a charset argument the form is encoded in the library's default, ISO-8859-1;
            // an encoding failure is an IOException and is caught below.
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));                  

            // Execute HTTP Post Request

			response = httpclient.execute(httppost);

            /**Checking response */
            HttpEntity entity = response.getEntity();
            // With no entity, uploaded stays false, but the headers are still printed.
            if(entity!=null)
            {
                InputStream in = entity.getContent(); //Get the data in the entity
                
                String result= convertStreamToString(in);
                
                in.close();
                
                Log.d(TAG,"RESULT\n"+result);
                
                // The body is read and logged before the status is checked, so error replies
                // appear in the log too.
                int status=response.getStatusLine().getStatusCode();

                if (status == 200) {
                            try {
                                JSONObject jobject = new JSONObject(result);
                                
                                // getInt throws JSONException when either key is missing or not
                                // numeric, which makes the task report false even on status 200.
                                int jsuccess = jobject.getInt("success");
                                int jtimeentryid = jobject.getInt("clientid");

                                // For example success 1 with clientid 57 updates the row, while
                                // success 1 with clientid 0 writes nothing and leaves uploaded
                                // false.
                                if(jsuccess==1 && jtimeentryid>0)
                                {
                                    TimeEntryRepo timeentry_repo=new TimeEntryRepo(context);
                	                
	                    	// Rewrites the local row matched by the old client id, giving it the
	                    	// id the server returned. The plain values are stored even when the
	                    	// upload sent encoded fields, and every string goes through escapeSql
	                    	// before being quoted. The new id is formatted as an unquoted number,
	                    	// while the old id is compared as a quoted string.
	                    	timeentry_repo.exec_sql(String.format("UPDATE tblClient "+ 
															 "SET clientid = %s, "+
															 "ClientName = '%s', "+
															 "Manager = '%s', "+
															 "Phone = '%s', "+
															 "Email = '%s', "+
															 "Line1 = '%s', "+
															 "Line2 = '%s', "+
															 "Line3 = '%s', "+
															 "Line4 = '%s', "+
															 "Active = '%s' , "+
															 "Encrypted = '%s' , "+
															 "CompanyId = '%s'  "+
															 "WHERE clientid = '%s' ",
												
												jtimeentryid,
												escapeSql(clientname),
												escapeSql(manager),
												escapeSql(phone),
												escapeSql(email),
												escapeSql(line1),
												escapeSql(line2),
												escapeSql(line3),
												escapeSql(line4),
												escapeSql(active),  
												escapeSql(encrypted),  
												escapeSql(companyid),
												escapeSql(clientid)));
	                    	// Only this path makes the task report true.
	                    	uploaded = true;

                                }
                            } catch (JSONException e) {
                                Log.d(TAG, "JSONException CLI:" + e.getMessage());
                                return false;
                            }
                }
            }

            // Printed to standard output for every response that gets this far, whatever its
            // status.
            Header[] headers = response.getAllHeaders();
            for (int i = 0; i < headers.length; i++) {
                System.out.println(headers[i]);
            }
            }
            catch (IOException e) {
            	// network errors make the task report false
            	Log.d(TAG, "IOException CLI:" + e.getMessage());
            	return false;
            }
            finally {
            	// Runs on every exit, including the early returns, and releases the client's
            	// connections; the client is not used again afterwards.
            	httpclient.getConnectionManager().shutdown();
            }
        // Still false unless the success branch above ran.
        return uploaded;
    }

    // doubles single quotes so a value can sit inside a quoted SQL literal
    private static String escapeSql(String value) {
        // A null stays null, which String.format then writes into the SQL as the text null;
        // otherwise O'Brien becomes O''Brien.
        if (value == null) return null;
        return value.replace("'", "''");
    }


    @Override
    protected void onPreExecute() {
      
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle("Saving");
        progressDialog.setMessage("Please wait");
        // Non-cancelable, so the user cannot dismiss it while the request is running.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }
    
    @Override
    protected void onPostExecute(Boolean result) {
        try{
            // dismiss can throw if the window that owns the dialog has gone; the exception is
            // ignored so the delegate still gets the result.
            progressDialog.dismiss();
        } catch (Exception ex){
            // swallow it
        }

        if (delegate != null) delegate.postClientUploadResult(result);
        else Log.e("TEST","You have not assigned IApiAccessResponse delegate");
    }
    
	public String convertStreamToString(InputStream is) {
	    
	    // Uses the platform default charset and appends "\n" after each line, so "a\r\nb" becomes
	    // "a\nb\n". A read error is printed and the text read so far is returned. The stream is
	    // closed in every case, so the caller's later close repeats it.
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
