/*
 * Names the columns of table tblClient as string constants and holds one client row's values in
 * public mutable fields. The constructor is empty, so callers create a Client and then fill it
 * field by field.
 */
package com.zallalio.ttn;

public class Client {

	public static final String TABLE = "tblClient";
	
	public static final String KEY_ID = "ClientID";
	public static final String KEY_CompanyID = "CompanyID";

	public static final String KEY_LastUpdate = "LastUpdate";
	
	public static final String KEY_ClientName = "ClientName";
	public static final String KEY_Project = "Project";
	public static final String KEY_HourlyRate = "HourlyRate";	
	public static final String KEY_OTRate = "OTRate";
	public static final String KEY_TravelRate="TravelRate";

	public static final String KEY_Manager="Manager";
	public static final String KEY_Phone="Phone";
	public static final String KEY_Email="Email";
	public static final String KEY_Line1="Line1";
	public static final String KEY_Line2="Line2";
	public static final String KEY_Line3="Line3";
	public static final String KEY_Line4="Line4";
	public static final String KEY_Active = "Active";
	public static final String KEY_Default="DefaultClient";
	public static final String KEY_ClientEncrypted = "Encrypted";	
	/**
	 * The fields mirror the KEY_ columns one to one. None is set by the constructor, so ints and
	 * doubles start at 0 and strings at null.
	 */
	public int ClientID;
	public String ClientName;
	public String Project;
	public double HourlyRate;
	public double OTRate;
	public double TravelRate;
	public String Manager;
	public String Phone;
	public String Email;
	public String Line1;
	public String Line2;
	public String Line3;
	public String Line4;
	/**
	 * ClientDetail treats Active and defaultClient as int flags, with 1 meaning set and 0 meaning
	 * clear.
	 */
	public int Active;
	public int Encrypted;
	public int CompanyID;	
	public String LastUpdate;
	public int defaultClient;
	public Client() {		

	}		


}
