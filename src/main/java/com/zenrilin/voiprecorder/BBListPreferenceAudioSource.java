/*
 * List preference whose summary pairs the chosen entry with a description picked from the audio
 * source stored in AppSettings, rebuilt each time the value is set.
 */
package com.zenrilin.voiprecorder;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

public class BBListPreferenceAudioSource extends ListPreference {

	public BBListPreferenceAudioSource(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initSummary();
	}
	
	@Override
	public void setValue(String value) {
		super.setValue(value);
		
		// The description follows AppSettings.getAudioSource(), read after super.setValue, not the
		// value argument: 1 picks the mic_sys string, 2 mic_only, and any other number sys_only.
		int audioSource = AppSettings.getAudioSource();
		int stringResId = 0;
		if(audioSource == 1) {
			stringResId = R.string.pref_item_audio_source_sum_mic_sys;
		}
		else if(audioSource == 2) {
			stringResId = R.string.pref_item_audio_source_sum_mic_only;
		}
		else {
			stringResId = R.string.pref_item_audio_source_sum_sys_only;
		}
		
		CharSequence summary = getContext().getString(stringResId);
		CharSequence valueText = null;
		// An empty resource string falls back to getEntry() alone. An empty getEntry() leaves only the
		// resource text.
		if(summary == null || summary.length() == 0) {
			valueText = getEntry();
		}
		else {
			CharSequence entryText = getEntry();
			// With both present the result is "[entry]  description", two spaces between them.
			if(entryText != null && entryText.length() > 0) {
				StringBuilder sb = new StringBuilder();
				sb.append("[" + entryText + "]").append("  ").append(summary);
				
				valueText = sb.toString();
			}
			else {
				valueText = summary;
			}
		}
		setSummary(valueText);
	}

	public BBListPreferenceAudioSource(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initSummary();
	}

	public BBListPreferenceAudioSource(Context context, AttributeSet attrs) {
		super(context, attrs);
		initSummary();
	}
	
	public BBListPreferenceAudioSource(Context context) {
		super(context);
		initSummary();
	}
	
	/**
	 * Empty: this class keeps no declared summary, and setValue builds the whole summary.
	 */
	protected void initSummary() {
	}	
}
