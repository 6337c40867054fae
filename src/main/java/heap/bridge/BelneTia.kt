/*
 * Bridges string-named calls from another runtime onto the Heap SDK and its Logger. invokeMethod
 * picks a handler by name. Each handler converts its untyped argument map with the BridgeArgs
 * helpers before any SDK call, so a malformed argument throws BridgeException and the SDK is never
 * reached. Commands return null. Queries return what Heap gives back.
 */
package heap.bridge

import android.content.Context
import io.heap.core.Heap
import logging.LogLevel
import logging.Logger

class BelneTia(val context: Context) {

  // Dispatches a bridged method call by name; unknown names are logged and rejected.
  fun invokeMethod(method: String, arguments: Map<Any?, Any?>): Any? {
    // Each branch takes the handler's return value, so a command yields null and a query yields
    // the SDK's value.
    return when (method) {
      "heapLogger_log" -> log(arguments)
      "addUserProperties" -> addUserProperties(arguments)
      "addEventProperties" -> addEventProperties(arguments)
      "resetIdentity" -> resetIdentity()
      "heapLogger_setLogLevel" -> setLogLevel(arguments)
      "stopRecording" -> stopRecording()
      "userId" -> getUserId()
      "identify" -> identify(arguments)
      "identity" -> getIdentity()
      "fetchSessionId" -> fetchSessionId()
      "track" -> track(arguments)
      "heapLogger_logLevel" -> getLogLevel()
      "sessionId" -> getSessionId()
      "startRecording" -> startRecording(arguments)
      "removeEventProperty" -> removeEventProperty(arguments)
      "clearEventProperties" -> clearEventProperties()
      else -> {
        // The debug log is written before the throw, so even a call the caller ignores leaves a
        // trace.
        Logger.debug("BelneTiaSupport received an unknown method invocation: $method.")
        throw UnknownMethodException()
      }
    }
  }

  fun log(arguments: Map<Any?, Any?>): Any? {
    // The level is parsed first, so an unknown level string aborts the call before the message is
    // checked.
    val logLevel = parseLogLevel(arguments, "heapLogger_log")
    val message = requireString(
      arguments = arguments,
      name = "message",
      message = "BelneTiaSupport.heapLogger_log received an invalid message and wil not complete the bridged method call."
    )
    // Unlike the message, the source may be absent or empty; only a non-string value aborts.
    val source = optString(
      arguments = arguments,
      name = "source",
      message = "BelneTiaSupport.heapLogger_log received an invalid message and wil not complete the bridged method call."
    )
    // LogLevel.NONE falls to the empty branch, so a message logged at "none" is dropped without
    // error.
    when (logLevel) {
      LogLevel.ERROR -> Logger.error(message, source)
      LogLevel.WARN -> Logger.warn(message, source)
      LogLevel.INFO -> Logger.info(message, source)
      LogLevel.DEBUG -> Logger.debug(message, source)
      LogLevel.TRACE -> Logger.trace(message, source)
      else -> {}
    }
    return null
  }

  fun getLogLevel(): Any? {
    // Each level maps to the same lowercase string that parseLogLevel accepts, so a value read
    // here can be passed back to setLogLevel unchanged.
    return when (Logger.getLevel()) {
      LogLevel.ERROR -> "error"
      LogLevel.WARN -> "warn"
      LogLevel.INFO -> "info"
      LogLevel.DEBUG -> "debug"
      LogLevel.TRACE -> "trace"
      LogLevel.NONE -> "none"
    }
  }

  fun setLogLevel(arguments: Map<Any?, Any?>): Any? {
    // Setting the level to "none" is accepted here, unlike in log, where it only drops the
    // message.
    Logger.setLevel(parseLogLevel(arguments, "heapLogger_log"))
    return null
  }

  fun identify(arguments: Map<Any?, Any?>): Any? {
    Heap.identify(
      requireString(
        arguments = arguments,
        name = "identity",
        message = "BelneTiaSupport.identify received an invalid identity and will not complete the bridged method call."
      )
    )
    return null
  }

  fun getIdentity(): Any? {
    return Heap.getIdentity()
  }

  fun removeEventProperty(arguments: Map<Any?, Any?>): Any? {
    Heap.removeEventProperty(
      requireString(
        arguments = arguments,
        name = "name",
        message = "BelneTiaSupport.removeEventProperty received an invalid property name and will not complete the bridged method call."
      )
    )
    return null
  }

  fun clearEventProperties(): Any? {
    Heap.clearEventProperties()
    return null
  }

  fun resetIdentity(): Any? {
    Heap.resetIdentity()
    return null
  }

  fun getSessionId(): Any? {
    return Heap.getSessionId()
  }

  fun getUserId(): Any? {
    return Heap.getUserId()
  }

  fun addEventProperties(arguments: Map<Any?, Any?>): Any? {
    Heap.addEventProperties(
      parseProperties(
        arguments,
        "properties",
        "BelneTiaSupport.addEventProperties received invalid properties and will not complete the bridged method call."
      )
    )
    return null
  }

  fun addUserProperties(arguments: Map<Any?, Any?>): Any? {
    Heap.addUserProperties(
      parseProperties(
        arguments,
        "properties",
        "BelneTiaSupport.addUserProperties received invalid properties and will not complete the bridged method call."
      )
    )
    return null
  }

  fun fetchSessionId(): Any? {
    return Heap.fetchSessionId()
  }

  /**
   * The environment id must be a non-empty string. An empty string throws instead of reaching the
   * SDK.
   */
  fun startRecording(arguments: Map<Any?, Any?>): Any? {
    val environmentId = requireString(
      arguments = arguments,
      name = "environmentId",
      message = "BelneTiaSupport.startRecording received an invalid environmentId and will not complete the bridged method call."
    )
    // Options are parsed before recording starts. If the options value is present but not a map,
    // the call throws and Heap.startRecording is not called.
    val options = parseOptions(arguments)
    Heap.startRecording(context, environmentId, options)
    return null
  }

  fun stopRecording(): Any? {
    Heap.stopRecording()
    return null
  }

  fun track(arguments: Map<Any?, Any?>): Any? {
    // Kotlin evaluates these arguments left to right: event, properties, timestamp, source
    // library. The first invalid one throws, and nothing is tracked. A call with only "event"
    // tracks an empty property map, the current time and a null source library.
    Heap.track(
      requireString(
        arguments = arguments,
        name = "event",
        message = "BelneTiaSupport.track received an invalid event name will not complete the bridged method call."
      ),
      parseProperties(
        arguments,
        "properties",
        "BelneTiaSupport.track received invalid properties and will not complete the bridged method call."
      ),
      parseTimestamp(arguments, "track"),
      parseSourceLibrary(arguments, "track")
    )
    return null
  }
}
