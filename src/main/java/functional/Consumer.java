/*
 * Callback that receives one item and returns nothing.
 */
package functional;

public interface Consumer<T> {
    void accept(T item);
}
