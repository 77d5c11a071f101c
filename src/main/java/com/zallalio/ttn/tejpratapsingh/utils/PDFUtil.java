package com.zallalio.ttn.tejpratapsingh.utils;

import android.print.PDFPrint;
import android.webkit.WebView;

import java.io.File;

/** Turns a WebView's page into a PDF file (see PDFPrint). */
public class PDFUtil {

    public static void generatePDFFromWebView(File file, WebView webView, PDFPrint.OnPDFPrintListener listener) {
        PDFPrint.generatePDFFromWebView(file, webView, listener);
    }
}
