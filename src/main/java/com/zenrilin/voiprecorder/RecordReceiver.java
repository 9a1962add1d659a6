/*
 * Starts the recording service from broadcasts. onReceive first initialises AppContext with the
 * selected language, then acts only when AppHelper reports no pending recording permissions. A
 * boot-completed action, or any non-empty action whose intent carries extras, leads to BBJni.g0
 * and RecordService.requestStart. postDelayedIntent replays an intent later through
 * DelayedIntentTask, which checks permissions again when it runs and logs the missing-permissions
 * text instead.
 */
package com.zenrilin.voiprecorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zenrilin.base.AppContext;
import com.zenrilin.base.LogFile;

// 부팅 완료 인텐트나 추가 정보가 담긴 인텐트를 받으면 RecordService 시작을 요청한다.
public class RecordReceiver extends BroadcastReceiver {

	public static void postDelayedIntent(Intent i, long delay) {
		Runnable r = new DelayedIntentTask(i);
		try {
			// Any exception from obtaining the handler or posting is swallowed, so the intent is
			// silently dropped.
			AppContext.getHandler().postDelayed(r, delay);
		} catch (Exception ex) {
		}
	}

	private static void handleIntent(Intent intent) {
		String action = null;
		Bundle bundle = null;
		if (intent != null) {
			action = intent.getAction();
			bundle = intent.getExtras();
		}

		// A null intent also ends here, because action stays null.
		if (action == null || action.length() == 0)
			return;

		if (bundle != null || action.equals(Intent.ACTION_BOOT_COMPLETED)) {
			BBJni.g0();
			RecordService.requestStart();

			action.equals(Intent.ACTION_BOOT_COMPLETED);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		AppContext.initContext(context, LanguageResolver.getSelectedLanguage(context));

		if (AppHelper.hasNoPendingRecordingPermissions()) {
			handleIntent(intent);
		}
	}

	private static class DelayedIntentTask implements Runnable {

		private Intent intent;

		public DelayedIntentTask(Intent intent) {
			this.intent = intent;
		}

		@Override
		public void run() {
			if (AppHelper.hasNoPendingRecordingPermissions()) {
				handleIntent(intent);
			} else {
				LogFile.writeAsync(AppHelper.getMissingPermissionsText(), true);
			}
		}
	}
}
