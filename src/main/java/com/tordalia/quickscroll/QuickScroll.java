package com.tordalia.quickscroll;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A touch strip beside a list, used over the A-Z track of the connection screens. The height of
 * the strip stands for the whole list: a touch a quarter of the way down jumps to the row a
 * quarter of the way through the list, and a popup in the middle of the screen shows the
 * indicator text the Scrollable gives for that row (the letter header of its group).
 * 
 * The strip itself draws nothing. The letters are a separate view that the screens lay over it.
 */
public class QuickScroll extends View {

	public static final int BLUE_LIGHT = 0xFF33B5E5;
	public static final int BLUE_LIGHT_SEMITRANSPARENT = 0x8033B5E5;

	/**
	 * Popup text size in sp before the scale given to setPopupColor.
	 */
	private static final float POPUP_TEXT_SIZE_SP = 24f;

	private ExpandableListView listView;
	private Scrollable scrollable;
	private boolean isInitialized = false;

	private TextView popupText;
	private PopupWindow popupWindow;

	public QuickScroll(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Ties the strip to an expandable list, whose flat positions (header views included) are what
	 * the strip maps to, and the adapter that names its rows. Type and style 0 are the only ones:
	 * a popup with the indicator text, and no scroll bar or handle of its own.
	 */
	public void init(int type, ExpandableListView list, Scrollable scrollable, int style) {
		this.listView = list;
		this.scrollable = scrollable;

		popupText = new TextView(getContext());
		popupText.setGravity(Gravity.CENTER);
		popupText.setSingleLine(true);
		popupText.setEllipsize(TextUtils.TruncateAt.END);
		int padding = dpToPx(8);
		popupText.setPadding(padding, padding, padding, padding);
		popupText.setTextSize(TypedValue.COMPLEX_UNIT_SP, POPUP_TEXT_SIZE_SP);
		popupText.setTextColor(Color.WHITE);
		popupText.setBackgroundColor(BLUE_LIGHT);

		// The popup only shows text: it takes no touch and no focus, so the finger stays on the
		// strip.
		popupWindow = new PopupWindow(popupText, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, false);
		popupWindow.setTouchable(false);

		isInitialized = true;
	}

	/**
	 * Makes the popup as wide as the given number of characters (ems), so it keeps one size for
	 * every header.
	 */
	public void setFixedSize(int chars) {
		popupText.setEms(chars);
	}

	/**
	 * @param backgroundColor
	 *            popup fill
	 * @param borderColor
	 *            popup border
	 * @param borderWidthDp
	 *            border width in dp
	 * @param textColor
	 *            indicator text colour
	 * @param textScale
	 *            factor on the default text size; 1 keeps it
	 */
	public void setPopupColor(int backgroundColor, int borderColor, int borderWidthDp, int textColor,
			float textScale) {
		GradientDrawable background = new GradientDrawable();
		background.setColor(backgroundColor);
		background.setStroke(dpToPx(borderWidthDp), borderColor);
		background.setCornerRadius(dpToPx(4));
		popupText.setBackground(background);
		popupText.setTextColor(textColor);
		popupText.setTextSize(TypedValue.COMPLEX_UNIT_SP, POPUP_TEXT_SIZE_SP * textScale);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isInitialized)
			return super.onTouchEvent(event);

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// The list or a pull-to-refresh parent must not take the drag away.
			if (getParent() != null)
				getParent().requestDisallowInterceptTouchEvent(true);
			scroll(event.getY());
			return true;
		case MotionEvent.ACTION_MOVE:
			scroll(event.getY());
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (popupWindow.isShowing())
				popupWindow.dismiss();
			return true;
		default:
			return true;
		}
	}

	/**
	 * Maps the touch height to a flat list position and scrolls there. The Scrollable gets (flat
	 * position, group position). A row that belongs to no group (the pull-to-refresh header at
	 * flat position 0, or a footer) has group -1, so the nearest row below it that has a group is
	 * used, or else the nearest above.
	 */
	private void scroll(float touchY) {
		int itemCount = listView.getCount();
		if (itemCount == 0 || getHeight() == 0)
			return;

		float fraction = touchY / getHeight();
		if (fraction < 0f)
			fraction = 0f;
		int position = (int) (fraction * itemCount);
		if (position >= itemCount)
			position = itemCount - 1;

		int flat = position;
		while (flat < itemCount && getGroup(flat) < 0)
			flat++;
		if (flat == itemCount) {
			flat = position;
			while (flat >= 0 && getGroup(flat) < 0)
				flat--;
		}
		if (flat < 0)
			return;
		int group = getGroup(flat);
		String indicator = scrollable.getIndicatorForPosition(flat, group);
		int scrollPosition = scrollable.getScrollPosition(flat, group);

		popupText.setText(indicator);
		if (!popupWindow.isShowing())
			popupWindow.showAtLocation(this, Gravity.CENTER, 0, 0);
		listView.setSelection(scrollPosition);
	}

	private int getGroup(int flatPosition) {
		return ExpandableListView.getPackedPositionGroup(listView.getExpandableListPosition(flatPosition));
	}

	@Override
	protected void onDetachedFromWindow() {
		if (popupWindow != null && popupWindow.isShowing())
			popupWindow.dismiss();
		super.onDetachedFromWindow();
	}

	private int dpToPx(int dp) {
		return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
	}

}
