/*
 * Stand-in for the SlidingMenu library's menu view (no registry here serves it). It holds the
 * content ("above") and the menu ("behind"): showing the menu slides the content aside so that
 * behindOffset pixels of it stay visible at the edge, with the menu beside it on the side that
 * mode names, and a shadow of shadowWidth between them. A swipe towards the menu's side opens it
 * (from anywhere in TOUCHMODE_FULLSCREEN, from the edge in TOUCHMODE_MARGIN); a tap on the
 * visible strip of content closes it. It does not animate, so the fade degree goes unused.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;

	public interface OnOpenedListener {
		void onOpened();
	}

	public interface OnClosedListener {
		void onClosed();
	}

	private final FrameLayout behind;
	private final FrameLayout above;
	private int mode = LEFT;
	private int touchModeAbove = TOUCHMODE_MARGIN;
	private int behindOffset;
	private int shadowWidth;
	private Drawable shadow;
	private boolean showing;
	private OnOpenedListener openedListener;
	private OnClosedListener closedListener;
	private float downX;
	private boolean closeOnUp;
	private final int touchSlop;
	private final int edge;

	public SlidingMenu(Context context) {
		super(context);
		behind = new FrameLayout(context);
		above = new FrameLayout(context);
		addView(behind);
		addView(above);
		behind.setVisibility(GONE);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		edge = (int) (48 * context.getResources().getDisplayMetrics().density);
		setWillNotDraw(false);
	}

	/** Replaces the content with view. */
	public void setContent(View view) {
		above.removeAllViews();
		above.addView(view);
	}

	/** Replaces the menu with view. */
	public void setMenu(View view) {
		behind.removeAllViews();
		behind.addView(view);
	}

	public void setMode(int mode) {
		this.mode = mode;
		place();
	}

	public void setTouchModeAbove(int touchMode) {
		touchModeAbove = touchMode;
	}

	public void setShadowWidth(int pixels) {
		shadowWidth = pixels;
		invalidate();
	}

	public void setShadowDrawable(int resId) {
		shadow = getContext().getResources().getDrawable(resId);
		invalidate();
	}

	/** The width in pixels of the content that stays visible while the menu is open. */
	public void setBehindOffset(int pixels) {
		behindOffset = pixels;
		place();
	}

	public void setFadeDegree(float degree) {
	}

	public void setOnOpenedListener(OnOpenedListener listener) {
		openedListener = listener;
	}

	public void setOnClosedListener(OnClosedListener listener) {
		closedListener = listener;
	}

	public boolean isMenuShowing() {
		return showing;
	}

	public void toggle() {
		if (showing) showContent();
		else showMenu();
	}

	public void showMenu() {
		if (showing) return;
		showing = true;
		place();
		if (openedListener != null) openedListener.onOpened();
	}

	public void showContent() {
		if (!showing) return;
		showing = false;
		place();
		if (closedListener != null) closedListener.onClosed();
	}

	/** Lays the menu on its side, leaving behindOffset free, and slides the content aside. */
	private void place() {
		LayoutParams lp = (LayoutParams) behind.getLayoutParams();
		lp.leftMargin = mode == RIGHT ? behindOffset : 0;
		lp.rightMargin = mode == LEFT ? behindOffset : 0;
		behind.setLayoutParams(lp);
		behind.setVisibility(showing ? VISIBLE : GONE);
		int shift = showing ? Math.max(getWidth() - behindOffset, 0) : 0;
		above.setTranslationX(mode == RIGHT ? -shift : shift);
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		place();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (showing && shadow != null && shadowWidth > 0) {
			int x = mode == RIGHT ? behindOffset : getWidth() - behindOffset - shadowWidth;
			shadow.setBounds(x, 0, x + shadowWidth, getHeight());
			shadow.draw(canvas);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		float x = ev.getX();
		boolean onContent = mode == RIGHT ? x < behindOffset : x > getWidth() - behindOffset;
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = x;
				closeOnUp = showing && onContent;
				return closeOnUp;
			case MotionEvent.ACTION_MOVE:
				float towardsMenu = mode == RIGHT ? downX - x : x - downX;
				boolean fromEdge = mode == RIGHT ? downX > getWidth() - edge : downX < edge;
				if (!showing && towardsMenu > touchSlop && (touchModeAbove == TOUCHMODE_FULLSCREEN || fromEdge)) {
					showMenu();
					return true;
				}
				return false;
			default:
				return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		onInterceptTouchEvent(ev);
		if (ev.getActionMasked() == MotionEvent.ACTION_UP && closeOnUp) showContent();
		return true;
	}
}
