/*
 * Stand-in for an outside native type: the style runtime handed to the Func_* callbacks, which
 * read nothing from it.
 */
package com.jalderix.nitro.unistyles;

public class UnistylesNativeMiniRuntime {
}
