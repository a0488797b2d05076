package com.mivorio.dev794332.app931159;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens. The toolbar is the window's action bar. Subclasses give their layout
 * in setContentView(), their parent screens in getParentClassNamesArray() and get the toolbar
 * colours and the delayed ad load once their own onCreate has run.
 */
public class MivorioActivity extends Activity {

    /**
     * Determines the parent (i.e. back-navigation) activity. The "material" key looks it up in the
     * activity's parent class names; the first of them must exist.
     */
    static class ParentChecker {
        /**
         * key is not used. activity must be a MivorioActivity, or the cast throws
         * ClassCastException.
         */
        boolean isReachable(Activity activity, String key) {
            String[] parents = ((MivorioActivity) activity).getParentClassNamesArray();
            if (parents.length == 0) {
                return false;
            }
            try {
                // Only the presence of the first parent class counts; the later entries are not
                // checked.
                Class.forName(parents[0]);
                return true;
            } catch (ClassNotFoundException e) {
                return false;
            }
        }
    }

    private ActionBar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass layout is set before the action bar is fetched.
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = getActionBar();
            if (toolbar != null) {
                // The up arrow appears only when isParentReachable is true, which is false by
                // default.
                toolbar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    // The subclass's onCreate has inflated its views by now.
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // -1 for both colours: no swatch is available here.
        onToolbarSwatchReady(-1, -1);
        onDelayedAdLoad();
    }

    /** Sets the layout of the screen; called from onCreate. */
    protected void setContentView() {
    }

    /** -1 for either colour means none: keep the background, take the text colour from the toolbar theme. */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected String getActivityTitleForAnalytics() {
        return null;
    }

    protected String getActivityTypeForAnalytics() {
        return null;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    public void onDelayedAdLoad() {
    }

    /** Set title on toolbar. */
    protected void setToolbarTitle(int resId) {
        if (toolbar != null) {
            toolbar.setTitle(resId);
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Routed to the custom hook; its null default retains nothing across a configuration
        // change.
        return onRetainCustomNonConfigurationInstance();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    /** Called by onCreateOptionsMenu(Menu) once the subclass has filled the menu; true shows it. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean unused) {
        return true;
    }

    // Up opens the first parent screen, brought to the top of its task.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // A subclass whose isParentReachable returns true must list at least one parent, or
            // index 0 throws.
            Intent intent = new Intent().setClassName(this, getParentClassNamesArray()[0]);
            // If the parent is already in the task, the screens above it are closed instead of a
            // second copy being started.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            // Finished so this screen is not left behind the parent.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
