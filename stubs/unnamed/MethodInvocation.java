/* Stand-in for the UI host's channel engine: one method call with its named arguments. */
package unnamed;

import java.util.Map;

public class MethodInvocation {
    public final String method;
    private final Map<String, Object> arguments;

    public MethodInvocation(String method, Map<String, Object> arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        return arguments == null ? null : (T) arguments.get(key);
    }
}
