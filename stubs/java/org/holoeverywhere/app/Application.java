// Stand-in for the UI library's Application: its layout inflater service is the library's
// LayoutInflater, because the fragments cast it.
package org.holoeverywhere.app;

import org.holoeverywhere.LayoutInflater;

public class Application extends android.app.Application {

	@Override
	public Object getSystemService(String name) {
		Object service = super.getSystemService(name);
		return LAYOUT_INFLATER_SERVICE.equals(name) ? new LayoutInflater((android.view.LayoutInflater) service, this) : service;
	}
}
