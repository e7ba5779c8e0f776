// Stand-in for the APM agent (the host), which cannot be had here: the weaver replaces every call of
// call() by a call of the library's own method body.
package valvadex.agent.api.weaving;

public class OriginMethod {

    public static Object call() {
        throw new IllegalStateException("OriginMethod.call() reached unwoven: start the JVM with the weaving agent");
    }
}
