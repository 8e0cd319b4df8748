/*
 * Sets up the action bar for every screen. onCreate has the subclass build its layout, then shows
 * the bar with an Up arrow when a parent is reachable, or hides it. onPostCreate passes the
 * colours to a subclass hook, and the Up item starts the first declared parent that resolves.
 * Subclasses supply the layout, the parent names and the flags through the abstract methods.
 */
package com.valmetro.edsheeransongstophits;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. The theme's action bar is the toolbar: the base sets its title, its
 * Up arrow and reports its colour once the subclass has built its views.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Runs first, so the subclass's views exist before the bar is configured and before
        // onPostCreate colours them.
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            if (isToolbarEnabled())
            {
                // The same isParentReachable flag gates the Up handling in onOptionsItemSelected,
                // so the arrow and its behaviour stay in step.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
            else
            {
                actionBar.hide();
            }
        }
    }

    /**
     * Runs after the subclass's onCreate, so the views that onToolbarSwatchReady colours exist.
     * The toolbar colour is the theme's colorPrimary; -1 as theme colour lets the subclass derive
     * it from the toolbar theme.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(isToolbarEnabled() ? ThemeUtils.getAttributeColor(this, R.attr.colorPrimary) : -1, -1);
    }

    /**
     * Empty hook. toolbarColor is -1 when the toolbar is disabled, and this base always passes -1
     * as themeColor.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int themeColor)
    {
    }

    protected void setToolbarTitle(int resId)
    {
        setTitle(resId);
    }

    /**
     * The subclass's menu is already inflated; the flag asks for the base's own items, and this
     * base has none.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems)
    {
        // Ignores the inflater and the flag and returns the framework's default for the menu.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up goes back to the first reachable parent screen, closing the screens above it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Any item other than home, an unreachable parent or no resolvable parent leaves parent
        // null and falls through to the framework.
        String parent = item.getItemId() == android.R.id.home && isParentReachable() ? findParent(this) : null;
        if (parent != null)
        {
            // With CLEAR_TOP, a parent already in the task comes forward and the activities above
            // it close; finish() closes this screen regardless.
            startActivity(new Intent().setClassName(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The first parent class name that is not the activity itself and that the app declares as an
     * activity, or null.
     */
    private static String findParent(AndromoActivity activity)
    {
        for (String name : activity.getParentClassNamesArray())
        {
            // Skipping its own class keeps Up from reopening the current screen, and a null
            // resolveActivityInfo skips names the app does not declare. Example: the names {this
            // class, an undeclared one, a declared one} return the third.
            if (!name.equals(activity.getClass().getName())
                    && new Intent().setClassName(activity, name).resolveActivityInfo(activity.getPackageManager(), 0) != null)
            {
                return name;
            }
        }
        return null;
    }

    protected abstract void setContentView();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Tells whether an activity has a parent screen to go Up to. Every navigation style finds
     * parents the same way.
     */
    public static class ParentChecker
    {
        public boolean isReachable(AndromoActivity activity, String style)
        {
            return findParent(activity) != null;
        }
    }
}
