/*
 * Reads and writes time-entry rows in the app's local SQLite database through DBHelper, and builds
 * the weekly summaries, per-entry grids, one-week timesheet pages, daily totals and money amounts
 * that lists and PDF reports show. Every method takes its own database handle from dbHelper, and
 * most close it before returning, so no connection or cursor state is shared between calls; get()
 * instead hands its open cursor to the caller. Role comes from Prefs and
 * UtilityFunctions.isTeamLeader: admins and team leaders are scoped to a whole company, other
 * users to their own userid. Report queries skip rows flagged isDeleted, while delete() removes
 * rows outright. Most report results are String grids whose column positions are a fixed contract
 * with the callers.
 */
package com.zallalio.ttn.Structs;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.Log;

import com.zallalio.ttn.DBHelper;
import com.zallalio.ttn.R;
import com.zallalio.ttn.Settings.Prefs;
import com.zallalio.ttn.UtilityFunctions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Holds no cached rows or open cursors between calls; each public method is self-contained and can
 * be called in any order.
 */
public class TimeEntryRepo {

    /**
     * Application context captured in the constructor, used for Prefs reads, UtilityFunctions
     * instances and string resources in the report methods.
     */
    protected Context context;
    /**
     * Source of a fresh SQLiteDatabase handle on every call; no method keeps a handle in a field.
     */
    private DBHelper dbHelper;

    /**
     * DBHelper receives the caller's context, but the stored field keeps only the application
     * context, so a repository that outlives an Activity does not keep that Activity alive.
     */
    public TimeEntryRepo(Context context) {
        this.dbHelper = new DBHelper(context);
        this.context = context.getApplicationContext();
    }

    /**
     * Creates a tblTimeEntry row from the entry's fields, copying TimeEntryID and
     * RemoteTimeEntryID as given rather than generating them; AutoID is not supplied. Returns the
     * value of SQLiteDatabase.insert narrowed to int: the new row id, or -1 when the insert fails.
     * The three preformatted hour-string columns that update writes are not set here.
     */
    public int insert(TimeEntry TimeEntry) {
        //Open connection to write data
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("TimeEntryID", TimeEntry.TimeEntryID);
        values.put("RemoteTimeEntryID", TimeEntry.RemoteTimeEntryID);
        values.put("UserID", TimeEntry.UserID);
        values.put("CompanyID", TimeEntry.CompanyID);
        values.put("ClientID", TimeEntry.ClientID);
        values.put("ProjectID", TimeEntry.ProjectID);
        values.put("EntryDate", TimeEntry.EntryDate);
        values.put("Task", TimeEntry.Task);
        values.put("Comments", TimeEntry.Comments);
        values.put("StartTime", TimeEntry.StartTime);
        values.put("BreakTime", TimeEntry.BreakTime);
        values.put("OverTime", TimeEntry.OverTime);
        values.put("FinishTime", TimeEntry.FinishTime);
        values.put("HoursNormal", TimeEntry.HoursNormal);
        values.put("HoursOverTime", TimeEntry.HoursOverTime);
        values.put("HoursTotal", TimeEntry.HoursTotal);
        values.put("Status", TimeEntry.Status);
        values.put("Submitted", TimeEntry.submitted);
        values.put("Approved", TimeEntry.approved);
        values.put("HoursTimeHalf",TimeEntry.HoursTimeHalf);
        values.put("HoursDoubleTime",TimeEntry.HoursDoubleTime);
        values.put("sickleave", TimeEntry.sickleave);
        values.put("Annualleave", TimeEntry.annualleave);
        values.put("otherleave", TimeEntry.otherleave);
        values.put("lafh", TimeEntry.lafh);
        values.put("CostApplied", TimeEntry.CostApplied);
        values.put("ChargeOutApplied", TimeEntry.ChargeOutApplied);
        values.put("LAFHApplied", TimeEntry.LafhApplied);
        values.put("isDeleted", TimeEntry.isDeleted);
        values.put("entrymethod", TimeEntry.EntryMethod);
        values.put("invoiceno", TimeEntry.InvoiceNo);
        values.put("RemoteInvoiceID", TimeEntry.RemoteInvoiceID);
        values.put("Measurement", TimeEntry.Measurement);
        values.put("clientApprovalCode", TimeEntry.clientApprovalCode);
        values.put("clientApproved", TimeEntry.clientApproved);
        values.put("geolat", TimeEntry.geolat);
        values.put("geolong", TimeEntry.geolong);
        values.put("location", TimeEntry.location);
        values.put("Encrypted", TimeEntry.encrypted);
        values.put("OTTier1Rate", TimeEntry.ot1Rate);
        values.put("OTTier2Rate", TimeEntry.ot2Rate);
        values.put("spare1", TimeEntry.spare1);
        values.put("Fullname", TimeEntry.Fullname);
        values.put("PaidBreak", TimeEntry.PaidBreak);
        values.put("UserIDCreator", TimeEntry.UserIDCreator);
        values.put("Project", TimeEntry.Project);
        values.put("Client", TimeEntry.Client);
        values.put("CustomRate", TimeEntry.CustomRate);
        // decimal break time
        UtilityFunctions uf=new UtilityFunctions(context);
        // The break is stored a second time as a decimal number next to the BreakTime text so SQL
        // sums, such as PD1 and PD2 in UserSummary, can add breaks without parsing strings. It has
        // to be recomputed whenever BreakTime changes, which update, insertTimeForm and
        // updateTimesAndHours also do.
        double decimal = uf.convertTimeToDecimal(TimeEntry.BreakTime);
        values.put("DecimalBreakTime",decimal);

        long TimeEntry_Id = db.insert("tblTimeEntry", null, values);
        db.close(); // Closing database connection

        // The cast keeps only the low 32 bits of the row id, so a row id above Integer.MAX_VALUE
        // would not come back intact; -1 stays -1.
        return (int) TimeEntry_Id;
    }



    /**
     * Removes the row permanently by AutoID. The report queries in this class skip rows whose
     * isDeleted flag is set, but this method does not use that flag. An id that matches no row
     * deletes nothing and raises no error.
     */
    public void delete(int TimeEntry_Id) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        db.delete("tblTimeEntry", "AutoID= ?", new String[] { String.valueOf(TimeEntry_Id) });

