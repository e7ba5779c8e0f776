// Stand-in for the APM agent (the host), which cannot be had here: named values.
package valvadex.lang.value;

import java.util.HashMap;
import java.util.Map;

public class MapValue implements Value {

    private final Map<String, Value> entries = new HashMap<>();

    public void put(String key, String value) {
        entries.put(key, new TextValue(value));
    }

    public Value get(String key) {
        return entries.get(key);
    }
}
