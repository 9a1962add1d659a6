/*
 * Manages a single overlay window of recorder control buttons that is drawn over other apps and
 * steps itself down to smaller forms on timers. Callers go through the static methods: show checks
 * the mode, the settings flag and overlay permission, then runs replaceCurrent on the main thread.
 * replaceCurrent detaches the shown instance when the mode differs or a reset is asked, builds and
 * attaches a new one, and posts a timer for the next smaller mode. The shown instance lives in
 * sCurrent, and each timer carries the instance id it was made for, so timers left from a replaced
 * window do nothing. Clicks lead back into show and into the record service, and a long drag on
 * the handle image moves the window and stores its center per orientation for the next attach.
 */
package com.zenrilin.voiprecorder;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zenrilin.base.BBBaseFunc;
import com.zenrilin.base.AppContext;

import java.lang.reflect.Field;

//
// Floating buttons shown in a system overlay window
//
// Modes: 1 idle, 2 work, 3 shrink (half), 4 shrink (quarter), 5 shrink (line).
// Modes 1 and 2 shrink to mode 3 after a delay, mode 3 to mode 4, mode 4 to mode 5.
//

public class FloatingButtons {
    /**
     * One of the MODE_* values, fixed at construction; a mode change always means a new instance
     * rather than changing this field.
     */
    private int buttonMode = 0;
    /**
     * Unique per instance, taken from instanceCounter, so a delayed shrink timer can tell whether
     * the window it was scheduled for is still the one in sCurrent.
     */
    private int instanceId = 0;

    public final static int MODE_NONE = 0; // n/a
    public final static int MODE_IDLE = 1;
    public final static int MODE_WORK = 2;
    public final static int MODE_SHRINK_HALF = 3;
    public final static int MODE_SHRINK_QUARTER = 4;
    public final static int MODE_SHRINK_LINE = 5;

    /**
     * The one instance currently shown, or null; it is read and replaced only inside synchronized
     * static methods.
     */
    private static FloatingButtons sCurrent = null;
    /**
     * Set true before each addView and false if addView throws, so isEnabled reports whether the
     * latest attach attempt succeeded.
     */
    private static boolean sEnabled = true;

    private WindowManager.LayoutParams layoutParams = null;
    private ConstraintLayout rootLayout = null;
    private ImageView imageStart = null;
    private ImageView imagePauseResume = null;
    private ImageView imageStop = null;
    private ImageView imageList = null;
    private ImageView imageSettings = null;
    private ImageView imageTerminate = null;
    private ImageView imageZenrilin = null;

    private View.OnTouchListener dragListener = null;
    private View.OnClickListener clickListener = null;

    /**
     * Set only after addView succeeds and cleared first in detachView, so a repeated attach or
     * detach returns early.
     */
    private volatile boolean attached = false;

    /**
     * Raw screen Y of the last ACTION_DOWN, compared on ACTION_UP to decide whether the touch was
     * a drag.
     */
    private volatile int touchDownY = 0;

    /**
     * Cached pixel height shared by all instances; 0 means not yet computed.
     */
    private static int statusBarHeight = 0;

    private static int instanceCounter = 0;

    public final static int MODE_IDLE_ALT = 1;
    public final static int MODE_WORK_ALT = 2;
    public final static int MODE_SHRINK_HALF_ALT = 3;
    public final static int MODE_SHRINK_QUARTER_ALT = 4;

    public final static int DEFAULT_HIDE_DELAY = 4000;
    public final static int LONG_HIDE_DELAY = 4000;
    public final static int MEDIUM_HIDE_DELAY = 850;
    public final static int SHORT_HIDE_DELAY = 150;

    private final static int LONG_PRESS_MS = 300;

