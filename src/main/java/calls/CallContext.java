package calls;

/**
 * The context that TriCombiner passes as its third argument.
 */
public interface CallContext {
}
