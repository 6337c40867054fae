package heap.bridge

// A bridged method call whose arguments are invalid.
class BridgeException : RuntimeException()
