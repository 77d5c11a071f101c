/*
 * Activity that, once created, sends a single form-encoded HTTP POST with three fixed fields and
 * logs the reply. onCreate calls makePostRequest right after the superclass setup, so the request
 * runs on the thread that creates the activity. No layout is set.
 */
package com.zallalio.ttn.InApp;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class HTTPPostActivity extends Activity {


	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Superclass setup has to finish before the request starts.
		super.onCreate(savedInstanceState);

		// Make the HTTP Post Request
		makePostRequest();
	}

	private void makePostRequest() {

		// Create a new HttpClient and Post Header
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost("www.inapp-service.example/inapp/not_used_subscription.php");

		// Add your data
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("udid", "test_user"));
		nameValuePairs.add(new BasicNameValuePair("newsubdate", "2016-01-01"));
		nameValuePairs.add(new BasicNameValuePair("featureId", "TSPLUS_12MONTH_ANDROID"));
		try {
			// The pairs are encoded as a form body. If encoding fails, the stack trace is printed
			// and the POST is still sent, with no entity set.
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// Execute HTTP Post Request
		try {
			HttpResponse response = httpclient.execute(httppost);
			// Only the response object's string form is logged; the body stream is never read.
			String responseString = response.toString();
			Log.d("TEST", "Http Post Response:" + responseString);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
}