    /**
     * Chooses the layout and size by mode: idle is 140x230 dp, work is 140x190 dp, and the three
     * shrink modes share one 60x60 dp layout. The initial x and y put the window at the right
     * edge, vertically centered, though attachView recomputes both.
     */
    private FloatingButtons(int mode) {
        buttonMode = mode;

        instanceId = instanceCounter ++;

        Context context = AppContext.getContext();
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int widthDp = 60;
        int heightDp = 60;
        int layoutId = R.layout.float_buttons_shrink;
        if (mode == MODE_IDLE) {
            layoutId = R.layout.float_buttons_idle;
            widthDp = 140;
            heightDp = 230;
        } else if (mode == MODE_WORK) {
            layoutId = R.layout.float_buttons_work;
            widthDp = 140;
            heightDp = 190;
        }
        int width = BBBaseFunc.dpToPx(context, widthDp);
        int height = BBBaseFunc.dpToPx(context, heightDp);

        LayoutInflater inflater = LayoutInflater.from(context);
        rootLayout = (ConstraintLayout)inflater.inflate(layoutId, null);
        rootLayout.measure(widthSpec, heightSpec);

        layoutParams = new WindowManager.LayoutParams();
        // Android 8.0 and later allow only the application overlay type for app windows drawn over
        // other apps, so the older type is used just below that level.
        layoutParams.type = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
        // Not focusable so the overlay does not take key input from the app underneath.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
        layoutParams.format = PixelFormat.RGBA_8888;
        // Left/top gravity makes x and y the window's top-left corner in screen pixels, which the
        // drag and attach math relies on.
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.x = AppContext.getScreenWidth() - width;
        layoutParams.y = (AppContext.getScreenHeight() - height) / 2;
        layoutParams.width = width;
        layoutParams.height = height;

        imageStart = rootLayout.findViewById(R.id.imageStart);
        imagePauseResume = rootLayout.findViewById(R.id.imagePauseResume);
        imageStop = rootLayout.findViewById(R.id.imageStop);
        imageList = rootLayout.findViewById(R.id.imageList);
        imageSettings = rootLayout.findViewById(R.id.imageSettings);
        imageTerminate = rootLayout.findViewById(R.id.imageTerminate);
        imageZenrilin = rootLayout.findViewById(R.id.imageZenrilin);

        dragListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    // Returning false leaves the event unconsumed so a plain tap still reaches the
                    // click listener.
                    case MotionEvent.ACTION_DOWN:
                        touchDownY = (int)event.getRawY();
                        return false;

                    case MotionEvent.ACTION_UP:
                        // A touch counts as a move only if it travelled farther than
                        // getDragThreshold and was held longer than LONG_PRESS_MS; a short or
                        // still tap falls through to the click.
                        boolean isDragged = Math.abs(touchDownY - (int)event.getRawY()) > getDragThreshold();
                        boolean isLongPressed = (event.getEventTime() - event.getDownTime() > LONG_PRESS_MS);

                        if (isDragged && isLongPressed) {
                            // The window's center, not its top, is saved per orientation, and
                            // attachView converts it back to a top edge with the current height,
                            // so each mode size lands centered on the same point.
                            int center_y = layoutParams.y + layoutParams.height / 2;

                            if (AppContext.isLandscape()) {
                                AppSettings.setFloatviewPosLandscape(center_y);
                            } else {
                                AppSettings.setFloatviewPosPortrait(center_y);
                            }

                            // Consuming the release stops a drag from also firing the click.
                            return true;
                        }
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // Raw Y is in screen coordinates, so subtracting the status bar height and
                        // half the window height places the window's center under the finger. Only
                        // the top edge is clamped at 0; nothing limits the bottom.
                        layoutParams.y = (int)event.getRawY() - getStatusBarHeight() - layoutParams.height / 2;
                        if (layoutParams.y <= 0) {
                            layoutParams.y = 0;
                        }

                        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
                        wm.updateViewLayout(rootLayout, layoutParams);

                        break;
                }

