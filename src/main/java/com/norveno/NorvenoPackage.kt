/*
 * Hands React Native the app's own native modules: each createNativeModules call builds five fresh
 * instances on the given context, which JavaScript finds by the names they report, and no view
 * managers are added.
 */
package com.norveno

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class NorvenoPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
    return listOf(
      NavigationBarModule(reactContext),
      PreventScreenshotModule(reactContext),
      ScreenModule(reactContext),
      VpnDetectModule(reactContext),
      WebimModule(reactContext)
    )
  }

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
    return emptyList()
  }
}
