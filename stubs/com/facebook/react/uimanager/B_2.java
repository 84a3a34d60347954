/*
 * Stand-in for an outside class whose name the first commit hides. ColorFilterTransformation calls
 * a() before it builds a BlendModeColorFilter; nothing is handed in or read back.
 */
package com.facebook.react.uimanager;

public final class B_2 {
    private B_2() {}

    public static void a() {
    }
}
