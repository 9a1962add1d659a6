/*
 * Runs recording sessions inside a message-loop service. Static request methods pack a command
 * into an Intent, then either post it to the live instance as work message 1 with a 50 ms delay or
 * start the service with it. onWorkMessage dispatches the command. startRecording builds a
 * RecordingConfig from AppSettings, screen size and storage, and hands it with a RecordingListener
 * to a new RecordingSession. The listener's callbacks refresh the notification and floating
 * buttons, fan out to the static SessionListeners and reschedule AudioRouteTask. The live instance
 * sits in a lock-guarded static field that onCreate sets and onDestroy clears.
 */
package com.zenrilin.voiprecorder;

import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.MediaRecorder;
import android.os.Build;
import android.view.Surface;

import com.zenrilin.av.ActivityScreenCapturePermission;
import com.zenrilin.av.AudioRouteState;
import com.zenrilin.av.AudioStreamSource;
import com.zenrilin.av.MediaUtils;
import com.zenrilin.av.Mp3Writer;
import com.zenrilin.av.RecordingSource;
import com.zenrilin.av.RecordingSession;
import com.zenrilin.av.RecordingSession.RecordingConfig;
import com.zenrilin.av.RecordingSession.RecordingListener;
import com.zenrilin.base.BBBaseFunc;
import com.zenrilin.base.AppContext;
import com.zenrilin.base.EventTags;

import java.io.File;
import java.util.ArrayList;

// 녹음 세션을 관리하는 서비스.
public class RecordService extends TaskManager {

	/**
	 * Preferences key for the number of the current working file, which nextWorkingFileName reads
	 * and advances.
	 */
	public final static String PREF_WORKING_FILE_SN = "pref_item_working_file_name_sn";

	interface SessionListener {
		void onStarted();
		void onInterrupted();
		void onFinished();
		void onResumed();
		void onPrepared();
	}

	/**
	 * Guards onServiceStart so its setup runs once until releaseSession clears the flag.
	 */
	private volatile boolean running = false;

	/**
	 * Shared by all instances. Every session callback iterates it, and addListener keeps it free
	 * of equal duplicates.
	 */
	private static ArrayList<SessionListener> listeners = new ArrayList<SessionListener>();

	private RecordingConfig currentConfig = null;
	/**
	 * Config of the most recent segment start. startRecording compares its size with the new
	 * config's to decide whether to clear the screen-capture permission result.
	 */
	private RecordingConfig lastConfig = null;
	private RecordingSession session = null;
    private int orientation = 0;
	/**
	 * Remembered so that two consecutive sessions never get the same id.
	 */
	private int lastSessionId = 0;

	private int startType = 0;
	/**
	 * Set by stopSession before the session stops, then handed by onFinished to
	 * DurationUpdateTask.
	 */
	private int stopReason = 0;

	public static void postCheck(long delay) {
		RecordService rs = currentInstance();
		// With no live instance, the check is silently skipped.
		if (rs != null)
			new RecordCheckTask(rs).waitFor(delay);
	}

	public static void deleteWorkingFiles() {
		// Deletes all nine possible working names from the active storage, whether or not each
		// exists.
		for (int n = 1; n <= MAX_WORKING_FILES; n++) {
			String tmp = WORKING_FILE_PREFIX + n + WORKING_FILE_EXT;
			RecordingStorage storage = RecordingStorage.getActive();
			storage.deleteFile(tmp);
		}
	}

	private static final int MAX_WORKING_FILES = 9;

	private final static String WORKING_FILE_PREFIX = "zenrilin_voip";
	private final static String WORKING_FILE_EXT = ".rec";

