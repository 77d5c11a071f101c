/*
 * Feeds an existing file on disk to the Android print framework. onLayout describes the job as a
 * document, and onWrite copies the file at filePath byte for byte into the descriptor the
 * framework supplies. Both report through the framework's callbacks, including cancellation and
 * write failures. A separate method only logs a diagnostics result flag.
 */
package com.zallalio.ttn.misc;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PDFPrintDocumentAdapter extends PrintDocumentAdapter {

    private Context context;
    private String fileName;
    private String filePath;

    /**
     * filePath is the only field onWrite reads; fileName is only logged and context is only
     * stored.
     */
    public PDFPrintDocumentAdapter(Context context,String fileName,String filePath) {
        this.context=context;
        this.fileName=fileName;
        this.filePath=filePath;
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle metadata) {
        Log.d("DIAG","onLayout");
        // Respond to cancellation request
        if (cancellationSignal.isCanceled() ) {
            callback.onLayoutCancelled();
            return;
        }

        // Return print information to print framework
        PrintDocumentInfo info = null;

        Log.d("EXP","-----PRINT----");
        Log.d("EXP","PATH:" + filePath);
        Log.d("EXP","FILE:" + fileName);

        // The document name is a fixed literal rather than fileName, and no page count is set on
        // the builder.
        info = new PrintDocumentInfo
                .Builder( "expenses.pdf")
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .build();

        Log.d("DIAG","PDI:" + info.toString());
        // Content layout reflow is complete
        callback.onLayoutFinished(info, true);
    }

    @Override
    public void onWrite(PageRange[] pageRanges, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
        InputStream in = null;
        OutputStream out = null;

        try {
            in = new FileInputStream(filePath);
            out = new FileOutputStream(destination.getFileDescriptor());
            byte[] buf = new byte[1024];
            int bytesRead;
            // read returns -1 at end of stream, so any non-positive count ends the copy; each pass
            // writes only the bytes actually read.
            while ((bytesRead = in.read(buf)) > 0) {
                out.write(buf, 0, bytesRead);
            }
            Log.d("EXP","OUTPUT EXPENSE FILE:" + filePath);

            // Inform the system that the write operation has succeeded.
            callback.onWriteFinished( new PageRange[] { PageRange.ALL_PAGES } );
        } catch (FileNotFoundException ee) {
            Log.d("EXP","PRINT FILE NOT FOUND" + ee.toString());
            callback.onWriteFailed(ee.toString());
        } catch (Exception e) {
            Log.d("EXP","PRINT EXCEPTION" + e.toString());
            callback.onWriteFailed(e.toString());
        }
        finally {
            // The null checks cover a failure to open either stream, since the finally block runs
            // on both success and error.
            try {
                if (in != null)
                    in.close();
                if (out != null)
                    out.close();
            }
            catch (IOException e) {
                e.printStackTrace();
                Log.d("EXP","PRINT EXCEPTION" + e.toString());
            }

        }
    }

    @Override
    public void onFinish() {
        // Called by the system when framework finished the printing job.
        super.onFinish();
    }

    /**
     * Both branches log the same message; the flag only changes the logged value.
     */
    public void postDiagnosticsUploadResult(Boolean postDiagnosticsResult)
    {
        Log.d("NET","postDiagnosticsResult = " + postDiagnosticsResult);
        if(postDiagnosticsResult) {
            Log.d("DIAG","RESULT\n" + postDiagnosticsResult);

        } else {
            Log.d("DIAG","RESULT\n" + postDiagnosticsResult);

        }
    }

    private void submitDiagnotics(String diagnosticsFileName) {

    }
}
