/*
 * Gathers support diagnostics into log folders, zips the first log root and offers the zip to an
 * email app through a chooser. collectDiagnostics must run before sendLogsByEmail, which acts only
 * when the zip at logZipPath exists and is non-empty. Collection writes device and app facts
 * through LogFile, copies system property files, runs an extracted shell script through a chain of
 * fallbacks, and passes the copied-files folder to processLogFilesRecursive before zipping.
 * Several steps run only when BBJni.C() returns true, and most failures are swallowed so
 * collection carries on.
 */
package com.zenrilin.voiprecorder;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.zenrilin.base.BBBaseFunc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

public class SupportLogs {
	/**
	 * Computed once when the class loads from the first log root; collectDiagnostics and
	 * sendLogsByEmail both rely on this same path.
	 */
	private static final String logZipPath = AppHelper.getLogDir(false) + File.separator + "voiprecorder_logs.zip";

	public static void processLogFilesRecursive(File file) {
		if (file != null) {
			// listFiles returns null for a non-directory or on an I/O error, so such inputs, like
			// a null file, are skipped quietly. The walk is depth first and hands the absolute
			// path of each regular file to BBJni.X.
			File[] childList = file.listFiles();
			if (childList != null) {
				for (File child : childList) {
					if (child.isDirectory()) {
						processLogFilesRecursive(child);
					} else if (child.isFile()) {
						BBJni.X(child.getAbsolutePath(), true, ".orig");
					}
				}
			}
		}
	}

