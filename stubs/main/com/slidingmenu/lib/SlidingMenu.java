package com.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for the SlidingMenu library, which no registry serves: only what
 * Paintify calls. It wraps the window's content; showMenu lays the menu over
 * it on the side that the mode names, with the shadow on its inner edge, and
 * showContent hides the menu again.
 */
public class SlidingMenu extends FrameLayout {

	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int SLIDING_WINDOW = 0;

	private int mMode = LEFT;
	private int mShadowWidth;
	private int mBehindOffset;
	private final FrameLayout mMenu;
	private final View mShadow;

	public SlidingMenu(Context context) {
		super(context);
		mMenu = new FrameLayout(context);
		mShadow = new View(context);
		addView(mMenu);
		addView(mShadow);
		showContent();
	}

	public void setMode(int mode) {
		mMode = mode;
	}

	public void setShadowDrawable(int resId) {
		mShadow.setBackgroundResource(resId);
	}

	public void setShadowWidthRes(int resId) {
		mShadowWidth = getResources().getDimensionPixelSize(resId);
	}

	public void setBehindOffsetRes(int resId) {
		mBehindOffset = getResources().getDimensionPixelSize(resId);
	}

	/** The whole content slides the menu in here: nothing to set. */
	public void setTouchModeAbove(int touchMode) {
	}

	/** The menu is shown without fading: nothing to set. */
	public void setFadeEnabled(boolean enabled) {
	}

	/** Puts this view between the activity's window and its content. */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		View content = decor.getChildAt(0);
		decor.removeView(content);
		addView(content, 0);
		decor.addView(this);
	}

	public void setMenu(int layoutId) {
		mMenu.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutId, mMenu);
	}

	public void showMenu() {
		int gravity = mMode == LEFT ? Gravity.LEFT : Gravity.RIGHT;
		int width = getWidth() - mBehindOffset;
		LayoutParams shadow = new LayoutParams(mShadowWidth, LayoutParams.MATCH_PARENT, gravity);
		if (mMode == LEFT)
			shadow.leftMargin = width;
		else
			shadow.rightMargin = width;
		mMenu.setLayoutParams(new LayoutParams(width, LayoutParams.MATCH_PARENT, gravity));
		mShadow.setLayoutParams(shadow);
		mMenu.setVisibility(VISIBLE);
		mShadow.setVisibility(VISIBLE);
	}

	public void showContent() {
		mMenu.setVisibility(GONE);
		mShadow.setVisibility(GONE);
	}
}
