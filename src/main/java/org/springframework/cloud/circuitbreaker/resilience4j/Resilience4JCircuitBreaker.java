/*
 * Instruments the blocking circuit breaker's run by wrapping its supplier and fallback so they
 * execute under the trace context of the thread that called run. Each wrapper attaches that
 * context to the executing thread when it differs from the current one, then restores the previous
 * context or detaches afterwards. The fallback wrapper also reads and removes a "fallback" extra
 * field holding the declaring class and method name, and uses it to record a message and a timed
 * step around the fallback call. The callable wrapper performs the same context switch for a
 * Callable.
 */
package org.springframework.cloud.circuitbreaker.resilience4j;

import java.util.concurrent.Callable;
import java.util.function.Function;
import java.util.function.Supplier;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.LocalContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.MethodStepX;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.TextValue;
import valvadex.lang.value.Value;
import valvadex.resilience4j.circuitbreaker.WeaveConf;
import valvadex.util.HashUtil;

@Weaving
public class Resilience4JCircuitBreaker {
    /**
     * Fallback wrapper. It switches to the captured context, records the fallback as a message and
     * a method step, then delegates to the original function.
     */
    static class Resilience4JCircuitBreakerWeavedFunction<T> implements Function<Throwable, T> {
        /**
         * Context captured by run; when it is null, apply only calls orgFunction.
         */
        TraceContext ctx;
        Function<Throwable, T> orgFunction;

        public Resilience4JCircuitBreakerWeavedFunction(TraceContext ctx, Function<Throwable, T> orgFunction) {
            this.ctx = ctx;
            this.orgFunction = orgFunction;
        }

        @Override
        public T apply(Throwable t) {
            LocalContext lc = null;
            final TraceContext previous = TraceContextManager.getLocalContext();
            // A switch is needed only when a context was captured and the thread currently holds a
            // different one, or none.
            final boolean needsSwitch = ctx != null && previous != ctx;
            try {

                if (ctx != null) {
                    if (needsSwitch) {
                        TraceContextManager.attach(ctx);
                    }

                    // The field is expected to be a MapValue holding TextValue entries
                    // "declaringClass" and "fallbackMethod". A cast failure is caught by the outer
                    // catch, which skips recording, while the finally still restores the thread's
                    // context.
                    MapValue fallbackMapValue = (MapValue) ctx.getExtraField("fallback");
                    String declaringClass = null;
                    String fallbackMethod = null;
                    if (fallbackMapValue != null) {
                        Value declaringClassValue = fallbackMapValue.get("declaringClass");
                        Value fallbackMethodValue = fallbackMapValue.get("fallbackMethod");

                        if (declaringClassValue != null) {
                            declaringClass = ((TextValue) declaringClassValue).value;
                        }

                        if (fallbackMethodValue != null) {
                            fallbackMethod = ((TextValue) fallbackMethodValue).value;
                        }

                        // Removed after reading so a later fallback on the same context does not
                        // reuse these names.
                        ctx.extraFields().remove("fallback");
                    }

                    try {
                        // Both names are required; when either is missing, no message or step is
                        // recorded.
                        if (WeaveConf.trace_circuitbreaker_message_enabled && declaringClass != null && fallbackMethod != null) {
                            String messageName = "Resilience4J CircuitBreaker Fallback";
                            int messageHash = HashUtil.hash(messageName);
                            DataTextAgent.MESSAGE.add(messageHash, messageName);
                            MessageStep ms = new MessageStep();
                            ms.hash = messageHash;
                            ms.start_time = ctx.getElapsedTime();
                            StringBuilder desc = new StringBuilder();
                            // Builds text such as "fallback: OrderService.fallback", followed by
                            // the exception class and message on their own lines.
                            desc.append("fallback: ").append(declaringClass).append(".").append(fallbackMethod).append("\n");
                            desc.append("exception: ").append(t.getClass().getName()).append("\n");
                            desc.append("message: ").append(t.getMessage());
                            ms.desc = desc.toString();
                            ctx.profile.add(ms);
                        }
                    } catch (Throwable ignore) {
                    }

                    try {
                        if (WeaveConf.trace_circuitbreaker_method_enabled && declaringClass != null && fallbackMethod != null) {
                            String methodName = declaringClass + "." + fallbackMethod;
                            if (methodName != null && methodName.length() > 0) {
                                int hash = HashUtil.hash(methodName);
                                DataTextAgent.METHOD.add(hash, methodName);
                                MethodStepX methodStep = new MethodStepX();
                                methodStep.start_time = ctx.getElapsedTime();
                                methodStep.hash = hash;
                                ctx.profile.push(methodStep);

                                // lc is set only once a step has been pushed, so the finally block
                                // pops only steps that exist.
                                lc = new LocalContext(ctx, methodStep);
                            }
                        }
                    } catch (Throwable ignored) {
                    }
                }
            } catch (Throwable ignore) {


            }
            try {
                // The original fallback runs outside the tracing try, so its result and exceptions
                // reach the caller unchanged.
                return orgFunction.apply(t);
            } finally {
                try {
                    if (lc != null) {
                        MethodStepX step = (MethodStepX) lc.step;
                        if (ctx != null && step != null) {
                            step.elapsed = ctx.getElapsedTime() - step.start_time;
                            ctx.method_count++;
                            ctx.method_time += step.elapsed;
                            // Records the throwable that triggered the fallback, not an error
                            // thrown by the fallback itself.
                            ctx.handleMethodErrorStack(t);
                            ctx.profile.pop(step);
                        }
                    }


                    // For example, on a pool thread with no context, previous is null, so ctx is
                    // attached for the call and then detached. On the caller's own thread previous
                    // equals ctx and nothing is switched.
                    if (needsSwitch) {
                        if (previous != null) {
                            TraceContextManager.attach(previous);
                        } else {
                            TraceContextManager.detach();
                        }
                    }

                } catch (Throwable ignore) {
                }

            }
        }
    }

