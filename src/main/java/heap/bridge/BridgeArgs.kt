/*
 * Converts the loosely typed argument maps from the bridge into typed SDK values. It uses two
 * error rules. Required or structural arguments log the caller's message and throw
 * BridgeException, which aborts the whole bridged call. Fields inside the startRecording options
 * map are instead logged and replaced with their default, so a bad field never fails the call. An
 * absent key or a null value counts as missing everywhere.
 */
package heap.bridge

import library.SourceLibrary
import io.heap.core.Options
import logging.LogLevel
import logging.Logger
import java.net.URI
import java.util.Date

internal fun parseOptions(arguments: Map<*, *>): Options {
  // With no options, or a null value, every option takes the Options() defaults.
  val options = arguments["options"] ?: return Options()
  if (options !is Map<*, *>) {
    Logger.debug("BelneTiaSupport.startRecording received an invalid options parameter.")
    throw BridgeException()
  }
  // The values are passed by position, so they must follow the order of the Options constructor
  // parameters.
  return Options(
    options.optUri("baseUrl", Options.defaultBaseUrl),
    options.optDouble("uploadInterval", 15.0),
    options.optBoolean("captureAdvertiserId", false),
    options.optBoolean("disableInteractionTextCapture", false),
    options.optBoolean("startSessionImmediately", false)
  )
}

// Invalid option types are logged and replaced by the default instead of failing the call.
internal fun Map<*, *>.optBoolean(name: String, default: Boolean): Boolean {
  val option = this[name] ?: return default
  return if (option !is Boolean) {
    Logger.debug("BelneTiaSupport.startRecording received option $name of incompatible type ${option.javaClass.simpleName}. It will be ignored.")
    default
  } else {
    option
  }
}

/**
 * Only Double and Int are accepted. An Int of 30 becomes 30.0, while a Long or Float is logged and
 * replaced by the default.
 */
internal fun Map<*, *>.optDouble(name: String, default: Double): Double {
  val option = this[name] ?: return default
  return when (option) {
    is Double -> {
      option
    }
    is Int -> {
      option.toDouble()
    }
    else -> {
      Logger.debug("BelneTiaSupport.startRecording received option $name of incompatible type ${option.javaClass.simpleName}. It will be ignored.")
      default
    }
  }
}

internal fun Map<*, *>.optUri(name: String, default: URI): URI {
  val option = this[name] ?: return default
  return when (option) {
    is URI -> {
      option
    }
    is String -> {
      // The URI constructor throws on malformed syntax, such as a string with a space. The
      // exception is logged as the cause, and the default is used.
      try {
        URI(option)
      } catch (e: Exception) {
        Logger.debug("BelneTiaSupport.startRecording received option $name which could not be converted to a URI. It will be ignored.", cause = e)
        default
      }
    }
    else -> {
      Logger.debug("BelneTiaSupport.startRecording received option $name of incompatible type ${option.javaClass.simpleName}. It will be ignored.")
      default
    }
  }
}

/**
 * A missing key gives an empty map. Any non-string key or null value rejects the whole map, not
 * just that entry.
 */
internal fun parseProperties(arguments: Map<*, *>, name: String, message: String): Map<String, Any> {
  val properties = arguments[name] ?: return emptyMap()
  if (properties !is Map<*, *>) {
    Logger.debug(message)
    throw BridgeException()
  }
  return properties.entries.associate { (key, value) ->
    if (key !is String || value == null) {
      Logger.debug(message)
      throw BridgeException()
    }
    key to value
  }
}

/**
 * A missing source library gives null. If one is present, name, version and platform must all be
 * non-empty strings, while its properties are optional.
 */
internal fun parseSourceLibrary(arguments: Map<*, *>, methodName: String): SourceLibrary? {
  val sourceLibrary = arguments["sourceLibrary"] ?: return null
  val message = "BelneTiaSupport.$methodName received an invalid sourceLibrary and will not complete the bridged method call."
  if (sourceLibrary !is Map<*, *>) {
    Logger.debug(message)
    throw BridgeException()
  }
  return SourceLibrary(
    name = requireString(sourceLibrary, "name", message),
    version = requireString(sourceLibrary, "version", message),
    platform = requireString(sourceLibrary, "platform", message),
    properties = parseProperties(sourceLibrary, "properties", message)
  )
}

/**
 * Unlike requireString, this accepts an empty string and returns null when the key is absent. Only
 * a present non-string value throws.
 */
internal fun optString(arguments: Map<*, *>, name: String, message: String): String? {
  val result = arguments[name]
  if (result == null) {
    return null
  }
  if (result !is String) {
    Logger.debug(message)
    throw BridgeException()
  }
  return result
}

internal fun parseTimestamp(arguments: Map<*, *>, methodName: String): Date {
  // The value is milliseconds since the epoch, and a missing one means now. A Double such as
  // 1000.9 is truncated to 1000 ms.
  val timestamp = arguments["javascriptEpochTimestamp"] ?: return Date()
  return when (timestamp) {
    is Long -> {
      Date(timestamp)
    }
    is Double -> {
      Date(timestamp.toLong())
    }
    is Int -> {
      Date(timestamp.toLong())
    }
    else -> {
      Logger.debug("BelneTiaSupport.$methodName received an invalid timestamp and will not complete the bridged method call.")
      throw BridgeException()
    }
  }
}

internal fun parseLogLevel(arguments: Map<*, *>, methodName: String): LogLevel {
  val levelString = requireString(
    arguments = arguments,
    name = "logLevel",
    message = "BelneTiaSupport.$methodName received an invalid log level and will not complete the bridged method call."
  )
  // Matching is case-sensitive, so "Error" is rejected and throws like any other unknown string.
  return when (levelString) {
    "error" -> LogLevel.ERROR
    "warn" -> LogLevel.WARN
    "info" -> LogLevel.INFO
    "debug" -> LogLevel.DEBUG
    "trace" -> LogLevel.TRACE
    "none" -> LogLevel.NONE
    else -> {
      Logger.debug("BelneTiaSupport.$methodName received an invalid log level and will not complete the bridged method call.")
      throw BridgeException()
    }
  }
}

internal fun requireString(arguments: Map<*, *>, name: String, message: String): String {
  val result = arguments[name]
  // Absent, non-string and empty values are all rejected the same way, with the caller's message.
  if (result !is String || result.isEmpty()) {
    Logger.debug(message)
    throw BridgeException()
  }
  return result
}