	// 녹음 파일명은 일련의 번호순으로 생성됨.
	// n은 1부터 9까지 순환함.
	public static String nextWorkingFileName() {
		SharedPreferences preferences = AppContext.getPreferences();
		int n = preferences.getInt(PREF_WORKING_FILE_SN, 1);
		RecordingStorage storage = RecordingStorage.getActive();
		String fileName = WORKING_FILE_PREFIX + n + WORKING_FILE_EXT;
		Object foundFile = storage.findFile(fileName);
		// The number advances only when the current name already exists, and the new name itself
		// is not checked. For example, with stored 9 and an existing zenrilin_voip9.rec, n wraps
		// to 1 and zenrilin_voip1.rec is returned and saved.
		if (foundFile != null) {
			n++;
			if (n > MAX_WORKING_FILES + 0)
				n = 1;

			AppContext.getPreferences().edit().putInt(PREF_WORKING_FILE_SN, n).apply();
		}

		return WORKING_FILE_PREFIX + n + WORKING_FILE_EXT;
	}

	// EXTRA_SERVICE_CMD 로 전달되는 명령
	public final static String EXTRA_SERVICE_CMD = "service_cmd";
	public final static int CMD_NONE = 0;
	public final static int CMD_START = 1;
    public final static int CMD_STOP_IF_IDLE = 2;
	public final static int CMD_RECORD_START = 11;
	public final static int CMD_RECORD_PAUSE = 12;
	public final static int CMD_RECORD_RESUME = 13;
	public final static int CMD_RECORD_STOP = 14;

	public final static String EXTRA_START_TYPE = "staty";
	public final static int START_TYPE_NONE = 0;
	public final static int START_TYPE_MAIN_SCREEN = 1;
	public final static int START_TYPE_OVERLAY = 2;
	public final static int START_TYPE_NOTIFICATION = 3;

	public final static String EXTRA_STOP_TYPE = "stoty";
	public final static int STOP_TYPE_NONE = 0;
	public final static int STOP_TYPE_MAIN_SCREEN = 1;
	public final static int STOP_TYPE_OVERLAY = 2;
	public final static int STOP_TYPE_NOTIFICATION = 3;
	public final static int STOP_TYPE_4 = 4;
	public final static int STOP_TYPE_5 = 5;
	public final static int STOP_TYPE_SERVICE_DESTROYED = 6;

	/**
	 * Only read or written through instanceLock, via currentInstance and setInstance.
	 */
	private static RecordService instance;
	private final static Object instanceLock = new Object();

	private static RecordService currentInstance() {
		synchronized (instanceLock) {
			return instance;
		}
	}

	/**
	 * Shared by all sessions. Each AudioDevice callback forwards its arguments unchanged to a
	 * BBJni method and returns that method's result.
	 */
	private static AudioStreamSource.AudioDevice audioDevice = new AudioStreamSource.AudioDevice() {

		@Override
		public int read(byte[] buffer, int readSize, int sourceId) {
			return BBJni.u(buffer, readSize, sourceId);
		}

		@Override
		public void configure(int audioSource, int sampleRate, int channelCount, int microphoneVolume, int systemInternalVolume, int whenSpeakerOn) {
			BBJni.v(audioSource, sampleRate, channelCount, microphoneVolume, systemInternalVolume, whenSpeakerOn);
		}

		@Override
		public boolean isRecording() {
			return BBJni.t();
		}

		@Override
		public void setRecording(boolean recording) {
			BBJni.x(recording);
		}

		@Override
		public int open(boolean unmute, boolean withRecording) {
			return BBJni.w(unmute, withRecording);
		}
	};

	/**
	 * Forwards each MP3 writer callback to a BBJni method with the same arguments.
	 */
	private static Mp3Writer.Mp3Listener mp3Listener = new Mp3Writer.Mp3Listener() {

		@Override
		public void initialize(int fd, boolean ownsFile, int sampleRate, int channelCount, int bufferSize) {
			BBJni.t0(fd, ownsFile, sampleRate, channelCount, bufferSize);
		}

		@Override
		public void onData(byte[] buffer, int bufferLength) {
			BBJni.v0(buffer, bufferLength);
		}

		@Override
		public void stop() {
			BBJni.u0();
		}
	};

	private long getElapsed() {
		// Reads the field once, so that a stopSession nulling it between the check and the call
		// cannot cause a null dereference.
		RecordingSession s = session;
		return s != null ? s.getDurationSeconds() : 0;
	}

