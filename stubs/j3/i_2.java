/*
 * Stand-in for an outside type whose name the first commit hides: the size handed to a bitmap
 * transformation (l3.d_2). Its callers read nothing from it.
 */
package j3;

public interface i_2 {
}
