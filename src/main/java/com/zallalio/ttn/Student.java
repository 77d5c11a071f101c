/*
 * Holds one entry with seven numbered slots as plain public fields, and names the columns of the
 * TimeEntryTemp table that store them. Each slot, D1 to D7, repeats the same group: start, end,
 * break, overtime and comment as text, plus an allowance and three hour figures. Each slot also
 * has a matching AID field. No method computes or checks anything, so totals, rates and flags hold
 * whatever the caller assigns. The KEY_ constants pair with fields only by name.
 */
package com.zallalio.ttn;

public class Student {
    /**
     * Name of the table whose columns the KEY_ constants below spell out.
     */
    public static final String TABLE="TimeEntryTemp";
    /**
     * Seven int ids, one per numbered slot, keyed by KEY_AUTOID_1 to KEY_AUTOID_7, whose values
     * are the same AID_n text as these field names. Like every int here, they stay 0 until
     * assigned.
     */
    public int AID_1;
    public int AID_2;
    public int AID_3;
    public int AID_4;
    public int AID_5;
    public int AID_6;
    public int AID_7;
    /**
     * Client and project are each kept as display text and as an int id. Nothing here keeps the
     * two in step, so code that changes one must also set the other.
     */
    public String ClientName;
    public int ClientID;
    public String Project;
    public int ProjectID;
    /**
     * Held as text rather than a date type, and no format is enforced here, so any comparison or
     * sort on it works on the raw string.
     */
    public String weekstarting;
    /**
     * Rates are doubles with no rounding applied, so money sums built from them can carry binary
     * floating-point error; for example, 0.1 + 0.2 gives 0.30000000000000004.
     */
    public double hourlyRate;
    public double otRate;
    public double travelRate;
    /**
     * First of seven identical groups. Start, end, break and overtime are text, so callers must
     * parse them before any arithmetic, and a new object leaves all four null.
     */
    public String D1_Br;
    public String D1_Ot;
    public String D1_En;
    public String D1_St;
    public String D1_Comm;
    /**
     * The allowance and the three hour figures default to 0.0, and this class does not require Hr
     * to equal HrNormal plus HrOt.
     */
    public double D1_Allowance;
    public double D1_Hr;
    public double D1_HrNormal;
    public double D1_HrOt;
    public String D2_Br;
    public String D2_Ot;
    public String D2_En;
    public String D2_St;
    public String D2_Comm;
    public double D2_Allowance;
    public double D2_Hr;
    public double D2_HrNormal;
    public double D2_HrOt;
    public String D3_Br;
    public String D3_Ot;
    public String D3_En;
    public String D3_St;
    public String D3_Comm;
    public double D3_Allowance;
    public double D3_Hr;
    public double D3_HrNormal;
    public double D3_HrOt;
    public String D4_Br;
    public String D4_Ot;
    public String D4_En;
    public String D4_St;
    public String D4_Comm;
    public double D4_Allowance;
    public double D4_Hr;
    public double D4_HrNormal;
    public double D4_HrOt;
    public String D5_Br;
    public String D5_Ot;
    public String D5_En;
    public String D5_St;
    public String D5_Comm;
    public double D5_Allowance;
    public double D5_Hr;
    public double D5_HrNormal;
    public double D5_HrOt;
    public String D6_Br;
    public String D6_Ot;
    public String D6_En;
    public String D6_St;
    public String D6_Comm;
    public double D6_Allowance;
    public double D6_Hr;
    public double D6_HrNormal;
    public double D6_HrOt;
    public String D7_Br;
    public String D7_Ot;
    public String D7_En;
    public String D7_St;
    public String D7_Comm;
    public double D7_Allowance;
    public double D7_Hr;
    public double D7_HrNormal;
    public double D7_HrOt;
    /**
     * Week totals are stored, not derived, so when any slot's hours change the caller must
     * recompute them or they go stale.
     */
    public double hoursTotal;
    public double hoursOt;
    public double hoursNormal;
    public String notes ;
    /**
     * Kept as an int next to WeeklyOTHours, a double; no range is enforced on either.
     */
    public int WeeklyOTCalc;
    public double WeeklyOTHours;
    /**
     * These are ints here, while Timesheet keeps Sent and Paid as booleans, so moving values
     * between the two classes needs a conversion.
     */
    public int paid;
    public int sent;
    public int student_ID;
    public double distance;
    public String email;
    public int age;

