// Stand-in for the Webim client SDK and its chat service (the real SDK is served by no registry
// here): the messages and operators of a chat, with only the members that WebimModule reads.
package ru.webim.android.sdk

import java.util.UUID

data class Message internal constructor(
  private val type: Type,
  val text: String,
  val senderName: String,
  val serverSideId: String?,
  val data: String? = null,
  val keyboard: Keyboard? = null,
  val keyboardRequest: KeyboardRequest? = null,
  val attachment: Attachment? = null,
  val sendStatus: SendStatus = SendStatus.SENT,
  val isReadByOperator: Boolean = false,
  private val clientSideId: Id = Id(UUID.randomUUID().toString()),
  private val time: Long = System.currentTimeMillis()
) {
  fun getType() = type

  fun getClientSideId() = clientSideId

  fun getTime() = time

  class Id(private val id: String) {
    override fun toString() = id
  }

  enum class Type { OPERATOR, VISITOR, FILE_FROM_VISITOR, KEYBOARD, KEYBOARD_RESPONSE }

  enum class SendStatus { SENT }

  class Attachment(val fileInfo: FileInfo)

  class FileInfo(
    val fileName: String,
    val contentType: String,
    val url: String,
    val size: Long,
    val imageInfo: ImageInfo?
  )

  class ImageInfo(val thumbUrl: String, val width: Int, val height: Int)

  data class Keyboard(val buttons: List<List<KeyboardButton>>, val state: KeyboardState)

  enum class KeyboardState { PENDING, COMPLETED }

  class KeyboardButton(val id: String, val text: String)

  /** The visitor's answer to a keyboard: the one button pressed. */
  class KeyboardRequest(val buttons: KeyboardButton)
}

class Operator(val name: String, val avatarUrl: String?)
