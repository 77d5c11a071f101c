package com.zallalio.ttn;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.zallalio.ttn.Settings.Prefs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Shared helpers: dates and times, files and folders, prefs-backed values, hashing and device
 * information. The constructor only keeps the context; MD5 and getMDSKey do not use it.
 */
public class UtilityFunctions {

    private static final String TAG = "UtilityFunctions";

    /** Date format stored in the database and prefs. */
    private static final String DB_DATE_FORMAT = "yyyy-MM-dd";

    /** Format of the stored download bundle dates. */
    private static final String BUNDLE_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /** Returned by the bundle date getters when nothing was saved, so everything is downloaded. */
    private static final String DEFAULT_BUNDLE_DATE = "2000-01-01";

    private static final String PLAY_STORE_INSTALLER = "com.android.vending";

    private final Context context;

    public UtilityFunctions(Context context) {
        this.context = context;
    }

    // =============================================================================================
    // STATIC HELPERS
    // =============================================================================================

    /**
     * Applies the language kept in pref "language" to the context's resources. "" keeps the
     * device language; "cn" is stored for Chinese and maps to "zh".
     */
    @SuppressWarnings("deprecation")
    public static void setLang(Context ctx) {
        String language = Prefs.Read(ctx, "language");
        Locale locale;
        if (language.length() == 0) {
            locale = Resources.getSystem().getConfiguration().locale;
        } else if (language.equals("cn")) {
            locale = new Locale("zh");
        } else {
            locale = new Locale(language);
        }
        Locale.setDefault(locale);
        Resources res = ctx.getResources();
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    /**
     * Formats a "yyyy-MM-dd" date with the given pattern, e.g. "d MMM". Returns the input
     * ("" for null) when it cannot be parsed.
     */
    public static String formatDateForPDF(String date, String pattern) {
        return formatDateFromString(DB_DATE_FORMAT, pattern, date);
    }

    /**
     * Decimal hours as text with the given labels: 7.5 gives "7h 30m". Minutes are rounded. With
     * shortForm true a whole hour shows only the hour part ("8h"). Negative values keep a
     * leading "-".
     */
    public static String GetReadableTime(double hours, boolean shortForm, String hourLabel, String minuteLabel) {
        String h = hourLabel == null ? "" : hourLabel;
        String m = minuteLabel == null ? "" : minuteLabel;
        long totalMinutes = Math.round(Math.abs(hours) * 60);
        long wholeHours = totalMinutes / 60;
        long minutes = totalMinutes % 60;
        String sign = (hours < 0 && totalMinutes > 0) ? "-" : "";
        if (shortForm && minutes == 0) {
            return sign + wholeHours + h;
        }
        return sign + wholeHours + h + " " + minutes + m;
    }

    /** Returns the "yyyy-MM-dd" date the given number of days later (earlier when negative). */
    public static String addDate(String date, int days) {
        SimpleDateFormat sdf = new SimpleDateFormat(DB_DATE_FORMAT, Locale.US);
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(sdf.parse(date));
            calendar.add(Calendar.DAY_OF_MONTH, days);
            return sdf.format(calendar.getTime());
        } catch (Exception e) {
            Log.d(TAG, "addDate: cannot parse " + date);
            return date;
        }
    }

    /** Pads values below 10 with a leading zero. */
    public static String pad(int c) {
        if (c >= 10) {
            return String.valueOf(c);
        }
        return "0" + String.valueOf(c);
    }

    /** "05:00 PM" gives "17:00". Text that is not a 12-hour time is returned unchanged. */
    public static String GetTimeAS24Hour(String time) {
        if (time == null || time.trim().length() == 0) {
            return time;
        }
        Date parsed = parseTime(time.trim(), "hh:mm a");
        if (parsed == null) {
            return time;
        }
        return new SimpleDateFormat("HH:mm", Locale.US).format(parsed);
    }

    /** "17:00" gives "05:00 PM". Text that is not an "HH:mm" time is returned unchanged. */
    public static String GetTimeWithAMPMFromTime(String time) {
        if (time == null || time.trim().length() == 0) {
            return time;
        }
        Date parsed = parseTime(time.trim(), "HH:mm");
        if (parsed == null) {
            return time;
        }
        return new SimpleDateFormat("hh:mm a", Locale.US).format(parsed);
    }

    /** "HH:mm" in 12-hour form when twelveHour is true, otherwise unchanged; null gives "". */
    public static String formatTimeAMPM(String time, boolean twelveHour) {
        if (time == null) {
            return "";
        }
        if (!twelveHour || time.trim().length() == 0) {
            return time;
        }
        return GetTimeWithAMPMFromTime(time);
    }

