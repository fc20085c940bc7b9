/*
 * Shared base for the screens. onCreate sets the layout and, when enabled, installs R.id.toolbar
 * as the action bar, with Up shown only when a parent is reachable. Choosing Up goes through
 * ParentChecker, which resolves the first parent class name that differs from the running class,
 * starts that screen with CLEAR_TOP and finishes this one. Subclasses supply the layout, the
 * parent names and the flags through the abstract methods, and setContentView() runs before the
 * toolbar lookup, so the layout must hold the toolbar whenever isToolbarEnabled() is true.
 */
package com.zalnodor.murottalalquran.quranmp3;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the podcast screens: sets the screen's layout and toolbar, and takes Up to the parent
 * named by getParentClassNamesArray().
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/** Calls setContentView(int) with the screen's layout. */
	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	/** Full class names of the parent screens; Up goes to the first one that is not this screen. */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	/** True when the layout holds a Toolbar R.id.toolbar to use as the action bar. */
	protected abstract boolean isToolbarEnabled();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The screens look up their views right after super.onCreate, so the layout is set here.
		setContentView();
		if(isToolbarEnabled()) {
			setSupportActionBar((Toolbar)findViewById(R.id.toolbar));
			// onOptionsItemSelected checks isParentReachable() again when Up is chosen, so both
			// places rely on the same answer.
			getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
		// An action bar exists only when a toolbar was installed in onCreate or the theme supplies
		// one, hence the null check.
		if(getSupportActionBar() != null) {
			getSupportActionBar().setTitle(resId);
		}
	}

	/** The screens' onCreateOptionsMenu(Menu) ends here after inflating; show says whether the menu is displayed. */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
		// The framework's own result is combined with show, so the menu is displayed only when
		// both allow it.
		return super.onCreateOptionsMenu(menu) && show;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up is handled here only when a parent is reachable; otherwise the home item goes to the
		// default handling.
		if(item.getItemId() == android.R.id.home && isParentReachable()) {
			// As NavUtils does before API 16: back to the parent's existing instance, if any.
			startActivity(ParentChecker.getParentIntent(this).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			// finish covers the case where the parent was not already below this screen in the
			// task, so this screen does not stay behind it.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Hook for loading ads after the screen is shown; the ad stand-in has none to load. */
	public void onDelayedAdLoad() {
	}

	/** Hook for colours taken from a header image (-1 = no colour); no screen has such an image. */
	protected void onToolbarSwatchReady(int color, int textColor) {
	}

	/**
	 * The parent is reachable when the screen names a parent other than itself that this app
	 * declares. Every screen asks with the "material" navigation style, which shows Up.
	 */
	public static class ParentChecker {

		/**
		 * The style argument is not consulted; reachability depends only on whether
		 * getParentIntent resolves.
		 */
		public boolean isReachable(Activity activity, String style) {
			return getParentIntent(activity) != null;
		}

		static Intent getParentIntent(Activity activity) {
			// The cast means this may only be called with an AndromoActivity.
			for(String className : ((AndromoActivity)activity).getParentClassNamesArray()) {
				// Only the first name that differs from this class is tried. If the app does not
				// declare that one, the result is null even when a later name would resolve: with
				// ["A", "B"], activity A tries only B.
				if(!className.equals(activity.getClass().getName())) {
					Intent intent = new Intent().setClassName(activity, className);
					return intent.resolveActivity(activity.getPackageManager()) != null ? intent : null;
				}
			}
			return null;
		}
	}
}
