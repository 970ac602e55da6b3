/*
 * Shows the app tutorial in a ViewPager and records in default shared preferences that it has been
 * displayed. On tablets the screen is locked to landscape and the tutorial floats as a dialog; on
 * phones it is locked to portrait and embedded in the layout. The from_settings extra, read in
 * onCreate, is what the nested fragment checks through isFromSettings to choose where its buttons
 * and its dismissal lead. From settings they mostly finish back to the caller; otherwise they
 * start MenuActivity and finish this activity. Back presses are swallowed, so the user leaves only
 * through the tutorial itself.
 */
package jp.alvono.android.store;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.view.Menu;

import jp.alvono.android.store.dialog.BaseDialogFragment;
import jp.alvono.android.store.login.LoginLauncher;
import jp.alvono.android.store.tutorial.TutorialPagerAdapter;

public class TutorialActivity extends BaseActivity {

	private boolean fromSettings;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Orientation is requested before setContentView, and this same flag picks dialog mode or
		// embedded mode further down.
		boolean isTabletDevice = getResources().getBoolean(R.bool.is_tablet);
		
        if (isTabletDevice) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
		
		Intent intent = getIntent();
		// Read before the fragment exists, because the fragment reads isFromSettings while
		// building its view and again on dismiss.
		fromSettings = intent.getBooleanExtra("from_settings", false);
		
		setContentView(R.layout.activity_tutorial);
		getSupportActionBar().setTitle(R.string.actionbar_title_tutorial);
		getSupportActionBar().hide();
		// Both flags are written as soon as the screen opens, whether or not the user finishes the
		// tutorial; commit writes them synchronously.
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("key_tutorial_displayed", true).putBoolean("key_fugue_tutorial_displayed", true).commit();
		TutorialDialogFragment tutorialDialogFragment = new TutorialDialogFragment();

		if (isTabletDevice) {
		    // Only on first creation, since after recreation the fragment manager restores the
		    // dialog, and showing it again would stack a second copy.
		    if (savedInstanceState == null) {
		        tutorialDialogFragment.show(getSupportFragmentManager(), "tutorial");
		    }
		} else {
		    // On phones the fragment is placed into the layout's container instead of being shown
		    // as a floating dialog.
		    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		    transaction.replace(R.id.tutorial_container, tutorialDialogFragment);
		    transaction.commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Returns true without inflating anything, so this screen's options menu stays empty.
		return true;
	}
	
	public boolean isFromSettings() {
		return fromSettings;
	}
	
