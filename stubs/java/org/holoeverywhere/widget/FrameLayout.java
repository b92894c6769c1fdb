package org.holoeverywhere.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stand-in for the UI library's FrameLayout: the framework one.
 */
public class FrameLayout extends android.widget.FrameLayout {

	public FrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
