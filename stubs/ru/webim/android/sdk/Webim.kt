// Stand-in for the Webim client SDK and its chat service (the real SDK is served by no registry
// here): sessions, the message stream and tracker, and an in-process chat service per account
// name, through which tests and the example play the operator.
package ru.webim.android.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.IOException
import java.util.UUID
import javax.imageio.ImageIO
import org.json.JSONException
import org.json.JSONObject

object Webim {
  @JvmStatic
  fun newSessionBuilder() = SessionBuilder()

  class SessionBuilder {
    private var context: Context? = null
    private var errorHandler: FatalErrorHandler? = null
    private var notFatalErrorHandler: NotFatalErrorHandler? = null
    private var accountName: String? = null
    private var location: String? = null
    private var visitorFields = "{}"

    fun setContext(context: Context) = apply { this.context = context }

    fun setErrorHandler(handler: FatalErrorHandler) = apply { errorHandler = handler }

    fun setNotFatalErrorHandler(handler: NotFatalErrorHandler) = apply { notFatalErrorHandler = handler }

    fun setAccountName(accountName: String) = apply { this.accountName = accountName }

    fun setLocation(location: String) = apply { this.location = location }

    fun setVisitorFieldsJson(json: String) = apply { visitorFields = json }

    fun build(): WebimSession {
      requireNotNull(context) { "Context is not set" }
      val account = accountName
      require(!account.isNullOrEmpty()) { "Account name is not set" }
      require(!location.isNullOrEmpty()) { "Location is not set" }
      val fields = try {
        JSONObject(visitorFields)
      } catch (e: JSONException) {
        throw IllegalArgumentException("Visitor fields are not a JSON object", e)
      }
      val visitorName = (fields.optJSONObject("fields") ?: fields).optString("display_name")
      return WebimSession(WebimService.of(account), visitorName, errorHandler, notFatalErrorHandler)
    }
  }
}

class WebimSession internal constructor(
  internal val service: WebimService,
  internal val visitorName: String,
  private val errorHandler: FatalErrorHandler?,
  private val notFatalErrorHandler: NotFatalErrorHandler?
) {
  // As in the SDK, listeners and callbacks are called through the looper of the building thread.
  private val handler = Handler(Looper.myLooper()!!)
  private val held = ArrayList<() -> Unit>()
  private var paused = true
  private var destroyed = false
  val stream = MessageStream(this)

  init {
    service.sessions += this
  }

  internal fun post(call: () -> Unit) {
    if (paused) held += call else handler.post(call)
  }

  internal fun checkAlive() = check(!destroyed) { "The session is destroyed" }

  fun resume() {
    checkAlive()
    paused = false
    held.forEach { handler.post(it) }
    held.clear()
    if (stream.getVisitSessionState() == MessageStream.VisitSessionState.UNKNOWN) {
      stream.setVisit(MessageStream.VisitSessionState.DEPARTMENT_SELECTION)
    }
  }

  fun pause() {
    checkAlive()
    paused = true
  }

  fun destroy() {
    checkAlive()
    destroyed = true
    service.sessions -= this
  }

  internal fun fail(error: WebimError<FatalErrorHandler.FatalErrorType>) {
    post { errorHandler?.onError(error) }
    destroy()
  }

  internal fun warn(error: WebimError<NotFatalErrorHandler.NotFatalErrorType>) {
    post { notFatalErrorHandler?.onNotFatalError(error) }
  }
}

class MessageStream internal constructor(private val session: WebimSession) {
  private val service get() = session.service
  private var visitState = VisitSessionState.UNKNOWN
  internal var tracker: MessageTracker? = null
  internal var operatorListener: CurrentOperatorChangeListener? = null
  internal var visitListener: VisitSessionStateListener? = null
  internal var chatListener: ChatStateListener? = null

  fun getVisitSessionState(): VisitSessionState {
    session.checkAlive()
    return visitState
  }

  internal fun setVisit(state: VisitSessionState) {
    val old = visitState
    if (old == state) return
    visitState = state
    session.post { visitListener?.onStateChange(old, state) }
  }

  fun startChat() {
    session.checkAlive()
    if (!service.chatOpen) service.setChatState(ChatState.QUEUE)
    setVisit(VisitSessionState.CHAT)
  }

  fun closeChat() {
    session.checkAlive()
    if (service.chatOpen) service.close(ChatState.CLOSED_BY_VISITOR)
  }

  /**
   * The message is stored in this in-process service and reported to every session of the account,
   * unlike the Webim SDK, which sends it to the chat server over the network.
   */
  fun sendMessage(message: String): Message.Id {
    session.checkAlive()
    check(service.chatOpen) { "No chat is open" }
    return service.add(Message(Message.Type.VISITOR, message, session.visitorName, service.nextServerSideId()))
  }

