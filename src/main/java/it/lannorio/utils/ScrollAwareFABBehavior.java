/*
 * Coordinator-layout behavior that ties a floating action button's visibility to an AppBarLayout's
 * position. It hides the button once the bar has moved above the top of its parent and shows it
 * otherwise. An optional listener, set through setOnHideListener, is told of each hide or show.
 */
package it.lannorio.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

@SuppressWarnings("unused")
public class ScrollAwareFABBehavior extends FloatingActionButton.Behavior {

	ShowHideListener listener = null;

	/**
	 * CoordinatorLayout calls this two-argument constructor when the behavior is named in a layout
	 * XML attribute; it reads none of the attributes.
	 */
	public ScrollAwareFABBehavior(Context context, AttributeSet attrs) { }

	public ScrollAwareFABBehavior() { }

	@Override
	public boolean layoutDependsOn(CoordinatorLayout parent, FloatingActionButton child, View dependency) {
		// Only an AppBarLayout sibling makes the layout call onDependentViewChanged for this
		// button.
		return dependency instanceof AppBarLayout;
	}

	@Override
	public boolean onDependentViewChanged(CoordinatorLayout parent, FloatingActionButton fab, View dependency) {

		if (dependency instanceof AppBarLayout) {

			// hide the button while the app bar is scrolled up, show it otherwise
			if (dependency.getY() < 0.0F) {
				fab.hide();
				// The listener is called on every change event, not only on transitions, so it can
				// get repeated onHide or onShow calls.
				if (null != listener) listener.onHide();
			}
			else {
				fab.show();
				if (null != listener) listener.onShow();
			}

			return true;
		}

		return false;
	}

	public void setOnHideListener(ShowHideListener listener) {
		// Replaces any earlier listener; passing null stops the notifications.
		this.listener = listener;
	}

	@SuppressWarnings("WeakerAccess")
	public static abstract class ShowHideListener {

		public abstract void onShow();

		public abstract void onHide();

	}
}
