package com.selvevio.android.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

/**
 * Dynamically populates views for a cursor of ActiveRecords.
 */
public abstract class ActiveRecordAdapter<T extends ActiveRecord> extends CursorAdapter {

	private static final String TAG = "ActiveRecordAdapter";
	
	/**
	 * Raw class used for newInstance(), so T needs a public no-argument constructor.
	 */
	private final Class type;
	private final SQLiteDatabase db;
	
	public ActiveRecordAdapter(Class<T> type, SQLiteDatabase db, Context context, Cursor cursor,
			boolean autoRequery) {
		super(context, cursor, autoRequery);
		this.type = type;
		this.db = db;
	}
	
	@Override
	public final View newView(Context context, Cursor cursor, ViewGroup parentGroup) {
		// The record is built before the view exists. It is null if construction failed, and it is
		// passed on to bindView anyway.
		T record = activeRecordFromCursor(cursor);
		
		// The cursor-aware factory is tried first and the two-argument one is the fallback. Both
		// return null by default, so a subclass must override one of them.
		View viewToBind = createViewToBind(context, cursor, parentGroup); 
		if(viewToBind == null) {
			viewToBind = createViewToBind(context, parentGroup);
		}

		bindView(viewToBind, context, record, db);
		
		return viewToBind;
	}
	
	/**
	 * Since we're managing the creation of the ActiveRecord from the cursor,
	 * you must override the {@link #bindView(View, Context, ActiveRecord, SQLiteDatabase)} method
	 * instead.
	 */
	@Override
	public final void bindView(View recycleView, Context context, Cursor cursor) {
		T record = activeRecordFromCursor(cursor);
		bindView(recycleView, context, record, db);
	}
	
	/**
	 * The class which extends ActiveRecordAdapter must define the mapping from
	 * the "nice" object to the view.
	 *
	 * @param recycleView
	 * @param context
	 * @param object
	 */
	protected abstract void bindView(View recycleView, Context context, T object, SQLiteDatabase db);
	
	/**
	 * If the extending class needs to create the view based on the cursor,
	 * override this method and return the view to be bound.
	 *
	 * Returns null by default, in which case {@link #createViewToBind(Context, ViewGroup)} is used.
	 *
	 * @param context
	 * @param cursor
	 * @param parentGroup
	 * @return
	 */
	protected View createViewToBind(Context context, Cursor cursor, ViewGroup parentGroup) {
		return null;
	}

    /**
     * Called by {@link #newView(Context, Cursor, ViewGroup)} when
     * {@link #createViewToBind(Context, Cursor, ViewGroup)} returns null.
     * @param context
     * @param parentGroup
     * @return
     */
    protected View createViewToBind(Context context, ViewGroup parentGroup) {
        return null;
    }

	/**
	 * Returns an instance of T based on the type and cursor provided in the constructor
	 * @param cursor
	 * @return
	 */
	private T activeRecordFromCursor(Cursor cursor) {
		// Failures are logged and swallowed, so callers receive null rather than an exception.
		T result = null;
		try {
			result = (T) type.newInstance();
			result.populateFromCursor(db, cursor);
		} catch (Exception e) {
			Log.e(TAG, "Failed to create a new instance of an active record of type " + type.getName(), e);
			result = null;
		}

		return result;
	}
	
	/**
	 * Creates an instance of the active record from the position within the cursor based on the type
	 * and db parameters supplied to the constructor.
	 * 
	 * @param position
	 * @return
	 */
	public T getActiveRecord(int position) {
		// CursorAdapter.getItem moves the shared cursor to position and returns it, which leaves
		// the cursor on that row.
		Cursor cursor = (Cursor) super.getItem(position);
		return activeRecordFromCursor(cursor);
	}
}