                return false;
            }
        };

        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onButtonClick(view);
            }
        };
    }

    // Show floating buttons
    public synchronized static void show(final int mode, final boolean reset) {
        // No mode to show
        if (mode == 0) {
            return;
        }
        // Floating buttons disabled
        if (!AppSettings.isButtonsOnFloatView()) {
            return;
        }

        // Permission is refreshed before checking, so a grant made since the last check takes
        // effect on this call.
        AppHelper.refreshPermissionState(true);
        // Permission not granted
        if (!AppHelper.hasOverlayPermission()) {
            return;
        }

        // Window changes are made on the main thread; from any other thread the work is posted to
        // the app handler with no delay and runs outside this method's lock.
        if (BBBaseFunc.isMainThread()) {
            replaceCurrent(mode, reset);
        } else {
            Runnable action = new Runnable() {
                @Override
                public void run() {
                    replaceCurrent(mode, reset);
                }
            };

            Handler handler = AppContext.getHandler();
            handler.postDelayed(action, 0);
        }
    }

    /**
     * Does nothing when already attached, so calling it twice cannot add the same view twice.
     */
    private void attachView() {
        if (attached || rootLayout == null || layoutParams == null) {
            return;
        }

        layoutParams.x = AppContext.getScreenWidth() - layoutParams.width;
        // The saved value is a center Y; a negative saved value falls back to the screen center.
        // Example: saved center 800 and a window 600 px high give a top of 800 - 300 = 500; a
        // saved center of 200 gives -100, which is clamped to 0.
        if (AppContext.isLandscape()) {
            layoutParams.y = AppSettings.getFloatviewPosLandscape();
        } else {
            layoutParams.y = AppSettings.getFloatviewPosPortrait();
        }
        if (layoutParams.y < 0) {
            layoutParams.y = AppContext.getScreenHeight() / 2;
        }
        layoutParams.y -= layoutParams.height / 2;
        if (layoutParams.y < 0) {
            layoutParams.y = 0;
        }

        sEnabled = true;

        Context context = AppContext.getContext();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        // If addView throws, attached stays false, sEnabled becomes false and no listeners are
        // set; replaceCurrent then drops the instance.
        try {
            windowManager.addView(rootLayout, layoutParams);
            attached = true;
        } catch (Exception ex) {
            sEnabled = false;
        }

        if (!attached) {
            return;
        }

        if (imageStart != null) {
            imageStart.setOnClickListener(clickListener);
        }
        if (imagePauseResume != null) {
            imagePauseResume.setOnClickListener(clickListener);
        }
        if (imageStop != null) {
            imageStop.setOnClickListener(clickListener);
        }
        if (imageList != null) {
            imageList.setOnClickListener(clickListener);
        }
        if (imageSettings != null) {
            imageSettings.setOnClickListener(clickListener);
        }
        if (imageTerminate != null) {
            imageTerminate.setOnClickListener(clickListener);
        }
        if (imageZenrilin != null) {
            imageZenrilin.setOnClickListener(clickListener);
        }

        // The view shows the action the button will take: resume while paused, pause otherwise.
        if (imagePauseResume != null) {
            // Change image on pause/play
            int imageRes = R.drawable.ic_float_button_pause;
            if (RecordService.isPausedNow()) {
                imageRes = R.drawable.ic_float_button_resume;
            }
            imagePauseResume.setImageResource(imageRes);
        }

        if (imageZenrilin != null) {
            // Set the shrink image and the touch listener that moves the float buttons
            int imageRes = 0;

            // Only the shrink modes pick an image here; in idle and work imageRes stays 0, so the
            // layout's own image is kept and no drag listener is set. In line mode: blue when not
            // recording; yellow when recording has not started or the setting is 1; dot for
            // setting 2; transparent for setting 3; any other setting leaves 0.
            if (buttonMode == MODE_SHRINK_HALF) {
                imageRes = R.drawable.ic_float_button_shrink_half;
            } else if (buttonMode == MODE_SHRINK_QUARTER) {
                imageRes = R.drawable.ic_float_button_shrink_quarter;
            } else if (buttonMode == MODE_SHRINK_LINE) {
                if (!RecordService.isRecordingNow()) {
                    imageRes = R.drawable.ic_float_button_shrink_line_blue;
                } else if (!RecordService.isRecordingStarted() || AppSettings.getScreenRecordingFloatView() == 1) {
                    imageRes = R.drawable.ic_float_button_shrink_line_yellow;
                } else if (AppSettings.getScreenRecordingFloatView() == 2) {
                    imageRes = R.drawable.ic_float_button_shrink_dot;
                } else if (AppSettings.getScreenRecordingFloatView() == 3) {
                    imageRes = R.drawable.ic_float_button_shrink_trans;
                }
            }

            if (imageRes != 0) {
                imageZenrilin.setImageResource(imageRes);

                // Add touch listener except shrink_dot/shrink_trans mode
                if ((imageRes != R.drawable.ic_float_button_shrink_dot) && (imageRes != R.drawable.ic_float_button_shrink_trans)) {
                    imageZenrilin.setOnTouchListener(dragListener);
                }
            }
        }
    }

    /**
     * Updates only the line-mode image, in place and without rebuilding the window. It picks just
     * yellow (recording) or blue (not recording), whatever image attachView chose.
     */
    private void refreshShrinkIcon() {
        if (!attached ||
                (buttonMode != MODE_SHRINK_LINE) ||
                (imageZenrilin == null)) {
            return;
        }

        final int imageRes = (RecordService.isRecordingNow() ? R.drawable.ic_float_button_shrink_line_yellow : R.drawable.ic_float_button_shrink_line_blue);
        final ImageView iv = imageZenrilin;

        if (BBBaseFunc.isMainThread()) {
            iv.setImageResource(imageRes);
        } else {
            Runnable action = new Runnable() {
                @Override
                public void run() {
                    iv.setImageResource(imageRes);
                }
            };

            Handler handler = AppContext.getHandler();
            handler.postDelayed(action, 0);
        }
    }

    /**
     * With the same mode and no reset the shown window is kept as it is and no new timer is
     * posted, so repeated show calls do not restart the shrink chain.
     */
    private synchronized static void replaceCurrent(int mode, boolean reset) {
        // Detach current
        if (sCurrent != null) {
            int currentMode = sCurrent.getMode();
            if (reset || (currentMode != mode)) {
                sCurrent.detachView();
                sCurrent = null;
            }
        }

        // Attach next
        if (sCurrent == null) {
            // Not shown during a call when the recording indicator mode is 4
            boolean inCall = RecordService.isRecordingStarted();
            // Setting value 4 hides the buttons entirely while a recording has started; any
            // existing window was already detached above only if the mode differed or reset was
            // set.
            if (inCall && (AppSettings.getScreenRecordingFloatView() == 4)) {
                return;
            }

            sCurrent = new FloatingButtons(mode);
            sCurrent.attachView();
            // No shrink timer is scheduled for a window that failed to attach, and it is not kept,
            // so the next show tries again.
            if (!sCurrent.isAttached()) {
                sCurrent = null;
                return;
            }

            // Timer chain: idle or work go to half after DEFAULT_HIDE_DELAY (4000 ms), half goes
            // to quarter after 850 ms, quarter goes to line after 150 ms; line gets no timer and
            // stays until something else calls show.
            final int instanceId = sCurrent.getInstanceId();
            int action_mode = 0;
            int delay = 0;

            if (mode == MODE_IDLE) {
                action_mode = MODE_SHRINK_HALF;
                delay = DEFAULT_HIDE_DELAY;
            } else if (mode == MODE_WORK) {
                action_mode = MODE_SHRINK_HALF;
                delay = DEFAULT_HIDE_DELAY;
            } else if (mode == MODE_SHRINK_HALF) {
                action_mode = MODE_SHRINK_QUARTER;
                delay = MEDIUM_HIDE_DELAY;
            } else if (mode == MODE_SHRINK_QUARTER) {
                action_mode = MODE_SHRINK_LINE;
                delay = SHORT_HIDE_DELAY;
            }

            if (action_mode != 0) {
                final int delayedMode = action_mode;

                Runnable action = new Runnable() {
                    @Override
                    synchronized public void run() {
                        // The id check makes a timer do nothing if its window was dismissed or
                        // replaced before it fired; the follow-up replaceCurrent posts the next
                        // timer for the new window.
                        if ((sCurrent != null) && (sCurrent.getInstanceId() == instanceId)) {
                            replaceCurrent(delayedMode, false);
                        }
                    }
                };

                Handler handler = AppContext.getHandler();
                handler.postDelayed(action, delay);
            }
        }
    }

    /**
     * One percent of the screen height, clamped to 5..20 px. Example: 1920 gives 19, 2400 gives 24
     * which is clamped to 20, 400 gives 4 which is raised to 5.
     */
    private int getDragThreshold() {
        int px = AppContext.getScreenHeight() / 100;
        if (px > 20) { // 20 pixels max
            px = 20;
        }
        if (px < 5) { // 5 pixels min
            px = 5;
        }

        return px;
    }

    /**
     * Below Android 9 the height is read by reflection from the platform's internal dimension
     * resource; if that fails, or on later versions, it falls back to 25 dp, for example 75 px at
     * density 3.0. The result is cached in the static field.
     */
    private int getStatusBarHeight() {
        Context context = AppContext.getContext();

        if (statusBarHeight == 0) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) { // Before Android 9
                try {
                    Class<?> dimenClass = Class.forName("com.android.internal.R$dimen");
                    Object dimenObject = dimenClass.newInstance();
                    Field dimenField = dimenClass.getField("status_bar_height");
                    Object dimenId = dimenField.get(dimenObject);
                    int id = Integer.parseInt(dimenId.toString());
                    statusBarHeight = context.getResources().getDimensionPixelSize(id);
                } catch (Exception ex) {
                    ;
                }
            }
        }

        if (statusBarHeight == 0) {
            statusBarHeight = (int)(context.getResources().getDisplayMetrics().density * 25f);
        }

        return statusBarHeight;
    }

    private int getMode() {
        return buttonMode;
    }

    private int getInstanceId() {
        return instanceId;
    }

    /**
     * Pending shrink timers find sCurrent null afterwards and do nothing.
     */
    synchronized public static void dismissCurrent() {
        if (sCurrent != null) {
            sCurrent.detachView();
            sCurrent = null;
        }
    }

    private boolean isAttached() {
        return attached;
    }

    synchronized public static boolean isCurrentAttached() {
        if (sCurrent == null) {
            return false;
        }

        return sCurrent.isAttached();
    }

    private void onButtonClick(View view) {
        int viewId = view.getId();

        switch (viewId) {
            case R.id.imageStart:
                // Each click first calls show with its target mode; since the mode usually differs
                // from the current one, the window is rebuilt and a fresh shrink timer starts.
                show(MODE_SHRINK_HALF, false);
                RecordService.requestStartWithState(RecordService.START_TYPE_OVERLAY);
                // Close the main activity if required
                if (RecordService.isVoiceCallMode()) {
                    ActivityMain.closeInstance();
                }

                break;

            case R.id.imagePauseResume:
                if (RecordService.isRecordingNow()) {
                    show(MODE_SHRINK_HALF, false);
                    RecordService.requestPause();
                } else {
                    // Resuming goes straight to line mode, skipping the half and quarter steps.
                    show(MODE_SHRINK_LINE, false);
                    RecordService.requestResume();
                    // Close the main activity if required
                    if (RecordService.isVoiceCallMode()) {
                        ActivityMain.closeInstance();
                    }
                }
                break;

            case R.id.imageStop:
                show(MODE_SHRINK_HALF, false);
                RecordService.requestStop(RecordService.STOP_TYPE_OVERLAY);

                break;

            case R.id.imageList:
                show(MODE_SHRINK_HALF, false);
                ActivityMain.launch(view.getContext(), ActivityMain.DEST_HOME, true);

                break;

            case R.id.imageSettings:
                show(MODE_SHRINK_HALF, false);
                ActivityMain.launch(view.getContext(), ActivityMain.DEST_SETTINGS, true);

                break;

            case R.id.imageZenrilin:
                // A tap on the handle shrinks the full idle or work panel to half, and in any
                // shrink mode expands back to the full panel for the current recording state.
                if ((buttonMode == FloatingButtons.MODE_IDLE) || (buttonMode == FloatingButtons.MODE_WORK)) {
                    show(MODE_SHRINK_HALF, false);
                } else {
                    showDefault();
                }

                break;

            case R.id.imageTerminate:
                BBApplication.shutdownServices();

                break;

            default:
                break;
        }
    }

    /**
     * Work mode is used while a recording is running or paused, idle mode otherwise.
     */
    synchronized public static void showDefault() {
        int mode = MODE_IDLE;
        if (RecordService.isRecordingNow() || RecordService.isPausedNow()) {
            mode = MODE_WORK;
        }

        show(mode, false);
    }

    public static boolean isEnabled() {
        return sEnabled;
    }

    /**
     * Only the line-mode image is affected; other modes return without change inside
     * refreshShrinkIcon.
     */
    synchronized public static void refreshCurrent() {
        if (sCurrent != null) {
            sCurrent.refreshShrinkIcon();
        }
    }

    /**
     * Passing reset forces a detach and fresh build even in the same mode, which recomputes the
     * size and position from the current screen and saved center and restarts the shrink timer for
     * that mode.
     */
    synchronized public static void reshowCurrent() {
        if ((sCurrent == null) || !sCurrent.isAttached()) {
            return;
        }

        boolean reset = true;
        show(sCurrent.getMode(), reset);
    }

    /**
     * The flag is cleared before removal, so a failed removeView still leaves the instance marked
     * detached and a second call returns early.
     */
    private void detachView() {
        if (!attached || (rootLayout == null)) {
            return;
        }

        attached = false;

        // Listeners are cleared before the view is removed so no touch or click can reach the
        // detached instance.
        if (imageZenrilin != null) {
            imageZenrilin.setOnTouchListener(null);
        }

        if (imageStart != null) {
            imageStart.setOnClickListener(null);
        }
        if (imagePauseResume != null) {
            imagePauseResume.setOnClickListener(null);
        }
        if (imageStop != null) {
            imageStop.setOnClickListener(null);
        }
        if (imageList != null) {
            imageList.setOnClickListener(null);
        }
        if (imageSettings != null) {
            imageSettings.setOnClickListener(null);
        }
        if (imageTerminate != null) {
            imageTerminate.setOnClickListener(null);
        }
        if (imageZenrilin != null) {
            imageZenrilin.setOnClickListener(null);
        }

        Context context = AppContext.getContext();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        try {
            windowManager.removeView(rootLayout);
        } catch (Exception ex) {
            ;
        }
    }
}
