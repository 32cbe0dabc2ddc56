/*
 * Subclasses supply the XML resource and updateDescriptions. onCreate runs beforeBuildPrefs, then
 * inflates the XML, then runs afterBuildPrefs, so hooks that need the inflated preferences belong
 * in afterBuildPrefs. The change listener is registered only between onResume and onPause, so
 * changes made while paused trigger no refresh.
 */
package com.prirerio.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Base of the preference screens: builds the screen from its XML and refreshes the descriptions
 * when a preference changes.
 */
public abstract class GenericPrefs extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		beforeBuildPrefs();
		addPreferencesFromResource(getXmlPreferences());
		afterBuildPrefs();
	}

	@Override
	protected void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Called for every key that changes, so updateDescriptions refreshes all descriptions at
		// once.
		updateDescriptions();
	}

	protected void beforeBuildPrefs() {
	}

	protected void afterBuildPrefs() {
	}

	protected abstract int getXmlPreferences();

	protected abstract void updateDescriptions();

	protected Context getContext() {
		return this;
	}
}
