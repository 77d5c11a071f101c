/*
 * Plain data holder for one expense. The static KEY_ constants name the columns of table
 * tblExpense, and the public fields hold one row's values. ExpenseList fills these fields before
 * passing the object to ReceiptRepo.insert.
 */
package com.zallalio.ttn.Receipt;

public class Receipt 
{
   public static final String TABLE = "tblExpense";

   public static final String KEY_ExpenseID         = "ExpenseId";
   public static final String KEY_CompanyID         = "CompanyId";
   public static final String KEY_UserID            = "UserId";
   public static final String KEY_ClientID          = "ClientId";
   public static final String KEY_ProjectID         = "ProjectId";
   /**
    * The ExpenseDate field maps to the ReceiptDate column; ExpenseList writes it as yyyy-MM-dd
    * text.
    */
   public static final String KEY_ExpenseDate       = "ReceiptDate";
   public static final String KEY_Description       = "Description";
   public static final String KEY_Amount            = "Amount";
   public static final String KEY_TaxPercent        = "TaxPercent";
   public static final String KEY_TaxAmount         = "TaxAmount";
   public static final String KEY_Sent              = "Sent";
   public static final String KEY_IsDeleted         = "IsDeleted";
   public static final String KEY_IsFileOnCloud         = "IsFileOnCloud";
   public static final String KEY_Link              = "Link";
   public static final String KEY_Synced            = "Synced";
   public static final String KEY_Approved            = "Approved";
   public static final String KEY_RemoteExpenseID         = "RemoteExpenseId";
   public static final String KEY_RemoteInvoiceID          = "RemoteInvoiceId";
   public static final String KEY_Status            = "Status"; //1:Acknowledged, 2:Paid, 3:Not Paid
   
   /**
    * ExpenseList leaves this at 0 on a new object and takes the id returned by insert instead.
    */
   public int    ExpenseID;
   public int    CompanyID;
   public int    UserID;
   public int    ClientID;
   public int    ProjectID;
   public String ExpenseDate;
   public String Description;
   public double Amount;
   public double TaxPercent;
   public double TaxAmount;
   public int    Sent;
   public int    IsDeleted;
   public int    IsFileOnCloud;
   public String Link;
   public int    Synced;
   public int    Approved;
   public int  	 RemoteInvoiceID;
   public int    RemoteExpenseID;
   /**
    * New entries get 0 here, which the list shows as empty status text, since only 1 to 3 have
    * labels.
    */
   public int	 Status;
}
