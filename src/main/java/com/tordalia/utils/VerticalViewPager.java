package com.tordalia.utils;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * A ViewPager that pages up and down. The pager itself still works horizontally: every touch
 * event has its x and y swapped before the pager sees it, and the page transformer moves each
 * page from its horizontal slot into a vertical one.
 * 
 * A horizontal swipe is a cross-axis drag for this pager, so it is left to the parent, e.g. the
 * horizontal pager of the feed.
 */
public class VerticalViewPager extends ViewPager {

	private final ViewPager.PageTransformer pageTransformer = new VerticalPageTransformer();

	public VerticalViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setPageTransformer(true, pageTransformer);
		// The overscroll glow would be drawn on the left and right edges, so it is turned off.
		setOverScrollMode(OVER_SCROLL_NEVER);
	}

	/**
	 * A change of size (the keyboard closing, say) moves the pages to their new slots without
	 * running the page transformer, which would leave them offset by the old height. So the
	 * transformer is run again here, with the position the pager itself would give each page.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		int clientWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		if (changed && clientWidth > 0) {
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				if (!((ViewPager.LayoutParams) child.getLayoutParams()).isDecor)
					pageTransformer.transformPage(child, (float) (child.getLeft() - getScrollX()) / clientWidth);
			}
		}
	}

	/**
	 * Undoes the horizontal offset of each page and moves it by the same fraction of the height.
	 * Page position 1 (the next page) is pushed one full height down; pages further away are
	 * hidden.
	 */
	private static class VerticalPageTransformer implements ViewPager.PageTransformer {

		@Override
		public void transformPage(View view, float position) {
			if (position < -1 || position > 1) {
				view.setAlpha(0);
			} else {
				view.setAlpha(1);
				view.setTranslationX(view.getWidth() * -position);
				view.setTranslationY(position * view.getHeight());
			}
		}
	}

	/**
	 * Swaps the axes, scaled to the view size, so a drag down the full height becomes a drag
	 * across the full width. Applying it twice gives back the original event.
	 */
	private MotionEvent swapXY(MotionEvent ev) {
		float width = getWidth();
		float height = getHeight();
		float newX = (ev.getY() / height) * width;
		float newY = (ev.getX() / width) * height;
		ev.setLocation(newX, newY);
		return ev;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
		// The event goes on to the children, so it is given back its own coordinates.
		swapXY(ev);
		return intercepted;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return super.onTouchEvent(swapXY(ev));
	}

	/**
	 * This pager never scrolls sideways, so a horizontal parent may always take a horizontal drag.
	 */
	@Override
	public boolean canScrollHorizontally(int direction) {
		return false;
	}

	@Override
	public boolean canScrollVertically(int direction) {
		return super.canScrollHorizontally(direction);
	}

	/**
	 * The pager asks this before it takes a drag, in swapped coordinates. It is answered in real
	 * ones: when a view in the page under the finger can scroll vertically (a list of books, say),
	 * that view gets the drag.
	 */
	@Override
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
		if (v == this && !checkV && getWidth() > 0 && getHeight() > 0) {
			int realX = (int) ((float) y / getHeight() * getWidth());
			int realY = (int) ((float) x / getWidth() * getHeight());
			int realDy = (int) ((float) dx / getWidth() * getHeight());
			return canScrollVerticallyUnder(v, false, realDy, realX, realY);
		}
		return super.canScroll(v, checkV, dx, x, y);
	}

	private boolean canScrollVerticallyUnder(View v, boolean checkV, int dy, int x, int y) {
		if (v instanceof ViewGroup) {
			final ViewGroup group = (ViewGroup) v;
			final int scrollX = v.getScrollX();
			final int scrollY = v.getScrollY();
			// Children are searched front to back. The page under the finger is found through its
			// layout position, as the page transformer only moves it on screen.
			for (int i = group.getChildCount() - 1; i >= 0; i--) {
				final View child = group.getChildAt(i);
				int childX = x + scrollX;
				int childY = y + scrollY;
				if (childX >= child.getLeft() && childX < child.getRight()
						&& childY >= child.getTop() && childY < child.getBottom()
						&& canScrollVerticallyUnder(child, true, dy, childX - child.getLeft(),
								childY - child.getTop())) {
					return true;
				}
			}
		}
		return checkV && v.canScrollVertically(-dy);
	}

}
