/*
 * Checks each native module against what Robolectric's Android reports: the package's module
 * names, the navigation bar colour and light flag, FLAG_SECURE on the window, focus leaving an
 * EditText, VPN detection from network capabilities and the pins of React Native's OkHttp client.
 * Every test gets a fresh JsHost, and calls whose effect lands through the main looper are
 * followed by host.idle before any assertion.
 */
package com.norveno

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.WindowManager.LayoutParams.FLAG_SECURE
import android.widget.EditText
import android.widget.LinearLayout
import androidx.core.view.WindowInsetsControllerCompat
import com.facebook.react.modules.network.OkHttpClientProvider
import javax.net.ssl.SSLPeerUnverifiedException
import okhttp3.CertificatePinner
import okhttp3.tls.HeldCertificate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class ModulesTest {
  private val host = JsHost()

  @Test
  fun packageGivesTheFiveModulesByTheirJsNames() {
    assertEquals(setOf("NavigationBar", "PreventScreenshotModule", "Screen", "VpnDetectModule", "WebimModule"), host.modules.keys)
  }

  @Test
  fun navigationBarFollowsColorAndLightness() {
    val window = host.activity.window
    // "#445566" has no alpha byte, so parseColor makes it opaque; the second pass also checks that
    // the light flag turns back off.
    for ((color, light) in listOf("#FF112233" to true, "#445566" to false)) {
      host.module<NavigationBarModule>().setColor(color, light)
      host.idle()
      assertEquals(android.graphics.Color.parseColor(color), window.navigationBarColor)
      assertEquals(light, WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightNavigationBars)
    }
  }

  @Test
  fun screenshotLockSetsAndClearsFlagSecureOrRejectsWithoutActivity() {
    val module = host.module<PreventScreenshotModule>()
    module.setLocker(true, host.promise())
    host.idle()
    assertEquals(FLAG_SECURE, host.activity.window.attributes.flags and FLAG_SECURE)
    module.setLocker(false, host.promise())
    host.idle()
    assertEquals(0, host.activity.window.attributes.flags and FLAG_SECURE)
    // After the host is destroyed the context has no current activity, which is the case the third
    // call must reject.
    host.context.onHostDestroy()
    module.setLocker(true, host.promise())
    host.idle()
    // settled keeps each promise call's first argument: nothing for resolve, the error code for
    // reject.
    assertEquals(listOf("resolve" to null, "resolve" to null, "reject" to "PREVENT_SCREENSHOT_ERROR"), host.settled)
  }

  @Test
  fun closeContextMenuTakesFocusFromTheEditText() {
    val edit = EditText(host.activity)
    host.activity.setContentView(LinearLayout(host.activity).apply { isFocusable = true; addView(edit) })
    edit.requestFocus()
    shadowOf(host.activity).setCurrentFocus(edit)
    host.module<ScreenModule>().closeContextMenu()
    host.idle()
    assertFalse(edit.hasFocus())
  }

  @Test
  fun detectVpnSeesAVpnTransportOrAMissingNotVpn() {
    val connectivity = shadowOf(host.app.getSystemService(ConnectivityManager::class.java))
    // Reads the last result without idling, so detectVpn has to settle on the calling thread.
    val detect = { host.module<VpnDetectModule>().detectVpn(host.promise()); host.settled.last().second }
    assertEquals(false, detect())
    val network = ShadowNetwork.newInstance(42)
    connectivity.addNetwork(network, null)
    val vpn = ShadowNetworkCapabilities.newInstance()
    shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
    connectivity.setNetworkCapabilities(network, vpn)
    assertEquals(true, detect())
    val wifi = ShadowNetworkCapabilities.newInstance()
    shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
    // A Wi-Fi network lacking the NOT_VPN capability also counts as a VPN, as the third assertion
    // expects.
    shadowOf(wifi).removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
    connectivity.setNetworkCapabilities(network, wifi)
    assertEquals(true, detect())
  }

  @Test
  fun clientPinsThePaymentAndAppHostsOnly() {
    // The same pins without the platform's chain cleaner, which would refuse a self-signed chain.
    val pins = OkHttpClientProvider.getOkHttpClient().certificatePinner.pins
    // Each pin's string form, the hash algorithm, a slash and the base64 hash, parses back through
    // add.
    val pinner = CertificatePinner.Builder().apply { pins.forEach { add(it.pattern, it.toString()) } }.build()
    // A freshly generated self-signed certificate, whose key matches no configured pin.
    val certificate = HeldCertificate.Builder().build().certificate
    for (name in listOf("payments.example", "apps.service.example")) {
      assertThrows(SSLPeerUnverifiedException::class.java) { pinner.check(name, listOf(certificate)) }
    }
    // A host with no pins accepts any chain, so this call must not throw.
    pinner.check("other.example", listOf(certificate))
  }
}
