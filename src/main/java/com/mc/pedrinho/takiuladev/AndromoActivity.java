package com.mc.pedrinho.takiuladev;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. onCreate sets the content through the setContentView() hook, so a
 * subclass finds its views right after super.onCreate. Once the subclass has built its views, the
 * toolbar theme's colours are handed to onToolbarSwatchReady.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Tells whether a parent screen, named relative to the app's package, is part of this app.
	 */
	static class ParentChecker {
		boolean isReachable(Context context, String parentName) {
			try {
				context.getPackageManager().getActivityInfo(new ComponentName(context, context.getPackageName() + "." + parentName), 0);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		}
	}

	protected abstract boolean isParentReachable();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isToolbarEnabled();

	protected abstract void setContentView();

	/**
	 * Receives the toolbar theme's primary and accent colours; -1 where the theme has none.
	 */
	protected abstract void onToolbarSwatchReady(int primaryColor, int accentColor);

	/**
	 * Called when a delayed ad load is due. The base has no ad of its own to load.
	 */
	public void onDelayedAdLoad() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			if (isToolbarEnabled()) {
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			} else {
				actionBar.hide();
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			ThemeUtils.Swatch swatch = ThemeUtils.getSwatch(this, toolbarTheme);
			onToolbarSwatchReady(ThemeUtils.getPrimaryColor(swatch), swatch.accent);
		}
	}

	protected void setToolbarTitle(int titleId) {
		setTitle(titleId);
	}

	/**
	 * The common end of a screen's onCreateOptionsMenu: the menu shows when showMenu is true.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
		return showMenu && super.onCreateOptionsMenu(menu);
	}
}