  /**
   * The file is only read locally and no upload takes place, unlike the Webim SDK, which sends the
   * file to the chat server.
   */
  fun sendFile(file: File, name: String, mimeType: String, callback: SendFileCallback): Message.Id {
    session.checkAlive()
    val id = Message.Id(UUID.randomUUID().toString())
    try {
      val size = file.readBytes().size.toLong()
      val url = file.toURI().toString()
      // This stand-in runs on the JVM host, where ImageIO reads an image's real size.
      val image = ImageIO.read(file)?.let { Message.ImageInfo(url, it.width, it.height) }
      val info = Message.FileInfo(name, mimeType, url, size, image)
      service.add(Message(Message.Type.FILE_FROM_VISITOR, name, session.visitorName, service.nextServerSideId(),
        attachment = Message.Attachment(info), clientSideId = id))
      session.post { callback.onSuccess(id) }
    } catch (e: IOException) {
      session.post { callback.onFailure(id, WebimError(SendFileCallback.SendFileError.FILE_NOT_FOUND, e.toString())) }
    }
    return id
  }

  fun sendKeyboardRequest(requestMessageServerSideId: String, buttonId: String, callback: SendKeyboardCallback) {
    session.checkAlive()
    val id = Message.Id(UUID.randomUUID().toString())
    val request = service.messages.find { it.serverSideId == requestMessageServerSideId && it.keyboard != null }
    val button = request?.keyboard?.buttons?.flatten()?.find { it.id == buttonId }
    if (request == null || button == null) {
      val error = if (request == null) SendKeyboardCallback.SendKeyboardError.NO_SUCH_MESSAGE
        else SendKeyboardCallback.SendKeyboardError.NO_SUCH_BUTTON
      session.post { callback.onFailure(id, WebimError(error)) }
      return
    }
    service.change(request, request.copy(keyboard = request.keyboard!!.copy(state = Message.KeyboardState.COMPLETED)))
    service.add(Message(Message.Type.KEYBOARD_RESPONSE, button.text, session.visitorName, service.nextServerSideId(),
      keyboardRequest = Message.KeyboardRequest(button), clientSideId = id))
    session.post { callback.onSuccess(id) }
  }

  fun newMessageTracker(listener: MessageListener): MessageTracker {
    session.checkAlive()
    return MessageTracker(session, listener).also { tracker = it }
  }

  fun setCurrentOperatorChangeListener(listener: CurrentOperatorChangeListener) {
    session.checkAlive()
    operatorListener = listener
  }

  fun setVisitSessionStateListener(listener: VisitSessionStateListener) {
    session.checkAlive()
    visitListener = listener
  }

  fun setChatStateListener(listener: ChatStateListener) {
    session.checkAlive()
    chatListener = listener
  }

  enum class VisitSessionState { UNKNOWN, DEPARTMENT_SELECTION, CHAT }

  enum class ChatState { NONE, QUEUE, CHATTING, CLOSED_BY_VISITOR, CLOSED_BY_OPERATOR }

  interface SendFileCallback {
    fun onProgress(id: Message.Id, sentBytes: Long)

    fun onSuccess(id: Message.Id)

    fun onFailure(id: Message.Id, error: WebimError<SendFileError>)

    enum class SendFileError { FILE_NOT_FOUND }
  }

  interface SendKeyboardCallback {
    fun onSuccess(messageId: Message.Id)

    fun onFailure(messageId: Message.Id, error: WebimError<SendKeyboardError>)

    enum class SendKeyboardError { NO_SUCH_MESSAGE, NO_SUCH_BUTTON }
  }

  interface CurrentOperatorChangeListener {
    fun onOperatorChanged(oldOperator: Operator?, newOperator: Operator?)
  }

  interface VisitSessionStateListener {
    fun onStateChange(previousState: VisitSessionState, newState: VisitSessionState)
  }

  interface ChatStateListener {
    fun onStateChange(oldState: ChatState, newState: ChatState)
  }
}

/** Pages back through the history, oldest first within each page. */
class MessageTracker internal constructor(private val session: WebimSession, internal var listener: MessageListener?) {
  private var oldestGiven: Message.Id? = null

  fun getAllMessages(callback: (List<Message>) -> Unit) {
    val all = history()
    session.post { callback(all) }
  }

  fun getLastMessages(limit: Int, callback: (List<Message>) -> Unit) {
    oldestGiven = null
    getNextMessages(limit, callback)
  }

