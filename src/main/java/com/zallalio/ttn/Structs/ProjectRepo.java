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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The ProjectRepo stores and saves the project record and get all the details of the
 * project from the local database.
 */
public class ProjectRepo {
    /**
     * Creates an dbHelper object when calling in the constructor.
     */
    private DBHelper dbHelper;
    /**
     * The context is used to get the application context and save to the applicationContext object.
     */
    protected Context context;
    /**
     * Keeps the application context rather than the caller's, so the repo does not hold an
     * Activity; DBHelper still gets the context as passed.
     */
    public ProjectRepo(Context context) {
        dbHelper = new DBHelper(context);
        // Get the Application Context from calling Activity and store it for the Helperclasses
        this.context = context.getApplicationContext();
    }

    /**
     * Saving the project record to the Database.
     * @param pc let's assume pc is project details.
     * @return return the insertedId.
     */
    public int insert(Project pc) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // ClientID and DefaultProject are not written here, so a new row gets the table's defaults
        // for them.
        ContentValues values = new ContentValues();
        values.put(Project.KEY_ProjectName, pc.ProjectName);
        values.put(Project.KEY_ProjectDescription, pc.ProjectDescription);
        values.put(Project.KEY_LastUpdate, pc.LastUpdate);
        values.put(Project.KEY_Active, pc.active);
        values.put(Project.KEY_CompanyID, pc.CompanyID);
        values.put(Project.KEY_Rate, pc.Rate);
        values.put(Project.KEY_CustomRate,pc.CustomRate);
        // ProjectID is written explicitly, so the caller chooses the key, for example from
        // getNextAutoID.
        values.put(Project.KEY_ID, pc.ProjectID);
        // Inserting Row
        long project_id = db.insert(Project.TABLE, null, values);
        // Closing database connection
        db.close();

