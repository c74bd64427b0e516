/*
 * Stand-in for Flutter's Android embedding: the reply to one method call.
 */
package results;

public interface ResultCallback {
    void success(Object result);

    void error(String code, String message, Object details);

    void notImplemented();
}
