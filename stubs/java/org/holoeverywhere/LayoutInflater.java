// Stand-in for the UI library's LayoutInflater: hands inflating on to the framework inflater it
// wraps and adds inflate(int), which inflates with no parent.
package org.holoeverywhere;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class LayoutInflater extends android.view.LayoutInflater {

	private final android.view.LayoutInflater original;

	public LayoutInflater(android.view.LayoutInflater original, Context context) {
		super(original, context);
		this.original = original;
	}

	public static LayoutInflater from(Context context) {
		android.view.LayoutInflater inflater = android.view.LayoutInflater.from(context);
		return inflater instanceof LayoutInflater ? (LayoutInflater) inflater : new LayoutInflater(inflater, context);
	}

	public View inflate(int resource) {
		return inflate(resource, null);
	}

	@Override
	public View inflate(int resource, ViewGroup root, boolean attachToRoot) {
		return original.inflate(resource, root, attachToRoot);
	}

	@Override
	public android.view.LayoutInflater cloneInContext(Context newContext) {
		return new LayoutInflater(original.cloneInContext(newContext), newContext);
	}
}
