/*
 * Stores and reads expense receipts in the local SQLite table tblExpense, mapping between Receipt
 * objects, ContentValues and cursor rows. Each method opens its own database handle from the
 * shared DBHelper and closes it before returning, so calls do not keep a connection open between
 * them. Most list, sum and lookup queries are limited to the company and user ids held in Prefs
 * under "companyid" and "userid", so those values must be set before results mean anything.
 * Deletion is a soft flag: delete() sets IsDeleted, and the list, image and sum queries then skip
 * those rows with IsDeleted=0.
 */
package com.zallalio.ttn.Receipt;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.zallalio.ttn.DBHelper;
import com.zallalio.ttn.Settings.Prefs;
import com.zallalio.ttn.UtilityFunctions;

import java.util.ArrayList;
import java.util.HashMap;

public class ReceiptRepo {

	/**
	 * Source of every database handle in this class; one is opened per method call and closed at
	 * its end.
	 */
	private DBHelper dbHelper;
	protected Context context;

	/**
	 * Stores the application context, which Prefs reads use later, while DBHelper is built from
	 * the context exactly as it was passed in.
	 */
	public ReceiptRepo(Context context) {
		this.context = context.getApplicationContext();
		dbHelper = new DBHelper(context);
	}

	/**
	 * Returns the highest local ExpenseId, or 0 if the query throws. MAX over the whole table
	 * always yields one row, so the count check only guards that single row; deleted rows count
	 * too.
	 */
	public int getLastId() {

		int id = 0;

		SQLiteDatabase sqLiteDatabase = dbHelper.getReadableDatabase();

		Cursor c = sqLiteDatabase
				.rawQuery("SELECT MAX(ExpenseId) AS _id FROM tblExpense", null);

		try {

			if (c.getCount() > 0) {

				c.moveToFirst();
				id = c.getInt(0);

			}

		} catch (Exception err) {

			// Failures are printed and swallowed, so callers get the starting value 0 instead of
			// an exception.
			System.out.println(err.getMessage());

		} finally {

			c.close();
			sqLiteDatabase.close();

		}

		return id;

	}

	/**
	 * Writes every Receipt field except ExpenseID, letting the AUTOINCREMENT key assign it.
	 * Returns the new row id cast to int; SQLiteDatabase.insert gives -1 on failure, which stays
	 * -1 after the cast.
	 */
	public int insert(Receipt b) {

		SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();

		ContentValues values = new ContentValues();

		values.put("RemoteExpenseId", b.RemoteExpenseID);
		values.put("RemoteInvoiceId", b.RemoteInvoiceID);
		values.put("CompanyId", b.CompanyID);
		values.put("UserId", b.UserID);
		values.put("ProjectId", b.ProjectID);
		values.put("ClientId", b.ClientID);
		values.put("ReceiptDate", b.ExpenseDate);
		values.put("Description", b.Description);
		values.put("Amount", b.Amount);
		values.put("TaxAmount", b.TaxAmount);
		values.put("TaxPercent", b.TaxPercent);

		values.put("Link", b.Link);
		values.put("IsDeleted", b.IsDeleted);
		values.put("IsFileOnCloud", b.IsFileOnCloud);
		values.put("Synced", b.Synced);
		values.put("Approved", b.Approved);
		values.put("Status", b.Status);

		Log.d("TEST", "INSERT TO DB " + b.Link);
		long row_id = sqLiteDatabase.insert("tblExpense", null, values);

		sqLiteDatabase.close();

		return (int) row_id;

	}

	/**
	 * Soft delete: the row stays in the table with IsDeleted=1, so getReceiptById, getReceiptList
	 * and getCategories still return it.
	 */
	public void delete(int id) {

		SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();

		ContentValues values = new ContentValues();

		values.put("IsDeleted", 1);

		sqLiteDatabase.update("tblExpense", values, "ExpenseId= ?",
				new String[] { String.valueOf(id) });

		sqLiteDatabase.close();
	}

