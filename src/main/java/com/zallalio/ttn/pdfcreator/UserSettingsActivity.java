package com.zallalio.ttn.pdfcreator;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.zallalio.ttn.R;

/**
 * Settings of the expense screen: the folder (under the storage root) where PDFCreatorMainActivity
 * keeps its backups, or the default one. Both are default shared preferences, read at its start.
 */
public class UserSettingsActivity extends PreferenceActivity {

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);

        CheckBoxPreference folderDef = new CheckBoxPreference(this);
        folderDef.setKey("folderDef");
        folderDef.setTitle(R.string.pref_folder_default);
        screen.addPreference(folderDef);

        EditTextPreference folder = new EditTextPreference(this);
        folder.setKey("folder");
        folder.setTitle(R.string.pref_folder);
        folder.setDefaultValue("/Android/data/com.example.pdf/");
        screen.addPreference(folder);

        setPreferenceScreen(screen);
    }
}
