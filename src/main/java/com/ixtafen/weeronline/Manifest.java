/*
 * Holds the app's C2D_MESSAGE permission name as a compile-time string constant.
 */
package com.ixtafen.weeronline;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.ixtafen.weeronline.permission.C2D_MESSAGE";
    }
}
