package com.zallalio.ttn.pdfcreator.pages;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.zallalio.ttn.R;
import com.zallalio.ttn.Receipt.CropResultActivity;
import com.zallalio.ttn.UtilityFunctions;
import com.zallalio.ttn.misc.ExifUtil;
import com.zallalio.ttn.pdfcreator.PDFCreatorMainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The receipt-image page of the expense screen. It shows the expense's working image (or its stored
 * receipt), takes a photo or picks an image, and hands the upright image to CropResultActivity,
 * which writes it to /Pictures/.pdf_temp/pdf_temp.jpg, where saveExpense reads it, and reopens the
 * expense screen; this one then closes.
 */
public class create_image extends Fragment {

    private static final int REQUEST_PHOTO = 1;
    private static final int REQUEST_PICK = 2;
    private static final String TAG = "EXPENSE";

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_image, container, false);
        PDFCreatorMainActivity activity = (PDFCreatorMainActivity) getActivity();

        File image = new File(new UtilityFunctions(activity).getPDFDirectory(activity) + "/Pictures/.pdf_temp/pdf_temp.jpg");
        if (!image.exists()) {
            image = new File(activity.getM_path(), activity.getM_filename());
        }
        if (image.isFile()) {
            ((ImageView) view.findViewById(R.id.imageReceipt)).setImageBitmap(decode(image));
        }

        view.findViewById(R.id.btnTakePhoto).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                Uri output = FileProvider.getUriForFile(getActivity(), "com.zallalio.ttn.provider", photoFile());
                intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                startActivityForResult(intent, REQUEST_PHOTO);
            }
        });
        view.findViewById(R.id.btnPickImage).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, REQUEST_PICK);
            }
        });
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        File photo = photoFile();
        if (requestCode == REQUEST_PICK) {
            // the picked image is copied first, so both ways read a file with its EXIF data
            try (InputStream in = getActivity().getContentResolver().openInputStream(data.getData());
                 OutputStream out = new FileOutputStream(photo)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } catch (Exception e) {
                Log.d(TAG, "pick image failed: " + e.getMessage());
                return;
            }
        }
        Bitmap bitmap = decode(photo);
        if (bitmap == null) {
            return;
        }
        CropResultActivity.start(getActivity(), ExifUtil.rotateBitmap(photo.getPath(), bitmap));
        getActivity().finish();
    }

    // where the camera writes and a picked image is copied; files-path of the FileProvider
    private File photoFile() {
        return new File(getActivity().getFilesDir(), "receipt_photo.jpg");
    }

    // decodes at most about 2048 pixels a side, so a large photo fits in memory
    private static Bitmap decode(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 2048) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }
}
