/*
 * Contract that answers true or false for one item of type T.
 */
package functional;

public interface Predicate<T> {
    boolean test(T item);
}
