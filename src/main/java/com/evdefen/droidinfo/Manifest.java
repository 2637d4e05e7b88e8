package com.evdefen.droidinfo;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        /**
         * Value begins with this package's name, keeping it app-specific.
         */
        public static final java.lang.String C2D_MESSAGE="com.evdefen.droidinfo.permission.C2D_MESSAGE";
    }
}
