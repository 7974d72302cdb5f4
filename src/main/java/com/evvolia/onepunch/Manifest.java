/*
 * Holds the app's custom push-message permission name as a single string constant.
 */
package com.evvolia.onepunch;

public final class Manifest {
    public static final class permission {
    /**
     * Permission to handle GCM.
     */
        public static final String C2D_MESSAGE = "com.evvolia.onepunch.permission.C2D_MESSAGE";
    }
}
