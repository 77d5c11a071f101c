/*
 * Reads and writes rows of the tblClient table, taking the connection and every table and column
 * name from DBHelper. Each public method opens a readable or writable database, runs one statement
 * or query, closes the cursor and the database, and returns a plain value, a Client, a list of
 * string maps or a string grid for display. getClientList, SelectClientDataForList and
 * checkClientActive filter on the company id that Prefs stores under "companyid". The other
 * queries span every company. No state is kept between calls apart from the helper and the
 * application context.
 */
package com.zallalio.ttn;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.zallalio.ttn.Settings.Prefs;

import java.util.ArrayList;
import java.util.HashMap;

public class ClientRepo {

    /**
     * Builds connections for every method; each method closes the connection it opened before
     * returning, so only the helper object is reused across calls.
     */
    private DBHelper dbHelper;
    /**
     * The application context, passed to Prefs.Read to find the current company id; because it
     * comes from getApplicationContext, it does not hold the caller's own context.
     */
    protected Context context;

    /**
     * The helper gets the context exactly as passed, while the stored field keeps its application
     * context; no database is opened until a method runs.
     */
    public ClientRepo(Context context) {
        dbHelper = new DBHelper(context);
        this.context = context.getApplicationContext();
    }

    /**
     * Writes every field of the client as a new row, including its own ClientID and DefaultClient
     * flag. ClientID is INTEGER PRIMARY KEY in DBHelper, so it is the SQLite rowid, and the id
     * that db.insert returns is that ClientID: a client with ClientID 8 returns 8.
     * SQLiteDatabase.insert returns -1 when the row cannot be added, for example on a duplicate
     * ClientID. The long result is narrowed to int.
     */
    public  int insert(Client client) {

        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put(DBHelper.COLUMN_NAME, client.ClientName);
        values.put(DBHelper.COLUMN_PHONE, client.Phone);
        values.put(DBHelper.COLUMN_MANAGER, client.Manager);
        values.put(DBHelper.COLUMN_EMAIL, client.Email);
        values.put(DBHelper.COL_DEFAULTCLIENT,  client.defaultClient);
        values.put(DBHelper.COL_COMPANYID,  client.CompanyID);
        values.put(DBHelper.COL_ACTIVE,  client.Active);
        values.put(DBHelper.COLUMN_LINE1, client.Line1);
        values.put(DBHelper.COLUMN_LINE2, client.Line2);
        values.put(DBHelper.COLUMN_LINE3, client.Line3);
        values.put(DBHelper.COLUMN_LINE4, client.Line4);
        values.put(DBHelper.COL_PROJECT, client.Project);
        values.put(DBHelper.COL_HOURLYRATE, client.HourlyRate);
        values.put(DBHelper.COL_OTRATE, client.OTRate);
        values.put(DBHelper.COL_TRAVELRATE, client.TravelRate);
        values.put(DBHelper.COL_CLIENTID,  client.ClientID);
        values.put(DBHelper.COL_ENCRYPTED,  client.Encrypted);
        Log.d("TEST", "INSERT "+client.TravelRate);

        long id = db.insert(DBHelper.TABLE_CLIENT, null, values);
        db.close(); // Closing database connection

        return (int)id;
    }

    /**
     * Removes the row with this ClientID in whichever company it belongs to; an id with no row
     * deletes nothing and raises no error.
     */
    public void delete(int clientId) {

        SQLiteDatabase db = this.dbHelper.getWritableDatabase();

        db.delete(DBHelper.TABLE_CLIENT, DBHelper.COL_CLIENTID+ "= ?", new String[] { String.valueOf(clientId) });
        db.close(); // Closing database connection
    }

