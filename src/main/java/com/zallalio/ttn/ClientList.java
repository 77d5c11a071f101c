/*
 * Lists clients as rows of strings from ClientRepo.SelectClientDataForList and draws them with the
 * inner ImageAdapter. The default client gets a tick, encrypted ones a key icon, and inactive ones
 * red text. Tapping a row opens ClientDetail for that row's id with newclient false. For admin
 * users the action bar's add button inserts a blank client with preset rates and opens
 * ClientDetail on it with newclient true. onResume rebuilds the list, so changes made in
 * ClientDetail appear on return.
 */
package com.zallalio.ttn;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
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
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zallalio.ttn.Settings.Prefs;

public class ClientList extends Activity {

	/**
	 * Holds the rows from the repository, where a row's index equals its list position. A tap
	 * reads columns 0 and 1 (id, name), and the adapter reads columns 1 and 5 to 9.
	 */
	String[][] arrListData;
	TextView txtClient_Id;
	boolean m_adminuser=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String strLanguage = Prefs.Read(this, "language");					
		if (strLanguage.length()>0)
            UtilityFunctions.setLang(this);

		setContentView(R.layout.activity_client_list);		    		
		// The list is built here and again by refreshList in onResume, which runs right after
		// onCreate.
		customAdapter();
		// The action bar, and with it the add button, is set up only on API level 16 and above.
		if (Build.VERSION.SDK_INT >= 16)
		{
			addActionBar();
		}

	}

	
	void customAdapter()
	{
		String prevColumn=Prefs.Read(this, "symbol");
		String prevCurrency=Prefs.Read(this, "units");		

		ClientRepo sp = new ClientRepo(this);
		
		// Any exception is only logged, leaving the list as it was. refreshList has no such catch.
		try
		{
			arrListData=sp.SelectClientDataForList(prevColumn, prevCurrency);

			ListView lView1=(ListView)findViewById(R.id.listView1); // ATTACH LISTENER TO THIS LIST

			// A null result clears the adapter. A non-null empty array installs an adapter with
			// zero rows.
			if(arrListData!=null)
			{

				lView1.setAdapter(new ImageAdapter(this,arrListData));
				lView1.setDivider(new ColorDrawable(0x99336699));
				lView1.setDividerHeight(1);				

				lView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						// Column 0 must be numeric text, since Integer.parseInt throws otherwise.
						// This runs later at tap time, outside the try block.
						String Client_Id   = arrListData[position][0];
						String strClientName = arrListData[position][1];

						Intent intent = new Intent(getApplicationContext(),ClientDetail.class);
						intent.putExtra("client_Id",Integer.parseInt(Client_Id));
						intent.putExtra("newclient",false);

						Log.d("TEST","lView1 listener"+strClientName+Integer.parseInt(Client_Id));
						startActivity(intent);
						overridePendingTransition(R.anim.slide_from_right,R.anim.slide_to_left); // overrides animation
					}
				});					
			}
			else
			{				
				lView1.setAdapter(null);		
				Log.d("TEST","BLANK LIST SHOW HELP");
			}

		}
		catch (Exception e)
		{
			Log.d("TEST","error:"+e.getMessage());
		}

	}

	/**
	 * Repeats customAdapter's work on each resume. An exception from the query or the list setup
	 * propagates out of onResume.
	 */
	private void refreshList()
	{
		String prevColumn=Prefs.Read(this, "symbol");
		String prevCurrency=Prefs.Read(this, "units");		

		ClientRepo sp = new ClientRepo(this);
		
		arrListData=sp.SelectClientDataForList(prevColumn, prevCurrency);
		ListView lView1=(ListView)findViewById(R.id.listView1); // ATTACH LISTENER TO THIS LIST

		if(arrListData!=null)
		{

			lView1.setAdapter(new ImageAdapter(this,arrListData));
			lView1.setDivider(new ColorDrawable(0x99336699));
			lView1.setDividerHeight(1);				

			lView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

					String Client_Id   = arrListData[position][0];
					String strClientName = arrListData[position][1];

					Intent intent = new Intent(getApplicationContext(),ClientDetail.class);
					intent.putExtra("client_Id",Integer.parseInt(Client_Id));
					intent.putExtra("newclient",false);

					Log.d("TEST","lView1 listener"+strClientName+Integer.parseInt(Client_Id));
					startActivity(intent);
					overridePendingTransition(R.anim.slide_from_right,R.anim.slide_to_left); // overrides animation
				}
			});					
		}
		else
		{				
			lView1.setAdapter(null);		
			Log.d("TEST","BLANK LIST SHOW HELP");

		}
	}
	/**
	 * Rebuilding here picks up edits, default changes and deleted placeholder rows from
	 * ClientDetail.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		
		refreshList();
	}
	private void addActionBar()
	{  
			ActionBar actionBar = getActionBar();
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayShowTitleEnabled(false);
			LayoutInflater mInflater = LayoutInflater.from(this);
			Log.d("TEST","2 Add actionbar");
			View mCustomView = mInflater.inflate(R.layout.actionbar_client, null);

			TextView mTitleTextView = (TextView) mCustomView.findViewById(R.id.title_text);
			mTitleTextView.setText(Prefs.Read(this, "clientlabel"));		

			ImageButton btnBack = (ImageButton) mCustomView.findViewById(R.id.btnBack);
			ImageButton btnAddNew = (ImageButton) mCustomView.findViewById(R.id.btnNew);

			actionBar.setCustomView(mCustomView);
			actionBar.setDisplayShowCustomEnabled(true);
			btnAddNew.setBackgroundResource(R.drawable.button_border);
			btnBack.setBackgroundResource(R.drawable.button_border);

			btnAddNew.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					insertNewEntry();
				}
			});	

			// These touch handlers return false so clicks still fire. They only tint the button
			// white while it is pressed.
			btnAddNew.setOnTouchListener(new View.OnTouchListener() 	{
				public boolean onTouch(View v, MotionEvent event) {
					switch(event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						btnAddNew.setColorFilter(Color.argb(255, 255, 255, 255)); // White Tint
						return false;

					case MotionEvent.ACTION_UP: {
						btnAddNew.clearColorFilter(); 
						return false;
					}
					case MotionEvent.ACTION_CANCEL:
					}
					return false;}
			});	

			// The back button is hidden but still takes its space, and its click does nothing.
			btnBack.setVisibility(View.INVISIBLE);
			btnBack.setOnTouchListener(new View.OnTouchListener() 	{
				public boolean onTouch(View v, MotionEvent event) {
					switch(event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						btnBack.setColorFilter(Color.argb(255, 255, 255, 255)); // White Tint
						return false;

					case MotionEvent.ACTION_UP: {
						btnBack.clearColorFilter(); 
						return false;
					}
					case MotionEvent.ACTION_CANCEL:
					}
					return false;}
			});	

			btnBack.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					// do nothing
				}
			});

			// Non-admins lose the add button entirely through GONE, so they cannot create clients
			// from this bar.
			m_adminuser=Prefs.ReadBoolean(this, "adminuser", false);
			if (m_adminuser==false)
			{
				btnAddNew.setVisibility(View.GONE);
			}
			else
			{
				btnAddNew.setVisibility(View.VISIBLE);
			}
	}
	

	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Returns true for every item, handled or not, and any exception is logged rather than thrown.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		try {
			switch (item.getItemId()) {
			case R.id.btnAddNew:
				insertNewEntry();
				break;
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
	 * Binds one String[] row to each list item. getItem and getItemId both return the position,
	 * not row data.
	 */
	public class ImageAdapter extends BaseAdapter {
		private Context context;
		private String[][] lis;
		
		public ImageAdapter(Context c,String[][] lis)
		{
			context = c;
			this.lis=lis;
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

		/**
		 * Reuses convertView when one is given. The key icon, colors and INACTIVE label are set in
		 * both branches, so a reused view does not keep the previous row's state. The tick is
		 * reset only for flag values 0 and 1.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			
			LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = convertView;
			if(v==null) {
				v=mInflater.inflate(R.layout.view_client_list, null);
			}
						
			String DefaultActive = lis[position][5];
			String isActive=lis[position][6];
			String isEncrypted=lis[position][7];
			String workdays = lis[position][9];
			String client=lis[position][1];

			String manager = lis[position][8];

			ImageView picture = (ImageView)v.findViewById(R.id.imageViewDefault);
			picture.setPadding(5, 5, 5, 5);
			// Integer.valueOf throws on non-numeric text in column 5. Values other than 0 or 1
			// leave the background as it was.
			int defaultActive = Integer.valueOf(DefaultActive);
			if (defaultActive==0)
			{
				picture.setBackgroundResource(0);
			}
			if (defaultActive==1)
			{
				picture.setBackgroundResource(R.drawable.tick1);
			}

			TextView tv0=(TextView)v.findViewById(R.id.line1);
			tv0.setText(client);
			if (isEncrypted.equals("1"))
			{
				Drawable img = getResources().getDrawable( R.drawable.key2);
				// setCompoundDrawables uses the bounds already set on the drawable, so here the
				// key icon is drawn at 25 by 25 pixels.
				img.setBounds(0,0,25,25);
				tv0.setCompoundDrawables(img, null, null, null);
			}
			else
			{
				tv0.setCompoundDrawables(null, null, null, null);
			}

			TextView tvPostDates=(TextView)v.findViewById(R.id.line2);
			tvPostDates.setText(manager);
			TextView tvWorkdays=(TextView)v.findViewById(R.id.line3);
			tvWorkdays.setText(workdays);
			
			TextView tv2=(TextView)v.findViewById(R.id.rate);
			tvWorkdays.setTextColor(Color.parseColor("#444444"));
			tvPostDates.setTextColor(Color.parseColor("#555555"));			
			// Only the exact string 0 marks a row inactive. Such a row gets the INACTIVE label,
			// red text and a marker character before the name.
			if (isActive.equals("0"))
			{
				tv2.setText("INACTIVE");
				tv2.setBackgroundColor(Color.LTGRAY);
				tv2.setTextColor(Color.RED);
				tv0.setText(String.format("%s%s", "\u2193",client));
				tv0.setTextColor(Color.parseColor("#ff0000"));
			}
			else
			{
				tv2.setBackgroundColor(0);
				tv2.setText("");
				tv0.setTextColor(Color.parseColor("#336699"));
			}
			
			TextView tv3=(TextView)v.findViewById(R.id.travelrate);
			tv3.setText("");
			
			return v;
		}
	}

	
	/**
	 * Inserts the row before the detail screen opens, so ClientDetail edits an existing row. Its
	 * newclient flag lets the user delete that row if they leave without saving.
	 */
	private void insertNewEntry() {	
		
		ClientRepo repo = new ClientRepo(this);
		 Client client = new Client();
         // The id comes from getNextAutoID, but the id passed on to ClientDetail is the one that
         // insert returns.
         client.ClientID = repo.getNextAutoID();
         client.ClientName = "";
         client.Project = "";
         // The preset values are hourly rate 10, OT rate 1, travel rate 0.5, active, and not
         // default.
         client.HourlyRate = 10;
         client.OTRate = 1;
         client.TravelRate = .5;
         client.Phone = "";
         client.Manager = "";
         client.Email = "";
         client.Line1 = "";
         client.Line2 = "";
         client.Line3 = "";
         client.Line4 = "";
         client.Active = 1;          
         // The companyid preference must hold numeric text. Otherwise Integer.valueOf throws
         // before any row is inserted.
         client.CompanyID = Integer.valueOf(Prefs.Read(this, "companyid"));
         client.defaultClient = 0;
     	// insert's return value is turned into a string here and parsed back to an int for the
     	// client_Id extra.
     	String s = String.valueOf(repo.insert(client));
     	Intent intent = new Intent(getApplicationContext(),ClientDetail.class);
     	intent.putExtra("client_Id",Integer.parseInt(s));
     	intent.putExtra("newclient",true);

     	startActivity(intent);			
	}

	/**
	 * Wires the btnNewClient layout button to the same insertNewEntry path as the action bar's add
	 * button.
	 */
	void addDonutButtons()
	{		
		Button btnNew=(Button)findViewById(R.id.btnNewClient);		
		btnNew.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				insertNewEntry();
			}
		});
			
		Log.d("TEST","DONE addDonut()");
	}

	
}
