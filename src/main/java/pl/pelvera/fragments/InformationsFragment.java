/*
 * Inflates the contact layout and puts a BannerRotatorFragment into its bannerContainer through
 * the child fragment manager, so the banner is tied to this fragment's lifecycle.
 */
package pl.pelvera.fragments;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Fragment;

import pl.pelvera.R;

/**
 * Contact details, with the banner rotator underneath.
 */
public class InformationsFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_informations, container, false);

		// This replace runs on every onCreateView, with no savedInstanceState check.
		getChildFragmentManager().beginTransaction()
				.replace(R.id.bannerContainer, new BannerRotatorFragment()).commit();

		return rootView;
	}
}
