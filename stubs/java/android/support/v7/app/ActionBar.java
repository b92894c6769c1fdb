// Stand-in for the support library's ActionBar: a wrapper around the framework action bar.
package android.support.v7.app;

public class ActionBar {

	public static final int NAVIGATION_MODE_STANDARD = android.app.ActionBar.NAVIGATION_MODE_STANDARD;

	private final android.app.ActionBar bar;

	/**
	 * The support ActionBar is abstract, with no such constructor; this stub forwards each call to
	 * a framework bar.
	 */
	public ActionBar(android.app.ActionBar bar) {
		this.bar = bar;
	}

	public void setIcon(int resId) {
		bar.setIcon(resId);
	}

	public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
		bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
	}

	public void setHomeButtonEnabled(boolean enabled) {
		bar.setHomeButtonEnabled(enabled);
	}

	public void setNavigationMode(int mode) {
		bar.setNavigationMode(mode);
	}

	public void setTitle(int resId) {
		bar.setTitle(resId);
	}

	public void setTitle(CharSequence title) {
		bar.setTitle(title);
	}

	public void setSubtitle(int resId) {
		bar.setSubtitle(resId);
	}

	public void setSubtitle(CharSequence subtitle) {
		bar.setSubtitle(subtitle);
	}

	public void hide() {
		bar.hide();
	}
}
