package quran.tilawatequran.SumeyyeEddeb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of the app's screens. It sets the screen's layout before the screen's own onCreate code
 * runs, sets up the action bar with an Up button when the parent screen is reachable, hands the
 * toolbar colour to the screen once its views exist, and lets the screen load its ads after it is
 * shown.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Sets the layout through {@link #setContentView()}, so the subclass finds its views right
     * after calling super.onCreate, then sets up the action bar.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            }
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    /**
     * Runs after the subclass's onCreate, so the toolbar colour reaches views the subclass has
     * inflated. The colour is the theme's colorPrimary; no text colour is given (-1), so the
     * screen takes it from its toolbar theme.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeUtils.resolveColorAttribute(this, R.attr.colorPrimary), -1);
    }

    /**
     * Sets the title shown in the action bar.
     *
     * @param titleId the string resource of the title.
     */
    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Finishes a menu the screen has inflated. Only podcast screens have a preferences item; on
     * other screens it is removed.
     *
     * @param inflater       the inflater the screen used.
     * @param menu           the options menu.
     * @param hasPreferences whether the screen keeps the preferences item.
     * @return true, so the menu is shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hasPreferences) {
        if (!hasPreferences) {
            menu.removeItem(R.id.preferences);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up goes back to the parent screen. A detail screen, or one without a declared parent, is
     * simply finished, which returns to the screen it was opened from.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent upIntent = NavUtils.getParentActivityIntent(this);

            if (isDetailActivity() || upIntent == null) {
                finish();
            }
            else {
                NavUtils.navigateUpTo(this, upIntent);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called once the screen's window is up, when ads may be loaded without slowing the start.
     * Screens that show ads override it.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Called with the colours the screen's controls should take on.
     *
     * @param primaryColor  the toolbar colour, or -1 for none.
     * @param bodyTextColor the colour of text and icons on the toolbar colour, or -1 for none.
     */
    protected void onToolbarSwatchReady(int primaryColor, int bodyTextColor) {
    }

    /**
     * Sets the screen's layout with setContentView(int).
     */
    protected abstract void setContentView();

    /**
     * @return the screen's title as reported to analytics.
     */
    protected abstract String getActivityTitleForAnalytics();

    /**
     * @return the kind of screen as reported to analytics, such as "Audio".
     */
    protected abstract String getActivityTypeForAnalytics();

    /**
     * @return whether the screen colours its window itself.
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * @return the simple class names of the screens that can be a parent screen.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * @return whether the screen shows one item of a list screen.
     */
    protected abstract boolean isDetailActivity();

    /**
     * @return whether the parent screen can be reached, which shows the Up button.
     */
    protected abstract boolean isParentReachable();

    /**
     * @return whether the action bar is shown.
     */
    protected abstract boolean isToolbarEnabled();

    /**
     * Tells whether the parent screen that a screen declares in the manifest can be reached.
     */
    public static class ParentChecker {
        /**
         * @param activity        an AndromoActivity.
         * @param navigationStyle the navigation style of the app, such as "material"; the parent
         *                        is reached the same way under every style.
         * @return whether the activity's manifest parent is among its parent class names.
         */
        public boolean isReachable(Activity activity, String navigationStyle) {
            String parent = NavUtils.getParentActivityName(activity);

            return parent != null && Arrays.asList(((AndromoActivity) activity).getParentClassNamesArray())
                                         .contains(parent.substring(parent.lastIndexOf('.') + 1));
        }
    }
}
