/*
 * Shows one project record for viewing or editing, chosen by the "project_Id" and "newproject"
 * intent extras. onCreate reads preferences, binds the views, locks most fields for non-admin
 * users, fills them from ProjectRepo when the id is nonzero, then attaches listeners and builds a
 * custom action bar whose save button calls saveProject. Saving validates and, for admins with a
 * connection, starts a ProjectUpload; its result comes back through postProjectUploadResult, which
 * closes the screen on success. Toggling the default box writes to tblProject at once. Leaving a
 * new record by back, home or the back button goes through a confirm dialog that deletes the blank
 * row ProjectList inserted.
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
import com.zallalio.ttn.Network.ProjectUpload;
import com.zallalio.ttn.Settings.Prefs;
import com.zallalio.ttn.Structs.Project;
import com.zallalio.ttn.Structs.ProjectRepo;

/**
 * Implementing the callback lets saveProject register this activity as the upload's delegate and
 * get the result once the upload ends.
 */
public class ProjectDetail extends Activity implements ProjectUpload.ProjectUploadResponse{
	
	EditText editTextProject; 
	EditText editTextDescription;
	EditText editTextHourlyRate;
	EditText editTextCustomRate;
	TextInputLayout customratelayout;
	TextInputLayout hourlyratelayout;
	
	
	CheckBox chkDefault;
	CheckBox chkActive;
	ImageButton btnSave;
	ImageButton btnBack;
	
	TextView txtProjectHeader;
	/**
	 * Stays 0 when the intent has no "project_Id"; onCreate then skips loadProject and the fields
	 * stay empty.
	 */
	private int m_ProjectID=0;
	private Context mContext;
	/**
	 * 1 when opened with newproject true, else 0. It picks insert or update, delays clearing other
	 * defaults, and makes every way out ask before deleting the row.
	 */
	private int m_isNewRecord;
	
	UtilityFunctions util;
	/**
	 * Decides whether fields can be edited, whether Validate checks anything and whether
	 * saveProject uploads.
	 */
	boolean m_adminuser = false;
	private boolean m_boolNewProject = false;

	String TAG = "PROJ";

	
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext=this;
        util= new UtilityFunctions(mContext);
        String scLang = Prefs.Read(this, "language");
        m_adminuser = Prefs.ReadBoolean(this, "adminuser", false);
        // The locale is applied only when a language has been stored, and before setContentView so
        // the layout inflates with it.
        if(scLang.length() > 0)  {UtilityFunctions.setLang(this);}
        setContentView(R.layout.activity_project_detail);
       
        txtProjectHeader =(TextView)findViewById(R.id.projectheader);
        btnSave = (ImageButton)findViewById(R.id.btnSave);
        btnBack = (ImageButton)findViewById(R.id.btnBack);
        editTextProject = (EditText)findViewById(R.id.editTextProject);
        editTextDescription = (EditText)findViewById(R.id.editTextDesc);
        editTextHourlyRate = (EditText)findViewById(R.id.editTextHourlyRate);
        editTextCustomRate = (EditText)findViewById(R.id.editTextCustomRate);
        chkActive = (CheckBox)findViewById(R.id.chkActive);
        chkDefault = (CheckBox)findViewById(R.id.chkDefault);
                
       editTextProject.setBackgroundResource(R.drawable.edittext_focus_square);
       editTextDescription.setBackgroundResource(R.drawable.edittext_focus_square);
       editTextHourlyRate.setBackgroundResource(R.drawable.edittext_focus_square);    
       editTextCustomRate.setBackgroundResource(R.drawable.edittext_focus_square);
        customratelayout = (TextInputLayout)findViewById(R.id.customratelayout);
        hourlyratelayout = (TextInputLayout)findViewById(R.id.hourlyratelayout);
               
        String header = Prefs.Read(mContext, "projectlabel");
        txtProjectHeader.setText(header);
      
        
        m_ProjectID=0;
        Intent intent = getIntent();
        // With the default of 0, a missing extra is the same as opening no record.
        m_ProjectID =intent.getIntExtra("project_Id",0);
        
