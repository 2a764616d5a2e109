/*
 * Adapts a NameIdPairModel to a list view. It registers as the model's observer so that a finished
 * parse triggers notifyDataSetChanged, and it passes count, item, id and section queries to the
 * model's filtered view. The last filter is kept so switchModel can apply it to a replacement
 * model before the list redraws.
 */
package com.selvevio.hssn.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

public abstract class NameIdPairModelAdapter extends BaseAdapter implements SectionIndexer, ModelObserver {

	protected NameIdPairModel model;
	protected LayoutInflater inflater;
	
	protected String filter;
	
	public NameIdPairModelAdapter(NameIdPairModel model, Context context) {
		this.model = model;
		this.model.addModelObserver(this);
		
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	
	}
	
	@Override
	public void modelInitialized(NameIdPairModel model) {
		this.notifyDataSetChanged();
	}	
	
	public void switchModel(NameIdPairModel model) {
		// The old model is detached first so its later parses no longer refresh this adapter. A
		// null stored filter makes the new model show all rows.
		this.model.removeModelObserver(this);
		
		// make sure filter is set
		model.setFilter(filter);
		
		this.model = model;
		this.model.addModelObserver(this);
		this.notifyDataSetChanged();
	}
	
	public void setFilter(String filter) {
		this.filter = filter;
		model.setFilter(filter);
		this.notifyDataSetChanged();
	}
	
	// list adapter
	@Override
	public int getCount() {
		return model.getLength();
	}

	@Override
	public Object getItem(int i) {
		return model.getName(i);
	}

	@Override
	public long getItemId(int i) {
		return model.getId(i);
	}

	// section indexing
	public Object[] getSections() {
		return model.getSections();
	}

	public int getPositionForSection(int i) {
		return model.getPositionForSection(i);
	}

	public int getSectionForPosition(int i) {
		return model.getSectionForPosition(i);
	}	
	
	public NameIdPairModel getModel() {
		return model;
	}
}
