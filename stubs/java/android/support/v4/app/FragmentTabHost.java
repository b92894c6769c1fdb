// Stand-in for the support library's FragmentTabHost: a framework TabHost (with the usual tabs
// and tabcontent children) whose chosen tab's fragment is shown in the given container.
package android.support.v4.app;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import java.util.HashMap;

import org.holoeverywhere.app.Fragment;

/**
 * A tab's fragment is made on its first choice, then detached and attached again. getTabWidget
 * is overridden because Robolectric's TabHost looks for the widget in the activity.
 */
public class FragmentTabHost extends TabHost implements TabHost.OnTabChangeListener {

	private final HashMap<String, Tab> tabs = new HashMap<String, Tab>();
	private FragmentManager manager;
	private int containerId;
	private Tab currentTab;

	public FragmentTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Context is ignored here; the library's host keeps it for building fragments.
	 */
	public void setup(Context context, FragmentManager manager, int containerId) {
		setup();
		this.manager = manager;
		this.containerId = containerId;
		// A later setOnTabChangedListener replaces this one here; the library's host keeps it and
		// forwards changes.
		setOnTabChangedListener(this);
	}

	public void addTab(TabSpec tabSpec, Class<?> fragmentClass, Bundle args) {
		tabSpec.setContent(new TabContentFactory() {
			public View createTabContent(String tag) {
				return new View(getContext());
			}
		});
		tabs.put(tabSpec.getTag(), new Tab(fragmentClass, args));
		addTab(tabSpec);
		// Robolectric's TabHost only records the tab and puts its indicator in the host, so here
		// the indicator goes to the tab widget and the first tab is chosen.
		if (getTabWidget().getTabCount() < tabs.size()) {
			View indicator = getChildAt(getChildCount() - 1);
			removeView(indicator);
			// The host gave it full-size frame params; a tab takes an equal share of the row
			indicator.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
			getTabWidget().addView(indicator);
		}
		if (currentTab == null) {
			onTabChanged(tabSpec.getTag());
		}
	}

	@Override
	public TabWidget getTabWidget() {
		return (TabWidget) findViewById(android.R.id.tabs);
	}

	public void onTabChanged(String tabId) {
		// Marks the chosen tab's indicator, as the framework's TabHost would
		getTabWidget().setCurrentTab(Math.max(getCurrentTab(), 0));
		Tab nextTab = tabs.get(tabId);
		if (nextTab == currentTab) {
			return;
		}
		android.app.FragmentTransaction ft = manager.fm.beginTransaction();
		if (currentTab != null) {
			ft.detach(currentTab.fragment.host);
		}
		currentTab = nextTab;
		if (currentTab.fragment == null) {
			try {
				currentTab.fragment = (Fragment) currentTab.fragmentClass.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException(e);
			}
			currentTab.fragment.setArguments(currentTab.args);
			ft.add(containerId, currentTab.fragment.host, tabId);
		} else {
			ft.attach(currentTab.fragment.host);
		}
		ft.commit();
	}

	private static class Tab {
		final Class<?> fragmentClass;
		final Bundle args;
		Fragment fragment;

		Tab(Class<?> fragmentClass, Bundle args) {
			this.fragmentClass = fragmentClass;
			this.args = args;
		}
	}
}
