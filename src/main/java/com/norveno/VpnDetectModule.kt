/*
 * Resolves a promise with whether any network known to the connectivity service looks like a VPN.
 * It reads each network's capabilities, stops at the first match, and otherwise resolves false.
 */
package com.norveno

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class VpnDetectModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {
  override fun getName(): String {
    return "VpnDetectModule"
  }

  @ReactMethod
  fun detectVpn(promise: Promise) {
    val connectivityManager = reactContext
      .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val networks = connectivityManager.allNetworks
    var isVpn = false
    for (network in networks) {
      val networkCapabilities = connectivityManager.getNetworkCapabilities(network)
      // A network matches if it reports VPN transport or lacks NOT_VPN. Null capabilities are
      // skipped. For example, Wi-Fi plus a VPN tunnel resolves true.
      if (networkCapabilities != null && (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) || !networkCapabilities.hasCapability(
          NetworkCapabilities.NET_CAPABILITY_NOT_VPN
        ))
      ) {
        isVpn = true
        break
      }
    }
    promise.resolve(isVpn)
  }
}
