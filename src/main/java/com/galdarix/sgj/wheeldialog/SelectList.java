package com.galdarix.sgj.wheeldialog;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galdarix.sgj.util.Utiles;

/**
 * A popup list of a filter's choices under its title. Picking one closes it and hands the label and
 * its index to the listener; the index is what the caller sends to the server, and valuesArr gives
 * the value each index stands for there.
 */
public class SelectList {

	public interface SelectedListener {
		void selected(String label, int index);
	}

	private final PopupWindow popup;

	public SelectList(Activity activity, String title, int labelsArr, int valuesArr,
			final SelectedListener listener) {
		final String[] labels = activity.getResources().getStringArray(labelsArr);
		LinearLayout content = new LinearLayout(activity);
		content.setOrientation(LinearLayout.VERTICAL);

		TextView tvTitle = new TextView(activity);
		tvTitle.setText(title);
		tvTitle.setGravity(Gravity.CENTER);
		int padding = Utiles.dip2px(activity, 10);
		tvTitle.setPadding(padding, padding, padding, padding);
		content.addView(tvTitle);

		ListView listView = new ListView(activity);
		listView.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, labels));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				popup.dismiss();
				listener.selected(labels[position], position);
			}
		});
		content.addView(listView);

		popup = new PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popup.setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
		popup.setOutsideTouchable(true);
	}

	public void showAtLocation(View parent, int gravity, int x, int y) {
		popup.showAtLocation(parent, gravity, x, y);
	}
}
