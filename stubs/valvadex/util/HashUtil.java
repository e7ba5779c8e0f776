// Stand-in for the APM agent (the host), which cannot be had here: the hash that stands for a text.
package valvadex.util;

public class HashUtil {

    public static int hash(String text) {
        return text.hashCode();
    }
}
