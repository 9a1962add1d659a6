/*
 * Drives whole recordings through RecordService under Robolectric. The helpers make an emulator
 * whose microphone yields a sine tone, give the AAC and AMR-WB encoders pass-through codecs and
 * set the format preferences. They then move time on in steps, so that queued service starts are
 * delivered and the main looper runs. Each test starts recording from a different control: the
 * home screen's button, the notification's buttons or the floating overlay. Each then reads the
 * single finished file back from the active storage folder and checks its header. The static
 * controller and start counter last through a test, and tearDown destroys the service so the next
 * test begins without one.
 */
package com.zenrilin.voiprecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.zenrilin.base.AppContext;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** Recording from each of the three places a user starts it, in each file format. */
@RunWith(RobolectricTestRunner.class)
public class RecordingJobTest {

    /**
     * The controller for the service instance the helpers built; it is replaced once that instance
     * stops running.
     */
    private static ServiceController<RecordService> service;
    /**
     * Grows with each delivery, so every startCommand gets a new start id.
     */
    private static int startId;

    /** The system's part: a started service is created and handed its intents. */
    static void deliverServiceStarts() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // Started services are only queued on the shadow application, so each pending intent is
        // taken here and delivered by hand.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // A service is built only when there is none or the last one stopped; otherwise later
            // intents reach the same instance.
            if (service == null || !RecordService.isInstanceRunning()) {
                service = Robolectric.buildService(RecordService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Lets time pass on the phone: its clock, main thread and started services. */
    static void run(long ms) throws Exception {
        // Each 50 ms step delivers pending starts, moves the main looper's clock 50 ms and sleeps
        // 50 ms of real time, so the microphone's timed reads keep pace; run(1500) makes 30 steps.
        for (long t = 0; t < ms; t += 50) {
            deliverServiceStarts();
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
    }

    static void waitFor(Callable<Boolean> done) throws Exception {
        // At most 200 polls of 50 ms each, about 10 seconds; the last assertTrue fails the test if
        // the condition never came true.
        for (int i = 0; i < 200 && !done.call(); i++) {
            run(50);
        }
        assertTrue(done.call());
    }

    /** An emulator (without root the service records only there) whose microphone hears a tone. */
    static void phoneWithMicrophone(String format) {
        ShadowBuild.setDevice("generic");
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int t;

            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                try {
                    // 16000 samples a second at 2 bytes each is 32000 bytes a second, or 32 a
                    // millisecond, so a 3200-byte read sleeps 100 ms.
                    Thread.sleep(sizeInBytes / 32); // as fast as 16 kHz mono
                } catch (InterruptedException e) {
                    // An interrupted read returns no data rather than throwing.
                    return 0;
                }
                // Writes 16-bit little-endian samples, low byte first, at amplitude 8000; t
                // carries over between reads so the sine goes on smoothly, and a trailing odd byte
                // is left untouched.
                for (int i = 0; i + 1 < sizeInBytes; i += 2, t++) {
                    short v = (short) (8000 * Math.sin(t / 10.0));
                    audioData[offsetInBytes + i] = (byte) v;
                    audioData[offsetInBytes + i + 1] = (byte) (v >> 8);
                }
                return sizeInBytes;
            }
        });
        // Its encoders take a whole microphone chunk per input buffer (Robolectric's default is 512 bytes).
        for (String mime : new String[] {"audio/mp4a-latm", "audio/amr-wb"}) {
            // Input and output buffers of 8192 bytes, and the codec copies its input to its output
            // unchanged.
            ShadowMediaCodec.addEncoder(mime, new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
        }
        LauncherTest.grantAll();
        useFormat(format);
    }

    static void useFormat(String format) {
        // commit() writes at once, so the values hold before the next recording starts; 16000 Hz
        // matches the microphone's pace and the WAV test's 32000 bytes a second.
        AppContext.getPreferences().edit()
                .putString(AppSettings.PREF_RECORDING_TYPE, "1")
                .putString(AppSettings.PREF_AUDIO_FILE_FORMAT, format)
                .putString(AppSettings.PREF_AUDIO_SAMPLING_RATE, "16000")
                .putBoolean(AppSettings.PREF_AUDIO_STEREO, false)
                .commit();
    }

    /** The one finished recording: listed, and in the save folder under its final name. */
    static byte[] recorded(String extension) throws Exception {
        // Waits for an entry, then requires exactly one, so a recording left over from an earlier
        // step fails here.
        waitFor(() -> RecordingList.getRecordings().size() > 0);
        assertEquals(1, RecordingList.getRecordings().size());
        RecordInfo info = RecordingList.getRecordings().get(0);
        assertTrue(info.fileName, info.fileName.endsWith(extension));
        assertTrue(info.sequence >= 1);
        // The folder must hold only the listed file, under the same name.
        File[] files = new File(RecordingStorage.getActive().path).listFiles();
        assertEquals(1, files.length);
        assertEquals(info.fileName, files[0].getName());
        byte[] bytes = Files.readAllBytes(files[0].toPath());
        // Deleting the file and clearing the list let a later recording in the same test find
        // exactly one again.
        files[0].delete();
        RecordingList.clearAll();
        return bytes;
    }

    @After
    public void tearDown() {
        if (service != null) {
            // Destroying the service keeps it from being seen as running by the next test.
            service.destroy();
        }
        service = null;
    }

    @Test
    public void bootBroadcastStartsTheServiceInTheForeground() throws Exception {
        LauncherTest.grantAll();
        // setPackage makes the broadcast explicit to the app's own package.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        waitFor(RecordService::isSessionActive);
        NotificationManager nm = (NotificationManager) AppContext.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // The service posts its notification under id 1; the session is up but nothing is
        // recording yet.
        assertNotNull(shadowOf(nm).getNotification(1));
        assertFalse(RecordService.isRecordingNow());
    }

    @Test
    public void recordButtonRecordsWavAndMp3() throws Exception {
        phoneWithMicrophone("0");
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class,
                new Intent().putExtra("dest", ActivityMain.DEST_HOME)).setup().get();
        View button = main.findViewById(R.id.fab);
        // Index 0 counts onStarted and index 1 counts onPrepared; an array lets the anonymous
        // listener change them.
        int[] started = {0, 0};
        RecordService.SessionListener listener = new RecordService.SessionListener() {
            public void onStarted() { started[0]++; }
            public void onInterrupted() { }
            public void onFinished() { }
            public void onResumed() { }
            public void onPrepared() { started[1]++; }
        };
        RecordService.addListener(listener);

        button.performClick();
        waitFor(RecordService::isRecordingNow);
        run(1500);
        RecordService.removeListener(listener);
        assertEquals(1, started[0]); // the first segment's start reaches the session listeners
        assertEquals(1, started[1]); // and so does the session's preparation, once
        // About 1.5 to 2 seconds of recording gives 1 or 2 here, where milliseconds would be well
        // over 1000.
        assertTrue(RecordService.getElapsedTime() <= 3); // whole seconds, not milliseconds
        button.performClick();
        byte[] wav = recorded(".wav");
        assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        // The data chunk's size is at offset 40, the RIFF size at 4 and the byte rate at 28; 16000
        // Hz × 1 channel × 2 bytes = 32000.
        int dataBytes = header.getInt(40);
        assertEquals(wav.length - 44, dataBytes);
        assertEquals(wav.length - 8, header.getInt(4));
        assertEquals(32000, header.getInt(28)); // bytes a second
        assertTrue(dataBytes > 16000); // more than half a second of 16 kHz mono

        // Only the preference changes; the same service is expected to pick up the new format on
        // the next start.
        useFormat("31");
        button.performClick();
        waitFor(RecordService::isRecordingNow);
        run(1500);
        button.performClick();
        byte[] mp3 = recorded(".mp3");
        // An MPEG audio frame begins with 11 sync bits set: the whole first byte and the top three
        // bits of the second.
        assertEquals(0xff, mp3[0] & 0xff); // an MPEG audio frame
        assertEquals(0xe0, mp3[1] & 0xe0);
    }

