package com.zenrilin.voiprecorder;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

public class BBEditTextPreference extends EditTextPreference {
	private boolean hasChangeListener = false;
	private CharSequence summaryText = null;

	public BBEditTextPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initSummary();
	}
	
	@Override
	public void setText(String text) {
		CharSequence str1 = text;
		super.setText(text);
		CharSequence summary2 = summaryText;
		if(summary2 != null && summary2.length() != 0) {
			if(text != null && text.length() > 0) {
				str1 = "[" + text + "]  " + summary2;
			}
			else {
				str1 = summary2;
			}
		}
		setSummary(str1);
	}

	public BBEditTextPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initSummary();
	}

	public BBEditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		initSummary();
	}
	
	public BBEditTextPreference(Context context) {
		super(context);
		initSummary();
	}
	
	protected void initSummary() {
		summaryText = getSummary();
	}
	
	@Override
	public void setOnPreferenceClickListener(Preference.OnPreferenceClickListener listener) {
		super.setOnPreferenceClickListener(listener);
		// The flag is never reset, so onClick skips super for the rest of this preference's life.
		hasChangeListener = true;
	}
	
	@Override
	protected void onClick() {
		if(hasChangeListener == false) {
			super.onClick();
		}
	}
}
