package com.belrilor.sight;

import android.content.Context;
import android.widget.Toast;

/**
 * One toast at a time: showing a text replaces the one before, and hide() takes it away.
 */
public class CameraToast {
	private Context context;
	private Toast toast;

	public CameraToast(Context context) {
		this.context = context;
	}

	public void show(String text, int duration) {
		hide();
		toast = Toast.makeText(context, text, duration);
		toast.show();
	}

	public void hide() {
		if (toast != null)
			toast.cancel();
	}
}