  fun getNextMessages(limit: Int, callback: (List<Message>) -> Unit) {
    val all = history()
    val end = all.indexOfFirst { it.getClientSideId() === oldestGiven }.let { if (it < 0) all.size else it }
    val page = all.subList(maxOf(0, end - limit), end)
    page.firstOrNull()?.let { oldestGiven = it.getClientSideId() }
    session.post { callback(page) }
  }

  fun destroy() {
    history()
    listener = null
  }

  private fun history(): List<Message> {
    session.checkAlive()
    check(listener != null) { "The tracker is destroyed" }
    return session.service.messages.toList()
  }
}

interface MessageListener {
  fun messageAdded(before: Message?, message: Message)

  fun messageRemoved(message: Message)

  fun messageChanged(from: Message, to: Message)

  fun allMessagesRemoved()
}

class WebimError<T>(val errorType: T, val errorString: String = errorType.toString())

interface FatalErrorHandler {
  fun onError(error: WebimError<FatalErrorType>)

  enum class FatalErrorType { ACCOUNT_BLOCKED }
}

interface NotFatalErrorHandler {
  fun onNotFatalError(error: WebimError<NotFatalErrorType>)

  enum class NotFatalErrorType { NO_NETWORK_CONNECTION }
}

/** The chat service's side of one account, kept for the life of the process. */
class WebimService private constructor() {
  internal val sessions = ArrayList<WebimSession>()
  internal val messages = ArrayList<Message>()
  private var chatState = MessageStream.ChatState.NONE
  private var operator: Operator? = null
  private var lastServerSideId = 0

  internal val chatOpen
    get() = chatState == MessageStream.ChatState.QUEUE || chatState == MessageStream.ChatState.CHATTING

  internal fun nextServerSideId() = (++lastServerSideId).toString()

  private fun each(call: (MessageStream) -> Unit) = sessions.forEach { session -> session.post { call(session.stream) } }

  internal fun setChatState(state: MessageStream.ChatState) {
    val old = chatState
    chatState = state
    each { it.chatListener?.onStateChange(old, state) }
  }

  internal fun close(state: MessageStream.ChatState) {
    setChatState(state)
    sessions.forEach { it.stream.setVisit(MessageStream.VisitSessionState.DEPARTMENT_SELECTION) }
  }

  internal fun add(message: Message): Message.Id {
    messages += message
    each { it.tracker?.listener?.messageAdded(null, message) }
    return message.getClientSideId()
  }

  internal fun change(from: Message, to: Message) {
    messages[messages.indexOf(from)] = to
    each { it.tracker?.listener?.messageChanged(from, to) }
  }

  private fun find(serverSideId: String) = messages.first { it.serverSideId == serverSideId }

  fun takeChat(newOperator: Operator) {
    val old = operator
    operator = newOperator
    each { it.operatorListener?.onOperatorChanged(old, newOperator) }
    setChatState(MessageStream.ChatState.CHATTING)
  }

  /** The operator writes; each keyboard row holds buttons as id to text. Gives the server-side id. */
  fun sendMessage(text: String, data: String? = null, keyboard: List<List<Pair<String, String>>>? = null): String {
    val id = nextServerSideId()
    val buttons = keyboard?.map { row -> row.map { (buttonId, buttonText) -> Message.KeyboardButton(buttonId, buttonText) } }
    add(Message(if (buttons == null) Message.Type.OPERATOR else Message.Type.KEYBOARD, text, operator!!.name, id, data,
      buttons?.let { Message.Keyboard(it, Message.KeyboardState.PENDING) }))
    return id
  }

  fun editMessage(serverSideId: String, text: String) {
    val message = find(serverSideId)
    change(message, message.copy(text = text))
  }

  fun deleteMessage(serverSideId: String) {
    val message = find(serverSideId)
    messages -= message
    each { it.tracker?.listener?.messageRemoved(message) }
  }

  fun clearHistory() {
    messages.clear()
    each { it.tracker?.listener?.allMessagesRemoved() }
  }

  fun closeChat() = close(MessageStream.ChatState.CLOSED_BY_OPERATOR)

  fun fatalError(type: FatalErrorHandler.FatalErrorType, message: String) =
    sessions.toList().forEach { it.fail(WebimError(type, message)) }

  fun notFatalError(type: NotFatalErrorHandler.NotFatalErrorType, message: String) =
    sessions.forEach { it.warn(WebimError(type, message)) }

  companion object {
    private val accounts = HashMap<String, WebimService>()

    /** The service of one account name, as sessions built with that name reach it. */
    @JvmStatic
    fun of(accountName: String) = synchronized(accounts) { accounts.getOrPut(accountName) { WebimService() } }
  }
}
