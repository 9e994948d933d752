/* Stand-in for the UI host's channel engine: the reply handle of one method call. */
package unnamed;

public interface MethodResult {
    void success(Object value);

    void error(String code, String message, Object details);

    void notImplemented();
}
