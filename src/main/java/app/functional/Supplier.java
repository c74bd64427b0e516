package app.functional;

import function.Function;

/**
 * A function without arguments that supplies a value.
 *
 * @param <T> the type that it supplies
 */
public interface Supplier<T> extends Function {

    /**
     * Takes no input, so any value it returns comes from the implementation itself.
     */
    T get();

}
