package com.norveno

import android.app.Activity
import android.os.Looper
import com.facebook.react.BaseReactPackage
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.CatalystInstance
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import org.mockito.Mockito.RETURNS_MOCKS
import org.mockito.Mockito.`when`
import org.mockito.Mockito.mock
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Plays React Native's part for tests and the example: a context with a resumed activity, the
 * modules of the application's packages, promises and events recorded as JavaScript gets them.
 */
class JsHost {
  val app = RuntimeEnvironment.getApplication() as MainApplication
  val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  val events = mutableListOf<Pair<String, Any?>>()
  val settled = mutableListOf<Pair<String, Any?>>()
  val context = BridgeReactContext(app).apply {
    val instance = mock(CatalystInstance::class.java, RETURNS_MOCKS)
    val emitter = RCTDeviceEventEmitter { name, data -> events += name to data }
    `when`(instance.getJSModule(RCTDeviceEventEmitter::class.java)).thenReturn(emitter)
    initializeWithInstance(instance)
    onHostResume(activity)
  }

  // React Native takes a BaseReactPackage's modules lazily by name, the others all at once.
  @Suppress("UNCHECKED_CAST")
  val modules = (ReactNativeHost::class.java.getDeclaredMethod("getPackages").apply { isAccessible = true }
    .invoke(app.reactNativeHost) as List<ReactPackage>)
    .filter { it !is BaseReactPackage }
    .flatMap { it.createNativeModules(context) }
    .associateBy { it.name }

  inline fun <reified T> module() = modules.values.single { it is T } as T

  /** A promise as JavaScript holds it: its resolve or reject lands in [settled]. */
  fun promise(): Promise = mock(Promise::class.java) { settled += it.method.name to it.arguments.firstOrNull(); null }

  fun idle() = shadowOf(Looper.getMainLooper()).idle()

  fun last(event: String) = events.last { it.first == event }.second as ReadableMap
}
