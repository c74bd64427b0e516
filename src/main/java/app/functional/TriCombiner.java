package app.functional;

import calls.CallContext;
import function.Function;

/**
 * Like a {@link Combiner}, but it takes a third parameter ({@link CallContext}).
 *
 * @param <T>     the input type
 * @param <U>     the input type
 * @param <R>     the result type
 */
public interface TriCombiner<T, U, R> extends Function {

    /**
     * Same as Combiner.combine, with the CallContext passed as the last argument.
     */
    R combineWith(T left, U right, CallContext arg2);

}
