/*
 * Builds a PDF expense report from receipts filtered by date range, category and bank. Each
 * receipt becomes a fixed-width text row, and any receipt image found in the app files directory
 * is copied next to the output file. The rows are written in Courier New columns on A4 pages,
 * followed by the copied images drawn four per page. The document is saved under a name made from
 * the current date and the author preference. The currentFont field is set when the font loads and
 * is read by the encodability check, so the font must be loaded before any text is written.
 */
package com.zallalio.ttn.Reports;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.zallalio.ttn.R;
import com.zallalio.ttn.Receipt.ReceiptRepo;
import com.zallalio.ttn.Settings.Prefs;
import com.zallalio.ttn.UtilityFunctions;
import com.zallalio.ttn.tejpratapsingh.utils.FileManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.font.PDType0Font;
import com.tom_roush.pdfbox.pdmodel.graphics.image.JPEGFactory;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;

public class ExpenseReport {
        private String TAG = "PDFBOX";
        protected Context context;
        /**
         * Set from the loaded asset font; isCharacterEncodeable reads it to decide which
         * characters reach the page.
         */
        private PDType0Font currentFont;

        public ExpenseReport (Context context) {
            this.context = context.getApplicationContext();
        }


        public File createExpenseReportUsingPDFBox(boolean isSummary, String dateFrom, String dateTo, String category, String bank, int offset, int limit){
            Log.d(TAG,"createExpense_PDFBox");

            String author = Prefs.Read(this.context, "yourname");
            String language = Prefs.Read(this.context, "language");
            String symbol = Prefs.Read(this.context, "symbol");
            String currentDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis()));
            // Combines the current date in yyyy-MM-dd form with the name stored under "yourname",
            // so two reports for the same author on the same day write to the same file.
            String filename = "expenses_" + currentDate + "_" + author + ".pdf";


            int assignedWidth = 0;
            int i;
            int setDivider;
            int longestExpense = 0;

            UtilityFunctions utilityFunctions = new UtilityFunctions(context);
            FileManager fileManager = FileManager.getInstance();
            // The temporary file is created only for its parent directory, where both the report
            // and the copied receipt images are placed.
            File fileDirectory = fileManager.createTempExpenseFile(context, "pdf", false);
            String strDir = fileDirectory.getParent();


            File file = new File(strDir, filename);

            Log.d("PDF", "START:" + "createExpense_PDFBox:" + filename);

            String exportPdf = file.getAbsolutePath();
            Log.d("PDF", "START exportPdf:" + exportPdf);

            double totalExp = 0.0;

            String appFilesDir = utilityFunctions.getAppFilesDirectory(context);

            ReceiptRepo receiptRepo = new ReceiptRepo(context);
            ArrayList<HashMap<String, String>> receiptList = receiptRepo.getReceiptImageList(dateFrom,dateTo, category, bank,"total", true);

            List<String> textItem = new ArrayList<>();
            List<String> imgItem = new ArrayList<>();
            if (receiptList != null) {

                int recs = receiptList.size();
                int longestCategory = 0;
                int longestDate = 0;
                // First pass: it only measures the longest raw category and date strings, so the
                // second pass can pad every row to the same column widths.
                for (int receiptID = 0; receiptID < recs; receiptID++) {
                    String category_name = receiptList.get(receiptID).get("category").toString();
                    String receipt_date = receiptList.get(receiptID).get("receiptdate").toString();

                    int catlen = category_name.length();
                    int datelen = receipt_date.length();

                    if (catlen > longestCategory) {
                        longestCategory = catlen;
                    }
                    if (datelen > longestDate) {
                        longestDate = datelen;
                    }
                }
                // Widths end up two characters over the longest category and three over the
                // longest date; for example, a longest category of 4 and a longest date of 10 give
                // widths 6 and 13.
                longestCategory++;
                int categoryFixedWidth = longestCategory + 1;
                longestDate++;
                int dateFixedWidth = longestDate + 2;

                Log.d(TAG, "recs=" + recs);

                for (int i1 = 0; i1 < recs; i1++) {
                    String category_name = receiptList.get(i1).get("category").toString();
                    String paddedCategory = UtilityFunctions.padString(category_name, categoryFixedWidth);

                    String receipt_date = receiptList.get(i1).get("receiptdate").toString();
                    String localeDate = UtilityFunctions.getLocaleDate(receipt_date, context);

                    String paddedDate = UtilityFunctions.padString(localeDate, dateFixedWidth);

                    boolean chinessnotation = isCJK(category_name);
                    if (language.equals("cn") || language.equals("hi") ) {
                        chinessnotation = true;
                    }

                    // A non-numeric amount throws NumberFormatException, which this method does
                    // not catch.
                    double d_amt = Double.parseDouble(receiptList.get(i1).get("amount").toString());
                    String numberFormat = "";
                    // Leading spaces right-align amounts below 1000. For example, 5.5 gets three
                    // spaces before the symbol and "5.50", and 250 gets one. Amounts of 1000 or
                    // more, and negatives (which are below 10), fall through to no padding or
                    // three spaces respectively.
                    if (d_amt < 10) {
                        numberFormat = "   ";
                    } else if (d_amt >= 10 && d_amt < 100) {
                        numberFormat = "  ";
                    } else if (d_amt >= 100 && d_amt < 1000) {
                        numberFormat = " ";
                    }

                    String pad = String.format("%s%s%.2f", numberFormat, symbol, d_amt);
                    String paddedFormatter = UtilityFunctions.padString(pad, 15);


                    totalExp += d_amt;

                    String receiptLink = receiptList.get(i1).get("link").toString();
                    String listviewString = String.format("%s %s %s", paddedDate, paddedCategory, paddedFormatter);
                    // Counts only the padded date and category widths, not the amount, and the
                    // largest value sets the divider and fill widths used later.
                    int listviewStringLen = paddedCategory.length() + paddedDate.length();
                    if (listviewStringLen > longestExpense) {
                        longestExpense = listviewStringLen;
                    }
                    textItem.add(listviewString);

                    // Only images that exist in the app files directory are copied and queued, so
                    // imgItem can hold fewer entries than the rows that have a link.
                    if (receiptLink.length() > 0) {
                        String from = appFilesDir + "/" +  receiptLink;
                        String to = strDir + "/" + receiptLink;
                        File imgFile = new File(appFilesDir, receiptLink);
                        if (imgFile.exists()) {
                            UtilityFunctions.copyFile(from, to);
                            imgItem.add(to);
                            Log.d(TAG, "ADD IMAGE TO ARRAY : " + to);
                        } else {
                            Log.d(TAG, "IMAGE NOT FOUND : " +  imgFile.toString());
                        }
                    }
                }

                Log.d(TAG, "longestExpense is " + longestExpense);


                String total = "";


                String total_amount = this.context.getString(R.string.total_amount);

                // For these languages the localized total label is replaced by four spaces.
                if (language.equals("cn") || language.equals("hi") ) {
                    total_amount = "    ";
                }


                String padded = UtilityFunctions.padString( " ", dateFixedWidth);
                String paddedTotal = UtilityFunctions.padString(total_amount, categoryFixedWidth);
                total = String.format("%s %s %s%.2f", padded, paddedTotal, symbol,totalExp);
                int dividerWidth = longestExpense+2;
                assignedWidth = dividerWidth;
                // A new char array is filled with '\0', which is then replaced by dashes. For
                // example, a longestExpense of 19 gives a dividerWidth of 21 and a divider of 29
                // dashes.
                String s = new String(new char[dividerWidth + 8]).replace('\0', '-');
                textItem.add(s);
                textItem.add(total);

            }


            // When receiptList is null, textItem stays empty and assignedWidth stays 0, so only
            // the author line is drawn.
            PDDocument document =new PDDocument();
            PDPage pdPage = new PDPage(PDRectangle.A4);
            document.addPage(pdPage);


            PDType0Font font = null;
            AssetManager assetManager = this.context.getAssets();
            try {
                // If loading fails, font and currentFont keep their earlier values, which is null
                // for a new instance.
                InputStream inStream = assetManager.open("Courier-New.ttf");
                font = PDType0Font.load(document, inStream);
                currentFont = font;

            } catch (Exception e) {
                Log.d(TAG, "EXC:" + e.getMessage().toString());
            }

            PDPageContentStream contentStream;
            try {
                contentStream = new PDPageContentStream(document, pdPage);

                int position = 820;
                int x_offset = 9;

                contentStream.beginText();
                contentStream.setNonStrokingColor(3, 20, 125);
                contentStream.setFont(font, 9);
                // Places the author name near the bottom of the first page, below the receipt
                // rows, which start at y 820 and move downward.
                contentStream.newLineAtOffset(9, 20);
                writeTextWithSymbol(contentStream, author);
                contentStream.endText();

                int items = textItem.size();

                int maxrows = 20;
                int newleftOffsetPositon = 10;
                // The row count per column sets the layout. With at most 20 rows, rows 0–9 go in
                // the left column and rows 10–19 in the right. With more, each column holds 50
                // rows, which is 500 points, from y 820 down to 330.
                if (items > maxrows) {
                    newleftOffsetPositon = 50;
                }

                for (i = 0; i < items; i++) {


                    // Trace with more than 20 rows: row 50 starts the right column at x 295. Row
                    // 100 closes this page's stream and opens a new page back at x 9. Row 150
                    // moves to the right column again, and the pattern repeats.
                    if (i == newleftOffsetPositon) {
                        position = 820;
                        x_offset = 295;

                    } else if (i > newleftOffsetPositon && i % newleftOffsetPositon == 0) {
                        position = 820;
                        if (x_offset == 295) {
                            x_offset = 9;
                            contentStream.close();
                            PDPage pdPageText = new PDPage(PDRectangle.A4);
                            document.addPage(pdPageText);
                            contentStream = new PDPageContentStream(document, pdPageText);
                        } else {
                            x_offset = 295;
                        }
                    }
                    String s = textItem.get(i);
                    // Any "~" in a row is replaced by spaces that reach assignedWidth measured
                    // from the first colon. With no colon, indexOf gives -1, so the fill is
                    // assignedWidth plus one space.
                    setDivider = s.indexOf(":");

                    int fillspace = assignedWidth - setDivider;
                    String fillLine = "";
                    if (fillspace > 0) {
                        fillLine = new String(new char[fillspace]).replace('\0', ' ');
                    }

                    String myNewString = s.replace("~", fillLine);

                    Log.d(TAG, i + "~ ADD TEXT ~" + myNewString);
                    contentStream.beginText();

                    contentStream.setNonStrokingColor(3, 20, 125);
                    contentStream.setFont(font, 8);
                    contentStream.newLineAtOffset(x_offset, position);

                    writeTextWithSymbol(contentStream, myNewString);

                    contentStream.endText();


                    // Rows are 10 points apart at font size 8.
                    position = position - 10;

                }

                // With more than 20 rows the images start on a fresh page. This stream is opened
                // in append mode with compression. Otherwise the images share the first page: the
                // top image row spans y 380 to 705, below the lowest text row at 730.
                if (items > maxrows) {
                    contentStream.close();
                    PDPage pdPage1 = new PDPage(PDRectangle.A4);
                    document.addPage(pdPage1);
                    contentStream = new PDPageContentStream(document, pdPage1, true, true);
                    Log.d(TAG, "ADD NEW PAGE:");
                }

                Log.d(TAG, "ADD TEXT DONE");

                int itemlen = imgItem.size();
                Log.d(TAG, "IMG TO PDF:" + itemlen);


                // four images per page, in a 2x2 grid
                int setImgPosition = 0;
                float imgX = 0;
                float imgY = 0;

                // Slots 0 to 3 form a 2x2 grid of 285 by 325 point boxes, with the upper pair at y
                // 380 and the lower at y 15. Reaching slot 4 closes the stream, opens a new page
                // and reuses slot 0's position, and the increment then moves the counter to slot
                // 1.
                for (i = 0; i < itemlen; i++) {

                    if (setImgPosition == 0) {
                        imgX = 4;
                        imgY = 380;

                    }

                    if (setImgPosition == 1) {
                        imgX = 290;
                        imgY = 380;

                    }
                    if (setImgPosition == 2) {
                        imgX = 4;
                        imgY = 15;

                    }
                    if (setImgPosition == 3) {
                        imgX = 290;
                        imgY = 15;

                    }
                    if (setImgPosition == 4) {
                        contentStream.close();
                        PDPage pdPage1 = new PDPage(PDRectangle.A4);
                        document.addPage(pdPage1);
                        contentStream = new PDPageContentStream(document, pdPage1);
                        Log.d(TAG, "ADD NEW PAGE:");
                        setImgPosition = 0;
                        imgX = 4;
                        imgY = 380;

                    }

                    String s = imgItem.get(i);
                    String imgPath =  s;
                    InputStream in = new FileInputStream(imgPath);



                    // Each copied image is decoded as a JPEG.
                    PDImageXObject imgXObj = JPEGFactory.createFromStream(document, in);
                    in.close();
                    contentStream.drawXObject(imgXObj, imgX, imgY, 285, 325);
                    setImgPosition++;
                    Log.d(TAG, "IMG ADDED");


                }


                contentStream.close();
                Log.d(TAG, "document.save(pdfFile): " + file);
                document.save(file);
            }
            catch (IOException e) {
                // After an IOException the method still returns the same File, whether or not
                // document.save completed.
                Log.d(TAG, "FAILED EXPENSE PDF : " + e.getMessage().toString());
                e.printStackTrace();
            } finally {
                try {
                    // Runs on success and failure alike, so the PDDocument is always released.
                    document.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return file;
        }

    private static boolean isCJK(String value) {
        int len = value.length();
        for (int i = 0; i < len; i++) {
            Character.UnicodeBlock block = Character.UnicodeBlock.of(value.charAt(i));
            // Returns true as soon as any character falls in one of these three CJK ideograph
            // blocks; an empty string returns false.
            if (Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS.equals(block) || Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS.equals(block) || Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A.equals(block)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Checks if a character can be encoded with the current font. Sometimes
     * unicode characters are not available in the current font.
     *
     * @param c Character to write into the content stream
     * @return false if character cannot be encoded
     * @throws IOException
     */
    private boolean isCharacterEncodeable(char c) throws IOException
    {
        try
        {
            // Relies on currentFont having been loaded by createExpenseReportUsingPDFBox; the
            // font's encode throws IllegalArgumentException for characters it has no glyph for.
            this.currentFont.encode(Character.toString(c));
            return true;
        }
        catch (IllegalArgumentException e)
        {
            Log.d("PDFBOX", "Character cannot be encoded: " + c);
            return false;
        }
    }

    /**
     * Replace all unsupported characters with spaces before writing
     */
    private void writeTextWithSymbol(PDPageContentStream contentStream, String text) throws IOException
    {
        StringBuilder safeText = new StringBuilder();
        // Each UTF-16 char is checked on its own, and the rebuilt string keeps the same length as
        // the input.
        for (char character : text.toCharArray())
        {
            if (isCharacterEncodeable(character)){
                safeText.append(character);
            } else {
                safeText.append(" ");
            }
        }

        // Skips showText for an empty string, so an empty author writes nothing.
        if (safeText.length() > 0) {
            contentStream.showText(safeText.toString());
        }

    }

}
