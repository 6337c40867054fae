package track

import io.heap.core.common.proto.CommonProtos.LibraryInfo

/**
 * Where an event comes from: the library that sent it and the source that it belongs to.
 */
class EventContext(val sourceLibrary: LibraryInfo?, val sourceName: String?)