    /**
     * Wraps both arguments before OriginMethod.call so the original body receives the wrappers. If
     * wrapping fails, the original arguments are kept.
     */
    public <T> T run(Supplier<T> toRun, Function<Throwable, T> fallback) {
        try {
            TraceContext ctx = TraceContextManager.getLocalContext();
            toRun = new Resilience4JCircuitBreakerWeavedSupplier<>(ctx, toRun);
            fallback = new Resilience4JCircuitBreakerWeavedFunction<>(ctx, fallback);
        } catch (Throwable ignore) {
        }

        return (T) OriginMethod.call();
    }

    /**
     * Supplier wrapper that only switches the trace context around the original get.
     */
    static class Resilience4JCircuitBreakerWeavedSupplier<T> implements Supplier<T> {
        TraceContext ctx;
        Supplier<T> orgSupplier;

        public Resilience4JCircuitBreakerWeavedSupplier(TraceContext ctx, Supplier<T> orgSupplier) {
            this.ctx = ctx;
            this.orgSupplier = orgSupplier;
        }

        @Override
        public T get() {
            final TraceContext previous = TraceContextManager.getLocalContext();
            final boolean needsSwitch = ctx != null && previous != ctx;
            try {
                if (needsSwitch) {
                    TraceContextManager.attach(ctx);
                }
            } catch (Throwable ignore) {
            }
            try {
                // Exceptions from the supplier propagate, and the finally block still restores the
                // previous context or detaches.
                return orgSupplier.get();
            } finally {
                try {
                    if (needsSwitch) {
                        if (previous != null) {
                            TraceContextManager.attach(previous);
                        } else {
                            TraceContextManager.detach();
                        }
                    }
                } catch (Throwable ignore) {
                }
            }
        }
    }


    /**
     * Callable wrapper with the same attach-and-restore switching as the supplier wrapper;
     * exceptions from call propagate.
     */
    static class Resilience4JCircuitBreakerWeavedCallable<T> implements Callable<T> {
        TraceContext ctx;
        Callable<T> orgCallable;

        public Resilience4JCircuitBreakerWeavedCallable(TraceContext ctx, Callable<T> orgCallable) {
            this.ctx = ctx;
            this.orgCallable = orgCallable;
        }

        @Override
        public T call() throws Exception {
            final TraceContext previous = TraceContextManager.getLocalContext();
            final boolean needsSwitch = ctx != null && previous != ctx;
            try {
                if (needsSwitch) {
                    TraceContextManager.attach(ctx);
                }
            } catch (Throwable ignore) {
            }
            try {
                return orgCallable.call();
            } finally {
                try {
                    if (needsSwitch) {
                        if (previous != null) {
                            TraceContextManager.attach(previous);
                        } else {
                            TraceContextManager.detach();
                        }
                    }
                } catch (Throwable ignore) {
                }
            }

        }
    }
}
