/*
 * Rows are built by the base class's binding, and then their edit, delete and setting buttons are
 * wired to one shared listener. A press posts a "click button" notification with the row map as
 * its object. Its info carries the pressed button's id, the group position and that group's row
 * count, so an observer can tell which action applies to which row. Group views are left as the
 * base class makes them.
 */
package com.belrilor.sight;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.britera.objc.NSDictionary;
import com.britera.objc.NSNotificationCenter;

import java.util.List;
import java.util.Map;

/**
 * The rows in edit mode: each carries edit, delete and setting buttons, and a press posts
 * "click button" with the row's map, as CameraList.listButtonClicked reads it.
 */
public class EditableAdapter extends NonEditableAdapter {

	public EditableAdapter(Context context, List<? extends Map<String, ?>> groupData,
			int groupLayout, String[] groupFrom, int[] groupTo,
			List<? extends List<? extends Map<String, ?>>> childData, int childLayout,
			String[] childFrom, int[] childTo) {
		super(context, groupData, groupLayout, groupFrom, groupTo, childData, childLayout,
				childFrom, childTo);
	}

	@Override
	public View getChildView(final int groupPosition, int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		View view = super.getChildView(groupPosition, childPosition, isLastChild, convertView,
				parent);
		// The row map is fetched once, when the view is built, and captured, so a later press
		// reports the row this view was bound for.
		final Object row = getChild(groupPosition, childPosition);
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View button) {
				NSDictionary info = new NSDictionary("button id", button.getId());
				info.put("group pos", groupPosition);
				// Counted when the button is pressed, not when the view was bound, so it reflects
				// rows added or removed since.
				info.put("child_count", getChildrenCount(groupPosition));
				NSNotificationCenter.defaultCenter().postNotification("click button", row, info);
			}
		};
		// Every child layout must hold all three ids, as the listener is set on each found view
		// without a null check.
		for (int id : new int[] { R.id.edit, R.id.delete, R.id.setting })
			view.findViewById(id).setOnClickListener(listener);
		return view;
	}
}
