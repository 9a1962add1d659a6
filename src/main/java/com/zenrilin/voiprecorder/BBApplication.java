/*
 * Sets up process-wide state: the app language and theme, the support log file, default dialog
 * styling, broadcast tracking of screen and power, a partial wake lock shared by numbered reasons,
 * and billing verification. Callers hold the wake lock through acquireWakeLock and releaseWakeLock
 * with a reason index. On API 24 and later the receiver drops the lock while the screen is on or
 * power is connected, and recreates it when both end if a reason is still held. Billing runs
 * initBilling, then checkPurchases, then verifyPurchase, which checks the active purchase once the
 * billing client is connected.
 */
package com.zenrilin.voiprecorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.android.billingclient.api.Purchase;
import com.zenrilin.base.AlertDialogFragment;
import com.zenrilin.base.AppContext;
import com.zenrilin.base.BBBaseFunc;
import com.zenrilin.base.ListDialogFragment;
import com.zenrilin.base.LogFile;

public class BBApplication extends AppContext implements LifecycleObserver {
	/**
	 * Reason indexes for acquireWakeLock and releaseWakeLock; both ignore values outside 0 to
	 * LOCK_REASON_COUNT - 1.
	 */
	public static final int LOCK_REASON_FIRST = 0;
	public static final int LOCK_REASON_SECOND = 1;
	private static final int LOCK_REASON_COUNT = 2;
	/**
	 * Exists only while a reason is held and, on API 24 and later, the screen is off and power is
	 * unplugged; null otherwise. Guarded by the class lock.
	 */
	private static PowerManager.WakeLock wakeLock = null;
	/**
	 * One flag per reason; the lock is released only when all are false.
	 */
	private static boolean[] reasonHeld = new boolean[LOCK_REASON_COUNT];
	/**
	 * Written by PowerStateReceiver and read without the class lock, hence volatile; both start
	 * false until the first screen or power broadcast arrives.
	 */
	private static volatile boolean screenOn;
	private static volatile boolean powerConnected;
	private static volatile boolean purchaseChecked;
	private static Thread workerThread;
	private static long lastTimestamp;

	/**
	 * AppContext is initialised with the language from LanguageResolver before super receives its
	 * context, so the application runs on that prepared context.
	 */
	@Override
	protected void attachBaseContext(Context base) {
		String langStr = LanguageResolver.getSelectedLanguage(base);
		AppContext.initialize(base, true, langStr);
		
		super.attachBaseContext(AppContext.getContext());
	}
	
	@Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
		
		// The same check runs 200 ms and 500 ms after the change; each run reshows the floating
		// buttons only while BBJni.E() returns true.
		final Runnable r = new Runnable(){
			@Override
			public void run() {
				if(BBJni.E()) {
					FloatingButtons.reshowCurrent();
				}
			}
		};
		
