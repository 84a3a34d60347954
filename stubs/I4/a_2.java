/*
 * Stand-in for an outside annotation whose name the first commit hides. Its users only mark
 * methods and types with it, so it carries nothing.
 */
package I4;

public @interface a_2 {
}