        Log.d("CALC", "DELETE REC:" + TimeEntry_Id);
        db.close(); // Closing database connection
    }

    /**
     * Writes only the Submitted and Approved flags. The row is found by comparing the AutoID
     * column with the entry's TimeEntryID field, so the caller must have TimeEntryID holding the
     * local AutoID for the intended row to change; when nothing matches, no row changes.
     */
    public void update_sent_paid(TimeEntry TimeEntry) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("Submitted", TimeEntry.submitted);
        values.put("Approved", TimeEntry.approved);

        String where = "AutoID" + "= ?";
        db.update("tblTimeEntry", values, where, new String[]{String.valueOf(TimeEntry.TimeEntryID)});
        db.close();
    }

    /**
     * Rewrites nearly every column of the rows whose RemoteTimeEntryID equals the entry's
     * RemoteTimeEntryID. Because the key is the remote id rather than AutoID, every local row
     * carrying that same remote value receives identical data, and a remote id that matches
     * nothing updates no rows without any signal to the caller.
     */
    public void update(TimeEntry TimeEntry) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("TimeEntryID", TimeEntry.TimeEntryID);
        values.put("RemoteTimeEntryID", TimeEntry.RemoteTimeEntryID);
        values.put("EntryDate", TimeEntry.EntryDate);
        values.put("UserID", TimeEntry.UserID);
        values.put("CompanyID", TimeEntry.CompanyID);
        values.put("ClientID", TimeEntry.ClientID);
        values.put("ProjectID", TimeEntry.ProjectID);
        values.put("Task", TimeEntry.Task);
        values.put("Comments", TimeEntry.Comments);
        values.put("StartTime", TimeEntry.StartTime);
        values.put("BreakTime", TimeEntry.BreakTime);
        values.put("OverTime", TimeEntry.OverTime);
        values.put("FinishTime", TimeEntry.FinishTime);
        values.put("HoursNormal", TimeEntry.HoursNormal);
        values.put("HoursOverTime", TimeEntry.HoursOverTime);
        values.put("HoursTotal", TimeEntry.HoursTotal);
        values.put("Status", TimeEntry.Status);
        values.put("Submitted", TimeEntry.submitted);
        values.put("Approved", TimeEntry.approved);
        values.put("HoursTimeHalf",TimeEntry.HoursTimeHalf);
        values.put("HoursDoubleTime",TimeEntry.HoursDoubleTime);
        // Unlike insert and insertTimeForm, this path also stores the three preformatted hour
        // strings, which getTimeEntryById reads back.
        values.put("HoursNormalString", TimeEntry.HoursNormalString);
        values.put("hoursTimeHalfString", TimeEntry.HoursTimeHalfString);
        values.put("HoursDoubleTimeString",TimeEntry.HoursDoubleTimeString);
        values.put("Fullname",TimeEntry.Fullname);
        values.put("sickleave", TimeEntry.sickleave);
        values.put("Annualleave", TimeEntry.annualleave);
        values.put("otherleave", TimeEntry.otherleave);
        values.put("lafh", TimeEntry.lafh);
        values.put("CostApplied", TimeEntry.CostApplied);
        values.put("ChargeOutApplied", TimeEntry.ChargeOutApplied);
        values.put("LAFHApplied", TimeEntry.LafhApplied);
        values.put("isDeleted", TimeEntry.isDeleted);
        values.put("entrymethod", TimeEntry.EntryMethod);
        values.put("invoiceno", TimeEntry.InvoiceNo);
        values.put("RemoteInvoiceID", TimeEntry.RemoteInvoiceID);
        values.put("Measurement", TimeEntry.Measurement);
        values.put("clientApprovalCode", TimeEntry.clientApprovalCode);
        values.put("clientApproved", TimeEntry.clientApproved);
        values.put("geolat", TimeEntry.geolat);
        values.put("geolong", TimeEntry.geolong);
        values.put("location", TimeEntry.location);
        values.put("Encrypted", TimeEntry.encrypted);
        values.put("OTTier1Rate", TimeEntry.ot1Rate);
        values.put("OTTier2Rate", TimeEntry.ot2Rate);
        values.put("spare1", TimeEntry.spare1);
        values.put("PaidBreak", TimeEntry.PaidBreak);
        values.put("UserIDCreator", TimeEntry.UserIDCreator);
        values.put("Project", TimeEntry.Project);
        values.put("Client", TimeEntry.Client);
        values.put("CustomRate", TimeEntry.CustomRate);
        // decimal break time
        UtilityFunctions uf=new UtilityFunctions(context);
        // Recomputed from BreakTime on every update so the text and decimal break columns stay in
        // step.
        double decimal = uf.convertTimeToDecimal(TimeEntry.BreakTime);
        values.put("DecimalBreakTime",decimal);

        Log.d("REPO1", "REPO UPDATE TimeEntry.RemoteID :" + TimeEntry.RemoteTimeEntryID);
        Log.d("REPO1", "REPO UPDATE  decimal brk:" + decimal);
        Log.d("REPO1", "REPO UPDATE  submitted:" + TimeEntry.submitted);


        // The affected-row count that update returns is discarded, so the caller cannot tell
        // whether any row matched.
        db.update("tblTimeEntry", values, "RemoteTimeEntryID= ?", new String[] { String.valueOf(TimeEntry.RemoteTimeEntryID) });
        db.close();
    }

    /**
     * Returns a live cursor over the table named TimeEntry in Id order. Neither the cursor nor the
     * database is closed here: the caller owns the cursor and must close it after reading.
     */
    public Cursor get(){
        SQLiteDatabase db= dbHelper.getWritableDatabase();
        Cursor cursor=db.rawQuery("SELECT * FROM TimeEntry ORDER BY Id ASC", null);
        return cursor;
    }

    /**
     * Lists every tblTimeEntry row, soft-deleted ones included since there is no isDeleted filter,
     * newest EntryDate first. Each row becomes a map with lowercase keys; only fifteen of the
     * selected columns are copied into it, all read as strings via Cursor.getString. An empty
     * table gives an empty list, never null.
     */
    public ArrayList<HashMap<String, String>> getTimeEntryList() {
        //Open connection to read only
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();

        ArrayList<HashMap<String, String>> TimeEntryList = new ArrayList<HashMap<String, String>>();
        // EntryDate sorts chronologically as text only while it is stored year first, as
        // yyyy-MM-dd, the form the other methods here parse.
        String selectQuery =
                "SELECT  AutoID,TimeEntryID,RemoteTimeEntryID,UserID,CompanyID,ClientID,ProjectID,Task," +
                        "HoursNormal,HoursOverTime,HoursTotal,EntryDate,StartTime,BreakTime,OverTime,FinishTime," +
                        "Comments,Status,Submitted,Approved,HoursTimeHalf,HoursDoubleTime,HoursNormalString," +
                        "hoursTimeHalfString,HoursDoubleTimeString,Fullname,sickleave,Annualleave,otherleave,lafh," +
                        "CostApplied,ChargeOutApplied,LAFHApplied,isDeleted,geolat,geolong,invoiceno,RemoteInvoiceID," +
                        "Measurement,clientApprovalCode,clientApproved,Encrypted,entrymethod" +
                        "  FROM tblTimeEntry" +
                        "  ORDER BY EntryDate DESC ";

        // Execute query
        Cursor cursor = db.rawQuery(selectQuery, null);
        // Get TimeEntry details if any
        if (cursor.moveToFirst()) {
            do {
                HashMap<String, String> TimeEntryMap = new HashMap<String, String>();
                // getColumnIndexOrThrow makes a renamed or missing column fail with
                // IllegalArgumentException instead of silently reading a wrong index.
                TimeEntryMap.put("id", cursor.getString(cursor.getColumnIndexOrThrow("AutoID")));
                TimeEntryMap.put("timeentryid", cursor.getString(cursor.getColumnIndexOrThrow("TimeEntryID")));
                TimeEntryMap.put("remoteid", cursor.getString(cursor.getColumnIndexOrThrow("RemoteTimeEntryID")));
                TimeEntryMap.put("projectid", cursor.getString(cursor.getColumnIndexOrThrow("ProjectID")));
                TimeEntryMap.put("clientid", cursor.getString(cursor.getColumnIndexOrThrow("ClientID")));
                TimeEntryMap.put("entrydate", cursor.getString(cursor.getColumnIndexOrThrow("EntryDate")));
                TimeEntryMap.put("submitted", cursor.getString(cursor.getColumnIndexOrThrow("Submitted")));
                TimeEntryMap.put("approved", cursor.getString(cursor.getColumnIndexOrThrow("Approved")));
                TimeEntryMap.put("starttime", cursor.getString(cursor.getColumnIndexOrThrow("StartTime")));
                TimeEntryMap.put("breaktime", cursor.getString(cursor.getColumnIndexOrThrow("BreakTime")));
                TimeEntryMap.put("overtime", cursor.getString(cursor.getColumnIndexOrThrow("OverTime")));
                TimeEntryMap.put("finishtime", cursor.getString(cursor.getColumnIndexOrThrow("FinishTime")));
                TimeEntryMap.put("hoursnormal", cursor.getString(cursor.getColumnIndexOrThrow("HoursNormal")));
                TimeEntryMap.put("hoursovertime", cursor.getString(cursor.getColumnIndexOrThrow("HoursOverTime")));
                TimeEntryMap.put("hourstotal", cursor.getString(cursor.getColumnIndexOrThrow("HoursTotal")));
                TimeEntryList.add(TimeEntryMap);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return TimeEntryList;

    }

    /**
     * Loads one entry by its local AutoID into a new TimeEntry. When no row matches, the
     * default-constructed TimeEntry is returned unchanged, never null, so a caller must inspect a
     * field such as AutoID to notice the miss.
     */
    public TimeEntry getTimeEntryById(int Id) {

        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        TimeEntry TimeEntry = new TimeEntry();

        String selectQuery =
                "SELECT  AutoID,TimeEntryID,RemoteTimeEntryID,UserID,CompanyID,ClientID,ProjectID,Task," +
                        "HoursNormal,HoursOverTime,HoursTotal,EntryDate,StartTime,BreakTime,OverTime,FinishTime," +
                        "Comments,Status,Submitted,Approved,HoursTimeHalf,HoursDoubleTime,HoursNormalString," +
                        "hoursTimeHalfString,HoursDoubleTimeString,Fullname,sickleave,Annualleave,otherleave,lafh," +
                        "CostApplied,ChargeOutApplied,LAFHApplied,isDeleted,invoiceno,RemoteInvoiceID,Measurement," +
                        "clientApprovalCode,clientApproved,geolat,geolong,location,Encrypted,entrymethod," +
                        "OTTier1Rate,OTTier2Rate, spare1, PaidBreak, UserIDCreator, Project, Client, CustomRate " +
                        " FROM tblTimeEntry WHERE AutoID=?";

        Cursor cursor = db.rawQuery(selectQuery,  new String[] { String.valueOf(Id) } );
        // If several rows matched, each pass overwrites the same object and the last row's values
        // remain; keyed on AutoID a single row is expected.
        if (cursor.moveToFirst()) {
            do {
                TimeEntry.AutoID= cursor.getInt(cursor.getColumnIndexOrThrow("AutoID"));
                TimeEntry.TimeEntryID= cursor.getInt(cursor.getColumnIndexOrThrow("TimeEntryID"));
                TimeEntry.RemoteTimeEntryID = cursor.getInt(cursor.getColumnIndexOrThrow("RemoteTimeEntryID"));
                TimeEntry.UserID = cursor.getInt(cursor.getColumnIndexOrThrow("UserID"));
                TimeEntry.CompanyID= cursor.getInt(cursor.getColumnIndexOrThrow("CompanyID"));
                TimeEntry.ClientID= cursor.getInt(cursor.getColumnIndexOrThrow("ClientID"));
                TimeEntry.ProjectID= cursor.getInt(cursor.getColumnIndexOrThrow("ProjectID"));
                TimeEntry.Task= cursor.getString(cursor.getColumnIndexOrThrow("Task"));
                TimeEntry.Comments= cursor.getString(cursor.getColumnIndexOrThrow("Comments"));
                TimeEntry.EntryDate= cursor.getString(cursor.getColumnIndexOrThrow("EntryDate"));
                TimeEntry.StartTime= cursor.getString(cursor.getColumnIndexOrThrow("StartTime"));
                TimeEntry.BreakTime= cursor.getString(cursor.getColumnIndexOrThrow("BreakTime"));
                TimeEntry.OverTime= cursor.getString(cursor.getColumnIndexOrThrow("OverTime"));
                TimeEntry.FinishTime= cursor.getString(cursor.getColumnIndexOrThrow("FinishTime"));
                TimeEntry.HoursNormal= cursor.getDouble(cursor.getColumnIndexOrThrow("HoursNormal"));
                TimeEntry.HoursOverTime= cursor.getDouble(cursor.getColumnIndexOrThrow("HoursOverTime"));
                TimeEntry.HoursTotal= cursor.getDouble(cursor.getColumnIndexOrThrow("HoursTotal"));
                TimeEntry.Status = cursor.getInt(cursor.getColumnIndexOrThrow("Status"));
                TimeEntry.submitted = cursor.getInt(cursor.getColumnIndexOrThrow("Submitted"));
                TimeEntry.approved = cursor.getInt(cursor.getColumnIndexOrThrow("Approved"));
                TimeEntry.HoursTimeHalf= cursor.getDouble(cursor.getColumnIndexOrThrow("HoursTimeHalf"));
                TimeEntry.HoursDoubleTime= cursor.getDouble(cursor.getColumnIndexOrThrow("HoursDoubleTime"));
                TimeEntry.HoursNormalString= cursor.getString(cursor.getColumnIndexOrThrow("HoursNormalString"));
                TimeEntry.HoursTimeHalfString= cursor.getString(cursor.getColumnIndexOrThrow("hoursTimeHalfString"));
                TimeEntry.HoursDoubleTimeString= cursor.getString(cursor.getColumnIndexOrThrow("HoursDoubleTimeString"));
                TimeEntry.Fullname= cursor.getString(cursor.getColumnIndexOrThrow("Fullname"));
                TimeEntry.sickleave = cursor.getInt(cursor.getColumnIndexOrThrow("sickleave"));
                TimeEntry.annualleave = cursor.getInt(cursor.getColumnIndexOrThrow("Annualleave"));
                TimeEntry.otherleave = cursor.getInt(cursor.getColumnIndexOrThrow("otherleave"));
                TimeEntry.lafh = cursor.getInt(cursor.getColumnIndexOrThrow("lafh"));
                TimeEntry.CostApplied= cursor.getDouble(cursor.getColumnIndexOrThrow("CostApplied"));
                TimeEntry.ChargeOutApplied= cursor.getDouble(cursor.getColumnIndexOrThrow("ChargeOutApplied"));
                TimeEntry.LafhApplied= cursor.getDouble(cursor.getColumnIndexOrThrow("LAFHApplied"));
                TimeEntry.isDeleted= cursor.getInt(cursor.getColumnIndexOrThrow("isDeleted"));
                TimeEntry.InvoiceNo= cursor.getInt(cursor.getColumnIndexOrThrow("invoiceno"));
                TimeEntry.RemoteInvoiceID= cursor.getInt(cursor.getColumnIndexOrThrow("RemoteInvoiceID"));
                TimeEntry.Measurement= cursor.getDouble(cursor.getColumnIndexOrThrow("Measurement"));
                TimeEntry.clientApprovalCode= cursor.getString(cursor.getColumnIndexOrThrow("clientApprovalCode"));
                TimeEntry.clientApproved = cursor.getInt(cursor.getColumnIndexOrThrow("clientApproved"));
                TimeEntry.geolat = cursor.getDouble(cursor.getColumnIndexOrThrow("geolat"));
                TimeEntry.geolong = cursor.getDouble(cursor.getColumnIndexOrThrow("geolong"));
                TimeEntry.location= cursor.getString(cursor.getColumnIndexOrThrow("location"));
                TimeEntry.encrypted = cursor.getInt(cursor.getColumnIndexOrThrow("Encrypted"));
                TimeEntry.ot1Rate= cursor.getDouble(cursor.getColumnIndexOrThrow("OTTier1Rate"));
                TimeEntry.ot2Rate= cursor.getDouble(cursor.getColumnIndexOrThrow("OTTier2Rate"));
                TimeEntry.spare1= cursor.getString(cursor.getColumnIndexOrThrow("spare1"));
                TimeEntry.PaidBreak = cursor.getInt(cursor.getColumnIndexOrThrow("PaidBreak"));
                TimeEntry.UserIDCreator = cursor.getInt(cursor.getColumnIndexOrThrow("UserIDCreator"));
                TimeEntry.Project= cursor.getString(cursor.getColumnIndexOrThrow("Project"));
                TimeEntry.Client = cursor.getString(cursor.getColumnIndexOrThrow("Client"));
                TimeEntry.CustomRate = cursor.getDouble(cursor.getColumnIndexOrThrow("CustomRate"));
                TimeEntry.EntryMethod = cursor.getInt(cursor.getColumnIndexOrThrow("entrymethod"));

            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return TimeEntry;
    }

    /**
     * Looks up a client id by name with a bound parameter. Returns 0 when no client has that name;
     * with duplicate names LIMIT 1 without ORDER BY picks one row, so which id is returned is not
     * fixed.
     */
    public int getClientId(String NameClient) {
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();


        String sel = "SELECT ClientID FROM tblClient WHERE (ClientName=?) LIMIT 1;";
        Cursor cursor = db.rawQuery(sel, new String[] { NameClient });
        int id = 0;
        if (cursor.moveToFirst()) {
            id = cursor.getInt(0);
        }

        cursor.close();
        db.close();

        return id;
    }



    /**
     * Returns the project's CustomRate, or 0 when the project id is not found. A NULL rate also
     * reads as 0, because Cursor.getDouble yields 0 for NULL fields.
     */
    public double getProjectCustomRate(int Id) {
        String sq = "SELECT CustomRate FROM tblProject WHERE (ProjectID=" + Id + ") LIMIT 1;";
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(sq, null);

        double rate = 0;
        if (cursor.moveToFirst()) {
            rate = cursor.getDouble(0);
        }

        cursor.close();
        db.close();

        return rate;
    }



    /**
     * Same single-value lookup pattern as getProjectCustomRate, reading tblClient.HourlyRate; an
     * unknown ClientID or a NULL rate gives 0.
     */
    public double getClientHourlyRate(int ClientID) {
        String sq = "SELECT HourlyRate FROM tblClient WHERE (ClientID=" + ClientID + ") LIMIT 1;";
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(sq, null);

        double hrlyRate = 0;
        if (cursor.moveToFirst()) {
            hrlyRate = cursor.getDouble(0);
        }

        cursor.close();
        db.close();

        return hrlyRate;
    }



    /**
     * Reads the client's OTRate; 0 when the client row is absent or the value is NULL.
     */
    public double getClientOTRate(int ClientID) {
        String sq = "SELECT OTRate FROM tblClient WHERE (ClientID=" + ClientID + ") LIMIT 1;";
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(sq, null);

        double otRate = 0;
        if (cursor.moveToFirst()) {
            otRate = cursor.getDouble(0);
        }

        cursor.close();
        db.close();

        return otRate;
    }



    /**
     * Returns the Project text of the client row, or an empty string when no client has that id.
     */
    public String getClientProject(int ClientID) {
        String sq = "SELECT Project FROM tblClient WHERE (ClientID=" + ClientID + ") LIMIT 1;";
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(sq, null);
        String P = "";
        if (cursor.moveToFirst()) {
            P = cursor.getString(0);
        }

        cursor.close();
        db.close();

        return P;
    }




    /**
     * Returns the client's Phone text, or an empty string when no row matches.
     */
    public String getClientPhone(int ClientID) {
        String sq = "SELECT Phone FROM tblClient WHERE (ClientID=" + ClientID + ") LIMIT 1;";
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(sq, null);
        String P = "";
        if (cursor.moveToFirst()) {
            P = cursor.getString(0);
        }

        cursor.close();
        db.close();

        return P;
    }



    /**
     * Returns the client's Manager text, or an empty string when no row matches.
     */
    public String getClientManager(int ClientID) {
        String sq = "SELECT Manager FROM tblClient WHERE (ClientID=" + ClientID + ") LIMIT 1;";
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(sq, null);
        String M = "";
        if (cursor.moveToFirst()) {
            M = cursor.getString(0);
        }

        cursor.close();
        db.close();

        return M;
    }

    /**
     * Reads ClientID from the time-entry row whose id column equals ID; the key here is the id
     * column, not AutoID as in delete and getTimeEntryById. Returns 0 when no row matches.
     */
    public int getClientIDFromTimeEntry(int ID) {
        String sq = "SELECT ClientID FROM tblTimeEntry WHERE (id=" + ID + ") LIMIT 1;";
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(sq, null);
        int clientID = 0;
        if (cursor.moveToFirst()) {
            clientID = cursor.getInt(0);
        }
        cursor.close();
        db.close();

        return clientID;
    }

    /**
     * Returns the weekstarting text of the entry whose id column equals ID, or an empty string
     * when there is none.
     */
    public String getWeekStartingFromTimeEntry(int ID) {
        String sq = "SELECT weekstarting FROM tblTimeEntry WHERE (id=" + ID + ") LIMIT 1;";
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(sq, null);
        String weekstarting = "";
        if (cursor.moveToFirst()) {
            weekstarting = cursor.getString(0);
        }
        cursor.close();
        db.close();

        return weekstarting;
    }



    /**
     * Returns the client's Email text, or an empty string when no row matches.
     */
    public String getClientEmail(int ClientID) {
        String sq = "SELECT Email FROM tblClient WHERE (ClientID=" + ClientID + ") LIMIT 1;";
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(sq, null);
        String E = "";
        if (cursor.moveToFirst()) {
            E = cursor.getString(0);
        }

        cursor.close();
        db.close();

        return E;
    }



    /**
     * Returns the client's display name, or an empty string for an unknown id.
     */
    public String getClientName(int ClientID) {
        String sq = "SELECT ClientName FROM tblClient WHERE (ClientID=" + ClientID + ") LIMIT 1;";
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(sq, null);
        String E = "";
        if (cursor.moveToFirst()) {
            E = cursor.getString(0);
        }

        cursor.close();
        db.close();

        return E;
    }

    /**
     * Returns the name of a client flagged defaultclient=1. With several flagged, LIMIT 1 without
     * ORDER BY picks any one; with none flagged the result is an empty string.
     */
    public String getDefaultClientName() {
        String sq = "SELECT ClientName FROM tblClient WHERE defaultclient=1 LIMIT 1";
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(sq, null);
        String E = "";
        if (cursor.moveToFirst()) {
            E = cursor.getString(0);
        }

        cursor.close();
        db.close();

        return E;
    }


    /**
     * Each map holds the AutoID under key id plus fullname and status, with rows ordered by the id
     * column, highest first. Soft-deleted rows are included, and an empty table yields an empty
     * list.
     */
    public ArrayList<HashMap<String, String>> getAllTimeEntrys() {
        ArrayList<HashMap<String, String>> wordList = new ArrayList<HashMap<String, String>>();
        String selectQuery = "SELECT  * FROM tblTimeEntry ORDER BY id DESC";
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        Cursor cursor = database.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {

                HashMap<String, String> map = new HashMap<String, String>();
                map.put("id", cursor.getString(cursor.getColumnIndexOrThrow("AutoID")));
                map.put("fullname", cursor.getString(cursor.getColumnIndexOrThrow("Fullname")));
                map.put("status", cursor.getString(cursor.getColumnIndexOrThrow("Status")));
                wordList.add(map);

            } while (cursor.moveToNext());
        }


        cursor.close();
        database.close();
        return wordList;
    }


    /**
     * Produces one row per week of entries for the week-summary list. Week boundaries depend on
     * the startday preference, "0" to "6", each choosing a different week-end weekday; admins and
     * team leaders are summarised across a company, others over their own userid. Each result row
     * has 11 string columns: week number, start, end, year, readable hours, date range, two zero
     * placeholders, entry count, not-submitted count and charge text. Returns null when no week
     * rows exist or when any exception occurs.
     */
    public String[][] SummaryDataForList(String strCompanyID, String strCurrency, int iFlag2, String strHoursString, String strMinsString) {
        String[][] PassedArray = null;

        String userid = Prefs.Read(context, "userid");
        String startday = Prefs.Read(context, "startday");
        boolean isadmin = Prefs.ReadBoolean(context, "adminuser", false);
        String companyid = Prefs.Read(context, "companyid");
        UtilityFunctions uf = new UtilityFunctions(context);
        boolean isLeader = uf.isTeamLeader();

        try {
            String strWhere = "";
            String strWhere2 = "";
            String strWhere3 = "";
            String[] whereArgs;
            // The three placeholders belong to the not-submitted subquery (t2), the not-approved
            // subquery (t3) and the outer query (t1), in that textual order, so whereArgs must
            // list values in the same order. In the admin branch the first two come from
            // strCompanyID and the third from the companyid preference.
            if (isadmin || isLeader){
                strWhere = " t2.companyid=? ";
                strWhere2 = " t3.companyid=? ";
                strWhere3 = " t1.companyid=? ";
                whereArgs = new String[] { strCompanyID, strCompanyID, companyid };
            }
            else {
                strWhere = " t2.userid=? ";
                strWhere2 = " t3.userid=? ";
                strWhere3 = " t1.userid=? ";
                whereArgs = new String[] { userid, userid, userid };
            }

            //Charge out applied

            String strCharge = "sum(IFNULL(t1.hoursnormal, 0.0) * t1.chargeOutApplied) + t.OTTier1Rate * sum(IFNULL(t1.hourstimehalf, 0.0) * t1.chargeOutApplied)" +
                    " + t.OTTier2Rate * sum(IFNULL(t1.hoursdoubletime, 0.0) * t1.chargeOutApplied) as charge";
            String strCost = "sum(IFNULL(t1.hoursnormal, 0.0) * t1.costApplied) + t.OTTier1Rate * sum(IFNULL(t1.hourstimehalf, 0.0) * t1.costApplied)" +
                    " + t.OTTier2Rate * sum(IFNULL(t1.hoursdoubletime, 0.0) * t1.costApplied) as cost";




            String query = "";
            // Weeks for startday "0" end on Friday: SQLite's 'weekday 5' moves a date forward to
            // the next Friday, or keeps it if already Friday, and '-6 days' from there gives the
            // Saturday that starts the week. An entry on a Wednesday therefore lands in the week
            // running from the Saturday before it to the Friday after it.
            if (startday.equals("0")){
                // The outer query groups t1 by Year and WeekNo, summing hours and computing Charge
                // and Cost as normal hours times the rate plus time-and-a-half and double-time
                // hours times the rate times OTTier1Rate and OTTier2Rate; 8 normal and 2
                // time-and-a-half hours at a charge rate of 50 with OTTier1Rate 1.5 give 400 + 150
                // = 550. Two left-joined subqueries count unsubmitted entries and
                // submitted-but-unapproved entries with the same week formula, so their keys must
                // stay identical to the outer WeekNo and Year or their counts come back NULL.
                query = "SELECT " +
                        " strftime('%W', t1.entrydate, 'weekday 5', '-1 days') WeekNo " +
                        " ,max(date(t1.entrydate, 'weekday 5', '-6 days')) WeekStart " +
                        " ,max(date(t1.entrydate, 'weekday 5')) WeekEnd " +
                        " ,strftime('%Y ', t1.entrydate) as Year " +
                        " ,sum(t1.hourstotal) as TotalHours " +
                        " ,count(t1.entrydate) as countEntries" +

                        " ,sum(IFNULL(t1.hoursnormal, 0.0) * t1.chargeOutApplied) + sum(IFNULL(t1.hourstimehalf, 0.0) * t1.chargeOutApplied * t1.OTTier1Rate) " +
                                " +  sum(IFNULL(t1.hoursdoubletime, 0.0) * t1.chargeOutApplied * t1.OTTier2Rate) as Charge "  +
                        " ,sum(IFNULL(t1.hoursnormal, 0.0) * t1.costApplied) + sum(IFNULL(t1.hourstimehalf, 0.0) * t1.costApplied * t1.OTTier1Rate) " +
                                " + sum(IFNULL(t1.hoursdoubletime, 0.0) * t1.costApplied * t1.OTTier2Rate) as Cost " +

                        " ,sub1.subcount as notsubmitted " +
                        " ,sub2.aprcount as notapproved " +
                        " " +
                        " FROM tblTimeEntry t1 left join " +
                        "   (SELECT " +
                        "     strftime('%W', t2.entrydate, 'weekday 5', '-1 days')  WeekNo2 " +
                        "    ,max(date(t2.entrydate, 'weekday 5', '-6 days')) WeekStart2 " +
                        "    ,count(t2.submitted) AS subcount " +
                        "    ,strftime('%Y ', t2.entrydate) as Year2 " +
                        "    FROM tblTimeEntry t2 WHERE t2.submitted=0 AND" + strWhere + " AND t2.isdeleted=0 GROUP BY WeekNo2, Year2) as sub1  on WeekNo = sub1.WeekNo2 " +
                        " AND Year=sub1.Year2 " +
                        " left join " +
                        "   (SELECT strftime('%W', t3.entrydate, 'weekday 5', '-1 days')  WeekNo3 " +
                        "    ,max(date(t3.entrydate, 'weekday 5', '-6 days')) WeekStart3 " +
                        "    ,count(t3.approved) AS aprcount " +
                        "    ,strftime('%Y ', t3.entrydate) as Year3 " +
                        "    FROM tblTimeEntry t3  " +
                        " WHERE t3.approved=0 AND t3.submitted=1 AND" + strWhere2 +
                        " AND t3.isdeleted=0 GROUP BY WeekNo3, Year3) as sub2  on WeekNo = sub2.WeekNo3 " +
                        " AND Year=sub2.Year3 " +
                        "WHERE " + strWhere3 + " AND t1.isdeleted=0  GROUP BY Year, WeekNo ORDER BY Year desc, WeekNo desc ";
            }
            // startday "1" ends weeks on Saturday ('weekday 6') and starts them on the Sunday six
            // days earlier; WeekNo is taken from the day after the week end.
            if (startday.equals("1")){
                query = "SELECT " +
                        " strftime('%W', t1.entrydate, 'weekday 6', '+1 days') WeekNo " +
                        " ,max(date(t1.entrydate, 'weekday 6', '-6 days')) WeekStart " +
                        " ,max(date(t1.entrydate, 'weekday 6')) WeekEnd " +
                        " ,strftime('%Y ', t1.entrydate) as Year " +
                        " ,sum(t1.hourstotal) as TotalHours " +
                        " ,count(t1.entrydate) as countEntries" +
                        " ,sum(IFNULL(t1.hoursnormal, 0.0) * t1.chargeOutApplied) + sum(IFNULL(t1.hourstimehalf, 0.0) * t1.chargeOutApplied * t1.OTTier1Rate) " +
                                " +  sum(IFNULL(t1.hoursdoubletime, 0.0) * t1.chargeOutApplied * t1.OTTier2Rate) as Charge " +
                        " ,sum(IFNULL(t1.hoursnormal, 0.0) * t1.costApplied) + sum(IFNULL(t1.hourstimehalf, 0.0) * t1.costApplied * t1.OTTier1Rate) " +
                                " + sum(IFNULL(t1.hoursdoubletime, 0.0) * t1.costApplied * t1.OTTier2Rate) as Cost " +

                        " ,sub1.subcount as notsubmitted " +
                        " ,sub2.aprcount as notapproved " +
                        " " +
                        " FROM tblTimeEntry t1 left join " +
                        "   (SELECT " +
                        "     strftime('%W', t2.entrydate, 'weekday 6', '+1 days') WeekNo2 " +
                        "    ,max(date(t2.entrydate, 'weekday 6', '-6 days')) WeekStart2 " +
                        "    ,count(t2.submitted) AS subcount " +
                        "    ,strftime('%Y ', t2.entrydate) as Year2 " +
                        "    FROM tblTimeEntry t2 WHERE t2.submitted=0 AND "+ strWhere + " AND t2.isdeleted=0 GROUP BY WeekNo2, Year2) as sub1  on WeekNo = sub1.WeekNo2 " +
                        " AND Year=sub1.Year2 " +
                        " left join " +
                        "   (SELECT strftime('%W', t3.entrydate, 'weekday 6', '+1 days') WeekNo3 " +
                        "    ,max(date(t3.entrydate, 'weekday 6', '-6 day')) WeekStart3 " +
                        "    ,count(t3.approved) AS aprcount " +
                        "    ,strftime('%Y ', t3.entrydate) as Year3 " +
                        "    FROM tblTimeEntry t3  " +
                        " WHERE t3.approved=0 AND t3.submitted=1 AND "+ strWhere2 +
                        " AND t3.isdeleted=0 GROUP BY WeekNo3, Year3) as sub2  on WeekNo = sub2.WeekNo3 " +
                        " AND Year=sub2.Year3 " +
                        "WHERE " + strWhere3+ " AND t1.isdeleted=0  GROUP BY Year, WeekNo ORDER BY Year desc, WeekNo desc ";
            }
            // startday "2" gives Monday-to-Sunday weeks, 'weekday 0' being Sunday. WeekNo comes
            // from the entry date itself: %W, the Monday-first week of the year, plus 1 minus the
            // %W of the 4th of January, so the week holding that 4th is always week 1. If the
            // year's first Monday falls after the 4th, that day has %W 00 and every week number
            // shifts up by one; otherwise it has %W 01 and the shift is zero.
            if (startday.equals("2")){
                query = "SELECT " +
                        " strftime('%W', t1.entrydate) + (1 - strftime('%W', strftime('%Y', t1.entrydate) || '-01-04')) WeekNo " +
                        " ,max(date(t1.entrydate, 'weekday 0', '-6 days')) WeekStart " +
                        " ,max(date(t1.entrydate, 'weekday 0')) WeekEnd " +
                        " ,strftime('%Y ', t1.entrydate) as Year " +
                        " ,sum(t1.hourstotal) as TotalHours " +
                        " ,count(t1.entrydate) as countEntries" +
                        " ,sum(IFNULL(t1.hoursnormal, 0.0) * t1.chargeOutApplied) + sum(IFNULL(t1.hourstimehalf, 0.0) * t1.chargeOutApplied * t1.OTTier1Rate) " +
                                " +  sum(IFNULL(t1.hoursdoubletime, 0.0) * t1.chargeOutApplied * t1.OTTier2Rate) as Charge " +
                        " ,sum(IFNULL(t1.hoursnormal, 0.0) * t1.costApplied) + sum(IFNULL(t1.hourstimehalf, 0.0) * t1.costApplied * t1.OTTier1Rate) " +
                                " + sum(IFNULL(t1.hoursdoubletime, 0.0) * t1.costApplied * t1.OTTier2Rate) as Cost " +
                        " ,sub1.subcount as notsubmitted " +
                        " ,sub2.aprcount as notapproved " +

                        " FROM tblTimeEntry t1 left join " +
                        "   (SELECT " +
                        "     strftime('%W', t2.entrydate) + (1 - strftime('%W', strftime('%Y', t2.entrydate) || '-01-04')) WeekNo2 " +
                        "    ,max(date(t2.entrydate, 'weekday 0', '-6 days')) WeekStart2 " +
                        "    ,count(t2.submitted) AS subcount " +
                        "    ,strftime('%Y ', t2.entrydate) as Year2 " +
                        "    FROM tblTimeEntry t2 WHERE t2.submitted=0 AND "+ strWhere + " AND t2.isdeleted=0 GROUP BY WeekNo2, Year2) as sub1  on WeekNo = sub1.WeekNo2 " +
                        " AND Year=sub1.Year2 " +
                        " left join " +
                        "   (SELECT strftime('%W', t3.entrydate) + (1 - strftime('%W', strftime('%Y', t3.entrydate) || '-01-04')) WeekNo3 " +
                        "    ,max(date(t3.entrydate, 'weekday 0', '-6 days')) WeekStart3 " +
                        "    ,count(t3.approved) AS aprcount " +
                        "    ,strftime('%Y ', t3.entrydate) as Year3 " +
                        "    FROM tblTimeEntry t3  " +
                        " WHERE t3.approved=0 AND t3.submitted=1 AND "+ strWhere2 +
                        " AND t3.isdeleted=0 GROUP BY WeekNo3, Year3) as sub2  on WeekNo = sub2.WeekNo3 " +
                        " AND Year=sub2.Year3 " +
                        "WHERE " + strWhere3 + " AND t1.isdeleted=0  GROUP BY Year, WeekNo ORDER BY Year desc, WeekNo desc ";
            }
            // startday "3" ends weeks on Monday ('weekday 1') and starts them on the Tuesday
            // before; WeekNo is the %W of that Monday with no shift.
            if (startday.equals("3")){
                query = "SELECT " +
                        " strftime('%W', t1.entrydate, 'weekday 1') WeekNo " +
                        " ,max(date(t1.entrydate, 'weekday 1', '-6 days')) WeekStart " +
                        " ,max(date(t1.entrydate, 'weekday 1')) WeekEnd " +
                        " ,strftime('%Y ', t1.entrydate) as Year " +
                        " ,sum(t1.hourstotal) as TotalHours " +
                        " ,count(t1.entrydate) as countEntries" +
                        " ,sum(IFNULL(t1.hoursnormal, 0.0) * t1.chargeOutApplied) + sum(IFNULL(t1.hourstimehalf, 0.0) * t1.chargeOutApplied * t1.OTTier1Rate) " +
                                " +  sum(IFNULL(t1.hoursdoubletime, 0.0) * t1.chargeOutApplied * t1.OTTier2Rate) as Charge " +
                        " ,sum(IFNULL(t1.hoursnormal, 0.0) * t1.costApplied) + sum(IFNULL(t1.hourstimehalf, 0.0) * t1.costApplied * t1.OTTier1Rate) " +
                                " + sum(IFNULL(t1.hoursdoubletime, 0.0) * t1.costApplied * t1.OTTier2Rate) as Cost " +

                        " ,sub1.subcount as notsubmitted " +
                        " ,sub2.aprcount as notapproved " +
                        " " +
                        " FROM tblTimeEntry t1 left join " +
                        "   (SELECT " +
                        "     strftime('%W', t2.entrydate, 'weekday 1') WeekNo2 " +
                        "    ,max(date(t2.entrydate, 'weekday 1', '-6 days')) WeekStart2 " +
                        "    ,count(t2.submitted) AS subcount " +
                        "    ,strftime('%Y ', t2.entrydate) as Year2 " +
                        "    FROM tblTimeEntry t2 WHERE t2.submitted=0 AND "+ strWhere + " AND t2.isdeleted=0 GROUP BY WeekNo2, Year2) as sub1  on WeekNo = sub1.WeekNo2 " +
                        " AND Year=sub1.Year2 " +
                        " left join " +
                        "   (SELECT strftime('%W', t3.entrydate, 'weekday 1') WeekNo3 " +
                        "    ,max(date(t3.entrydate, 'weekday 1', '-6 days')) WeekStart3 " +
                        "    ,count(t3.approved) AS aprcount " +
                        "    ,strftime('%Y ', t3.entrydate) as Year3 " +
                        "    FROM tblTimeEntry t3  " +
                        " WHERE t3.approved=0 AND t3.submitted=1 AND "+ strWhere2 +
                        " AND t3.isdeleted=0 GROUP BY WeekNo3, Year3) as sub2  on WeekNo = sub2.WeekNo3 " +
                        " AND Year=sub2.Year3 " +
                        "WHERE " + strWhere3 + " AND t1.isdeleted=0  GROUP BY Year, WeekNo ORDER BY Year desc, WeekNo desc ";
            }
            // startday "4" ends weeks on Tuesday ('weekday 2') and starts them on the Wednesday
            // before; WeekNo is the %W of the day before that Tuesday.
            if (startday.equals("4")){
                query = "SELECT " +
                        " strftime('%W', t1.entrydate, 'weekday 2', '-1 days') WeekNo " +
                        " ,max(date(t1.entrydate, 'weekday 2', '-6 days')) WeekStart " +
                        " ,max(date(t1.entrydate, 'weekday 2')) WeekEnd " +
                        " ,strftime('%Y ', t1.entrydate) as Year " +
                        " ,sum(t1.hourstotal) as TotalHours " +
                        " ,count(t1.entrydate) as countEntries" +
                        " ,sum(IFNULL(t1.hoursnormal, 0.0) * t1.chargeOutApplied) + sum(IFNULL(t1.hourstimehalf, 0.0) * t1.chargeOutApplied * t1.OTTier1Rate) " +
                                " +  sum(IFNULL(t1.hoursdoubletime, 0.0) * t1.chargeOutApplied * t1.OTTier2Rate) as Charge " +
                        " ,sum(IFNULL(t1.hoursnormal, 0.0) * t1.costApplied) + sum(IFNULL(t1.hourstimehalf, 0.0) * t1.costApplied * t1.OTTier1Rate) " +
                                " + sum(IFNULL(t1.hoursdoubletime, 0.0) * t1.costApplied * t1.OTTier2Rate) as Cost " +
                        " ,sub1.subcount as notsubmitted " +
                        " ,sub2.aprcount as notapproved " +
                        " " +
                        " FROM tblTimeEntry t1 left join " +
                        "   (SELECT " +
                        "     strftime('%W', t2.entrydate, 'weekday 2', '-1 days') WeekNo2 " +
                        "    ,max(date(t2.entrydate, 'weekday 2', '-6 day')) WeekStart2 " +
                        "    ,count(t2.submitted) AS subcount " +
                        "    ,strftime('%Y ', t2.entrydate) as Year2 " +
                        "    FROM tblTimeEntry t2 WHERE t2.submitted=0 AND "+ strWhere + " AND t2.isdeleted=0 GROUP BY WeekNo2, Year2) as sub1  on WeekNo = sub1.WeekNo2 " +
                        " AND Year=sub1.Year2 " +
                        " left join " +
                        "   (SELECT " +
                        "     strftime('%W', t3.entrydate, 'weekday 2', '-1 days') WeekNo3 " +
                        "    ,max(date(t3.entrydate, 'weekday 2', '-6 day')) WeekStart3 " +
                        "    ,count(t3.approved) AS aprcount " +
                        "    ,strftime('%Y ', t3.entrydate) as Year3 " +
                        "    FROM tblTimeEntry t3  " +
                        " WHERE t3.approved=0 AND t3.submitted=1 AND "+ strWhere2 +
                        " AND t3.isdeleted=0 GROUP BY WeekNo3, Year3) as sub2  on WeekNo = sub2.WeekNo3 " +
                        " AND Year=sub2.Year3 " +
                        "WHERE " + strWhere3 + " AND t1.isdeleted=0  GROUP BY Year, WeekNo ORDER BY Year desc, WeekNo desc ";
            }
            // startday "5" ends weeks on Wednesday ('weekday 3') and starts them on the Thursday
            // before; WeekNo is the %W of the day before that Wednesday.
            if (startday.equals("5")){
                query = "SELECT " +
                        " strftime('%W', t1.entrydate, 'weekday 3', '-1 days') WeekNo " +
                        " ,max(date(t1.entrydate, 'weekday 3', '-6 days')) WeekStart " +
                        " ,max(date(t1.entrydate, 'weekday 3')) WeekEnd " +
                        " ,strftime('%Y ', t1.entrydate) as Year " +
                        " ,sum(t1.hourstotal) as TotalHours " +
                        " ,count(t1.entrydate) as countEntries" +
                        " ,sum(IFNULL(t1.hoursnormal, 0.0) * t1.chargeOutApplied) + sum(IFNULL(t1.hourstimehalf, 0.0) * t1.chargeOutApplied * t1.OTTier1Rate) " +
                                " +  sum(IFNULL(t1.hoursdoubletime, 0.0) * t1.chargeOutApplied * t1.OTTier2Rate) as Charge " +
                        " ,sum(IFNULL(t1.hoursnormal, 0.0) * t1.costApplied) + sum(IFNULL(t1.hourstimehalf, 0.0) * t1.costApplied * t1.OTTier1Rate) " +
                                " + sum(IFNULL(t1.hoursdoubletime, 0.0) * t1.costApplied * t1.OTTier2Rate) as Cost " +
                        " ,sub1.subcount as notsubmitted " +
                        " ,sub2.aprcount as notapproved " +
                        " " +
                        " FROM tblTimeEntry t1 left join " +
                        "   (SELECT " +
                        "     strftime('%W', t2.entrydate, 'weekday 3', '-1 days') WeekNo2 " +
                        "    ,max(date(t2.entrydate, 'weekday 3', '-6 day')) WeekStart2 " +
                        "    ,count(t2.submitted) AS subcount " +
                        "    ,strftime('%Y ', t2.entrydate) as Year2 " +
                        "    FROM tblTimeEntry t2 WHERE t2.submitted=0 AND "+ strWhere + " AND t2.isdeleted=0 GROUP BY WeekNo2, Year2) as sub1  on WeekNo = sub1.WeekNo2 " +
                        " AND Year=sub1.Year2 " +
                        " left join " +
                        "   (SELECT " +
                        "     strftime('%W', t3.entrydate, 'weekday 3', '-1 days') WeekNo3 " +
                        "    ,max(date(t3.entrydate, 'weekday 3', '-6 day')) WeekStart3 " +
                        "    ,count(t3.approved) AS aprcount " +
                        "    ,strftime('%Y ', t3.entrydate) as Year3 " +
                        "    FROM tblTimeEntry t3  " +
                        " WHERE t3.approved=0 AND t3.submitted=1 AND "+ strWhere2 +
                        " AND t3.isdeleted=0 GROUP BY WeekNo3, Year3) as sub2  on WeekNo = sub2.WeekNo3 " +
                        " AND Year=sub2.Year3 " +
                        "WHERE " + strWhere3 + " AND t1.isdeleted=0  GROUP BY Year, WeekNo ORDER BY Year desc, WeekNo desc ";
            }
            // startday "6" ends weeks on Thursday ('weekday 4') and starts them on the Friday
            // before. The seven branches are exclusive string comparisons, so a startday outside
            // "0" to "6" matches none and query stays an empty string.
            if (startday.equals("6")){
                query = "SELECT " +
                        " strftime('%W', t1.entrydate, 'weekday 4', '-1 days') WeekNo " +
                        " ,max(date(t1.entrydate, 'weekday 4', '-6 days')) WeekStart " +
                        " ,max(date(t1.entrydate, 'weekday 4')) WeekEnd " +
                        " ,strftime('%Y ', t1.entrydate) as Year " +
                        " ,sum(t1.hourstotal) as TotalHours " +
                        " ,count(t1.entrydate) as countEntries" +
                        " ,sum(IFNULL(t1.hoursnormal, 0.0) * t1.chargeOutApplied) + sum(IFNULL(t1.hourstimehalf, 0.0) * t1.chargeOutApplied * t1.OTTier1Rate) " +
                                " +  sum(IFNULL(t1.hoursdoubletime, 0.0) * t1.chargeOutApplied * t1.OTTier2Rate) as Charge " +
                        " ,sum(IFNULL(t1.hoursnormal, 0.0) * t1.costApplied) + sum(IFNULL(t1.hourstimehalf, 0.0) * t1.costApplied * t1.OTTier1Rate) " +
                                " + sum(IFNULL(t1.hoursdoubletime, 0.0) * t1.costApplied * t1.OTTier2Rate) as Cost " +
                        " ,sub1.subcount as notsubmitted " +
                        " ,sub2.aprcount as notapproved " +
                        " " +
                        " FROM tblTimeEntry t1 left join " +
                        "   (SELECT " +
                        "     strftime('%W', t2.entrydate, 'weekday 4', '-1 days') WeekNo2 " +
                        "    ,max(date(t2.entrydate, 'weekday 4', '-6 day')) WeekStart2 " +
                        "    ,count(t2.submitted) AS subcount " +
                        "    ,strftime('%Y ', t2.entrydate) as Year2 " +
                        "    FROM tblTimeEntry t2 WHERE t2.submitted=0 AND "+ strWhere + " AND t2.isdeleted=0 GROUP BY WeekNo2, Year2) as sub1  on WeekNo = sub1.WeekNo2 " +
                        " AND Year=sub1.Year2 " +
                        " left join " +
                        "   (SELECT " +
                        "     strftime('%W', t3.entrydate, 'weekday 4', '-1 days') WeekNo3 " +
                        "    ,max(date(t3.entrydate, 'weekday 4', '-6 day')) WeekStart3 " +
                        "    ,count(t3.approved) AS aprcount " +
                        "    ,strftime('%Y ', t3.entrydate) as Year3 " +
                        "    FROM tblTimeEntry t3  " +
                        " WHERE t3.approved=0 AND t3.submitted=1 AND "+ strWhere2 +
                        " AND t3.isdeleted=0 GROUP BY WeekNo3, Year3) as sub2  on WeekNo = sub2.WeekNo3 " +
                        " AND Year=sub2.Year3 " +
                        "WHERE " + strWhere3 + " AND t1.isdeleted=0  GROUP BY Year, WeekNo ORDER BY Year desc, WeekNo desc ";
            }



            Log.d("SQLS","Summary SQL is " + query);


            SQLiteDatabase db = this.dbHelper.getReadableDatabase();
            // The whereArgs chosen above are bound here; their count must equal the three ?
            // markers present in whichever query text was built.
            Cursor cursor = db.rawQuery(query, whereArgs);
            UtilityFunctions uf1 = new UtilityFunctions(context);
            int iRes = cursor.getCount();
            if (cursor != null && cursor.moveToFirst()) {
                // Eleven columns per week; callers read these positions directly, so adding a
                // column means widening this array and updating every reader.
                PassedArray = new String[cursor.getCount()][11];

                int i = 0;

                do {

                    String weekNo = cursor.getString(0);
                    String weekStart = cursor.getString(1);
                    String weekEnd = cursor.getString(2);

                    SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy-MM-dd");

                    Calendar c = Calendar.getInstance();
                    // parse throws ParseException if the WeekStart text is not yyyy-MM-dd; the
                    // catch below then abandons the whole summary and the method returns null.
                    c.setTime(formatter1.parse(weekStart));
                    c.add(Calendar.DATE, 1);  // number of days to add
                    formatter1.format(c.getTime());

                    SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy-MM-dd");

                    Calendar c2 = Calendar.getInstance();
                    c2.setTime(formatter2.parse(weekEnd));
                    c2.add(Calendar.DATE, 1);  // number of days to add
                    formatter2.format(c2.getTime());

                    // Year is built with the pattern '%Y ' including a trailing space; the
                    // subqueries use the same pattern so the join keys match, and the year text
                    // returned here carries that space.
                    String weekYear = cursor.getString(3);
                    double tHours = cursor.getDouble(4);
                    int tEnt = cursor.getInt(5);
                    // Charge and cost are read with getInt, which drops the fractional part, so
                    // 550.75 appears as 550 in the charge text.
                    int tCharge = cursor.getInt(6);
                    int tCost = cursor.getInt(7);
                    // notsubmitted comes from a left join, so a week with every entry submitted
                    // has a NULL count, which getInt returns as 0.
                    int tNotSub = cursor.getInt(8);
                    int ap = cursor.getInt(9);

                    String DateRange = "";
                    // The range shows the start without a year and the end with one, both
                    // formatted by UtilityFunctions.formatDateForPDF from the SQL yyyy-MM-dd
                    // dates.
                    DateRange = UtilityFunctions.formatDateForPDF(weekStart, "d MMM") +
                            " - " +  UtilityFunctions.formatDateForPDF(weekEnd, "d MMM yyyy");



                    // Total hours become readable text using the caller's hour and minute labels,
                    // passed through with false as in the other report methods.
                    String hours = UtilityFunctions.GetReadableTime(tHours, false, strHoursString, strMinsString);

                    PassedArray[i][0] = weekNo;
                    PassedArray[i][1] = weekStart;
                    PassedArray[i][2] = weekEnd;
                    PassedArray[i][3] = weekYear;
                    PassedArray[i][4] = hours;
                    PassedArray[i][5] = DateRange;
                    // Columns 6 and 7 are fixed at zero; the computed charge only reaches the
                    // caller through column 10.
                    PassedArray[i][6] = Integer.toString(0);
                    PassedArray[i][7] = Integer.toString(0);
                    PassedArray[i][8] = Integer.toString(tEnt);
                    PassedArray[i][9] = Integer.toString(tNotSub);

                    // Charge is only shown to admin users
                    if (isadmin) {
                        // Team leaders share the admin query scope above but still receive an
                        // empty charge here, because only the adminuser flag is tested. The text
                        // is strCurrency followed by the truncated integer charge, so "$" and
                        // 550.75 give "$550".
                        PassedArray[i][10] = strCurrency + Integer.toString(tCharge);
                    } else {
                        PassedArray[i][10] = "";
                    }

                    i++;


                } while (cursor.moveToNext());
            }


            cursor.close();
            db.close();
            return PassedArray;

        } catch (Exception e) {
            // Any failure inside the try, including a date that does not parse, is logged and
            // printed, and control falls through to return null.
            Log.d("REPO", "ERROR : " + e.getMessage().toString());
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Counts every row, soft-deleted included. COUNT without GROUP BY always yields exactly one
     * row, so moveToFirst succeeds and an empty table returns 0.
     */
    public int getTimeEntryCount() {
        String query = "SELECT count(*) FROM tblTimeEntry";
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        db.close();

        return count;
    }


    /**
     * Runs any single SQL statement the caller builds, with no bound arguments and no returned
     * rows. getReadableDatabase normally hands back the same writable database as
     * getWritableDatabase, which lets execSQL change data here. Errors are logged and swallowed,
     * so callers cannot tell whether the statement ran.
     */
    public void exec_sql(String strSQL){
        try {
            SQLiteDatabase db= this.dbHelper.getReadableDatabase();
            db.execSQL(strSQL);
            Log.d("REPO", strSQL);
            db.close();

        } catch (Exception e) {
            Log.d("REPO", "ERROR is " + e.getMessage().toString());
        }
    }



    /**
     * Estimates the next AutoID as the current maximum plus one. On an empty table MAX returns
     * NULL, which getInt reads as 0, so the result is 1. The value is not reserved in the table.
     */
    public int getNextAutoID() {

        String maxIdQuery = "SELECT MAX(AutoID) FROM tblTimeEntry";
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(maxIdQuery, null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        Log.d("REPO", "getNextAutoID = " + count + 1);
        return count + 1;
    }

    /**
     * Reports whether a row with that AutoID exists; SQLite column names are case-insensitive, so
     * AUTOID matches AutoID.
     */
    private boolean checkRecordExists(int iAutoID) {
        String countQuery = "SELECT count(*) FROM tblTimeEntry WHERE AUTOID="+iAutoID;
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        if (count == 0) {
            return false;
        }
        else {
            return true;
        }
    }


    /**
     * Saves an entry from the time form, using iAutoID to choose between insert and update: 0
     * means a new entry, any other value is the AutoID of an existing row to overwrite. Only the
     * columns the form edits are written, so fields such as Submitted, Approved or
     * RemoteTimeEntryID keep their stored values on update. Returns the AutoID that was updated,
     * or the row id from insert, -1 on failure.
     */
    public int insertTimeForm(TimeEntry TimeEntry, int iAutoID) {
        String tableName = "tblTimeEntry";


        boolean bRecExists = false;


        //Open connection to write data
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("TimeEntryID", TimeEntry.TimeEntryID);
        values.put("EntryDate", TimeEntry.EntryDate);
        values.put("ClientID", TimeEntry.ClientID);
        values.put("ProjectID", TimeEntry.ProjectID);
        values.put("StartTime", TimeEntry.StartTime);
        values.put("BreakTime", TimeEntry.BreakTime);
        values.put("OverTime", TimeEntry.OverTime);
        values.put("FinishTime", TimeEntry.FinishTime);
        values.put("Comments", TimeEntry.Comments);
        values.put("Task", TimeEntry.Task);
        values.put("HoursNormal", TimeEntry.HoursNormal);
        values.put("HoursOverTime", TimeEntry.HoursOverTime);
        values.put("HoursTotal", TimeEntry.HoursTotal);
        values.put("CompanyID", TimeEntry.CompanyID);
        values.put("UserID", TimeEntry.UserID);
        values.put("Encrypted", TimeEntry.encrypted);
        values.put("OTTier1Rate", TimeEntry.ot1Rate);
        values.put("OTTier2Rate", TimeEntry.ot2Rate);
        values.put("spare1", TimeEntry.spare1);
        values.put("PaidBreak", TimeEntry.PaidBreak);
        values.put("UserIDCreator", TimeEntry.UserIDCreator);
        values.put("Measurement", TimeEntry.Measurement);
        values.put("ChargeOutApplied", TimeEntry.ChargeOutApplied);
        values.put("CostApplied", TimeEntry.CostApplied);
        values.put("Fullname", TimeEntry.Fullname);
        values.put("Client", TimeEntry.Client);
        values.put("Project", TimeEntry.Project);
        // DecimalBreakTime is kept in step with BreakTime here as in insert and update.
        UtilityFunctions uf=new UtilityFunctions(context);
        double decimal = uf.convertTimeToDecimal(TimeEntry.BreakTime);
        values.put("DecimalBreakTime",decimal);


        if (iAutoID==0) {
            iAutoID = getNextAutoID();
        }
        else {
            // A non-zero id is not checked against the table; if no row has it, the update below
            // changes nothing and the same id is still returned.
            bRecExists = true;
        }

        Log.d("REPO", "autoID = " + iAutoID);

        long TimeEntry_Id=iAutoID;



        if (bRecExists == true){
            Log.d("REPO", "UPDATE date = " + TimeEntry.EntryDate);

            // The update is keyed on AutoID, so exactly that one row changes when it exists.
            db.update(tableName, values, "AutoID= ?", new String[] { String.valueOf(iAutoID) });
            Log.d("REPO", "UPDATE hrs = " + TimeEntry.HoursTotal);
            Log.d("REPO", "UPDATE comments = " + TimeEntry.Comments);
        }
        else {

            // insert returns the new row id or -1, which becomes the method result after the int
            // cast.
            TimeEntry_Id = db.insert(tableName, null, values);

            Log.d("REPO", "INSERT rec with date = " + TimeEntry.EntryDate + " autoID=" + TimeEntry_Id);
            Log.d("REPO", "enc = " + TimeEntry.encrypted);
            Log.d("REPO", "comments = " + TimeEntry.Comments);
            Log.d("REPO", "companyid = " + TimeEntry.CompanyID);
            Log.d("REPO", "userid = " + TimeEntry.UserID);
        }

        db.close(); // Closing database connection

        //return updated data
        return (int) TimeEntry_Id;
    }

    /**
     * Collects the AutoIDs of unsubmitted, non-deleted entries dated from strStartDate to
     * strEndDate inclusive, with company and user taken from Prefs. Returns a rows-by-four array
     * where only column 0 holds a value, the AutoID as text; null comes back when nothing matches
     * or on any exception.
     */
    public String[][] TimeEntry_NotSubmitted(String strUserID, String strStartDate, String strEndDate, String strIn, String strOut) {
        String[][] PassedArray = null;

        try {
            SQLiteDatabase db= this.dbHelper.getReadableDatabase();

            String strCoID = Prefs.Read(context, "companyid");
            String strUID = Prefs.Read(context, "userid");

            UtilityFunctions uf = new UtilityFunctions(context);

            String strSelectQuery = "";
            String strWhere = "";

            boolean isAdmin = Prefs.ReadBoolean(context, "adminuser", false);
            boolean isLeader = uf.isTeamLeader();

            String[] whereArgs;

            // Admins and leaders see unsubmitted entries of every user in the company; everyone
            // else gets an extra UserID condition bound to their own userid.
            if (isAdmin || isLeader) {
                strSelectQuery = "SELECT t.AutoID,t.Submitted,t.Approved,t.UserIDCreator ";
                strSelectQuery += " FROM tblTimeEntry t ";
                // BETWEEN compares the stored EntryDate text with date(?) results, so EntryDate
                // must be stored as yyyy-MM-dd for both end dates to be included.
                strWhere = " WHERE t.EntryDate BETWEEN date(?) AND date(?) ";
                strWhere += " AND t.CompanyID=? AND t.isDeleted=0 ";
                strWhere += " AND t.Submitted=0";
                whereArgs = new String[] { strStartDate, strEndDate, strCoID };
            } else {
                strSelectQuery = "SELECT t.AutoID,t.Submitted,t.Approved,t.UserIDCreator ";
                strSelectQuery += " FROM tblTimeEntry t ";
                strWhere = " WHERE t.EntryDate BETWEEN date(?) AND date(?) ";
                strWhere += " AND t.CompanyID=?";
                strWhere += " AND t.UserID=? AND t.isDeleted=0 ";
                strWhere += " AND t.Submitted=0";
                whereArgs = new String[] { strStartDate, strEndDate, strCoID, strUID };
            }




            strSelectQuery = strSelectQuery + strWhere;
            Cursor cursor = db.rawQuery(strSelectQuery, whereArgs);

            int iRes = cursor.getCount();
            if (cursor!= null && cursor. moveToFirst()){

                int rows = cursor.getCount();
                // rows and cols come from the cursor, so the array is as wide as the four selected
                // columns even though only column 0 is written.
                int cols = cursor.getColumnCount();

                // create the multi-dimensional array
                PassedArray = new String[rows][cols];

                int i = 0;

                do  {
                    int iId = cursor.getInt(0);
                    int iUIDC = cursor.getInt(2);



                    PassedArray[i][0] = Integer.toString(iId);
                    Log.d("REPO","ADD AID:" + iId + "UIDC:" + iUIDC);


                    i++;
                }

                while(cursor.moveToNext());

            }




            cursor.close();
            db.close();

        } catch (Exception e) {
            Log.d("REPO", "ERROR is " + e.getMessage().toString());
            return null;
        }

        return PassedArray;
    }



    /**
     * Builds the per-entry grid used for entry lists and PDF cells: one row per non-deleted entry
     * in the date range, with optional client and project filters and, for admins and leaders when
     * bUseTo is set, a chosen user. Non-admin users are always limited to their own userid from
     * Prefs, whatever strUser holds. Each row is a String array of 42 slots mixing display-ready
     * text, raw values and a running hours total; null comes back when nothing matches or anything
     * throws.
     */
    public String[][] TimeEntryCell(String strHoursString, String strMinsString, String strClient, String strProject, String strUser, String strMode, String strStartDate, String strEndDate, boolean
            bUseTo) {

        String[][] PassedArray = null;

        String strClientFilter = "";
        String strProjectFilter = "";
        String strWhere = "";

            try {
                UtilityFunctions uf = new UtilityFunctions(context);
                boolean isLeader = uf.isTeamLeader();

                boolean isAdmin = Prefs.ReadBoolean(context, "adminuser", false);
                String strCoID = Prefs.Read(context, "companyid");
                String strAMPM = Prefs.Read(context, "pdftimeformat");
                SQLiteDatabase db= this.dbHelper.getReadableDatabase();
                String strFilterUser = " ";
                String strFilterUserID = null;
                List<String> filterArgs = new ArrayList<>();

                // A strUser of "0" means all users. The user condition built here is only spliced
                // into the admin and leader WHERE clause below; the non-admin clause adds its own
                // UserID condition.
                if (bUseTo==true) {
                    if (strUser.equals("0")){
                    }
                    else {
                        strFilterUser = " AND t.UserID=? ";
                        strFilterUserID = strUser;
                    }
                }


                String strOrderBy = "";
                Log.d("SQLX", "clientId=" + strClient);
                Log.d("SQLX", "projectId=" + strProject);


                // "0" for client or project means no filter; otherwise a placeholder is added and
                // its value queued in filterArgs, which is appended after the date, company and
                // user values to match the placeholder order in strWhere.
                if (strClient.equals("0")) {
                    strClientFilter = " ";
                } else {
                    strClientFilter = " AND c.ClientID=? ";
                    filterArgs.add(strClient);
                    strOrderBy = " ORDER BY t.EntryDate ASC ";
                }
                if (strProject.equals("0")) {
                    strProjectFilter = " ";
                } else {
                    strProjectFilter = " AND p.ProjectID=? ";
                    filterArgs.add(strProject);
                    strOrderBy = " ORDER BY t.EntryDate ASC ";
                }



                // Ordering is settled by the last assignment that applies: with no project filter
                // the list sorts by date, start time, client and project; report mode then puts
                // client first; and when bUseTo is off for an admin or leader, full name comes
                // first over both. With a project chosen and neither later case, only the
                // EntryDate order set above remains.
                if (strProject.equals("0")) {
                    strOrderBy = " ORDER BY t.EntryDate ASC, t.StartTime ASC, ClientName ASC, p.ProjectName ASC ";
                }

                if (strMode.equals("report")) {
                    strOrderBy = " ORDER BY ClientName ASC, t.EntryDate ASC, t.StartTime ASC, p.ProjectName ASC ";
                }

                if (!bUseTo && (isAdmin || isLeader)) {
                    strOrderBy = " ORDER BY t.Fullname ASC, t.EntryDate ASC, t.StartTime ASC, p.ProjectName ASC ";
                }




                Log.d("SQLX", "strClientFilter = " + strClientFilter);
                Log.d("SQLX", "strProjectFilter= " + strProjectFilter);
                Log.d("SQLX", "filter          = " + 0);

                // Argument order must follow the ? order in the final SQL: start date, end date,
                // company, then the optional user, then client and project.
                List<String> whereArgs = new ArrayList<>();
                whereArgs.add(strStartDate);
                whereArgs.add(strEndDate);
                whereArgs.add(strCoID);

                // The chosen user's value goes right after the company id, matching where
                // strFilterUser sits in the clause; with no chosen user nothing is added.
                if (isAdmin || isLeader){

                    strWhere = " WHERE t.EntryDate BETWEEN date(?) AND date(?) ";
                    strWhere += " AND t.CompanyID=?";
                    strWhere += " AND t.isDeleted=0 " + strFilterUser + strClientFilter + strProjectFilter;
                    if (strFilterUserID != null) {
                        whereArgs.add(strFilterUserID);
                    }
                }
                else {
                    // Non-admins always bind their own userid from Prefs at this position, so
                    // strUser has no effect for them.
                    strWhere = " WHERE t.EntryDate BETWEEN date(?) AND date(?) ";
                    strWhere += " AND t.CompanyID=?";
                    strWhere += " AND t.UserID=? AND t.isDeleted= 0 " + strClientFilter + strProjectFilter;
                    whereArgs.add(Prefs.Read(context, "userid"));
                }
                whereArgs.addAll(filterArgs);


                // weekno uses the same 4th-of-January correction as startday "2" in
                // SummaryDataForList, giving Monday-first weeks where the week holding that day is
                // week 1.
                String strSql = "SELECT t.AutoID, strftime('%W', t.EntryDate) + (1 - strftime('%W', strftime('%Y', t.EntryDate) || '-01-04')) weekno,t.EntryDate,";
                strSql += "t.ClientID,t.ProjectID,t.StartTime,t.FinishTime,t.BreakTime,t.OverTime,t.HoursTotal,";
                strSql += "t.Comments,c.ClientName AS ClientName, p.ProjectName, t.HoursNormal,t.HoursOverTime,t.ChargeOutApplied,t.CostApplied,";
                strSql += "t.Measurement,t.sickleave,t.Annualleave,t.otherleave,t.lafh,t.Submitted,t.Approved, t.Paid,";
                strSql += "t.Task,t.HoursTimeHalf,t.HoursDoubleTime, t.HoursTotal, t.geolat, t.geolong, t.location,";
                strSql += "t.Encrypted, t.OTTier1Rate,t.OTTier2Rate,t.spare1,t.PaidBreak,t.Fullname,t.entrymethod, t.CustomRate ";
                // tblProject is joined through the ProjectID condition added after strWhere, so
                // entries without a matching project are dropped, while the LEFT JOIN on tblClient
                // keeps entries whose client row is missing, with ClientName NULL.
                strSql += " FROM tblTimeEntry t, ";
                strSql += " tblProject p ";
                strSql += " LEFT JOIN tblClient AS c ON c.ClientID = t.ClientID ";
                strSql += strWhere;
                strSql += " AND t.ProjectID=p.ProjectID ";
                strSql += strOrderBy;


                Log.d("SQLY","CELL SQL  : " + strSql);
                Log.d("SQLX","strFilter : " + strWhere);
                Log.d("SQLX","strWhere  : " + " AND t.ProjectID=p.ProjectID ");

                Cursor cursor = db.rawQuery(strSql, whereArgs.toArray(new String[0]));

                if (cursor.getCount() == 0)	{
                    Log.d("LEAK","cursor count is 0 ");
                }


                // Width is the 40 selected columns plus 2, so indexes 0 to 41 exist; indexes 39
                // and 40 receive the start and finish times formatted for the PDF time setting.
                if (cursor!= null && cursor. moveToFirst()){

                    // create the multi-dimensional array
                    PassedArray = new String[cursor.getCount()][cursor.getColumnCount()+2];


                    int i = 0;
                    double dblTotal = 0;

                    do  {
                        int id = cursor.getInt(0);
                        String strWeekno = cursor.getString(1);
                        String strDatePDF = cursor.getString(2);
                        String strDate = UtilityFunctions.formatDateForPDF(strDatePDF, "dd MMM");
                        String strDay = UtilityFunctions.formatDateForPDF(strDatePDF, "EEE");
                        String strClientID = cursor.getString(3);
                        String strProjectID = cursor.getString(4);
                        String strStart = cursor.getString(5);
                        String strFinish = cursor.getString(6);
                        String strBreak = cursor.getString(7);
                        String strOver = cursor.getString(8);

                        double dblTotalHR =  cursor.getDouble(9);
                        // dblTotal accumulates across rows and is stored in column 33, so each row
                        // carries the total so far; entries of 7.5 and 8 hours give 7.5 and 15.5,
                        // and the last row holds the period total.
                        dblTotal += dblTotalHR;
                        String strTotal = UtilityFunctions.GetReadableTime(dblTotalHR, false, strHoursString, strMinsString);

                        String strComments = cursor.getString(10);
                        String strClientName = cursor.getString(11);
                        String strProjectName = cursor.getString(12);
                        // These positions follow the SELECT list exactly; t.HoursTotal appears in
                        // it twice, at 9 and 28, so reordering the SELECT shifts every later index
                        // read here.
                        int iSubmitted = cursor.getInt(22);
                        int iApproved = cursor.getInt(23);
                        int iPaid = cursor.getInt(24);


                        // Status is 0 when neither flag is set, 1 when submitted and 2 when
                        // approved; approval wins even if Submitted is 0.
                        int iStatus = 0;
                        if (iSubmitted==1)  {iStatus = 1;}
                        if (iApproved==1)   {iStatus = 2;}

                        String strMeas = cursor.getString(17);


                        String strSick = cursor.getString(18);
                        String strAnnual = cursor.getString(19);
                        String strOther = cursor.getString(20);
                        String strlafh = cursor.getString(21);
                        String strTasks = cursor.getString(25);

                        double dblNorm =  cursor.getDouble(13);
                        double dblOT =  cursor.getDouble(26);
                        double dblDT =  cursor.getDouble(27);
                        double dblTotLocal =  cursor.getDouble(28);

                        String strlat = cursor.getString(29);
                        String strlong = cursor.getString(30);
                        String strloc = cursor.getString(31);

                        String strEnc = cursor.getString(32);

                        String str1OT = cursor.getString(33);
                        String str2OT = cursor.getString(34);
                        String strSpare1 = cursor.getString(35);

                        int strPaidBreak = cursor.getInt(36);
                        String fullname = cursor.getString(37);
                        String entryMethod = cursor.getString(38);

                        double dblCustomRate = cursor.getDouble(39);

                        // Text fields that may be NULL in the table become empty strings so the
                        // display code receives no null for them.
                        if (strSpare1 == null || strSpare1.isEmpty()) strSpare1 = "";
                        if (strComments == null || strComments.isEmpty()) strComments = "";
                        if (strTasks == null || strTasks.isEmpty()) strTasks = "";
                        if (fullname == null || fullname.isEmpty()) fullname = "";

                        PassedArray[i][0] = Integer.toString(id);
                        PassedArray[i][1] = strWeekno;
                        PassedArray[i][2] = strDate;
                        PassedArray[i][3] = UtilityFunctions.CheckString(strClientName);
                        PassedArray[i][4] = UtilityFunctions.CheckString(strProjectName);
                        PassedArray[i][5] = strStart;
                        PassedArray[i][6] = strFinish;
                        PassedArray[i][7] = strBreak;
                        PassedArray[i][8] = strOver;
                        PassedArray[i][9] = strTotal;
                        PassedArray[i][10] = strComments;
                        PassedArray[i][11] = String.valueOf(iStatus);
                        // String.valueOf on a null String yields the text "null", so empty
                        // measurement or leave columns reach these slots as that text.
                        PassedArray[i][12] = String.valueOf(strMeas);
                        PassedArray[i][13] = String.valueOf(strSick);
                        PassedArray[i][14] = String.valueOf(strAnnual);
                        PassedArray[i][15] = String.valueOf(strOther);
                        PassedArray[i][16] = String.valueOf(strlafh);
                        PassedArray[i][17] = strDay;
                        PassedArray[i][18] = String.valueOf(iSubmitted);
                        PassedArray[i][19] = String.valueOf(iApproved);
                        PassedArray[i][20] = String.valueOf(iPaid);
                        PassedArray[i][22] = strTasks;
                        PassedArray[i][23] = String.valueOf(dblNorm);
                        PassedArray[i][24] = String.valueOf(dblOT);
                        PassedArray[i][25] = String.valueOf(dblDT);
                        PassedArray[i][26] = String.valueOf(dblTotLocal);
                        PassedArray[i][27] = strlat;
                        PassedArray[i][28] = strlong;
                        PassedArray[i][29] = strloc;
                        PassedArray[i][30] = entryMethod;
                        PassedArray[i][31] = strEnc;
                        PassedArray[i][32] = strClientID;
                        PassedArray[i][33] = String.valueOf(dblTotal);
                        PassedArray[i][34] = str1OT;
                        PassedArray[i][35] = strSpare1;
                        PassedArray[i][36] = String.valueOf(strPaidBreak);
                        PassedArray[i][37] = fullname;
                        PassedArray[i][38] = String.valueOf(dblCustomRate);


                        // pdftimeformat "12" switches the two display time columns to 12-hour text
                        // in lower case; any other value keeps the stored times unchanged.
                        if (strAMPM.equals("12")) {
                            String s = UtilityFunctions.GetTimeWithAMPMFromTime(strStart);
                            String f = UtilityFunctions.GetTimeWithAMPMFromTime(strFinish);
                            PassedArray[i][39] = s.toLowerCase();
                            PassedArray[i][40] = f.toLowerCase();
                        }
                        else {
                            PassedArray[i][39] = strStart;
                            PassedArray[i][40] = strFinish;
                        }


                        i++;
                    }

                    while(cursor.moveToNext());

                }


                cursor.close();
                db.close();


            }

            catch (Exception e) {
                Log.d("PDF", "TIMEENTRYCELL ERROR is " + e.getMessage().toString());
                return null;
            }

        return PassedArray;
    }

    /**
     * True when at least one local row already carries this remote id, soft-deleted rows included;
     * the id is bound as a parameter.
     */
    public boolean getTimeEntryExists(String strRID) {
        String countQuery = "SELECT count(*) FROM tblTimeEntry WHERE RemoteTimeEntryID=?";
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, new String[] { strRID });
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        db.close();
        if (count > 0)
            return true;
        return false;
    }



    /**
     * Builds a one-week timesheet page: entries from strStartDate to strEndDate are grouped per
     * day into a fixed seven-row, fourteen-column grid, row 0 being strStartDate and row 6 the
     * sixth day after. There is no admin scope here; the query is always limited to one user,
     * strUserID or, when that is "0", the current userid from Prefs. Days without entries keep the
     * blanks set by fillArrayWithBlanks, and weekly totals go into row 6, columns 11 to 13.
     * Returns null when no entries match.
     */
    public String[][] TimeSheetReportSinglePage(String strHoursStr, String strMinStr, String strUserID, String strClientID, String strProjectID, String strMode, String strStartDate, String strEndDate,
                                                boolean bAMPM) {
        String[][] PassedArray = null;

        Log.d("REPORT", "InUSerId is " + strUserID);
        Log.d("REPORT", "InClientID is " + strClientID);


        String strCoID = Prefs.Read(context, "companyid");
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();

        String strClientFilter = "";
        String strProjectFilter = "";
        String strUserFilter = "";
        String strWhere = "";
        String strSql = "";
        String strOrderBy = "";
        String strFilterUserID;
        List<String> filterArgs = new ArrayList<>();

        if (strClientID.equals("0")) {
            strClientFilter = " ";
        } else {
            strClientFilter = " AND c.ClientID=? ";
            filterArgs.add(strClientID);
            strOrderBy = " ORDER BY t.EntryDate ASC ";
        }

        if (strProjectID.equals("0")) {
            strProjectFilter = " ";
        } else {
            strProjectFilter = " AND p.ProjectID=? ";
            filterArgs.add(strProjectID);
            strOrderBy = " ORDER BY t.EntryDate ASC ";
        }

        // Both branches add the same UserID condition and differ only in the bound value, so the
        // argument list always holds exactly one user value after the company id.
        if (!strUserID.equals("0")){
            strUserFilter = " AND t.UserID=? ";
            strFilterUserID = strUserID;
            strOrderBy = " ORDER BY t.EntryDate ASC ";
        }
        else {
            strUserFilter = " AND t.UserID=? ";
            strFilterUserID = Prefs.Read(context, "userid");
        }




        // As in TimeEntryCell the last matching assignment decides; with no project filter or in
        // report mode the page is ordered by date, then client and project name.
        if (strProjectID.equals("0")) {
            strOrderBy = " ORDER BY t.EntryDate ASC, c.ClientName ASC, p.ProjectName ASC ";
        }

        if (strMode.equals("report")) {
            strOrderBy = " ORDER BY t.EntryDate ASC, c.ClientName ASC, p.ProjectName ASC ";
        }

        Log.d("REPORT", "strProjectFilter is" + strProjectFilter);

        strWhere = " WHERE t.EntryDate BETWEEN date(?) AND date(?) ";
        strWhere += " AND t.CompanyID=?";
        strWhere += " AND t.isDeleted=0 " + strUserFilter + strClientFilter + strProjectFilter;

        List<String> whereArgs = new ArrayList<>();
        whereArgs.add(strStartDate);
        whereArgs.add(strEndDate);
        whereArgs.add(strCoID);
        whereArgs.add(strFilterUserID);
        whereArgs.addAll(filterArgs);


        // Column 0 is the week number with the 4th-of-January correction and column 1 the
        // EntryDate; grouping is per day, so several entries on one date collapse into the
        // earliest start, the latest finish and summed breaks and hours.
        strSql = "SELECT  strftime('%W', t.EntryDate) + (1 - strftime('%W', strftime('%Y', t.EntryDate) || '-01-04')) ";

        strSql += " ,t.EntryDate ";

        strSql += " ,min(t.StartTime) ";
        strSql += " ,max(t.FinishTime) ";
        // Each BreakTime is appended to the epoch date and converted with %s to seconds since the
        // epoch, which equals the break length in seconds; breaks of 00:30 and 00:15 sum to 1800 +
        // 900 = 2700. A BreakTime that is not a valid time makes strftime return NULL, which SUM
        // skips.
        strSql += " ,sum(strftime('%s','1970-01-01 ' || BreakTime) )";

        strSql += " ,sum(t.HoursNormal) ";
        strSql += " ,sum(t.HoursOverTime) ";
        strSql += " ,sum(t.HoursTotal) ";
        // group_concat joins with commas; replacing ',,' removes the doubled separator an empty
        // task or comment leaves between neighbours, and the remaining commas become spaces in
        // Java, so tasks A, empty and B end up as "A B".
        strSql += " ,replace(group_concat(t.Task),',,',' ')";
        strSql += " ,replace(group_concat(t.Comments),',,',' ')";


        strSql += " FROM tblTimeEntry t, ";
        // tblClient is inner-joined here through the ClientID condition, so entries without a
        // matching client row are left off the page, unlike in TimeEntryCell.
        strSql += " tblClient c, ";
        strSql += " tblProject p ";
        strSql += strWhere;
        strSql += " AND ";
        strSql += " t.ClientID=c.ClientID";
        strSql += " AND t.ProjectID=p.ProjectID ";
        strSql += " GROUP BY t.EntryDate, strftime('%W', t.EntryDate) + (1 - strftime('%W', strftime('%Y', t.EntryDate) || '-01-04')) ";
        strSql += strOrderBy;

        Log.d("REPORT", "report sql is " + strSql);

        double dbWTHOURS = 0;
        double dbWTOTAL = 0;
        double dbWTDOUBLE = 0;

        String strDate = "";
        Cursor cursor = db.rawQuery(strSql, whereArgs.toArray(new String[0]));
        

        if (cursor.getCount() == 0)
            Log.d("REPORT", "cursor.getCount() == 0");
        try {

            if (cursor != null && cursor.moveToFirst()) {
                // Seven day rows by fourteen columns: day name, date, first start, last finish,
                // break, three hour sums, tasks, comments, the raw date, and three weekly totals
                // that are only filled in row 6.
                PassedArray = new String[7][14];

                //blank out passed array
                PassedArray = fillArrayWithBlanks(PassedArray, strStartDate);

                // row index of the day within the week; kept from the previous row if a date fails to parse
                int iDif = 0;

                do {

                    // strWeekno holds column 1, the EntryDate, which feeds the day label, the 'd
                    // MMM' date and the day-offset calculation below.
                    String strWeekno = cursor.getString(1);
                    strDate = UtilityFunctions.formatDateForPDF(strWeekno, "d MMM");
                    String strDay = UtilityFunctions.formatDateForPDF(strWeekno, "EEE");

                    SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy-MM-dd");
                    Date d1 = null;
                    Date d2 = null;
                    String strDate1 = strWeekno;           //this is current date
                    String strDate2 = strStartDate;        //this is testing date
                    String dateBeforeString = strDate1;
                    String dateAfterString = strDate2;


                    try {
                        d1 = formatter1.parse(dateBeforeString);
                        d2 = formatter1.parse(dateAfterString);

                        //in milliseconds
                        long diff = d1.getTime() - d2.getTime();
                        // iDif is the whole number of days from strStartDate to this entry's date
                        // and picks the grid row; an entry on the third day gives 2. The range
                        // passed in must lie within seven days from strStartDate, since a larger
                        // offset indexes past the seven rows and the outer catch ends filling
                        // without writing the weekly totals.
                        iDif = (int) TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }


                    String strStart = cursor.getString(2);
                    String strEnd = cursor.getString(3);

                    strStart = UtilityFunctions.formatTimeAMPM(strStart, bAMPM);
                    strEnd = UtilityFunctions.formatTimeAMPM(strEnd, bAMPM);

                    // Break seconds from column 4 are divided by 3600 to get hours before
                    // formatting; 2700 seconds becomes 0.75.
                    double dbWHOURS = cursor.getDouble(4);  //      sum(strftime('%s','1970-01-01 ' ||t.BreakTime) )";
                    dbWHOURS = dbWHOURS / 3600;
                    String strW = UtilityFunctions.GetReadableTime(dbWHOURS, false, strHoursStr, strMinStr);

                    // Columns 5, 6 and 7 are the sums of HoursNormal, HoursOverTime and HoursTotal
                    // in that order, as the SELECT lists them; they fill grid columns 5, 6 and 7.
                    double dbWTHOURSLOC = cursor.getDouble(5); //t.HoursNormal)
                    double dblTimeHalf = cursor.getDouble(6); //t.HoursOverTime)
                    double dblDoubleTime = cursor.getDouble(7);// t.HoursTotal)

                    String strT = UtilityFunctions.GetReadableTime(dbWTHOURSLOC, false, strHoursStr, strMinStr);
                    String strO = UtilityFunctions.GetReadableTime(dblTimeHalf, false, strHoursStr, strMinStr);
                    String strD = UtilityFunctions.GetReadableTime(dblDoubleTime, false, strHoursStr, strMinStr);

                    // The three weekly accumulators add the same three sums day by day:
                    // HoursNormal into dbWTHOURS, HoursOverTime into dbWTOTAL and HoursTotal into
                    // dbWTDOUBLE.
                    dbWTHOURS = dbWTHOURS + dbWTHOURSLOC;

                    dbWTOTAL += dblTimeHalf;
                    dbWTDOUBLE += dblDoubleTime;

                    String st = cursor.getString(8);
                    String sc = cursor.getString(9);

                    if (st==null) {st = "";}
                    if (sc==null) {sc = "";}

                    sc = sc.replace(",", " ");
                    st = st.replace(",", " ");



                    // Two cursor rows mapping to the same day would overwrite each other; grouping
                    // by EntryDate normally yields one row per day.
                    PassedArray[iDif][0] = strDay;
                    PassedArray[iDif][1] = strDate;
                    PassedArray[iDif][2] = strStart;
                    PassedArray[iDif][3] = strEnd;
                    PassedArray[iDif][4] = strW;
                    PassedArray[iDif][5] = strT;
                    PassedArray[iDif][6] = strO;
                    PassedArray[iDif][7] = strD;
                    PassedArray[iDif][8] = st;
                    PassedArray[iDif][9] = sc;
                    PassedArray[iDif][10] = strWeekno;


                } while (cursor.moveToNext());
            }

            if (PassedArray!= null) {
                // Weekly totals are written as raw numbers with String.valueOf, not as readable
                // time, and only into the last row.
                PassedArray[6][11] = String.valueOf(dbWTHOURS);
                PassedArray[6][12] = String.valueOf(dbWTOTAL);
                PassedArray[6][13] = String.valueOf(dbWTDOUBLE);

            }


        } catch (Exception e) {
            // Exceptions are logged and the grid filled so far, or null, is returned; the finally
            // block closes the cursor and database on both paths.
            Log.d("REPORT", "ERROR: TimeSheetReport : " + e.getMessage().toString());
            e.printStackTrace();
        }

        finally {
            cursor.close();
            db.close();
        }

        return PassedArray;

    }

    /**
     * Prepares the seven day rows: column 1 gets each date from dateStart onward in 'd MMM' form,
     * and columns 2 to 13 become empty strings. Column 0 receives fixed names Mon to Sun
     * regardless of dateStart, so labels and dates line up only when dateStart is a Monday.
     * Returns null if dateStart does not parse as yyyy-MM-dd; the caller's first write then throws
     * into its catch and the page comes back null.
     */
    private String[][] fillArrayWithBlanks(String[][] arr, String dateStart) {

        String strDate2 = dateStart;
        String dateBeforeString = strDate2;

        try {
            for (int x=0; x< 7; x++) {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                Calendar c = Calendar.getInstance();
                // The start date is parsed afresh on each pass and offset by x days through
                // Calendar, so month and year ends roll over correctly and each row's date does
                // not depend on the previous one.
                c.setTime(formatter.parse(dateBeforeString));
                c.add(Calendar.DATE, x);
                Date startDate1 = c.getTime();
                String dateLocal = formatter.format(startDate1);

                dateLocal = UtilityFunctions.formatDateForPDF(dateLocal, "d MMM");


                arr[x][1] =  dateLocal;
                arr[x][2] =  "";
                arr[x][3] =  "";
                arr[x][4] =  "";
                arr[x][5] =  "";
                arr[x][6] =  "";
                arr[x][7] =  "";
                arr[x][8] =  "";
                arr[x][9] =  "";
                arr[x][10] =  "";
                arr[x][11] =  "";
                arr[x][12] =  "";
                arr[x][13] =  "";
            }
        } catch (Exception e) {
            Log.d("REPO", "ERROR : " + e.getMessage().toString());
            e.printStackTrace();
            return null;
        }



        arr[0][0] = "Mon";
        arr[1][0] = "Tue";
        arr[2][0] = "Wed";
        arr[3][0] = "Thu";
        arr[4][0] = "Fri";
        arr[5][0] = "Sat";
        arr[6][0] = "Sun";

        return arr;

    }

    /**
     * Finds the latest FinishTime recorded by the current user on one date, ignoring deleted
     * entries. MAX compares the time strings as text, which orders correctly only for zero-padded
     * 24-hour values such as 09:00 and 17:30. Returns an empty string when the day has no entries.
     */
    public String getFinishTimeForDate(String strStartDate) {
        String strFinish = "";
        String strWhere = "";


        strWhere = " WHERE t.EntryDate=? ";
        strWhere += " AND t.UserID=? ";
        strWhere += " AND t.isDeleted=0  ";

        // An aggregate without GROUP BY always returns one row, holding NULL when nothing matches;
        // that NULL is turned into an empty string below.
        String strSql = "SELECT MAX(t.FinishTime) FROM tblTimeEntry t " + strWhere+ " ORDER BY t.EntryDate DESC ";
        Log.d("TEST",strSql);
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        Cursor cursor = database.rawQuery(strSql, new String[] { String.valueOf(strStartDate), Prefs.Read(context, "userid") });

        if (cursor. moveToFirst()){
            int iRes = cursor.getCount();
            if (iRes > 0) {
                strFinish = cursor.getString(0);
                cursor.close();
            }
        }

        database.close();

        if (strFinish ==null)
        {
            strFinish = "";
        }

        Log.d("TEST","latest finish time:" + strFinish);
        return strFinish;
    }


    /**
     * Sums one leave column, named by strLeave, over a user's entries, either from strFrom to
     * strTo or, when strFrom is empty, from the entitlementstartdate preference onward. The column
     * name is quoted as an identifier because placeholders can only stand for values. The sum is
     * read with getInt, so fractional totals are truncated and a NULL sum gives 0; deleted rows
     * are not excluded.
     */
    public int countLeaveRecords(String strLeave, int iUserID, String strFrom, String strTo) {
        int iCount = 0;
        String dateEntitlement = Prefs.Read(context, "entitlementstartdate");
        int i = strFrom.length();

        String strSelectQuery = "";
        String[] selectionArgs;

        // A non-empty strFrom selects the bounded range, and strTo is then needed too; both ends
        // are inclusive and compared as text.
        if (i > 0) {
            strSelectQuery = String.format("SELECT SUM(%s) FROM tblTimeEntry WHERE (UserId=%d AND EntryDate>=? AND EntryDate<=? ) "
                    , quoteIdentifier(strLeave), iUserID);
            selectionArgs = new String[] { strFrom, strTo };
        }
        else {
            strSelectQuery = String.format("SELECT SUM(%s) FROM tblTimeEntry WHERE UserId=%d AND EntryDate>=?"
                    , quoteIdentifier(strLeave), iUserID);
            selectionArgs = new String[] { dateEntitlement };
        }
        Log.d("LEAVE",strSelectQuery);
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(strSelectQuery, selectionArgs);

        if (cursor.getCount() > 0) {
            if (cursor. moveToFirst()){
                iCount = cursor.getInt(0);
            }

            cursor.close();
        }
        db.close();
        Log.d("LEAVE","LEAVE COUNT = " + iCount);

        return iCount;
    }

    /**
     * Wraps a name in double quotes, SQL's identifier quoting, and doubles any embedded quote so
     * the name cannot close the identifier early: sickleave becomes "sickleave" and a"b becomes
     * "a""b".
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }



    /**
     * Totals money for non-deleted entries in the date range, with optional client and project
     * filters. Admins and team leaders are priced at each entry's ChargeOutApplied across the
     * company; other users at CostApplied over their own entries. Per entry the amount is normal
     * hours × rate + OTTier1Rate × time-and-a-half hours × rate + OTTier2Rate × double-time hours
     * × rate, plus Measurement × CustomRate when the showmeasure preference is on. Any exception
     * returns 0, indistinguishable from a real zero total.
     */
    public double CalcAmount(String strClientID, String strProjectID, String strMode, String strStartDate, String strEndDate) {
        try {


            double dblAmount = 0;
            double dbNormal;
            double dbTimeHalf;
            double dbDouble;

            boolean bCostOrCharge = false;
            String strCoID = Prefs.Read(context,"companyid");
            String userid = Prefs.Read(context,"userid");
            boolean isAdmin = Prefs.ReadBoolean(context, "adminuser", false);
            UtilityFunctions uf = new UtilityFunctions(context);
            boolean isLeader = uf.isTeamLeader();

            boolean bMeasurement = Prefs.ReadBoolean(context,"showmeasure",false);
            double dbMeasure = 0;
            double dblTotalAmount = 0;
            double dbCustomRate = 0;
            double dbCustomAmount = 0;


            // The same role test that widens the query scope also switches pricing from cost to
            // charge.
            if (isAdmin==true || isLeader==true) bCostOrCharge = true;

            String strClientFilter = "";
            String strProjectFilter = "";
            String strWhere = "";
            SQLiteDatabase db= this.dbHelper.getReadableDatabase();

            String strOrderBy = "";
            Log.d("CALCA", "clientId=" + strClientID);
            Log.d("CALCA", "projectId=" + strProjectID);

            List<String> filterArgs = new ArrayList<>();
            if (strClientID.equals("0")) {
                strClientFilter = " ";
            } else {
                strClientFilter = " AND c.ClientID=? ";
                filterArgs.add(strClientID);
                strOrderBy = " ORDER BY t.EntryDate ASC ";
            }
            if (strProjectID.equals("0")) {
                strProjectFilter = " ";
            } else {
                strProjectFilter = " AND p.ProjectID=? ";
                filterArgs.add(strProjectID);
                strOrderBy = " ORDER BY t.EntryDate ASC ";
            }



            // Ordering affects only the sequence in which rows are summed and logged, not which
            // rows count.
            if (strProjectID.equals("0")) {
                strOrderBy = " ORDER BY t.EntryDate ASC,ClientName ASC, p.ProjectName ASC ";
            }

            if (strMode.equals("report")) {
                strOrderBy = " ORDER BY t.EntryDate ASC,ClientName ASC, p.ProjectName ASC ";
            }

            Log.d("CALCA", "strProjectFilter is" + strProjectFilter);

            String strQuery = "SELECT ";
            strQuery += " t.EntryDate ";
            strQuery += " ,t.HoursNormal ";
            strQuery += " ,t.HoursTimeHalf ";
            strQuery += " ,t.HoursDoubleTime ";

            strQuery += " ,t.OTTier1Rate ";
            strQuery += " ,t.OTTier2Rate ";
            strQuery += " ,t.CostApplied ";
            strQuery += " ,t.ChargeOutApplied ";

            strQuery += " ,t.Measurement ";
            strQuery += " ,t.CustomRate ";

            List<String> whereArgs = new ArrayList<>();
            whereArgs.add(strStartDate);
            whereArgs.add(strEndDate);
            whereArgs.add(strCoID);
            // Admins and leaders see every user's entries in the company; everyone else gets an
            // extra UserID placeholder whose value is added before the client and project values
            // to keep the bind order.
            if (isAdmin || isLeader) {
                strWhere = " WHERE t.EntryDate BETWEEN date(?) AND date(?) ";
                strWhere += " AND t.CompanyID=?";
                strWhere += " AND isDeleted=0 " + strClientFilter + strProjectFilter;
            }
            else {
                strWhere = " WHERE t.EntryDate BETWEEN date(?) AND date(?) ";
                strWhere += " AND t.CompanyID=?";
                strWhere += " AND t.UserID=? AND isDeleted=0 " + strClientFilter + strProjectFilter;
                whereArgs.add(userid);
            }
            whereArgs.addAll(filterArgs);
            // tblClient and tblProject are inner-joined through the WHERE conditions, so entries
            // without a matching client or project add nothing to the total.
            strQuery += " FROM tblTimeEntry t, ";
            strQuery += " tblClient c, ";
            strQuery += " tblProject p ";
            strQuery += strWhere;
            strQuery += " AND ";
            strQuery += " t.ClientID=c.ClientID";
            strQuery += " AND t.ProjectID=p.ProjectID ";
            strQuery += "  ";
            strQuery += strOrderBy;


            Log.d("CALCA", "amount sql is " + strQuery);

            Cursor cursor = db.rawQuery(strQuery, whereArgs.toArray(new String[0]));
            int iRes = cursor.getCount();
            if (cursor != null && cursor.moveToFirst()) {
                do {

                    String strDatePDF = cursor.getString(0);

                    double dbHoursNormal = cursor.getDouble(1);
                    double dbHoursOT1 = cursor.getDouble(2);
                    double dbHoursOT2 = cursor.getDouble(3);


                    double otrate1 = cursor.getDouble(4);
                    double otrate2 = cursor.getDouble(5);


                    double dblCostApplied = cursor.getDouble(6);
                    double dbChargeOutApplied =  cursor.getDouble(7);

                    dblAmount = 0.0;


                    //custom rate
                    dbMeasure = cursor.getDouble(8);
                    dbCustomRate = cursor.getDouble(9);
                    // With showmeasure off the custom-rate part is forced to zero even when
                    // Measurement and CustomRate are set.
                    if (bMeasurement==true) {
                        dbCustomAmount = dbMeasure * dbCustomRate;
                    }
                    else {
                        dbCustomAmount = 0.0;
                    }



                    Log.d("CALCA", "---------");
                    Log.d("CALCA", "date    :" + strDatePDF);
                    Log.d("CALCA", "NORMAL  :" + dbHoursNormal);
                    Log.d("CALCA", "OT1 TIME:" + dbHoursOT1);
                    Log.d("CALCA", "OT1 Rate:" + otrate1);
                    Log.d("CALCA", "CHRG    :" + dbChargeOutApplied);
                    Log.d("CALCA", "MEAS    :" + dbMeasure);
                    Log.d("CALCA", "CUSTRT  :" + dbCustomRate);

                    // Worked example at a rate of 40: 8 normal hours give 320, 2 time-and-a-half
                    // hours at OTTier1Rate 1.5 give 120, and with showmeasure on a measurement of
                    // 10 at CustomRate 3 adds 30, so the entry contributes 470.
                    if (bCostOrCharge==true) {
                        dbNormal = dbHoursNormal * dbChargeOutApplied;
                        dbTimeHalf = (otrate1) * (dbHoursOT1 * dbChargeOutApplied);
                        dbDouble = (otrate2) * (dbChargeOutApplied * dbHoursOT2);
                        dblAmount =  dblAmount + dbNormal + dbTimeHalf + dbDouble + dbCustomAmount;
                    }
                    else {
                        // Same formula as above with CostApplied in place of ChargeOutApplied.
                        dbNormal = dbHoursNormal * dblCostApplied;
                        dbTimeHalf = (otrate1) * (dbHoursOT1 * dblCostApplied);
                        dbDouble = (otrate2) * (dblCostApplied * dbHoursOT2);
                        dblAmount = dblAmount + dbNormal + dbTimeHalf + dbDouble + dbCustomAmount;
                    }

                    Log.d("CALCA", "Amount  :" + dblAmount);

                    // dblAmount is reset for every row, so dblTotalAmount is simply the sum of the
                    // per-entry amounts.
                    dblTotalAmount = dblTotalAmount + dblAmount;


                } while (cursor.moveToNext());
            }

            cursor.close();
            db.close();

            Log.d("CALCA", "dblTotalAmount    :" + dblTotalAmount);
            return dblTotalAmount;
        } catch (Exception e) {
            Log.d("CALCA", "ERROR: CalcAmount : " + e.getMessage().toString());
            e.printStackTrace();
        }

        return 0;

    }



    /**
     * Rewrites only the time and hour columns of one row, found by AutoID, plus the derived
     * DecimalBreakTime; status flags, comments and other fields keep their stored values. An
     * AutoID matching no row updates nothing without error.
     */
    public void updateTimesAndHours(TimeEntry TimeEntry) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("StartTime", TimeEntry.StartTime);
        values.put("BreakTime", TimeEntry.BreakTime);
        values.put("OverTime", TimeEntry.OverTime);
        values.put("FinishTime", TimeEntry.FinishTime);
        values.put("HoursNormal", TimeEntry.HoursNormal);
        values.put("HoursOverTime", TimeEntry.HoursOverTime);
        values.put("HoursTimeHalf", TimeEntry.HoursTimeHalf);
        values.put("HoursDoubleTime", TimeEntry.HoursDoubleTime);
        values.put("HoursTotal", TimeEntry.HoursTotal);
        UtilityFunctions uf=new UtilityFunctions(context);
        double decimal = uf.convertTimeToDecimal(TimeEntry.BreakTime);
        values.put("DecimalBreakTime",decimal);
        Log.d("CALC", "updateTimesAndHours AutoID:" + TimeEntry.AutoID);
        Log.d("CALC", "updateTimesAndHours totalHours:" + TimeEntry.HoursTotal);
        Log.d("CALC", "updateTimesAndHours decimalBreakTime:" + decimal);
        db.update("tblTimeEntry", values, "AutoID= ?", new String[] { String.valueOf(TimeEntry.AutoID) });
        db.close();
    }

    /**
     * Looks at the non-deleted entries in the date range, company-wide for admins and leaders and
     * the current user's otherwise, and returns their client id as text when exactly one distinct
     * ClientID occurs. With no entries, several clients, or a single NULL client id it returns
     * "0", the value the filters in this class read as all clients.
     */
    public String getSelectedClientTimeEntry(String strStartDate, String strEndDate) {
        String string_result = "0";


        boolean isLeader = false;
        boolean isAdmin = false;
        String strCoID = "";
        String strUID = "";
        UtilityFunctions uf = new UtilityFunctions(context);
        isLeader = uf.isTeamLeader();
        isAdmin = Prefs.ReadBoolean(context, "adminuser", false);
        strCoID = Prefs.Read(context,"companyid");
        strUID = Prefs.Read(context,"userid");

        String strWhere = "";
        String[] whereArgs;
        if (!isLeader && !isAdmin) {
            strWhere = " WHERE t.EntryDate BETWEEN date(?) AND date(?) ";
            strWhere += " AND t.CompanyID=?";
            strWhere += " AND t.UserID=? ";
            whereArgs = new String[] { strStartDate, strEndDate, strCoID, strUID };
        }
        else {
            strWhere = " WHERE t.EntryDate BETWEEN date(?) AND date(?) ";
            strWhere += " AND t.CompanyID=? ";
            whereArgs = new String[] { strStartDate, strEndDate, strCoID };
        }
        String strWhere1 = strWhere + " AND t.isDeleted=0 ";
        String strSelectClients = "SELECT DISTINCT( t.ClientID) FROM tblTimeEntry t" + strWhere1;



        Log.d("SQL",strSelectClients);
        SQLiteDatabase db= this.dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(strSelectClients, whereArgs);

        int iRes = cursor.getCount();
        // getCount counts distinct ClientID values here, so 1 means every entry in range shares
        // one client.
        if (iRes == 1) {
            if (cursor. moveToFirst()){
                string_result = cursor.getString(0);
            }
        }
        cursor.close();

        db.close();

        if (string_result==null)
        {
            string_result = "0";
        }

        return string_result;
    }


    /**
     * Produces an 8-slot array of readable hour totals for a week: slots 0 to 6 are days counted
     * from strStartDate and slot 7 is the week total. Entries are non-deleted, in the company, and
     * limited to the current user unless the user is an admin or team leader. Days with no entries
     * stay empty strings, while days whose sum is zero or less hold a single space, as does the
     * week total when it is not positive.
     */
    public String[] sumDailyTotals(String strStartDate, String strEndDate){
        String[] passedArray = new String[8];
        String strCoID = Prefs.Read(context,"companyid");
        String strUserIDQ = "";
        String strUID = Prefs.Read(context,"userid");


        boolean isLeader = false;
        boolean isAdmin = false;
        UtilityFunctions uf = new UtilityFunctions(context);
        isLeader = uf.isTeamLeader();
        isAdmin = Prefs.ReadBoolean(context, "adminuser", false);


        if (isAdmin || isLeader){
        }
        else {
            // The user condition is only added for non-admin, non-leader users, and its value is
            // bound after the company id further down.
            strUserIDQ = " AND t.UserID=?";
        }




        for (int i = 0; i < 8; i++) {
            passedArray[i] = "";
        }

        String h = context.getString(R.string.h);
        String m = context.getString(R.string.m);
        // Before Android N the minute label is dropped, so readable times there use the hour label
        // only.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            m = "";

        String strWhere;
        strWhere = " WHERE t.EntryDate BETWEEN date(?) AND date(?) ";
        strWhere += " AND t.CompanyID=?" + strUserIDQ + " ";

        List<String> whereArgs = new ArrayList<>();
        whereArgs.add(strStartDate);
        whereArgs.add(strEndDate);
        whereArgs.add(strCoID);
        if (!(isAdmin || isLeader)) {
            whereArgs.add(strUID);
        }
        strWhere += " AND t.isDeleted=0 ";


        String strSql = "SELECT SUM( t.HoursTotal), t.EntryDate " +
                " FROM tblTimeEntry t" + strWhere +
                " GROUP BY t.EntryDate;";

        SQLiteDatabase db= this.dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(strSql, whereArgs.toArray(new String[0]));

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        Date dateStart = new Date();
        try {
            // If strStartDate fails to parse, dateStart stays at the current time and every day
            // index is measured from now.
            dateStart = formatter.parse(strStartDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        double dbWTHours = 0;
        Date dateLocal = new Date();
        if (cursor!= null && cursor. moveToFirst()){

            do  {
                double dbTot = cursor.getDouble(0);
                String strDate = cursor.getString(1);

                try {
                    dateLocal = formatter.parse(strDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                    dateLocal = new Date();
                }
                // The signed day difference from strStartDate selects the slot; an index below 0
                // or above 7 throws ArrayIndexOutOfBoundsException, which nothing here catches,
                // and 7 would land in the week-total slot that is reassigned after the loop.
                int dayDif = UtilityFunctions.getSignedDiffInDays(dateStart, dateLocal);
                Log.d("CALC1",strStartDate+":"+ strDate + " diff:" + dayDif);


                double dbTotJ = dbTot;
                String strJ = " ";

                // Only positive totals are formatted; zero or negative sums leave a single space
                // in the slot.
                if (dbTotJ > 0){
                    strJ = UtilityFunctions.GetReadableTime(dbTotJ, false, h, m);
                }


                passedArray[dayDif] = strJ;
                Log.d("CALC1","date:" + strDate + " hours:" + dbTot);

                dbWTHours += dbTot;

            }

            while(cursor.moveToNext());

        }

        Log.d("CALC"," weeklyHours:" + dbWTHours);

        String strWH = " ";
        if (dbWTHours > 0){
            strWH = UtilityFunctions.GetReadableTime(dbWTHours, false, h, m);
        }
        // The week total is the plain sum of the daily sums, formatted with the same labels.
        passedArray[7] = strWH;

        cursor.close();
        db.close();

        return passedArray;
    }


    /**
     * Returns each distinct comment of at least two characters in ascending text order, across all
     * users and including deleted entries. NULL comments drop out because LENGTH(NULL) is NULL and
     * fails the test; an empty table gives an empty list.
     */
    public List<String> readCommentList() {

        List<String> CommentList = new ArrayList<>();



        String strSelectClients = "SELECT DISTINCT( Comments) FROM tblTimeEntry t WHERE  LENGTH(t.Comments)>=2 ORDER BY t.Comments";



        Log.d("SQL",strSelectClients);
        SQLiteDatabase db= this.dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(strSelectClients, null);

        if (cursor != null && cursor.moveToFirst()) {
            do  {
                String strF = cursor.getString(0);
                CommentList.add(strF);
            }

            while(cursor.moveToNext());

        }

        cursor.close();
        db.close();


        return CommentList;
    }


    /**
     * Returns each distinct non-empty spare1 value in ascending text order, across all rows
     * including deleted ones; NULL values drop out as in readCommentList.
     */
    public List<String> readSpare1List() {

        List<String> Spare1List = new ArrayList<>();



        String strSelectClients = "SELECT DISTINCT( spare1) FROM tblTimeEntry t WHERE  LENGTH(t.spare1)>=1  ORDER BY t.spare1";



        Log.d("SQL",strSelectClients);
        SQLiteDatabase db= this.dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(strSelectClients, null);

        if (cursor != null && cursor.moveToFirst()) {
            do  {
                String strF = cursor.getString(0);
                Spare1List.add(strF);
            }

            while(cursor.moveToNext());

        }

        cursor.close();
        db.close();


        return Spare1List;
    }


    /**
     * Builds per-user totals for the period, one row per full name or, when detailed is non-zero
     * and the range spans more than one day, one row per full name per date. Each row holds hours
     * by band, measurement, leave counts, money, paid and unpaid break hours, first start and last
     * finish, entry count, joined comments, and client and project ids and names from the group.
     * Row 0 also carries counts of distinct clients, projects and dates across all rows. Returns
     * null when nothing matches or on any error.
     */
    public String[][] UserSummary(String strCurrency, String strDateFormat, String strClientID, String strProjectID,
                                String strUserID, String strStartDate, String strEndDate,int detailed) {

        try {
            final String[][] PassedArray;

            List<String> listClients = new ArrayList<>();
            List<String> listProjects = new ArrayList<>();
            List<String> listDates = new ArrayList<>();

            UtilityFunctions uf = new UtilityFunctions(context);
            String str24 = Prefs.Read(context, "autocalcbrktime");
            boolean bCalcBreak = false;
            // autocalcbrktime "1" turns on the inferred break calculation applied to each row
            // below.
            if (str24.equals("1")) bCalcBreak = true;
            boolean isLeader = uf.isTeamLeader();


            // Totals per user for the period, optionally per day as well


            boolean isAdmin = Prefs.ReadBoolean(context, "adminuser", false);
            String strCompanyID = Prefs.Read(context, "companyid");


            SQLiteDatabase db = this.dbHelper.getReadableDatabase();

            String strSQL = "";
            String strSelect1;
            String strWhereX;
            String strGroupBy;
            String dt = "";
            // Grouping by full name alone returns the literal '0' as the date column; grouping by
            // name and EntryDate keeps the real date. A single-day range never splits by date,
            // since both groupings would give the same rows.
            if (detailed != 0 ) {
                if (strStartDate.equals(strEndDate)) {

                    dt = "'0' as DT,";
                    strGroupBy = " GROUP BY t.Fullname ";
                } else {
                    dt = "t.EntryDate,";
                    strGroupBy = " GROUP BY t.Fullname, t.EntryDate ";
                }
            }
            else {
                dt = "'0' as DT,";
                strGroupBy = " GROUP BY t.Fullname ";
            }



            // Columns outside any aggregate, such as Role, UserID, ClientName, ProjectName,
            // ClientID and ProjectID, are taken by SQLite from one row of each group, so per group
            // they reflect a single entry. CHARGE and COST use the three-band formula of
            // CalcAmount without the custom part, which is summed separately as TOTALCUSTOMRATE.
            // PD1 and PD2 split DecimalBreakTime by the PaidBreak flag, and a SUM over CASE with
            // no matching row is NULL.
            strSelect1 = "SELECT " + dt +
                    "t.Fullname,u.Role," +
                    "sum(t.HoursTotal),sum(t.HoursNormal),sum(t.HoursOverTime),sum(t.HoursTimeHalf),sum(t.HoursDoubleTime), " +
                    "sum(t.Measurement)," +
                    "sum(t.sickleave),sum(t.Annualleave),sum(t.otherleave),sum(t.lafh)," +
                    "SUM ( (t.ChargeOutApplied * t.hoursNormal ) +  (t.ChargeOutApplied * t.hoursTimeHalf * t.OTTier1Rate)" +
                    " +  (t.ChargeOutApplied * t.hoursDoubleTime * t.OTTier2Rate) ) as CHARGE," +
                    " SUM ( (t.CostApplied * t.hoursNormal ) +  (t.CostApplied * t.hoursTimeHalf * t.OTTier1Rate)" +
                    " +  (t.CostApplied * t.hoursDoubleTime * t.OTTier2Rate) ) as COST," +
                    " SUM (CASE WHEN t.paidbreak=1 THEN t.decimalbreaktime END) as PD1," +
                    " SUM (CASE WHEN t.paidbreak=0 THEN t.decimalbreaktime END) as PD2, " +
                    " MIN(StartTime), " +
                    "MAX(FinishTime), " +
                    " COUNT(t.UserID) as CNT, " +
                    " Group_concat(t.Comments,' ' ) AS COMM, " +
                    " t.UserID, " +
                    " c.ClientName, " +
                    " p.ProjectName, " +
                    " c.ClientID, p.ProjectID, SUM (t.measurement * t.customrate) AS TOTALCUSTOMRATE " +

                    " FROM tblTimeEntry t,  " +
                    "tblClient c," +
                    " tblProject p, " +
                    " tblUsers u ";



            String strWhereClient = "";
            String strWhereProject = "";
            String strWhereUser = "";
            String strOrderBy = "";
            String strClientArg = null;
            String strUserArg = null;
            String strProjectArg = null;


            // Client, user and project values are held separately and appended in the order their
            // conditions are concatenated into strWhereX below, which differs between the two role
            // branches.
            if (strClientID.equals("0")) {
                strWhereClient = " ";
            } else {
                strWhereClient = " AND c.ClientID=? ";
                strClientArg = strClientID;
                strOrderBy = " ORDER BY t.Fullname ASC ";
            }

            // Admins and leaders may pick any user or "0" for all; everyone else is restricted to
            // their own userid from Prefs regardless of strUserID.
            if (isAdmin || isLeader){
                if (strUserID.equals("0")) {
                    strWhereUser = " ";
                }
                else {
                    strWhereUser = " AND t.UserID=? ";
                    strUserArg = strUserID;
                    strOrderBy = " ORDER BY t.Fullname ASC ";
                }
            }
            else {
                strWhereUser = " AND t.UserID=? ";
                strUserArg = Prefs.Read(context, "userid");
            }


            if (strProjectID.equals("0")) {
                strWhereProject = " ";
            } else {
                strWhereProject = " AND p.ProjectID=? ";
                strProjectArg = strProjectID;
                strOrderBy = " ORDER BY t.Fullname ASC ";
            }




            if (strProjectID.equals("0") && strClientID.equals("0")) {
                strOrderBy = " ORDER BY t.Fullname ASC ";
            }



            List<String> whereArgs = new ArrayList<>();
            whereArgs.add(strStartDate);
            whereArgs.add(strEndDate);
            whereArgs.add(strCompanyID);

            // The admin clause orders the filters client, user, project, while the non-admin
            // clause puts user first; the arguments are appended in the matching order, so
            // changing one concatenation order means changing its append order too.
            if (isAdmin || isLeader){
                strWhereX = " WHERE t.EntryDate BETWEEN date(?) AND date(?) ";
                strWhereX += " AND t.CompanyID=? AND isDeleted=0 ";
                strWhereX += strWhereClient + strWhereUser + strWhereProject;
                if (strClientArg != null) whereArgs.add(strClientArg);
                if (strUserArg != null) whereArgs.add(strUserArg);
                if (strProjectArg != null) whereArgs.add(strProjectArg);
            } else {
                strWhereX = " WHERE t.EntryDate BETWEEN date(?) AND date(?) ";
                strWhereX += " AND t.CompanyID=? AND isDeleted=0 ";
                strWhereX += strWhereUser + strWhereClient + strWhereProject;
                if (strUserArg != null) whereArgs.add(strUserArg);
                if (strClientArg != null) whereArgs.add(strClientArg);
                if (strProjectArg != null) whereArgs.add(strProjectArg);
            }

            // tblClient, tblProject and tblUsers are all inner-joined, so entries lacking a
            // matching client, project or user row are left out of every total.
            strWhereX += " AND t.ClientID=c.ClientID";
            strWhereX += " AND t.ProjectID=p.ProjectID";
            strWhereX += " AND t.UserID=u.UserID ";



            strSQL = strSelect1 + strWhereX + strGroupBy +  strOrderBy;
            Cursor cursor = db.rawQuery(strSQL, whereArgs.toArray(new String[0]));



            Log.d("USERS", "" + strSQL );
            if (cursor.getCount() == 0)	{
                Log.d("USERS","cursor count is 0 ");
            }


            if (cursor == null) {
                PassedArray = null;
            }
            else {
                if (cursor.moveToFirst()){
                    // Width equals the 27 selected columns; the row layout below reuses indexes 21
                    // to 23 for the distinct counts, while the SQL UserID at position 21 goes to
                    // index 18.
                    PassedArray = new String[cursor.getCount()][cursor.getColumnCount()];


                    int i = 0;


                    do {
                        String strDT = cursor.getString(0);
                        String strf = cursor.getString(1);
                        String strRole = cursor.getString(2);
                        double dbTot = cursor.getDouble(3);
                        double dbNormalHoursWorked = cursor.getDouble(4);

                        cursor.getDouble(5);
                        double dbTimeHalfHoursWorked = cursor.getDouble(6);
                        double dbDoubleTimeHoursWorked = cursor.getDouble(7);
                        double dbTotalMeasurement = cursor.getDouble(8);
                        int dbSick = cursor.getInt(9);
                        int dbAnnual = cursor.getInt(10);
                        int dbOther = cursor.getInt(11);
                        int dblafh = cursor.getInt(12);

                        double dbTOTCharge = cursor.getDouble(13);
                        double dbTOTCost = cursor.getDouble(14);

                        // PD1 and PD2 are read as strings so a NULL sum can be replaced by "0"
                        // before it is parsed as a number.
                        String strPDB1 = cursor.getString(15);
                        String strPDB2 = cursor.getString(16);

                        String strMin = cursor.getString(17);
                        String strMax = cursor.getString(18);

                        int iEntryCount = cursor.getInt(19);
                        String strComm = cursor.getString(20);
                        int iUserID = cursor.getInt(21);
                        String strClientName = cursor.getString(22);
                        String strProjectName = cursor.getString(23);
                        int iClientID = cursor.getInt(24);
                        int iProjectID = cursor.getInt(25);
                        double dbCM = cursor.getDouble(26);


                        if (strPDB1==null|| strPDB1.isEmpty())strPDB1 = "0";
                        if (strPDB2==null|| strPDB2.isEmpty())strPDB2 = "0";
                        if (strf==null|| strf.isEmpty())strf = "";
                        if (strComm==null|| strComm.isEmpty())strComm = "";
                        if (strMin==null|| strMin.isEmpty())strMin = "";
                        if (strMax==null|| strMax.isEmpty())strMax = "";

                        // time between first start and last finish not covered by hours or breaks is added to the unpaid break
                        if (bCalcBreak==true && iEntryCount > 1) {
                            // Example, with convertTimeToDecimal turning 08:00 and 17:00 into 8.0
                            // and 17.0: the span is 9 hours; with 7.5 hours worked, no paid break
                            // and 0.5 unpaid, 9 − 7.5 − 0.5 leaves 1.0, so the unpaid break
                            // becomes 1.5. A single entry skips this, and MIN and MAX compare
                            // times as text, so they need zero-padded 24-hour values.
                            double dbStart = uf.convertTimeToDecimal(strMax) - uf.convertTimeToDecimal(strMin);
                            dbStart = dbStart - dbTot;
                            dbStart = dbStart - (Double.parseDouble(strPDB1) + Double.parseDouble(strPDB2));
                            double dblStart = Double.parseDouble(strPDB2) + dbStart;
                            strPDB2 = String.valueOf(dblStart);
                        }


                        String strDay;
                        // Only the detailed per-date grouping returns a real date; otherwise the
                        // column holds '0' and the day text stays "0".
                        if (!strDT.equals("0")) {
                            strDay = UtilityFunctions.formatDateForPDF(strDT, "d MMM");

                        } else {
                            strDay = "0";
                        }



                        PassedArray[i][0] = strf;
                        PassedArray[i][1] = strRole;
                        PassedArray[i][2] = strDay;
                        PassedArray[i][3] = String.valueOf(dbNormalHoursWorked);
                        PassedArray[i][4] = String.valueOf(dbTimeHalfHoursWorked);
                        PassedArray[i][5] = String.valueOf(dbDoubleTimeHoursWorked);
                        PassedArray[i][6] = String.valueOf(dbTot);
                        PassedArray[i][7] = String.valueOf(dbTotalMeasurement);
                        PassedArray[i][8] = String.valueOf(dbSick);
                        PassedArray[i][9] = String.valueOf(dbAnnual);
                        PassedArray[i][10] = String.valueOf(dbOther);
                        PassedArray[i][11] = String.valueOf(dblafh);

                       // Column 12 shows the charge sum to admins and team leaders and the cost
                       // sum to everyone else.
                       if (isAdmin || isLeader) {
                                PassedArray[i][12] = String.valueOf(dbTOTCharge);
                        } else {
                           PassedArray[i][12] = String.valueOf(dbTOTCost);
                        }

                        PassedArray[i][13] = strPDB1;
                        PassedArray[i][14] = strPDB2;


                        PassedArray[i][15] = strMin;
                        PassedArray[i][16] = strMax;
                        PassedArray[i][17] = strComm;
                        PassedArray[i][18] = String.valueOf(iUserID);
                        PassedArray[i][19] = strClientName;
                        PassedArray[i][20] = strProjectName;

                        Log.d("USERS","client=" + strClientName);

                        // These three slots are filled with real counts only in row 0 after the
                        // loop; every other row keeps "0".
                        PassedArray[i][21] = "0";
                        PassedArray[i][22] = "0";
                        PassedArray[i][23] = "0";

                        PassedArray[i][24] = String.valueOf(iClientID);
                        PassedArray[i][25] = String.valueOf(iProjectID);

                        PassedArray[i][26] = String.valueOf(dbCM);


                        listClients.add(strClientName);
                        listProjects.add(strProjectName);
                        listDates.add(strDT);

                        i++;
                    } while (cursor.moveToNext());

                    // Duplicates collapse in the HashSets, so three rows for the same client count
                    // once, and a NULL name counts as one distinct value. Without per-date
                    // grouping every date is "0", giving a date count of 1.
                    try {
                        Set<String> setC = new HashSet<>(listClients);
                        PassedArray[0][21] = String.valueOf(setC.size());
                        Set<String> setP = new HashSet<>(listProjects);
                        PassedArray[0][22] = String.valueOf(setP.size());
                        Set<String> setDT = new HashSet<>(listDates);
                        PassedArray[0][23] = String.valueOf(setDT.size());

                        Log.d("USERS","UNIQUE CL=" + setC.size());
                        Log.d("USERS","UNIQUE PRJ=" + setP.size());
                        Log.d("USERS","UNIQUE DT=" + setDT.size());
                    } catch (Exception e) {
                        Log.d("USERS","USERSUMMARY ERROR is " + e.getMessage().toString());
                        return null;
                    }

                }
                else {
                    PassedArray = null;
                }
            }



            cursor.close();
            db.close();
            return PassedArray;

        } catch (Exception e) {
            Log.d("USERS", "USERSUMMARY ERROR is " + e.getMessage().toString());
        }

        // Reached only after the outer catch logs an exception; a query with no rows returns null
        // through the branch above instead.
        return null;
    }




}
