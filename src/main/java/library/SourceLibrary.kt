package library

/**
 * The library that sent an event, such as a cross-platform host's own SDK.
 */
data class SourceLibrary(
    val name: String,
    val version: String,
    val platform: String,
    val properties: Map<String, Any> = emptyMap()
)