		AppContext.getHandler().postDelayed(r, 200);
		AppContext.getHandler().postDelayed(r, 500);
	}


	@Override
	public void onCreate() {
		super.onCreate();

		AppCompatDelegate.setDefaultNightMode(AppSettings.getTheme());

		// The support log goes to the log folder, each line tagged with the build number.
		AppHelper.ensureLogDir();
		LogFile.setFile(AppHelper.getLogDir(false) + java.io.File.separator + "voiprecorder.log", R.raw.buildnumber);
		
		//Set default alert dialog parameters
		AlertDialogFragment.DialogParams params = new AlertDialogFragment.DialogParams();
		// Defaults passed to AlertDialogFragment: no title or icon, OK for single buttons, Yes and
		// No for pairs, one button, accent-colored buttons.
		params.titleResId = 0;
		params.iconResId = 0;
		params.singleButtonText = R.string.general_ok;
		params.positiveButtonText = R.string.general_yes;
		params.negativeButtonText = R.string.general_no;
		params.twoButtons = false;
		params.buttonColor = androidx.core.content.ContextCompat.getColor(this, R.color.colorAccent);
		AlertDialogFragment.setPendingParams(params);
		
		ListDialogFragment.ListParams listParams = new ListDialogFragment.ListParams();
		listParams.titleResId = 0;
		listParams.iconResId = 0;
		listParams.positiveButtonText = R.string.general_ok;
		listParams.negativeButtonText = R.string.general_cancel;
		listParams.negativeEnabled = true;
		listParams.textColor = androidx.core.content.ContextCompat.getColor(this, R.color.colorAccent);
		ListDialogFragment.setPendingParams(listParams);
		
		// Registers this object for process lifecycle events; the four handlers below are empty.
		ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

		// Clears every reason flag when the process starts.
		for(int i = 0; i < LOCK_REASON_COUNT; i++) {
			reasonHeld[i] = false;
		}

		// One receiver instance is shared: screen and power actions are registered only on API 24
		// and later, the phone-state action only when isPhoneStateSupported is true. On older
		// systems screenOn and powerConnected stay false.
		PowerStateReceiver receiver = null;
		if(isApi24OrNewer()) {
			receiver = new PowerStateReceiver();
			registerReceiver(receiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
			registerReceiver(receiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
			registerReceiver(receiver, new IntentFilter(Intent.ACTION_POWER_CONNECTED));
			registerReceiver(receiver, new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));
		}
		if(isPhoneStateSupported()) {
			if(receiver == null) {
				receiver = new PowerStateReceiver();
			}
			registerReceiver(receiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		}
		
		initBilling();
	}
	
	public static boolean isApi24OrNewer() {
		return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
	}
	
	/**
	 * True only when both the device and the app's target SDK are at API 26 or higher.
	 */
	public static boolean isPhoneStateSupported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && BBBaseFunc.getTargetSdk() >= Build.VERSION_CODES.O;
	}

	public static void shutdownServices() {
		ActivityMain.closeInstance();
		FloatingButtons.dismissCurrent();
		RecordService.requestStopIfIdle();
	}

	/**
	 * Marks reason i and creates the lock if none exists, except on API 24 and later while the
	 * screen is on or power is connected; then acquireWakeLockIfIdle creates it later. Example:
	 * reason 0 with the screen off and unplugged creates a lock tagged WAKELOCK0.
	 */
	public static synchronized void acquireWakeLock(int i) {
		if(i < 0 || i >= LOCK_REASON_COUNT) return;

		reasonHeld[i] = true;
		if(wakeLock == null) {
			if(isApi24OrNewer() && (isScreenOn() || isPowerConnected())) {
				return;
			}

			wakeLock = AppContext.getPowerManager().newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WAKELOCK" + i);
			// Not reference counted, so one release frees it however many times acquire ran.
			wakeLock.setReferenceCounted(false);
			wakeLock.acquire();
		}
	}

	/**
	 * Clears reason i and releases the lock only when no reason remains; with both reasons held,
	 * releasing 0 keeps the lock and releasing 1 afterward frees it.
	 */
	public static synchronized void releaseWakeLock(int i) {
		if(i < 0 || i >= LOCK_REASON_COUNT) return;

		reasonHeld[i] = false;
		if(wakeLock == null) {
			return;
		}

		int j = 0;
		for(j = 0; j < LOCK_REASON_COUNT; j++) {
			if(reasonHeld[j] == true) {
				break;
			}
		}
		// j reaches LOCK_REASON_COUNT only when the scan found no held reason.
		if(j == LOCK_REASON_COUNT) {
			wakeLock.release();
			wakeLock = null;
		}
	}
	
	public static synchronized boolean isWakeLockHeld() {
		return wakeLock != null && wakeLock.isHeld();
	}
	
	public static boolean isScreenOn() {
		return screenOn;
	}
	
	public static boolean isPowerConnected() {
		return powerConnected;
	}
	
	@SuppressWarnings("unused")
	@OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
	public void onProcessPause() {
	}

	@SuppressWarnings("unused")
	@OnLifecycleEvent(Lifecycle.Event.ON_STOP)
	public void onProcessStop() {
	}
	
	@SuppressWarnings("unused")
	@OnLifecycleEvent(Lifecycle.Event.ON_START)
	public void onProcessStart() {
	}
	
	@SuppressWarnings("unused")
	@OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
	public void onProcessResume() {
	}

	/**
	 * Called on screen off or power disconnect: creates the lock only when none exists, on API 24
	 * and later, with the screen off, power unplugged and at least one reason held. The tag uses
	 * the first held reason index.
	 */
	private static synchronized void acquireWakeLockIfIdle() {
		if(wakeLock == null) {
			if(isApi24OrNewer() == false || isScreenOn() || isPowerConnected()) {
				return;
			}

			int i = 0;
			for(i = 0; i < LOCK_REASON_COUNT; i++) {
				if(reasonHeld[i] == true) {
					break;
				}
			}
			if(i == LOCK_REASON_COUNT) {
				return;
			}

			wakeLock = AppContext.getPowerManager().newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WAKELOCK" + i);
			wakeLock.setReferenceCounted(false);
			wakeLock.acquire();
		}
	}
	
	/**
	 * Called on screen on or power connect: drops the lock while reason flags stay set, so
	 * acquireWakeLockIfIdle can take it again later. Below API 24 the lock is kept.
	 */
	private static synchronized void releaseWakeLockIfActive() {
		if(wakeLock == null) {
			return;
		}
		
		if(isApi24OrNewer() == false) {
			return;
		}
		
		if(isScreenOn() || isPowerConnected()) {
			wakeLock.release();
			wakeLock = null;
		}
	}
	
	private class PowerStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context ctxt, Intent intent) {
			// A null intent or action is ignored.
			String action = intent == null ? null : intent.getAction();
			if(action == null) {
				return;
			}
			
			// Each branch updates the shared flag before calling the lock helper, since both
			// helpers read it.
			if(action.equals(Intent.ACTION_SCREEN_ON)) {
				screenOn = true;
				releaseWakeLockIfActive();
				BBApplication.onIdleTick();
			}
			else if(action.equals(Intent.ACTION_SCREEN_OFF)) {
				screenOn = false;
				acquireWakeLockIfIdle();
			}
			else if(action.equals(Intent.ACTION_POWER_CONNECTED)) {
				powerConnected = true;
				releaseWakeLockIfActive();
				BBApplication.onIdleTick();
			}
			else if(action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
				powerConnected = false;
				acquireWakeLockIfIdle();
			}
			else if(action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
				//No action is taken on phone state changes
			}
		}
	}
	
	private static void onIdleTick() {
	}


	
	public static void initBilling() {
		// purchaseChecked makes this run at most once per process, and only after
		// hasNoPendingRecordingPermissions passes. That keeps the listener from being added twice.
		if(purchaseChecked == false && AppHelper.hasNoPendingRecordingPermissions()) {
			purchaseChecked = true;
			BillingManager.getInstance().addListener(new BillingManager.PurchaseResultListener() {
				@Override
				public void onResult(int errorCode, String message) {
					BBApplication.verifyPurchase();
				}
			});
			BBApplication.checkPurchases();
		}
	}
	
	/**
	 * Does nothing unless BBJni.E() returns true; otherwise connects the billing client first when
	 * needed and verifies once connected.
	 */
	public static void checkPurchases() {
		if(BBJni.E() == false) {
			return;
		}
		BillingManager bm = BillingManager.getInstance();
		if(bm.isConnected() == false) {
			BillingManager.ConnectedCallback callback = new BillingManager.ConnectedCallback() {
				@Override
				public void onConnected() {
					BBApplication.verifyPurchase();
				}
			};
			bm.connect(AppContext.getContext(), callback);
		}
		else {
			BBApplication.verifyPurchase();
		}
	}
	
	/**
	 * Returns without checking when the client is not connected.
	 */
	private static void verifyPurchase() {
		BillingManager bm = BillingManager.getInstance();
		if(bm.isConnected() == false) {
			return;
		}
		bm.refreshPurchases(true);
		Purchase purchase = bm.findActivePurchase();
		// storeChecksum is called on every pass, including when no active purchase was found and
		// purchase is null.
		PurchaseVerifier.storeChecksum(purchase);
		// Online verification starts only with an active purchase, the native side ready, no
		// request already in flight, network permission and a connection; the result is only
		// logged, as "[[[code]]] message".
		if(purchase != null && PurchaseVerifier.isNativeReady() && PurchaseVerifier.isRequestInFlight() == false
				&& AppHelper.hasNetworkPermissions() && BBBaseFunc.isNetworkConnected(-1)) {
			PurchaseVerifier.ResultCallback cb = new PurchaseVerifier.ResultCallback() {
				@Override
				public void onResult(int errCode, String message) {
					LogFile.writeAsync("[[[" + errCode + "]]] " + message, true);
				}
			};
			PurchaseVerifier.verifyPurchase(purchase, cb, false);
		}
	}
}
