package com.zallalio.ttn.misc;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.print.PrintAttributes;
import android.util.Log;

// A PdfDocument that computes its page size and content
// rectangle from the given print attributes (media size and
// minimum margins), so callers can draw into contentRect.

public class CustomPrintedPdfDocument extends PdfDocument {
    private final int mPageWidth;
    private final int mPageHeight;

    private final Rect mContentRect;

    private static final int POINTS_IN_INCH = 72;

    private static final int MILS_PER_INCH = 1000;

    public CustomPrintedPdfDocument(Context context,
                                    PrintAttributes attributes) {
        PrintAttributes.MediaSize mediaSize = attributes.getMediaSize();
        // Mils are thousandths of an inch, scaled at 72 points per inch. An 8500-mil width gives
        // 8.5 inches, so 612. The float division keeps the fraction and the int cast truncates
        // it.
        mPageWidth = (int) (POINTS_IN_INCH *
                (mediaSize.getWidthMils()/(float)MILS_PER_INCH));
        mPageHeight = (int) (POINTS_IN_INCH *
                (mediaSize.getHeightMils()/(float)MILS_PER_INCH));
        Log.d("TEST","page size = " + mPageWidth + "," + mPageHeight + " DPI:" + POINTS_IN_INCH);

        PrintAttributes.Margins minMargins = attributes.getMinMargins();
        int marginLeft = (int) (POINTS_IN_INCH *
                (minMargins.getLeftMils()/(float)MILS_PER_INCH));
        int marginTop = (int) (POINTS_IN_INCH *
                (minMargins.getTopMils()/(float)MILS_PER_INCH));
        int marginRight = (int) (POINTS_IN_INCH *
                (minMargins.getRightMils()/(float)MILS_PER_INCH));
        int marginBottom = (int) (POINTS_IN_INCH *
                (minMargins.getBottomMils()/(float)MILS_PER_INCH));

        // The content area is the page minus each margin. On a 612 x 792 page with 36-point
        // margins it is (36, 36, 576, 756).
        mContentRect = new Rect(marginLeft, marginTop,
                mPageWidth - marginRight, mPageHeight - marginBottom);
    }

    public Page startPage(int pageNumber) {
        // Every page gets the size and content rectangle computed in the constructor; only the
        // page number varies.
        PageInfo.Builder builder = new PageInfo.Builder(mPageWidth,
                mPageHeight, pageNumber);
        return startPage(builder.setContentRect(mContentRect).create());
    }

    public int getPageWidth() {
        return mPageWidth;
    }

    public int getPageHeight() {
        return mPageHeight;
    }

    /**
     * Returns the field itself, so changing it changes the rectangle passed to later startPage
     * calls.
     */
    public Rect getPageContentRect() {
        return mContentRect;
    }
}
