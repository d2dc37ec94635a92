/*
 * Lets JavaScript clear focus from whichever view holds it in the current activity, doing so on
 * the UI thread.
 */
package com.norveno

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class ScreenModule(context: ReactApplicationContext?) :
  ReactContextBaseJavaModule(context) {
  override fun getName(): String {
    return "Screen"
  }

  @ReactMethod
  fun closeContextMenu() {
    val activity = reactApplicationContext.currentActivity
    activity!!.runOnUiThread {
      val focusedEdit = currentActivity!!.currentFocus
      // With no focused view, currentFocus is null and nothing is cleared.
      focusedEdit?.clearFocus()
    }
  }
}
