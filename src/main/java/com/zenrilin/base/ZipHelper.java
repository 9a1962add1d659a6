package com.zenrilin.base;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipHelper {
    /**
     * Extracts the named entries from a zip stream into destDir without their folders, as flatten
     * asks. Returns 1 when every named entry was extracted, 0 when some were missing, -1 on a read
     * or write error.
     */
    public static int extractEntries(InputStream zip, File destDir, ArrayList<String> names, boolean flatten) {
        int found = 0;
        try {
            destDir.mkdirs();
            ZipInputStream zis = new ZipInputStream(zip);
            ZipEntry entry;
            byte[] buffer = new byte[8192];
            while ((entry = zis.getNextEntry()) != null) {
                String fileName = new File(entry.getName()).getName();
                if (entry.isDirectory() || !names.contains(fileName)) {
                    continue;
                }
                try (OutputStream os = new FileOutputStream(new File(destDir, fileName))) {
                    int n;
                    while ((n = zis.read(buffer)) > 0) {
                        os.write(buffer, 0, n);
                    }
                }
                found++;
            }
        } catch (Exception e) {
            return -1;
        }
        return (found >= names.size()) ? 1 : 0;
    }
}
