/*
 * Fills the platform's two-line row by hand over the shared project list. ArrayAdapter's own
 * binding would only write the item's toString into text1.
 */
package com.bravimex.ocr.pro;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Shows each project by its name; a folder also shows how many entries it holds.
 */
public class ProjectAdapter extends ArrayAdapter<Project> {

	public ProjectAdapter(Context context, List<Project> projects) {
		super(context, android.R.layout.simple_list_item_2, android.R.id.text1, projects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = super.getView(position, convertView, parent);
		Project project = getItem(position);
		((TextView) row.findViewById(android.R.id.text1)).setText(project.getProjectName());
		TextView pageCount = (TextView) row.findViewById(android.R.id.text2);
		// Every other row must clear the second line, because a recycled view may still hold a
		// folder's count. The New Scan row and single files take this branch.
		if (project.getId() != -1 && !project.isSingleScan()) {
			// For example, a folder holding a.txt and b.txt shows "2 entries".
			pageCount.setText(project.getPageCount() + " entries");
		} else {
			pageCount.setText("");
		}
		return row;
	}
}
