/*
 * Hosts child activities inside one container view and swaps them in response to notifications.
 * The instruction screen appears at start and on ACTION_SHOW_INSTRUCTION, and the camera detail
 * screen on ACTION_SHOW_IPCAMERA_DETAIL. Each switch starts the target through the local activity
 * manager, using its class name as id, and shows its window's decor view. Unless returning is set,
 * the outgoing child's class is pushed on activityStack first. Observers are registered in
 * onCreate and removed in onDestroy.
 */
package com.belrilor.sight;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;

import com.britera.objc.NSNotification;
import com.britera.objc.NSNotificationCenter;
import com.britera.objc.NSSelector;

import java.util.Stack;

public class InstrucationGroups extends ActivityGroup
{
	private ViewGroup container;
	/**
	 * Id under which the current child is started; a given class always maps to the same id.
	 */
	private String curActivity;
	private Stack<Class<?>> activityStack = new Stack<Class<?>>();
	public static final String ACTION_SHOW_IPCAMERA_DETAIL = "show ipcamera detail";
	public static final String ACTION_SHOW_BUG_FREADBACK = "show bug freadback";
	public static final String ACTION_SHOW_INSTRUCTION = "show instruction";
	/**
	 * While true, switches neither push onto activityStack nor add FLAG_ACTIVITY_CLEAR_TOP.
	 */
	private boolean returning = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.instucation_groups);
		this.container = (ViewGroup)findViewById(R.id.instrucationGroups);
		container.setBackgroundColor(Color.WHITE);
		curActivity = null;
		showInstrucationView(null);
		NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
		nc.addObserver(this, new NSSelector("ipCameraDetailView"), ACTION_SHOW_IPCAMERA_DETAIL, null);
		nc.addObserver(this, new NSSelector("bugFreadbackView"), ACTION_SHOW_BUG_FREADBACK, null);
		nc.addObserver(this, new NSSelector("showInstrucationView"), ACTION_SHOW_INSTRUCTION, null);
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		NSNotificationCenter.defaultCenter().removeObserver(this);
	}
	public void showInstrucationView(NSNotification note)
	{
		container.removeAllViews();
		switchToNewView(Instruction.class, null);
	}
	public void ipCameraDetailView(NSNotification note)
	{
		Log.e("ipCameraDetailView", "ipCameraDetailView");
		switchToNewView(IpCameraDetail.class, null);
	}

	protected void switchToNewView(Class<?> cls,  Bundle bundle)
	{
		boolean cleartop = false;
		if (!returning)
		{
			// Only the detail screen gets FLAG_ACTIVITY_CLEAR_TOP, and only on a forward switch.
			if (cls.equals(IpCameraDetail.class))
				cleartop = true;
		}
		switchToNewView(cls, bundle, cleartop);
	}
	
	protected void switchToNewView(Class<?> cls,  Bundle bundle, boolean cleartop)
	{
		container.removeAllViews();
		curActivity = cls.toString();
		// getCurrentActivity comes from the local activity manager, not from curActivity, so at
		// this point it still returns the outgoing child, whose class is then pushed.
		Activity a = getCurrentActivity();
		if (a != null && !returning)
		{
			activityStack.push(a.getClass());
			Log.e("stack", "push " + a.toString());
		}

		Intent intent = new Intent(this, cls);
		if (cleartop)
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (bundle != null)
			intent.putExtras(bundle);
		// The local activity manager starts the child under the id in curActivity, and the
		// returned window's decor view becomes the container's only child.
		Window subActivity = getLocalActivityManager().startActivity(curActivity, intent);
		container.addView(subActivity.getDecorView());
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Key presses are reported as unhandled and skip the default handling.
		return false;
	}
}
