/*
 * Formatting happens through one static call with no shared state, and the target file and
 * listener are captured by nested callbacks. The WebView's adapter first lays the content out for
 * an A4 page. Only when that layout finishes is the file opened and every page written into it.
 * Each failure the code can see, whether a thrown exception or a layout or write failure message,
 * ends in listener.onError; a finished write ends in onSuccess with the same file.
 */
package android.print;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.webkit.WebView;

import java.io.File;

/**
 * Writes a WebView's content to a PDF file through its print adapter (onLayout, then onWrite).
 * It lives in android.print because the layout and write callbacks have package-private
 * constructors.
 */
public class PDFPrint {

    /**
     * Results arrive from inside the adapter's callbacks, not when generatePDFFromWebView returns.
     */
    public interface OnPDFPrintListener {
        void onSuccess(File file);

        void onError(Exception exception);
    }

    public static void generatePDFFromWebView(final File file, WebView webView, final OnPDFPrintListener listener) {
        // A4 at 600 dpi with no minimum margins; the resolution's id and label are just
        // identifiers.
        final PrintAttributes attributes = new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("pdf", "pdf", 600, 600))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .build();
        try {
            // The file's name becomes the print job's document name.
            final PrintDocumentAdapter adapter = webView.createPrintDocumentAdapter(file.getName());
            // No old attributes or cancellation signal are given. Nothing is written unless
            // onLayoutFinished is reached, so a failed layout never opens the file.
            adapter.onLayout(null, attributes, null, new PrintDocumentAdapter.LayoutResultCallback() {
                @Override
                public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                    try {
                        // The file is created if missing and truncated if present, so a longer
                        // earlier PDF leaves no trailing bytes.
                        final ParcelFileDescriptor output = ParcelFileDescriptor.open(file,
                                ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE
                                        | ParcelFileDescriptor.MODE_READ_WRITE);
                        // The new CancellationSignal is never cancelled, so the write always runs
                        // to its end or failure.
                        adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, output, new CancellationSignal(),
                                new PrintDocumentAdapter.WriteResultCallback() {
                                    @Override
                                    public void onWriteFinished(PageRange[] pages) {
                                        // The descriptor is closed before the listener runs, so
                                        // the listener gets the file after writing has stopped.
                                        close(output);
                                        listener.onSuccess(file);
                                    }

                                    @Override
                                    public void onWriteFailed(CharSequence error) {
                                        close(output);
                                        // String.valueOf turns a null message into "null" instead
                                        // of throwing.
                                        listener.onError(new Exception(String.valueOf(error)));
                                    }
                                });
                    } catch (Exception e) {
                        // This catches a failure to open the file or a throw from onWrite itself.
                        listener.onError(e);
                    }
                }

                @Override
                public void onLayoutFailed(CharSequence error) {
                    listener.onError(new Exception(String.valueOf(error)));
                }
            }, null);
        } catch (Exception e) {
            // This catches a throw from createPrintDocumentAdapter or from onLayout.
            listener.onError(e);
        }
    }

    /**
     * Close errors are swallowed so they cannot replace the result the listener receives.
     */
    private static void close(ParcelFileDescriptor descriptor) {
        try {
            descriptor.close();
        } catch (Exception ignored) {
        }
    }
}
