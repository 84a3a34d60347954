/*
 * Registers ScreenLockModule with React Native. The host asks for modules by name and reads their
 * metadata from the provider, which lists this single module as a lazily created native module
 * that is neither C++ nor a TurboModule.
 */
package com.gallavo

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

/**
 * ScreenLock — package registration, so the host can load ScreenLockModule.
 */
class ScreenLockPackage : BaseReactPackage() {

    override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? {
        return if (name == ScreenLockModule.NAME) {
            ScreenLockModule(reactContext)
        } else {
            // Any other name isn't this package's, so the host gets null.
            null
        }
    }

    override fun getReactModuleInfoProvider(): ReactModuleInfoProvider {
        return ReactModuleInfoProvider {
            val moduleInfos: MutableMap<String, ReactModuleInfo> = HashMap()
            moduleInfos[ScreenLockModule.NAME] = ReactModuleInfo(
                ScreenLockModule.NAME,
                ScreenLockModule.NAME,
                false, // canOverrideExistingModule
                false, // needsEagerInit
                false, // isCxxModule
                false  // isTurboModule
            )
            // A new map is built each time the provider is asked.
            moduleInfos
        }
    }
}
