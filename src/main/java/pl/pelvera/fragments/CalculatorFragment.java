/*
 * Builds a screen of four calculator tabs on a FragmentTabHost that uses this fragment's child
 * manager and the realtabcontent container. Each tab gets a text tag, a custom indicator view that
 * shows a string resource, and the fragment class the tab host creates for it. setup has to be
 * called before any tab is added.
 */
package pl.pelvera.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost.TabSpec;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.widget.TextView;

import pl.pelvera.R;

public class CalculatorFragment extends Fragment {

	FragmentTabHost tabHost;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_calculator, container, false);

		tabHost = (FragmentTabHost) rootView.findViewById(android.R.id.tabhost);
		// setup must run before addTab, since it binds the child fragment manager and content
		// container that the tabs use.
		tabHost.setup(tabHost.getContext(), getChildFragmentManager(), R.id.realtabcontent);

		setupTab(new TextView(tabHost.getContext()), "preparat_zbiornik", getResources().getString(R.string.preparat_zbiornik), CalculatorPreparationContainer.class);
		setupTab(new TextView(tabHost.getContext()), "preparat_obszar", getResources().getString(R.string.preparat_obszar), CalculatorPreparationArea.class);
		setupTab(new TextView(tabHost.getContext()), "woda_obszar", getResources().getString(R.string.woda_obszar), CalculatorWaterArea.class);
		setupTab(new TextView(tabHost.getContext()), "stezenie_preparatu", getResources().getString(R.string.stezenie_preparatu), CalculatorConcentration.class);

		// A null divider drawable removes the lines drawn between the tab indicators.
		tabHost.getTabWidget().setDividerDrawable(null);

		return rootView;
	}

	/**
	 * The tag names the tab within the host, and runClass is the fragment class the host
	 * instantiates for it, here with no arguments.
	 */
	private void setupTab(final View view, final String tag, final String text, Class<?> runClass) {
		View tabview = createTabView(tabHost.getContext(), text);

		TabSpec tabSpec = tabHost.newTabSpec(tag).setIndicator(tabview);
		tabHost.addTab(tabSpec, runClass, null);
	}

	/**
	 * Inflates the tab indicator layout with no parent and puts the given label into its tvTabText
	 * view.
	 */
	private static View createTabView(final Context context, final String text) {
		org.holoeverywhere.LayoutInflater mInflater = org.holoeverywhere.LayoutInflater.from(context);
		View view = mInflater.inflate(R.layout.tabview_tab, null);
		TextView tvTabText = (TextView) view.findViewById(R.id.tvTabText);
		tvTabText.setText(text);
		return view;
	}

}
