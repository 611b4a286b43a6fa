package com.belrilor.sight;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button that shows a text.
 */
public class TextButton extends Button {

	public TextButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
