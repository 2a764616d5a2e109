/*
 * Routes taps on a TextView. Only the finger-up of a touch is handled here: it is mapped to a text
 * offset and checked for URLSpans at that offset. The first link's URL goes to urlTouched and any
 * other tap goes to otherTouched. The event is always consumed, so a link never opens by itself.
 * Down and move events fall through to LinkMovementMethod.
 */
package com.selvevio.hssn.util;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * A LinkMovementMethod that hands a touched link's URL, or a touch beside the links, to a
 * callback instead of opening the link itself.
 */
public class HSSNMovementMethod extends LinkMovementMethod {

	private final MovementCallback callback;

	public HSSNMovementMethod(MovementCallback callback) {
		this.callback = callback;
	}

	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
		if (event.getAction() != MotionEvent.ACTION_UP) {
			return super.onTouchEvent(widget, buffer, event);
		}
		// Removes the padding and adds the scroll, so a tap on a scrolled view still maps to the
		// right line and character.
		int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
		int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
		Layout layout = widget.getLayout();
		URLSpan[] links = new URLSpan[0];
		if (layout != null) {
			int line = layout.getLineForVertical(y);
			// Without this bound check, a tap in the blank space past a line's end would snap to
			// the nearest character and could hit a link at the edge of the line.
			if (x >= layout.getLineLeft(line) && x <= layout.getLineRight(line)) {
				int offset = layout.getOffsetForHorizontal(line, x);
				links = buffer.getSpans(offset, offset, URLSpan.class);
			}
		}
		if (links.length > 0) {
			callback.urlTouched(links[0].getURL());
		} else {
			callback.otherTouched();
		}
		return true;
	}

	public interface MovementCallback {
		void urlTouched(String url);

		void otherTouched();
	}
}
