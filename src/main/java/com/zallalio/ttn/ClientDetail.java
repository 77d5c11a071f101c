/*
 * Shows one client row, chosen by the client_Id Intent extra, in an editing screen and sends the
 * edited fields to the server through ClientUpload. The newclient extra marks a row the list
 * screen has just inserted. For such a row, saving uploads with action insert, and leaving by the
 * back key or the home arrow asks whether to delete the row. Only admin users can edit, get
 * checked by Validate and upload. The default checkbox writes defaultClient to tblClient on each
 * toggle, apart from saving, and a successful upload reports back through postClientUploadResult,
 * which closes the screen.
 */
package com.zallalio.ttn;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputLayout;
import com.zallalio.ttn.Network.ClientUpload;
import com.zallalio.ttn.Settings.Prefs;

/**
 * Implements ClientUpload.ClientUploadResponse so the upload task started in saveClient can report
 * its outcome to this activity.
 */
public class ClientDetail extends Activity implements ClientUpload.ClientUploadResponse {

	EditText editTextClient;
	EditText editTextPhone;
	EditText editTextManager;
	EditText editTextEmail;
	EditText editTextLine1;
	EditText editTextLine2;
	EditText editTextLine3;
	EditText editTextLine4;	
	CheckBox chkActive;
	CheckBox chkDefault;

	UtilityFunctions util;
    TextView txtProjectHeader;

	private Context mContext;
	/**
	 * Zero means there is no row, so onCreate skips loadClient and the fields stay empty.
	 */
	private int m_ClientID=0;	
	/**
	 * Set to 1 when opened with newclient true, else 0. It picks insert or update for the upload
	 * and decides whether leaving offers to delete the row.
	 */
	private int m_isNewRecord;
	TextInputLayout hourlyratelayout;
	TextInputLayout customratelayout;
	/**
	 * Read once from the adminuser preference. False disables the text fields, lets Validate pass
	 * without checks and skips the upload in saveClient.
	 */
	boolean m_adminuser=false;
	private boolean m_boolNewClient=false;
	String TAG="CLIENT";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext=this;		

		util=new UtilityFunctions(mContext);
        String strLanguage = Prefs.Read(this, "language");
        m_adminuser=Prefs.ReadBoolean(this, "adminuser", false);
        if (strLanguage.length()>0)
            UtilityFunctions.setLang(this);

		setContentView(R.layout.activity_client_detail);

        txtProjectHeader = (TextView) findViewById(R.id.projectheader);
		editTextClient = (EditText) findViewById(R.id.editTextClient);
		editTextPhone= (EditText) findViewById(R.id.editTextPhone);
		editTextManager= (EditText) findViewById(R.id.editTextManager);
		editTextEmail= (EditText) findViewById(R.id.editTextEmail);
		editTextLine1= (EditText) findViewById(R.id.editTextLine1);
		editTextLine2= (EditText) findViewById(R.id.editTextLine2);
		editTextLine3= (EditText) findViewById(R.id.editTextLine3);
		editTextLine4= (EditText) findViewById(R.id.editTextLine4);		
		chkActive= (CheckBox) findViewById(R.id.chkActive);
		chkDefault=(CheckBox) findViewById(R.id.chkDefault);
		editTextClient.setBackgroundResource(R.drawable.edittext_focus_square);
		editTextPhone.setBackgroundResource(R.drawable.edittext_focus_square);
		editTextManager.setBackgroundResource(R.drawable.edittext_focus_square);
		editTextEmail.setBackgroundResource(R.drawable.edittext_focus_square);
		editTextLine1.setBackgroundResource(R.drawable.edittext_focus_square);
		editTextLine2.setBackgroundResource(R.drawable.edittext_focus_square);
		editTextLine3.setBackgroundResource(R.drawable.edittext_focus_square);
		editTextLine4.setBackgroundResource(R.drawable.edittext_focus_square);

		m_ClientID=0;
		Intent intent = getIntent();	
		m_ClientID = intent.getIntExtra("client_Id",0); // return value if empty is ZERO
		m_boolNewClient=intent.getBooleanExtra("newclient", false);
		if (m_boolNewClient)
			m_isNewRecord=1;
		else
			m_isNewRecord=0;
		
