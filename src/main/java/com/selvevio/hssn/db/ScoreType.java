/*
 * Lists five score kinds as constants; the enum has no fields or methods.
 */
package com.selvevio.hssn.db;

public enum ScoreType {
	ebs, pbs, tennis, golf, wrestling
}
