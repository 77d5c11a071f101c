/*
 * Defines the local SQLite schema as string constants for table and column names, together with
 * the CREATE TABLE statements that use them. SQLiteOpenHelper runs onCreate once, when the file
 * does not exist yet, to build six tables: TimeEntryTemp, tblClient, tblExpense, tblProject,
 * tblTimeEntry and tblUsers. Repositories such as ClientRepo build their SQL from these constants,
 * so each constant's text is the real column name on disk. Several constants in different groups
 * share the same text, and some tables borrow constants from other groups, so changing one string
 * can change columns in more than one table. onUpgrade runs no SQL, so a database keeps the schema
 * it was first created with.
 */
package com.zallalio.ttn;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

//******************************************
//** CLASS: DbHelper:: HELPER
//******************************************
public class DBHelper extends SQLiteOpenHelper {

    // *** SET CONSTANTS **************************************************************************
    private static final int DATABASE_VERSION = 1;
    /**
     * The file name handed to SQLiteOpenHelper; a different name makes the app create and use a
     * separate file, and data already stored under the old name is not read.
     */
    private static final String DATABASE_NAME = "tplus.sql";
    // *************************************************************


    // *** TABLES **************************************************************************


    // TBL TIME ENTRY TEMP YYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYY
    public static final String TABLE_TIMEENTRY_TEMP="TimeEntryTemp";

    /**
     * Primary key of TimeEntryTemp only. It is declared AUTOINCREMENT there, so SQLite never
     * reuses an id, even after rows are deleted.
     */
    public static final String COL_AUTOID = "id";
    /**
     * A shared name: the client column of TimeEntryTemp, the primary key of tblClient and a plain
     * INT in tblProject. COL_CLIENTID_NEW has the same text, and COLUMN_CLIENT_ID differs only in
     * case, which SQLite ignores for identifiers.
     */
    public static final String COL_CLIENTID = "ClientID";
    /**
     * Used for the TimeEntryTemp column and as the primary key of tblProject; COL_PROJECTID_NEW
     * has the same text, and COLUMN_PROJECT_ID differs only in case.
     */
    public static final String COL_PROJECTID = "ProjectID";
    /**
     * Same text as COLUMN_NAME. onCreate uses this constant for the tblClient name column, while
     * ClientRepo uses COLUMN_NAME, and both refer to the same column.
     */
    public static final String COL_CLIENTNAME = "ClientName";
    /**
     * Same text as COL_PROJECT, so TimeEntryTemp, tblClient and tblTimeEntry each have a column
     * called Project.
     */
    public static final String COL_PROJECTNAME = "Project";
    public static final String COL_AGE = "age";
    public static final String COL_WEEKSTARTING = "weekstarting";
    /**
     * Also gives tblExpense its Sent column, and has the same text as COL_SENT2 in tblTimeEntry.
     */
    public static final String COL_SENT = "Sent";
    public static final String COL_PAID = "Paid";
    /**
     * tblTimeEntry also uses this constant and COL_HOURSTOTAL, but its overtime hours go in a
     * differently named column, COL_HOURSOVERTIME_NEW.
     */
    public static final String COL_HOURSNORMAL = "HoursNormal";
    public static final String COL_HOURSTOTAL = "HoursTotal";
    public static final String COL_HOURSOVERTIME = "HoursOt";
    /**
     * Also the tblClient rate column, where it is declared NUMERIC instead of DOUBLE.
     */
    public static final String COL_HOURLYRATE= "HourlyRate";
    /**
     * Same text as COL_OTRATE; in TimeEntryTemp the column defaults to 0.0, while in tblClient it
     * defaults to 1.5.
     */
    public static final String COL_OVERTIMERATE = "OTRate";
    /**
     * Shared with tblClient, which gives the column a default of 1.0 instead of 0.0.
     */
    public static final String COL_TRAVELRATE = "TravelRate";
    public static final String COL_DISTANCE = "Distance";

    /**
     * COL_1 to COL_35 name five TEXT columns for each of seven days, prefixes D1 to D7 with the
     * suffixes St, Br, En, Ot and Comm in that order. Day k uses COL_(5k-4) to COL_(5k): day 3 is
     * COL_11 to COL_15, that is D3_St to D3_Comm.
     */
    public static final String COL_1 = "D1_St";
    public static final String COL_2 = "D1_Br";
    public static final String COL_3 = "D1_En";
    public static final String COL_4 = "D1_Ot";
    public static final String COL_5 = "D1_Comm";
    /**
     * Each day's DOUBLE Hr column comes right after that day's five text columns in the table, and
     * defaults to 0.
     */
    public static final String COL_D1_HRS = "D1_Hr";