        // SQLiteDatabase.insert returns -1 when the insert fails, and that comes back here as -1.
        return (int) project_id;
    }

    /**
     * Update the details from local database
     * @param pc let's assume pc is project details.
     */
    public void update(Project pc) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Only the name, description, last update, active, rates and company are changed; ClientID
        // and DefaultProject keep their stored values.
        ContentValues values = new ContentValues();
        values.put(Project.KEY_ProjectName, pc.ProjectName);
        values.put(Project.KEY_ProjectDescription, pc.ProjectDescription);
        values.put(Project.KEY_LastUpdate, pc.LastUpdate);
        values.put(Project.KEY_Active, pc.active);
        values.put(Project.KEY_Rate, pc.Rate);
        values.put(Project.KEY_CustomRate,pc.CustomRate);
        values.put(Project.KEY_CompanyID, pc.CompanyID);

        // updating row
        db.update(Project.TABLE, values, Project.KEY_ID + "= ?", new String[] { String.valueOf(pc.ProjectID) });
        db.close();
    }
    /**
     * delete the details or the record from the local database.
     */
    public void delete(int projectId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(Project.TABLE, Project.KEY_ID + "= ?", new String[] { String.valueOf(projectId) });
        db.close();
    }

    /**
     * Count the total project record in the local database.
     * @return returns the total number of project record.
     */
    public int getProjectCount() {
        // count(*) always yields exactly one row, so moveToFirst needs no check.
        String countQuery = "SELECT count(*) FROM "+ Project.TABLE;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);

        cursor.moveToFirst();
        int count= cursor.getInt(0);
        cursor.close();
        db.close();
        return count;
    }

    /**
     * get the project record and passed it by calling in the HomeForm dashboard by ListView.
     * @param CurrencySymbol let's assume CurrencySymbol is the project record which reflects currency symbol.
     * @param ordering let's assume ordering is project record which reflects specific order such as DESC, ASC.
     * @return returns the appropriate project record.
     */
    public String[][] SelectProjectDataForList(String CurrencySymbol,String ordering) {
        try {
            // Every list query here is filtered by the company id read from Prefs, so projects of
            // other companies never appear.
            String companyid = Prefs.Read(context, "companyid");
            Log.d("TEST", "companyid=" + companyid);

            String[][] arrdata = null;
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            // The column order here fixes the indexes 0 to 6 read below and the width of each
            // output row.
            String selectQuery = "SELECT  ProjectID,ProjectName,ProjectDescription,Rate,DefaultProject,Active, CustomRate  FROM " + Project.TABLE + " WHERE " + Project.KEY_CompanyID + "=" + companyid + " ORDER BY DefaultProject DESC, Active DESC, ProjectName ASC;";

            Cursor cursor = db.rawQuery(selectQuery, null);

            Log.d("TEST",selectQuery);

            // looping through all rows and adding to spinner list
            if (cursor != null) {

               Log.d("TEST","HERE cnt="+ cursor.getCount()) ;

                // looping through all rows and adding to spinner list
                if (cursor.moveToFirst() == true) {


                    // Sized to the number of rows by 7 columns; rows follow the ORDER BY, with the
                    // default project first, then active ones, then by name.
                    arrdata = new String[cursor.getCount()][cursor.getColumnCount()];

                    int i = 0;
                    do {
                        int ProjectID = cursor.getInt(0);
                        String ProjectName = cursor.getString(1);
                        String ProjectDescription = cursor.getString(2);
                        double Rate = cursor.getDouble(3);
                        int DefaultProject = cursor.getInt(4);
                        int Active = cursor.getInt(5);
                        double customrate = cursor.getDouble(6);
                        arrdata[i][0] = Integer.toString(ProjectID);
                        arrdata[i][1] = ProjectName;
                        arrdata[i][2] = ProjectDescription;
                        // Shows a formatted rate. For example, "$" and 12.5 give "$12.5 / hr", and
                        // 10 gives "$10.0 / hr".
                        arrdata[i][3] = CurrencySymbol + Double.toString(Rate) + " / hr"; //rate
                        arrdata[i][4] = Integer.toString(DefaultProject);
                        arrdata[i][5] = Integer.toString(Active);
                        // The custom rate is returned as a bare number with no currency symbol.
                        arrdata[i][6] = Double.toString(customrate);
                        i++;
                    } while (cursor.moveToNext());

                }

            }
            cursor.close();
            db.close();

            // When no row matches, arrdata is still null, so this line throws and the catch
            // returns null. Callers get null both on an error and when the company has no
            // projects.
            Log.d("TEST", "SelectDataForList arrData=" + arrdata.length);
            return arrdata;
        } catch (Exception e) {
            Log.d("TEST","ERROR is  " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Get the Project list and passed to HomeForm Activity As Dashboard.
     * @param activeonly let's assume activeonly is the record where project is active or not.
     * @return returns the all active projects.
     */
    public List<SpinnerObject> getProjectList(boolean activeonly) {
        List<SpinnerObject> projectlist = new ArrayList<SpinnerObject>();
        // Select All Query
        String selectQuery = "SELECT ProjectID,ProjectName  FROM " + Project.TABLE + " WHERE " + Project.KEY_CompanyID + " = " + Prefs.Read(context, "companyid") + ((activeonly) ? " AND Active=1 " : " ") + " ORDER BY DefaultProject DESC, Active DESC, ProjectName ASC;";

        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                int id = cursor.getInt(0);
                String name = cursor.getString(1);
                // Adding project to list
                projectlist.add(new SpinnerObject(id,name));

            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        // returning project list
        return projectlist;

    }
    /**
     * Get the Unique Default ProjectName
     * @return returns the project name as a string. Assume projectname is a default one.
     */
    public String getDefaultProjectName() {
        // Stays empty when the table has no rows.
        String ProjectName = "";

        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        // Not filtered by company: the first active default project in the whole table wins.
        String query = "SELECT ProjectName FROM " + Project.TABLE + " WHERE defaultproject=1 and active=1 LIMIT 1";
        Cursor c = db.rawQuery(query, null);

        if (c.getCount() == 0) {
            Log.d("INS", "DEFAULT PROJECT INACTIVE OR NONE SET - GET FIRST");
            //No default set or default not active - load one anyway.
            c.close();
            // The fallback ignores both the default and the active flags and takes any row.
            c = db.rawQuery("SELECT ProjectName FROM " + Project.TABLE + " LIMIT 1", null);

            if (c.moveToFirst()) {
                ProjectName = c.getString(0);
            }

        } else {
            if (c.moveToFirst()) {
                ProjectName = c.getString(0);
            }
        }
        c.close();
        db.close();

        Log.d("INS", "DEFAULT PROJECT = " + ProjectName);
        return ProjectName;
    }

    /**
     * Inserts a sample row for company 1, marked default and active, without a ProjectID.
     */
    public void projecttestdata()
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(Project.KEY_ProjectName, "Project 1");
        values.put(Project.KEY_ProjectDescription, "Desc");
        values.put(Project.KEY_CompanyID, 1);
        values.put(Project.KEY_Active, 1);
        values.put(Project.KEY_Default, 1);
        values.put(Project.KEY_Rate, 10);
        values.put(Project.KEY_CustomRate, 0);
        // inserting row
        db.insert(Project.TABLE, null, values);
        db.close();
    }
    /**
     *
     * @param ProjectId get all the details of the project by id and pass as a return statement as string.
     * @return returns the particular project details.
     */
    public String getProject(int ProjectId) {
        String ProjectName = "";
        // Looks up by id alone, with no company filter; returns "" when the id is not found.
        String selectQuery = "SELECT " + Project.KEY_ProjectName + " FROM " + Project.TABLE + " WHERE ( ProjectID =" + ProjectId + ") LIMIT 1;";

        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst())
            ProjectName = cursor.getString(0);
        cursor.close();
        db.close();

        return ProjectName;
    }

    /**
     *
     * @param ProjectName get all the details of the project by project name and pass as a return statement as String.
     * @return returns the Unique ProjectId.
     */
    public int getProjectId(String ProjectName) {
        int projectid=0;
        // An empty name skips the query and returns 0; a null name throws a NullPointerException
        // here.
        if (ProjectName.length()!=0) {
            String selectQuery = "SELECT " + Project.KEY_ID + " FROM " + Project.TABLE + " WHERE ( " + Project.KEY_ProjectName + "=?) LIMIT 1;";

            SQLiteDatabase db = this.dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, new String[]{ProjectName});
            if (cursor.moveToFirst())
                projectid = cursor.getInt(0);
            cursor.close();
            db.close();
        }
        // The tildes in the log show any leading or trailing spaces in the name.
        Log.d("PROJECT", "getProjectId:"+projectid+" for ~" + ProjectName + "~");

        return projectid;
    }
    /**
     *
     * @param ProjectID  get all the details of project by id.
     * @return returns true if a project with this id exists.
     */
    public boolean getProjectExists(String ProjectID) {
        int icount = 0;
        // Matches by id only, across all companies.
        String countQuery = "SELECT count(*) FROM " + Project.TABLE + " WHERE ProjectID=?";

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, new String[] { String.valueOf(ProjectID) });

        cursor.moveToFirst();
        icount = cursor.getInt(0);
        cursor.close();
        db.close();

        return (icount > 0);
    }

    /**
     *
     * @param  Id  get all the details of the record through id.
     * @return returns the details of the given ProjectID
     */
    public Project getProjectById(int Id){
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // When no row matches, this blank Project with zero and null fields is returned, not null.
        Project pc = new Project();
        String selectQuery = "SELECT  ProjectID,ProjectName,ProjectDescription,Rate,DefaultProject,Active,CustomRate  FROM " + Project.TABLE + " WHERE ProjectID=?";
        Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(Id) } );

        if (cursor.moveToFirst()) {
            do {
                // getColumnIndexOrThrow needs the select list to use exactly the KEY_ column
                // names. If a column is dropped from the query, this throws.
                pc.ProjectID  = cursor.getInt(cursor.getColumnIndexOrThrow(Project.KEY_ID));
                pc.ProjectName = cursor.getString(cursor.getColumnIndexOrThrow(Project.KEY_ProjectName));
                pc.ProjectDescription  = cursor.getString(cursor.getColumnIndexOrThrow(Project.KEY_ProjectDescription));
                pc.Rate  = cursor.getDouble(cursor.getColumnIndexOrThrow(Project.KEY_Rate));

                pc.defaultProject  = cursor.getInt(cursor.getColumnIndexOrThrow(Project.KEY_Default));
                pc.active  = cursor.getInt(cursor.getColumnIndexOrThrow(Project.KEY_Active));

                pc.CustomRate = cursor.getDouble(cursor.getColumnIndexOrThrow(Project.KEY_CustomRate));

            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        return pc;
    }
    /**
     *
     * @return returns the getNextProjectId
     */
    public int getNextAutoID() {
        final String LOG_TAG = "REPO";

        int LargestID = 0;
        int Next = 0;
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // MAX over an empty table gives NULL, which getInt reads as 0, so the first id is 1. For
        // example, stored ids 3 and 7 give 8.
        Cursor cursor = db.rawQuery("SELECT MAX(ProjectID) FROM "+ Project.TABLE, null);

        cursor.moveToFirst();
        LargestID= cursor.getInt(0);
        cursor.close();
        db.close();

        Next = LargestID + 1;

        Log.d(LOG_TAG, "getNextProjectID = " + Next);

        return Next;
    }
    /**
     *
     * @param ProjectId get all the details of the Project through the id.
     * @return returns the charge out Id.
     */
    public double getChargeOutApplied(int ProjectId) {

        double ChargeOut = 0.00D;

        // Returns 0.00 when the project is missing or belongs to another company.
        String selectQuery = "SELECT Rate FROM " + Project.TABLE + " WHERE ( ProjectID=" + ProjectId + " AND CompanyID=" + Prefs.Read(context, "companyid") + " ) LIMIT 1;";

        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst())
            ChargeOut = cursor.getDouble(0);
        cursor.close();
        db.close();

        Log.d("TEST", "Project chargeout=" + ChargeOut);

        return ChargeOut;
    }

    /**
     *
     * @param ProjectId get all the details of the Project.
     * @return returns the custom Rate Applied.
     */
    public double getCustomRateApplied(int ProjectId) {

        double CustomRate = 0.00D;

        // Same lookup as getChargeOutApplied but for the custom rate; it also gives 0.00 when
        // nothing matches.
        String selectQuery = "SELECT " + Project.KEY_CustomRate + " FROM " + Project.TABLE + " WHERE ( " + Project.KEY_ID + "=" + ProjectId + " AND " + Project.KEY_CompanyID + "=" + Prefs.Read(context, "companyid") + " ) LIMIT 1;";

        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst())
            CustomRate = cursor.getDouble(0);
        cursor.close();
        db.close();

        Log.d("TEST", "Project chargeout=" + CustomRate);

        return CustomRate;
    }

    /**
     *
     * @param AutoID get all the details of the Project.
     * @return returns Custom Rate Using Auto Id.
     */
    public double getCustomRateAppliedUsingAutoId(String AutoID) {

        double CustomRate = 0.00D;

        // Finds the project through the time entry's AutoID; if the entry is missing, the subquery
        // is NULL and 0.00 is returned.
        String selectQuery = "SELECT " + Project.KEY_CustomRate + " FROM " + Project.TABLE+ " WHERE "+Project.KEY_ID+" = ( SELECT "+Project.KEY_ID+"  FROM "+ TimeEntry.TABLE +" WHERE " + TimeEntry.KEY_ID + " = ? ) LIMIT 1;";

        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(AutoID) });
        if (cursor.moveToFirst())
            CustomRate = cursor.getDouble(0);
        cursor.close();
        db.close();

        Log.d("TEST", "Project chargeout=" + CustomRate);

        return CustomRate;
    }

    /**
     *
     * @param activeonly get the project Values return from server storing in local database and show as
     *                   a list and passing the parameter as makeup String and pass as a return statement.
     * @return returns the all list of project.
     */
    public List<Map<String, String>> getProjectListMap(boolean activeonly) {
        //ProjectList
        List<Map<String, String>> fillMaps2 = new ArrayList<Map<String, String>>();
        // Select All Query
        String selectQuery = "SELECT " + Project.KEY_ID + "," + Project.KEY_ProjectName + "," +  Project.KEY_Active + "  FROM " + Project.TABLE + " WHERE " + Project.KEY_CompanyID + " = " + Prefs.Read(context, "companyid") + ((activeonly) ? " AND " + Project.KEY_Active + "=1 " : " ") + " ORDER BY " + Project.KEY_Default +" DESC, " + Project.KEY_Active +" DESC, " + Project.KEY_ProjectName + " ASC;";
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                // The id is read as text, because the map holds only strings.
                String ID = cursor.getString(0);
                String Name = cursor.getString(1);
                int Active = cursor.getInt(2);

                // Maps use the keys "name", "active" and "ID". "active" is "inactive" for Active=0
                // and empty otherwise.
                String strActive = Active == 0 ? "inactive" : "";

                Map<String, String> map = new HashMap<String, String>(3);

                map.put("name", Name);
                map.put("active", strActive);
                map.put("ID", ID);
                fillMaps2.add(map);

            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        return fillMaps2;

    }

    /**
     *
     * @param ProjectID any particular project check. project is active or not by project_id.
     * @return returns the boolean value of project whether it is active or not.
     */
    public boolean checkProjectActive(int ProjectID) {

        // Starts at 1, so an unknown id or another company's project is reported as active.
        int active = 1;

        String selectQuery = "SELECT " + Project.KEY_Active + " FROM " + Project.TABLE + " WHERE ( " + Project.KEY_ID + "=" + ProjectID + " AND " + Project.KEY_CompanyID + "=" + Prefs.Read(context, "companyid") + " ) LIMIT 1;";

        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst())
            active = cursor.getInt(0);
        cursor.close();
        db.close();

        // Any stored value other than 1 counts as inactive.
        boolean bactive = (active == 1);

        Log.d("TEST", "Project Active=" + bactive);

        return bactive;
   }
}
