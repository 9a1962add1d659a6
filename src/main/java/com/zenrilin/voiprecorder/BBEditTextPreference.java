/*
 * Edit-text preference whose summary shows the current text in brackets ahead of the summary it
 * was declared with, and whose registered click listener replaces the default click handling.
 */
package com.zenrilin.voiprecorder;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

public class BBEditTextPreference extends EditTextPreference {
	private boolean hasClickListener = false;
	/**
	 * Summary captured at construction by initSummary, before setText changes it; null or empty
	 * means the text alone becomes the summary.
	 */
	private CharSequence summaryText = null;

	public BBEditTextPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initSummary();
	}
	
	@Override
	public void setText(String text) {
		// Example: text "abc" with declared summary "Name" gives "[abc]  Name"; empty text gives
		// "Name"; with no declared summary the summary is the text itself, which may be null.
		CharSequence summary = text;
		super.setText(text);
		if(summaryText != null && summaryText.length() != 0) {
			if(text != null && text.length() > 0) {
				summary = "[" + text + "]  " + summaryText;
			}
			else {
				summary = summaryText;
			}
		}
		setSummary(summary);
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
		hasClickListener = true;
	}
	
	@Override
	protected void onClick() {
		if(hasClickListener == false) {
			super.onClick();
		}
	}
}
