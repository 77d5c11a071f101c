package com.zallalio.ttn.Structs;

/**
 * Time entry model to represent time entry data stored a timer such a hours and time time.
 * Will be stored for taking care of the time management.
 */
public class TimeEntry {

    /**
     *
     * The Time entry table name.
     */
    public static final String TABLE = "tblTimeEntry";

    /**
     * The auto generated ID field.
     */
    public static final String KEY_ID = "AutoID";

    /**
     * The table field for time entry ID.
     */
    public static final String KEY_TimeEntryID = "TimeEntryID";

    /**
     *
     * The table field for entry date.
     */
    public static final String KEY_EntryDate = "EntryDate";

    /**
     * The table field for starting time.
     */
    public static final String KEY_StartTime = "StartTime";

    /**
     * The table field for finishing time.
     */
    public static final String KEY_FinishTime = "FinishTime";

    /**
     * The table field for breaktime.
     */
    public static final String KEY_BreakTime = "BreakTime";

    /**
     * The table field for decimal break time.
     */
    public static final String KEY_DecimalBreakTime = "DecimalBreakTime";

    /**
     * The table field for over time.
     */
    public static final String KEY_OverTime = "OverTime";

    /**
     * The table field for hours normal.
     */
    public static final String KEY_HoursNormal = "HoursNormal";

    /**
     * The table field for hours time half.
     */
    public static final String KEY_HoursTimeHalf = "HoursTimeHalf";

    /**
     * The table field for hours dobuletime.
     */
    public static final String KEY_HoursDoubleTime = "HoursDoubleTime";

    /**
     * The table field for hours over time.
     */
    public static final String KEY_HoursOverTime = "HoursOverTime";

    /**
     * The table field for hours total.
     */
    public static final String KEY_HoursTotal = "HoursTotal";

    /**
     * The table field for hours normal string.
     */
    public static final String KEY_HoursNormalString = "HoursNormalString";

    /**
     * The table field for hours time half string.
     */
    public static final String KEY_HoursTimeHalfString = "hoursTimeHalfString";

    /**
     * The table field for hours double time string.
     */
    public static final String KEY_HoursDoubleTimeString = "HoursDoubleTimeString";

    /**
     *
     * The table field for comments.
     */
    public static final String KEY_Comments = "Comments";

    /**
     * The table field for location.
     */
    public static final String KEY_Location = "location";

    /**
     *
     * The table field for measurement.
     */
    public static final String KEY_Measurement = "Measurement";

    /**
     * The table field for task.
     */
    public static final String KEY_Task = "Task";

    /**
     * The table field for project ID.
     */
    public static final String KEY_ProjectID = "ProjectID";

    /**
     *
     * The table field for client ID.
     */
    public static final String KEY_ClientID = "ClientID";

    /**
     * The table field for user ID.
     */
    public static final String KEY_UserID = "UserID";

    /**
     *
     * The table field for status.
     */
    public static final String KEY_Status = "Status";

    /**
     * The table field for companyID.
     */
    public static final String KEY_CompanyID = "CompanyID";

    /**
     * The table field for paid break.
     */
    public static final String KEY_PaidBreak = "PaidBreak";

    /**
     *
     * The table field for spare1.
     */
    public static final String KEY_Spare1 = "spare1";

    /**
     * The table field for charge out applied.
     */
    public static final String KEY_ChargeOutAppled = "ChargeOutApplied";

    /**
     *
     * The table field for cost applied.
     */
    public static final String KEY_CostApplied = "CostApplied";

    /**
     *
     * The table field for LAFH applied.
     */
    public static final String KEY_LAFHApplied = "LAFHApplied";

    /**
     *
     * The table field for encrypted.
     */
    public static final String KEY_Encrypted = "Encrypted";

    /**
     * The table field for sent.
     */
    public static final String KEY_Sent = "Sent";

    /**
     *
     * The table field for submitted.
     */
    public static final String KEY_Submitted = "Submitted";

    /**
     * The table field for annual leave.
     */
    public static final String KEY_AnnualLeave = "Annualleave";

    /**
     * The table field for lafh.
     */
    public static final String KEY_Lafh = "lafh";

    /**
     *
     * The table field for other leave.
     */
    public static final String KEY_OtherLeave = "otherleave";

    /**
     *
     * The table field for sick leave.
     */
    public static final String KEY_SickLeave = "sickleave";

    /**
     * The table field for Client Approved.
     */
    public static final String KEY_ClientApproved = "clientApproved";

    /**
     * The table field for Client Approval Code.
     */
    public static final String KEY_ClientApprovalCode = "clientApprovalCode";

    /**
     * The table field for Approved.
     */
    public static final String KEY_Approved = "Approved";

    /**
     * The table field for paid.
     */
    public static final String KEY_Paid = "Paid";

    /**
     * The table field for Custom Rate.
     */
    public static final String KEY_CustomRate = "CustomRate";

    /**
     * The table field for the user ID of the creator.
     */
    public static final String KEY_UserIDCreator = "UserIDCreator";

    /**
     * The table field for invoice number.
     */
    public static final String KEY_InvoiceNo = "invoiceno";

