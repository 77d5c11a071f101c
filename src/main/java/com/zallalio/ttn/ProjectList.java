/*
 * Lists the company's projects and opens ProjectDetail for one when tapped.
 * ProjectRepo.SelectProjectDataForList returns rows of strings: id, name, rate, the value shown in
 * the rate view, default flag and active status at indexes 0 to 5. ImageAdapter draws these rows.
 * The admin-only add button inserts a blank project row, then opens it with newproject true.
 * onResume rebuilds the list, so saves and deletions made in the detail screen appear on return.
 */
package com.zallalio.ttn;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zallalio.ttn.Settings.Prefs;
import com.zallalio.ttn.Structs.Project;
import com.zallalio.ttn.Structs.ProjectRepo;

public class ProjectList extends Activity {

	/**
	 * The click listeners index this by position, so it must be the same array handed to the
	 * current adapter. Each rebuild replaces both together.
	 */
	String[][] arrListData;
	View vwFooter;
	TextView txtClient_Id;
	/**
	 * Only addActionBar sets this. Below API 16 it stays false, so rows show no rates.
	 */
	boolean m_adminuser=false;
    
    protected void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState);

     	String language = Prefs.Read(this, "language");
    	if(language.length()>0) {UtilityFunctions.setLang(this);}

       setContentView(R.layout.activity_project_list);
         vwFooter=(View)findViewById(R.id.LinearLayoutButtons);
          // The footer button bar is hidden. Adding goes through the action bar instead.
          vwFooter.setVisibility(View.GONE);
 
        
        customAdapter();
        // The custom action bar is built only on API 16 and later, so older devices get no add
        // button.
        if(Build.VERSION.SDK_INT >= 16)	 {addActionBar();}

    }

    /**
     * Builds the list once at creation. A null result clears the adapter. Any exception from the
     * query or from building the list is logged and the list stays as it was.
     */
    void customAdapter(){
		
		String symbol=Prefs.Read(this, "symbol");
		String units=Prefs.Read(this, "units");
			
		ProjectRepo repo= new ProjectRepo(this);
		try {
			arrListData=repo.SelectProjectDataForList(symbol,units);
		
		
			ListView lView1 = (ListView) findViewById(R.id.listView1);
			
			if(arrListData !=null)
			{
				lView1.setAdapter(new ImageAdapter(this,arrListData) );
						
				lView1.setDivider(new ColorDrawable(0x99336699));
		        lView1.setDividerHeight(1);
				
		        lView1.setOnItemClickListener(new AdapterView.OnItemClickListener()
		        {
		        	  @Override
		        	   public void onItemClick(AdapterView<?> parent, View v, int position, long id)
		        	   {
		        		  // Column 0 goes through Integer.parseInt, so it must hold a decimal
		        		  // integer. The name in column 1 is used only in the log.
		        		  String projectid=arrListData[position][0].toString();
		        		  String project=arrListData[position][1].toString();
		        		  		        	        
		        		  Intent intent = new Intent(getApplicationContext(), ProjectDetail.class);
		        		  intent.putExtra("project_Id", Integer.parseInt(projectid));
		        		  intent.putExtra("newproject", false);
		        		   Log.d("TEST","lView1 listener"+project+Integer.parseInt(projectid));

		        		   startActivity(intent);
		        		   overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
	        		
		        	   }
		        });
			
		        
			}
			else {lView1.setAdapter(null);
			
			 Log.d("TEST","BLANK LIST SHOW HELP");
			}
			}
			catch(Exception  e) {
				Log.d("TEST","error:"+e.getMessage());
		}

	}
    
    /**
     * Repeats customAdapter's steps without the try/catch. Since onResume also runs right after
     * onCreate, the list is built twice on first start.
     */
    private void refreshList() {
    	Log.d("PROJECT", "refreshlist");
    	
    	String symbol=Prefs.Read(this, "symbol");
		String units=Prefs.Read(this, "units");
		
        ProjectRepo repo= new ProjectRepo(this);
		arrListData=repo.SelectProjectDataForList(symbol,units);
		ListView lView1 = (ListView) findViewById(R.id.listView1);
				
		if(arrListData !=null)
		{
			lView1.setAdapter(new ImageAdapter(this,arrListData) );
					
			lView1.setDivider(new ColorDrawable(0x99336699));
	        lView1.setDividerHeight(1);
			
	        lView1.setOnItemClickListener(new AdapterView.OnItemClickListener()
	        {
	        	  @Override
	        	   public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	        	   {
	        		  String projectid=arrListData[position][0].toString();
	        		  String Project=arrListData[position][1].toString();
	        		  		        	        
	        		  Intent intent = new Intent(getApplicationContext(), ProjectDetail.class);
	        		  intent.putExtra("project_Id", Integer.parseInt(projectid));
	        		  intent.putExtra("newproject", false);
	        		   Log.d("TEST","lView1 listener"+Project+Integer.parseInt(projectid));

	        		   startActivity(intent);
	        		   overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
        		
	        	   }
	        });
			
	        
		}
		else {lView1.setAdapter(null);
		
		 Log.d("TEST","BLANK LIST SHOW HELP");
		}
		}
	 

	@Override     //in case they return from viewing a project detail we have to refresh the list
		    public void onResume() {

		        super.onResume();

		        refreshList(); //in case project deleted or added in detail

		    }
	
	/**
	 * Inflates the custom bar, sets its title from the "projectlabel" preference and wires the add
	 * and back buttons.
	 */
	private void addActionBar(){  
		ActionBar ab = getActionBar();
		ab.setDisplayShowHomeEnabled(false);
		ab.setDisplayShowTitleEnabled(false);
		
		LayoutInflater mInflater = LayoutInflater.from(this);
		
			View v = mInflater.inflate(R.layout.actionbar_client, null);
			
			String header =  Prefs.Read(this, "projectlabel");		
			((TextView)(v.findViewById(R.id.title_text))).setText(header);
			
			ImageButton btnBack=(ImageButton)(v.findViewById(R.id.btnBack));		   
			ImageButton btnAddNew=(ImageButton)(v.findViewById(R.id.btnNew));	
			
			//APPEN THE LAY OUT WE WERE GIVEN TO THE ACTIONBAR
			ab.setCustomView(v);
			ab.setDisplayShowCustomEnabled(true);
			
			btnAddNew.setBackgroundResource(R.drawable.button_border);
			btnBack.setBackgroundResource(R.drawable.button_border);
			
			btnAddNew.setOnClickListener(new View.OnClickListener() {
				
				@Override 
				public void onClick(View arg0) {
					// The add button creates the blank row before the detail screen opens.
					insertNewEntry();									   
				}; 
			});

			//TOUCH LISTENER FOR BUTTON TO CHANGE STATE WHEN PRESSED
			btnAddNew.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					
					switch(event.getAction()){
					case MotionEvent.ACTION_DOWN:
						btnAddNew.setColorFilter(Color.argb(255, 255, 255, 255));
						break;
					case MotionEvent.ACTION_UP:
						btnAddNew.clearColorFilter();
						break;
					}
					return false;
				}
			});
				
			 // INVISIBLE hides the back button but keeps its space. Its click handler does
			 // nothing.
			 btnBack.setVisibility(View.INVISIBLE);
			
			//TOUCH LISTENER FOR BUTTON TO CHANGE STATE WHEN PRESSED
			btnBack.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					
					switch(event.getAction()){
					case MotionEvent.ACTION_DOWN:
						btnBack.setColorFilter(Color.argb(255, 255, 255, 255));
						break;
					case MotionEvent.ACTION_UP:
						btnBack.clearColorFilter();
						break;
					}
					return false;
				}
			});

			btnBack.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) { 
				}				
			}); 
		
		  // Read here after customAdapter has run. getView reads the field when each row is drawn,
		  // so rows drawn after this point show or hide rates to match.
		  m_adminuser=Prefs.ReadBoolean(this, "adminuser", false);
		  if (m_adminuser==false){btnAddNew.setVisibility(View.GONE);}
		  else{ btnAddNew.setVisibility(View.VISIBLE);}
		    
	}  
	
	  @Override
	    public boolean onCreateOptionsMenu(Menu menu) { 
	    	return super.onCreateOptionsMenu(menu);

	    }

	  /**
	   * Home closes the list, and the add item inserts a new entry. Every item is reported as
	   * handled, even one that matches neither id.
	   */
	  @Override
	  public boolean onOptionsItemSelected(MenuItem item){
		  try{
			    int itemId = item.getItemId();
			    if (itemId == android.R.id.home) {
		    		  finish();
			    }
			    else if (itemId == R.id.btnAddNew) {
		        		insertNewEntry();
			    }
			    }
		    		catch(Exception e){ Log.i("TEST", e.toString());  }
		    	return true;
		    }
		  
		  
		  /**
		   * Builds an active, non-default project with empty text and zero rates. Its id comes
		   * from getNextAutoID and its company from the "companyid" preference, which
		   * Integer.valueOf needs to be numeric. The row is stored before the user types anything.
		   * ProjectDetail deletes it if the user leaves without saving.
		   */
		  private void insertNewEntry(){
			 	
		     	ProjectRepo repo= new ProjectRepo(this);
		     	Project project=new Project();
		     		     	
		     	int catid=repo.getNextAutoID();
		     	project.ProjectID=catid;
		     	project.ProjectName="";  
		        project.ProjectDescription=""; 
		        project.Rate=0.00;
		    	project.CustomRate=0.00;
		    	project.CompanyID=Integer.valueOf(Prefs.Read(this, "companyid"));
		    	project.active=1;
		    	project.defaultProject=0;
		    	int id=repo.insert(project);
		    	// The id returned by insert goes to text and back to int unchanged, e.g. 12
		    	// becomes "12" and then 12.
		    	String newid= String.valueOf(id);

		    	Intent intent=new Intent(this.getApplicationContext(), ProjectDetail.class);
		    	 intent.putExtra("project_Id", Integer.parseInt(newid));
		    	 intent.putExtra("newproject", true);

		    	this.startActivity(intent); 
		}
	
	
	  /**
	   * Wraps the row array. getItem and getItemId both return the position, and listeners read
	   * the row from arrListData.
	   */
	  public class ImageAdapter extends BaseAdapter{

		  private Context context;
		  private String[][]lis;

			public ImageAdapter(Context context, String[][] source){

				this.context=context;
				lis=source;

			}

			public int getCount() {

				return lis.length;
			}

			public Object getItem(int arg0) {
				return arg0;
			}

			public long getItemId(int arg0) {
				return arg0;
			}

			/**
			 * Reuses a recycled row when one is given, else inflates view_client_list. Default
			 * flag "0" clears the tick and "1" shows it; Integer.valueOf throws on non-numeric
			 * text.
			 */
			public View getView(int position, View convertView, ViewGroup parent) 
			{

				View v = convertView;

				LayoutInflater li = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
				ImageView imageView;

				if (convertView == null) {

					v = li.inflate(R.layout.view_client_list, null);
				}
				String Project=lis[position][1];
				String def=lis[position][4];
				String travelrate=lis[position][3];
				String rate=lis[position][2];
				int len=rate.length();
	        	
				imageView=(ImageView)v.findViewById(R.id.imageViewDefault);
				imageView.setPadding(5, 5, 5, 5);
				
				int defint=Integer.valueOf(def);
				if(defint==0){imageView.setBackgroundResource(0);}
				if(defint==1){imageView.setBackgroundResource(R.drawable.tick1);}
				
				TextView txt=(TextView) v.findViewById(R.id.line1);
				txt.setText(Project);
			
				
				
				txt=(TextView) v.findViewById(R.id.line2);
				txt.setText(rate);
				// Status "0" turns line2 into a grey INACTIVE label and puts a down arrow before
				// the red name. The else branch resets colours, because a recycled view keeps the
				// styling of the row it last showed.
				String status=lis[position][5];
				txt = (TextView) v.findViewById(R.id.rate);	
				if (status.equals("0" )){
					   txt=(TextView) v.findViewById(R.id.line2);
					   txt.setText("INACTIVE");
					   txt.setBackgroundColor(Color.LTGRAY);
					   txt.setTextColor(Color.RED);	
					txt=(TextView) v.findViewById(R.id.line1);
					txt.setText(String.format("%s%s", "↓",Project));	
					
					txt.setTextColor(Color.parseColor("#ff0000"));
					txt = (TextView) v.findViewById(R.id.rate);
					txt.setTextColor(Color.parseColor("#ff0000"));
				}
				else{
					   txt=(TextView) v.findViewById(R.id.line2);
				       txt.setBackgroundColor(Color.TRANSPARENT);
				       txt.setTextColor(Color.parseColor("#555555"));
					txt=(TextView) v.findViewById(R.id.line1);
				   txt.setTextColor(Color.parseColor("#336699"));
				   txt = (TextView) v.findViewById(R.id.rate);
					txt.setTextColor(Color.parseColor("#336699"));
				}
				
				// The travelrate view is always blank. The rate view shows column 3 to admins and
				// nothing to others.
				txt = (TextView) v.findViewById(R.id.travelrate);	
				if (m_adminuser==true)			
				   {txt.setText("");
					txt=(TextView) v.findViewById(R.id.rate);
				    txt.setText(travelrate);}
				else{  
					txt.setText("");
					txt=(TextView) v.findViewById(R.id.rate);
					txt.setText("");}
				
				return v;

			}

}
	  
}
