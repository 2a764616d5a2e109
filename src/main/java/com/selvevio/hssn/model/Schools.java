/*
 * Name-id model whose pairs come from the feed's schools array; parsing, sorting and filtering are
 * inherited.
 */
package com.selvevio.hssn.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Schools extends NameIdPairModel {

	public Schools(String url, long maxCacheAge) {
		super(url, maxCacheAge);
	}

	@Override
	protected JSONArray getNameIdPairArray(JSONObject root)
			throws JSONException {
		return root.getJSONArray("schools");
	}
}