    public static final String COL_6 = "D2_St";
    public static final String COL_7 = "D2_Br";
    public static final String COL_8 = "D2_En";
    public static final String COL_9 = "D2_Ot";
    public static final String COL_10 = "D2_Comm";
    public static final String COL_D2_HRS = "D2_Hr";

    public static final String COL_11 = "D3_St";
    public static final String COL_12 = "D3_Br";
    public static final String COL_13 = "D3_En";
    public static final String COL_14 = "D3_Ot";
    public static final String COL_15 = "D3_Comm";
    public static final String COL_D3_HRS = "D3_Hr";

    public static final String COL_16 = "D4_St";
    public static final String COL_17 = "D4_Br";
    public static final String COL_18 = "D4_En";
    public static final String COL_19 = "D4_Ot";
    public static final String COL_20 = "D4_Comm";
    public static final String COL_D4_HRS = "D4_Hr";

    public static final String COL_21 = "D5_St";
    public static final String COL_22 = "D5_Br";
    public static final String COL_23 = "D5_En";
    public static final String COL_24 = "D5_Ot";
    public static final String COL_25 = "D5_Comm";
    public static final String COL_D5_HRS = "D5_Hr";

    public static final String COL_26 = "D6_St";
    public static final String COL_27 = "D6_Br";
    public static final String COL_28 = "D6_En";
    public static final String COL_29 = "D6_Ot";
    public static final String COL_30 = "D6_Comm";
    public static final String COL_D6_HRS = "D6_Hr";

    public static final String COL_31 = "D7_St";
    public static final String COL_32 = "D7_Br";
    public static final String COL_33 = "D7_En";
    public static final String COL_34 = "D7_Ot";
    public static final String COL_35 = "D7_Comm";
    public static final String COL_D7_HRS = "D7_Hr";

    /**
     * Seven HrNormal and seven HrOt columns, one pair per day, all DOUBLE with a default of 0, so
     * a fresh row reads 0 rather than NULL in each.
     */
    public static final String COL_D1_HRS_NORMAL = "D1_HrNormal";
    public static final String COL_D2_HRS_NORMAL = "D2_HrNormal";
    public static final String COL_D3_HRS_NORMAL = "D3_HrNormal";
    public static final String COL_D4_HRS_NORMAL = "D4_HrNormal";
    public static final String COL_D5_HRS_NORMAL = "D5_HrNormal";
    public static final String COL_D6_HRS_NORMAL = "D6_HrNormal";
    public static final String COL_D7_HRS_NORMAL = "D7_HrNormal";
    public static final String COL_D1_HRS_OT = "D1_HrOt";
    public static final String COL_D2_HRS_OT = "D2_HrOt";
    public static final String COL_D3_HRS_OT = "D3_HrOt";
    public static final String COL_D4_HRS_OT = "D4_HrOt";
    public static final String COL_D5_HRS_OT = "D5_HrOt";
    public static final String COL_D6_HRS_OT = "D6_HrOt";
    public static final String COL_D7_HRS_OT = "D7_HrOt";

    /**
     * One TEXT column for the whole row, separate from the per-day Comm columns.
     */
    public static final String COL_NOTES = "notes";

    /**
     * One DOUBLE per day, each defaulting to 0.
     */
    public static final String COL_D1_ALLOWANCE = "D1_Allowance";
    public static final String COL_D2_ALLOWANCE = "D2_Allowance";
    public static final String COL_D3_ALLOWANCE = "D3_Allowance";
    public static final String COL_D4_ALLOWANCE = "D4_Allowance";
    public static final String COL_D5_ALLOWANCE = "D5_Allowance";
    public static final String COL_D6_ALLOWANCE = "D6_Allowance";
    public static final String COL_D7_ALLOWANCE = "D7_Allowance";
    /**
     * WeeklyOTCalc is an INTEGER column and WeeklyOTHours a DOUBLE, both defaulting to 0.
     */
    public static final String COL_WEEKLYOTCALC = "WeeklyOTCalc";
    public static final String COL_WEEKLYOTHOURS = "WeeklyOTHours";

