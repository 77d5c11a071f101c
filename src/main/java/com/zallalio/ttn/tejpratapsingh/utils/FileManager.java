package com.zallalio.ttn.tejpratapsingh.utils;

import android.content.Context;

import java.io.File;

/**
 * Names temporary files in the app's external files folder: "temp/<millis>.<ext>" for reports and
 * "expense_temp/<millis>.<ext>" for expense reports. The folders are created; the files are not.
 */
public class FileManager {

    private static final FileManager INSTANCE = new FileManager();

    public static FileManager getInstance() {
        return INSTANCE;
    }

    public File createTempFile(Context context, String extension, boolean withDuplicate) {
        return tempFile(context, "temp", extension);
    }

    public File createTempExpenseFile(Context context, String extension, boolean withDuplicate) {
        return tempFile(context, "expense_temp", extension);
    }

    private File tempFile(Context context, String folder, String extension) {
        File base = context.getExternalFilesDir(null);
        File dir = new File(base != null ? base : context.getFilesDir(), folder);
        dir.mkdirs();
        return new File(dir, System.currentTimeMillis() + "." + extension);
    }
}
