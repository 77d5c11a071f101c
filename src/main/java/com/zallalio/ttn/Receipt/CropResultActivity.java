/*
 * Takes a receipt bitmap handed over through a static field, shows it, scales it to a width of at
 * most 768 pixels and saves it as a JPEG before opening the PDF creator. start must run before
 * this activity is created, because onCreate reads mImage. After a successful save, onCreate
 * recycles that bitmap, clears the field and finishes itself.
 */
package com.zallalio.ttn.Receipt;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.zallalio.ttn.R;
import com.zallalio.ttn.pdfcreator.PDFCreatorMainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

// This activity saves the resultImageView bitmap as jpg file
// in folder "/Pictures/.pdf_temp" and then start the activity PDFCreatorMainActivity
public final class CropResultActivity extends AppCompatActivity {
    /**
     * Handoff between start and onCreate; it holds one image at a time, so a second start before
     * onCreate runs replaces the first.
     */
    static Bitmap mImage = null;

    /** Hands the taken or picked receipt image to this screen, which saves it and reopens the expense. */
    public static void start(Activity from, Bitmap image) {
        mImage = image;
        from.startActivity(new Intent(from, CropResultActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_result);
        setTitle(R.string.app_title_2);

        Log.d("TEST", "START:CropResultActivity");

        ImageView resultImageView = findViewById(R.id.resultImageView);
        resultImageView.setImageBitmap(mImage);
        Snackbar.make(resultImageView, getString(R.string.toast_savedImage), Snackbar.LENGTH_INDEFINITE).setAction("Action", null).show();

        // setImageBitmap wraps the bitmap in a BitmapDrawable, so this cast gives back the bitmap
        // that start stored.
        Bitmap bmp = ((BitmapDrawable) resultImageView.getDrawable()).getBitmap();
        Bitmap resizeBmp;

        int originalWidth = bmp.getWidth();
        int originalHeight = bmp.getHeight();
        Log.d("TEST", "CROP source bitmap.getHeight()=" + bmp.getHeight());
        Log.d("TEST", "CROP source bitmap.getWidth()=" + bmp.getWidth());


        // Wide images are scaled down to a width of 768; the height is
        // divided by the same ratio.
        if (originalWidth > 768)
        {
            int neededWidth = 768;
            // Example: 1536 by 2048 gives ratio 2.0 and a result of 768 by 1024. The float ratio
            // handles fractional scales, so 1000 by 750 gives 768 by 576.
            float ratio = (float)originalWidth/neededWidth;
            int neededHeight = Math.round(originalHeight/ratio);

            String dst = String.format("{%d,%d}",neededWidth,neededHeight);

            Log.d("TEST", "RESIZE : " + dst);

            // Filtering is off, so pixels are sampled without smoothing.
            resizeBmp = Bitmap.createScaledBitmap(bmp, neededWidth, neededHeight, false);
        }
        else {
            // Narrower images keep their size but are copied, so the saved bitmap is separate from
            // mImage.
            resizeBmp = bmp.copy(bmp.getConfig(), true);
        }


        File pictureFile = new File(Environment.getExternalStorageDirectory() + "/Pictures/.pdf_temp/pdf_temp.jpg");

        Log.d("TEST", "CropResultActivity - onCreate");

        try {
            // Creates the folder if needed; the same file is overwritten on each run.
            pictureFile.getParentFile().mkdirs();
            FileOutputStream fos = new FileOutputStream(pictureFile);
            // JPEG at quality 80. If saving fails, the activity finishes without opening the PDF
            // creator and leaves mImage unrecycled.
            resizeBmp.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            fos.flush();
            fos.close();
            Log.d("TEST", "CropResult resizeBmp.getHeight()=" + resizeBmp.getHeight());
            Log.d("TEST", "CropResult resizeBmp.getWidth()=" + resizeBmp.getWidth());
            Log.d("TEST", "file size="+pictureFile.length()/1024+"Kb");
        }
        catch (IOException e) {
            e.printStackTrace();
            finish();
            return;
        }

        Intent i = new Intent(this, PDFCreatorMainActivity.class);
        startActivity(i);
        // Passing zero for both animations turns off the transition.
        overridePendingTransition(0, 0);


        if (mImage != null) {
            // Recycling frees the source bitmap's pixels, which happens only after the scaled or
            // copied bitmap derived from it has been written.
            mImage.recycle();
            mImage = null;
            Log.d("TEST", "SET mImage=null");
        }

        Log.d("TEST", "FIN:CropResultActivity");
        System.gc();
        finish();

    }

    @Override
    public void onStop(){
        super.onStop();
        Log.d("TEST", "CropResultActivity In the onStop() event");
        // Finishing when stopped keeps this screen out of the back stack once the PDF creator
        // covers it.
        finish();
    }
}
