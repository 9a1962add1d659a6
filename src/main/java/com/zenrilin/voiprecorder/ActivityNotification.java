/*
 * Keeps a process-wide, lock-guarded list of text messages and turns the highest-ranked one, or
 * the recorder's state, into the single notification handed to
 * RecordService.updateForegroundNotification; the class is also the activity those notifications
 * open. Callers queue text with addEntry or postNotification, then updateNotification picks an
 * entry, may start this activity to show a pending entry as a dialog, and rebuilds the
 * notification through buildNotification. buildNotification chooses between the general and
 * vibrate channels that createChannels registers. onCreate handles taps on the body, the state
 * buttons and dismissals; closing the dialog clears currentMsgId and removes the entry, and
 * onDestroy refreshes the notification, so queued pending messages are shown one after another.
 */
package com.zenrilin.voiprecorder;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.zenrilin.base.AlertDialogFragment;
import com.zenrilin.base.AppContext;
import com.zenrilin.base.BBBaseFunc;

import java.util.ArrayList;
import java.util.List;

public class ActivityNotification extends BaseActivity
{
	/**
	 * Channels are matched by prefix only: createChannels appends a seconds timestamp, so the full
	 * ID changes each time a channel has to be created anew.
	 */
	private static final String CHANNEL_ID_GENERAL_PREFIX = "BBChannelIDGeneral";
	private static final String CHANNEL_ID_VIBRATE_PREFIX = "BBChannelIDVibrate";

	private static final int PRIORITY_LOW = 1;
	private static final int PRIORITY_HIGH = 2;
	/**
	 * Added to a button code to form its PendingIntent request code (BUTTON_START 1 gives 11,
	 * BUTTON_TERMINATE 6 gives 16), keeping them apart from the content intent's 1 and the delete
	 * intent's 2.
	 */
	private static final int PENDING_REQUEST_OFFSET = 10;
	/**
	 * Exclusive upper bound for NotificationEntry.order: addEntry accepts only 1 to 98, and
	 * findTopEntry starts its search from this value.
	 */
	private static final int MAX_ORDER = 99;

	static class NotificationEntry
	{
		/**
		 * Shared by all entries and starting at 1, so 0 is never a real id and serves throughout
		 * as "no message".
		 */
		private static int idCounter = 1;

		private synchronized int nextId()
		{
			return idCounter++;
		}

		/**
		 * Only addEntry creates entries, after validating the arguments and ruling out duplicates
		 * under LOCK.
		 */
		NotificationEntry(String text, boolean vibrate, int type, int level, int order, String tag)
		{
			id = nextId();

			this.text = text;
			this.vibrate = vibrate;
			this.type = type;
			this.level = level;
			this.order = order;
			this.tag = tag;
		}

		int id;
		String text;
		boolean vibrate;
		int type;
		int level;
		int order; // smaller is top priority and smaller than MAX_ORDER
		String tag;
	}

	public static final String EXTRA_TYPE = "type";
	public static final String EXTRA_MSG_ID = "msgid";
	public static final String EXTRA_BUTTON = "button";

	private static final int BUTTON_NONE = 0;
	private static final int BUTTON_START = 1;
	private static final int BUTTON_PAUSE = 2;
	private static final int BUTTON_STOP = 3;
	private static final int BUTTON_LIST = 4;
	private static final int BUTTON_SETTINGS = 5;
	private static final int BUTTON_TERMINATE = 6;

	private static final int FLAG_NONE = 0;
	public static final int FLAG_ALL = 1;
	public static final int FLAG_ACTIVE = 2;
	public static final int FLAG_SILENT = 3;

	public static final int TYPE_INFO = 11;
	public static final int TYPE_ALERT = 12;
	public static final int TYPE_PENDING = 21;
	public static final int TYPE_ACTION = 22;
	public static final int ACTION_BUTTON = 23;

	public static final int SUBTYPE_INFO = TYPE_INFO;
	public static final int SUBTYPE_ALERT = TYPE_ALERT;
	public static final int SUBTYPE_PENDING = TYPE_PENDING;
	public static final int SUBTYPE_EXPIRED = 31;

	public static final int LEVEL_NONE = 0;
	public static final int LEVEL_LOW = 1;
	public static final int LEVEL_HIGH = 2;

	public static final int STATE_NONE = 0;
	public static final int STATE_STANDBY = 1;
	public static final int STATE_RECORDING = 2;
	public static final int STATE_PAUSED = 3;