	/**
	 * sync_mode must be non-null, since equals is called on it. Every column except Link is always
	 * overwritten from b. The row is matched by RemoteExpenseId or ExpenseId, depending on the
	 * mode.
	 */
	public void update(Receipt b, String sync_mode ) {

		SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();

		ContentValues values = new ContentValues();

		// STANDARD DETAILS
		values.put("RemoteExpenseId", b.RemoteExpenseID);
		values.put("RemoteInvoiceId", b.RemoteInvoiceID);
		values.put("CompanyId", b.CompanyID);
		values.put("UserId", b.UserID);
		values.put("ProjectId", b.ProjectID);
		values.put("ClientId", b.ClientID);
		values.put("ReceiptDate", b.ExpenseDate);
		values.put("Description", b.Description);
		values.put("Amount", b.Amount);
		values.put("TaxAmount", b.TaxAmount);
		values.put("TaxPercent", b.TaxPercent);

		values.put("IsDeleted", b.IsDeleted);
		values.put("IsFileOnCloud", b.IsFileOnCloud);
		values.put("Synced", b.Synced);
		values.put("Approved", b.Approved);
		values.put("Status", b.Status);

		// Remote updates keep the local image link
		if ( sync_mode.equals( "remote" )){
			// Matching on RemoteExpenseId updates every local row sharing that remote id, and
			// updates nothing if none has it yet.
			sqLiteDatabase.update("tblExpense", values, "RemoteExpenseId= ?",
					new String[] { String.valueOf(b.RemoteExpenseID) });
		} else {
			// Only local-mode updates write Link, and they match on the local ExpenseId key.
			values.put("Link", b.Link);
			sqLiteDatabase.update("tblExpense", values, "ExpenseId= ?",
					new String[] { String.valueOf(b.ExpenseID) });			
		}

		
		sqLiteDatabase.close();
	}

	/**
	 * Returns every row, deleted ones included, newest ReceiptDate first, with ExpenseId ascending
	 * within a date. Each map holds only expenseId, link, projectId, amount, taxamount and
	 * taxpercent, all as strings.
	 */
	public ArrayList<HashMap<String, String>> getReceiptList(String lang) {

		SQLiteDatabase sqLiteDatabase = dbHelper.getReadableDatabase();

		ArrayList<HashMap<String, String>> receiptList = new ArrayList<HashMap<String, String>>();

		String selectQuery = "SELECT  ExpenseId,Amount,TaxAmount,TaxPercent,ReceiptDate,Link,Description,CompanyId,UserId,ClientId,ProjectId,IsDeleted,Synced,RemoteExpenseId,RemoteInvoiceId,Approved,Status"

				+ " FROM tblExpense ORDER BY ReceiptDate DESC, ExpenseId ASC;";

		Cursor cursor = sqLiteDatabase.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {
			do {

				HashMap<String, String> receiptMap = new HashMap<String, String>();
				receiptMap.put("expenseId", cursor.getString(cursor
						.getColumnIndexOrThrow("ExpenseId")));

				receiptMap.put("link", cursor.getString(cursor
						.getColumnIndexOrThrow("Link")));

				int expenseId = cursor.getInt(cursor
						.getColumnIndexOrThrow("ExpenseId"));
				int projectId = cursor.getInt(cursor
						.getColumnIndexOrThrow("ProjectId"));
				cursor.getInt(cursor
						.getColumnIndexOrThrow("ClientId"));
				Double amount = cursor.getDouble(cursor
						.getColumnIndexOrThrow("Amount"));
				Double taxAmt = cursor.getDouble(cursor
						.getColumnIndexOrThrow("TaxAmount"));
				Double taxPerc = cursor.getDouble(cursor
						.getColumnIndexOrThrow("TaxPercent"));

				receiptMap.put("projectId", String.valueOf(projectId));
				// Overwrites the expenseId string put earlier with the integer form of the same
				// column.
				receiptMap.put("expenseId", String.valueOf(expenseId));
				// String.valueOf on a Double gives Java's default form, so an amount of 12.5
				// becomes "12.5", not "12.50".
				receiptMap.put("amount", String.valueOf(amount));
				receiptMap.put("taxamount", String.valueOf(taxAmt));
				receiptMap.put("taxpercent", String.valueOf(taxPerc));

				receiptList.add(receiptMap);

			} while (cursor.moveToNext());
		}

		cursor.close();
		sqLiteDatabase.close();

		return receiptList;

	}

