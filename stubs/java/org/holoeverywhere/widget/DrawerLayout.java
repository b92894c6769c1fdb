// Stand-in for the UI library's DrawerLayout: a frame whose first child is the content and whose
// second child is the drawer, shown over the content when open and gone when closed.
package org.holoeverywhere.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class DrawerLayout extends android.widget.FrameLayout {

	private DrawerListener drawerListener;
	private Drawable shadow;

	public DrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		getChildAt(1).setVisibility(GONE);
	}

	public boolean isDrawerOpen(View drawer) {
		return drawer.getVisibility() == VISIBLE;
	}

	public void openDrawer(View drawer) {
		if (!isDrawerOpen(drawer)) {
			drawer.setVisibility(VISIBLE);
			if (drawerListener != null) {
				drawerListener.onDrawerOpened(drawer);
			}
		}
	}

	public void closeDrawer(View drawer) {
		if (isDrawerOpen(drawer)) {
			drawer.setVisibility(GONE);
			if (drawerListener != null) {
				drawerListener.onDrawerClosed(drawer);
			}
		}
	}

	public void closeDrawers() {
		closeDrawer(getChildAt(1));
	}

	public void setDrawerListener(DrawerListener listener) {
		drawerListener = listener;
	}

	/**
	 * The shadow is drawn along the open drawer's outer edge.
	 */
	public void setDrawerShadow(int shadowResId, int gravity) {
		// gravity is ignored, so the shadow always falls to the right of the drawer, unlike the
		// library's DrawerLayout, which follows gravity.
		shadow = getContext().getDrawable(shadowResId);
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		View drawer = getChildAt(1);
		if (shadow != null && isDrawerOpen(drawer)) {
			shadow.setBounds(drawer.getRight(), 0, drawer.getRight() + Math.max(shadow.getIntrinsicWidth(), 0), getHeight());
			shadow.draw(canvas);
		}
	}

	public interface DrawerListener {
		void onDrawerOpened(View drawerView);

		void onDrawerClosed(View drawerView);
	}
}
