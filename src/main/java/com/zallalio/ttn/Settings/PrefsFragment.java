/*
 * Hosts the app's preference screen and offers static helpers over the default SharedPreferences.
 * onCreate puts a MyPreferenceFragment, inflated from R.xml.preferences, into the content view. A
 * change listener, registered between onResume and onPause, copies each changed string value into
 * the summary of the matching preference in that fragment. Pressing back runs saveSettings, which
 * reads each listed preference's text from the fragment and writes it back through Write under the
 * same key, then the activity finishes. Read, Write, ReadBoolean and WriteBoolean are static and
 * need only a Context, so other code can call them without this activity.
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
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.zallalio.ttn.R;

public class PrefsFragment extends PreferenceActivity
{
	/**
	 * Preference widgets looked up by key in loadSettings; each one holds the preference for the
	 * same key as its str value below.
	 */
	EditTextPreference txtName,txtLine1,txtLine2,txtLine3,txtHeading,txtYourPhone;
	EditTextPreference txtSubHeading,txtNameTitle,txtSigTitle,txtDisclaimer,txtSymbol,txtManagerNameTitle,txtManagerSigTitle,txtLabourTitle;
	CheckBoxPreference chkShowAmount;
	ListPreference lstUnits;
	
	/**
	 * Working copies of the stored values, filled from the fragment's widgets in saveSettings or
	 * from SharedPreferences in loadSettings.
	 */
	String strYourName,strYourPhone,strLine1,strLine2,strLine3,strHeading,strManagerNameTitle,strManagerSigTitle;
	String strSubHeading,strNameTitle,strSigTitle,strDisclaimer,strUnits,strSymbol,strLabourTitle;
	
	
	SharedPreferences sharedPref;
	private Preference pref;
	/**
	 * Set in onCreate; the listener and saveSettings both find preferences through it, so onCreate
	 * must have run first.
	 */
	private MyPreferenceFragment mPrefsFragment;
	
	
	private String summaryStr;
    String prefixStr;

    /**
     * Runs only while registered, between onResume and onPause, and is called after the new value
     * has been stored.
     */
    SharedPreferences.OnSharedPreferenceChangeListener  myPrefListner = new SharedPreferences.OnSharedPreferenceChangeListener()
    {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
        {
			Log.d("TEST","Prefs onSharedPreferenceChanged:"+key);

    		// Changes to paidfilter are ignored and chkShowAmount is only logged, so neither of
    		// them gets a summary update.
    		if(!key.equals("paidfilter"))
    		{
				if(key.equals("chkShowAmount"))
				{
					Log.d("TEST","show amount changed");


				}
				else
				{
					// Show the new value as the preference's summary
					pref = mPrefsFragment.findPreference(key);
					summaryStr = (String) pref.getSummary();
					// Reads the value just stored as a string; a key with no value yields an empty
					// summary.
					prefixStr  = prefs.getString(key, "");

					pref.setSummary( prefixStr);

				}
    		}
        }//end of onSharedPreferenceChanged 
    };


	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

   	    mPrefsFragment = new MyPreferenceFragment();
   	    // Replacing android.R.id.content makes the fragment's preference list the whole screen.
   	    getFragmentManager().beginTransaction().replace(android.R.id.content, mPrefsFragment).commit();

	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Paired with the unregister in onPause, so summary updates happen only while this
		// activity is in the foreground.
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(myPrefListner);
    }

    @Override
	protected void onPause()
	{
		super.onPause();
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(myPrefListner);
	}

    public static class MyPreferenceFragment extends PreferenceFragment
	{
		@Override
		public void onCreate(final Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences);
		}
	}

	/**
	 * Returns an empty string when the key has never been written.
	 */
	public static String Read(Context c, String key) 
	{
	  return PreferenceManager.getDefaultSharedPreferences(c).getString(key, "");
	}
	/**
	 * commit writes synchronously, but its boolean result is ignored, and exceptions are logged
	 * rather than rethrown, so callers cannot tell whether the write succeeded.
	 */
	public static void Write(Context c, String key, String value) 
	{
	  try
	  {
		    SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(c).edit();
		    e.putString(key, value);
		    e.commit();
	  }
	  catch (RuntimeException ex)
	  {
		  Log.d("TEST","ERR:"+ex.getMessage().toString() );
	  }
	  catch (Exception ex)
	  {
		  Log.d("TEST","ERR:"+ex.getMessage().toString() );
	  }
	}

	/**
	 * Returns dflt when the key is absent.
	 */
	public static boolean ReadBoolean(Context c, String key, boolean dflt)
	{
		return PreferenceManager.getDefaultSharedPreferences(c).getBoolean(key, dflt);
	}

	/**
	 * Unlike Write, this does not catch exceptions, so they reach the caller.
	 */
	public static void WriteBoolean(Context c, String key, boolean value)
	{
		SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(c).edit();
		e.putBoolean(key, value);
		e.commit();
	}



	/**
	 * Called from onBackPressed. Each widget value is read from the fragment and then written
	 * through Write under the same key it was read from. units takes the ListPreference's selected
	 * value rather than text.
	 */
	private void saveSettings()
	{
		Log.d("TEST","Saving settings");
		
		strYourName = ((EditTextPreference) mPrefsFragment.findPreference("yourname")).getText();
		strYourPhone = ((EditTextPreference) mPrefsFragment.findPreference("yourphone")).getText();
		strLine1 = ((EditTextPreference) mPrefsFragment.findPreference("line1")).getText();
		strLine2 = ((EditTextPreference) mPrefsFragment.findPreference("line2")).getText();
		strLine3 = ((EditTextPreference) mPrefsFragment.findPreference("line3")).getText();
		strHeading = ((EditTextPreference) mPrefsFragment.findPreference("heading")).getText();
		strSubHeading = ((EditTextPreference) mPrefsFragment.findPreference("subheading")).getText();
		strNameTitle = ((EditTextPreference) mPrefsFragment.findPreference("nametitle")).getText();
		strSigTitle = ((EditTextPreference) mPrefsFragment.findPreference("sigtitle")).getText();
		strDisclaimer = ((EditTextPreference) mPrefsFragment.findPreference("disclaimer")).getText();
		strSymbol = ((EditTextPreference) mPrefsFragment.findPreference("symbol")).getText();
		strUnits = ((ListPreference) mPrefsFragment.findPreference("units")).getValue();

		strManagerNameTitle = ((EditTextPreference) mPrefsFragment.findPreference("managernametitle")).getText();
		strManagerSigTitle = ((EditTextPreference) mPrefsFragment.findPreference("managersigtitle")).getText();
		strLabourTitle  = ((EditTextPreference) mPrefsFragment.findPreference("labourtitle")).getText();

		
		Write(this, "yourname", strYourName);
		Write(this, "yourphone", strYourPhone);
		Write(this, "line1", strLine1);
		Write(this, "line2", strLine2);
		Write(this, "line3", strLine3);
		Write(this, "heading", strHeading);
		Write(this, "subheading", strSubHeading);
		Write(this, "nametitle", strNameTitle);
		Write(this, "sigtitle", strSigTitle);
		Write(this, "disclaimer", strDisclaimer);
		Write(this, "units", strUnits);
		Write(this, "symbol", strSymbol);
		Write(this, "managernametitle", strManagerNameTitle);
		Write(this, "managersigtitle", strManagerSigTitle);
		Write(this, "labourtitle", strLabourTitle);

	
	}
	 /**
	  * The reverse of saveSettings: reads every stored string, then sets each one on its widget as
	  * both text and summary, so the screen shows the saved value.
	  */
	 private void loadSettings()
	 {
		strYourName = Read(this,"yourname");
		strYourPhone = Read(this,"yourphone");
		strLine1 = Read(this,"line1");
		strLine2 = Read(this,"line2");
		strLine3 = Read(this,"line3");
		strHeading = Read(this,"heading");
		strSubHeading = Read(this,"subheading");
		strNameTitle = Read(this,"nametitle");
		strSigTitle = Read(this,"sigtitle");
		strDisclaimer = Read(this,"disclaimer");
		strUnits = Read(this,"units");

		strSymbol = Read(this,"symbol");

		strManagerNameTitle = Read(this,"managernametitle");
		strManagerSigTitle = Read(this,"managersigtitle");

		strLabourTitle = Read(this,"labourtitle");


	 	txtName = (EditTextPreference) findPreference("yourname");
	 	txtYourPhone= (EditTextPreference) findPreference("yourphone");
	    txtLine1 = (EditTextPreference) findPreference("line1");
	    txtLine2 = (EditTextPreference) findPreference("line2");
	    txtLine3 = (EditTextPreference) findPreference("line3");
	    txtHeading = (EditTextPreference) findPreference("heading");
	    txtSubHeading= (EditTextPreference) findPreference("subheading");
	    txtNameTitle = (EditTextPreference) findPreference("nametitle");
	    txtSigTitle = (EditTextPreference) findPreference("sigtitle");
	    txtDisclaimer= (EditTextPreference) findPreference("disclaimer");
	    txtSymbol= (EditTextPreference) findPreference("symbol");


	    txtManagerNameTitle= (EditTextPreference) findPreference("managernametitle");
	    txtManagerSigTitle= (EditTextPreference) findPreference("managersigtitle");
	    txtLabourTitle= (EditTextPreference) findPreference("labourtitle");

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
	 	txtHeading.setText(strHeading);
	 	txtHeading.setSummary(strHeading);
	 	txtSubHeading.setText(strSubHeading);
	 	txtSubHeading.setSummary(strSubHeading);
	 	txtNameTitle.setText(strNameTitle);
	 	txtNameTitle.setSummary(strNameTitle);
	 	txtSigTitle.setText( strSigTitle);
	 	txtSigTitle.setSummary( strSigTitle);
	 	txtDisclaimer.setText(strDisclaimer);
	 	txtDisclaimer.setSummary(strDisclaimer);
	 	txtSymbol.setText(strSymbol);
	 	txtSymbol.setSummary(strSymbol);

	 	txtManagerNameTitle.setText(strManagerNameTitle);
		txtManagerNameTitle.setSummary(strManagerNameTitle);
		txtManagerSigTitle.setText(strManagerSigTitle);
	 	txtManagerSigTitle.setSummary(strManagerSigTitle);

	 	txtLabourTitle .setText(strLabourTitle);
		txtLabourTitle .setSummary(strLabourTitle);



	 	lstUnits = (ListPreference) findPreference("units");
	 	// The stored value Mi selects index 1, the second list entry; any other value, including
	 	// an unset key, selects index 0.
	 	if(strUnits.equals("Mi"))
	 		lstUnits.setValueIndex(1);
	 	else
	 		lstUnits.setValueIndex(0);
	 	


	 }
	 
	 /**
	  * Saves before finishing. If saving throws a RuntimeException, it is logged, finish is
	  * skipped and the screen stays open. super.onBackPressed is not called, so finish is the only
	  * thing that closes the activity.
	  */
	 @Override
	 public void onBackPressed()
	 {
			try
			{
				saveSettings();
				Toast.makeText(this, "Settings Saved",Toast.LENGTH_LONG).show();
				finish();

			} catch (RuntimeException e)
			{
				Log.d("TEST","ERROR on back:"+e.getMessage().toString() );
			}

	  }
	 
	
}
