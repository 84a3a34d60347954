package com.jalderix.nitro.unistyles;

import androidx.annotation.Keep;

import kotlin.jvm.functions.Function2;

/**
 * Represents a JS function taking a list of UnistyleDependency and a UnistylesNativeMiniRuntime and returning nothing.
 */
@I4.a_2
@Keep
public interface Func_void_std__vector_UnistyleDependency__UnistylesNativeMiniRuntime extends Function2 {
  /**
   * Erased Function2 entry point; the typed overload below takes the dependency array and the mini
   * runtime.
   */
  @Override
  Object invoke(Object arg0, Object arg1);

  // Call the function
  @I4.a_2
  @Keep
  void invoke(com.jalderix.nitro.unistyles.UnistyleDependency[] arg0, com.jalderix.nitro.unistyles.UnistylesNativeMiniRuntime arg1);
}
