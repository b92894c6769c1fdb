// Stand-in for the pull-to-refresh library's attacher.
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Pulling a refreshable view down by more than 64 dp while it is scrolled to its top calls the
 * listener; the refreshing state shows an indeterminate bar along the top of the activity's
 * window.
 */
public class PullToRefreshAttacher {

	private final ProgressBar pbRefresh;
	private final float pullDistance;

	protected PullToRefreshAttacher(Activity activity) {
		pbRefresh = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
		pbRefresh.setIndeterminate(true);
		pbRefresh.setVisibility(View.GONE);
		((ViewGroup) activity.getWindow().getDecorView()).addView(pbRefresh,
				new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
		pullDistance = 64 * activity.getResources().getDisplayMetrics().density;
	}

	public void addRefreshableView(View view, final OnRefreshListener listener) {
		view.setOnTouchListener(new View.OnTouchListener() {
			/**
			 * Where the pull started, or -1; the first event seen at the top starts it, because a
			 * scrolling view may only get a gesture's events once it takes them from a child.
			 */
			float startY = -1;

			public boolean onTouch(View v, MotionEvent event) {
				boolean atTop = !v.canScrollVertically(-1);
				switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE:
					if (startY < 0 && atTop) {
						startY = event.getY();
					}
					break;
				// This stub calls the listener only on release; the library by default starts the
				// refresh mid-pull, once the distance is passed.
				case MotionEvent.ACTION_UP:
					if (startY >= 0 && atTop && event.getY() - startY > pullDistance) {
						listener.onRefreshStarted(v);
					}
					startY = -1;
					break;
				case MotionEvent.ACTION_CANCEL:
					startY = -1;
					break;
				}
				return false;
			}
		});
	}

	public void setRefreshing(boolean refreshing) {
		pbRefresh.setVisibility(refreshing ? View.VISIBLE : View.GONE);
	}

	public void setRefreshComplete() {
		setRefreshing(false);
	}

	public interface OnRefreshListener {
		void onRefreshStarted(View view);
	}
}
