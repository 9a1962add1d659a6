/*
 * Packs every file under a folder into a new zip: zipDirectory opens the output and hands the walk
 * to addFiles, which recurses into subfolders, names each entry by its folder path plus file name,
 * and leaves out the zip being written.
 */
package com.zenrilin.base;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {
    /** Writes every file under dirPath into a new zip at zipPath, with paths relative to dirPath. */
    public static void zipDirectory(String zipPath, String dirPath) throws IOException {
        File dir = new File(dirPath);
        File zipFile = new File(zipPath);
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile))) {
            // The zip's canonical path is passed down so the zip is skipped even when zipPath lies
            // inside dirPath.
            addFiles(zos, dir, "", zipFile.getCanonicalPath());
        }
    }

    private static void addFiles(ZipOutputStream zos, File dir, String prefix, String skip) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        byte[] buffer = new byte[8192];
        for (File f : files) {
            if (f.isDirectory()) {
                addFiles(zos, f, prefix + f.getName() + "/", skip);
            } else if (!f.getCanonicalPath().equals(skip)) {
                zos.putNextEntry(new ZipEntry(prefix + f.getName()));
                try (InputStream is = new FileInputStream(f)) {
                    int n;
                    while ((n = is.read(buffer)) > 0) {
                        zos.write(buffer, 0, n);
                    }
                }
                zos.closeEntry();
            }
        }
    }
}
