/*
 * Gives React Native one native module, a new RNBridgeModule built on the given application
 * context, each time the host asks this package for its modules.
 */
package com.cyberia.reactnativedroid.pack

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.cyberia.reactnativedroid.pack.module.RNBridgeModule

/**
 * Registers RNBridgeModule, through which JS opens the native screens.
 */
class RNPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        return listOf(RNBridgeModule(reactContext))
    }
}
