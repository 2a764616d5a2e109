/*
 * A ListView that reports visibility changes to one optional listener. setVisibility reads the
 * current visibility before handing the new value to ListView, then calls the listener with the
 * old and new values only when they differ.
 */
package com.selvevio.hssn.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class VisibilityAwareListView extends ListView {
	
	public interface OnVisibilityChangedListener {
		void onVisibilityChanged(ListView listView, int oldVisibility, int newVisibility);
	}
	
	private OnVisibilityChangedListener visibilityChangedListener;

	public VisibilityAwareListView(Context context) {
		super(context);
	}

	public VisibilityAwareListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VisibilityAwareListView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setVisibilityChangedListener(OnVisibilityChangedListener visibilityChangedListener) {
		// Replaces any earlier listener; passing null stops notifications.
		this.visibilityChangedListener = visibilityChangedListener;
	}

	@Override
	public void setVisibility(int visibility) {
		int oldVisibility = getVisibility();
		super.setVisibility(visibility);
		// Compares against the requested value, so setting the same visibility again, such as
		// VISIBLE to VISIBLE, makes no call.
		if(oldVisibility!=visibility && visibilityChangedListener!=null) {
			visibilityChangedListener.onVisibilityChanged(this, oldVisibility, visibility);
		}
	}

}
