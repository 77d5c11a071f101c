package com.zallalio.ttn.Structs;

/**
 * Project model to represent project data retrieving or updating to or from the local database.
 */
public class Project {
    /**
     * The Table Name.
     */
    public static final String TABLE = "tblProject";

    /**
     * The Current Project ID
     */
    public int ProjectID;

    /**
     * The Project name.
     */
    public String ProjectName;

    /**
     * The Project description
     */
    public String ProjectDescription;

    /**
     * The Client ID for the project
     */
    public int ClientID;

    /**
     * The Company ID for the project
     */
    public int CompanyID;

    /**
     * The Last Update of the project
     */
    public String LastUpdate;

    /**
     * The Active for the project
     */
    public int active;

    /**
     * The Current Default Value
     */
    public int defaultProject;

    /**
     * The Charge Out Rate/ Hour
     */
    public double Rate;

    /**
     * The Custom Charge Out Rate/ Hour
     */
    public double CustomRate;

    /**
     * The Project ID Field from the local database.
     */
    public static final String KEY_ID = "ProjectID";

    /**
     * The Project Name field from the local database.
     */
    public static final String KEY_ProjectName = "ProjectName";

    /**
     * The Project Description field from the local database.
     */
    public static final String KEY_ProjectDescription = "ProjectDescription";

    /**
     * The Project Client ID field from the local database.
     */
    public static final String KEY_ClientID = "ClientID";

    /**
     * The Project Company ID field from the local database.
     */
    public static final String KEY_CompanyID = "CompanyID";

    /**
     * The Project Last Update field from the local database.
     */
    public static final String KEY_LastUpdate = "LastUpdate";

    /**
     * The Project Active field from the local database.
     */
    public static final String KEY_Active = "Active";

    /**
     * The Project Default Field from the local database.
     */
    public static final String KEY_Default = "DefaultProject";

    /**
     * The Project Rate/ hrs field from the local database.
     */
    public static final String KEY_Rate = "Rate";

    /**
     * The Project Custom rate field from the local database.
     */
    public static final String KEY_CustomRate = "CustomRate";
}