	/**
	 * Always returns a Receipt object. When no row has this ExpenseId, it comes back with the
	 * Receipt defaults rather than null. ExpenseId is the primary key, so the loop runs at most
	 * once.
	 */
	public Receipt getReceiptById(int Id) {

		SQLiteDatabase sqLiteDatabase = dbHelper.getReadableDatabase();

		Receipt b = new Receipt();

		Cursor cursor = sqLiteDatabase
				.rawQuery(
						"SELECT  ExpenseId,RemoteExpenseId,RemoteInvoiceId,CompanyId,UserId,ClientId,ProjectId,ReceiptDate,Description,Amount,TaxAmount,TaxPercent,Link,Synced,IsFileOnCloud,IsDeleted,Approved,Status FROM tblExpense WHERE ExpenseId=?",
						new String[] { String.valueOf(Id) });

		if (cursor.moveToFirst()) {
			do {

				b.ExpenseID = cursor.getInt(cursor
						.getColumnIndexOrThrow("ExpenseId"));

				b.RemoteExpenseID = cursor.getInt(cursor
						.getColumnIndexOrThrow("RemoteExpenseId"));

				b.RemoteInvoiceID = cursor.getInt(cursor
						.getColumnIndexOrThrow("RemoteInvoiceId"));

				b.CompanyID = cursor.getInt(cursor
						.getColumnIndexOrThrow("CompanyId"));

				b.UserID = cursor.getInt(cursor.getColumnIndexOrThrow("UserId"));
				b.ClientID = cursor.getInt(cursor
						.getColumnIndexOrThrow("ClientId"));
				b.ProjectID = cursor.getInt(cursor
						.getColumnIndexOrThrow("ProjectId"));

				b.ExpenseDate = cursor.getString(cursor
						.getColumnIndexOrThrow("ReceiptDate"));

				b.Description = cursor.getString(cursor
						.getColumnIndexOrThrow("Description"));

				b.Amount = cursor.getDouble(cursor
						.getColumnIndexOrThrow("Amount"));
				b.TaxAmount = cursor.getDouble(cursor
						.getColumnIndexOrThrow("TaxAmount"));
				b.TaxPercent = cursor.getDouble(cursor
						.getColumnIndexOrThrow("TaxPercent"));

				b.Link = cursor.getString(cursor.getColumnIndexOrThrow("Link"));
				b.IsDeleted = cursor.getInt(cursor
						.getColumnIndexOrThrow("IsDeleted"));
				b.IsFileOnCloud = cursor.getInt(cursor
						.getColumnIndexOrThrow("IsFileOnCloud"));
				b.Synced = cursor.getInt(cursor.getColumnIndexOrThrow("Synced"));
				b.Approved = cursor.getInt(cursor
						.getColumnIndexOrThrow("Approved"));
				b.Status = cursor
						.getInt(cursor.getColumnIndexOrThrow("Status"));

				Log.d("TEST", "getReceiptById ID=" + b.ExpenseID);

			} while (cursor.moveToNext());
		}

		cursor.close();
		sqLiteDatabase.close();

		return b;

	}

	/**
	 * Counts rows whose ExpenseId equals either argument exactly, not the rows between them. For
	 * example, ids 3 and 7 give at most 2, and equal ids give at most 1.
	 */
	public int getReceiptCount(int minid, int maxid) {

		String countQuery = "SELECT count(*) as CNT FROM tblExpense WHERE ExpenseId=? OR ExpenseId=?";

		Log.d("SQL", "countQuery :" + countQuery);

		SQLiteDatabase sqLiteDatabase = dbHelper.getReadableDatabase();

		Cursor c = sqLiteDatabase.rawQuery(countQuery, new String[] {
				String.valueOf(minid), String.valueOf(maxid) });

		// The count(*) aggregate always returns one row, so moveToFirst cannot fail here.
		c.moveToFirst();
		int count = c.getInt(0);

		c.close();
		sqLiteDatabase.close();
		return count;

	}