    /**
     * Seven INT columns, AID_1 to AID_7, declared with no default, so values that are never set
     * stay NULL.
     */
    public static final String COL_AID1 = "AID_1";
    public static final String COL_AID2 = "AID_2";
    public static final String COL_AID3 = "AID_3";
    public static final String COL_AID4 = "AID_4";
    public static final String COL_AID5= "AID_5";
    public static final String COL_AID6 = "AID_6";
    public static final String COL_AID7 = "AID_7";
    /**
     * The lower-case email column of TimeEntryTemp; SQLite treats it as the same identifier as
     * COLUMN_EMAIL and COL_USERNAME used in other tables.
     */
    public static final String COL_EMAIL = "email";
    // TBL TIME ENTRY TEMP END YYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYY


    // CLIENT YYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYY
    public static final String TABLE_CLIENT="tblClient";
    /**
     * tblClient also takes COL_CLIENTID, COL_CLIENTNAME, COL_HOURLYRATE and COL_TRAVELRATE from
     * the TimeEntryTemp group; this group adds only the columns defined here.
     */
    public static final String COL_PROJECT="Project";
    public static final String COLUMN_PHONE="Phone";
    public static final String COLUMN_MANAGER="Manager";
    public static final String COLUMN_EMAIL="Email";
    public static final String COL_OTRATE="OTRate";
    /**
     * ClientRepo treats exactly 1 as the default client and sorts on this column descending, so
     * default clients come first.
     */
    public static final String COL_DEFAULTCLIENT="DefaultClient";
    /**
     * Also a column of tblProject and tblUsers; ClientRepo compares it with the company id read
     * from Prefs.
     */
    public static final String COL_COMPANYID="CompanyID";
    /**
     * Defaults to 1 in tblClient and tblProject. ClientRepo treats 1 as active, leaves rows with 2
     * out of its client grid and still lists other values.
     */
    public static final String COL_ACTIVE="Active";
    /**
     * A TEXT column of tblClient and tblProject with no default; ClientRepo neither writes nor
     * reads it.
     */
    public static final String COL_LASTUPDATE="LastUpdate";
    public static final String COLUMN_LINE1="Line1";
    public static final String COLUMN_LINE2="Line2";
    public static final String COLUMN_LINE3="Line3";
    public static final String COLUMN_LINE4="Line4";
    public static final String COL_ENCRYPTED="Encrypted";

    /**
     * Same text as COL_CLIENTNAME, so either constant names the same tblClient column.
     */
    public static final String COLUMN_NAME = "ClientName";
    // CLIENT YYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYY

    // PROJECT YYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYY
    public static final String TABLE_PROJECT ="tblProject";



    /**
     * tblProject takes its key, company, client, active and last-update columns from constants in
     * other groups; these four are its own.
     */
    public static final String COL_PROJECT_NAME ="ProjectName";
    public static final String COL_PROJECTDESCRIPTION ="ProjectDescription";
    public static final String COL_DEFAULTPROJECT="DefaultProject";
    /**
     * NUMERIC with a default of 0, so whole amounts are stored as integers.
     */
    public static final String COL_RATE="Rate";
    // PROJECT YYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYY

    // EXPENSE YYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYY

    public static final String TABLE_EXPENSE ="tblExpense";

    /**
     * Primary key of tblExpense, declared AUTOINCREMENT, so ids are not reused after deletes.
     */
    public static final String COLUMN_ID = "ExpenseId";
    public static final String COLUMN_REMOTE_ID = "RemoteExpenseId";
    public static final String COLUMN_INVOICEID = "RemoteInvoiceId";
    /**
     * This and the ProjectId, CompanyId and UserId columns below differ only in letter case from
     * ClientID, ProjectID, CompanyID and UserID elsewhere, and SQLite matches them as the same
     * names.
     */
    public static final String COLUMN_CLIENT_ID = "ClientId";
    public static final String COLUMN_PROJECT_ID = "ProjectId";
    public static final String COLUMN_COMPANY_ID = "CompanyId";
    public static final String COLUMN_USER_ID = "UserId";
    public static final String COLUMN_RECEIPTDATE = "ReceiptDate";
    public static final String COLUMN_DESCRIPTION = "Description";
    public static final String COLUMN_LINK = "Link";
    /**
     * Differs from COL_ISDELETED_TE of tblTimeEntry only in case; in both tables the flag defaults
     * to 0.
     */
    public static final String COL_ISDELETED = "IsDeleted";
    public static final String COL_IS_FILE_ON_CLOUD = "IsFileOnCloud";
    public static final String COL_SYNCED = "Synced";
    /**
     * Amount, TaxAmount and TaxPercent are NUMERIC with a default of 0.
     */
    public static final String COL_AMOUNT = "Amount";
    public static final String COL_TAXAMOUNT = "TaxAmount";
    public static final String COL_TAXPERCENT = "TaxPercent";

