/*
 * List preference whose summary shows the chosen entry in brackets followed by the summary
 * declared for it, rebuilt on every setValue.
 */
package com.zenrilin.voiprecorder;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

public class BBListPreference extends ListPreference {
	/**
	 * Declared summary captured by initSummary at construction; a subclass that overrides
	 * initSummary without calling it leaves this null.
	 */
	private CharSequence summaryText = null;

	public BBListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initSummary();
	}
	
	@Override
	public void setValue(String value) {
		super.setValue(value);
		CharSequence valueText = null;
		// No declared summary: the entry alone, possibly null. Otherwise entry "High" and summary
		// "Quality" give "[High]  Quality", and an empty entry leaves just "Quality".
		if(summaryText == null || summaryText.length() == 0) {
			valueText = getEntry();
		}
		else {
			CharSequence entryText = getEntry();
			if(entryText != null && entryText.length() > 0) {
				StringBuilder sb = new StringBuilder();
				sb.append("[" + entryText + "]").append("  ").append(summaryText);
				
				valueText = sb.toString();
			}
			else {
				valueText = summaryText;
			}
		}
		setSummary(valueText);
	}

	public BBListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initSummary();
	}

	public BBListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		initSummary();
	}
	
	public BBListPreference(Context context) {
		super(context);
		initSummary();
	}
	
	protected void initSummary() {
		summaryText = getSummary();
	}	
}
