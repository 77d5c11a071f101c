package com.zallalio.ttn.Settings;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * The pages of SettingsActivity, in the order of its tabs: Info, Time defaults, PDF, Logo, Leave,
 * Data Sync.
 */
public class SettingsAdapter extends FragmentPagerAdapter {

    private final int mNumOfTabs;

    public SettingsAdapter(FragmentManager fm, int NumOfTabs) {
        super(fm);
        this.mNumOfTabs = NumOfTabs;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0: return new SettingsPage6();
            case 1: return new SettingsPage2();
            case 2: return new SettingsPage5();
            case 3: return new SettingsPage1();
            case 4: return new SettingsPage4();
            default: return new SettingsPage3();
        }
    }

    @Override
    public int getCount() {
        return mNumOfTabs;
    }
}
