/*
 * Parameterless action with no result, started by calling run.
 */
package functional;

public interface Task {
    void run();
}
