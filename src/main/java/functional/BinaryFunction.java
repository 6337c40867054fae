/*
 * Contract for a function taking two arguments and returning a value of type R.
 */
package functional;

public interface BinaryFunction<T1, T2, R> {
    R apply(T1 t1, T2 t2);

}
