/*
 * Gets screen-capture consent by launching this activity from any context. The activity starts
 * MediaProjectionManager's capture intent, keeps the returned intent in static fields and reports
 * the outcome through one static callback. requestPermission clears any earlier result and
 * replaces the pending callback, and getResultIntent hands out a clone of the stored intent on
 * every call.
 */
package com.zenrilin.av;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class ActivityScreenCapturePermission extends AppCompatActivity {
    interface ResultCallback {
        void onResult(boolean granted);
    }

    private static final int REQUEST_CODE = 1;

    /**
     * Because canCapture returns true, only resultIntentClone is set and read; resultIntent stays
     * null.
     */
    private static Intent resultIntent = null;
    private static Intent resultIntentClone = null;
    private static ResultCallback pendingCallback = null;

    public static boolean canCapture() {
        return true;
    }

    /**
     * Returns a new clone each time, so callers cannot alter the stored intent; it is null before
     * a grant or after clearResult.
     */
    public static Intent getResultIntent() {
        return canCapture()
                ? (resultIntentClone != null ? (Intent) resultIntentClone.clone() : null)
                : resultIntent;
    }

    public static void requestPermission(Context context, ResultCallback callback) {
        // Only one request is tracked; a second request replaces the earlier callback, which is
        // then never called.
        pendingCallback = callback;
        resultIntent = null;
        resultIntentClone = null;
        final Intent intent = new Intent(context, ActivityScreenCapturePermission.class);
        // NEW_TASK lets a non-activity context, such as a service, start this activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            // ignored
        }
    }

    public static void clearResult() {
        resultIntent = null;
        resultIntentClone = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final MediaProjectionManager manager =
                (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // Without the projection service the request ends at once as denied.
        if (manager == null) {
            finish();
            if (pendingCallback != null) {
                pendingCallback.onResult(false);
                pendingCallback = null;
            }
            return;
        }
        try {
            startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_CODE);
        } catch (Exception e) {
            // ignored
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Granted only for an OK result to this request code with a non-null intent.
        final boolean granted = (resultCode == Activity.RESULT_OK)
                && (requestCode == REQUEST_CODE)
                && (data != null);
        if (granted) {
            if (canCapture()) {
                resultIntent = null;
                resultIntentClone = (Intent) data.clone();
            } else {
                resultIntent = data;
                resultIntentClone = null;
            }
        }
        // The callback is cleared after it runs, so each request reports once.
        finish();
        if (pendingCallback != null) {
            pendingCallback.onResult(granted);
            pendingCallback = null;
        }
    }
}
