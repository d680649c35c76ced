/*
 * Keeps the app's push-message permission name as a constant for code.
 */
package com.meldator.alicerunner;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.meldator.runtheland.permission.C2D_MESSAGE";
    }
}
