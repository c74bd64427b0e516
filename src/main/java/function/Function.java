package function;

/**
 * Marks the functional interfaces of app.functional.
 */
public interface Function {
}
