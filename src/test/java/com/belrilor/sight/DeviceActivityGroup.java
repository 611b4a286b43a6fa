package com.belrilor.sight;

import android.app.Activity;
import android.app.ActivityGroup;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * The host's part: on a device an activity group's current activity is the one that its
 * LocalActivityManager shows; Robolectric's own shadow answers with an activity that only a test
 * sets. Named in robolectric.properties.
 */
@Implements(ActivityGroup.class)
public class DeviceActivityGroup extends DeviceActivity {
	@RealObject
	private ActivityGroup group;

	@Implementation
	protected Activity getCurrentActivity() {
		return group.getLocalActivityManager().getCurrentActivity();
	}
}
