package com.prirerio.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import java.util.Locale;

/**
 * Applies the language chosen in the settings (locale_select) to the app and closes.
 */
public class ApplyLocale extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		apply(this, getIntent().getStringExtra("LOCALE_NAME"));
		finish();
	}

	/**
	 * Korean for "한국어", English for any other name; a null or empty name leaves the system
	 * language.
	 */
	public static void apply(Context context, String localeName) {
		if (localeName == null || localeName.length() == 0)
			return;
		Locale locale = localeName.equals("한국어") ? Locale.KOREAN : Locale.ENGLISH;
		Locale.setDefault(locale);
		update(context.getApplicationContext().getResources(), locale);
		update(context.getResources(), locale);
	}

	private static void update(Resources res, Locale locale) {
		Configuration config = new Configuration(res.getConfiguration());
		config.setLocale(locale);
		res.updateConfiguration(config, res.getDisplayMetrics());
	}
}
