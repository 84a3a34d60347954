/*
 * Stand-in for an outside class whose name the first commit hides: it builds the blend-mode colour
 * filter that ColorFilterTransformation draws with (API 29+).
 */
package com.facebook.react.uimanager;

import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;

public final class y_2 {
    private y_2() {}

    public static BlendModeColorFilter a(int color, BlendMode mode) {
        return new BlendModeColorFilter(color, mode);
    }
}
