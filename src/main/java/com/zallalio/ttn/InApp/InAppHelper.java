/*
 * Keeps subscription state in app preferences and restores purchases through a remote service. The
 * subscription end date is stored under "subdate" as a yyyy-MM-dd string.
 * daysRemainingOnSubscription reads it, saveNewSubDateIn1Year works out a date one year on without
 * storing it, and saveAndIncrementNewSubDate and saveSubDate write it and set "trial" to "NO". The
 * inner transferRestorePurchase task posts a licence and the device uuid; on a success reply it
 * stores the returned expiry through saveSubDate. The remaining helpers turn streams into text,
 * hash strings to MD5 hex, and build device and licence strings.
 */
package com.zallalio.ttn.InApp;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.zallalio.ttn.Settings.Prefs;
import com.zallalio.ttn.misc.DeviceUuidFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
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

public class InAppHelper {
	/**
	 * Used for every preference read and write and for building the device uuid.
	 */
	private Context context;
	public InAppHelper(Context context){
		this.context = context;
	}
	/**
	 * Returns whole days from today to the stored sub date. The result is positive while the date
	 * is ahead (five days ahead gives 5), negative once it has passed, and 0 when it cannot be
	 * parsed.
	 */
	public int daysRemainingOnSubscription(){
		int elapsedDays = 0;
		String subDate =  Prefs.Read(context,"subdate");
		Log.d("LOGINS", "subdate = " + subDate);
		try{
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			String todayStr = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
			// Formatting today and parsing it back drops the time of day, so both dates sit at
			// midnight and their difference is whole days.
			Date today = sdf.parse(todayStr);
			// A malformed stored date throws here, and the catch below returns 0.
			Date subEndDate = sdf.parse(subDate);
			long diff =  subEndDate.getTime() - today.getTime();
			final long day = 1000 * 60 * 60 * 24;
			// Division truncates toward zero. Going through a string turns the long into an int,
			// and a value outside int range throws, which also returns 0.
			elapsedDays = Integer.parseInt(Long.toString(diff/day)); 
		}
		catch(Exception ex){
			Log.e("DIDN'T WORK", "exception " + ex);
			return 0;
		}

		return elapsedDays;
	}

	/**
	 * Takes the stored sub date, or today if today is on or after it, and adds one to its year.
	 * The result is returned but never written to preferences.
	 */
	public String saveNewSubDateIn1Year(){
		String subDate =  Prefs.Read(context,"subdate");
		Log.d("IN-APP", "CURRENT SUB DATE = " + subDate);

		try{
			Calendar c = Calendar.getInstance();
			String todayStr = new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
			//If today is on or after the current sub date, extend from today
			if(todayStr.compareTo(subDate)>=0){
				Log.d("IN-APP", "CURRENT SUB, UPDATE TO TODAY " + todayStr);
				// Comparing strings matches date order because both values are zero-padded
				// yyyy-MM-dd.
				subDate = todayStr;
			}
		}
		catch(Exception ex){
			// If the comparison throws, subDate keeps the stored value and the split below still
			// runs on it.
			Log.d("IN-APP","ERRROR " +  ex.getMessage());	}
		//Increment subscription
		String[] dateParts = subDate.split("-");
		// Parts are taken by position, so the value must have three dash-separated parts in
		// year-month-day order.
		String day = dateParts[2];
		String month = dateParts[1];
		String year = dateParts[0];
		Log.d("IN-APP", "dd is " + day);
		Log.d("IN-APP", "mm is " + month);
		Log.d("IN-APP", " yy is " + year);

		// Only the year is parsed and incremented. Month and day are reused as text, so their zero
		// padding is kept.
		String newSubDate = "" + (Integer.parseInt(year)+ 1) + "-" +  month + "-" + day;
		Log.d("IN-APP", "newsubdate is " + newSubDate);
		return newSubDate;
	}


	/**
	 * Stores today plus daysToAdd as the sub date, sets trial to "NO" and returns the stored
	 * value. Calendar.add carries over into months and years, so adding 30 days near a month end
	 * lands in the next month.
	 */
	public String saveAndIncrementNewSubDate(int daysToAdd){
		// This fixed default is what gets stored if the date calculation throws.
		String newSubDate = "2016-01-01";
		try{
			String todayStr = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			String inputString1 = todayStr;
			Calendar c = Calendar.getInstance();
			// Parsing today's formatted string puts the calendar at midnight today.
			c.setTime(sdf.parse(inputString1));
			c.add(Calendar.DATE, daysToAdd);  // number of days to add
			newSubDate = sdf.format(c.getTime());
		}
		catch(Exception ex){
			
		}
		Prefs.Write(context, "subdate", newSubDate);
		Prefs.Write(context,"trial", "NO");
		Log.d("TEST","NEW SUB DATE IS " + newSubDate);
		return newSubDate;
	}

	/**
	 * Writes the value unchanged. The other methods here expect yyyy-MM-dd when they read it back.
	 */
	public void saveSubDate(String subDate){
		Prefs.Write(context, "subdate", subDate);
		Prefs.Write(context,"trial", "NO");
		Log.d("TEST","NEW SUB DATE IS " + subDate);
	}

