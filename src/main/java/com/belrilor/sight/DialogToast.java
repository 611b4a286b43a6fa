package com.belrilor.sight;

import android.app.Dialog;
import android.content.Context;

/**
 * A dialog that shows a progress while the screen waits for a camera.
 */
public class DialogToast extends Dialog {

	public DialogToast(Context context) {
		super(context);
		setContentView(R.layout.dialog_progress);
	}
}
