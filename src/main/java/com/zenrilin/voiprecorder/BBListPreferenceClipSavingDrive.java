/*
 * List preference for where clips are saved, whose entries and values are fixed by initSummary
 * from the API level and whether a secondary storage path exists, and whose summary names the
 * chosen location. Value 0 uses the internal label, 1 and 3 the sandbox label, and 2 the SAF
 * label; on API 30 and later with a secondary path, 3 is tagged (1) and 1 is tagged (2).
 * setEntries and setEntryValues ignore their arguments and reapply the built arrays.
 */
package com.zenrilin.voiprecorder;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

import com.zenrilin.base.BBBaseFunc;

public class BBListPreferenceClipSavingDrive extends BBListPreference {
	/**
	 * Built by initSummary and reapplied whenever setEntries or setEntryValues is called.
	 */
	private CharSequence[] entries = null;
	private CharSequence[] entryValues = null;
	
	public BBListPreferenceClipSavingDrive(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		// initSummary also ran inside the superclass constructor, since it is overridden; this
		// class's field initializers then reset entries and entryValues to null, and this call
		// rebuilds them.
		initSummary();
	}
	
	@Override
	public void setValue(String value) {
		// super.setValue sets a bracketed summary first; the setSummary at the end replaces it.
		super.setValue(value);
		
		// value must be a decimal integer string, or parseInt throws NumberFormatException.
		int drive = Integer.parseInt(value);
		String summary = "";
		if(drive == 0) {
			summary = getContext().getString(R.string.pref_item_clip_save_drive_internal);
		}
		else if(drive == 2) {
			summary = getContext().getString(R.string.pref_item_clip_save_drive_saf);
		}
		else {
			String text = getContext().getString(R.string.pref_item_clip_save_drive_sandbox);
			CharSequence extraText = null;
			String extPath = BBBaseFunc.getSecondaryStoragePath();
			boolean isApiROrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
			boolean hasExtPath = extPath != null && extPath.length() > 0;
			// The suffix matches the labels initSummary gives on API 30 and later: 3 gets " (1)",
			// 1 or any other value " (2)".
			if(isApiROrLater && hasExtPath) {
				if(drive == 3) {
					extraText = " (1)";
				}
				else {
					extraText = " (2)";
				}
				StringBuilder sb = new StringBuilder();
				sb.append(text);
				sb.append(extraText);
				summary = sb.toString();
			}
			else {
				summary = text;
			}
		}
		setSummary(summary);
	}

	public BBListPreferenceClipSavingDrive(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initSummary();
	}

	public BBListPreferenceClipSavingDrive(Context context, AttributeSet attrs) {
		super(context, attrs);
		initSummary();
	}

	public BBListPreferenceClipSavingDrive(Context context) {
		super(context);
		initSummary();
	}
	
	@Override
	public void setEntries(CharSequence[] newEntries) {
		// The argument is ignored; the list built in initSummary is applied again.
		super.setEntries(entries);
	}
	
	@Override
	public void setEntryValues(CharSequence[] newEntryValues) {
		super.setEntryValues(entryValues);
	}
	
	@Override
	protected void initSummary() {
		// On API 29 or below canStoreInSandbox is false, so canStoreInSaf reduces to having a
		// secondary path on API 21 or later.
		String extPath = BBBaseFunc.getSecondaryStoragePath();
		boolean isApiQOrBelow = android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.Q;
		boolean canStoreInSandbox = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R;
		boolean hasExtPath = extPath != null && extPath.length() > 0;
		boolean canStoreInSaf = (canStoreInSandbox || hasExtPath) && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;
		
		// API 29 or below: internal 0 always, sandbox 1 with a secondary path, and SAF 2 with that
		// path on API 21 or later.
		if(isApiQOrBelow) {
			if(hasExtPath) {
				if(canStoreInSaf) {
					int count = 3;
					entries = new CharSequence[count];
					entryValues = new CharSequence[count];
					entries[0] = getContext().getString(R.string.pref_item_clip_save_drive_internal);
					entries[1] = getContext().getString(R.string.pref_item_clip_save_drive_sandbox);
					entries[2] = getContext().getString(R.string.pref_item_clip_save_drive_saf);
					entryValues[0] = String.valueOf(0);
					entryValues[1] = String.valueOf(1);
					entryValues[2] = String.valueOf(2);
				}
				else {
					int count = 2;
					entries = new CharSequence[count];
					entryValues = new CharSequence[count];
					entries[0] = getContext().getString(R.string.pref_item_clip_save_drive_internal);
					entries[1] = getContext().getString(R.string.pref_item_clip_save_drive_sandbox);
					entryValues[0] = String.valueOf(0);
					entryValues[1] = String.valueOf(1);
				}
			}
			else {
				int count = 1;
				entries = new CharSequence[count];
				entryValues = new CharSequence[count];
				entries[0] = getContext().getString(R.string.pref_item_clip_save_drive_internal);
				entryValues[0] = String.valueOf(0);
			}
		}
		else {
			// API 30 or later offers no internal choice: with a secondary path, sandbox (1) is 3,
			// sandbox (2) is 1 and SAF is 2; without it, sandbox is 3 and SAF is 2.
			if(hasExtPath) {
				int count = 3;
				entries = new CharSequence[count];
				entryValues = new CharSequence[count];
				entries[0] = getContext().getString(R.string.pref_item_clip_save_drive_sandbox) + " (1)";
				entries[1] = getContext().getString(R.string.pref_item_clip_save_drive_sandbox) + " (2)";
				entries[2] = getContext().getString(R.string.pref_item_clip_save_drive_saf);
				entryValues[0] = String.valueOf(3);
				entryValues[1] = String.valueOf(1);
				entryValues[2] = String.valueOf(2);
			}
			else {
				int count = 2;
				entries = new CharSequence[count];
				entryValues = new CharSequence[count];
				entries[0] = getContext().getString(R.string.pref_item_clip_save_drive_sandbox);
				entries[1] = getContext().getString(R.string.pref_item_clip_save_drive_saf);
				entryValues[0] = String.valueOf(3);
				entryValues[1] = String.valueOf(2);
			}
		}
		
		// super is called directly because this class's own setEntries and setEntryValues would
		// discard any argument and reapply these fields anyway.
		super.setEntries(entries);
		super.setEntryValues(entryValues);
	}
}
