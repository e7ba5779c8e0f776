// Stand-in for the APM agent (the host), which cannot be had here: starts and ends transactions,
// and reports each finished one on standard output.
package valvadex.agent.api.trace;

import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.MethodStepX;
import valvadex.lang.step.Step;

public class TxTrace {

    public static TraceContext startTx(String name) {
        TraceContext ctx = new TraceContext(name);
        TraceContextManager.attach(ctx);
        return ctx;
    }

    public static void endTx(TraceContext ctx, Throwable error) {
        if (ctx == null) {
            return;
        }
        if (error != null) {
            ctx.handleMethodErrorStack(error);
        }
        TraceContextManager.detach();

        StringBuilder out = new StringBuilder();
        out.append("[tx] ").append(ctx.name).append(" elapsed=").append(ctx.getElapsedTime()).append("ms error=").append(ctx.getError());
        for (Step step : ctx.profile.getSteps()) {
            if (step instanceof MessageStep ms) {
                out.append("\n  [message] ").append(DataTextAgent.MESSAGE.get(ms.hash)).append(": ")
                        .append(String.valueOf(ms.desc).replace("\n", "\n      "));
            } else if (step instanceof MethodStepX method) {
                out.append("\n  [method] ").append(DataTextAgent.METHOD.get(method.hash)).append(" elapsed=").append(method.elapsed).append("ms");
                if (method.exception != null) {
                    out.append(" exception=").append(method.exception);
                }
                if (ctx.profile.isOpen(method)) {
                    out.append(" (not popped)");
                }
            }
        }
        System.out.println(out);
    }
}
