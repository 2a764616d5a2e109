/*
 * Reorders list rows by drag. onInterceptTouchEvent starts a drag only when a drop listener is set
 * and the finger goes down inside a visible row's grabber; it records the start position and tints
 * that row. onTouchEvent then owns the gesture: on each move it tracks the row under the finger
 * and resizes the visible rows. On finger-up it restores the rows and reports the from and to
 * positions; a cancel restores them without reporting. The sizes, grabber id and colour come from
 * the TouchListView styleable attributes.
 */
package com.selvevio.hssn.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.selvevio.hssn.R;

/**
 * A list whose rows are reordered by dragging them by their grabber: a drag that starts on a row's
 * grabber and ends over another row reports both positions to the DropListener. While dragging,
 * the dragged row takes the drag background and the row under the finger opens to the expanded
 * height.
 */
public class TouchListView extends ListView {

	/**
	 * The row height outside a drag; zero or less turns off row resizing entirely.
	 */
	private final int normalHeight;
	private final int expandedHeight;
	private final int grabberId;
	private final int dragBackground;

	private DropListener dropListener;
	/**
	 * INVALID_POSITION means no drag is in progress, and onTouchEvent checks that before anything
	 * else.
	 */
	private int dragFrom = INVALID_POSITION;
	private int dragOver = INVALID_POSITION;

	public TouchListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TouchListView, 0, 0);
		normalHeight = a.getDimensionPixelSize(R.styleable.TouchListView_normal_height, 0);
		// Defaults to normalHeight, so without expanded_height the row under the finger doesn't
		// grow.
		expandedHeight = a.getDimensionPixelSize(R.styleable.TouchListView_expanded_height, normalHeight);
		grabberId = a.getResourceId(R.styleable.TouchListView_grabber, View.NO_ID);
		dragBackground = a.getColor(R.styleable.TouchListView_dragndrop_background, Color.TRANSPARENT);
		a.recycle();
	}

	public void setDropListener(DropListener listener) {
		dropListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (dropListener != null && ev.getAction() == MotionEvent.ACTION_DOWN) {
			int x = (int) ev.getX();
			int y = (int) ev.getY();
			int position = pointToPosition(x, y);
			if (position != INVALID_POSITION) {
				// pointToPosition gives an adapter position, while getChildAt takes an index among
				// the visible children, hence the offset by the first visible position.
				View row = getChildAt(position - getFirstVisiblePosition());
				View grabber = row.findViewById(grabberId);
				if (grabber != null && grabber.isShown()) {
					Rect hit = new Rect();
					grabber.getHitRect(hit);
					// getHitRect is in the grabber's parent's coordinates. This moves the rect
					// into the list's own coordinates, the ones the event's x and y use, so the
					// contains check compares like with like.
					offsetDescendantRectToMyCoords((View) grabber.getParent(), hit);
					if (hit.contains(x, y)) {
						dragFrom = position;
						dragOver = position;
						row.setBackgroundColor(dragBackground);
						// Returning true takes the rest of the gesture away from the rows, so the
						// moves and the finger-up arrive at onTouchEvent.
						return true;
					}
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (dragFrom == INVALID_POSITION) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getAction()) {
			case MotionEvent.ACTION_MOVE: {
				int position = pointToPosition((int) ev.getX(), (int) ev.getY());
				// Moving over a gap or past the last row keeps the last valid row as the drop
				// target.
				if (position != INVALID_POSITION) {
					dragOver = position;
					setRowHeights();
				}
				break;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: {
				int from = dragFrom;
				int to = dragOver;
				// Both positions are cleared before the resize, so setRowHeights sees no drag and
				// returns every visible row to normalHeight.
				dragFrom = INVALID_POSITION;
				dragOver = INVALID_POSITION;
				setRowHeights();
				// Has every row rebuilt and redrawn, since the drag background was set on the row
				// view directly and setRowHeights doesn't touch it.
				invalidateViews();
				if (ev.getAction() == MotionEvent.ACTION_UP) {
					// Example: dragging row 2 onto row 5 calls drop(2, 5), and a drop back onto
					// its own row calls drop(2, 2).
					dropListener.drop(from, to);
				}
				break;
			}
			default:
				break;
		}
		return true;
	}

	private void setRowHeights() {
		if (normalHeight <= 0) {
			return;
		}
		for (int i = 0; i < getChildCount(); i++) {
			View row = getChildAt(i);
			int position = getFirstVisiblePosition() + i;
			ViewGroup.LayoutParams params = row.getLayoutParams();
			// The start row keeps the normal height even when it is under the finger. Example:
			// with dragFrom 2 and dragOver 5, only the row at position 5 expands.
			params.height = (position == dragOver && position != dragFrom) ? expandedHeight : normalHeight;
			row.setLayoutParams(params);
		}
	}

	public interface DropListener {
		void drop(int from, int to);
	}
}