        m_boolNewProject = intent.getBooleanExtra("newproject", false);
         
        if(m_boolNewProject){
        	 m_isNewRecord=1;}
         else{
         	 m_isNewRecord=0;}
         
        
        
       // Non-admins get read-only text fields and active box. The default box is enabled just
       // below for everyone, so any user can change which project is the default.
       if (m_adminuser == false){
  		editTextProject.setEnabled(false);
  		editTextDescription.setEnabled(false);
  		editTextHourlyRate.setEnabled(false);
  		editTextCustomRate.setEnabled(false);
  		chkActive.setEnabled(false);
  	}else{
  		editTextProject.setEnabled(true);
  		editTextDescription.setEnabled(true);
  		editTextHourlyRate.setEnabled(true);
  		editTextCustomRate.setEnabled(true);
  		chkActive.setEnabled(true);
  	}
       
	       
      chkDefault.setEnabled(true);
     
      //REPLACE HINT ON FIELDS THAT SHOW MONEY, WITH THE CURRENCY CHOSEN IN SETTINGS
      String scSym=Prefs.Read(mContext, "symbol");
      String customratestring = "Custom Rate (" + scSym + ")";
      // Both money hints end with the stored currency symbol, e.g. "Custom Rate ($)" for "$".
      String hourlyratestring = getString(R.string.hourly_rate) + "  (" + scSym + ")";
      customratelayout.setHint(customratestring);
      hourlyratelayout.setHint(hourlyratestring);
  	     
      // Listeners are attached after loadProject runs, so restoring the stored default flag in
      // loadProject does not fire the default listener.
     if(m_ProjectID!=0){loadProject();}
      addListeners();
      addActionBar();
      // Keeps the soft keyboard closed when the screen opens, even though an edit field may take
      // focus.
      getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);      
            
    } 

    /**
     * Fills every field from the row with this id. String.valueOf on a double gives text such as
     * "25.0" for a rate of 25. Non-admins see "--" in place of the hourly rate. That text never
     * reaches an upload, because saveProject uploads only for admins.
     */
    private void loadProject() {
    	ProjectRepo  repo = new ProjectRepo(mContext);
    	Project  proj = repo.getProjectById(m_ProjectID);
    	
    	String  project =proj.ProjectName;
    	String  desc =proj.ProjectDescription;
		double  rate =proj.Rate;
		double  customrate =proj.CustomRate;
		editTextProject.setText(project);
        editTextDescription.setText(desc);
        editTextHourlyRate.setText(String.valueOf(rate));
        editTextCustomRate.setText(String.valueOf(customrate));
        if (m_adminuser == false){editTextHourlyRate.setText("--");}
		
		if (proj.defaultProject==1){ chkDefault.setChecked(true);  }
		else{chkDefault.setChecked(false);}
		int active= proj.active;
		if (active==1){chkActive.setChecked(true);}
		else{chkActive.setChecked(false);}
		// An inactive project keeps its stored default tick but cannot be toggled, so a project
		// with active 0 cannot be made the default here.
		if(active==0){
			chkDefault.setEnabled(false);}
		Log.d("TEST", "LOAD project ="+proj.ProjectName);  
	   	Log.d("TEST", "LOAD Active ="+active);
	   	
	}
    
   
    
/**
 * For an existing record the screen closes as usual. For a new one the confirm dialog decides, so
 * super is not called here.
 */