	/**
	 * Lists local ids of the current user's rows with Synced=0, deleted rows included. It returns
	 * null rather than an empty array when there are none, so callers must check for null.
	 */
	public int[] getExpensesNotSynced() {

		String UserID = Prefs.Read(context, "userid");
		String companyID = Prefs.Read(context, "companyid");

		String countQuery = "SELECT ExpenseId "
				+ "FROM tblExpense WHERE CompanyId=? AND UserId=?"
				+ " AND Synced=0 ";

		int[] itemIdArray = null;

		Log.d("SQL", "countQuery :" + countQuery);

		SQLiteDatabase sqLiteDatabase = dbHelper.getReadableDatabase();

		Cursor c = sqLiteDatabase.rawQuery(countQuery, new String[] {
				String.valueOf(companyID), String.valueOf(UserID) });

		int rowCount = c.getCount();

		// The array is sized from getCount, so the do-while fills each slot exactly once.
		if (c != null && rowCount > 0  &&  c.moveToFirst()) {

			itemIdArray = new int[c.getCount()];

			int i = 0;

			do {

				itemIdArray[i] = (c.getInt(0));

				i++;

			} while (c.moveToNext());

		}

		c.close();
		sqLiteDatabase.close();

		return itemIdArray;

	}

	/**
	 * Builds one 8-column string row per non-deleted receipt of the current user, newest
	 * ReceiptDate first. It returns null when there are no rows or when any exception is thrown.
	 */
	public String[][] SelectReceiptDataForList(String currencySymbol) {

		String[][] returnArray = null;

		try {

			String userID  = Prefs.Read(context, "userid");
			String companyID  = Prefs.Read(context, "companyid");

			SQLiteDatabase sqLiteDatabase = dbHelper.getReadableDatabase();

			String SQL = "SELECT  ExpenseId,Description,Amount,Link,ReceiptDate,RemoteInvoiceId,Approved,Status"
					+ "  FROM tblExpense WHERE CompanyId=?"
					+ " AND UserId=? AND IsDeleted=0 "
					+ " ORDER BY ReceiptDate DESC;";

			Log.d("SQL", "EXPENSE SQL:" + SQL);

			Cursor c = sqLiteDatabase.rawQuery(SQL, new String[] {
					String.valueOf(companyID), String.valueOf(userID) });

			try {

			int num_recs = c.getCount();
			Log.d("TEST", "RECEIPT COUNT =" + c.getCount());

			if ( c != null && num_recs >0  && c.moveToFirst()   ) {

				int rows = c.getCount();
				int cols = c.getColumnCount();

				// cols comes from the SELECT, so it is 8 and matches the eight indexes written
				// below.
				returnArray = new String[rows][cols];


				int i = 0;

				do {

					int    expense_id  =     c.getInt(0);
					String description = c.getString(1);
					double amount      = c.getDouble(2); 
					String link        = c.getString(3); 
					String receipt_date =    c.getString(4);
					String invoice_id =    c.getString(5);
					String approved = c.getString(6);
					String status = c.getString(7);

					// Uses the default locale, so with "$" and 12.5 the text is "$ 12.50", or "$
					// 12,50" where the comma is the decimal separator.
					String formattedAmount = String.format("%s %.2f", currencySymbol, amount);

					// A null Link becomes an empty string, so callers can test the text without a
					// null check.
					if ( link == null )
						link = "";

					returnArray[i][0] = Integer.toString(expense_id);
					returnArray[i][1] = description;
					returnArray[i][2] = formattedAmount;
					returnArray[i][3] = link;
					returnArray[i][4] = receipt_date;
					returnArray[i][5] = invoice_id;
					returnArray[i][6] = approved;
					returnArray[i][7] = status;


					i++;

				} while (c.moveToNext());

			}

			} finally {
				// The inner finally closes the cursor even if filling the array throws; the outer
				// catch then discards any partial result.
				c.close();
			}
			sqLiteDatabase.close();

		} catch (Exception e) {
			Log.d("SQL", "ERROR is  " + e.getMessage().toString());
			returnArray = null;

		}

		return returnArray;

	}