	/**
	 * Reads the whole stream as default-charset text and ends every line with \n. The stream is
	 * closed in finally; after a read error, what was read so far is returned.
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
	 * Returns the lowercase hex MD5 of the string's default-charset bytes, or null if the MD5
	 * algorithm is not available.
	 */
	public String MD5(String md5) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] array = md.digest(md5.getBytes());
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < array.length; ++i) {
				// OR-ing in 0x100 forces three hex digits and substring(1,3) keeps the last two,
				// so byte 0x0A becomes 0x10A, "10a", then "0a".
				sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1,3));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
		}
		return null;
	}

	/**
	 * Result is the upper-cased manufacturer, model, release, " SDK:" with the SDK level, then
	 * "b-1" with no space before it. Any exception leaves it empty.
	 */
	public String getDeviceInfo() {
		String devInfo = "";
		try {
			String manufacturer = Build.MANUFACTURER.toUpperCase();
			String model = Build.MODEL;
			String androidVer = " " + android.os.Build.VERSION.RELEASE;
			String sdk = " SDK:" + android.os.Build.VERSION.SDK_INT;
			String version = "b-1";
			devInfo =  "" + manufacturer + " " + model + androidVer + sdk + version;

		} catch (Exception ex) {
		}
		return devInfo;
	}


	//Java function to do the following
	public String createLicenceCode(String deviceId){
		// Takes deviceId's first 12 characters (or all of them if shorter) plus the four-digit
		// current year, upper-cased, and also stores it as "licence". For example "abc123" gives
		// "ABC123" followed by the year.
		String code = "";

		//1. Take the DEVICE ID
		String shortDeviceId = deviceId;
		//2. Take the 1st 12 characters of the DEVICE ID
		shortDeviceId = shortDeviceId.substring(0,Math.min(shortDeviceId.length(),12)); //take the first 12 chars
		//3. Append the 4 figure current year
		String yearStrLong = "" + Calendar.getInstance().get(Calendar.YEAR);
		code = shortDeviceId + yearStrLong;
		//to upper case
		code = code.toUpperCase();
		Prefs.Write(context, "licence", code);
		return code;
	}

	/**
	 * Non-static, so it must be created through an InAppHelper instance and uses that instance's
	 * context and MD5. params[0] is the licence to restore.
	 */
	public class transferRestorePurchase extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... params ) {
			boolean result = false;
			String licence = params[0];
			String udid = new DeviceUuidFactory(context).getDeviceUuid().toString();
			// The key sent is the MD5 hex of the device uuid.
			String key =  MD5(udid);
			HttpClient httpClient = new DefaultHttpClient();

			HttpParams httpPrms = new BasicHttpParams();
			HttpProtocolParams.setVersion(httpPrms, HttpVersion.HTTP_1_1);
			String address = "http://www.inapp-service.example/inapp/tplus_restore_purchase.php";
			HttpPost httpPost = new HttpPost(address);

			String responseString = null;
			InputStream responseStream = null;

			try {

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);

				nameValuePairs.add(new BasicNameValuePair("key", key));
				nameValuePairs.add(new BasicNameValuePair("licence", licence));
				nameValuePairs.add(new BasicNameValuePair("udid",udid));
				nameValuePairs.add(new BasicNameValuePair("featureid", "TODO FEATUREID"));

				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpClient.execute(httpPost);

				HttpEntity  resEntity = response.getEntity();

				// The body is read before the status is checked, so replies that are not 200 are
				// read and then dropped.
				if (resEntity != null) {
					responseStream = resEntity.getContent();

					InAppHelper inAppHelper = new InAppHelper(context);
					responseString = inAppHelper.convertStreamToString(responseStream);
					responseStream.close();

					if (response.getStatusLine().getStatusCode() == 200)    {

						Log.d("TEST","RESPONSE==200 " + responseString);

						JSONObject json;
						try{
							json = new JSONObject(responseString);
							String success = json.getString("success");
							String error_message = "";
							// Only the exact string "1" counts as success. The returned expiredate
							// then becomes the sub date, and the licence and redeem flag are
							// stored.
							if(success.equals("1")){
								String  expireDate = json.getString("expiredate");
								saveSubDate(expireDate);
								Log.d("TEST","RESPONSE==200 ");

								Prefs.Write(context, "licence", licence);
								Prefs.WriteBoolean(context, "isredeemcode", true);
								Prefs.Write(context , "trial", "NO");
							}
							else{
								error_message = "Restore Failed - Code not found";
							}
							Log.d("TEST", error_message);
						}
						catch(JSONException ex){
							Log.d("TEST", "JSONException " + ex.getMessage().toString());
						}
					}
				}

				// you may add code here to check on the header in case there are any "set-cookie", you can take that and use it for future calls

				Header[] headers = response.getAllHeaders();
				for (int i = 0; i < headers.length; i++) {
					System.out.println(headers[i]);
				}
			}
			catch (IOException e){
			}
			// Set to true on every path, including a failed restore or an IOException, so the
			// result does not report whether the restore worked.
			result = true;
			return result;
		}//eof do in background
	}//eof class
	/**
	 * The value goes to setTimeInMillis unchanged, so it is read as milliseconds since the epoch
	 * and formatted in the default time zone.
	 */
	public String convertEpochTime(long epochSeconds, String dateFormat){
		SimpleDateFormat format = new SimpleDateFormat(dateFormat);
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(epochSeconds);
		String formatted = format.format(cal.getTime());
		return formatted;
	}

	public String getCurrentSubDate(){
		return  Prefs.Read(context,"subdate");
	}

}
