/*
 * Checks that ColorFilterTransformation returns a new bitmap of the input's size, tinted toward
 * the filter colour, and leaves the red input unchanged. It also checks that the cache key b() is
 * the same for equal colours and differs between colours.
 */
package com.mivabex

import android.graphics.Bitmap
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ColorFilterTransformationTest {
  @Test
  fun tintsANewBitmapAndKeysTheCacheByColour() {
    val input = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
    val blue = ColorFilterTransformation(Color.BLUE)

    val output = blue.a(input, null, null) as Bitmap
    assertEquals(4, output.width)
    assertEquals(3, output.height)
    assertEquals(Color.RED, input.getPixel(1, 1))
    val tinted = output.getPixel(1, 1)
    assertTrue(Color.blue(tinted) > Color.red(tinted))

    assertEquals(blue.b(), ColorFilterTransformation(Color.BLUE).b())
    assertNotEquals(blue.b(), ColorFilterTransformation(Color.RED).b())
  }
}