	// CHECKS THAT THE DATABASE HAS THE REQUIRED FIELDS
	public boolean ReceiptDataStructureCheck()
	{

		// Returns true only when the table already has RemoteExpenseId. After a rebuild it still
		// returns false, which tells the caller the table was recreated.
		boolean retvalue = false;

        SQLiteDatabase sqLiteDatabase = dbHelper.getReadableDatabase();

        retvalue = isFieldExist( sqLiteDatabase, "tblExpense", "RemoteExpenseId" );

        if ( retvalue )
            Log.d("TEST", "Receipt - Data Structure OK");
        else {
            Log.d("TEST","Receipt - Field Missing Data Structure");
            try {
                // Dropping the table discards every stored receipt before the new schema is
                // created. The try lets a missing table fall through to CREATE.
                sqLiteDatabase.execSQL("DROP TABLE tblExpense");
                Log.d("TEST", "DROP TABLE tblExpense" );
            } catch (Exception er) {
                Log.d("TEST", "ERR:" + er.getMessage().toString());
            }

            // This schema is what the rest of the class reads and writes. It also has a Sent
            // column that no method here uses, and its defaults of 0 apply to flags that insert
            // does not set.
            sqLiteDatabase.execSQL("CREATE TABLE tblExpense(ExpenseId INTEGER PRIMARY KEY AUTOINCREMENT ,"
                    + "RemoteExpenseId INTEGER, RemoteInvoiceId INTEGER, ClientId INTEGER, ProjectId INTEGER, "
                    + "CompanyId INTEGER, UserId INTEGER, ReceiptDate TEXT, Description TEXT, Link TEXT, "
                    + "IsDeleted INTEGER DEFAULT(0), IsFileOnCloud INTEGER DEFAULT(0), Sent INTEGER DEFAULT(0), "
                    + "Synced INTEGER DEFAULT(0), Approved INTEGER DEFAULT(0), Status INTEGER DEFAULT(0), "
                    + "Amount NUMERIC DEFAULT(0), TaxAmount NUMERIC DEFAULT(0), TaxPercent NUMERIC DEFAULT(0) "
                    + ")");

            Log.d("TEST", "CREATE TABLE tblExpense(ExpenseId INTEGER PRIMARY KEY AUTOINCREMENT ,"
                    + "RemoteExpenseId INTEGER, RemoteInvoiceId INTEGER, ClientId INTEGER, ProjectId INTEGER, "
                    + "CompanyId INTEGER, UserId INTEGER, ReceiptDate TEXT, Description TEXT, Link TEXT, "
                    + "IsDeleted INTEGER DEFAULT(0), IsFileOnCloud INTEGER DEFAULT(0), Sent INTEGER DEFAULT(0), "
                    + "Synced INTEGER DEFAULT(0), Approved INTEGER DEFAULT(0), Status INTEGER DEFAULT(0), "
                    + "Amount NUMERIC DEFAULT(0), TaxAmount NUMERIC DEFAULT(0), TaxPercent NUMERIC DEFAULT(0) "
                    + ")");
        }

        return retvalue;

    }

    /**
     * Queries the table with LIMIT 0, which returns no rows but still carries the column names,
     * then looks up fieldName among them. A missing table throws, which is logged and reported as
     * false.
     */
    public boolean isFieldExist(SQLiteDatabase db, String TABLE_NAME, String fieldName) {

        boolean isExist = false;

        Cursor res = null;

        try {

            // TABLE_NAME is joined into the SQL text, since a table name cannot be a bound
            // parameter.
            res = db.rawQuery("SELECT * FROM " + TABLE_NAME + " LIMIT 0", null);

            if (res.getColumnIndex(fieldName) != -1) {

                isExist = true;

            }

        } catch (Exception e) {

            Log.d("TEST", "When checking whether a column exists in the table, an error occurred: " + e.getMessage());

        } finally {

            if (res != null) {

                res.close();

            }

        }

        return isExist;

    }

	/**
	 * Sums Amount over rows whose ExpenseId equals either argument, not a range. Ids 3 and 7 add
	 * at most two amounts, deleted rows included.
	 */
	public double getReceiptTotal(int minid, int maxid) {

		SQLiteDatabase sqLiteDatabase = dbHelper.getReadableDatabase();

		Cursor c = sqLiteDatabase
				.rawQuery(
						"SELECT sum(Amount) FROM tblExpense WHERE ExpenseId=? OR ExpenseId=? ",
						new String[] { String.valueOf(minid),
								String.valueOf(maxid) });

		c.moveToFirst();
		double sum = c.getDouble(0);

		c.close();
		sqLiteDatabase.close();

		return sum;

	}

