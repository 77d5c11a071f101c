/*
 * Generates an expense PDF off the main thread and passes the resulting file name to a listener.
 * onPreExecute shows a progress dialog that cannot be cancelled. doInBackground hands four string
 * parameters to ExpenseReport. onPostExecute then dismisses the dialog and passes the name to
 * delegate, which must be assigned before the task finishes to receive it.
 */
package com.zallalio.ttn.Reports;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.print.PrintManager;
import android.util.Log;

import com.zallalio.ttn.R;
import com.zallalio.ttn.UtilityFunctions;
import com.zallalio.ttn.misc.PDFPrintDocumentAdapter;

import java.io.File;

public class AsyncCreateExpense extends AsyncTask<String, String, String> {

    private String TAG = "EXP";
    /**
     * Stays null unless report creation reaches the assignment, so the listener receives null when
     * generation throws.
     */
    private String filename;

    ProgressDialog progressDialog;
    private Context context;

    // This is the reference to the associated listener
    public AsyncCreateExpenseResponse delegate = null;

    public AsyncCreateExpense(Context context) {
        this.context = context;
    }

    public interface AsyncCreateExpenseResponse {
        void postAsyncCreateExpenseResult(String result);
    }

    @Override
    protected String doInBackground(String... params) {

        // Expects dateFrom, dateTo, category and bank in that order; with fewer than four
        // parameters the indexing throws inside this try and the result is null.
        try {

            String dateFrom = params[0];
            String dateTo = params[1];
            String category = params[2];
            String bank = params[3];

            ExpenseReport expenseReport = new ExpenseReport(context);
            // Passes false for the summary flag and zero for both offset and limit.
            File file = expenseReport.createExpenseReportUsingPDFBox(false, dateFrom, dateTo, category, bank, 0, 0);
            filename = file.getName();
            Log.d(TAG, "EXP filename = " + filename);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return filename;
    }

    @Override
    protected void onProgressUpdate(String... progress) {
    }

    @Override
    protected void onPostExecute(String result) {
        try {
            if (progressDialog !=null) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {

        }

        Log.d("BMPTASK", "ONPOSTEXEC:" + result);


        if (delegate != null) {
           Log.d("BMPTASK", "ONPOSTEXEC call delegate :" + result);
            delegate.postAsyncCreateExpenseResult(result);
        } else {
           Log.d("BMPTASK", "You have not assigned IApiAccessResponse delegate");
        }

    }

    @Override
    protected void onPreExecute() {

        String message = context.getString(R.string.Progress_dialog);

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.show();

    }

    /**
     * Builds the report's full path from the public directory and the file name, then hands a PDF
     * adapter for it to the system print service.
     */
    private void printExpense(String filename){
        UtilityFunctions utilityFunctions = new UtilityFunctions(context);
        String dir = utilityFunctions.getPublicDirectory(context);
        String filePath = dir + "/" + filename;

        PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
        PDFPrintDocumentAdapter pda = new PDFPrintDocumentAdapter(context, filename, filePath);
        printManager.print("TTN Document", pda, null);

    }

}