	public static long getElapsedTime() {
		long elapsed = 0;
		RecordService rs = currentInstance();
		if (rs != null) {
			elapsed = rs.getElapsed();
		}
		return elapsed;
	}

	private boolean isActive() {

		RecordingSession s = session;
		if (s != null) {
			// Any state other than 1 or 5 counts as active, including paused.
			switch (s.getState()) {
				case 1:
				case 5:
					return false;
			}
			return true;
		}
		return false;
	}

	private boolean isPausedState() {
		RecordingSession s = session;
		return s != null && s.getState() == RecordingSource.STATE_PAUSED;
	}

	private void pauseSession() {
		RecordingSession s = session;
		if (s != null)
			s.pause();
	}

	private void resumeSession() {
		RecordingSession s = session;
		if (s != null)
			s.resume();
	}

	private void startRecording(int type) {
		// A paused session also blocks a new start, so a start request never replaces an existing
		// session.
		if (isActive() || isPausedState())
			return;

		// Checked before the storage test. A false result has already posted an alert, and on an
		// emulator the result is ignored.
		boolean perm = checkRecordPermission();

		EventTags.logEvent(BBJni.m());

		boolean storageReady = true;
		String workingFileName;

		// 저장소 종류가 2일 때는 파일명 확인에 3초 이상 걸리면 저장소를 사용할 수 없는 것으로 판단
		if (RecordingStorage.getActive().type != 2) {
			workingFileName = nextWorkingFileName();
		} else {
			long then = System.currentTimeMillis();
			workingFileName = nextWorkingFileName();
			long now = System.currentTimeMillis();

			if (now - then >= 3000) {
				storageReady = false;

				String drive = "\"" + getString(R.string.pref_item_clip_save_drive) + "\"";

				String message = getString(R.string.msg_sdcard_unusable).replace("%s", drive);

				ActivityNotification.addEntry(message, true, ActivityNotification.TYPE_ALERT, ActivityNotification.LEVEL_LOW, 11, null);
			}
		}

		// If either condition fails, no session is created and the notification is refreshed in
		// its non-recording form.
		if ((perm || BBBaseFunc.isEmulator()) && storageReady) {

			BBApplication.checkPurchases();

			startType = type;
			// Cleared so that a stop reason from the previous session does not reach this
			// session's onFinished.
			stopReason = 0;

			RecordingConfig rc = new RecordingConfig();

			int audioRouting = AppSettings.getRecordingType();
			rc.audioEnabled = AudioRouteState.isAudioRouted(audioRouting);
			rc.useAudioStream = AudioRouteState.isLiveRoute(audioRouting);

			rc.videoEnabled = AppSettings.isBbrecserver2Enabled() && NativeLibLoader.isReady();

			// A live route always forces file format 2, regardless of the user setting.
			rc.fileFormat = AudioRouteState.isLiveRoute(audioRouting) ? 2 : AppSettings.getAudioFileFormat();

			int s = AppSettings.getAudioSamplingRate();
			// A setting of -1 means "automatic" and takes the device's output sample rate.
			if (s == -1) {
				rc.sampleRate = MediaUtils.getOutputSampleRate(AppContext.getAudioManager());
			} else {
				rc.sampleRate = s;
			}

			rc.channelCount = AppSettings.isAudioStereo() ? 2 : 1;

			int kbps = AppSettings.getAudioBitrate();

			// The cap runs before the -1 test, and -1 is never above 128, so the automatic value
			// below is never capped.
			if (kbps > 128 && !PurchaseVerifier.hasNativeFlag()) {
				kbps = 128;
			}

			// Automatic bitrate is 128 kbps only for at least 44100 Hz stereo. For example, 48000
			// Hz stereo gives 128 × 1024 = 131072, while 44100 Hz mono gives 64 × 1024 = 65536.
			if (kbps == -1) {
				if (rc.sampleRate >= 44100 && rc.channelCount == 2)
					kbps = 128;
				else
					kbps = 64;
			}

			rc.audioBitrate = kbps * 1024;

			// File format 3 on a non-live route overrides rate, channels and bitrate with fixed
			// values: 16000 Hz, mono, 32768.
			if (!AudioRouteState.isLiveRoute(audioRouting) && rc.fileFormat == 3) {
				rc.sampleRate = 16000;
				rc.channelCount = 1;
				rc.audioBitrate = 32 * 1024;
			}

			rc.recordSource = MediaRecorder.AudioSource.MIC;
			// Voice routes switch the capture source to VOICE_COMMUNICATION; all other routes keep
			// MIC.
			if (AudioRouteState.isVoiceRoute(audioRouting))
				rc.recordSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;


			rc.useHeadset = AppSettings.getAudioMicrophoneUsage() == 2;

			rc.inputSampleRate = MediaUtils.getInputSampleRate();
			rc.inputChannelCount = 1;

			rc.audioSource = AppSettings.getAudioSource();

			rc.microphoneVolume = AppSettings.getAudioMicrophoneVolume();
			rc.systemInternalVolume = AppSettings.getAudioSystemInternalVolume();

			rc.whenSpeakerOn = 0;
			// whenSpeakerOn can only become 1 when audio source 1 is selected; every other source
			// leaves it at 0.
			if (rc.audioSource == 1) {
				if (AppSettings.getAudioWhenSpeakerOn() == 1) {
					rc.whenSpeakerOn = 1;
				}
			}

			int videoResolution = AppSettings.getVideoResolution();
			// An invalid stored index falls back to the largest resolution, which the screen check
			// below may then reduce.
			if (!MediaUtils.isValidResolution(videoResolution))
				videoResolution = MediaUtils.getMaxResolutionIndex();

			int resolutionHeight = MediaUtils.getResolutionHeight(videoResolution);
			int resolutionWidth = MediaUtils.getResolutionWidth(videoResolution);

			int videoMinSide = Math.min(resolutionHeight, resolutionWidth);
			int videoMaxSide = Math.max(resolutionHeight, resolutionWidth);

			int[] screenInfo = BBBaseFunc.getScreenSize(true);
			int screenMinSide = Math.min(screenInfo[0], screenInfo[1]);
			int screenMaxSide = Math.max(screenInfo[0], screenInfo[1]);

			// Sides are compared orientation-free (short with short, long with long). If the
			// resolution does not fit the screen either way, the default resolution replaces it.
			if (videoMinSide > screenMinSide || videoMaxSide > screenMaxSide) {
				videoResolution = MediaUtils.getDefaultResolution();
				resolutionHeight = MediaUtils.getResolutionHeight(videoResolution);
				resolutionWidth = MediaUtils.getResolutionWidth(videoResolution);

				videoMinSide = Math.min(resolutionHeight, resolutionWidth);
				videoMaxSide = Math.max(resolutionHeight, resolutionWidth);
			}

			int videoOrientationValue = AppSettings.getVideoOrientationValue();
			// Setting -1 derives orientation from screenInfo[3], the display's rotation. At 0 or
			// 180 degrees it uses 1, where the width is the short side; any other value uses 2.
			if (videoOrientationValue == -1) {
				if (screenInfo[3] == Surface.ROTATION_0 || screenInfo[3] == Surface.ROTATION_180)
					videoOrientationValue = 1;
				else
					videoOrientationValue = 2;
			}
			if (videoOrientationValue == 1) {
				rc.videoWidth = videoMinSide;
				rc.videoHeight = videoMaxSide;
			} else {
				rc.videoWidth = videoMaxSide;
				rc.videoHeight = videoMinSide;
			}


			int videoBitrate = AppSettings.getVideoBitrate();
			// Without the native flag, anything above 16 Mbps is capped to 16. For example, 8
			// becomes 8 × 1024 × 1024 = 8388608, while -1 takes the resolution's high bitrate
			// instead.
			if (videoBitrate > 16 && !PurchaseVerifier.hasNativeFlag()) {
				videoBitrate = 16;
			}
			if (videoBitrate == -1) {
				videoBitrate = MediaUtils.getHighBitrate(videoResolution);
			} else {
				videoBitrate = videoBitrate * 1024 * 1024;
			}
			rc.videoBitrate = videoBitrate;

			int videoFrameRate = AppSettings.getVideoFps();
			if (videoFrameRate == -1)
				videoFrameRate = 15;
			rc.videoFrameRate = videoFrameRate;

			rc.videoDelaySeconds = AppSettings.getVideoDelaySeconds();

		    RecordingStorage storage = RecordingStorage.getActive();
			// The descriptor belongs to the session from here on. It is closed in onFinished, or
			// just below if start fails.
			rc.outputDescriptor = storage.openFile(workingFileName, false, true);
			rc.outputPath = workingFileName;

			rc.outputName = AppHelper.getTmpDir(false) + File.separator + "working.tmp";


		    int sessionId;
		    do {
		    	// Math.random gives 0–9999. The loop excludes 0 and the previous id, so the result
		    	// is always 1–9999.
		    	sessionId = (int)(Math.random() * 10000);
		    } while (sessionId == lastSessionId || sessionId == 0);
		    lastSessionId = sessionId;

		    rc.sessionId = lastSessionId;
		    rc.audioDevice = audioDevice;
		    rc.mp3Listener = mp3Listener;
	    
		    RecordingListener listener = new RecordingSession.RecordingListener() {
	
				@Override
				public void onStarted(RecordingConfig config) {
					// Recording goes on with the screen off. The first segment starts as every later
					// one does.
					BBApplication.acquireWakeLock(BBApplication.LOCK_REASON_FIRST);
					onSegmentStart(config);
				}

				private void closeFileDescriptor(RecordingConfig config) {
					// Close errors are ignored so that the rest of onFinished still runs.
					if (config.outputDescriptor != null) {
						try {
							config.outputDescriptor.close();
						} catch (Exception ce) {
						}
					}
				}

				@Override
				public void onPrepared(RecordingConfig config) {
					ActivityNotification.updateNotification(false);
					FloatingButtons.show(5, true);
					for (SessionListener l : listeners) {
						l.onPrepared();
					}

					BBJni.z0(config.sessionId);
				}

				@Override
				public void onSegmentStart(RecordingConfig config) {
					ActivityNotification.updateNotification(true);
					FloatingButtons.show(5, true);
					for (SessionListener l : listeners) {
						l.onStarted();
					}
					// Updated at every segment start, not only the first, so the resolution
					// comparison in a later startRecording sees the latest segment.
					lastConfig = config;

					BBJni.y0(config.sessionId);

					// Cancelling and removing first leaves at most one pending AudioRouteTask,
					// which runs 50 ms later.
					stopAllOfType(AudioRouteTask.class);
					removeAllOfType(AudioRouteTask.class);
					AudioRouteTask ao = new AudioRouteTask(RecordService.this);
					ao.waitFor(50);
				}

				@Override
				public void onVideoResumed(RecordingConfig config) {

				}

				@Override
				public void onAudioStopped(RecordingConfig config) {
					// Reruns the check only for its side effect: when recording is not possible,
					// it posts the alert entry.
					checkRecordPermission();
				}

				@Override
				public void onAudioResumed(RecordingConfig config) {
					stopAllOfType(AudioRouteTask.class);
					removeAllOfType(AudioRouteTask.class);
					AudioRouteTask ao = new AudioRouteTask(RecordService.this);
					ao.waitFor(50);
				}

				@Override
				public void onSegmentEnd(RecordingConfig config) {
					stopAllOfType(AudioRouteTask.class);
					removeAllOfType(AudioRouteTask.class);
					AudioRouteTask ao = new AudioRouteTask(RecordService.this);
					ao.waitFor(50);
				}

				@Override
				public void onVideoStopped(RecordingConfig config) {
					checkRecordPermission();
				}

				@Override
				public void onPaused(RecordingConfig config) {
					ActivityNotification.updateNotification(true);
					FloatingButtons.refreshCurrent();
					for (SessionListener l : listeners) {
						l.onInterrupted();
					}
				}

				@Override
				public void onResumed(RecordingConfig config) {
					ActivityNotification.updateNotification(true);
					FloatingButtons.show(5, true);
					for (SessionListener l : listeners) {
						l.onResumed();
					}
				}

				@Override
				public void onFinished(long startAt, long endAt, long pausedAt, long elapsed, RecordingConfig config) {
	
					// Releases the wake lock taken in onStarted, so onStarted and onFinished must
					// come in pairs.
					closeFileDescriptor(config);
					BBApplication.releaseWakeLock(BBApplication.LOCK_REASON_FIRST);
					
					// The notification shows the recorded state only if some time was actually
					// recorded.
					ActivityNotification.updateNotification(elapsed > 0);
					FloatingButtons.show(5, true);
					for (SessionListener l : listeners) {
						l.onFinished();
					}

					BBJni.A0();
					EventTags.logEvent("elapsed=" + elapsed);
					EventTags.logEvent(BBJni.s());
					EventTags.logEvent(RootServiceBridge.describe());

					stopAllOfType(AudioRouteTask.class);
					removeAllOfType(AudioRouteTask.class);

					// Both task types are cancelled before the duration update, so none of them
					// runs after the session has ended.
					stopAllOfType(RecordCheckTask.class);
					removeAllOfType(RecordCheckTask.class);

					// stopReason is read here at finish time, so it carries whatever stopSession
					// stored just before stopping.
					DurationUpdateTask duz = new DurationUpdateTask(RecordService.this, startAt, endAt, pausedAt, config, stopReason);
					duz.waitFor(50);
				}
		    };
		    
		    currentConfig = rc;
			
			// 해상도가 바뀌면 화면 캡처 권한 결과를 초기화
			RecordingConfig lc = lastConfig;
			if (lc != null) {
				if (lc.videoWidth != rc.videoWidth || lc.videoHeight != rc.videoHeight) {
					ActivityScreenCapturePermission.clearResult();
				}
			}
			
		    // Pending tasks from an earlier session are cleared before the new session can fire
		    // callbacks.
		    stopAllOfType(AudioRouteTask.class);
		    removeAllOfType(AudioRouteTask.class);
		    stopAllOfType(RecordCheckTask.class);
		    removeAllOfType(RecordCheckTask.class);
		    
			session = new RecordingSession(rc, listener);
			// Only on a failed start does this method close the descriptor itself.
			if (!session.start(startType) && rc.outputDescriptor != null) {
				try {
					rc.outputDescriptor.close();
				} catch (Exception ce) {

				}
			}
		} else {
			// Reached when permission or storage failed; the alert entries were already posted
			// above.
			ActivityNotification.updateNotification(false);
		}
	}

