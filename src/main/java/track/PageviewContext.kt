package track

import io.heap.core.common.proto.TrackProtos.PageviewInfo

// The pageview that an event belongs to.
class PageviewContext(val pageview: PageviewInfo)
