/*
 * A list adapter that shows localized category names, each with a checkbox, and keeps the set of
 * checked positions. Checks change through toggle, through setChecked or through a user tapping a
 * checkbox. Each path updates the set and passes the whole set as an array to the registered
 * OnCheckListener. Unchecking the last checked category is refused with a toast, so toggle and the
 * checkbox never empty the set.
 */
package com.weltenix.rsswidget;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashSet;

public class CategoriesListAdapter extends BaseAdapter {
	public interface OnCheckListener {
		void onCheck(Integer[] checkedIndexes);
	}

	private boolean rtl;
	private Context context;
	private LayoutInflater inflater;
	private String[] categories;
	private HashSet<Integer> checked = new HashSet<Integer>();
	private OnCheckListener onCheckListener;

	public CategoriesListAdapter(Context context, boolean rtl) {
		this.rtl = rtl;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
		// Empty until loadCategories runs, so the list starts with no rows.
		this.categories = new String[0];
	}

	public void loadCategories(String locale) {
		// The names come from the resources for the given locale, so the list can use a language
		// other than the device's.
		Resources r = LocaleHelper.getResources(context, locale);
		this.categories = r.getStringArray(R.array.cartegory_names);
		notifyDataSetChanged();
	}

	public void toggle(Integer categoryIndex) {
		if (checked.contains(categoryIndex)) {
			// Removing the only checked index is refused, and neither the set nor the listener is
			// touched.
			if (checked.size() <= 1) {
				Toast.makeText(context, R.string.select_at_least_one,
						Toast.LENGTH_LONG).show();
				return;
			}
			checked.remove(categoryIndex);
		} else {
			checked.add(categoryIndex);
		}
		notifyDataSetChanged();
		if (onCheckListener != null) {
			onCheckListener
					.onCheck(checked.toArray(new Integer[checked.size()]));
		}
	}

	/**
	 * Replaces the whole set; unlike toggle it takes any array, so an empty one leaves nothing
	 * checked.
	 */
	public void setChecked(Integer[] checkedIndexes) {
		checked.clear();
		for (Integer index : checkedIndexes) {
			checked.add(index);
		}
		notifyDataSetChanged();
		if (onCheckListener != null) {
			onCheckListener
					.onCheck(checked.toArray(new Integer[checked.size()]));
		}
	}

	public void setOnCheckListener(OnCheckListener l) {
		onCheckListener = l;
	}

	@Override
	public int getCount() {
		return categories.length;
	}

	@Override
	public Object getItem(int position) {
		return categories[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private OnCheckedChangeListener onCheckedChangeListener = new OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The checkbox has already flipped when this runs, so a refused uncheck is undone by
			// checking it again. That fires this listener a second time with isChecked true, which
			// adds an index the set already holds.
			if (!isChecked && checked.size() <= 1) {
				Toast.makeText(context, R.string.select_at_least_one,
						Toast.LENGTH_LONG).show();
				buttonView.setChecked(true); // deny action
			} else {
				// The position stored as the tag in getView tells which category this checkbox
				// belongs to.
				int index = (Integer) buttonView.getTag();
				if (isChecked) {
					checked.add(index);
				} else {
					checked.remove(index);
				}
				if (onCheckListener != null) {
					onCheckListener.onCheck(checked.toArray(new Integer[checked.size()]));
				}
			}
		}
	};

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			if (rtl) {
				// The rtl flag only picks the layout when a view is inflated; recycled views keep
				// the layout they were created with.
				convertView = inflater.inflate(R.layout.category_item_rtl, null,
						true);
			} else {
				convertView = inflater.inflate(R.layout.category_item, null,
						true);
			}
		}
		TextView txt_title = (TextView) convertView
				.findViewById(R.id.txt_category_title);
		CheckBox checkbox = (CheckBox) convertView
				.findViewById(R.id.checkBox);
		txt_title.setText(categories[position]);
		checkbox.setTag(position);
		// Without detaching the listener, restoring a recycled checkbox to this row's state would
		// fire it and add or remove this position as if the user had tapped.
		checkbox.setOnCheckedChangeListener(null);
		checkbox.setChecked(checked.contains(position));
		checkbox.setOnCheckedChangeListener(onCheckedChangeListener);

		return convertView;
	}

	public int convertDipToPixels(float dips) {
		// Adding 0.5 before the int cast rounds to the nearest pixel: 10 dips at density 1.5 gives
		// 15.5 and so 15, and at 1.33 gives 13.8 and so 13.
		return (int) (dips * context.getResources().getDisplayMetrics().density
				+ 0.5f);
	}

}