	public static boolean sendLogsByEmail(Context context) {
		// Starts true, so the result is false only when a non-empty zip exists and no activity can
		// take the intent; a missing or empty zip returns true without sending.
		boolean sent = true;
		File zipFile = new File(logZipPath);
		if (zipFile.exists() && zipFile.length() > 0) {
			String deviceLabel = "";
			// Avoids naming the maker twice when the model already contains it, ignoring case:
			// maker "M" with model "M X1" gives "M X1 Android " followed by the release.
			if (Build.MODEL.toLowerCase().contains(Build.MANUFACTURER.toLowerCase())) {
				deviceLabel = Build.MODEL + " Android " + Build.VERSION.RELEASE;
			} else {
				deviceLabel = Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE;
			}
			String buildNumber = BBBaseFunc.getVersionWithBuild(R.raw.buildnumber);
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("message/rfc822");
			intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@app.example"});
			intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.msg_email_subject_text) + " (V" + buildNumber + ")");
			// String.replace swaps every "%s" in the body text for the device label.
			intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.msg_email_body_text).replace("%s", deviceLabel));
			// Older SDKs get a plain file URI; newer ones get the URI from
			// FileProvider.getUriForPath for the same zip path.
			if (BBBaseFunc.isOldSdk()) {
				Uri contentUri = Uri.fromFile(zipFile);
				intent.putExtra(Intent.EXTRA_STREAM, contentUri);
			} else {
				intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForPath(logZipPath));
			}
			// Lets the receiving app read the attached URI.
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			PackageManager packageManager = context.getPackageManager();
			List<ResolveInfo> resInfoList = packageManager.queryIntentActivities(intent, PackageManager.GET_SIGNATURES);
			if (resInfoList.size() < 1) {
				sent = false;
			} else {
				// Called before the chooser opens; if starting it throws, the error is swallowed
				// and the method still reports sent.
				ActivityMain.markExpectingResult();
				try {
					context.startActivity(Intent.createChooser(intent, context.getString(R.string.general_create_email)));
				} catch (Exception e) {
				}
			}
		}
		return sent;
	}

	public static void collectDiagnostics() {
		// Two log roots are used: getLogDir(false) is the one zipped later, while getLogDir(true)
		// receives the property copies and is named in several command strings.
		String logRndRootPath = AppHelper.getLogDir(false);
		String logFixRootPath = AppHelper.getLogDir(true);
		String logRndDirPath = logRndRootPath + File.separator + "built-in_files_copied";
		String logFixDirPath = logFixRootPath + File.separator + "built-in_files_copied";
		boolean deviceRooted = BBJni.C();
		if (deviceRooted) {
			BBJni.P("rm \"" + logFixDirPath + "\" 1");
		}
		AppHelper.ensureLogDir();
		File trgDir = new File(logRndDirPath);
		// The copied-files folder under the first root is removed and recreated so files from an
		// earlier run do not reach the zip.
		if (trgDir.isDirectory()) {
			BBBaseFunc.deleteRecursive(trgDir);
		}
		trgDir.mkdirs();
		com.zenrilin.base.LogFile.write(BBBaseFunc.getDeviceInfo(), true);
		com.zenrilin.base.LogFile.write(RootServiceBridge.describe(), true);
		com.zenrilin.base.LogFile.write("zenrilin.callrecordingfix.mver=" + BBJni.A(), true);
		com.zenrilin.base.LogFile.write(BBJni.m(), true);
		com.zenrilin.base.LogFile.write(BBJni.i0(), true);
		String stringSku = BillingManager.getInstance().getSkuTitle();
		// An empty SKU title is logged as ERR, any other as OK.
		com.zenrilin.base.LogFile.write("Google Play " + (TextUtils.isEmpty(stringSku) ? "ERR" : "OK"), true);
		AppHelper.copyFile("/system/build.prop", logFixDirPath + File.separator + "build.prop");
		AppHelper.copyFile("/oem/oem.prop", logFixDirPath + File.separator + "oem.prop");
		if (deviceRooted) {
			String stringCards = BBJni.R("content /proc/asound/cards 0 0", 16 * 1024);
			String stringPcm = BBJni.R("content /proc/asound/pcm   0 0", 16 * 1024);
			// The output file is written only if at least one read is non-empty; the cards text,
			// when present, is always followed by two newlines.
			if (!TextUtils.isEmpty(stringCards) || !TextUtils.isEmpty(stringPcm)) {
				String outFilePath = logRndRootPath + File.separator + "voiprecorder_cp.dat";
				try {
					OutputStream outputStream = new FileOutputStream(outFilePath);
					if (!TextUtils.isEmpty(stringCards)) {
						outputStream.write(stringCards.getBytes(), 0, stringCards.length());
						outputStream.write("\n\n".getBytes(), 0, 2);
					}
					if (!TextUtils.isEmpty(stringPcm)) {
						outputStream.write(stringPcm.getBytes(), 0, stringPcm.length());
					}
					outputStream.close();
				} catch (Exception e) {
				}
			}
		}
		String srcFilePathR = AppHelper.getTmpDir(false) + File.separator + "process_sysfiles.sh";
		String srcFilePathF = AppHelper.getTmpDir(true) + File.separator + "process_sysfiles.sh";
		String outFilePathR = logRndRootPath + File.separator + "voiprecorder_al.dat";
		String outFilePathF = logFixRootPath + File.separator + "voiprecorder_al.dat";
		String cmdLineR = "sh \"" + srcFilePathR + "\" \"" + outFilePathR + "\"";
		String cmdLineF = "sh \"" + srcFilePathF + "\" \"" + outFilePathF + "\"";
		(new File(outFilePathR)).delete();
		// The old output was deleted just above so the existence checks below reflect only this
		// run.
		BBBaseFunc.extractAsset("scripts/process_sysfiles.sh", AppHelper.getTmpDir(false), "process_sysfiles.sh");
		String kind = "";
		// Without deviceRooted there is one local run in "native" mode. Otherwise the attempts go
		// in order: root_java with the second-root script, root_java with the first-root script,
		// BBJni.S with root_native, then a local root-native-local run. Each attempt is judged
		// only by whether outFilePathR now exists, and kind keeps the label of the attempt that
		// produced it.
		if (!deviceRooted) {
			kind = "native";
			BBBaseFunc.execCommand(cmdLineR + " " + kind);
		} else {
			com.zenrilin.base.ShellUtils.runSingleCommand(true, cmdLineF + " root_java", null, 0);
			File outFile = new File(outFilePathR);
			if (!outFile.exists()) {
				com.zenrilin.base.ShellUtils.runSingleCommand(true, cmdLineR + " root_java", null, 0);
				outFile = new File(outFilePathR);
				if (!outFile.exists()) {
					BBJni.S(cmdLineF + " root_native");
					outFile = new File(outFilePathR);
					if (!outFile.exists()) {
						kind = "root-native-local";
						BBBaseFunc.execCommand(cmdLineR + " " + kind);
					} else {
						kind = "root_native";
					}
				} else {
					kind = "root_java";
				}
			} else {
				kind = "root_java";
			}
		}
		File outFile = new File(outFilePathR);
		// If no attempt left output, an ERROR line naming the command and mode is written in its
		// place, so the zip still records what was tried.
		if (!outFile.exists()) {
			BBBaseFunc.execCommand("echo 'ERROR: " + cmdLineR + " " + kind + "' > \"" + outFilePathR + "\"");
		}
		(new File(srcFilePathR)).delete();
		if (deviceRooted) {
			String systemBackupPath = (File.separator + "data" + File.separator + "local" + File.separator) + "BBBootBak/system";
			String vendorBackupPath = (File.separator + "data" + File.separator + "local" + File.separator) + "BBBootBak/vendor";
			String bootLogPath = (File.separator + "data" + File.separator + "local" + File.separator) + "BBBootLog";
			String moduleFlagsPath = (File.separator + "data" + File.separator + "adb" + File.separator) + "modules/CallRecordingFix/*.flg";
			BBJni.P("cp " + systemBackupPath + " \"" + logFixDirPath + "\" 1 0");
			BBJni.P("cp " + vendorBackupPath + " \"" + logFixDirPath + "\" 1 0");
			BBJni.P("cp " + bootLogPath + " \"" + logFixRootPath + "\" 1 0");
			BBJni.P("cp " + moduleFlagsPath + " \"" + logFixRootPath + "\" 1 0");
		}
		if (deviceRooted) {
			// The app uid fills both owner and group in the chown string, followed by the 0664 and
			// 0775 mode strings in the chmod string.
			int appUid = BBBaseFunc.getAppUid();
			BBJni.P("chown \"" + logFixRootPath + "\" " + appUid + " " + appUid + " 1");
			BBJni.P("chmod \"" + logFixRootPath + "\" 0664 0775 1");
		}
		// The file is deleted before zipping, so it is left out of the zip.
		if (NativeLibLoader.isReady()) {
			String filePathNN = logRndRootPath + File.separator + "voiprecorder_lg.ms2";
			(new File(filePathNN)).delete();
		}
		// Only the copied-files folder under the first root is processed, and this happens before
		// zipping so the zip holds the processed files.
		processLogFilesRecursive(trgDir);
		try {
			String filePathZ = logZipPath;
			// Only the first log root is zipped. Failures are ignored, which leaves no new zip and
			// makes a later sendLogsByEmail send nothing: an earlier zip is removed first.
			new File(filePathZ).delete();
			com.zenrilin.base.ZipUtils.zipDirectory(filePathZ, logRndRootPath);
			BBBaseFunc.setFilePermissions(filePathZ, "0664");
		} catch (Exception e) {
		}
	}
}