    /**
     * Matches on ClientID and overwrites every stored field except ClientID and DefaultClient,
     * which keep their current values. If no row has that ClientID, nothing is written and no row
     * is added.
     */
    public void update(Client client) {

        SQLiteDatabase db = this.dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(DBHelper.COLUMN_NAME, client.ClientName);
        values.put(DBHelper.COLUMN_PHONE, client.Phone);
        values.put(DBHelper.COLUMN_MANAGER, client.Manager);
        values.put(DBHelper.COLUMN_EMAIL, client.Email);
        values.put(DBHelper.COL_COMPANYID,  client.CompanyID);
        values.put(DBHelper.COL_ACTIVE,  client.Active);
        values.put(DBHelper.COLUMN_LINE1, client.Line1);
        values.put(DBHelper.COLUMN_LINE2, client.Line2);
        values.put(DBHelper.COLUMN_LINE3, client.Line3);
        values.put(DBHelper.COLUMN_LINE4, client.Line4);
        values.put(DBHelper.COL_HOURLYRATE, client.HourlyRate);
        values.put(DBHelper.COL_OTRATE, client.OTRate);
        values.put(DBHelper.COL_TRAVELRATE, client.TravelRate);
        values.put(DBHelper.COL_PROJECT, client.Project);
        values.put(DBHelper.COL_ENCRYPTED,  client.Encrypted);

        db.update(DBHelper.TABLE_CLIENT, values, DBHelper.COL_CLIENTID + "= ?", new String[] { String.valueOf(client.ClientID) });
        db.close(); // Closing database connection
    }

