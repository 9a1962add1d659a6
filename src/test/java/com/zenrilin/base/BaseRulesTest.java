package com.zenrilin.base;

import static org.junit.Assert.assertEquals;

import com.zenrilin.voiprecorder.MagiskModuleInstaller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Rules that no job reaches here: a language with a region, and a root module's version. */
@RunWith(RobolectricTestRunner.class)
public class BaseRulesTest {

    @Test
    public void languageCodeWithRegionBecomesLanguageAndCountry() {
        assertEquals(new Locale("zh", "CN"), LocaleContextWrapper.toLocale("zh-rCN", false));
    }

    private static ByteArrayInputStream moduleZip(String entry) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write("id=fix\n versionCode=7 \n".getBytes("UTF-8"));
        }
        return new ByteArrayInputStream(bytes.toByteArray());
    }

    @Test
    public void moduleVersionIsReadFromItsPropertiesOrIsZero() throws Exception {
        MagiskModuleInstaller installer = new MagiskModuleInstaller();
        assertEquals(7, installer.readVersionCode(moduleZip("module.prop")));
        assertEquals(0, installer.readVersionCode(moduleZip("other.prop")));
    }
}
