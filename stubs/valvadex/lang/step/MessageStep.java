// Stand-in for the APM agent (the host), which cannot be had here: a message with its description.
package valvadex.lang.step;

public class MessageStep extends Step {

    public String desc;
}
