// Stand-in for the APM agent (the host), which cannot be had here: a value of an extra field.
package valvadex.lang.value;

public interface Value {
}