	/**
	 * Request code of the content intent; buildNotification uses this plus 1 for the delete
	 * intent.
	 */
	public static final int KIND_DEFAULT = 1;

	private static String generalChannelId;
	private static String vibrateChannelId;

	private static final long NO_DELAY = 0;
	private static final long VIBRATE_DELAY_MS = 100;
	/**
	 * Vibration pattern in Android's off/on form: no initial delay, then 100 ms of vibration. It
	 * is used for the vibrate channel and, without channels, on the notification itself.
	 */
	private static final long[] VIBRATE_PATTERN = { NO_DELAY, VIBRATE_DELAY_MS };

	private static NotificationManagerCompat notificationManager = null;
	/**
	 * Guarded by LOCK in every method that reads or changes it.
	 */
	private static ArrayList<NotificationEntry> entries = new ArrayList<NotificationEntry>();
	private static final Object LOCK = new Object();
	/**
	 * Id of the entry whose dialog this activity is showing; 0 means none. While it is non-zero,
	 * updateNotification starts no further dialog.
	 */
	private static int currentMsgId = 0;

	/**
	 * Runs at class load, so AppContext.getContext() must already be usable when the device
	 * supports channels.
	 */
	static
	{
		createChannels();
	}

	public static String getVibrateChannelId()
	{
		return vibrateChannelId;
	}

	/**
	 * Returns null when channels are unavailable, no ID has been set, or the lookup throws.
	 * Callers read null as "channel missing".
	 */
	@TargetApi(Build.VERSION_CODES.O)
	private static NotificationChannel getVibrateChannel()
	{
		if (hasNotificationChannels() == false) return null;
		if (vibrateChannelId == null) return null;
		try
		{
			return getNotificationManager().getNotificationChannel(vibrateChannelId);
		}

		catch (Exception e)
		{
			return null;
		}

	}

	public static NotificationManagerCompat getNotificationManager()
	{
		// Created lazily from the application context and cached for the process lifetime.
		if (notificationManager == null)
		{
			notificationManager = NotificationManagerCompat.from(AppContext.getContext());
		}

		return notificationManager;
	}

	public static void openNotificationSettings(Context context)
	{
		if (isApi21OrHigher() == false) return;
		Intent intent = new Intent();
		intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");

		// API 26 and later read the documented package extra. Older releases read the app_package
		// and app_uid extras instead, so both are filled there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			intent.putExtra("android.provider.extra.APP_PACKAGE", context.getPackageName());
		}
		else
		{
			intent.putExtra("app_package", context.getPackageName());
			intent.putExtra("app_uid", context.getApplicationInfo().uid);
		}

		ActivityMain.markExpectingResult();

		// Failures to start the settings screen, such as no activity handling the action, are
		// ignored.
		try
		{
			context.startActivity(intent);
		}