    /**
     * Builds one map per client of the current company, default clients first and then by name.
     * Each map has the keys client_Id, client_name, project, hourlyrate and defaultClient. An
     * empty list comes back when the company has no clients.
     */
    public ArrayList<HashMap<String, String>> getClientList(String currency) {

        String companyId = Prefs.Read(context, "companyid");

        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        String selectQuery =
                " SELECT  ClientID,ClientName,Project,HourlyRate,TravelRate,DefaultClient"
                        + " FROM " + DBHelper.TABLE_CLIENT
                        + " WHERE "+DBHelper.COL_COMPANYID+" = ?"
                        + " ORDER BY "+DBHelper.COL_DEFAULTCLIENT+" DESC, "+DBHelper.COLUMN_NAME+" ASC;";

        ArrayList<HashMap<String, String>> contactList = new ArrayList<>();

        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(companyId)});

        if (cursor.moveToFirst()) {
            do {
                HashMap<String, String> contact = new HashMap<>();


                // Indexes are looked up by name, so the order of the SELECT list does not matter,
                // but each name must appear in it. The SELECT spells the names as literals, so
                // renaming a DBHelper constant without editing that text makes
                // getColumnIndexOrThrow throw.
                int col0 = cursor.getColumnIndexOrThrow(DBHelper.COL_CLIENTID);
                int col1 = cursor.getColumnIndexOrThrow(DBHelper.COLUMN_NAME);
                int col2 = cursor.getColumnIndexOrThrow(DBHelper.COL_PROJECT);

                int defaultclient = cursor.getInt(cursor.getColumnIndexOrThrow(DBHelper.COL_DEFAULTCLIENT));

                String strdefaultclient = "";
                // Only a stored DefaultClient of exactly 1 gets the "(Default)" label; 0 or any
                // other value leaves it empty.
                if(defaultclient==1) { strdefaultclient ="(Default)"; }

                contact.put("client_Id", cursor.getString(col0));
                contact.put("client_name", cursor.getString(col1));
                contact.put("project", cursor.getString(col2));
                // The currency string is joined to Java's printed form of the double, so "$" with
                // a stored rate of 20 gives "$20.0", and 12.5 gives "$12.5".
                contact.put("hourlyrate", currency+cursor.getDouble(cursor.getColumnIndexOrThrow(DBHelper.COL_HOURLYRATE)));
                contact.put("defaultClient", strdefaultclient);
                contactList.add(contact);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();
        return contactList;
    }

    /**
     * Fills a new Client from the row with this ClientID. ClientID is the primary key, so the loop
     * runs at most once. When no row matches, the Client comes back as its no-argument constructor
     * left it, not null.
     */
    public Client getClientById(int clientid) {

        SQLiteDatabase db = this.dbHelper.getReadableDatabase();

        // CompanyID is not in this list, so the returned Client's CompanyID is not filled from the
        // database. Every name read below must appear here, or getColumnIndexOrThrow throws.
        String selectQuery = "SELECT  ClientID,ClientName,Project,"+DBHelper.COLUMN_EMAIL+","+DBHelper.COLUMN_MANAGER+","+DBHelper.COLUMN_PHONE+","+DBHelper.COL_HOURLYRATE+","+DBHelper.COL_OTRATE+","+DBHelper.COL_TRAVELRATE+","+DBHelper.COL_DEFAULTCLIENT+","+DBHelper.COLUMN_LINE1+","+DBHelper.COLUMN_LINE2+","+DBHelper.COLUMN_LINE3+","+DBHelper.COLUMN_LINE4+","+DBHelper.COL_ENCRYPTED+","+DBHelper.COL_ACTIVE
                             + " FROM " + DBHelper.TABLE_CLIENT +" WHERE ClientID=?";


        Client client = new Client();

        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(clientid)});

        if (cursor.moveToFirst()) {
            do {

                client.ClientID = cursor.getInt(cursor.getColumnIndexOrThrow(DBHelper.COL_CLIENTID));
                client.ClientName = cursor.getString(cursor.getColumnIndexOrThrow(DBHelper.COLUMN_NAME));

                client.Manager = cursor.getString(cursor.getColumnIndexOrThrow(DBHelper.COLUMN_MANAGER));
                client.Email = cursor.getString(cursor.getColumnIndexOrThrow(DBHelper.COLUMN_EMAIL));
                client.Phone = cursor.getString(cursor.getColumnIndexOrThrow(DBHelper.COLUMN_PHONE));

                client.defaultClient = cursor.getInt(cursor.getColumnIndexOrThrow(DBHelper.COL_DEFAULTCLIENT));
                client.Active = cursor.getInt(cursor.getColumnIndexOrThrow(DBHelper.COL_ACTIVE));
                client.Project = cursor.getString(cursor.getColumnIndexOrThrow(DBHelper.COL_PROJECT));
                client.HourlyRate = cursor.getDouble(cursor.getColumnIndexOrThrow(DBHelper.COL_HOURLYRATE));
                client.OTRate = cursor.getDouble(cursor.getColumnIndexOrThrow(DBHelper.COL_OTRATE));
                client.TravelRate = cursor.getDouble(cursor.getColumnIndexOrThrow(DBHelper.COL_TRAVELRATE));

                client.Line1 = cursor.getString(cursor.getColumnIndexOrThrow(DBHelper.COLUMN_LINE1));
                client.Line2 = cursor.getString(cursor.getColumnIndexOrThrow(DBHelper.COLUMN_LINE2));
                client.Line3 = cursor.getString(cursor.getColumnIndexOrThrow(DBHelper.COLUMN_LINE3));
                client.Line4 = cursor.getString(cursor.getColumnIndexOrThrow(DBHelper.COLUMN_LINE4));

                client.Encrypted = cursor.getInt(cursor.getColumnIndexOrThrow(DBHelper.COL_ENCRYPTED));


            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return client;
    }


    /**
     * Counts every row across all companies and Active values. count(*) always yields exactly one
     * row, so moveToFirst succeeds and an empty table gives 0.
     */
    public int getClientCount() {
        SQLiteDatabase dbh = this.dbHelper.getReadableDatabase();
        Cursor cursor = dbh.rawQuery("SELECT count(*) FROM "+DBHelper.TABLE_CLIENT, null);
        cursor.moveToFirst();
        int count= cursor.getInt(0);
        cursor.close();
        dbh.close();
        return count;
    }



    /**
     * Seeds one sample client for company 1, flagged as default. No ClientID is given, so SQLite
     * assigns one above the largest existing rowid, or 1 in an empty table. Active takes its
     * column default of 1, while Phone, the address lines and LastUpdate stay NULL.
     */
    public void clienttestdata() {

        SQLiteDatabase db = this.dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(DBHelper.COLUMN_NAME, "My Default Client");
        values.put(DBHelper.COL_PROJECT, "My Project");
        values.put(DBHelper.COLUMN_MANAGER, "My Manager");
        values.put(DBHelper.COL_HOURLYRATE, 20);
        values.put(DBHelper.COL_OTRATE, 1.5);
        values.put(DBHelper.COL_TRAVELRATE, .55);
        values.put(DBHelper.COLUMN_EMAIL, "email@client.com");
        values.put(DBHelper.COL_DEFAULTCLIENT, 1);

        values.put(DBHelper.COL_COMPANYID,  1);
        values.put(DBHelper.COL_ENCRYPTED,  0);

        db.insert(DBHelper.TABLE_CLIENT, null, values);
        db.close();
    }

    /**
     * Returns ten display strings per client of the current company, ordered default first, then
     * higher Active first, then by name. The columns are 0 id, 1 name, 2 project, 3 hourly text, 4
     * travel text, 5 DefaultClient, 6 Active, 7 Encrypted, 8 email and 9 phone, so Active and
     * Encrypted sit in the opposite order to the SELECT. It returns null both when no client
     * qualifies and when any exception is raised.
     */
    public String[][] SelectClientDataForList(String currencysymbol, String milesstring){

        String arrData [][] = null;
        String g_CompanyID;
        String setWhereStatement;
        String selectQuery;
        Cursor cursor;

        int ClientID;
        String ClientName;
        String Project;
        String Email;
        double HourlyRate;
        double TravelRate;
        int DefaultClient;
        int Encrypted;
        int Active;
        String Phone;

        try {
            // init DB and get companyid
            g_CompanyID = Prefs.Read(context, "companyid");
            Log.d("TEST", "companyid="+g_CompanyID);

            SQLiteDatabase db = this.dbHelper.getReadableDatabase();

            // Active 2 is the only value excluded; clients with Active 0 still appear, sorted
            // after those with Active 1.
            setWhereStatement = " WHERE CompanyID=? AND Active!=2 ";

            selectQuery = "SELECT  ClientID,ClientName,Project,Email,HourlyRate,TravelRate,DefaultClient,Encrypted,Active,"+DBHelper.COLUMN_PHONE+" "
                        + " FROM " + DBHelper.TABLE_CLIENT + setWhereStatement
                        + " ORDER BY "+DBHelper.COL_DEFAULTCLIENT+" DESC, "+DBHelper.COL_ACTIVE+" DESC, "+DBHelper.COLUMN_NAME+" ASC;";

            // The reads below use fixed positions 0 to 9, so they depend on the exact column order
            // of this SELECT; reordering the list moves values into the wrong fields without an
            // error.
            cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(g_CompanyID)});
            Log.d("TEST", selectQuery);

            cursor.getCount();


            if ((cursor != null) && (cursor.moveToFirst())) {
                // The grid is the cursor's row count by its ten columns, and count rises once per
                // cursor row, so every row index stays in bounds.
                arrData = new String[cursor.getCount()][cursor.getColumnCount()];

                int count =0;
                do {
                    ClientID = cursor.getInt(0);
                    ClientName = cursor.getString(1);
                    Project = cursor.getString(2);
                    Email = cursor.getString(3);

                    HourlyRate = cursor .getDouble(4);
                    TravelRate = cursor .getDouble(5);

                    DefaultClient = cursor.getInt(6);
                    Encrypted = cursor.getInt(7);
                    Active = cursor.getInt(8);
                    Phone = cursor.getString(9);


                    // fill the list row
                    arrData[count][0] = Integer.toString(ClientID);
                    arrData[count][1] = ClientName;
                    arrData[count][2] = Project;
                    // With currencysymbol "$" and a stored rate of 20 this gives "$20.0 / hr"; on
                    // the next line a travel rate of 0.55 and milesstring "mi" give "$0.55 / mi".
                    arrData[count][3] = currencysymbol + Double.toString(HourlyRate) + " / hr";
                    arrData[count][4] = currencysymbol + Double.toString(TravelRate) + " / "+milesstring+"";
                    arrData[count][5] = Integer.toString(DefaultClient);
                    arrData[count][6] = Integer.toString(Active);
                    arrData[count][7] = Integer.toString(Encrypted);

                    arrData[count][8] = Email;
                    arrData[count][9] = Phone;


                    count++;

                } while (cursor.moveToNext());



            }

            cursor.close();
            db.close();
            Log.d("TEST", "SelectClientDataForList arrData="+(arrData == null ? 0 : arrData.length));
        } catch ( Exception e ) {
            // Any failure, including a database that cannot be opened or a null company id, is
            // logged under TEST and reported to the caller as null.
            Log.d("TEST", "ERROR is  "+e.getMessage());
            return null;
        }
        return arrData;

    }

    /**
     * The id arrives as a string and is bound as a parameter; SQLite converts it against the
     * INTEGER column, so "5" matches ClientID 5. The method returns true when a row matches in any
     * company.
     */
    public boolean getClientExists(String ClientIDs) { // return BOOLEAN

        boolean doesrecExists = false;

        String query = "SELECT count(*) FROM "+DBHelper.TABLE_CLIENT+" WHERE ClientID=?";

        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(ClientIDs)});
        cursor.moveToFirst();
        int count = cursor.getInt(0);

        cursor.close();
        db.close();

        if(count>0 ) { doesrecExists = true; }

    return doesrecExists;
    }


    /**
     * One more than the largest ClientID across all companies: with 7 as the highest stored id
     * this returns 8.
     */
    public int getNextAutoID() { // return INT
        int maxIDs;

        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT MAX(ClientID) FROM "+DBHelper.TABLE_CLIENT, null);
        cursor.moveToFirst();
        maxIDs = cursor.getInt(0);
        cursor.close();
        db.close();

        // increment to next ID - to be used when adding new

        maxIDs++;

        Log.d("REPO", "getNextClientID = "+maxIDs);

        return maxIDs;
    }


    /**
     * Returns the name for this ClientID, or "" when no row exists. The int id is written into the
     * SQL text as its decimal digits rather than bound.
     */
    public String getClientName(int clientid) { // return String

        String clientname = "";


        String query = "SELECT "+DBHelper.COLUMN_NAME+" FROM "+DBHelper.TABLE_CLIENT+" WHERE ("+DBHelper.COL_CLIENTID+"="+clientid+") LIMIT 1;";

        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            clientname = cursor.getString(0);
        }
        cursor.close();

        db.close();

        return clientname;
    }

    /**
     * Finds a client whose name matches exactly in any company and returns its ClientID, or 0 when
     * nothing matches. With duplicate names, LIMIT 1 returns only one of the ids.
     */
    public int getClientId(String cname) { // return INT

        int rec_id= 0;

        SQLiteDatabase db = this.dbHelper.getReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT " + DBHelper.COL_CLIENTID + " FROM " + DBHelper.TABLE_CLIENT + " WHERE (" + DBHelper.COLUMN_NAME + "=?) LIMIT 1;", new String[]{cname});

        if (cursor.moveToFirst()) {

            rec_id = cursor.getInt(0);
        }
        cursor.close();
        db.close();

        return rec_id;

    }


    /**
     * Picks the name of an active client flagged as default. If there is none, it falls back to
     * any active client, and returns "" when no client is active. Neither query filters by
     * company.
     */
    public String getDefaultClientName() { // return String

        String clientname = "";


        SQLiteDatabase db = this.dbHelper.getReadableDatabase();

        String query = "SELECT "+DBHelper.COLUMN_NAME+" FROM "+DBHelper.TABLE_CLIENT+" WHERE "+DBHelper.COL_DEFAULTCLIENT+"=1 and active=1 LIMIT 1";

        Cursor cursor = db.rawQuery(query, null);
        Log.d("INS", "cursor.getCount() = "+cursor.getCount());

        // getCount forces the first query to run so the branch can see whether a default exists.
        // That cursor stays open while the fallback query runs and is closed after the branch.
        if(cursor.getCount()==0){
            // there is no default client yet, so take the first active client
            query = "SELECT "+DBHelper.COLUMN_NAME+" FROM "+DBHelper.TABLE_CLIENT+" WHERE "+DBHelper.COL_ACTIVE+"=1 LIMIT 1";
            Cursor activeCursor = db.rawQuery(query, null);
            if (activeCursor.moveToFirst()) {
                clientname = activeCursor.getString(0);
            }

            activeCursor.close();

        } else{
            if (cursor.moveToFirst()) {
                clientname = cursor.getString(0);
            }

        }
        Log.d("INS", "DEFAULT CLIENT = "+clientname);

        cursor.close();

        db.close();

        return clientname;
    }


    /**
     * Reports whether the client with this id in the current company has Active equal to 1.
     * Because active starts at 1, a missing id, or a client of another company, counts as active
     * and returns true. Only a found row with another value, such as 0 or 2, returns false.
     */
    public boolean checkClientActive(int autoid) {

        boolean status = false;
        int active=1;
        String query = "SELECT "+DBHelper.COL_ACTIVE+" FROM "+DBHelper.TABLE_CLIENT+" WHERE ( "+DBHelper.COL_CLIENTID+"="+autoid+" AND "+DBHelper.COL_COMPANYID+"=? ) LIMIT 1;";

        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(Prefs.Read(context, "companyid"))});

        if (cursor.moveToFirst()) {
            active = cursor.getInt(0);
        }

        cursor.close();
        db.close();

        if(active==1){ status = true; }

        return status;
    }

}
