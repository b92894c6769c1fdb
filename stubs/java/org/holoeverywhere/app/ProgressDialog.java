// Stand-in for the UI library's ProgressDialog: a dialog with its title, a spinner and a message.
package org.holoeverywhere.app;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ProgressDialog extends Dialog {

	private final TextView tvMessage;

	public ProgressDialog(Context context) {
		super(context);
		int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
		LinearLayout llContent = new LinearLayout(context);
		llContent.setGravity(Gravity.CENTER_VERTICAL);
		llContent.setPadding(padding, padding, padding, padding);
		llContent.addView(new ProgressBar(context));
		tvMessage = new TextView(context);
		tvMessage.setPadding(padding, 0, 0, 0);
		llContent.addView(tvMessage);
		setContentView(llContent);
	}

	public void setMessage(CharSequence message) {
		tvMessage.setText(message);
	}
}