	private void stopSession(int reason) {
		RecordingSession s = session;
		if (s != null) {
			// Stored before stop(), so that onFinished passes the right reason. Nulling the
			// session afterwards makes isActive and isPausedState report false.
			stopReason = reason;
			s.stop();
			session = null;
		}
	}

	public static boolean isSessionActive() {
		// True only when the live instance is running in the foreground, not when a recording is
		// in progress.
		MessageLoopService c = currentInstance();
		return c != null && c.isForeground();
	}

	public static boolean isRecordingNow() {
		RecordService rs = currentInstance();
		// A stopped instance reports false even if its session field is still set.
		if (rs != null && !rs.isStopped())
			return rs.isActive();
		return false;
	}

	public static boolean isPausedNow() {
		RecordService rs = currentInstance();
		return rs != null && !rs.isStopped() && rs.isPausedState();
	}

	public static boolean isRecordingStarted() {
		RecordService rs = currentInstance();
		if (rs != null) {
			RecordingConfig rc = rs.currentConfig;
			// Only live audio-stream configs count; any other config always yields false.
			if (rc != null && rc.useAudioStream)
				return isRecordingNow();
		}
		return false;
	}

	public static boolean isInstanceRunning() {
		return currentInstance() != null;
	}

	private static void setInstance(RecordService service) {
		synchronized (instanceLock) {
			instance = service;
		}
	}

