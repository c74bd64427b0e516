package app.functional;

import function.Function;

/**
 * A function that combines two values into a result.
 *
 * @param <T>     the left type
 * @param <U>     the right type
 * @param <R>     the result type
 */
public interface Combiner<T, U, R> extends Function {

    /**
     * Left and right may have different types, so argument order matters.
     */
    R combine(T left, U right);

}
