/*
 * Callback that receives a ScrollViewExt's new and previous scroll offsets.
 */
package pl.pelvera.views;

public interface ScrollViewListener {
	void onScrollChanged(ScrollViewExt scrollView,
						 int x, int y, 
						 int old_x, int old_y);
}