		// chkDefault is in neither branch, so non-admins can still toggle the default unless
		// loadClient disabled it for an inactive client.
		if (m_adminuser==false)	//NON-ADMIN CANNOT EDIT
		{
			editTextClient.setEnabled(false);
			editTextManager.setEnabled(false);
			editTextEmail.setEnabled(false);
			editTextPhone.setEnabled(false);
			editTextLine1.setEnabled(false);
			editTextLine2.setEnabled(false);
			editTextLine3.setEnabled(false);
			editTextLine4.setEnabled(false);
			chkActive.setEnabled(false);
		}
		else
		{
			editTextClient.setEnabled(true);
			editTextManager.setEnabled(true);
			editTextEmail.setEnabled(true);
			editTextPhone.setEnabled(true);
			editTextLine1.setEnabled(true);
			editTextLine2.setEnabled(true);
			editTextLine3.setEnabled(true);
			editTextLine4.setEnabled(true);
			chkActive.setEnabled(true);
		}
		// Listeners are attached after loadClient, so its setChecked on a default client
		// does not fire the listener.
		addActionBar();
		
		if (m_ClientID!=0)
		{
			loadClient();
		}
		addListeners();

		// Keeps the keyboard hidden when the screen opens, even though it starts on text fields.
		getWindow().setSoftInputMode(
				   WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);					
	}

	private void addListeners()
	{
		// Checking clears defaultClient on every row before setting this one, so at most one row
		// holds 1; for a new record that waits until the save starts its upload. Unchecking clears
		// only this row and can leave no default at all.
		chkDefault.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
        		String sql="";        		
        		// Each toggle opens a StudentRepo and writes at once. Nothing here waits for the
        		// save button.
        		StudentRepo sr = new StudentRepo(mContext);
                if (isChecked){                	
                	if (m_isNewRecord==0)
                		sr.exec_sql("UPDATE tblClient SET defaultClient=0");
                	// The id is joined into the SQL text, so with m_ClientID 7 this runs UPDATE
                	// tblClient SET defaultClient=1 WHERE ClientID = 7.
                	sql ="UPDATE tblClient SET defaultClient=1 WHERE ClientID = " + m_ClientID;
                	util.CustomToast(mContext, "Set as Default", 3, false);
                }
                else {
                	sql ="UPDATE tblClient SET defaultClient=0 WHERE ClientID = " + m_ClientID;
                	util.CustomToast(mContext, "Removed as Default", 3, false);
                }
                sr.exec_sql(sql);
                Log.d(TAG,"chkdefault from listerner");
            }

        });
	}

	
	/**
	 * Copies the row returned by ClientRepo.getClientById into the widgets. The rate and project
	 * fields of Client are not shown on this screen.
	 */
	private void loadClient()
	{
		ClientRepo cl=new ClientRepo(this);
		Client client = cl.getClientById(m_ClientID);
		String strClientName,strManager,strPhone,strEmail,strLine1,strLine2,strLine3,strLine4;
		strClientName=client.ClientName;
		strManager=client.Manager;
		strPhone = client.Phone;
		strEmail = client.Email;
		strLine1 = client.Line1;
		strLine2 = client.Line2;
		strLine3 = client.Line3;
		strLine4 = client.Line4;		
		editTextClient.setText(strClientName);
		editTextManager.setText(strManager);
		editTextPhone.setText(strPhone);
		editTextEmail.setText(strEmail);
		editTextLine1.setText(strLine1);
		editTextLine2.setText(strLine2);
		editTextLine3.setText(strLine3);
		editTextLine4.setText(strLine4);

		if (client.defaultClient==1)
			chkDefault.setChecked(true);	
		else								
			chkDefault.setChecked(false);

		if (client.Active==1)
			chkActive.setChecked(true);
		else							
			chkActive.setChecked(false);
		
		// An inactive client gets its default checkbox disabled. This is checked only at load, so
		// ticking chkActive later does not re-enable it.
		if (client.Active==0)
			chkDefault.setEnabled(false);
		Log.d(TAG,"LOAD chkDefault="+client.defaultClient);
	}

	/**
	 * For a new record super.onBackPressed is not called, and the delete dialog decides whether
	 * the screen closes.
	 */
	public void onBackPressed() 
	{		
		boolean boolBase = checkToDeleteNewEntry();
		Log.d(TAG,"BACK PRESSED");
		if (boolBase)
		 super.onBackPressed();
	}

	/**
	 * Returns Validate's result, not whether the save worked. The upload runs asynchronously and
	 * its outcome reaches postClientUploadResult later. For a non-admin, Validate passes and
	 * nothing is written or sent.
	 */
	private boolean saveClient()
	{
		boolean boolValid = Validate();	
		StudentRepo sr = new StudentRepo(mContext);
		
		if (boolValid)
		{
			String strSQL="", strGuidID="";
			String strActive="0";		
			// A ticked Active box is stored locally at once and sent as 1. An unticked box sends
			// 0, with no local write here.
			if (chkActive.isChecked())	
			{
				strSQL="UPDATE tblClient SET active=1 WHERE ClientID = " + m_ClientID;				
				sr.exec_sql(strSQL);		
				strActive="1";
				
			}
			
			// The local id is sent as a string in the second upload argument, for both insert and
			// update.
			strGuidID =String.valueOf(m_ClientID);
	
			String strClientName=editTextClient.getText().toString();
			String strManager=editTextManager.getText().toString();
			String strPhone=editTextPhone.getText().toString();
			String strEmail=editTextEmail.getText().toString();
	    	// Semicolon separators become commas, so x;y is sent as x,y.
	    	if (strEmail!=null)
	    		strEmail=strEmail.replace(";",",");
			String strLine1=editTextLine1.getText().toString();
			String strLine2=editTextLine2.getText().toString();
			String strLine3=editTextLine3.getText().toString();
			String strLine4=editTextLine4.getText().toString();			
			
			String newstrClientName,newstrManager,newstrPhone,newstrEmail,newstrLine1,newstrLine2,newstrLine3,newstrLine4;
			
			// Only the cleaned copies are uploaded, and the raw strings are not used after this
			// point.
			newstrClientName=util.cleanSpecialChars(strClientName);
			newstrManager = util.cleanSpecialChars(strManager);
			newstrPhone = util.cleanSpecialChars(strPhone);
			newstrEmail = util.cleanSpecialChars(strEmail); 
			newstrLine1 = util.cleanSpecialChars(strLine1);
			newstrLine2 = util.cleanSpecialChars(strLine2); 
			newstrLine3 = util.cleanSpecialChars(strLine3);
			newstrLine4 = util.cleanSpecialChars(strLine4);		
							
			String strAction="";
			if (m_isNewRecord==1)
				strAction="insert";
			else
				strAction="update";
			
			if (m_adminuser==true)
			{
				if (util.isInternetAvailable())
				{		
						// Here the id is passed as a bound argument instead of being joined into
						// the text, and every other row loses its default flag.
						if (m_isNewRecord==1 && chkDefault.isChecked())
							sr.exec_sql("UPDATE tblClient SET defaultClient=0 WHERE ClientID <> ?", m_ClientID);
						ClientUpload proClientUpload = new ClientUpload(mContext);
						// The delegate has to be set before execute so the finished task can call
						// postClientUploadResult on this activity.
						proClientUpload.delegate= this;									
						
						proClientUpload.execute(
								strAction,
								strGuidID,
								newstrClientName,
								newstrManager,
								newstrPhone,
								newstrEmail,
								newstrLine1,
								newstrLine2,
								newstrLine3,
								newstrLine4,
								strActive);							
				}
				else
				{
					// Offline, the screen closes without uploading. For a new record,
					// checkToDeleteNewEntry offers to delete the blank local row.
					Toast.makeText(this, getString(R.string.no_connection),Toast.LENGTH_LONG).show();
					// For an existing record this closes the screen. For a new one it opens the
					// delete dialog and returns false, so the screen stays open.
					if (checkToDeleteNewEntry())
						finish();
				}						
			}
		}
		return boolValid;
	}
	
	


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home arrow takes the same path as the back key, so a new record also gets the delete
		// prompt here.
		if (item.getItemId() == android.R.id.home) 
		{
			Log.d(TAG, " BACK FROM SOFT ARROW");
			boolean boolBack=checkToDeleteNewEntry();
			if (boolBack)
				finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Non-admins skip validation entirely, which matches their disabled fields. Client name and
	 * contact name must both be non-empty, and any message is shown in a single toast.
	 */
	private boolean Validate()
	{
		if (m_adminuser==false)
			return true;
		
		boolean boolReturn=true;
		String strMessage="", name="",manager="";

		name = editTextClient.getText().toString();
		manager = editTextManager.getText().toString();

		if (name.length()==0)
		{
			boolReturn=false;
			strMessage="Please enter client name\n";
		}
		
		if (manager.length()==0)
		{
			boolReturn=false;
			strMessage="Please enter contact name\n";
		}

		if (strMessage.length()>0)
			util.CustomToast(mContext, strMessage, 3, true);
		
		return boolReturn;
	}



	/**
	 * On success the screen closes. On failure it stays open with the entered values, so the user
	 * can press save again.
	 */
	@Override
	public void postClientUploadResult(Boolean result) {
		if (result == true)
		{
			finish();
		}
		else {
			util.CustomToast(mContext, "Save Failed", 3, false);
		}
	}
	

	/**
	 * Replaces the title with a custom view whose save button calls saveClient. That button is the
	 * only path to an upload.
	 */
	private void addActionBar()
	{
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		LayoutInflater mInflater = LayoutInflater.from(mContext);
		View mCustomView = mInflater.inflate(R.layout.actionbar_project_activity, null);
		ImageButton btnSave = (ImageButton) mCustomView.findViewById(R.id.btnSave);		
		actionBar.setCustomView(mCustomView);
		actionBar.setDisplayShowCustomEnabled(true);
		btnSave.setBackgroundResource(R.drawable.button_border);
		
		btnSave.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				saveClient();				
			}
		});	
		// Returning false lets the click still reach the OnClickListener. This handler only tints
		// the button white on press and clears the tint on release.
		btnSave.setOnTouchListener(new View.OnTouchListener() 	{
	        public boolean onTouch(View v, MotionEvent event) {
	            switch(event.getAction()) {
	            case MotionEvent.ACTION_DOWN:
	            	btnSave.setColorFilter(Color.argb(255, 255, 255, 255)); // White Tint
	                return false;
	            
	            case MotionEvent.ACTION_UP: {
	            	btnSave.clearColorFilter(); 
	            	return false;
	            }
	            case MotionEvent.ACTION_CANCEL:
	        }
	        return false;}
	    });	
	}

	/**
	 * Returns true when the caller may close the screen. For a new record it starts the delete
	 * dialog and returns false, because the dialog, not the caller, finishes the activity.
	 */
	boolean checkToDeleteNewEntry()
	{
		if (m_isNewRecord==1)
		{
			deleteEntry();
			return false;
		}
		else
			return true;
	}
	
	private boolean deleteEntry() {	
		
		// The prompt starts with the clientlabel preference, so it uses whatever name the app
		// gives to clients.
		String m_strMessage = Prefs.Read(mContext, "clientlabel") + " not saved...close without saving?";		
		new AlertDialog.Builder(mContext,android.R.style.Theme_DeviceDefault_Dialog)
		.setTitle("")
		.setMessage(m_strMessage)
		.setPositiveButton(android.R.string.yes,
		new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	
		    	// Confirming deletes the placeholder row by m_ClientID, then finishes with a slide
		    	// animation. Cancel keeps both the screen and the row.
		    	ClientRepo repo = new ClientRepo(mContext);
		        repo.delete(m_ClientID);        
		        finish();
		        ClientDetail.this.overridePendingTransition(R.anim.slide_from_left,R.anim.slide_to_right); // overrides animation
		    	Log.d(TAG, "DELTE NEW ENTRY WITH ID:"+m_ClientID);
		    }
		})
		.setNegativeButton(android.R.string.cancel,
		new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    
		    	// dont do anything      
		    	
		    }
		})
		.setIcon(android.R.drawable.ic_dialog_alert)
		.show();
		return false;	
	}
}
