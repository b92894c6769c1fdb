// Stand-in for the UI library's DialogFragment: a framework DialogFragment shows, starts and
// dismisses the dialog this one creates.
package org.holoeverywhere.app;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

public class DialogFragment extends Fragment {

	public DialogFragment() {
		super(new Host());
		((Host) host).holo = this;
	}

	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new Dialog(getSupportActivity());
	}

	public Dialog getDialog() {
		return (Dialog) ((Host) host).getDialog();
	}

	public void show(FragmentManager manager, String tag) {
		((Host) host).show(manager.fm, tag);
	}

	public void dismiss() {
		((Host) host).dismiss();
	}

	public static class Host extends android.app.DialogFragment implements Holder {
		DialogFragment holo;

		public Fragment holo() {
			return holo;
		}

		@Override
		public android.app.Dialog onCreateDialog(Bundle savedInstanceState) {
			return holo.onCreateDialog(savedInstanceState);
		}

		@Override
		public void onStart() {
			super.onStart();
			holo.onStart();
		}
	}
}
