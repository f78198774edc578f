/*
 * Holds one shared permission string, reachable as Manifest.permission.C2D_MESSAGE.
 */
package org.belrito.iris;

/**
 * Shared permission names.
 */
public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.belrito.connect.permission.C2D_MESSAGE";
    }
}
