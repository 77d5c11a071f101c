/*
 * Background task that fetches a JSON document with an empty form POST, stores its "ttn_inapp"
 * string in preferences, and then reports back through an optional delegate. doInBackground reads
 * the body into result and passes it to parseJSON. onPostExecute runs on the main thread and
 * forwards the boolean to delegate.postJsonDownloadResult. The delegate has to be assigned before
 * execute for the callback to happen.
 */
package com.zallalio.ttn.InApp;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.zallalio.ttn.Settings.Prefs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonDownload extends AsyncTask<String, Void, Boolean> {
	
	private Context mContext;
	private String TAG = "IN-APP";
	private InputStream  inputStream = null; 
	private String result = ""; 
	/**
	 * Holds the last ttn_inapp value read. It is written to preferences only after every array
	 * element has parsed.
	 */
	private String promoMessage =""; 
    /**
     * Set by the caller before execute; read on the main thread in onPostExecute.
     */
    public JsonDownloadResponse delegate=null;
	
    public interface JsonDownloadResponse {
        public void postJsonDownloadResult(Boolean success);
    }
	
   public JsonDownload(Context context){
    	  this.mContext = context;	
   }
 
	//http post
	@Override
	protected Boolean doInBackground(String... params) {
       
		 String url_select = "http://www.inapp-service.example/inapp/ttn.json";

		// http post
		try{
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(url_select);
			ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
			// The empty parameter list gives an empty form body.
			httpPost.setEntity(new UrlEncodedFormEntity(postParameters));
			HttpResponse response = httpClient.execute(httpPost);
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				//read the content stream
				inputStream = entity.getContent();
				//convert stream to string
				result = convertStreamToString(inputStream);
                inputStream.close();
				parseJSON(result);	
			}else
			          Log.d(TAG,"ERROR Json Download");
			}
		catch(UnsupportedEncodingException e){
			Log.e(TAG, "1"+  e.toString());
			e.printStackTrace();
		}
		catch(ClientProtocolException e){
			Log.e(TAG, "2"+  e.toString());
			e.printStackTrace();
		}
		catch(IllegalStateException e){
			Log.e(TAG, "3"+  e.toString());
			e.printStackTrace();
		}
		catch(IOException e){
			Log.e(TAG, "4"+  e.toString());
			e.printStackTrace();
		}

		// Returns true on every path, including the caught failures, so the delegate receives true
		// even when nothing was stored.
		return true;
	}
	
	  @Override
      protected void onPostExecute(Boolean result) {
            if(delegate!=null){                
                delegate.postJsonDownloadResult(result);
            } else {
                Log.e("TEST","You have not assigned IApiAccessResponse delegate");
            }
      }

	/**
	 * Same reading as InAppHelper.convertStreamToString: default charset, \n after each line,
	 * stream closed in finally.
	 */
	public String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb2 = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb2.append(line + "\n");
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

		return sb2.toString();
	}
	
	private void parseJSON(String res) {
        // Wrapping the text in brackets lets a single top-level object parse as a one-element
        // array. A body that is already an array becomes an array inside an array, and
        // getJSONObject then throws.
        res = "[" + res + "]";
        
        try {
            JSONArray jsonArray = new JSONArray(res);

            for (int i = 0; i < jsonArray.length(); i++) {
                
                JSONObject jObj = jsonArray.getJSONObject(i);
                // Each element overwrites promoMessage, so the last one wins. A missing key
                // throws, and nothing is written.
                promoMessage = jObj.getString("ttn_inapp");
            }
            Prefs.Write(mContext, "ttn_inapp", promoMessage);
        }
        catch (JSONException e) {
            Log.d(TAG, "JSONException: " + e.toString());
        }

		
    }
}
