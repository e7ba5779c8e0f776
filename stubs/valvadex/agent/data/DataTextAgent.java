// Stand-in for the APM agent (the host), which cannot be had here: the texts that step hashes stand for.
package valvadex.agent.data;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DataTextAgent {

    public static final DataTextAgent MESSAGE = new DataTextAgent();
    public static final DataTextAgent METHOD = new DataTextAgent();

    private final Map<Integer, String> texts = new ConcurrentHashMap<>();

    public void add(int hash, String text) {
        texts.put(hash, text);
    }

    public String get(int hash) {
        return texts.get(hash);
    }
}