	/**
	 * The args list must grow in the same order as the placeholders appear: company, user, date
	 * pair, client, then project. Empty datefrom drops the date filter, and "0" drops the client
	 * or project filter. The query has no ORDER BY.
	 */
	public ArrayList<HashMap<String, String>> getReceiptImageList( String datefrom, String dateto,String str_clients, String str_projects, String Sortby, boolean bDebug) {

        String UserID = Prefs.Read(context, "userid");
        String companyID = Prefs.Read(context, "companyid");

        String clientSQL;
        String projectSQL;
        String dateSQL;
        ArrayList<String> args = new ArrayList<String>();
        args.add(String.valueOf(companyID));
        args.add(String.valueOf(UserID));

        // When datefrom is empty, dateto is ignored entirely. ReceiptDate is TEXT, so the bounds
        // compare as strings and are inclusive at both ends.
        if ( !datefrom.equals( "" ) ){
            dateSQL = " AND ReceiptDate>=? AND ReceiptDate<=? ";
            args.add(datefrom);
            args.add(String.valueOf(dateto));
        }  else {
            dateSQL = " ";
        }

        if ( !str_clients.equals( "0" ) ){
            clientSQL = " AND ClientId=? ";
            args.add(str_clients);
        }  else {
            clientSQL = " ";
        }

        if (!str_projects.equals( "0" ) ){
            projectSQL = " AND ProjectId=? ";
            args.add(str_projects);
        }  else {
            projectSQL = " ";
        }


		String SQL = "SELECT  ExpenseId,ReceiptDate,Description,Amount,TaxAmount,TaxPercent,Link,RemoteExpenseId"
				+ " FROM tblExpense WHERE CompanyId=?"
				+ " AND UserId=? AND IsDeleted=0 " + dateSQL + clientSQL + projectSQL;

		SQLiteDatabase sqLiteDatabase = dbHelper.getReadableDatabase();

		Cursor c = sqLiteDatabase.rawQuery(SQL, args.toArray(new String[args.size()]));

		ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();

		if (c.moveToFirst()) {

			do {

				HashMap<String, String> datamap = new HashMap<String, String>();

				datamap.put("receipt_Id", c.getString(c.getColumnIndexOrThrow("ExpenseId")));
				
				Double amount = c.getDouble(c.getColumnIndexOrThrow("Amount"));
				datamap.put("amount", String.valueOf(amount));

				String category = c.getString(c.getColumnIndexOrThrow("Description"));
				datamap.put("category", category);

				String receipt_date = c.getString(c.getColumnIndexOrThrow("ReceiptDate"));
				datamap.put("receiptdate", receipt_date);

                String image_link = c.getString(c.getColumnIndexOrThrow("Link"));
                // Null and empty links both become "", so every map has a non-null link.
                if ( image_link==null || image_link.isEmpty() ) {
                    image_link ="";
                }

                datamap.put("link", image_link );

                data.add(datamap);

			} while (c.moveToNext());

		}

		c.close();
		sqLiteDatabase.close();

		return data;

	}

    /**
     * Returns the distinct Description values in ascending order, deleted rows included. It
     * returns null when the table is empty or on error.
     */
    public  String[] getCategories() {

        String[] catList = null;

        try {

            SQLiteDatabase sqLiteDatabase = dbHelper.getReadableDatabase();

            String SQL = "SELECT DISTINCT Description FROM tblExpense ORDER BY Description ASC;";

            Cursor c = sqLiteDatabase.rawQuery(SQL, null);

            int num_recs = c.getCount();

            if ( c != null && num_recs >0  && c.moveToFirst()   ) {

                catList = new String[ c.getCount() ];

                int i = 0;

                do {

                    catList[i] = c.getString(0);
                    i ++;

                } while (c.moveToNext());

            }

            c.close();
            sqLiteDatabase.close();

        } catch (Exception e) {
            Log.d("TEST", "ERROR is  " + e.getMessage().toString());
            catList = null;

        }

        return catList;

    }

    /**
     * True when the current company and user already have a row with this RemoteExpenseId,
     * counting soft-deleted rows as well.
     */
    public boolean getExpenseExists( String remoteexpenseID ) {

        String UserID = Prefs.Read(context, "userid");
        String companyID = Prefs.Read(context, "companyid");

        String countQuery = "SELECT count(*) FROM tblExpense WHERE CompanyId=? AND UserId=?"
                + " AND RemoteExpenseId=?";

        SQLiteDatabase sqLiteDatabase = dbHelper.getReadableDatabase();

        Cursor c = sqLiteDatabase.rawQuery(countQuery, new String[] {
                String.valueOf(companyID), String.valueOf(UserID), String.valueOf(remoteexpenseID) });

        c.moveToFirst();
        int count = c.getInt(0);

        c.close();
        sqLiteDatabase.close();

        return count > 0;

    }

