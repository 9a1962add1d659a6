/*
 * Preference-screen counterpart of the plain fragment base, with the same resume hand-off: each
 * onResume passes this fragment to the host BaseMenuActivity as its current state. The host can
 * then read the mode and active flag through ModeHolder. The class stays abstract because
 * PreferenceFragmentCompat leaves onCreatePreferences for concrete screens to supply.
 */
package com.zenrilin.voiprecorder.base;

import android.view.MenuItem;

import androidx.preference.PreferenceFragmentCompat;

import com.zenrilin.voiprecorder.BaseMenuActivity;

public abstract class BasePreferenceFragment extends PreferenceFragmentCompat implements ModeHolder {

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        getHostActivity().setCurrentState(this);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public int getMode() {
        return mode;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    protected void setMode(int mode) {
        this.mode = mode;
    }

    private int mode = 0;


    protected void setActive(boolean active) {
        this.active = active;
    }

    private boolean active = true;

    /**
     * Returns null once detached, and the cast fails for a host of another activity type.
     */
    protected BaseMenuActivity getHostActivity() {
        return (BaseMenuActivity)getActivity();
    }
}
