/*
 * Runs four unrelated checks: parsing a resource-style language code, reading versionCode from a
 * module zip that moduleZip builds in memory, ShellUtils returning from commands that never stop
 * writing, and BlockingRunner's timed and untimed waits. Each test builds its own inputs, so they
 * share no state.
 */
package com.zenrilin.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenrilin.voiprecorder.MagiskModuleInstaller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Rules that no job reaches here: a language with a region, a root module's version, commands whose
 * output outruns what is read, and waits on a task.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseRulesTest {

    @Test
    public void languageCodeWithRegionBecomesLanguageAndCountry() {
        // In "zh-rCN" the "-r" marks the region, which gives language zh and country CN.
        assertEquals(new Locale("zh", "CN"), LocaleContextWrapper.toLocale("zh-rCN", false));
    }

    private static ByteArrayInputStream moduleZip(String entry) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(entry));
            // The spaces around versionCode=7 check that the value is read despite padding.
            zip.write("id=fix\n versionCode=7 \n".getBytes("UTF-8"));
        }
        return new ByteArrayInputStream(bytes.toByteArray());
    }

    @Test
    public void moduleVersionIsReadFromItsPropertiesOrIsZero() throws Exception {
        MagiskModuleInstaller installer = new MagiskModuleInstaller();
        assertEquals(7, installer.readVersionCode(moduleZip("module.prop")));
        // The same content under another entry name gives 0, so only module.prop is read.
        assertEquals(0, installer.readVersionCode(moduleZip("other.prop")));
    }

    @Test(timeout = 20000)
    public void commandsThatKeepWritingEnd() {
        assertEquals(0, ShellUtils.execAndWait("seq 200000"));
        ArrayList<String> lines = new ArrayList<>();
        long start = System.currentTimeMillis();
        // yes writes without end; asking for 3 lines must return once they are read, not after the
        // shell's 60 s sleep.
        assertEquals(0, ShellUtils.runSingleCommand(false, "yes; sleep 60", lines, 3));
        assertEquals(3, lines.size());
        assertTrue(System.currentTimeMillis() - start < 10000); // the shell was not waited for
    }

    @Test(timeout = 20000)
    public void waitsEndWithTheirOwnTask() {
        BlockingRunner runner = new BlockingRunner();
        long start = System.currentTimeMillis();
        // The task sleeps 1000 ms against a 100 ms limit, so false is returned and the call ends
        // well before the task does.
        assertFalse(runner.runWithTimeout(100, TimeUnit.MILLISECONDS, () -> sleep(1000)));
        assertTrue(System.currentTimeMillis() - start < 900);

        boolean[] done = {false};
        runner.runAndWait(() -> { sleep(2000); done[0] = true; });
        assertTrue(done[0]); // the earlier task's end did not end this wait

        runner.runAndWait(() -> { throw new IllegalStateException("task failed"); });
        // After a task that threw, the runner still takes new work and finishes it within the
        // limit.
        assertTrue(runner.runWithTimeout(1, TimeUnit.SECONDS, () -> { }));
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
