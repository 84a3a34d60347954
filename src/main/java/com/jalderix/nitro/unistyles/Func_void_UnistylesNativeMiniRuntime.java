package com.jalderix.nitro.unistyles;

import androidx.annotation.Keep;

import kotlin.jvm.functions.Function1;

/**
 * Represents a JS function taking a UnistylesNativeMiniRuntime and returning nothing.
 */
@I4.a_2
@Keep
public interface Func_void_UnistylesNativeMiniRuntime extends Function1 {
  /**
   * Erased Function1 entry point; callers holding only the generic type land here instead of the
   * typed overload below.
   */
  @Override
  Object invoke(Object arg0);

  // Call the function
  @I4.a_2
  @Keep
  void invoke(com.jalderix.nitro.unistyles.UnistylesNativeMiniRuntime arg0);
}
