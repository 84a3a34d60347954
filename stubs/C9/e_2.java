/*
 * Stand-in for an outside type whose name the first commit hides: the continuation handed to a
 * bitmap transformation (l3.d_2). Its callers read nothing from it.
 */
package C9;

public interface e_2 {
}
