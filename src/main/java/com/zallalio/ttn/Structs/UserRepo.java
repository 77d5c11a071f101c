/*
 * Reads and writes User records in the SQLite table tblUsers for the app. Each method opens a
 * database from the shared DBHelper, runs one insert, update or query, and closes it before
 * returning, so no handle is kept between calls. The name and picker listings are limited to the
 * current company, whose id is read from Prefs under "companyid". UsersDataStructureCheck uses
 * isFieldExist to confirm the UserID column and otherwise drops and rebuilds the table, so calls
 * made after it see the expected columns.
 */
package com.zallalio.ttn.Structs;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.zallalio.ttn.DBHelper;
import com.zallalio.ttn.Settings.Prefs;
import com.zallalio.ttn.SpinnerObject;

import java.util.ArrayList;
import java.util.List;

public class UserRepo {
	/**
	 * Every method opens its own database from this helper and closes it before returning.
	 */
	private DBHelper dbHelper;
	/**
	 * Holds the application context, which the company-scoped queries pass to Prefs.
	 */
	protected Context context;

	public UserRepo(Context context) {
		dbHelper = new DBHelper(context);
		this.context = context.getApplicationContext();
	}

	/**
	 * Copies every field, including the caller-chosen UserID, into a new row. With the schema
	 * built in UsersDataStructureCheck, UserID is the INTEGER PRIMARY KEY, so the returned row id
	 * equals UserID; SQLiteDatabase.insert returns -1 on failure, and the long is cast to int.
	 */
	public int insert(User c) {
		//open connection to write data
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("Email", c.Email);
		values.put("FirstName", c.FirstName);
		values.put("Surname", c.Surname);
		values.put("SubscriptionEndDate", c.SubscriptionEndDate);
		values.put("Fullname", c.Fullname);

		values.put("CostPerHour", c.CostPerHour);
		values.put("TeamLeader", c.TeamLeader);
		values.put("AdminUser", c.AdminUser);
		
		values.put("Role", c.Role);
		values.put("Sick", c.Sick);
		values.put("Annual", c.Annual);
		
		values.put("CompanyID", c.CompanyID);
		values.put("UserID", c.UserID);
		
		long UserID = db.insert("tblUsers", null, values);
		
		db.close(); // Closing database connection

		return (int) UserID;
	}

	/**
	 * The row is matched on UserID, which is left out of the values so the key itself never
	 * changes. If no row matches, nothing is written and the caller is not told.
	 */
	public void update(User c) {
		//open connection to write data
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("Email", c.Email);
		values.put("FirstName", c.FirstName);
		values.put("Surname", c.Surname);
		
		values.put("SubscriptionEndDate", c.SubscriptionEndDate);
		values.put("Fullname", c.Fullname);

		values.put("CostPerHour", c.CostPerHour);
		values.put("TeamLeader", c.TeamLeader);
		values.put("AdminUser", c.AdminUser);
		
		values.put("Role", c.Role);
		values.put("Sick", c.Sick);
		values.put("Annual", c.Annual);

		values.put("CompanyID", c.CompanyID);
	
		// updating row
		 db.update("tblUsers", values, "UserID" + "= ?",
				new String[] { String.valueOf(c.UserID) });

		db.close(); // Closing database connection
	}

