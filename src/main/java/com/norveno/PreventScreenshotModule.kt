/*
 * Gives JavaScript one promise-based call that adds or clears FLAG_SECURE on the current
 * activity's window. Android uses that flag to block screenshots and to hide the window from
 * non-secure displays. The flag changes on the UI thread, and the promise settles there too.
 */
package com.norveno

import android.view.WindowManager
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil

class PreventScreenshotModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {
  override fun getName(): String {
    return "PreventScreenshotModule"
  }

  @ReactMethod
  fun setLocker(lock: Boolean, promise: Promise) {
    UiThreadUtil.runOnUiThread {
      try {
        val window = currentActivity!!.window
        if (lock) window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        promise.resolve(null)
      } catch (ex: Exception) {
        // Any exception in the block, including one from a missing activity, rejects with the
        // fixed code below rather than leaving the UI-thread task.
        promise.reject(
          PREVENT_SCREENSHOT_ERROR,
          "Forbid or allow screenshot taking failure."
        )
      }
    }
  }

  companion object {
    private const val PREVENT_SCREENSHOT_ERROR = "PREVENT_SCREENSHOT_ERROR"
  }
}
