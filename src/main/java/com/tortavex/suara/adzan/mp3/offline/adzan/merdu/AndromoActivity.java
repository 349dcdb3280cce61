package com.tortavex.suara.adzan.mp3.offline.adzan.merdu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base screen: content view hook, toolbar, common options menu, Up navigation, ad and analytics
 * hooks.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Checks whether an activity's parent screen can be opened.
     */
    public static class ActivityHelper {

        /**
         * True when the first of the activity's parent class names is an activity of this app.
         */
        public boolean isParentReachable(Activity activity, String style) {
            String[] names = activity instanceof AndromoActivity
                    ? ((AndromoActivity) activity).getParentClassNamesArray() : null;
            return names != null && names.length > 0 && activity.getPackageManager().resolveActivity(
                    new Intent().setClassName(activity, names[0]), 0) != null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        Toolbar toolbar = isToolbarEnabled() ? (Toolbar) findViewById(R.id.toolbar) : null;
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    /**
     * Reports the toolbar colours once the subclass's onCreate has built its views: the theme's
     * primary colour as background, and -1 for the title so the toolbar theme's colour is used.
     * Then ads may load.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
        }
        onDelayedAdLoad();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    /**
     * Adds the common items (About) to the menu.
     * @return true, so the menu is shown
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
        inflater.inflate(R.menu.andromo_common_menu, menu);
        return true;
    }

    /**
     * About opens the about screen; home goes Up to the first parent class when it is reachable.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.about) {
            startActivity(new Intent(this, AndromoAboutActivity.class));
            return true;
        }
        if (id == android.R.id.home && isParentReachable()) {
            startActivity(new Intent().setClassName(this, getParentClassNamesArray()[0])
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets the screen's content view; called from onCreate.
     */
    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected void setToolbarTitle(int stringRes) {
        setTitle(stringRes);
    }

    /**
     * Toolbar colours; -1 means none.
     */
    protected void onToolbarSwatchReady(int rgb, int titleTextColor) {
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Fully qualified class names of the parent screens, first one preferred.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isParentReachable() {
        return false;
    }

    /**
     * Called when ads may load; the subclasses add their banner.
     */
    public void onDelayedAdLoad() {
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }
}
