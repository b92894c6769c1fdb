// Stand-in for the UI library's FrameLayout: the framework one.
package org.holoeverywhere.widget;

import android.content.Context;
import android.util.AttributeSet;

public class FrameLayout extends android.widget.FrameLayout {

	public FrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
