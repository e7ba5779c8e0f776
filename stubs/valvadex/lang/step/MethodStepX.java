// Stand-in for the APM agent (the host), which cannot be had here: a timed method call.
package valvadex.lang.step;

public class MethodStepX extends Step {

    public int elapsed;
    public String exception;
}
