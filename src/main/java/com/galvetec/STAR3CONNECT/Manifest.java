/*
 * Exposes one permission name as a public compile-time string constant.
 */
package com.galvetec.STAR3CONNECT;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.galvetec.STAR3CONNECT.permission.C2D_MESSAGE";
    }
}