	/**
	 * Returns the Fullname of each user in the current company, in the order SQLite returns them,
	 * or null if any step throws.
	 */
	public String[] readUserNameList() {
		String[] arrData = null;
		try {
			String companyID= Prefs.Read(context, "companyid"); 
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			String selectQuery = "SELECT  " + "UserID" + "," + "Fullname" + "," + "SubscriptionEndDate" + "," + "Role" +" "
					+ " FROM " + "tblUsers"
					+ " WHERE " + "CompanyID" + "=" + companyID;
			Cursor cursor = db.rawQuery(selectQuery, null);
			Log.d("USERS", selectQuery);
			int rowCount=cursor.getCount();
			
			if (cursor != null && cursor.moveToFirst()) {
				// The array is sized from the row count so each row fills one slot. Only Fullname
				// is kept; the other columns are just logged.
				arrData = new String[cursor.getCount()]; 
				int i=0;
				do {
					int id=cursor.getInt(0);
					String name=cursor.getString(1);
						
					String subdate=cursor.getString(2);
					String role=cursor.getString(3);
					Log.d("USERS", "name = " + id +  " " + name);
					Log.d("USERS", "role = " + role);
					Log.d("USERS", "subdate = " + subdate);
					arrData[i++]=name;					
					 
				} while (cursor.moveToNext());
				
			}
			cursor.close();
			db.close();
			Log.d("USERS", "USERS arrData="+arrData.length);
		}
		catch (Exception err) {Log.d("USERS", "ERROR is  " + err.getMessage().toString());
		err.printStackTrace(); return null;}

		return arrData;

	}
	
	
	/**
	 * Returns true when tblUsers has a UserID column. Otherwise the table is dropped, with any
	 * drop error only logged, and recreated empty, so existing rows are lost; false is still
	 * returned.
	 */
	public boolean UsersDataStructureCheck() {
		Log.d("USERS", "UsersDataStructureCheck");
		boolean status = true;
		SQLiteDatabase d = dbHelper.getReadableDatabase();
		String table = "tblUsers";
		String column = "UserID";

		status = isFieldExist(d, table, column);
		if (status)
			Log.d("USERS", "USERS - Data Structure OK"); 
		 
		else {
			Log.d("USERS", "Users - TABLE/Field Missing Data Structure");
		
		try {
				d.execSQL("DROP TABLE tblUsers");
				Log.d("USERS", "DROP TABLE tblUsers");
			}
		catch(Exception err){ Log.d("USERS", "ERR:" + err.getMessage());}
			// This statement is outside the try, so a failure here reaches the caller.
			d.execSQL("CREATE TABLE tblUsers(UserID INTEGER PRIMARY KEY ,FirstName TEXT, Surname TEXT, Fullname TEXT, Email TEXT, Password TEXT, Login TEXT, CompanyID INT DEFAULT(0), AdminUser INT DEFAULT(0), SubscriptionEndDate TEXT, Sick INT DEFAULT(0), Annual INT DEFAULT(0), Role TEXT, TeamLeader INT DEFAULT(0), CostPerHour NUMERIC DEFAULT(0) )");
			
		}

		return status;

	}
	/**
	 * The name is bound as a parameter. If several users share a Fullname, the first returned row
	 * wins; 0 means no match.
	 */
	public int findUserIDUsingFullName(String name) { 
		int val = 0;
		String selectQuery = "SELECT " + "UserID" + " FROM " + "tblUsers"
				+ " WHERE " + "Fullname" + "=?;";

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(name) });
		// if TABLE has rows
		if (cursor.getCount() != 0) {
			// Move to first row
			if (cursor.moveToFirst()) {
				val = cursor.getInt(0);
			}
		} else {
			val = 0;
		}
		cursor.close();
		db.close();

		return val;

	}
	/**
	 * Returns "" when no user has this id.
	 */
	public String findFullNameUsingUserID(int userID) { 
		String name = "";
		String selectQuery = "SELECT " + "Fullname" + " FROM " + "tblUsers"
				+ " WHERE " + "UserID" + "=" + userID + ";";

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		// if TABLE has rows
		if (cursor.getCount() != 0) {
			// Move to first row
			if (cursor.moveToFirst()) {
				name = cursor.getString(0);
			 
			}
		} else {
			name = "";
		}
		cursor.close();
		db.close();

		return name;

	}
	
	public boolean getUserExists(String UserID) {
		String selectQuery = "SELECT count(*) FROM " + "tblUsers"
				+ " WHERE " + "UserID" + "=?";
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(UserID) });
		// count(*) always yields exactly one row, so moveToFirst needs no check.
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		db.close();

		return (count > 0);
	}
	
