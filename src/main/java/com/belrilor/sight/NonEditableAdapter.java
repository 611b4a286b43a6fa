/*
 * Adapts a list of group maps and a parallel list of row-map lists to an expandable list. Each
 * call inflates a fresh view without reusing convertView, and bind() fills it. For each index i,
 * the value under key from[i] is set into the view with id to[i]. Positions serve as ids.
 * EditableAdapter builds on this to add buttons to rows.
 */
package com.belrilor.sight;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * Shows groups and their rows from maps: each key of from is bound to the view of the same place
 * in to, a String to a TextView and a drawable id to an ImageView.
 */
public class NonEditableAdapter extends BaseExpandableListAdapter {
	protected Context context;
	protected List<? extends Map<String, ?>> groupData;
	protected int groupLayout;
	protected String[] groupFrom;
	protected int[] groupTo;
	protected List<? extends List<? extends Map<String, ?>>> childData;
	protected int childLayout;
	protected String[] childFrom;
	protected int[] childTo;

	public NonEditableAdapter(Context context, List<? extends Map<String, ?>> groupData,
			int groupLayout, String[] groupFrom, int[] groupTo,
			List<? extends List<? extends Map<String, ?>>> childData, int childLayout,
			String[] childFrom, int[] childTo) {
		this.context = context;
		this.groupData = groupData;
		this.groupLayout = groupLayout;
		this.groupFrom = groupFrom;
		this.groupTo = groupTo;
		this.childData = childData;
		this.childLayout = childLayout;
		this.childFrom = childFrom;
		this.childTo = childTo;
	}

	@Override
	public int getGroupCount() {
		return groupData.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// The rows are filled later than the groups, so a group may have none yet.
		return groupPosition < childData.size() ? childData.get(groupPosition).size() : 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groupData.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Unlike getChildrenCount, this expects the group to have its row list; the list view asks
		// only for positions that count allowed.
		return childData.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Positions serve as ids, which change as the lists change, hence hasStableIds is false.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
			ViewGroup parent) {
		return bind(groupLayout, groupData.get(groupPosition), groupFrom, groupTo, parent);
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		return bind(childLayout, childData.get(groupPosition).get(childPosition), childFrom,
				childTo, parent);
	}

	private View bind(int layout, Map<String, ?> data, String[] from, int[] to, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(layout, parent, false);
		// Driven by to's length, so from must have at least as many keys as to has ids.
		for (int i = 0; i < to.length; i++) {
			View v = view.findViewById(to[i]);
			Object value = data.get(from[i]);
			// E.g. an Integer drawable id in an ImageView sets the image, an Integer in a TextView
			// shows its digits, and null shows "". A view id missing from the layout gives null,
			// which matches neither branch and is skipped.
			if (v instanceof ImageView && value instanceof Integer)
				((ImageView) v).setImageResource((Integer) value);
			else if (v instanceof TextView)
				((TextView) v).setText(value == null ? "" : value.toString());
		}
		return view;
	}
}
