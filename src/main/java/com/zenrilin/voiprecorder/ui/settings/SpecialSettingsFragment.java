/*
 * Fills the screen's two lists at run time, after the XML is inflated, since findPreference only
 * finds them once setPreferencesFromResource has run. A language choice restarts the activity, and
 * the resolution list is set from AppSettings each time the screen is built.
 */
package com.zenrilin.voiprecorder.ui.settings;

import android.app.Activity;
import android.os.Bundle;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.zenrilin.av.MediaUtils;
import com.zenrilin.voiprecorder.AppSettings;
import com.zenrilin.voiprecorder.LanguageResolver;
import com.zenrilin.voiprecorder.R;
import com.zenrilin.voiprecorder.base.BasePreferenceFragment;

/**
 * The special settings destination: the app's language and the video resolution, whose lists
 * LanguageResolver and MediaUtils build.
 */
public class SpecialSettingsFragment extends BasePreferenceFragment {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.special_settings, rootKey);

        ListPreference language = findPreference(AppSettings.PREF_LANGUAGE);
        // Names and codes must line up by index: the entry shown at position i stores the code at
        // position i.
        language.setEntries(LanguageResolver.getLocaleNames());
        language.setEntryValues(LanguageResolver.getLocaleCodes());
        language.setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance());
        // The language is applied when a screen is created, so the screen is made again.
        language.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.recreate();
                }
                // Returning true accepts the new value so it is stored; false would drop the
                // choice.
                return true;
            }
        });

        ListPreference resolution = findPreference(AppSettings.PREF_VIDEO_RESOLUTION);
        resolution.setEntries(MediaUtils.getResolutionLabels(getString(R.string.pref_item_video_resolution_default)));
        resolution.setEntryValues(MediaUtils.getResolutionIndices());
        // The stored setting is written into the list as a string, because entry values are
        // strings, so the summary names the resolution in use.
        resolution.setValue(String.valueOf(AppSettings.getVideoResolution()));
        resolution.setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance());
    }

    @Override
    public void onResume() {
        setMode(0);
        setActive(false);
        super.onResume();
    }
}
