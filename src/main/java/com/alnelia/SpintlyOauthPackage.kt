/*
 * Registers SpintlyOauthModule with React Native as the package's only native module, and supplies
 * no view managers.
 */
package com.alnelia

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class SpintlyOauthPackage : ReactPackage {
  /**
   * A new module is built for each context passed in.
   */
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(SpintlyOauthModule(reactContext))

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}
