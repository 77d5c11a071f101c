/*
 * Shows the settings screen as six tabs over a ViewPager, keeping tab selection and page swipes in
 * step and hiding the keyboard when a tab is left. A stored language choice is applied before the
 * layout is set. uploadSettings lets other code send company settings through CompanyUpload, but
 * only when the adminuser flag is set, and the worker reports back through
 * postCompanyUploadResult.
 */
package com.zallalio.ttn.Settings;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.zallalio.ttn.Network.CompanyUpload;
import com.zallalio.ttn.R;
import com.zallalio.ttn.UtilityFunctions;

public class SettingsActivity extends AppCompatActivity implements CompanyUpload.CompanyUploadResponse {


    SettingsPage5 fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Applied only when a language value is stored, and before setContentView and the
        // getString calls that build the tab labels below.
        if(Prefs.Read(this,"language").length() > 0)
            UtilityFunctions.setLang(this);


        setContentView(R.layout.activity_settings);


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);

        tabLayout.addTab(tabLayout.newTab().setText("Info"));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.time_defaults)));
        tabLayout.addTab(tabLayout.newTab().setText("PDF"));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.logo)));
        tabLayout.addTab(tabLayout.newTab().setText("Leave"));
        tabLayout.addTab(tabLayout.newTab().setText("Data Sync"));


        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        final ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        // The adapter is given the tab count, so the number of pages follows the tabs added above.
        SettingsAdapter adapter = new SettingsAdapter(getSupportFragmentManager(),
                tabLayout.getTabCount());


        viewPager.setAdapter(adapter);
        // Swipes update the selected tab here, and the tab listener below moves the pager, so tab
        // position i shows page i.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Hide the keyboard when leaving a tab
                View view = getCurrentFocus();
                if (view != null) {
                    // getCurrentFocus can be null when no view has focus, so the keyboard is
                    // hidden only when one does.
                    hiddenKeyboard(view);
                }

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

    }

    @Override
    public void onBackPressed() {

        Log.d("SETTT", " ACTIVITY onBackPressed clientlabel=" + Prefs.Read(this, "clientlabel"));

        // Hides the soft keyboard before finishing; super.onBackPressed is not called, so finish
        // alone closes the screen.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        this.finish();
    }

    /**
     * Does nothing for non-admin users. The delegate is set before execute so that the finished
     * worker can call postCompanyUploadResult on this activity.
     */
    public void uploadSettings() {
        if (Prefs.ReadBoolean(this, "adminuser", false)) {

            Log.d("SETTT", "ACTIVITY upload to server");
            CompanyUpload worker = new CompanyUpload(this);
            worker.delegate = this;
            worker.execute("BLANK");
        }
    }

    @Override
    public void postCompanyUploadResult(Boolean result) {
        Log.d("SETTT", "postCompanyUploadResult = " + result);
        if (result) {

        }
    }

    private void hiddenKeyboard(View view) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

}
