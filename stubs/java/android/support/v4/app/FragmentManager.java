// Stand-in for the support library's FragmentManager: a wrapper around a framework fragment
// manager, which holds the framework fragments standing behind ours.
package android.support.v4.app;

import org.holoeverywhere.app.Fragment;

public class FragmentManager {

	/**
	 * The framework manager
	 */
	public final android.app.FragmentManager fm;

	public FragmentManager(android.app.FragmentManager fm) {
		this.fm = fm;
	}

	public Transaction beginTransaction() {
		return new Transaction(fm.beginTransaction());
	}

	public Fragment findFragmentByTag(String tag) {
		return Fragment.of(fm.findFragmentByTag(tag));
	}

	public static class Transaction {
		private final android.app.FragmentTransaction ft;

		Transaction(android.app.FragmentTransaction ft) {
			this.ft = ft;
		}

		public Transaction replace(int containerViewId, Fragment fragment) {
			return replace(containerViewId, fragment, null);
		}

		public Transaction replace(int containerViewId, Fragment fragment, String tag) {
			ft.replace(containerViewId, fragment.host, tag);
			return this;
		}

		public int commit() {
			return ft.commit();
		}
	}
}
