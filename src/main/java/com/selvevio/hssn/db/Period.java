/*
 * Record for one period of a box score: its name, its ordinal and the box score it belongs to,
 * with a cursor over its team scores.
 */
package com.selvevio.hssn.db;

import com.selvevio.android.db.ActiveRecord;
import com.selvevio.android.db.DbColumn;
import com.selvevio.android.db.OneToManyCursor;

public class Period extends ActiveRecord {
    
    @DbColumn
    public String periodName;
    
    @DbColumn
    public Integer ordinal;
    
    @DbColumn
    public BoxScore boxScore;
    
    /**
     * Not marked DbColumn like the three fields above, and readable here only through
     * getTeamScore, with no setter.
     */
    public OneToManyCursor<TeamScore> teamScore;

    public String getPeriodName() {
        return periodName;
    }

    public void setPeriodName(String periodName) {
        this.periodName = periodName;
    }

    public Integer getOrdinal() {
        return ordinal;
    }

    public void setOrdinal(Integer ordinal) {
        this.ordinal = ordinal;
    }

    public BoxScore getBoxScore() {
        return boxScore;
    }

    public void setBoxScore(BoxScore boxScore) {
        this.boxScore = boxScore;
    }

    public OneToManyCursor<TeamScore> getTeamScore() {
        return teamScore;
    }
}
