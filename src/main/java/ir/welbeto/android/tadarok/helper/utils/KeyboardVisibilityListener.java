/*
 * Reports soft keyboard visibility to a callback. On each global layout, it compares the root
 * view's height with the window's visible frame and treats a difference over 200 dp as the
 * keyboard being shown. The callback fires on the first layout and then only when the state
 * changes. attach and detach keep one listener per callback in a static map and register it with,
 * or unregister it from, the content view's tree observer.
 */
package ir.welbeto.android.tadarok.helper.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.util.HashMap;

public class KeyboardVisibilityListener implements ViewTreeObserver.OnGlobalLayoutListener {
	private VisibilityCallback callback;
	private View contentView;
	private float density;
	/**
	 * This static map keeps each listener, and through it the activity's content view, referenced
	 * until detach is called for its callback.
	 */
	private static HashMap<VisibilityCallback, KeyboardVisibilityListener> listeners = new HashMap<>();
	/**
	 * The value starts as null, so the first layout pass always reports a state.
	 */
	private Boolean lastState = null;

	private KeyboardVisibilityListener(Activity activity, VisibilityCallback callback) {
		this.callback = callback;

		// Takes the first child of android.R.id.content, so the activity's content view must
		// already be set before attach.
		contentView = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		contentView.getViewTreeObserver().addOnGlobalLayoutListener(this);

		density = activity.getResources().getDisplayMetrics().density;
	}

	private void release() {
		// Clearing the callback makes any later onGlobalLayout on this object a no-op.
		callback = null;
		contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
	}

	public static void attach(Activity activity, VisibilityCallback callback) {
		// Detaching first means that attaching the same callback again unregisters the old
		// observer instead of leaving two.
		detach(callback);
		listeners.put(callback, new KeyboardVisibilityListener(activity, callback));
	}

	public static void detach(VisibilityCallback callback) {
		if (listeners.containsKey(callback)) {
			listeners.get(callback).release();
			listeners.remove(callback);
		}
	}

	@Override
	public void onGlobalLayout() {
		Rect visibleFrame = new Rect();
		// visibleFrame will be populated with the coordinates of your view that area still visible.
		contentView.getWindowVisibleDisplayFrame(visibleFrame);

		// Example: a 1920 px root height and a 1200 px visible frame at density 3 give 720 / 3 =
		// 240 dp, which counts as visible. System bars alone (say 72 px) give 24 dp, which does
		// not.
		float hiddenDp = (contentView.getRootView().getHeight() - (visibleFrame.bottom - visibleFrame.top)) / density;
		boolean isVisible = hiddenDp > 200;

		if (callback != null && (lastState == null || isVisible != lastState)) {
			lastState = isVisible;
			callback.onVisibilityChanged(isVisible);
		}
	}

	public interface VisibilityCallback {
		void onVisibilityChanged(boolean visible);
	}
}
