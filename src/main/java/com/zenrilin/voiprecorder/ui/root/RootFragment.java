/*
 * Shows a root setup screen that offers either a root check or, once BBJni.C() returns true, the
 * call-recording-fix module. The root button starts a RootCheckTask. Its background step connects
 * RootServiceBridge, installs the module and may restart the remote service; the resulting code
 * then leads either to a success setting or to an error dialog. updateRootUi picks the visible
 * panel and the host's progress state from checkRunning and the bridge's connecting flag. The fix
 * button runs native init and the module install on a new thread and reports through a delayed
 * main-thread message.
 */
package com.zenrilin.voiprecorder.ui.root;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.zenrilin.base.AlertDialogFragment;
import com.zenrilin.base.AppContext;
import com.zenrilin.base.LogFile;
import com.zenrilin.voiprecorder.AppHelper;
import com.zenrilin.voiprecorder.AppSettings;
import com.zenrilin.voiprecorder.BBJni;
import com.zenrilin.voiprecorder.BaseActivity;
import com.zenrilin.voiprecorder.BaseMenuActivity;
import com.zenrilin.voiprecorder.MagiskModuleInstaller;
import com.zenrilin.voiprecorder.NativeLibLoader;
import com.zenrilin.voiprecorder.R;
import com.zenrilin.voiprecorder.RecordService;
import com.zenrilin.voiprecorder.RootServiceBridge;
import com.zenrilin.voiprecorder.base.BaseFragment;

import java.io.File;
import java.io.InputStream;

public class RootFragment extends BaseFragment {
	private static final int defaultValue = 0;
	/**
	 * Passed to both lockOrientation and unlockOrientation so the host can pair the lock taken for
	 * a root check with its release.
	 */
	public static final int ROOT_STATE_CODE = 11;
	private TextView captionText = null;
	private TextView descText = null;
	private Button rootButton = null;
	private TextView callRecFixCaption = null;
	private TextView callRecFixDesc = null;
	private Button callRecFixButton = null;

	/**
	 * Created in onCreateView; prepareModule dereferences it, so module installs rely on the view
	 * having been created.
	 */
	private MagiskModuleInstaller callRecFixInstaller = null;

	private RootCheckTask checkTask = null;
	/**
	 * Set on click before the task starts and cleared in onPostExecute; updateRootUi reads it to
	 * keep the root panel busy.
	 */
	private boolean checkRunning = false;

	/**
	 * Native init runs on a worker thread. The report is posted to the app handler with a 50 ms
	 * delay, and prepareModule then runs on the same worker, so the install continues while the
	 * message waits.
	 */
	private void startCallRecFixInstall() {
		final BaseActivity actv = getHostActivity();
		if (actv == null) { return; }
		actv.showProgress();
		Runnable r = new Runnable() {
			@Override
			public void run() {
				NativeLibLoader.initNative();
				Handler h = AppContext.getHandler();
				Runnable rMsg = new Runnable() {
					@Override
					public void run() {
						String content = null;
						// The fragment may be detached when the message runs; a null host skips
						// the dialog and leaves progress as it was.
						BaseMenuActivity act = getHostActivity();
						if (act != null) {
							if (NativeLibLoader.isReady()) {
								content = getString(R.string.root_callrecfix_module_ok);
								//Check version
								MagiskModuleInstaller minst = new MagiskModuleInstaller();
								// Compares the version read from the bundled module zip with
								// BBJni.i()[0]. For example, bundled 5 against 3 switches to the
								// newer-version text, while 0 or anything of 5 or more keeps the
								// OK text. Any failure reading the asset keeps the OK text.
								try {
									String filename = "callrecordingfix";
									filename = filename + File.separator + "CallRecordingFix_Magisk_Install.zip";
									InputStream in = act.getAssets().open(filename);
									int verRead = minst.readVersionCode(in);
									in.close();
									if (verRead > 0) {
										int serverVer = BBJni.i()[0];
										if (serverVer > 0 && serverVer < verRead) {
											content = getString(R.string.root_callrecfix_module_server_new_ver);
										}
									}
								} catch (Exception ex) {
								}
							} else if (NativeLibLoader.isNotLicensed()) {
								content = getString(R.string.root_callrecfix_module_client_too_old);
							} else if (NativeLibLoader.isUnsupported()) {
								content = getString(R.string.root_callrecfix_module_server_too_old);
							} else {
								content = getString(R.string.root_callrecfix_module_not_installed);
							}
							act.hideProgress();
							AlertDialogFragment alert = (new AlertDialogFragment()).setMessage(content);
							alert.show(act.getSupportFragmentManager(), "dlg");
						}
					}
				};
				h.postDelayed(rMsg, 50);
				prepareModule();
			}
		};
		Thread t = new Thread(r);
		t.start();
	}

