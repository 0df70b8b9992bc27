/* Stand-in for the support library's AppCompatActivity (not served by Maven Central): a
 * FragmentActivity whose support action bar is the framework's. setSupportActionBar hands the Toolbar
 * to Activity.setActionBar, so the options menu from onCreateOptionsMenu shows on the Toolbar, and its
 * items and the navigation icon (as android.R.id.home) reach onOptionsItemSelected. The activity's
 * theme must have no window action bar, as with the real library. */
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends FragmentActivity {

    private ActionBar supportActionBar;

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    /** The activity's action bar under the support type, or null when it has none. */
    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = getActionBar();
        if (bar == null) {
            return null;
        }
        if (supportActionBar == null || supportActionBar.bar != bar) {
            supportActionBar = new ActionBar(bar);
        }
        return supportActionBar;
    }
}