/**
 * dbName is a table name. The caller owns db, and this method does not close it.
 */
public boolean isFieldExist(SQLiteDatabase db, String dbName, String fieldName) {
    boolean isExist = false;
    Cursor res = null;
    try {
        // empty query, only the column list is needed
        res = db.rawQuery("SELECT * FROM " + dbName + " LIMIT 0", null);
        if (res.getColumnIndex(fieldName) != -1) {
            isExist = true;
        }
    } catch (Exception e) {
    	Log.d("TEST", "When checking whether a column exists in the table, an error occurred: " + e.getMessage());
    } finally {
        if (res!= null) {
        	res.close();
        }
    }
    return isExist;
}

/**
 * Builds (UserID, Fullname) pairs for the current company, sorted by Fullname. It returns an empty
 * list when no user matches.
 */
public List<SpinnerObject> getUserList(boolean mylots)
{

	
	ArrayList<SpinnerObject> list = new ArrayList<SpinnerObject>();

	String selectQuery = "SELECT "
			+ "UserID" + "," + "Fullname"
			+ " FROM " + "tblUsers"
			+ " WHERE "
			+ "CompanyID" + "="
			+ Prefs.Read(context, "companyid") 
			+ " ORDER BY " + "Fullname" + ";" ;
	SQLiteDatabase db = dbHelper.getReadableDatabase();
	Cursor cursor = db.rawQuery(selectQuery, null);
	if (cursor.moveToFirst()) {
		do {
			String label = cursor.getString(1);

			// create new object to pass into the list
			SpinnerObject spin = new SpinnerObject(cursor.getInt(0), label);
			// add to list;
			list.add(spin);
		} while (cursor.moveToNext());
	}
	cursor.close();
	db.close();
	return list;

	
}

/**
 * Performs the same lookup as findUserIDUsingFullName, with LIMIT 1 taking the first match. The
 * argument is compared against Fullname.
 */
public int getUserId(String projectname) { 
	int val = 0;
	String selectQuery = "SELECT "
			+ "UserID" + " FROM " + "tblUsers"
			+ " WHERE ("
			+ "Fullname" + "=?)"
			
			+ " LIMIT 1;";

	SQLiteDatabase db = dbHelper.getReadableDatabase();
	Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(projectname) });
	
	// Move to first row
	if (cursor.moveToFirst()) {
		val = cursor.getInt(0);
	}
	
	cursor.close();
	db.close();

	return val;

}

/**
 * Returns 0 when no user matches. The NUMERIC value is read as a double, so a stored 12.5 comes
 * back as 12.5.
 */
public double getUserCostPerHour(int UserID) { 
	double val = 0;
	String selectQuery = "SELECT "
			+ "CostPerHour" + " FROM " + "tblUsers"
			+ " WHERE ("
			+ "UserID" + "=" + UserID + ")"
			
			+ " LIMIT 1;";

	SQLiteDatabase db = dbHelper.getReadableDatabase();
	Cursor cursor = db.rawQuery(selectQuery, null);
	
	// Move to first row
	if (cursor.moveToFirst()) {
		val = cursor.getDouble(0);
	}
	
	cursor.close();
	db.close();

	return val;

}

/**
 * Counts every row in tblUsers across all companies, unlike the company-scoped listings.
 */
public int countUsers() {
	int count = 0;
	String selectQuery = "SELECT COUNT(*) " + " FROM " + "tblUsers";
	
	SQLiteDatabase db = dbHelper.getReadableDatabase();
	Cursor cursor = db.rawQuery(selectQuery, null);

	if (cursor.moveToFirst()) {
		count = cursor.getInt(0);
	}

	cursor.close();
	db.close();

	return count;
}
 
}
