/*
 * Detects the soft keyboard by checking how much of the window stays visible after each global
 * layout, then resizes the activity's content view and tells the activity and an optional
 * listener. attach creates a helper whose only reference is the layout listener it registers, so
 * each call adds another watcher. Navigation bar size comes from comparing the usable display size
 * with the real one, and the layout pass treats a visible-height gap above a fifth of the root
 * height as the keyboard.
 */
package com.vk.admin.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.vk.admin.R;
import com.vk.admin.activities.BaseActivity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class KeyboardHelper {
	/**
	 * Layout params of the content view, changed in place; the requestLayout call after each
	 * change applies the new height.
	 */
	private FrameLayout.LayoutParams contentLayoutParams;
	/**
	 * Starts at 0, so the first layout with a nonzero visible frame is always handled.
	 */
	private int lastVisibleHeight;
	private View contentView;
	private BaseActivity activity;
	private int navigationBarHeight=0;
	private int topPadding=0;
	/**
	 * Whether the soft keyboard is currently considered visible
	 */
	public static boolean keyboardVisible;
	private KeyboardListener listener;
	public interface KeyboardListener{
		void onKeyboardShown();
		void onKeyboardHidden();
	}
	private KeyboardHelper(Activity activity, KeyboardListener listener){
		// The activity must be a BaseActivity, or this cast throws ClassCastException.
		this.activity = (BaseActivity)activity;
		// The watched view is the first child of the android.R.id.content frame, so the activity
		// must have set its content view before attach is called.
		contentView = ((FrameLayout)activity.findViewById(android.R.id.content)).getChildAt(0);
		contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				updateLayoutForKeyboard();
			}
		});
		contentLayoutParams = (FrameLayout.LayoutParams)contentView.getLayoutParams();
		// The condition reduces to "large screen or portrait", so on a small screen in landscape
		// navigationBarHeight stays 0.
		if((!CommonUtils.isLargeScreen() && CommonUtils.isPortrait()) || CommonUtils.isLargeScreen())
			navigationBarHeight = getNavigationBarSize(activity).y;
		topPadding = activity.getResources().getDimensionPixelSize(R.dimen.platform_top_padding);
		this.listener = listener;
	}
	public static Point getNavigationBarSize(Context context) {
		Point appUsableSize = getDisplaySize(context);
		Point realScreenSize = getRealDisplaySize(context);

		// navigation bar on the right
		if (appUsableSize.x < realScreenSize.x) {
			// Example: usable 1794x1080 against real 1920x1080 gives a right-side bar of (126,
			// 1080); a bottom bar is found the same way from the heights.
			return new Point(realScreenSize.x - appUsableSize.x, appUsableSize.y);
		}

		// navigation bar at the bottom
		if (appUsableSize.y < realScreenSize.y) {
			return new Point(appUsableSize.x, realScreenSize.y - appUsableSize.y);
		}

		// navigation bar is not present
		return new Point();
	}
	public static Point getRealDisplaySize(Context context){
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		// API 17+ reads the real size directly and API 14 to 16 reads raw width and height by
		// reflection; if reflection fails or the API is older, size stays (0,0), which makes
		// getNavigationBarSize return an empty Point.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			display.getRealSize(size);
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			try {
				final Method m = Display.class.getMethod("getRawWidth");
				size.x = (Integer) m.invoke(display);
				final Method m2 = Display.class.getMethod("getRawHeight");
				size.y = (Integer) m2.invoke(display);
			}
			catch (IllegalAccessException e){}
			catch (InvocationTargetException e){}
			catch (NoSuchMethodException e){}
		}
		return size;
	}
	public static void attach(Activity activity, KeyboardListener listener) {
		new KeyboardHelper(activity, listener);
	}
	public static Point getDisplaySize(Context context){
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		// getSize gives the area left for the app, excluding system decoration such as the
		// navigation bar.
		display.getSize(size);
		return size;
	}
	private int getVisibleHeight() {
		Rect r = new Rect();
		// The visible frame shrinks when the keyboard covers the window, and its height is bottom
		// minus top.
		contentView.getWindowVisibleDisplayFrame(r);
		int notVisible = r.bottom-r.top;
		return notVisible;
	}
	private void updateLayoutForKeyboard() {
		int nHeight=getVisibleHeight();
		// Work happens only when the visible height changes, so repeated layouts, including the
		// one caused by requestLayout below, do not fire the callbacks again.
		if (nHeight != lastVisibleHeight){
			int rootHeight=contentView.getRootView().getHeight();
			int diff = rootHeight - nHeight;
			int contentHeight = rootHeight;
			// Example: root 1920, visible 1000 gives diff 920, above 1920/5 = 384, so content
			// height becomes 1000 + topPadding and the reported keyboard height is 920 -
			// topPadding - navigationBarHeight.
			if (diff > contentHeight / 5) { // if more than 1/5 of screen, its probably a keyboard...
				contentLayoutParams.height = contentHeight - diff + topPadding;
				activity.setKeyboardShown(true);
				activity.setKeyboardHeight(diff - topPadding-navigationBarHeight);
				if (listener!= null) {
					listener.onKeyboardShown();
				}
				keyboardVisible=true;
				AdminLog.logInfo("Keyboard show");
			} else {
				// With the keyboard gone the content fills the root minus the navigation bar.
				contentLayoutParams.height = contentHeight-navigationBarHeight;
				activity.setKeyboardShown(false);
				if (listener!= null) {
					listener.onKeyboardHidden();
				}
				keyboardVisible=false;
				AdminLog.logInfo("Keyboard hide");
			}
			contentView.requestLayout();
			lastVisibleHeight = nHeight;
		}
	}

}