    // EXPENSE YYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYY




    // USER YYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYY
    public static final String TABLE_USERS="tblUsers";
    /**
     * Same text as COL_USERID_NEW; this is the primary key of tblUsers but a plain INT in
     * tblTimeEntry.
     */
    public static final String COL_USERID="UserID";
    public static final String COL_FIRSTNAME="FirstName";
    public static final String COL_SURNAME="Surname";
    /**
     * tblTimeEntry also has a TEXT column built from this constant.
     */
    public static final String COL_FULLNAME="Fullname";
    /**
     * Has the same text as COLUMN_EMAIL of tblClient.
     */
    public static final String COL_USERNAME="Email";  // use email for username
    public static final String COL_PASSWORD="Password";
    public static final String COL_LOGIN="Login";
    public static final String COL_ADMINUSER="AdminUser";
    /**
     * Stored as TEXT with no default, so it is NULL until it is set.
     */
    public static final String COL_SUBENDDATE="SubscriptionEndDate";
    public static final String COL_SICK="Sick";
    public static final String COL_ANNUAL="Annual";
    public static final String COL_ROLE="Role";
    public static final String COL_TEAMLEADER="TeamLeader";
    /**
     * NUMERIC with a default of 0.
     */
    public static final String COL_COSTPERHOUR="CostPerHour";
    // USER YYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYY


    // TIME ENTRY YYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYY
    public static final String TABLE_TIMEENTRY="tblTimeEntry";
    /**
     * Primary key of tblTimeEntry, declared AUTOINCREMENT; TimeEntryID and RemoteTimeEntryID are
     * plain INT columns beside it.
     */
    public static final String COL_AUTOID_NEW="AutoID";
    public static final String COL_TIMEENTRYID_NEW= "TimeEntryID";
    public static final String COL_REMOTETIMEENTRYID="RemoteTimeEntryID";
    /**
     * This and the CompanyID, ClientID and ProjectID constants below repeat the text of constants
     * in earlier groups and add no new names.
     */
    public static final String COL_USERID_NEW="UserID";
    public static final String COL_COMPANYID_NEW="CompanyID";
    public static final String COL_CLIENTID_NEW="ClientID";
    public static final String COL_PROJECTID_NEW="ProjectID";
    /**
     * A TEXT column that sits beside the numeric ClientID in tblTimeEntry.
     */
    public static final String COL_CLIENT="Client";
    public static final String COL_ENTRYDATE="EntryDate";

    public static final String COL_STARTTIME="StartTime";
    public static final String COL_BREAKTIME="BreakTime";
    public static final String COL_OVERTIME="OverTime";
    public static final String COL_FINISHTIME="FinishTime";
    public static final String COL_HOURSOVERTIME_NEW="HoursOverTime";
    public static final String COL_COMMENTS="Comments";
    public static final String COL_TASK="Task";
    public static final String COL_SUBMITTED="Submitted";
    public static final String COL_APPROVED="Approved";
    public static final String COL_HOURSTIMEHALF="HoursTimeHalf";
    public static final String COL_HOURSDOUBLETIME="HoursDoubleTime";
    public static final String COL_HOURSNORMALSTRING="HoursNormalString";
    public static final String COL_HOURSTIMEHALFSTRING="hoursTimeHalfString";
    public static final String COL_HOURSDOUBLETIMESTRING="HoursDoubleTimeString";
    /**
     * The four leave flags are INT columns with a default of 0.
     */
    public static final String COL_ISSICKLEAVE="sickleave";
    public static final String COL_ISANNUALLEAVE="Annualleave";
    public static final String COL_ISOTHERLEAVE="otherleave";
    public static final String COL_ISLAFH="lafh";
    public static final String COL_COSTAPPLIED="CostApplied";
    public static final String COL_CHARGEOUTAPPLIED="ChargeOutApplied";
    public static final String COL_LAFHAPPLIED="LAFHApplied";
    public static final String COL_ISDELETED_TE="isDeleted";

