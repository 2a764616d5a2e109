/*
 * Callback for a NameIdPairModel that has finished parsing its feed data.
 */
package com.selvevio.hssn.model;

public interface ModelObserver {

	void modelInitialized(NameIdPairModel model);
}