    private static void tapNotificationButton(int id) throws Exception {
        // Gives the service time to redraw its notification after the last change of state.
        run(100);
        NotificationManager nm = (NotificationManager) AppContext.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(1);
        assertNotNull(n);
        Context context = RuntimeEnvironment.getApplication();
        // The notification's RemoteViews are inflated into real views so that its buttons can be
        // clicked.
        View views = n.contentView.apply(context, new FrameLayout(context));
        View button = views.findViewById(id);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        // The button's click is recorded as a started activity; building that activity from the
        // intent runs its code for the tap.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Robolectric.buildActivity(ActivityNotification.class, next).setup();
    }

    @Test
    public void notificationButtonsRecordPauseResumeAndStopAnMp4() throws Exception {
        phoneWithMicrophone("2");
        // Only queues the start; waitFor's steps deliver it.
        RecordService.requestStart();
        waitFor(RecordService::isSessionActive);

        tapNotificationButton(R.id.imageStartResume);
        waitFor(RecordService::isRecordingNow);
        run(1000);
        tapNotificationButton(R.id.imagePause);
        waitFor(RecordService::isPausedNow);
        run(500);
        tapNotificationButton(R.id.imageStartResume);
        waitFor(RecordService::isRecordingNow);
        run(1000);
        tapNotificationButton(R.id.imageStop);
        byte[] mp4 = recorded(".mp4");
        assertTrue(mp4.length > 16000);
        assertFalse(RecordService.isRecordingNow());
    }

    @Test
    public void overlayButtonsRecordPauseResumeAndStopAnAmr() throws Exception {
        phoneWithMicrophone("3");
        // With overlays allowed, FloatingButtons can add its windows to the window manager.
        ShadowSettings.setCanDrawOverlays(true);
        RecordService.requestStart();
        waitFor(RecordService::isSessionActive);
        FloatingButtons.showDefault();
        run(100);

        overlayButton(R.id.imageStart).performClick();
        waitFor(RecordService::isRecordingNow);
        run(1000);
        overlayButton(R.id.imagePauseResume).performClick();
        waitFor(RecordService::isPausedNow);
        run(500);
        overlayButton(R.id.imagePauseResume).performClick();
        waitFor(RecordService::isRecordingNow);
        run(1000);
        overlayButton(R.id.imageStop).performClick();
        byte[] amr = recorded(".amr");
        // AMR-WB files open with this 9-byte magic line.
        assertEquals("#!AMR-WB\n", new String(amr, 0, 9, "US-ASCII"));
    }

    /** The overlay's button, after a tap on its logo if it is shrunk. */
    private static View overlayButton(int id) throws Exception {
        run(100);
        View logo = null;
        WindowManager wm = (WindowManager) AppContext.getContext().getSystemService(Context.WINDOW_SERVICE);
        // Any shown match is returned at once; otherwise the logo of the last window searched is
        // kept.
        for (View root : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            View v = root.findViewById(id);
            if (v != null && v.isShown()) {
                return v;
            }
            logo = root.findViewById(R.id.imageZenrilin);
        }
        // No window showed the button, so the overlay counts as shrunk: its logo is tapped and the
        // search runs again.
        assertNotNull(logo);
        logo.performClick();
        return overlayButton(id);
    }
}
