// Stand-in for the UI library's AlertDialog: a dialog with a title, a message, a custom view and
// negative and positive buttons; a button calls its listener, then closes the dialog.
package org.holoeverywhere.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.holoeverywhere.widget.Button;

public class AlertDialog extends Dialog {

	private final Button bPositive, bNegative;

	/**
	 * This stub builds a plain layout of message, custom view and button row, not the library's
	 * themed dialog layout.
	 */
	AlertDialog(Builder builder) {
		super(builder.context);
		setTitle(builder.title);
		int padding = (int) (16 * getContext().getResources().getDisplayMetrics().density);

		LinearLayout llContent = new LinearLayout(getContext());
		llContent.setOrientation(LinearLayout.VERTICAL);
		if (builder.message != null) {
			TextView tvMessage = new TextView(getContext());
			tvMessage.setText(builder.message);
			tvMessage.setPadding(padding, padding, padding, padding);
			llContent.addView(tvMessage);
		}
		if (builder.view != null) {
			// Weighted so that a tall view leaves room for the buttons
			llContent.addView(builder.view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		}

		LinearLayout llButtons = new LinearLayout(getContext());
		llButtons.setGravity(Gravity.END);
		bNegative = addButton(llButtons, builder.negativeText, builder.negativeListener, BUTTON_NEGATIVE);
		bPositive = addButton(llButtons, builder.positiveText, builder.positiveListener, BUTTON_POSITIVE);
		llContent.addView(llButtons);
		setContentView(llContent);
	}

	private Button addButton(LinearLayout llButtons, CharSequence text, final DialogInterface.OnClickListener listener, final int which) {
		if (text == null) {
			return null;
		}
		Button button = new Button(getContext(), null);
		button.setText(text);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (listener != null) {
					listener.onClick(AlertDialog.this, which);
				}
				dismiss();
			}
		});
		llButtons.addView(button);
		return button;
	}

	public Button getButton(int whichButton) {
		// This stub never builds a neutral button, which the library's dialog offers, so asking
		// for one gives null.
		return whichButton == BUTTON_POSITIVE ? bPositive : whichButton == BUTTON_NEGATIVE ? bNegative : null;
	}

	public static class Builder {
		final Context context;
		CharSequence title, message, positiveText, negativeText;
		View view;
		DialogInterface.OnClickListener positiveListener, negativeListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(int titleId) {
			title = context.getText(titleId);
			return this;
		}

		public Builder setMessage(int messageId) {
			message = context.getText(messageId);
			return this;
		}

		public Builder setView(View view) {
			this.view = view;
			return this;
		}

		public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
			positiveText = context.getText(textId);
			positiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
			negativeText = context.getText(textId);
			negativeListener = listener;
			return this;
		}

		public AlertDialog create() {
			return new AlertDialog(this);
		}

		public AlertDialog show() {
			AlertDialog dialog = create();
			dialog.show();
			return dialog;
		}
	}
}
