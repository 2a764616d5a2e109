/*
 * Extends TextView so other code can react when the view's size changes: onSizeChanged first lets
 * TextView handle the change, then passes the new and old width and height to every registered
 * listener, in the order the listeners were added.
 */
package com.selvevio.hssn.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ResizeAwareTextView extends TextView {
	
	private List<OnSizeChangeListener> sizeChangeListenerList = new ArrayList<OnSizeChangeListener>();

	public ResizeAwareTextView(Context context) {
		super(context);
	}
	
	public ResizeAwareTextView(Context context, AttributeSet attrs) {
		super(context,attrs);
	}
	
    public ResizeAwareTextView(Context context, AttributeSet attrs, int defStyle) {
    	super(context,attrs,defStyle);
	}
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    	super.onSizeChanged(w, h, oldw, oldh);
    	for(OnSizeChangeListener listener : sizeChangeListenerList)
    		listener.onSizeChanged(this, w, h, oldw, oldh);
    }
    
    public void addSizeChangeListener(OnSizeChangeListener listener) {
    	sizeChangeListenerList.add(listener);
    }
    
    public void removeSizeChangeListener(OnSizeChangeListener listener) {
    	// Removes only the first equal entry, so a listener added twice still gets one call per
    	// change.
    	sizeChangeListenerList.remove(listener);
    }
}
