/*
 * The activity reads the signer and ids from the intent and fixes the target file name once. It
 * then wires Clear, Cancel and Save to the SignatureView from the layout. Save renders the view
 * into a bitmap and writes it, but only after the view reports a drawn stroke. SignatureView keeps
 * one Path for all strokes and an empty flag that the activity checks before saving.
 */
package com.zallalio.ttn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Lets a person draw a signature and saves it as a PNG in the private folder, where the reports
 * read it: "you" → signature.png, "client" → clientsignature.png, an employee (extra "userId") →
 * emp_<userId>_<clientId>.png. Save returns RESULT_OK with "status" = "done"; Cancel returns
 * RESULT_CANCELED.
 */
public class CaptureSignature extends Activity {

    private SignatureView signatureView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture_signature);
        // String.valueOf turns a missing extra into "null". That matches neither "you" nor
        // "client", so the employee file name is used, and the title shows "null".
        String signedBy = String.valueOf(getIntent().getStringExtra("signed by"));
        // Missing ids default to 0. For example, userId 7 with no clientId gives "emp_7_0.png".
        int clientId = getIntent().getIntExtra("clientId", 0);
        int userId = getIntent().getIntExtra("userId", 0);
        setTitle(getString(R.string.sign_title, signedBy));

        // This is final so the Save listener can capture it.
        final String fileName;
        if (signedBy.equals("you")) {
            fileName = "signature.png";
        } else if (signedBy.equals("client")) {
            fileName = "clientsignature.png";
        } else {
            fileName = String.format("emp_%d_%d.png", userId, clientId);
        }

        // The cast requires the layout's view with this id to be a SignatureView.
        signatureView = (SignatureView) findViewById(R.id.signatureView);
        ((Button) findViewById(R.id.btnClear)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signatureView.clear();
            }
        });
        ((Button) findViewById(R.id.btnCancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        ((Button) findViewById(R.id.btnSave)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap with no movement never clears the empty flag, so it does not count as a
                // signature.
                if (signatureView.isEmpty()) {
                    Toast.makeText(CaptureSignature.this, R.string.sign_first, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Any earlier file with the same name is overwritten.
                File file = new File(new UtilityFunctions(CaptureSignature.this).getPrivateDirectory(CaptureSignature.this), fileName);
                // Try-with-resources closes the stream before a result is set. PNG is lossless, so
                // the quality value 100 has no effect.
                try (FileOutputStream out = new FileOutputStream(file)) {
                    signatureView.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
                } catch (Exception e) {
                    // On a write failure the activity stays open and no result is set, so the
                    // person can try again.
                    Toast.makeText(CaptureSignature.this, e.getMessage(), Toast.LENGTH_LONG).show();
                    return;
                }
                Intent result = new Intent();
                result.putExtra("status", "done");
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }

    /** Records touch strokes as a path and draws them in black on white. */
    public static class SignatureView extends View {

        /**
         * All strokes accumulate in this one path until clear() resets it.
         */
        private final Path path = new Path();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Only onTouchEvent clears this flag and only clear() sets it back.
         */
        private boolean empty = true;

        public SignatureView(Context context, AttributeSet attrs) {
            super(context, attrs);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(5f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Other actions, such as a cancel or a second pointer, fall to default and return
            // false without redrawing.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // moveTo starts a new subpath, so a new stroke is not joined to the previous
                    // one by a line.
                    path.moveTo(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    path.lineTo(event.getX(), event.getY());
                    // Only movement or a lift marks the view as signed.
                    empty = false;
                    break;
                default:
                    return false;
            }
            // invalidate schedules onDraw, so the new segment appears.
            invalidate();
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The white fill is drawn on every pass, so the saved bitmap has a white background
            // rather than a transparent one.
            canvas.drawColor(Color.WHITE);
            canvas.drawPath(path, paint);
        }

        boolean isEmpty() {
            return empty;
        }

        void clear() {
            path.reset();
            empty = true;
            invalidate();
        }

        Bitmap getBitmap() {
            // Math.max keeps both sides at least 1, because createBitmap rejects a zero size. A
            // view not yet laid out gives a 1×1 image.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
            // draw() runs onDraw into the bitmap, so the image is the view's size with the
            // background and strokes.
            draw(new Canvas(bitmap));
            return bitmap;
        }
    }
}
