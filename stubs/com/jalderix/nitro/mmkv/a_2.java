/*
 * Stand-in for the outside native initializer whose name the first commit hides. The package c_2
 * calls c() once, when it loads; the native library that c() would load can't load here, so it
 * has nothing to do.
 */
package com.jalderix.nitro.mmkv;

public final class a_2 {
    private a_2() {}

    public static void c() {
    }
}
