/*
 * Contract that turns one item of type T into a value of type R.
 */
package functional;

public interface Mapper<T, R> {

    R apply(T item);

}
