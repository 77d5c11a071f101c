/*
 * Background task that reports a subscription extension to a server chosen by the "server"
 * preference, then hands its result to an optional delegate on the main thread. execute takes
 * three strings in order: licence type, new sub date and feature id. doInBackground signs the
 * request with an MD5 of the stored user and company ids, posts seven form fields, and reads and
 * logs the reply. onPostExecute forwards the result to delegate.postPurchaseSubsResult.
 */
package com.zallalio.ttn.InApp;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.zallalio.ttn.R;
import com.zallalio.ttn.Settings.Prefs;
import com.zallalio.ttn.UtilityFunctions;
import com.zallalio.ttn.misc.DeviceUuidFactory;

import java.io.IOException;
import java.io.InputStream;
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
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseSubscription extends AsyncTask<String, Void, Boolean> {

	private Context context;
	//Constructor
	public PurchaseSubscription(Context context) {
		this.context = context;
	}
	
	//Implement interface
	 public interface PurchaseSubsResponse {
		 public void postPurchaseSubsResult(Boolean success);
	     }
	
	/**
	 * Set by the caller before execute; onPostExecute only logs an error if it is still null.
	 */
	public PurchaseSubsResponse delegate=null;

	@Override
	protected Boolean doInBackground(String... params) {

		InAppHelper inAppHelper = new InAppHelper(context);
		UtilityFunctions utils = new UtilityFunctions(context);
		//Get UDID
		String udid = new  DeviceUuidFactory(context).getDeviceUuid().toString();
		String userId = Prefs.Read(context, "userid");
		String companyId = Prefs.Read(context, "companyid" );
		// The key is the hex MD5 of userId followed directly by companyId. A null value is
		// formatted as the text "null".
		String key = utils.MD5(String.format("%s%s",userId,companyId));
		
		// params are read by position. Fewer than three strings throws before any network call.
		String featureId = params[2];
		String newSubDate = params[1];
		String licenceType = params[0];

		Log.d("IN-APP","SAVE TO VODIEN");
		Log.d("IN-APP","licenceType:" + licenceType + " subdate:" + newSubDate);

		String endpoint;
		//GET THE CORRECT ENDPOINT
		String  server_prefix = Prefs.Read(context, "server");
		// Any value other than "green" selects the blue base URL; both bases get the same script
		// name appended.
		if(server_prefix.equals("green")){
			endpoint = context.getString(R.string.ttn_green)+ "ts_extend_subscription_pdo_1_7.php";
		}
		else
			endpoint = context.getString(R.string.ttn_blue) + "ts_extend_subscription_pdo_1_7.php";

		HttpClient httpClient = new DefaultHttpClient();
		HttpParams httpPrms = new BasicHttpParams();
		HttpProtocolParams.setVersion(httpPrms, HttpVersion.HTTP_1_1);
		String address = endpoint;
		HttpPost httpPost = new HttpPost(address);
		String responseString = null;
		InputStream  responseStream = null; 
		try {

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(6);

			nameValuePairs.add(new BasicNameValuePair("key",key));
			nameValuePairs.add(new BasicNameValuePair("userid",userId));
			nameValuePairs.add(new BasicNameValuePair("companyid", companyId));
			nameValuePairs.add(new BasicNameValuePair("newsubdate", newSubDate));
			nameValuePairs.add(new BasicNameValuePair("featureId",featureId));
			nameValuePairs.add(new BasicNameValuePair("license",licenceType));
			nameValuePairs.add(new BasicNameValuePair("source","GooglePlay"));

			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = httpClient.execute(httpPost);

			HttpEntity  resEntity = response.getEntity();

			if (resEntity != null) {   
				responseStream = resEntity.getContent();

				// InAppHelper's reader also closes the stream in its finally block.
				responseString = inAppHelper.convertStreamToString(responseStream);
				responseStream.close();

				if (response.getStatusLine().getStatusCode() == 200)	{

					Log.d("IN-APP","RESPONSE==200 " + responseString);
					Log.d("IN-APP","subdate = " + newSubDate);
					JSONObject json;
					try{
						// A reply that is not JSON, or lacks success or error_message, is logged
						// as a JSONException. Nothing from the reply is stored.
						json = new JSONObject(responseString);
						String success = json.getString("success");
						String error_message = json.getString("error_message");
					}
					catch(JSONException ex){
						Log.d("IN-APP", "JSONException " + ex.getMessage().toString());
					}
				}
				else{
					Log.d("IN-APP","response.getStatusLine() = " +  response.getStatusLine().toString());
				}
			}

			// you may add code here to check on the header in case there are any "set-cookie", you can take that and use it for future calls

			Header[] headers = response.getAllHeaders();  
			// Every response header is printed to standard output.
			for (int i = 0; i < headers.length; i++) {
				System.out.println(headers[i]);
			}


		}
		catch (IOException e){
		}

		// Returns true on every path, including an IOException or a status other than 200.
		return true;
	}
	
	@Override
    protected void onPostExecute(Boolean result) {
        
        // Runs on the main thread once doInBackground returns.
        if(delegate!=null){                
            delegate.postPurchaseSubsResult(result);
        } else {
            Log.e("TEST","You have not assigned IApiAccessResponse delegate");
        }
    }
}
