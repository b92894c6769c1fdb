// Stand-in for the UI library's Toast: the framework one (makeText and show are inherited).
package org.holoeverywhere.widget;

import android.content.Context;

public class Toast extends android.widget.Toast {

	private Toast(Context context) {
		super(context);
	}
}
