// Stand-in for the APM agent (the host), which cannot be had here: a step with its trace context.
package valvadex.agent.trace;

import valvadex.lang.step.Step;

public class LocalContext {

    public TraceContext context;
    public Step step;

    public LocalContext(TraceContext context, Step step) {
        this.context = context;
        this.step = step;
    }
}
