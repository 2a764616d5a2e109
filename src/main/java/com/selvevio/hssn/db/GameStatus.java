/*
 * Game states; valueOfIgnoreCase upper-cases the name first, so "final" maps to FINAL.
 */
package com.selvevio.hssn.db;

public enum GameStatus {
    RECAP, FINAL, PREVIEW, INPROGRESS, POSTPONED, CANCELLED;

    public static GameStatus valueOfIgnoreCase(String arg) {
        return valueOf(arg.toUpperCase());
    }
}
