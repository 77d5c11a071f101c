/*
 * Keeps weekly timesheet rows in the SQLite table TimeEntryTemp, copying each row's columns to and
 * from a Student object, and reads single client fields from tblClient. Each method opens the
 * database through DBHelper and closes it before it returns; get() is the exception, handing back
 * an open Cursor. Rows are keyed by the id column, and the update methods match on
 * student.student_ID and write only the columns they name. SelectDataForList turns rows into
 * string tables with a computed cost, and DataStructureCheck adds columns missing from older
 * databases. DataStructureCheck must run before getStudentList or getStudentById, because their
 * SELECTs name WeeklyOTCalc and WeeklyOTHours.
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
import java.util.List;

public class StudentRepo {
    /**
     * Source of the SQLiteDatabase each method opens; every method except get() closes the
     * database it opened before returning.
     */
    private DBHelper dbHelper;
    /**
     * Application-wide context used for the Prefs reads and writes in getClientLabels and
     * DataStructureCheck.
     */
    protected Context context;

    public StudentRepo(Context context){
        dbHelper = new DBHelper(context);
        // The stored reference is the application context rather than the passed one, so keeping
        // the repository does not keep the caller's own context reachable through this field.
        this.context = context.getApplicationContext();
    }

    /**
     * Writes a new TimeEntryTemp row from every Student field except student_ID and AID_1..AID_7,
     * and returns the new row ID. The id column is not put, so SQLite assigns it. The AID columns
     * get whatever the table gives a new row until update() writes them. The second parameter is
     * not read.
     */
    public int insert(Student student,int test){
        //open connection to write data
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Column names here must match TimeEntryTemp exactly; ContentValues keys are used as
        // column names as written.
        ContentValues cv = new ContentValues();

        cv.put("weekstarting", student.weekstarting );
        cv.put("ClientID", student.ClientID );
        cv.put("ProjectID", student.ProjectID );
        cv.put("age", student.age );

        // Stores a fixed placeholder, not student.email; update() later replaces it with "Project
        // : " followed by the row id.
        cv.put("email", "em");

        cv.put("ClientName", student.ClientName );
        cv.put("Project", student.Project );


        // Sent and Paid are 0/1 flags; SelectDataForList combines them into one status number.
        cv.put("Sent", student.sent );
        cv.put("Paid", student.paid );

        // Weekly totals are stored as given and are not recomputed from the D1..D7 columns here,
        // so callers must keep them consistent with the daily values.
        cv.put("HoursNormal", student.hoursNormal );
        cv.put("HoursOt", student.hoursOt );
        cv.put("HoursTotal", student.hoursTotal );
        cv.put("Distance", student.distance );
        cv.put("TravelRate", student.travelRate );
        cv.put("HourlyRate", student.hourlyRate );
        cv.put("OTRate", student.otRate );

        // D1 to D7 hold one day of the week each, with a start, break, end, OT and comment field
        // plus a numeric hour count.
        cv.put("D1_St", student.D1_St );
        cv.put("D1_Br", student.D1_Br );
        cv.put("D1_En", student.D1_En );
        cv.put("D1_Ot", student.D1_Ot );
        cv.put("D1_Comm", student.D1_Comm );
        cv.put("D1_Hr", student.D1_Hr );

        cv.put("D2_St", student.D2_St );
        cv.put("D2_Br", student.D2_Br );
        cv.put("D2_En", student.D2_En );
        cv.put("D2_Ot", student.D2_Ot );
        cv.put("D2_Comm", student.D2_Comm );
        cv.put("D2_Hr", student.D2_Hr );

        cv.put("D3_St", student.D3_St );
        cv.put("D3_Br", student.D3_Br );
        cv.put("D3_En", student.D3_En );
        cv.put("D3_Ot", student.D3_Ot );
        cv.put("D3_Comm", student.D3_Comm );
        cv.put("D3_Hr", student.D3_Hr );

        cv.put("D4_St", student.D4_St );
        cv.put("D4_Br", student.D4_Br );
        cv.put("D4_En", student.D4_En );
        cv.put("D4_Ot", student.D4_Ot );
        cv.put("D4_Comm", student.D4_Comm );
        cv.put("D4_Hr", student.D4_Hr );

        cv.put("D5_St", student.D5_St );
        cv.put("D5_Br", student.D5_Br );
        cv.put("D5_En", student.D5_En );
        cv.put("D5_Ot", student.D5_Ot );
        cv.put("D5_Comm", student.D5_Comm );
        cv.put("D5_Hr", student.D5_Hr );

        cv.put("D6_St", student.D6_St );
        cv.put("D6_Br", student.D6_Br );
        cv.put("D6_En", student.D6_En );
        cv.put("D6_Ot", student.D6_Ot );
        cv.put("D6_Comm", student.D6_Comm );
        cv.put("D6_Hr", student.D6_Hr );

        cv.put("D7_St", student.D7_St );
        cv.put("D7_Br", student.D7_Br );
        cv.put("D7_En", student.D7_En );
        cv.put("D7_Ot", student.D7_Ot );
        cv.put("D7_Comm", student.D7_Comm );
        cv.put("D7_Hr", student.D7_Hr );

        // Per-day normal and overtime hour splits are stored separately from D?_Hr.
        cv.put("D1_HrNormal", student.D1_HrNormal );
        cv.put("D2_HrNormal", student.D2_HrNormal );
        cv.put("D3_HrNormal", student.D3_HrNormal );
        cv.put("D4_HrNormal", student.D4_HrNormal );
        cv.put("D5_HrNormal", student.D5_HrNormal );
        cv.put("D6_HrNormal", student.D6_HrNormal );
        cv.put("D7_HrNormal", student.D7_HrNormal );

        cv.put("D1_HrOt", student.D1_HrOt );
        cv.put("D2_HrOt", student.D2_HrOt );
        cv.put("D3_HrOt", student.D3_HrOt );
        cv.put("D4_HrOt", student.D4_HrOt );
        cv.put("D5_HrOt", student.D5_HrOt );
        cv.put("D6_HrOt", student.D6_HrOt );
        cv.put("D7_HrOt", student.D7_HrOt );

        cv.put("D1_Allowance", student.D1_Allowance );
        cv.put("D2_Allowance", student.D2_Allowance );
        cv.put("D3_Allowance", student.D3_Allowance );
        cv.put("D4_Allowance", student.D4_Allowance );
        cv.put("D5_Allowance", student.D5_Allowance );
        cv.put("D6_Allowance", student.D6_Allowance );
        cv.put("D7_Allowance", student.D7_Allowance );

        // WeeklyOTCalc and WeeklyOTHours are the columns DataStructureCheck adds to older tables,
        // so an insert before that check has run fails on them.
        cv.put("WeeklyOTCalc", student.WeeklyOTCalc );
        cv.put("WeeklyOTHours", student.WeeklyOTHours );
        cv.put("notes", student.notes );

        // SQLiteDatabase.insert returns the new row ID as a long, or -1 if the insert fails; the
        // cast keeps -1 and assumes real IDs fit in an int.
        int id = (int) db.insert("TimeEntryTemp", null,cv );

        db.close(); // Closing database connection
        return id;
    }

    /**
     * Removes the TimeEntryTemp row whose id equals student_Id; a missing id deletes nothing and
     * raises no error.
     */
    public void delete(int student_Id) {

        // open connection to write data
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // The id is bound as a string argument to the ? placeholder rather than concatenated into
        // the WHERE text.
        db.delete("TimeEntryTemp", "id= ?", new String[] { String.valueOf(student_Id) });

        db.close(); // Closing database connection
    }

    /**
     * Writes only Sent and Paid for the row with id student.student_ID; other columns are
     * untouched, and an id with no row changes nothing, without any error.
     */
    public void update_sent_paid(Student student) {

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("Sent", student.sent);
        values.put("Paid", student.paid);

        db.update("TimeEntryTemp", values,  "id= ?", new
                String[] { String.valueOf(student.student_ID) });

        db.close(); // Closing database connection
    }

    /**
     * Copies the client id, client name and the three rates onto one row, leaving the project
     * columns and the daily entries as they are. The caller fills the Student first;
     * getClientTravelRate and the other client lookups below supply these rates from tblClient.
     */
    public void update_client(Student student) {

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("ClientID", student.ClientID);
        values.put("ClientName", student.ClientName);
        values.put("TravelRate", student.travelRate);
        values.put("OTRate", student.otRate);
        values.put("HourlyRate", student.hourlyRate);

        db.update("TimeEntryTemp", values,  "id= ?", new
                String[] { String.valueOf(student.student_ID) });

        db.close(); // Closing database connection
    }

    /**
     * The id of the weekly form (TimeEntryTemp row) of the week starting on weekstarting
     * (yyyy-MM-dd); a blank one is added when the week has none yet.
     */
    public int getWeekFormId(String weekstarting) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // ORDER BY id LIMIT 1 picks the oldest row when several rows share the same weekstarting.
        Cursor cursor = db.rawQuery("SELECT id FROM TimeEntryTemp WHERE weekstarting = ? ORDER BY id LIMIT 1", new String[] { weekstarting });
        // The 0 case covers an empty result; a real id from the table is taken to be positive,
        // which the check below relies on.
        int id = cursor.moveToFirst() ? cursor.getInt(0) : 0;
        cursor.close();
        db.close();
        // Only a positive id counts as found.
        if (id > 0) return id;
        // The read connection is already closed here, and insert() opens and closes its own. The
        // new row carries only weekstarting; every other column comes from the Student field
        // defaults, and a failed insert returns -1 to the caller.
        Student student = new Student();
        student.weekstarting = weekstarting;
        return insert(student, 0);
    }

    /**
     * Sets the project of this timesheet row and leaves the client and rates as they are.
     */
    public void update_project(Student student) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("ProjectID", student.ProjectID);
        values.put("Project", student.Project);
        db.update("TimeEntryTemp", values, "id= ?", new String[] { String.valueOf(student.student_ID) });
        db.close();
    }

    /**
     * Writes the seven daily comments and Distance in one statement; hours, rates and flags are
     * left as stored.
     */
    public void update_comments(Student student) {

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("D1_Comm", student.D1_Comm);
        values.put("D2_Comm", student.D2_Comm);
        values.put("D3_Comm", student.D3_Comm);
        values.put("D4_Comm", student.D4_Comm);
        values.put("D5_Comm", student.D5_Comm);
        values.put("D6_Comm", student.D6_Comm);
        values.put("D7_Comm", student.D7_Comm);
        values.put("Distance", student.distance);

        db.update("TimeEntryTemp", values,  "id= ?", new
                String[] { String.valueOf(student.student_ID) });

        db.close(); // Closing database connection
    }

    /**
     * Rewrites every column of the row with id student.student_ID from the Student, including
     * AID_1..AID_7, which insert() does not write. Fields the caller did not load are written over
     * as well, so load the row with getStudentById first when only some values change.
     */
    public void update(Student student) {

        // Builds the email column from the row id, so id 42 stores "Project : 42"; student.email
        // is never written.
        String emails = "Project : "+student.student_ID ;
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues cv = new ContentValues();

        cv.put("ClientID", student.ClientID );
        cv.put("ProjectID", student.ProjectID );

        cv.put("ClientName", student.ClientName );
        cv.put("Project", student.Project );
        cv.put("age", student.age );
        cv.put("email", emails );
        cv.put("weekstarting", student.weekstarting );



        cv.put("Sent", student.sent );
        cv.put("Paid", student.paid );

        cv.put("HoursNormal", student.hoursNormal );
        cv.put("HoursOt", student.hoursOt );
        cv.put("HoursTotal", student.hoursTotal );
        cv.put("Distance", student.distance );
        cv.put("TravelRate", student.travelRate );
        cv.put("HourlyRate", student.hourlyRate );

        cv.put("OTRate", student.otRate );

        cv.put("D1_St", student.D1_St );
        cv.put("D1_Br", student.D1_Br );
        cv.put("D1_En", student.D1_En );
        cv.put("D1_Ot", student.D1_Ot );
        cv.put("D1_Comm", student.D1_Comm );
        cv.put("D1_Hr", student.D1_Hr );

        cv.put("D2_St", student.D2_St );
        cv.put("D2_Br", student.D2_Br );
        cv.put("D2_En", student.D2_En );
        cv.put("D2_Ot", student.D2_Ot );
        cv.put("D2_Comm", student.D2_Comm );
        cv.put("D2_Hr", student.D2_Hr );

        cv.put("D3_St", student.D3_St );
        cv.put("D3_Br", student.D3_Br );
        cv.put("D3_En", student.D3_En );
        cv.put("D3_Ot", student.D3_Ot );
        cv.put("D3_Comm", student.D3_Comm );
        cv.put("D3_Hr", student.D3_Hr );

        cv.put("D4_St", student.D4_St );
        cv.put("D4_Br", student.D4_Br );
        cv.put("D4_En", student.D4_En );
        cv.put("D4_Ot", student.D4_Ot );
        cv.put("D4_Comm", student.D4_Comm );
        cv.put("D4_Hr", student.D4_Hr );

        cv.put("D5_St", student.D5_St );
        cv.put("D5_Br", student.D5_Br );
        cv.put("D5_En", student.D5_En );
        cv.put("D5_Ot", student.D5_Ot );
        cv.put("D5_Comm", student.D5_Comm );
        cv.put("D5_Hr", student.D5_Hr );

        cv.put("D6_St", student.D6_St );
        cv.put("D6_Br", student.D6_Br );
        cv.put("D6_En", student.D6_En );
        cv.put("D6_Ot", student.D6_Ot );
        cv.put("D6_Comm", student.D6_Comm );
        cv.put("D6_Hr", student.D6_Hr );

        cv.put("D7_St", student.D7_St );
        cv.put("D7_Br", student.D7_Br );
        cv.put("D7_En", student.D7_En );
        cv.put("D7_Ot", student.D7_Ot );
        cv.put("D7_Comm", student.D7_Comm );
        cv.put("D7_Hr", student.D7_Hr );

        cv.put("D1_HrNormal", student.D1_HrNormal );
        cv.put("D2_HrNormal", student.D2_HrNormal );
        cv.put("D3_HrNormal", student.D3_HrNormal );
        cv.put("D4_HrNormal", student.D4_HrNormal );
        cv.put("D5_HrNormal", student.D5_HrNormal );
        cv.put("D6_HrNormal", student.D6_HrNormal );
        cv.put("D7_HrNormal", student.D7_HrNormal );

        cv.put("D1_HrOt", student.D1_HrOt );
        cv.put("D2_HrOt", student.D2_HrOt );
        cv.put("D3_HrOt", student.D3_HrOt );
        cv.put("D4_HrOt", student.D4_HrOt );
        cv.put("D5_HrOt", student.D5_HrOt );
        cv.put("D6_HrOt", student.D6_HrOt );
        cv.put("D7_HrOt", student.D7_HrOt );

        cv.put("D1_Allowance", student.D1_Allowance );
        cv.put("D2_Allowance", student.D2_Allowance );
        cv.put("D3_Allowance", student.D3_Allowance );
        cv.put("D4_Allowance", student.D4_Allowance );
        cv.put("D5_Allowance", student.D5_Allowance );
        cv.put("D6_Allowance", student.D6_Allowance );
        cv.put("D7_Allowance", student.D7_Allowance );

        cv.put("WeeklyOTCalc", student.WeeklyOTCalc );
        cv.put("WeeklyOTHours", student.WeeklyOTHours );

        // AID_1..AID_7 are written only here and read only by getStudentById.
        cv.put("AID_1", student.AID_1 );
        cv.put("AID_2", student.AID_2 );
        cv.put("AID_3", student.AID_3 );
        cv.put("AID_4", student.AID_4 );
        cv.put("AID_5", student.AID_5 );
        cv.put("AID_6", student.AID_6 );
        cv.put("AID_7", student.AID_7 );

        cv.put("notes", student.notes );

        // Debug logging of the project values being saved; it does not affect the write.
        Log.d("TEST", "REPO UPDATE student.project = "+student.Project );
        Log.d("TEST", "REPO UPDATE student.projectId = "+student.ProjectID );

        // Returns without error when no row has this id; the number of changed rows is not
        // checked.
        db.update("TimeEntryTemp", cv,  "id= ?", new
                String[] { String.valueOf(student.student_ID) });

        db.close(); // Closing database connection
    }

    /**
     * Returns an open Cursor over every row of table Student, ordered by Id; the caller must close
     * the cursor. The database is left open because closing it would invalidate the cursor.
     */
    public Cursor get() {

        SQLiteDatabase db = dbHelper.getWritableDatabase();

            // This is the only method in the repository that reads table Student rather than
            // TimeEntryTemp.
            return db.rawQuery("SELECT * FROM Student ORDER BY Id ASC", null);

    }

    /**
     * Returns every TimeEntryTemp row as a map of string values, newest week first, and an empty
     * list when the table has no rows. Every value goes through getString, so numeric columns come
     * back in their text form, for example an HourlyRate of 20.5 as "20.5".
     */
    public ArrayList<HashMap<String, String>> getStudentList() {

        String query = "SELECT ";
        // Columns are chosen by name, so a database without WeeklyOTCalc or WeeklyOTHours fails
        // here until DataStructureCheck has added them. D?_Comm columns are selected but not
        // copied into the map, and AID_1..AID_7 are not selected.
        query += " id,ClientID,ProjectID,ClientName,Project,email,weekstarting,Sent,Paid,HoursNormal,HoursOt,HoursTotal,TravelRate,Distance,OTRate,HourlyRate,D1_St,D1_Br,D1_En,D1_Ot,D1_Comm,D1_Hr,D2_St,D2_Br,D2_En,D2_Ot,D2_Comm,D2_Hr,D3_St,D3_Br,D3_En,D3_Ot,D3_Comm,D3_Hr,D4_St,D4_Br,D4_En,D4_Ot,D4_Comm,D4_Hr,D5_St,D5_Br,D5_En,D5_Ot,D5_Comm,D5_Hr,D6_St,D6_Br,D6_En,D6_Ot,D6_Comm,D6_Hr,D7_St,D7_Br,D7_En,D7_Ot,D7_Comm,D7_Hr,D1_HrNormal,D2_HrNormal,D3_HrNormal,D4_HrNormal,D5_HrNormal,D6_HrNormal,D7_HrNormal,D1_HrOt,D2_HrOt,D3_HrOt,D4_HrOt,D5_HrOt,D6_HrOt,D7_HrOt,notes,D1_Allowance,D2_Allowance,D3_Allowance,D4_Allowance,D5_Allowance,D6_Allowance,D7_Allowance,WeeklyOTCalc,WeeklyOTHours,age";
        query += " FROM TimeEntryTemp";
        // weekstarting is sorted as text, which matches date order only because the dates are
        // stored as yyyy-MM-dd, the format getWeekFormId documents.
        query += " ORDER BY weekstarting DESC ";

        // open connection to read only
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // One HashMap per row; the list keeps the query order.
        ArrayList<HashMap<String, String>> studentList = new ArrayList<HashMap<String, String>>();
        Cursor cursor = db.rawQuery(query, null);
        // moveToFirst is false on an empty result, so the loop body never runs and the list stays
        // empty.
        if (cursor.moveToFirst()) {
            do {
                HashMap<String, String> rowMap = new HashMap<String, String>();

                // Map keys are not always the column names: the next lines store Sent as "sent",
                // Paid as "paid", HoursNormal as "hoursNormal", TravelRate as "travelrate" and so
                // on, and readers must use these keys.
                rowMap.put("id", cursor.getString(cursor.getColumnIndexOrThrow("id")));


                rowMap.put("ClientID", cursor.getString(cursor.getColumnIndexOrThrow("ClientID")));
                rowMap.put("ProjectID", cursor.getString(cursor.getColumnIndexOrThrow("ProjectID")));
                rowMap.put("ClientName", cursor.getString(cursor.getColumnIndexOrThrow("ClientName")));
                rowMap.put("Project", cursor.getString(cursor.getColumnIndexOrThrow("Project")));
                rowMap.put("age", cursor.getString(cursor.getColumnIndexOrThrow("age")));

                rowMap.put("email", cursor.getString(cursor.getColumnIndexOrThrow("email")));

                rowMap.put("weekstarting", cursor.getString(cursor.getColumnIndexOrThrow("weekstarting")));
                rowMap.put("sent", cursor.getString(cursor.getColumnIndexOrThrow("Sent")));
                rowMap.put("paid", cursor.getString(cursor.getColumnIndexOrThrow("Paid")));

                rowMap.put("hoursNormal", cursor.getString(cursor.getColumnIndexOrThrow("HoursNormal")));
                rowMap.put("hoursOt", cursor.getString(cursor.getColumnIndexOrThrow("HoursOt")));
                rowMap.put("hoursTotal", cursor.getString(cursor.getColumnIndexOrThrow("HoursTotal")));
                rowMap.put("distance", cursor.getString(cursor.getColumnIndexOrThrow("Distance")));
                // This key is all lower case, unlike "hourlyRate" and "otRate" just beside it.
                rowMap.put("travelrate", cursor.getString(cursor.getColumnIndexOrThrow("TravelRate")));
                rowMap.put("hourlyRate", cursor.getString(cursor.getColumnIndexOrThrow("HourlyRate")));

                rowMap.put("otRate", cursor.getString(cursor.getColumnIndexOrThrow("OTRate")));

                // The D?_Comm columns are read by the query but never put in the map, so the daily
                // comments are only available through getStudentById.
                rowMap.put("D1_St", cursor.getString(cursor.getColumnIndexOrThrow("D1_St")));
                rowMap.put("D1_Br", cursor.getString(cursor.getColumnIndexOrThrow("D1_Br")));
                rowMap.put("D1_En", cursor.getString(cursor.getColumnIndexOrThrow("D1_En")));
                rowMap.put("D1_Ot", cursor.getString(cursor.getColumnIndexOrThrow("D1_Ot")));
                rowMap.put("D1_Hr", cursor.getString(cursor.getColumnIndexOrThrow("D1_Hr")));

                rowMap.put("D2_St", cursor.getString(cursor.getColumnIndexOrThrow("D2_St")));
                rowMap.put("D2_Br", cursor.getString(cursor.getColumnIndexOrThrow("D2_Br")));
                rowMap.put("D2_En", cursor.getString(cursor.getColumnIndexOrThrow("D2_En")));
                rowMap.put("D2_Ot", cursor.getString(cursor.getColumnIndexOrThrow("D2_Ot")));
                rowMap.put("D2_Hr", cursor.getString(cursor.getColumnIndexOrThrow("D2_Hr")));

                rowMap.put("D3_St", cursor.getString(cursor.getColumnIndexOrThrow("D3_St")));
                rowMap.put("D3_Br", cursor.getString(cursor.getColumnIndexOrThrow("D3_Br")));
                rowMap.put("D3_En", cursor.getString(cursor.getColumnIndexOrThrow("D3_En")));
                rowMap.put("D3_Ot", cursor.getString(cursor.getColumnIndexOrThrow("D3_Ot")));
                rowMap.put("D3_Hr", cursor.getString(cursor.getColumnIndexOrThrow("D3_Hr")));



                rowMap.put("D4_St", cursor.getString(cursor.getColumnIndexOrThrow("D4_St")));
                rowMap.put("D4_Br", cursor.getString(cursor.getColumnIndexOrThrow("D4_Br")));
                rowMap.put("D4_En", cursor.getString(cursor.getColumnIndexOrThrow("D4_En")));
                rowMap.put("D4_Ot", cursor.getString(cursor.getColumnIndexOrThrow("D4_Ot")));
                rowMap.put("D4_Hr", cursor.getString(cursor.getColumnIndexOrThrow("D4_Hr")));

                rowMap.put("D5_St", cursor.getString(cursor.getColumnIndexOrThrow("D5_St")));
                rowMap.put("D5_Br", cursor.getString(cursor.getColumnIndexOrThrow("D5_Br")));
                rowMap.put("D5_En", cursor.getString(cursor.getColumnIndexOrThrow("D5_En")));
                rowMap.put("D5_Ot", cursor.getString(cursor.getColumnIndexOrThrow("D5_Ot")));
                rowMap.put("D5_Hr", cursor.getString(cursor.getColumnIndexOrThrow("D5_Hr")));


                rowMap.put("D6_St", cursor.getString(cursor.getColumnIndexOrThrow("D6_St")));
                rowMap.put("D6_Br", cursor.getString(cursor.getColumnIndexOrThrow("D6_Br")));
                rowMap.put("D6_En", cursor.getString(cursor.getColumnIndexOrThrow("D6_En")));
                rowMap.put("D6_Ot", cursor.getString(cursor.getColumnIndexOrThrow("D6_Ot")));
                rowMap.put("D6_Hr", cursor.getString(cursor.getColumnIndexOrThrow("D6_Hr")));

                rowMap.put("D7_St", cursor.getString(cursor.getColumnIndexOrThrow("D7_St")));
                rowMap.put("D7_Br", cursor.getString(cursor.getColumnIndexOrThrow("D7_Br")));
                rowMap.put("D7_En", cursor.getString(cursor.getColumnIndexOrThrow("D7_En")));
                rowMap.put("D7_Ot", cursor.getString(cursor.getColumnIndexOrThrow("D7_Ot")));
                rowMap.put("D7_Hr", cursor.getString(cursor.getColumnIndexOrThrow("D7_Hr")));

                // Per-day OT splits come before the normal splits in the map, which does not
                // matter for lookups by key.
                rowMap.put("D1_HrOt", cursor.getString(cursor.getColumnIndexOrThrow("D1_HrOt")));
                rowMap.put("D2_HrOt", cursor.getString(cursor.getColumnIndexOrThrow("D2_HrOt")));
                rowMap.put("D3_HrOt", cursor.getString(cursor.getColumnIndexOrThrow("D3_HrOt")));
                rowMap.put("D4_HrOt", cursor.getString(cursor.getColumnIndexOrThrow("D4_HrOt")));
                rowMap.put("D5_HrOt", cursor.getString(cursor.getColumnIndexOrThrow("D5_HrOt")));
                rowMap.put("D6_HrOt", cursor.getString(cursor.getColumnIndexOrThrow("D6_HrOt")));
                rowMap.put("D7_HrOt", cursor.getString(cursor.getColumnIndexOrThrow("D7_HrOt")));

                rowMap.put("D1_HrNormal", cursor.getString(cursor.getColumnIndexOrThrow("D1_HrNormal")));
                rowMap.put("D2_HrNormal", cursor.getString(cursor.getColumnIndexOrThrow("D2_HrNormal")));
                rowMap.put("D3_HrNormal", cursor.getString(cursor.getColumnIndexOrThrow("D3_HrNormal")));
                rowMap.put("D4_HrNormal", cursor.getString(cursor.getColumnIndexOrThrow("D4_HrNormal")));
                rowMap.put("D5_HrNormal", cursor.getString(cursor.getColumnIndexOrThrow("D5_HrNormal")));
                rowMap.put("D6_HrNormal", cursor.getString(cursor.getColumnIndexOrThrow("D6_HrNormal")));
                rowMap.put("D7_HrNormal", cursor.getString(cursor.getColumnIndexOrThrow("D7_HrNormal")));


                // A NULL notes column gives a null map value rather than an empty string.
                rowMap.put("notes", cursor.getString(cursor.getColumnIndexOrThrow("notes")));

                rowMap.put("D1_Allowance", cursor.getString(cursor.getColumnIndexOrThrow("D1_Allowance")));
                rowMap.put("D2_Allowance", cursor.getString(cursor.getColumnIndexOrThrow("D2_Allowance")));
                rowMap.put("D3_Allowance", cursor.getString(cursor.getColumnIndexOrThrow("D3_Allowance")));
                rowMap.put("D4_Allowance", cursor.getString(cursor.getColumnIndexOrThrow("D4_Allowance")));
                rowMap.put("D5_Allowance", cursor.getString(cursor.getColumnIndexOrThrow("D5_Allowance")));
                rowMap.put("D6_Allowance", cursor.getString(cursor.getColumnIndexOrThrow("D6_Allowance")));
                rowMap.put("D7_Allowance", cursor.getString(cursor.getColumnIndexOrThrow("D7_Allowance")));
                rowMap.put("WeeklyOTCalc", cursor.getString(cursor.getColumnIndexOrThrow("WeeklyOTCalc")));
                rowMap.put("WeeklyOTHours", cursor.getString(cursor.getColumnIndexOrThrow("WeeklyOTHours")));



                studentList.add(rowMap);

            } while (cursor.moveToNext());
        }

        // The cursor is closed before the database that produced it.
        cursor.close();
        db.close();
        return studentList;
    }

    /**
     * Loads the TimeEntryTemp row with the given id into a new Student, reading each column with
     * the Java type of its field. When no row matches, the Student is returned exactly as its
     * constructor left it, so student_ID keeps its default and callers can tell a miss only by
     * checking it.
     */
    public Student getStudentById(int id) {
        String query = "SELECT ";
        // Unlike getStudentList, this select also reads the D?_Comm and AID_1..AID_7 columns.
        query += " id,ClientID,ProjectID,ClientName,Project,email,weekstarting,Sent,Paid,HoursNormal,HoursOt,HoursTotal,Distance,TravelRate,OTRate,HourlyRate,D1_St,D1_Br,D1_En,D1_Ot,D1_Comm,D1_Hr,D2_St,D2_Br,D2_En,D2_Ot,D2_Comm,D2_Hr,D3_St,D3_Br,D3_En,D3_Ot,D3_Comm,D3_Hr,D4_St,D4_Br,D4_En,D4_Ot,D4_Comm,D4_Hr,D5_St,D5_Br,D5_En,D5_Ot,D5_Comm,D5_Hr,D6_St,D6_Br,D6_En,D6_Ot,D6_Comm,D6_Hr,D7_St,D7_Br,D7_En,D7_Ot,D7_Comm,D7_Hr,D1_HrNormal,D2_HrNormal,D3_HrNormal,D4_HrNormal,D5_HrNormal,D6_HrNormal,D7_HrNormal,D1_HrOt,D2_HrOt,D3_HrOt,D4_HrOt,D5_HrOt,D6_HrOt,D7_HrOt,notes,D1_Allowance,D2_Allowance,D3_Allowance,D4_Allowance,D5_Allowance,D6_Allowance,D7_Allowance,WeeklyOTCalc,WeeklyOTHours,AID_1,AID_2,AID_3,AID_4,AID_5,AID_6,AID_7,age";
        query += " FROM TimeEntryTemp";
        query += " WHERE id=?";

        // open connection to read only
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Created before the query, so a missing row still yields a non-null object.
        Student student = new Student();

        // The id is bound as a string to the ? in WHERE id=?.
        Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(id) });

        // The do/while would let a later row overwrite an earlier one; matching on id normally
        // leaves at most one row.
        if (cursor.moveToFirst()) {
            do {

                student.student_ID      = cursor.getInt(cursor.getColumnIndexOrThrow("id"));

                student.ClientID      = cursor.getInt(cursor.getColumnIndexOrThrow("ClientID"));
                student.ProjectID      = cursor.getInt(cursor.getColumnIndexOrThrow("ProjectID"));
                student.ClientName    = cursor.getString(cursor.getColumnIndexOrThrow("ClientName"));
                student.Project      = cursor.getString(cursor.getColumnIndexOrThrow("Project"));

                // email is read back here even though insert() and update() store generated text
                // in it rather than student.email.
                student.email    = cursor.getString(cursor.getColumnIndexOrThrow("email"));

                student.weekstarting    = cursor.getString(cursor.getColumnIndexOrThrow("weekstarting"));

                // Sent and Paid are read as ints, the same values update_sent_paid writes.
                student.sent    = cursor.getInt(cursor.getColumnIndexOrThrow("Sent"));
                student.paid    = cursor.getInt(cursor.getColumnIndexOrThrow("Paid"));

                student.hoursNormal    = cursor.getDouble(cursor.getColumnIndexOrThrow("HoursNormal"));
                student.hoursOt    = cursor.getDouble(cursor.getColumnIndexOrThrow("HoursOt"));
                student.hoursTotal    = cursor.getDouble(cursor.getColumnIndexOrThrow("HoursTotal"));
                student.travelRate    = cursor.getDouble(cursor.getColumnIndexOrThrow("TravelRate"));
                student.distance    = cursor.getDouble(cursor.getColumnIndexOrThrow("Distance"));
                student.otRate    = cursor.getDouble(cursor.getColumnIndexOrThrow("OTRate"));

                student.hourlyRate    = cursor.getDouble(cursor.getColumnIndexOrThrow("HourlyRate"));

                student.D1_St    = cursor.getString(cursor.getColumnIndexOrThrow("D1_St"));
                student.D1_Br    = cursor.getString(cursor.getColumnIndexOrThrow("D1_Br"));
                student.D1_En    = cursor.getString(cursor.getColumnIndexOrThrow("D1_En"));
                student.D1_Ot    = cursor.getString(cursor.getColumnIndexOrThrow("D1_Ot"));
                student.D1_Comm    = cursor.getString(cursor.getColumnIndexOrThrow("D1_Comm"));
                student.D1_Hr    = cursor.getDouble(cursor.getColumnIndexOrThrow("D1_Hr"));

                student.D2_St    = cursor.getString(cursor.getColumnIndexOrThrow("D2_St"));
                student.D2_Br    = cursor.getString(cursor.getColumnIndexOrThrow("D2_Br"));
                student.D2_En    = cursor.getString(cursor.getColumnIndexOrThrow("D2_En"));
                student.D2_Ot    = cursor.getString(cursor.getColumnIndexOrThrow("D2_Ot"));
                student.D2_Comm    = cursor.getString(cursor.getColumnIndexOrThrow("D2_Comm"));
                student.D2_Hr    = cursor.getDouble(cursor.getColumnIndexOrThrow("D2_Hr"));

                student.D3_St    = cursor.getString(cursor.getColumnIndexOrThrow("D3_St"));
                student.D3_Br    = cursor.getString(cursor.getColumnIndexOrThrow("D3_Br"));
                student.D3_En    = cursor.getString(cursor.getColumnIndexOrThrow("D3_En"));
                student.D3_Ot    = cursor.getString(cursor.getColumnIndexOrThrow("D3_Ot"));
                student.D3_Comm    = cursor.getString(cursor.getColumnIndexOrThrow("D3_Comm"));
                student.D3_Hr    = cursor.getDouble(cursor.getColumnIndexOrThrow("D3_Hr"));

                student.D4_St    = cursor.getString(cursor.getColumnIndexOrThrow("D4_St"));
                student.D4_Br    = cursor.getString(cursor.getColumnIndexOrThrow("D4_Br"));
                student.D4_En    = cursor.getString(cursor.getColumnIndexOrThrow("D4_En"));
                student.D4_Ot    = cursor.getString(cursor.getColumnIndexOrThrow("D4_Ot"));
                student.D4_Comm    = cursor.getString(cursor.getColumnIndexOrThrow("D4_Comm"));
                student.D4_Hr    = cursor.getDouble(cursor.getColumnIndexOrThrow("D4_Hr"));

                student.D5_St    = cursor.getString(cursor.getColumnIndexOrThrow("D5_St"));
                student.D5_Br    = cursor.getString(cursor.getColumnIndexOrThrow("D5_Br"));
                student.D5_En    = cursor.getString(cursor.getColumnIndexOrThrow("D5_En"));
                student.D5_Ot    = cursor.getString(cursor.getColumnIndexOrThrow("D5_Ot"));
                student.D5_Comm    = cursor.getString(cursor.getColumnIndexOrThrow("D5_Comm"));
                student.D5_Hr    = cursor.getDouble(cursor.getColumnIndexOrThrow("D5_Hr"));

                student.D6_St    = cursor.getString(cursor.getColumnIndexOrThrow("D6_St"));
                student.D6_Br    = cursor.getString(cursor.getColumnIndexOrThrow("D6_Br"));
                student.D6_En    = cursor.getString(cursor.getColumnIndexOrThrow("D6_En"));
                student.D6_Ot    = cursor.getString(cursor.getColumnIndexOrThrow("D6_Ot"));
                student.D6_Comm    = cursor.getString(cursor.getColumnIndexOrThrow("D6_Comm"));
                student.D6_Hr    = cursor.getDouble(cursor.getColumnIndexOrThrow("D6_Hr"));

                student.D7_St    = cursor.getString(cursor.getColumnIndexOrThrow("D7_St"));
                student.D7_Br    = cursor.getString(cursor.getColumnIndexOrThrow("D7_Br"));
                student.D7_En    = cursor.getString(cursor.getColumnIndexOrThrow("D7_En"));
                student.D7_Ot    = cursor.getString(cursor.getColumnIndexOrThrow("D7_Ot"));
                student.D7_Comm    = cursor.getString(cursor.getColumnIndexOrThrow("D7_Comm"));
                student.D7_Hr    = cursor.getDouble(cursor.getColumnIndexOrThrow("D7_Hr"));

                student.D1_HrNormal    = cursor.getDouble(cursor.getColumnIndexOrThrow("D1_HrNormal"));
                student.D2_HrNormal    = cursor.getDouble(cursor.getColumnIndexOrThrow("D2_HrNormal"));
                student.D3_HrNormal    = cursor.getDouble(cursor.getColumnIndexOrThrow("D3_HrNormal"));
                student.D4_HrNormal    = cursor.getDouble(cursor.getColumnIndexOrThrow("D4_HrNormal"));
                student.D5_HrNormal    = cursor.getDouble(cursor.getColumnIndexOrThrow("D5_HrNormal"));
                student.D6_HrNormal    = cursor.getDouble(cursor.getColumnIndexOrThrow("D6_HrNormal"));
                student.D7_HrNormal    = cursor.getDouble(cursor.getColumnIndexOrThrow("D7_HrNormal"));

                student.D1_HrOt    = cursor.getDouble(cursor.getColumnIndexOrThrow("D1_HrOt"));
                student.D2_HrOt    = cursor.getDouble(cursor.getColumnIndexOrThrow("D2_HrOt"));
                student.D3_HrOt    = cursor.getDouble(cursor.getColumnIndexOrThrow("D3_HrOt"));
                student.D4_HrOt    = cursor.getDouble(cursor.getColumnIndexOrThrow("D4_HrOt"));
                student.D5_HrOt    = cursor.getDouble(cursor.getColumnIndexOrThrow("D5_HrOt"));
                student.D6_HrOt    = cursor.getDouble(cursor.getColumnIndexOrThrow("D6_HrOt"));
                student.D7_HrOt    = cursor.getDouble(cursor.getColumnIndexOrThrow("D7_HrOt"));
                student.notes    = cursor.getString(cursor.getColumnIndexOrThrow("notes"));

                student.D1_Allowance    = cursor.getDouble(cursor.getColumnIndexOrThrow("D1_Allowance"));
                student.D2_Allowance    = cursor.getDouble(cursor.getColumnIndexOrThrow("D2_Allowance"));
                student.D3_Allowance    = cursor.getDouble(cursor.getColumnIndexOrThrow("D3_Allowance"));
                student.D4_Allowance    = cursor.getDouble(cursor.getColumnIndexOrThrow("D4_Allowance"));
                student.D5_Allowance    = cursor.getDouble(cursor.getColumnIndexOrThrow("D5_Allowance"));
                student.D6_Allowance    = cursor.getDouble(cursor.getColumnIndexOrThrow("D6_Allowance"));
                student.D7_Allowance    = cursor.getDouble(cursor.getColumnIndexOrThrow("D7_Allowance"));

                // WeeklyOTCalc is read as an int and WeeklyOTHours as a double, matching the
                // INTEGER and DOUBLE columns DataStructureCheck adds.
                student.WeeklyOTCalc    = cursor.getInt(cursor.getColumnIndexOrThrow("WeeklyOTCalc"));
                student.WeeklyOTHours    = cursor.getDouble(cursor.getColumnIndexOrThrow("WeeklyOTHours"));

                // AID columns are read as ints; only update() writes them.
                student.AID_1    = cursor.getInt(cursor.getColumnIndexOrThrow("AID_1"));
                student.AID_2    = cursor.getInt(cursor.getColumnIndexOrThrow("AID_2"));
                student.AID_3    = cursor.getInt(cursor.getColumnIndexOrThrow("AID_3"));
                student.AID_4    = cursor.getInt(cursor.getColumnIndexOrThrow("AID_4"));
                student.AID_5    = cursor.getInt(cursor.getColumnIndexOrThrow("AID_5"));
                student.AID_6    = cursor.getInt(cursor.getColumnIndexOrThrow("AID_6"));
                student.AID_7    = cursor.getInt(cursor.getColumnIndexOrThrow("AID_7"));

                // Debug logging only; the returned Student does not depend on it.
                Log.d("TEST", "REPO GET student.WeeklyOTCalc = "+student.WeeklyOTCalc );
                Log.d("TEST", "REPO AID_1 = "+student.AID_1 );
                Log.d("TEST", "REPO AID_2 = "+student.AID_2 );
                Log.d("TEST", "REPO AID_3 = "+student.AID_3 );




            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        // Returned even when the query matched nothing.
        return student;
    }


    /**
     * Builds the spinner entries for clients of the company stored in Prefs under "companyid".
     * With activesOnly set, only clients with Active=1 are listed. Each SpinnerObject pairs a
     * ClientID with a ClientName, and an empty list comes back when nothing matches.
     */
    public List<SpinnerObject> getClientLabels(boolean activesOnly){
        SQLiteDatabase db;
        Cursor cursor;
        List<SpinnerObject> ClientList = new ArrayList<SpinnerObject>();

        // The company id is pasted into the SQL text. With companyid "3" and activesOnly true the
        // WHERE reads "CompanyID=3 AND Active=1". Ordering puts the row with the highest
        // DefaultClient first, then active before inactive clients, then names A to Z.
        String selectQuery = "SELECT ClientID, ClientName  FROM tblClient WHERE CompanyID=" + Prefs.Read(context, "companyid") + (activesOnly ? " AND Active=1 " : " ")+ " ORDER BY DefaultClient DESC, Active DESC, ClientName ASC;";

        db = dbHelper.getReadableDatabase();
        cursor = db.rawQuery(selectQuery, null);
        // Loop through all rows and add to list
        if (cursor.moveToFirst()) {
            // Column 0 is ClientID and column 1 is ClientName, in the order of the SELECT.
            do {
                String name = cursor.getString(1) ;
                ClientList.add(new SpinnerObject(cursor.getInt(0),name));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return ClientList;
    }

    /**
     * Returns tblClient.TravelRate for the client, or 0 when no client has that id. The same
     * lookup pattern repeats in the methods below: the id is concatenated into the SQL, LIMIT 1
     * makes the loop run at most once, and the preset value is returned on a miss.
     */
    public double getClientTravelRate(int ClientID){
        SQLiteDatabase db;
        Cursor cursor;
        // 0 is what callers get when the client does not exist, which cannot be told apart from a
        // stored rate of 0.
        double travel_per_km=0;
        // ClientID is an int, so the concatenated SQL can only contain digits and a sign here.
        String selectQuery = "SELECT TravelRate FROM tblClient WHERE (ClientID="+ClientID+") LIMIT 1;";

        db = dbHelper.getReadableDatabase();
        cursor = db.rawQuery(selectQuery, null);
        // Loop through all rows and add to list
        if (cursor.moveToFirst()) {
            do {
                // Column 0 is the only column selected.
                travel_per_km = cursor.getDouble(0);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return travel_per_km;
    }

    /**
     * Returns tblClient.HourlyRate for the client, or 0 when the id is not found;
     * SelectDataForList multiplies hours by this kind of rate.
     */
    public double getClientHourlyRate(int ClientID)
    {
        SQLiteDatabase db;
        Cursor cursor;
        // Default returned on a miss.
        double hourlyRate=0;
        String selectQuery = "SELECT HourlyRate FROM tblClient WHERE (ClientID="+ClientID+") LIMIT 1;";

        db = dbHelper.getReadableDatabase();
        cursor = db.rawQuery(selectQuery, null);
        // Loop through all rows and add to list
        if (cursor.moveToFirst()) {
            do {
                hourlyRate = cursor.getDouble(0);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return hourlyRate;

    }

    /**
     * Returns tblClient.OTRate for the client, or 0 when the id is not found. SelectDataForList
     * uses the OT rate as a multiplier of the hourly rate, not as a separate amount per hour.
     */
    public double getClientOTRate(int ClientID)
    {
        SQLiteDatabase db;
        Cursor cursor;
        // Default returned on a miss.
        double otRate=0;
        String selectQuery = "SELECT OTRate FROM tblClient WHERE (ClientID="+ClientID+") LIMIT 1;";

        db = dbHelper.getReadableDatabase();
        cursor = db.rawQuery(selectQuery, null);
        // Loop through all rows and add to list
        if (cursor.moveToFirst()) {
            do {
                otRate = cursor.getDouble(0);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return otRate;
    }

    /**
     * Returns the Project text stored on the tblClient row, or "" when the id is not found; this
     * is the client's column, not TimeEntryTemp.Project.
     */
    public String getClientProject(int ClientID){
        SQLiteDatabase db;
        Cursor cursor;
        // "" is kept when no row matches.
        String Project = "";
        String selectQuery = "SELECT Project FROM tblClient WHERE (ClientID="+ClientID+") LIMIT 1;";

        db = dbHelper.getReadableDatabase();
        cursor = db.rawQuery(selectQuery, null);
        // Loop through all rows and add to list
        if (cursor.moveToFirst()) {
            do {
                Project = cursor.getString(0);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return Project;
    }

    /**
     * Returns tblClient.Phone for the client, or "" when the id is not found.
     */
    public String getClientPhone(int ClientID){
        SQLiteDatabase db;
        Cursor cursor;
        String phone = "";
        String selectQuery = "SELECT Phone FROM tblClient WHERE (ClientID="+ClientID+") LIMIT 1;";

        db = dbHelper.getReadableDatabase();
        cursor = db.rawQuery(selectQuery, null);
        // Loop through all rows and add to list
        if (cursor.moveToFirst()) {
            do {
                phone = cursor.getString(0);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return phone;
    }

    /**
     * Returns tblClient.Manager for the client, or "" when the id is not found; the id and the
     * result are written to the "PDF" log tag.
     */
    public String getClientManager(int ClientID){
        SQLiteDatabase db;
        Cursor cursor;
        String Manager = "";
        // Logs the requested id before the lookup, so a log line with no matching result line
        // points to a failed query.
        Log.d("PDF", "getclientmanager:"+ClientID);
        String selectQuery = "SELECT Manager FROM tblClient WHERE (ClientID="+ClientID+") LIMIT 1;";

        db = dbHelper.getReadableDatabase();
        cursor = db.rawQuery(selectQuery, null);
        // Loop through all rows and add to list
        if (cursor.moveToFirst()) {
            do {
                Manager = cursor.getString(0);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        Log.d("PDF", "getclientmanager:"+Manager);
        return Manager;
    }

    /**
     * Returns tblClient.Email for the client, or "" when the id is not found; the value found is
     * also logged.
     */
    public String getClientEmail(int ClientID){
        SQLiteDatabase db;
        Cursor cursor;
        String Email = "";
        // The extra space after FROM does not change the SQL.
        String selectQuery = "SELECT Email FROM  tblClient WHERE (ClientID="+ClientID+") LIMIT 1;";

        db = dbHelper.getReadableDatabase();
        cursor = db.rawQuery(selectQuery, null);
        // Loop through all rows and add to list
        if (cursor.moveToFirst()) {
            do {
                Email = cursor.getString(0);
                // Logs each value read, which with LIMIT 1 is at most one line.
                Log.d("PDF", "ClientEmail="+Email);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return Email;
    }

    /**
     * Returns tblClient.ClientName for the client, or "" when the id is not found.
     */
    public String getClientName(int ClientID){
        SQLiteDatabase db;
        Cursor cursor;
        String Name = "";
        String selectQuery = "SELECT ClientName FROM tblClient WHERE (ClientID="+ClientID+") LIMIT 1;";

        db = dbHelper.getReadableDatabase();
        cursor = db.rawQuery(selectQuery, null);
        // Loop through all rows and add to list
        if (cursor.moveToFirst()) {
            do {
                Name = cursor.getString(0);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return Name;
    }

    /**
     * Builds one string row per timesheet for display, newest week first. Each row holds the id,
     * the raw date, client, project, readable hours, a priced total, a status code, a formatted
     * date, the week number and semicolon-joined figures in slots 0 to 12. Returns null both when
     * no row matches and when any exception occurs, so callers must treat null as "nothing to
     * show".
     */
    public String[][] SelectDataForList(int choice,String currency,int DontInclude,String sHour,String sMinute){
        // Stays null unless the query returns at least one row.
        String[][] records = null;
        try {
            String selectQuery ="";

            SQLiteDatabase db = dbHelper.getReadableDatabase();

            // choice 0 limits the list to unpaid rows, 1 to paid rows and 2 to all rows; the
            // if/else and the two ifs below pick the WHERE text.
            String querPaid="";
            // we pass in '0' for unpaid, '1' for paid and '2' for All, set up the query to reflect this.
            if (choice==0)
                querPaid = " WHERE t.Paid=0 ";
            else
                querPaid = "";
            // Checked after the if/else, so it replaces whatever that branch set.
            if (choice==1)
                querPaid = " WHERE t.Paid=1 ";

            // A blank string keeps a space between the table and GROUP BY.
            if (choice==2)
                querPaid = " ";

            // Column positions in this SELECT fix the cursor indexes used below: 0 id, 1
            // weekstarting, 2 ClientName, 3 Project, 4 HoursTotal, 5 HoursNormal, 6 HoursOt, 7
            // HourlyRate, 8 OTRate, 9 Distance, 10 TravelRate, 11 Sent, 12 Paid, 13 weekno and,
            // when expenses are included, 14 the expense sum.
            selectQuery ="SELECT ";
            selectQuery += "t.id,t.weekstarting,t.ClientName,t.Project,t.HoursTotal,t.HoursNormal,t.HoursOt,t.HourlyRate,t.OTRate,t.Distance,t.TravelRate,t.Sent,t.Paid, ";
            // Week number counted from the Monday-started week that holds 4 January:
            // strftime('%W') gives the week of the year with weeks starting on Monday, and
            // subtracting the week of 4 January then adding 1 makes that week 1 and each later
            // week one higher.
            selectQuery += "strftime('%W', t.weekstarting) + (1 - strftime('%W', strftime('%Y', t.weekstarting) || '-01-04')) weekno" ;
            // DontInclude 0 adds the expense total as column 14; any other value leaves expenses
            // out of the query and out of the price.
            if (DontInclude == 0)
                selectQuery += ",sum(e.Amount) ";
            selectQuery += " FROM TimeEntryTemp t";
            // LEFT JOIN keeps timesheets that have no expense rows; their sum is NULL.
            if (DontInclude == 0)
                selectQuery += " LEFT JOIN tblExpense e ON t.id = e.timesheetID ";
            // The paid filter goes after the join and before GROUP BY, so it limits timesheets,
            // not expenses.
            selectQuery += querPaid ;
            // Grouping on every selected timesheet column folds many expense rows into one output
            // row per timesheet, so sum(e.Amount) totals that timesheet's expenses.
            selectQuery += "GROUP BY t.id,t.weekstarting,t.ClientName,t.Project,t.HoursTotal,t.HoursNormal,t.HoursOt,t.HourlyRate,t.OTRate,t.Distance,t.TravelRate,t.Sent,t.Paid, ";
            selectQuery += "strftime('%W', t.weekstarting) + (1 - strftime('%W', strftime('%Y', t.weekstarting) || '-01-04'))";
            // Text sort on yyyy-MM-dd dates puts the latest week first.
            selectQuery += " ORDER BY t.weekstarting DESC ";

            Cursor cursor = db.rawQuery(selectQuery, null);
            cursor.getCount();
            // moveToFirst is false for an empty result, which leaves records null.
            if (cursor != null && cursor.moveToFirst()) {


                // Sized rows by selected columns, 14 or 15 slots; only slots 0 to 12 are filled
                // below, and the rest stay null.
                records = new String[cursor.getCount()][cursor.getColumnCount()];
                int i = 0;
                do {
                    int StudentId = cursor.getInt(0);
                    String clientName = cursor.getString(2);

                    String totHoursNormal  = "";

                    // Column 4 is HoursTotal, formatted by UtilityFunctions.GetReadableTime with
                    // the given hour and minute labels.
                    totHoursNormal     = UtilityFunctions.GetReadableTime(cursor.getDouble(4),false,sHour,sMinute);

                    double price;
                    // OTRate is used as a multiplier of the hourly rate in the overtime cost
                    // below.
                    Double hrate = cursor.getDouble(7);
                    Double otRate = cursor.getDouble(8);
                    Double hoursnormal   = cursor.getDouble(5);
                    Double hoursot       = cursor.getDouble(6);

                    // Normal pay is normal hours times hourly rate, for example 30 × 20 = 600.
                    Double hrnormal_cost =  hoursnormal * hrate;
                    // Overtime pay is hourly rate × OT multiplier × OT hours, for example 20 × 1.5
                    // × 5 = 150.
                    Double hrot_cost     =  hrate * otRate * hoursot;

                    Double distance = cursor.getDouble(9);
                    Double travelRate = cursor.getDouble(10);
                    // Travel cost is distance times rate per unit, for example 100 × 0.45 = 45.
                    Double dist_cost =  distance * travelRate;

                    Double expense_cost=0.0;

                    // Column 14 exists only when the expense sum was selected, so reading it
                    // otherwise would fail.
                    if (DontInclude==0)
                        expense_cost = cursor.getDouble(14);
                    // With the examples above and 10 in expenses the price is 600 + 150 + 45 + 10
                    // = 805, shown as the currency text followed by "805.00".
                    price = hrnormal_cost + hrot_cost + dist_cost + expense_cost ;

                    // Sent and Paid give a status code: 0 neither, 1 sent only, 2 paid only, 3
                    // both. Values other than 0 and 1 match no branch and leave 0.
                    int sentstatus = cursor.getInt(11);
                    int paidstatus = cursor.getInt(12);
                    int statusInt = 0;

                    if ((sentstatus == 1) && (paidstatus == 1)) {
                        statusInt = 3;
                    }
                    if ((sentstatus == 1) && (paidstatus == 0)) {
                        statusInt = 1;
                    }
                    if ((sentstatus == 0) && (paidstatus == 1)) {
                        statusInt = 2;
                    }

                    // Raw weekstarting text, kept as is in slot 1 and reformatted as "dd MMM yyyy"
                    // in slot 7.
                    String dbDateString = cursor.getString(1);

                    String sWeekNo = "";
                    // weekno comes from the SQL expression, read as text.
                    sWeekNo = cursor.getString(13);
                    String newDate = UtilityFunctions.formatDateForPDF(dbDateString,"dd MMM yyyy");
                    // Slot layout: 0 id, 1 raw date, 2 client, 3 project, 4 readable total hours,
                    // 5 priced total, 6 status code, 7 formatted date, 8 week number, 9 hours, 10
                    // rates, 11 paid flag, 12 rate and distance.
                    records[i][0] = Integer.toString(StudentId);
                    records[i][1] = dbDateString;
                    records[i][2] = UtilityFunctions.CheckString(clientName);
                    records[i][3] = UtilityFunctions.CheckString(cursor.getString(3));
                    records[i][4] = totHoursNormal;
                    // String.format uses the default locale, so the decimal separator follows the
                    // device settings.
                    records[i][5] = currency+String.format("%.2f", price);
                    records[i][6] = Integer.toString(statusInt);
                    records[i][7] = newDate  ;
                    records[i][8] = sWeekNo;
                    // Normal, OT and their sum joined by semicolons, for example
                    // "30.00;5.00;35.00" with a dot separator; the sum is computed here, not read
                    // from HoursTotal.
                    records[i][9] = String.format("%.2f",hoursnormal) + ";" + String.format("%.2f",hoursot) + ";" + String.format("%.2f",hoursnormal+hoursot) ;
                    // Travel rate first, then OT multiplier.
                    records[i][10] = String.format("%.2f",travelRate) + ";" + String.format("%.2f",otRate);
                    // Paid flag alone, as written in the database.
                    records[i][11] =  ""+String.format("%d",paidstatus);

                    // Hourly rate first, then distance.
                    records[i][12] = String.format("%.2f",hrate) + ";" + String.format("%.2f",distance);

                    // i runs from 0 to the cursor count, so it cannot pass the array size.
                    i++;
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
        }
        catch(Exception e)
        {
            // Any failure in building the query or reading it ends up here and only the message is
            // logged.
            Log.d("TEST", "ERROR is "+e.getMessage());
            // The partly filled array is dropped, so callers never see half a result.
            records = null;
        }

        return records;
    }

    /**
     * Returns the number of rows in TimeEntryTemp.
     */
    public int getStudentCount() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // count(*) always yields exactly one row, so the moveToFirst result is not needed.
        Cursor cursor = db.rawQuery("SELECT count(*) FROM TimeEntryTemp", null);
        cursor.moveToFirst();

        int count   = cursor.getInt(0);
        cursor.close();
        cursor.close();
        db.close();
        return count;
    }

    /**
     * Runs a statement that returns no rows, with args bound to its ? marks. Errors are logged and
     * swallowed, so the caller cannot tell whether the statement ran.
     */
    public void exec_sql(String sqlSelect, Object... args) {

        // Whatever fails inside this block is logged with the REPO tag and not rethrown.
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // args fill the ? marks in order; execSQL is for statements that return no rows.
            db.execSQL(sqlSelect, args);
            // Logged only after the statement succeeded.
            Log.d("REPO", sqlSelect);
            db.close();
        }
        catch(Exception e)
        {
            Log.d("REPO", "ERROR is "+e.getMessage());
        }
    }

    /**
     * Returns the first column of the first row as an int. It returns -1 when the query fails or
     * returns no rows.
     */
    public int exec_sql_count(String sqlSelect) {
        // -1 is kept when the query throws or returns no rows, so it is distinct from a real count
        // of 0.
        int count=-1;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // No arguments are bound, so any values must already be in the SQL text.
            Cursor cursor = db.rawQuery(sqlSelect, null);
            // Only column 0 of the first row is read; further rows and columns are ignored.
            if (cursor.moveToFirst())
                count   = cursor.getInt(0);
            cursor.close();
            db.close();
        }
        catch(Exception e)
        {
            Log.d("REPO", "ERROR is "+e.getMessage());
        }
        // Reached on both success and failure paths.
        return count;
    }


    /**
     * Brings an older database up to the columns the rest of the code reads. A SELECT * cursor on
     * each table shows which columns exist, and each missing one is added with ALTER TABLE and a
     * default value, so existing rows get that default. Running it again adds nothing. The block
     * in the middle sets display flags in Prefs once per install.
     */
    public void DataStructureCheck() {


        // Debug marker for when the check runs.
        Log.d("TEST", "Data Structure Check");

        // Schema changes are made through this connection, which is closed at the end.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String sqlSelect = "";
        String sqlUpdate ="";

        // now check the structure
        Cursor cursor = db.rawQuery("SELECT * FROM TimeEntryTemp", null);


        // getColumnIndex returns -1 for a column the cursor does not have. The cursor lists the
        // columns as they were when it was opened, which is enough because each column is checked
        // only once.
        if (cursor.getColumnIndex("WeeklyOTCalc")<0)
        {
            // Without this column, insert(), update(), getStudentList and getStudentById fail,
            // because each names WeeklyOTCalc.
            sqlSelect = "ALTER TABLE TimeEntryTemp ADD COLUMN WeeklyOTCalc INTEGER DEFAULT 0;";
            db.execSQL(sqlSelect);
            Log.d("STRUCT", "ADD FIELD:WeeklyOTCalc");
        }
        else
            Log.d("STRUCT", "PRESENT:WeeklyOTCalc");

        // Same check for the weekly overtime hours, added as DOUBLE with default 0.
        if (cursor.getColumnIndex("WeeklyOTHours")<0)
        {
            sqlSelect = "ALTER TABLE TimeEntryTemp ADD COLUMN WeeklyOTHours DOUBLE DEFAULT 0;";
            db.execSQL(sqlSelect);
            Log.d("STRUCT", "ADD FIELD:WeeklyOTHours");
        }
        else
            Log.d("STRUCT", "PRESENT:WeeklyOTHours");


        // One cursor on tblTimeEntry serves all the checks on that table below, including those
        // that follow other ALTERs.
        Cursor cursorTE = db.rawQuery("SELECT * FROM tblTimeEntry", null);
        // Only OTTier1Rate is checked, and the two tier columns are added together, with 1.5 and
        // 2.0 as their defaults.
        if (cursorTE.getColumnIndex("OTTier1Rate")<0)
        {
            sqlSelect = "ALTER TABLE tblTimeEntry ADD COLUMN OTTier1Rate DOUBLE DEFAULT(1.5);";
            db.execSQL(sqlSelect);
            sqlSelect = "ALTER TABLE tblTimeEntry ADD COLUMN OTTier2Rate DOUBLE DEFAULT(2.0);";
            db.execSQL(sqlSelect);
            Log.d("STRUCT", "ADD FIELD:OTTier1Rate");
            Log.d("STRUCT", "ADD FIELD:OTTier2Rate");
        }
        else
        {
            Log.d("STRUCT", "PRESENT:OTTier1Rate");
            Log.d("STRUCT", "PRESENT:OTTier2Rate");

        }
        // Adds a Sent flag with default 0 to tblTimeEntry.
        if (cursorTE.getColumnIndex("Sent")<0)
        {
            sqlSelect = "ALTER TABLE tblTimeEntry ADD COLUMN Sent INT DEFAULT(0);";
            db.execSQL(sqlSelect);
            Log.d("STRUCT", "ADD FIELD:Sent");
        }
        // Adds a location text column with no default, so older rows get NULL.
        if (cursorTE.getColumnIndex("location")<0)
        {
            sqlSelect = "ALTER TABLE tblTimeEntry ADD COLUMN location TEXT;";
            db.execSQL(sqlSelect);
            Log.d("STRUCT", "ADD FIELD:location");
        }
        // Adds an Encrypted flag with default 0.
        if (cursorTE.getColumnIndex("Encrypted")<0)
        {
            sqlSelect = "ALTER TABLE tblTimeEntry ADD COLUMN Encrypted INT DEFAULT 0 ;";
            db.execSQL(sqlSelect);
            Log.d("STRUCT", "ADD FIELD:Encrypted");
        }

        // Separate cursor for tblClient, whose columns are checked on their own.
        Cursor cursorC = db.rawQuery("SELECT * FROM tblClient", null);
        // tblClient gets its own Encrypted flag with default 0.
        if (cursorC.getColumnIndex("Encrypted")<0)
        {
            sqlSelect = "ALTER TABLE tblClient ADD COLUMN Encrypted INT DEFAULT 0 ;";
            db.execSQL(sqlSelect);
            Log.d("STRUCT", "ADD FIELD:CLIENT.Encrypted");
        }
        // Checked against the tblTimeEntry cursor opened earlier.
        if (cursorTE.getColumnIndex("spare1")<0)
        {
            sqlSelect = "ALTER TABLE tblTimeEntry ADD COLUMN spare1 TEXT ;";
            db.execSQL(sqlSelect);
            Log.d("STRUCT", "ADD FIELD:spare1");
        }
        // Adds a PaidBreak flag with default 0.
        if (cursorTE.getColumnIndex("PaidBreak")<0)
        {
            sqlSelect = "ALTER TABLE tblTimeEntry ADD COLUMN PaidBreak INT DEFAULT(0) ;";
            db.execSQL(sqlSelect);
            Log.d("STRUCT", "ADD FIELD:PaidBreak");
        }
        // Adds UserIDCreator with default 0.
        if (cursorTE.getColumnIndex("UserIDCreator")<0)
        {
            sqlSelect = "ALTER TABLE tblTimeEntry ADD COLUMN UserIDCreator INT DEFAULT(0) ;";
            db.execSQL(sqlSelect);
            Log.d("STRUCT", "ADD FIELD:UserIDCreator");
        }
        // When DecimalBreakTime is first added it is filled from BreakTime in the same step, so
        // the fill runs only once.
        if (cursorTE.getColumnIndex("DecimalBreakTime")<0)
        {
            sqlSelect = "ALTER TABLE tblTimeEntry ADD COLUMN DecimalBreakTime DOUBLE DEFAULT(0) ;";
            db.execSQL(sqlSelect);
            Log.d("STRUCT", "ADD FIELD:DecimalBreakTime");
            // Reads BreakTime as "HH:MM", turns it into minutes, then into decimal hours; "01:30"
            // gives (1 × 60 + 30) / 60 = 1.5. The cast to double keeps the fraction, and rows with
            // an empty BreakTime keep the default 0.
            sqlUpdate = "UPDATE tblTimeEntry set DecimalBreakTime=cast((substr(BreakTime,1,2)*60 + substr(BreakTime,4,2)) as double)/60 where BreakTime<>''; ";
            db.execSQL(sqlUpdate);
        }


        // "showuser_set" is empty until the block below has run once, which makes these Prefs
        // writes happen a single time.
        String showUserSet =  com.zallalio.ttn.Settings.Prefs.Read(context,"showuser_set");
        Log.d("STRUCT", "testUserSet:"+showUserSet);
        // Only the empty value triggers the block; any stored text skips it.
        if (showUserSet.length()==0) {

            // A team leader is recorded as the text "1".
            String sTeamleader = com.zallalio.ttn.Settings.Prefs.Read(context, "teamleader");
            com.zallalio.ttn.Settings.Prefs.WriteBoolean(context, "showuser", false);
            // Team leaders also have showamount and showleave switched off; everyone gets showuser
            // off.
            if (sTeamleader.equals("1")) {
                com.zallalio.ttn.Settings.Prefs.WriteBoolean(context, "showuser", false);
                com.zallalio.ttn.Settings.Prefs.WriteBoolean(context, "showamount", false);
                com.zallalio.ttn.Settings.Prefs.WriteBoolean(context, "showleave", false);
            }
            // now set a flag that this has been done
            com.zallalio.ttn.Settings.Prefs.Write(context, "showuser_set","YES");
            // Logged once, when the flag is first set.
            Log.d("STRUCT", "SET showuser false");


        }

        // The expense cursor is used for both the Approved and the Status checks.
        Cursor cursorE = db.rawQuery("SELECT * FROM tblExpense", null);
        // Adds an Approved flag to tblExpense with default 0.
        if (cursorE.getColumnIndex("Approved")<0) {
            sqlSelect = "ALTER TABLE tblExpense ADD COLUMN Approved INTEGER DEFAULT(0) ;";
            db.execSQL(sqlSelect);
            Log.d("STRUCT", "ADD FIELD:Approved");
        }

        // CustomRate is checked on tblProject only, and the column is then added to both
        // tblProject and tblTimeEntry, so the two tables gain it together.
        Cursor cursorP = db.rawQuery("SELECT * FROM tblProject", null);
        if (cursorP.getColumnIndex("CustomRate")<0) {
            sqlSelect = "ALTER TABLE tblProject ADD COLUMN CustomRate DOUBLE DEFAULT(0) ;";
            db.execSQL(sqlSelect);
            Log.d("STRUCT", "ADD FIELD:CustomRate");
            // Same column and default as the tblProject one just added.
            sqlSelect = "ALTER TABLE tblTimeEntry ADD COLUMN CustomRate DOUBLE DEFAULT(0) ;";
            db.execSQL(sqlSelect);
            Log.d("STRUCT", "ADD FIELD:CustomRate");
        }
        // status for expense table
        if (cursorE.getColumnIndex("Status")<0) {
            // Adds a Status integer with default 0 to tblExpense.
            sqlSelect = "ALTER TABLE tblExpense ADD COLUMN Status INTEGER DEFAULT(0) ;";
            db.execSQL(sqlSelect);
            Log.d("STRUCT", "ADD FIELD:Status");
        }
        // All five cursors are closed before the database.
        cursorE.close();
        cursorP.close();
        cursorC.close();
        cursorTE.close();
        cursor.close();

        // Closing here ends the connection this check opened; later calls open their own.
        db.close();

    }

}
