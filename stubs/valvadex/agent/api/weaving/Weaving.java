// Stand-in for the APM agent (the host), which cannot be had here: marks a class whose methods the agent
// weaves into the library class of the same name.
package valvadex.agent.api.weaving;

public @interface Weaving {
}
