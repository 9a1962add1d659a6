/*
 * Installs the bundled call-recording-fix module zips into sdCardAppPath when the asset copy is
 * newer than the one already there. installModule copies the existing zip to sdCardTempPath
 * through BBJni.P command strings and then reads versionCode from module.prop in both the asset
 * zip and the zip at tempPath using readVersionCode. It copies the install and uninstall zips over
 * only if the asset version is higher. Both public methods are synchronized on the instance and
 * share the temp folder and the module.prop extracted into it. The outcome and each command result
 * go to LogFile.
 */
package com.zenrilin.voiprecorder;

import android.content.Context;

import com.zenrilin.base.BBBaseFunc;
import com.zenrilin.base.LogFile;
import com.zenrilin.base.ZipHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class MagiskModuleInstaller {

    public static final String MODULE_PACKAGE = "com.zenrilin.callrecordingfix";
    public static final String INSTALL_ZIP_NAME = "CallRecordingFix_Magisk_Install.zip";
    public static final String UNINSTALL_ZIP_NAME = "CallRecordingFix_Magisk_Uninstall.zip";

    /**
     * Each folder comes as a pair from AppHelper; the temp pair is used as tempPath with java.io
     * and extractAsset, and as sdCardTempPath inside BBJni.P command strings.
     */
    private String appDataPath = AppHelper.getCallRecordingFixDir(false);
    private String sdCardAppPath = AppHelper.getCallRecordingFixDir(true);

    private String tempPath = AppHelper.getTmpDir(false);
    private String sdCardTempPath = AppHelper.getTmpDir(true);

    public MagiskModuleInstaller() {

        // Created up front because readVersionCode extracts into it and extractAsset writes there.
        File d = new File(tempPath);
        if (d.exists() == false)
            d.mkdirs();
    }

    /**
     * Returns 0 when extraction does not return 1, module.prop is absent, no versionCode= line
     * exists or its value is not a number; the first matching line wins. Only module.prop is
     * extracted, and it is deleted after reading so the next call starts clean. E.g. "
     * versionCode=24 " is trimmed and yields 24.
     */
    public synchronized int readVersionCode(InputStream is) {

        int versionCode = 0;

        ArrayList<String> filters = new ArrayList<String>();
        filters.add("module.prop");
        File tmp = new File(tempPath);
        int extractResult = ZipHelper.extractEntries(is, tmp, filters, true);
        if (extractResult == 1) {
            // Find versionCode=
            File propFile = new File(tmp, "module.prop");
            if (propFile.exists()) {
                FileInputStream fis = null;
                BufferedReader br = null;
                try {
                    fis = new FileInputStream(propFile);
                    br = new BufferedReader(new InputStreamReader(fis));
                    String line;

                    while ((line = br.readLine()) != null) {
                        line = line.trim();
                        if (line.startsWith("versionCode=")) {
                            String sub = line.substring("versionCode=".length());
                            versionCode = Integer.valueOf(sub);
                            break;
                        }
                    }

                } catch (Exception e) {
                }

                // Closing the BufferedReader closes the wrapped stream too, so fis is closed
                // directly only when the reader was never created.
                try {
                    if (br != null)
                        br.close();
                    else if (fis != null)
                        fis.close();
                } catch (Exception e) {
                }

                propFile.delete();
            }
        }

        return versionCode;
    }

    public synchronized void installModule(Context context) {

        InputStream file = null;
        int uid = BBBaseFunc.getAppUid();

        int assetsVersionCode = 0;
        int sdcardVersionCode = 0;
        // Every result starts at -100 so the log shows which commands never ran; only readResult
        // gates later steps.
        int readResult = -100;
        int writeResult0 = -100;
        int writeResult1 = -100;
        int writeResult2 = -100;

        String inputFile = tempPath + File.separator + INSTALL_ZIP_NAME;
        String outputFile = sdCardTempPath + File.separator + INSTALL_ZIP_NAME;

        // Copy the current module zip into the temp folder so its version can be read
        String cmd = "cp \"" + sdCardAppPath + File.separator + INSTALL_ZIP_NAME + "\" \"" + outputFile + "\" 0 0";
        // The chown and chmod commands, which give the staged copy this app's uid and mode 0666,
        // run only when this copy returns 0.
        readResult = BBJni.P(cmd);
        if (readResult == 0) {
            cmd = "chown \"" + outputFile + "\" " + uid + " " + uid + " 0";
            BBJni.P(cmd);

            cmd = "chmod \"" + outputFile + "\" 0666 NULL 0";
            BBJni.P(cmd);
        }

        // A missing asset leaves file null and both versions 0, so nothing is installed.
        try {
            file = context.getAssets().open("callrecordingfix" + File.separator + INSTALL_ZIP_NAME);
        } catch (Exception e) {
        }

        if (file != null) {
            assetsVersionCode = readVersionCode(file);
            // The existing zip is read only after the asset version parsed; if it can't be opened,
            // sdcardVersionCode stays 0 and any positive asset version wins, e.g. asset 5 against
            // no zip installs.
            if (assetsVersionCode > 0) {
                FileInputStream existingZip = null;
                try {
                    existingZip = new FileInputStream(new File(inputFile));
                } catch (Exception e) {
                }
                if (existingZip != null)
                    sdcardVersionCode = readVersionCode(existingZip);
            }
        }

        // Delete the temp zip
        cmd = "rm \"" + outputFile + "\" 0";
        BBJni.P(cmd);

        // Strictly newer only: equal versions such as 5 and 5 skip the install, and so does an
        // asset whose version read as 0.
        if (assetsVersionCode > sdcardVersionCode) {

            // Both zips are extracted into tempPath, and the copy commands below read them back
            // through sdCardTempPath.
            BBBaseFunc.extractAsset("callrecordingfix" + File.separator + INSTALL_ZIP_NAME, tempPath, INSTALL_ZIP_NAME);

            BBBaseFunc.extractAsset("callrecordingfix" + File.separator + UNINSTALL_ZIP_NAME, tempPath, UNINSTALL_ZIP_NAME);

            // Create the module folder and copy both zips into it
            cmd = "mkdir \"" + sdCardAppPath + "\" 1 NULL NULL 0777 NULL";
            // This result and the two copy results are only recorded for the log; later steps run
            // whatever they return.
            writeResult0 = BBJni.P(cmd);

            cmd = "cp \"" + sdCardTempPath +
                File.separator + INSTALL_ZIP_NAME + "\" \"" + sdCardAppPath +
                File.separator + INSTALL_ZIP_NAME + "\" 0 0";
            writeResult1 = BBJni.P(cmd);

            cmd = "cp \"" + sdCardTempPath + File.separator + UNINSTALL_ZIP_NAME + "\" \"" + sdCardAppPath +
                File.separator + UNINSTALL_ZIP_NAME + "\" 0 0";
            writeResult2 = BBJni.P(cmd);

            // Delete the extracted zips from the temp folder
            cmd = tempPath + File.separator + INSTALL_ZIP_NAME;
            File d = new File(cmd);
            if (d.exists())
                d.delete();

            cmd = tempPath + File.separator + UNINSTALL_ZIP_NAME;
            d = new File(cmd);
            if (d.exists())
                d.delete();

        }

        String message = "assetsVersionCode=" + assetsVersionCode +
                ", sdcardVersionCode=" + sdcardVersionCode +
                ", readResult=" + readResult +
                ", writeResult0=" + writeResult0 +
                ", writeResult1=" + writeResult1 +
                ", writeResult2=" + writeResult2;

        LogFile.write(message, true);
    }
}