    // labels for DB key names
    public static final String KEY_ID = "id";
    /**
     * Key values mostly match field names but not always by case: hourlyRate maps to HourlyRate
     * and paid to Paid. Use the constant, not the field name, as the column.
     */
    public static final String KEY_Weekstarting = "weekstarting";
    public static final String KEY_ClientName = "ClientName";
    public static final String KEY_ClientID = "ClientID";
    public static final String KEY_Project = "Project";
    public static final String KEY_ProjectID = "ProjectID";
    public static final String KEY_notes = "notes";
    public static final String KEY_TravelRate = "TravelRate";
    public static final String KEY_HourlyRate = "HourlyRate";
    public static final String KEY_OTRate = "OTRate";
    public static final String KEY_AUTOID_1 = "AID_1";
    public static final String KEY_AUTOID_2 = "AID_2";
    public static final String KEY_AUTOID_3 = "AID_3";
    public static final String KEY_AUTOID_4 = "AID_4";
    public static final String KEY_AUTOID_5 = "AID_5";
    public static final String KEY_AUTOID_6 = "AID_6";
    public static final String KEY_AUTOID_7 = "AID_7";
    public static final String KEY_D1_St = "D1_St";
    public static final String KEY_D1_En = "D1_En";
    public static final String KEY_D1_Br = "D1_Br";
    public static final String KEY_D1_Ot = "D1_Ot";
    public static final String KEY_D1_Comm = "D1_Comm";
    public static final String KEY_D1_Allowance = "D1_Allowance";
    public static final String KEY_D1_Hr = "D1_Hr";
    public static final String KEY_D1_HrNormal = "D1_HrNormal";
    public static final String KEY_D1_HrOt = "D1_HrOt";
    public static final String KEY_D2_St = "D2_St";
    public static final String KEY_D2_En = "D2_En";
    public static final String KEY_D2_Br = "D2_Br";
    public static final String KEY_D2_Ot = "D2_Ot";
    public static final String KEY_D2_Comm = "D2_Comm";
    public static final String KEY_D2_Allowance = "D2_Allowance";
    public static final String KEY_D2_Hr = "D2_Hr";
    public static final String KEY_D2_HrNormal = "D2_HrNormal";
    public static final String KEY_D2_HrOt = "D2_HrOt";
    public static final String KEY_D3_St = "D3_St";
    public static final String KEY_D3_En = "D3_En";
    public static final String KEY_D3_Br = "D3_Br";
    public static final String KEY_D3_Ot = "D3_Ot";
    public static final String KEY_D3_Comm = "D3_Comm";
    public static final String KEY_D3_Allowance = "D3_Allowance";
    public static final String KEY_D3_Hr = "D3_Hr";
    public static final String KEY_D3_HrNormal = "D3_HrNormal";
    public static final String KEY_D3_HrOt = "D3_HrOt";
    public static final String KEY_D4_St = "D4_St";
    public static final String KEY_D4_En = "D4_En";
    public static final String KEY_D4_Br = "D4_Br";
    public static final String KEY_D4_Ot = "D4_Ot";
    public static final String KEY_D4_Comm = "D4_Comm";
    public static final String KEY_D4_Allowance = "D4_Allowance";
    public static final String KEY_D4_Hr = "D4_Hr";
    public static final String KEY_D4_HrNormal = "D4_HrNormal";
    public static final String KEY_D4_HrOt = "D4_HrOt";
    public static final String KEY_D5_St = "D5_St";
    public static final String KEY_D5_En = "D5_En";
    public static final String KEY_D5_Br = "D5_Br";
    public static final String KEY_D5_Ot = "D5_Ot";
    public static final String KEY_D5_Comm = "D5_Comm";
    public static final String KEY_D5_Allowance = "D5_Allowance";
    public static final String KEY_D5_Hr = "D5_Hr";
    public static final String KEY_D5_HrNormal = "D5_HrNormal";
    public static final String KEY_D5_HrOt = "D5_HrOt";
    public static final String KEY_D6_St = "D6_St";
    public static final String KEY_D6_En = "D6_En";
    public static final String KEY_D6_Br = "D6_Br";
    public static final String KEY_D6_Ot = "D6_Ot";
    public static final String KEY_D6_Comm = "D6_Comm";
    public static final String KEY_D6_Allowance = "D6_Allowance";
    public static final String KEY_D6_Hr = "D6_Hr";
    public static final String KEY_D6_HrNormal = "D6_HrNormal";
    public static final String KEY_D6_HrOt = "D6_HrOt";
    public static final String KEY_D7_St = "D7_St";
    public static final String KEY_D7_En = "D7_En";
    public static final String KEY_D7_Br = "D7_Br";
    public static final String KEY_D7_Ot = "D7_Ot";
    public static final String KEY_D7_Comm = "D7_Comm";
    public static final String KEY_D7_Allowance = "D7_Allowance";
    public static final String KEY_D7_Hr = "D7_Hr";
    public static final String KEY_D7_HrNormal = "D7_HrNormal";
    public static final String KEY_D7_HrOt = "D7_HrOt";
    public static final String KEY_HoursTotal="HoursTotal";
    public static final String KEY_HoursOt="HoursOt";
    public static final String KEY_HoursNormal="HoursNormal";
    public static final String KEY_WeeklyOTHours="WeeklyOTHours";
    public static final String KEY_WeeklyOTCalc="WeeklyOTCalc";
    public static final String KEY_Paid = "Paid";
    public static final String KEY_Sent = "Sent";
    public static final String KEY_Distance="Distance";

    public static final String KEY_email="email";
    /**
     * KEY_Cal has no matching field in this class; Timesheet declares both a Cal field and a
     * KEY_Cal with the same text.
     */
    public static final String KEY_Cal="Cal";
    public static final String KEY_age="age";

}
