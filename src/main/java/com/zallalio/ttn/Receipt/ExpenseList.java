/*
 * Shows the user's expenses as a list loaded from ReceiptRepo. It opens PDFCreatorMainActivity
 * either for a tapped row or for a blank expense it has just inserted. Rows arrive as a String[][]
 * in arrListData, with the expense id in column 0, and ImageAdapter draws each row from the same
 * columns. Before opening the next screen, the activity writes the chosen expense id and an image
 * path into the GlobalClass singleton. It also passes the id and a status extra in the Intent: 1
 * for an existing row, 0 for a new one. The list is rebuilt on every onResume, so changes made on
 * the next screen appear on return.
 */
package com.zallalio.ttn.Receipt;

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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zallalio.ttn.GlobalClass;
import com.zallalio.ttn.R;
import com.zallalio.ttn.Settings.Prefs;
import com.zallalio.ttn.UtilityFunctions;
import com.zallalio.ttn.pdfcreator.PDFCreatorMainActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ExpenseList extends Activity {
	/**
	 * Holds the rows from SelectReceiptDataForList. The click listeners index into this field by
	 * list position, so it has to be the array the current adapter was built from.
	 */
	String[][] arrListData;
	protected Context context;
	View vwFooter;
	TextView txtClient_Id;
	private String TAG = "EXP";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	
	context = this;
	
	// An empty language preference skips setLang. Otherwise the language is applied before
	// setContentView, so the layout is inflated after it.
	String applang = Prefs.Read(this, "language");
	if (applang.length()>0){
		UtilityFunctions.setLang(this);
	}
   
	setContentView(R.layout.activity_expense_list);
	
	// Clears the shared expense id, timesheet id and file path so no earlier selection carries
	// over. A row tap or a new entry sets them again.
	GlobalClass gloabalVariable = GlobalClass.getInstance();
	gloabalVariable.setExpense_Id(0);
	gloabalVariable.setTimesheet_Id(0);
	gloabalVariable.setExpFile("");
	 
    getIntent();
	
	// The footer of buttons is hidden from the start and nothing in this class shows it again.
	vwFooter = (View) this.findViewById(R.id.LinearLayoutButtons);
	vwFooter.setVisibility(View.GONE);
	customAdapter();
	
	// addActionBar, which holds the add button, is called only on API 16 and above.
	if(Build.VERSION.SDK_INT >= 16) {
		addActionBar();
	}
		
	}

	/**
	 * Loads rows for the saved currency symbol and binds them, or clears the adapter when the
	 * result is null. Any exception, including one from the query, is caught and logged here.
	 */
	void customAdapter(){
		String currency = Prefs.Read(this, "symbol");
		ReceiptRepo rep = new ReceiptRepo(this);
		try{
			arrListData = rep.SelectReceiptDataForList(currency);
			ListView lView1 = (ListView) findViewById(R.id.listView1);
			if (arrListData != null) {
				lView1.setAdapter(new ImageAdapter(this, arrListData));
				lView1.setDivider(new ColorDrawable(0x99336699));
			    lView1.setDividerHeight(1);
				lView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View myView,
							int myItemInt, long mylng) {
						
						// Column 0 holds the expense id as text. It must parse as an integer for
						// the Integer.valueOf and parseInt calls below.
						String exp_id = arrListData[myItemInt][0].toString();
						
						UtilityFunctions obj = new UtilityFunctions(getApplicationContext());
						String path = obj.getAppFilesDirectory(context);
						// For example, path /data/files, userid 7 and id 12 give
						// /data/files/receipt_7_12.jpg.
						String fullPath = String.format("%s/receipt_%s_%s.jpg", path, Prefs.Read(ExpenseList.this, "userid"),exp_id);
						
				        GlobalClass gloabalVariable1 = GlobalClass.getInstance();
				        gloabalVariable1.setExpense_Id(Integer.valueOf(exp_id));
						gloabalVariable1.setExpFile(fullPath);
				        	
				        Intent intent = new Intent(getApplicationContext(), PDFCreatorMainActivity.class);
						intent.putExtra("expense_Id", Integer.parseInt(exp_id));
						// Status 1 marks an existing expense; insertNewEntry sends 0 instead.
						intent.putExtra("status", 1);
						startActivity(intent);
						overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
					}
				});
				
			} else {
				lView1.setAdapter(null);
				Log.d("TEST","BLANK LIST SHOW HELP");
			}

        }catch(Exception e){
        	Log.d("TEST","error:" + e.getMessage().toString());
        }
	}
	
	/**
	 * Does the same load and binding as customAdapter, but without a catch, so query or parse
	 * errors propagate. onResume calls it, and onResume also follows onCreate, so on first start
	 * the list is loaded by both methods.
	 */
	private void refreshList(){
		String currency = Prefs.Read(this, "symbol");
		ReceiptRepo rep = new ReceiptRepo(this);
		arrListData = rep.SelectReceiptDataForList(currency);
		ListView lView1 = (ListView) findViewById(R.id.listView1);
		if (arrListData != null) {
			lView1.setAdapter(new ImageAdapter(this, arrListData));
			lView1.setDivider(new ColorDrawable(0x99336699));
		    lView1.setDividerHeight(1);
			lView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View myView,
						int myItemInt, long mylng) {
					
					String exp_id = arrListData[myItemInt][0].toString();
					String decription = arrListData[myItemInt][1].toString();
					arrListData[myItemInt][3].toString();
					
					UtilityFunctions obj = new UtilityFunctions(getApplicationContext());
					String path = obj.getAppFilesDirectory(context);
					String fullPath = String.format("%s/receipt_%s_%s.jpg", path, Prefs.Read(ExpenseList.this, "userid"),exp_id);
					
			        GlobalClass gloabalVariable1 = GlobalClass.getInstance();
			        gloabalVariable1.setExpense_Id(Integer.valueOf(exp_id));
					gloabalVariable1.setExpFile(fullPath);
			        	
			        Intent intent = new Intent(getApplicationContext(), PDFCreatorMainActivity.class);
					intent.putExtra("expense_Id", Integer.parseInt(exp_id));
					intent.putExtra("status", 1);
					Log.d("TEST","lView1 listener" + decription + Integer.parseInt(exp_id));
					startActivity(intent);
					overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
				}
			});
			
		} else {
			lView1.setAdapter(null);
			Log.d("TEST","BLANK LIST SHOW HELP");
		}
	}
	 
	/**
	 * getCount is the number of rows, and getItem and getItemId both return the position itself.
	 * Row taps are therefore resolved through arrListData rather than through item objects.
	 */
	public class ImageAdapter extends BaseAdapter {
	    private Context context;
	    private String[][] lis;
	    
	    public ImageAdapter(Context c, String[][] arrListData) {
	        context = c;
	        lis = arrListData;
	    }

	    public int getCount() {
	    	return lis.length;
	    }

	    public Object getItem(int position) {
	        return position;
	    }

	    public long getItemId(int position) {
	        return position;
	    }

	    // builds the row view for each expense in the list
	    public View getView(int position, View convertView, ViewGroup parent) {
	        ImageView picture;
	        
	        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			// A new row is inflated only when there is no recycled view. Each field below is set
			// on both paths so that a reused row does not keep an earlier row's values.
			if (convertView == null) {
	            convertView = inflater.inflate(R.layout.view_expense_list, null);
	        }
			// A non-empty column 3 shows the paperclip; an empty one clears the background with
			// resource 0.
			boolean hasrec = lis[position][3].toString().length() > 0;
			
			picture = (ImageView)convertView.findViewById(R.id.imageViewDefault);
			picture.setPadding(2, 2, 2, 2);
			if(hasrec == false){
				picture.setBackgroundResource(0);
			}else{
				picture.setBackgroundResource(R.drawable.paperclip);
			}
	        
			// The category text is column 4 followed by column 1, separated by two spaces.
			String category = String.format("%s  %s", arrListData[position][4].toString(), arrListData[position][1].toString()); 
			((TextView)convertView.findViewById(R.id.category)).setText(category);
			((TextView)convertView.findViewById(R.id.amount)).setText(lis[position][2].toString());
			// When column 6 equals "0" the tick is hidden; any other value shows it.
			String s = arrListData[position][6];
			
			String paymentstatus = arrListData[position][7];
			// Column 7 must be an integer string, or parseInt throws while the row is being drawn.
			int status = Integer.parseInt(paymentstatus);
			String st = "";
			TextView itemStatus = (TextView)convertView.findViewById(R.id.status);
		    // Values other than 1, 2 and 3, such as the 0 given to new entries, leave the text
		    // empty and the text color as the view already had it.
		    switch (status) {
	            case 1:
	            	st = "Acknowledged";  
	            	itemStatus.setTextColor(0xff888888);
	            break;
	            case 2:
	            	st = "Paid"; 
	            	itemStatus.setTextColor(0xff444444);
	            break;
	            case 3:
	            	st = "Not Paid"; 
	            	itemStatus.setTextColor(0xffff0000);
	            break;
        	}			
			itemStatus.setText(st);
			
			ImageView picture2 = (ImageView)convertView.findViewById(R.id.imageViewApproved);
			picture2.setPadding(2,2,2,2);
			if(s.equals("0")){
				picture2.setBackgroundResource(0);
			}else{
				picture2.setBackgroundResource(R.drawable.tick); 
			}
		return convertView;
	    }
	}
	
    @Override
	public void onResume() {
        super.onResume();  
        // Reloads from the repository each time the activity comes back, so edits or inserts from
        // PDFCreatorMainActivity are reflected.
        refreshList();
    }
    
	 
	 /**
	  * Replaces the home icon and title with a custom view whose title comes from the expenselabel
	  * preference. Its back button is kept invisible, so only the add button is usable.
	  */
	 private void addActionBar() {
			ActionBar ab = getActionBar();
			ab.setDisplayShowHomeEnabled(false);
			ab.setDisplayShowTitleEnabled(false);
			LayoutInflater inflater = (LayoutInflater) LayoutInflater.from(this);
			View customNav = inflater.inflate(R.layout.actionbar_expense, null);
			
			TextView txtTitle = (TextView) customNav.findViewById(R.id.title_text);
			txtTitle.setText(Prefs.Read(this, "expenselabel"));
			txtTitle.setGravity(4);
			
			ImageButton btnBack = (ImageButton)customNav.findViewById(R.id.btnBack);
			final ImageButton btnAddNew = (ImageButton)customNav.findViewById(R.id.btnNew);
			
			ab.setCustomView(customNav);
			ab.setDisplayShowCustomEnabled(true);
			
			btnAddNew.setBackgroundResource(R.drawable.button_border);
			btnBack.setBackgroundResource(R.drawable.button_border);
			btnBack.setVisibility(View.INVISIBLE);

			//set events
			btnAddNew.setOnClickListener(new View.OnClickListener() {
	           	public void onClick(View v) {
	            	insertNewEntry();
	           	}
	    	});
     		
			// Tints the add button white while it is pressed and clears the tint on release.
			// Returning false lets the click listener still run insertNewEntry.
			btnAddNew.setOnTouchListener(new View.OnTouchListener() {
			    @Override
			    public boolean onTouch(View view, MotionEvent motionEvent) {
			        switch (motionEvent.getAction()) {
			            case MotionEvent.ACTION_DOWN: {
			            	btnAddNew.setColorFilter(Color.argb(0xff, 0xff, 0xff, 0xff));
			                break;
			            }
			            case MotionEvent.ACTION_UP: {
			            	btnAddNew.clearColorFilter();
			                break;
			            }
			        }
			        return false;
			    }
			});	
		}
		
		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
		    MenuInflater inflater = getMenuInflater();
		    inflater.inflate(R.menu.menu_expense, menu);
		    return super.onCreateOptionsMenu(menu);
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem menuItem) {
			try {
				
				switch (menuItem.getItemId()) {
					
				    case R.id.btnAddNew: {
						insertNewEntry();
						break;
				    }
				    
				    case android.R.id.home:
						finish();
				    	break;
				}	
			} catch (Exception e) {
				Log.i("TEST", e.toString());	
			}
			return true;
		}
	 
	 /**
	  * Inserts a blank expense dated today, with the saved tax rate, user and company, then opens
	  * the editor on it with status 0.
	  */
	 private void insertNewEntry(){
		 String expfile = ""; 
        
		 UtilityFunctions obj = new UtilityFunctions(getApplicationContext());
		 String path = obj.getAppFilesDirectory(context);
			
		 ReceiptRepo rep = new ReceiptRepo(this);
		 
		 Receipt rec = new Receipt();
		 
		 String myDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis()));
		 String TaxPercentString = Prefs.Read(this, "taxrate");
		 double TaxPercent = 0.0;
		 // An empty taxrate preference leaves 0.0. The userid and companyid preferences must hold
		 // integers for Integer.valueOf below.
		 if (TaxPercentString.length()>0) TaxPercent = Double.parseDouble(TaxPercentString);
		 
		 rec.ExpenseDate = myDate;
		 rec.TaxPercent = TaxPercent;
		 rec.UserID = Integer.valueOf(Prefs.Read(this, "userid")) ;		
		 rec.CompanyID = Integer.valueOf(Prefs.Read(this, "companyid"));
		 rec.ClientID = 0;
		 rec.ProjectID = 0;
		 rec.Description = "";
		 rec.Amount = 0.0;
		 rec.TaxAmount = 0.0;
		 rec.IsDeleted = 0;
		 rec.Link = "";
		 rec.Synced = 0;
		 rec.Approved = 0;
		 rec.Status = 0;
		 
		 // insert returns the new row's id, which is used in both file names below.
		 int exp_Id = rep.insert(rec);
		 
		 GlobalClass gloabalVariable1 = GlobalClass.getInstance();
		 gloabalVariable1.setExpense_Id(Integer.valueOf(exp_Id));
		 // The shared path uses the expense_ prefix, for example expense_7_12.jpg, while row taps
		 // set receipt_ paths.
		 expfile = String.format("%s/expense_%s_%s.jpg", path, Prefs.Read(this, "userid"),exp_Id);
		 gloabalVariable1.setExpFile(expfile);
			
		 // Removes any file already at receipt_<userid>_<id>.jpg, for example receipt_7_12.jpg for userid 7 and id 12.
		 String myFile = String.format("%s/receipt_%s_%s.jpg", path, Prefs.Read(this, "userid"), exp_Id);
		 File fileExist = new File(myFile);
		 if (fileExist.exists()){
			 fileExist.delete();
			 Log.d(TAG, "EXISTS DELETE FILE:" + myFile);
		 }
			
		 Intent intent = new Intent(this.getApplicationContext(), PDFCreatorMainActivity.class);
		 intent.putExtra("expense_Id", exp_Id);
		 intent.putExtra("status", 0);
		 startActivity(intent);
	 }
	 
	 /**
	  * Binds the btnNewClient layout button to the same insertNewEntry path as the add button.
	  */
	 void addDonutButtons(){
	 	Button btnNewClient = (Button) this.findViewById(R.id.btnNewClient);
	 	btnNewClient.setOnClickListener(new View.OnClickListener() {
	 		public void onClick(View v) {
	 			insertNewEntry();
	 		}
	 	});
	  
        Log.d("TEST","DONE addDonut()");
	}
	
}
