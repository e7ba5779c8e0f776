package valvadex.resilience4j.circuitbreaker;

/**
 * Trace settings of this module. Each is read once from the JVM system property of the same name,
 * for example -Dtrace_openfeign_method_enabled=false, and is on by default.
 */
public class WeaveConf {

    /**
     * Not final, so code can switch a setting at run time after it was read.
     */
    public static boolean trace_openfeign_message_enabled = enabled("trace_openfeign_message_enabled");
    public static boolean trace_openfeign_method_enabled = enabled("trace_openfeign_method_enabled");
    public static boolean trace_circuitbreaker_message_enabled = enabled("trace_circuitbreaker_message_enabled");
    public static boolean trace_circuitbreaker_method_enabled = enabled("trace_circuitbreaker_method_enabled");
    public static boolean trace_circuitbreaker_reactor_message_enabled = enabled("trace_circuitbreaker_reactor_message_enabled");
    public static boolean trace_circuitbreaker_reactor_method_enabled = enabled("trace_circuitbreaker_reactor_method_enabled");

    /**
     * An unset property counts as on. Any value except "true" in any case, such as "yes" or "1",
     * turns the setting off.
     */
    private static boolean enabled(String name) {
        return Boolean.parseBoolean(System.getProperty(name, "true"));
    }
}