    /**
     * The table field for geo lat.
     */
    public static final String KEY_GeoLat = "geolat";

    /**
     * The table field for geo long.
     */
    public static final String KEY_GeoLong = "geolong";

    /**
     * The table field for full name.
     */
    public static final String KEY_Fullname = "Fullname";

    /**
     * The table field for client name.
     */
    public static final String KEY_ClientName = "Client";

    /**
     * The table field for project name.
     */
    public static final String KEY_ProjectName = "Project";

    /**
     * The table field for remote Invoice ID.
     */
    public static final String KEY_RemoteInvoiceID = "RemoteInvoiceID";

    /**
     * The table field for remote Time Entry ID.
     */
    public static final String KEY_RemoteID = "RemoteTimeEntryID";

    /**
     *The table field for OT1 Rate.
     */
    public static final String KEY_OT1Rate = "OTTier1Rate";

    /**
     * The table field for OT2 Rate.
     */
    public static final String KEY_OT2Rate = "OTTier2Rate";

    /**
     * The table field for Is Deleted.
     */
    public static final String KEY_IsDeleted = "isDeleted";

    /**
     * The table field for entry method.
     */
    public static final String KEY_EntryMethod = "entrymethod";

    /**
     * The column ID.
     */
    public int AutoID;
    /**
     * The column TimeEntryID.
     */
    public int TimeEntryID;
    /**
     * The entryDate record.
     */
    public String EntryDate;
    /**
     * The column StartTime.
     */
    public String StartTime;
    /**
     * The column Finish Time.
     */
    public String FinishTime;
    /**
     * The column Break Time.
     */
    public String BreakTime;
    /**
     * The column Decimal BreakTime.
     */
    public double DecimalBreakTime;
    /**
     * The column Over Time.
     */
    public String OverTime;
    /**
     * The column Hours normal.
     */
    public double HoursNormal;
    /**
     * The column TimeHalf.
     */
    public double HoursTimeHalf;
    /**
     * The column Hours DoubleTime.
     */
    public double HoursDoubleTime;
    /**
     * The column Hours OverTime.
     */
    public double HoursOverTime;
    /**
     * The column HoursTotal.
     */
    public double HoursTotal;
    /**
     * The column HoursNormalString.
     */
    public String HoursNormalString;
    /**
     * The column HoursTimeHalfString.
     */
    public String HoursTimeHalfString;
    /**
     * The column HoursDoubleTimeString.
     */
    public String HoursDoubleTimeString;
    /**
     * The column Comments.
     */
    public String Comments;
    /**
     * The column Location.
     */
    public String location;
    /**
     * The column Measurement.
     */
    public double Measurement;
    /**
     * The column Task.
     */
    public String Task;
    /**
     * The column ProjectID.
     */
    public int ProjectID;
    /**
     * The column ClientID.
     */
    public int ClientID;
    /**
     * The column UserID.
     */
    public int UserID;
    /**
     * The column Status.
     */
    public int Status;
    /**
     * The column CompanyID.
     */
    public int CompanyID;
    /**
     * The column PaidBreak.
     */
    public int PaidBreak;
    /**
     * The column Spare1.
     */
    public String spare1;
    /**
     * The column ChargeOutApplied.
     */
    public double ChargeOutApplied;
    /**
     * The column CostApplied.
     */
    public double CostApplied;
    /**
     * The column LafhApplied.
     */
    public double LafhApplied;
    /**
     * The column Encrypted.
     */
    public int encrypted;
    /**
     * The column Sent.
     */
    public int Sent;
    /**
     * The column Submitted.
     */
    public int submitted;
    /**
     * The column annualleave.
     */
    public int annualleave;
    /**
     * The column lafh.
     */
    public int lafh;
    /**
     * The column otherleave.
     */
    public int otherleave;
    /**
     * The column sickleave.
     */
    public int sickleave;
    /**
     * The column clientApproved.
     */
    public int clientApproved;
    /**
     * The column clientApprovalCode.
     */
    public String clientApprovalCode;
    /**
     * The column approved.
     */
    public int approved;
    /**
     * The column paid.
     */
    public int Paid;
    /**
     * The column CustomRate.
     */
    public double CustomRate;
    /**
     * The column Invoice Number.
     */
    public int InvoiceNo;
    /**
     * The column userIDCreator.
     */
    public int UserIDCreator;
    /**
     * The column geoLatitude.
     */
    public double geolat;
    /**
     * The column geoLongitude.
     */
    public double geolong;
    /**
     * The column fullName.
     */
    public String Fullname;
    /**
     * The column Remote Invoice ID.
     */
    public int RemoteInvoiceID;
    /**
     * The column clientName.
     */
    public String Client;
    /**
     * The column Project Name.
     */
    public String Project;
    /**
     * The column Remote Time Entry ID.
     */
    public int RemoteTimeEntryID;
    /**
     * The column OvertimeTier1Rate.
     */
    public double ot1Rate;
    /**
     *The Column OverTime Tier2Rate.
     */
    public double ot2Rate;
    /**
     * The column isDeleted.
     */
    public int isDeleted;
    /**
     * The column EntryMethod.
     */
    public int EntryMethod;
}