    /**
     * Returns one total over non-deleted rows: SUM(Amount) when Sortby is "amount", and
     * SUM(TaxAmount) for any other value, such as "tax". The date, client and project filters work
     * as in getReceiptImageList.
     */
    public double sumExpensesForDateRange( String datefrom, String dateto,String str_clients, String str_projects, String Sortby, boolean bDebug) {

        Log.d("EXPE", "sumExpensesForDateRange");
        double return_sum = 0;

        UtilityFunctions utility   = new UtilityFunctions( context );
        boolean team_leader = utility.isTeamLeader();
        boolean is_admin_user = Prefs.ReadBoolean(context, "adminuser", false);

        String userID  = Prefs.Read(context, "userid");
        String companyID  = Prefs.Read(context, "companyid");

        String clientSQL;
        String projectSQL;
        String dateSQL;
        String userSQL = " AND UserId=? ";
        // Filter values are collected separately so they can be appended after the optional user
        // id, keeping each value aligned with its placeholder.
        ArrayList<String> filterArgs = new ArrayList<String>();

        if ( !datefrom.equals( "" ) ){
            dateSQL = " AND ReceiptDate>=? AND ReceiptDate<=? ";
            filterArgs.add(datefrom);
            filterArgs.add(String.valueOf(dateto));
        }  else {
            dateSQL = " ";
        }

        if ( !str_clients.equals( "0" ) ){
            clientSQL = " AND ClientId=? ";
            filterArgs.add(str_clients);
        }  else {
            clientSQL = " ";
        }

        if (!str_projects.equals( "0" ) ) {
            projectSQL = " AND ProjectId=? ";
            filterArgs.add(str_projects);
        }  else {
            projectSQL = " ";
        }

        ArrayList<String> args = new ArrayList<String>();
        args.add(String.valueOf(companyID));

        // Admins and team leaders see the totals of all users
        if (is_admin_user || team_leader ) {
            // Without the UserId clause, no user id is added, so the argument count still matches
            // the placeholders.
            userSQL = " ";
        } else {
            args.add(String.valueOf(userID));
        }
        args.addAll(filterArgs);

			 String SQL = "SELECT SUM(Amount) AS AMT, SUM(TaxAmount) AS TAXAMT FROM tblExpense WHERE CompanyId=?"
                    + userSQL  + " AND IsDeleted=0 " + dateSQL + clientSQL + projectSQL;

        Log.d("EXPE", "EXPENSE SQL:" + SQL);

        SQLiteDatabase sqLiteDatabase = dbHelper.getReadableDatabase();
        Cursor c = sqLiteDatabase.rawQuery(SQL, args.toArray(new String[args.size()]));

        try {

            int num_rows = c.getCount();
            Log.d("EXP", "recs :" + num_rows);

            // SUM always returns one row, so this branch runs whenever the query succeeds. Errors
            // are logged and the total stays 0.
            if ( c != null && num_rows >0  && c.moveToFirst()   ) {

                if ( Sortby.equals("amount") )
                    return_sum =   c.getDouble(0);  //  amount
                else
                    return_sum =   c.getDouble(1);  //  tax

            }

        } catch (Exception e) {
            Log.d("SQL", "EXPENSE SQL ERROR:" + e.toString() );
        } finally {
            c.close();
            sqLiteDatabase.close();
        }

        return return_sum;

    }

	public void receipttestdata( ) {

	}
	
	 /**
	  * Runs any SQL statement that returns no rows, logging it afterwards. Any exception is logged
	  * and not rethrown, so callers cannot tell whether the statement succeeded.
	  */
	 public void exec_sql(String SQL )
	 {
		
		 try {
			 
			 SQLiteDatabase sqLiteDatabase = dbHelper.getReadableDatabase(); 
			
			 
			 sqLiteDatabase.execSQL( SQL );
			 Log.d("REPO", SQL);
			 
			 sqLiteDatabase.close();
			 
		 } catch(Exception er ) {
			 Log.d("REPO", "ERROR is " + er.getMessage().toString() );
		 }
		
	 }

}
