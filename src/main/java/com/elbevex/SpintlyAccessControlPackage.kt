/*
 * Registers the bridge with React Native. It supplies no view managers and creates one new
 * access-control module for each React application context.
 */
package com.elbevex

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

import java.util.Arrays

class SpintlyAccessControlPackage : ReactPackage {
    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
        return emptyList<ViewManager<*, *>>()
    }

    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        // Each call builds a fresh module, and with it a fresh set of SDK listeners.
        return Arrays.asList<NativeModule>(SpintlyAccessControlModule(reactContext))
    }
}
