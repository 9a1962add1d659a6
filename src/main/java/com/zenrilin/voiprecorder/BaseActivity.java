/*
 * Base activity that applies the user's chosen language to every screen, lets several callers lock
 * the screen orientation independently, and shows a full-screen progress spinner on demand.
 * Orientation locks are tracked by id in lockRequests. Each lockOrientation call freezes the
 * current orientation. Rotation is freed only when the last id is unlocked or resetOrientation
 * clears them all. The spinner overlay is built on the first showProgress call and is afterwards
 * only switched between visible and gone.
 */
package com.zenrilin.voiprecorder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class BaseActivity extends androidx.appcompat.app.AppCompatActivity {

    public static final int ORIENTATION_LANDSCAPE_LOCK  = 1;
    public static final int ORIENTATION_PORTRAIT_LOCK   = 2;

    /**
     * Ids of callers that currently hold an orientation lock; each id appears at most once.
     */
    private ArrayList<Integer> lockRequests = new ArrayList<>();

    @Override
    protected void attachBaseContext(Context newBase) {
        // The language is resolved before super.attachBaseContext so the wrapped context, and
        // every resource loaded through it, already uses that locale.
        String langCode = LanguageResolver.getSelectedLanguage(newBase);
        com.zenrilin.base.AppContext.setLanguage(newBase, langCode);
        super.attachBaseContext(com.zenrilin.base.LocaleContextWrapper.wrap(newBase, langCode));
    }

    @SuppressLint("SourceLockedOrientationActivity")
    public void lockOrientation(int lockIndex) {
        // Duplicate ids are not added again, so a single unlockOrientation call releases an id
        // however often it was locked.
        if (lockRequests.indexOf(lockIndex) < 0)
            lockRequests.add(lockIndex);
        try {
            // The lock keeps whatever orientation the screen is in now rather than a fixed one;
            // exceptions from setRequestedOrientation are ignored.
            if (getResources().getConfiguration().orientation ==
                    Configuration.ORIENTATION_LANDSCAPE)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            else
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (Exception ex) { }
    }

    public void unlockOrientation(int lockIndex) {
        // The position is looked up first because remove(int) removes by position, not by value.
        // Example: with locks 1 and 2 held, unlockOrientation(1) leaves [2] and the screen stays
        // locked; unlockOrientation(2) then empties the list and frees rotation.
        int i = lockRequests.indexOf(lockIndex);
        if (i >= 0)
            lockRequests.remove(i);
        if (lockRequests.size() == 0) {
            try {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            } catch (Exception ex) { }
        }
    }

    /**
     * Drops every outstanding lock at once, whichever callers hold them.
     */
    public void resetOrientation() {
        lockRequests.clear();
        try {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } catch (Exception ex) { }
    }

    public int getBackgroundColor() {
        return AppHelper.getThemeColor(this, android.R.attr.colorBackground);
    }

    public int getControlNormalColor() {
        return AppHelper.getThemeColor(this, android.R.attr.colorControlNormal);
    }

    public int getThemeColor(int attrId) {
        return AppHelper.getThemeColor(this, attrId);
    }

    public int getPrimaryTextColor() {
        return AppHelper.getThemeColor(this, android.R.attr.textColorPrimary);
    }

    // 隱藏執行中 Progress
    public void hideProgress() {
        // Before the first showProgress call there is no overlay, so this does nothing.
        if (progressOverlay != null)
            progressOverlay.setVisibility(View.GONE);
    }

    // 顯示執行中 Progress
    private View progressOverlay = null;

    public void showProgress() {
        if (progressOverlay == null) {
            ProgressBar progressBar = new ProgressBar(this, null,
                    android.R.attr.progressBarStyleLarge);
            progressBar.setIndeterminate(true);

            RelativeLayout layout = new RelativeLayout(this);
            layout.setGravity(Gravity.CENTER);
            layout.addView(progressBar);

            RelativeLayout.LayoutParams params =
                    new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT);

            // The overlay is added to the content frame at MATCH_PARENT size so it covers the
            // activity's views; when that frame is absent it falls back to the window's root view.
            ViewGroup contentView = findViewById(android.R.id.content);
            if (contentView == null)
                contentView = (ViewGroup) getWindow().getDecorView().getRootView();
            contentView.addView(layout, params);

            progressOverlay = layout;
        }
        progressOverlay.setVisibility(View.VISIBLE);
    }

}
