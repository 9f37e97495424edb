/*
 * Holds the package's C2D_MESSAGE permission name as a string constant.
 */
package com.belneza.tordalia;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.belneza.tordalia.permission.C2D_MESSAGE";
    }
}
