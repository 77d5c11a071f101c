/*
 * Downloads the company's configuration from the server and stores it in preferences, off the UI
 * thread. doInBackground posts the user id, the company id and an MD5 of the two, reads the reply,
 * and on status 200 passes it to parseJSON. parseJSON writes each object's settings to preferences
 * and, on the first download only, marks the default client and project in the local database. A
 * parse failure is recorded in the parseOk field, which doInBackground returns and onPostExecute
 * forwards to the delegate on the UI thread. Since AsyncTask runs an instance only once, parseOk
 * is never reset.
 */
package com.zallalio.ttn.Network;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.zallalio.ttn.R;
import com.zallalio.ttn.Settings.Prefs;
import com.zallalio.ttn.StudentRepo;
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
 * Because not doing network calls in main thread
 */

public class CompanyDownload extends AsyncTask<String, Void, Boolean> {

	/**
	 * Used for preferences, string resources and the repository; it is held for the life of the
	 * task.
	 */
	private Context context;
	private String TAG="COMPANY DWN";
	/**
	 * Starts true and is cleared only by a parse failure. A 200 reply that parses, including an
	 * empty array, reports true, and so does a response with no entity.
	 */
	private boolean parseOk = true;
	
 // you may separate this or combined to caller class.
    public interface CompanyDownloadResponse {
        /**
         * Receives true on success and false on an IOException, a non-200 status or a parse
         * failure.
         */
        void postCompanyDownloadResult(Boolean result);
    }

    public CompanyDownload(Context context){
        this.context = context;


    }

    public CompanyDownloadResponse delegate = null;

    @Override
    protected Boolean doInBackground(String... company) {

        // create a device factory, which creates a device id for us
        DeviceUuidFactory df=new DeviceUuidFactory(context);
        df.getDeviceUuid().toString();
        
        /** Set fields for POST: key, companyid, userid */
        
        UtilityFunctions objClass=new UtilityFunctions(context);
        String userid=Prefs.Read(context,"userid");
        String companyid=Prefs.Read(context,"companyid");
        // The key is the MD5 of the user id followed directly by the company id, so user "12" with
        // company "3" hashes the string "123".
        String sKey=objClass.MD5(String.format("%s%s", userid, companyid));

        String url;
        // Any "server" value other than "green" falls back to the blue base URL.
        if(Prefs.Read(context,"server").equals("green"))
            url=context.getString(R.string.ttn_green)+"json/ts_company_list_2_16.php";
        else
            url=context.getString(R.string.ttn_blue)+"json/ts_company_list_2_16.php";
        Log.d(TAG,url);
        HttpClient httpclient =new DefaultHttpClient();
        HttpParams httpParams = new BasicHttpParams();
        httpParams.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
        HttpPost httppost = new HttpPost(url);
        HttpResponse response;
        

            try {
                /**Adding name value pairs */
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
                nameValuePairs.add(new BasicNameValuePair("key",sKey));
                nameValuePairs.add(new BasicNameValuePair("companyid",companyid));
                nameValuePairs.add(new BasicNameValuePair("userid",userid));
                
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                /**Making a post call */
   			 response = httpclient.execute(httppost);

            /**Checking response */
            HttpEntity entity = response.getEntity();
            if(entity!=null) {
                InputStream in = entity.getContent(); //Get the data in the entity
                                
                // The helper closes the stream, so the close that follows repeats it.
                String result= convertStreamToString(in);
                
                in.close();
                
                Log.d(TAG,"COMPANY RESULT=\n"+result);
                
                
                int status=response.getStatusLine().getStatusCode();
                // A non-200 reply returns false at once, and the finally block still shuts the
                // client down.
                if (status == 200) {
                	ByteArrayInputStream bis = new ByteArrayInputStream(result.getBytes(StandardCharsets.UTF_8));
                
                    // parseJSON catches its own JSONException, so a failure shows up only through
                    // parseOk when this method returns.
                    parseJSON(result);
                } else {
                    return false;
                }
            }

            // Printed to standard output for every response that gets this far.
            Header[] headers = response.getAllHeaders();
            for(int i=0;i<headers.length;i++){
                System.out.println(headers[i]);
            }
            }catch (IOException e) {
                Log.e(TAG, "Company download failed", e);
                return false;

            } finally {
                // Runs on every exit, including the early return for a non-200 status.
                httpclient.getConnectionManager().shutdown();
            }

        return parseOk;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Without an assigned delegate the result is only logged and the caller never sees it.
        if (delegate != null)
            delegate.postCompanyDownloadResult(result);
        else
            Log.d(TAG,"You have not assigned IApiAccessResponse delegate");
    }
    
