/*
 * Has no members, and its private constructor prevents instantiation.
 */
package com.elmevex;

public final class ResourceIds {
    private ResourceIds() {}
}
