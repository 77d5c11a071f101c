package android.print;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

/**
 * Test helper: lays out and writes a print adapter into a file, as the print spooler does.
 * It lives in android.print because the result callbacks have package-private constructors.
 */
public final class PrintRun {

    /** True when both the layout and the write finished. */
    public static boolean write(PrintDocumentAdapter adapter, File out) throws IOException {
        final boolean[] done = new boolean[2];
        adapter.onLayout(null, new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build(),
                new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
                    @Override
                    public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                        done[0] = true;
                    }
                }, null);
        // the adapter closes its stream over the descriptor
        ParcelFileDescriptor fd = ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_CREATE
                | ParcelFileDescriptor.MODE_TRUNCATE | ParcelFileDescriptor.MODE_WRITE_ONLY);
        adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, fd, new CancellationSignal(),
                new PrintDocumentAdapter.WriteResultCallback() {
                    @Override
                    public void onWriteFinished(PageRange[] pages) {
                        done[1] = true;
                    }
                });
        return done[0] && done[1];
    }
}
