package jp.alvono.android.store.purchase;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.Watson;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * ActionBarSherlock 4.4.0's Watson reads a field of FragmentActivity that support library 26 no
 * longer has; this dispatches the options menu to the activity and its added fragments through the
 * fragment manager instead.
 */
@Implements(Watson.class)
public class ShadowWatson extends ShadowActivity {

    @RealObject
    private Watson activity;

    private List<Fragment> withMenus() {
        List<Fragment> shown = new ArrayList<Fragment>();
        List<Fragment> added = ((FragmentActivity) activity).getSupportFragmentManager().getFragments();
        for (Fragment f : added != null ? added : new ArrayList<Fragment>()) {
            if (f != null && !f.isHidden() && f.hasOptionsMenu() && f.isMenuVisible()) {
                shown.add(f);
            }
        }
        return shown;
    }

    @Implementation
    protected boolean onCreatePanelMenu(int featureId, Menu menu) {
        boolean show = featureId == 0 && activity.onCreateOptionsMenu(menu);
        for (Fragment f : featureId == 0 ? withMenus() : new ArrayList<Fragment>()) {
            if (f instanceof Watson.OnCreateOptionsMenuListener) {
                ((Watson.OnCreateOptionsMenuListener) f).onCreateOptionsMenu(menu, activity.getSupportMenuInflater());
                show = true;
            }
        }
        return show;
    }

    @Implementation
    protected boolean onPreparePanel(int featureId, android.view.View view, Menu menu) {
        boolean show = featureId == 0 && activity.onPrepareOptionsMenu(menu);
        for (Fragment f : featureId == 0 ? withMenus() : new ArrayList<Fragment>()) {
            if (f instanceof Watson.OnPrepareOptionsMenuListener) {
                ((Watson.OnPrepareOptionsMenuListener) f).onPrepareOptionsMenu(menu);
                show = true;
            }
        }
        return show;
    }

    @Implementation
    protected boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (featureId != 0) {
            return false;
        }
        if (activity.onOptionsItemSelected(item)) {
            return true;
        }
        for (Fragment f : withMenus()) {
            if (f instanceof Watson.OnOptionsItemSelectedListener
                    && ((Watson.OnOptionsItemSelectedListener) f).onOptionsItemSelected(item)) {
                return true;
            }
        }
        return false;
    }
}
