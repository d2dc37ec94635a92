/*
 * Bridges one Webim chat session into React Native. JavaScript calls the @ReactMethod functions to
 * build, resume, pause and destroy the session, fetch pages of messages, and send text, files and
 * keyboard presses, and most of these answer through a Promise. SDK callbacks arrive in the inner
 * handler and listener classes, which turn messages, operators and states into WritableMaps
 * through serializeMessage and serializeFile and emit them through sendEvent. The session and
 * messageTracker fields are shared by every method, so buildSession must succeed first; otherwise
 * the !! dereferences throw and the caught exception rejects the promise.
 */
package com.norveno

import android.util.Base64

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

import java.io.File
import java.io.FileOutputStream

import ru.webim.android.sdk.Message
import ru.webim.android.sdk.MessageListener
import ru.webim.android.sdk.MessageStream
import ru.webim.android.sdk.MessageTracker
import ru.webim.android.sdk.Operator
import ru.webim.android.sdk.Webim
import ru.webim.android.sdk.WebimError
import ru.webim.android.sdk.WebimSession

class WebimModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  /**
   * Null until buildSession assigns it; destroy() and FatalErrorHandler set it back to null, which
   * is the only way buildSession can run again.
   */
  private var session: WebimSession? = null
  /**
   * Assigned in buildSession with a ListController, so every message change the SDK reports
   * becomes a JS event; destroy() destroys the tracker but leaves this reference set.
   */
  private var messageTracker: MessageTracker? = null

  override fun getName(): String {
    return "WebimModule"
  }

  @ReactMethod
  fun buildSession(user: String, accountName: String, locationName: String, promise: Promise) {
    // A call made while a session exists builds nothing and is rejected. destroy() or a fatal
    // error clears the field, and only then can a new session be built.
    if (session == null) {
      try {
        // The handlers are inner instances, so they can clear session and call sendEvent; the
        // visitor fields JSON string is passed through unchanged.
        session = Webim.newSessionBuilder()
          .setContext(reactContext)
          .setErrorHandler(FatalErrorHandler())
          .setNotFatalErrorHandler(NotFatalErrorHandler())
          .setAccountName(accountName)
          .setLocation(locationName)
          .setVisitorFieldsJson(user)
          .build()
        // This runs after the assignment because resume() acts only through the session field; it
        // resumes the session and starts the chat before the tracker and listeners are attached.
        resume()
        messageTracker = session!!.stream.newMessageTracker(ListController())
        session!!.stream.setCurrentOperatorChangeListener(CurrentOperatorChangeListener())
        session!!.stream.setVisitSessionStateListener(VisitSessionStateListener())
        session!!.stream.setChatStateListener(ChatStateListener())
        promise.resolve(null)
      } catch (e: Exception) {
        // If a later step throws after the session is assigned, the field stays set, so later
        // buildSession calls are rejected until destroy() runs.
        promise.reject(ERROR_CODE, e.message, e)
      }
    } else {
      promise.reject(ERROR_CODE, "A session already exists")
    }
  }

  @ReactMethod
  fun resume() {
    // Does nothing without a session; the calls inside read the field again rather than using the
    // let value.
    session?.let {
      session?.resume()
      session?.stream!!.startChat()
    }
  }

  @ReactMethod
  fun destroy() {
    // Closes the chat, destroys the tracker, then destroys the session and nulls the field, so
    // buildSession can build a new one.
    session?.let {
      session?.stream!!.closeChat()
      messageTracker?.destroy()
      session?.destroy()
      session = null
    }
  }

  @ReactMethod
  fun pause() {
    session?.let {
      session?.pause()
    }
  }

  @ReactMethod
  fun getAllMessages(promise: Promise) {
    try {
      // The promise settles inside the SDK callback; the try only catches synchronous failures,
      // such as a null tracker before any session was built.
      messageTracker!!.getAllMessages { result ->
        val messagesArray = Arguments.createArray()

        result.forEach { message ->
          val messageMap = serializeMessage(message)
          messagesArray.pushMap(messageMap)
        }
        promise.resolve(messagesArray)
      }
    } catch (e: Exception) {
      promise.reject(ERROR_CODE, e.message, e)
    }
  }

  @ReactMethod
  fun getLastMessages(limit: Int, promise: Promise) {
    try {
      // Same shape as getAllMessages, but with an SDK call that takes limit.
      messageTracker!!.getLastMessages(limit) { result ->
        val messagesArray = Arguments.createArray()

        result.forEach { message ->
          val messageMap = serializeMessage(message)
          messagesArray.pushMap(messageMap)
        }
        promise.resolve(messagesArray)
      }
    } catch (e: Exception) {
      promise.reject(ERROR_CODE, e.message, e)
    }
  }

  @ReactMethod
  fun getNextMessages(limit: Int, promise: Promise) {
    try {
      // Unlike its siblings, the rejection here passes only the message text, without the
      // exception object.
      messageTracker!!.getNextMessages(limit) { result ->
        val messagesArray = Arguments.createArray()

        result.forEach { message ->
          val messageMap = serializeMessage(message)
          messagesArray.pushMap(messageMap)
        }
        promise.resolve(messagesArray)
      }
    } catch (error: Exception) {
      promise.reject(ERROR_CODE, error.message)
    }
  }

  @ReactMethod
  fun sendMessage(message: String?, promise: Promise) {
    try {
      // While the visitor is still choosing a department, the chat is started first and only then
      // is the text sent.
      if (session!!.stream.getVisitSessionState() === MessageStream.VisitSessionState.DEPARTMENT_SELECTION) {
        session!!.stream.startChat()
      }
      // A null message throws here and is turned into a rejection.
      val id: Message.Id = session!!.stream.sendMessage(message!!)
      promise.resolve(id.toString())
    } catch (error: Exception) {
      promise.reject(ERROR_CODE, error.message, error)
    }
  }

  @ReactMethod
  fun sendFile(filename: String, mime: String, base64: String, promise: Promise) {
    try {
      // Decoding and writing happen before any upload, so malformed Base64 or a file error rejects
      // without calling the SDK.
      val file = convertBase64ToTempFile(filename, mime, base64)
      // The id returned here is unused; the promise settles only through the callback below.
      val id: Message.Id = session!!.stream.sendFile(
        file,
        filename,
        mime,
        object : MessageStream.SendFileCallback {
          // Progress is ignored, so JS sees only the final result.
          override fun onProgress(id: Message.Id, sentBytes: Long) {}

          override fun onSuccess(id: Message.Id) {
            promise.resolve(id.toString())
          }

          override fun onFailure(
            id: Message.Id,
            error: WebimError<MessageStream.SendFileCallback.SendFileError>
          ) {
            // Uses the SDK error string as both code and message instead of ERROR_CODE.
            promise.reject(error.errorString, error.errorString)
          }
        })
    } catch (error: Exception) {
      promise.reject(ERROR_CODE, error.message, error)
    }
  }

  @ReactMethod
  fun pressButton(
    messageCurrentChatID: String,
    buttonID: String,
    promise: Promise
  ) {
    try {
      // Both IDs are passed to the SDK unchanged, and the promise settles in the callback.
      session!!.stream.sendKeyboardRequest(messageCurrentChatID,
        buttonID,
        object : MessageStream.SendKeyboardCallback {
          override fun onSuccess(messageId: Message.Id) {
            promise.resolve(messageId.toString())
          }

          override fun onFailure(
            messageId: Message.Id,
            error: WebimError<MessageStream.SendKeyboardCallback.SendKeyboardError>
          ) {
            promise.reject(error.errorString, error.errorString)
          }
        })
    } catch (error: Exception) {
      promise.reject(ERROR_CODE, error.message, error)
    }
  }
  /**
   * Emits to the JS device event emitter; params may be null, as with onAllMessageRemove.
   */
  private fun sendEvent(eventName: String, params: WritableMap?) {
    reactContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(eventName, params)
  }

  inner class FatalErrorHandler : ru.webim.android.sdk.FatalErrorHandler {
    override fun onError(error: WebimError<ru.webim.android.sdk.FatalErrorHandler.FatalErrorType>) {
      // Only the field is cleared here; neither the tracker nor the SDK session is destroyed, and
      // a fresh buildSession is now accepted.
      session = null;

      val errorObject = Arguments.createMap()
      // name and message both carry the same errorString.
      errorObject.putString("type", error.errorType.toString())
      errorObject.putString("name", error.errorString)
      errorObject.putString("message", error.errorString)

      sendEvent("onFatalError", errorObject);
    }
  }

  inner class NotFatalErrorHandler : ru.webim.android.sdk.NotFatalErrorHandler {
    override fun onNotFatalError(error: WebimError<ru.webim.android.sdk.NotFatalErrorHandler.NotFatalErrorType>) {
      val errorObject = Arguments.createMap()
      errorObject.putString("type", error.errorType.toString())
      errorObject.putString("name", error.errorString)
      errorObject.putString("message", error.errorString)

      sendEvent("onNotFatalError", errorObject);
    }
  }

  /**
   * Each callback serializes the messages involved and emits exactly one event.
   */
  inner class ListController : MessageListener {
    override fun messageAdded(before: Message?, message: Message) {
      val data = Arguments.createMap()

      // The "before" key is left out entirely when before is null.
      before?.let {
        data.putMap("before", serializeMessage(it))
      }
      data.putMap("message", serializeMessage(message))

      sendEvent("onMessageAdd", data)
    }

    override fun messageRemoved(message: Message) {
      val data = Arguments.createMap()

      data.putMap("message", serializeMessage(message))

      sendEvent("onMessageRemove", data)
    }

    override fun messageChanged(from: Message, to: Message) {
      val data = Arguments.createMap()

      val prevMessage = serializeMessage(from)
      val nextMessage = serializeMessage(to)

      data.putMap("from", prevMessage)
      data.putMap("to", nextMessage)

      sendEvent("onMessageChange", data)
    }

    override fun allMessagesRemoved() {
      // Carries no payload, so JS listeners receive null.
      sendEvent("onAllMessageRemove", null)
    }
  }

  internal inner class CurrentOperatorChangeListener :
    MessageStream.CurrentOperatorChangeListener {
    /**
     * An absent operator becomes an empty map rather than null, so both keys are always present.
     */
    override fun onOperatorChanged(oldOperator: Operator?, newOperator: Operator?) {
      val data = Arguments.createMap()
      val new = Arguments.createMap()
      newOperator?.let {
        new.putString("name", it.name)
        new.putString("avatar", it.avatarUrl)
      }

      val old = Arguments.createMap()
      oldOperator?.let {
        old.putString("name", it.name)
        old.putString("avatar", it.avatarUrl)
      }

      data.putMap("oldOperator", old)
      data.putMap("newOperator", new)

      sendEvent("onOperatorChange", data)
    }
  }

  internal inner class VisitSessionStateListener : MessageStream.VisitSessionStateListener {
    override fun onStateChange(previousState: MessageStream.VisitSessionState, newState: MessageStream.VisitSessionState) {
      val data = Arguments.createMap()
      data.putString("prevState", previousState.toString())
      data.putString("nextState", newState.toString())

      sendEvent("onSessionStateChange", data)
    }
  }

  internal inner class ChatStateListener : MessageStream.ChatStateListener {
    override fun onStateChange(oldState: MessageStream.ChatState, newState: MessageStream.ChatState) {
      val data = Arguments.createMap()
      data.putString("oldState", oldState.toString())
      data.putString("newState", newState.toString())

      sendEvent("onChatStateChange", data)
    }
  }

  /**
   * Shared by the tracker queries and the ListController events, so both deliver the same message
   * shape.
   */
  fun serializeMessage(message: Message): WritableMap {
    val data = Arguments.createMap()
    val type = message.getType()

    data.putString("id", message.getClientSideId().toString())
    data.putString("serverSideId", message.serverSideId)
    data.putString("text", message.text)
    data.putString("type", type.toString())
    // WritableMap has no long putter, so time becomes a double; values up to 2^53 stay exact, and
    // a millisecond value near 1.7e12 is well inside that.
    data.putDouble("time", message.getTime().toDouble())
    data.putString("senderName", message.senderName)
    data.putString("status", message.sendStatus.toString())
    data.putBoolean("read", message.isReadByOperator)

    val originalData = message.data
    val keyboard = message.keyboard
    val keyboardRequest = message.keyboardRequest
    // Only one branch applies: a keyboard, then a keyboard response, then raw data; a KEYBOARD
    // message with a null keyboard falls through to the data branch.
    if (type == Message.Type.KEYBOARD && keyboard != null) {
      val keyboardData = Arguments.createArray()

      keyboard.buttons?.let { rows ->
        rows.forEach { buttons ->
          val button = buttons[0]
          val buttonData = Arguments.createMap()

          buttonData.putString("id", button.id)
          buttonData.putString("text", button.text)

          keyboardData.pushMap(buttonData)
        }
        // keyboardState and buttons are written only when the button rows are non-null.
        data.putString("keyboardState", keyboard.state.toString())
        data.putArray("buttons", keyboardData)
      }
    } else if (type == Message.Type.KEYBOARD_RESPONSE && keyboardRequest != null) {
      // Overwrites the "text" set above with the selected button's text.
      keyboardRequest.buttons?.let { selectedButton ->
        data.putString("text", selectedButton.text)
      }
    } else if (originalData != null) {
      data.putString("data", originalData)
    }

    val attachment = message.attachment
    if (attachment != null) {
      val info = attachment.fileInfo

      val attachmentData: WritableMap = serializeFile(info)
      data.putMap("attachment", attachmentData)
    }

    return data
  }

  fun serializeFile(attachment: Message.FileInfo): WritableMap {
    val data = Arguments.createMap()

    data.putString("filename", attachment.fileName)
    data.putString("type", attachment.contentType)
    data.putString("url", attachment.url)
    data.putDouble("fileSize", attachment.size.toDouble())

    // imageInfo is added only when the SDK supplies it; otherwise the key is absent.
    attachment.imageInfo?.let { imageInfo ->
      val imageInfoMap = Arguments.createMap()
      imageInfoMap.putString("thumbUrl", imageInfo.thumbUrl)
      imageInfoMap.putInt("width", imageInfo.width)
      imageInfoMap.putInt("height", imageInfo.height)

      data.putMap("imageInfo", imageInfoMap)
    }

    return data
  }

  private fun convertBase64ToTempFile(
    filename: String,
    mimeType: String,
    base64: String
  ): File {
    // Only image/png maps to .png; every other MIME type, image or not, gets .jpg.
    var extension = ""
    when (mimeType) {
      "image/png" -> {
        extension = ".png"
      }
      "image/jpeg" -> {
        extension = ".jpg"
      }
      else -> {
        extension = ".jpg"
      }
    }
    // Base64.DEFAULT decoding throws IllegalArgumentException on bad input, which sendFile turns
    // into a rejection.
    val data = Base64.decode(base64, Base64.DEFAULT)
    // The prefix is the text before the first dot, so "photo.large.png" gives "photo"; trailing
    // empty pieces are dropped.
    val names = filename.split(Regex("\\.")).dropLastWhile { it.isEmpty() }
    // createTempFile inserts generated characters between prefix and extension, so the name
    // differs from the caller's filename, which is sent separately.
    val temp = File.createTempFile(names[0], extension).apply {
      deleteOnExit()
    }
    // use closes the stream even if the write throws.
    FileOutputStream(temp).use { it.write(data) }
    return temp
  }

  companion object {
    /**
     * The code for rejections from caught exceptions and for a duplicate buildSession; the SDK
     * callback failures use the error string instead.
     */
    private const val ERROR_CODE = "WEBIM_ERROR"
  }
}