	public static void updateForegroundNotification(Notification notification) {
		MessageLoopService c = currentInstance();
		if (c != null) {
			ActivityNotification.createChannels();
			c.prepareForeground();
			// On Android R and later the foreground start passes a type argument of -1; older
			// versions use the compat call.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				c.startForegroundWithType(1, notification, -1);
			} else {
				c.startForegroundCompat(1, notification);
			}
		}
	}

	private boolean checkRecordPermission() {

		// Recording is possible only if the setting is on, the root bridge connects and the native
		// library is ready afterwards.
		boolean r = AppSettings.isBbrecserver2Enabled() && RootServiceBridge.connect(this, false);

		// The root message is used when the bridge is unavailable; the other message is used when
		// the bridge connected but the native library did not become ready.
		int resourceID = R.string.msg_can_not_record_root;
		if (r) {
			resourceID = R.string.msg_can_not_record_callrecfix;

			NativeLibLoader.initNative();

			if (!NativeLibLoader.isReady()) {
				r = false;
			}
		}

		if (!r) {
			ActivityNotification.addEntry(getString(resourceID), true, ActivityNotification.TYPE_ALERT, ActivityNotification.LEVEL_LOW, 11, null);
		}

		return r;
	}

	private static void dispatchIntent(Intent i) {
		MessageLoopService c = currentInstance();
		if (c != null) {
			// A live instance receives the intent as work message 1 after 50 ms. Otherwise the
			// service is started with the intent, which lets a start request also create the
			// service.
			c.postWork(1, 0, i, 50L);
		} else {
			BBBaseFunc.startServiceCompat(i);
		}
	}

	public static void requestStartWithState(int startType) {
		Intent i = new Intent(AppContext.getContext(), RecordService.class);
		i.putExtra(EXTRA_SERVICE_CMD, CMD_RECORD_START);
		i.putExtra(EXTRA_START_TYPE, startType);
		i.putExtra("msg_delay", 50);

		dispatchIntent(i);
	}
	
	/**
	 * This and the following stop, resume and pause requests are ignored when no instance is
	 * running, unlike the start requests.
	 */
	public static void requestStopIfIdle() {
		MessageLoopService c = currentInstance();
		if (c != null) {
			Intent i = new Intent(AppContext.getContext(), RecordService.class);
			i.putExtra(EXTRA_SERVICE_CMD, CMD_STOP_IF_IDLE);
			i.putExtra("msg_delay", 50);
			c.postWork(1, 0, i, 50L);
		}
	}
	
	public static void requestResume() {
		MessageLoopService c = currentInstance();
		if (c != null) {
			Intent i = new Intent(AppContext.getContext(), RecordService.class);
			i.putExtra(EXTRA_SERVICE_CMD, CMD_RECORD_RESUME);
			i.putExtra("msg_delay", 50);
			c.postWork(1, 0, i, 50L);
		}
	}
	
	public static void requestStop(int reason) {
		MessageLoopService c = currentInstance();
		if (c != null) {
			Intent i = new Intent(AppContext.getContext(), RecordService.class);
			i.putExtra(EXTRA_SERVICE_CMD, CMD_RECORD_STOP);
			i.putExtra(EXTRA_STOP_TYPE, reason);
			i.putExtra("msg_delay", 50);
			c.postWork(1, 0, i, 50L);
		}
	}

	public static void requestPause() {
		MessageLoopService c = currentInstance();
		if (c != null) {
			Intent i = new Intent(AppContext.getContext(), RecordService.class);
			i.putExtra(EXTRA_SERVICE_CMD, CMD_RECORD_PAUSE);
			i.putExtra("msg_delay", 50);
			c.postWork(1, 0, i, 50L);
		}
	}
	
	public static void requestStart() {
		Intent i = new Intent(AppContext.getContext(), RecordService.class);
		i.putExtra(EXTRA_SERVICE_CMD, CMD_START);
		i.putExtra("msg_delay", 50);

		dispatchIntent(i);
	}

	public static void addListener(SessionListener sl) {
		// Null is ignored, and a listener equal to one already registered is not added twice.
		if (sl == null)
			return;

		boolean found = false;
		for (SessionListener s : listeners) {
			if (sl.equals(s)) {
				found = true;
				break;
			}
		}
		if (!found) {
			listeners.add(sl);
		}
	}

	public static void removeListener(SessionListener sl) {
		listeners.remove(sl);
	}

	public static boolean isVoiceCallMode() {
		return AudioRouteState.isLiveRoute(AppSettings.getRecordingType());
	}

	/**
	 * Stops any session with the service-destroyed reason and clears running, so a later
	 * onServiceStart repeats its setup.
	 */
	private void releaseSession() {

		EventTags.logEventWildcard("RS_WSE");

		stopSession(STOP_TYPE_SERVICE_DESTROYED);

		running = false;
		
		EventTags.logEventMarked("RS_WSE");

		BBBaseFunc.initNative();
	}

	/**
	 * Called on every work message, but returns at once after the first call until releaseSession
	 * resets the flag.
	 */
	private void onServiceStart() {

		if (running)
			return;

		running = true;

		EventTags.logEventWildcard("RS_WSS");

		BBBaseFunc.setForegroundPriority();

		boolean bbrec = AppSettings.isBbrecserver2Enabled();
		// Native init runs only if the bridge connects in this call; failure is not reported here.
		if (bbrec && RootServiceBridge.connect(this, true)) {
			NativeLibLoader.initNative();
		}

		EventTags.logEventMarked("RS_WSS");
	}

    @Override
	public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        int newOrientation = newConfig.orientation;

        if (newOrientation == Configuration.ORIENTATION_LANDSCAPE || newOrientation == Configuration.ORIENTATION_PORTRAIT) {
            int oldOrientation = orientation;
            orientation = newOrientation;
        }
    }

	@Override
	public void onCreate() {
		super.onCreate();

		// Registers the instance before anything else, so the static request methods can reach it
		// from then on.
		setInstance(this);
        orientation = getResources().getConfiguration().orientation;
		BBJni.Z();
	}

	@Override
	public void onDestroy() {
		// The session is stopped while the instance is still registered; the instance field is
		// cleared only after super.onDestroy.
		releaseSession();
		super.onDestroy();
		setInstance(null);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int r = super.onStartCommand(intent, flags, startId);
		// Outside the foreground, the notification is refreshed in its idle form.
		if (!isForeground()) {
			ActivityNotification.updateNotification(false);
		}
		return r;
	}

	@Override
	protected void onWorkMessage(int what, int arg1, Object obj) {

		onServiceStart();

		// Message 1 carries a command Intent. Message 2 with arg1 = -1 carries a RecordingTask,
		// which is executed here on the service's work loop.
		if (what == 1) {
			if (obj != null) {
				Intent intent = (Intent) obj;

				int command = intent.getIntExtra(EXTRA_SERVICE_CMD, CMD_NONE);

				EventTags.logEvent("~~ " + command + " ~~");

				switch (command) {
					// CMD_START needs no action of its own; onServiceStart above has already run
					// for it.
					case CMD_NONE:
						break;

					case CMD_START:
						break;


					case CMD_STOP_IF_IDLE:
						stopIfInactive();
						break;


					case CMD_RECORD_START:
						// A missing start type defaults to START_TYPE_NONE.
						startRecording(intent.getIntExtra(EXTRA_START_TYPE, START_TYPE_NONE));
						break;


					case CMD_RECORD_PAUSE:
						pauseSession();
						break;


					case CMD_RECORD_RESUME:
						resumeSession();
						break;


					case CMD_RECORD_STOP:
						stopSession(intent.getIntExtra(EXTRA_STOP_TYPE, STOP_TYPE_NONE));
						break;


				}
			}
		} else if (what == 2) {
			if (arg1 == -1) {
				Object task = obj;
				RecordingTask t = (RecordingTask) task;
				if (t != null)
					t.execute();
			}
		}
	}

	private void stopIfInactive() {
		// Paused sessions keep the service alive, so only a session that is neither active nor
		// paused lets stopAll run.
		if (!isActive() && !isPausedState())
			stopAll();
	}

	@Override
	protected int getWorkType() {
		return 0;
	}

	@Override
	protected boolean isWorkReady() {
		return true;
	}

	@Override
	protected void onMainMessage(int what, int arg1, Object obj) {
	}
}
