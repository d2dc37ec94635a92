/*
 * Drives WebimModule through the Webim session it builds, with WebimService playing the operator
 * of the same account. Each test uses a random account name because services live in a
 * process-wide map, so messages and sessions from other tests can't leak in. Results and events
 * are read after host.idle, since the session posts its callbacks to the main looper. A call
 * asserted without idling, such as refused input, must settle at once.
 */
package com.norveno

import com.facebook.react.bridge.ReadableArray
import java.io.ByteArrayOutputStream
import java.awt.image.BufferedImage
import java.util.Base64
import java.util.UUID
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.webim.android.sdk.FatalErrorHandler.FatalErrorType
import ru.webim.android.sdk.NotFatalErrorHandler.NotFatalErrorType
import ru.webim.android.sdk.Operator
import ru.webim.android.sdk.WebimService

@RunWith(RobolectricTestRunner::class)
class WebimModuleTest {
  private val host = JsHost()
  private val webim = host.module<WebimModule>()
  private val account = "account-${UUID.randomUUID()}"
  private val operator = WebimService.of(account)
  private val rejected = "reject" to "WEBIM_ERROR"

  private fun start() {
    webim.buildSession("""{"fields":{"display_name":"Ann"}}""", account, "mobile", host.promise())
    host.idle()
  }

  private fun added() = host.last("onMessageAdd").getMap("message")!!

  /**
   * Drains the looper so the tracker's posted callback settles the promise, then lists the texts
   * of the array it resolved with.
   */
  private fun texts(): List<String?> {
    host.idle()
    val messages = host.settled.last().second as ReadableArray
    return List(messages.size()) { messages.getMap(it)!!.getString("text") }
  }

  @Test
  fun buildSessionReportsStatesRefusesBadInputAndRunsOnce() {
    // A JSON array is not an object and an empty account name is refused, so both reject; a second
    // start while a session runs rejects too.
    webim.buildSession("[]", account, "mobile", host.promise())
    webim.buildSession("{}", "", "mobile", host.promise())
    start()
    start()
    assertEquals(listOf(rejected, rejected, "resolve" to null, rejected), host.settled)
    // The events follow the session: resume moves the visit from UNKNOWN to DEPARTMENT_SELECTION,
    // then starting the chat puts it in QUEUE and the visit in CHAT.
    assertEquals(listOf("onSessionStateChange", "onChatStateChange", "onSessionStateChange"), host.events.map { it.first })
    assertEquals("CHAT", host.last("onSessionStateChange").getString("nextState"))
    assertEquals("QUEUE", host.last("onChatStateChange").getString("newState"))
  }

  @Test
  fun sendMessageResolvesItsIdAndStartsAChatWhenClosed() {
    start()
    webim.sendMessage("Hello", host.promise())
    host.idle()
    assertEquals("resolve" to added().getString("id"), host.settled.last())
    assertEquals(listOf("Hello", "VISITOR", "SENT", "Ann"), listOf("text", "type", "status", "senderName").map { added().getString(it) })
    webim.sendMessage(null, host.promise())
    assertEquals(rejected, host.settled.last())
    // Once the operator closes the chat, the module has to open a new one, since a message can
    // only be sent while a chat is open.
    operator.closeChat()
    webim.sendMessage("Again", host.promise())
    host.idle()
    assertEquals("Again", added().getString("text"))
  }

  @Test
  fun messagesPageBackFromTheNewestAndNeedASession() {
    webim.getAllMessages(host.promise())
    webim.getLastMessages(2, host.promise())
    webim.getNextMessages(2, host.promise())
    assertEquals(List(3) { rejected }, host.settled)
    start()
    // Paging trace over a to e. The last two end at the history's end, giving d and e. Each next
    // page ends before the oldest message given so far, so it gives b and c, then only a.
    // getAllMessages ignores that position.
    listOf("a", "b", "c", "d", "e").forEach { webim.sendMessage(it, host.promise()) }
    webim.getLastMessages(2, host.promise())
    assertEquals(listOf("d", "e"), texts())
    webim.getNextMessages(2, host.promise())
    assertEquals(listOf("b", "c"), texts())
    webim.getNextMessages(2, host.promise())
    assertEquals(listOf("a"), texts())
    webim.getAllMessages(host.promise())
    assertEquals(listOf("a", "b", "c", "d", "e"), texts())
  }

