/*
 * Builds the launcher's two action-bar tabs and swaps the matching bookmark fragment into the
 * content area whenever a tab is chosen. Adding the first tab selects it, so onTabSelected shows
 * the manual bookmarks with no other call. The options menu holds a single entry that opens the
 * app settings.
 */
package com.velderex.remote.presentation;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.velderex.remote.R;

/**
 * The launcher: the manual and the auto bookmarks in two tabs. Both fragments answer context menu
 * items, so only the shown one is added.
 */
public class HomeActivity extends FragmentActivity implements ActionBar.TabListener
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.addTab(actionBar.newTab().setText(R.string.tab_manual_bookmarks).setTabListener(this));
		actionBar.addTab(actionBar.newTab().setText(R.string.tab_auto_bookmarks).setTabListener(this));
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction unused)
	{
		Fragment fragment = (tab.getPosition() == 0) ? new ManualBookmarkFragment() : new AutoBookmarkFragment();
		// replace drops the previous tab's fragment, so only one fragment answers context menu
		// items; the framework transaction passed in goes unused because these fragments come from
		// the support library.
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction unused)
	{
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction unused)
	{
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(R.string.app_settings);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Any item opens the settings, since the menu has only one.
		startActivity(new Intent(this, AppSettingsActivity.class));
		return true;
	}
}
