/*
 * Checks PrefrencesHelper's defaults and storage. A widget's category indexes are kept in the
 * order given, an empty array stays empty, and null brings back the default {0}. The default
 * language is the system language when it is supported, and otherwise the first supported one.
 */
package com.weltenix.rsswidget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class PrefrencesHelperTest {

	@Test
	public void categoryIndexesAreKeptAsGivenAndDefaultToTheFirstCategory() {
		PrefrencesHelper prefs = new PrefrencesHelper(Host.app());
		// Widget 7 has nothing stored yet, so the default {0} is returned.
		assertArrayEquals(new Integer[] { 0 }, prefs.getCategoryIndexes(7));
		prefs.setCategoryIndexes(7, new Integer[] { 1, 4, 3 });
		assertArrayEquals(new Integer[] { 1, 4, 3 }, prefs.getCategoryIndexes(7));
		prefs.setCategoryIndexes(7, new Integer[0]);
		// An empty array is stored as empty, not replaced by the default.
		assertArrayEquals(new Integer[0], prefs.getCategoryIndexes(7));
		prefs.setCategoryIndexes(7, null);
		assertArrayEquals(new Integer[] { 0 }, prefs.getCategoryIndexes(7));
	}

	@Test
	@Config(qualifiers = "iw")
	public void theSystemLanguageIsTheDefaultWhenItIsSupported() {
		assertEquals("he", new PrefrencesHelper(Host.app()).getLanguage(7));
	}

	@Test
	@Config(qualifiers = "fr")
	public void otherwiseTheFirstSupportedLanguageIs() {
		// French is not in the supported list here, so the first entry, "en", is used.
		assertEquals("en", new PrefrencesHelper(Host.app()).getLanguage(7));
	}
}
