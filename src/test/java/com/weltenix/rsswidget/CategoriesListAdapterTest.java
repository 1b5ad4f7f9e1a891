/*
 * Checks under Robolectric that the category adapter will not let its only checked box be
 * unchecked and shows a toast instead. It also checks that the listener gets the full set of
 * checked indexes, in ascending order, after each change.
 */
package com.weltenix.rsswidget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CategoriesListAdapterTest {
	private Integer[] checked;

	@Test
	public void theLastCheckedCheckBoxCannotBeUnchecked() {
		CategoriesListAdapter adapter = new CategoriesListAdapter(Host.app(), false);
		adapter.loadCategories("en");
		adapter.setChecked(new Integer[] { 1 });
		// The listener keeps the last array it was given in the field, so the asserts below read
		// what the adapter reported most recently.
		adapter.setOnCheckListener(indexes -> checked = indexes);
		FrameLayout list = new FrameLayout(Host.app());
		CheckBox israel = (CheckBox) adapter.getView(1, null, list).findViewById(R.id.checkBox);
		CheckBox sports = (CheckBox) adapter.getView(3, null, list).findViewById(R.id.checkBox);

		israel.setChecked(false);
		// Unchecking the only checked index (1) is reverted, so the box reads checked again.
		assertTrue(israel.isChecked());
		assertEquals(Host.app().getString(R.string.select_at_least_one), ShadowToast.getTextOfLatestToast());
		sports.setChecked(true);
		// Checking position 3 while 1 stays checked reports {1, 3}.
		assertArrayEquals(new Integer[] { 1, 3 }, checked);
		israel.setChecked(false);
		// With two boxes checked, unchecking 1 is allowed and leaves {3}.
		assertArrayEquals(new Integer[] { 3 }, checked);
	}
}
