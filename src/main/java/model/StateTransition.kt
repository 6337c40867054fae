/*
 * Pairs the current state with the flags that describe what the change did.
 */
package model

class StateTransition(val currentState: State, val flags: StateChanges)
