/*
 * Holds one process-wide object carrying an expense file name, a path, an expense id and a
 * timesheet id through plain getters and setters. Strings start as null and ids as 0. Access is
 * not synchronized.
 */
package com.zallalio.ttn;

public class GlobalClass {
    /**
     * Created once when the class loads, so getInstance always returns this same object.
     */
    private static final GlobalClass ourInstance = new GlobalClass();

    public static GlobalClass getInstance() {
        return ourInstance;
    }

    private String expFile;
    private String expPath;
    private int expense_Id, timesheet_Id;

    private GlobalClass() {
    }

    public void setExpFile(String expFile) {
        this.expFile = expFile;
    }
    public String getExpFile() {
        return expFile;
    }

    public void setExpPath(String expPath) {
        this.expPath = expPath;
    }
    public String getExpPath() {
        return expPath;
    }

    public void setExpense_Id(int expense_Id) {
        this.expense_Id = expense_Id;
    }
    public int getExpense_Id() {
        return expense_Id;
    }

    public void setTimesheet_Id(int timesheet_Id) {
        this.timesheet_Id = timesheet_Id;
    }
    public int getTimesheet_Id() {
        return timesheet_Id;
    }
}
