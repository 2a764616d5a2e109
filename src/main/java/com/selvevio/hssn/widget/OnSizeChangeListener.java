/*
 * Callback that receives a view's new and previous width and height.
 */
package com.selvevio.hssn.widget;

import android.view.View;

public interface OnSizeChangeListener {
    public void onSizeChanged(View view, int w, int h, int oldw, int oldh);
}