  @Test
  fun sendFileCarriesTheAttachmentAndRefusesShortNamesAndFailedUploads() {
    start()
    val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
    webim.sendFile("photo.png", "image/png", Base64.getEncoder().encodeToString(png), host.promise())
    host.idle()
    val image = added().getMap("attachment")!!
    assertEquals(listOf("photo.png", "image/png"), listOf(image.getString("filename"), image.getString("type")))
    assertEquals(png.size.toDouble(), image.getDouble("fileSize"), 0.0)
    assertTrue(image.getString("url")!!.endsWith(".png"))
    assertEquals(listOf(3, 2), image.getMap("imageInfo")!!.let { listOf(it.getInt("width"), it.getInt("height")) })
    webim.sendFile("notes.txt", "text/plain", "aGVsbG8=", host.promise())
    host.idle()
    val text = added().getMap("attachment")!!
    // The text upload's url still ends in .jpg, and no imageInfo comes back because ImageIO reads
    // no image from it.
    assertTrue(text.getString("url")!!.endsWith(".jpg"))
    assertFalse(text.hasKey("imageInfo"))
    webim.sendFile("ab.txt", "text/plain", "aGVsbG8=", host.promise())
    assertEquals(rejected, host.settled.last())
    // Counts the results so far, so the next assertion sees only this upload's, which must be one
    // reject and no resolve.
    val sent = host.settled.size
    webim.sendFile("broken.png", "image/png", "iVBORw0KGgo=", host.promise())
    host.idle()
    assertEquals(listOf("reject"), host.settled.drop(sent).map { it.first })
  }

  @Test
  fun keyboardShowsEachRowsFirstButtonAndAPressAnswersIt() {
    start()
    operator.takeChat(Operator("Olga", null))
    // Two rows, the first with two buttons; the message reaches JavaScript with only Yes and
    // Later.
    val id = operator.sendMessage("Choose", keyboard = listOf(listOf("y" to "Yes", "n" to "No"), listOf("l" to "Later")))
    host.idle()
    val buttons = added().getArray("buttons")!!
    assertEquals(listOf("Yes", "Later"), List(buttons.size()) { buttons.getMap(it)!!.getString("text") })
    assertEquals("PENDING", added().getString("keyboardState"))
    webim.pressButton(id, "x", host.promise())
    host.idle()
    assertEquals("reject", host.settled.last().first)
    // "l" sits in the second row; a press is matched against every button of every row.
    webim.pressButton(id, "l", host.promise())
    host.idle()
    // The press completes the keyboard message and adds a KEYBOARD_RESPONSE carrying the button
    // text, whose id the promise resolves with.
    assertEquals("COMPLETED", host.last("onMessageChange").getMap("to")!!.getString("keyboardState"))
    assertEquals(listOf("KEYBOARD_RESPONSE", "Later"), listOf(added().getString("type"), added().getString("text")))
    assertEquals("resolve" to added().getString("id"), host.settled.last())
  }

  @Test
  fun operatorEditsAndRemovalsReachJs() {
    start()
    operator.takeChat(Operator("Olga", "https://example.org/olga.png"))
    val id = operator.sendMessage("Hi")
    operator.editMessage(id, "Hello")
    operator.deleteMessage(id)
    operator.clearHistory()
    host.idle()
    val change = host.last("onOperatorChange")
    // No operator held the chat before, so oldOperator comes through as an empty map.
    assertEquals(0, change.getMap("oldOperator")!!.toHashMap().size)
    assertEquals("https://example.org/olga.png", change.getMap("newOperator")!!.getString("avatar"))
    assertEquals("Olga", change.getMap("newOperator")!!.getString("name"))
    assertEquals("Hello", host.last("onMessageChange").getMap("to")!!.getString("text"))
    assertEquals(id, host.last("onMessageRemove").getMap("message")!!.getString("serverSideId"))
    assertEquals("onAllMessageRemove", host.events.last().first)
  }

  @Test
  fun pauseHoldsEventsAndDestroyEndsTheSession() {
    start()
    // While paused, the session holds its callbacks and replays them on resume, so no operator
    // change shows up before then.
    webim.pause()
    operator.takeChat(Operator("Olga", null))
    host.idle()
    assertTrue(host.events.none { it.first == "onOperatorChange" })
    webim.resume()
    host.idle()
    assertEquals("Olga", host.last("onOperatorChange").getMap("newOperator")!!.getString("name"))
    // Destroying closes the open chat as the visitor and ends the session, so later calls reject
    // until a new one is built.
    webim.destroy()
    host.idle()
    assertEquals("CLOSED_BY_VISITOR", host.last("onChatStateChange").getString("newState"))
    webim.getAllMessages(host.promise())
    assertEquals(rejected, host.settled.last())
    start()
    assertEquals("resolve" to null, host.settled.last())
  }

  @Test
  fun errorsReachJsAndAFatalOneAllowsANewSession() {
    start()
    operator.notFatalError(NotFatalErrorType.NO_NETWORK_CONNECTION, "offline")
    // A fatal error destroys the session, which is what lets the next start resolve.
    operator.fatalError(FatalErrorType.ACCOUNT_BLOCKED, "blocked")
    host.idle()
    assertEquals("NO_NETWORK_CONNECTION", host.last("onNotFatalError").getString("type"))
    val fatal = host.last("onFatalError")
    assertEquals(listOf("ACCOUNT_BLOCKED", "blocked", "blocked"), listOf("type", "name", "message").map { fatal.getString(it) })
    start()
    assertEquals("resolve" to null, host.settled.last())
  }
}
