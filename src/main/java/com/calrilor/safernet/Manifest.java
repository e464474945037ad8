package com.calrilor.safernet;

public final class Manifest {

    /**
     * Permission name constants; other code matches these values as exact strings.
     */
    public static final class permission {
        public static final String C2D_MESSAGE = "com.calrilor.safernet.pro.permission.C2D_MESSAGE";
    }
}
