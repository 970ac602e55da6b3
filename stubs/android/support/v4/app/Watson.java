/*
 * Handles only panel feature 0; other features give false. onPreparePanel returns true only when
 * the activity or a fragment listener prepared the menu and it has a visible item. mCreatedMenus
 * lets onCreatePanelMenu call onDestroyOptionsMenu on fragments whose menus were created last time
 * but not this time.
 */
package android.support.v4.app;

import android.view.View;

import com.actionbarsherlock.ActionBarSherlock.OnCreatePanelMenuListener;
import com.actionbarsherlock.ActionBarSherlock.OnMenuItemSelectedListener;
import com.actionbarsherlock.ActionBarSherlock.OnPreparePanelListener;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for ActionBarSherlock 4.4.0's Watson, which reads FragmentActivity.mFragments as the
 * FragmentManagerImpl of old support libraries; with support 26 that field is a FragmentController.
 * Same behaviour: the activity's options menu, then that of every shown fragment with a menu.
 */
public abstract class Watson extends FragmentActivity implements OnCreatePanelMenuListener, OnPreparePanelListener, OnMenuItemSelectedListener {
    private ArrayList<Fragment> mCreatedMenus;

    public interface OnCreateOptionsMenuListener {
        void onCreateOptionsMenu(Menu menu, MenuInflater inflater);
    }

    public interface OnPrepareOptionsMenuListener {
        void onPrepareOptionsMenu(Menu menu);
    }

    public interface OnOptionsItemSelectedListener {
        boolean onOptionsItemSelected(MenuItem item);
    }

    private List<Fragment> menuFragments() {
        List<Fragment> shown = new ArrayList<Fragment>();
        List<Fragment> added = getSupportFragmentManager().getFragments();
        if (added != null) {
            for (Fragment f : added) {
                if (f != null && !f.mHidden && f.mHasMenu && f.mMenuVisible) {
                    shown.add(f);
                }
            }
        }
        return shown;
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        if (featureId == 0) {
            boolean result = onCreateOptionsMenu(menu);
            MenuInflater inflater = getSupportMenuInflater();
            ArrayList<Fragment> newMenus = null;
            for (Fragment f : menuFragments()) {
                if (f instanceof OnCreateOptionsMenuListener) {
                    result = true;
                    ((OnCreateOptionsMenuListener) f).onCreateOptionsMenu(menu, inflater);
                    if (newMenus == null) {
                        newMenus = new ArrayList<Fragment>();
                    }
                    newMenus.add(f);
                }
            }
            if (mCreatedMenus != null) {
                for (Fragment f : mCreatedMenus) {
                    if (newMenus == null || !newMenus.contains(f)) {
                        f.onDestroyOptionsMenu();
                    }
                }
            }
            mCreatedMenus = newMenus;
            return result;
        }
        return false;
    }

    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        if (featureId == 0) {
            boolean result = onPrepareOptionsMenu(menu);
            for (Fragment f : menuFragments()) {
                if (f instanceof OnPrepareOptionsMenuListener) {
                    result = true;
                    ((OnPrepareOptionsMenuListener) f).onPrepareOptionsMenu(menu);
                }
            }
            return result && menu.hasVisibleItems();
        }
        return false;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (featureId == 0) {
            if (onOptionsItemSelected(item)) {
                return true;
            }
            for (Fragment f : menuFragments()) {
                if (f instanceof OnOptionsItemSelectedListener
                        && ((OnOptionsItemSelectedListener) f).onOptionsItemSelected(item)) {
                    return true;
                }
            }
        }
        return false;
    }

    public abstract boolean onCreateOptionsMenu(Menu menu);

    public abstract boolean onPrepareOptionsMenu(Menu menu);

    public abstract boolean onOptionsItemSelected(MenuItem item);

    public abstract MenuInflater getSupportMenuInflater();
}