public void onBackPressed() {
    	
		boolean canclose=checkToDeleteNewEntry();
		Log.d(TAG, "BACK PRESSED");
        if(canclose==true){ super.onBackPressed();}
	
    }
    
	
    /**
     * Returns only the validation result. The upload runs later and reports through
     * postProjectUploadResult, so true does not mean the server accepted the save.
     */
    private boolean saveProject(){ 
    	boolean validate=Validate();
    	StudentRepo repo = new StudentRepo(mContext);
    	
    	if(validate)
    	{	
    		
    		// Holds "1" when the active box is checked, else "0", and is sent as the upload's
    		// active value.
    		String savingdefault="0";
    		if (chkActive.isChecked()){
   			 savingdefault="1";
   			 
   			  // Only the checked case writes locally. An unchecked box reaches the server only
   			  // through the upload's active argument.
   			  String sql="UPDATE tblProject SET active=1 WHERE ProjectID = "+ m_ProjectID;
   			  repo.exec_sql(sql); 
    			repo =null;}
    		
    		String sID = String.valueOf(m_ProjectID); 
    		String sProjectName = editTextProject.getText().toString();
    		String sDesc = editTextDescription.getText().toString();
    		String sHourlyRate = editTextHourlyRate.getText().toString();
    		String sCustomRate = editTextCustomRate.getText().toString();
    		// Only name and description are cleaned. Both rates are sent as typed.
    		sProjectName=util.cleanSpecialChars(sProjectName);
    		sDesc=util.cleanSpecialChars(sDesc);
    	     
       		 if(m_adminuser)
       		 {
       		 if (util.isInternetAvailable()) {
       			 
       			    String active = String.valueOf(savingdefault);
       				String updateorInsert="";
       				if(m_isNewRecord==1){updateorInsert="insert";} else{updateorInsert="update";};
       			 	// For a new default record, every other project's flag is cleared here,
       			 	// because the default listener skips that step while m_isNewRecord is 1.
       			 	if(m_isNewRecord==1 && chkDefault.isChecked()){ new StudentRepo(mContext).exec_sql("UPDATE tblProject SET defaultProject=0 WHERE ProjectID <> ?", m_ProjectID); }
       			 	ProjectUpload projectUpload =new ProjectUpload(mContext);
       			 	projectUpload.delegate=this;
       			 	// The argument order is action, id, name, description, hourly rate, custom
       			 	// rate, active. Setting delegate first is what routes the result back to
       			 	// postProjectUploadResult.
       			 	projectUpload.execute(updateorInsert,sID, sProjectName, sDesc, sHourlyRate, sCustomRate, active);						    			 	
   							
       			}else { Toast.makeText(mContext, getString(R.string.no_connection), Toast.LENGTH_LONG).show();  if(checkToDeleteNewEntry()){ finish(); } }  
    		   
    		   }
    	 }
    return validate;   
  }
    
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
    	int id = item.getItemId();
    	  	
    	// The action-bar home arrow follows the same close rule as the back key.
    	if(id==android.R.id.home){
    		Log.d(TAG, " BACK FROM SOFT ARROW"); 
    		boolean canclose=checkToDeleteNewEntry();
    		if(canclose){  finish();	}
    		return true;
    	}
    	return super.onOptionsItemSelected(item);
	}

	/**
	 * Non-admins always pass. For admins, an empty project name shows a toast and returns false,
	 * so saveProject does nothing more.
	 */
	private boolean Validate( ) {
    	boolean verified=true;
    	if(m_adminuser)
    	{
    			String s=editTextProject.getText().toString() ;
    			String message="";
    			if (s.length()==0 || s==null){message=message+"Please enter project\n"; verified=false;}
    			if(message.length()>0)
    			{util.CustomToast(mContext,  message, 3, true);}
    	}	
    	return verified;
    	
    }
    
    @Override
	public void postProjectUploadResult(Boolean result) {
		Log.d(TAG, "postProjectUploadResult = "+result);

	    if(result==true){
	    	 finish();
		}
		else{
			util.CustomToast(mContext,    "Save Failed", 3, false); 
	    
	    }
		
	}
    
	  
	private void addListeners(){
		           
		
	 	  // Writes to the database immediately on every toggle. For a new record, clearing the
	 	  // other defaults waits until the save starts its upload.
	 	  chkDefault.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()  {
	 		  
		    // Checking a box on an existing record first sets defaultProject=0 on every row, then
		    // 1 on this id. Example: project 3 is default, project 5 gets checked, so all rows go
		    // to 0, then 5 goes to 1. Unchecking clears only this id.
		    public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) 
		    {
		    String strsql="";	
		    StudentRepo repo = new StudentRepo(mContext);
		    if(isChecked==true)
		      { //BEFORE SETTING A NEW PROJECT TO BE 'DEFAULT' RTESET ALL TO BE = 0
		    	if(m_isNewRecord==0){repo.exec_sql("UPDATE tblProject SET defaultProject=0");}
		        strsql="UPDATE tblProject SET defaultProject=1 WHERE ProjectID = "+ m_ProjectID;
		        util.CustomToast(mContext, "Set as Default", 3, false);       
		    }else{         
		    	strsql="UPDATE tblProject SET defaultProject=0 WHERE ProjectID = "+ m_ProjectID;
		    	util.CustomToast(mContext, "Removed as Default", 3, false);
		    } 
		
		    	 repo.exec_sql(strsql);
		       repo=null; 
		       Log.d(TAG, "chkdefault from listerner"); 
		      
		   }
		});
		
	 btnBack.setOnClickListener(new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			
			// The on-screen back button uses the same close-or-confirm path as the back key.
			boolean canclose=checkToDeleteNewEntry();
			if(canclose){  finish();	}
			
		}
	 }); 
		
		
	}
	
	/**
	 * Replaces the standard title with a custom layout; its save button is the one that calls
	 * saveProject.
	 */
	private void addActionBar(){  
		ActionBar ab = getActionBar();
		ab.setDisplayShowHomeEnabled(false);
		ab.setDisplayShowTitleEnabled(false);
		
		LayoutInflater mInflater = LayoutInflater.from(mContext);
		
			View v = mInflater.inflate(R.layout.actionbar_project_activity, null);
			ImageButton btnsave=(ImageButton)(v.findViewById(R.id.btnSave));	
			
			
			//APPEN THE LAY OUT WE WERE GIVEN TO THE ACTIONBAR
			ab.setCustomView(v);
			ab.setDisplayShowCustomEnabled(true);
			
			btnsave.setBackgroundResource(R.drawable.button_border);
			btnsave.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					saveProject();
				       					   		
						   
				};
			});

			//TOUCH LISTENER FOR BUTTON TO CHANGE STATE WHEN PRESSED
			btnsave.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					
					// The button turns white while pressed and is restored on release. Returning
					// false lets the click listener still fire.
					switch(event.getAction()){
					case MotionEvent.ACTION_DOWN:
						btnsave.setColorFilter(Color.argb(255, 255, 255, 255));
						break;
					case MotionEvent.ACTION_UP:
						btnsave.clearColorFilter();
						break;
					}
					return false;
				}
			});
		
	}   

	
	 /**
	  * Returns true for an existing record so the caller may finish. For a new record it opens the
	  * dialog and returns false, leaving any finish to the dialog's yes button.
	  */
	 boolean checkToDeleteNewEntry(){
	if (m_isNewRecord==1)
	{ deleteEntry();
	   return false; }	
	return true;
	}
	    	

	/**
	 * Yes deletes the blank row by m_ProjectID, closes the screen and slides it out. Cancel leaves
	 * the screen and row as they are. The dialog is asynchronous, so the method returns false
	 * before the user answers.
	 */
	private boolean deleteEntry(){
		
        String str=Prefs.Read(mContext, "projectlabel");
	    String message=str +" not saved...close without saving?";
	    new AlertDialog.Builder(mContext, android.R.style.Theme_DeviceDefault_Dialog)
	    .setTitle("")
	    .setMessage(message)
	    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) { 
			ProjectRepo projrepo=new ProjectRepo(mContext);
			projrepo.delete(m_ProjectID); 
	        finish();// continue with delete
	        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
	        Log.d(TAG, "DELTE NEW ENTRY WITH ID:"+m_ProjectID );
	        }
	     })
	     .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) { 
	            // do nothing
	        }
	     })
	     .setIcon(android.R.drawable.ic_dialog_alert)
	     .show();
	
	    return false;
	}	
	
	
	

}
