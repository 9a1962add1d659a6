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
     * Extracts the named entries (all of them when names is null) from a zip stream into destDir;
     * flatten drops the entries' folders. Returns 1 when every named entry was extracted, 0 when
     * some were missing, -1 on a read or write error.
     */
    public static int extractEntries(InputStream zip, File destDir, ArrayList<String> names, boolean flatten) {
        int found = 0;
        try {
            destDir.mkdirs();
            String root = destDir.getCanonicalPath() + File.separator;
            ZipInputStream zis = new ZipInputStream(zip);
            ZipEntry entry;
            byte[] buffer = new byte[8192];
            while ((entry = zis.getNextEntry()) != null) {
                String name = entry.getName();
                String fileName = new File(name).getName();
                if (entry.isDirectory() || (names != null && !names.contains(name) && !names.contains(fileName))) {
                    continue;
                }
                File out = new File(destDir, flatten ? fileName : name);
                if (!out.getCanonicalPath().startsWith(root)) {
                    continue;
                }
                out.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(out)) {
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
        return (names == null || found >= names.size()) ? 1 : 0;
    }
}
