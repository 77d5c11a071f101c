/*
 * Holds one user's row as public fields, each paired with a string constant naming its column in
 * the table given by TABLE, so database code can copy values between rows and fields by those
 * names.
 */
package com.zallalio.ttn.Structs;

/**
 * User model to represent user data stored in the local database.
 */
public class User {

    public static final String TABLE = "tblUsers";

    public int UserID;
    /**
     * The column is named like the field, though this constant is KEY_UID while the field is
     * UserID.
     */
    public static final String KEY_UID = "UserID";

    public String Fullname;
    public static final String KEY_FullName = "Fullname";

    public String FirstName;
    public static final String KEY_FirstName = "FirstName";

    public String Surname;
    public static final String KEY_SurName = "Surname";

    public String Login;
    public static final String KEY_Login = "Login";

    public String Password;
    public static final String KEY_Password = "Password";

    public int CompanyID;
    public static final String KEY_CompanyID = "CompanyID";

    public String Email;
    public static final String KEY_Email = "Email";

    /**
     * AdminUser and TeamLeader are ints, not booleans.
     */
    public int AdminUser;
    public static final String KEY_AdminUser = "AdminUser";

    public int TeamLeader;
    public static final String KEY_TeamLeader = "TeamLeader";

    public String Role;
    public static final String KEY_Role = "Role";

    /**
     * Kept as plain text, not a date type, so any parsing is left to the caller.
     */
    public String SubscriptionEndDate;
    public static final String KEY_SubscriptionEndDate = "SubscriptionEndDate";

    public int Annual;
    public static final String KEY_Annual = "Annual";

    public int Sick;
    public static final String KEY_Sick = "Sick";

    public double CostPerHour;
    public static final String KEY_CostPerHour = "CostPerHour";

}
