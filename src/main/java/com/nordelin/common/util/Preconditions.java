package com.nordelin.common.util;

public class Preconditions {

    /**
     * Checks that report by their result instead of throwing.
     */
    public static class NoThrow {

        /**
         * True exactly when the object is non-null; never throws.
         */
        public static boolean checkNotNull(Object object) {
            return object != null;
        }
    }
}
