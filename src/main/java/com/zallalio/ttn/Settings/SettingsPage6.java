/*
 * Settings page whose single button opens a fixed web page in whatever app handles an ACTION_VIEW
 * intent; the fragment is itself the button's click listener.
 */
package com.zallalio.ttn.Settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.zallalio.ttn.R;

public class SettingsPage6 extends Fragment implements View.OnClickListener {

    private Context mContext;

    Button btnLink;

    View view;

    /**
     * Holds the same inflated view as the view field, both set in onCreateView.
     */
    protected View mView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Log.d("SETT", "SETTINGS PAGE 6");

        View view = inflater.inflate(R.layout.activity_settings_6, container, false);

        this.view = view;
        mView = view;

        btnLink = view.findViewById(R.id.btnLink);

        btnLink.setOnClickListener(this);

        btnLink.setBackgroundResource(R.drawable.button_border);

        return this.view;

    }


    @Override
    public void onClick(View v) {

        // startActivity throws ActivityNotFoundException when no installed app can handle the view
        // intent.
        if (v.getId()==R.id.btnLink) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://9to5google.com/2021/03/23/android-apps-crashing-webview/"));
            startActivity(intent);
        }

    }

    private void addListeners() {
    }


}
