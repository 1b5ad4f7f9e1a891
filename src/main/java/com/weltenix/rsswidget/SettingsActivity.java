/*
 * Lets the user configure one app widget: feed categories, language, widget refresh and feed
 * download intervals, and image downloading. Edits live only in the setting_ fields, which
 * loadSettings seeds from a saved or restart bundle or, failing that, from PrefrencesHelper. The
 * list, spinner, seek bar and checkbox callbacks then change those fields. Nothing is stored until
 * the agree action runs saveSettings, which writes what changed, reloads feeds when content
 * settings differ, refreshes the widget and finishes. Picking another language resets the
 * categories and restarts the activity, carrying the pending edits through onSaveInstanceState.
 */
package com.weltenix.rsswidget;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class SettingsActivity extends SherlockActivity implements
		CategoriesListAdapter.OnCheckListener,
		SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener {

	/**
	 * Keys for the state bundle. EXTRA_STATE, EXTRA_TAB and EXTRA_OPEN_BY_USER are also read from
	 * the launching intent's extras.
	 */
	public static final String EXTRA_SETTING_LANGUAGE = "language";
	public static final String EXTRA_SETTING_CATEGORIES = "categories";
	public static final String EXTRA_SETTING_UPDATE_INTERVAL = "update_interval";
	private static final String EXTRA_SETTING_DOWNLOAD_INTERVAL = "download_interval";
	public static final String EXTRA_STATE = "state";
	public static final String EXTRA_TAB = "tab";
	private static final String EXTRA_SETTING_DOWNLOAD_IMAGES = "download_images";
	public static final String EXTRA_OPEN_BY_USER = "user";

	private ListView lst_Categories;
	private CategoriesListAdapter categoriesAdapter;
	/**
	 * Indexes into the category list loaded for setting_Language, so they only mean something
	 * together with that language.
	 */
	private Integer[] setting_categories;

	private Spinner spin_Languages;
	private LanguagesAdapter spin_Languages_adapter;
	private String setting_Language;

	private SeekBar seek_UpdateTime;
	private TextView txt_UpdateTime;
	/**
	 * Interval in seconds, as getSeekText formats it; the seek bar keeps user edits between MIN_
	 * and MAX_WIDGET_UPDATE_INTERVAL.
	 */
	private int setting_UpdateInterval;

	private SeekBar seek_DownloadTime;
	private TextView txt_DownloadTime;
	private int setting_DownloadInterval;

	private CheckBox chk_DownloadImages;
	private boolean setting_DownloadImages;

	private PrefrencesHelper prefrencesHelper;

	/**
	 * Falls back to INVALID_APPWIDGET_ID when the launching intent carries no widget id.
	 */
	private int mAppWidgetId;
	private TabHost tabHost;
	public static final String TAB_CATEGORIES = "categories";
	public static final String TAB_SETTINGS = "settings";
	/**
	 * Maps tab position to a stable tag, since RTL layouts add the tabs in reverse order.
	 */
	private String[] tabs;
	private boolean isOpenByUser = false;

	private OnItemSelectedListener spin_Languages_listener = new OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			Locale locale = (Locale) spin_Languages_adapter.getItem(position);
			String newLang = locale.getLanguage();
			// Restarts only when the chosen language code differs, so a spinner re-reporting the
			// current language does not loop.
			if (!setting_Language.equals(newLang)) {
				// Old indexes point into the previous language's category list, so the selection
				// falls back to index 0 alone.
				setting_categories = new Integer[] { 0 };
				setting_Language = locale.getLanguage();
				LocaleHelper.loadLocale(SettingsActivity.this, new Locale(
						setting_Language));
				restartActivity();
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	@SuppressLint("NewApi")
	private void restartActivity() {
		// Below Honeycomb there is no recreate(), so the restart is done by hand. The pending
		// edits go into the intent under EXTRA_STATE, which onCreate reads when savedInstanceState
		// is null. Zero transitions make the swap look instant.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			recreate();
		} else {
			Intent intent = getIntent();
			Bundle bundle = new Bundle();
			onSaveInstanceState(bundle);
			intent.putExtra(EXTRA_STATE, bundle);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			finish();
			overridePendingTransition(0, 0);
			startActivity(intent);
			overridePendingTransition(0, 0);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i("test-aw", "sttings create");
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();

		Bundle state = null;
		if (savedInstanceState == null) {
			state = intent.getBundleExtra(EXTRA_STATE);
		} else {
			state = savedInstanceState;
		}
		mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
				AppWidgetManager.INVALID_APPWIDGET_ID);
		prefrencesHelper = new PrefrencesHelper(this);
		loadSettings(mAppWidgetId, state);

		boolean isRTL = LocaleHelper.isRTL(setting_Language);
		LocaleHelper.loadLocale(this, new Locale(setting_Language));

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		setTitle(R.string.title_activity_settings);

		setupTabs(isRTL);
		// Restores the tab by tag rather than index, so it survives a switch between LTR and RTL
		// tab order.
		if (state != null) {
			if (state.containsKey(EXTRA_TAB))
				setTab(state.getString(EXTRA_TAB));
		}

		if (extras.containsKey(EXTRA_OPEN_BY_USER))
			isOpenByUser = extras.getBoolean(EXTRA_OPEN_BY_USER);

		// Reporting RESULT_OK up front lets the widget host keep the widget however this screen is
		// left, including cancel.
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		setResult(RESULT_OK, resultValue);

		lst_Categories = (ListView) findViewById(R.id.lst_categories);
		categoriesAdapter = new CategoriesListAdapter(this, isRTL);
		categoriesAdapter.loadCategories(setting_Language);
		categoriesAdapter.setChecked(setting_categories);
		categoriesAdapter.setOnCheckListener(this);
		lst_Categories.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				categoriesAdapter.toggle(position);
			}
		});
		lst_Categories.setAdapter(categoriesAdapter);

		txt_UpdateTime = (TextView) findViewById(R.id.txt_update_time);
		seek_UpdateTime = (SeekBar) findViewById(R.id.seek_update_time);
		// The bar runs from 0 to MAX minus MIN and progress is the value minus MIN. For example,
		// with a MIN of 60 a 900 s interval shows as progress 840.
		seek_UpdateTime.setMax(PrefrencesHelper.MAX_WIDGET_UPDATE_INTERVAL
				- PrefrencesHelper.MIN_WIDGET_UPDATE_INTERVAL);
		seek_UpdateTime.setOnSeekBarChangeListener(this);
		seek_UpdateTime.setProgress(setting_UpdateInterval
				- PrefrencesHelper.MIN_WIDGET_UPDATE_INTERVAL);
		// Set explicitly because setProgress fires no callback when progress is already at that
		// value, for example at 0.
		txt_UpdateTime.setText(getSeekText(setting_UpdateInterval));

		txt_DownloadTime = (TextView) findViewById(R.id.txt_download_time);
		seek_DownloadTime = (SeekBar) findViewById(R.id.seek_download_time);
		seek_DownloadTime.setMax(PrefrencesHelper.MAX_RSS_UPDATE_INTERVAL
				- PrefrencesHelper.MIN_RSS_UPDATE_INTERVAL);
		seek_DownloadTime.setOnSeekBarChangeListener(this);
		seek_DownloadTime.setProgress(setting_DownloadInterval
				- PrefrencesHelper.MIN_RSS_UPDATE_INTERVAL);
		txt_DownloadTime.setText(getSeekText(setting_DownloadInterval));

		spin_Languages = (Spinner) findViewById(R.id.spin_language);
		spin_Languages_adapter = new LanguagesAdapter();
		spin_Languages.setAdapter(spin_Languages_adapter);
		spin_Languages.setSelection(spin_Languages_adapter
				.indexOf(new Locale(setting_Language)));
		spin_Languages.setOnItemSelectedListener(spin_Languages_listener);
		// With one or no supported language there is nothing to choose, so the spinner is hidden.
		if (spin_Languages_adapter.getCount() <= 1)
			spin_Languages.setVisibility(View.GONE);

		chk_DownloadImages = (CheckBox) findViewById(R.id.chk_download_images);
		chk_DownloadImages.setChecked(setting_DownloadImages);
		chk_DownloadImages.setOnCheckedChangeListener(this);
	}

	private String getCurrntTabName() {
		return tabs[tabHost.getCurrentTab()];
	}

	/**
	 * A tag that matches no entry leaves the current tab unchanged.
	 */
	private void setTab(String tag) {
		for (int i = 0; i < tabs.length; i++) {
			if (tabs[i].equals(tag))
				tabHost.setCurrentTab(i);
		}
	}

	private void setupTabs(boolean isRtl) {
		tabHost = (TabHost) findViewById(R.id.tabhost);
		tabHost.setup();

		tabs = new String[2];

		TabSpec categoriesSpec = tabHost.newTabSpec("tab1");
		categoriesSpec.setContent(R.id.tab1);
		categoriesSpec.setIndicator(getString(R.string.tab_categories));

		TabSpec settingsSpec = tabHost.newTabSpec("tab2");
		settingsSpec.setContent(R.id.tab2);
		settingsSpec.setIndicator(getString(R.string.tab_settings));

		// In RTL the settings tab is added first so categories sit on the right, and
		// setCurrentTab(1) still opens on categories. The spec tags "tab1" and "tab2" are separate
		// from the names in tabs.
		if (isRtl) {
			tabs[1] = TAB_CATEGORIES;
			tabs[0] = TAB_SETTINGS;
			tabHost.addTab(settingsSpec);
			tabHost.addTab(categoriesSpec);
			tabHost.setCurrentTab(1);
		} else {
			tabs[0] = TAB_CATEGORIES;
			tabs[1] = TAB_SETTINGS;
			tabHost.addTab(categoriesSpec);
			tabHost.addTab(settingsSpec);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getSherlock().getMenuInflater().inflate(R.menu.settings, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Agree saves and finishes inside saveSettings; cancel finishes without writing anything.
		// Either way the item still goes to super.
		int selectedItemId = item.getItemId();
		if (selectedItemId == R.id.action_agree_settings)
			saveSettings();
		if (selectedItemId == R.id.action_cancel_settings)
			finish();

		return super.onMenuItemSelected(featureId, item);
	}

	/**
	 * Compares pending edits against stored values so that only needed work runs. The update
	 * interval is written, and its updater reset, only on change. Image downloading is always
	 * written. The download interval is global, not per widget. Language and categories are
	 * written only inside the reload/interval branch. Every path ends by refreshing this widget
	 * and finishing.
	 */
	private void saveSettings() {
		String curLang = prefrencesHelper.getLanguage(mAppWidgetId);
		Integer[] curCategories = prefrencesHelper.getCategoryIndexes(mAppWidgetId);
		boolean curDownloadImages = prefrencesHelper.shouldDownloadImages(mAppWidgetId);
		int curUpdateInterval = prefrencesHelper
				.getWidgetUpdateInterval(mAppWidgetId);
		int curDownloadInterval = prefrencesHelper.getRSSUpdateInterval();
		
		if (curUpdateInterval != setting_UpdateInterval) {
			prefrencesHelper.setWidgetUpdateInterval(mAppWidgetId,
					setting_UpdateInterval);
			WidgetProvider.resetUpdator(mAppWidgetId, this);
		}
		prefrencesHelper.setDownloadImages(mAppWidgetId, setting_DownloadImages);

		
		// Turning images on forces a reload so existing items get images, while turning them off
		// does not. Categories compare as sets, so order does not matter.
		boolean reloadRequired = (!curLang.equals(setting_Language) ||
				!areHavingSameValue(curCategories, setting_categories) ||
				(setting_DownloadImages && !curDownloadImages));
		if (curDownloadInterval != setting_DownloadInterval || reloadRequired) {
			prefrencesHelper.setRSSUpdateInterval(setting_DownloadInterval);
			prefrencesHelper.setCategoryIndexes(mAppWidgetId, setting_categories);
			prefrencesHelper.setLanguage(mAppWidgetId, setting_Language);

			// A content change drops cached items and rewinds the update service before feeds are
			// fetched again.
			if (reloadRequired){
				DataEngine.getInstance(this).clearItems();
				WidgetUpdateService.moveTobegining();
			}

			WidgetProvider.updateRSS(this, reloadRequired);
		}

		WidgetUpdateService.updateWidget(this, mAppWidgetId );
		finish();
	}

	/**
	 * Set equality through the union's size: a union as large as both arrays means neither has
	 * duplicates and they hold the same members. For example, {1,2} vs {2,1} gives union size 2,
	 * so true; {1,2} vs {1,3} gives size 3, so false; {1,1} vs {1} gives size 1, not 2, so false.
	 * Both arrays must be non-null.
	 */
	private boolean areHavingSameValue(Integer[] array1, Integer[] array2) {
		HashSet<Integer> set = new HashSet<Integer>();
		for (Integer i : array1)
			set.add(i);
		for (Integer i : array2)
			set.add(i);

		return (set.size() == array1.length && set.size() == array2.length);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Bundle has no Integer[] putter, so categories travel as int[] and loadSettings converts
		// them back.
		outState.putIntArray(EXTRA_SETTING_CATEGORIES,
				integerToIntArray(setting_categories));
		outState.putString(EXTRA_SETTING_LANGUAGE, setting_Language);
		outState.putInt(EXTRA_SETTING_UPDATE_INTERVAL, setting_UpdateInterval);
		outState.putInt(EXTRA_SETTING_DOWNLOAD_INTERVAL, setting_DownloadInterval);
		outState.putBoolean(EXTRA_SETTING_DOWNLOAD_IMAGES, setting_DownloadImages);
		outState.putString(EXTRA_TAB, getCurrntTabName());
		super.onSaveInstanceState(outState);
	}

	/**
	 * Each field prefers the bundle value and otherwise reads this widget's stored preference; the
	 * download interval is read globally. prefrencesHelper must exist before this runs.
	 */
	private void loadSettings(int appWidgetId, Bundle state) {
		if (state != null && state.containsKey(EXTRA_SETTING_CATEGORIES))
			setting_categories = intToIntegerArray(state
					.getIntArray(EXTRA_SETTING_CATEGORIES));
		else {
			setting_categories = prefrencesHelper
					.getCategoryIndexes(appWidgetId);
		}
		if (state != null && state.containsKey(EXTRA_SETTING_LANGUAGE))
			setting_Language = state.getString(EXTRA_SETTING_LANGUAGE);
		else
			setting_Language = prefrencesHelper.getLanguage(appWidgetId);
		if (state != null && state.containsKey(EXTRA_SETTING_UPDATE_INTERVAL))
			setting_UpdateInterval = state
					.getInt(EXTRA_SETTING_UPDATE_INTERVAL);
		else
			setting_UpdateInterval = prefrencesHelper
					.getWidgetUpdateInterval(appWidgetId);
		if (state != null && state.containsKey(EXTRA_SETTING_DOWNLOAD_INTERVAL))
			setting_DownloadInterval = state
					.getInt(EXTRA_SETTING_DOWNLOAD_INTERVAL);
		else
			setting_DownloadInterval = prefrencesHelper.getRSSUpdateInterval();

		if (state != null && state.containsKey(EXTRA_SETTING_DOWNLOAD_IMAGES))
			setting_DownloadImages = state
					.getBoolean(EXTRA_SETTING_DOWNLOAD_IMAGES);
		else
			setting_DownloadImages = prefrencesHelper.shouldDownloadImages(appWidgetId);
	}

	/**
	 * A null array passes through as null; null elements cannot occur in an int[].
	 */
	private Integer[] intToIntegerArray(int[] array) {
		if (array == null)
			return null;
		Integer[] res = new Integer[array.length];
		for (int i = 0; i < array.length; i++)
			res[i] = array[i];
		return res;
	}

	/**
	 * A null array passes through, but a null element inside the array would throw on unboxing.
	 */
	private int[] integerToIntArray(Integer[] array) {
		if (array == null)
			return null;
		int[] res = new int[array.length];
		for (int i = 0; i < array.length; i++)
			res[i] = array[i];
		return res;
	}

	@Override
	public void onCheck(Integer[] checked) {
		setting_categories = checked;
	}

	/**
	 * Feeds the spinner the locales from LocaleHelper. Each row shows the locale's name in its own
	 * language, for example German as "Deutsch".
	 */
	private class LanguagesAdapter extends BaseAdapter {

		List<Locale> locales;

		public LanguagesAdapter() {
			locales = LocaleHelper.getSupportedLocales(SettingsActivity.this);
		}

		public int indexOf(Locale other) {
			return locales.indexOf(other);
		}

		@Override
		public int getCount() {
			return locales.size();
		}

		@Override
		public Object getItem(int position) {
			return locales.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = LayoutInflater.from(SettingsActivity.this)
						.inflate(android.R.layout.simple_spinner_item, parent,
								false);
			TextView tv = (TextView) convertView
					.findViewById(android.R.id.text1);
			Locale locale = locales.get(position);
			tv.setText(locale.getDisplayName(locale));
			return convertView;
		}

		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			if (convertView == null)
				convertView = LayoutInflater.from(SettingsActivity.this)
						.inflate(android.R.layout.simple_spinner_dropdown_item,
								parent, false);
			TextView tv = (TextView) convertView
					.findViewById(android.R.id.text1);
			Locale locale = locales.get(position);
			tv.setText(locale.getDisplayName(locale));
			return convertView;
		}
	}

	/**
	 * Formats seconds as zero-padded HH:MM.SS. For example, 3725 gives hr 1, min 125/60 = 2 and
	 * sec 5, so "01:02.05". Hours above 99 print with all their digits.
	 */
	private String getSeekText(int curInterval) {
		int hr = curInterval / 3600;
		int min = (curInterval % 3600) / 60;
		int sec = curInterval % 60;
		return ((hr > 9) ? hr : ("0" + hr)) + ":" + ((min > 9) ? min : ("0" + min)) + "."
				+ ((sec > 9) ? sec : ("0" + sec));
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		if (seekBar == seek_UpdateTime) {
			// Inverse of the offsets set in onCreate.
			setting_UpdateInterval = progress + PrefrencesHelper.MIN_WIDGET_UPDATE_INTERVAL;
			txt_UpdateTime.setText(getSeekText(setting_UpdateInterval));
		}
		if (seekBar == seek_DownloadTime) {
			setting_DownloadInterval = progress + PrefrencesHelper.MIN_RSS_UPDATE_INTERVAL;
			txt_DownloadTime.setText(getSeekText(setting_DownloadInterval));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	protected void onDestroy() {
		WidgetUpdateService.updateWidgetLayout(this, mAppWidgetId);
		super.onDestroy();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView == chk_DownloadImages) {
			setting_DownloadImages = isChecked;
		}
	}
}