	public String convertStreamToString(InputStream is) {
	    
	    // Uses the platform default charset and appends "\n" after each line. A read error is
	    // printed and the text read so far is returned; the stream is closed in every case.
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
	
	/**
	 * Expects a JSON array of objects in which every key read below is present. A missing key
	 * makes getString or getInt throw, which abandons the rest and clears parseOk. Objects are
	 * handled in order, so with several objects the last one's values win, and a failure in a
	 * later object leaves the earlier objects' preferences already written.
	 */
	private void parseJSON(String in)
	{
			try {
				JSONArray jArray = new JSONArray(in);
				for (int i = 0; i < jArray.length(); i++) {		
					// getString turns numbers into text, and getInt also accepts numeric strings,
					// so the server may send either form for these fields.
					String TIMEENTRYCONFIG =jArray.getJSONObject(i).getString("TIMEENTRYCONFIG");
                    String MEASURE =jArray.getJSONObject(i).getString("MEASURE");
                    String OTRATE1 = jArray.getJSONObject(i).getString("OTRATE1");
                    String OTRATE2 = jArray.getJSONObject(i).getString("OTRATE2");
                    String RTINCTAX = jArray.getJSONObject(i).getString("RTINCTAX");
                    String OTHOUR1 = jArray.getJSONObject(i).getString("OTHOUR1");
                    String OTHOUR2 = jArray.getJSONObject(i).getString("OTHOUR2");
                    String sLine1 = jArray.getJSONObject(i).getString("L1");
                    String sLine2 = jArray.getJSONObject(i).getString("L2");
                    String sLine3 = jArray.getJSONObject(i).getString("L3");
                    String sLine4 = jArray.getJSONObject(i).getString("L4");
                    String sProjectLabel=jArray.getJSONObject(i).getString("PRJLAB");
                    String sClientLabel=jArray.getJSONObject(i).getString("CLLAB");
                    String sHeading=jArray.getJSONObject(i).getString("TIMETTL");
                    String sClientFilter=jArray.getJSONObject(i).getString("CLFILTER");
                    String sUpdate=jArray.getJSONObject(i).getString("UPD");
                    String sEntitlementStartDate=jArray.getJSONObject(i).getString("ENTDATE");
                    String sTaxLabel=jArray.getJSONObject(i).getString("TAXLBL");
                    String sTaxRate=jArray.getJSONObject(i).getString("TAXRATE");
                    String sHourLimit=jArray.getJSONObject(i).getString("HRLIMIT");
                    String sCost=jArray.getJSONObject(i).getString("COST");
                    String sCommLabel=jArray.getJSONObject(i).getString("COMMLBL");
                    String sTaskLabel=jArray.getJSONObject(i).getString("TASKLBL");
                    String sSpare1Label=jArray.getJSONObject(i).getString("SPARE1LBL");
                    String sShowSpare1=jArray.getJSONObject(i).getString("SHOWSPARE1");
                    String sPaidBreak=jArray.getJSONObject(i).getString("PAIDBRK");
                    String sPaidBreakOption=jArray.getJSONObject(i).getString("PAIDBRKOPT");
                    String sDisclaimer=jArray.getJSONObject(i).getString("DISC1");
                    String sDefaultReport=jArray.getJSONObject(i).getString("DEFREPORT");
                    String sAUTOCALCBREAK=jArray.getJSONObject(i).getString("CALCBRKTIME");
                    int iDEFCLI=jArray.getJSONObject(i).getInt("DEFCLI");
                    int iDEFPRJ=jArray.getJSONObject(i).getInt("DEFPRJ");
                    String sPDLABEL=jArray.getJSONObject(i).getString("PDLABEL");
                    String sEXPLABEL=jArray.getJSONObject(i).getString("EXPLABEL");
                    int iHIDESIG=jArray.getJSONObject(i).getInt("HIDESIG");


                    String sCODISPNAME=jArray.getJSONObject(i).getString("CODISPNAME");
					
					String lastupdated="2012-01-01";
						  // An empty flag means no company download has completed yet. The flag is
						  // set to "1" after the updates, so this block runs once for each
						  // preference store, and with several objects only the first object's
						  // defaults are applied.
						  if(Prefs.Read(context,"first_company_download").length()==0) {
								//on the first download, flag the default client and project
								StudentRepo timeentry_repo=new StudentRepo(context);
								
							    // Zero means no default; a nonzero id is formatted into the SQL as
							    // an unquoted number.
							    if(iDEFCLI!=0)
							    {
							    String sql = String.format("UPDATE tblClient SET defaultClient=1 WHERE ClientID = %s", iDEFCLI);
                                    timeentry_repo.exec_sql(sql);
							    
							    Log.d(TAG,"SET DEFAULT CLIENTID="+iDEFCLI);
							    }
							    
							     if(iDEFPRJ!=0) 
							    {
								  String sql=String.format("UPDATE tblProject SET defaultProject=1 WHERE ProjectID = %s", iDEFPRJ); 
							      timeentry_repo.exec_sql(sql);
                                    Log.d(TAG,"SET DEFAULT PROJECTID="+iDEFPRJ);
                                }
							     
							    
							    Prefs.Write(context,"first_company_download","1"); 
							    }
						    
						   // An UPD value longer than 10 characters keeps only its first 10; a
						   // value of 10 characters or fewer leaves the default in place.
						   if(sUpdate.length()>10)
						   {
						        lastupdated=sUpdate.substring(0,10);
						   }
						    
						   // Empty rates fall back to "1.5", and decimal commas become points, so
						   // "1,75" becomes "1.75". Any exception in this block resets both rates
						   // to "1.5".
						   try{
						    if (OTRATE1.length()==0||OTRATE1==null)
						    {
						    	OTRATE1="1.5";		    	
						    }
						    if (OTRATE2.length()==0||OTRATE2==null)
						    {
						    	OTRATE2="1.5";		    	
						    }
						    
						    OTRATE1=OTRATE1.replace(",", ".");
						    OTRATE2=OTRATE2.replace(",", ".");
							
						   }catch(Exception e)
						   {
							   OTRATE1="1.5";
							   OTRATE2="1.5";
						   }
						   
						   // Every value is written unconditionally, so empty strings from the
						   // server overwrite the earlier settings.
						   Prefs.Write(context,"timeentryconfig",TIMEENTRYCONFIG);
						   Prefs.Write(context,"measurementlabel",MEASURE);
						   Prefs.Write(context,"otratet1",OTRATE1);
						   Prefs.Write(context,"otratet2",OTRATE2);
						   Prefs.Write(context,"rateinctax",RTINCTAX);
						   Prefs.Write(context,"othourst1",OTHOUR1);
						   Prefs.Write(context,"othourst2",OTHOUR2);
						   Prefs.Write(context,"line1",sLine1);
						   Prefs.Write(context,"line2",sLine2);
						   Prefs.Write(context,"line3",sLine3);
						   Prefs.Write(context,"line4",sLine4);
						   Prefs.Write(context,"heading",sHeading);
						   Prefs.Write(context,"clientfilter",sClientFilter);
						   Prefs.Write(context,"entitlementstartdate",sEntitlementStartDate);
						   Prefs.Write(context,"taxlabel",sTaxLabel);
						   Prefs.Write(context,"taxrate",sTaxRate);
						   Prefs.Write(context,"cost", sCost);
						   Prefs.Write(context,"clientlabel", sClientLabel);
						   Prefs.Write(context,"projectlabel", sProjectLabel);
						   Prefs.Write(context,"commlabel", sCommLabel);
						   Prefs.Write(context,"tasklabel", sTaskLabel);
						   Prefs.Write(context,"spare1label", sSpare1Label);
						   Prefs.Write(context,"showspare1", sShowSpare1);
						   Prefs.Write(context,"paidbreak", sPaidBreak);
						   Prefs.Write(context,"paidbreakoption", sPaidBreakOption);
						   Prefs.Write(context,"disclaimer", sDisclaimer);
						   Prefs.Write(context,"defaultreport", sDefaultReport);
						   Prefs.Write(context,"autocalcbrktime", sAUTOCALCBREAK);
						   Prefs.Write(context,"perdiemlabel", sPDLABEL);
						   Prefs.Write(context,"expenselabel", sEXPLABEL);
						   boolean blHideSig=false;
						   // Only the value 1 hides the signature section; any other number,
						   // including 2, shows it.
						   if(iHIDESIG==1)
						   {
							   blHideSig=true;
						   }
						   Prefs.WriteBoolean(context,"hidesignaturesection", blHideSig);
						   Prefs.Write(context,"companydisplayname", sCODISPNAME);
                            Log.d(TAG,"JSON PerDiemLabel  = ~"+sPDLABEL+"~");
                            Log.d(TAG,"blHideSig  = ~"+blHideSig+"~HideSignature="+iHIDESIG+"~");
					}
				}
				catch (JSONException e1) 
				{ 
				    // stop parsing on malformed data
				    Log.e(TAG, "Company data could not be parsed", e1);
				    // Preferences written before the failure are kept, and the task then reports
				    // false.
				    parseOk = false;
				}

		
	}
}