	/**
	 * Runs on the task's worker thread. It returns 0 on success, -1 while a recording is active or
	 * paused, -2 if the bridge cannot connect, and -3 if the reconnect after a service restart
	 * fails.
	 */
	private int performRootCheck() {
		if (RecordService.isRecordingNow() || RecordService.isPausedNow()) { return -1; }
		if (!RootServiceBridge.connect(AppContext.getContext(), true)) {
			return -2;
		}
		BBJni.V0 (false);
		prepareModule();
		int result = 0;
		NativeLibLoader.initNative();
		// The check goes further only when this lookup returns a non-empty string; null or empty
		// leaves the result at 0.
		String vcode = BBJni.m0("zenrilin.callrecordingfix.mver");
		if (vcode != null && vcode.length() > 0) {
			boolean isVoid = BBJni.j0();
			LogFile.writeAsync("zenrilin.callrecordingfix.mver=" + vcode + ", void=" + isVoid, true);
			// If native init is still not ready and BBJni.j0() returned false, the remote service
			// is stopped and given 2 s. The code then reconnects and retries native init; a failed
			// reconnect yields -3.
			if (!NativeLibLoader.isReady()) {
				if (!isVoid) {
					BBJni.O();
					RootServiceBridge.stopRemoteService(AppContext.getContext());
					try {
						Thread.sleep(2000);
					} catch (Exception ex) {
					}
					//Reconnect
					if (RootServiceBridge.connect(AppContext.getContext(), true)) {
						NativeLibLoader.initNative();
					} else {
						result = -3;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Called from both the root check and the fix install, each time off the main thread.
	 */
	private void prepareModule() {
		callRecFixInstaller.installModule(AppContext.getContext());
	}

	/**
	 * Takes no arguments and reports no progress; its result is performRootCheck's code.
	 */
	private class RootCheckTask extends AsyncTask<String, Integer, Integer> {

		@Override
		protected Integer doInBackground(String... strings) {
			return performRootCheck();
		}

		@Override
		protected void onPostExecute(Integer code) {
			// Cleared first so updateRootUi leaves the busy state, even when no host remains to
			// redraw.
			checkRunning = false;
			BaseMenuActivity actv = getHostActivity();
			if (actv == null) { return; }
			updateRootUi();

			// Releases the lock taken in onPreExecute. It is skipped when the host is gone.
			actv.unlockOrientation(ROOT_STATE_CODE);
			LogFile.writeAsync(RootServiceBridge.describe(), true);
			if (code == 0) {
				//Success
				AppSettings.setBbrecserver2Enabled(true);
			} else {
				//Failed
				String errText = null;
				if (code == -1) {
					//Recording in progress
					errText = getString(R.string.root_failed_recording);
				} else {
					//Default error
					String model = Build.MODEL;
					// Falls back to the device name when the model is blank. For example, model M1
					// with code -2 gives "[-2] " plus the general text, with %s replaced by the
					// quoted "Root M1".
					if (model == null || model.length() == 0) { model = Build.DEVICE; }
					model = "\"Root " + model + "\"";

					errText = "[" + code + "] " + getString(R.string.root_failed_general).replace("%s", model);
				}
				// If showing the dialog throws, the exception is ignored and no error is
				// displayed.
				try {
					AlertDialogFragment alert = (new AlertDialogFragment()).setMessage(errText);
					alert.show(actv.getSupportFragmentManager(), "dlg");
				} catch (Exception ex) {
				}
			}
		}

		@Override
		protected void onPreExecute() {
			BaseActivity actv = getHostActivity();
			// The lock keeps rotation from recreating the host while the check runs.
			if (actv != null) { actv.lockOrientation(ROOT_STATE_CODE); }
			updateRootUi();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}
	}


	/**
	 * Three states: busy (check running or bridge connecting) shows the root panel with its button
	 * disabled; otherwise BBJni.C() true shows only the fix panel, and false shows the root panel
	 * with the button enabled.
	 */
	private void updateRootUi() {
		BaseActivity actv = getHostActivity();
		if (actv == null) { return; }

		if (checkRunning || RootServiceBridge.isConnecting()) {
			actv.showProgress();
			captionText.setVisibility(TextView.VISIBLE);
			descText.setVisibility(TextView.VISIBLE);
			rootButton.setVisibility(Button.VISIBLE);
			rootButton.setEnabled(false);

			callRecFixCaption.setVisibility(TextView.GONE);
			callRecFixDesc.setVisibility(TextView.GONE);
			callRecFixButton.setVisibility(Button.GONE);

			// When only the bridge is connecting, no task will call back, so the method
			// reschedules itself every 500 ms until that state ends.
			if (!checkRunning && RootServiceBridge.isConnecting()) {
				final Runnable r = new Runnable() {
					@Override
					public void run() {
						updateRootUi();
					}
				};

				try {
					AppContext.getHandler().postDelayed(r, 500);
				} catch (Exception ex) {}
			}
			return;
		}

		if (BBJni.C()) {
			actv.hideProgress();
			captionText.setVisibility(TextView.GONE);
			descText.setVisibility(TextView.GONE);
			rootButton.setVisibility(Button.GONE);
			rootButton.setEnabled(false);

			callRecFixCaption.setVisibility(TextView.VISIBLE);
			callRecFixDesc.setVisibility(TextView.VISIBLE);
			callRecFixButton.setVisibility(Button.VISIBLE);
		} else {
			actv.hideProgress();
			captionText.setVisibility(TextView.VISIBLE);
			descText.setVisibility(TextView.VISIBLE);
			rootButton.setVisibility(Button.VISIBLE);
			rootButton.setEnabled(true);

			callRecFixCaption.setVisibility(TextView.GONE);
			callRecFixDesc.setVisibility(TextView.GONE);
			callRecFixButton.setVisibility(Button.GONE);
		}
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		callRecFixInstaller = new MagiskModuleInstaller();
		View viewContent = inflater.inflate(R.layout.fragment_root, container, false);
		captionText = viewContent.findViewById(R.id.textRootCaption);
		descText = viewContent.findViewById(R.id.textRootDesc);
		rootButton = viewContent.findViewById(R.id.buttonRoot);

		callRecFixCaption = viewContent.findViewById(R.id.textCallRecFixCaption);
		callRecFixDesc = viewContent.findViewById(R.id.textCallRecFixDesc);
		callRecFixButton = viewContent.findViewById(R.id.buttonCallRecFix);
		// Fills %s in the description with the quoted fix directory.
		String callRecFixDescStr = getString(R.string.root_callrecfix_desc).replace("%s", "\"" + AppHelper.getCallRecordingFixDir(false) + "\"");
		callRecFixDesc.setText(callRecFixDescStr);

		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new task starts only when none exists or the last one finished, so taps during
				// a check are ignored. An AsyncTask instance can execute only once, which is why a
				// fresh one is created each time.
				if (checkTask == null ||
						checkTask.getStatus() == AsyncTask.Status.FINISHED) {
					checkRunning = true;
					checkTask = new RootCheckTask();
					checkTask.execute();
				}
			}
		};

		rootButton.setOnClickListener(listener);
		View.OnClickListener listenerCallRecFIx = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startCallRecFixInstall();
			}
		};
		callRecFixButton.setOnClickListener(listenerCallRecFIx);

		return viewContent;
	}

	@Override
	public void onResume() {
		setMode(defaultValue);
		setActive(false);
		super.onResume();
		// Runs after super.onResume so the panels match the bridge and check state on each return.
		updateRootUi();
	}

	@Override
	public void onStop() {
		// Hides the host's indicator so a check or install still running does not leave it showing
		// after this screen stops.
		getHostActivity().hideProgress();
		super.onStop();
	}
}
