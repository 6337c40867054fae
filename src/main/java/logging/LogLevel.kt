/*
 * Logger compares by declaration order: a message is written when its level comes at or before the
 * set level.
 */
package logging

/**
 * From the fewest messages to the most; NONE logs nothing.
 */
enum class LogLevel {
    ERROR, WARN, INFO, DEBUG, TRACE, NONE
}