    public static final String COL_STATUS="Status";
    public static final String COL_GEOLONG="geolong";
    public static final String COL_GEOLAT="geolat";
    public static final String COL_INVOICENO="invoiceno";
    public static final String COL_REMOTEINVOICEID="RemoteInvoiceID";
    /**
     * The constant's name and the column's name differ: the column on disk is called Measurement.
     * It has no default, so unlike most numeric columns here it starts as NULL.
     */
    public static final String COL_TOTALTRAVELMILES="Measurement";
    public static final String COL_CLIENTA="clientApproved";
    public static final String COL_CLIENTAC="clientApprovalCode";

    /**
     * Defaults to 1.5 in the table, and the second tier to 2.
     */
    public static final String COL_OVERTIME_TIER_1="OTTier1Rate";
    public static final String COL_OVERTIME_TIER_2="OTTier2Rate";
    /**
     * Same text as COL_SENT, and COL_PAID2 below matches COL_PAID; here they name tblTimeEntry's
     * own columns.
     */
    public static final String COL_SENT2="Sent";

    public static final String COL_PAID2="Paid";

    public static final String COL_LOCATION="location";
    public static final String COL_SPARE1="spare1";

    public static final String COL_PAIDBREAK="PaidBreak";
    public static final String COL_USERIDCREATOR="UserIDCreator";
    public static final String COL_DECIMALBREAKTIME="DecimalBreakTime";
    /**
     * Same text as COL_ENCRYPTED of tblClient.
     */
    public static final String COL_ENCRYPTED_2="Encrypted";
    public static final String COL_ENTRYMETHOD="entrymethod";

    // TIME ENTRY YYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYY

    // *** TABLES END ************************************************************************