	@Override
	protected void clearFragmentBackStack() {
		super.clearFragmentBackStack();
		Intent intent = new Intent(this, MenuActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * The empty body consumes the back key.
	 */
	@Override
	public void onBackPressed() {
	}
	
	/**
	 * Builds the pager, routes clicks from its pages to onClick, and decides where the user goes
	 * when the tutorial ends.
	 */
	public static class TutorialDialogFragment extends BaseDialogFragment implements View.OnClickListener {
		private TutorialActivity activity;
		private ViewPager pager;
		
	    @Override
	    public void onAttach(Activity activity) {
	        super.onAttach(activity);
	        // The cast assumes TutorialActivity is the host; any other host throws
	        // ClassCastException here.
	        this.activity = (TutorialActivity) activity;
	    }
	    
	    @Override
	    public void onCreate(Bundle savedInstancestate) {
	        super.onCreate(savedInstancestate);
	        setStyle(STYLE_NO_TITLE, R.style.Theme_Sherlock_Dialog);
	    }
	    
	    @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    	View view = inflater.inflate(R.layout.fragment_tutorial, container, false);
	    	pager = (ViewPager) view.findViewById(R.id.tutorial_pager);

	    	if (getResources().getBoolean(R.bool.is_tablet)) {
	    	    // Tablets get a fixed pager width, but the fixed height only when the screen is
	    	    // taller than that height; a shorter screen keeps the layout's own height.
	    	    pager.getLayoutParams().width = getResources().getDimensionPixelSize(R.dimen.tutorial_dialog_tablet_width);
	    	    if(isTallScreen()) pager.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.tutorial_dialog_tablet_height);
	    	}
	    	
	    	pager.setFocusable(false);
	    	// The adapter receives this fragment as its click listener, so buttons inside the
	    	// tutorial pages end up in onClick.
	    	TutorialPagerAdapter pagerAdapter = new TutorialPagerAdapter(activity);
	    	pagerAdapter.setFromSettings(activity.isFromSettings());
	    	pagerAdapter.setClickListener(this);
	    	pager.setAdapter(pagerAdapter);
	    	
	    	if (getDialog() != null) {
	    		// Only in dialog mode; taps outside no longer dismiss the tutorial.
	    		getDialog().setCanceledOnTouchOutside(false);
	    	}
	    	
	    	return view;
	    }
	    
	    private boolean isTallScreen() {
	        // Compares the raw display height in pixels with the tablet dialog height dimension.
	        return getResources().getDisplayMetrics().heightPixels > getResources().getDimensionPixelSize(R.dimen.tutorial_dialog_tablet_height);
	    }
	    
	    @Override
	    public void onActivityCreated(Bundle savedInstanceState) {
	    	super.onActivityCreated(savedInstanceState);
	    	if (getDialog() != null) {
	    	}
	    }
	    
	    @Override
	    public void onDismiss(DialogInterface dialog) {
	    	super.onDismiss(dialog);
	    	// If a button has already finished the activity, for example through openMenu,
	    	// dismissal does nothing more, so no second navigation starts.
	    	if (!activity.isFinishing()) {
	    		if (activity.isFromSettings()) {
	    			activity.finish();
	    		} else {
	    			returnToMenu();
	    		}
	    	}
	    }
	    
	    @Override
	    public void onClick(View v) {
	    	switch (v.getId()) {
	    	case R.id.btn_store:
	    		// Each menu button passes its own index as extra_transition: store 2, my-artist 0,
	    		// play 1, ksd 3.
	    		openMenu(2);
	    		break;
	    	case R.id.btn_myartist:
	    		if(!activity.isFromSettings()) {
	    			openMenu(0);
	    			break;
	    		}
	    	    // From settings, the my-artist button instead returns result code 200 with an
	    	    // intent whose action names the my-artist list, and finishes.
	    	    Intent intent = new Intent(activity, SettingsActivity.class);
	    	    intent.setAction("jp.alvono.android.store.MyPageActivity.START_MYARTIST_LIST");
	    	    activity.setResult(200, intent);
	            activity.finish();
	    		break;
	    	case R.id.btn_ksd:
	    		openMenu(3);
	    		break;
	    	case R.id.btn_play:
	    		openMenu(1);
	    		break;
	    	case R.id.btn_close:
	    		// Close acts only when opened from settings; otherwise the tap does nothing here.
	    		if (activity.isFromSettings()) activity.finish();
	    		break;
	    	case R.id.btn_tutorial_start:
	    	case R.id.btn_tutorial_next:
	    		// Advances one page; ViewPager clamps an index past the last page to the last
	    		// page.
	    		pager.setCurrentItem(pager.getCurrentItem() + 1);
	    		break;
	    	case R.id.btn_login:
	    		if (activity.isFromSettings()) {
	    			// From settings, the login button opens the help URL instead of starting
	    			// login.
	    			activity.openHelpUrl(false);
	    		} else {
	    			LoginLauncher.startLogin(activity, 0);
	    		}
	    		break;
	    	}
	    }
	    
	    /**
	     * Starts MenuActivity with the tutorial action and the chosen index, then finishes the
	     * tutorial.
	     */
	    private void openMenu(int openMenu) {
	    	Intent intent = new Intent(activity, MenuActivity.class);
    		intent.setAction("jp.alvono.android.store.MenuActivity.ACTION_START_TUTORIAL");
	    	intent.putExtra("extra_transition", openMenu);
	    	startActivity(intent);
	    	activity.finish();
	    }

	    /**
	     * Forwards the launching intent's action, extras and data URI to MenuActivity, so the menu
	     * receives whatever the tutorial itself was started with.
	     */
	    public void returnToMenu() {
	    	Intent intent = new Intent(activity, MenuActivity.class);
	    	intent.setAction(activity.getIntent().getAction());
	        intent.putExtras(activity.getIntent());
	        if (activity.getIntent() != null && activity.getIntent().getData() != null) {
	        	intent.setData(activity.getIntent().getData());
	        }
            activity.startActivity(intent);
            activity.finish();
	    }
	}
}
