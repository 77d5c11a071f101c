/*
 * Downloads the company's PNG logo on a background thread and decodes it into a Bitmap. The URL is
 * the logo base chosen by the "server" pref plus a filename built from the "companyid" pref. A
 * non-cancelable progress dialog covers the download, and the delegate is called only when
 * decoding produced a bitmap.
 */
package com.zallalio.ttn.Network;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.zallalio.ttn.R;
import com.zallalio.ttn.Settings.Prefs;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/*
Downloads the company logo from the server, using the companyid as a unique reference
 */

public class DownloadLogo extends AsyncTask<String, Void, Bitmap> {

    private Context context;
    ProgressDialog progressDialog;
    private String TAG = "LOGO";
    public interface DownloadLogoResponse {
        void postDownloadLogoResult(Bitmap output);
    }
    /**
     * Only called with a non-null bitmap, so a failed download produces no callback at all.
     */
    public DownloadLogoResponse delegate = null;

    public DownloadLogo(Context context){
        this.context = context;
    }


    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(context, R.style.MyAlertDialogStyle);
        progressDialog.setMessage("Please wait...");
        progressDialog.show();
        // Set after show(), so back cannot dismiss the dialog while the download runs.
        progressDialog.setCancelable(false);
    }

    @Override
    protected Bitmap doInBackground(String... args) {

        Bitmap bitmap = null;

        try {
            String serverName = Prefs.Read(context, "server");
            String companyid = Prefs.Read(context, "companyid");

            // For companyid "42" this gives "tslogo/logo_42.png", which is appended to the chosen
            // logo base URL.
            String filename = "tslogo/logo_"+companyid+".png";
            String fullurl = null;
            if(serverName.equals("green")){
                fullurl = context.getString(R.string.ttn_green_logo)+filename;
            }else{
                fullurl = context.getString(R.string.ttn_blue_logo)+filename;
            }

            URL url = new URL(fullurl);
            Log.d(TAG, fullurl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // The nested finally blocks close the stream and then disconnect, even when decoding
            // throws.
            try {
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                try {
                    // BitmapFactory returns null when the bytes are not a decodable image, so an
                    // error page leaves bitmap null.
                    bitmap = BitmapFactory.decodeStream(input);
                } finally {
                    input.close();
                }
            } finally {
                connection.disconnect();
            }

        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            Log.d(TAG, "ERROR REMOVING DIALOG:" + e.toString());
        }
        // delegate is dereferenced without a null check here, so it must be assigned before a
        // download can succeed.
        if(bitmap != null){
            delegate.postDownloadLogoResult(bitmap);
        }
    }
}
