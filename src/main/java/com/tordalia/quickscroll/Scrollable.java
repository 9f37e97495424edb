/*
 * Maps a position and child count to indicator text and a scroll position.
 */
package com.tordalia.quickscroll;

public interface Scrollable {

	String getIndicatorForPosition(int position, int childCount);
	int getScrollPosition(int position, int childCount);

}
