/*
 * Gives every screen the same creation steps. onCreate first calls the subclass's setContentView()
 * hook. Then, if isToolbarEnabled, it installs the layout's R.id.toolbar as the action bar, and
 * last it shows the Up arrow when isParentReachable. An Up tap is answered by finishing the
 * screen, so the screen below it in the back stack returns. The other members are defaults that
 * subclasses override; the base keeps no state of its own.
 */
package com.ValraDex.modakeraMp3;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * The base of every screen: it sets the screen's layout through the setContentView() hook and makes
 * the layout's toolbar the action bar, with Up when a parent screen is reachable.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Decides whether a screen has a parent screen to go Up to. */
    public static class ActivityHelper {
        /**
         * A screen named among its own parent classes (getParentClassNamesArray, the app's top-level
         * screens) is a top-level screen and has no parent; any other screen has one. The navigation
         * style the screens pass ("material") is the only one the app has.
         */
        public boolean checkParentReachable(final Activity activity, final String navigationStyle) {
            // Any other activity has no getParentClassNamesArray to read, so it never counts as
            // having a parent.
            if (!(activity instanceof AndromoActivity))
                return false;
            final String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            // An empty array gives false, and so does an array that lists the screen's own class
            // name; an array listing only other class names gives true.
            return parents.length > 0 && !Arrays.asList(parents).contains(activity.getClass().getName());
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before findViewById, because the toolbar view exists only once the layout is
        // set.
        setContentView();

        if (isToolbarEnabled()) {
            final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without that view keeps whatever action bar the theme gives, possibly none.
            if (toolbar != null)
                setSupportActionBar(toolbar);
        }

        // Read after setSupportActionBar so that the installed toolbar, not the theme's bar, gets
        // the Up arrow.
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable())
            actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Only screens that show Up answer it. finish() pops this screen rather than starting a
        // parent intent, so the screen below it in the task comes back.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The screens end their onCreateOptionsMenu(Menu) here, once they have inflated their menu. The
     * flag is the screen's own (false on the audio screen, true on the podcast screens); the base adds
     * nothing to the menu.
     */
    public boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean flag) {
        // Returns the platform default, so the menu stays as the screen inflated it.
        return super.onCreateOptionsMenu(menu);
    }

    protected void setToolbarTitle(final int resId) {
        // Sets both the activity title, which getActivityTitleForAnalytics reads, and the action
        // bar's own title; the bar is null on screens without one.
        setTitle(resId);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(resId);
    }

    /** Sets the screen's layout; called by onCreate. */
    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        // Default true; a screen whose layout has no toolbar can return false to skip the lookup.
        return true;
    }

    protected boolean isParentReachable() {
        // Default false, so there is no Up arrow and Up taps fall through to the superclass.
        return false;
    }

    /** The class names of the screens that can be this screen's parent. */
    public String[] getParentClassNamesArray() {
        // Empty by default, which ActivityHelper reads as having no parent.
        return new String[0];
    }

    /** A detail screen shows one item of a list screen. */
    protected boolean isDetailActivity() {
        return false;
    }

    /** True when the screen colours the window itself. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Where a screen takes the colours of a palette swatch (-1 for none); the app extracts no palette
     * and never calls it.
     */
    protected void onToolbarSwatchReady(final int darkColor, final int lightColor) {
    }

    protected String getActivityTitleForAnalytics() {
        // String.valueOf turns a null title into the text "null" instead of throwing.
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        // The simple class name, without the package.
        return getClass().getSimpleName();
    }

    /** Where a screen reloads its content ad; the ad stand-in loads none and never calls it. */
    public void onDelayedAdLoad() {
    }
}