    // CONSTRUCTOR
    public DBHelper(Context context)
    {
        // Nothing is opened here. SQLiteOpenHelper creates or opens the file on the first
        // getReadableDatabase or getWritableDatabase call, and runs onCreate if the file is new.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }


    // **************************************************************************
    // ONCREATE
    // **************************************************************************
    // Called when the database is created for the first time. This is where the
    // creation of tables should happen.

    // **** TABLE CREATOR *************************************************************************

    @Override
    public void onCreate(SQLiteDatabase dbhelper) {

        // The columns are created in the order the constants were declared: ids and weekly totals
        // and rates first, then each day's five text columns plus its Hr total. After those come
        // seven HrNormal, seven HrOt and seven Allowance columns, the weekly OT pair, the seven
        // AID columns and email.
        dbhelper.execSQL("CREATE TABLE "+TABLE_TIMEENTRY_TEMP+"("
                +COL_AUTOID+" INTEGER PRIMARY KEY AUTOINCREMENT ,"
                +COL_CLIENTID+" INTEGER, "
                +COL_PROJECTID+" INTEGER, "
                +COL_CLIENTNAME+" TEXT, "
                +COL_PROJECTNAME+" TEXT, "
                +COL_AGE+" INTEGER, "
                +COL_WEEKSTARTING+" TEXT, "
                +COL_SENT+" INTEGER DEFAULT (0), "
                +COL_PAID+" INTEGER DEFAULT (0), "
                +COL_HOURSNORMAL+" DOUBLE DEFAULT (0), "
                +COL_HOURSTOTAL+" DOUBLE DEFAULT (0), "
                +COL_HOURSOVERTIME+" DOUBLE DEFAULT (0), "
                +COL_HOURLYRATE+" DOUBLE DEFAULT (0.0), "
                +COL_OVERTIMERATE+" DOUBLE DEFAULT (0.0), "
                +COL_TRAVELRATE+" DOUBLE DEFAULT (0.0), "
                +COL_DISTANCE+" DOUBLE DEFAULT (0.0), "
                +COL_1+" TEXT, "
                +COL_2+" TEXT, "
                +COL_3+" TEXT, "
                +COL_4+" TEXT, "
                +COL_5+" TEXT, "
                +COL_D1_HRS+" DOUBLE DEFAULT (0), "
                +COL_6+" TEXT, "
                +COL_7+" TEXT, "
                +COL_8+" TEXT, "
                +COL_9+" TEXT, "
                +COL_10+" TEXT, "
                +COL_D2_HRS+" DOUBLE DEFAULT (0), "
                +COL_11+" TEXT, "
                +COL_12+" TEXT, "
                +COL_13+" TEXT, "
                +COL_14+" TEXT, "
                +COL_15+" TEXT, "
                +COL_D3_HRS+" DOUBLE DEFAULT (0), "
                +COL_16+" TEXT, "
                +COL_17+" TEXT, "
                +COL_18+" TEXT, "
                +COL_19+" TEXT, "
                +COL_20+" TEXT, "
                +COL_D4_HRS+" DOUBLE DEFAULT (0), "
                +COL_21+" TEXT, "
                +COL_22+" TEXT, "
                +COL_23+" TEXT, "
                +COL_24+" TEXT, "
                +COL_25+" TEXT, "
                +COL_D5_HRS+" DOUBLE DEFAULT (0), "
                +COL_26+" TEXT, "
                +COL_27+" TEXT, "
                +COL_28+" TEXT, "
                +COL_29+" TEXT, "
                +COL_30+" TEXT, "
                +COL_D6_HRS+" DOUBLE DEFAULT (0), "
                +COL_31+" TEXT, "
                +COL_32+" TEXT, "
                +COL_33+" TEXT, "
                +COL_34+" TEXT, "
                +COL_35+" TEXT, "
                +COL_D7_HRS+" DOUBLE DEFAULT (0), "
                +COL_D1_HRS_NORMAL+" DOUBLE DEFAULT (0), "
                +COL_D2_HRS_NORMAL+" DOUBLE DEFAULT (0), "
                +COL_D3_HRS_NORMAL+" DOUBLE DEFAULT (0), "
                +COL_D4_HRS_NORMAL+" DOUBLE DEFAULT (0), "
                +COL_D5_HRS_NORMAL+" DOUBLE DEFAULT (0), "
                +COL_D6_HRS_NORMAL+" DOUBLE DEFAULT (0), "
                +COL_D7_HRS_NORMAL+" DOUBLE DEFAULT (0), "
                +COL_D1_HRS_OT+" DOUBLE DEFAULT (0), "
                +COL_D2_HRS_OT+" DOUBLE DEFAULT (0), "
                +COL_D3_HRS_OT+" DOUBLE DEFAULT (0), "
                +COL_D4_HRS_OT+" DOUBLE DEFAULT (0), "
                +COL_D5_HRS_OT+" DOUBLE DEFAULT (0), "
                +COL_D6_HRS_OT+" DOUBLE DEFAULT (0), "
                +COL_D7_HRS_OT+" DOUBLE DEFAULT (0), "
                +COL_NOTES+" TEXT, "
                +COL_D1_ALLOWANCE+" DOUBLE DEFAULT (0), "
                +COL_D2_ALLOWANCE+" DOUBLE DEFAULT (0), "
                +COL_D3_ALLOWANCE+" DOUBLE DEFAULT (0), "
                +COL_D4_ALLOWANCE+" DOUBLE DEFAULT (0), "
                +COL_D5_ALLOWANCE+" DOUBLE DEFAULT (0), "
                +COL_D6_ALLOWANCE+" DOUBLE DEFAULT (0), "
                +COL_D7_ALLOWANCE+" DOUBLE DEFAULT (0), "

                +COL_WEEKLYOTCALC+" INTEGER DEFAULT (0), "
                +COL_WEEKLYOTHOURS+" DOUBLE DEFAULT (0), "

                +COL_AID1+" INT, "
                +COL_AID2+" INT, "
                +COL_AID3+" INT, "
                +COL_AID4+" INT, "
                +COL_AID5+" INT, "
                +COL_AID6+" INT, "
                +COL_AID7+" INT, "
                +COL_EMAIL+ " TEXT )"); // email




        // ClientID is INTEGER PRIMARY KEY without AUTOINCREMENT, so it aliases the rowid. An
        // explicit id from ClientRepo.insert is kept as given, and an insert without one gets the
        // largest id plus 1. HourlyRate is NUMERIC, so a rate of 20 is stored as the integer 20,
        // and ClientRepo's getDouble reads it back as 20.0.
        dbhelper.execSQL("CREATE TABLE "+ TABLE_CLIENT +"("
                +COL_CLIENTID+ " INTEGER PRIMARY KEY  ,"
                +COL_CLIENTNAME+" TEXT, "
                +COL_PROJECT+" TEXT, "
                +COLUMN_PHONE+" TEXT, "
                +COLUMN_MANAGER+" TEXT, "
                +COLUMN_EMAIL+" TEXT, "
                +COL_OTRATE+" DOUBLE DEFAULT(1.5), "
                +COL_TRAVELRATE+" DOUBLE DEFAULT(1.0), "
                +COL_DEFAULTCLIENT+" INT DEFAULT(0), "
                +COL_COMPANYID+" INT DEFAULT(0), "
                +COL_ACTIVE+" INT DEFAULT(1), "
                +COL_LASTUPDATE+" TEXT, "
                +COLUMN_LINE1+" TEXT, "
                +COLUMN_LINE2+" TEXT, "
                +COLUMN_LINE3+" TEXT, "
                +COLUMN_LINE4+" TEXT, "
                +COL_ENCRYPTED+" INT DEFAULT(0), "
                +COL_HOURLYRATE+" NUMERIC DEFAULT(0) )");



        // Uses COL_SENT from the TimeEntryTemp group for its Sent column. The amount columns are
        // NUMERIC and the flag columns default to 0.
        dbhelper.execSQL("CREATE TABLE "+ TABLE_EXPENSE +"("
                + COLUMN_ID+" INTEGER PRIMARY KEY AUTOINCREMENT ,"
                + COLUMN_REMOTE_ID+" INTEGER, "
                + COLUMN_INVOICEID+" INTEGER, "
                + COLUMN_CLIENT_ID+" INTEGER, "
                + COLUMN_PROJECT_ID+" INTEGER, "
                + COLUMN_COMPANY_ID+" INTEGER, "
                + COLUMN_USER_ID + " INTEGER, "
                + COLUMN_RECEIPTDATE + " TEXT, "
                + COLUMN_DESCRIPTION + " TEXT, "
                + COLUMN_LINK + " TEXT, "
                + COL_ISDELETED+" INTEGER DEFAULT(0), "
                + COL_IS_FILE_ON_CLOUD+" INTEGER DEFAULT(0), "
                + COL_SENT + " INTEGER DEFAULT(0), "
                + COL_SYNCED+" INTEGER DEFAULT(0), "
                + COL_AMOUNT+" NUMERIC DEFAULT(0), "
                + COL_TAXAMOUNT+" NUMERIC DEFAULT(0), "
                + COL_TAXPERCENT+" NUMERIC DEFAULT(0) )");


        // ProjectID aliases the rowid, as tblClient's key does. The table refers to a client and a
        // company only through plain INT columns; no foreign key constraints are declared.
        dbhelper.execSQL("CREATE TABLE "+ TABLE_PROJECT +"("
                +COL_PROJECTID+ " INTEGER PRIMARY KEY ,"
                +COL_PROJECT_NAME+" TEXT, "
                +COL_PROJECTDESCRIPTION+" TEXT, "
                +COL_COMPANYID+" INT, "
                +COL_CLIENTID +" INT, "
                +COL_ACTIVE +" INT DEFAULT(1), "
                +COL_LASTUPDATE +" TEXT, "
                +COL_DEFAULTPROJECT +" INT DEFAULT(0), "
                +COL_RATE +" NUMERIC DEFAULT(0) )");



        // Borrows COL_PROJECT, COL_HOURSNORMAL, COL_HOURSTOTAL and COL_FULLNAME from other groups.
        // Its Sent and Paid columns come from COL_SENT2 and COL_PAID2, whose text matches COL_SENT
        // and COL_PAID.
        dbhelper.execSQL("CREATE TABLE "+ TABLE_TIMEENTRY +"("
                +COL_AUTOID_NEW+" INTEGER PRIMARY KEY AUTOINCREMENT,"
                +COL_TIMEENTRYID_NEW+" INT, "
                +COL_REMOTETIMEENTRYID+" INT, "
                +COL_USERID_NEW + " INT, "
                +COL_COMPANYID_NEW+" INT, "
                +COL_CLIENTID_NEW+" INT, "
                +COL_PROJECTID_NEW+" INT, "
                +COL_CLIENT+" TEXT, "
                +COL_PROJECT+" TEXT, "
                +COL_ENTRYDATE+" TEXT, "
                +COL_STARTTIME+" TEXT, "
                +COL_BREAKTIME+" TEXT, "
                +COL_OVERTIME+" TEXT, "
                +COL_FINISHTIME+" TEXT, "
                +COL_HOURSNORMAL+" DOUBLE DEFAULT(0), "
                +COL_HOURSOVERTIME_NEW+" DOUBLE DEFAULT(0), "
                +COL_HOURSTOTAL+" DOUBLE DEFAULT(0), "
                +COL_COMMENTS+" TEXT, "
                +COL_TASK+" TEXT, "
                +COL_SUBMITTED+" INT DEFAULT(0), "
                +COL_APPROVED+" INT DEFAULT(0), "

                +COL_HOURSTIMEHALF+" DOUBLE DEFAULT(0), "
                +COL_HOURSDOUBLETIME+" DOUBLE DEFAULT(0), "
                +COL_HOURSNORMALSTRING+" TEXT, "
                +COL_HOURSTIMEHALFSTRING+" TEXT, "
                +COL_HOURSDOUBLETIMESTRING+" TEXT, "
                +COL_FULLNAME+" TEXT, "
                +COL_ISSICKLEAVE+" INT DEFAULT(0), "
                +COL_ISANNUALLEAVE+" INT DEFAULT(0), "
                +COL_ISOTHERLEAVE+" INT DEFAULT(0), "
                +COL_ISLAFH+" INT DEFAULT(0), "
                +COL_COSTAPPLIED+" DOUBLE DEFAULT(0), "
                +COL_CHARGEOUTAPPLIED+" DOUBLE DEFAULT(0), "
                +COL_LAFHAPPLIED+" DOUBLE DEFAULT(0), "
                +COL_ISDELETED_TE+" INT DEFAULT(0), "

                +COL_STATUS+" INT DEFAULT(0), "
                +COL_GEOLONG+" DOUBLE DEFAULT(0), "
                +COL_GEOLAT+" DOUBLE DEFAULT(0), "
                +COL_INVOICENO +" INT, "
                +COL_REMOTEINVOICEID +" INT, "
                +COL_TOTALTRAVELMILES +" DOUBLE , "
                +COL_CLIENTA +" INT DEFAULT(0), "
                +COL_CLIENTAC +" TEXT, "
                +COL_OVERTIME_TIER_1 +" DOUBLE DEFAULT(1.5), "
                +COL_OVERTIME_TIER_2 +" DOUBLE DEFAULT(2), "
                +COL_SENT2 +" INT DEFAULT(0), "
                +COL_PAID2 +" INT DEFAULT(0), "

                +COL_LOCATION +" TEXT, "
                +COL_SPARE1 +" TEXT, "
                +COL_PAIDBREAK +" INT DEFAULT(0), "
                +COL_USERIDCREATOR +" INT DEFAULT(0), "
                +COL_DECIMALBREAKTIME +" DOUBLE DEFAULT(0), "
                +COL_ENCRYPTED_2 +" INT DEFAULT(0), "
                +COL_ENTRYMETHOD+" NUMERIC DEFAULT(0) )");
        // timeentryid is not the primary key

        dbhelper.execSQL("CREATE TABLE "+ TABLE_USERS +"("
                +COL_USERID+ " INTEGER PRIMARY KEY ,"
                +COL_FIRSTNAME+" TEXT, "
                +COL_SURNAME+" TEXT, "
                +COL_FULLNAME+" TEXT, "
                +COL_USERNAME+" TEXT, "
                +COL_PASSWORD +" TEXT, "
                +COL_LOGIN +" TEXT, "
                +COL_COMPANYID +" INT DEFAULT(0), "
                +COL_ADMINUSER +" INT DEFAULT(0), "
                +COL_SUBENDDATE +" TEXT, "
                +COL_SICK +" INT DEFAULT(0), "
                +COL_ANNUAL +" INT DEFAULT(0), "
                +COL_ROLE +" TEXT, "
                +COL_TEAMLEADER +" INT DEFAULT(0), "
                +COL_COSTPERHOUR +" NUMERIC DEFAULT(0) )");
    } //onCreate() END

    // **** END OF TABLE CREATOR *************************************************************************

    //++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    // Called when the database needs to be upgraded; only logs the statement.
    //++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    private static final String onUpgradeAdd="ALTER TABLE TimeEntryTemp  ADD COLUMN weeklyotcalc integer DEFAULT 0;";
    /**
     * SQLiteOpenHelper calls this only when DATABASE_VERSION is higher than the version stored in
     * the file. Even then the body runs no statement against dbhelper, so the tables keep the
     * shape onCreate gave them.
     */
    @Override
    public void onUpgrade(SQLiteDatabase dbhelper, int oldVersion, int newVersion) {
        Log.d("TEST", "onupgrade ADD:"+onUpgradeAdd);
    }

}
