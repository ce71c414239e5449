/*
 * Holds the permission string a broadcaster needs to reach NativeActivityExt's receiver.
 */
package com.meldelix.battlestone;

public final class Manifest {

            public static final class permission {
                    public static final String C2D_MESSAGE="com.meldelix.battlestone.permission.C2D_MESSAGE";
                }
        }
