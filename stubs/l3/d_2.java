/*
 * Stand-in for an outside type whose name the first commit hides: a bitmap transformation, as
 * com.mivabex.ColorFilterTransformation implements it.
 */
package l3;

import android.graphics.Bitmap;

public interface d_2 {
    /** Returns the transformed bitmap. */
    Object a(Bitmap bitmap, j3.i_2 size, C9.e_2 continuation);

    /** Returns the cache key of this transformation. */
    String b();
}
