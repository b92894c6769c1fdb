// Stand-in for the UI library's Fragment.
package org.holoeverywhere.app;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import org.holoeverywhere.LayoutInflater;

/**
 * A framework fragment (host) is what the fragment managers hold: it runs the lifecycle, menus
 * and activity results and hands each callback on to this object.
 */
public class Fragment {

	/**
	 * The framework fragment behind this one
	 */
	public final android.app.Fragment host;

	public Fragment() {
		this(new Host());
		((Host) host).holo = this;
	}

	protected Fragment(android.app.Fragment host) {
		this.host = host;
	}

	/**
	 * Gives the fragment behind a framework fragment, or null.
	 */
	public static Fragment of(android.app.Fragment fragment) {
		return fragment instanceof Holder ? ((Holder) fragment).holo() : null;
	}

	public Bundle getArguments() {
		return host.getArguments();
	}

	public void setArguments(Bundle args) {
		host.setArguments(args);
	}

	public Activity getSupportActivity() {
		return (Activity) host.getActivity();
	}

	public Application getSupportApplication() {
		return getSupportActivity().getSupportApplication();
	}

	public ActionBar getSupportActionBar() {
		return getSupportActivity().getSupportActionBar();
	}

	public FragmentManager getFragmentManager() {
		// Each call makes a new wrapper. The support library's getFragmentManager gives the same
		// manager object every time.
		return new FragmentManager(host.getFragmentManager());
	}

	public FragmentManager getChildFragmentManager() {
		return new FragmentManager(host.getChildFragmentManager());
	}

	public Resources getResources() {
		return host.getResources();
	}

	public void setHasOptionsMenu(boolean hasMenu) {
		host.setHasOptionsMenu(hasMenu);
	}

	public void startActivity(Intent intent) {
		host.startActivity(intent);
	}

	public void startActivityForResult(Intent intent, int requestCode) {
		host.startActivityForResult(intent, requestCode);
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return null;
	}

	public void onViewCreated(View view, Bundle savedInstanceState) {
	}

	/**
	 * In this stub only a DialogFragment's host passes onStart on, so other fragments never get
	 * it, unlike the library, which calls it on every fragment as it starts.
	 */
	public void onStart() {
	}

	public void onResume() {
	}

	public void onDestroyView() {
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * A framework fragment standing behind one of ours
	 */
	public interface Holder {
		Fragment holo();
	}

	public static class Host extends android.app.Fragment implements Holder {
		Fragment holo;

		public Fragment holo() {
			return holo;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			holo.onCreate(savedInstanceState);
		}

		@Override
		public View onCreateView(android.view.LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return holo.onCreateView(new LayoutInflater(inflater, inflater.getContext()), container, savedInstanceState);
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			holo.onViewCreated(view, savedInstanceState);
		}

		@Override
		public void onResume() {
			super.onResume();
			holo.onResume();
		}

		@Override
		public void onDestroyView() {
			super.onDestroyView();
			holo.onDestroyView();
		}

		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			holo.onCreateOptionsMenu(menu, inflater);
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			return holo.onOptionsItemSelected(item);
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			holo.onActivityResult(requestCode, resultCode, data);
		}
	}
}
