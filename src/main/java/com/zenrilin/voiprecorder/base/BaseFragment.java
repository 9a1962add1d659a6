/*
 * Base fragment that hands itself to the host BaseMenuActivity as its current state on every
 * resume. Through ModeHolder the host can read a mode number, which starts at 0, and an active
 * flag, which starts at true. Subclasses change both with the protected setters before calling
 * super.onResume, so the host reads the final values.
 */
package com.zenrilin.voiprecorder.base;

import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.zenrilin.voiprecorder.BaseMenuActivity;

public class BaseFragment extends Fragment implements ModeHolder {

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
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public int getMode() {
        return mode;
    }


    protected void setMode(int mode) {
        this.mode = mode;
    }

    private int mode = 0;

    @Override
    public boolean isActive() {
        return active;
    }

    protected void setActive(boolean active) {
        this.active = active;
    }

    private boolean active = true;

    /**
     * Returns null when the fragment is detached, and the cast throws ClassCastException if the
     * host is any other activity type.
     */
    protected BaseMenuActivity getHostActivity() {
        return (BaseMenuActivity)this.getActivity();
    }
}
