package com.lorderen;

/**
 * Contains custom manifest permissions for this app.
 */
public final class Manifest {

    /**
     * Holds string constants for custom permission names.
     */
    public static final class permission {
        /**
         * Permission for GCM Service
         */
        public static final String C2D_MESSAGE = "com.lorderen.permission.C2D_MESSAGE";
    }

}
