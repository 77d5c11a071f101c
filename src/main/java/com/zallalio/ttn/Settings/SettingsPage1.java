/*
 * Fragment that manages the app's logo image and links to two other settings screens. Each logo
 * choice (document picker, camera, gallery, download or a bundled blank image) ends by writing a
 * logo.jpg and showing it in imageview. Context is captured in onAttach, and logoPath is computed
 * in onCreateView. Both must be set before any handler runs, because onResume and refreshImageView
 * decode logoPath. Picker results return through onActivityResult, where the request code selects
 * the branch. Permission answers return through onRequestPermissionsResult, where they only
 * produce toasts.
 */
package com.zallalio.ttn.Settings;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.zallalio.ttn.Network.ChangePasswordActivity;
import com.zallalio.ttn.Network.DownloadLogo;
import com.zallalio.ttn.R;
import com.zallalio.ttn.UtilityFunctions;
import com.zallalio.ttn.misc.ExifUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

/**
 * Acts as its own click listener for every button and as the callback target that DownloadLogo
 * reports a downloaded bitmap to.
 */
public class SettingsPage1 extends Fragment implements

        View.OnClickListener,
        DownloadLogo.DownloadLogoResponse {

    View view;
    Button btnLogo, btnBlankLogo, btnDownloadLogo, btnChangePassword;
    /**
     * This is 1, not the platform's Activity.RESULT_OK. onActivityResult compares the incoming
     * result code with Activity.RESULT_OK instead.
     */
    int RESULT_OK = 1;
    /**
     * Request code for the gallery chooser; onActivityResult routes on it together with
     * REQUEST_CAMERA and PICK_FILE_REQUEST_CODE, so these three must stay distinct.
     */
    int SELECT_FILE = 2;
    UtilityFunctions util;
    ImageView imageview;
    /**
     * Stays empty until onCreateView fills it, so anything reading it before the view exists would
     * build the path "logo.jpg" relative to nothing.
     */
    String logoPath = "";

    /**
     * Permission request codes; onRequestPermissionsResult switches on these values to pick which
     * toast to show.
     */
    private final int REQUEST_CODE_ASK_STORAGE = 125;
    private final int REQUEST_CODE_ASK_CAMERA = 124;

    /**
     * Set in onAttach and used later by saveTheBitmapToFile, downloadLogo and the "Logo Set"
     * toast, all of which need the fragment to be attached.
     */
    private Context mContext;

    /**
     * Has a case in onRequestPermissionsResult, but no method here requests a permission with it.
     */
    private final int MY_PERMISSIONS_REQUEST_LOCATION = 0;

    /**
     * Used both as the camera activity request code and as the permission request code in
     * cameraPermission_pre_OS11.
     */
    private static final int REQUEST_CAMERA = 3;

    /**
     * Request code for the document picker; its result is streamed into the cache and then copied
     * to logoPath.
     */
    private static final int PICK_FILE_REQUEST_CODE = 2000;

    /**
     * The fragment lifecycle runs this before onCreateView, so mContext is ready when the logo
     * path is built there.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {

        android.util.Log.d("SETT", "SETTINGS PAGE 1");

        // The logo path must be built before the view is inflated and the existing logo is loaded
        // below; onResume and the restore path both read it.
        util = new UtilityFunctions(getActivity());
        logoPath = util.getAppFilesDirectory(mContext)+"/logo.jpg";

        view = inflater.inflate(R.layout.activity_settings_1, container, false);
        btnLogo = (Button) view.findViewById(R.id.btnLogo);
        btnLogo.setOnClickListener(this);
        btnBlankLogo = (Button) view.findViewById(R.id.btnBlankLogo);
        btnBlankLogo.setOnClickListener(this);
        btnDownloadLogo = (Button) view.findViewById(R.id.btnDownloadLogo);
        btnDownloadLogo.setOnClickListener(this);
        btnChangePassword = (Button) view.findViewById(R.id.btnChangePassword);
        btnChangePassword.setOnClickListener(this);
        view.findViewById(R.id.btnPrefs).setOnClickListener(this);


        imageview = (ImageView) view.findViewById(R.id.imageview);

        btnLogo.setBackgroundResource(R.drawable.button_border);
        btnBlankLogo.setBackgroundResource(R.drawable.button_border);
        btnDownloadLogo.setBackgroundResource(R.drawable.button_border);

        // Shows the stored logo if one exists; otherwise it falls back to the bundled default
        // drawable. onResume and refreshImageView repeat the same rule.
        File logo = new File(logoPath);
        if (logo.exists()){
            Bitmap myBitmap = BitmapFactory.decodeFile(logo.getAbsolutePath());
            imageview.setImageBitmap(myBitmap);
        }else{
            imageview.setImageResource(R.drawable.logo);
        }

        // Both requests run on every view creation, but each only prompts when its permission is
        // not yet granted.
        cameraPermission();
        storagePermission();

        return view;

    }

    /**
     * Routes each button by view id; an id that matches no case is ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnPrefs:
                startActivity(new Intent(getActivity(), Prefs.class));
                break;
            case R.id.btnChangePassword:
                startActivity(new Intent(getActivity(),
                        ChangePasswordActivity.class));
                break;
            case R.id.btnLogo:
                selectImage();
                break;
            case R.id.btnBlankLogo:
                blankLogo();
                break;
            case R.id.btnDownloadLogo:
                downloadLogo();
                break;
        }
    }




    /**
     * Builds a four-item chooser and dispatches on the chosen label's text, so changing any label
     * in items also requires changing the matching equals check below.
     */
    private void selectImage() {
        final CharSequence[] items = {
                "Choose Image File",
                "Take Photo",
                "Choose from Photo Gallery",
                "Cancel"
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Choose Logo");

        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {

                if (items[item].equals("Take Photo")) {
                    Intent captureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

                    // The camera writes its picture into this fixed file through the app's
                    // FileProvider authority; the REQUEST_CAMERA branch of onActivityResult reads
                    // the same path back, so the two paths must match.
                    File f = new File(android.os.Environment.getExternalStorageDirectory() + "/Pictures/logo.jpg");
                    Uri photoURI = FileProvider.getUriForFile(getContext(),
                            "com.zallalio.ttn.provider",
                            f);

                    captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    try {
                        startActivityForResult(captureIntent, REQUEST_CAMERA);
                    } catch (Exception e) {
                        // If launching the camera throws, the only reaction is to request the
                        // camera permission; the user has to pick Take Photo again afterwards.
                        cameraPermission_pre_OS11();
                    }
                } else if (items[item].equals("Choose from Photo Gallery")) {

                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_PICK);
                    intent.putExtra("return-data", true);
                    // The "return-data" extra is what lets the SELECT_FILE branch fall back to a
                    // bitmap in the "data" extra when no Uri comes back.
                    startActivityForResult(Intent.createChooser(intent, "Select File"), SELECT_FILE);

                } else if (items[item].equals("Choose Image File")) {
                    // Opens any document type but narrows the choice to images through
                    // EXTRA_MIME_TYPES. The PICK_FILE_REQUEST_CODE branch reads the picked content
                    // as a stream.
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("*/*");
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*"});
                    startActivityForResult(intent, PICK_FILE_REQUEST_CODE);
                } else if (items[item].equals("Cancel"))
                    dialog.dismiss();
            }
        });

        // A failure to show the dialog is only logged, so the button then appears to do nothing.
        try {
            builder.show();
        } catch (Exception e) {
            android.util.Log.d("TEST", " builder.show error");
        }

    }

    /**
     * Cancelled or failed results skip every branch and only reach the final log line.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d("TEST", "requestCode "+requestCode);
        // only a successful result is handled
        Log.d("TEST", "resultCode "+resultCode);

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CAMERA) {
                // The photo is read from the fixed path used when the camera was launched, not
                // from data, which may carry no Uri when EXTRA_OUTPUT is set.
                File f = new File(android.os.Environment.getExternalStorageDirectory() + "/Pictures/logo.jpg");
                android.util.Log.d("TEST", "f toString()=" + f.toString());
                int rotate = 0;

                try {
                    ExifInterface exif = new ExifInterface(f.toString());
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    // exifOrientationToDegrees maps EXIF orientation to degrees: 6 gives 90, 3 gives 180, 8 gives 270,
                    // anything else 0. The result is only logged; the rotation itself comes from
                    // ExifUtil.rotateBitmap.
                    rotate = exifOrientationToDegrees(orientation);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), options);
                    imageview.buildDrawingCache();

                    // getAttributeInt defaults to ORIENTATION_NORMAL (1), so a photo with no
                    // orientation tag still takes the rotateBitmap branch. Only an explicit
                    // ORIENTATION_UNDEFINED (0) reaches the else branch. Both branches scale and
                    // save with width argument 300.
                    if (orientation != 0) {
                        Log.d("TEST", "orientation=" + orientation + " rotate=" + rotate);
                        Bitmap rotatedBitmap = ExifUtil.rotateBitmap(f.toString(), bitmap);
                        saveTheBitmapToFile(rotatedBitmap, 300);
                        imageview.setImageBitmap(rotatedBitmap);
                    } else {
                        saveTheBitmapToFile(bitmap, 300);
                        imageview.setImageBitmap(bitmap);
                    }

                } catch (Exception e1) {
                    e1.printStackTrace();
                    Log.d("TEST", "ERROR 4 " + e1.getMessage());
                }

            } else if (requestCode == SELECT_FILE) {

                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    Bitmap bitmap;
                    String filePath = "";

                    // Without a Uri, the picker returned only an in-memory bitmap in the "data"
                    // extra. filePath then stays empty and that bitmap is saved as it is. If data
                    // itself is null, the NullPointerException is caught below and only logged.
                    if (data.getData() == null) {
                        android.util.Log.d("TEST", "data.getData() NULL");
                        bitmap = (Bitmap) data.getExtras().get("data");

                    } else {
                        android.util.Log.d("TEST", "data.getData() OK");

                        // Resolves the content Uri to a filesystem path through the MediaStore
                        // DATA column; the path is needed both for decoding and for reading EXIF.
                        filePath = getPath(data.getData(), getActivity());

                        bitmap = BitmapFactory.decodeFile(filePath, options);
                    }


                    android.util.Log.d("TEST", "bitmap size w=" + bitmap.getWidth());
                    android.util.Log.d("TEST", "bitmap size h=" + bitmap.getHeight());

                    int rotate = 0;
                    // An in-memory bitmap has no file to read EXIF from, so it is saved as it is
                    // and the method returns before any rotation logic.
                    if (filePath.isEmpty()) {
                        saveTheBitmapToFile(bitmap, 300);
                        return;
                    }
                    ExifInterface exif = new ExifInterface(filePath);
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    rotate = exifOrientationToDegrees(orientation);

                    // With a tag present, the rotated bitmap is saved (scaled with 300) into the
                    // private directory, and refreshImageView then reloads from logoPath.
                    if (orientation != 0) {
                        Log.d("TEST", "orientation=" + orientation + " rotate=" + rotate);
                        Bitmap rotatedBitmap = ExifUtil.rotateBitmap(filePath, bitmap);
                        saveTheBitmapToFile(rotatedBitmap, 300);
                        refreshImageView();
                        Log.d("TEST", "refresh imageview");
                    } else {
                        // Unrotated images are copied byte for byte to logoPath without scaling,
                        // unlike the rotated branch.
                        imageview.setImageBitmap(bitmap);
                        Log.d("TEST", "Path is " + this.logoPath);
                        Log.d("TEST", "sourcePath is " + filePath);
                        UtilityFunctions.copyFile(filePath, this.logoPath);
                    }

                } catch (OutOfMemoryError e) {
                    Log.d("TEST", e.getMessage());
                    Log.d("TEST", "Failed to load image from filePath (out of memory)");
                    Log.d("TEST", "ERROR 2 ");
                } catch (Exception e) {
                    Log.d("TEST", "ERROR 2 " + e.getMessage());
                }

            } //CHOOSE FILE

            else if (requestCode == PICK_FILE_REQUEST_CODE) {
                // Only FileNotFoundException is caught here; errors inside newrestoreFile are
                // caught there instead.
                try {
                    Log.d("FILES", "on activity result");
                    if (data != null) {
                        Uri uri = data.getData();
                        // newrestoreFile takes ownership of the opened stream, and
                        // copyInputStreamToFile closes it.
                        newrestoreFile(getActivity().getContentResolver().openInputStream(uri));
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }

        } //result OK
        Log.d("TEST", "onActivityResult complete ");
    }


    /**
     * Returns the DATA column of the first row. For a Uri with no such row or column,
     * getColumnIndexOrThrow or getString throws, and the SELECT_FILE branch catches that as a
     * general Exception.
     */
    public String getPath(Uri uri, Activity activity) {
        String[] projection = {MediaStore.MediaColumns.DATA};
        // managedQuery ties the cursor's lifecycle to the activity, which is why the cursor is not
        // closed here.
        Cursor cursor = activity.managedQuery(uri, projection, null, null, null);
        int column_index = cursor
                .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }


    /**
     * Scales the bitmap, writes it as JPEG logo.jpg into the private directory named by
     * external_dir, and shows the scaled result. Callers pass 300 for picked or captured images
     * and 150 for a downloaded logo.
     */
    public void saveTheBitmapToFile(Bitmap image_encoded, int w) {
        Log.d("TEST", "saveTheBitmapToFile ");
        ContextWrapper cw = new ContextWrapper(mContext.getApplicationContext());
        // private app directory named by the external_dir string

        File directory = cw.getDir(mContext.getResources().getString(R.string.external_dir), Context.MODE_PRIVATE);

        // The same file name and directory are used by blankLogo, so each of the two overwrites
        // the other's output.
        File f = new File(directory, "logo.jpg");
        FileOutputStream fOut = null;

        try {

            if (!directory.exists()) {
                directory.mkdirs();
            }

            Log.d("TEST", "Save rotated file to " + f);
            // Opening the stream truncates any existing logo.jpg, so if scaling or compressing
            // throws after this point, the file is left empty or partial.
            fOut = new FileOutputStream(f);
            Log.d("TEST", "fOut");
            int height = image_encoded.getWidth() / image_encoded.getHeight();
            // The true flag and w are passed straight to UtilityFunctions.scaleDown; the bitmap
            // shown and stored is the scaled one, not the input.
            image_encoded = UtilityFunctions.scaleDown(image_encoded, w, true);

            // Quality 100 is the maximum JPEG quality and is the same setting that blankLogo uses.
            image_encoded.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            imageview.buildDrawingCache();
            imageview.setImageBitmap(image_encoded);
            fOut.flush();
            Log.d("TEST", "flush");
            fOut.close();
            Log.d("TEST", "close");
        } catch (Exception e) {
            android.util.Log.d("TEST", "ERROR BMP:" + e.getMessage());
        } finally {
            // The stream is closed again here so it is released even when compress or scaleDown
            // throws before the explicit close.
            if (fOut != null) {
                try {
                    fOut.close();
                } catch (IOException e) {
                }
            }
        }

        android.util.Log.d("TEST", "saveTheBitmapToFile complete");
    }


    /**
     * Hands control to DownloadLogo with this fragment as the delegate; the bitmap comes back
     * through postDownloadLogoResult.
     */
    private void downloadLogo() {
        DownloadLogo f = new DownloadLogo(mContext);
        f.delegate = this;
        f.execute();
    }

    /**
     * Decodes the bundled blank drawable and writes it as logo.jpg into the same private directory
     * as saveTheBitmapToFile, without scaling. It then shows the resource directly instead of the
     * written file.
     */
    private void blankLogo() {

        Bitmap image_encoded = BitmapFactory.decodeResource(getResources(), R.drawable.logo_blank);

        ContextWrapper cw = new ContextWrapper(getActivity().getApplicationContext());
        // private app directory named by the external_dir string
        File directory = cw.getDir(getResources().getString(R.string.external_dir), Context.MODE_PRIVATE);

        File f = new File(directory, "logo.jpg");

        try {
            // Any failure is only logged, and the image view keeps showing its previous logo
            // because setImageResource is skipped.
            FileOutputStream fOut = new FileOutputStream(f);

            image_encoded.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            fOut.flush();
            fOut.close();
            imageview.setImageResource(R.drawable.logo_blank);
        } catch (Exception e) {
            android.util.Log.d("TEST", "ERROR BMP:" + e.getMessage());
        }
    }


    /**
     * Asks only when the read-storage permission is missing; the answer arrives with
     * REQUEST_CODE_ASK_STORAGE.
     */
    private void storagePermission() {
        if (ContextCompat.checkSelfPermission(getActivity(),
                android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new
                            String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                    REQUEST_CODE_ASK_STORAGE);
        }
    }

    private void cameraPermission() {
        Log.d("TEST", "camera permission");
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new
                    String[]{Manifest.permission.CAMERA}, REQUEST_CODE_ASK_CAMERA); //Any number
        }
    }

    /**
     * The camera and storage cases treat an empty grantResults (for example an interrupted
     * request) as denied. Permission answers carrying any other request code, such as
     * REQUEST_CAMERA, fall through the switch with no toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        ContextWrapper context = new ContextWrapper(getActivity().getApplicationContext());
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_LOCATION:
            {
                if (grantResults.length > 0) {

                    boolean coarseLoc = (grantResults[0] == PackageManager.PERMISSION_GRANTED);

                    if (coarseLoc) {

                    }
                }
                return;
            }

            case REQUEST_CODE_ASK_CAMERA:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getActivity(), "Camera Permission" + " granted", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), "Camera Permission" + " denied", Toast.LENGTH_SHORT).show();
                }
                break;
            case REQUEST_CODE_ASK_STORAGE: //storage permission
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getActivity(), "Storage Permission" + " granted", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), "Storage Permission" + " denied", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Reloads the logo on every resume, so a logo written while another screen was in front is
     * shown on return.
     */
    @Override
    public void onResume() {
        super.onResume();

        File logo = new File(this.logoPath);
        if (logo.exists()){
            Bitmap myBitmap = BitmapFactory.decodeFile(logo.getAbsolutePath());
            imageview.setImageBitmap(myBitmap);
        }else{
            imageview.setImageResource(R.drawable.logo);
        }

    }



    /**
     * Same load rule as onResume; it is called after a rotated gallery image has been saved.
     */
    private void refreshImageView( ) {
        File logo = new File(this.logoPath);
        if (logo.exists()){
            Bitmap myBitmap = BitmapFactory.decodeFile(logo.getAbsolutePath());
            imageview.setImageBitmap(myBitmap);
        }else{
            imageview.setImageResource(R.drawable.logo);
        }
    }


    /**
     * Downloaded logos are saved with the smaller width argument 150 and displayed by
     * saveTheBitmapToFile.
     */
    @Override
    public void postDownloadLogoResult(Bitmap bitmap) {
        android.util.Log.d("LOGO","REMOVE HUD HERE?");
        saveTheBitmapToFile(bitmap, 150);

    }



    /**
     * Used only as the fallback when launching the camera throws; it logs the current camera grant
     * state before asking.
     */
    private void cameraPermission_pre_OS11() {
        Log.d("PERM","camera permission=" + (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)==PackageManager.PERMISSION_GRANTED));

        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new
                    String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA); //Any number
            Log.d("PERM","request camera permission");
        }
    }


    /**
     * Copies the picked document into the cache as logo1.jpg and then moves it to logoPath. Every
     * exception here is swallowed, so a failed restore ends silently with no toast.
     */
    private void newrestoreFile(InputStream inputStream) {

        long currentDateTime = System.currentTimeMillis();

        try {
            Log.d("FILES", "newrestoreFile");

            File cache = getActivity().getCacheDir();
            String path= cache.getPath();
            // The fixed cache name means each pick overwrites the previous temporary copy before
            // it is moved.
            File newFile =  new File(path+"/logo1.jpg");

            // copyInputStreamToFile catches its own errors, so the restore below runs even after a
            // partial copy.
            this.copyInputStreamToFile(inputStream, newFile);

            this.restoreDatabaseFile(getActivity(), newFile , logoPath);

        } catch (Exception e) {


        }
    }

    /**
     * Copies oldfile over the path derived from nameOfFileToRestore and deletes oldfile
     * afterwards, because removeOrigin is true.
     */
    public void restoreDatabaseFile(Context context, File oldfile, String nameOfFileToRestore) throws IOException {
        Log.d("FILES","nameOfFileToRestore="+nameOfFileToRestore);
        // The destination is resolved through the context's database path for the given name, not
        // used directly as a file name.
        File databaseFile = new File(context.getDatabasePath(nameOfFileToRestore).getPath());

        if (oldfile.exists()) {

            // The toast below is shown once the copy returns, whether it returned true or false;
            // only exceptions thrown while opening the streams skip it.
            boolean success = copyFile(oldfile, databaseFile, true);

            util.CustomToast(mContext, "Logo Set", 3, false);

        }
    }


    /**
     * Copies in 1 KB chunks until read returns 0 or -1. It closes both streams in finally and
     * returns false only when an exception occurs during the copy.
     */
    public  static boolean copyFile(InputStream inFile, OutputStream out) {

        try {

            int read;

            byte[] buffer = new byte[1024];
            while ((read = inFile.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }

            return true;

        } catch (Exception e) {
            e.printStackTrace();
            Log.d("FILES", "EXC COPYfile inputstream");
            return false;
        } finally {
            try {
                if (inFile != null)
                    inFile.close();
                if (out != null)
                    out.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Opens both streams before the try, so a missing source throws FileNotFoundException to the
     * caller with nothing copied and nothing deleted.
     */
    public static boolean copyFile(File src, File dst, boolean removeOrigin) throws IOException {
        FileInputStream inStream = new FileInputStream(src);
        FileOutputStream outStream = new FileOutputStream(dst);
        FileChannel localFileChannel1 = null;
        FileChannel localFileChannel2 = null;
        try
        {
            localFileChannel1 = inStream.getChannel();
            localFileChannel2 = outStream.getChannel();
            // Transfers from offset 0 for the full source size in a single call; any exception
            // turns into a false return.
            localFileChannel1.transferTo(0L, localFileChannel1.size(), localFileChannel2);
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
        finally
        {
            try {
                if (localFileChannel1 != null) {

                    localFileChannel1.close();
                }
            } finally {
                if (localFileChannel2 != null) {

                    localFileChannel2.close();
                }
            }
            // This runs in finally, so the source is deleted when removeOrigin is true even if the
            // transfer failed.
            if (removeOrigin) {
                src.delete();
            }
        }

    }




    /**
     * Writes the whole stream into file in 1 KB chunks and closes both ends. Errors are printed
     * and not rethrown, so callers cannot tell a full copy from a partial one.
     */
    private void copyInputStreamToFile( InputStream in, File file ) {
        OutputStream out = null;

        try {
            out = new FileOutputStream(file);
            byte[] buf = new byte[1024];
            int len;
            while((len=in.read(buf))>0){
                out.write(buf,0,len);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Ensure that the streams are closed even if there's an exception.
            try {
                if ( out != null ) {
                    out.close();
                }

                // The input stream is closed here as well, so the caller must not reuse it after
                // this call.
                in.close();
            }
            catch ( IOException e ) {
                e.printStackTrace();
                Log.d("FILES", "EXC COPYINPUTSTREAM");
            }
        }
    }

    /**
     * Checks the three pure-rotation constants in turn; mirrored or transposed orientations fall
     * through to the initial 0.
     */
    private static int exifOrientationToDegrees(int rotation) {
        int ret = 0;

        if (rotation == ExifInterface.ORIENTATION_ROTATE_90)
            ret = 90;
        else if (rotation == ExifInterface.ORIENTATION_ROTATE_180)
            ret = 180;
        else if (rotation == ExifInterface.ORIENTATION_ROTATE_270)
            ret = 270;
        return ret;

    }



}
