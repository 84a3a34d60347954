package com.elmevex

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

/**
 * VGL Patrol Sync — TurboModule package registration.
 */
class ElmeVexPackage : BaseReactPackage() {

    override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? {
        // The name must match the key registered in getReactModuleInfoProvider; any other name
        // returns null so React Native can look elsewhere.
        return if (name == "ElmeVex") {
            ElmeVexModule(reactContext)
        } else {
            null
        }
    }

    override fun getReactModuleInfoProvider(): ReactModuleInfoProvider {
        return ReactModuleInfoProvider {
            val moduleInfos: MutableMap<String, ReactModuleInfo> = HashMap()
            // Registered as a TurboModule without eager init, so the module is built only when JS
            // first asks for "ElmeVex".
            moduleInfos["ElmeVex"] = ReactModuleInfo(
                "ElmeVex",
                "ElmeVex",
                false, // canOverrideExistingModule
                false, // needsEagerInit
                false, // isCxxModule
                true   // isTurboModule
            )
            moduleInfos
        }
    }
}
