/*
 * Defines a React package whose static initializer calls a_2.c() once, when the class loads.
 * getModule returns null for every name, and the info provider returns an empty map, so the
 * package exposes no modules.
 */
package com.jalderix.nitro.mmkv;

import com.facebook.react.BaseReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.module.model.ReactModuleInfoProvider;

import java.util.HashMap;
import java.util.Map;

/**
 * React package that only triggers native initialization; it exposes no modules.
 */
public class c_2 extends BaseReactPackage {
    static {
        // Runs once per class load, before any instance is used.
        a_2.c();
    }

    @Override
    public NativeModule getModule(String name, ReactApplicationContext reactContext) {
        return null;
    }

    @Override
    public ReactModuleInfoProvider getReactModuleInfoProvider() {
      // Each call builds a fresh, empty HashMap.
      return () -> {
          final Map<String, ReactModuleInfo> moduleInfos = new HashMap<>();
          return moduleInfos;
      };
    }
}
