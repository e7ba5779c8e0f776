// Stand-in for the APM agent (the host), which cannot be had here: marks a class that exists only so the
// weaves compile; the application's own class of that name is loaded instead.
package valvadex.agent.api.weaving;

public @interface SkipLoad {
}
