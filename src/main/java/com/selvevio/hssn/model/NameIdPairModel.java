/*
 * Loads a JSON feed of [name, id] pairs through FeedManager, sorts the pairs by name and keeps
 * them in parallel arrays that back a list with fast-scroll sections. Subclasses choose which
 * array in the JSON root holds the pairs. initializeModel fills the full arrays, their filtered
 * copies and first-letter sections, then notifies each ModelObserver. setFilter replaces the
 * filtered arrays with a case-insensitive substring match and rebuilds the sections, and the read
 * accessors and SectionIndexer methods work on that filtered view.
 */
package com.selvevio.hssn.model;

import android.util.Log;
import android.widget.SectionIndexer;

import com.selvevio.hssn.HSSN;
import com.selvevio.hssn.util.DownloadResults;
import com.selvevio.hssn.util.FeedManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public abstract class NameIdPairModel implements SectionIndexer {

	private static final String TAG = "NameIdPairModel";
	
	protected List<ModelObserver> modelObservers = new ArrayList<ModelObserver>();
	
	/**
	 * sectionsSet removes duplicate titles, sections keeps them in order, startOfSections gives
	 * each title's first row, and sectionsForIndex gives each row's section number.
	 */
	protected Set<String> sectionsSet = new HashSet<String>();
	protected List<String> sections = new ArrayList<String>();
	protected Map<String, Integer> startOfSections = new HashMap<String, Integer>();
	protected int[] sectionsForIndex = new int[0];
	
	/**
	 * Parallel arrays indexed by sorted position; the filtered pair holds the rows currently
	 * shown.
	 */
	protected long[] ids = new long[0];
	protected long[] filteredIds = new long[0];
	protected String[] names = new String[0];
	protected String[] lowercaseNames = new String[0];
	protected String[] filteredNames = new String[0];

	
	public NameIdPairModel() { }
	
	public NameIdPairModel(String url, long maxCacheAge) {
		initialize(url, maxCacheAge);
	}
	
	protected void initialize(String url, long maxCacheAge) {
	    FeedManager.FeedRequestCallback feedCallback = new FeedManager.FeedRequestCallback() {
	    	@Override
	    	public void cachedResponse(String result) {
	    		// Cached and fresh responses both go through initializeModel.
	    		initializeModel(result);
	    	}
	    	
	        @Override
	    	public void feedResponse(DownloadResults<String> results) {
	    		super.feedResponse(results);
	    		// Any status of 400 or above, NETWORK_FAILURE included, is reported. Other non-200 codes are
	    		// ignored and leave the model unchanged.
	    		if (results.getStatusCode() == 200) {
	    			initializeModel(results.getData());
	    		} else if (results.getStatusCode() == DownloadResults.NETWORK_FAILURE || results.getStatusCode() >= 400) {
	    			HSSN.getInstance().notifyTeapotFailure(results);
	    		}
	    			
	    	}
	    	
	    };
	    
	    FeedManager feedManager = HSSN.getInstance().getFeedManager();
	    feedManager.getFeed(url, maxCacheAge,feedCallback);    
	}
	
	public void initializeModel(String jsonData) {
		try {
		    // The root must be a JSON object; any other value makes the cast throw, and that is
		    // caught and logged below.
		    JSONObject root = (JSONObject) new JSONTokener(jsonData).nextValue();
		
			JSONArray nameIdPairArray = getNameIdPairArray(root);
			
			// Every array is sized to the pair count, so index i refers to the same row in each.
			ids = new long[nameIdPairArray.length()];
		    filteredIds = new long[nameIdPairArray.length()];
			
			names = new String[nameIdPairArray.length()];
			filteredNames = new String[nameIdPairArray.length()];
			lowercaseNames = new String[nameIdPairArray.length()];
			sectionsForIndex = new int[nameIdPairArray.length()];
			
			IndexedString[] indexedStrings = new IndexedString[nameIdPairArray.length()];
			for (int i = 0; i < nameIdPairArray.length();  i++) {
				 JSONArray nameIdPairArrayJSONArray = nameIdPairArray.getJSONArray(i);
				
				 String name = getNameFromNameIdPair(nameIdPairArrayJSONArray);
				 // Sorting IndexedString values lets each name keep the JSON position its id is
				 // read from later. String.compareTo is case-sensitive, so uppercase initials sort
				 // before lowercase ones.
				 indexedStrings[i] = new IndexedString(name, i);
			}
			
			// sort the names
			Arrays.sort(indexedStrings);
			
			// Counts the sections opened so far. Sorted names Adams, Alden, Baker give sections
			// [A, B], startOfSections {A=0, B=2} and sectionsForIndex [0, 0, 1].
			int sectionsForIndexIdx = 0;
			for (int i = 0; i < indexedStrings.length; i++) {
				IndexedString indexedString = indexedStrings[i];
				int index = indexedString.getOriginalIndex();
				
				JSONArray nameIdPairArrayJSONArray = nameIdPairArray.getJSONArray(index);
				names[i] = indexedString.getString();
				filteredNames[i] = names[i];
				lowercaseNames[i] = names[i].toLowerCase();
				
				// The id is element 1 of each pair, read as a long.
				ids[i] = nameIdPairArrayJSONArray.getLong(1);
				filteredIds[i] = ids[i];
				
				String sectionTitle = names[i].substring(0, 1).toUpperCase();
				if (sectionsSet.add(sectionTitle)) {
					startOfSections.put(sectionTitle, i);
					sections.add(sectionTitle);
					sectionsForIndexIdx++;
				}
				// The row belongs to the section just started or continued.
				sectionsForIndex[i] = sectionsForIndexIdx - 1;
			}
			
			// inform the model observers
			for (ModelObserver observer : modelObservers) {
				// Observers are called synchronously, after every array is filled.
				observer.modelInitialized(this);
			}
		} catch (Exception e) {
			Log.w(TAG, "Failed to parse items JSON", e);
		}
	}
	
	protected abstract JSONArray getNameIdPairArray(JSONObject root) throws JSONException;
	
	public void addModelObserver(ModelObserver observer) {
		modelObservers.add(observer);
	}
	
	public void removeModelObserver(ModelObserver observer) {
		modelObservers.remove(observer);
	}
	
	protected String getNameFromNameIdPair(JSONArray array) throws JSONException{
		// By default the name is element 0 of the pair; subclasses can override this to build a
		// different display name.
		return array.getString(0);
	}

	
	public int getLength() {
		return filteredNames.length;
	}
	
	public long getId(int index) {
		// Indexes the filtered view, so index must be below getLength().
		return filteredIds[index];
	}
	
	public String getName(int index) {
		return filteredNames[index];
	}
	
	public void setFilter(String filter) {
		
		// A null or empty filter takes the else branch and restores the full sorted list.
		if (filter != null && (filter.length() != 0 || names == null)) {
			String lowerFilter = filter.toLowerCase();
			
			ArrayList<String> filterList = new ArrayList<String>();
			ArrayList<Long> filterIdList = new ArrayList<Long>();
			
			for (int i = 0; i < lowercaseNames.length; i++) {
				// Lowercasing both sides makes the match case-insensitive: filter ST matches
				// Westfield and Stanton, and matches keep their sorted order.
				if (lowercaseNames[i] != null && lowercaseNames[i].indexOf(lowerFilter) != -1) {
					filterList.add(names[i]);
					filterIdList.add(ids[i]);
				}
			}
			
			filteredNames = new String[filterList.size()];
			for (int i = 0; i < filterList.size(); i++) {
				filteredNames[i] = filterList.get(i);
			}
			
			filteredIds = new long[filterIdList.size()];
			for (int i = 0; i < filterIdList.size(); i++) {
				filteredIds[i] = filterIdList.get(i);
			}
			
		} else {
			// means everything
			filteredNames = new String[names.length];
			int idx = 0;
			for (String name : names) {
				filteredNames[idx++] = name;
			}
			filteredIds = new long[ids.length];
			System.arraycopy(ids, 0, filteredIds, 0, ids.length);
		}

		// Sections are rebuilt from the shown rows, filtered or all, so the fast-scroll letters
		// match the visible list.
		sectionsForIndex = new int[filteredNames.length];
		// Clearing first leaves only the titles of the shown rows; with no rows, all section
		// structures end up empty.
		sections.clear();
		sectionsSet.clear();
		startOfSections.clear();
		int sectionsForIndexIdx = 0;
		for (int i = 0; i < filteredNames.length;  i++) {
			String sectionTitle = filteredNames[i].substring(0, 1).toUpperCase();
			if (sectionsSet.add(sectionTitle)) {
				startOfSections.put(sectionTitle, i);
				sections.add(sectionTitle);
				sectionsForIndexIdx++;
			}
			sectionsForIndex[i] = sectionsForIndexIdx - 1;
		}
	}

	
	// section indexing
	public Object[] getSections() {
		return sections.toArray();
	}

	public int getPositionForSection(int i) {
		String sectionTitle = sections.get(i);
		// i must be a valid index into sections, since the boxed start position is unboxed on
		// return.
		return startOfSections.get(sectionTitle);
	}

	public int getSectionForPosition(int i) {
		return sectionsForIndex[i];
	}

	/**
	 * Pairs a name with its JSON index and orders by name alone; Arrays.sort on objects is stable,
	 * so equal names keep their JSON order.
	 */
	private class IndexedString implements Comparable<IndexedString> {
		
		private String string;
		private int originalIndex;
		
		private IndexedString(String string, int originalIndex) {
			super();
			this.string = string;
			this.originalIndex = originalIndex;
		}

		@Override
		public int compareTo(IndexedString another) {
			return string.compareTo(another.string);
		}
		
		public String getString() {
			return string;
		}
		
		public int getOriginalIndex() {
			return originalIndex;
		}
	}

}
