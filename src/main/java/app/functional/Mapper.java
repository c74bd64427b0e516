package app.functional;

import function.Function;

/**
 * A function that maps one value to a result.
 *
 * @param <T> the input type
 * @param <R> the result type
 */
public interface Mapper<T, R> extends Function {

    /**
     * The result type may differ from the element type.
     */
    R map(T element);

}
