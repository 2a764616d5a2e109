/*
 * A record for one school, whose columns are the feed's schoolId and the school's name.
 */
package com.selvevio.hssn.db;

import com.selvevio.android.db.ActiveRecord;
import com.selvevio.android.db.DbColumn;

/**
 * A school of the schools feed, by its id and name.
 */
public class School extends ActiveRecord {

	@DbColumn
	public Long schoolId;

	@DbColumn
	public String name;
}
