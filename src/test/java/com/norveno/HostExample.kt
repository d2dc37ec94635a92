/*
 * Runs every native module once under Robolectric and prints the outcome of each call. JsHost
 * supplies the activity and records promise results and emitted events. show drains the main
 * looper, then prints only the results and events that arrived since the previous show. The Webim
 * calls depend on order: buildSession comes first, and the operator, reached through the same
 * per-account service, joins before sending the keyboard. pressButton then answers that keyboard
 * by its server-side id.
 */
package com.norveno

import android.view.WindowManager.LayoutParams.FLAG_SECURE
import android.widget.EditText
import android.widget.LinearLayout
import androidx.core.view.WindowInsetsControllerCompat
import com.facebook.react.modules.network.OkHttpClientProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.webim.android.sdk.Operator
import ru.webim.android.sdk.WebimService

/** The start: plays React Native, calls each module as JavaScript would and prints what comes back. */
@RunWith(RobolectricTestRunner::class)
class HostExample {
  private val host = JsHost()
  /**
   * How many entries of host.settled and host.events have already been printed.
   */
  private var seen = 0
  private var heard = 0

  private fun show(call: String, state: () -> String = { "" }) {
    // Queued main-looper work, such as the Webim session's posted callbacks, runs here before
    // anything is read.
    host.idle()
    println("$call -> ${host.settled.drop(seen)} ${state()}")
    host.events.drop(heard).forEach { println("  event ${it.first} ${it.second}") }
    seen = host.settled.size
    heard = host.events.size
  }

  @Test
  fun run() {
    val window = host.activity.window
    host.module<NavigationBarModule>().setColor("#FF336699", true)
    show("NavigationBar.setColor(#FF336699, true)") {
      val light = WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightNavigationBars
      "colour ${Integer.toHexString(window.navigationBarColor)} light $light"
    }
    host.module<PreventScreenshotModule>().setLocker(true, host.promise())
    show("PreventScreenshotModule.setLocker(true)") { "FLAG_SECURE ${window.attributes.flags and FLAG_SECURE != 0}" }
    val edit = EditText(host.activity)
    host.activity.setContentView(LinearLayout(host.activity).apply { isFocusable = true; addView(edit) })
    edit.requestFocus()
    shadowOf(host.activity).setCurrentFocus(edit)
    host.module<ScreenModule>().closeContextMenu()
    show("Screen.closeContextMenu()") { "EditText focused ${edit.hasFocus()}" }
    host.module<VpnDetectModule>().detectVpn(host.promise())
    show("VpnDetectModule.detectVpn()")
    println("pinned hosts ${OkHttpClientProvider.getOkHttpClient().certificatePinner.pins.map { it.pattern }.toSet()}")

    val webim = host.module<WebimModule>()
    webim.buildSession("""{"fields":{"display_name":"Ann"}}""", "example", "mobile", host.promise())
    show("WebimModule.buildSession")
    webim.sendMessage("Hello", host.promise())
    show("WebimModule.sendMessage(Hello)")
    webim.sendFile("hello.txt", "text/plain", "aGVsbG8=", host.promise())
    show("WebimModule.sendFile(hello.txt)")
    // The account name matches the one given to buildSession, so this is the service that session
    // talks to.
    val operator = WebimService.of("example")
    operator.takeChat(Operator("Olga", null))
    val id = operator.sendMessage("Choose", keyboard = listOf(listOf("y" to "Yes"), listOf("n" to "No")))
    show("operator Olga joins and sends a keyboard")
    // "y" is the button's id, not its text.
    webim.pressButton(id, "y", host.promise())
    show("WebimModule.pressButton($id, y)")
    webim.getAllMessages(host.promise())
    show("WebimModule.getAllMessages()")
  }
}
