package com.weltenix.rsswidget;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Languages of the widget: resources in a given language, the system language, text direction
 * and the languages listed in supported_languages.
 */
public class LocaleHelper {

	/**
	 * Resources of the context, resolved in the given language.
	 */
	public static Resources getResources(Context context, String language) {
		Configuration config = new Configuration(context.getResources().getConfiguration());
		config.setLocale(new Locale(language));
		return context.createConfigurationContext(config).getResources();
	}

	public static Locale getSystemLocale() {
		return Resources.getSystem().getConfiguration().locale;
	}

	/**
	 * A language is right to left when its own name starts with a right-to-left letter.
	 */
	public static boolean isRTL(String language) {
		Locale locale = new Locale(language);
		String name = locale.getDisplayName(locale);
		if (name.length() == 0) {
			return false;
		}
		byte direction = Character.getDirectionality(name.charAt(0));
		return direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT
				|| direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC;
	}

	/**
	 * Shows the context's screens in the given locale from now on.
	 */
	public static void loadLocale(Context context, Locale locale) {
		Resources resources = context.getResources();
		Configuration config = new Configuration(resources.getConfiguration());
		config.setLocale(locale);
		resources.updateConfiguration(config, resources.getDisplayMetrics());
	}

	public static List<Locale> getSupportedLocales(Context context) {
		List<Locale> locales = new ArrayList<Locale>();
		for (String language : context.getResources().getStringArray(R.array.supported_languages)) {
			locales.add(new Locale(language));
		}
		return locales;
	}
}
