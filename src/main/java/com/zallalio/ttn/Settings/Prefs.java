/*
 * Shows the app's stored settings (sender details, address lines, report headings and labels, PDF
 * password and scale, units, language, new-line option) as preference rows, and writes them back
 * when the screen stops. onCreate applies the saved language, inflates the preference layout and
 * calls loadSettings, which reads each key and puts it into its row's text and summary. While the
 * screen is visible, myPrefListner updates a row's summary, or the cached language or page size,
 * as values change. onStop calls saveSettings, which reads every row, normalises the PDF password,
 * scale, page size and language, and writes all keys through the static Read/Write helpers on the
 * default shared preferences.
 */
package com.zallalio.ttn.Settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zallalio.ttn.R;
import com.zallalio.ttn.UtilityFunctions;

public class Prefs extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Row handles, filled by loadSettings with findPreference on the layout's keys.
	 */
	EditTextPreference txtName;
	EditTextPreference  txtYourPhone, txtCompanyName,txtLine1,txtLine2,txtLine3,txtLine4,txtHeading, txtSubHeading,txtNameTitle,txtSigTitle,txtDisclaimer,txtSymbol;
	EditTextPreference txtExpenseLabel,txtClientLabel,txtProjectLabel;
	EditTextPreference txtManagerNameTitle,txtManagerSigTitle,txtLabourTitle,txtRefLabel,txtRefValue;
	EditTextPreference txtPDFPassword,txtPDFScale;
	EditTextPreference txtMeasurement,txtUnits;
	SharedPreferences sharedPref;
	/**
	 * Working copies of each setting: loadSettings fills them from storage, saveSettings refills
	 * most of them from the rows before writing; strLanguage is the one saveSettings does not
	 * refill, so it carries the loaded or listener-updated value into the save.
	 */
	String strPDFScale,strCompanyName,strYourName,strPDFPassword,strYourPhone,strLine1,strLine2,strLine3,strLine4,strHeading;
	String strSubHeading,strNameTitle,strSigTitle,strDisclaimer,strSymbol;
	String strManagerNameTitle,strManagerSigTitle,strLabourTitle,strExpenseLabel,strClientLabel,strProjectLabel;
	String strPagesize,strLanguage,strRefLabel,strRefValue,strMeasurement,strUnits,strNewLineTask;
	
	 private Preference pref;
	 private String summaryStr;
	 String prefixStr;
	 /**
	  * Looked up in loadSettings so their selected entry can be set from the stored codes.
	  */
	 ListPreference lstLanguage,lstPagesize,lstNewLineTask;
	 CheckBoxPreference chkShowAmount;
	 @Override 
	 public void onCreate(Bundle instance){                    
		 super.onCreate(instance);
		 // An empty stored language means the device language, so setLang is applied only when a
		 // code was saved; it runs before the layout is inflated so the rows pick up that locale.
		 if (Read(Prefs.this,"language").length()>0)
		 		UtilityFunctions.setLang(Prefs.this);
		 addPreferencesFromResource(R.layout.prefs);
		 // Must come after addPreferencesFromResource, because the screen and its rows exist only
		 // once the layout is inflated.
		 sharedPref=this.getPreferenceScreen().getSharedPreferences();
		 	// loadSettings calls setText on the rows here, before onResume registers the listener,
		 	// so these initial writes do not reach myPrefListner.
		 	loadSettings();
	 }
	 
	 @Override
	 protected void onResume() { 
		 super.onResume();
		 // Set up a listener whenever a key changes
		 this.getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(myPrefListner); 
	 }


	 @Override
	 protected void onPause() { 
	    super.onPause();    
	    // Unregister the listener whenever a key changes            
	    getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(myPrefListner);    
	 }

	 /**
	  * Registered in onResume and removed in onPause, so it reacts only to changes made while the
	  * screen is visible.
	  */
	 SharedPreferences.OnSharedPreferenceChangeListener myPrefListner=new SharedPreferences.OnSharedPreferenceChangeListener() {  
	       
		 public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {  
			 Log.d("TEST","Prefs onSharedPreferenceChanged:"+key);
			 // Changes to the "paidfilter" key are ignored altogether.
			 if (!key.equals("paidfilter")) {
					
					// The language and page size values are only cached here; saveSettings later
					// turns the cached language into a stored code.
					if (key.equals("language")) {
						strLanguage=sharedPreferences.getString(key, ""); 
					}
					else {
						if (key.equals("pagesize")) {
							strPagesize=sharedPreferences.getString(key, ""); 
						}
						else {
							if (key.equals("chkShowAmount")) {
								Log.d("TEST","show amount changed");
							}
							else
							{
								  // Show the new value as the preference's summary
								  pref = findPreference(key);                   
								  summaryStr = (String) pref.getSummary();
								  prefixStr=sharedPreferences.getString(key, "");  
								  pref.setSummary(prefixStr);
								  
							}
							
							  
						}
					}
			 }
		}  
	 };
	 
	 /**
	  * Returns "" when the key has never been stored, so callers can test length() or equals("")
	  * without a null check.
	  */
	 public static String Read(Context myContext, String Field)
		{
			return PreferenceManager.getDefaultSharedPreferences(myContext).getString(Field, "");
		}

		/**
		 * Stores one string with commit(), which writes synchronously; any exception is logged and
		 * swallowed, so a failed write leaves the old value in place.
		 */
		public static void Write(Context myContext, String Field, String Value) {
			try {
				SharedPreferences.Editor myEditor = PreferenceManager
						.getDefaultSharedPreferences(myContext).edit();
				myEditor.putString(Field, Value);
				myEditor.commit();
			} catch (RuntimeException e) {
				Log.d("TEST", "ERR:" + e.getMessage().toString());
			} catch (Exception e) {
				Log.d("TEST", "ERR:" + e.getMessage().toString());
			}
		}
		/**
		 * The caller supplies the default, which is returned when the key is absent.
		 */
		public static boolean ReadBoolean(Context myContext, String Field,boolean Value)
		{
			return PreferenceManager.getDefaultSharedPreferences(myContext).getBoolean(Field, Value);
		}

		public static void WriteBoolean(Context myContext, String Field, boolean Value)
		{
			SharedPreferences.Editor myEditor = PreferenceManager.getDefaultSharedPreferences(myContext).edit();
			myEditor.putBoolean(Field, Value);
			myEditor.commit();
		}

		
		/**
		 * Reads the current text of every row, normalises a few values and writes them all back.
		 * Called from onStop; if a step throws, onStop logs it and the writes after that step do
		 * not happen.
		 */
		private void saveSettings(){
			Log.d("TEST","Saving settings");
			 strCompanyName=((EditTextPreference) findPreference("companydisplayname")).getText();
			 strYourName=((EditTextPreference) findPreference("yourname")).getText();
			 strYourPhone=((EditTextPreference) findPreference("yourphone")).getText();
			 strLine1=((EditTextPreference) findPreference("line1")).getText();
			 strLine2=((EditTextPreference) findPreference("line2")).getText();
			 strLine3=((EditTextPreference) findPreference("line3")).getText();
			 strLine4=((EditTextPreference) findPreference("line4")).getText();
			 
			 strHeading=((EditTextPreference) findPreference("heading")).getText();
			 strSubHeading=((EditTextPreference) findPreference("subheading")).getText();
			 strNameTitle=((EditTextPreference) findPreference("nametitle")).getText();
			 strSigTitle=((EditTextPreference) findPreference("sigtitle")).getText();
			 strDisclaimer=((EditTextPreference) findPreference("disclaimer")).getText();
			 strSymbol=((EditTextPreference) findPreference("symbol")).getText();
			 strManagerNameTitle=((EditTextPreference) findPreference("managernametitle")).getText();
			 strManagerSigTitle=((EditTextPreference) findPreference("managersigtitle")).getText();
			 strLabourTitle=((EditTextPreference) findPreference("labourtitle")).getText();
			 strExpenseLabel=((EditTextPreference) findPreference("expenselabel")).getText();
			 strClientLabel=((EditTextPreference) findPreference("clientlabel")).getText();
			 strProjectLabel=((EditTextPreference) findPreference("projectlabel")).getText();
			 strPDFPassword=((EditTextPreference) findPreference("pdfpassword")).getText();
			strRefLabel=((EditTextPreference) findPreference("reflabel")).getText();
			strRefValue=((EditTextPreference) findPreference("refvalue")).getText();
			strMeasurement=((EditTextPreference) findPreference("measurementlabel")).getText();
			strUnits=((EditTextPreference) findPreference("units")).getText();
			// Passwords of four characters or fewer are discarded: "abcd" is saved as "", "abcde"
			// is kept.
			if (strPDFPassword.length()<=4)
				strPDFPassword="";
			strPDFScale=((EditTextPreference) findPreference("pdf_scale")).getText();
			// Empty scale falls back to "100" before parsing.
			if (strPDFScale.length()==0)
				strPDFScale="100";
			// Clamp the PDF scale to 100..300
			int nScale;
			// Non-numeric text such as "abc" is replaced by "100"; a number below 100 becomes
			// "100" and above 300 becomes "300", so "50" is saved as "100", "450" as "300" and
			// "150" unchanged.
			try {
				nScale=Integer.valueOf(strPDFScale);
			} catch (NumberFormatException e) {
				nScale=100;
				strPDFScale="100";
			}
			if (nScale <100)
				strPDFScale="100";
			if (nScale >300)
				strPDFScale="300";
			Log.d("PDF","scale="+strPDFScale);
			Write(this, "companydisplayname", strCompanyName);
			Write(this, "yourname", strYourName);
			Write(this, "yourphone", strYourPhone);
			Write(this, "line1", strLine1);
			Write(this, "line2", strLine2);
			Write(this, "line3", strLine3);
			Write(this, "line4", strLine4);
			Write(this, "heading", strHeading);
			Write(this, "subheading", strSubHeading);
			Write(this, "nametitle", strNameTitle);
			Write(this, "sigtitle", strSigTitle);
			Write(this, "disclaimer", strDisclaimer);
			Write(this, "units", strUnits);
			Log.d("PREFS","Save strUnits "+strUnits);
			strNewLineTask=((ListPreference) findPreference("newlinetask")).getValue();
			Write(this, "newlinetask", strNewLineTask);
			Log.d("TEST","Save newlinetask "+strNewLineTask);
			Write(this, "symbol", strSymbol);
			Write(this, "managernametitle", strManagerNameTitle);
			Write(this, "managersigtitle", strManagerSigTitle);
			Write(this, "labourtitle", strLabourTitle);
			Write(this, "expenselabel", strExpenseLabel);
			Write(this, "clientlabel", strClientLabel);
			Write(this, "projectlabel", strProjectLabel);
			Write(this, "measurementlabel", strMeasurement);
			Write(this, "pdfpassword", strPDFPassword);
			Write(this, "pdf_scale", strPDFScale);
			// Page size is always written as "A4", whatever was chosen or cached.
			strPagesize="A4";
			Write(this, "pagesize",strPagesize);
			// Map the chosen language name or code to the stored language code
			String strNewLang="";
			if (strLanguage.equals("Device")) {
				strNewLang="";
			} else {
			if (strLanguage.equals( "English") || strLanguage.equals( "en"))
				strNewLang="en";
			}
			if (strLanguage.equals( "Français") || strLanguage.equals("fr"))
				strNewLang="fr";
			if (strLanguage.equals("中文") || strLanguage.equals("cn"))
				strNewLang="cn";
			if (strLanguage.equals("हिंदी") || strLanguage.equals("hi"))
				strNewLang="hi";
			Log.d("TEST","save lang = "+strNewLang);
			Write(this, "language",strNewLang);
			Write(this, "reflabel", strRefLabel);
			Write(this, "refvalue", strRefValue);
			
		}
		
		private void loadSettings(){
			// Defaults to false, so a missing "adminuser" key is treated as non-admin and locks
			// the fields below.
			boolean IsAdmin=ReadBoolean(this,"adminuser", false);
		 // Older "companyname" value, used only when "companydisplayname" is empty.
		 String strTemp=Read(this, "companyname");  
			strCompanyName=Read(this, "companydisplayname");
			if (strCompanyName==null || strCompanyName.equals(""))
				strCompanyName=strTemp;
			 strYourName=Read(this, "yourname");
			 strYourPhone=Read(this, "yourphone");
			 strLine1=Read(this, "line1");
			 strLine2=Read(this, "line2");
			 strLine3=Read(this, "line3");
			 strLine4=Read(this, "line4");
			 strHeading=Read(this, "heading");
			 strSubHeading=Read(this, "subheading");
			 strNameTitle=Read(this, "nametitle");
			 strSigTitle=Read(this, "sigtitle");
			 strDisclaimer=Read(this, "disclaimer");
			 strUnits=Read(this, "units");
			 strNewLineTask=Read(this, "newlinetask");
			 strSymbol=Read(this, "symbol");
			 strManagerNameTitle=Read(this, "managernametitle");
			 strManagerSigTitle=Read(this, "managersigtitle");
			 strLabourTitle=Read(this, "labourtitle");
			 strLanguage=Read(this, "language");
			 strExpenseLabel=Read(this, "expenselabel");
			strClientLabel=Read(this, "clientlabel");
			strProjectLabel=Read(this, "projectlabel");
			strPDFPassword=Read(this, "pdfpassword");
			strMeasurement=Read(this, "measurementlabel");
			strPagesize=Read(this, "pagesize");
			strPDFScale=Read(this, "pdf_scale");
			Log.d("TEST","load lang = "+strLanguage);
			Log.d("TEST","load units = "+strUnits);
			Log.d("TEST","load newline = "+strNewLineTask);
			strRefLabel=Read(this, "reflabel");
			strRefValue=Read(this, "refvalue");

			 // Rows are fetched by the same keys used for storage; a key missing from the layout
			 // gives null and the setText calls below would fail.
			 txtName=(EditTextPreference) findPreference("yourname");
			 txtSubHeading=(EditTextPreference) findPreference("subheading");
			 txtNameTitle=(EditTextPreference) findPreference("nametitle");
			 txtSigTitle=(EditTextPreference) findPreference("sigtitle");
			 txtDisclaimer=(EditTextPreference) findPreference("disclaimer");
			 txtSymbol=(EditTextPreference) findPreference("symbol");
			txtManagerNameTitle=(EditTextPreference) findPreference("managernametitle");
			txtManagerSigTitle=(EditTextPreference) findPreference("managersigtitle");
			txtLabourTitle=(EditTextPreference) findPreference("labourtitle");
			 txtPDFPassword=(EditTextPreference) findPreference("pdfpassword");
			txtPDFScale=(EditTextPreference) findPreference("pdf_scale");
			 
			 txtCompanyName=(EditTextPreference) findPreference("companydisplayname");
			 txtYourPhone=(EditTextPreference) findPreference("yourphone");
			 txtLine1=(EditTextPreference) findPreference("line1");
			 txtLine2=(EditTextPreference) findPreference("line2");
			 txtLine3=(EditTextPreference) findPreference("line3");
			 txtLine4=(EditTextPreference) findPreference("line4");
			 txtHeading=(EditTextPreference) findPreference("heading");
			 txtExpenseLabel=(EditTextPreference) findPreference("expenselabel");
			txtClientLabel=(EditTextPreference) findPreference("clientlabel");
			txtProjectLabel=(EditTextPreference) findPreference("projectlabel");
			 txtMeasurement=(EditTextPreference) findPreference("measurementlabel");
			 txtUnits=(EditTextPreference) findPreference("units");
		
			 // Each row gets both its text (what the edit dialog shows) and its summary (what the
			 // list shows).
			 txtCompanyName.setText(strCompanyName);
			 txtCompanyName.setSummary(strCompanyName);
			 txtName.setText(strYourName);
			 txtName.setSummary(strYourName);
			 txtYourPhone.setText(strYourPhone);
			 txtYourPhone.setSummary(strYourPhone);
			 txtLine1.setText(strLine1);
			 txtLine1.setSummary(strLine1);
			 txtLine2.setText(strLine2);
			 txtLine2.setSummary(strLine2);
			 txtLine3.setText(strLine3);
			 txtLine3.setSummary(strLine3);
			 txtLine4.setText(strLine4);
			 txtLine4.setSummary(strLine4);
			 txtHeading.setText(strHeading);
			 txtHeading.setSummary(strHeading);
			 txtSubHeading.setText(strSubHeading);
			 txtSubHeading.setSummary(strSubHeading);
			 txtNameTitle.setText(strNameTitle);
			 txtNameTitle.setSummary(strNameTitle);
			 txtSigTitle.setText(strSigTitle);
			 txtSigTitle.setSummary(strSigTitle);
			 txtDisclaimer.setText(strDisclaimer);
			 txtDisclaimer.setSummary(strDisclaimer);
			 txtSymbol.setText(strSymbol);
			 txtSymbol.setSummary(strSymbol);
			 txtManagerNameTitle.setText(strManagerNameTitle);
			 txtManagerNameTitle.setSummary(strManagerNameTitle);
			 txtManagerSigTitle.setText(strManagerSigTitle);
			 txtManagerSigTitle.setSummary(strManagerSigTitle);
			 txtLabourTitle.setText(strLabourTitle);
			 txtLabourTitle.setSummary(strLabourTitle);
			 txtExpenseLabel.setText(strExpenseLabel);
			 txtExpenseLabel.setSummary(strExpenseLabel);
			txtClientLabel.setText(strClientLabel);
			txtClientLabel.setSummary(strClientLabel);
			txtProjectLabel.setText(strProjectLabel);
			txtProjectLabel.setSummary(strProjectLabel);
			
			 txtMeasurement.setText(strMeasurement);
			 txtMeasurement.setSummary(strMeasurement);
			 txtUnits.setText(strUnits);
			 txtUnits.setSummary(strUnits);
			
			txtPDFPassword.setText(strPDFPassword);
			txtPDFPassword.setSummary(strPDFPassword);
			txtPDFScale.setText(strPDFScale);
			txtPDFScale.setSummary(strPDFScale);
			
			// The index positions must match the order of entries in the language list resource:
			// "" is 0, "en" 1, "fr" 2, "cn" 3, "hi" 4, and any other code falls back to 0.
			lstLanguage=(ListPreference) findPreference("language");
			if (strLanguage.equals(""))
				lstLanguage.setValueIndex(0);
			else if (strLanguage.equals("en"))
				lstLanguage.setValueIndex(1);
			else if (strLanguage.equals("fr"))
				lstLanguage.setValueIndex(2);
			else if (strLanguage.equals("cn"))
				lstLanguage.setValueIndex(3);
			else if (strLanguage.equals("hi"))
				lstLanguage.setValueIndex(4);
			else
				lstLanguage.setValueIndex(0);
			

			lstNewLineTask=(ListPreference) findPreference("newlinetask");
			// Only "yes" or "Yes" select entry 0; anything else, including an empty value, selects
			// entry 1.
			if (strNewLineTask.equals("yes") || strNewLineTask.equals("Yes"))
				lstNewLineTask.setValueIndex(0);
			else
				lstNewLineTask.setValueIndex(1);
			
			txtRefLabel=(EditTextPreference) findPreference("reflabel");
			txtRefValue=(EditTextPreference) findPreference("refvalue");
			
				
			if (!IsAdmin)
			{
				txtHeading.setEnabled(false);
				txtClientLabel.setEnabled(false);
				txtProjectLabel.setEnabled(false);
				
			} else {
				txtHeading.setEnabled(true);
				txtClientLabel.setEnabled(true);
				txtProjectLabel.setEnabled(true);
				txtLine1.setEnabled(true);
				txtLine2.setEnabled(true);
				txtLine3.setEnabled(true);
				txtLine4.setEnabled(true);
			}
				
				
		}
		
		/**
		 * Finishing here leads to onStop, where the settings are saved.
		 */
		@Override
		public void onBackPressed() {	
			finish();
	}
		
		@Override
		public void onStop() {
			Log.d("TEST","onStop");

			try
			{

				// Saving on stop means any way of leaving the screen (back, home or another
				// activity) writes the current row values.
				saveSettings();
				finish();
		}
	catch (RuntimeException e) {
				Log.d("TEST", "ERROR on back:" + e.getMessage().toString());
			}
			super.onStop();

		}
		/**
		 * Only records the new-line value in prefixStr; runs only if this activity itself is
		 * registered as a listener, whereas onResume registers myPrefListner.
		 */
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
				String key) {
			if (key.equals("newlinetask")) {
				prefixStr=sharedPreferences.getString(key, ""); 
				Log.d("TEST","prefixstr="+prefixStr);
			}
		}
}
