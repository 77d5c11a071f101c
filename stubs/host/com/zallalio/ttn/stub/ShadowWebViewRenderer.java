/*
 * Stands in for the WebView's renderer (the system WebView, which Robolectric lacks: its WebView renders
 * nothing, measures 0 x 0 and has no print adapter). A Robolectric shadow of WebView for the start host
 * and the tests: the page is the loaded HTML's text without its markup, one line a block or table row;
 * the view takes the size it is given (else 800 x 1131, A4) and draws that text, and its print adapter
 * writes it onto A4 PDF pages with pdfbox-android.
 */
package com.zallalio.ttn.stub;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@Implements(WebView.class)
public class ShadowWebViewRenderer extends ShadowWebView {

    /** The loaded page's text lines: scripts and styles dropped, a line for each block or table row. */
    private List<String> lines() {
        List<String> lines = new ArrayList<>();
        if (getLastLoadDataWithBaseURL() == null) return lines;
        String html = getLastLoadDataWithBaseURL().data.replaceAll("(?is)<(head|script|style)\\b.*?</\\1>", "")
                .replaceAll("\\s+", " ")
                .replaceAll("(?i)</?(br|tr|p|div|h\\d|li|table)\\b[^>]*>", "\n")
                .replaceAll("(?i)</t[dh]>", " ");
        for (String line : html.split("\n")) {
            String text = Html.fromHtml(line, Html.FROM_HTML_MODE_LEGACY).toString().replace("\uFFFC", "").trim();   // images left out
            if (!text.isEmpty()) lines.add(text);
        }
        return lines;
    }

    @Implementation
    protected void onMeasure(int widthSpec, int heightSpec) {
        int w = View.MeasureSpec.getMode(widthSpec) == View.MeasureSpec.UNSPECIFIED ? 800 : View.MeasureSpec.getSize(widthSpec);
        int h = View.MeasureSpec.getMode(heightSpec) == View.MeasureSpec.UNSPECIFIED ? 1131 : View.MeasureSpec.getSize(heightSpec);
        realView.setWillNotDraw(false);   // it draws its page, as the real renderer does
        reflector(ViewReflector.class, realView).setMeasuredDimension(w, h);
    }

    // WebView hands its frame to the renderer, Robolectric's ignores it: View's own sets it
    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return reflector(ViewReflector.class, realView).setFrame(left, top, right, bottom);
    }

    @ForType(View.class)
    interface ViewReflector {
        void setMeasuredDimension(int width, int height);

        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }

    @Implementation
    protected void onDraw(Canvas canvas) {
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTextSize(14);
        int y = 20;
        for (String line : lines()) canvas.drawText(line, 8, y += 18, paint);
    }

    @Implementation
    protected PrintDocumentAdapter createPrintDocumentAdapter(String name) {
        return new PrintDocumentAdapter() {
            @Override
            public void onLayout(PrintAttributes old, PrintAttributes attrs, CancellationSignal cancel,
                                 LayoutResultCallback callback, Bundle extras) {
                callback.onLayoutFinished(new PrintDocumentInfo.Builder(name).build(), true);
            }

            @Override
            public void onWrite(PageRange[] pages, ParcelFileDescriptor out, CancellationSignal cancel,
                                WriteResultCallback callback) {
                PDFBoxResourceLoader.init(realView.getContext().getApplicationContext());
                try (PDDocument d = new PDDocument()) {
                    List<String> rows = new ArrayList<>();
                    for (String line : lines()) {
                        // Helvetica's WinAnsi encoding: other characters print as '?'
                        line = line.replaceAll("[^\\x20-\\x7E\\xA0-\\xFF]", "?");
                        for (int i = 0; i < line.length(); i += 110) rows.add(line.substring(i, Math.min(line.length(), i + 110)));
                    }
                    for (int first = 0; first == 0 || first < rows.size(); first += 60) {
                        PDPage p = new PDPage(PDRectangle.A4);
                        d.addPage(p);
                        try (PDPageContentStream page = new PDPageContentStream(d, p)) {
                            page.beginText();
                            page.setFont(PDType1Font.HELVETICA, 9);
                            page.newLineAtOffset(40, 800);
                            for (String row : rows.subList(first, Math.min(rows.size(), first + 60))) {
                                page.showText(row);
                                page.newLineAtOffset(0, -12);
                            }
                            page.endText();
                        }
                    }
                    d.save(new FileOutputStream(out.getFileDescriptor()));
                    callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                } catch (IOException e) {
                    callback.onWriteFailed(e.toString());
                }
            }
        };
    }
}
