/*
 * Holds the app's custom permission names as string constants.
 */
package com.valnorex;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.valnorex.permission.C2D_MESSAGE";
        public static final String UA_DATA="com.valnorex.permission.UA_DATA";
    }
}
