/*
 * Stands in for the print service (the system's print spooler and a printer, which Robolectric lacks: its
 * PrintManager.print does nothing). A Robolectric shadow of PrintManager for the start host and the tests:
 * a job is laid out on A4 and written at once to target/print/<job name>-<n>.pdf, listed in printed.
 */
package com.zallalio.ttn.stub;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@Implements(PrintManager.class)
public class ShadowPrintSpooler {

    /** The files written, one a finished job, oldest first. */
    public static final List<File> printed = new ArrayList<>();

    @Implementation
    protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
        File file = new File("target/print", name + "-" + (printed.size() + 1) + ".pdf");
        file.getParentFile().mkdirs();
        adapter.onStart();
        adapter.onLayout(null, new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build(),
                new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
                    @Override
                    public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                        try {
                            // the adapter may close its stream over the descriptor: closed again below
                            ParcelFileDescriptor out = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_CREATE
                                    | ParcelFileDescriptor.MODE_TRUNCATE | ParcelFileDescriptor.MODE_WRITE_ONLY);
                            adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, out, new CancellationSignal(),
                                    new PrintDocumentAdapter.WriteResultCallback() {
                                        @Override
                                        public void onWriteFinished(PageRange[] pages) {
                                            printed.add(file);
                                        }
                                    });
                            out.close();
                        } catch (IOException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                }, null);
        adapter.onFinish();
        return null;
    }
}
