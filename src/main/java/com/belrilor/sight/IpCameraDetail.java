package com.belrilor.sight;

import android.app.Activity;
import android.os.Bundle;

/**
 * The camera detail page, shown as a child of InstrucationGroups.
 */
public class IpCameraDetail extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ipcamera_detail);
	}
}
