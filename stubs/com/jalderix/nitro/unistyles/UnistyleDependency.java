/*
 * Stand-in for an outside native type: a style dependency, handed in arrays to a Func_* callback,
 * which reads nothing from it.
 */
package com.jalderix.nitro.unistyles;

public class UnistyleDependency {
}
