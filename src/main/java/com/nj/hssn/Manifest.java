/*
 * Holds the C2D_MESSAGE permission name as a string constant for use in code.
 */
package com.nj.hssn;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.nj.hssn.permission.C2D_MESSAGE";
    }
}
