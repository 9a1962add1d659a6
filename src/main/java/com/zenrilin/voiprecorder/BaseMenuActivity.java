/*
 * Base activity that keeps the current ModeHolder state and chooses the options menu from it.
 * setCurrentState stores the new state and passes the old and new state to onStateChanged.
 * onStateChanged uses the new state's mode as the menu resource id and shows or hides the floating
 * action button according to isActive. Changing the id invalidates the menu, which leads
 * onCreateOptionsMenu to inflate the new resource and tint its icons.
 */
package com.zenrilin.voiprecorder;

import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.graphics.drawable.DrawableCompat;

import com.zenrilin.voiprecorder.base.ModeHolder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

abstract public class BaseMenuActivity extends BaseActivity {
    /**
     * Null until onCreateOptionsMenu has run for the first time.
     */
    private Menu optionsMenu = null;
    /**
     * 0 means no resource is inflated, so the menu stays empty.
     */
    private int menuResId = 0;
    private ModeHolder currentState = null;

    abstract public FloatingActionButton getFloatingActionButton();

    public void setMenuResId(int menuResId) {
        // An equal id skips invalidation, so setting the same mode again does not rebuild the
        // menu.
        if (this.menuResId != menuResId) {
            this.menuResId = menuResId;
            invalidateOptionsMenu();
        }
    }

    public ModeHolder getCurrentState() {
        return currentState;
    }

    public Menu getOptionsMenu() {
        return this.optionsMenu;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.optionsMenu = menu;
        if (0 != menuResId) {
            getMenuInflater().inflate(menuResId, menu);

            // Each icon is wrapped and tinted with the primary text colour.
            // An item without an icon is left as it is.
            for (int i = 0; i < menu.size(); ++i) {
                Drawable icon = menu.getItem(i).getIcon();
                if (icon == null) {
                    continue;
                }
                Drawable drawable = DrawableCompat.wrap(icon);
                DrawableCompat.setTint(drawable, getPrimaryTextColor());
                menu.getItem(i).setIcon(drawable);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * newState must not be null, since its mode and active flag are read directly.
     */
    public void onStateChanged(ModeHolder oldState, ModeHolder newState) {
        setMenuResId(newState.getMode());

        FloatingActionButton fab = getFloatingActionButton();
        if (fab != null) {
            if (newState.isActive()) {
                fab.show();
            } else {
                fab.hide();
            }
        }
    }

    public void setCurrentState(final ModeHolder newState) {
        // The old state is captured before it is overwritten so onStateChanged receives both; on
        // the first call the old state is null.
        final ModeHolder oldState = currentState;
        currentState = newState;
        onStateChanged(oldState, newState);
    }
}