		catch (Exception e)
		{
			return;
		}

	}

	public static boolean isApi24OrHigher()
	{
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N);
	}

	/**
	 * Channels are used only when both the app's target SDK and the running device are at API 26
	 * or later. Otherwise vibration is set per notification.
	 */
	public static boolean hasNotificationChannels()
	{
		if (BBBaseFunc.getTargetSdk() < Build.VERSION_CODES.O) return false;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false;
		return true;
	}

	/**
	 * Queues a high-level pending message and refreshes at once. If the same text is already
	 * queued as vibrating/pending/high, addEntry returns that entry and no duplicate is added.
	 */
	public static void postNotification(String text, boolean vibrate, int order, String tag)
	{
		addEntry(text, vibrate, TYPE_PENDING, LEVEL_HIGH, order, tag);
		updateNotification(false);
	}

	@TargetApi(Build.VERSION_CODES.O)
	public static void resetChannels()
	{
		// A channel is deleted only when the user changed its importance, or turned off vibration
		// on the vibrate channel. createChannels then finds no matching ID and registers a fresh
		// timestamped one with the default settings, because a channel re-created under a deleted
		// ID would come back with the user's stored settings.
		if (hasNotificationChannels() == false) return;

		NotificationChannel generalChannel = getGeneralChannel();
		if (generalChannel != null)
		{
			if (generalChannel.getImportance() != NotificationManager.IMPORTANCE_DEFAULT)
			{
				getNotificationManager().deleteNotificationChannel(generalChannelId);
			}
		}

		NotificationChannel vibrateChannel = getVibrateChannel();
		if (vibrateChannel != null)
		{
			if ((vibrateChannel.getImportance() != NotificationManager.IMPORTANCE_DEFAULT) || (vibrateChannel.shouldVibrate() == false))
			{
				getNotificationManager().deleteNotificationChannel(vibrateChannelId);
			}
		}

		createChannels();
	}

	/**
	 * once asks for a single vibration. The caller passes true for an alert that should buzz and
	 * false for a plain refresh.
	 */
	public static void updateNotification(boolean once)
	{
		int thisMsgId;
		NotificationEntry entry;

		// A non-zero currentMsgId means a dialog is open for that entry, so the search below is
		// skipped and that entry stays on the notification.
		thisMsgId = currentMsgId;
		if (thisMsgId == 0)
		{
			// Pending messages are only surfaced while the recorder is idle. While recording or
			// paused, buildNotification shows the state instead.
			if ((RecordService.isRecordingNow() == false) && (RecordService.isPausedNow() == false))
			{
				// Search order: vibrating pending entries, then any pending entry. Only if general
				// notifications are disabled is a vibrating entry of any type taken, so the user
				// still sees it as a dialog.
				entry = findTopEntry(true, TYPE_PENDING, LEVEL_NONE);
				if (entry == null)
				{
					entry = findTopEntry(false, TYPE_PENDING, LEVEL_NONE);
					if (entry == null)
					{
						if (areGeneralNotificationsEnabled() == false)
						{
							entry = findTopEntry(true, FLAG_NONE, LEVEL_NONE); // each and every
						}
					}
				}

				if (entry != null)
				{
					thisMsgId = entry.id;

					Context context = AppContext.getContext();
					// Starting this activity with TYPE_PENDING and the id leads onCreate into its
					// dialog branch, which sets currentMsgId and calls back here.
					Intent intent = new Intent(context, ActivityNotification.class);
					intent.putExtra(EXTRA_TYPE, TYPE_PENDING);
					intent.putExtra(EXTRA_MSG_ID, thisMsgId);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					try
					{
						context.startActivity(intent);
					}
					catch(Exception e)
					{

					}
				}
			}
		}

		Notification notification = buildNotification(thisMsgId, once);

		if (notification != null)
		{
			// Clears any earlier notifications, including ones not posted through RecordService,
			// before the new one is handed over.
			getNotificationManager().cancelAll();

			RecordService.updateForegroundNotification(notification);

			// Without channels the first post carries VIBRATE_PATTERN; the 100 ms pause lets it
			// start before the repost.
			if (once && (hasNotificationChannels() == false))
			{
				try
				{
					Thread.sleep(VIBRATE_DELAY_MS);
				}

				catch (Exception e)
				{

				}

				// Post again without the vibration pattern so it vibrates only once.
				notification.vibrate = null;
				RecordService.updateForegroundNotification(notification);
			}
		}
	}

	private static void removeEntry(int id)
	{
		synchronized(LOCK)
		{
			// Iterates from the end; ids are unique, so the loop stops after the first match.
			for (int i = entries.size() - 1; i >= 0; --i)
			{
				NotificationEntry entry = entries.get(i);
				if (entry.id == id)
				{
					entries.remove(i);
					break;
				}
			}
		}
	}

	/**
	 * Filters combine: vibrate true matches only vibrating entries, while false matches both
	 * kinds. flag FLAG_NONE (0) matches any type and level LEVEL_NONE any level. For example,
	 * (false, FLAG_NONE, LEVEL_NONE) empties the list.
	 */
	public static void removeEntries(boolean vibrate, int flag, int level)
	{
		synchronized (LOCK)
		{
			// Walking backwards keeps indexes of unvisited entries valid after each remove.
			for (int i = entries.size() - 1; i >= 0; --i)
			{
				NotificationEntry entry = entries.get(i);
				if (vibrate)
				{
					if (entry.vibrate == false) continue;
				}
				
				if ((flag != FLAG_NONE) && (flag != entry.type)) continue;
				if ((level != LEVEL_NONE) && (level != entry.level)) continue;
				entries.remove(i);
			}
		}
	}

	private static void setButtons(RemoteViews rviews)
	{
		Context context = null;
		Intent intent = null;
		PendingIntent pendingIntent = null;
		int button = 0;
		int viewId = 0;
		int drawableId = 0;
		boolean visible = false;

		// Visits the buttons 1 to 6 in turn and sets each one's icon, visibility and click target
		// from the recorder's current state.
		for (int i = BUTTON_START; i <= BUTTON_TERMINATE; ++i)
		{
			button = 0;
			viewId = 0;
			drawableId = 0;
			visible = false;
			pendingIntent = null;

			switch (i)
			{
			// Idle shows a start icon, paused shows a resume icon on the same view, and the button
			// is hidden while recording.
			case BUTTON_START:
				button = BUTTON_START;
				viewId = R.id.imageStartResume;
				if (RecordService.isPausedNow())
				{
					drawableId = R.drawable.ic_notification_button_resume;
					visible = true;
				}

				else if (RecordService.isRecordingNow())
				{
					visible = false;
				}

				else
				{
					drawableId = R.drawable.ic_notification_button_start;
					visible = true;
				}
				break;
			// Shown only while actively recording.
			case BUTTON_PAUSE:
				button = BUTTON_PAUSE;
				viewId = R.id.imagePause;
				if (RecordService.isPausedNow())
				{
					visible = false;
				}

				else if (RecordService.isRecordingNow() == false)
				{
					visible = false;
				}

				else
				{
					drawableId = R.drawable.ic_notification_button_pause;
					visible = true;
				}
				break;
			// Shown while recording or paused, hidden when idle.
			case BUTTON_STOP:
				button = BUTTON_STOP;
				viewId = R.id.imageStop;
				if (RecordService.isPausedNow())
				{
					drawableId = R.drawable.ic_notification_button_stop;
					visible = true;
				}

				else if (RecordService.isRecordingNow())
				{
					drawableId = R.drawable.ic_notification_button_stop;
					visible = true;
				}

				else
				{
					visible = false;
				}
				break;
			// The list button is the only one visible in every state.
			case BUTTON_LIST:
				button = BUTTON_LIST;
				viewId = R.id.imageList;
				drawableId = R.drawable.ic_notification_button_recording_list;
				visible = true;
				break;
			// Settings and terminate, below, are shown only when the recorder is idle.
			case BUTTON_SETTINGS:
				button = BUTTON_SETTINGS;
				viewId = R.id.imageSettings;
				if (RecordService.isPausedNow())
				{
					visible = false;
				}

				else if (RecordService.isRecordingNow())
				{
					visible = false;
				}

				else
				{
					drawableId = R.drawable.ic_notification_button_settings;
					visible = true;
				}
				break;
			case BUTTON_TERMINATE:
				button = BUTTON_TERMINATE;
				viewId = R.id.imageTerminate;
				if (RecordService.isPausedNow())
				{
					visible = false;
				}

				else if (RecordService.isRecordingNow())
				{
					visible = false;
				}

				else
				{
					drawableId = R.drawable.ic_notification_button_terminate;
					visible = true;
				}
				break;
			default: break;
			}

			// Hidden buttons get no drawable or click intent. Only visible ones are wired below.
			if (visible == false)
			{
				rviews.setViewVisibility(viewId, View.GONE);
			}

			else
			{
				rviews.setImageViewResource(viewId, drawableId);
				rviews.setViewVisibility(viewId, View.VISIBLE);
			}

			context = AppContext.getContext();
			if (visible)
			{
				intent = new Intent(context, ActivityNotification.class);
				intent.putExtra(EXTRA_TYPE, ACTION_BUTTON);
				intent.putExtra(EXTRA_BUTTON, button);

				// A distinct request code per button keeps the six PendingIntents separate. With
				// one shared code, FLAG_UPDATE_CURRENT would overwrite the extras, and every
				// button would report the last button set.
				int requestCode = PENDING_REQUEST_OFFSET + button;
				pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				rviews.setOnClickPendingIntent(viewId, pendingIntent);
			}
		}
	}

	/**
	 * Returns the id of the new or existing entry, or 0 when the text is empty or null, the type
	 * is not INFO, ALERT or PENDING, the level is LEVEL_NONE, or the order is outside 1 to 98.
	 */
	public static int addEntry(String text, boolean vibrate, int type, int level, int order, String tag)
	{
		synchronized(LOCK)
		{
			if ((text == null) || (text.length() <= 0)) return 0;
			if ((type != TYPE_ALERT) && (type != TYPE_INFO) && (type != TYPE_PENDING)) return 0;

			if ((level != LEVEL_LOW) && (level != LEVEL_HIGH)) return 0;
			if ((order <= 0) || (order >= MAX_ORDER)) return 0;

			boolean found = false;
			int result = 0;

			// An entry with the same vibrate flag, type, level and text counts as a duplicate. Its
			// id is returned, and its order and tag are left as they were.
			for (int i = 0; i < entries.size(); ++i)
			{
				NotificationEntry entry = entries.get(i);
				if (vibrate != entry.vibrate) continue;
				if (type != entry.type) continue;
				if (level != entry.level) continue;
				if (text.equals(entry.text))
				{
					found = true;
					result = entry.id;
					break;
				}
			}

			if (found == false)
			{
				NotificationEntry entry = new NotificationEntry(text, vibrate, type, level, order, tag);
				entries.add(entry);
				result = entry.id;
			}

			return result;
		}
	}

	/**
	 * False only when app notifications are off, or the general channel exists with importance
	 * below IMPORTANCE_LOW. A missing channel, or a device without channels, counts as enabled.
	 */
	@TargetApi(Build.VERSION_CODES.O)
	public static boolean areGeneralNotificationsEnabled()
	{
		boolean result = true;
		result = getNotificationManager().areNotificationsEnabled();

		if (result == false) return false;
		if (hasNotificationChannels() == false) return true;

		NotificationChannel channel = getGeneralChannel();
		if (channel == null) return true;

		if (channel.getImportance() >= NotificationManager.IMPORTANCE_LOW)
		{
			return true;
		}

		return false;
	}

	/**
	 * Same rule as areGeneralNotificationsEnabled, applied to the vibrate channel.
	 */
	@TargetApi(Build.VERSION_CODES.O)
	public static boolean areVibrateNotificationsEnabled()
	{
		boolean result = true;
		result = getNotificationManager().areNotificationsEnabled();

		if (result == false) return false;
		if (hasNotificationChannels() == false) return true;

		NotificationChannel channel = getVibrateChannel();
		if (channel == null) return true;
		if (channel.getImportance() >= NotificationManager.IMPORTANCE_LOW)
		{
			return true;
		}

		return false;
	}

	/**
	 * Unlike the enabled checks, this returns false without channels or when the vibrate channel
	 * is missing. So it is true only when the channel is present, at least IMPORTANCE_LOW, and set
	 * to vibrate.
	 */
	@TargetApi(Build.VERSION_CODES.O)
	public static boolean shouldVibrate()
	{
		if (getNotificationManager().areNotificationsEnabled() == false) return false;
		if (hasNotificationChannels() == false) return false;

		NotificationChannel vibrateChannel = getVibrateChannel();
		if (vibrateChannel == null) return false;

		if (vibrateChannel.getImportance() >= NotificationManager.IMPORTANCE_LOW)
		{
			return vibrateChannel.shouldVibrate();
		}

		return false;
	}

	/**
	 * Precedence: paused, then recording, then the entry msgId names, then the best queued entry,
	 * then standby. buttonText is non-null exactly when a recorder state rather than an entry text
	 * is shown.
	 */
	private static Notification buildNotification(int msgId, boolean once)
	{
		RemoteViews rviews;
		NotificationEntry entry = null;
		int type = TYPE_INFO;
		String buttonText = null;
		Context context = AppContext.getContext();
		Intent intent = null;
		PendingIntent pendingIntent = null;

		int MY_COLOR_RED = Color.rgb(255, 0, 0);
		int MY_COLOR_AMBER = Color.rgb(255, 193, 7);
		int layoutResourceId = R.layout.notification_custom_api24;
		if (isApi24OrHigher() == false)
		{
			layoutResourceId = R.layout.notification_custom_api23;
		}

		rviews = new RemoteViews(context.getPackageName(), layoutResourceId);

		// The STATE_* value replaces the entry type, and msgId is forced to 0. A tap then reaches
		// onCreate with no message id and no button and just finishes.
		if (RecordService.isPausedNow())
		{
			buttonText = context.getString(R.string.state_paused);
			type = STATE_PAUSED;
			msgId = 0;
		}

		else if (RecordService.isRecordingNow())
		{
			buttonText = context.getString(R.string.state_recording);
			type = STATE_RECORDING;
			msgId = 0;
		}

		else
		{
			if (msgId != 0)
			{
				entry = findEntry(msgId);
			}

			// Falls back when msgId was 0 or its entry is gone. Vibrating entries come before
			// others, pending ones before other types, and within each group the lowest order
			// wins.
			if (entry == null)
			{
				entry = findTopEntry(true, TYPE_PENDING, LEVEL_NONE);
				if (entry == null)
				{
					entry = findTopEntry(false, TYPE_PENDING, LEVEL_NONE);
					if (entry == null)
					{
						entry = findTopEntry(true, FLAG_NONE, LEVEL_NONE); // each and every
						if (entry == null)
						{
							entry = findTopEntry(false, FLAG_NONE, LEVEL_NONE);
						}
					}
				}
			}

			if (entry != null)
			{
				type = entry.type;
				msgId = entry.id;

				if (isApi24OrHigher() == false)
				{
					rviews.setTextViewText(R.id.textTitle, context.getString(R.string.app_name));
				}

				rviews.setTextViewText(R.id.textMessage, entry.text);
				rviews.setViewVisibility(R.id.textMessage, View.VISIBLE);
				rviews.setViewVisibility(R.id.layoutButtons, View.GONE);
			}

			else
			{
				type = STATE_STANDBY;
				msgId = 0;
				buttonText = context.getString(R.string.state_standby);
			}
		}

		if (buttonText != null)
		{
			// With buttons turned off, the state text fills the message line and buttonText is
			// cleared, so it is not repeated as the sub-text below.
			if ((AppSettings.isButtonsOnNotification() == false))
			{
				if (isApi24OrHigher() == false)
				{
					rviews.setTextViewText(R.id.textTitle, context.getString(R.string.app_name));
				}

				rviews.setTextViewText(R.id.textMessage, buttonText);
				rviews.setViewVisibility(R.id.textMessage, View.VISIBLE);
				rviews.setViewVisibility(R.id.layoutButtons, View.GONE);
				buttonText = null;
			}

			else
			{
				// Before API 24 the custom layout has its own title view for the state. From API
				// 24 the state goes into the sub-text instead.
				if (isApi24OrHigher() == false)
				{
					rviews.setTextViewText(R.id.textTitle, buttonText);
				}

				setButtons(rviews);
			}
		}

		int requestCode = KIND_DEFAULT;
		intent = new Intent(context, ActivityNotification.class);
		intent.putExtra(EXTRA_TYPE, type);
		intent.putExtra(EXTRA_MSG_ID, msgId);
		pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// When once is set, the vibrate channel is chosen if it would vibrate, or if general
		// notifications are off but vibrate ones are not. On a plain refresh it is chosen only
		// when general is off, vibrate is on, and the vibrate channel would not vibrate, so a
		// refresh never buzzes. Example: general off, vibrate on and vibrating gives the vibrate
		// channel for once=true but the general one for once=false.
		String channelId = generalChannelId;
		if (once)
		{
			if (shouldVibrate() || ((areGeneralNotificationsEnabled() == false) && (areVibrateNotificationsEnabled())))
			{
				channelId = vibrateChannelId;
			}
		}
		else
		{
			if ((areGeneralNotificationsEnabled() == false) && (areVibrateNotificationsEnabled()) && (shouldVibrate() == false))
			{
				channelId = vibrateChannelId;
			}
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
		builder.setShowWhen(false);
		builder.setSound(null);

		if (isApi24OrHigher())
		{
			if (buttonText != null)
			{
				builder.setSubText(buttonText);
			}
		}

		if (once)
		{
			// Without channels the vibration pattern is set on the notification itself.
			if (hasNotificationChannels() == false)
			{
				builder.setVibrate(VIBRATE_PATTERN);
			}
		}

		// Values 2, 3 and 4 select alternative drawables; any other value gives the default icon.
		int icon = AppSettings.getNotificationIcon();

		if (icon == 2)
		{
			builder.setSmallIcon(R.drawable.ic_black_24dp_zenrilin_small);
		}
		else if (icon == 3)
		{
			builder.setSmallIcon(R.drawable.ic_black_24dp_zenrilin_tiny);
		}
		else if (icon == 4)
		{
			builder.setSmallIcon(R.drawable.ic_black_24dp_empty);
		}
		else
		{
			builder.setSmallIcon(R.drawable.ic_black_24dp_zenrilin);
		}

		builder.setPriority(NotificationCompat.PRIORITY_MAX);

		// Only TYPE_ALERT entries are red. State notifications and the other types are amber.
		builder.setColor(type == TYPE_ALERT ? MY_COLOR_RED : MY_COLOR_AMBER);
		builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
		builder.setCustomContentView(rviews);
		builder.setContentIntent(pendingIntent);

		// Swiping away an info or alert message sends TYPE_ACTION with its id, so onCreate drops
		// the entry. Pending messages and state notifications get no delete intent.
		if ((type == TYPE_ALERT) || (type == TYPE_INFO))
		{
			context = AppContext.getContext();
			intent = new Intent(context, ActivityNotification.class);
			intent.putExtra(EXTRA_TYPE, TYPE_ACTION);
			intent.putExtra(EXTRA_MSG_ID, msgId);

			requestCode = KIND_DEFAULT + 1;
			pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			builder.setDeleteIntent(pendingIntent);
		}

		return builder.build();
	}

	public static boolean isApi21OrHigher()
	{
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
	}

	public static void cancelAll()
	{
		getNotificationManager().cancelAll();
	}

	@TargetApi(Build.VERSION_CODES.O)
	public static void createChannels()
	{
		// Both IDs are cleared first, so they stay null on devices without channels, and every
		// channel lookup then returns null.
		generalChannelId = null;
		vibrateChannelId = null;

		if (hasNotificationChannels() == false) return;
		NotificationManagerCompat manager = getNotificationManager();

		List<NotificationChannel> channels = manager.getNotificationChannels();
		if (channels.size() > 0)
		{
			// If several channels share a prefix, the last one listed wins.
			for (NotificationChannel channel : channels)
			{
				String thisID = channel.getId();
				if (thisID == null) continue;
				if (thisID.startsWith(CHANNEL_ID_GENERAL_PREFIX))
				{
					generalChannelId = thisID;
				}

				else if (thisID.startsWith(CHANNEL_ID_VIBRATE_PREFIX))
				{
					vibrateChannelId = thisID;
				}
			}
		}

		if (generalChannelId == null)
		{
			long timestamp = System.currentTimeMillis() / 1000;
			generalChannelId = CHANNEL_ID_GENERAL_PREFIX + timestamp;
		}

		if (vibrateChannelId == null)
		{
			long timestamp = System.currentTimeMillis() / 1000;
			vibrateChannelId = CHANNEL_ID_VIBRATE_PREFIX + timestamp;
		}

		// Creating a channel whose ID already exists only refreshes its name and description, so
		// user-changed importance or vibration survives. resetChannels deletes a channel to
		// discard those settings.
		String name = AppContext.getContext().getString(R.string.notif_channel_name_general);
		NotificationChannel channel = new NotificationChannel(generalChannelId, name, NotificationManager.IMPORTANCE_DEFAULT);
		channel.setSound(null, null);
		channel.setDescription(AppContext.getContext().getString(R.string.notif_channel_desc_general));
		channel.setShowBadge(false);
		getNotificationManager().createNotificationChannel(channel);

		name = AppContext.getContext().getString(R.string.notif_channel_name_vibrate);
		channel = new NotificationChannel(vibrateChannelId, name, NotificationManager.IMPORTANCE_DEFAULT);
		channel.setSound(null, null);
		channel.setDescription(AppContext.getContext().getString(R.string.notif_channel_desc_vibrate));
		channel.setShowBadge(false);
		channel.setVibrationPattern(VIBRATE_PATTERN);
		getNotificationManager().createNotificationChannel(channel);
	}
	
	/**
	 * Returns null for 0 or any id no longer queued, for example after the dialog or a swipe
	 * removed it.
	 */
	public static NotificationEntry findEntry(int msgId)
	{
		NotificationEntry entry;
		
		synchronized(LOCK)
		{
			for (int i = 0; i < entries.size(); ++i)
			{
				entry = entries.get(i);
				if (msgId == entry.id)
				{
					return entry;
				}
			}
			
			return null;
		}
	}
	
	/**
	 * Counts entries that pass the same filters as removeEntries and findTopEntry.
	 */
	public static int countEntries(boolean vibrate, int type, int level)
	{
		NotificationEntry entry;
		int result = 0;
		
		synchronized(LOCK)
		{
			for (int i = 0; i < entries.size(); ++i)
			{
				entry = entries.get(i);
				if (vibrate)
				{
					if (entry.vibrate == false) continue;
				}
				
				if ((type != FLAG_NONE) && (type != entry.type)) continue;
				if ((level != LEVEL_NONE) && (level != entry.level)) continue;
				++result;
			}
			
			return result;
		}
	}

	/**
	 * Keeps the matching entry with the smallest order. Ties go to the earliest added, because
	 * only a strictly smaller order replaces the current pick. Example: orders 5, 3, 3 return the
	 * first entry with order 3, and no match returns null.
	 */
	public static NotificationEntry findTopEntry(boolean vibrate, int type, int level)
	{
		NotificationEntry result = null;
		NotificationEntry entry = null;
		int index = 0;
		
		synchronized(LOCK)
		{
			index = MAX_ORDER;
			for (int i = 0; i < entries.size(); ++i)
			{
				entry = entries.get(i);
				if (vibrate)
				{
					if (entry.vibrate == false) continue;
				}
				
				if ((type != FLAG_NONE) && (type != entry.type)) continue;
				if ((level != LEVEL_NONE) && (level != entry.level)) continue;
				if (entry.order < index)
				{
					index = entry.order; 
					result = entry;
				}
			}
			
			return result;
		}
	}

	@TargetApi(Build.VERSION_CODES.O)
	private static NotificationChannel getGeneralChannel()
	{
		if (hasNotificationChannels() == false) return null;
		if (generalChannelId == null) return null;
		NotificationChannel channel = null;
		try
		{
			channel = getNotificationManager().getNotificationChannel(generalChannelId);
		}

		catch (Exception e)
		{
			return null;
		}

		return channel;
	}

	public static String getGeneralChannelId()
	{
		return generalChannelId;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		int type = 0;
		int btnId = 0;
		boolean needExit = false;
		if (intent == null) return;
		type = intent.getIntExtra(EXTRA_TYPE, 0);
		final int msgId = intent.getIntExtra(EXTRA_MSG_ID, 0);
		btnId = intent.getIntExtra(EXTRA_BUTTON, BUTTON_NONE);
		// A launch from recents replays an old intent, so it is sent to the main screen before any
		// action or message extras are acted on.
		boolean launchedFromHistory = (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;

		needExit = true;
		if (launchedFromHistory)
		{
			// Launched from recents: open the main screen instead.
			ActivityMain.launch(ActivityNotification.this, ActivityMain.DEST_HOME, false);
		}

		else if (msgId != 0)
		{
			NotificationEntry entry = findEntry(msgId);
			// The entry may already have been removed, for example by an earlier dialog, so there
			// is nothing left to show.
			if (entry == null)
			{
				needExit = true;
			}

			else if (type == TYPE_ACTION)
			{
				removeEntry(msgId);
				needExit = true;
			}

			else
			{
				// The activity stays open to host the dialog and finishes in onDismiss.
				needExit = false;
				// Must be set before updateNotification, so the refresh keeps this entry on the
				// notification and does not start a second dialog.
				currentMsgId = msgId;
				updateNotification(false);
				AlertDialogFragment.AlertDismissListener listener = new AlertDialogFragment.AlertDismissListener()
				{
					@Override
					public void onDismiss()
					{
						// Clearing the id and removing the entry before finish lets the refresh in
						// onDestroy pick the next pending message, if any.
						currentMsgId = 0;
						removeEntry(msgId);
						finish();
					}
				};

				new AlertDialogFragment().setTwoButtons(false)
					.setTitleResId(R.string.app_name)
					.setMessage(entry.text)
					.setOnDismissListener(listener)
					.show(getSupportFragmentManager(), "dlg");
			}
		}
		else if (type == ACTION_BUTTON)
		{
			needExit = true;
			switch(btnId)
			{
			case BUTTON_TERMINATE:
				BBApplication.shutdownServices();
				break;
				
			case BUTTON_START:
				// The one start/resume view acts on the current state: it resumes a paused
				// recording and otherwise starts a new one.
				if (RecordService.isPausedNow())
				{
					RecordService.requestResume();
				}
				
				else
				{
					RecordService.requestStartWithState(RecordService.START_TYPE_NOTIFICATION);
				}
				
				if (RecordService.isVoiceCallMode())
				{
					ActivityMain.closeInstance();
				}
				break;

			case BUTTON_PAUSE:
				RecordService.requestPause();
				break;
				
			case BUTTON_STOP:
				RecordService.requestStop(RecordService.STOP_TYPE_NOTIFICATION);
				break;
				
			case BUTTON_LIST:
				ActivityMain.launch(ActivityNotification.this, ActivityMain.DEST_HOME, true);
				break;

			case BUTTON_SETTINGS:
				ActivityMain.launch(ActivityNotification.this, ActivityMain.DEST_SETTINGS, true);
				break;
				
			default: break;
			}
		}
		
		// Every branch except an open dialog finishes at once, so this activity only briefly
		// relays notification actions.
		if (needExit)
		{
			finish();
		}
	}

	@Override
	public void onDestroy()
	{
		// Refreshes the notification after each relayed action or closed dialog. Exceptions are
		// swallowed so that super.onDestroy is always reached.
		try
		{
			updateNotification(false);
		}

		catch (Exception e)
		{

		}

		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
	}
}
