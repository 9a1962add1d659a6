package com.zenrilin.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class BaseRulesTest {

    @Test
    public void languageCodesBecomeLocales() {
        assertEquals(new Locale("zh", "CN"), LocaleContextWrapper.toLocale("zh-rCN", false));
        assertEquals(new Locale("en"), LocaleContextWrapper.toLocale("en", false));
        assertEquals(new Locale("iw"), LocaleContextWrapper.toLocale("iw", false));
        assertNull(LocaleContextWrapper.toLocale("", false));
        assertEquals("zh", LocaleContextWrapper.wrap(RuntimeEnvironment.getApplication(), "zh-rTW")
                .getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void storageFolderReadsBackFromItsEncodedForm() throws Exception {
        File dir = Files.createTempDirectory("rec").toFile();
        StorageTask folder = new StorageTask(0, dir.getAbsolutePath(), null);
        StorageTask back = new StorageTask(folder.encode());
        assertEquals(0, back.type);
        assertEquals(dir.getAbsolutePath(), back.path);
        assertTrue(back.isSameLocation(folder));
        assertNull(new StorageTask((String) null).getDirectory());

        assertTrue(folder.createFile("a.wav"));
        StorageTask other = new StorageTask(0, Files.createTempDirectory("rec2").toString(), null);
        assertTrue(StorageTask.moveFile(folder, other, "a.wav", false));
        assertTrue(other.fileExists("a.wav"));
        assertTrue(!folder.fileExists("a.wav"));
    }

    @Test
    public void zipWrittenAndReadBack() throws Exception {
        File dir = Files.createTempDirectory("logs").toFile();
        new File(dir, "sub").mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "sub/module.prop"))) {
            out.write("versionCode=7\n".getBytes("UTF-8"));
        }
        File zip = new File(dir, "logs.zip");
        ZipUtils.zipDirectory(zip.getPath(), dir.getPath());
        File dest = Files.createTempDirectory("out").toFile();
        int result;
        try (FileInputStream in = new FileInputStream(zip)) {
            result = ZipHelper.extractEntries(in, dest, new ArrayList<>(Arrays.asList("module.prop")), true);
        }
        assertEquals(1, result);
        assertEquals("versionCode=7\n", new String(Files.readAllBytes(new File(dest, "module.prop").toPath()), "UTF-8"));
        try (FileInputStream in = new FileInputStream(zip)) {
            assertEquals(0, ZipHelper.extractEntries(in, dest, new ArrayList<>(Arrays.asList("missing")), true));
        }
    }
}
