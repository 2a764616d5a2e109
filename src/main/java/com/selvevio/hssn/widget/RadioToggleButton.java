/*
 * A ToggleButton whose user toggle can only check it, so tapping a checked button leaves it
 * checked. forceToggle flips it through setChecked, which skips the toggle override, so other code
 * can turn it off.
 */
package com.selvevio.hssn.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

/**
 * One button of a radio pair: a tap checks it but never unchecks it; the pair's code turns the
 * other button off with forceToggle.
 */
public class RadioToggleButton extends ToggleButton {

    public RadioToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void toggle() {
        if (!isChecked()) {
            super.toggle();
        }
    }

    /**
     * Flips the button, checked or not.
     */
    public void forceToggle() {
        setChecked(!isChecked());
    }
}
