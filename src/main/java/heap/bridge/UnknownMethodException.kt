package heap.bridge

// A bridged method call by a name that no method has.
class UnknownMethodException : RuntimeException()
