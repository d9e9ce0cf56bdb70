/*
 * Subclasses supply the layout and answer the abstract questions, and the base reads them in a
 * fixed order. onCreate installs the layout first and only then reads isToolbarEnabled and
 * isParentReachable. onPostCreate then calls the colour hook before the ad hook, and both hooks do
 * nothing here. ParentChecker can answer isParentReachable by trying to load the class names that
 * getParentClassNamesArray returns.
 */
package com.ixnerio.ikikardesh;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the screens: lays out the screen through the setContentView() hook, shows the Up arrow
 * when a parent screen can be reached, and calls the screens' toolbar-colour and ad hooks once
 * the screen is created.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs inside a subclass's super.onCreate call, so the subclass can find its views as
        // soon as that call returns.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        // Without a toolbar, or when there is no action bar, the Up arrow setting is left
        // untouched.
        if (isToolbarEnabled() && actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The background comes from the theme's colorPrimary attribute, and no foreground colour
        // is given.
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
        onDelayedAdLoad();
    }

    /**
     * Sets the screen's layout.
     */
    protected abstract void setContentView();

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /**
     * Ends a screen's onCreateOptionsMenu. There are no common items to add.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called once the screen is created; screens load their ad here.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * The toolbar's colours are known; -1 means no colour.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up only closes this screen, which returns to whatever is below it on the back stack;
            // no parent screen is started.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether a screen has a parent screen to go up to.
     */
    public static class ParentChecker {

        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            for (String className : activity.getParentClassNamesArray()) {
                try {
                    // The first name whose class loads makes the result true, and an empty array
                    // or one with no loadable name gives false.
                    Class.forName(className);
                    return true;
                } catch (ClassNotFoundException e) {
                    // not in this app
                }
            }
            return false;
        }
    }
}