    /** Parses a number, accepting a comma decimal separator. Gives 0 for empty or bad text. */
    public static double parseDoubleTL(String value) {
        if (value == null) {
            return 0;
        }
        try {
            String s = value.trim().replace(",", ".");
            if (s.length() == 0) {
                return 0;
            }
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** True when the file exists in the folder. */
    public static boolean checkFileExists(String directory, String fileName) {
        return new File(directory, fileName).exists();
    }

    /** Copies a file byte for byte, overwriting the destination. Errors are logged. */
    public static void copyFile(String srcPath, String dstPath) {
        // Copying a file onto itself would truncate it before it is read.
        if (new File(srcPath).getAbsoluteFile().equals(new File(dstPath).getAbsoluteFile())) {
            return;
        }
        try (InputStream in = new FileInputStream(srcPath);
             OutputStream out = new FileOutputStream(dstPath)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
        } catch (IOException e) {
            Log.d(TAG, "copyFile " + srcPath + " -> " + dstPath + " failed: " + e.getMessage());
        }
    }

    /** null gives "", any other value is returned as is. */
    public static String CheckString(String value) {
        return value == null ? "" : value;
    }

    /**
     * Re-formats a date from one pattern to another. Returns the input ("" for null) when it
     * cannot be parsed.
     */
    public static String formatDateFromString(String inPattern, String outPattern, String date) {
        if (date == null) {
            return "";
        }
        try {
            Date parsed = new SimpleDateFormat(inPattern, Locale.US).parse(date);
            return new SimpleDateFormat(outPattern, Locale.getDefault()).format(parsed);
        } catch (Exception e) {
            Log.d(TAG, "formatDateFromString: cannot parse " + date);
            return date;
        }
    }

    /**
     * A "yyyy-MM-dd" date in the device's short date format. Returns the input ("" for null) when
     * it cannot be parsed.
     */
    public static String getLocaleDate(String date, Context ctx) {
        if (date == null) {
            return "";
        }
        try {
            Date parsed = new SimpleDateFormat(DB_DATE_FORMAT, Locale.US).parse(date);
            return android.text.format.DateFormat.getDateFormat(ctx).format(parsed);
        } catch (Exception e) {
            Log.d(TAG, "getLocaleDate: cannot parse " + date);
            return date;
        }
    }

    /** Right-pads with spaces to the width; longer text is not cut. null counts as "". */
    public static String padString(String value, int width) {
        String s = value == null ? "" : value;
        if (width <= 0) {
            return s;
        }
        return String.format("%-" + width + "s", s);
    }

    /** Re-formats text parsed with in using out. Returns the text unchanged on a parse failure. */
    public static String parseDate(String text, SimpleDateFormat in, SimpleDateFormat out) {
        try {
            return out.format(in.parse(text));
        } catch (ParseException e) {
            Log.d(TAG, "parseDate: cannot parse " + text);
            return text;
        }
    }

    /** Signed number of calendar days from from to to: Monday to Wednesday gives 2. */
    public static int getSignedDiffInDays(Date from, Date to) {
        long start = startOfDay(from).getTimeInMillis();
        long end = startOfDay(to).getTimeInMillis();
        // Rounding absorbs the hour gained or lost at a daylight saving change.
        return (int) Math.round((end - start) / (double) (24L * 60 * 60 * 1000));
    }

    /** The app holds no billing public key, so this is empty. */
    public static String getTSString() {
        return "";
    }

    /**
     * Scales the bitmap so its larger side is at most maxImageSize, keeping the aspect ratio.
     * A bitmap that already fits is returned unchanged.
     */
    public static Bitmap scaleDown(Bitmap realImage, float maxImageSize, boolean filter) {
        float ratio = Math.min(maxImageSize / realImage.getWidth(), maxImageSize / realImage.getHeight());
        if (ratio >= 1) {
            return realImage;
        }
        int width = Math.max(1, Math.round(ratio * realImage.getWidth()));
        int height = Math.max(1, Math.round(ratio * realImage.getHeight()));
        return Bitmap.createScaledBitmap(realImage, width, height, filter);
    }

    // =============================================================================================
    // INSTANCE HELPERS
    // =============================================================================================

    /** Shows a toast: long for more than 2 seconds, otherwise short. */
    public void CustomToast(Context ctx, String message, int seconds, boolean warning) {
        int duration = seconds > 2 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
        Toast.makeText(ctx, message, duration).show();
    }

    /** True when pref "teamleader" is "1". */
    public boolean isTeamLeader() {
        return "1".equals(Prefs.Read(context, "teamleader"));
    }

    /** The app's external Documents folder, created when missing; the files folder without one. */
    public String getPublicDirectory(Context ctx) {
        File dir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        if (dir == null) {
            dir = ctx.getFilesDir();
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.toString();
    }

    /** Folder of receipts, signatures and logo: the same as getAppFilesDirectory. */
    public String getPrivateDirectory(Context ctx) {
        return getAppFilesDirectory(ctx);
    }

    /** The private app folder named by R.string.external_dir. */
    public String getAppFilesDirectory(Context ctx) {
        return new ContextWrapper(ctx).getDir(ctx.getString(R.string.external_dir), Context.MODE_PRIVATE).toString();
    }

    /** Root of the shared storage, under which the crop tool keeps its temporary image. */
    @SuppressWarnings("deprecation")
    public String getPDFDirectory(Context ctx) {
        return Environment.getExternalStorageDirectory().toString();
    }

    /** Creates the app's external folder of the given type, e.g. Environment.DIRECTORY_DOCUMENTS. */
    public void createDirectory(String type) {
        File dir = context.getExternalFilesDir(type);
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * "timesheet_<yourname>_<second>.<ext>" with characters unsafe in file names replaced, using
     * the same rules as the report screens: "/ * + ' \" ? ! space ." and "\" become "_", "&"
     * becomes a space and so "_", and ": ; %" become "-".
     */
    public String getCleanedFileName(String ext, String second) {
        String yourName = Prefs.Read(context, "yourname");
        String cleaned = (yourName + "_" + second).replace("\\", "_")
                .replace("/", "_").replace("*", "_").replace("&", " ")
                .replace("+", "_").replace("'", "_").replace("\"", "_").replace("?", "_")
                .replace("!", "_").replace(" ", "_").replace(".", "_").replace(":", "-").replace(";", "-")
                .replace("%", "-");
        return "timesheet_" + cleaned + "." + ext;
    }

    /** Prefs "reflabel" and "refvalue" joined by a space, e.g. "No. 12". */
    public String getReferenceOnPDF() {
        return (Prefs.Read(context, "reflabel") + " " + Prefs.Read(context, "refvalue")).trim();
    }

    /** Adds 1 to a numeric pref "refvalue"; any other value is kept. */
    public void incrementRefValue() {
        String refValue = Prefs.Read(context, "refvalue").trim();
        try {
            long next = Long.parseLong(refValue) + 1;
            Prefs.Write(context, "refvalue", String.valueOf(next));
        } catch (NumberFormatException e) {
            Log.d(TAG, "refvalue is not numeric, kept: " + refValue);
        }
    }

    /**
     * Makes free text safe for the ";"-separated server format and quoted SQL: ";" becomes ","
     * and single and double quotes become "`". null gives "".
     */
    public String cleanSpecialChars(String text) {
        if (text == null) {
            return "";
        }
        return text.replace(";", ",").replace("'", "`").replace("\"", "`");
    }

    /** "HH:mm" as decimal hours: "00:30" gives 0.5. Empty, null or bad text gives 0. */
    public double convertTimeToDecimal(String time) {
        if (time == null || time.trim().length() == 0) {
            return 0;
        }
        try {
            String[] parts = time.trim().split(":");
            double hours = Integer.parseInt(parts[0].trim());
            if (parts.length > 1) {
                hours += Integer.parseInt(parts[1].trim()) / 60.0;
            }
            return hours;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Lower-case 32-character hex MD5 of the string's bytes. null counts as "". */
    public String MD5(String text) {
        String s = text == null ? "" : text;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] bytes = md.digest(s.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            Log.d(TAG, "MD5 not available");
            return "";
        }
    }

    /** The 32-character key for the company code: MD5 of "SecretKey" + regdate. */
    public String getMDSKey(String regdate) {
        return MD5("SecretKey" + (regdate == null ? "" : regdate));
    }

    /** True when the active network is connected. */
    public boolean isInternetAvailable() {
        return isInternetAvailable(context);
    }

    /** True when the active network is connected; false when there is none. */
    @SuppressWarnings("deprecation")
    public boolean isInternetAvailable(Context ctx) {
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return false;
            }
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (RuntimeException e) {
            Log.d(TAG, "isInternetAvailable: " + e.getMessage());
            return false;
        }
    }

    /** HTML body of the support email: app version, device, OS and user/company ids. */
    public String getContactUsBody() {
        return getContactUsBody(context);
    }

    /** HTML body of the support email: app version, device, OS and user/company ids. */
    public String getContactUsBody(Context ctx) {
        return "<br><br>"
                + "App version: " + readAppVersion(ctx) + "<br>"
                + "Device: " + Build.MANUFACTURER + " " + Build.MODEL + "<br>"
                + "Android: " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")<br>"
                + "User ID: " + Prefs.Read(ctx, "userid") + "<br>"
                + "Company ID: " + Prefs.Read(ctx, "companyid") + "<br>";
    }

    /** The app's versionName, "" when it cannot be read. */
    public String getAppVersion() {
        return readAppVersion(context);
    }

    /** Plain-text summary of app version, device, OS and user/company ids. */
    public String getDiagnosticsString() {
        return "App version: " + readAppVersion(context) + "\n"
                + "Device: " + Build.MANUFACTURER + " " + Build.MODEL + "\n"
                + "Android: " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")\n"
                + "User ID: " + Prefs.Read(context, "userid") + "\n"
                + "Company ID: " + Prefs.Read(context, "companyid");
    }

    /** Runs the garbage collector and logs the available heap. */
    public void getFreeMemory() {
        Runtime runtime = Runtime.getRuntime();
        runtime.gc();
        Log.d(TAG, "MEM AVAILABLE:" + (runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory())));
    }

    /** Date of the last timesheet download, "2000-01-01" when none. */
    public String getTimesheetDownloadBundleDate() {
        return readBundleDate("timesheetbundledate");
    }

    /** Stores now as the date of the last timesheet download. */
    public void saveTimesheetDownloadBundleDate() {
        saveBundleDate("timesheetbundledate");
    }

    /** Date of the last user list download, "2000-01-01" when none. */
    public String getLastUserListUpdate() {
        return readBundleDate("userlistbundledate");
    }

    /** Stores now as the date of the last user list download. */
    public void saveLastUserListUpdate() {
        saveBundleDate("userlistbundledate");
    }

    /** Date of the last expense download, "2000-01-01" when none. */
    public String getExpenseDownloadBundleDate() {
        return readBundleDate("expensebundledate");
    }

    /** Stores now as the date of the last expense download. */
    public void saveExpenseDownloadBundleDate() {
        saveBundleDate("expensebundledate");
    }

    /** Deletes the file from the private (signature) folder if it is there. */
    public void deleteSignatureImage(Context ctx, String fileName) {
        File file = new File(getPrivateDirectory(ctx), fileName);
        if (file.exists() && !file.delete()) {
            Log.d(TAG, "cannot delete " + file);
        }
    }

    /** Returns the "yyyy-MM-dd" date the given number of days later. */
    public String incrementDate(String date, int days) {
        return addDate(date, days);
    }

    /**
     * An amount as a plain dot-decimal string: "12,50" gives "12.50". When both separators are
     * present the last one is the decimal point ("1.234,50" gives "1234.50"). Empty or bad text
     * gives "0".
     */
    public String formatAmountsAsString(String amount) {
        if (amount == null) {
            return "0";
        }
        String s = amount.trim().replace(" ", "");
        int lastComma = s.lastIndexOf(',');
        int lastDot = s.lastIndexOf('.');
        if (lastComma >= 0 && lastDot >= 0) {
            if (lastComma > lastDot) {
                s = s.replace(".", "").replace(",", ".");
            } else {
                s = s.replace(",", "");
            }
        } else if (lastComma >= 0) {
            s = s.replace(",", ".");
        }
        try {
            new BigDecimal(s);
            return s;
        } catch (NumberFormatException e) {
            Log.d(TAG, "formatAmountsAsString: not a number " + amount);
            return "0";
        }
    }

    /** True only when the app was installed by Google Play. */
    @SuppressWarnings("deprecation")
    public boolean verifyInstallerId(Context ctx) {
        try {
            PackageManager pm = ctx.getPackageManager();
            String installer;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                installer = pm.getInstallSourceInfo(ctx.getPackageName()).getInstallingPackageName();
            } else {
                installer = pm.getInstallerPackageName(ctx.getPackageName());
            }
            return PLAY_STORE_INSTALLER.equals(installer);
        } catch (Exception e) {
            Log.d(TAG, "verifyInstallerId: " + e.getMessage());
            return false;
        }
    }

    // =============================================================================================
    // PRIVATE
    // =============================================================================================

    private static String readAppVersion(Context ctx) {
        try {
            String version = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
            return version == null ? "" : version;
        } catch (Exception e) {
            return "";
        }
    }

    private String readBundleDate(String key) {
        String date = Prefs.Read(context, key);
        return date.length() == 0 ? DEFAULT_BUNDLE_DATE : date;
    }

    private void saveBundleDate(String key) {
        String now = new SimpleDateFormat(BUNDLE_DATE_FORMAT, Locale.US).format(new Date());
        Prefs.Write(context, key, now);
    }

    /**
     * Parses the whole text as a time with the pattern, in English first and then in the device
     * locale; null when neither matches all of it.
     */
    private static Date parseTime(String time, String pattern) {
        Locale[] locales = {Locale.US, Locale.getDefault()};
        for (Locale locale : locales) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date parsed = format.parse(time, position);
            if (parsed != null && position.getIndex() == time.length()) {
                return parsed;
            }
        }
        return null;
    }

    private static Calendar startOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }
}
