package com.lorroza.android.util;

import android.view.View;
import android.view.ViewGroup;

public class ViewGroupResizeHierarchyChangeListener extends
		ViewGroupResizeAnimation implements
		ViewGroup.OnHierarchyChangeListener {
	
	public ViewGroupResizeHierarchyChangeListener(View view, int duration) {
		super(view, duration);
		
		// Initialize the height
		setToHeight(findViewHeight(view));
	}

	@Override
	public void onChildViewAdded(View parent, View child) {
		
		// Find the height of the added view
		int addingHeight = findViewHeight(child);

		// Run the animation
		runAnimation(getToHeight() + addingHeight);
		
	}
	
	@Override
	public void onChildViewRemoved(View parent, View child) {
		
		// Find the height of the removed view
		int addingHeight = findViewHeight(child);

		// Run the animation
		runAnimation(getToHeight() - addingHeight);
		
	}
	
	private int findViewHeight(View view) {
		// An unmeasured view reports zero, so it is measured with no constraints to get its
		// natural height.
		if (view.getMeasuredHeight() == 0) {
			view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		}
		return view.getMeasuredHeight();
	}

}
