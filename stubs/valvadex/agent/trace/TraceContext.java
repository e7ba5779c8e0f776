// Stand-in for the APM agent (the host), which cannot be had here: the state of one transaction.
package valvadex.agent.trace;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import valvadex.lang.value.Value;

public class TraceContext {

    public final String name;
    public final Profile profile = new Profile();
    public int method_count;
    public int method_time;

    private final long startTime = System.currentTimeMillis();
    private final Map<String, Value> extraFields = new ConcurrentHashMap<>();
    private Throwable error;

    public TraceContext(String name) {
        this.name = name;
    }

    public int getElapsedTime() {
        return (int) (System.currentTimeMillis() - startTime);
    }

    public synchronized void handleMethodErrorStack(Throwable throwable) {
        if (error == null) {
            error = throwable;
        }
    }

    public synchronized Throwable getError() {
        return error;
    }

    public Value getExtraField(String key) {
        return extraFields.get(key);
    }

    public void setExtraField(String key, Value value) {
        extraFields.put(key, value);
    }

    public Map<String, Value> extraFields() {
        return extraFields;
    }
}
